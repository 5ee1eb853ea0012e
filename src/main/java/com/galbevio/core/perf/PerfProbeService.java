/*
 * Runs capacity probes that search for the highest load a scene still meets its goal at. start
 * validates a spec, inserts a perf_probe row under launchLock, and hands a ProbeState to a pool
 * thread. That thread runs one PerfEngine child run per stage: it doubles the load until a stage
 * fails, then bisects between the last passing and the lowest failing load. It ends by writing a
 * verdict with knee and safe = floor(0.8 × knee). In-flight state lives in the probes and
 * listeners maps until finish removes it, and cancel only flips a flag and stops the live child
 * run, leaving the coordinator to reach the terminal state.
 */
package com.galbevio.core.perf;

import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * <strong>容量探测协调器</strong>：自动找拐点。每个阶段委托给 {@link PerfEngine#start} 跑一次标准性能压测，
 * 协调器只负责「依据每档判定，未见失败时翻倍爬坡、见失败后二分收口」找拐点，并给出 {@code safe=floor(0.8×拐点)}。
 * 单次探测阶段 ≤{@value #MAX_STAGES} 档，挂钟 ≤{@value #MAX_PROBE_MINUTES} 分钟。
 *
 * <p>稳定门：单档 {@code durationS} 内 perf_run 自判 {@code verdict=pass} 即该载荷达标。
 *
 * <p>取消：翻旗标并取消当前阶段子 run（{@link PerfEngine#cancel}）。重启：遗留 running → interrupted（{@link #reclaimOrphans}）。
 */
@Service
public class PerfProbeService {

    private static final Logger log = LoggerFactory.getLogger(PerfProbeService.class);

    /** 稳定窗口下限（秒）。 */
    public static final int MIN_WINDOW_S = 5;
    /** 稳定窗口上限（秒）。 */
    public static final int MAX_WINDOW_S = 300;
    /** 单次探测最大档数。 */
    public static final int MAX_STAGES = 20;
    /** 单次探测的挂钟上限（分钟）。 */
    public static final int MAX_PROBE_MINUTES = 300;

    private final Db db;
    /**
     * Runs each stage's child run; its liveView returning null is what the stage poll takes as
     * "child run has ended".
     */
    private final PerfEngine engine;
    /**
     * Each probe gets one cancellable task entry, and finish closes it as done, cancelled or
     * failed.
     */
    private final TaskRegistry tasks;

    /** 并行容量探测上限（配置项 {@code pylon.perf.max-active-probes}，默认 1）。 */
    @Value("${pylon.perf.max-active-probes:1}")
    private int maxActiveProbes;

    /** 飞行中探测 id → 状态（终态落库后移除，查询回落到 DB）。 */
    private final Map<String, ProbeState> probes = new ConcurrentHashMap<>();
    /** probeId → 实时流订阅者。 */
    private final Map<String, CopyOnWriteArrayList<Consumer<Map<String, Object>>>> listeners = new ConcurrentHashMap<>();

    /**
     * A cached pool gives each running coordinator its own thread. Daemon threads do not keep the
     * JVM alive, and shutdownAll interrupts them with shutdownNow.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pylon-perf-probe");
        t.setDaemon(true);
        return t;
    });

    /** 并发上限计数与登记的互斥锁。 */
    private final Object launchLock = new Object();

    public PerfProbeService(Db db, PerfEngine engine, TaskRegistry tasks) {
        this.db = db;
        this.engine = engine;
        this.tasks = tasks;
    }

    /** 重启自愈：飞行中清单随服务器消失，遗留 running 容量探测标记为 interrupted。 */
    @PostConstruct
    public void reclaimOrphans() {
        // After a restart the probes map is empty, so no coordinator can drive a row still marked
        // running; such rows are closed as interrupted. A failure here is only logged, so bean
        // startup still succeeds.
        try {
            int n = db.update("UPDATE perf_probe SET status='interrupted', finished_at=? WHERE status='running' AND finished_at IS NULL",
                    Db.now());
            if (n > 0) log.info("启动收尾：{} 条遗留 running 容量探测标记为 interrupted", n);
        } catch (Exception e) {
            log.warn("启动收尾遗留容量探测失败: {}", e.toString());
        }
    }

    /** 关闭回收：未结束的探测标记为 interrupted，并停止线程池。 */
    @PreDestroy
    public void shutdownAll() {
        // Iterating a ConcurrentHashMap while finish removes entries is allowed. Setting cancelled
        // first makes the coordinator loop and the stage poll stop at their next check.
        for (ProbeState st : probes.values()) {
            if (!st.finished) {
                st.cancelled = true;
                st.finish("interrupted", null);
            }
        }
        // Interrupting pool threads breaks the 1 s sleep in runStage, which then stops polling.
        pool.shutdownNow();
    }

    // ---------------- 创建 ----------------

    /** 容量探测规约。各档载荷由探测自动扫，不由调用者指定。 */
    public static final class ProbeSpec {
        /**
         * Stored on the probe row and passed to every child run as given; it is not validated
         * here.
         */
        public String projectId = "";
        /** 绑定场景 id（复用场景的被测 API/流程、数据集、成功规则与 thresholds）。 */
        public String sceneId = "";
        public String name = "";
        /** 载荷档类型：closed=VU 数，rps=目标 QPS。 */
        public String mode = "closed";
        /** 起始载荷（首档）。 */
        public int start = 10;
        /** 搜索上限载荷（0 → rps 为 100000、closed 为引擎 maxVus）。 */
        public int max = 0;
        /** 稳定窗口（秒，= 单档 durationS）。 */
        public int windowS = 30;
        /** 达标目标 JSON（{@code {"qps":500,"p95Ms":300,"errorRate":0.01}}）。空 → 用场景 thresholds；皆空拒建。 */
        public String goal = "{}";
        /** 是否开启监控（透传给各档子 run）。 */
        public boolean monitor = false;
        /** 目标约束（{@link #start} 内解析，供各档子 run 判定）。 */
        Map<String, Object> parsedGoal = Map.of();
    }

    /**
     * 创建并启动一次容量探测。协调器异步跑，立即返回 probeId；进度见 {@link #liveView(String)}、
     * 实时流见 {@link #subscribe}。
     */
    public String start(ProbeSpec spec) {
        // Any mode other than "rps" (case ignored), including null, becomes closed.
        boolean rpsMode = "rps".equalsIgnoreCase(spec.mode);
        spec.mode = rpsMode ? "rps" : "closed";
        if (spec.name == null || spec.name.isBlank())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "探测名称不能为空");
        // Both bounds are inclusive, and the window becomes every stage's durationS, so a stage
        // lasts 5 to 300 s.
        if (spec.windowS < MIN_WINDOW_S || spec.windowS > MAX_WINDOW_S)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "稳定窗口需在 " + MIN_WINDOW_S + "~" + MAX_WINDOW_S + " 秒之间");
        if (spec.start < 1)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "起始负载需 ≥1");
        // max 0 means "no explicit cap", so only a positive max is compared; for example, start 50
        // with max 40 is rejected.
        if (spec.max > 0 && spec.max < spec.start)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "探测上限不能小于起始负载");
        if (spec.sceneId == null || spec.sceneId.isBlank())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "容量探测必须绑定场景（sceneId）：探测目标与判定规则来自场景定义，先用 create_perf_scene 创建");
        // A blank or "{}" goal counts as absent, so the scene's thresholds are used instead.
        String goalJson = spec.goal == null || spec.goal.isBlank() || "{}".equals(spec.goal.trim())
                ? "" : spec.goal.trim();
        Map<String, Object> sceneRow = null;
        if (spec.sceneId != null && !spec.sceneId.isBlank()) {
            sceneRow = db.queryOne("SELECT * FROM perf_scene WHERE id=?", spec.sceneId.trim());
            if (sceneRow == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "场景不存在: " + spec.sceneId);
            // The scene's thresholds column is the fallback goal when the request gives none.
            if (goalJson.isEmpty()) goalJson = Json.str(sceneRow, "thresholds");
        }
        // A goal with none of p95Ms, qps or errorRate parses to an empty map and is rejected
        // below, e.g. {"p99Ms":100}.
        Map<String, Object> goal = parseGoalOr400(goalJson);
        if (goal.isEmpty())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "探测必须给出目标约束（goal 或场景 thresholds）：如 {\"p95Ms\":200,\"errorRate\":0.01}");
        spec.parsedGoal = goal;

        // The probe id is the first 8 characters of a random UUID.
        String probeId = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        // Persisted as the config column; list and detail parse it back as configMap.
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("mode", spec.mode);
        config.put("start", spec.start);
        config.put("max", spec.max);
        config.put("windowS", spec.windowS);
        if (spec.sceneId != null && !spec.sceneId.isBlank()) config.put("sceneId", spec.sceneId.trim());
        if (spec.monitor) config.put("monitor", true);
        // 原子计数+INSERT（同一 synchronized 内）：防止并发提交同时越过上限。
        ProbeState st;
        // Counting and inserting under one lock means two concurrent requests cannot both see a
        // free slot. With the default limit 1 and one unfinished probe, a second start gets 400.
        synchronized (launchLock) {
            int active = 0;
            for (ProbeState s : probes.values()) if (!s.finished) active++;
            if (active >= maxActiveProbes)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "已达并行容量探测上限 " + maxActiveProbes
                                + "（可配 pylon.perf.max-active-probes），请先停止进行中的探测");
            db.update("INSERT INTO perf_probe(id,project_id,scene_id,name,goal,status,config,verdict,created_at) VALUES(?,?,?,?,?,?,?,?,?)",
                    probeId, spec.projectId, spec.sceneId == null ? "" : spec.sceneId,
                    spec.name.trim(), Json.toJson(goal),
                    "running", Json.toJson(config), "", now);
            // The state, and with it the 300-minute deadline, is created only after the row insert
            // succeeds.
            st = new ProbeState(probeId, spec);
            probes.put(probeId, st);
        }
        // The task's cancel hook routes to cancel(probeId). task is assigned after the state is
        // registered, so finish must tolerate a null task.
        st.task = tasks.startCancellable("容量探测", spec.name.trim(),
                (rpsMode ? "rps " : "VU ") + spec.start + " 起步",
                () -> cancel(probeId));
        // Any exception escaping the coordinator ends the probe as failed with the root cause
        // message. finish ignores the call if the probe has already finished.
        pool.submit(() -> {
            try {
                st.coordinator();
            } catch (Exception e) {
                log.error("容量探测协调异常 probe={}: {}", probeId, e.toString());
                st.finish("failed", rootMessage(e));
            }
        });
        // Returns before any stage runs; progress is only visible through liveView, subscribe or
        // detail.
        return probeId;
    }

    /** 解析 goal JSON；非法 → 400；不含 p95Ms/qps/errorRate → 空。 */
    private static Map<String, Object> parseGoalOr400(String json) {
        // A blank input yields an empty map, which start turns into a 400.
        if (json == null || json.isBlank()) return Map.of();
        try {
            Map<String, Object> m = Json.map(json);
            // Other keys are kept in the map once at least one recognised key is present.
            if (m.containsKey("p95Ms") || m.containsKey("qps") || m.containsKey("errorRate")) return m;
            return Map.of();
        } catch (Exception e) {
            // Malformed JSON becomes a 400 carrying the parser's message.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "目标约束不是合法 JSON 对象: " + e.getMessage());
        }
    }

    // ---------------- 取消 / 查询 / 订阅 ----------------

    /** 取消：翻旗标 + 取消当前阶段子 run；协调器随之收敛终态。 */
    public void cancel(String probeId) {
        // Unknown or already finished probes are ignored, so repeated cancels are harmless.
        ProbeState st = probes.get(probeId);
        if (st == null || st.finished) return;
        st.cancelled = true;
        // currentRunId is read once into a local because the coordinator clears it concurrently.
        // Engine errors are swallowed, and the coordinator still sees the flag within about one
        // poll second.
        String rid = st.currentRunId;
        if (rid != null) try { engine.cancel(rid); } catch (Exception ignored) {}
    }

    /** 飞行中探测的实时视图，无则 null。 */
    public Map<String, Object> liveView(String probeId) {
        // Covers in-flight probes only; once finish removes the state this returns null and
        // callers must use detail.
        ProbeState st = probes.get(probeId);
        return st == null ? null : st.snapshot();
    }

    /** 订阅飞行中探测的实时帧，返回取消订阅回调；已结束或不存在返回 null。 */
    public Runnable subscribe(String probeId, Consumer<Map<String, Object>> listener) {
        ProbeState st = probes.get(probeId);
        // A finished probe's listener list has already been removed and its done frame sent, so
        // late subscribers are refused.
        if (st == null || st.finished) return null;
        // The list is created lazily per probe; finish removes the whole list after sending
        // "done".
        CopyOnWriteArrayList<Consumer<Map<String, Object>>> list =
                listeners.computeIfAbsent(probeId, k -> new CopyOnWriteArrayList<>());
        list.add(listener);
        // The returned closure removes the listener from the captured list.
        return () -> list.remove(listener);
    }

    /** 容量探测列表（projectId 空 → 全量，最多 100 条），附解析后的 goal/config/verdict。 */
    public List<Map<String, Object>> list(String projectId) {
        // Newest first, with id breaking ties on equal created_at, and at most 100 rows.
        List<Map<String, Object>> rows = (projectId == null || projectId.isBlank())
                ? db.query("SELECT * FROM perf_probe ORDER BY created_at DESC, id DESC LIMIT 100")
                : db.query("SELECT * FROM perf_probe WHERE project_id=? ORDER BY created_at DESC, id DESC LIMIT 100", projectId);
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> r : rows) {
            Map<String, Object> m = new LinkedHashMap<>(r);
            // The stored JSON columns are parsed into goalMap, configMap and verdictMap next to
            // the raw strings.
            m.put("goalMap", Json.map(Json.str(r, "goal")));
            m.put("configMap", Json.map(Json.str(r, "config")));
            m.put("verdictMap", Json.map(Json.str(r, "verdict")));
            out.add(m);
        }
        return out;
    }

    /** 容量探测详情 = 探测行（verdict 即容量报告）+ 各阶段行；不存在返回 null。 */
    public Map<String, Object> detail(String probeId) {
        // Reads from the database, so it also works for running probes, whose stages appear as
        // persistStage writes them.
        Map<String, Object> row = db.queryOne("SELECT * FROM perf_probe WHERE id=?", probeId);
        if (row == null) return null;
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("goalMap", Json.map(Json.str(row, "goal")));
        out.put("configMap", Json.map(Json.str(row, "config")));
        out.put("verdictMap", Json.map(Json.str(row, "verdict")));
        List<Map<String, Object>> stages = db.query(
                "SELECT * FROM perf_probe_stage WHERE probe_id=? ORDER BY stage_no", probeId);
        List<Map<String, Object>> sg = new ArrayList<>(stages.size());
        for (Map<String, Object> s : stages) {
            Map<String, Object> m = new LinkedHashMap<>(s);
            m.put("setpointMap", Json.map(Json.str(s, "setpoint")));
            m.put("summaryMap", Json.map(Json.str(s, "summary")));
            sg.add(m);
        }
        out.put("stages", sg);
        return out;
    }

    // ---------------- 协调器状态机 ----------------

    private final class ProbeState {
        final String probeId;
        final ProbeSpec spec;
        final boolean rps;
        final long deadlineMs;
        /**
         * Written by cancel, shutdownAll and finish on other threads and read by the coordinator
         * loop, hence volatile.
         */
        volatile boolean cancelled = false;
        volatile boolean finished = false;
        /**
         * Non-null only while a child run is live, so cancel can stop it.
         */
        volatile String currentRunId;
        volatile TaskRegistry.Task task;
        /**
         * Copy-on-write lets snapshot copy the list while the coordinator appends.
         */
        final List<Map<String, Object>> stageRows = new CopyOnWriteArrayList<>();
        int stageNo = 0;

        ProbeState(String probeId, ProbeSpec spec) {
            this.probeId = probeId;
            this.spec = spec;
            this.rps = "rps".equals(spec.mode);
            // 300 minutes is 18,000,000 ms from creation. The long literal keeps the
            // multiplication from overflowing int.
            this.deadlineMs = System.currentTimeMillis() + MAX_PROBE_MINUTES * 60_000L;
        }

        /** 协调主循环：未见失败时翻倍爬坡，见失败后在最后达标与最低失败载荷之间二分收口。 */
        void coordinator() {
            Map<String, Object> goal = spec.parsedGoal;

            // With max 0 the cap is 100000 in rps mode and engine.maxVus() in closed mode.
            int hardCap = spec.max > 0 ? spec.max : (rps ? 100_000 : engine.maxVus());
            int lastPass = 0;                  // 最后达标载荷
            Map<String, Object> lastPassSummary = null;
            int failPoint = 0;                // 最低未达标载荷（未发现=0）
            int next = spec.start;

            while (!cancelled && !finished) {
                // Without a failure, loads double until they pass the cap: 10, 20, 40 and so on,
                // ending as "capped". lastPass 0 here means the start itself exceeds a default
                // cap, so no stage ran.
                if (next > hardCap) {
                    if (lastPass == 0) {
                        finish("completed", verdictJson("all-fail", 0, null,
                                "起始负载即不达标，未做爬坡"));
                    } else {
                        finish("completed", verdictJson("capped", lastPass, lastPassSummary,
                                "探测到封顶 " + hardCap + " 仍全部达标，容量上界 ≥ 封顶（可提高 max 复探）"));
                    }
                    return;
                }
                // Checked before each stage, so at most 20 child runs start, including ones whose
                // start threw.
                if (stageNo >= MAX_STAGES) {
                    finish("completed", verdictJson(lastPass > 0 ? "tol-reached" : "all-fail", lastPass, lastPassSummary,
                            "达到单次探测阶段数上限 " + MAX_STAGES + "，按已测结论收口"));
                    return;
                }
                // The same deadline also ends the stage poll, so a long child run cannot hold the
                // probe past it.
                if (System.currentTimeMillis() > deadlineMs) {
                    finish("timeout", verdictJson(lastPass > 0 ? "tol-reached" : "all-fail", lastPass, lastPassSummary,
                            "探测挂钟超 " + MAX_PROBE_MINUTES + " 分钟，按已测结论收口"));
                    return;
                }

                // runStage returns null when the probe was cancelled, engine.start threw, or the
                // child run ended failed or interrupted.
                ProbeRun pr = runStage(next);
                if (pr == null) {
                    // 被取消 / 阶段子 run 启动失败或异常
                    if (cancelled) finish("cancelled", "");
                    else finish("failed", "阶段子 run 异常，无法继续收口（详见阶段表）");
                    return;
                }
                // Doubling applies only before the first failure; afterwards the bisection below
                // sets next.
                if (pr.pass) {
                    lastPass = next;
                    lastPassSummary = pr.summary;
                    if (failPoint == 0) next *= 2;        // 未见拐点：翻倍爬坡
                } else {
                    // Keeps the lowest failing load seen, so the search interval only narrows.
                    if (failPoint == 0) failPoint = next;
                    else failPoint = Math.min(failPoint, next);
                }

                // 已见拐点：拐点位于 lastPass 与 failPoint 之间
                if (failPoint > 0) {
                    // Worked example from start 10: 10, 20 and 40 pass and 80 fails, giving gap
                    // 40, tol 4 and next 60. 60 passes (gap 20, tol 6, next 70), and 70 fails (gap
                    // 10, next 65). 65 passes with gap 5 ≤ tol ceil(6.5) = 7, so the probe stops
                    // with knee 65.
                    int gap = failPoint - lastPass;
                    int tol = Math.max(1, (int) Math.ceil(lastPass * 0.1));
                    // lastPass 0 means the first stage failed, reported as first-fail with knee 0.
                    if (lastPass == 0 || gap <= tol) {
                        String how = (lastPass == 0) ? "first-fail" : "tol-reached";
                        String note = (lastPass == 0)
                                ? "起始负载即不达标，容量下界为 0（建议放宽 goal 复探）"
                                : "拐点收口于 " + lastPass + "（" + lastPass + "~" + failPoint + " 间距 ≤ " + tol + "）";
                        finish("completed", verdictJson(how, lastPass, lastPassSummary, note));
                        return;
                    }
                    next = lastPass + gap / 2;
                    if (next <= lastPass) next = lastPass + 1;
                }
            }
            // Reached when the loop stops on the cancelled flag without finishing; finish runs
            // once.
            if (cancelled && !finished) finish("cancelled", "");
        }

        /** 跑一档：委托 engine.start，轮询子 run 至结束。返回 ProbeRun(pass,summary)；取消或失败 → null。 */
        ProbeRun runStage(int load) {
            // Incremented before the child run starts, so a failed start still uses up one of the
            // 20 stages.
            stageNo++;
            long t0 = System.currentTimeMillis();
            PerfEngine.PerfSpec sub = new PerfEngine.PerfSpec();
            sub.projectId = spec.projectId;
            sub.sceneId = spec.sceneId;
            sub.sceneName = spec.name + " 阶段" + stageNo + "（负载" + load + "）";
            sub.mode = spec.mode;
            sub.durationS = spec.windowS;     // 单档稳定窗口 = 子 run 时长
            sub.monitor = spec.monitor;
            // In rps mode the load is the target QPS with one VU; in closed mode the load is the
            // VU count.
            if (rps) { sub.targetRps = load; sub.vus = 1; }   // rps 档：VU=1，由目标 QPS 控速
            else sub.vus = load;
            // 单档稳态测量：去掉爬坡与节拍。
            if (spec.sceneId != null && !spec.sceneId.isBlank()) {
                // The scene is re-read on every stage. If the row is gone, the child run is
                // started without the api, flow, dataset or rule fields and without the zero
                // ramp-up or pacing.
                Map<String, Object> scene = db.queryOne("SELECT * FROM perf_scene WHERE id=?", spec.sceneId.trim());
                if (scene != null) {
                    sub.apiId = Json.str(scene, "api_id");
                    sub.flowId = Json.str(scene, "flow_id");
                    sub.datasetId = Json.str(scene, "dataset_id");
                    sub.datasetMode = Json.str(scene, "dataset_mode");
                    sub.successRule = Json.str(scene, "success_rule");
                    sub.rampUpS = 0;           // 各档即时满载，判定即稳态吞吐
                    sub.pacingMs = 0;
                }
            }
            // 子 run 自判用的目标约束（JSON）
            sub.thresholds = Json.toJson(spec.parsedGoal);

            String runId;
            try {
                // On a failed start the stage is recorded and persisted as "error" with an empty
                // run id and a message cut to 200 characters, and null ends the probe.
                runId = engine.start(sub);
            } catch (Exception e) {
                currentRunId = null;
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("stageNo", stageNo); s.put("load", load); s.put("mode", spec.mode);
                s.put("verdict", "error"); s.put("error", truncate(rootMessage(e)));
                stageRows.add(s);
                persistStage(load, "", "error", s);
                push("stage", s);
                return null;
            }
            // Published so cancel can reach the live child run.
            currentRunId = runId;

            // 阻塞轮询子 run 终态（含取消）。协调器线程在线程池上，阻塞可接受。
            while (!cancelled && System.currentTimeMillis() < deadlineMs) {
                // An interrupt restores the thread's flag and stops polling; the stage is still
                // read and recorded below.
                try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                // When the deadline ends polling first, the child run may not be completed, and
                // that stage then does not count as a pass.
                if (engine.liveView(runId) == null) break;   // 子 run 已结束
            }
            // 取子 run 终态 + 汇总
            Map<String, Object> row = db.queryOne("SELECT status,summary FROM perf_run WHERE id=?", runId);
            // Cleared before recording, so cancel arriving now does not target a finished run.
            currentRunId = null;
            // 容量探测溯源：子 run 标记 parent_probe = probeId
            db.update("UPDATE perf_run SET parent_probe=? WHERE id=?", probeId, runId);
            // A missing perf_run row leaves status "", which is neither a pass nor a fail-fast
            // status.
            String status = row == null ? "" : String.valueOf(row.get("status"));
            // An empty summary becomes an empty map. A pass needs both status completed and the
            // child's own verdict "pass".
            Map<String, Object> summary = row == null || String.valueOf(row.getOrDefault("summary", "{}")).isEmpty()
                    ? Map.of() : Json.map(String.valueOf(row.get("summary")));
            boolean pass = "completed".equals(status) && "pass".equals(summary.get("verdict"));

            Map<String, Object> s = new LinkedHashMap<>();
            s.put("stageNo", stageNo);
            s.put("load", load);
            s.put("mode", spec.mode);
            s.put("runId", runId);
            s.put("runStatus", status);
            // Cancellation overrides the child's result in the recorded verdict.
            s.put("verdict", cancelled ? "cancelled" : (pass ? "pass" : "fail"));
            s.put("elapsedMs", System.currentTimeMillis() - t0);
            // 阶段摘要仅取判定核心指标（控实时帧与列表体积）
            Map<String, Object> brief = new LinkedHashMap<>();
            // Live rows keep only qps, p95Ms and errorRate; the full summary is what persistStage
            // stores.
            for (String f : List.of("qps", "p95Ms", "errorRate")) if (summary.containsKey(f)) brief.put(f, summary.get(f));
            s.put("summary", brief);
            stageRows.add(s);
            persistStage(load, runId, String.valueOf(s.get("verdict")), summary);
            push("stage", s);

            if (cancelled) return null;     // 被取消：协调器将收敛到 cancelled
            // Any other non-pass status, e.g. a child run cancelled on its own, returns pass=false
            // and is treated as a failing load.
            if (status.equals("failed") || status.equals("interrupted"))
                return null;   // 子 run 失败/中断：fail-fast，无法得出该档判定
            return new ProbeRun(pass, summary);
        }

        /** 单档结果：是否达标 + 子 run 汇总。 */
        final class ProbeRun {
            final boolean pass;
            final Map<String, Object> summary;
            ProbeRun(boolean pass, Map<String, Object> summary) { this.pass = pass; this.summary = summary; }
        }

        /**
         * Stores the setpoint as {load, mode}, tagged with the current stageNo and a 12-character
         * random id.
         */
        void persistStage(int load, String runId, String verdict, Map<String, Object> summary) {
            Map<String, Object> setpoint = new LinkedHashMap<>();
            setpoint.put("load", load);
            setpoint.put("mode", spec.mode);
            db.update("INSERT INTO perf_probe_stage(id,probe_id,run_id,stage_no,setpoint,verdict,summary,created_at) VALUES(?,?,?,?,?,?,?,?)",
                    UUID.randomUUID().toString().substring(0, 12), probeId, runId, stageNo,
                    Json.toJson(setpoint), verdict, Json.toJson(summary), Db.now());
        }

        /**
         * safe is 80% of the knee, rounded down: knee 65 gives 52, and knee 0 gives 0. kneeMetrics
         * copies up to five fields from the last passing stage's full summary.
         */
        String verdictJson(String how, int knee, Map<String, Object> kneeSummary, String note) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("how", how);                         // first-fail / all-fail / capped / tol-reached
            v.put("loadMetric", rps ? "rps" : "vus");
            v.put("knee", knee);                       // 拐点估计（最后达标载荷）
            v.put("safe", knee > 0 ? (int) Math.floor(knee * 0.8) : 0);
            v.put("note", note);
            if (kneeSummary != null) {
                Map<String, Object> k = new LinkedHashMap<>();
                for (String f : List.of("qps", "avgMs", "p95Ms", "p99Ms", "errorRate"))
                    if (kneeSummary.containsKey(f)) k.put(f, kneeSummary.get(f));
                v.put("kneeMetrics", k);
            }
            return Json.toJson(v);
        }

        /**
         * Does nothing without subscribers. Each frame carries a fresh snapshot, and a throwing
         * listener is skipped so it cannot stop the others or the coordinator.
         */
        void push(String event, Map<String, Object> data) {
            CopyOnWriteArrayList<Consumer<Map<String, Object>>> list = listeners.get(probeId);
            if (list == null || list.isEmpty()) return;
            Map<String, Object> frame = new LinkedHashMap<>();
            frame.put("event", event);
            frame.put("probe", snapshot());
            for (Consumer<Map<String, Object>> l : list) {
                try { l.accept(frame); } catch (Exception ignored) {}
            }
        }

        /**
         * Synchronized with a finished check, so the first caller wins when the coordinator,
         * shutdownAll or the pool's error handler race.
         */
        synchronized void finish(String finalStatus, String verdict) {
            if (finished) return;
            finished = true;

            // The final frame is built from the in-memory stages before the state is removed.
            Map<String, Object> last = new LinkedHashMap<>();
            last.put("probeId", probeId);
            last.put("status", finalStatus);
            last.put("running", false);
            last.put("verdict", verdict);
            last.put("stages", new ArrayList<>(stageRows));

            try {
                // A database failure is only logged; listeners, the probes map and the task are
                // still cleaned up.
                db.update("UPDATE perf_probe SET status=?, verdict=?, finished_at=? WHERE id=?",
                        finalStatus, verdict == null ? "" : verdict, Db.now(), probeId);
            } catch (Exception e) {
                log.error("容量探测落库失败 probe={}: {}", probeId, e.toString());
            }

            // Removing the list first means any later push finds no subscribers.
            CopyOnWriteArrayList<Consumer<Map<String, Object>>> subs = listeners.remove(probeId);
            if (subs != null) {
                Map<String, Object> frame = Map.of("event", "done", "probe", last);
                for (Consumer<Map<String, Object>> l : subs) {
                    try { l.accept(frame); } catch (Exception ignored) {}
                }
            }
            // Removal makes liveView return null and frees the slot counted by start.
            probes.remove(probeId);
            if (task != null) {
                String msg = "阶段 " + stageNo;
                // timeout, failed and interrupted all close the task as failed; completed appends
                // the verdict note.
                switch (finalStatus) {
                    case "completed" -> tasks.done(task, msg + " · " + Json.map(verdict == null || verdict.isEmpty() ? "{}" : verdict).getOrDefault("note", ""));
                    case "cancelled" -> tasks.cancelled(task, msg);
                    default -> tasks.fail(task, msg);
                }
            }
        }

        /**
         * Status here is a live label (running, cancelling or finalized), not one of the database
         * status values.
         */
        Map<String, Object> snapshot() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", probeId);
            m.put("project_id", spec.projectId);
            m.put("name", spec.name);
            m.put("mode", spec.mode);
            m.put("start", spec.start);
            m.put("max", spec.max);
            m.put("windowS", spec.windowS);
            m.put("goal", spec.parsedGoal);
            m.put("status", finished ? "finalized" : (cancelled ? "cancelling" : "running"));
            m.put("running", !finished);
            m.put("stageNo", stageNo);
            m.put("maxStages", MAX_STAGES);
            m.put("currentRunId", currentRunId);
            m.put("stages", new ArrayList<>(stageRows));
            return m;
        }
    }

    /**
     * Null becomes "", and longer messages are cut to their first 200 characters.
     */
    private static String truncate(String s) { return s == null ? "" : (s.length() <= 200 ? s : s.substring(0, 200)); }

    /**
     * Follows the cause chain to its deepest throwable, stopping on a self-referencing cause. It
     * falls back to toString when that throwable has no message.
     */
    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }
}
