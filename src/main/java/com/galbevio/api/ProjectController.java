/*
 * REST endpoints under /api/projects for listing, creating, editing and deleting projects,
 * managing their members, and reading a project's API list and per-table record counts. Id-keyed
 * handlers ask ProjectAccess for read, write or manage permission (403) before touching the Db,
 * and most first confirm the project row exists so an unknown id yields 404. CollabService decides
 * team mode, which controls whether a creator is stored as owner and inserted as an owner member.
 * Deletion runs the database cascade and then removes UI screenshot and baseline files when those
 * optional services were injected.
 */
package com.galbevio.api;

import com.galbevio.collab.AuthContext;
import com.galbevio.collab.CollabService;
import com.galbevio.collab.Principal;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.SuccessChecks;
import com.galbevio.share.ShareSanitizer;
import com.galbevio.store.Db;
import com.galbevio.store.ProjectCascade;
import com.galbevio.ui.UiBaselinesService;
import com.galbevio.ui.UiShotsService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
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
 * 项目管理 controller
 */
@RestController
@RequestMapping("/api/projects")
public class ProjectController {

    private final Db db;
    private final ProjectAccess access;   // 项目权限
    private final CollabService collab;   // 判定是否团队模式

    /** 可选注入（@Autowired required=false），存在时删除项目会级联清理 UI 截图 / 基线 */
    private UiShotsService uiShots;
    private UiBaselinesService uiBaselines;

    /**
     * With required=false the setter is skipped when no such bean exists, leaving the field null,
     * which is why delete tests both services for null.
     */
    @Autowired(required = false)
    public void setUiShots(UiShotsService s) { this.uiShots = s; }

    @Autowired(required = false)
    public void setUiBaselines(UiBaselinesService s) { this.uiBaselines = s; }

    public ProjectController(Db db, ProjectAccess access, CollabService collab) {
        this.db = db;
        this.access = access;
        this.collab = collab;
    }

    /**
     * Visibility is applied after the query, so every project row is loaded and ProjectAccess
     * removes the ones the caller may not see.
     */
    @GetMapping
    public List<Map<String, Object>> list() {
        // 过滤到当前用户可见的项目
        return access.filterVisible(db.query("SELECT * FROM project ORDER BY updated_at DESC"));
    }

    @PostMapping
    public Map<String, Object> create(@RequestBody Map<String, Object> body) {
        // The name is trimmed before the emptiness check, so a name of only spaces is rejected
        // with 400.
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "项目名称不能为空");
        // A blank or missing successRule is stored as ""; anything else must parse or the request
        // fails with 400.
        String successRule = normalizeSuccessRule(Json.str(body, "successRule"), "");
        // A UUID string has the form 8-4-4-4-12 hex digits, so the first 8 characters are the
        // first hex group without any hyphen, e.g. "3f2a9c1e".
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        // 团队模式下记录所有者并自动加为成员；否则所有者留空
        Principal p = AuthContext.current();
        // Outside team mode, or with no authenticated principal, the project has no owner and no
        // member row is written.
        String ownerId = collab.isTeam() && p != null ? p.id() : "";
        db.update("INSERT INTO project(id,name,description,success_rule,default_auth,owner_id,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
                id, name, Json.str(body, "description"), successRule, normalizeDefaultAuth(body.get("defaultAuth")), ownerId, now, now);
        if (collab.isTeam() && p != null) {
            db.update("INSERT INTO project_member(project_id,user_id,member_role,created_at) VALUES(?,?,?,?)", id, p.id(), "owner", now);
        }
        // The row is read back so the response carries the stored values, including columns the
        // insert did not set.
        return db.queryOne("SELECT * FROM project WHERE id=?", id);
    }

    @PutMapping("/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // Existence is checked before permission, so an unknown id gives 404 rather than 403.
        Map<String, Object> row = db.queryOne("SELECT * FROM project WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + id);
        // 无写权限 → 403
        if (!access.canWrite(id)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "无权修改该项目（只读成员或非可见项目）");
        }
        // Fields absent from the body keep their stored values; a present but blank successRule
        // normalizes to "" and so clears the rule.
        String successRule = body.containsKey("successRule")
                ? normalizeSuccessRule(Json.str(body, "successRule"), "")
                : Json.str(row, "success_rule");
        // Likewise a present defaultAuth that is null, blank or of type none clears the default to
        // "".
        String defaultAuth = body.containsKey("defaultAuth") ? normalizeDefaultAuth(body.get("defaultAuth")) : Json.str(row, "default_auth");
        // visibility（private|team）：缺省保持原样；显式切换需管理权限
        String visibility = Json.str(row, "visibility");
        // Changing visibility needs manage permission on top of the write permission checked
        // above; only the exact values private or team pass after trimming.
        if (body.containsKey("visibility")) {
            String v = Json.str(body, "visibility").trim();
            if (!List.of("private", "team").contains(v)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "visibility 仅支持 private|team");
            }
            if (!access.canManage(id)) {
                throw new ResponseStatusException(HttpStatus.FORBIDDEN, "仅项目所有者可切换可见性");
            }
            visibility = v;
            // 切为 team 时把所有者补作成员
            if ("team".equals(v) && !Json.str(row, "owner_id").isBlank()
                    && db.queryOne("SELECT user_id FROM project_member WHERE project_id=? AND user_id=?", id, Json.str(row, "owner_id")) == null) {
                db.update("INSERT INTO project_member(project_id,user_id,member_role,created_at) VALUES(?,?,?,?)",
                        id, Json.str(row, "owner_id"), "owner", Db.now());
            }
        }
        String newName = body.containsKey("name") ? Json.str(body, "name").trim() : Json.str(row, "name");
        String newDesc = body.containsKey("description") ? Json.str(body, "description") : Json.str(row, "description");
        // Every editable column is rewritten in one statement, with unchanged ones taken from the
        // row read earlier, and updated_at always moves forward.
        db.update("UPDATE project SET name=?, description=?, success_rule=?, default_auth=?, visibility=?, updated_at=? WHERE id=?",
                newName, newDesc, successRule, defaultAuth, visibility, Db.now(), id);
        return db.queryOne("SELECT * FROM project WHERE id=?", id);
    }

    // ===== 项目成员 =====

    /** 成员列表 — 需读权限 */
    @GetMapping("/{id}/members")
    public List<Map<String, Object>> members(@PathVariable String id) {
        require(id);
        if (!access.canRead(id)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "无权查看该项目成员");
        }
        // The LEFT JOIN keeps member rows whose user is missing from app_user, with name and
        // user_role then null; rows come back in join order.
        return db.query("SELECT m.user_id, m.member_role, m.created_at, u.name, u.user_role " +
                "FROM project_member m LEFT JOIN app_user u ON u.id=m.user_id WHERE m.project_id=? ORDER BY m.created_at", id);
    }

    /** 添加/更新成员 — 需管理权限 */
    @PostMapping("/{id}/members")
    public Map<String, Object> addMember(@PathVariable String id, @RequestBody Map<String, Object> body) {
        require(id);
        if (!access.canManage(id)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "仅项目所有者可管理成员");
        }
        String userId = Json.str(body, "userId").trim();
        String role = Json.str(body, "role").trim();
        // The user must be non-empty and known to CollabService, otherwise 400.
        if (userId.isEmpty() || collab.findUserById(userId) == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "用户不存在: " + userId);
        }
        // Only editor or viewer can be granted here, so the owner role cannot be assigned through
        // this endpoint.
        if (!List.of("editor", "viewer").contains(role)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "成员角色仅支持 editor|viewer");
        }
        // 所有者不作为普通成员添加
        Map<String, Object> project = db.queryOne("SELECT owner_id FROM project WHERE id=?", id);
        if (userId.equals(Json.str(project, "owner_id"))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "所有者无需添加为成员");
        }
        // Keyed on project_id and user_id, so adding an existing member changes that row instead
        // of creating a second one.
        db.upsert("project_member", List.of("project_id", "user_id"),
                new LinkedHashMap<>(Map.of("project_id", id, "user_id", userId, "member_role", role, "created_at", Db.now())));
        return Map.of("ok", true);
    }

    /** 移除成员 — 需管理权限（不能移除所有者） */
    @DeleteMapping("/{id}/members/{userId}")
    public Map<String, Object> removeMember(@PathVariable String id, @PathVariable String userId) {
        require(id);
        if (!access.canManage(id)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "仅项目所有者可管理成员");
        }
        Map<String, Object> project = db.queryOne("SELECT owner_id FROM project WHERE id=?", id);
        // The owner cannot be removed; removing a user who is not a member deletes nothing yet
        // still answers ok.
        if (userId.equals(Json.str(project, "owner_id"))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "不能移除项目所有者");
        }
        db.update("DELETE FROM project_member WHERE project_id=? AND user_id=?", id, userId);
        return Map.of("ok", true);
    }

    /** 当前用户对该项目的有效角色 + 是否团队模式 */
    @GetMapping("/{id}/access")
    public Map<String, Object> access(@PathVariable String id) {
        require(id);
        // Only existence is checked here; the role returned comes from ProjectAccess for the
        // current caller.
        return Map.of("role", access.roleOf(id), "team", collab.isTeam());
    }

    /** 规范化项目默认认证：允许 null/''/{type:"none"|""}（不设默认鉴权） */
    @SuppressWarnings("unchecked")
    private String normalizeDefaultAuth(Object raw) {
        Map<String, Object> m;
        // Accepts either a JSON string or an already-parsed map; null and any other type mean no
        // default auth.
        if (raw instanceof String s) {
            if (s.isBlank()) return "";
            m = Json.map(s);
        } else if (raw instanceof Map<?, ?> mm) {
            m = (Map<String, Object>) mm;
        } else {
            return "";
        }
        String type = Json.str(m, "type");
        if (type.isBlank() || "none".equalsIgnoreCase(type)) return "";
        // The type check ignores case, but the map is serialized as given, so "Bearer" passes and
        // is stored as "Bearer".
        if (!List.of("bearer", "basic", "apikey", "oauth2").contains(type.toLowerCase())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "defaultAuth.type 非法: " + type);
        }
        // The whole map is stored, so keys beyond type are kept unchanged.
        return Json.toJson(m);
    }

    /**
     * 规范化成功条件为 JSON 字符串。
     * - 空白 → 返回 fallback（fallback 为空则返回 ""）
     * - 非空 → 经 {@link SuccessChecks#parse} 解析后 toJson；格式非法时抛 400。
     */
    private String normalizeSuccessRule(String raw, String fallback) {
        // Both callers pass "" as fallback, so blank input always yields "".
        if (raw == null || raw.isBlank()) return fallback == null || fallback.isBlank() ? "" : fallback;
        try {
            // Parsing and re-serializing stores the rule in the form SuccessChecks produces; its
            // IllegalArgumentException becomes a 400 carrying the parser's message.
            return SuccessChecks.toJson(SuccessChecks.parse(raw));
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "successRule 非法: " + e.getMessage());
        }
    }

    @DeleteMapping("/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        require(id);
        // 删除项目需管理权限
        if (!access.canManage(id)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "仅项目所有者或管理员可删除项目");
        }
        // 级联删除该项目的依赖数据。
        // 先收集该项目所有运行的 UI 截图目录，级联删库后再集中清文件。
        List<String> shotDirs = uiShots == null ? List.of() : uiShots.collectProjectShotDirs(id);
        ProjectCascade.delete(db, id);
        if (uiShots != null) for (String d : shotDirs) uiShots.deleteRunShots(d);
        if (uiBaselines != null) uiBaselines.deleteProjectDir(id);
        return Map.of("deleted", id);
    }

    @GetMapping("/{id}/apis")
    public List<Map<String, Object>> apis(@PathVariable String id,
                                          HttpServletRequest request) {
        // This handler skips the existence check, so requireRead alone decides the response for an
        // unknown id.
        access.requireRead(id);   // 项目不可见 → 403
        List<Map<String, Object>> rows = db.query(
                // 列表只取轻量字段
                "SELECT id,project_id,folder_id,name,method,url,kind,status,body_type,auth, "
                        + "description,strict_mode,sort,deleted,starred,created_at,created_by,updated_at,updated_by FROM api_def "
                        + "WHERE project_id=? AND deleted=0 ORDER BY sort, created_at", id);
        // 分享查看 → 列表也脱敏
        if (ShareSanitizer.isShare(request)) {
            // For share requests each row is passed through redactApi before being returned.
            rows = rows.stream().map(ShareSanitizer::redactApi).toList();
        }
        return rows;
    }

    /**
     * Throws 404 for an unknown project id; callers use it ahead of their permission check.
     */
    private void require(String id) {
        if (db.queryOne("SELECT id FROM project WHERE id=?", id) == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + id);
        }
    }

    /**
     * 关联资源计数：返回各表该项目下记录数。
     * 项目不存在 → 404，不可见 → 403。
     */
    @GetMapping("/{id}/counts")
    public Map<String, Object> counts(@PathVariable String id) {
        require(id);
        access.requireRead(id);
        // A LinkedHashMap keeps the six counts in the insertion order shown.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("case", countOf("test_case", id));
        out.put("report", countOf("test_report", id));
        out.put("perf", countOf("perf_scene", id));
        out.put("flow", countOf("flow_def", id));
        out.put("mock", countOf("mock_rule", id));
        out.put("api", countOf("api_def", id));
        return out;
    }

    private long countOf(String table, String projectId) {
        // api_def 有软删除，已删除的不计
        String where = "api_def".equals(table) ? "WHERE project_id=? AND deleted=0" : "WHERE project_id=?";
        Map<String, Object> r = db.queryOne("SELECT COUNT(*) AS n FROM " + table + " " + where, projectId);
        // The cast through Number accepts whichever integer type the driver returns for COUNT(*);
        // a missing row counts as 0.
        return r == null ? 0 : ((Number) r.get("n")).longValue();
    }
}
