/*
 * Manages the folder tree of a project in the folder table: create, rename with optional
 * per-folder settings, move, reorder, soft delete, restore and purge. A blank parent_id means the
 * folder sits at the project root. Deleting only sets deleted=1 after moving the folder's API
 * definitions and direct child folders to the root. require treats soft-deleted rows as missing,
 * so edits, deletes and moves reach only active folders. Restore and purge look a row up without
 * that filter and then act only where deleted=1. Every endpoint checks write or read access on the
 * folder's project before changing or returning data.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 文件夹（树形）。接口节点挂这里；认证 / 请求头 / base url 前缀 可按文件夹配置。
 * 这里只管文件夹本身的 CRUD。
 */
@RestController
public class FolderController {

    private final Db db;
    private final ProjectAccess access;

    public FolderController(Db db, ProjectAccess access) {
        this.db = db;
        this.access = access;
    }

    /** 总览：项目下全部文件夹（按 sort、创建时间排，前端拼树）。 */
    @GetMapping("/api/projects/{projectId}/folders")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        access.requireRead(projectId);
        // The folders come back as a flat list that the client assembles into a tree; soft-deleted
        // folders are excluded.
        return db.query("SELECT * FROM folder WHERE project_id=? AND deleted=0 ORDER BY sort, created_at", projectId);
    }

    /**
     * 新建文件夹。parent_id 可空（项目根下第一层）。父文件夹必须属于同一项目，
     * 否则拒绝，防止跨项目引用。
     */
    @PostMapping("/api/projects/{projectId}/folders")
    public Map<String, Object> create(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "文件夹名称不能为空");
        String parentId = Json.str(body, "parent_id");
        // A blank parent or one equal to the project id is accepted without a lookup and stored
        // exactly as given. Any other parent must be an active folder of this same project.
        if (!parentId.isBlank() && !parentId.equals(projectId) && !parentBelongsToProject(parentId, projectId))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "父文件夹不存在或不属于当前项目");
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        // New folders get sort 0, so among other folders with sort 0 they are ordered by creation
        // time.
        db.update("INSERT INTO folder(id,project_id,parent_id,name,sort,created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
                id, projectId, parentId, name, 0, now, now);
        return db.queryOne("SELECT * FROM folder WHERE id=?", id);
    }

    /** 父文件夹是否存在且属于该项目（未软删）。 */
    private boolean parentBelongsToProject(String parentId, String projectId) {
        Map<String, Object> r = db.queryOne("SELECT project_id FROM folder WHERE id=? AND deleted=0", parentId);
        // A soft-deleted parent, or one that belongs to another project, counts as not belonging.
        return r != null && projectId.equals(Json.str(r, "project_id"));
    }

    /**
     * 改名；body 里带了 auth / commonHeaders / baseUrlPrefix 的才一并更新对应配置。
     */
    @PutMapping("/api/folders/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> folder = require(id);
        access.requireWrite(Json.str(folder, "project_id"));
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "文件夹名称不能为空");
        // containsKey separates a missing key, which leaves the column unchanged via null, from a
        // present one. A present null or blank value becomes "" and clears the setting.
        String authJson = body.containsKey("auth") ? toJsonField(body.get("auth"), "auth") : null;
        String headersJson = body.containsKey("commonHeaders") ? toJsonField(body.get("commonHeaders"), "commonHeaders") : null;
        String baseUrlPrefix = body.containsKey("baseUrlPrefix") ? Json.str(body, "baseUrlPrefix").trim() : null;
        // The transaction makes the rename and the optional setting updates commit or fail
        // together. Only the first statement sets updated_at.
        db.transact(() -> {
            db.update("UPDATE folder SET name=?, updated_at=? WHERE id=?", name, Db.now(), id);
            if (authJson != null) db.update("UPDATE folder SET auth=? WHERE id=?", authJson, id);
            if (headersJson != null) db.update("UPDATE folder SET common_headers=? WHERE id=?", headersJson, id);
            if (baseUrlPrefix != null) db.update("UPDATE folder SET base_url_prefix=? WHERE id=?", baseUrlPrefix, id);
        });
        return db.queryOne("SELECT * FROM folder WHERE id=?", id);
    }

    /**
     * Maps and lists are serialized. Strings are trimmed and must parse as JSON, but are stored as
     * written rather than re-serialized. null or blank gives "". Example: "abc" fails to parse and
     * yields a 400 quoting the parser message.
     */
    private String toJsonField(Object v, String field) {
        if (v instanceof Map || v instanceof List) return Json.toJson(v);
        String s = v == null ? "" : String.valueOf(v).trim();
        if (s.isEmpty()) return "";
        try { Json.M.readTree(s); } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, field + " 不是合法 JSON: " + e.getMessage());
        }
        return s;
    }

    /**
     * 删除文件夹。简化语义：
     * 下面的接口节点解挂到根级（folder_id=''），子文件夹提升到根级（parent_id=''），
     * 文件夹本身软删进回收站。
     */
    @DeleteMapping("/api/folders/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> folder = require(id);
        access.requireWrite(Json.str(folder, "project_id"));
        db.transact(() -> {
            // API definitions and direct child folders are moved to the root before the soft
            // delete, so nothing points at a deleted folder. Grandchildren keep their parent,
            // which has itself been moved to the root. Children that are already soft-deleted are
            // moved as well.
            db.update("UPDATE api_def SET folder_id='' WHERE folder_id=?", id);
            db.update("UPDATE folder SET parent_id='' WHERE parent_id=?", id);
            // 软删进回收站
            db.update("UPDATE folder SET deleted=1, updated_at=? WHERE id=?", Db.now(), id);
        });
        return Map.of("deleted", id);
    }

    /** 回收站里的文件夹列表。 */
    @GetMapping("/api/projects/{projectId}/folders/recycle-bin")
    public List<Map<String, Object>> recycleBin(@PathVariable String projectId) {
        access.requireRead(projectId);
        return db.query("SELECT id,parent_id,name,updated_at,created_at FROM folder WHERE " +
                "project_id=? AND deleted=1 ORDER BY updated_at DESC", projectId);
    }

    /** 从回收站恢复。 */
    @PostMapping("/api/folders/{id}/restore")
    public Map<String, Object> restore(@PathVariable String id) {
        // The lookup skips the deleted filter so soft-deleted folders can be found; only unknown
        // ids give a 404 here.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM folder WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该文件夹: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // The deleted=1 condition makes restoring an active folder a 404 as well.
        if (db.update("UPDATE folder SET deleted=0, updated_at=? WHERE id=? AND deleted=1", Db.now(), id) == 0)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该文件夹: " + id);
        return db.queryOne("SELECT * FROM folder WHERE id=?", id);
    }

    /** 立即彻底删除回收站里的文件夹（不可恢复）。 */
    @DeleteMapping("/api/folders/{id}/purge")
    public Map<String, Object> purge(@PathVariable String id) {
        Map<String, Object> row = db.queryOne("SELECT project_id FROM folder WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该文件夹: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // Only soft-deleted folders can be purged; an active folder gives a 404 rather than being
        // removed.
        if (db.update("DELETE FROM folder WHERE id=? AND deleted=1", id) == 0)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该文件夹: " + id);
        return Map.of("purged", id);
    }

    /**
     * 移动文件夹（改 parent_id）。parent_id 为空 / 等于项目 id = 放到项目根下；
     * 否则必须属于同一项目，且不能形成循环父子（不能放到自己或自己的后代下）。
     */
    @PostMapping("/api/projects/{projectId}/folders/move")
    public Map<String, Object> move(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        String id = Json.str(body, "id");
        Map<String, Object> folder = require(id);
        if (!projectId.equals(Json.str(folder, "project_id")))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "文件夹不属于当前项目");
        String newParent = Json.str(body, "parent_id");
        // A parent equal to the project id is normalized to "", the root marker used everywhere
        // else.
        if (newParent.equals(projectId)) newParent = "";
        if (!newParent.isBlank()) {
            if (newParent.equals(id))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "不能把文件夹移动到自身下");
            // The walk goes up from the new parent to the root; meeting id on the way means the
            // move would create a cycle. Example: with A→B→C (C's parent B, B's parent A), moving
            // A under C visits C, then B, then A and is rejected.
            Set<String> seen = new HashSet<>();
            String cur = newParent;
            // 沿祖先链向上逐层查到根
            while (cur != null && !cur.isBlank()) {
                if (cur.equals(id))
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "不能形成循环父子关系");
                // seen stops the walk on a cycle already stored in the data that does not involve
                // id, which would otherwise loop forever.
                if (!seen.add(cur)) break; // 既有脏数据成环，跳出循环即可
                // Every ancestor must be active and in this project; a missing or soft-deleted
                // link in the chain rejects the move.
                Map<String, Object> p = db.queryOne("SELECT project_id, parent_id FROM folder WHERE id=? AND deleted=0", cur);
                if (p == null)
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "父文件夹不存在或不属于当前项目");
                if (!projectId.equals(Json.str(p, "project_id")))
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "父文件夹不属于当前项目");
                cur = Json.str(p, "parent_id");
            }
        }
        db.update("UPDATE folder SET parent_id=?, updated_at=? WHERE id=?", newParent, Db.now(), id);
        return db.queryOne("SELECT * FROM folder WHERE id=?", id);
    }

    /**
     * 按给定 ID 列表重排文件夹顺序：列表最前者 sort=0，后者递增 1。
     * 只更新属于当前项目的文件夹。
     */
    @PostMapping("/api/projects/{projectId}/folders/reorder")
    public Map<String, Object> reorder(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        if (!(body.get("ids") instanceof List<?> ids))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "ids 必须为数组");
        // Single-element arrays let the transaction lambda change these counters. sort advances
        // for every id, even one that matches no row, so ids [x, foreign, y] give x=0 and y=2 with
        // applied=2.
        int[] sort = {0}, applied = {0};
        db.transact(() -> {
            for (Object id : ids) {
                applied[0] += db.update("UPDATE folder SET sort=? WHERE id=? AND project_id=?", sort[0]++, String.valueOf(id), projectId);
            }
        });
        return Map.of("applied", applied[0]);
    }

    private Map<String, Object> require(String id) {
        // The deleted=0 filter makes soft-deleted folders answer 404 to rename, delete and move.
        Map<String, Object> r = db.queryOne("SELECT * FROM folder WHERE id=? AND deleted=0", id);
        if (r == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "文件夹不存在: " + id);
        return r;
    }

}
