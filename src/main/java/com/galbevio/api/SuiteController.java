/*
 * Provides CRUD for test suites stored in the suite table, plus synchronous or background runs
 * through SuiteService. Reads and runs require read access to the suite's project; create, update
 * and delete require write access. Background runs are tracked in taskProjects, a concurrent map
 * from taskId to project id. run fills it, and runStatus empties it once a result is no longer
 * running. An unregistered taskId is answered with 404 before SuiteService is consulted. caseIds
 * are always stored as a JSON string.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;
import com.galbevio.suite.SuiteService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

@RestController
public class SuiteController {

    private final Db db;
    private final SuiteService suiteService;
    private final ProjectAccess access;
    /** 异步执行 taskId -> 所属项目 id */
    private final Map<String, String> taskProjects = new ConcurrentHashMap<>();
    public SuiteController(Db db, SuiteService suiteService, ProjectAccess access) {
        this.db = db;
        this.suiteService = suiteService;
        this.access = access;
    }

    @GetMapping("/api/projects/{projectId}/suites")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        access.requireRead(projectId);
        return db.query("SELECT * FROM suite WHERE project_id=? ORDER BY updated_at DESC", projectId);
    }

    @GetMapping("/api/suites/{id}")
    public Map<String, Object> get(@PathVariable String id) {
        Map<String, Object> row = require(id);
        access.requireRead(Json.str(row, "project_id"));
        return row;
    }

    @PostMapping("/api/projects/{projectId}/suites")
    public Map<String, Object> create(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "套件名称不能为空");
        }
        // The id is the first 8 characters of a random UUID, i.e. its first hex group.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        // created_at and updated_at share one timestamp so a new row shows both equal; the row is
        // re-read so the response reflects stored values.
        db.update("INSERT INTO suite(id,project_id,name,description,case_ids,env_id,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
                id, projectId, name, Json.str(body, "description"), caseIdsOf(body), Json.str(body, "envId"), now, now);
        return require(id);
    }

    @PutMapping("/api/suites/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // Every column is overwritten from the body, so omitted fields are not kept; a missing
        // caseIds resets the list to [].
        db.update("UPDATE suite SET name=?, description=?, case_ids=?, env_id=?, updated_at=? WHERE id=?",
                Json.str(body, "name").trim(), Json.str(body, "description"), caseIdsOf(body),
                Json.str(body, "envId"), Db.now(), id);
        return require(id);
    }

    @DeleteMapping("/api/suites/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        db.update("DELETE FROM suite WHERE id=?", id);
        return Map.of("deleted", id);
    }

    /**
     * 执行套件。默认同步执行并返回结果; {@code async=true} 时后台执行并返回 taskId,
     * 由 {@code GET /api/suites/runs/{taskId}} 轮询结果。body 可带 envId、bail。
     */
    @PostMapping("/api/suites/{id}/run")
    public Map<String, Object> run(@PathVariable String id,
                                   @RequestParam(defaultValue = "false") boolean async,
                                   @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> suite = require(id);
        // Running a suite needs only read access to its project.
        access.requireRead(Json.str(suite, "project_id"));
        String envId = body == null ? null : Json.str(body, "envId");
        // bail is on only when the body carries the boolean true.
        boolean bail = body != null && Boolean.TRUE.equals(body.get("bail"));
        if (async) {
            String taskId = suiteService.startAsync(suite, envId, bail);
            // Registration happens after startAsync returns, so runStatus and cancelRun can
            // resolve the task's project for the permission check.
            taskProjects.put(taskId, Json.str(suite, "project_id"));
            return Map.of("taskId", taskId, "status", "running");
        }
        return suiteService.run(suite, envId, bail);
    }

    /**
     * 取套件异步执行结果。未知或已取走的 taskId 返回 404。
     */
    @GetMapping("/api/suites/runs/{taskId}")
    public Map<String, Object> runStatus(@PathVariable String taskId) {
        // The taskId must have been registered by run on this controller instance, otherwise this
        // throws 404 without polling.
        requireTaskRead(taskId, "套件执行任务不存在或已取走: ");
        Map<String, Object> r = suiteService.pollAsync(taskId);
        // 结果已取走（或任务不存在）即不再登记
        if (r == null || !"running".equals(r.get("status"))) taskProjects.remove(taskId);
        if (r == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "套件执行任务不存在或已取走: " + taskId);
        }
        return r;
    }

    /**
     * 请求取消异步套件; 执行已结束或不存在时返回 404。
     */
    @PostMapping("/api/suites/runs/{taskId}/cancel")
    public Map<String, Object> cancelRun(@PathVariable String taskId) {
        requireTaskRead(taskId, "套件执行已结束或不存在: ");
        // A cancel leaves the registration in place; a later poll that sees a finished status
        // removes it.
        if (!suiteService.cancelAsync(taskId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "套件执行已结束或不存在: " + taskId);
        }
        return Map.of("cancelRequested", taskId);
    }

    /** 把 body.caseIds 序列化为 JSON 字符串, 缺省或空白时为 "[]" */
    private String caseIdsOf(Map<String, Object> body) {
        Object v = body.get("caseIds");
        if (v == null) {
            return "[]";
        }
        try {
            if (v instanceof String s) {
                // A string is parsed and re-serialized, which both validates it and compacts it; [
                // "a", "b" ] is stored as ["a","b"].
                return s.isBlank() ? "[]" : Json.M.writeValueAsString(Json.M.readTree(s));
            }
            // Lists and other objects are serialized directly; any failure in either branch
            // becomes a 400.
            return Json.M.writeValueAsString(v);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "caseIds 格式非法");
        }
    }

    private void requireTaskRead(String taskId, String notFoundMessage) {
        // The project id comes only from the in-memory map, so tasks started before a restart
        // resolve to 404.
        String projectId = taskProjects.get(taskId);
        if (projectId == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, notFoundMessage + taskId);
        }
        access.requireRead(projectId);
    }

    private Map<String, Object> require(String id) {
        // Resolves a suite row or throws 404; callers use it both before permission checks and to
        // return the stored state after a write.
        Map<String, Object> row = db.queryOne("SELECT * FROM suite WHERE id=?", id);
        if (row == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "测试套件不存在: " + id);
        }
        return row;
    }
}
