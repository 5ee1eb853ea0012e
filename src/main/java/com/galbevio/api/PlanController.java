/*
 * Serves test plan CRUD, a soft-delete recycle bin, plan execution and report lookup. Each
 * endpoint checks ProjectAccess read or write permission on the plan's project before passing work
 * to PlanService or running SQL through Db. projectOf resolves plan ids only for rows with
 * deleted=0. restore and purge look the row up regardless of that flag and then rely on a
 * conditional UPDATE or DELETE to confirm the plan is in the recycle bin. Async runs are recorded
 * in taskProjects so later poll and cancel calls, which carry only a taskId, can still be
 * authorized against the owning project.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.plan.PlanService;
import com.galbevio.store.Db;

import java.util.List;
import java.util.Map;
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

/**
 * 测试计划：增删改查、回收站、执行与报告。
 */
@RestController
public class PlanController {

    private final Db db;
    private final PlanService plans;
    private final ProjectAccess access;
    /** 异步执行 taskId -> 所属项目 id */
    private final Map<String, String> taskProjects = new ConcurrentHashMap<>();

    public PlanController(Db db, PlanService plans, ProjectAccess access) {
        this.db = db;
        this.plans = plans;
        this.access = access;
    }

    @GetMapping("/api/projects/{projectId}/plans")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        access.requireRead(projectId);
        return plans.list(projectId);
    }

    @GetMapping("/api/projects/{projectId}/plans/recycle-bin")
    public List<Map<String, Object>> recycleBin(@PathVariable String projectId) {
        access.requireRead(projectId);
        // Reads soft-deleted rows (deleted=1) straight from the table, most recently updated
        // first.
        return db.query("SELECT id,name,updated_at,created_at FROM test_plan WHERE project_id=? AND deleted=1 ORDER BY updated_at DESC", projectId);
    }

    @GetMapping("/api/plans/{id}")
    public Map<String, Object> get(@PathVariable String id) {
        // projectOf throws 404 for missing or soft-deleted plans, so get, update, delete and
        // reports never reach PlanService for a plan in the recycle bin.
        access.requireRead(projectOf(id));
        return plans.get(id);
    }

    @PostMapping("/api/projects/{projectId}/plans")
    public Map<String, Object> create(@PathVariable String projectId,
                                      @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        return plans.create(projectId, body);
    }

    @PutMapping("/api/plans/{id}")
    public Map<String, Object> update(@PathVariable String id,
                                      @RequestBody Map<String, Object> body) {
        access.requireWrite(projectOf(id));
        return plans.update(id, body);
    }

    @DeleteMapping("/api/plans/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        access.requireWrite(projectOf(id));
        return plans.delete(id);
    }

    /** 从回收站恢复计划（deleted=0）。已彻底删除/不存在 → 404。复用 {@link PlanService#get} 取详情返回。 */
    @PostMapping("/api/plans/{id}/restore")
    public Map<String, Object> restore(@PathVariable String id) {
        // The lookup ignores the deleted flag so write access can be checked before anything
        // changes; a plan that exists but is active passes here and is then rejected by the zero
        // row count of the update.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM test_plan WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该计划: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // The deleted=1 condition makes the update a no-op for active plans, which gives 404
        // instead of just refreshing updated_at.
        if (db.update("UPDATE test_plan SET deleted=0, updated_at=? WHERE id=? AND deleted=1", Db.now(), id) == 0)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该计划: " + id);
        return plans.get(id);
    }

    /** 从回收站彻底删除计划及其计划项。计划不在回收站（未删除/已彻底删除/不存在）→ 404。 */
    @DeleteMapping("/api/plans/{id}/purge")
    public Map<String, Object> purge(@PathVariable String id) {
        Map<String, Object> row = db.queryOne("SELECT project_id FROM test_plan WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该计划: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // The plan row goes first and only if it is in the recycle bin; its items are removed only
        // afterwards, so an active plan's items are never touched.
        if (db.update("DELETE FROM test_plan WHERE id=? AND deleted=1", id) == 0)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该计划: " + id);
        db.update("DELETE FROM plan_item WHERE plan_id=?", id);
        return Map.of("purged", id);
    }

    /** 执行计划：body 里可传 {@code envId}；{@code async=true} 时返 taskId，之后轮询 {@code /api/plans/runs/{taskId}}。 */
    @PostMapping("/api/plans/{id}/run")
    public Map<String, Object> run(@PathVariable String id,
                                   @RequestParam(defaultValue = "false") boolean async,
                                   @RequestBody(required = false) Map<String, Object> body) {
        // The plan is fetched before the permission check because the project id comes from the
        // plan itself, and read access is all that execution requires.
        Map<String, Object> plan = plans.get(id);
        access.requireRead(Json.str(plan, "project_id"));
        // A request without a body runs with an empty envId.
        String envId = body == null ? "" : Json.str(body, "envId");
        if (async) {
            String taskId = plans.startAsync(plan, envId, "manual");
            // Recording the project right after startAsync lets runStatus and cancelRun authorize
            // requests that carry only the taskId.
            taskProjects.put(taskId, Json.str(plan, "project_id"));
            return Map.of("taskId", taskId, "status", "running");
        }
        return plans.run(plan, envId, "manual");
    }

    /** 轮询异步计划执行任务。任务不存在或已取走 → 404。 */
    @GetMapping("/api/plans/runs/{taskId}")
    public Map<String, Object> runStatus(@PathVariable String taskId) {
        // Authorization comes before polling, so an unregistered task gets 404 without PlanService
        // being asked.
        requireTaskRead(taskId, "计划执行任务不存在或已取走: ");
        Map<String, Object> r = plans.pollAsync(taskId);
        // 结果已取走（或任务不存在）即不再登记
        if (r == null || !"running".equals(r.get("status"))) taskProjects.remove(taskId);
        if (r == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "计划执行任务不存在或已取走: " + taskId);
        return r;
    }

    /** 请求停止计划执行。已结束/不存在 → 404。 */
    @PostMapping("/api/plans/runs/{taskId}/cancel")
    public Map<String, Object> cancelRun(@PathVariable String taskId) {
        requireTaskRead(taskId, "计划执行已结束或不存在: ");
        // cancelAsync returning false maps to 404; a successful cancel leaves the task registered,
        // so its final status can still be polled.
        if (!plans.cancelAsync(taskId)) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "计划执行已结束或不存在: " + taskId);
        return Map.of("cancelRequested", taskId);
    }

    /** 列该计划的历史报告。 */
    @GetMapping("/api/plans/{id}/reports")
    public List<Map<String, Object>> reports(@PathVariable String id,
                                             @RequestParam(defaultValue = "20") int limit) {
        access.requireRead(projectOf(id));
        return plans.reports(id, limit);
    }

    /** 报告详情。 */
    @GetMapping("/api/plan-reports/{reportId}")
    public Map<String, Object> report(@PathVariable String reportId) {
        // The report is loaded before the check because its project_id decides which project's
        // read permission applies.
        Map<String, Object> report = plans.reportDetail(reportId);
        access.requireRead(Json.str(report, "project_id"));
        return report;
    }

    /**
     * Tasks that were never registered, or were already removed by runStatus, get 404 with the
     * caller's message before any permission check.
     */
    private void requireTaskRead(String taskId, String notFoundMessage) {
        String projectId = taskProjects.get(taskId);
        if (projectId == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, notFoundMessage + taskId);
        }
        access.requireRead(projectId);
    }

    private String projectOf(String planId) {
        // Only active plans resolve; soft-deleted and missing plans both produce the same 404.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM test_plan WHERE id=? AND deleted=0", planId);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "测试计划不存在: " + planId);
        return Json.str(row, "project_id");
    }
}
