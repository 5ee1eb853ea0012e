/*
 * Decides, per request, whether the current principal may list, read, write or manage a project,
 * using the principal from AuthContext and rows from the project and project_member tables. Every
 * check passes straight through unless CollabService reports team mode and the principal is a
 * non-admin. filterVisible and canRead both end in canSee, which admits only the owner or a listed
 * member. canWrite adds the member_role check on top of canRead, and the require methods turn
 * failed checks into HTTP errors.
 */
package com.galbevio.collab;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 项目可见性与写权限守卫。
 *
 * <p>契约：
 * <ul>
 *   <li><b>非团队模式</b>：完全透传（{@link #enforce()} 恒 false）。</li>
 *   <li><b>团队模式</b>：管理员跨项目全量；普通成员仅可见 {@code owner_id = 本人}
 *       或 {@code project_member} 含本人的项目；非私有项目的非所有者写操作需为非 viewer 成员。</li>
 * </ul>
 */
@Service
public class ProjectAccess {

    private final Db db;
    private final CollabService collab;

    public ProjectAccess(Db db, CollabService collab) {
        this.db = db;
        this.collab = collab;
    }

    /** 当前请求是否需要强制执行项目级可见性（团队模式且主体非 admin）。 */
    public boolean enforce() {
        Principal p = AuthContext.current();
        // An absent principal also gives false, so filterVisible then returns the list unchanged.
        return collab.isTeam() && p != null && !p.isAdmin();
    }

    /** 项目列表过滤：仅返回当前成员可见项目（内存过滤）。 */
    public List<Map<String, Object>> filterVisible(List<Map<String, Object>> projects) {
        if (!enforce()) return projects;
        Principal p = AuthContext.current();
        // All of this user's memberships are fetched in one query up front, so the filter below is
        // an in-memory List.contains per project instead of one query per row.
        List<String> memberProjectIds = db.query("SELECT project_id FROM project_member WHERE user_id=?", p.id())
                .stream().map(r -> Json.str(r, "project_id")).toList();
        return projects.stream().filter(r -> canSee(p, Json.str(r, "owner_id"),
                Json.str(r, "visibility"), memberProjectIds.contains(Json.str(r, "id")))).toList();
    }

    /** 项目是否可读（查看项目内容）。 */
    public boolean canRead(String projectId) {
        Principal p = AuthContext.current();
        // Same pass-through as enforce(), written out inline so the principal fetched here can be
        // reused below.
        if (!collab.isTeam() || p == null || p.isAdmin()) return true;
        Map<String, Object> row = db.queryOne("SELECT owner_id, visibility FROM project WHERE id=?", projectId);
        // A missing project reads as not visible, so requireRead reports it with the same 404 as a
        // hidden one.
        if (row == null) return false;
        boolean member = db.queryOne("SELECT user_id FROM project_member WHERE project_id=? AND user_id=?", projectId, p.id()) != null;
        return canSee(p, Json.str(row, "owner_id"), Json.str(row, "visibility"), member);
    }

    /** 项目是否可写：要求 canRead；非私有项目的非所有者还需为非 viewer 成员。 */
    public boolean canWrite(String projectId) {
        Principal p = AuthContext.current();
        if (!collab.isTeam() || p == null || p.isAdmin()) return true;
        Map<String, Object> row = db.queryOne("SELECT owner_id, visibility FROM project WHERE id=?", projectId);
        if (row == null) return false;
        // canRead runs its own project and membership queries; a caller who is neither owner nor
        // member stops here with false.
        if (!canRead(projectId)) return false;
        // Once readable, a private project or one owned by the caller counts as writable without
        // consulting member_role.
        if ("private".equals(Json.str(row, "visibility")) || p.id().equals(Json.str(row, "owner_id"))) return true;
        // 非私有项目：成员写权限需 member_role != viewer（所有者例外，在上面已 return true）
        Map<String, Object> member = db.queryOne("SELECT member_role FROM project_member WHERE project_id=? AND user_id=?", projectId, p.id());
        // Example: a member whose member_role is "editor" gets true, one with "viewer" gets false,
        // and a caller with no member row gets false.
        return member != null && !"viewer".equals(Json.str(member, "member_role"));
    }

    /** 可见性判定：要求所有者或成员身份。 */
    private boolean canSee(Principal p, String ownerId, String visibility, boolean isMember) {
        // Example: ownerId "u1", caller "u2", isMember false gives false; the same caller with
        // isMember true gives true.
        if (!p.id().equals(ownerId) && !isMember) return false;
        return true;
    }

    /** 是否允许管理项目（仅所有者或管理员）。 */
    public boolean canManage(String projectId) {
        Principal p = AuthContext.current();
        if (!collab.isTeam() || p == null || p.isAdmin()) return true;
        Map<String, Object> row = db.queryOne("SELECT owner_id FROM project WHERE id=?", projectId);
        // Membership of any role does not grant management; only a stored owner_id equal to the
        // caller's id does, and a missing project gives false.
        return row != null && p.id().equals(Json.str(row, "owner_id"));
    }

    // ---------------- 入口强制守卫（不可见 → 404，不泄露存在性） ----------------

    public void requireRead(String projectId) {
        if (!canRead(projectId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在或不可见: " + projectId);
        }
    }

    public void requireWrite(String projectId) {
        // Read is checked first so a caller without visibility gets 404 and never a 403 that would
        // confirm the project exists.
        if (!canRead(projectId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在或不可见: " + projectId);
        }
        if (!canWrite(projectId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "无权修改该项目（只读成员）");
        }
    }

    /** 当前用户在该项目的角色标签（admin/owner/成员角色/''）。 */
    public String roleOf(String projectId) {
        Principal p = AuthContext.current();
        // Unlike the can methods, roleOf ignores team mode; it returns "" for an absent principal
        // and for callers who are neither owner nor member.
        if (p == null) return "";
        if (p.isAdmin()) return "admin";
        Map<String, Object> row = db.queryOne("SELECT owner_id FROM project WHERE id=?", projectId);
        if (row != null && p.id().equals(Json.str(row, "owner_id"))) return "owner";
        Map<String, Object> member = db.queryOne("SELECT member_role FROM project_member WHERE project_id=? AND user_id=?", projectId, p.id());
        return member == null ? "" : Json.str(member, "member_role");
    }
}
