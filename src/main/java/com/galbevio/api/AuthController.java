/*
 * Exposes OAuth2Service's token test and its authorization-code login over HTTP. The client first
 * gets a state from the state endpoint. The third party then redirects the browser to the callback
 * with a code and that state, and acceptCode stores the code. The client polls code-status until
 * the state reports ready. The callback answers with a small HTML page, since a browser opens it.
 */
package com.galbevio.api;

import com.galbevio.core.auth.OAuth2Service;
import com.galbevio.core.util.Json;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证测试端点：
 * <ul>
 *   <li>POST /api/auth/oauth2/test — 跑一次 OAuth2.0 换取并返回 token</li>
 *   <li>POST /api/auth/oauth2/state、GET /api/auth/oauth2/code-status — 授权码登录的 state 与轮询</li>
 *   <li>GET /oauth/callback — 登录回调收授权码</li>
 * </ul>
 */
@RestController
public class AuthController {

    private final OAuth2Service oauth2;

    public AuthController(OAuth2Service oauth2) { this.oauth2 = oauth2; }

    /** 试一次换取。 */
    @PostMapping("/api/auth/oauth2/test")
    public Map<String, Object> test(@RequestBody Map<String, Object> body) {
        // The test runs with an empty second argument map.
        return oauth2.testToken(body, Map.of());
    }

    /** 授权码登录 · 第 1 步：取/生成 state。
     *  body 可带 {state?, pkce:"false"}：pkce=false 跳过 PKCE（纯 authorization_code）。 */
    @PostMapping("/api/auth/oauth2/state")
    public Map<String, Object> state(@RequestBody(required = false) Map<String, Object> body) {
        // PKCE stays on unless pkce is the literal "false" in any case; a missing body or key
        // gives String.valueOf(null), which is "null", so PKCE is on.
        boolean pkce = body == null || !"false".equalsIgnoreCase(String.valueOf(body.get("pkce")));
        // With no body a null state is passed, leaving the service to produce one.
        return oauth2.newState(body == null ? null : Json.str(body, "state"), pkce);
    }

    /** 授权码登录 · 轮询：回调页收到 code 后该 state 才 ready。 */
    @GetMapping("/api/auth/oauth2/code-status")
    public Map<String, Object> codeStatus(@RequestParam String state) {
        return Map.of("ready", oauth2.hasPendingCode(state));
    }

    /** 授权码登录 · 第 2 步：第三方授权后回到此处，存授权码，前端轮询取用。 */
    @GetMapping("/oauth/callback")
    public ResponseEntity<byte[]> callback(@RequestParam(required = false) String code,
                                           @RequestParam(required = false) String state,
                                           @RequestParam(required = false) String error,
                                           @RequestParam(required = false) String error_description) {
        String msg;
        // The branch depends only on whether a non-blank code arrived; state is passed to
        // acceptCode as received, even when null.
        if (code != null && !code.isBlank()) {
            oauth2.acceptCode(state, code);
            // Every value taken from the request goes through esc before it is placed in the HTML.
            msg = "已接收授权码，请回到 Pylon 点击「获取 Token」完成换取。<br><code>state=" + esc(state == null ? "" : state) + "</code>";
        } else {
            msg = "授权失败：" + esc(error == null ? "未返回 code" : error)
                + (error_description == null ? "" : "<br>" + esc(error_description));
        }
        String html = "<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>"
            + "<title>Pylon OAuth 回调</title><style>body{font-family:sans-serif;padding:40px;color:#303133}"
            + "code{background:#f5f7fa;padding:2px 6px}</style></head><body>"
            + "<h2>Pylon OAuth 2.0 回调</h2><p>" + msg + "</p>"
            + "<p class='muted'>本页可关闭。</p></body></html>";
        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML)
            .body(html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * & is replaced first, so the ampersands added by the later replacements are not escaped
     * again; "a<b" becomes "a&lt;b".
     */
    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
