package com.galbevio.core.http;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;
import com.galbevio.cli.CliRunner;
import com.galbevio.core.util.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/** 用例 / 套件 / 计划 / 流程经 REST 与 CLI 运行（请求都走发包引擎，打本程序的 /echo）。 */
class RunnersThroughEngineTest extends PylonTestBase {

    @Autowired
    CliRunner cli;

    @TempDir
    Path tmp;

    private String api(String pid, String path, String expectStatus) {
        return (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "回声" + path, "method", "GET",
                "url", base() + "/echo" + path,
                "asserts", List.of(Map.of("target", "status", "op", "eq", "expect", expectStatus)))).get("id");
    }

    private String caseOf(String pid, String apiId) {
        return (String) json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "用例" + apiId, "steps", List.of(Map.of("apiId", apiId)))).get("id");
    }

    private int cli(String... args) {
        return cli.dispatch(args);
    }

    @Test
    void caseSuitePlanFlowRunThroughRestAndCli() throws Exception {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "运行器")).get("id");
        String ok = api(pid, "/ok", "200");
        String okCase = caseOf(pid, ok);
        String badCase = caseOf(pid, api(pid, "/bad", "201"));
        String suite = (String) json("POST", "/api/projects/" + pid + "/suites",
                Map.of("name", "套件", "caseIds", List.of(okCase))).get("id");
        String flow = (String) json("POST", "/api/projects/" + pid + "/flows",
                Map.of("name", "流程", "steps", List.of(Map.of("apiId", ok)))).get("id");
        String plan = (String) json("POST", "/api/projects/" + pid + "/plans", Map.of("name", "计划",
                "items", List.of(Map.of("type", "case", "id", okCase), Map.of("type", "suite", "id", suite),
                        Map.of("type", "flow", "id", flow)))).get("id");

        assertThat(Json.map((String) json("POST", "/api/cases/" + okCase + "/run", null).get("summary")))
                .containsEntry("passed", 1).containsEntry("failed", 0);
        assertThat(Json.map((String) json("POST", "/api/cases/" + badCase + "/run", null).get("summary")))
                .containsEntry("failed", 1);
        assertThat(Json.map((String) json("POST", "/api/suites/" + suite + "/run", null).get("summary")))
                .containsEntry("casesPassed", 1);
        assertThat(json("POST", "/api/plans/" + plan + "/run", null)).containsEntry("result_status", "pass")
                .containsEntry("passed", 3);
        String runId = (String) json("POST", "/api/flows/" + flow + "/run", null).get("runId");
        Map<String, Object> run = Map.of();
        for (int i = 0; i < 50; i++) {
            run = json("GET", "/api/flow-runs/" + runId, null);
            if (!"running".equals(run.get("status"))) break;
            Thread.sleep(100);
        }
        assertThat(run.get("status")).isEqualTo("success");

        Path json = tmp.resolve("r.json"), junit = tmp.resolve("r.xml"), html = tmp.resolve("r.html");
        assertThat(cli("run-case", okCase, "--json", json.toString(), "--junit", junit.toString(), "--report", html.toString())).isEqualTo(0);
        assertThat(Files.readString(junit)).contains("<testsuite");
        assertThat(Files.size(json)).isPositive();
        assertThat(Files.readString(html)).contains("<html");
        assertThat(cli("run-case", badCase, "--json", tmp.resolve("b.json").toString())).isEqualTo(1);
        assertThat(cli("run-suite", suite, "--junit", tmp.resolve("s.xml").toString())).isEqualTo(0);
        assertThat(cli("run-plan", plan, "--json", tmp.resolve("p.json").toString())).isEqualTo(0);
        assertThat(cli("run-flow", flow, "--json", tmp.resolve("f.json").toString())).isEqualTo(0);
        assertThat(tmp.resolve("s.xml")).exists();
        assertThat(tmp.resolve("p.json")).exists();
        assertThat(tmp.resolve("f.json")).exists();
    }

    /** 套件报告导出 HTML：每个分节一行，「接口」列写用例名。 */
    @Test
    void suiteReportHtmlNamesEachCase() {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "套件报告")).get("id");
        String first = caseOf(pid, api(pid, "/ok", "200"));
        String second = caseOf(pid, api(pid, "/bad", "201"));
        String suite = (String) json("POST", "/api/projects/" + pid + "/suites",
                Map.of("name", "两用例套件", "caseIds", List.of(first, second))).get("id");
        String reportId = (String) json("POST", "/api/suites/" + suite + "/run", null).get("id");
        String html = send("GET", "/api/reports/" + reportId + "/export", null).body();
        assertThat(html).contains(caseName(first), caseName(second));
    }

    /** 条件不成立且无 else 的 if 块记跳过而非失败：即便块上勾了 stopOnFail，后续步骤照常执行。 */
    @Test
    void ifBlockWithFalseConditionIsSkippedAndRunGoesOn() {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "条件块")).get("id");
        String ok = api(pid, "/ok", "200");
        Map<String, Object> ifBlock = Map.of("block", "if", "stopOnFail", true,
                "condition", Map.of("target", "a", "op", "eq", "value", "b"), "then", List.of(Map.of("apiId", ok)));
        String caseId = (String) json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "条件用例", "steps", List.of(ifBlock, Map.of("apiId", ok)))).get("id");
        assertThat(Json.map((String) json("POST", "/api/cases/" + caseId + "/run", null).get("summary")))
                .containsEntry("passed", 1).containsEntry("skipped", 1).containsEntry("failed", 0);
    }

    private String caseName(String caseId) {
        return (String) json("GET", "/api/cases/" + caseId, null).get("name");
    }
}
