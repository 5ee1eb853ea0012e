/*
 * Serves the REST endpoints for api_def rows: create, read, overwrite, copy, star, soft-delete to
 * a recycle bin, restore, purge and drag-and-drop reorder, plus saved example responses and curl
 * export. Most per-id endpoints first load the row through requireVisible, which hides
 * soft-deleted rows as 404, and then check project read or write access on that row's project_id.
 * Create and update normalise each body field through the small private helpers, so method,
 * status, kind and timeout stay in fixed ranges and JSON columns hold valid JSON. Update takes an
 * optional rev for optimistic locking and archives a revision through ApiRevisions in the same
 * transaction. Share-mode requests receive rows redacted by ShareSanitizer.
 */
package com.galbevio.api;

import com.galbevio.collab.AuditSupport;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.exec.CaseAssets;
import com.galbevio.core.util.Json;
import com.galbevio.io.IoService;
import com.galbevio.share.ShareSanitizer;
import com.galbevio.store.Db;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/** 接口定义 CRUD */
@RestController
public class ApiDefController {

    private final Db db;
    private final IoService ioService;
    private final ProjectAccess access;
    public ApiDefController(Db db, IoService ioService, ProjectAccess access) {
        this.db = db;
        this.ioService = ioService;
        this.access = access;
    }

    /** 接口导出为 curl 命令 */
    @GetMapping("/api/apis/{id}/export/curl")
    public ResponseEntity<String> exportCurl(@PathVariable String id,
                                             @RequestParam(required = false) String envId,
                        jakarta.servlet.http.HttpServletRequest request) {
        // A soft-deleted API gives 404 here. The optional envId is passed to IoService as
        // received, so it may be null.
        Map<String, Object> api = requireVisible(id);
        access.requireRead(Json.str(api, "project_id"));
        String curl = ioService.exportCurl(id, envId);
        return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body(curl);
    }

    @GetMapping("/api/apis/{id}")
    public Map<String, Object> get(@PathVariable String id,
                                   @RequestParam(defaultValue = "false") boolean includeDeleted,
                                   jakarta.servlet.http.HttpServletRequest request) {
        // This query has no deleted filter, so includeDeleted=true can return a soft-deleted row;
        // otherwise a deleted row gives the same 404 as a missing id.
        Map<String, Object> api = db.queryOne("SELECT * FROM api_def WHERE id=?", id);
        if (api == null || (!includeDeleted && isDeleted(api))) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + id);
        }
        access.requireRead(Json.str(api, "project_id"));
        return ShareSanitizer.isShare(request) ? ShareSanitizer.redactApi(api) : api;
    }

    private static boolean isDeleted(Map<String, Object> row) {
        // Only a numeric value of 1 counts as deleted; a column value of any other type is treated
        // as not deleted.
        return row.get("deleted") instanceof Number n && n.intValue() == 1;
    }

    /** 未删除接口，否则 404 */
    private Map<String, Object> requireVisible(String id) {
        // Shared by most endpoints in this class: rows with deleted=1 behave exactly like missing
        // ids.
        Map<String, Object> api = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", id);
        if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + id);
        return api;
    }

    /** 这个接口被哪些用例引用 */
    @GetMapping("/api/apis/{id}/cases")
    public List<Map<String, Object>> casesUsing(@PathVariable String id) {
        Map<String, Object> api = requireVisible(id);
        access.requireRead(Json.str(api, "project_id"));
        // The lookup is scoped to the API's own project_id, which was read from the row rather
        // than taken from the request.
        return CaseAssets.casesUsingApi(db, Json.str(api, "project_id"), id);
    }

    /**
     * 各 JSON 字段可传对象或已序列化字符串；缺省给合理默认。
     */
    @PostMapping("/api/projects/{projectId}/apis")
    public Map<String, Object> create(@PathVariable String projectId,
                                      @RequestBody Map<String, Object> body) {
        // Access is checked before any body validation, so an unauthorised caller never gets a 400
        // for bad input.
        access.requireWrite(projectId);
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "接口名称不能为空");
        // The new id is the first 8 characters of a random UUID, i.e. its first hex group, such as
        // "3f2a9c1e".
        String id = java.util.UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        String who = AuditSupport.currentUserId();
        // The 25 placeholders match the 25 listed columns in order; columns not listed, such as
        // rev, deleted, starred and sort, take the table's column defaults.
        db.update("""
                INSERT INTO api_def(id,project_id,folder_id,name,method,url,headers,query,body_type,body,
                                    auth,pre_script,post_script,asserts,json_schema,req_schema,strict_mode,status,
                                    description,kind,timeout_seconds,created_by,updated_by,created_at,updated_at)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                id, projectId, Json.str(body, "folder_id"), name, methodOf(body), Json.str(body, "url"),
                jsonField(body, "headers", "[]"), jsonField(body, "query", "[]"), bodyTypeOf(body),
                Json.str(body, "body"), jsonField(body, "auth", "{}"), Json.str(body, "pre_script"),
                Json.str(body, "post_script"), jsonField(body, "asserts", "[]"),
                jsonField(body, "json_schema", ""), jsonField(body, "req_schema", ""),
                boolOf(body, "strict_mode"), statusOf(body), Json.str(body, "description"),
                kindOf(body), timeoutOf(body), who, who, now, now);
        // The row is re-read so the response shows the stored values, including those column
        // defaults.
        return db.queryOne("SELECT * FROM api_def WHERE id=?", id);
    }

    /** kind 取值：http（默认）| sse */
    private String kindOf(Map<String, Object> body) {
        // Anything other than "sse" in any case, including a missing field, becomes "http"; for
        // example "SSE " trims and matches to "sse".
        return "sse".equalsIgnoreCase(Json.str(body, "kind").trim()) ? "sse" : "http";
    }

    /** 生命周期状态：仅接受 draft/dev/released，缺省 draft */
    private String statusOf(Map<String, Object> body) {
        // For example " Released" becomes "released", while "beta" or a missing field becomes
        // "draft".
        String s = Json.str(body, "status").toLowerCase().trim();
        return java.util.List.of("draft", "dev", "released").contains(s) ? s : "draft";
    }

    @PutMapping("/api/apis/{id}")
    public Map<String, Object> update(@PathVariable String id,
                                      @RequestBody Map<String, Object> body) {
        // This pre-update row is kept as the "before" state that archiveIfChanged compares
        // against.
        Map<String, Object> api = requireVisible(id); // 含 deleted=0：软删接口不可编辑
        access.requireWrite(Json.str(api, "project_id"));
        // A negative value from revOf skips the version check; zero or more turns on optimistic
        // locking below.
        long rev = AuditSupport.revOf(body);
        String who = AuditSupport.currentUserId();
        // 覆盖式更新
        java.util.List<Object> args = new java.util.ArrayList<>(java.util.List.of(
                Json.str(body, "folder_id"), Json.str(body, "name").trim(), methodOf(body), Json.str(body, "url"),
                jsonField(body, "headers", "[]"), jsonField(body, "query", "[]"), bodyTypeOf(body),
                Json.str(body, "body"), jsonField(body, "auth", "{}"), Json.str(body, "pre_script"),
                Json.str(body, "post_script"), jsonField(body, "asserts", "[]"),
                jsonField(body, "json_schema", ""), jsonField(body, "req_schema", ""),
                boolOf(body, "strict_mode"), statusOf(body), Json.str(body, "description"),
                kindOf(body), timeoutOf(body), who, Db.now()));
        String sql = "UPDATE api_def SET folder_id=?, name=?, method=?, url=?, headers=?, query=?, body_type=?, "
                + "body=?, auth=?, pre_script=?, post_script=?, asserts=?, json_schema=?, req_schema=?, strict_mode=?, "
                + "status=?, description=?, kind=?, timeout_seconds=?, updated_by=?, updated_at=?";
        // The id is appended after the 21 SET values so it binds to WHERE id=?; in the locked case
        // rev goes after it.
        args.add(id); // WHERE id=? 的绑定值
        String fsql;
        Object[] fargs;
        // With rev=3 the update matches only while the row is still at rev 3, and then moves it to
        // 4.
        if (rev >= 0) { // 乐观锁
            fsql = sql + ", rev=rev+1 WHERE id=? AND rev=?";
            fargs = java.util.Arrays.copyOf(args.toArray(), args.size() + 1);
            fargs[fargs.length - 1] = rev;
        } else {
            fsql = sql + " WHERE id=?";
            fargs = args.toArray();
        }
        db.transact(() -> {
            // Zero rows means either a rev mismatch or a row that disappeared; fresh is null in
            // the second case, so empty strings go into the conflict message.
            if (db.update(fsql, fargs) == 0) {
                Map<String, Object> fresh = db.queryOne("SELECT updated_by, updated_at FROM api_def WHERE id=?", id);
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "该接口已被 " + AuditSupport.who(db, fresh == null ? "" : Json.str(fresh, "updated_by"))
                        + " 于 " + AuditSupport.hhmm(fresh == null ? "" : Json.str(fresh, "updated_at"))
                        + " 修改，请刷新后重试（[查看差异并覆盖] / [放弃我的改动]）");
            }
            // 正文字段有变更才归档一版历史
            ApiRevisions.archiveIfChanged(db, api, db.queryOne("SELECT * FROM api_def WHERE id=?", id), "ui", "");
        });
        return db.queryOne("SELECT * FROM api_def WHERE id=?", id);
    }

    /** 复制接口（填充副本） */
    @PostMapping("/api/apis/{id}/copy")
    public Map<String, Object> copy(@PathVariable String id) {
        // Only a visible (non-deleted) API can be copied, and write access is required on its
        // project.
        Map<String, Object> src = requireVisible(id);
        access.requireWrite(Json.str(src, "project_id"));
        String newId = java.util.UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        String who = AuditSupport.currentUserId();
        // There are 23 columns here and status is not among them, so the copy gets the table's
        // default status. The other values are copied as stored strings without passing through
        // jsonField again.
        db.update("""
                INSERT INTO api_def(id,project_id,folder_id,name,method,url,headers,query,body_type,body,
                                    auth,pre_script,post_script,asserts,json_schema,req_schema,strict_mode,
                                    kind,timeout_seconds,created_by,updated_by,created_at,updated_at)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                newId, Json.str(src, "project_id"), Json.str(src, "folder_id"),
                Json.str(src, "name") + "-副本", Json.str(src, "method"), Json.str(src, "url"),
                Json.str(src, "headers"), Json.str(src, "query"), Json.str(src, "body_type"), Json.str(src, "body"),
                Json.str(src, "auth"), Json.str(src, "pre_script"), Json.str(src, "post_script"),
                Json.str(src, "asserts"), Json.str(src, "json_schema"), Json.str(src, "req_schema"),
                src.get("strict_mode"), // 原样透传
                "sse".equalsIgnoreCase(Json.str(src, "kind")) ? "sse" : "http", // 复制也保留接口类型
                src.get("timeout_seconds") instanceof Number n ? n.intValue() : 0, // 超时设置也带走
                who, who, now, now); // 副本 owner = 复制者
        return db.queryOne("SELECT * FROM api_def WHERE id=?", newId);
    }

    @DeleteMapping("/api/apis/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> api = requireVisible(id);
        access.requireWrite(Json.str(api, "project_id"));
        // 软删入回收站（置 deleted=1），可恢复；历史 exec_log 不受影响
        db.update("UPDATE api_def SET deleted=1, updated_at=? WHERE id=?", Db.now(), id);
        return Map.of("deleted", id);
    }

    /** 接口回收站列表（最近删除在前，轻量字段） */
    @GetMapping("/api/projects/{projectId}/apis/recycle-bin")
    public List<Map<String, Object>> recycleBin(@PathVariable String projectId) {
        // Only rows with deleted=1 in this project are listed, newest deletion first.
        access.requireRead(projectId);
        return db.query("""
                SELECT id,name,method,url,status,updated_at,created_at FROM api_def
                WHERE project_id=? AND deleted=1 ORDER BY updated_at DESC""", projectId);
    }

    /** 收藏 / 取消收藏接口。body={"starred":1/0}。仅 0/1 落库；已删接口不可收藏 */
    @PutMapping("/api/apis/{id}/star")
    public Map<String, Object> star(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> api = requireVisible(id);
        access.requireWrite(Json.str(api, "project_id")); // 收藏是轻量写，沿用写权限门禁
        Object v = body.get("starred");
        // Only a Number is read: 5 gives 1 and 0 gives 0, while a JSON true or the string "1" both
        // give 0.
        int starred = (v instanceof Number n ? n.intValue() : 0) != 0 ? 1 : 0;
        // The deleted=0 guard is checked again at write time, so a row soft-deleted after
        // requireVisible still yields 404.
        if (db.update("UPDATE api_def SET starred=? WHERE id=? AND deleted=0", starred, id) == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + id);
        }
        return java.util.Map.of("id", id, "starred", starred);
    }

    /** 从回收站恢复接口（置 deleted=0） */
    @PostMapping("/api/apis/{id}/restore")
    public Map<String, Object> restore(@PathVariable String id) {
        // There is no deleted filter here, so the project of a soft-deleted row can be found and
        // checked for write access.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM api_def WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该接口: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // The deleted=1 condition makes restoring an API that is already visible return 404.
        int n = db.update("UPDATE api_def SET deleted=0, updated_at=? WHERE id=? AND deleted=1", Db.now(), id);
        if (n == 0) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该接口: " + id);
        return db.queryOne("SELECT * FROM api_def WHERE id=?", id);
    }

    /**
     * 从回收站彻底删除接口（硬删）。仅清理已在回收站的（deleted=1），避免误删可见资产；
     * 连带删除其执行日志、示例响应与历史版本。不可恢复。
     */
    @DeleteMapping("/api/apis/{id}/purge")
    public Map<String, Object> purge(@PathVariable String id) {
        // Only rows already in the recycle bin can be purged.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM api_def WHERE id=? AND deleted=1", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该接口: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // The deleted=1 guard is repeated in the DELETE, so a row restored between the check and
        // the delete gives 404.
        int n = db.update("DELETE FROM api_def WHERE id=? AND deleted=1", id);
        if (n == 0) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该接口: " + id);
        // 级联清：执行日志 / 示例 / 历史版本
        db.update("DELETE FROM exec_log WHERE api_id=?", id);
        db.update("DELETE FROM api_example WHERE api_id=?", id);
        db.update("DELETE FROM api_revision WHERE api_id=?", id);
        return Map.of("purged", id);
    }

    // ---- 示例响应 ----

    @org.springframework.web.bind.annotation.GetMapping("/api/apis/{id}/examples")
    public java.util.List<Map<String, Object>> examples(@PathVariable String id, jakarta.servlet.http.HttpServletRequest request) {
        Map<String, Object> api = requireVisible(id);
        access.requireRead(Json.str(api, "project_id"));
        java.util.List<Map<String, Object>> rows =
                db.query("SELECT * FROM api_example WHERE api_id=? ORDER BY created_at DESC", id);
        // In share mode each example is redacted on its own; the list order by created_at
        // descending is kept.
        if (ShareSanitizer.isShare(request)) rows = rows.stream().map(ShareSanitizer::redactExample).toList();
        return rows;
    }

    @org.springframework.web.bind.annotation.PostMapping("/api/apis/{id}/examples")
    public Map<String, Object> saveExample(@PathVariable String id,
                                           @RequestBody Map<String, Object> body) {
        Map<String, Object> api = requireVisible(id);
        access.requireWrite(Json.str(api, "project_id"));
        String exId = java.util.UUID.randomUUID().toString().substring(0, 8);
        // request and response must be valid JSON; a missing or blank value is stored as "{}".
        db.update("INSERT INTO api_example(id,api_id,name,request,response,created_at) VALUES(?,?,?,?,?,?)",
                exId, id, Json.str(body, "name"), jsonField(body, "request", "{}"),
                jsonField(body, "response", "{}"), Db.now());
        return db.queryOne("SELECT * FROM api_example WHERE id=?", exId);
    }

    @org.springframework.web.bind.annotation.DeleteMapping("/api/examples/{id}")
    public Map<String, Object> deleteExample(@PathVariable String id) {
        // The owning project is found through the example's api_id, with no deleted filter on the
        // parent. An unknown example id still returns {"deleted": id}.
        Map<String, Object> ex = db.queryOne("SELECT api_id FROM api_example WHERE id=?", id);
        if (ex != null) { // 按所属接口判权
            Map<String, Object> api = db.queryOne("SELECT project_id FROM api_def WHERE id=?", Json.str(ex, "api_id"));
            if (api != null) access.requireWrite(Json.str(api, "project_id"));
        }
        db.update("DELETE FROM api_example WHERE id=?", id);
        return Map.of("deleted", id);
    }

    // ---- 拖拽重排：全量重写某项目下分组/排序（覆盖式，不触发 updated_at） ----

    /**
     * body: {"groups":[{"folderId":目录id 或 null(根),"ids":[接口id...]}]}
     */
    @org.springframework.web.bind.annotation.PostMapping("/api/projects/{projectId}/apis/reorder")
    public Map<String, Object> reorder(@PathVariable String projectId,
                                       @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        if (!(body.get("groups") instanceof java.util.List<?> groups)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "groups 必须为数组");
        }
        // Single-element arrays let the lambda update counters that are declared outside it.
        int[] sort = {0}, applied = {0};
        db.transact(() -> {
            // The sort counter runs across all groups, not per group: groups
            // [{ids:[a,b]},{ids:[c]}] give a=0, b=1, c=2.
            for (Object g : groups) {
                // Malformed groups are skipped without an error and consume no sort numbers.
                if (!(g instanceof Map<?, ?> gm) || !(gm.get("ids") instanceof java.util.List<?> ids)) continue;
                String folderId = gm.get("folderId") == null ? "" : String.valueOf(gm.get("folderId"));
                // Both a JSON null and the literal string "null" map to the root folder, stored as
                // "".
                if ("null".equals(folderId)) folderId = ""; // JSON null -> 根
                for (Object idObj : ids) {
                    // The project_id condition makes ids from other projects update 0 rows, so
                    // they are not counted, although each still uses up a sort number.
                    applied[0] += db.update(
                            "UPDATE api_def SET folder_id=?, sort=? WHERE id=? AND project_id=?",
                            folderId, sort[0]++, String.valueOf(idObj), projectId);
                }
            }
        });
        // applied counts only rows that were actually updated.
        return Map.of("applied", applied[0]);
    }

    /** method 缺省 GET；统一大写 */
    private String methodOf(Map<String, Object> body) {
        // Uppercasing comes before trimming, so " post" becomes "POST"; a missing method becomes
        // "GET".
        String m = Json.str(body, "method").toUpperCase().trim();
        return m.isEmpty() ? "GET" : m;
    }

    private String bodyTypeOf(Map<String, Object> body) {
        // Lowercased and trimmed; a missing value becomes "none".
        String t = Json.str(body, "body_type").toLowerCase().trim();
        return t.isEmpty() ? "none" : t;
    }

    /** 单接口超时 0-600 秒；无法解析时为 0 */
    private int timeoutOf(Map<String, Object> body) {
        // A missing field becomes the string "null", which fails to parse and returns 0. "45"
        // gives 45, 900 is capped at 600, -5 becomes 0, and a numeric 12.9 truncates to 12.
        Object v = body.get("timeout_seconds");
        int n;
        if (v instanceof Number num) n = num.intValue();
        else try { n = Integer.parseInt(String.valueOf(v).trim()); } catch (Exception e) { return 0; }
        return Math.max(0, Math.min(600, n));
    }

    /** bool 字段宽松取值（JSON bool / 0|1 数字 / 字符串） */
    private int boolOf(Map<String, Object> body, String key) {
        Object v = body.get(key);
        // true gives 1, 2 gives 1, "TRUE" gives 1, "1" gives 0 through parseBoolean, and missing
        // gives 0.
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v instanceof Number n) return n.intValue() != 0 ? 1 : 0;
        return Boolean.parseBoolean(String.valueOf(v)) ? 1 : 0;
    }

    /** JSON 字段统一序列化：对象/数组原样序列化；字符串尝试当原始 JSON 解析校验后回存 */
    private String jsonField(Map<String, Object> body, String key, String def) {
        // A map or list is serialised directly. The string "[1, 2]" is parsed and stored compactly
        // as "[1,2]", a blank string takes def, and "{bad" gives a 400 that names the field.
        Object v = body.get(key);
        if (v == null) return def;
        try {
            if (v instanceof String s) {
                // 空白取默认值，否则须为合法 JSON
                return s.isBlank() ? def : Json.M.writeValueAsString(Json.M.readTree(s));
            }
            return Json.M.writeValueAsString(v);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "字段 " + key + " 不是合法 JSON");
        }
    }
}
