/*
 * Serves HTTP endpoints for flow definitions stored in flow_def, starts runs of them through
 * FlowService, and reads run history from flow_run. Every endpoint first resolves the owning
 * project and calls ProjectAccess: requireRead for listing, reading, running and watching,
 * requireWrite for create, edit, delete and cancel. The private lookups require, runProject and
 * requireRun turn a missing row into a 404 before any access check or write happens. For progress,
 * runDetail and runEvents prefer FlowService's live snapshot and fall back to the persisted
 * flow_run row once no live view exists. runEvents keeps each SSE connection open until a finished
 * snapshot arrives, sending heartbeats on the shared HEARTBEAT thread in the meantime.
 */
package com.galbevio.api;

import com.galbevio.collab.AuditSupport;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.exec.BlockSteps;
import com.galbevio.core.util.Json;
import com.galbevio.flow.FlowService;
import com.galbevio.store.Db;
import com.galbevio.ui.UiShotsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 流程（Flow）编排 CRUD + 执行 + 历史。
 *
 * <p>一条流程是一串节点的有序列表，存在 flow_def.steps JSON 里。</p>
 *
 * <p>执行走 {@link FlowService}：每一次 POST /run 都建一条 flow_run。
 * 实时进度靠 {@code GET /api/flow-runs/{id}/events} 这条 SSE，
 * 也可以 {@code GET /api/flow-runs/{id}} 查看。</p>
 */
@RestController
public class FlowController {

    /** SSE 心跳：每 15s 发一条注释帧；所有连接共用这一个守护线程。 */
    private static final ScheduledExecutorService HEARTBEAT =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // The thread is a daemon, so it does not keep the JVM alive. Because there is only
                // one thread, heartbeat tasks for all connections run one after another.
                Thread t = new Thread(r, "pylon-flow-sse-heartbeat");
                t.setDaemon(true);
                return t;
            });

    private final Db db;
    private final FlowService flowService;
    private final ProjectAccess access;
    /** 流程执行截图清理（删流程时顺带清）；可选注入。 */
    private UiShotsService uiShots;

    /**
     * When no UiShotsService bean exists, this setter is never called and uiShots stays null;
     * delete checks for that case.
     */
    @Autowired(required = false)
    public void setUiShots(UiShotsService uiShots) { this.uiShots = uiShots; }

    public FlowController(Db db, FlowService flowService, ProjectAccess access) {
        this.db = db;
        this.flowService = flowService;
        this.access = access;
    }

    /** 列出某项目下的流程定义。 */
    @GetMapping("/api/projects/{projectId}/flows")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        access.requireRead(projectId);
        return db.query("SELECT id,name,description,generated_by_ai,steps,updated_at,updated_by " +
                "FROM flow_def WHERE project_id=? ORDER BY updated_at DESC", projectId);
    }

    /** 取单个流程定义（含完整 steps JSON）。 */
    @GetMapping("/api/flows/{id}")
    public Map<String, Object> get(@PathVariable String id) {
        Map<String, Object> row = require(id);
        access.requireRead(Json.str(row, "project_id"));
        return row;
    }

    /** 新建流程定义。steps 入库前先规范化成 JSON 文本并校验。 */
    @PostMapping("/api/projects/{projectId}/flows")
    public Map<String, Object> create(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "流程名称不能为空");
        // The id is the first 8 characters of a random UUID, i.e. 8 hex digits such as "3f2a9c1e".
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        String who = AuditSupport.currentUserId();
        // generated_by_ai is stored as 1 only when the body holds a real Boolean true; the string
        // "true" or a missing key stores 0. The creator is also recorded as the last editor.
        db.update("INSERT INTO flow_def(id,project_id,name,description,steps,generated_by_ai,created_by,updated_by,created_at,updated_at) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?)",
                id, projectId, name, Json.str(body, "description"), stepsOf(body),
                Boolean.TRUE.equals(body.get("generated_by_ai")) ? 1 : 0, who, who, now, now);
        // The row is re-read so the response carries exactly what was stored, including the
        // normalized steps.
        return require(id);
    }

    /** 编辑流程定义。整份覆盖 steps；带 rev 时走乐观锁，版本不符返回 409。 */
    @PutMapping("/api/flows/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // A non-negative rev selects the optimistic-lock branch below; any other value makes the
        // save an unconditional overwrite.
        long rev = AuditSupport.revOf(body);
        String who = AuditSupport.currentUserId();
        String sql = "UPDATE flow_def SET name=?, description=?, steps=?, generated_by_ai=?, " +
                "updated_by=?, updated_at=?";
        // The argument order must match the placeholders. id is appended after the SET values, and
        // rev after id, because the WHERE clause is added later.
        List<Object> args = new ArrayList<>(List.of(Json.str(body, "name").trim(), Json.str(body, "description"),
                stepsOf(body), Boolean.TRUE.equals(body.get("generated_by_ai")) ? 1 : 0, who, Db.now()));
        args.add(id);
        if (rev >= 0) {
            // rev is bumped only here. The rev=? condition makes the update match zero rows if
            // someone else saved first. Example: the client loaded rev 3, another user saved (rev
            // is now 4), so this update affects 0 rows and a 409 follows.
            sql += ", rev=rev+1 WHERE id=? AND rev=?";
            args.add(rev);
            if (db.update(sql, args.toArray()) == 0) {
                // The row is re-read only to name who changed it and when. If the flow was deleted
                // in the meantime, fresh is null and empty strings are passed instead.
                Map<String, Object> fresh = db.queryOne(
                        "SELECT updated_by, updated_at FROM flow_def WHERE id=?", id);
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "该流程已被 " + AuditSupport.who(db, fresh == null ? "" : Json.str(fresh, "updated_by"))
                                + " 于 " + AuditSupport.hhmm(fresh == null ? "" : Json.str(fresh, "updated_at"))
                                + " 修改，请刷新后重试（[查看差异并覆盖] / [放弃我的改动]）");
            }
        } else {
            // Without rev the version column is left untouched, so clients still holding the old
            // rev stay in step with this save.
            sql += " WHERE id=?";
            db.update(sql, args.toArray());
        }
        return require(id);
    }

    /** 删流程定义 + 它的执行历史（flow_run）。 */
    @DeleteMapping("/api/flows/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // Run ids are collected before the flow_run rows are deleted, because they are needed
        // afterwards to remove screenshots. The query is skipped entirely when no screenshot
        // service is present.
        List<String> runIds = uiShots == null ? List.of() : db.query(
                "SELECT id FROM flow_run WHERE flow_id=?", id).stream()
                .map(r -> String.valueOf(r.get("id"))).toList();
        db.update("DELETE FROM flow_def WHERE id=?", id);
        db.update("DELETE FROM flow_run WHERE flow_id=?", id);
        if (uiShots != null) for (String runId : runIds) uiShots.deleteRunShots(runId);
        return Map.of("deleted", id);
    }

    /**
     * 运行一个流程，返回 runId。前端拿 runId 开 {@code /events} SSE 看进度 ——
     * 或者稍后 GET 一次 {@code /api/flow-runs/{runId}} 直接看结果。
     *
     * body 可选 {@code {"envId": "xxx"}}：覆盖这次运行用的环境。
     */
    @PostMapping("/api/flows/{id}/run")
    public Map<String, Object> run(@PathVariable String id, @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> flow = require(id);
        // Starting a run needs only read access to the project, unlike cancelling one.
        access.requireRead(Json.str(flow, "project_id"));
        // With no request body, envId is passed as null.
        String envId = body == null ? null : Json.str(body, "envId");
        String runId = flowService.start(flow, envId);
        return Map.of("runId", runId, "status", "running");
    }

    /** 请求停止一次正在进行的执行。找不到/已结束的执行记录直接 404。 */
    @PostMapping("/api/flow-runs/{id}/cancel")
    public Map<String, Object> cancelRun(@PathVariable String id) {
        // Permission comes from the run's project. runProject answers 404 for an unknown run id
        // before a cancel is attempted.
        access.requireWrite(runProject(id));
        boolean ok = flowService.cancelRun(id);
        if (!ok) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "执行已结束或不存在: " + id);
        return Map.of("cancelRequested", id);
    }

    /** 某项目最近的执行记录摘要（最多 50 条；详情走 GET /api/flow-runs/{id} / 其 SSE）。 */
    @GetMapping("/api/projects/{projectId}/flow-runs")
    public List<Map<String, Object>> runs(@PathVariable String projectId) {
        access.requireRead(projectId);
        return db.query("SELECT r.id,r.flow_id,r.status,r.retry_count,r.created_at,r.finished_at,r.cost_ms," +
                "f.name AS flow_name FROM flow_run r LEFT JOIN flow_def f ON f.id=r.flow_id " +
                "WHERE r.project_id=? ORDER BY r.created_at DESC LIMIT 50", projectId);
    }

    /** 单次执行详情。有实时进度快照时返回它，否则读持久化的 flow_run 行。 */
    @GetMapping("/api/flow-runs/{id}")
    public Map<String, Object> runDetail(@PathVariable String id) {
        access.requireRead(runProject(id));
        // A live snapshot is preferred because the persisted row may not yet reflect steps still
        // in progress.
        Map<String, Object> live = flowService.liveView(id);
        if (live != null) return live;
        return requireRun(id);
    }

    /**
     * 执行进度的事件流：订阅 FlowService 的快照推送。
     *
     * <ul>
     *   <li>没有实时快照（或订阅时已结束）：直接推一次读库得到的终态 `done` 事件后结束</li>
     *   <li>进行中：每次快照推一条 `step` 事件，快照显示已结束时推 `done` 并结束</li>
     *   <li>连接期间每 15 秒发一条心跳注释</li>
     * </ul>
     * 心跳调度器单例共享（{@link #HEARTBEAT}），不每条流建一个线程。
     */
    @GetMapping(path = "/api/flow-runs/{id}/events", produces = "text/event-stream")
    public SseEmitter runEvents(@PathVariable String id) {
        access.requireRead(runProject(id));
        // With no live snapshot the run is treated as over. One done event is sent with the
        // database row and the stream is closed at once.
        if (flowService.liveView(id) == null) {
            // 没有实时快照：直接读库推终态
            SseEmitter emitter = new SseEmitter(0L);
            try {
                emitter.send(SseEmitter.event().name("done").data(Json.toJson(requireRun(id))));
                emitter.complete();
            } catch (Exception e) {
                emitter.completeWithError(e);
            }
            return emitter;
        }
        SseEmitter emitter = new SseEmitter(0L); // 不设超时
        // subscribe invokes the callback for each snapshot and returns a Runnable that removes the
        // subscription, or null when none was made.
        Runnable unsubscribe = flowService.subscribe(id, snapshot -> {
            try {
                // A run counts as finished only when running is explicitly Boolean.FALSE. A
                // snapshot without that key is sent as a step event.
                boolean finished = Boolean.FALSE.equals(snapshot.get("running"));
                emitter.send(SseEmitter.event().name(finished ? "done" : "step").data(Json.toJson(snapshot)));
                if (finished) emitter.complete();
            } catch (Exception e) {
                // The failure is rethrown unchecked so it reaches the FlowService side that
                // invoked this callback.
                throw new IllegalStateException(e); // 发送失败包装成非受检异常抛给推送方
            }
        });
        // This covers a run that has no subscription, for example one that ended between the
        // liveView check and subscribe. It falls back to the same database read.
        if (unsubscribe == null) {
            // 订阅未建立：同样读库推终态
            try {
                emitter.send(SseEmitter.event().name("done").data(Json.toJson(requireRun(id))));
                emitter.complete();
            } catch (Exception e) {
                emitter.completeWithError(e);
            }
            return emitter;
        }
        // 每 15 秒发一条心跳注释
        ScheduledFuture<?> hb = HEARTBEAT.scheduleAtFixedRate(() -> {
            try {
                emitter.send(SseEmitter.event().comment("hb"));
            } catch (Exception e) {
                // Completing the emitter fires onCompletion, which runs cleanup and cancels this
                // very task.
                emitter.complete(); // 发送失败即结束连接，onCompletion 跟着清理
            }
        }, 15, 15, TimeUnit.SECONDS);
        // Cleanup drops the snapshot subscription and cancels the heartbeat without interrupting a
        // send in progress. It is registered for completion, timeout and error, so every way the
        // stream can end releases both.
        Runnable cleanup = () -> {
            unsubscribe.run();
            hb.cancel(false);
        };
        emitter.onCompletion(cleanup);
        emitter.onTimeout(cleanup);
        emitter.onError(t -> cleanup.run());
        return emitter;
    }

    /**
     * Turns steps into compact JSON text. If steps is absent, null or a blank string, the result
     * is "[]". A non-blank string is parsed and re-serialized, and any other value such as a list
     * is serialized. Bad JSON gives a 400. Example: " [ {\"a\":1} ] " becomes [{"a":1}].
     */
    private String stepsOf(Map<String, Object> body) {
        Object v = body.get("steps");
        if (v == null) return "[]";
        String normalized;
        try {
            normalized = v instanceof String s ? (s.isBlank() ? "[]"
                    : Json.M.writeValueAsString(Json.M.readTree(s))) : Json.M.writeValueAsString(v);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "steps 格式非法");
        }
        // 入库前做结构校验
        String problem = BlockSteps.validateFlowSteps(Json.list(normalized));
        if (problem != null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, problem);
        return normalized;
    }

    private Map<String, Object> require(String id) {
        // SELECT * is used because callers need project_id for access checks and return the full
        // row, steps included.
        Map<String, Object> r = db.queryOne("SELECT * FROM flow_def WHERE id=?", id);
        if (r == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "流程不存在: " + id);
        return r;
    }

    /** 执行记录的项目id（读写权限都从它推断）。 */
    private String runProject(String runId) {
        Map<String, Object> r = db.queryOne("SELECT project_id FROM flow_run WHERE id=?", runId);
        if (r == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "执行记录不存在: " + runId);
        return Json.str(r, "project_id");
    }

    private Map<String, Object> requireRun(String id) {
        // The LEFT JOIN keeps a run even when no matching flow_def exists; flow_name is then null.
        Map<String, Object> r = db.queryOne(
                "SELECT r.*, f.name AS flow_name FROM flow_run r LEFT JOIN flow_def f ON f.id=r.flow_id " +
                        "WHERE r.id=?", id);
        if (r == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "执行记录不存在: " + id);
        return r;
    }
}
