/*
 * Boots the whole application once on a random web port and gives subclasses helpers to call its
 * endpoints over HTTP with JSON bodies. The static block picks a free port for the mock server
 * before the Spring context reads its properties. send builds and fires each request, and json and
 * list wrap it with a 2xx check and a parse of the body. runFlow starts a flow and polls its
 * record until it leaves the running state, and stepsOf reads step results from either shape a run
 * record can take.
 */
package com.galbevio;

import com.galbevio.core.util.Json;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * 测试基类：起一个完整的 Pylon（随机 Web 端口、随机 Mock 端口、临时数据目录，见 pom 的 surefire 配置），
 * 子类共用同一个 Spring 上下文，经 HTTP 调用各端点。
 */
@SpringBootTest(classes = PylonApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class PylonTestBase {

    static {
        // Runs once when the class loads, before the Spring context starts, so the property is
        // already set when configuration is read.
        System.setProperty("pylon.mock.port", String.valueOf(freePort()));
    }

    /**
     * One client is shared by every subclass and test, and reused for all requests, including the
     * raw byte requests some subclasses send.
     */
    protected static final HttpClient CLIENT = HttpClient.newHttpClient();

    @LocalServerPort
    protected int port;

    protected String base() { return "http://127.0.0.1:" + port; }

    /** 发请求，返回原始响应（body 为 JSON 序列化后的对象，null = 无 body）。 */
    protected HttpResponse<String> send(String method, String path, Object body, String... headers) {
        try {
            // A String body is sent as is, any other object is serialized to JSON first, and null
            // sends no body; Content-Type is JSON even then.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body instanceof String s ? s : Json.toJson(body)))
                    .header("Content-Type", "application/json");
            // Extra headers come as name/value pairs, e.g. ("Authorization", "Bearer x"); the i +
            // 1 bound drops a trailing name that has no value.
            for (int i = 0; i + 1 < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
            return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Checked I/O and interrupt failures are rethrown unchecked, so test methods need no
            // throws clause for them.
            throw new IllegalStateException(e);
        }
    }

    /** 发请求并断言 2xx，返回解析后的 JSON 对象。 */
    protected Map<String, Object> json(String method, String path, Object body, String... headers) {
        HttpResponse<String> r = send(method, path, body, headers);
        // Integer division maps every status from 200 to 299 to 2; any other status fails with
        // method, path, status and body in the message.
        if (r.statusCode() / 100 != 2) throw new AssertionError(method + " " + path + " → " + r.statusCode() + ": " + r.body());
        return Json.map(r.body());
    }

    /** 同 {@link #json}，响应为 JSON 数组。 */
    protected List<Map<String, Object>> list(String method, String path, Object body, String... headers) {
        HttpResponse<String> r = send(method, path, body, headers);
        if (r.statusCode() / 100 != 2) throw new AssertionError(method + " " + path + " → " + r.statusCode() + ": " + r.body());
        return Json.list(r.body());
    }

    /** 运行流程并等到结束（最多 20 秒），返回终态记录。 */
    protected Map<String, Object> runFlow(String flowId) throws InterruptedException {
        // The run endpoint answers at once with a runId, and the record is then polled every 100
        // ms for up to 20 seconds.
        String runId = String.valueOf(json("POST", "/api/flows/" + flowId + "/run", Map.of()).get("runId"));
        long deadline = System.currentTimeMillis() + 20_000;
        Map<String, Object> run = Map.of();
        while (System.currentTimeMillis() < deadline) {
            run = json("GET", "/api/flow-runs/" + runId, null);
            // Any status other than "running" ends the wait, failed states included; the record is
            // fetched again and that copy is returned.
            if (!"running".equals(run.get("status"))) return json("GET", "/api/flow-runs/" + runId, null);
            Thread.sleep(100);
        }
        throw new AssertionError("流程未在 20 秒内结束: " + run);
    }

    /** 执行记录里的步骤结果：实时快照取 steps，落库记录取 step_results。 */
    protected static List<Map<String, Object>> stepsOf(Map<String, Object> run) {
        Object steps = run.get("steps");
        // A live snapshot holds "steps" as parsed objects, which are serialized and parsed again
        // into plain maps; a stored record holds "step_results" as a JSON string, which is parsed
        // directly.
        return steps != null ? Json.list(Json.toJson(steps)) : Json.list(String.valueOf(run.get("step_results")));
    }

    public static int freePort() {
        // Binding port 0 lets the OS choose a free port, and the port is read before the socket
        // closes and releases it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
