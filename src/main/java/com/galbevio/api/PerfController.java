/*
 * Serves the REST endpoints for load-test scenes and their runs. Scene create and update check
 * that the target API or flow exists, normalize and bound the settings through SceneForm, and
 * write them to perf_scene. Starting a run turns the stored row into a PerfSpec through specOf and
 * hands it to PerfEngine, which returns a run id. Run reads, comparisons and the SSE stream use
 * the engine's in-memory live view while a run is active, and otherwise read the perf_run row that
 * requireRun decodes. Every endpoint first resolves the owning project and checks read or write
 * access through ProjectAccess.
 */
package com.galbevio.api;

import com.galbevio.collab.AuditSupport;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.perf.PerfEngine;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.SuccessChecks;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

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
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * API 性能测试：压测场景 CRUD + 启动压测（触发压测引擎异步执行）+ 停止 + 报告。
 */
@RestController
public class PerfController {

    /**
     * Shared by all requests; apart from the static HEARTBEAT scheduler, the controller keeps no
     * other state between calls.
     */
    private final Db db;
    private final PerfEngine perf;
    private final ProjectAccess access;

    public PerfController(Db db, PerfEngine perf, ProjectAccess access) {
        this.db = db;
        this.perf = perf;
        this.access = access;
    }

    // ===== 场景 =====

    @GetMapping("/api/projects/{projectId}/perf-scenes")
    public List<Map<String, Object>> listScenes(@PathVariable String projectId) {
        // The permission check runs before the query, so a caller without read access gets no rows
        // at all.
        access.requireRead(projectId);
        return db.query("SELECT * FROM perf_scene WHERE project_id=? ORDER BY updated_at DESC", projectId);
    }

    @GetMapping("/api/perf-scenes/{id}")
    public Map<String, Object> getScene(@PathVariable String id) {
        // The scene is loaded first because its project id comes from the row, so an unknown id
        // fails with 404 before any permission check.
        Map<String, Object> s = requireScene(id);
        access.requireRead(Json.str(s, "project_id"));
        return s;
    }

    @PostMapping("/api/projects/{projectId}/perf-scenes")
    public Map<String, Object> createScene(@PathVariable String projectId, @RequestBody Map<String, Object> b) {
        access.requireWrite(projectId);
        String name = Json.str(b, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "场景名称不能为空");
        String flowId = Json.str(b, "flowId").trim();
        String apiId = Json.str(b, "apiId").trim();
        // 多流程：单接口(apiId) 与场景流(flowId) 二选一；流模式不校验 apiId（可空）
        if (flowId.isEmpty()) {
            // With no flowId the scene is in single-API mode, and the API must exist and not be
            // soft-deleted; an empty apiId also fails here, so a scene always needs one of the two
            // targets.
            if (db.queryOne("SELECT id FROM api_def WHERE id=? AND deleted=0", apiId) == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "压测目标接口不存在: " + apiId);
        } else if (db.queryOne("SELECT id FROM flow_def WHERE id=?", flowId) == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "压测目标流程不存在: " + flowId);
        }
        // Passing null as existing makes every absent key take its default (vus 10, durationS 30,
        // mode closed). Validation runs only after the target check, so a missing target is
        // reported first.
        SceneForm f = SceneForm.of(b, null);
        f.validate(perf.maxVus());
        // The scene id is the first 8 characters of a random UUID, which are all hex digits.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        String who = AuditSupport.currentUserId();
        // The order of the arguments must match the column list exactly. The monitor flag is
        // stored as 1 or 0, and created_by and updated_by both start as the current user.
        db.update("INSERT INTO perf_scene(id,project_id,name,api_id,vus,duration_s,ramp_up_s,pacing_ms,mode,target_rps,ramp_shape,hold_s,flow_id,dataset_id,dataset_mode,success_rule,thresholds,auto_stop,monitor,schedule,created_by,updated_by,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                id, projectId, name, apiId, f.vus, f.durationS, f.rampUpS, f.pacingMs,
                f.mode, f.targetRps, f.rampShape, f.holdS, flowId, f.datasetId, f.datasetMode, f.successRule,
                f.thresholds, f.autoStop, f.monitor ? 1 : 0, f.schedule, who, who, now, now);
        // The row is read back so the response shows the values as stored rather than as sent.
        return requireScene(id);
    }

    @PutMapping("/api/perf-scenes/{id}")
    public Map<String, Object> updateScene(@PathVariable String id, @RequestBody Map<String, Object> b) {
        Map<String, Object> s = requireScene(id);
        // Access is checked against the stored project id, and the UPDATE never touches
        // project_id, so a body cannot move a scene into another project.
        access.requireWrite(Json.str(s, "project_id"));
        String name = Json.str(b, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "场景名称不能为空");
        // 多流程：流/接口目标必须是存在的实体（flowId 优先）；未传时沿用原值
        String flowId = b.get("flowId") == null ? Json.str(s, "flow_id") : Json.str(b, "flowId").trim();
        // A missing or null key keeps the stored target, but an explicit empty string clears it.
        // For example, flowId "" with a stored apiId switches the scene back to single-API mode,
        // which must then pass the API check.
        String apiId = b.get("apiId") == null ? Json.str(s, "api_id") : Json.str(b, "apiId").trim();
        if (flowId.isEmpty()) {
            if (db.queryOne("SELECT id FROM api_def WHERE id=? AND deleted=0", apiId) == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "压测目标接口不存在: " + apiId);
        } else if (db.queryOne("SELECT id FROM flow_def WHERE id=?", flowId) == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "压测目标流程不存在: " + flowId);
        }
        // 各字段只有显式传入才覆盖，未传沿用原值（部分更新，不误伤兄弟字段）
        SceneForm f = SceneForm.of(b, s);
        // The check uses the engine's current maxVus, so a stored vus above a lowered limit makes
        // every update fail until vus is brought back into range.
        f.validate(perf.maxVus());
        // The name is always overwritten because it is required. Every other field comes from
        // SceneForm, which has already merged the body with the stored row.
        db.update("UPDATE perf_scene SET name=?, api_id=?, vus=?, duration_s=?, ramp_up_s=?, pacing_ms=?, mode=?, target_rps=?, ramp_shape=?, hold_s=?, flow_id=?, dataset_id=?, dataset_mode=?, success_rule=?, thresholds=?, auto_stop=?, monitor=?, schedule=?, updated_by=?, updated_at=? WHERE id=?",
                name, apiId, f.vus, f.durationS, f.rampUpS, f.pacingMs,
                f.mode, f.targetRps, f.rampShape, f.holdS, flowId, f.datasetId, f.datasetMode, f.successRule,
                f.thresholds, f.autoStop, f.monitor ? 1 : 0, f.schedule, AuditSupport.currentUserId(), Db.now(), id);
        return requireScene(id);
    }

    @DeleteMapping("/api/perf-scenes/{id}")
    public Map<String, Object> deleteScene(@PathVariable String id) {
        Map<String, Object> s = requireScene(id);
        access.requireWrite(Json.str(s, "project_id"));
        // Only the scene row is deleted here; perf_run rows that carry this scene_id are left as
        // they are.
        db.update("DELETE FROM perf_scene WHERE id=?", id);
        return Map.of("deleted", id);
    }

    /** 启动压测上限查询（场景抽屉展示用）。 */
    @GetMapping("/api/perf/limits")
    public Map<String, Object> limits() {
        // These bounds repeat the ones in SceneForm.validate (vus 1..maxVus, duration 5..14400 s),
        // so the two places must be changed together.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("minVus", 1);
        m.put("maxVus", perf.maxVus());
        m.put("minDurationS", 5);
        m.put("maxDurationS", 14400);
        return m;
    }

    // ===== 运行 =====

    /** 启动压测场景（异步），立即返回 runId，前端轮询/连接报告查看。可指定环境（单个 envId 或多个 envIds 多环境并行） */
    @PostMapping("/api/perf-scenes/{id}/start")
    public Map<String, Object> start(@PathVariable String id, @RequestBody(required = false) Map<String, Object> b) {
        Map<String, Object> scene = requireScene(id);
        // Starting a run needs only read access, while cancelling or deleting one needs write
        // access.
        access.requireRead(Json.str(scene, "project_id"));
        String envId = b == null ? null : Json.str(b, "envId");
        List<String> envIds = new ArrayList<>();
        // Only a JSON array is taken as envIds. Null entries are dropped and the others are turned
        // into strings, for example [1, null, "e2"] becomes ["1", "e2"].
        if (b != null && b.get("envIds") instanceof List<?> l) l.forEach(e -> { if (e != null) envIds.add(String.valueOf(e)); });
        String runId = perf.start(specOf(scene, id, Json.str(scene, "name"), envId, envIds));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("runId", runId);
        // 新 Run 可能入队等待：把排位透给调用方，可呈现「排队中 #N」而非假运行
        Map<String, Object> queued = perf.queuedView(runId);
        // A non-null queued view means the engine accepted the run but has not started it, so the
        // caller gets its queue position instead of "running".
        if (queued != null) { out.put("status", "queued"); out.put("queuePosition", queued.get("queuePosition")); }
        else out.put("status", "running");
        return out;
    }

    /** 把 perf_scene 行 + envId 组装成引擎 PerfSpec（单环境与多环境并行共用）。 */
    static PerfEngine.PerfSpec specOf(Map<String, Object> scene, String sceneId, String sceneName, String envId, List<String> envIds) {
        // Reads the raw scene row with the same defaults as SceneForm. Rows saved through this
        // controller are already normalized, so mode, ramp shape and dataset mode only fall back
        // here when a column is blank. The user id comes from AuditSupport at call time.
        PerfEngine.PerfSpec sp = new PerfEngine.PerfSpec();
        sp.projectId = Json.str(scene, "project_id");
        sp.userId = AuditSupport.currentUserId();
        sp.sceneId = sceneId == null ? "" : sceneId;
        sp.sceneName = sceneName == null ? "" : sceneName;
        sp.apiId = Json.str(scene, "api_id");
        // A non-empty flowId makes the engine run the flow, and apiId is then ignored.
        sp.flowId = Json.str(scene, "flow_id");   // 非空 = 流链路压测模式
        sp.envId = envId == null ? "" : envId;
        sp.envIds = envIds == null ? List.of() : envIds;
        // 配置列可能为 NULL，int/字符串一律 null 安全兜底（不依赖 DB DEFAULT）
        sp.vus = intOr(scene.get("vus"), 10);
        sp.durationS = intOr(scene.get("duration_s"), 30);
        sp.rampUpS = intOr(scene.get("ramp_up_s"), 0);
        sp.pacingMs = intOr(scene.get("pacing_ms"), 0);
        sp.mode = Json.str(scene, "mode").isBlank() ? "closed" : Json.str(scene, "mode");
        sp.targetRps = intOr(scene.get("target_rps"), 0);
        sp.rampShape = Json.str(scene, "ramp_shape").isBlank() ? "linear" : Json.str(scene, "ramp_shape");
        sp.holdS = intOr(scene.get("hold_s"), 0);
        sp.datasetId = Json.str(scene, "dataset_id");
        sp.datasetMode = Json.str(scene, "dataset_mode").isBlank() ? "iterate" : Json.str(scene, "dataset_mode");
        sp.successRule = Json.str(scene, "success_rule");
        sp.thresholds = Json.str(scene, "thresholds");
        sp.autoStop = Json.str(scene, "auto_stop");
        // Any non-zero stored value turns monitoring on, and NULL or text that is not a number
        // turns it off.
        sp.monitor = intOr(scene.get("monitor"), 0) != 0;   // NULL → 0（安全兜底）
        return sp;
    }

    @PostMapping("/api/perf-runs/{id}/cancel")
    public Map<String, Object> cancel(@PathVariable String id) {
        // requireRun gives 404 for an unknown run before the write check. The engine is then asked
        // to cancel, and the response only confirms that cancelling was requested.
        Map<String, Object> run = requireRun(id);
        access.requireWrite(Json.str(run, "project_id"));
        perf.cancel(id);
        return Map.of("runId", id, "cancelling", true);
    }

    /** 获取某次压测报告。运行中返回内存 live 汇总；结束后读库。 */
    @GetMapping("/api/perf-runs/{id}")
    public Map<String, Object> getRun(@PathVariable String id) {
        // runProject gives 404 and enforces read access. After that, a run still held by the
        // engine returns its live snapshot, and only finished runs come from the database.
        access.requireRead(runProject(id));
        Map<String, Object> live = perf.liveView(id);
        if (live != null) return live;
        return requireRun(id);
    }

    /** 压测双开对比：对比两次压测的总指标差异 + 同秒实时曲线并排。 */
    @GetMapping("/api/perf-runs/compare")
    public Map<String, Object> compareRuns(@RequestParam String a, @RequestParam String b) {
        access.requireRead(runProject(a));
        access.requireRead(runProject(b));   // 两次压测都需校验读权限，防越权
        // Both runs are loaded only after both permission checks pass, so no data from either run
        // leaks when one check fails.
        Map<String, Object> ra = requireRun(a), rb = requireRun(b);
        // 对比基于总汇总；汇总为空（如运行中）不可比。这里解析汇总一次，后续差异/曲线都用它
        Map<String, Object> sa = castMap(ra.get("summaryMap")), sb = castMap(rb.get("summaryMap"));
        // An empty summaryMap, as a run still in progress has, makes the runs impossible to
        // compare, so the request is rejected with 400.
        if (sa.isEmpty() || sb.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "运行中的压测尚无汇总指标，不能对比（等收尾后再比）");
        // 总指标 diff
        List<String> metrics = List.of("qps", "avgMs", "p50Ms", "p95Ms", "p99Ms", "maxMs", "errorRate", "total", "iterations");
        List<Map<String, Object>> diffs = new ArrayList<>();
        // A metric missing from either summary is left out instead of being reported as zero.
        for (String k : metrics) { if (!sa.containsKey(k) || !sb.containsKey(k)) continue;
            double va = num(sa.get(k)), vb = num(sb.get(k));
            Map<String, Object> d = new LinkedHashMap<>();
            // The delta is b minus a, rounded to two decimals. For example, a qps of 120.456 and b
            // qps of 130.1 give 9.644, and Math.round(964.4)/100.0 gives 9.64. A value that is not
            // a number counts as 0.
            d.put("metric", k); d.put("a", sa.get(k)); d.put("b", sb.get(k)); d.put("delta", Math.round((vb - va) * 100) / 100.0);
            diffs.add(d); }
        // 同秒曲线并排
        List<Map<String, Object>> serA = castList(ra.get("series")), serB = castList(rb.get("series"));
        Map<Long, Map<String, Object>> bySecB = new LinkedHashMap<>();
        // B's points are indexed by second, and a later point with the same sec replaces an
        // earlier one. A fractional sec is cut down to a whole number by the long cast.
        for (Map<String, Object> p : serB) bySecB.put((long) num(p.get("sec")), p);
        List<Map<String, Object>> aligned = new ArrayList<>();
        int truncated = 0;
        for (Map<String, Object> pa : serA) {
            // Removing the matched entry leaves bySecB holding only the seconds that a lacks,
            // which are counted after the loop.
            Map<String, Object> pb = bySecB.remove((long) num(pa.get("sec")));
            if (pb == null) { truncated++; continue; }   // b 提前结束 → 标注截断
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("sec", pa.get("sec"));
            Map<String, Object> av = new LinkedHashMap<>(); av.put("qps", pa.get("qps")); av.put("avgMs", pa.get("avgMs")); av.put("p95Ms", pa.get("p95Ms")); av.put("errorRate", pa.get("errorRate"));
            Map<String, Object> bv = new LinkedHashMap<>(); bv.put("qps", pb.get("qps")); bv.put("avgMs", pb.get("avgMs")); bv.put("p95Ms", pb.get("p95Ms")); bv.put("errorRate", pb.get("errorRate"));
            row.put("a", av); row.put("b", bv); aligned.add(row);
        }
        // The count covers both sides. With a at secs 1..10 and b at 1..8, the loop counts 2. With
        // b at 1..12 instead, the 2 extra seconds left in bySecB are added here.
        truncated += bySecB.size();   // a 提前结束、b 尚有余下秒 → 也算截断
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("a", Map.of("id", ra.get("id"), "name", ra.get("scene_name"), "summary", sa));
        out.put("b", Map.of("id", rb.get("id"), "name", rb.get("scene_name"), "summary", sb));
        out.put("diffs", diffs); out.put("seriesAligned", aligned); out.put("truncatedSec", truncated);
        return out;
    }
    /**
     * Anything that is not a Number, null included, counts as 0 in deltas and as second 0 in
     * series keys.
     */
    private static double num(Object v) { return v instanceof Number n ? n.doubleValue() : 0; }
    /**
     * The cast is unchecked and trusts requireRun to have built the map. A non-map value becomes
     * an immutable empty map, which the compare check then rejects.
     */
    private static Map<String, Object> castMap(Object v) { return v instanceof Map ? (Map<String, Object>) v : Map.of(); }
    private static List<Map<String, Object>> castList(Object v) { return v instanceof List ? (List<Map<String, Object>>) v : List.of(); }

    /** SSE 心跳调度器：定期发注释行防代理/浏览器因长时间无流量静默断连。守护线程。 */
    private static final ScheduledExecutorService HEARTBEAT =
            Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "pylon-sse-heartbeat"); t.setDaemon(true); return t; });

    /** SSE 实时推送压测进度（运行中调；已结束则直接回最终 done 事件）。 */
    @GetMapping(path = "/api/perf-runs/{id}/events", produces = "text/event-stream")
    public SseEmitter runEvents(@PathVariable String id) {
        // Access is checked before touching the engine, so an unknown run gives 404 before any
        // stream is opened.
        access.requireRead(runProject(id));
        Map<String, Object> live = perf.liveView(id);
        if (live == null) {
            // 已结束/不存在：直接回最终版。requireRun 可能抛 404，包进 emitter 别让异常穿出 SSE 管道
            SseEmitter e = new SseEmitter(0L);
            // For a finished run the stream sends a single done event and then closes. A failure
            // while loading or sending ends the emitter with that error instead of throwing out of
            // the handler.
            try { e.send(SseEmitter.event().name("done").data(Json.toJson(requireRun(id)))); e.complete(); }
            catch (Exception ex) { e.completeWithError(ex); }
            return e;
        }
        // 超时 = 压测时长 + 2 分钟余量（缺省按 60 秒）
        long dur = live.get("durationS") instanceof Number dn ? dn.longValue() : 60;
        // The timeout is the run length plus two minutes. For example, a 300 s run gives 300000 +
        // 120000 = 420000 ms, and a snapshot without a numeric durationS uses 60 s, which gives
        // 180000 ms.
        SseEmitter emitter = new SseEmitter(dur * 1000L + 120_000L);
        Runnable unsub = perf.subscribe(id, snap -> {
            try {
                // Only an explicit running=false counts as finished. A snapshot without the key is
                // sent as a point event.
                boolean finished = Boolean.FALSE.equals(snap.get("running"));
                emitter.send(SseEmitter.event().name(finished ? "done" : "point").data(Json.toJson(snap)));
                // Send failures are rethrown unchecked out of the subscriber callback rather than
                // swallowed.
                if (finished) emitter.complete();
            } catch (Exception e) { throw new IllegalStateException(e); }
        });
        // 压测在 subscribe 前已收尾（竞态）：回最终版收尾，避免空订阅直到超时
        if (unsub == null) {
            // A null unsubscribe handle means the engine no longer takes subscribers for this run.
            // The final database row is sent at once so the client does not wait for the timeout.
            try { emitter.send(SseEmitter.event().name("done").data(Json.toJson(requireRun(id)))); emitter.complete(); } catch (Exception ex) { emitter.completeWithError(ex); }
            return emitter;
        }
        // 心跳定时器在 onCompletion/onTimeout/onError 时取消，并同时退订
        ScheduledFuture<?> hb = HEARTBEAT.scheduleAtFixedRate(() -> {
            // A comment line is sent every 15 s, after a first delay of 15 s. If it fails, the
            // emitter is completed, and that runs the cleanup which cancels this task.
            try { emitter.send(SseEmitter.event().comment("hb")); } catch (Exception e) { emitter.complete(); }
        }, 15, 15, TimeUnit.SECONDS);
        // The same cleanup serves completion, timeout and error, so the engine subscription and
        // the heartbeat always end together.
        Runnable cleanup = () -> { unsub.run(); hb.cancel(false); };
        emitter.onCompletion(cleanup);
        emitter.onTimeout(cleanup);
        emitter.onError(t -> cleanup.run());
        return emitter;
    }

    /** 某项目历史压测报告列表。 */
    @GetMapping("/api/projects/{projectId}/perf-runs")
    public List<Map<String, Object>> listRuns(@PathVariable String projectId) {
        access.requireRead(projectId);
        // 包含 scene_id，便于前端把运行记录归到对应场景
        List<Map<String, Object>> rows = db.query("SELECT id,scene_id,scene_name,config,status,summary,error,created_at,finished_at FROM perf_run WHERE project_id=? ORDER BY created_at DESC, id DESC LIMIT 200", projectId);
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> r : rows) {
            Map<String, Object> m = new LinkedHashMap<>(r);
            // Each row also gets parsed config and summary maps, in the same shape requireRun
            // gives, so list and detail views can share code.
            m.put("configMap", Json.map(Json.str(r, "config")));
            m.put("summaryMap", Json.map(Json.str(r, "summary")));
            out.add(m);
        }
        return out;
    }

    @DeleteMapping("/api/perf-runs/{id}")
    public Map<String, Object> deleteRun(@PathVariable String id) {
        Map<String, Object> run = requireRun(id);
        access.requireWrite(Json.str(run, "project_id"));
        // The engine is told to stop before the row is removed, so a running test does not keep
        // going after its record is gone.
        perf.cancel(id);   // 若仍在运行，先停掉引擎（避免孤儿压测）
        db.update("DELETE FROM perf_run WHERE id=?", id);
        return Map.of("deleted", id);
    }

    /** 取压测记录所属 project_id，读写授权按项目角色判定。 */
    private String runProject(String runId) {
        // Only project_id is selected, which avoids decoding the large JSON columns that
        // requireRun parses.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM perf_run WHERE id=?", runId);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "压测记录不存在: " + runId);
        return Json.str(row, "project_id");
    }

    // ===== 辅助 =====

    /**
     * 场景表单 DTO：只收页面上「显式传入」的字段，未出现在 body 的键用 existing 现值兜底（部分更新，
     * 不误伤没露出控件的兄弟字段）。新建场景无 existing 时全量默认。
     */
    static final class SceneForm {
        /**
         * These fields hold already normalized values that are bound straight into the INSERT and
         * UPDATE statements.
         */
        int vus, durationS, rampUpS, pacingMs;
        String mode, rampShape, datasetId, datasetMode, successRule, thresholds, autoStop, schedule;
        int targetRps, holdS;
        boolean monitor;

        /**
         * Each field is taken from the body key if present, then from the stored column, then from
         * the fixed default. For example, an update body with only {"vus": 50} keeps every other
         * stored setting.
         */
        static SceneForm of(Map<String, Object> b, Map<String, Object> e) {
            SceneForm f = new SceneForm();
            // A key that is present but null or not a number falls back as well, so "vus": "abc"
            // keeps the stored value, or 10 for a new scene.
            f.vus = pickInt(b, "vus", e == null ? 10 : intOr(e.get("vus"), 10));
            f.durationS = pickInt(b, "durationS", e == null ? 30 : intOr(e.get("duration_s"), 30));
            f.rampUpS = pickInt(b, "rampUpS", e == null ? 0 : intOr(e.get("ramp_up_s"), 0));
            f.pacingMs = pickInt(b, "pacingMs", e == null ? 0 : intOr(e.get("pacing_ms"), 0));
            // mode：非 "rps" 一律 closed（向下兼容）
            String mode = pickStr(b, "mode", e == null ? "" : Json.str(e, "mode"));
            // Mode is matched without regard to case and after trimming, so " RPS " is stored as
            // "rps" and any other text becomes closed.
            f.mode = "rps".equalsIgnoreCase(mode.trim()) ? "rps" : "closed";
            f.targetRps = pickInt(b, "targetRps", e == null ? 0 : intOr(e.get("target_rps"), 0));
            String shape = pickStr(b, "rampShape", e == null ? "" : Json.str(e, "ramp_shape"));
            f.rampShape = "step".equalsIgnoreCase(shape.trim()) ? "step" : "linear";
            f.holdS = pickInt(b, "holdS", e == null ? 0 : intOr(e.get("hold_s"), 0));
            f.datasetId = pickStr(b, "datasetId", e == null ? "" : Json.str(e, "dataset_id")).trim();
            String dm = pickStr(b, "datasetMode", e == null ? "" : Json.str(e, "dataset_mode"));
            // Dataset mode is matched exactly after trimming, so "Random" is not recognized and
            // becomes iterate.
            f.datasetMode = switch (dm.trim()) { case "random" -> "random"; case "block" -> "block"; default -> "iterate"; };
            f.successRule = pickStr(b, "successRule", e == null ? "" : Json.str(e, "success_rule")).trim();
            f.thresholds = pickStr(b, "thresholds", e == null ? "" : Json.str(e, "thresholds")).trim();
            f.autoStop = pickStr(b, "autoStop", e == null ? "" : Json.str(e, "auto_stop")).trim();
            // monitor：显式传入才改，否则沿用现值
            Object mon = b.get("monitor");
            // Only Boolean true, "true" or "1" turn monitoring on; any other value sent, such as
            // 0, "yes" or false, turns it off.
            f.monitor = mon != null ? (Boolean.TRUE.equals(mon) || "true".equals(String.valueOf(mon)) || "1".equals(String.valueOf(mon)))
                    : (e != null && intOr(e.get("monitor"), 0) != 0);
            f.schedule = pickStr(b, "schedule", e == null ? "" : Json.str(e, "schedule")).trim();
            return f;
        }

        /** 配置校验：按模式分枝 + datasetMode/successRule 解析。 */
        void validate(int maxVus) {
            // Each mode checks only its own load setting: targetRps in rps mode and vus in closed
            // mode, so vus is not range-checked for rps scenes.
            if ("rps".equals(mode)) {
                if (targetRps < 1 || targetRps > 100000)
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "开环模式目标 RPS 需在 1~100000 之间");
            } else {
                if (vus < 1 || vus > maxVus)
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "并发数需在 1~" + maxVus + " 之间");
            }
            if (durationS < 5 || durationS > 14400)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "压测时长需在 5~14400 秒之间");
            // Ramp-up must end before the run does, so a 30 s run allows at most 29 s of ramp-up.
            if (rampUpS < 0 || rampUpS >= durationS)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "ramp-up 需在 0~(时长-1) 秒之间（时长 " + durationS + "s）");
            if (pacingMs < 0 || pacingMs > 60000)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "思考时间需在 0~60000 ms 之间");
            // The hold time may equal the full run length but not exceed it.
            if (holdS < 0 || holdS > durationS)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "阶梯档时长需在 0~时长 秒之间");
            // successRule / thresholds / autoStop 非空则先解析校验，非法即 400 挡住
            try { SuccessChecks.parse(successRule); }
            catch (IllegalArgumentException ex) {
                // A parse failure becomes a 400 that carries the parser's own message, so the
                // client sees why the rule was rejected.
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "业务码判定规则非法: " + ex.getMessage());
            }
            jsonOr400(thresholds, "SLA 阈值 thresholds");
            jsonOr400(autoStop, "止损 autoStop");
            if (!datasetId.isEmpty() && !("iterate".equals(datasetMode) || "random".equals(datasetMode) || "block".equals(datasetMode)))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "数据集策略仅支持 iterate/random/block");
        }

        private static void jsonOr400(String json, String label) {
            // Null or blank means the setting is not used, so it is not parsed.
            if (json == null || json.isBlank()) return;
            try { Json.map(json); }   // 必须是合法 JSON 对象
            catch (Exception e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, label + " 不是合法的 JSON 对象"); }
        }

        private static int pickInt(Map<String, Object> b, String key, int fallback) {
            // The key is checked with containsKey, so an explicit null still falls back through
            // intOr rather than being treated as missing.
            return b.containsKey(key) ? intOr(b.get(key), fallback) : fallback;
        }

        private static String pickStr(Map<String, Object> b, String key, String fallback) {
            Object v = b.get(key);
            // A null value counts as missing. Other values that are not strings are turned into
            // text, so 5 becomes "5".
            if (v == null) return fallback == null ? "" : fallback;
            return v instanceof String s ? s : String.valueOf(v);
        }
    }

    /** 配置列可能为 NULL 或非数字，用它兜底（不依赖 DB DEFAULT）。 */
    private static int intOr(Object v, int d) {
        // A Number is truncated by intValue, so 12.9 gives 12. Text is trimmed and parsed, so " 15
        // " gives 15, while "1.5" or "abc" give the default.
        if (v == null) return d;
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(v).trim()); } catch (NumberFormatException e) { return d; }
    }

    private Map<String, Object> requireScene(String id) {
        // Returns the raw row with no JSON decoding, and gives 404 when the id is unknown.
        Map<String, Object> s = db.queryOne("SELECT * FROM perf_scene WHERE id=?", id);
        if (s == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "压测场景不存在: " + id);
        return s;
    }

    /** 取一次压测记录，反序列化 config/summary/series/samples/resource/diagnosis JSON 便于前端直接用。 */
    private Map<String, Object> requireRun(String id) {
        Map<String, Object> r = db.queryOne("SELECT * FROM perf_run WHERE id=?", id);
        if (r == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "压测记录不存在: " + id);
        // The raw row is copied so the decoded entries can be added next to the original JSON text
        // columns.
        Map<String, Object> m = new LinkedHashMap<>(r);
        m.put("configMap", Json.map(Json.str(r, "config")));
        m.put("summaryMap", Json.map(Json.str(r, "summary")));
        m.put("series", Json.list(Json.str(r, "series")));
        m.put("samples", Json.list(Json.str(r, "samples")));
        m.put("resource", Json.list(Json.str(r, "resource")));
        // diagnosis 为空时给空 Map
        String diag = Json.str(r, "diagnosis");
        // A blank diagnosis becomes an empty map instead of being parsed, so clients always get a
        // map.
        m.put("diagnosisMap", diag.isBlank() ? Map.of() : Json.map(diag));
        return m;
    }
}
