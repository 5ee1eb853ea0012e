/*
 * Calls the run-related MCP tools through call, against APIs that api creates over HTTP. Each of
 * those APIs targets this program's own echo endpoint and has a single status assertion. Passing
 * an expected status other than 200 yields an API whose assertion fails; the flow, suite and plan
 * tests use this to get one pass and one failure. The perf test starts three background jobs at
 * once, then polls their status every half second, and both polling loops share one 30-second
 * deadline.
 */
package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** MCP 工具里的记忆、执行类作业：笔记、接口执行与日志、流程、套件与计划、压测与容量探测（目标为本程序的 /echo）。 */
@SuppressWarnings("unchecked")
class McpRunToolsTest extends McpClientTestBase {

    /**
     * expectStatus is compared with op eq against the response status, so a value other than the
     * echo's 200 makes the run fail.
     */
    private String api(String pid, String path, String expectStatus) {
        return (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "回声" + path, "method", "GET",
                "url", base() + "/echo" + path,
                "asserts", List.of(Map.of("target", "status", "op", "eq", "expect", expectStatus)))).get("id");
    }

    @Test
    void notesRunApiAndExecLog() {
        String pid = (String) call("create_project", Map.of("name", "MCP 记忆与执行")).get("id");
        String noteId = (String) call("save_note", Map.of("projectId", pid, "kind", "account",
                "title", "测试账号", "content", "u1/p1")).get("id");
        // 同名保存 = 更新同一条
        assertThat(call("save_note", Map.of("projectId", pid, "title", "测试账号", "content", "u2/p2")))
                .containsEntry("id", noteId).containsEntry("created", false);
        // A content search for the updated text finds the note.
        assertThat(call("list_notes", Map.of("projectId", pid, "query", "u2")).toString()).contains(noteId);
        assertThat(call("get_note", Map.of("noteId", noteId))).containsEntry("content", "u2/p2");
        call("delete_note", Map.of("noteId", noteId));
        // After the delete the project's notes list is empty.
        assertThat((List<?>) call("list_notes", Map.of("projectId", pid)).get("notes")).isEmpty();

        String ok = api(pid, "/mcp-ok", "200");
        // The echo answers 200, which passes the API's own assertion, so success is true.
        Map<String, Object> run = call("run_api", Map.of("apiId", ok));
        assertThat(run).containsEntry("success", true);
        // 业务判定不符：HTTP 成功但 success=false
        assertThat(call("run_api", Map.of("apiId", ok, "successCheck", "{\"path\":\"$.method\",\"expect\":\"POST\"}")))
                .containsEntry("success", false);
        // Both runs are logged with HTTP 200, including the second one whose business check
        // failed, and the first run's logId is among them.
        List<Map<String, Object>> logs = (List<Map<String, Object>>) call("get_exec_log", Map.of("apiId", ok)).get("logs");
        assertThat(logs).hasSize(2).extracting(l -> l.get("status_code")).containsOnly(200);
        assertThat(logs).extracting(l -> ((Number) l.get("id")).longValue()).contains(((Number) run.get("logId")).longValue());

        call("delete_project", Map.of("projectId", pid));
        // The deleted project no longer appears in the project list.
        assertThat(call("list_projects", Map.of()).toString()).doesNotContain(pid);
    }

    @Test
    void flowSuiteAndPlanTools() {
        String pid = (String) call("create_project", Map.of("name", "MCP 流程套件计划")).get("id");
        String ok = api(pid, "/mcp-flow", "200");
        // bad expects 201 while the echo answers 200, so every step that uses it fails.
        String bad = api(pid, "/mcp-bad", "201");

        String flowId = (String) call("create_flow", Map.of("projectId", pid, "name", "流程",
                "steps", "[{\"apiId\":\"" + ok + "\"}]")).get("id");
        // Appending bad after the step created with the flow makes two steps.
        assertThat(call("add_flow_step", Map.of("flowId", flowId, "apiId", bad, "noHeal", true))).containsEntry("stepCount", 2);
        Map<String, Object> run = call("run_flow", Map.of("flowId", flowId));
        // One passing step and one failing step give the flow the status partial.
        assertThat(run).containsEntry("status", "partial");
        assertThat((List<Map<String, Object>>) run.get("steps")).extracting(s -> s.get("success")).containsExactly(true, false);
        assertThat(call("get_flow_run", Map.of("runId", run.get("runId"))).toString()).contains("partial");
        assertThat(call("list_flows", Map.of("projectId", pid)).toString()).contains(flowId);
        call("delete_flow", Map.of("flowId", flowId));
        assertThat(call("list_flows", Map.of("projectId", pid)).toString()).doesNotContain(flowId);

        String okCase = (String) json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "好用例", "steps", List.of(Map.of("apiId", ok)))).get("id");
        String badCase = (String) json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "坏用例", "steps", List.of(Map.of("apiId", bad)))).get("id");
        assertThat((Map<String, Object>) call("run_test_case", Map.of("caseId", okCase)).get("summary"))
                .containsEntry("passed", 1);
        String suite = (String) json("POST", "/api/projects/" + pid + "/suites",
                Map.of("name", "套件", "caseIds", List.of(okCase, badCase))).get("id");
        // The suite runs both cases: the good one passes and the bad one fails.
        assertThat((Map<String, Object>) call("run_suite", Map.of("suiteId", suite)).get("summary"))
                .containsEntry("casesPassed", 1).containsEntry("casesFailed", 1);

        // passThreshold is 50 and one of the two items passes; 50% meets the threshold, so the
        // plan result is pass despite the failure.
        String planId = (String) call("create_plan", Map.of("projectId", pid, "name", "计划", "passThreshold", 50,
                "items", "[{\"type\":\"case\",\"id\":\"" + okCase + "\"},{\"type\":\"case\",\"id\":\"" + badCase + "\"}]")).get("id");
        Map<String, Object> plan = call("run_plan", Map.of("planId", planId));
        assertThat((Map<String, Object>) plan.get("summary")).containsEntry("passed", 1).containsEntry("failed", 1)
                .containsEntry("result", "pass");
        assertThat(call("get_plan_report", Map.of("reportId", plan.get("reportId"))).toString()).contains("坏用例");
    }

    @Test
    void perfSceneTestAndProbeTools() throws InterruptedException {
        String pid = (String) call("create_project", Map.of("name", "MCP 压测")).get("id");
        String apiId = api(pid, "/mcp-perf", "200");
        String scene = (String) call("create_perf_scene", Map.of("projectId", pid, "name", "场景", "apiId", apiId,
                "vus", 1, "durationSeconds", 5, "pacingMs", 20, "thresholds", "{\"errorRate\":0}")).get("id");
        String sceneRun = (String) call("start_perf_scene", Map.of("sceneId", scene)).get("runId");
        String adhocRun = (String) call("start_perf_test", Map.of("apiId", apiId, "vus", 1, "durationSeconds", 5)).get("runId");
        // start and max are both 1, which matches the knee of 1 asserted below.
        String probe = (String) call("start_perf_probe", Map.of("sceneId", scene, "name", "探测", "start", 1, "max", 1,
                "windowSeconds", 5)).get("probeId");

        Map<String, Object> run = Map.of();
        // A single deadline covers both loops, so the probe gets whatever remains of the 30
        // seconds after the scene run finishes.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            run = call("get_perf_run", Map.of("runId", sceneRun));
            // Any status other than running ends the wait; on timeout the last status read is left
            // for the assertion to report.
            if (!"running".equals(run.get("status"))) break;
            Thread.sleep(500);
        }
        assertThat(run).containsEntry("status", "completed");
        assertThat((Map<String, Object>) run.get("summary")).containsEntry("verdict", "pass").containsEntry("errors", 0);

        Map<String, Object> p = Map.of();
        while (System.currentTimeMillis() < deadline) {
            p = call("get_perf_probe", Map.of("probeId", probe));
            if (!"running".equals(p.get("status"))) break;
            Thread.sleep(500);
        }
        assertThat(p).containsEntry("status", "completed");
        assertThat((Map<String, Object>) p.get("verdict")).containsEntry("knee", 1);
        // Both the scene run and the ad hoc run are listed under the project.
        assertThat(call("list_perf_runs", Map.of("projectId", pid)).toString()).contains(sceneRun, adhocRun);
    }
}
