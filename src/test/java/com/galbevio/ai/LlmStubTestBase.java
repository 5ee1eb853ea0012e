package com.galbevio.ai;

import com.galbevio.PylonTestBase;
import com.galbevio.core.util.Json;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

/**
 * AI 测试基类：起一个大模型替身（stubs/llm/llm_stub.py，空闲端口），经 /api/ai/providers 新增一个指向它的供应商并设为 ✦；
 * 结束时停掉替身、删掉该供应商、恢复原先的 ✦，不给同一 JVM 里的其它测试留状态。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class LlmStubTestBase extends PylonTestBase {

    protected int stubPort;
    protected Process stub;
    protected String providerId;
    /**
     * This stays null when no provider was active, and then teardown reactivates nothing.
     */
    private String previousActive;

    /** 供应商接入通道：openai / ollama。 */
    protected abstract String kind();

    @BeforeAll
    void startStubAndProvider() {
        stubPort = freePort();
        stub = startStub(stubPort);
        previousActive = activeProviderId();
        // The OpenAI channel gets the "/v1" suffix and the key sk-test, while Ollama gets the bare
        // host and an empty key.
        String baseUrl = "openai".equals(kind())
                ? "http://127.0.0.1:" + stubPort + "/v1" : "http://127.0.0.1:" + stubPort;
        // The name includes kind and port because the POST returns every provider, and the new row
        // is found by this name to get its id.
        String name = "替身-" + kind() + "-" + stubPort;
        List<Map<String, Object>> rows = list("POST", "/api/ai/providers", Map.of(
                "name", name, "kind", kind(), "baseUrl", baseUrl, "apiKey", "openai".equals(kind()) ? "sk-test" : "",
                "model", "qwen2.5:7b"));
        // orElseThrow makes setup fail at once if the created provider is missing from the
        // returned list.
        providerId = rows.stream().filter(r -> name.equals(r.get("name"))).findFirst().orElseThrow().get("id").toString();
        list("POST", "/api/ai/providers/" + providerId + "/activate", null);
    }

    @AfterAll
    void stopStubAndProvider() {
        stopStub();
        if (previousActive != null) list("POST", "/api/ai/providers/" + previousActive + "/activate", null);
        if (providerId != null) json("DELETE", "/api/ai/providers/" + providerId, null);
    }

    private String activeProviderId() {
        return list("GET", "/api/ai/providers", null).stream()
                .filter(r -> Boolean.TRUE.equals(r.get("active"))).map(r -> String.valueOf(r.get("id")))
                .findFirst().orElse(null);
    }

    /**
     * stub is set to null after exiting, so a second call (an early stop followed by teardown)
     * does nothing. waitFor makes sure the process is gone, and an interrupt restores the thread's
     * flag.
     */
    protected void stopStub() {
        if (stub != null) {
            stub.destroy();
            try {
                stub.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            stub = null;
        }
    }

    /** 起替身并等到端口可连（最多约 5 秒）。 */
    public static Process startStub(int port, String... extra) {
        try {
            // The script path is relative to the working directory. The port and --quiet always
            // come first, followed by caller options such as --api-key and --models.
            List<String> cmd = new java.util.ArrayList<>(List.of("python3", "stubs/llm/llm_stub.py", String.valueOf(port), "--quiet"));
            cmd.addAll(List.of(extra));
            // Output is merged and discarded, so the child never blocks writing to an unread pipe.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Readiness is polled by opening a TCP connection every 50 ms, about 100 tries within
            // 5 seconds. The first connection that succeeds returns the process.
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return p;
                } catch (IOException e) {
                    Thread.sleep(50);
                }
            }
            // The process is killed on timeout so it does not outlive the failed setup.
            p.destroy();
            throw new IllegalStateException("大模型替身未在 5 秒内就绪，端口 " + port);
        } catch (IOException e) {
            // An IOException here comes from starting the process, for example when python3 or the
            // script cannot be launched. It is wrapped unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** 新建一个项目，返回 id。 */
    protected String newProject(String name) {
        return String.valueOf(json("POST", "/api/projects", Map.of("name", name)).get("id"));
    }

    /** 在项目下新建接口，返回 id。 */
    protected String newApi(String projectId, Map<String, Object> body) {
        return String.valueOf(json("POST", "/api/projects/" + projectId + "/apis", body).get("id"));
    }

    protected static Map<String, Object> parse(String json) {
        return Json.map(json);
    }
}
