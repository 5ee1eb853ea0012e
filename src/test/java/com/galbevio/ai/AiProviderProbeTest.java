package com.galbevio.ai;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** 供应商连通性探测的分支：OpenAI 通道带密钥、/v1 后缀剥离、空列表即不可用、非法 kind 与不存在的供应商。 */
class AiProviderProbeTest extends PylonTestBase {

    @Test
    void draftProbeSendsBearerKeyAndStripsV1() throws Exception {
        int p = freePort();
        Process stub = LlmStubTestBase.startStub(p, "--api-key", "sk-right", "--models", "m-a,m-b");
        try {
            // The trailing "/v1/" and the padded, mixed-case kind " OpenAI " must both be
            // tolerated for the probe to succeed.
            String base = "http://127.0.0.1:" + p + "/v1/";
            assertThat(json("POST", "/api/ai/providers/probe", Map.of("kind", " OpenAI ", "baseUrl", base, "apiKey", "sk-right")))
                    .isEqualTo(Map.of("available", true, "models", List.of("m-a", "m-b")));
            // 密钥不对：替身回 401，探测结果为不可用而不是报错
            assertThat(json("POST", "/api/ai/providers/probe", Map.of("kind", "openai", "baseUrl", base, "apiKey", "sk-wrong")))
                    .isEqualTo(Map.of("available", false, "models", List.of()));
            // Ollama 通道走 /api/tags，不带密钥
            assertThat(json("POST", "/api/ai/providers/probe", Map.of("kind", "ollama", "baseUrl", "http://127.0.0.1:" + p)))
                    .containsEntry("available", true);
        } finally {
            // destroy followed by waitFor makes sure the process has exited before the test
            // returns, even when an assertion failed.
            stub.destroy();
            stub.waitFor();
        }
    }

    @Test
    void probeRejectsBadKindAndUnknownProvider() {
        // An unknown kind is rejected with 400 both when probing a draft and when creating a
        // provider, while probing a provider id that does not exist gives 404.
        assertThat(send("POST", "/api/ai/providers/probe", Map.of("kind", "claude", "baseUrl", "http://127.0.0.1:1")).statusCode())
                .isEqualTo(400);
        assertThat(send("POST", "/api/ai/providers/nope-404/probe", null).statusCode()).isEqualTo(404);
        assertThat(send("POST", "/api/ai/providers", Map.of("name", "坏", "kind", "claude", "baseUrl", "http://127.0.0.1:1")).statusCode())
                .isEqualTo(400);
    }
}
