/*
 * Exposes REST endpoints that manage mock rules in the mock_rule table and report the mock
 * server's status. Each handler checks project read or write access through ProjectAccess before
 * touching data; rule-addressed handlers first read the project id from the row itself. A rule
 * moves through create and update, then soft delete into a recycle bin (deleted=1), then restore
 * or permanent purge. Create, update, soft delete and restore call invalidateRules on the mock
 * server after writing. Create and update return the stored row with an optional cross-project
 * collision hint, and private helpers turn loose request values into column values with defaults.
 */
package com.galbevio.api;

import com.galbevio.collab.AuditSupport;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.mock.MockServer;
import com.galbevio.mock.SchemaMocker;
import com.galbevio.share.ShareSanitizer;
import com.galbevio.store.Db;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
 * Mock 规则 CRUD + HTTP 模拟服务信息。
 * <p>可选乐观并发：PUT 带 {@code rev} 走 CAS；无 rev 则后写覆盖。</p>
 */
@RestController
public class MockController {

    private final Db db;
    private final MockServer mockServer;
    private final SchemaMocker schemaMocker;
    private final ProjectAccess access;

    public MockController(Db db, MockServer mockServer, SchemaMocker schemaMocker,
                          ProjectAccess access) {
        this.db = db;
        this.mockServer = mockServer;
        this.schemaMocker = schemaMocker;
        this.access = access;
    }

    @GetMapping("/api/projects/{projectId}/mocks")
    public List<Map<String, Object>> list(@PathVariable String projectId,
                                          HttpServletRequest request) {
        access.requireRead(projectId);
        // Only live rules (deleted=0) are listed, oldest first; soft-deleted rows show up only
        // through recycleBin.
        List<Map<String, Object>> rows = db.query(
                "SELECT * FROM mock_rule WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId);
        // Share-link requests get each row passed through redactMock, while other callers receive
        // the full rows.
        if (ShareSanitizer.isShare(request)) {
            rows = rows.stream().map(ShareSanitizer::redactMock).toList();
        }
        return rows;
    }

    @PostMapping("/api/projects/{projectId}/mocks")
    public Map<String, Object> create(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        // The value is trimmed before the check, so a path of only spaces is rejected with 400
        // before any write.
        String path = Json.str(body, "path").trim();
        if (path.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Mock 路径不能为空");
        }
        // The id is the first 8 characters of a random UUID, which is its first hex group:
        // 3f2a9c1e-... gives 3f2a9c1e.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        String who = AuditSupport.currentUserId();
        // Defaults for absent fields are status 200, headers {}, delay 0 and method GET. enabled
        // and auto_generate store 1 unless the body gives a value booleanOf reads as false.
        db.update("INSERT INTO mock_rule(id,project_id,name,method,path,status_code,response_headers,"
                        + "response_body,delay_ms,enabled,api_id,auto_generate,created_by,updated_by,created_at,updated_at)"
                        + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                id, projectId, Json.str(body, "name"), methodOf(body), path,
                intOf(body, "status_code", 200), jsonField(body, "response_headers", "{}"),
                Json.str(body, "response_body"), intOf(body, "delay_ms", 0),
                booleanOf(body, "enabled") ? 1 : 0, Json.str(body, "api_id"),
                booleanOf(body, "auto_generate") ? 1 : 0, who, who, now, now);
        mockServer.invalidateRules();
        // The row is re-read rather than echoing the body, so the response shows stored values
        // such as the upper-cased method and compacted headers.
        return withCollision(db.queryOne("SELECT * FROM mock_rule WHERE id=?", id));
    }

    @PutMapping("/api/mocks/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // require skips soft-deleted rows, so editing a rule that is in the recycle bin gives 404.
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // A non-negative rev turns on compare-and-swap; any other value takes the plain overwrite
        // branch.
        long rev = AuditSupport.revOf(body);
        String who = AuditSupport.currentUserId();
        String sql = "UPDATE mock_rule SET name=?, method=?, path=?, status_code=?, response_headers=?,"
                + " response_body=?, delay_ms=?, enabled=?, api_id=?, auto_generate=?, updated_by=?, updated_at=?";
        // Argument order must match the SET placeholders; id, and rev in the CAS branch, are
        // appended afterwards to line up with the WHERE placeholders added below.
        List<Object> args = new ArrayList<>(List.of(
                Json.str(body, "name"), methodOf(body), Json.str(body, "path").trim(),
                intOf(body, "status_code", 200), jsonField(body, "response_headers", "{}"),
                Json.str(body, "response_body"), intOf(body, "delay_ms", 0),
                booleanOf(body, "enabled") ? 1 : 0, Json.str(body, "api_id"),
                booleanOf(body, "auto_generate") ? 1 : 0, who, Db.now()));
        args.add(id);
        // Example: a client sends rev=3, and the row changes only if its stored rev is still 3,
        // which then becomes 4. If another writer already moved it to 4, zero rows change and a
        // 409 is thrown.
        if (rev >= 0) {
            sql += ", rev=rev+1 WHERE id=? AND rev=? AND deleted=0";
            args.add(rev);
            if (db.update(sql, args.toArray()) == 0) {
                // Reads the last editor and time to name them in the conflict message; if the row
                // is gone, empty strings are used.
                Map<String, Object> fresh = db.queryOne(
                        "SELECT updated_by, updated_at FROM mock_rule WHERE id=?", id);
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "该 Mock 规则已被 " + AuditSupport.who(db, fresh == null ? "" : Json.str(fresh, "updated_by"))
                                + " 于 " + AuditSupport.hhmm(fresh == null ? "" : Json.str(fresh, "updated_at"))
                                + " 修改，请刷新后重试（[查看差异并覆盖] / [放弃我的改动]）");
            }
        } else {
            // This branch neither checks nor increments rev.
            sql += " WHERE id=? AND deleted=0";
            db.update(sql, args.toArray());
        }
        mockServer.invalidateRules();
        return withCollision(db.queryOne("SELECT * FROM mock_rule WHERE id=?", id));
    }

    /** 按绑定 Schema 生成一份随机 JSON 预览（不落库） */
    @PostMapping("/api/mocks/schema-preview")
    public Map<String, Object> schemaPreview(@RequestBody Map<String, Object> body) {
        // 接口存在时须对其所属项目有读权限
        Map<String, Object> api = db.queryOne("SELECT project_id FROM api_def WHERE id=?", Json.str(body, "apiId"));
        if (api != null) access.requireRead(Json.str(api, "project_id"));
        String generated = schemaMocker.generate(Json.str(body, "apiId"));
        // A null result becomes ok=false with an empty body, because Map.of throws on null values.
        return Map.of("ok", generated != null, "body", generated == null ? "" : generated);
    }

    @DeleteMapping("/api/mocks/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        // 软删除：进回收站，可经 restore 恢复
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // Only deleted and updated_at change, so the data survives for restore, and updated_at
        // records when the rule was binned.
        db.update("UPDATE mock_rule SET deleted=1, updated_at=? WHERE id=?", Db.now(), id);
        mockServer.invalidateRules();
        return Map.of("deleted", id);
    }

    @GetMapping("/api/projects/{projectId}/mocks/recycle-bin")
    public List<Map<String, Object>> recycleBin(@PathVariable String projectId) {
        access.requireRead(projectId);
        // Sorted by updated_at descending, the time delete set, so the most recently binned rules
        // come first.
        return db.query("SELECT id,name,method,path,enabled,updated_at,created_at FROM mock_rule "
                + "WHERE project_id=? AND deleted=1 ORDER BY updated_at DESC", projectId);
    }

    @PostMapping("/api/mocks/{id}/restore")
    public Map<String, Object> restore(@PathVariable String id) {
        // The row is fetched whatever its deleted state, only to find its project for the write
        // check; the deleted=1 condition below decides whether it is really in the bin.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM mock_rule WHERE id=?", id);
        if (row == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该规则: " + id);
        }
        access.requireWrite(Json.str(row, "project_id"));
        // A count of 0 here means the rule exists but is live, which is also reported as 404.
        if (db.update("UPDATE mock_rule SET deleted=0, updated_at=? WHERE id=? AND deleted=1",
                Db.now(), id) == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该规则: " + id);
        }
        mockServer.invalidateRules();   // 恢复后立刻参与匹配
        return db.queryOne("SELECT * FROM mock_rule WHERE id=?", id);
    }

    @DeleteMapping("/api/mocks/{id}/purge")
    public Map<String, Object> purge(@PathVariable String id) {
        // 彻底删除仅回收站内规则可操作
        Map<String, Object> prow = db.queryOne("SELECT project_id FROM mock_rule WHERE id=?", id);
        if (prow == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该规则: " + id);
        }
        access.requireWrite(Json.str(prow, "project_id"));
        // The hard delete matches only deleted=1, so a live rule has to be soft-deleted first, and
        // zero affected rows gives 404.
        if (db.update("DELETE FROM mock_rule WHERE id=? AND deleted=1", id) == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该规则: " + id);
        }
        return Map.of("purged", id);
    }

    @GetMapping("/api/mock/info")
    public Map<String, Object> info() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("running", mockServer.isRunning());
        info.put("port", mockServer.getPort());
        info.put("boundAddress", mockServer.getBoundAddress());
        // loopback 基址供界面展示
        info.put("base", "http://127.0.0.1:" + mockServer.getPort());
        return info;
    }

    /** 同方法+路径的启用规则在其他项目中已存在时附加冲突提示；仅提示、不阻断保存。 */
    private Map<String, Object> withCollision(Map<String, Object> row) {
        if (row == null) return null;
        var out = new LinkedHashMap<>(row);
        // Searches for another enabled, live rule with the same method and path in a different
        // project; rules in the same project are not compared. Example: saving GET /users in
        // project A while project B has an enabled GET /users adds a warning naming B's rule.
        Map<String, Object> hit = db.queryOne(
                "SELECT project_id, name FROM mock_rule WHERE method=? AND path=? AND enabled=1"
                        + " AND deleted=0 AND id<>? AND project_id<>? LIMIT 1",
                Json.str(row, "method"), Json.str(row, "path"), Json.str(row, "id"), Json.str(row, "project_id"));
        if (hit != null) {
            out.put("collisionWarning", "方法+路径已被其他项目的规则「" + Json.str(hit, "name")
                    + "」占用，全局匹配按创建顺序先到先得，本条可能不会生效");
        }
        return out;
    }

    private boolean booleanOf(Map<String, Object> body, String key) {
        Object v = body.get(key);
        // A missing key counts as true. Otherwise only Boolean TRUE, the string true in any case,
        // or Integer 1 are true, so false, 0, "1" and "yes" all give false.
        return v == null || Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v)) || Integer.valueOf(1).equals(v);
    }

    private int intOf(Map<String, Object> body, String key, int def) {
        try {
            Object v = body.get(key);
            // Parses the string form, so 500 and "500" both work; 500.0 or "abc" fall back to def.
            return v == null ? def : Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private String methodOf(Map<String, Object> body) {
        // Upper-cases and then trims, so " post " becomes POST.
        String m = Json.str(body, "method").toUpperCase().trim();
        return m.isEmpty() ? "GET" : m; // 空方法回落 GET，入库显式写明
    }

    /** 合法 JSON 字段规范化为紧凑形式；非法则拒绝 */
    private String jsonField(Map<String, Object> body, String key, String def) {
        Object v = body.get(key);
        if (v == null) return def;
        try {
            // String input is parsed and re-serialized, so { "a" : 1 } is stored as {"a":1}; a
            // blank string gives def. Other values, such as a map from the request JSON, are
            // serialized directly.
            if (v instanceof String s) {
                return s.isBlank() ? def : Json.M.writeValueAsString(Json.M.readTree(s));
            }
            return Json.M.writeValueAsString(v);
        } catch (Exception e) {
            // Any parse or serialization failure becomes a 400 that names the field, so a bad
            // value never reaches the insert or update.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "字段 " + key + " 不是合法 JSON");
        }
    }

    private Map<String, Object> require(String id) {
        // Used by update and delete; soft-deleted rules count as not found here.
        Map<String, Object> row = db.queryOne("SELECT * FROM mock_rule WHERE id=? AND deleted=0", id);
        if (row == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Mock 规则不存在: " + id);
        }
        return row;
    }

}
