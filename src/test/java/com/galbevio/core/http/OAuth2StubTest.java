package com.galbevio.core.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.galbevio.PylonTestBase;
import com.galbevio.core.util.Json;

import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OAuth2 取 token 助手对令牌服务替身（stubs/oauth2）走四种 grant，以及带 OAuth2 鉴权的接口请求。 */
class OAuth2StubTest extends PylonTestBase {

    static Process stub;
    static String stubBase;

    @BeforeAll
    static void startStub() throws Exception {
        int p = freePort();
        try {
            stub = new ProcessBuilder("python3", "stubs/oauth2/oauth2_server.py", String.valueOf(p))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (java.io.IOException e) {
            // assumeTrue(false) throws, so the class is reported as skipped instead of failed and
            // the rest of setup is not reached.
            assumeTrue(false, "python3 不可用");
        }
        stubBase = "http://127.0.0.1:" + p;
        // Up to 50 connection attempts, 100 ms apart, about 5 seconds, before setup gives up with
        // an exception.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", p)) { return; } catch (java.io.IOException e) { Thread.sleep(100); }
        }
        throw new IllegalStateException("OAuth2 替身未启动");
    }

    @AfterAll
    static void stopStub() {
        if (stub != null) stub.destroy();
    }

    /**
     * Each call returns a new mutable LinkedHashMap, so a test can add grant-specific fields
     * without touching another map.
     */
    private Map<String, Object> auth(String grant) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("grant", grant);
        a.put("tokenUrl", stubBase + "/token");
        a.put("clientId", "cli");
        a.put("clientSecret", "sec");
        return a;
    }

    @Test
    void helperGetsTokenForEveryGrant() throws Exception {
        // Success for client_credentials is shown by the reported token length of 32.
        assertThat(json("POST", "/api/auth/oauth2/test", auth("client_credentials"))).containsEntry("tokenLen", 32);

        Map<String, Object> pw = auth("password");
        pw.put("username", "alice");
        pw.put("password", "pw");
        assertThat(json("POST", "/api/auth/oauth2/test", pw)).containsEntry("ok", true);

        // refresh：refresh_token 由替身以 password grant 直接签发，再粘贴进表单
        HttpResponse<String> direct = CLIENT.send(HttpRequest.newBuilder(URI.create(stubBase + "/token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("cli:sec".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=password&username=alice&password=pw")).build(),
                HttpResponse.BodyHandlers.ofString());
        Map<String, Object> rf = auth("refresh");
        rf.put("refreshToken", Json.map(direct.body()).get("refresh_token"));
        assertThat(json("POST", "/api/auth/oauth2/test", rf)).containsEntry("ok", true);

        // authorization_code + PKCE：state → 授权页 302 回本程序 /oauth/callback → 换 token（替身校验 verifier）
        Map<String, Object> st = json("POST", "/api/auth/oauth2/state", Map.of());
        String state = (String) st.get("state"), redirect = base() + "/oauth/callback";
        // This client follows redirects, so the authorize page's 302 lands on the app's callback
        // and the test reads that page's body.
        HttpClient follow = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<String> cb = follow.send(HttpRequest.newBuilder(URI.create(stubBase + "/authorize?response_type=code&client_id=cli"
                + "&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8) + "&state=" + state
                + "&code_challenge=" + st.get("codeChallenge") + "&code_challenge_method=S256")).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(cb.body()).contains("已接收授权码");
        // The code must be recorded as ready for this state before the exchange is attempted.
        assertThat(json("GET", "/api/auth/oauth2/code-status?state=" + state, null)).containsEntry("ready", true);
        Map<String, Object> ac = auth("authorization_code");
        ac.put("state", state);
        // The exchange sends the same redirect URI that was given to the authorize page.
        ac.put("redirectUri", redirect);
        assertThat(json("POST", "/api/auth/oauth2/test", ac)).containsEntry("ok", true);
    }

    @Test
    void requestWithOAuth2AuthSendsTheToken() {
        Map<String, Object> auth = auth("client_credentials");
        // Setting type oauth2 makes the block act as the saved API's auth, so running it fetches a
        // client_credentials token and sends it to /userinfo.
        auth.put("type", "oauth2");
        String pid = (String) json("POST", "/api/projects", Map.of("name", "OAuth2")).get("id");
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "用户信息", "method", "GET",
                "url", stubBase + "/userinfo", "auth", auth)).get("id");
        Map<String, Object> run = json("POST", "/api/apis/" + apiId + "/run", null);
        @SuppressWarnings("unchecked")
        Map<String, Object> resp = (Map<String, Object>) run.get("response");
        assertThat(resp.get("status")).isEqualTo(200);
        assertThat(Json.map((String) resp.get("body"))).containsEntry("active", true).containsEntry("client_id", "cli");
    }
}
