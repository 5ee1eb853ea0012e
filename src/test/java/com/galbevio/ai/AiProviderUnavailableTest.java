package com.galbevio.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galbevio.ai.agent.AiAgentService;
import com.galbevio.core.util.Json;
import com.galbevio.mcp.PylonMcpTools;
import com.galbevio.store.Db;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** 替身停掉后（供应商地址无人监听），各 AI 任务给出代码里的「服务商不可达」提示，规则层结果照出。 */
class AiProviderUnavailableTest extends LlmStubTestBase {

    @Autowired Db db;
    @Autowired AiAgentService agent;
    @Autowired PylonMcpTools mcpTools;

    /**
     * With kind ollama the base class gives the provider a bare host URL and no key, and the
     * expected message names Ollama.
     */
    @Override
    protected String kind() { return "ollama"; }

    @BeforeAll
    void stopTheStandIn() {
        stopStub();
    }

    /**
     * The text depends on stubPort, so it only matches errors from the provider created for this
     * class. Callers compare with startsWith because real messages may continue with hints, as in
     * the perf diagnosis check.
     */
    private String unreachable() {
        return "Ollama 不可达（http://127.0.0.1:" + stubPort + "）";
    }

    /** 任务中心里最近一条同名任务：失败且带着不可达提示。 */
    private void assertTaskFailedUnreachable(String taskName) {
        // The task list goes through a JSON round trip to get plain maps. The first entry with the
        // given name is taken as the latest one, so the check relies on the order that /api/tasks
        // returns.
        List<Map<String, Object>> tasks = Json.list(Json.toJson(json("GET", "/api/tasks", null).get("tasks")));
        assertThat(tasks).filteredOn(t -> taskName.equals(t.get("name"))).first()
                .satisfies(t -> {
                    assertThat(t.get("status")).isEqualTo("failed");
                    assertThat(String.valueOf(t.get("message"))).startsWith(unreachable());
                });
    }

    @Test
    void statusShowsUnavailable() {
        Map<String, Object> st = json("GET", "/api/ai/status", null);
        assertThat(st).containsEntry("providerId", providerId).containsEntry("available", false).containsEntry("models", List.of());
    }

    @Test
    void designJobsAnswer503WithTheProviderMessage() {
        String pid = newProject("不可达-编排");
        newApi(pid, Map.of("name", "登录", "method", "POST", "url", "http://127.0.0.1:1/login"));
        // Orchestration answers 503 and also leaves a failed task under its task-center name.
        assertThat(send("POST", "/api/ai/orchestrate", Map.of("projectId", pid, "description", "登录")).statusCode()).isEqualTo(503);
        assertTaskFailedUnreachable("流程编排");

        // The snapshot holds one button element, so the suggestion request carries real input and
        // fails only when it reaches the provider.
        Map<String, Object> snapshot = Map.of("elements", List.of(Map.of("role", "button", "name", "登录", "by", "role", "target", "button[name=登录]")));
        assertThat(send("POST", "/api/ai/ui-suggest-step", Map.of("projectId", pid, "intent", "点登录", "snapshot", snapshot)).statusCode())
                .isEqualTo(503);
        assertTaskFailedUnreachable("UI 步骤建议");
    }

    @Test
    void inferFailsWithTheProviderMessage() {
        String pid = newProject("不可达-推断");
        // An execution log is inserted directly, with an empty api_id and a 200 JSON response, so
        // infer has input without running a request. db.update does not return the new id, so it
        // is read back with MAX(id) for this project.
        db.update("INSERT INTO exec_log(api_id,project_id,request,response,status_code,cost_ms,success,created_at) VALUES(?,?,?,?,?,?,?,?)",
                "", pid, "{}", Json.toJson(Map.of("status", 200, "body", "{\"ok\":true}")), 200, 1, 1, Db.now());
        Object logId = db.queryOne("SELECT MAX(id) AS id FROM exec_log WHERE project_id=?", pid).get("id");
        // Only the 5xx range is checked here, not an exact 503 as in the other endpoints.
        assertThat(send("POST", "/api/ai/infer", Map.of("execLogId", String.valueOf(logId), "kind", "asserts")).statusCode())
                .isGreaterThanOrEqualTo(500);
        assertTaskFailedUnreachable("断言/Schema 推断");
    }

    @Test
    void auditAndScanKeepRuleResultsWithoutAi() throws Exception {
        String pid = newProject("不可达-体检");
        newApi(pid, Map.of("name", "查询", "method", "GET", "url", "http://127.0.0.1:1/q"));
        // Without AI the audit still reports 4 rule-based findings and a skip note, and the same 4
        // are stored as improvements for the project.
        assertThat(json("POST", "/api/ai/audit", Map.of("projectId", pid)))
                .containsEntry("findings", 4).containsEntry("aiNote", "AI 建议跳过（服务商不可用或未配置）");
        assertThat(list("GET", "/api/improvements?projectId=" + pid, null)).hasSize(4);

        Path dir = Files.createTempDirectory("scan-noai");
        Files.writeString(dir.resolve("PingController.java"),
                "@RestController public class PingController { @GetMapping(\"/ping\") public String ping() { return \"\"; } }");
        // useAi is true, so the AI step is attempted and skipped with the unreachable message. The
        // rule-based scan still finds the one mapped method.
        Map<String, Object> scan = json("POST", "/api/ai/scan", Map.of("projectId", pid, "path", dir.toString(), "useAi", true));
        assertThat(String.valueOf(scan.get("ai_note"))).startsWith("AI 语义补全跳过: " + unreachable());
        assertThat((List<?>) scan.get("items")).hasSize(1);

        // 工程本身位于 build 目录下照扫；Map 类型的 @RequestBody 记为 JSON 请求体
        Path under = Files.createDirectories(dir.resolve("build").resolve("demo"));
        Files.writeString(under.resolve("EchoController.java"), "@RestController public class EchoController {"
                + " @PostMapping(\"/echo\") public String echo(@RequestBody Map<String, Object> body) { return \"\"; } }");
        // This second scan leaves out useAi and only checks what the rule-based parser extracts.
        Map<String, Object> nested = json("POST", "/api/ai/scan", Map.of("projectId", pid, "path", under.toString()));
        assertThat(Json.list(Json.toJson(nested.get("items")))).singleElement().extracting(i -> i.get("body_type")).isEqualTo("json");
    }

    @Test
    void perfDiagnosisAnswers503AndStoresNothing() {
        String pid = newProject("不可达-压测");
        // The run id includes stubPort so that it does not collide with other rows in a shared
        // database. The run is finished with a summary, so diagnosis gets as far as calling the
        // provider.
        db.update("INSERT INTO perf_run(id,project_id,status,summary,series,created_at,finished_at) VALUES(?,?,?,?,?,?,?)",
                "pr-down-" + stubPort, pid, "done", "{\"qps\":1}", "[]", Db.now(), Db.now());
        assertThat(send("POST", "/api/perf-runs/pr-down-" + stubPort + "/diagnose", null).statusCode()).isEqualTo(503);
        // The diagnosis column stays an empty string, which shows that nothing was written after
        // the failed call.
        assertThat(db.queryOne("SELECT diagnosis FROM perf_run WHERE id=?", "pr-down-" + stubPort).get("diagnosis")).isEqualTo("");
        // The MCP tool reports the failure as an error field in its JSON result instead of
        // throwing. The message adds setup hints that name the model the base class registered.
        assertThat(Json.map(mcpTools.diagnosePerfRun("pr-down-" + stubPort, 1)).get("error"))
                .isEqualTo("AI 服务商不可达或未配置，无法诊断：" + unreachable()
                        + "：请确认已安装并启动 Ollama（命令行执行 ollama serve），且已拉取模型（ollama pull qwen2.5:7b）");
    }

    @Test
    void assistantSendsErrorEvent() throws Exception {
        String pid = newProject("不可达-助手");
        // The chat answer is a server-sent event stream read whole as a string. It must carry an
        // error event with the unreachable text and never reach a done event.
        String sse = CLIENT.send(HttpRequest.newBuilder(URI.create(base() + "/api/assistant/chat"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.toJson(Map.of("projectId", pid, "message", "我有哪些项目？"))))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        assertThat(sse).contains("event:error").contains(unreachable()).doesNotContain("event:done");
    }

    @Test
    void selfHealReportsTheProviderMessage() {
        // repair is given a minimal failed step (a 401 response, an empty body, empty lists and
        // maps), so the only failure left is the provider call, which surfaces as an
        // IllegalStateException.
        assertThatThrownBy(() -> agent.repair(newProject("不可达-自愈"), "流程", Map.of("name", "接口"),
                Map.of("headers", Map.of()), Map.of("status", 401, "body", ""), "失败", List.of(), Map.of()))
                .isInstanceOf(IllegalStateException.class).hasMessageStartingWith(unreachable());
    }
}
