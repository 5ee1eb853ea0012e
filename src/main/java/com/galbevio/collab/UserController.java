/*
 * Exposes REST endpoints under /api/users that validate request bodies and hand user and token
 * storage to the injected CollabService. Every endpoint that takes a path id first calls
 * mustExist, so an unknown id yields 404 before anything changes. Bad input maps to 400 and a name
 * clash to 409. The acting user comes from AuthContext.current() and is read only by update, for
 * role changes, and by delete, for the self-deletion guard.
 */
package com.galbevio.collab;

import com.galbevio.core.util.Json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 用户管理 API。
 *
 * <ul>
 *   <li>{@code GET /api/users}：用户列表。</li>
 *   <li>{@code POST /api/users}：创建用户（{@code role} 仅支持 admin|member，可留空）。</li>
 *   <li>{@code PUT /api/users/{id}}：改名与改角色。</li>
 *   <li>{@code POST /api/users/{id}/password}：重置用户口令。</li>
 *   <li>{@code DELETE /api/users/{id}}：删除用户（不能删除自己）。</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/users")
public class UserController {

    private final CollabService collab;

    public UserController(CollabService collab) {
        this.collab = collab;
    }

    /** 用户列表。 */
    @GetMapping
    public List<Map<String, Object>> list() {
        return collab.listUsers();
    }

    /** 创建用户（用户名需唯一）。 */
    @PostMapping
    public Map<String, Object> create(@RequestBody Map<String, Object> body) {
        // The name is trimmed before the emptiness and uniqueness checks, so "  bob " is checked
        // and stored as "bob".
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "用户名不能为空");
        if (collab.findUserByName(name) != null) throw new ResponseStatusException(HttpStatus.CONFLICT, "用户名已存在: " + name);
        String password = Json.str(body, "password");
        String role = Json.str(body, "role");
        // A blank role passes through unchanged to createUser; any other value must match "admin"
        // or "member" exactly, so "Admin" gets 400.
        if (!role.isBlank() && !List.of("admin", "member").contains(role))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "role 仅支持 admin|member");
        return collab.createUser(name, password, role);
    }

    /**
     * 修改用户：改名与改角色（均选填）。
     * 改名需唯一；改角色的校验失败（IllegalArgumentException）转为 400。
     */
    @PutMapping("/{id}")
    public Map<String, Object> update(@PathVariable("id") String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> user = mustExist(id);
        Principal me = AuthContext.current();
        // 改名（选填）
        String name = Json.str(body, "name");
        // Renaming is skipped when the trimmed new name equals the current one, so resending the
        // same name does not trigger a 409 against the user itself.
        if (!name.isBlank() && !name.trim().equals(Json.str(user, "name"))) {
            if (collab.findUserByName(name) != null) throw new ResponseStatusException(HttpStatus.CONFLICT, "用户名已存在: " + name);
            collab.renameUser(id, name);
        }
        // 改角色（选填）
        String role = Json.str(body, "role");
        // The rename above has already been applied, so a role rejected here returns 400 while the
        // new name stays in place.
        if (!role.isBlank()) {
            try {
                // With no current principal, an empty string is passed as the acting user's id.
                collab.setUserRole(id, role, me == null ? "" : me.id());
            } catch (IllegalArgumentException e) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        }
        // The user is reread after the changes and copied into a new map, so removing the hash
        // acts on the copy rather than on the map findUserById returned.
        Map<String, Object> updated = new LinkedHashMap<>(collab.findUserById(id));
        updated.remove("password_hash"); // 口令哈希不出接口
        return Map.of("user", updated);
    }

    /** 重置用户口令（至少 8 位）。 */
    @PostMapping("/{id}/password")
    public Map<String, Object> resetPassword(@PathVariable("id") String id, @RequestBody Map<String, Object> body) {
        mustExist(id);
        String password = Json.str(body, "password");
        // length() counts UTF-16 chars: a 7-char password gets 400, an 8-char one passes.
        if (password.length() < 8) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "口令至少 8 位");
        return collab.resetPassword(id, password);
    }

    /** 列出指定用户的令牌。 */
    @GetMapping("/{id}/tokens")
    public List<Map<String, Object>> tokens(@PathVariable("id") String id) {
        mustExist(id);
        return collab.listTokens(id);
    }

    /** 吊销指定用户的某枚令牌。 */
    @PostMapping("/{id}/tokens/revoke")
    public Map<String, Object> revoke(@PathVariable("id") String id, @RequestBody Map<String, Object> body) {
        mustExist(id);
        // The token id comes from the body's "id" field and is separate from the user id in the
        // path.
        return Map.of("revoked", collab.revokeToken(id, Json.str(body, "id")));
    }

    /** 删除用户（不可删除自己）。 */
    @DeleteMapping("/{id}")
    public Map<String, Object> delete(@PathVariable("id") String id) {
        mustExist(id);
        Principal me = AuthContext.current();
        // The guard applies only when a principal is present; without one the deletion proceeds.
        if (me != null && id.equals(me.id())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "不能删除自己");
        }
        collab.deleteUser(id);
        return Map.of("deleted", id);
    }

    /**
     * Returns the stored user map, or throws 404 with the id in the message.
     */
    private Map<String, Object> mustExist(String id) {
        Map<String, Object> user = collab.findUserById(id);
        if (user == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "用户不存在: " + id);
        return user;
    }
}
