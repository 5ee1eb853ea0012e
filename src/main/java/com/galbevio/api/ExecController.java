/*
 * Runs saved API definitions through ExecService, serves and clears their exec_log records, runs
 * or renders code for ad hoc definitions, and lists or deletes request_history rows. Each handler
 * resolves the owning project from the path, the stored row or the body, and checks read or write
 * access on it before touching data or executing anything.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.exec.ExecService;
import com.galbevio.core.util.Json;
import com.galbevio.io.CodeSnippetRenderer;
import com.galbevio.store.Db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 执行接口 + 历史执行记录 + 接口试用。
 *
 * 权限：改变数据库的操作走 ProjectAccess.requireWrite()，纯读取走 requireRead()。
 * api / log 等子资源要先 apiRef(id) 反查到 projectId 再验权；
 * adhoc-run / adhoc-snippet 按 body 里的 projectId 验读权限。
 */
@RestController
public class ExecController {

    private final ExecService execService;
    private final Db db;
    private final ProjectAccess access;

    public ExecController(ExecService execService, Db db, ProjectAccess access) {
        this.execService = execService;
        this.db = db;
        this.access = access;
    }

    /** 反查接口所属项目并校验读权限 */
    private void apiRef(String apiId) {
        // Only project_id is fetched, because this lookup exists solely for the permission check.
        Map<String, Object> api = db.queryOne("SELECT project_id FROM api_def WHERE id=?", apiId);
        if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + apiId);
        access.requireRead(Json.str(api, "project_id"));
    }

    /** 主动触发执行：body 可传 {envId} */
    @PostMapping("/api/apis/{id}/run")
    public Map<String, Object> run(@PathVariable String id, @RequestBody(required = false) Map<String, Object> body) {
        apiRef(id);
        // With no body, envId is passed as null.
        String envId = body == null ? null : Json.str(body, "envId");
        return execService.run(id, envId);
    }

    /** 执行记录（不含大字段 request/response，用 detail 取） */
    @GetMapping("/api/apis/{id}/logs")
    public List<Map<String, Object>> logs(@PathVariable String id, @RequestParam(defaultValue = "50") int limit,
                                          @RequestParam(defaultValue = "false") boolean onlyFailed) {
        apiRef(id);
        String where = onlyFailed ? " AND success=0" : "";
        // The limit is capped at 200, and the large request/response columns are left out. Rows
        // with the highest ids come first.
        return db.query("SELECT id,api_id,project_id,status_code,cost_ms,success,assert_result,error,created_at FROM exec_log WHERE api_id=?" + where + " ORDER BY id DESC LIMIT ?",
                id, Math.min(limit, 200));
    }

    /** 单条执行记录详情（含请求/响应） */
    @GetMapping("/api/exec-logs/{id}")
    public Map<String, Object> execLogDetail(@PathVariable long id) {
        // The project is known only from the log row, so a missing id is a 404 before any access
        // check.
        Map<String, Object> row = db.queryOne("SELECT * FROM exec_log WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "执行记录不存在: " + id);
        access.requireRead(Json.str(row, "project_id"));
        // The stored JSON strings are parsed in place on the returned row, so the client gets
        // nested objects instead of strings.
        row.put("request", Json.map(Json.str(row, "request")));
        row.put("response", Json.map(Json.str(row, "response")));
        row.put("assert_result", Json.list(Json.str(row, "assert_result")));
        return row;
    }

    /** 清空某接口的执行记录 */
    @DeleteMapping("/api/apis/{id}/logs")
    public Map<String, Object> clearLogs(@PathVariable String id) {
        Map<String, Object> api = db.queryOne("SELECT project_id FROM api_def WHERE id=?", id);
        // A missing API does not give 404 here. requireWrite receives "" and decides the outcome.
        access.requireWrite(api == null ? "" : Json.str(api, "project_id"));
        // The response reports how many rows were removed, which is 0 when there were none.
        int n = db.update("DELETE FROM exec_log WHERE api_id=?", id);
        return Map.of("ok", true, "deleted", n);
    }

    // ===== 接口试用：直接执行一个自由配置的接口定义 =====

    /** 试用执行：body={projectId,envId,api:{...}} */
    @PostMapping("/api/adhoc/run")
    public Map<String, Object> adhocRun(@RequestBody Map<String, Object> body) {
        access.requireRead(Json.str(body, "projectId"));            // 试用是读语义：能看项目就能试用
        Map<String, Object> def = asMap(body.get("api"));
        // The body's projectId overwrites any project_id inside api, so the definition runs under
        // the project that was just checked.
        def.put("project_id", Json.str(body, "projectId"));
        String envId = Json.str(body, "envId");
        // A blank envId is normalized to null, as in adhocSnippet.
        return execService.runAdhoc(def, envId == null || envId.isBlank() ? null : envId);
    }

    /** 试用接口的代码片段：body={projectId,envId,api:{...},lang} */
    @PostMapping("/api/adhoc/snippet")
    public Map<String, Object> adhocSnippet(@RequestBody Map<String, Object> body) {
        access.requireRead(Json.str(body, "projectId"));
        Map<String, Object> def = asMap(body.get("api"));
        def.put("project_id", Json.str(body, "projectId"));
        String envId = Json.str(body, "envId");
        String lang = Json.str(body, "lang");
        // The request is only prepared, not sent, and the renderer turns it into code in the
        // requested lang.
        ExecService.PreparedRequest pr = execService.prepareLenientDef(def,
                envId == null || envId.isBlank() ? null : envId);
        return Map.of("code", CodeSnippetRenderer.render(lang, pr));
    }

    // ===== 请求历史（request_history）=====

    /** 项目的请求历史 */
    @GetMapping("/api/projects/{projectId}/request-history")
    public List<Map<String, Object>> requestHistory(@PathVariable String projectId,
                                                    @RequestParam(defaultValue = "100") int limit) {
        access.requireRead(projectId);
        // The limit is capped at 500, with the newest created_at first.
        return db.query("SELECT id,project_id,api_id,method,url,request,status_code,created_at FROM request_history WHERE project_id=? ORDER BY created_at DESC LIMIT ?",
                projectId, Math.min(limit, 500));
    }

    /** 删除单条请求历史 */
    @DeleteMapping("/api/request-history/{id}")
    public Map<String, Object> deleteHistory(@PathVariable String id) {
        Map<String, Object> row = db.queryOne("SELECT project_id FROM request_history WHERE id=?", id);
        // A missing row still reports ok, so repeated deletes succeed without a permission check.
        if (row == null) return Map.of("ok", true);
        access.requireWrite(Json.str(row, "project_id"));
        db.update("DELETE FROM request_history WHERE id=?", id);
        return Map.of("ok", true);
    }

    /** 是 Map 直接取；否则返回可写的空 map（不抛） */
    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object o) {
        // A body map is returned as is and later written to by put. Anything else, including null,
        // becomes a fresh mutable map so that put does not fail.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }
}
