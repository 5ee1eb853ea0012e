/*
 * Runs flows end to end against a small local HTTP server that stands in for a system under test.
 * The server starts once before the tests and stops after them; its four endpoints form two pairs,
 * where the second call of each needs a value from the first, either a token in the query or an
 * API key header. One test drafts a flow with the orchestrate endpoint from two APIs, saves the
 * draft and runs it. The other builds a flow whose second step lacks the header, then checks the
 * recorded heal, its patch and its tool trace.
 */
package com.galbevio.ai;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.core.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 流程真跑的两个 AI 任务：编排出的流程保存后运行通过；缺请求头失败的步骤由自愈 agent 的 apply_fix 补丁修好。
 *
 * <p><b>需要真实的 HttpEngine</b>：本分支里 HttpEngine 还是占位（SKELETON，发请求即抛
 * UnsupportedOperationException），两条用例在本分支会失败；HttpEngine 合并后应通过。
 */
class AiFlowRunStubTest extends LlmStubTestBase {

    private HttpServer target;
    private String targetBase;

    @Override
    protected String kind() { return "openai"; }

    /** 被测目标：/login 发 token，/orders 认 token；/session 发 apiKey，/secure 要求 X-Api-Key 头。 */
    @BeforeAll
    void startTarget() throws IOException {
        // Port 0 lets the OS choose a free port; the bound port is read back once the server has
        // started.
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/login", ex -> reply(ex, 200, "{\"code\":0,\"data\":{\"token\":\"t-9\"}}"));
        target.createContext("/orders", ex -> {
            // getQuery is null when there is no query, and String.valueOf turns that into "null",
            // so the check fails and the reply is 401.
            boolean ok = String.valueOf(ex.getRequestURI().getQuery()).contains("t=t-9");
            reply(ex, ok ? 200 : 401, ok ? "{\"orders\":[]}" : "{\"error\":\"bad token\"}");
        });
        target.createContext("/session", ex -> reply(ex, 200, "{\"apiKey\":\"k-42\"}"));
        target.createContext("/secure", ex -> {
            // getFirst returns null when the header is missing, and equals on the literal then
            // gives false.
            boolean ok = "k-42".equals(ex.getRequestHeaders().getFirst("X-Api-Key"));
            reply(ex, ok ? 200 : 401, ok ? "{\"ok\":true}" : "{\"error\":\"missing header X-Api-Key\"}");
        });
        target.start();
        targetBase = "http://127.0.0.1:" + target.getAddress().getPort();
    }

    @AfterAll
    void stopTarget() {
        target.stop(0);
    }

    /**
     * The declared length is the UTF-8 byte count, which differs from the character count for
     * non-ASCII bodies; close ends the exchange.
     */
    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * Shared by every API in this class: each expects the status to equal "200".
     */
    private static final List<Map<String, Object>> STATUS_200 = List.of(Map.of("target", "status", "op", "eq", "expect", "200"));

    @Test
    void orchestratedFlowSavesAndRuns() throws Exception {
        String pid = newProject("编排真跑");
        newApi(pid, Map.of("name", "用户登录", "method", "POST", "url", targetBase + "/login", "asserts", STATUS_200));
        // {{token}} is resolved at run time, so /orders only answers 200 if the flow carries the
        // token from the login response into this step.
        newApi(pid, Map.of("name", "查询订单", "method", "GET", "url", targetBase + "/orders?t={{token}}", "asserts", STATUS_200));
        // The orchestrate draft is posted unchanged as the body of the new flow.
        Map<String, Object> draft = json("POST", "/api/ai/orchestrate", Map.of("projectId", pid, "description", "用户登录后查询订单"));
        String flowId = String.valueOf(json("POST", "/api/projects/" + pid + "/flows", draft).get("id"));

        Map<String, Object> run = runFlow(flowId);
        // The as() label puts the step results into the failure message.
        assertThat(run.get("status")).as("流程运行 %s", stepsOf(run)).isEqualTo("success");
        assertThat(stepsOf(run)).hasSize(2).allSatisfy(s -> assertThat(s.get("success")).isEqualTo(true));
    }

    @Test
    void missingHeaderStepHealsWithApplyFix() throws Exception {
        String pid = newProject("自愈真跑");
        String session = newApi(pid, Map.of("name", "开会话", "method", "GET", "url", targetBase + "/session", "asserts", STATUS_200));
        String secure = newApi(pid, Map.of("name", "受保护接口", "method", "GET", "url", targetBase + "/secure", "asserts", STATUS_200));
        // The first step extracts $.apiKey into the variable apiKey; the second step sets no
        // headers, so the target answers 401 with an error that names the missing header.
        String flowId = String.valueOf(json("POST", "/api/projects/" + pid + "/flows", Map.of("name", "缺头自愈", "steps", List.of(
                Map.of("apiId", session, "extract", List.of(Map.of("var", "apiKey", "path", "$.apiKey"))),
                Map.of("apiId", secure)))).get("id"));

        Map<String, Object> run = runFlow(flowId);
        assertThat(run.get("status")).as("流程运行 %s", stepsOf(run)).isEqualTo("success");
        Map<String, Object> healed = stepsOf(run).get(1);
        assertThat(healed.get("success")).isEqualTo(true);
        // The first heal of the second step must patch in an X-Api-Key header that uses
        // {{apiKey}}, and its trace must show exactly one tool call, apply_fix.
        Map<String, Object> heal = Json.list(Json.toJson(healed.get("heals"))).get(0);
        assertThat(heal).containsEntry("agent", "tool-loop").containsEntry("category", "header").containsEntry("patched", true);
        assertThat(Json.toJson(heal.get("patch"))).contains("X-Api-Key").contains("{{apiKey}}");
        assertThat(Json.list(Json.toJson(heal.get("trace")))).extracting(t -> t.get("tool")).containsExactly("apply_fix");
    }
}
