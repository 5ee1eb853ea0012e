/*
 * Serves the session endpoints under /api/session: password login that issues a bearer token, the
 * current principal, self-service password change, logout, tickets, a user directory and the
 * caller's own tokens. Identity comes from AuthContext, which these handlers only read, and every
 * operation that needs a caller goes through require(), which turns an absent principal into 401.
 * Storage, hashing and token handling are delegated to CollabService. The two userView overloads
 * give database rows and Principal records the same four-field JSON shape.
 */
package com.galbevio.collab;

import com.galbevio.core.util.Json;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 会话与身份接口。
 *
 * <ul>
 *   <li>非团队模式：{@code /login} 返回 web 模式。</li>
 *   <li>团队模式：{@code /login} 校验口令、签发令牌；{@code /current} 返回当前主体；
 *       {@code /password} 改密码；{@code /logout} 删除当前令牌；{@code /ticket} 签发票据。</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/session")
public class SessionController {

    private final CollabService collab;

    public SessionController(CollabService collab) {
        this.collab = collab;
    }

    /** 登录（非团队模式：返回 {@code {mode:"web"}}）。 */
    @PostMapping("/login")
    public Map<String, Object> login(@RequestBody Map<String, Object> body) {
        if (!collab.isTeam()) {
            // Outside team mode no credentials are checked and no token is issued; the reply only
            // tells the client that it is in web mode.
            return Map.of("mode", "web", "authenticated", false);
        }
        // Only the name is trimmed; the password is used exactly as sent, so leading or trailing
        // spaces in it matter.
        String name = Json.str(body, "name").trim();
        String password = Json.str(body, "password");
        if (name.isEmpty() || password.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "用户名与口令必填");
        }
        Map<String, Object> user = collab.findUserByName(name);
        // An unknown user and a wrong password get the same 401 message, so the response does not
        // reveal which names exist.
        if (user == null || !collab.verifyPassword(password, Json.str(user, "password_hash"))) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "用户名或口令错误");
        }
        Map<String, Object> issued = collab.issueToken(Json.str(user, "id"), collab.tokenTtlDays());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mode", "team");
        // Only the token string is taken from issueToken's result; any other fields it returns are
        // not passed on.
        out.put("token", issued.get("token"));
        out.put("user", userView(user));
        return out;
    }

    /** 当前模式与主体。 */
    @GetMapping("/current")
    public Map<String, Object> current() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Mode is reported for anonymous callers too; user is null in that case.
        out.put("mode", collab.mode());
        Principal p = AuthContext.current();
        out.put("authenticated", p != null);
        out.put("user", p == null ? null : userView(p));
        return out;
    }

    /** 改自己密码（需校验原口令）。 */
    @PostMapping("/password")
    public Map<String, Object> changePassword(@RequestBody Map<String, Object> body,
                                              HttpServletRequest request) {
        Principal p = require();
        String oldPassword = Json.str(body, "oldPassword");
        String newPassword = Json.str(body, "newPassword");
        // Length is checked before the stored hash is read, so a new password shorter than 8
        // characters fails with 400 even when oldPassword is wrong.
        if (newPassword.length() < 8) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "新口令至少 8 位");
        }
        Map<String, Object> user = collab.findUserById(p.id());
        if (user == null) {
            // A principal whose user row can no longer be found is answered with 401 rather than
            // 404.
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "用户不存在或已删除");
        }
        if (!collab.verifyPassword(oldPassword, Json.str(user, "password_hash"))) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "原口令错误");
        }
        // The result is copied into a LinkedHashMap so the user entry can be added whatever kind
        // of map changePassword returns.
        Map<String, Object> out = new LinkedHashMap<>(collab.changePassword(p.id(), newPassword));
        // 改密码后把最新用户视图一并返回
        out.put("user", userView(collab.findUserById(p.id())));
        return out;
    }

    /**
     * 登出：删除当前 Bearer 令牌。
     * 无令牌或未认证时也返回 ok。
     */
    @PostMapping("/logout")
    public Map<String, Object> logout(HttpServletRequest request) {
        String h = request.getHeader("Authorization");
        // A token is deleted only for a Bearer header from an authenticated caller with a
        // non-empty id; substring(7) drops the "Bearer " prefix and the token is looked up by its
        // hash. Every other request, including a repeated logout, still gets ok.
        if (h != null && h.startsWith("Bearer ") && AuthContext.current() != null && !AuthContext.current().id().isEmpty()) {
            collab.deleteTokenByHash(CollabService.hashToken(h.substring(7).trim()));
        }
        return Map.of("ok", true);
    }

    /** 为当前主体签发票据。 */
    @PostMapping("/ticket")
    public Map<String, Object> ticket() {
        Principal p = require();
        return Map.of("ticket", collab.newTicket(p));
    }

    /** 用户目录（需登录）。 */
    @GetMapping("/directory")
    public List<Map<String, Object>> directory() {
        // The principal returned by require() is not used; the call only enforces login.
        require();
        return collab.directory();
    }

    /** 为自己签发新令牌。 */
    @PostMapping("/token")
    public Map<String, Object> selfToken() {
        Principal p = require();
        // Issues an additional token for the caller with the same lifetime as login tokens.
        return collab.issueToken(p.id(), collab.tokenTtlDays());
    }

    /** 列出自己的令牌。 */
    @GetMapping("/tokens")
    public List<Map<String, Object>> selfTokens() {
        return collab.listTokens(require().id());
    }

    /** 吊销自己的某枚令牌（参数 id）。 */
    @PostMapping("/tokens/revoke")
    public Map<String, Object> revokeSelf(@RequestBody Map<String, Object> body) {
        // id is checked before require(), so a blank id yields 400 even for an anonymous caller;
        // revokeToken then receives the caller's own id as the owner.
        String id = Json.str(body, "id");
        if (id.isBlank()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "缺少字段 id");
        return Map.of("revoked", collab.revokeToken(require().id(), id));
    }

    private Principal require() {
        Principal p = AuthContext.current();
        if (p == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "未登录");
        return p;
    }

    private static Map<String, Object> userView(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Json.str(row, "id"));
        m.put("name", Json.str(row, "name"));
        m.put("role", Json.str(row, "user_role"));
        // mustChange is true only when toLong yields exactly 1; 0 or any other number gives false.
        m.put("mustChange", CollabService.toLong(row.get("must_change")) == 1L);
        return m;
    }

    /**
     * Same field names as the row variant, but taken from the principal in AuthContext instead of
     * a database read.
     */
    private static Map<String, Object> userView(Principal p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id());
        m.put("name", p.name());
        m.put("role", p.role());
        m.put("mustChange", p.mustChange());
        return m;
    }
}
