/*
 * Stores project notes of kind account, rule or note in project_note rows with a deleted flag.
 * Delete only sets deleted=1; the recycle bin lists those rows, restore clears the flag, and purge
 * physically removes only flagged rows. In team mode a note can be private to the user recorded in
 * owner_id. Lists are filtered by hidePrivate, and single-note calls go through requireNoteVisible
 * before the project access check, so a hidden note gets the same 404 as a missing one.
 */
package com.galbevio.api;

import com.galbevio.collab.AuthContext;
import com.galbevio.collab.CollabService;
import com.galbevio.collab.Principal;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 项目记忆：账号/规则/笔记，支持软删除回收站与 team 模式下的私有可见性。
 */
@RestController
public class NoteController {

    /**
     * Allowed kinds: kindOf stores any other value as "note", and list ignores an unknown kind
     * filter.
     */
    private static final List<String> KINDS = List.of("account", "rule", "note");

    private final Db db;
    private final ProjectAccess access;
    private final CollabService collab;

    public NoteController(Db db, ProjectAccess access, CollabService collab) {
        this.db = db;
        this.access = access;
        this.collab = collab;
    }

    @GetMapping("/api/projects/{projectId}/notes")
    public List<Map<String, Object>> list(@PathVariable String projectId,
                                          @RequestParam(required = false) String kind,
                                          @RequestParam(required = false) String q) {
        access.requireRead(projectId);
        StringBuilder sql = new StringBuilder("SELECT * FROM project_note WHERE project_id=? AND deleted=0");
        List<Object> args = new ArrayList<>();
        args.add(projectId);
        // The filter applies only to a known kind after trimming and, unlike kindOf, is
        // case-sensitive; any other value lists all kinds.
        if (kind != null && KINDS.contains(kind.trim())) {
            sql.append(" AND kind=?");
            args.add(kind.trim());
        }
        if (q != null && !q.isBlank()) {
            // The backslash is escaped first so the escapes added for % and _ are not doubled; for
            // example, q "50%_off" becomes "%50\%\_off%" and matches literally in title or
            // content.
            String like = "%" + q.trim().replace("\\", "\\\\")
                    .replace("%", "\\%").replace("_", "\\_") + "%";
            sql.append(" AND (title LIKE ? ESCAPE '\\' OR content LIKE ? ESCAPE '\\')");
            args.add(like);
            args.add(like);
        }
        sql.append(" ORDER BY updated_at DESC");
        // The privacy filter runs in memory on the rows the query returned.
        return hidePrivate(db.query(sql.toString(), args.toArray()));
    }

    @PostMapping("/api/projects/{projectId}/notes")
    public Map<String, Object> create(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        String title = Json.str(body, "title").trim();
        if (title.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "记忆标题不能为空");
        // The id is the first 8 characters of a random UUID, all hex digits.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        Principal p = AuthContext.current();
        // owner_id is recorded only in team mode with a current principal. visibleTo treats a
        // private note with a blank owner as visible to no non-admin.
        String ownerId = collab.isTeam() && p != null ? p.id() : "";
        db.update("INSERT INTO project_note(id,project_id,kind,title,content,source,visibility,owner_id,"
                        + "created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?)",
                id, projectId, kindOf(body), title, Json.str(body, "content"),
                Json.str(body, "source").isEmpty() ? "manual" : Json.str(body, "source").trim(),
                visibilityOf(body), ownerId, now, now);
        return db.queryOne("SELECT * FROM project_note WHERE id=?", id);
    }

    @PutMapping("/api/notes/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // The order is: live note exists, then the caller may see it, then write access on the
        // note's own project.
        Map<String, Object> row = require(id);
        requireNoteVisible(row);
        access.requireWrite(Json.str(row, "project_id"));
        String title = Json.str(body, "title").trim();
        if (title.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "记忆标题不能为空");
        // Visibility is kept unless the body names it. Kind and content are always taken from the
        // body, so a body without kind stores "note".
        String visibility = body.containsKey("visibility") ? visibilityOf(body) : Json.str(row, "visibility");
        db.update("UPDATE project_note SET kind=?, title=?, content=?, visibility=?, updated_at=? WHERE id=?",
                kindOf(body), title, Json.str(body, "content"), visibility, Db.now(), id);
        return db.queryOne("SELECT * FROM project_note WHERE id=?", id);
    }

    @GetMapping("/api/notes/{id}")
    public Map<String, Object> get(@PathVariable String id) {
        Map<String, Object> row = require(id);
        requireNoteVisible(row);
        access.requireRead(Json.str(row, "project_id"));
        return row;
    }

    @DeleteMapping("/api/notes/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> row = require(id);
        requireNoteVisible(row);
        access.requireWrite(Json.str(row, "project_id"));
        // Soft delete: the row stays for the recycle bin, and updated_at is bumped so it sorts
        // first there.
        db.update("UPDATE project_note SET deleted=1, updated_at=? WHERE id=?", Db.now(), id);
        return Map.of("deleted", id);
    }

    /** 项目的回收站列表（已软删记忆）。 */
    @GetMapping("/api/projects/{projectId}/notes/recycle-bin")
    public List<Map<String, Object>> recycleBin(@PathVariable String projectId) {
        access.requireRead(projectId);
        // Only summary columns are returned; visibility and owner_id are included because
        // hidePrivate reads them.
        return hidePrivate(db.query("SELECT id,kind,title,updated_at,created_at,visibility,owner_id FROM project_note "
                + "WHERE project_id=? AND deleted=1 ORDER BY updated_at DESC", projectId));
    }

    /** 从回收站复原。 */
    @PostMapping("/api/notes/{id}/restore")
    public Map<String, Object> restore(@PathVariable String id) {
        // Any row is looked up regardless of its deleted flag so visibility and access can be
        // checked first. The guarded UPDATE then turns a note that is not in the bin into the same
        // 404.
        Map<String, Object> row = db.queryOne("SELECT * FROM project_note WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该记忆: " + id);
        requireNoteVisible(row);
        access.requireWrite(Json.str(row, "project_id"));
        if (db.update("UPDATE project_note SET deleted=0, updated_at=? WHERE id=? AND deleted=1", Db.now(), id) == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该记忆: " + id);
        }
        return db.queryOne("SELECT * FROM project_note WHERE id=?", id);
    }

    /** 永久删除（仅限回收站中的记忆）。 */
    @DeleteMapping("/api/notes/{id}/purge")
    public Map<String, Object> purge(@PathVariable String id) {
        Map<String, Object> row = db.queryOne("SELECT * FROM project_note WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该记忆: " + id);
        requireNoteVisible(row);
        access.requireWrite(Json.str(row, "project_id"));
        // The deleted=1 condition ensures only recycle-bin notes are ever removed for good; a live
        // note yields 404.
        if (db.update("DELETE FROM project_note WHERE id=? AND deleted=1", id) == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该记忆: " + id);
        }
        return Map.of("purged", id);
    }

    private String visibilityOf(Map<String, Object> body) {
        // Anything other than "private" (trimmed, any case) is stored as "team".
        return "private".equalsIgnoreCase(Json.str(body, "visibility").trim()) ? "private" : "team";
    }

    /** 私有记忆只给创建者（owner）看——仅 team 模式生效，管理员可见全部。 */
    private List<Map<String, Object>> hidePrivate(List<Map<String, Object>> rows) {
        // Rows are returned unfiltered outside team mode, with no principal, or for an admin.
        if (!collab.isTeam()) return rows;
        Principal p = AuthContext.current();
        if (p == null || p.isAdmin()) return rows;
        return rows.stream().filter(r -> visibleTo(r, p)).toList();
    }

    private boolean visibleTo(Map<String, Object> row, Principal p) {
        // Non-private notes are visible to everyone; a private one only to the principal whose id
        // equals a non-blank owner_id.
        if (!"private".equals(Json.str(row, "visibility"))) return true;
        String ownerId = Json.str(row, "owner_id");
        return !ownerId.isBlank() && p.id().equals(ownerId);
    }

    private void requireNoteVisible(Map<String, Object> row) {
        Principal p = AuthContext.current();
        // The exemptions match hidePrivate, so a note missing from a list also answers 404 here.
        if (collab.isTeam() && p != null && !p.isAdmin() && !visibleTo(row, p)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "记忆不存在: " + Json.str(row, "id"));
        }
    }

    private String kindOf(Map<String, Object> body) {
        // For example, " Rule " is stored as "rule", and an empty or unknown kind as "note".
        String k = Json.str(body, "kind").trim().toLowerCase();
        return KINDS.contains(k) ? k : "note";
    }

    private Map<String, Object> require(String id) {
        // Only live notes are found, so get, update and delete answer 404 for notes in the recycle
        // bin.
        Map<String, Object> row = db.queryOne("SELECT * FROM project_note WHERE id=? AND deleted=0", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "记忆不存在: " + id);
        return row;
    }
}
