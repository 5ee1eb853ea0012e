/*
 * Runs load tests against one API definition or a multi-step flow, in two modes. In closed mode a
 * fixed number of virtual-thread loops send requests back to back, with optional think time. In
 * open mode one dispatcher submits requests at a target rate and does not wait for replies. start
 * validates the spec, builds the environment-variable pool, and then, under launchLock, either
 * inserts a running perf_run row and launches a RunState or inserts a queued row and parks the run
 * in a FIFO queue. Every result goes into a global per-millisecond histogram and a per-window
 * SecBucket; a once-a-second tick turns finished windows into series points, pushes snapshots and
 * decides when the run ends. finish writes the redacted results to perf_run, notifies subscribers
 * a last time, removes the run and promotes queued runs through drainQueue.
 */
package com.galbevio.core.perf;

import com.galbevio.collab.SecretRedactor;
import com.galbevio.core.exec.ExecService;
import com.galbevio.core.exec.StepOrchestration;
import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.http.PylonCookieJar;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Extracts;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.SuccessChecks;
import com.galbevio.store.Db;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.BindException;
import java.net.NoRouteToHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import okhttp3.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 壓測引擎：閉環虛擬使用者（VU）壓測 + 開環固定 RPS 壓測。
 * <p>結果持久化到 perf_run；執行中的壓測數達上限時排隊，有空位時按 FIFO 啟動。
 * <p>延遲分位由有界直方圖算得（不存每次延遲）；時間窗桶內分位用蓄水池抽樣近似。
 */
@Service
public class PerfEngine {

    private static final Logger log = LoggerFactory.getLogger(PerfEngine.class);

    /**
     * Lower bound for the closed-mode VU count checked in resolve; the upper bound used there is
     * the configured maxVus, not DEFAULT_MAX_VUS.
     */
    public static final int MIN_VUS = 1;
    public static final int DEFAULT_MAX_VUS = 1000;
    /**
     * resolve rejects durations outside 5..14400 seconds, and RunState also derives its window
     * width from the duration, so only runs over two hours get 10-second windows.
     */
    public static final int MIN_DURATION_S = 5;
    public static final int MAX_DURATION_S = 14400; // 4 小時
    /**
     * Default for maxActiveRuns; starts beyond it wait in the queue, which holds at most QUEUE_MAX
     * entries before start refuses with 400.
     */
    public static final int DEFAULT_MAX_ACTIVE_RUNS = 3;
    // 開環模式單次目標 RPS 上限。
    public static final int MAX_TARGET_RPS = 100000;
    // 壓測模式：closed=閉環 VU；rps=開環固定 RPS。
    public static final String MODE_CLOSED = "closed";
    /**
     * resolve matches the mode ignoring case and rewrites it to one of these two constants; any
     * value other than rps becomes closed.
     */
    public static final String MODE_RPS = "rps";
    // 爬坡形狀：linear=線性漸入；step=階梯。
    public static final String RAMP_LINEAR = "linear";
    /**
     * resolve normalizes the shape the same way: anything other than step (any case) becomes
     * linear, and the shape only matters when rampUpS is above zero.
     */
    public static final String RAMP_STEP = "step";
    // 取消後超過此時長仍未結束則強制定案（防止不響應中斷的請求卡住收尾）。
    public static final long CANCEL_GRACE_MS = 2000;

    // 單場景併發 VU 上限：可由 pylon.perf.max-vus 覆蓋，預設 1000。
    @Value("${pylon.perf.max-vus:" + DEFAULT_MAX_VUS + "}")
    private int maxVus;

    /**
     * Returns the configured limit that resolve checks, which may differ from DEFAULT_MAX_VUS when
     * the property is set.
     */
    public int maxVus() { return maxVus; }

    // 直方圖延遲上限（毫秒），超出者計入最後一格。
    private static final int HIST_MAX_MS = 60000;
    // 每個時間窗桶的蓄水池抽樣容量（用於窗內 p50/p95）。
    private static final int BUCKET_RESERVE = 5000;
    // 思考時間（pacingMs）上限。
    public static final int MAX_PACING_MS = 60000;
    // HTTP 請求超時預設值（秒）。
    public static final int DEFAULT_TIMEOUT_SEC = 10;

    /**
     * Collaborators are supplied once through the constructor and shared by every run; RunState,
     * as an inner class, reaches them directly.
     */
    private final Db db;
    private final HttpEngine http;
    private final ExecService execService;
    private final TaskRegistry tasks;
    // 同時執行中的壓測數上限（可由 pylon.perf.max-active-runs 覆蓋）
    @Value("${pylon.perf.max-active-runs:" + DEFAULT_MAX_ACTIVE_RUNS + "}")
    private int maxActiveRuns;

    // 單次請求超時秒數（可由 pylon.perf.timeoutSeconds 覆蓋，預設 10）。
    @Value("${pylon.perf.timeoutSeconds:" + DEFAULT_TIMEOUT_SEC + "}")
    private int timeoutSeconds;

    // 檢查併發上限與放入 runs/queue 須在此鎖內原子完成
    private final Object launchLock = new Object();

    /**
     * Holds a RunState from launch until finish removes it, so a run that has just set finished
     * can still be present; slot counting therefore checks the finished flag instead of the map
     * size.
     */
    private final Map<String, RunState> runs = new ConcurrentHashMap<>();
    // runId → 快照訂閱者
    private final Map<String, CopyOnWriteArrayList<Consumer<Map<String, Object>>>> listeners = new ConcurrentHashMap<>();
    // 失敗樣本落庫前脫敏；預設實例可被 Spring 注入的實例覆蓋。
    private SecretRedactor redactor;

    /** 訂閱某 run 的快照推送，返回取消訂閱的回呼；run 不存在或已結束則返回 null。 */
    public Runnable subscribe(String runId, Consumer<Map<String, Object>> listener) {
        // A null return tells the caller there is nothing to follow: the run is unknown here
        // (queued, never started, or already removed) or has already finished.
        RunState st = runs.get(runId);
        // A finished run is refused because finish takes the listener list out of the map when it
        // sends the final snapshot, so a later registration would never be called.
        if (st == null || st.finished) return null;
        CopyOnWriteArrayList<Consumer<Map<String, Object>>> list =
                listeners.computeIfAbsent(runId, k -> new CopyOnWriteArrayList<>());
        list.add(listener);
        // The unsubscribe callback removes from the list instance captured here, so calling it
        // after finish has dropped the map entry does no harm.
        return () -> list.remove(listener);
    }

    /** 把快照推給該 run 的訂閱者；處理時拋異常的訂閱者被移除。 */
    private void push(RunState st, Map<String, Object> snapshot) {
        // Only the list for this run is read; the snapshot is built once by the caller and shared
        // by every subscriber.
        List<Consumer<Map<String, Object>>> list = listeners.get(st.runId);
        if (list == null || list.isEmpty()) return;
        // Subscribers that throw are collected and removed after the loop, so one broken
        // subscriber neither stops the others from getting this snapshot nor gets called again.
        List<Consumer<Map<String, Object>>> failed = new ArrayList<>();
        for (Consumer<Map<String, Object>> l : list) {
            try { l.accept(snapshot); }
            catch (Exception e) { failed.add(l); }
        }
        list.removeAll(failed);
    }

    /**
     * True when any run has subscribers, not only the run being ticked; tick uses it as a cheap
     * gate before building a snapshot, and push then checks the run's own list.
     */
    private boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public PerfEngine(Db db, HttpEngine http, ExecService execService, TaskRegistry tasks) {
        this.db = db; this.http = http; this.execService = execService; this.tasks = tasks;
        // A default SecretRedactor is built here so finish can redact even when Spring supplies
        // none; setRedactor replaces it only with a non-null bean.
        this.redactor = new SecretRedactor(db, null);
    }

    /** 可選注入 SecretRedactor。 */
    @Autowired(required = false)
    public void setRedactor(SecretRedactor r) { if (r != null) this.redactor = r; }

    /** 啟動時把上次遺留的 running/queued 且未結束的記錄標為 interrupted。 */
    @PostConstruct
    public void reclaimOrphans() {
        // Rows left running or queued by an earlier process have no RunState or queue entry in
        // this new instance, so they are closed as interrupted instead of showing a status with
        // nothing behind it.
        try {
            // The finished_at IS NULL guard leaves rows that already received a final write alone;
            // a database error is only logged so startup continues.
            int n = db.update("UPDATE perf_run SET status='interrupted' WHERE status IN ('running','queued') AND finished_at IS NULL");
            if (n > 0) log.info("启动收尾：{} 条遗留 running 压测记录标记为 interrupted", n);
        } catch (Exception e) {
            log.warn("启动收尾遗留压测记录失败: {}", e.toString());
        }
    }

    /** 壓測規格：目標（場景/接口/流程）+ 負載、數據集、SLA 等參數。 */
    public static final class PerfSpec {
        // 目標
        public String projectId = ""; public String sceneId = ""; public String sceneName = "";
        /**
         * apiId is used only when flowId is blank; with a flow, resolve loads each step's API and
         * apiId plays no part in the run.
         */
        public String apiId = ""; public String flowId = ""; public String envId = "";
        public List<String> envIds = List.of(); // 非空=憑據池（多個環境變數集輪流使用），空=僅用 envId
        // 負載
        public int vus = 10; public int durationS = 30; public int rampUpS = 0; public int pacingMs = 0;
        // "closed"=閉環 VU（vus）；"rps"=開環（targetRps）
        public String mode = MODE_CLOSED; public int targetRps = 0;
        // "linear" 或 "step"（rampUpS>0 時生效）
        public String rampShape = RAMP_LINEAR; public int holdS = 0;
        // 數據集
        public String datasetId = ""; public String datasetMode = "iterate";
        // JSON 文本：successRule=判定規則；thresholds=SLA 閾值（p95Ms/errorRate/qps）；autoStop=止損（errorRate/minSamples）。
        public String successRule = ""; public String thresholds = ""; public String autoStop = "";
        // 資源監控開關、發起人
        public boolean monitor = false; public String userId = "";
        // resolve() 的解析結果
        List<Map<String, Object>> parsedRules = List.of();
        /**
         * Like parsedRules above, these fields are written by resolve and read by start and
         * RunState; a spec must pass through resolve before it is queued or launched, and their
         * empty defaults mean not set.
         */
        Map<String, Object> parsedThresholds = Map.of();
        Map<String, Object> parsedAutoStop = Map.of();
        List<Map<String, Object>> datasetRows = List.of();    // dataset.content 解析出的資料行
        String datasetName = "";
        List<Map<String, Object>> flowSteps = List.of();      // 流程步驟（空=單接口壓測）
        List<Map<String, Object>> flowApis = List.of();       // 流程每步解析後的接口定義（與 flowSteps 一一對應）
        String flowName = "";
    }

    /**
     * Shortest overload: no credential pool, no ramp and no pacing, in the default closed mode.
     */
    public String start(String projectId, String sceneId, String sceneName, String apiId, String envId, int vus, int durationS) {
        return start(projectId, sceneId, sceneName, apiId, envId, List.of(), vus, durationS);
    }

    public String start(String projectId, String sceneId, String sceneName, String apiId, String envId, List<String> envIds, int vus, int durationS) {
        return start(projectId, sceneId, sceneName, apiId, envId, envIds, vus, durationS, 0, 0);
    }

    /**
     * Null scene id, scene name and env list become empty values, while projectId, apiId and envId
     * are passed through as given and checked later in resolve.
     */
    public String start(String projectId, String sceneId, String sceneName, String apiId, String envId, List<String> envIds, int vus, int durationS, int rampUpS, int pacingMs) {
        PerfSpec spec = new PerfSpec();
        spec.projectId = projectId; spec.sceneId = sceneId == null ? "" : sceneId; spec.sceneName = sceneName == null ? "" : sceneName;
        spec.apiId = apiId; spec.envId = envId; spec.envIds = envIds == null ? List.of() : envIds;
        spec.vus = vus; spec.durationS = durationS; spec.rampUpS = rampUpS; spec.pacingMs = pacingMs;
        return start(spec);
    }

    /** 以完整 PerfSpec 啟動壓測；達併發上限時排隊。返回 runId。 */
    public String start(PerfSpec spec) {
        // resolve runs first and throws 400 or 404 before any row or state exists, so a rejected
        // spec leaves no perf_run record; it also canonicalizes spec.mode, which the plain equals
        // on the next line relies on.
        Map<String, Object> api = resolve(spec, envBaseUrlOf(spec.envId));
        boolean rpsMode = MODE_RPS.equals(spec.mode);
        Map<String, Object> baseVars = loadEnvVars(spec.envId);
        List<String> poolIds = spec.envIds == null ? List.of() : spec.envIds;
        List<Map<String, Object>> envPool = new ArrayList<>();
        // Without envIds the pool has a single slot of base variables, and varsFor then always
        // picks it because any slot modulo 1 is 0.
        if (poolIds.isEmpty()) {
            envPool.add(baseVars);
        } else {
            // 憑據池：每個環境的變數合併在基礎變數之上
            for (String eid : poolIds) {
                // A blank or unknown pool id fails the whole start with 400 before a row is
                // written; earlier pool entries already built are simply discarded.
                Map<String, Object> envRow = eid == null || eid.isBlank() ? null
                        : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", eid.trim());
                if (envRow == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "凭据池环境变量集不存在: " + eid + "（从 list_envs 获取）");
                // Each pool entry overlays one environment's resolved variables on the base
                // environment's, so a key defined in both takes the pool value.
                Map<String, Object> merged = new LinkedHashMap<>(baseVars);
                merged.putAll(execService.resolvedEnvVars(envRow));
                envPool.add(merged);
            }
        }
        // The id is the first 8 characters of a random UUID, and the same string keys runs, queue,
        // listeners and the perf_run row.
        String runId = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        // config is stored as perf_run.config and served as configMap; optional keys are written
        // only when their feature is in use, so report readers can test for presence.
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("apiId", spec.apiId == null ? "" : spec.apiId);
        config.put("apiName", Json.str(api, "name"));
        config.put("method", Json.str(api, "method"));
        config.put("url", Json.str(api, "url"));
        config.put("envId", spec.envId == null ? "" : spec.envId);
        config.put("vus", spec.vus);
        config.put("durationS", spec.durationS);
        config.put("rampUpS", spec.rampUpS);
        config.put("pacingMs", spec.pacingMs);
        config.put("mode", spec.mode);
        if (rpsMode) config.put("targetRps", spec.targetRps);
        if (spec.rampUpS > 0) {
            config.put("rampShape", spec.rampShape);
            if (RAMP_STEP.equals(spec.rampShape)) config.put("holdS", spec.holdS);
        }
        // The pool is recorded only for two or more ids; a single envIds entry still replaces the
        // base slot in envPool but is not listed here.
        if (poolIds.size() > 1) config.put("envPool", poolIds);
        if (spec.flowId != null && !spec.flowId.isBlank()) {
            config.put("flowId", spec.flowId.trim());
            config.put("flowName", spec.flowName);
        }
        // Dataset keys appear only when rows were loaded, which resolve guarantees whenever
        // datasetId is set, since an empty dataset is rejected there.
        if (!spec.datasetRows.isEmpty()) {
            config.put("datasetId", spec.datasetId.trim());
            config.put("datasetName", spec.datasetName);
            config.put("datasetMode", spec.datasetMode);
        }
        if (!spec.parsedRules.isEmpty()) config.put("successRule", spec.parsedRules);
        if (!spec.parsedThresholds.isEmpty()) config.put("thresholds", spec.parsedThresholds);
        if (!spec.parsedAutoStop.isEmpty()) config.put("autoStop", spec.parsedAutoStop);
        if (spec.monitor) config.put("monitor", true);

        // st and queued carry the decision out of the locked block so that launching, which starts
        // threads, happens without holding launchLock.
        RunState st = null; boolean queued = false;
        // 同用戶同時只允許 1 個執行中或排隊中的壓測；執行中達 maxActiveRuns 則排隊。
        synchronized (launchLock) {
            // The per-user limit applies only when a user id is given; blank ids skip both scans
            // and are limited only by maxActiveRuns.
            String uid = spec.userId == null ? "" : spec.userId;
            if (!uid.isBlank()) {
                for (RunState s : runs.values()) {
                    // Only unfinished runs count, so a run that has set finished but is not yet
                    // removed no longer blocks its user.
                    if (!s.finished && uid.equals(s.spec.userId)) {
                        throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                                "你已有进行中的压测（同用户同时只允许 1 个），请先停止或等待其结束");
                    }
                }
                for (QueuedRun q : queue.values()) {
                    if (uid.equals(q.spec().userId)) {
                        throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                                "你已有排队中的压测（同用户同时只允许 1 个），请先撤销或等待其启动");
                    }
                }
            }
            // Active runs are recounted under the lock rather than kept in a counter, so the check
            // and the later insert into runs or queue happen as one step and two concurrent starts
            // cannot both take the last slot.
            int active = 0;
            for (RunState s : runs.values()) if (!s.finished) active++;
            if (active >= maxActiveRuns) {
                // A full queue refuses the start with 400 before any row is written.
                if (queue.size() >= QUEUE_MAX) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "已达并发压测上限 " + maxActiveRuns + " 且排队已满（" + QUEUE_MAX + " 个，可通过配置 pylon.perf.max-active-runs 调整），请先停止其他压测；多身份并发压测用 envIds 凭据池单 run 铺满，无需按身份拆分");
                // The queued row is written while the lock is held, so cancel and queuePosition
                // never find a queue entry that has no database row yet.
                db.update("INSERT INTO perf_run(id,project_id,scene_id,scene_name,config,status,summary,series,created_at) VALUES(?,?,?,?,?,?,?,?,?)",
                        runId, spec.projectId, (spec.sceneId == null ? "" : spec.sceneId), (spec.sceneName == null ? "" : spec.sceneName),
                        Json.toJson(config), "queued", "{}", "[]", now);
                // QueuedRun keeps the api, env pool and config resolved now, so promotion does not
                // reload them and the run uses the definitions as they were at submission.
                queue.put(runId, new QueuedRun(spec, api, envPool, config, rpsMode));
                queued = true;
            } else {
                db.update("INSERT INTO perf_run(id,project_id,scene_id,scene_name,config,status,summary,series,created_at) VALUES(?,?,?,?,?,?,?,?,?)",
                        runId, spec.projectId, (spec.sceneId == null ? "" : spec.sceneId), (spec.sceneName == null ? "" : spec.sceneName),
                        Json.toJson(config), "running", "{}", "[]", now);
                // The RunState goes into runs inside the lock, so a start arriving next already
                // counts it as active even though its threads are not started yet.
                st = new RunState(runId, spec.projectId, (spec.sceneId == null ? "" : spec.sceneId), (spec.sceneName == null ? "" : spec.sceneName), api, envPool, spec, config);
                runs.put(runId, st);
            }
        }
        if (queued) return runId;
        // launchTail runs outside launchLock; on failure it removes the run, marks the row failed,
        // drains the queue and rethrows to the caller of start.
        launchTail(st, config, spec, rpsMode);
        return runId;
    }

    /** 達併發上限時排隊等待的壓測。 */
    private record QueuedRun(PerfSpec spec, Map<String, Object> api, List<Map<String, Object>> envPool, Map<String, Object> config, boolean rpsMode) {}
    /**
     * LinkedHashMap keeps insertion order, which makes promotion FIFO; it is not a concurrent map,
     * and every change to it is made under launchLock.
     */
    private final Map<String, QueuedRun> queue = new LinkedHashMap<>();
    /**
     * Ten waiting runs at most; the eleventh start while all slots are busy gets a 400.
     */
    private static final int QUEUE_MAX = 10; // 排隊上限

    /** 某 runId 在等待佇列中的名次（1 起）；不在佇列中返回 0。 */
    public int queuePosition(String runId) {
        // Position comes from walking insertion order: with a, b, c queued, b is at 2. Zero means
        // not queued, which also covers runs already promoted into runs.
        synchronized (launchLock) {
            int pos = 0;
            for (String id : queue.keySet()) {
                pos++;
                if (id.equals(runId)) return pos;
            }
            return 0;
        }
    }

    /** 有空閒併發位時按 FIFO 啟動排隊中的壓測。 */
    private void drainQueue() {
        // Each pass promotes at most one run and recounts active slots under the lock, so several
        // finishes draining at once cannot promote more runs than there are free slots.
        while (true) {
            String runId; QueuedRun q; RunState st;
            synchronized (launchLock) {
                int active = 0;
                for (RunState s : runs.values()) if (!s.finished) active++;
                if (active >= maxActiveRuns || queue.isEmpty()) return;
                // The first entry in iteration order is the oldest queued run.
                var head = queue.entrySet().iterator().next();
                runId = head.getKey(); q = head.getValue();
                queue.remove(runId);
                // Removing from the queue and adding to runs happen in the same locked step, so
                // the run is never in neither map and a concurrent start cannot take its slot in
                // between.
                st = new RunState(runId, q.spec().projectId, q.spec().sceneId, q.spec().sceneName, q.api(), q.envPool(), q.spec(), q.config());
                runs.put(runId, st);
                // The status='queued' guard keeps a row that has already been given another status
                // from being flipped back to running.
                db.update("UPDATE perf_run SET status='running' WHERE id=? AND status='queued'", runId);
            }
            try {
                launchTail(st, q.config(), q.spec(), q.rpsMode());
                log.info("排队压测晋升启动 run={}（队列剩余 {}）", runId, queue.size());
            } catch (RuntimeException e) {
                // A promotion that fails to launch is recorded as failed here as well, and the
                // loop continues so the remaining queued runs still get their chance at the freed
                // slot.
                db.update("UPDATE perf_run SET status='failed', error=?, finished_at=? WHERE id=?",
                        rootMessage(e), Db.now(), runId);
            }
        }
    }

    /** 登記背景任務並啟動；啟動失敗則移除、標記 failed 並推進佇列後重新拋出。 */
    private void launchTail(RunState st, Map<String, Object> config, PerfSpec spec, boolean rpsMode) {
        String runId = st.runId;
        // Without a scene name the task shows the API name from config, which for a flow is the
        // flow name because resolve renamed the head API.
        String bgName = (spec.sceneName == null || spec.sceneName.isBlank()) ? Json.str(config, "apiName") : spec.sceneName;
        // Label example: closed mode with 50 VUs for 60 s reads 50 VU × 60s; open mode at 200 RPS
        // reads 200 RPS × 60s.
        String bgLabel = rpsMode ? (spec.targetRps + " RPS × " + spec.durationS + "s") : (spec.vus + " VU × " + spec.durationS + "s");
        st.task = tasks.startCancellable("压测", bgName, bgLabel, () -> cancel(runId)); // 取消背景任務=停止壓測
        // If launch throws, everything done for the run is undone: the task is failed, the slot
        // freed, the row marked failed, the queue drained so the slot is reused, and the exception
        // rethrown.
        try {
            st.launch();
        } catch (RuntimeException e) {
            if (st.task != null) tasks.fail(st.task, e.getMessage());
            synchronized (launchLock) { runs.remove(runId); }
            db.update("UPDATE perf_run SET status='failed', error=?, finished_at=? WHERE id=?",
                    rootMessage(e), Db.now(), runId);
            drainQueue();
            throw e;
        }
    }

    /** 參數校驗，並載入目標接口/流程、判定規則、SLA 與數據集；返回用於報表摘要的接口定義。 */
    private Map<String, Object> resolve(PerfSpec spec, String envBaseUrl) {
        // Case is ignored here and the canonical constant written back, so the rest of the code
        // can compare mode with a plain equals.
        boolean rpsMode = MODE_RPS.equalsIgnoreCase(spec.mode);
        spec.mode = rpsMode ? MODE_RPS : MODE_CLOSED;
        // VU limits apply only in closed mode and targetRps limits only in open mode, so the
        // unused field can hold anything.
        if (!rpsMode && (spec.vus < MIN_VUS || spec.vus > maxVus)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "并发数需在 " + MIN_VUS + "~" + maxVus + " 之间");
        }
        if (rpsMode && (spec.targetRps < 1 || spec.targetRps > MAX_TARGET_RPS)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "开环模式目标 RPS 需在 1~" + MAX_TARGET_RPS + " 之间");
        }
        if (spec.durationS < MIN_DURATION_S || spec.durationS > MAX_DURATION_S) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "压测时长需在 " + MIN_DURATION_S + "~" + MAX_DURATION_S + " 秒之间");
        }
        // The ramp has to end before the run does: with durationS 30, rampUpS may be 0 to 29.
        if (spec.rampUpS < 0 || spec.rampUpS >= spec.durationS) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "ramp-up 需在 0~(时长-1) 秒之间（时长 " + spec.durationS + "s）");
        }
        if (spec.pacingMs < 0 || spec.pacingMs > MAX_PACING_MS) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "思考时间需在 0~" + MAX_PACING_MS + " ms 之间");
        }
        // Shape is normalized before use; holdS may be 0 to durationS, and 0 means derive the step
        // length from rampUpS in stepHoldS.
        spec.rampShape = RAMP_STEP.equalsIgnoreCase(spec.rampShape) ? RAMP_STEP : RAMP_LINEAR;
        if (spec.holdS < 0 || spec.holdS > spec.durationS) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "step 阶梯档时长需在 0~时长 秒之间");
        }
        // flowId 非空走流程路徑：載入流程並逐步解析接口，忽略 apiId
        boolean isFlow = spec.flowId != null && !spec.flowId.isBlank();
        // For a single API a missing or deleted definition is 404; for a flow the errors are 400
        // and name the flow or the 1-based step.
        Map<String, Object> api;
        if (!isFlow) {
            api = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", spec.apiId);
            if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + spec.apiId);
            // pinAuth resolves auth and folder inheritance once against this environment's base
            // URL, and the run then uses the pinned definition.
            api = pinAuth(api, envBaseUrl);
        } else {
            Map<String, Object> flow = db.queryOne("SELECT * FROM flow_def WHERE id=?", spec.flowId.trim());
            if (flow == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "压测目标流程不存在: " + spec.flowId + "（从 list_flows 获取）");
            spec.flowName = Json.str(flow, "name");
            // Steps come from the flow's steps JSON text; a flow whose list is empty is rejected
            // because an iteration would send nothing.
            List<Map<String, Object>> steps = Json.list(Json.str(flow, "steps"));
            if (steps.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "流程「" + spec.flowName + "」没有步骤，无法压测");
            spec.flowSteps = steps;
            // flowApis is filled in step order so that flowApis.get(i) pairs with flowSteps.get(i)
            // in runFlowIteration; one missing step API aborts the whole start.
            spec.flowApis = new ArrayList<>(steps.size());
            for (int i = 0; i < steps.size(); i++) {
                String stepApiId = Json.str(steps.get(i), "apiId");
                Map<String, Object> sa = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", stepApiId);
                if (sa == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "流程第 " + (i + 1) + " 步的接口不存在或已删除: " + stepApiId);
                spec.flowApis.add(pinAuth(sa, envBaseUrl));
            }
            // 第一步的接口（改名為流程名）用於報表摘要
            Map<String, Object> head = new LinkedHashMap<>(spec.flowApis.get(0));
            // The rename is done on a copy, so the first step's definition in flowApis keeps its
            // own name while the summary shows the flow name.
            head.put("name", spec.flowName);
            api = head;
        }
        try {
            // A successRule that fails to parse becomes a 400 carrying the parser's message; a
            // rule that parses to an empty list turns the business check off.
            spec.parsedRules = SuccessChecks.parse(spec.successRule);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "业务码判定规则非法: " + e.getMessage());
        }
        // Both texts must be JSON objects; blank text yields an empty map, which means no
        // thresholds or no auto-stop.
        spec.parsedThresholds = parseJsonMapOr400(spec.thresholds, "SLA 阈值 thresholds");
        spec.parsedAutoStop = parseJsonMapOr400(spec.autoStop, "止损 auto_stop");
        // 有 datasetId 時載入並解析資料行；不存在或為空即拒
        if (spec.datasetId != null && !spec.datasetId.isBlank()) {
            // The dataset is looked up by id, whose content must be a non-empty array of objects,
            // so a run never starts with no rows to feed.
            Map<String, Object> ds = db.queryOne("SELECT * FROM dataset WHERE id=?", spec.datasetId.trim());
            if (ds == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "数据集不存在: " + spec.datasetId + "（从 list_datasets 获取）");
            spec.datasetName = Json.str(ds, "name");
            spec.datasetRows = parseDatasetRows(Json.str(ds, "content"));
            if (spec.datasetRows.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "数据集「" + spec.datasetName + "」为空，无法驱动压测");
        }
        // Unknown or null modes fall back to iterate; the choice has no effect when there are no
        // dataset rows.
        spec.datasetMode = switch (spec.datasetMode == null ? "" : spec.datasetMode) {
            case "random" -> "random";
            case "block" -> "block";
            default -> "iterate";
        };
        return api;
    }

    /** 固化接口的實際鑑權方案（缺 type 補 none），並展開資料夾繼承。 */
    private Map<String, Object> pinAuth(Map<String, Object> api, String envBaseUrl) {
        // The effectiveAuth result is copied before type is defaulted to none, and the auth is
        // stored back as JSON text in a copy of the row, so the map handed in is not changed.
        Map<String, Object> authResolved = new LinkedHashMap<>(execService.effectiveAuth(api));
        if (Json.str(authResolved, "type").isBlank()) authResolved.put("type", "none");
        Map<String, Object> pinned = new LinkedHashMap<>(api);
        pinned.put("auth", Json.toJson(authResolved));
        return execService.materializeFolderInheritance(pinned, envBaseUrl);
    }

    /** 停止壓測：執行中者斷開在途請求並中斷工作緒（由 tick 收尾），佇列中者直接撤銷。 */
    public void cancel(String runId) {
        // A run that is unknown here or already finished falls through to the queue path; a
        // finished run keeps its final status.
        RunState st = runs.get(runId);
        if (st == null || st.finished) {
            synchronized (launchLock) {
                // 佇列中者尚未啟動，直接標為已取消
                if (queue.remove(runId) != null) {
                    db.update("UPDATE perf_run SET status='cancelled', finished_at=? WHERE id=? AND status='queued'", Db.now(), runId);
                }
            }
            return;
        }
        // cancelled is set before anything is interrupted so loops that wake up see it and leave;
        // cancelAtMs starts the grace period after which tick finishes the run anyway.
        st.cancelled = true; st.cancelAtMs = System.currentTimeMillis();
        // Cancelling in-flight calls releases threads blocked on network I/O; each cancel's
        // exception is swallowed so one failure does not skip the rest.
        st.inFlight.values().forEach(c -> { try { c.cancel(); } catch (Exception ignore) {} });
        // workers holds the VU loops and the dispatcher; open-mode request tasks are not
        // registered there and are stopped through their in-flight calls instead.
        st.workers.forEach(t -> { try { t.interrupt(); } catch (Exception ignore) {} });
    }

    /** 即時快照；不在執行中則返回排隊視圖，都不是則 null。 */
    public Map<String, Object> liveView(String runId) {
        RunState st = runs.get(runId);
        // A run present in runs returns its snapshot even if it has just finished; otherwise the
        // queue is consulted, and a run already removed gives null, leaving its history to
        // perf_run.
        return st == null ? queuedView(runId) : st.snapshot();
    }

    /** 排隊中壓測的視圖；不在佇列中則 null。 */
    public Map<String, Object> queuedView(String runId) {
        QueuedRun q;
        // The queue entry is read under the lock and the view is then built from the record's
        // fields outside it; queuePosition takes the lock again on its own.
        synchronized (launchLock) { q = queue.get(runId); }
        if (q == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", runId); m.put("project_id", q.spec().projectId); m.put("scene_id", q.spec().sceneId); m.put("scene_name", q.spec().sceneName);
        m.put("configMap", q.config()); m.put("status", "queued"); m.put("running", false); m.put("queued", true);
        m.put("queuePosition", queuePosition(runId));
        // In open mode the vus field carries the target RPS, matching what snapshot reports for
        // running runs.
        m.put("vus", q.rpsMode() ? q.spec().targetRps : q.spec().vus);  // 閉環=併發 VU；開環=目標 RPS
        m.put("mode", q.spec().mode); m.put("durationS", q.spec().durationS);
        return m;
    }

    /** 仍在執行中（未結束）的 runId 列表。 */
    public List<String> activeRunIds() {
        List<String> ids = new ArrayList<>();
        // Runs that have set finished but are not yet removed are left out, so the list matches
        // the slots counted by start and drainQueue.
        for (var e : runs.entrySet()) if (!e.getValue().finished) ids.add(e.getKey());
        return ids;
    }

    private Map<String, Object> loadEnvVars(String envId) {
        // Without an environment the base variables are an empty map; otherwise they are the
        // environment's variables as resolved by ExecService.
        if (envId == null || envId.isBlank()) return new LinkedHashMap<>();
        Map<String, Object> env = db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        return execService.resolvedEnvVars(env);
    }

    /** 環境的 baseUrl；未指定環境返回空字串。 */
    private String envBaseUrlOf(String envId) {
        // Used by resolve to pin folder inheritance; a blank id gives an empty base URL.
        if (envId == null || envId.isBlank()) return "";
        Map<String, Object> env = db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        return execService.envBaseUrl(env);
    }

    /**
     * On shutdown each unfinished run is finished as interrupted, which stops its threads and
     * writes its results; finish also removes the run and drains the queue.
     */
    @PreDestroy
    public void shutdownAll() {
        for (RunState st : runs.values()) {
            if (!st.finished) st.finish("interrupted", null); // 停機時立即收尾未結束的壓測
        }
    }

    /** 把需為 JSON 物件的文本解析為 Map；空則空 Map，非法則 400。 */
    private static Map<String, Object> parseJsonMapOr400(String json, String label) {
        // Any failure in Json.map, whether bad syntax or a value that is not an object, becomes a
        // 400 naming the field through label.
        if (json == null || json.isBlank()) return Map.of();
        try {
            return Json.map(json);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, label + " 不是合法的 JSON 对象: " + e.getMessage());
        }
    }

    /** 解析 dataset.content：須為 JSON 陣列且每行為物件；字串值原樣保留，其他值轉為 JSON 文本。 */
    static List<Map<String, Object>> parseDatasetRows(String text) {
        // Blank content gives no rows, which resolve then rejects as an empty dataset.
        if (text == null || text.isBlank()) return List.of();
        List<Map<String, Object>> raw;
        try {
            raw = Json.list(text);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "dataset content 不是合法 JSON 数组: " + e.getMessage());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : raw) {
            // Every element must be a JSON object; one scalar or array element rejects the whole
            // dataset.
            if (!(o instanceof Map)) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "dataset 每行必须是对象，例如 [{\"user\":\"a\"}]");
            // Values are stored as strings: [{"user":"a","n":1}] gives user a and n "1", so every
            // value can be substituted as text.
            Map<String, Object> row = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> row.put(String.valueOf(k), v instanceof String s ? s : Json.toJson(v)));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Holds one launched run: values copied from the spec, lock-free counters and histograms
     * written by many worker threads, the window buckets and the executors. The coordinator's tick
     * reads them once a second, and the synchronized finish, guarded by the finished flag, runs
     * its closing work at most once.
     */
    private final class RunState {
        final String runId, projectId, sceneId, sceneName;
        final Map<String, Object> apiDef;
        final List<Map<String, Object>> envPool; // 1 槽=基礎變數；多槽=憑據池各環境變數，按 slot 輪轉
        /**
         * Copied from the spec at construction, so these values stay fixed for the whole run.
         */
        final int vus, durationS, rampUpS, pacingMs;
        final Map<String, Object> config; // 執行配置（報表表頭與 configMap）
        final String mode; final int targetRps;
        final String rampShape;
        /**
         * Compared against the canonical constant that resolve wrote into the spec.
         */
        final boolean rpsMode() { return MODE_RPS.equals(mode); }
        final PerfSpec spec;
        /**
         * rules come from successRule and are empty when it was not set; datasetRows are non-empty
         * only when a dataset was loaded.
         */
        final List<Map<String, Object>> rules, datasetRows;
        final Map<String, Object> thresholds; // SLA 閾值 {p95Ms, errorRate, qps}（空=未設）
        final String datasetMode; // iterate/random/block
        final boolean isFlow; // 流程壓測（spec.flowSteps 非空）
        final long rampUpMs() { return rampUpS * 1000L; }
        final long stepHoldMs() { return stepHoldS() * 1000L; }
        /**
         * Example: rampUpS 20 with holdS 0 gives 4 s per step; rampUpS 3 gives 3/5 = 0, raised to
         * 1 s.
         */
        final int stepHoldS() { int h = spec.holdS; return h > 0 ? h : Math.max(1, rampUpS / 5); } // 每檔時長：holdS，未設則 rampUpS/5（至少 1）
        /**
         * Volatile because worker threads, the coordinator and cancel read and write these flags
         * without a shared lock.
         */
        volatile boolean cancelled = false, finished = false;
        volatile long cancelAtMs = 0;            // 取消時刻；0=未取消
        String status = "running";               // 終態 completed / cancelled / failed / interrupted / autostopped
        volatile String autoStopReason = "";     // 止損觸發原因
        volatile TaskRegistry.Task task;
        /**
         * startWallMs and deadlineMs are set in launch before any worker starts, and all
         * elapsed-time math is relative to startWallMs; finishWallMs is set in finish.
         */
        long startWallMs, deadlineMs, finishWallMs;

        /**
         * total counts recorded requests and iterations counts runIteration calls, so in a flow
         * one iteration may add several requests.
         */
        final LongAdder total = new LongAdder(), errors = new LongAdder(), iterations = new LongAdder();
        final LongAdder localErrors = new LongAdder(); // errors 中的本地網路錯誤子集
        /**
         * datasetCursor feeds the iterate and open-mode block row choice; dispatchCursor numbers
         * open-mode requests and is the count allWorkersExit compares against.
         */
        final AtomicLong datasetCursor = new AtomicLong(), dispatchCursor = new AtomicLong();
        /**
         * workersDone rises once per exiting VU loop, once per finished open-mode request and once
         * for the dispatcher; activeLoad counts VUs past their ramp in closed mode and in-flight
         * requests in open mode.
         */
        final AtomicInteger workersDone = new AtomicInteger(), activeLoad = new AtomicInteger(), peakLoad = new AtomicInteger();
        /**
         * Keys are slots: the VU index in closed mode, the dispatch number in open mode, and slot
         * × 1000 + step index for flows.
         */
        final ConcurrentHashMap<Long, Call> inFlight = new ConcurrentHashMap<>(); // 停止時斷開的在途請求
        final Set<Thread> workers = ConcurrentHashMap.newKeySet(); // 停止時中斷的工作緒
        volatile boolean dispatchDone = false;                     // 開環派發緒已退出
        /**
         * One counter per millisecond from 0 to 60000, with slower requests counted in the last
         * cell, so percentiles need no stored latencies.
         */
        final AtomicIntegerArray hist = new AtomicIntegerArray(HIST_MAX_MS + 1); // 全域延遲直方圖（每毫秒一格）
        final AtomicLong sumMs = new AtomicLong();
        /**
         * minMs starts at the histogram ceiling so the first recorded latency lowers it.
         */
        final AtomicInteger minMs = new AtomicInteger(HIST_MAX_MS), maxMs = new AtomicInteger(0);
        /**
         * Keys are truncated error messages, which keeps the map bounded by the number of distinct
         * messages rather than by their length.
         */
        final ConcurrentHashMap<String, LongAdder> errorTypes = new ConcurrentHashMap<>(); // 錯誤訊息→次數
        // 網路分段耗時直方圖（DNS/連線/TLS/首位元組/傳輸）
        final LongAdder segCount = new LongAdder();
        /**
         * Each phase has its own histogram so its percentile can be read independently of total
         * latency.
         */
        final AtomicIntegerArray dnsHist = new AtomicIntegerArray(HIST_MAX_MS + 1), connHist = new AtomicIntegerArray(HIST_MAX_MS + 1),
                tlsHist = new AtomicIntegerArray(HIST_MAX_MS + 1), ttfbHist = new AtomicIntegerArray(HIST_MAX_MS + 1),
                bodyHist = new AtomicIntegerArray(HIST_MAX_MS + 1);
        private static final int SAMPLES_MAX = 20;  // 失敗樣本上限
        /**
         * Fixed from spec.monitor; when off, tick never samples CPU or memory.
         */
        final boolean monitorOn; // 是否採集 runner CPU/記憶體
        final java.util.concurrent.CopyOnWriteArrayList<Map<String, Object>> samples = new java.util.concurrent.CopyOnWriteArrayList<>();
        final java.util.concurrent.atomic.AtomicInteger sampleOverflow = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.CopyOnWriteArrayList<Map<String, Object>> resource = new java.util.concurrent.CopyOnWriteArrayList<>();

        final int intervalS;                         // 時間窗桶寬（秒），按時長決定
        /**
         * Allocated in launch, so it is null until the run starts.
         */
        SecBucket[] buckets;
        final CopyOnWriteArrayList<Map<String, Object>> series = new CopyOnWriteArrayList<>(); // 已定案的時間窗點
        /**
         * Counts finalized buckets, not seconds; with 5-second windows a value of 3 means 15 s are
         * finalized.
         */
        final AtomicInteger finalizedSec = new AtomicInteger(); // 已定案的桶數

        /**
         * executor runs VU loops and request tasks; coordinator is a single daemon thread running
         * tick, and both are shut down in finish.
         */
        ExecutorService executor;
        ScheduledExecutorService coordinator;
        ScheduledFuture<?> tickTask;

        RunState(String runId, String projectId, String sceneId, String sceneName, Map<String, Object> apiDef, List<Map<String, Object>> envPool, PerfSpec spec, Map<String, Object> config) {
            this.runId = runId; this.projectId = projectId; this.sceneId = sceneId; this.sceneName = sceneName; this.apiDef = apiDef; this.envPool = envPool; this.spec = spec;
            this.vus = spec.vus; this.durationS = spec.durationS; this.rampUpS = spec.rampUpS; this.pacingMs = spec.pacingMs; this.config = config;
            this.mode = spec.mode; this.targetRps = spec.targetRps; this.rampShape = spec.rampShape;
            this.rules = spec.parsedRules; this.thresholds = spec.parsedThresholds; this.datasetRows = spec.datasetRows; this.datasetMode = spec.datasetMode;
            this.isFlow = !spec.flowSteps.isEmpty();
            // errorRate may be a number or numeric text; missing or unparsable gives -1, and tick
            // treats any value not above zero as auto-stop disabled.
            Object ar = spec.parsedAutoStop.get("errorRate"); this.autoStopErrorRate = ar instanceof Number n ? n.doubleValue() : parseDouble(ar, -1);
            // minSamples defaults to 50 and is raised to at least 1, so auto-stop never judges a
            // run with no requests.
            this.autoStopMinSamples = Math.max(1, spec.parsedAutoStop.get("minSamples") instanceof Number m ? m.intValue() : 50);
            this.monitorOn = spec.monitor;
            // 桶寬：>2h→10s、>1h→5s、其餘 1s
            this.intervalS = durationS > 2 * 3600 ? 10 : durationS > 3600 ? 5 : 1;
        }

        /**
         * Window width examples: 14400 s gives 10 s and 5400 s gives 5 s. With 30 s at 1 s there
         * are 31 buckets; the extra one takes records landing at the deadline, and record clamps
         * any later ones into it.
         */
        private int bucketCount() { return durationS / intervalS + 1; }

        // 止損：錯誤率達 autoStopErrorRate（至少 autoStopMinSamples 次請求後才判）
        final double autoStopErrorRate; final int autoStopMinSamples;

        /** 建立桶與執行緒並開始派發，立即返回。閉環：每 VU 一個迴圈；開環：單一派發緒。 */
        void launch() {
            startWallMs = System.currentTimeMillis();
            // The deadline is wall-clock based, so loops compare currentTimeMillis against it
            // rather than counting iterations.
            deadlineMs = startWallMs + durationS * 1000L;
            // Buckets are created before any worker is submitted because record indexes into them
            // immediately.
            buckets = new SecBucket[bucketCount()]; for (int i = 0; i < buckets.length; i++) buckets[i] = new SecBucket();
            // One virtual thread per VU or per open-mode request, so thousands of blocking HTTP
            // calls need no sized pool.
            executor = Executors.newVirtualThreadPerTaskExecutor();
            // The coordinator thread is a daemon and named after the run so it cannot keep the JVM
            // alive and can be told apart in thread dumps.
            coordinator = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "pylon-perf-" + runId + "-coord"); t.setDaemon(true); return t; });
            if (rpsMode()) {
                executor.submit(this::dispatchLoop);
            } else {
                // Each VU gets its index, which later chooses its ramp delay, pool slot, in-flight
                // key and block dataset row.
                for (int i = 0; i < vus; i++) { final int vuIndex = i; executor.submit(() -> vuLoop(vuIndex)); }
            }
            // The first tick comes one second after launch and then every second; tick is what
            // ends the run, so a run without it would never reach finish.
            tickTask = coordinator.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        }

        /** 開環派發緒：按當前目標 RPS 累積排程（下次 = 上次 + 1000/rps 毫秒），到點即提交一次請求、不等回包。 */
        void dispatchLoop() {
            // Registering the dispatcher lets cancel interrupt its sleep between sends.
            workers.add(Thread.currentThread());
            try {
                if (rampUpMs() > 0) Thread.sleep(Math.min(50, rampUpMs()));
                double intervalMs = 1000.0 / targetRps;
                // nextMs is the planned send time relative to start and accumulates interval by
                // interval, so a late wake-up shortens the next wait instead of drifting the rate:
                // at 200 RPS sends are planned at 5, 10, 15 ms.
                double nextMs = 0;
                while (!cancelled && System.currentTimeMillis() < deadlineMs) {
                    long elapsed = System.currentTimeMillis() - startWallMs;
                    double curRps = rpsAtElapsed(elapsed);
                    // Clamps to 0.1 RPS, which caps the interval at 10 s.
                    if (curRps <= 0) curRps = 0.1; // 防止間隔無限大
                    intervalMs = 1000.0 / curRps;
                    nextMs += intervalMs;
                    long wait = (long) (startWallMs + nextMs - System.currentTimeMillis());
                    if (wait > 0) Thread.sleep(wait);
                    if (cancelled || System.currentTimeMillis() >= deadlineMs) break;
                    // 遲於排程點過多即記一次未能按時派發
                    long late = System.currentTimeMillis() - (long) (startWallMs + nextMs);
                    // Late means beyond the larger of 50 ms and three intervals: 50 ms at 200 RPS,
                    // 300 ms at 10 RPS.
                    if (late > Math.max(50, 3 * intervalMs)) coordLost.incrementAndGet();
                    // Each request gets the next dispatch number as its slot, which rotates the
                    // pool and keys the in-flight call.
                    final long slot = dispatchCursor.getAndIncrement();
                    // The request runs on its own virtual thread and counts itself in workersDone
                    // in a finally, so allWorkersExit can tell when every submitted request has
                    // returned.
                    executor.submit(() -> {
                        try { runIteration(slot); } finally { workersDone.incrementAndGet(); }
                    });
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop ends; the finally still marks
                // dispatch as done.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                // 派發異常不外拋：finally 標記派發結束，交由 tick 收尾
            } finally {
                // dispatchDone plus this extra workersDone increment are what the + 1 in
                // allWorkersExit accounts for.
                dispatchDone = true;
                workersDone.incrementAndGet();
            }
        }

        /** 開環某時刻的目標 RPS：爬坡期 linear 從 10% 線性升至 100%，step 按檔遞升；爬坡後為 targetRps。 */
        double rpsAtElapsed(long elapsedMs) {
            // Step example: targetRps 100, rampUpS 10, holdS 0 gives 2 s steps and 5 stages; at 3
            // s stage 1 yields 40 RPS, at 9 s stage 4 yields 100. Linear at 5 s of 10 yields 100 ×
            // 0.55 = 55.
            if (rampUpMs() > 0 && elapsedMs < rampUpMs()) {
                if (RAMP_STEP.equals(rampShape)) {
                    // The stage is capped below Integer.MAX_VALUE so stage + 1 cannot overflow.
                    int stage = (int) Math.min(Integer.MAX_VALUE - 1, elapsedMs / stepHoldMs());
                    int stages = Math.max(1, (int) Math.ceil((double) rampUpMs() / stepHoldMs()));
                    return (double) (targetRps * (stage + 1)) / stages;
                }
                double f = (double) elapsedMs / rampUpMs();
                return targetRps * (0.1 + 0.9 * f);
            }
            return targetRps;
        }

        /**
         * One closed-mode virtual user: waits out its ramp delay, joins the active count, then
         * iterates until the deadline or a cancel.
         */
        void vuLoop(int vuIndex) {
            workers.add(Thread.currentThread());
            boolean entered = false;            // 是否已計入 activeLoad
            try {
                // 爬坡：VU 錯開進入，linear 按 vuIndex 均勻延遲，step 按波次延遲
                if (rampUpMs() > 0 && vuIndex > 0 && !cancelled) {
                    // VU 0 never waits, so load begins at once; the delay is capped at rampUpMs so
                    // every VU is running by the end of the ramp.
                    long stagger;
                    if (RAMP_STEP.equals(rampShape)) {
                        long hold = stepHoldMs();
                        // Example: vus 10, rampUpS 10, 2 s steps give 5 waves of ceil(10 / 5) = 2
                        // VUs, so VU 5 is in wave 2 and sleeps 4 s.
                        int vusPerWave = Math.max(1, (int) Math.ceil(vus / Math.max(1.0, (double) rampUpMs() / hold)));
                        long wave = vuIndex / vusPerWave;
                        stagger = Math.min(rampUpMs(), wave * hold);
                    } else {
                        // Example: vus 10 with rampUpS 10 makes VU i wait i seconds, so VU 9
                        // starts at 9 s.
                        stagger = Math.min(rampUpMs(), (long) vuIndex * rampUpMs() / Math.max(1, vus));
                    }
                    if (stagger > 0) Thread.sleep(stagger);
                }
                // A cancel during the ramp sleep returns before joining activeLoad; the finally
                // still counts the exit in workersDone.
                if (cancelled) return;
                int active = activeLoad.incrementAndGet();
                entered = true;
                // peakLoad keeps the highest concurrency seen and is reported in the summary.
                peakLoad.accumulateAndGet(active, Math::max);
                // Requests follow each other with no wait other than the pacing inside
                // runIteration, so in closed mode throughput is limited by latency.
                while (!cancelled && System.currentTimeMillis() < deadlineMs) {
                    runIteration(vuIndex);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // 停止時被中斷，直接退出
            } catch (Throwable e) {
                // 迭代異常不外拋，finally 照常登記退出
            } finally {
                // entered ensures activeLoad is decremented only by a VU that incremented it.
                if (entered) activeLoad.decrementAndGet();
                workers.remove(Thread.currentThread());
                workersDone.incrementAndGet();
            }
        }

        void runIteration(long slot) {
            // Counted before the flow branch, so a flow iteration counts once however many steps
            // it sends.
            iterations.increment();
            if (isFlow) { runFlowIteration(slot); return; }
            // The slot picks the credential-pool entry and, for block mode, the dataset row.
            Map<String, Object> vars = varsFor(slot);
            long t0 = System.currentTimeMillis();
            String errKey = null; // 失敗歸因（errorTypes 計數鍵）
            ExecService.PreparedRequest pre = null;
            HttpEngine.HttpResult resp = null;
            HttpEngine.LatencySegments seg = new HttpEngine.LatencySegments();
            int latency; boolean ok;
            try {
                pre = execService.prepare(apiDef, vars);
                resp = sendOne(slot, pre, seg);
                // Latency is the engine's measured cost; the wall-clock t0 is used only when the
                // request throws.
                latency = (int) resp.costMs();
                // Any status below 400 is a success, so redirects pass.
                ok = resp.status() < 400;
                if (!ok) errKey = "HTTP " + resp.status();
                // 業務碼判定僅在有 successRule 時、且狀態碼通過後進行
                else if (!rules.isEmpty()) { errKey = businessViolation(rules, resp); ok = ok && (errKey == null); }
            } catch (Exception e) {
                // On an exception the latency runs from before prepare, so a failed preparation
                // also counts its own time.
                latency = (int) (System.currentTimeMillis() - t0); ok = false; errKey = errorKeyOf(e, "");
            }
            // Failures are recorded with their latency too, so they appear in percentiles and
            // window averages alongside successes.
            record(latency, ok, errKey); recordSegments(seg);
            if (!ok) captureSample(pre, resp, errKey, latency);
            // 閉環 VU 在兩次請求間插入思考時間（開環由派發節奏控速）
            if (MODE_CLOSED.equals(mode)) sleepPacing(true);
        }

        /** 流程迭代：以 session 為變數逐步執行（按 condition 跳步，成功步的 extract 寫回 session）；每步各記一次。 */
        void runFlowIteration(long slot) {
            // The session is a copy because extracts write into it and varsFor may return a shared
            // pool map.
            Map<String, Object> session = new LinkedHashMap<>(varsFor(slot));
            List<Map<String, Object>> steps = spec.flowSteps;
            for (int i = 0; i < steps.size(); i++) {
                // Deadline and cancel are checked before each step, so a long flow can stop
                // mid-iteration without recording the remaining steps.
                if (cancelled || System.currentTimeMillis() >= deadlineMs) return;
                Map<String, Object> step = steps.get(i);
                // Skipped steps send nothing and record nothing; the condition sees only the
                // session variables.
                String skip = StepOrchestration.conditionSkipReason(step, session, Map.of());
                if (skip != null) continue;
                Map<String, Object> stepApi = spec.flowApis.get(i);
                long t0 = System.currentTimeMillis();
                String errKey = null, respBody = "";
                ExecService.PreparedRequest pre = null;
                HttpEngine.HttpResult resp = null;
                HttpEngine.LatencySegments seg = new HttpEngine.LatencySegments();
                int latency; boolean ok;
                try {
                    pre = execService.prepare(stepApi, session);
                    // Example: slot 7, step index 2 registers the call under 7002, keeping steps
                    // of one iteration apart in inFlight.
                    resp = sendOne(slot * 1000L + i, pre, seg); // 各步使用不同的在途登記鍵
                    latency = (int) resp.costMs();
                    respBody = resp.body() == null ? "" : resp.body();
                    ok = resp.status() < 400;
                    // Error keys name the 1-based step, so topErrors separates the same status
                    // from different steps.
                    if (!ok) errKey = "HTTP " + resp.status() + " (步骤" + (i + 1) + ")";
                    else if (!rules.isEmpty()) {
                        String v = businessViolation(rules, resp);
                        if (v != null) { ok = false; errKey = v; }
                    }
                } catch (Exception e) {
                    latency = (int) (System.currentTimeMillis() - t0); ok = false; errKey = errorKeyOf(e, "(步骤" + (i + 1) + ")");
                }
                record(latency, ok, errKey); recordSegments(seg);
                if (!ok) captureSample(pre, resp, errKey, latency);
                // Extracts run only after a successful step and write values from the body,
                // headers and Set-Cookie into the session for later steps.
                if (ok) Extracts.apply(step.get("extract"), respBody, session, resp.headers(), resp.setCookies());
                // Pacing without jitter is applied only between steps; runIteration returns right
                // after a flow iteration, so there is none after the last step.
                if (pacingMs > 0 && i < steps.size() - 1) sleepPacing(false); // 步間思考時間
            }
        }

        private String businessViolation(List<Map<String, Object>> rules, HttpEngine.HttpResult resp) {
            String body = resp.body();
            // An empty body skips the business check, so such a response counts as a success once
            // its status passed.
            if (body == null || body.isEmpty()) return null;
            String v = SuccessChecks.violation(rules, body, resp.status());
            // The violation text is prefixed and truncated so it can serve directly as an error
            // key.
            return v == null ? null : truncate("业务码: " + v);
        }

        /** 發送一次請求；在途 call 登記以便停止時斷開。開環模式下計入在途併發。 */
        private HttpEngine.HttpResult sendOne(long slotKey, ExecService.PreparedRequest pre, HttpEngine.LatencySegments seg) throws IOException {
            // Only open mode counts in-flight requests here; closed mode counts VUs in vuLoop
            // instead.
            boolean track = MODE_RPS.equals(mode);
            if (track) { int cur = activeLoad.incrementAndGet(); peakLoad.accumulateAndGet(cur, Math::max); }
            try {
                try (PylonCookieJar.Scope cookieScope = PylonCookieJar.scope(projectId)) {
                    // The call runs inside a project cookie scope closed by try-with-resources;
                    // the callback registers the Call for cancel, and the finally always removes
                    // it.
                    return http.execute(pre.method(), pre.url(), pre.headers(), pre.bodyType(), pre.body(),
                            false, timeoutSeconds, c -> inFlight.put(slotKey, c), seg);
                }
            } finally { inFlight.remove(slotKey); if (track) activeLoad.decrementAndGet(); }
        }

        /** 本次請求的變數：按 slot 取憑據池中的環境變數，有數據集時再疊加一行資料。 */
        Map<String, Object> varsFor(long slot) {
            // The slot selects a pool entry by modulo: with 3 environments, slot 4 uses entry 1.
            Map<String, Object> vars = envPool.get((int) (slot % envPool.size()));
            if (datasetRows.isEmpty()) return vars;
            Map<String, Object> row = datasetRowFor(slot);
            if (row == null) return vars;
            // A merged copy is made so dataset keys override environment keys without changing the
            // shared pool map.
            Map<String, Object> merged = new LinkedHashMap<>(vars);
            merged.putAll(row);
            return merged;
        }

        /** 按 datasetMode 選資料行：random=隨機；block=閉環按 VU 分段、開環按游標；iterate=全域游標輪轉。 */
        private Map<String, Object> datasetRowFor(long slot) {
            // n is non-zero here because varsFor only calls this when rows exist.
            final int n = datasetRows.size();
            return switch (datasetMode) {
                case "random" -> datasetRows.get(ThreadLocalRandom.current().nextInt(n));
                // In open mode block behaves like iterate; in closed mode each VU gets one fixed
                // row: 100 rows with 10 VUs gives VU 3 row 30 on every iteration.
                case "block" -> MODE_RPS.equals(mode) ? datasetRows.get((int) (datasetCursor.getAndIncrement() % n))
                        : datasetRows.get((int) ((slot * n / Math.max(1, vus)) % n));
                // The cursor is shared by all threads, so consecutive requests across VUs take
                // consecutive rows, wrapping at n.
                default -> datasetRows.get((int) (datasetCursor.getAndIncrement() % n));
            };
        }

        /** 思考時間：jitter=true 時在 pacingMs 的 80%~120% 間隨機；被中斷即返回。 */
        private void sleepPacing(boolean jitter) {
            // Example: pacingMs 1000 with jitter sleeps 800 to 1200 ms; a cancelled run skips the
            // pause, and an interrupt restores the flag for the caller's next blocking wait.
            if (pacingMs > 0 && !cancelled) try {
                long think = jitter ? (long) (pacingMs * (0.8 + ThreadLocalRandom.current().nextDouble() * 0.4)) : pacingMs;
                if (think > 0) Thread.sleep(think);
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        void record(long latencyMs, boolean ok, String errKey) {
            // Workers still returning after finish are ignored, so the stored summary is not
            // changed by late results.
            if (finished) return; // 結束後不再記錄
            // Example: a 75000 ms request lands in cell 60000 of the histogram while adding its
            // full 75000 to sumMs.
            int ms = (int) Math.max(0, Math.min(latencyMs, HIST_MAX_MS));
            long sumMsVal = Math.max(0, latencyMs); // 平均值用未截斷的延遲
            total.increment(); sumMs.addAndGet(sumMsVal);
            hist.incrementAndGet(ms);
            // Min and max are capped at the histogram ceiling by updateMinMax.
            updateMinMax(sumMsVal);
            if (!ok) {
                errors.increment();
                if (errKey != null) {
                    // Local errors are counted apart so the summary can separate runner-side
                    // failures from target failures.
                    if (isLocalErrorKey(errKey)) localErrors.increment();
                    // Keys are truncated to ERROR_MSG_MAX before counting, so messages differing
                    // only after 200 characters share a count.
                    errorTypes.computeIfAbsent(truncate(errKey), k -> new LongAdder()).increment();
                }
            }
            // Example: with 5-second windows a result 12.3 s after start goes to bucket 2; results
            // before start or past the last bucket are clamped in.
            int bucket = (int) ((System.currentTimeMillis() - startWallMs) / (intervalS * 1000L));
            if (bucket < 0) bucket = 0;
            if (bucket >= buckets.length) bucket = buckets.length - 1;
            // Buckets receive the clamped latency, so window averages cap each request at 60000 ms
            // while the global average does not.
            buckets[bucket].add(ms, ok);
        }

        /** 記錄網路分段耗時；無分段數據（ttfbMs<0）則略過。 */
        void recordSegments(HttpEngine.LatencySegments seg) {
            try {
                // A negative ttfbMs means the request produced no phase timings, so it is not
                // counted in segCount.
                if (seg == null || seg.ttfbMs < 0) return;
                segCount.increment();
                addSeg(dnsHist, seg.dnsMs); addSeg(connHist, seg.connMs); addSeg(tlsHist, seg.tlsMs);
                addSeg(ttfbHist, seg.ttfbMs); addSeg(bodyHist, seg.bodyMs);
                // Uses the same window index formula as record so a request's phase timings land
                // in the same bucket as its latency.
                int bucket = (int) Math.min(buckets.length - 1, Math.max(0, (System.currentTimeMillis() - startWallMs) / (intervalS * 1000L)));
                buckets[bucket].addSegments(seg);
            } catch (Exception ignore) { /* 分段統計失敗不影響壓測 */ }
        }

        /**
         * Negative phase values mean the phase did not happen, such as no TLS on plain HTTP, and
         * are skipped.
         */
        private void addSeg(AtomicIntegerArray h, long ms) { if (ms >= 0) h.incrementAndGet((int) Math.min(Math.max(0, ms), HIST_MAX_MS)); }

        /** 記錄失敗樣本（請求、回應、鑑權指紋）；超過 SAMPLES_MAX 條只計數。 */
        void captureSample(ExecService.PreparedRequest pre, HttpEngine.HttpResult res, String errKey, long latencyMs) {
            try {
                // Past SAMPLES_MAX, failures are only counted so the stored sample list stays
                // small.
                if (samples.size() >= SAMPLES_MAX) { sampleOverflow.incrementAndGet(); return; }
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("atSec", Math.max(0, (System.currentTimeMillis() - startWallMs) / 1000));
                s.put("latencyMs", latencyMs);
                s.put("error", truncate(errKey == null ? "" : errKey));
                if (res != null) s.put("status", res.status());
                if (pre != null) {
                    s.put("request", truncate(pre.method() + " " + pre.url() + (pre.body() == null || pre.body().isEmpty() ? "" : " body=" + pre.body())));
                    // Only a hash prefix of the Authorization header is kept, enough to tell which
                    // credential from the pool failed.
                    String authFp = authFingerprint(pre.headers());
                    if (authFp != null) s.put("authSha256", authFp); // 只存指紋，不存明文
                }
                if (res != null && res.body() != null && !res.body().isEmpty())
                    s.put("response", res.body().length() <= 500 ? res.body() : res.body().substring(0, 500) + "...(截断)");
                samples.add(s);
            } catch (Exception ignore) { /* 樣本採集失敗不影響記錄 */ }
        }

        /**
         * Both CAS loops retry only while the new value still beats the current one, so concurrent
         * records settle on the true minimum and maximum.
         */
        private void updateMinMax(long latencyMs) {
            int v = (int) Math.min(latencyMs, HIST_MAX_MS);
            int curMin;
            while (v < (curMin = minMs.get()) && !minMs.compareAndSet(curMin, v)) { }
            int curMax;
            while (v > (curMax = maxMs.get()) && !maxMs.compareAndSet(curMax, v)) { }
        }

        /** 工作緒是否全部退出。閉環：workersDone≥vus；開環：派發緒已退出且所有已提交請求都已完成。 */
        boolean allWorkersExit() {
            // Example: 100 dispatched requests make dispatchCursor 100, so exit needs 101 counts:
            // one per request plus the dispatcher's own.
            if (rpsMode()) return dispatchDone && workersDone.get() >= dispatchCursor.get() + 1;
            // In closed mode each VU loop adds exactly one exit count, including VUs cancelled
            // during their ramp.
            return workersDone.get() >= vus;
        }

        /** 每秒執行：更新進度、定案已過的時間窗、採集資源、推送快照，並判斷止損/到期/取消超時。 */
        void tick() {
            try {
            long nowMs = System.currentTimeMillis();
            // Elapsed seconds are clamped to 0..durationS, so progress never passes 100%.
            int elapsed = (int) Math.max(0, Math.min((nowMs - startWallMs) / 1000, durationS));
            if (task != null && !finished) tasks.progress(task, elapsed, durationS, "运行 " + elapsed + "s / " + durationS + "s · 请求 " + total.sum());
            int done = finalizedSec.get();
            boolean advanced = false;
            // Only fully elapsed windows are finalized: at 12 s with 5-second windows eSec is 2,
            // so buckets 0 and 1 become points while bucket 2 keeps collecting.
            int eSec = elapsed / intervalS;
            for (int sec = done; sec < eSec && sec < buckets.length; sec++) {
                // The point's sec is the window's end, so bucket 1 of a 5-second run reports 10;
                // activeLoad is read at finalization time.
                Map<String, Object> point = buckets[sec].toPoint((sec + 1) * intervalS, activeLoad.get(), intervalS);
                // Empty windows produce no point but still advance finalizedSec, leaving a gap in
                // the series.
                if (point != null) series.add(point);
                finalizedSec.set(sec + 1);
                advanced = true;
            }
            if (monitorOn && !finished) sampleResource(elapsed);
            boolean allDone = allWorkersExit();
            // Snapshots are pushed only when a new window was finalized and someone is listening,
            // so idle seconds cost nothing.
            if (advanced && !finished && hasListeners()) push(this, snapshot()); // 有新時間窗定案時推送
            // A tick already running when finish cancels the schedule can still get here, and
            // returns without ending the run twice.
            if (finished) return;
            // 止損：錯誤率達線即提前結束
            if (autoStopErrorRate > 0 && total.sum() >= autoStopMinSamples) {
                // Example: errorRate 0.2 and minSamples 50; after 60 requests with 15 errors the
                // rate 0.25 stops the run, with the reason rounded to 25.0%.
                double er = (double) errors.sum() / total.sum();
                if (er >= autoStopErrorRate) {
                    autoStopReason = "错误率 " + Math.round(er * 1000) / 10.0 + "% ≥ 止损线 " + Math.round(autoStopErrorRate * 1000) / 10.0 + "%";
                    // Remaining windows are finalized before finish so the partial last window
                    // still appears in the series.
                    finalizeRemaining(nowMs);
                    finish("autostopped", null);
                    return;
                }
            }
            // 取消後超過 CANCEL_GRACE_MS 仍未全部退出則強制定案
            boolean cancelExpired = cancelled && cancelAtMs > 0 && nowMs - cancelAtMs >= CANCEL_GRACE_MS;
            // The run ends at the deadline, when every worker has exited, or once the cancel grace
            // has passed; a cancelled run is reported as cancelled even if the deadline was also
            // reached.
            if (nowMs >= deadlineMs || allDone || cancelExpired) {
                finalizeRemaining(nowMs);
                finish(cancelled ? "cancelled" : "completed", null);
            }
            } catch (Exception e) {
                // 異常不外拋，否則 scheduleAtFixedRate 會停止後續 tick
                log.warn("压测协调器异常 run={}: {}", runId, e.toString());
            }
        }

        /**
         * Incremented by the dispatcher when a send starts too late and reported only for open
         * mode.
         */
        private final AtomicLong coordLost = new AtomicLong();  // 開環：未能按時派發的次數

        /** 定案截至當前的所有剩餘時間窗。 */
        void finalizeRemaining(long nowMs) {
            // Unlike tick this includes the current partial window: at 12.3 s with 5-second
            // windows buckets up to 2 are finalized.
            int upTo = (int) Math.max(0, Math.min((nowMs - startWallMs) / (intervalS * 1000L), buckets.length - 1));
            int done = finalizedSec.get();
            for (int sec = done; sec <= upTo; sec++) {
                Map<String, Object> point = buckets[sec].toPoint((sec + 1) * intervalS, activeLoad.get(), intervalS);
                if (point != null) series.add(point);
                finalizedSec.set(sec + 1);
            }
        }

        /** 採集 runner CPU 與記憶體：優先系統 CPU，取不到則用進程 CPU；不支援則略過。 */
        private void sampleResource(int elapsedSec) {
            // getCpuLoad is negative when unavailable and the process load is used instead; on
            // JVMs without the com.sun bean cpu stays -1 and nothing is recorded.
            try {
                OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
                double cpu = -1; long memUsedMb = -1, memTotalMb = -1;
                if (os instanceof com.sun.management.OperatingSystemMXBean s) {
                    double c = s.getCpuLoad();
                    cpu = c >= 0 ? c : Math.max(0, s.getProcessCpuLoad());
                    memUsedMb = (s.getTotalMemorySize() - s.getFreeMemorySize()) / (1024 * 1024);
                    memTotalMb = s.getTotalMemorySize() / (1024 * 1024);
                }
                if (cpu < 0) return;
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("sec", elapsedSec);
                // CPU load is stored as a percentage with one decimal: 0.4567 becomes 45.7.
                p.put("cpu", Math.round(cpu * 1000) / 10.0);
                p.put("memUsedMb", memUsedMb); p.put("memTotalMb", memTotalMb);
                resource.add(p);
            } catch (Exception ignore) { /* 資源採集失敗不影響壓測 */ }
        }

        /** 結束壓測（只執行一次）：停止執行緒、斷開在途請求、結果落庫、通知訂閱者、推進佇列並落定背景任務。 */
        synchronized void finish(String finalStatus, String error) {
            // The finished check under synchronized lets tick, cancel expiry and shutdownAll race
            // to finish while only the first call does the work.
            if (finished) return;
            finished = true;
            status = finalStatus;
            finishWallMs = System.currentTimeMillis();
            // The tick is cancelled without interrupting, since finish is often running inside
            // tick itself; shutdownNow then interrupts workers that are still sleeping.
            if (tickTask != null) tickTask.cancel(false);
            if (coordinator != null) coordinator.shutdownNow();
            if (executor != null) executor.shutdownNow();
            // In-flight calls are cancelled again to release threads blocked on I/O that started
            // after any earlier cancel.
            inFlight.values().forEach(c -> { try { c.cancel(); } catch (Exception ignore) {} });
            // The summary is built after finishWallMs is set so elapsed time and overall QPS are
            // final.
            Map<String, Object> summary = buildSummary();
            String seriesJson = Json.toJson(new ArrayList<>(series));
            try {
                // 失敗樣本含請求/回應內容，脫敏後落庫
                String samplesJson = Json.toJson(new ArrayList<>(samples));
                // Summary and samples pass through the redactor for this project before storage; a
                // database error is only logged so subscribers, slot release and the task update
                // still happen.
                db.update("UPDATE perf_run SET status=?, summary=?, series=?, error=?, finished_at=?, samples=?, resource=? WHERE id=?",
                        status, redactor.redactJson(projectId, Json.toJson(summary)), seriesJson, error, Db.now(),
                        redactor.redactJson(projectId, samplesJson), Json.toJson(new ArrayList<>(resource)), runId);
            } catch (Exception e) {
                log.error("压测结果落库失败 run={}: {}", runId, e.toString());
            }
            // finished is already true, so the final snapshot carries the final status and
            // summaryMap.
            Map<String, Object> last = snapshot();
            List<Consumer<Map<String, Object>>> subs = listeners.remove(runId);
            if (subs != null) for (Consumer<Map<String, Object>> l : subs) {
                try { l.accept(last); } catch (Exception ignore) { }
            }
            // The run is removed before drainQueue so its slot is free when the queue is
            // recounted.
            runs.remove(runId);
            drainQueue();
            // 背景任務：正常完成=成功、停止=已取消、其他（止損/中斷）=失敗
            if (task != null) {
                String bgMsg = "请求 " + total.sum() + " · 错误 " + errors.sum();
                // completed maps to task done and cancelled to task cancelled; autostopped and
                // interrupted both mark the task failed, with the auto-stop reason appended when
                // there is one.
                switch (finalStatus) {
                    case "completed" -> tasks.done(task, bgMsg);
                    case "cancelled" -> tasks.cancelled(task, bgMsg);
                    default -> tasks.fail(task, bgMsg + (autoStopReason.isEmpty() ? "" : " · " + autoStopReason));
                }
            }
        }

        Map<String, Object> buildSummary() {
            long tot = total.sum(), err = errors.sum();
            // Elapsed time is at least 1 s: 1000 requests over 20.5 s give a QPS of 48.78.
            double elapsedSec = Math.max(1, (finishWallMs - startWallMs) / 1000.0);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sceneName", sceneName);
            m.put("apiName", Json.str(config, "apiName"));
            m.put("method", Json.str(config, "method"));
            m.put("url", Json.str(config, "url"));
            m.put("envId", Json.str(config, "envId"));
            m.put("mode", mode);
            // Target RPS and late-dispatch counts exist only for open mode; closed mode reports
            // the VU count instead.
            if (rpsMode()) { m.put("targetRps", targetRps); m.put("coordLost", coordLost.get()); }
            else m.put("vus", vus);
            m.put("peakLoad", peakLoad.get());
            m.put("durationS", durationS);
            m.put("total", tot);
            m.put("iterations", iterations.sum());
            m.put("errors", err);
            double errRate = tot == 0 ? 0 : (double) err / tot;
            m.put("errorRate", round(errRate));
            long local = localErrors.sum();
            m.put("localErrors", local);
            // Target errors are all failures not classed as local, including HTTP statuses and
            // business-rule violations.
            m.put("targetErrors", err - local);
            m.put("qps", round(tot / elapsedSec));
            m.put("avgMs", tot == 0 ? 0.0 : round(sumMs.get() / (double) tot));
            // minMs reports 0 with no requests, since the counter still holds its 60000 starting
            // value.
            m.put("minMs", tot == 0 ? 0 : minMs.get());
            m.put("maxMs", maxMs.get());
            // Percentiles come from the histogram, so they are whole milliseconds capped at 60000.
            m.put("p50Ms", percentile(0.50));
            m.put("p95Ms", percentile(0.95));
            m.put("p99Ms", percentile(0.99));
            m.put("elapsedMs", finishWallMs - startWallMs);
            m.put("topErrors", topErrors());
            long segN = segCount.sum();
            if (segN > 0) {
                Map<String, Object> segs = new LinkedHashMap<>(); // 網路分段耗時分位
                segs.put("samples", segN);
                // Phase percentiles are computed only when at least one request produced timings.
                segs.put("dnsP95", histPercentile(dnsHist, 0.95)); segs.put("connP95", histPercentile(connHist, 0.95)); segs.put("tlsP95", histPercentile(tlsHist, 0.95));
                segs.put("ttfbP50", histPercentile(ttfbHist, 0.50)); segs.put("ttfbP95", histPercentile(ttfbHist, 0.95)); segs.put("bodyP95", histPercentile(bodyHist, 0.95));
                m.put("segments", segs);
            }
            if (!samples.isEmpty()) {
                m.put("failureSamples", new ArrayList<>(samples));
                int overflow = sampleOverflow.get();
                if (overflow > 0) m.put("failureSampleOverflow", overflow);
            }
            // Flow and dataset names appear only when config recorded them at start.
            if (!Json.str(config, "flowName").isEmpty()) m.put("flowName", Json.str(config, "flowName"));
            if (!Json.str(config, "datasetName").isEmpty()) m.put("datasetName", Json.str(config, "datasetName"));
            // SLA 閾值：逐項判定 + 整體 verdict
            List<Map<String, Object>> checks = thresholdChecks();
            if (!checks.isEmpty()) {
                m.put("thresholdChecks", checks);
                // The verdict is pass only when every threshold check passes.
                m.put("verdict", checks.stream().allMatch(c -> Boolean.TRUE.equals(c.get("pass"))) ? "pass" : "fail");
            }
            if (!autoStopReason.isEmpty()) m.put("autoStopReason", autoStopReason);
            return m;
        }

        /** SLA 閾值逐項判定（p95Ms / qps / errorRate）；未設閾值或無請求則返回空。 */
        List<Map<String, Object>> thresholdChecks() {
            // No thresholds or no requests gives no checks, so neither verdict field is written.
            if (thresholds.isEmpty() || total.sum() == 0) return List.of();
            List<Map<String, Object>> out = new ArrayList<>();
            Object p95 = thresholds.get("p95Ms");
            // Targets that are negative or unparsable give -1 and the check is skipped.
            if (p95 != null) { double target = parseDouble(p95, -1), actual = percentile(0.95);
                if (target >= 0) out.add(check("p95Ms", target, actual, actual <= target, "≤")); }
            Object qps = thresholds.get("qps");
            // During the run finishWallMs is 0, so the current time ends the interval and the QPS
            // check works mid-run.
            if (qps != null) { double target = parseDouble(qps, -1), actual = total.sum() / Math.max(1.0, (Math.max(finishWallMs, System.currentTimeMillis()) - startWallMs) / 1000.0);
                if (target >= 0) out.add(check("qps", target, round(actual), actual >= target, "≥")); }
            Object er = thresholds.get("errorRate");
            // Safe to divide because the early return above excludes a zero total.
            if (er != null) { double target = parseDouble(er, -1), actual = (double) errors.sum() / total.sum();
                if (target >= 0) out.add(check("errorRate", target, round(actual), actual <= target, "≤")); }
            return out;
        }

        /**
         * Builds one check entry; op records which way the comparison goes so a reader can display
         * it.
         */
        private static Map<String, Object> check(String metric, double target, double actual, boolean pass, String op) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("metric", metric); c.put("target", target); c.put("actual", actual); c.put("pass", pass); c.put("op", op);
            return c;
        }

        /** 全域延遲直方圖的 p 分位（毫秒）。 */
        int percentile(double p) {
            // Example: with 200 requests p95 targets the 190th smallest latency and returns the
            // millisecond cell where the running count reaches 190.
            long tot = total.sum(); if (tot == 0) return 0;
            // The target is at least 1, so a very small p still returns the smallest recorded
            // latency rather than 0.
            long target = Math.max(1, (long) Math.ceil(p * tot));
            long cum = 0;
            for (int ms = 0; ms <= HIST_MAX_MS; ms++) {
                cum += hist.get(ms);
                if (cum >= target) return ms;
            }
            return HIST_MAX_MS;
        }

        /** 任意直方圖的 p 分位（毫秒）。 */
        static int histPercentile(AtomicIntegerArray h, double p) {
            // Phase histograms have no separate total, so counts are summed here first.
            long tot = 0; for (int ms = 0; ms <= HIST_MAX_MS; ms++) tot += h.get(ms);
            if (tot == 0) return 0;
            long target = Math.max(1, (long) Math.ceil(p * tot));
            long cum = 0;
            for (int ms = 0; ms <= HIST_MAX_MS; ms++) { cum += h.get(ms); if (cum >= target) return ms; }
            return HIST_MAX_MS;
        }

        /** 出現次數最多的前 5 種錯誤，並標記 local/target。 */
        List<Map<String, Object>> topErrors() {
            List<Map<String, Object>> rows = new ArrayList<>();
            errorTypes.forEach((k, v) -> {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("message", k); r.put("count", v.sum());
                r.put("kind", isLocalErrorKey(k) ? "local" : "target");
                rows.add(r);
            });
            // Sorted by count, highest first; ties keep no particular order because the map's
            // iteration order is unspecified.
            rows.sort(Comparator.comparingLong(r -> -((Number) r.get("count")).longValue()));
            // The top five are copied out of the subList so the result does not stay tied to the
            // full list.
            return rows.size() > 5 ? new ArrayList<>(rows.subList(0, 5)) : rows;
        }

        /** 即時快照；結束後附帶 summaryMap。 */
        Map<String, Object> snapshot() {
            // Read while workers are writing, so the values are a loose point-in-time view rather
            // than one consistent cut.
            long tot = total.sum(), err = errors.sum();
            int sec = finalizedSec.get();
            // qps 取最近一個已定案時間窗的平均每秒請求數
            long lastWindow = sec > 0 && sec <= buckets.length ? buckets[sec - 1].count.sum() : 0;
            // QPS is the last finalized window's count per second: 240 requests in a 5-second
            // window give 48.
            long lastWindowQps = Math.round(lastWindow / (double) Math.max(1, intervalS));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", runId);
            m.put("project_id", projectId);
            m.put("scene_id", sceneId);
            m.put("scene_name", sceneName);
            m.put("configMap", config);
            // Before finish the status reads running; afterwards it is the final status set in
            // finish.
            m.put("status", finished ? status : "running");
            m.put("running", !finished);
            // Elapsed seconds stop at durationS even while the run is finishing past its deadline.
            m.put("elapsedSec", Math.min(durationS, (int) ((System.currentTimeMillis() - startWallMs) / 1000)));
            m.put("durationS", durationS);
            m.put("vus", rpsMode() ? targetRps : vus);  // 閉環=併發 VU；開環=目標 RPS
            m.put("mode", mode);
            m.put("activeVus", activeLoad.get()); // 當前實際併發（發包中的 VU / 在途請求數）
            m.put("iterations", iterations.sum());
            m.put("total", tot);
            m.put("errors", err);
            m.put("localErrors", localErrors.sum());
            m.put("errorRate", tot == 0 ? 0.0 : round((double) err / tot));
            m.put("qps", round(lastWindowQps));
            m.put("avgMs", tot == 0 ? 0.0 : round(sumMs.get() / (double) tot));
            m.put("p95Ms", percentile(0.95));
            m.put("maxMs", maxMs.get());
            m.put("series", new ArrayList<>(series));
            if (monitorOn && !resource.isEmpty()) m.put("resource", new ArrayList<>(resource));
            // 執行中的階段性 SLA 判定
            if (!thresholds.isEmpty() && tot > 0) {
                // verdictSoFar uses the same checks as the final verdict, applied to the counts so
                // far.
                List<Map<String, Object>> checks = thresholdChecks();
                if (!checks.isEmpty()) m.put("verdictSoFar", checks.stream().allMatch(c -> Boolean.TRUE.equals(c.get("pass"))) ? "pass" : "fail");
            }
            // The full summary is attached only once the run has finished.
            if (finished) m.put("summaryMap", buildSummary());
            return m;
        }
    }

    /** 時間窗桶：累積窗內請求統計，tick 時轉為曲線點；窗內分位用蓄水池抽樣近似。 */
    static final class SecBucket {
        /**
         * One time window of a run. add is called by worker threads and toPoint by the
         * coordinator, both synchronized, so the counts, the segment sums and the reservoir stay
         * consistent with each other.
         */
        final LongAdder count = new LongAdder(), errCount = new LongAdder(); // 窗內請求數 / 失敗數
        final AtomicLong sumMs = new AtomicLong(); final AtomicInteger maxMs = new AtomicInteger(0), minMs = new AtomicInteger(HIST_MAX_MS);
        // 網路分段耗時累計
        private long segN, segDns, segConn, segTls, segTtfb, segBody;
        // 蓄水池抽樣：不超過 BUCKET_RESERVE 項時精確，超過則為近似
        private final long[] reserve = new long[BUCKET_RESERVE];
        /**
         * seen counts all latencies offered to the reservoir, including those not kept.
         */
        private long seen = 0;

        synchronized void add(int ms, boolean ok) {
            count.increment();
            if (!ok) errCount.increment();
            sumMs.addAndGet(ms);
            // Plain check-then-set is enough here because add is synchronized.
            if (ms > maxMs.get()) maxMs.set(ms);
            if (ms < minMs.get()) minMs.set(ms);
            seen++;
            if (seen <= BUCKET_RESERVE) reserve[(int) seen - 1] = ms;
            else {
                // Reservoir sampling: the 6000th latency draws an index in 0..5999 and replaces a
                // slot only if the index is below 5000, so it is kept with probability 5000/6000.
                long idx = (long) (ThreadLocalRandom.current().nextDouble() * seen);
                if (idx < BUCKET_RESERVE) reserve[(int) idx] = ms;
            }
        }

        synchronized void addSegments(HttpEngine.LatencySegments seg) {
            segN++;
            // Negative phase values add nothing yet still count in segN, so window averages treat
            // a missing phase as zero.
            if (seg.dnsMs >= 0) segDns += seg.dnsMs; if (seg.connMs >= 0) segConn += seg.connMs;
            if (seg.tlsMs >= 0) segTls += seg.tlsMs; segTtfb += seg.ttfbMs; if (seg.bodyMs >= 0) segBody += seg.bodyMs;
        }

        /** 轉為曲線點；窗內無請求則返回 null。 */
        synchronized Map<String, Object> toPoint(int sec, int activeNow, int intervalS) {
            // An empty window yields null and its caller adds no point.
            long c = count.sum();
            if (c == 0) return null;
            long e = errCount.sum();
            List<Long> sorted = sampleSorted();
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("sec", sec);
            p.put("vus", activeNow);                // 定案時刻的實際併發
            p.put("requests", c);
            // Example: 240 requests in a 5-second window give 48 QPS.
            p.put("qps", round(c / (double) Math.max(1, intervalS)));      // 窗內平均每秒請求數
            p.put("avgMs", round(sumMs.get() / (double) c));
            p.put("minMs", minMs.get());
            p.put("maxMs", maxMs.get());
            p.put("p50Ms", percentileOf(sorted, 0.50));
            p.put("p95Ms", percentileOf(sorted, 0.95));
            p.put("errors", e);
            p.put("errorRate", round(e / (double) c));
            if (segN > 0) { // 窗內網路分段平均耗時
                p.put("dnsMs", round(segDns / (double) segN));
                p.put("connMs", round(segConn / (double) segN));
                p.put("tlsMs", round(segTls / (double) segN));
                p.put("ttfbMs", round(segTtfb / (double) segN));
                p.put("bodyMs", round(segBody / (double) segN));
            }
            return p;
        }

        /** 蓄水池樣本排序後返回。 */
        private List<Long> sampleSorted() {
            // Only the filled part of the reservoir is sorted: fewer than 5000 latencies means all
            // of them, and the window percentiles are then exact.
            int n = (int) Math.min(seen, BUCKET_RESERVE);
            List<Long> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(reserve[i]);
            out.sort(null);
            return out;
        }

        private static int percentileOf(List<Long> sorted, double p) {
            if (sorted.isEmpty()) return 0;
            // Nearest-rank index: with 5 samples p95 gives ceil(4.75) - 1 = 4, the largest, and
            // p50 gives 2, the middle one.
            long idx = (long) Math.ceil(p * sorted.size()) - 1;
            if (idx < 0) idx = 0;
            if (idx >= sorted.size()) idx = sorted.size() - 1;
            return (int) (long) sorted.get((int) idx);
        }
    }

    /**
     * Rounds to two decimals: 48.7804 becomes 48.78.
     */
    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    // 錯誤訊息截斷長度
    private static final int ERROR_MSG_MAX = 200;

    /** 數值解析：Number 直接取值，否則按字串解析，失敗返回 fallback。 */
    private static double parseDouble(Object v, double fallback) {
        // Used for thresholds and auto-stop values, which may arrive as JSON numbers or as text;
        // null or unparsable text gives the fallback.
        if (v == null) return fallback;
        if (v instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(String.valueOf(v).trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Cuts to the first 200 characters, matching the limit used for error keys and sample texts.
     */
    private static String truncate(String s) { return s.length() <= ERROR_MSG_MAX ? s : s.substring(0, ERROR_MSG_MAX); }

    /** Authorization 標頭值（鍵名不分大小寫）的 SHA-256 前 8 位元組十六進位；無此標頭返回 null。 */
    public static String authFingerprint(Map<String, String> headers) {
        // The first header whose name matches authorization ignoring case is used.
        String value = null;
        for (var e : headers.entrySet()) {
            if ("authorization".equalsIgnoreCase(e.getKey())) { value = e.getValue(); break; }
        }
        if (value == null) return null;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 bytes of the digest are kept, giving 16 hex characters.
            return HexFormat.of().formatHex(d, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** 沿 cause 鏈取最底層異常的訊息。 */
    private static String rootMessage(Throwable e) {
        // Walks to the deepest cause; a cause that points to itself stops the walk.
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        // Exceptions without a message fall back to toString, so the error key still names the
        // exception type.
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /** 失敗歸因鍵：本地網路錯誤與其他請求異常使用不同前綴。 */
    static String errorKeyOf(Throwable e, String suffix) {
        // isLocalErrorKey matches on the start of the local-network prefix written here, so the
        // two prefixes must change together.
        return isLocalNetworkError(e) ? "本地网络异常" + suffix + ": " + rootMessage(e)
                : "请求异常" + suffix + ": " + rootMessage(e);
    }

    /** errKey 是否為本地網路錯誤。 */
    static boolean isLocalErrorKey(String errKey) { return errKey != null && errKey.startsWith("本地网络"); }

    /** 沿 cause 鏈判斷是否為 runner 本地網路資源問題（埠綁定失敗、無路由、位址不可用、緩衝區不足）。 */
    static boolean isLocalNetworkError(Throwable e) {
        // Checks each exception along the cause chain, stopping at null or at a cause that points
        // to itself.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof BindException) return true;
            if (t instanceof NoRouteToHostException) return true;
            String msg = t.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase(Locale.ROOT);
                // Messages are lower-cased with Locale.ROOT so matching does not depend on the
                // default locale; any listed phrase anywhere in the chain marks the error as
                // local.
                if (lower.contains("eaddrnotavail") || lower.contains("enobufs")
                        || lower.contains("address already in use") || lower.contains("address not available")
                        || lower.contains("cannot assign requested address") || lower.contains("no buffer space available"))
                    return true;
            }
        }
        return false;
    }
}
