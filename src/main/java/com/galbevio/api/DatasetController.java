/*
 * Provides create, read, update and delete for rows of the dataset table, with access checked per
 * project. List and create check the projectId from the path. The id-based endpoints first load
 * the row through require and then check the project stored on that row. Content passes through
 * contentOf, which accepts either an empty value or a JSON array of objects and stores the trimmed
 * text as sent.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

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
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 数据集 CRUD。
 *
 * <p>数据集 = {@code [{...},{...}]} JSON 数组，每行一个对象。</p>
 */
@RestController
public class DatasetController {
    private final Db db;
    private final ProjectAccess access;

    public DatasetController(Db db, ProjectAccess access) {
        this.db = db;
        this.access = access;
    }

    @GetMapping("/api/projects/{projectId}/datasets")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        access.requireRead(projectId);
        // SELECT * returns every column, including content, with the most recently updated
        // datasets first.
        return db.query("SELECT * FROM dataset WHERE project_id=? ORDER BY updated_at DESC", projectId);
    }

    @GetMapping("/api/datasets/{id}")
    public Map<String, Object> get(@PathVariable String id) {
        // The row is loaded before the access check, so a missing id gives 404 before permissions
        // are considered, and the permission is checked against the stored project rather than the
        // request.
        Map<String, Object> row = require(id);
        access.requireRead(Json.str(row, "project_id"));
        return row;
    }

    @PostMapping("/api/projects/{projectId}/datasets")
    public Map<String, Object> create(@PathVariable String projectId,
                                      @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "数据集名称不能为空");
        // The id is the first 8 characters of a random UUID, which are hex digits.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        // Both timestamps get the same value, so a new dataset sorts by its creation time in list.
        db.update("INSERT INTO dataset(id,project_id,name,content,created_at,updated_at) VALUES(?,?,?,?,?,?)",
                id, projectId, name, contentOf(body), now, now);
        // The row is re-read so the caller gets the stored columns, including the generated id and
        // timestamps.
        return require(id);
    }

    @PutMapping("/api/datasets/{id}")
    public Map<String, Object> update(@PathVariable String id,
                                      @RequestBody Map<String, Object> body) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // Replaces both name and content in full; if the body has no content, the stored content
        // becomes "".
        db.update("UPDATE dataset SET name=?, content=?, updated_at=? WHERE id=?",
                Json.str(body, "name").trim(), contentOf(body), Db.now(), id);
        return require(id);
    }

    @DeleteMapping("/api/datasets/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        db.update("DELETE FROM dataset WHERE id=?", id);
        return Map.of("deleted", id);
    }

    /** 校验内容：数据集必须是 JSON 数组（每行一个对象）。 */
    private String contentOf(Map<String, Object> body) {
        // A null or blank content is stored as "", which is treated as an empty dataset rather
        // than an error.
        Object v = body.get("content");
        String text = v == null ? "" : String.valueOf(v).trim();
        if (text.isEmpty()) return "";
        List<Map<String, Object>> rows;
        try { rows = Json.list(text); }
        catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "数据集内容不是合法 JSON 数组: " + e.getMessage());
        }
        // An array such as [{"user":"a"}, null] parses, but its null element is rejected with 400.
        for (Map<String, Object> r : rows) {
            if (r == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "数据集每行必须是对象，例如 [{\"user\":\"a\"}]");
        }
        // The trimmed input text is returned, not a re-serialized form of rows, so formatting is
        // kept as sent.
        return text;
    }

    private Map<String, Object> require(String id) {
        Map<String, Object> row = db.queryOne("SELECT * FROM dataset WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "数据集不存在: " + id);
        return row;
    }
}
