/*
 * Obtains OAuth2 access tokens and caches them in memory. tokenFor resolves variables in the
 * credential fields, returns a cached token when it is still fresh, and otherwise dispatches on
 * the grant to tokenRequest, which posts to the token endpoint and turns every failure into a 400
 * ResponseStatusException. For authorization_code, newState registers a state and optional PKCE
 * verifier, acceptCode attaches the code delivered to the callback, and authorizationCode uses
 * that pending entry and removes it once the exchange succeeds. The token cache and the
 * pending-auth map are shared across all calls.
 */
package com.galbevio.core.auth;

import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * OAuth2 取 token 的真实执行者。
 * grant 分流：client_credentials / password / authorization_code(+PKCE) / refresh。
 * token 缓存在 JVM 内，提前 30s 过期视为过期。
 */
@Service
public class OAuth2Service {

    /** token 过期安全边界：距过期不足 30s 即视为过期。 */
    private static final long EXPIRY_SKEW_MS = 30_000L;

    private final HttpEngine http;
    /** 缓存 key = effective auth 的 JSON 串哈希。 */
    private final Map<String, CachedToken> cache = new ConcurrentHashMap<>();
    /** state -> PendingAuth。 */
    private final Map<String, PendingAuth> pendingAuths = new ConcurrentHashMap<>();

    public OAuth2Service(HttpEngine http) {
        this.http = http;
    }

    /** 取 token 并写入 Authorization Bearer。 */
    public void apply(Map<String, String> headers, Map<String, Object> auth,
                      Map<String, Object> vars) {
        // Uses the cache when possible, so repeated calls with the same resolved config make no
        // token request until the token nears expiry.
        String token = tokenFor(auth, vars, false);
        headers.put("Authorization", "Bearer " + token);
    }

    /** 强制重新取令牌：返回 {ok, tokenPreview, tokenLen}。 */
    public Map<String, Object> testToken(Map<String, Object> auth, Map<String, Object> vars) {
        // force skips the cache lookup, but the new token is still written back to the cache.
        String token = tokenFor(auth, vars, true);
        // Shows at most the first 10 characters plus an ellipsis; a 6-character token is shown in
        // full.
        return Map.of("ok", true, "tokenPreview", token.substring(0, Math.min(10, token.length())) + "…",
                "tokenLen", token.length());
    }

    /** 生成 state + 可选 PKCE challenge。 */
    public Map<String, Object> newState(String state, boolean pkce) {
        // A blank state is replaced by a random UUID with its dashes removed, which gives 32 hex
        // characters.
        String s = (state == null || state.isBlank()) ? UUID.randomUUID().toString().replace("-", "") : state;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("state", s);
        if (pkce) {
            byte[] buf = new byte[64];
            new SecureRandom().nextBytes(buf);
            // 64 random bytes encode to 86 base64url characters without padding, which is within
            // the 43 to 128 verifier length that PKCE allows.
            String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
            pendingAuths.put(s, new PendingAuth("", verifier));
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(verifier.getBytes(StandardCharsets.US_ASCII));
                // The challenge is the unpadded base64url form of the SHA-256 digest of the ASCII
                // verifier, matching the S256 method named next.
                out.put("codeChallenge", Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
                out.put("codeChallengeMethod", "S256");
            } catch (Exception e) {
                throw new IllegalStateException("PKCE challenge 计算失败", e);
            }
        } else {
            // Registering the state with an empty code lets hasPendingCode report false until the
            // callback arrives.
            pendingAuths.put(s, new PendingAuth("", null));
        }
        return out;
    }

    /** 记录回调收到的授权码。 */
    public void acceptCode(String state, String code) {
        if (state == null || state.isBlank() || code == null || code.isBlank()) return;
        // Blank input is ignored above; any verifier stored by newState is kept, while a state
        // never registered gets a null verifier, so no code_verifier is sent for it.
        pendingAuths.compute(state, (k, old) -> new PendingAuth(code, old == null ? null : old.codeVerifier));
    }

    /** 探一下是否已收到自动授权码。 */
    public boolean hasPendingCode(String state) {
        PendingAuth p = pendingAuths.get(state);
        return p != null && !p.code.isBlank();
    }

    /** 核心：解析 effective 凭据 → 查缓存 → grant 分流 → 写缓存。 */
    private String tokenFor(Map<String, Object> auth, Map<String, Object> vars, boolean force) {
        // The grant is read from the raw config; it is not one of the fields that resolveVars
        // substitutes.
        String grant = Json.str(auth, "grant");
        Map<String, Object> effective = resolveVars(auth, vars);
        // Every resolved field takes part in the key, including grant and code, so changing any of
        // them, or a variable they use, looks up a different entry.
        String key = cacheKey(effective);
        CachedToken cached = cache.get(key);
        // A token is reused only while more than 30 seconds remain: with expires_in 3600 it is
        // served from cache for about 59.5 minutes.
        if (!force && cached != null && cached.expiresAt > System.currentTimeMillis() + EXPIRY_SKEW_MS) {
            return cached.accessToken;
        }

        Map<String, Object> tokens = switch (grant) {
            case "client_credentials" -> tokenRequest(effective, "client_credentials", Map.of());
            case "password" -> tokenRequest(effective, "password",
                    Map.of("username", Json.str(effective, "username"),
                            "password", Json.str(effective, "password")));
            case "refresh" -> {
                String refreshToken = Json.str(effective, "refreshToken");
                // Falls back to the refresh token kept from the last grant cached under the same
                // key, or under the same config with another grant.
                if (refreshToken.isBlank() && cached != null) refreshToken = cached.refreshToken;
                if (refreshToken == null || refreshToken.isBlank()) refreshToken = storedRefreshToken(effective);
                if (refreshToken == null || refreshToken.isBlank()) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "refresh 缺少 refresh_token：先完成一次其他 grant，或在表单粘贴 refresh_token");
                }
                yield tokenRequest(effective, "refresh_token", Map.of("refresh_token", refreshToken));
            }
            case "authorization_code" -> authorizationCode(effective, force);
            default -> throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "不支持的 OAuth2 grant: " + grant + "（client_credentials|password|authorization_code|refresh）");
        };

        String access = Json.str(tokens, "access_token");
        if (access.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "token 端点未返回 access_token: " + Json.toJson(tokens));
        }
        // A response without a numeric expires_in is treated as valid for one hour.
        long expiresIn = 3600;
        Object exp = tokens.get("expires_in");
        if (exp instanceof Number n) expiresIn = n.longValue();
        String refreshToken = Json.str(tokens, "refresh_token");
        // expiresAt is epoch milliseconds; when the response carries no refresh_token, the one
        // from the previous entry under the same key is kept so a later refresh grant can still
        // find it.
        cache.put(key, new CachedToken(access, System.currentTimeMillis() + expiresIn * 1000,
                (refreshToken == null || refreshToken.isBlank())
                        ? (cached == null ? "" : cached.refreshToken) : refreshToken));
        return access;
    }

    /** authorization_code（+可选 PKCE；state 缺 code 时自动取回调鉴权码）。 */
    private Map<String, Object> authorizationCode(Map<String, Object> auth, boolean force) {
        String state = Json.str(auth, "state");
        String code = Json.str(auth, "code");
        // The pending entry is looked up even when a code was given directly, so its PKCE verifier
        // can still be sent.
        PendingAuth pending = state.isBlank() ? null : pendingAuths.get(state);
        if (code.isBlank() && pending != null) code = pending.code;
        if (code.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "尚未获得授权码：先「打开授权页」完成浏览器授权（自动接收），或手动粘贴 code");
        }
        // PKCE is on unless pkce is the string "false" in any case; a missing value gives "null"
        // here and so keeps it on.
        boolean wantPkce = !"false".equalsIgnoreCase(String.valueOf(auth.get("pkce")));
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("code", code);
        extra.put("redirect_uri", Json.str(auth, "redirectUri"));
        if (wantPkce && pending != null && pending.codeVerifier != null) {
            extra.put("code_verifier", pending.codeVerifier);
        }
        Map<String, Object> tokens = tokenRequest(auth, "authorization_code", extra);
        // The pending entry is removed only after tokenRequest returns, so a failed exchange
        // leaves the code and verifier in place for a retry.
        if (!state.isBlank()) pendingAuths.remove(state);
        return tokens;
    }

    /** 统一 POST token 端点：form 提交 + Basic auth，解析 JSON 响应。 */
    private Map<String, Object> tokenRequest(Map<String, Object> auth, String grant,
                                             Map<String, String> extraParams) {
        String tokenUrl = Json.str(auth, "tokenUrl").trim();
        if (tokenUrl.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "OAuth2 缺少 tokenUrl");
        }
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("grant_type", grant);
        extraParams.forEach((k, v) -> {
            // Null or blank extra values are dropped, so a missing redirect_uri or password is
            // simply left out of the form.
            if (v != null && !v.isBlank()) form.put(k, v);
        });
        String scope = Json.str(auth, "scope");
        if (!scope.isBlank()) form.put("scope", scope);

        Map<String, String> headers = new LinkedHashMap<>();
        String clientId = Json.str(auth, "clientId");
        String clientSecret = Json.str(auth, "clientSecret");
        if (!clientId.isBlank()) {
            // Client credentials go in an HTTP Basic header only when clientId is set; an empty
            // secret still produces "clientId:".
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            HttpEngine.HttpResult resp = http.execute("POST", tokenUrl, headers, "form", Json.toJson(form));
            // A status of 400 or more is reported with at most the first 300 characters of the
            // body.
            if (resp.status() >= 400) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "token 端点返回 " + resp.status() + ": " + shorten(resp.body()));
            }
            Map<String, Object> tokens = Json.map(resp.body());
            String error = Json.str(tokens, "error");
            // An error field in a successful response is also treated as a failure, with
            // error_description appended when present.
            if (!error.isBlank()) {
                String desc = Json.str(tokens, "error_description");
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "OAuth2 错误 " + error + (desc.isBlank() ? "" : ": " + desc));
            }
            return tokens;
        } catch (ResponseStatusException e) {
            // Errors already raised above are rethrown as they are so they are not wrapped a
            // second time.
            throw e;
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "token 请求失败: " + rootMessage(e));
        }
    }

    /** 仅对凭据字符串字段做 {{变量}} 替换。 */
    private Map<String, Object> resolveVars(Map<String, Object> auth, Map<String, Object> vars) {
        // Works on a copy, so the caller's map is untouched; only the listed keys that are present
        // are substituted, and grant, state and pkce pass through unchanged.
        Map<String, Object> out = new LinkedHashMap<>(auth);
        for (String k : List.of("tokenUrl", "authUrl", "redirectUri", "clientId", "clientSecret",
                "username", "password", "scope", "refreshToken", "code")) {
            if (out.containsKey(k)) out.put(k, Vars.resolve(Json.str(out, k), vars));
        }
        return out;
    }

    /** 缓存 key：effective auth 的 JSON 串哈希。 */
    private String cacheKey(Map<String, Object> effective) {
        return String.valueOf(Json.toJson(effective).hashCode());
    }

    /** 同一配置在其他 grant 下缓存的 refresh_token。 */
    private String storedRefreshToken(Map<String, Object> effective) {
        // The copy differs only in grant, so each probe hits the cache entry the same config would
        // have under that grant; the first non-blank refresh token found in the listed order wins,
        // and "" means none.
        Map<String, Object> other = new LinkedHashMap<>(effective);
        for (String g : List.of("client_credentials", "password", "authorization_code")) {
            other.put("grant", g);
            CachedToken c = cache.get(cacheKey(other));
            if (c != null && c.refreshToken != null && !c.refreshToken.isBlank()) return c.refreshToken;
        }
        return "";
    }

    private static String shorten(String s) {
        if (s == null) return "";
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    /**
     * Walks to the deepest cause and uses its message, falling back to toString when that message
     * is null.
     */
    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /**
     * expiresAt is epoch milliseconds; refreshToken is "" when no grant has supplied one.
     */
    private record CachedToken(String accessToken, long expiresAt, String refreshToken) {}

    /**
     * code is "" until the callback delivers one; codeVerifier is null when PKCE was not requested
     * or the state was never registered.
     */
    private record PendingAuth(String code, String codeVerifier) {}
}
