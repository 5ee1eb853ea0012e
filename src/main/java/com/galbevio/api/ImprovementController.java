/*
 * Serves list, update and delete endpoints for the improvement table through Db, with
 * ProjectAccess gating each operation by the row's project_id. The list builds a parameterised
 * WHERE clause from whichever filters are non-blank. When access enforcement is on, it then drops
 * rows whose project the caller cannot read, while keeping rows that have no project. Update and
 * delete first load the row through require, so an unknown id gives 404 before any permission
 * check. Only rows tied to a project go through the write check.
 */
package com.galbevio.api;

import com.galbevio.collab.AuditSupport;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 改进建议 API。
 *   GET    /api/improvements?target=&status=&projectId=&category=   列表（协作域按项目可读过滤）
 *   PUT    /api/improvements/{id}   改状态/优先级
 *   DELETE /api/improvements/{id}   删除
 */
@RestController
public class ImprovementController {

    private final Db db;
    private final ProjectAccess access;

    public ImprovementController(Db db, ProjectAccess access) {
        this.db = db;
        this.access = access;
    }

    @GetMapping("/api/improvements")
    public List<Map<String, Object>> list(@RequestParam(required = false) String target,
                                          @RequestParam(required = false) String status,
                                          @RequestParam(required = false) String projectId,
                                          @RequestParam(required = false) String category) {
        // WHERE 1=1 lets every optional filter be appended the same way as " AND col=?" without
        // tracking which condition comes first. The args list must stay in the same order as the
        // appended placeholders.
        StringBuilder sql = new StringBuilder("SELECT * FROM improvement WHERE 1=1");
        List<Object> args = new ArrayList<>();
        // Absent or blank filters are skipped entirely. Values are trimmed, so target=" api "
        // matches "api".
        if (target != null && !target.isBlank()) {
            sql.append(" AND target=?");
            args.add(target.trim());
        }
        if (category != null && !category.isBlank()) {
            sql.append(" AND category=?");
            args.add(category.trim());
        }
        if (status != null && !status.isBlank()) {
            sql.append(" AND status=?");
            args.add(status.trim());
        }
        if (projectId != null && !projectId.isBlank()) {
            sql.append(" AND project_id=?");
            args.add(projectId.trim());
        }
        sql.append(" ORDER BY created_at DESC");
        // Ordering by created_at is done in SQL, so the in-memory filter below keeps the
        // newest-first order.
        List<Map<String, Object>> rows = db.query(sql.toString(), args.toArray());
        // 协作域：只返回可读项目的建议；project_id 为空（未关联项目）的一并保留
        if (access.enforce()) {
            // String.valueOf turns whatever object the column holds into text before the blank and
            // canRead checks. A row is kept if it has no project or if its project is readable.
            rows = rows.stream()
                    .filter(r -> r.get("project_id") == null
                            || String.valueOf(r.get("project_id")).isBlank()
                            || access.canRead(String.valueOf(r.get("project_id"))))
                    .toList();
        }
        return rows;
    }

    @PutMapping("/api/improvements/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> row = require(id);
        String pid = Json.str(row, "project_id");
        // Improvements without a project skip the write check, the same exemption the list gives
        // them for reads.
        if (!pid.isBlank()) access.requireWrite(pid);
        // An empty status means leave it unchanged. Any other value must be one of the four
        // listed, so "done" yields 400.
        String status = Json.str(body, "status").trim();
        List<String> allowed = List.of("new", "accepted", "resolved", "rejected");
        if (!status.isEmpty() && !allowed.contains(status)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "非法状态: " + status);
        }
        String priority = Json.str(body, "priority").trim();
        if (!priority.isEmpty() && !List.of("low", "medium", "high").contains(priority)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "非法优先级: " + priority);
        }
        // Fields left empty are written back with their current values from row, so a body of
        // {"priority":"high"} keeps the status and changes only the priority. updated_by and
        // updated_at are refreshed on every call, even when nothing else changes.
        db.update("UPDATE improvement SET status=?, priority=?, updated_by=?, updated_at=? WHERE id=?",
                status.isEmpty() ? Json.str(row, "status") : status,
                priority.isEmpty() ? Json.str(row, "priority") : priority,
                AuditSupport.currentUserId(), Db.now(), id);
        // Re-reads the row so the response shows what was actually stored.
        return db.queryOne("SELECT * FROM improvement WHERE id=?", id);
    }

    @DeleteMapping("/api/improvements/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> row = require(id);
        String pid = Json.str(row, "project_id");
        if (!pid.isBlank()) access.requireWrite(pid);
        // The row is removed outright; this table has no soft-delete flag.
        db.update("DELETE FROM improvement WHERE id=?", id);
        return Map.of("deleted", id);
    }

    /**
     * Loads the full row or throws 404. Update and delete both rely on it for the project_id used
     * in their permission checks.
     */
    private Map<String, Object> require(String id) {
        Map<String, Object> row = db.queryOne("SELECT * FROM improvement WHERE id=?", id);
        if (row == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "改进建议不存在: " + id);
        }
        return row;
    }
}
