/*
 * Runs a saved flow's steps in order for one run and records the outcome: prepareRun parses the
 * steps, builds a skeleton row list, inserts a running flow_run row and registers an in-memory
 * progress map and a background task under a new runId. start hands execute to a virtual-thread
 * pool, while run calls it on the caller's thread. execute walks the top-level steps: block steps
 * go to BlockExecutor, which calls back into runFlowLeaf for its leaves, and plain steps are
 * retried in loop rounds through runRound. runRound picks the API, UI or mini-program path, each
 * of which does plain retries first and then AI self-heal. Every change to a row is pushed to
 * subscribers and saved in redacted form. At the end the run's state is removed from liveRuns,
 * listeners and runTasks by execute, or by failRun if an exception escapes.
 */
package com.galbevio.flow;

import com.galbevio.ai.agent.AiAgentService;
import com.galbevio.ai.agent.SelfHealAgent;
import com.galbevio.collab.SecretRedactor;
import com.galbevio.core.exec.BlockExecutor;
import com.galbevio.core.exec.BlockSteps;
import com.galbevio.core.exec.ExecService;
import com.galbevio.core.exec.StepOrchestration;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Extracts;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.SuccessChecks;
import com.galbevio.mp.MpEngine;
import com.galbevio.mp.MpSteps;
import com.galbevio.store.Db;
import com.galbevio.ui.UiEngine;
import com.galbevio.ui.UiSteps;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 流程执行引擎：串行执行步骤、上下文提取与注入、失败自愈重试。 */
@Service
public class FlowService {

    private static final Logger log = LoggerFactory.getLogger(FlowService.class);

    private final Db db;
    private final ExecService execService;
    private final AiAgentService agent;
    private final TaskRegistry tasks;
    /**
     * Background-task handle per runId, added in prepareRun and removed in finishFlowTask or
     * failRun; cancelRun looks the task up here, so once a run has ended it can no longer be
     * cancelled.
     */
    private final Map<String, TaskRegistry.Task> runTasks = new ConcurrentHashMap<>();
    /**
     * Each submitted run gets its own virtual thread, so waits and sleeps inside steps do not hold
     * a fixed-size pool.
     */
    private final ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Mutable progress map per runId; a run is in this map only between prepareRun and its end,
     * and liveView and subscribe treat absence as "already finished".
     */
    private final Map<String, Map<String, Object>> liveRuns = new ConcurrentHashMap<>();
    /**
     * Subscribers per run; copy-on-write lists let push iterate while subscribe or an unsubscribe
     * closure changes the list from another thread.
     */
    private final Map<String, CopyOnWriteArrayList<Consumer<Map<String, Object>>>> listeners = new ConcurrentHashMap<>();
    private SecretRedactor redactor;
    private UiEngine uiEngine; // 真实浏览器 UI 步骤引擎；为 null 表示当前运行形态未装配浏览器
    private MpEngine mpEngine; // 小程序 UI 步骤引擎；为 null 表示当前运行形态未装配

    /**
     * Required collaborators come through the constructor; the redactor and both step engines
     * arrive through optional setters, so the service still starts when those beans are absent.
     */
    public FlowService(Db db, ExecService execService, AiAgentService agent, TaskRegistry tasks) {
        this.db = db;
        this.execService = execService;
        this.agent = agent;
        this.tasks = tasks;
        this.redactor = new SecretRedactor(db, null); // 默认实例，setter 注入后替换
    }

    @Autowired(required = false)
    public void setRedactor(SecretRedactor redactor) {
        // A null argument keeps the default redactor built in the constructor, so redactor is
        // never null when persisting.
        if (redactor != null) {
            this.redactor = redactor;
        }
    }

    @Autowired(required = false)
    public void setUiEngine(UiEngine uiEngine) {
        // When no UI engine is wired this stays null, and runUiRound then fails every UI step with
        // an "engine not assembled" error instead of throwing.
        this.uiEngine = uiEngine;
    }

    @Autowired(required = false)
    public void setMpEngine(MpEngine mpEngine) {
        this.mpEngine = mpEngine;
    }

    /** 启动收尾：上次若在执行中崩溃/强杀，遗留 running 状态的执行记录无人接管，标记 interrupted 避免长期显示"执行中"。 */
    @PostConstruct
    public void reclaimOrphans() {
        try {
            // The statement updates every row still marked running, not one run; it runs once at
            // bean initialisation, before this instance has started any run of its own.
            int n = db.update("UPDATE flow_run SET status='interrupted' WHERE status='running'");
            if (n > 0) {
                log.info("启动收尾：{} 条遗留 running 流程执行记录标记为 interrupted", n);
            }
        } catch (RuntimeException e) {
            log.warn("流程执行遗留记录收尾失败：{}", e.getMessage());
        }
    }

    /**
     * 应用退出收尾：仍在内存中跑的 run 随 JVM 结束而中断——其 DB 行此刻若未落终态就只能等下次启动
     * {@link #reclaimOrphans()} 扫描。退出时就地打 interrupted 标记，下次启动不必再追溯这批记录。
     */
    @PreDestroy
    public void finishLiveOnShutdown() {
        // Only runs still in liveRuns are touched, and the status='running' guard keeps a row that
        // already reached a terminal status from being overwritten.
        for (String runId : liveRuns.keySet()) {
            try {
                db.update("UPDATE flow_run SET status='interrupted' WHERE id=? AND status='running'", runId);
            } catch (RuntimeException e) {
                log.warn("退出收尾流程执行 {} 失败：{}", runId, e.getMessage());
            }
        }
    }

    public String start(Map<String, Object> flow, String envId) {
        // The placeholder is created on the caller's thread, so an empty flow throws to the caller
        // before anything is submitted, and the returned runId is already queryable.
        String runId = prepareRun(flow);
        pool.submit(() -> {
            try {
                execute(flow, envId, runId);
            } catch (Throwable t) {
                // 异步执行兜底：未捕获异常否则仅入线程池、不落库、占位一直"执行中"
                failRun(runId, t);
            }
        });
        return runId;
    }

    /**
     * Synchronous variant: it returns the persisted record, and on failure it finalises the run
     * before rethrowing.
     */
    public Map<String, Object> run(Map<String, Object> flow, String envId) {
        String runId = prepareRun(flow);
        try {
            return execute(flow, envId, runId);
        } catch (Throwable t) {
            failRun(runId, t);
            // Runtime exceptions are rethrown unchanged; checked exceptions and Errors are wrapped
            // in IllegalStateException because the method declares no checked throws.
            throw t instanceof RuntimeException re ? re : new IllegalStateException(t);
        }
    }

    /** 正在执行的运行详情快照（运行详情页实时展示用）；已结束返回 null。 */
    public Map<String, Object> liveView(String runId) {
        // The top-level map is copied so callers cannot change live fields, and "steps" is rebuilt
        // by parsing the last serialized step_results, so the view reflects the most recent flush
        // rather than row edits not yet flushed.
        Map<String, Object> p = liveRuns.get(runId);
        if (p == null) return null;
        Map<String, Object> view = new LinkedHashMap<>(p);
        view.put("steps", Json.list(String.valueOf(view.get("step_results"))));
        return view;
    }

    /** 订阅实时进度推送（进度变化时触发）；返回解除订阅的关闭动作，运行已结束返回 null。 */
    public Runnable subscribe(String runId, Consumer<Map<String, Object>> listener) {
        // Only runs still in liveRuns accept subscribers; the returned closure removes the
        // listener from the same list instance it was added to.
        if (!liveRuns.containsKey(runId)) return null;
        CopyOnWriteArrayList<Consumer<Map<String, Object>>> list = listeners
                .computeIfAbsent(runId, x -> new CopyOnWriteArrayList<>());
        list.add(listener);
        return () -> list.remove(listener);
    }

    /** 创建执行占位记录并注册实时进度，返回 runId（不执行步骤）。步骤行先按块控制结构铺成骨架，
     *  包含块的子步有独立树形路径，实时面板能逐级渲染。 */
    private String prepareRun(Map<String, Object> flow) {
        String flowId = Json.str(flow, "id");
        String projectId = Json.str(flow, "project_id");
        // Steps are stored as a JSON string in the flow's "steps" field; an empty list aborts
        // before any database row or progress entry exists.
        List<Map<String, Object>> steps = Json.list(Json.str(flow, "steps"));
        if (steps.isEmpty()) throw new IllegalStateException("流程没有可执行的步骤");
        List<Map<String, Object>> skeleton = new ArrayList<>();
        // Rows are numbered from 1; for example, a third top-level step that is a loop with two
        // children yields rows with paths "3", "3.1" and "3.2", and block rows keep their numeric
        // index alongside the string blockPath.
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> step = steps.get(i);
            if (BlockSteps.isBlockStep(step)) {
                Map<String, Object> blockRow = new LinkedHashMap<>();
                blockRow.put("index", i + 1);
                blockRow.put("block", BlockSteps.kind(step));
                blockRow.put("blockPath", String.valueOf(i + 1));
                String bn = Json.str(step, "name");
                blockRow.put("name", bn.isBlank() ? BlockSteps.defaultBlockName(step) : bn);
                blockRow.put("status", "pending");
                skeleton.add(blockRow);
                // Child rows are appended directly after their block row, so the flat skeleton
                // lists the tree in depth-first order.
                addBlockChildRows(step, String.valueOf(i + 1), 0, skeleton);
            } else {
                // Plain top-level rows get no blockPath; execute keys them in rowByPath by their
                // index instead.
                Map<String, Object> item = newFlowRow(step);
                item.put("index", i + 1);
                skeleton.add(item);
            }
        }
        // The same timestamp is used for the database row and the progress map so both show the
        // same created_at.
        String runId = newId(), now = Db.now();
        // The row starts as running with the full skeleton, so a page loaded before the first step
        // still shows every step as pending.
        db.update("INSERT INTO flow_run(id,flow_id,project_id,status,step_results,context_snapshot,retry_count,created_at) VALUES(?,?,?,?,?,?,?,?)",
                runId, flowId, projectId, "running", Json.toJson(skeleton), "{}", 0, now);
        // 实时进度：随执行演进，运行详情页轮询/订阅这份快照
        Map<String, Object> progress = new LinkedHashMap<>();
        // The progress map mirrors the flow_run columns plus runtime-only fields: _t0 is the start
        // time for cost_ms, steps holds the live row objects that execution mutates, and
        // step_results holds the JSON of those rows as of the last sync.
        progress.put("id", runId);
        progress.put("flow_id", flowId);
        progress.put("project_id", projectId);
        progress.put("flow_name", Json.str(flow, "name"));
        progress.put("status", "running");
        progress.put("step_results", Json.toJson(skeleton));
        progress.put("context_snapshot", "{}");
        progress.put("retry_count", 0);
        progress.put("created_at", now);
        progress.put("_t0", System.currentTimeMillis());
        progress.put("running", true);
        // The same skeleton list object is stored under "steps"; execute and failRun read it back
        // and update rows in place.
        progress.put("steps", skeleton);
        progress.put("current", null);
        // Registered before the task is created, so liveRuns already lists the run when the
        // background task becomes visible.
        liveRuns.put(runId, progress);
        String flowName = Json.str(flow, "name");
        // A blank or missing flow name falls back to a generic title; the message reports the
        // top-level step count, in which a block counts as one step.
        runTasks.put(runId, tasks.startCancellable("流程执行",
                flowName != null && !flowName.isBlank() ? flowName : "流程", "准备执行，共 " + steps.size() + " 步", null));
        return runId;
    }

    /** 把块内子步按树路径追加成骨架行（缩进深度=depth+1，if 分支标 branch 标记）。
     *  深度达到 4 层后不再展开。 */
    private void addBlockChildRows(Map<String, Object> block, String path, int depth, List<Map<String, Object>> skeleton) {
        // Depth cap: a top-level block is expanded with depth 0 and its children get blockDepth 1.
        // Tracing down, rows go as deep as blockDepth 4, and the children of a block sitting at
        // blockDepth 4 get no rows, because the recursive call receives depth 4 and returns here.
        if (depth >= 4) return;
        // If blocks expand their two branches under the extra segments ".t" and ".e" at the same
        // depth; for example, block 2 gives rows 2.t.1, 2.t.2 and 2.e.1.
        if ("if".equals(BlockSteps.kind(block))) {
            appendBranchRows(block, "then", path + ".t", depth, skeleton);
            appendBranchRows(block, "else", path + ".e", depth, skeleton);
            return;
        }
        List<Map<String, Object>> kids = BlockSteps.childrenOf(block);
        for (int i = 0; i < kids.size(); i++) {
            Map<String, Object> kid = kids.get(i);
            // Child paths extend the parent path with a 1-based position, so "2.1.3" is the third
            // child of the first child of top-level step 2.
            String at = path + "." + (i + 1);
            if (BlockSteps.isBlockStep(kid)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("index", at);
                row.put("block", BlockSteps.kind(kid));
                row.put("blockPath", at);
                row.put("blockDepth", depth + 1);
                String n = Json.str(kid, "name");
                row.put("name", n.isBlank() ? BlockSteps.defaultBlockName(kid) : n);
                row.put("status", "pending");
                skeleton.add(row);
                addBlockChildRows(kid, at, depth + 1, skeleton);
            } else {
                Map<String, Object> row = newFlowRow(kid);
                row.put("index", at);
                row.put("blockPath", at);
                row.put("blockDepth", depth + 1);
                skeleton.add(row);
            }
        }
    }

    /** if 分支子步骨架：用临时 loop 包装复用 addBlockChildRows，再给新增行标 branch 标记。 */
    private void appendBranchRows(Map<String, Object> block, String branchKey, String branchPath, int depth,
            List<Map<String, Object>> skeleton) {
        Object v = block.get(branchKey);
        // A missing or non-list branch adds no rows; entries that are not maps are dropped before
        // expansion.
        if (!(v instanceof List<?> list)) return;
        List<Map<String, Object>> fake = new ArrayList<>();
        for (Object o : list) if (o instanceof Map<?, ?> m) fake.add((Map<String, Object>) m);
        int mark = skeleton.size();
        // The wrapper is a copy, so the real step map is not modified; it carries the branch list
        // as children and is relabelled as a loop so the recursive call expands it as a plain
        // container and does not re-enter the if path.
        Map<String, Object> wrapper = new LinkedHashMap<>(block);
        wrapper.put("children", fake);
        wrapper.put("block", "loop");
        addBlockChildRows(wrapper, branchPath, depth, skeleton);
        // Every row appended after mark belongs to this branch, nested descendants included, so
        // all of them receive the branch tag.
        for (int i = mark; i < skeleton.size(); i++) skeleton.get(i).put("branch", branchKey);
    }

    /** 把块执行返回明细中的块摘要行同步回对应骨架行。 */
    private void syncBlockRows(Map<String, Map<String, Object>> rowByPath, BlockExecutor.Outcome bo) {
        for (Map<String, Object> line : bo.detail) {
            // Leaf rows are skipped here because runFlowLeaf already updated those same row
            // objects while the block ran.
            if (!line.containsKey("block")) continue; // 只同步块摘要行；叶子行由执行回调直接更新
            // Outcome lines are matched to skeleton rows through their index rendered as a string,
            // which for block rows is the same string as their blockPath key.
            Map<String, Object> skeletonRow = rowByPath.get(String.valueOf(line.get("index")));
            if (skeletonRow == null) continue;
            for (String k : new String[]{"success", "error", "counts", "loopMode", "loopTotal",
                    "blockRound", "branch", "whileExhausted", "stopped", "skipped"}) {
                if (line.containsKey(k)) skeletonRow.put(k, line.get(k));
            }
            // A skipped flag takes precedence over success; a summary line with neither flag set
            // ends up as failed.
            skeletonRow.put("status", Boolean.TRUE.equals(line.get("skipped")) ? "skipped"
                    : (Boolean.TRUE.equals(line.get("success")) ? "success" : "failed"));
        }
    }

    /** 块本身或其子孙行中是否有失败行。 */
    private boolean blockFailedInRow(List<Map<String, Object>> stepResults, String path) {
        // Matching on path plus "." keeps block "1" from claiming rows of block "10": "10" equals
        // neither "1" nor starts with "1.". Top-level plain rows have no blockPath and are never
        // considered.
        String prefix = path + ".";
        for (Map<String, Object> row : stepResults) {
            Object p = row.get("blockPath");
            if (p == null) continue;
            String ps = String.valueOf(p);
            if ((ps.equals(path) || ps.startsWith(prefix)) && "failed".equals(row.get("status"))) return true;
        }
        return false;
    }

    /** 块内叶子步单轮收束后的汇总结果。 */
    private record FlowStepRun(boolean success, boolean stopOuter, boolean interrupted) {}

    /** 块内单个普通步的一轮（成功由调用方统计、进度照常上报到行上）。 */
    private FlowStepRun runFlowLeaf(Map<String, Object> step, Map<String, Object> item, String envId,
            Map<String, Object> session, List<Map<String, Object>> projectRules, String projectId, String flowName,
            Map<String, Object> progress, String runId, int[] retries, TaskRegistry.Task bg,
            int totalSteps, String path, Map<String, Object> envVars) {
        // 执行条件：不通过跳过（计跳过、不计失败），与线性循环分支同口径
        String skipReason = StepOrchestration.conditionSkipReason(step, session, envVars);
        // A skipped leaf returns success false with both flags false, and it is closed at once so
        // it does not linger as running.
        if (skipReason != null) {
            item.put("status", "skipped");
            item.put("skipped", true);
            item.put("error", skipReason);
            closeStep(progress, runId);
            return new FlowStepRun(false, false, false);
        }
        // The wait runs only after the condition check passes; when sleep reports an interruption
        // the leaf is left untouched and only the interrupted flag is set.
        if (StepOrchestration.sleep(StepOrchestration.waitMsOf(step))) {
            return new FlowStepRun(false, false, true);
        }
        // The same row object is reused across rounds of an enclosing loop, so per-round fields
        // from the previous round are cleared first.
        item.remove("extracted");
        item.remove("retries");
        item.remove("plainRetries");
        item.remove("blockRound");
        item.put("status", "running");
        // Inside a block, current.index is the path string, while top-level steps publish a
        // number.
        progress.put("current", Map.of("index", path, "name", String.valueOf(item.get("name"))));
        flushProgress(progress, runId, false);
        // Block leaves have no position in the top-level sequence, so the task progress is
        // reported as 0 of the top-level count and the path appears in the message.
        if (bg != null) tasks.progress(bg, 0L, totalSteps, "步 " + path + "：" + item.get("name"));

        boolean success = runRound(step, item, envId, session, projectRules, projectId, flowName,
                progress, runId, retries);
        // Extraction runs only on success, and the extracted values go into session, where later
        // steps and block conditions read them.
        if (success) applyStepExtract(step, item, session);

        progress.put("retry_count", retries[0]);
        progress.put("context_snapshot", Json.toJson(session));
        closeStep(progress, runId);
        // Only a failed step with stopOnFail explicitly set to true asks the outer block to stop.
        boolean stopOuter = !success && Boolean.TRUE.equals(step.get("stopOnFail"));
        return new FlowStepRun(success, stopOuter, false);
    }

    /** 步成功后按步骤类型应用 extract 规则（UI/MP 走引擎，HTTP 走响应体+header+set_cookie）。 */
    private void applyStepExtract(Map<String, Object> step, Map<String, Object> item, Map<String, Object> session) {
        // UI and mini-program steps extract from engine state through their engines' applyExtract;
        // anything else is treated as an HTTP step and extracts from the recorded response.
        if (UiSteps.isUiStep(step)) {
            List<Map<String, Object>> extracted = UiEngine.applyExtract(step.get("extract"), session);
            if (!extracted.isEmpty()) item.put("extracted", extracted);
        } else if (MpSteps.isMpStep(step)) {
            List<Map<String, Object>> extracted = MpEngine.applyExtract(step.get("extract"), session);
            if (!extracted.isEmpty()) item.put("extracted", extracted);
        } else {
            // If the row has no response map, extraction runs against an empty map and therefore
            // has no body, headers or cookies to read.
            Map<String, Object> respObj = mapOf(item.get("response"));
            List<Map<String, Object>> extracted = Extracts.apply(step.get("extract"),
                    Json.str(respObj, "body"), session, Extracts.headersFrom(respObj), Extracts.setCookiesFrom(respObj));
            if (!extracted.isEmpty()) item.put("extracted", extracted);
        }
    }

    private static double num0(Object v) {
        return v instanceof Number n ? n.doubleValue() : 0;
    }

    /** 构建流程步骤骨架行（接口/UI/小程序三类统一形态）。 */
    private Map<String, Object> newFlowRow(Map<String, Object> step) {
        Map<String, Object> item = new LinkedHashMap<>();
        // Row names fall back to a generated label when the step has a blank name, which gives all
        // three step kinds the same row shape.
        if (UiSteps.isUiStep(step)) {
            item.put("ui", true);
            String uiName = Json.str(step, "name");
            item.put("name", uiName.isBlank() ? "UI: " + UiEngine.locatorText(UiSteps.uiOf(step)) : uiName);
        } else if (MpSteps.isMpStep(step)) {
            item.put("mp", true);
            String mpName = Json.str(step, "name");
            item.put("name", mpName.isBlank() ? "MP: " + MpEngine.stepName(MpSteps.mpOf(step)) : mpName);
        } else {
            String apiId = Json.str(step, "apiId");
            // API steps read the current name from api_def; a deleted or unknown API still gets a
            // row, labelled with its id, and runRound later fails that step.
            Map<String, Object> api = db.queryOne("SELECT id,name FROM api_def WHERE id=? AND deleted=0", apiId);
            item.put("apiId", apiId);
            item.put("name", api == null ? "(接口已删除: " + apiId + ")" : Json.str(api, "name"));
        }
        item.put("status", "pending");
        return item;
    }

    /** 停止执行：取消在步边界生效，正在跑的单步跑完后中断。 */
    public boolean cancelRun(String runId) {
        // Cancelling only raises a request flag; execute checks it before each top-level step, so
        // the step currently running is allowed to finish.
        TaskRegistry.Task bg = runTasks.get(runId);
        return bg != null && tasks.cancel(bg.id());
    }

    /** 执行流程全部步骤并落终态，返回持久化后的执行记录（附步骤明细与汇总）。 */
    @SuppressWarnings("unchecked")
    private Map<String, Object> execute(Map<String, Object> flow, String envId, String runId) {
        // The progress map must already exist, which prepareRun guarantees; stepResults is the
        // same list object held there, so in-place row updates are what later flushes serialize.
        Map<String, Object> progress = liveRuns.get(runId);
        List<Map<String, Object>> stepResults = (List<Map<String, Object>>) progress.get("steps");
        List<Map<String, Object>> steps = Json.list(Json.str(flow, "steps")); // 快照里的步骤：执行中编辑画布不影响本次
        String projectId = Json.str(flow, "project_id");
        String flowName = Json.str(flow, "name");
        // 项目级业务成功判定规则：步骤未单独配置时作为整流程的成功判定基线
        List<Map<String, Object>> projectRules;
        // If the project lookup or rule parsing throws, the run continues with no project baseline
        // rules.
        try {
            Map<String, Object> project = db.queryOne("SELECT success_rule FROM project WHERE id=?", projectId);
            projectRules = SuccessChecks.parse(project == null ? null : Json.str(project, "success_rule"));
        } catch (RuntimeException e) {
            projectRules = List.of();
        }
        Map<String, Object> session = new LinkedHashMap<>();
        Map<String, Object> envVars = envVarsOf(envId); // 块控制结构判条件可见环境变量（与各引擎占位符解析同源）
        // A one-element array serves as a mutable counter shared with the lambda and the round
        // methods; it sums AI self-heal attempts only, not plain retries.
        int[] retries = new int[1];
        boolean anyFailed = false;
        boolean stopped = false;
        TaskRegistry.Task bg = runTasks.get(runId);

        // 叶子步更新同一 detail 行对象，树路径映射让块展开与普通步落行走同一套逻辑
        Map<String, Map<String, Object>> rowByPath = new LinkedHashMap<>();
        for (Map<String, Object> row : stepResults) {
            Object p = row.get("blockPath");
            rowByPath.put(p == null ? String.valueOf(row.get("index")) : String.valueOf(p), row);
        }
        BlockExecutor.Ctx bctx = new BlockExecutor.Ctx(session, envVars);
        int totalSteps = steps.size();
        // 块内叶子步经由注入的单步执行回调运行
        List<Map<String, Object>> finalRules = projectRules;
        // Leaf callback for BlockExecutor: it updates the skeleton row for the path, appends it to
        // emit, and reports through flags[0] a stop-outer request and through flags[1] an
        // interruption. A path with no skeleton row is ignored.
        BlockExecutor.LeafRunner blockLeaf = (blockStep, blockPath, emit, flags) -> {
            Map<String, Object> stepRow = rowByPath.get(blockPath);
            if (stepRow == null) return;
            FlowStepRun r = runFlowLeaf(blockStep, stepRow, envId, session, finalRules, projectId,
                    flowName, progress, runId, retries, bg, totalSteps, blockPath, envVars);
            emit.add(stepRow);
            flags[0] = r.stopOuter() ? 1 : 0;
            flags[1] = r.interrupted() ? 1 : 0;
        };

        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> step = steps.get(i);
            // Cancellation is checked only between top-level steps; loop rounds and block
            // internals run on once started.
            if (bg != null && bg.isCancelRequested()) {
                stopped = true;
                break;
            }
            if (BlockSteps.isBlockStep(step)) {
                String path = String.valueOf(i + 1);
                Map<String, Object> blockRow = rowByPath.get(path);
                blockRow.put("status", "running");
                progress.put("current", Map.of("index", i + 1, "name", String.valueOf(blockRow.get("name"))));
                flushProgress(progress, runId, false);
                // The block runs with the shared session and environment context, so values
                // extracted inside it remain visible to the following top-level steps.
                BlockExecutor.Outcome bo = BlockExecutor.runBlock(step, path, 1, bctx, blockLeaf);
                syncBlockRows(rowByPath, bo);
                progress.put("retry_count", retries[0]);
                progress.put("context_snapshot", Json.toJson(session));
                closeStep(progress, runId);
                // Failure is derived from the synced rows, so a failure anywhere in the block's
                // subtree marks the run as having a failed step.
                if (blockFailedInRow(stepResults, path)) anyFailed = true;
                if (bo.stopInsideBlock || bo.stopOuter) {
                    stopped = true;
                    break;
                }
                continue;
            }
            // Plain top-level rows are found by index; the positional fallback covers a row that
            // has no key in the map.
            Map<String, Object> item = rowByPath.getOrDefault(String.valueOf(i + 1), stepResults.get(i));
            // 执行条件：不通过则跳过
            String skipReason = StepOrchestration.conditionSkipReason(step, session, envVars);
            if (skipReason != null) {
                item.put("status", "skipped");
                item.put("skipped", true);
                item.put("error", skipReason);
                closeStep(progress, runId); // 跳过步骤秒完成：到终态即收尾（极速跑不堆积 running）
                continue;
            }
            // An interrupted pre-step wait stops the whole run, unlike a failed condition, which
            // only skips the step.
            if (StepOrchestration.sleep(StepOrchestration.waitMsOf(step))) {
                stopped = true;
                break;
            }
            // Each round reuses the same row, so after the loop the row shows only the last round;
            // loopRound is recorded only when there is more than one round.
            int rounds = StepOrchestration.loopTimesOf(step);
            for (int round = 1; round <= rounds; round++) {
                if (rounds > 1) item.put("loopRound", round);
                item.remove("extracted");
                item.remove("retries");
                item.remove("plainRetries");
                item.put("status", "running"); // 进行中状态，实时面板据此呈现执行中
                progress.put("current", Map.of("index", i + 1, "name", String.valueOf(item.get("name"))));
                flushProgress(progress, runId, false);
                if (bg != null) {
                    tasks.progress(bg, i, steps.size(), "第 " + (i + 1) + "/" + steps.size() + " 步：" + item.get("name"));
                }

                // Any failed round sets anyFailed, even if a later round of the same step
                // succeeds.
                boolean success = runRound(step, item, envId, session, projectRules, projectId, flowName, progress, runId, retries);
                if (success) {
                    applyStepExtract(step, item, session);
                } else {
                    anyFailed = true;
                }

                progress.put("retry_count", retries[0]);
                progress.put("context_snapshot", Json.toJson(session));
                closeStep(progress, runId);

                // stopOnFail leaves the round loop here and the step loop through the stopped
                // check that follows.
                if (!success && Boolean.TRUE.equals(step.get("stopOnFail"))) {
                    stopped = true;
                    break;
                }
            }
            if (stopped) break;
        }
        // 中断：未跑完的步（运行中与未开始）一律收口为跳过，不留 pending 残值
        for (Map<String, Object> s : stepResults) {
            if ("pending".equals(s.get("status")) || "running".equals(s.get("status"))) s.put("status", "skipped");
        }
        // 流程执行结束：释放本次 run 占有的 UI/小程序会话
        if (uiEngine != null) uiEngine.releaseRun(runId);
        if (mpEngine != null) mpEngine.releaseRun(runId);
        // Precedence: any stop (cancel, interrupted wait, stopOnFail or a block stop) gives
        // failed; otherwise any failed row gives partial; a run where every step was skipped still
        // counts as success.
        String status = stopped ? "failed" : anyFailed ? "partial" : "success";
        // Counts are taken over every skeleton row, block summary rows included; for example, 6
        // rows with 3 successes and 1 skip give passed 3, skipped 1 and failed 2.
        int passed = (int) stepResults.stream().filter(s -> Boolean.TRUE.equals(s.get("success"))).count();
        int skipped = (int) stepResults.stream()
                .filter(s -> "skipped".equals(s.get("status")) && !Boolean.TRUE.equals(s.get("success"))).count();
        // 分层汇总（条件步计入跳过，不混入失败）
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("flowName", flowName);
        summary.put("envId", envId == null ? "" : envId);
        summary.put("total", stepResults.size());
        summary.put("passed", passed);
        summary.put("failed", stepResults.size() - passed - skipped);
        if (skipped > 0) summary.put("skipped", skipped);
        summary.put("status", status);
        summary.put("selfHealRetries", retries[0]);
        // If _t0 is missing, the cost falls back to about zero milliseconds instead of failing the
        // finish.
        long t0 = progress.get("_t0") instanceof Number n ? n.longValue() : System.currentTimeMillis();
        long costMs = System.currentTimeMillis() - t0;
        String finishedAt = Db.now();
        // 持久化内容脱敏：step_results 含接口响应等，可能含敏感数据
        db.update("UPDATE flow_run SET status=?, step_results=?, context_snapshot=?, retry_count=?, finished_at=?, cost_ms=? WHERE id=?",
                status, redactor.redactJson(projectId, Json.toJson(stepResults)), Json.toJson(session),
                retries[0], finishedAt, costMs, runId);
        // 内存快照做终态（实时面板自此停轮询/取消订阅）；对外最终结果仍从库重查
        progress.put("status", status);
        progress.put("current", null);
        progress.put("running", false);
        progress.put("finished_at", finishedAt);
        progress.put("cost_ms", costMs);
        progress.remove("_t0");
        syncStepResults(progress);
        liveRuns.remove(runId);
        push(runId, new LinkedHashMap<>(progress));
        listeners.remove(runId);
        // Finishing the task also removes it from runTasks, so cancelRun returns false from here
        // on.
        finishFlowTask(runId, status, passed, stepResults.size());
        // The result is re-read from the database, so its step_results are the redacted stored
        // version, while steps carries the in-memory rows.
        Map<String, Object> out = db.queryOne("SELECT * FROM flow_run WHERE id=?", runId);
        out.put("steps", stepResults);
        out.put("summaryMap", summary);
        return out;
    }

    /** 单步多轮：执行 → 先按步骤重试配置机械重试（不调 AI）→ 仍失败时调 AI 自愈重试
     *  （受自愈开关、最大次数与单步 noHeal 约束；补丁只在本次运行内叠加）。返回成功与否 */
    @SuppressWarnings("unchecked")
    private boolean runRound(Map<String, Object> step, Map<String, Object> item, String envId,
            Map<String, Object> session, List<Map<String, Object>> projectRules, String projectId,
            String flowName, Map<String, Object> progress, String runId, int[] retries) {
        // UI and mini-program steps go to their own engines; every other step is treated as an API
        // call identified by apiId.
        if (UiSteps.isUiStep(step)) {
            return runUiRound(step, item, envId, session, projectId, flowName, progress, runId, retries);
        }
        if (MpSteps.isMpStep(step)) {
            return runMpRound(step, item, envId, session, projectId, flowName, progress, runId, retries);
        }
        String apiId = Json.str(step, "apiId");
        Map<String, Object> api = db.queryOne(
                "SELECT id,name,method,url,body_type,req_schema,json_schema FROM api_def WHERE id=? AND deleted=0", apiId);
        // A missing or deleted API fails the step without sending a request and without any retry
        // or heal.
        if (api == null) {
            item.put("success", false);
            item.put("status", "failed");
            item.put("error", "接口不存在或已删除");
            return false;
        }
        // 业务成功断言：步骤未单独配置时继承项目级规则，successCheckSource 标记来源
        List<Map<String, Object>> checkRules;
        String checkSource;
        try {
            // Rules on the step replace the project rules; invalid rules throw
            // IllegalArgumentException, which fails the step before any request is sent.
            List<Map<String, Object>> stepRules = SuccessChecks.parse(step.get("successCheck"));
            checkRules = stepRules.isEmpty() ? projectRules : stepRules;
            // checkSource is "step", "project", or empty when no rules apply; it is stored only
            // when some rules exist.
            checkSource = stepRules.isEmpty() ? (projectRules.isEmpty() ? "" : "project") : "step";
        } catch (IllegalArgumentException e) {
            item.put("success", false);
            item.put("status", "failed");
            item.put("error", "successCheck 配置非法: " + e.getMessage());
            return false;
        }
        // 步骤级规则：只看有无传输错误与规则本身，不看响应断言；步骤级否定断言下不做自愈
        boolean suppress = "step".equals(checkSource);
        // Heal is blocked by noHeal, or when step-level rules are negative; project-level negative
        // rules do not block it.
        boolean healBlocked = Boolean.TRUE.equals(step.get("noHeal")) || (suppress && SuccessChecks.negative(checkRules));
        // retryCfg[0] is the number of plain retries and retryCfg[1] the wait before each one;
        // with {2, 500} the request is sent at most three times before any self-heal.
        int[] retryCfg = StepOrchestration.retryOf(step); // 机械重试：原样重发（不改请求、不调 AI）
        int plainRetries = 0;
        // 重放补丁：累积 AI 修复结果叠加到后续重跑上，单次运行内生效，不改原始配置
        Map<String, Object> override = new LinkedHashMap<>();
        Map<String, Object> result = execService.run(apiId, envId, session, nullIfEmpty(override));
        String bizError = businessError(checkRules, result, suppress);
        while (!stepOk(result, bizError, suppress) && plainRetries < retryCfg[0]) {
            plainRetries++;
            // When the wait is interrupted the loop ends with the current result, and the counter
            // has already counted that retry.
            if (StepOrchestration.sleep(retryCfg[1])) break; // 中断：用当前结果并出本步
            item.put("retrying", plainRetries);
            flushProgress(progress, runId, false);
            result = execService.run(apiId, envId, session, nullIfEmpty(override));
            bizError = businessError(checkRules, result, suppress);
        }
        if (plainRetries > 0) item.put("plainRetries", plainRetries);
        List<Map<String, Object>> heals = new ArrayList<>();
        int retry = 0;
        // Self-heal runs only while the step still fails, heal is allowed, an agent exists with
        // heal enabled, and fewer than maxRetries patches have been applied.
        while (!stepOk(result, bizError, suppress) && !healBlocked
                && agent != null && agent.selfHealEnabled() && retry < agent.maxRetries()) {
            // The agent is given the transport error if there is one, otherwise the business-rule
            // violation.
            String healError = Json.str(result, "error");
            if (healError.isEmpty()) healError = bizError;
            item.put("healing", retry + 1);
            flushProgress(progress, runId, false);
            Map<String, Object> heal;
            try {
                heal = agent.repair(projectId, flowName, apiOf(api), mapOf(result.get("request")),
                        mapOf(result.get("response")), healError, listOf(result.get("asserts")), session);
            } catch (Exception e) {
                item.put("heal_error", e.getMessage());
                break;
            }
            Map<String, Object> patch = mapOf(heal.get("patch"));
            // Only a non-empty patch counts as a retry and triggers a rerun, which uses all
            // accumulated patches.
            if (!patch.isEmpty()) {
                retry++;
                override.putAll(patch);
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("attempt", retry);
                rec.put("analysis", String.valueOf(heal.get("analysis")));
                rec.put("category", String.valueOf(heal.get("category")));
                rec.put("patch", patch);
                rec.put("patched", true);
                if (heal.get("agent") != null) rec.put("agent", heal.get("agent"));
                if (heal.get("trace") != null) rec.put("trace", heal.get("trace"));
                heals.add(rec);
                item.put("healing", retry);
                flushProgress(progress, runId, false);
                result = execService.run(apiId, envId, session, override);
                bizError = businessError(checkRules, result, suppress);
            } else {
                // 无补丁可应用：记录分析后停止重试，不空转
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("attempt", retry + 1);
                rec.put("analysis", String.valueOf(heal.get("analysis")));
                rec.put("category", String.valueOf(heal.get("category")));
                rec.put("patched", false);
                if (heal.get("agent") != null) rec.put("agent", heal.get("agent"));
                if (heal.get("trace") != null) rec.put("trace", heal.get("trace"));
                heals.add(rec);
                break;
            }
        }
        item.remove("healing");
        item.remove("retrying");
        // The run-wide counter grows by applied patches only.
        retries[0] += retry;
        boolean success = stepOk(result, bizError, suppress);
        item.put("success", success);
        item.put("status", success ? "success" : "failed");
        item.put("logId", result.get("logId"));
        item.put("request", result.get("request"));
        item.put("response", result.get("response"));
        item.put("asserts", result.get("asserts"));
        if (suppress) item.put("assertsSuppressed", true); // 步骤级规则取代了响应断言的判定
        String error = Json.str(result, "error");
        // The row's error is the transport error if present, else the business violation, else an
        // empty string.
        item.put("error", error.isEmpty() ? (bizError == null ? "" : bizError) : error);
        if (!checkRules.isEmpty()) {
            item.put("successCheck", checkRules);
            item.put("successCheckSource", checkSource);
        }
        if (!heals.isEmpty()) item.put("heals", heals);
        if (retry > 0) item.put("retries", retry);
        return success;
    }

    /** 执行环境的已解析环境变量（块控制结构求值与条件跳过共用同一份上下文，与各引擎占位符解析同源） */
    private Map<String, Object> envVarsOf(String envId) {
        // A null or blank envId passes a null environment to resolvedEnvVars instead of querying
        // the database.
        Map<String, Object> env = envId == null || envId.isBlank() ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        return execService.resolvedEnvVars(env);
    }

    /** UI 步骤一轮：保持 item 形态与接口步骤一致（success/status/error/healing/heals），结果面板无需区分类型 */
    private boolean runUiRound(Map<String, Object> step, Map<String, Object> item, String envId,
            Map<String, Object> session, String projectId, String flowName,
            Map<String, Object> progress, String runId, int[] retries) {
        if (uiEngine == null) {
            item.put("success", false);
            item.put("status", "failed");
            item.put("error", "UI 步骤引擎未装配（当前运行形态不支持 UI 步）");
            return false;
        }
        // The environment is read again on every UI round, so base URL and variables come from the
        // stored environment at that moment.
        Map<String, Object> env = envId == null || envId.isBlank() ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        Map<String, Object> envVars = execService.resolvedEnvVars(env);
        String baseUrl = execService.envBaseUrl(env);
        // Top-level rows carry a numeric index; block rows carry a path string, so the engine
        // receives 1 for them.
        int index = item.get("index") instanceof Number n ? n.intValue() : 1;
        int[] retryCfg = StepOrchestration.retryOf(step);
        Map<String, Object> uiPatch = new LinkedHashMap<>();
        UiEngine.StepResult r = null;
        // round numbers each engine call: plain attempts use 1..retries+1 and each heal rerun adds
        // one; for example, with one plain retry and one patch the calls are rounds 1, 2 and 3.
        int plain = 0, round = 0, attempt = 0;
        do {
            round = attempt + 1;
            r = uiEngine.runOnce(step, item, index, runId, session, envVars, baseUrl, projectId,
                    uiPatch.isEmpty() ? null : uiPatch, round);
            // The loop ends on success or once retryCfg[0] retries have been made; an interrupted
            // wait also ends it and still counts as a plain retry.
            if (r.success() || attempt >= retryCfg[0]) break;
            plain++;
            if (StepOrchestration.sleep(retryCfg[1])) break;
            item.put("retrying", plain);
            flushProgress(progress, runId, false);
            attempt++;
        } while (true);
        if (plain > 0) item.put("plainRetries", plain);
        boolean healBlocked = Boolean.TRUE.equals(step.get("noHeal")); // 仅单步 noHeal 禁止自愈
        List<Map<String, Object>> heals = new ArrayList<>();
        int retry = 0;
        // Unlike the API path, healing also requires the failure kind to be one the UI engine
        // reports as healable.
        while (!r.success() && !healBlocked && UiEngine.healableKind(r.errorKind())
                && agent != null && agent.selfHealEnabled() && retry < agent.maxRetries()) {
            item.put("healing", retry + 1);
            flushProgress(progress, runId, false);
            Map<String, Object> heal;
            try {
                // The agent receives the step's UI definition, the error and the state captured at
                // failure, not an HTTP request and response.
                heal = agent.repairUi(projectId, flowName, UiSteps.uiOf(step), r.error(), r.stateOnFail(), session);
            } catch (Exception e) {
                item.put("heal_error", e.getMessage());
                break;
            }
            Map<String, Object> patch = mapOf(heal.get("patch"));
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("attempt", retry + 1);
            rec.put("analysis", String.valueOf(heal.get("analysis")));
            rec.put("category", String.valueOf(heal.get("category")));
            if (patch.isEmpty()) {
                rec.put("patched", false);
                heals.add(rec);
                break;
            }
            // A patch whose keys all fall outside the whitelist still counts as an attempt and
            // triggers a rerun with the unchanged accumulated patch.
            Map<String, Object> clean = new LinkedHashMap<>();
            for (String k : SelfHealAgent.UI_PATCH_WHITELIST) {
                if (patch.get(k) != null) clean.put(k, patch.get(k)); // 白名单过滤：只保留 UI 步可用的补丁字段
            }
            retry++;
            uiPatch.putAll(clean);
            rec.put("patch", clean);
            rec.put("patched", true);
            heals.add(rec);
            item.put("healing", retry);
            flushProgress(progress, runId, false);
            round++;
            r = uiEngine.runOnce(step, item, index, runId, session, envVars, baseUrl, projectId, uiPatch, round);
        }
        item.remove("healing");
        item.remove("retrying");
        retries[0] += retry;
        item.put("success", r.success());
        item.put("status", r.success() ? "success" : "failed");
        item.put("error", r.error());
        if (!heals.isEmpty()) item.put("heals", heals);
        if (retry > 0) item.put("retries", retry);
        return r.success();
    }

    /** 小程序 UI 步骤一轮：同 {@link #runUiRound} 的重试/自愈骨架，换用小程序引擎与补丁白名单 */
    private boolean runMpRound(Map<String, Object> step, Map<String, Object> item, String envId,
            Map<String, Object> session, String projectId, String flowName,
            Map<String, Object> progress, String runId, int[] retries) {
        // Same retry and heal structure as the UI path, but with no base URL argument and the
        // mini-program whitelist.
        if (mpEngine == null) {
            item.put("success", false);
            item.put("status", "failed");
            item.put("error", "小程序步骤引擎未装配（当前运行形态不支持 mp 步）");
            return false;
        }
        Map<String, Object> env = envId == null || envId.isBlank() ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        Map<String, Object> envVars = execService.resolvedEnvVars(env);
        // Block rows hold a path string in index, so the engine receives 1 for them.
        int index = item.get("index") instanceof Number n ? n.intValue() : 1;
        int[] retryCfg = StepOrchestration.retryOf(step);
        Map<String, Object> mpPatch = new LinkedHashMap<>();
        MpEngine.StepResult r = null;
        int plain = 0, round = 0, attempt = 0;
        do {
            round = attempt + 1;
            r = mpEngine.runOnce(step, item, index, runId, session, envVars, projectId,
                    mpPatch.isEmpty() ? null : mpPatch, round);
            // With retryCfg[0] zero the engine runs once and the loop exits straight after.
            if (r.success() || attempt >= retryCfg[0]) break;
            plain++;
            if (StepOrchestration.sleep(retryCfg[1])) break;
            item.put("retrying", plain);
            flushProgress(progress, runId, false);
            attempt++;
        } while (true);
        if (plain > 0) item.put("plainRetries", plain);
        boolean healBlocked = Boolean.TRUE.equals(step.get("noHeal"));
        List<Map<String, Object>> heals = new ArrayList<>();
        int retry = 0;
        // Healing requires a failure kind that the mini-program engine marks as healable.
        while (!r.success() && !healBlocked && MpEngine.healableKind(r.errorKind())
                && agent != null && agent.selfHealEnabled() && retry < agent.maxRetries()) {
            item.put("healing", retry + 1);
            flushProgress(progress, runId, false);
            Map<String, Object> heal;
            try {
                heal = agent.repairMp(projectId, flowName, MpSteps.mpOf(step), r.error(), r.stateOnFail(), session);
            } catch (Exception e) {
                item.put("heal_error", e.getMessage());
                break;
            }
            Map<String, Object> patch = mapOf(heal.get("patch"));
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("attempt", retry + 1);
            rec.put("analysis", String.valueOf(heal.get("analysis")));
            rec.put("category", String.valueOf(heal.get("category")));
            if (patch.isEmpty()) {
                rec.put("patched", false);
                heals.add(rec);
                break;
            }
            Map<String, Object> clean = new LinkedHashMap<>();
            // Only whitelisted keys reach the engine, and the recorded patch shows that filtered
            // version.
            for (String k : SelfHealAgent.MP_PATCH_WHITELIST) {
                if (patch.get(k) != null) clean.put(k, patch.get(k));
            }
            retry++;
            mpPatch.putAll(clean);
            rec.put("patch", clean);
            rec.put("patched", true);
            heals.add(rec);
            item.put("healing", retry);
            flushProgress(progress, runId, false);
            round++;
            r = mpEngine.runOnce(step, item, index, runId, session, envVars, projectId, mpPatch, round);
        }
        item.remove("healing");
        item.remove("retrying");
        retries[0] += retry;
        item.put("success", r.success());
        item.put("status", r.success() ? "success" : "failed");
        item.put("error", r.error());
        if (!heals.isEmpty()) item.put("heals", heals);
        if (retry > 0) item.put("retries", retry);
        return r.success();
    }

    /** 兜底收敛：执行中未捕获异常时，把执行记录标为 failed、清理实时进度与订阅，
     *  避免运行详情一直显示"执行中"。 */
    @SuppressWarnings("unchecked")
    private void failRun(String runId, Throwable t) {
        log.warn("流程执行 {} 异常终止：{}", runId, t.toString());
        // 后台任务中心：兜底收敛，避免占位永停"进行中"
        TaskRegistry.Task bg = runTasks.remove(runId);
        if (bg != null) tasks.fail(bg, "执行异常中断: " + t.getMessage());
        Map<String, Object> progress = liveRuns.remove(runId);
        // No progress map means the run was already finalised or was never registered; the guarded
        // update then changes only a row still marked running.
        if (progress == null) {
            listeners.remove(runId);
            try { // 无实时进度：只把库中仍为 running 的记录标 failed
                db.update("UPDATE flow_run SET status='failed' WHERE id=? AND status='running'", runId);
            } catch (RuntimeException ignore) {
                // 收尾失败不再抛出
            }
            return;
        }
        List<Map<String, Object>> stepResults = (List<Map<String, Object>>) progress.get("steps");
        // 收口未跑完的步：运行中与未开始（pending）的一律标 failed
        for (Map<String, Object> s : stepResults) {
            if ("running".equals(s.get("status")) || "pending".equals(s.get("status"))) {
                s.put("success", false);
                s.put("status", "failed");
                s.put("error", "执行异常中断: " + t.getMessage());
            }
        } // 已有终态的步保持不变
        try {
            // Redacted with the project id kept in the progress map; this update has no running
            // guard, so it overwrites whatever status the row had.
            db.update("UPDATE flow_run SET status='failed', step_results=? WHERE id=?",
                    redactor.redactJson(String.valueOf(progress.get("project_id")), Json.toJson(stepResults)), runId);
        } catch (RuntimeException ignore) {
            // 收尾失败不再抛出
        }
        progress.put("status", "failed");
        progress.put("current", null);
        progress.put("running", false);
        syncStepResults(progress);
        // Subscribers get the failed snapshot before their list is dropped.
        push(runId, new LinkedHashMap<>(progress));
        listeners.remove(runId);
    }

    /** 流程执行结束 → 完成/失败/取消后台任务。 */
    private void finishFlowTask(String runId, String status, int passed, int total) {
        TaskRegistry.Task bg = runTasks.remove(runId);
        if (bg == null) return;
        String msg = "通过 " + passed + "/" + total + " 步";
        // A cancel request decides the outcome regardless of status; otherwise only success
        // completes the task, and partial or failed both fail it.
        if (bg.isCancelRequested()) tasks.cancelled(bg, msg + "（已停止）");
        else if ("success".equals(status)) tasks.done(bg, msg);
        else tasks.fail(bg, msg);
    }

    private void syncStepResults(Map<String, Object> progress) {
        // The live rows are serialized into step_results, which is the string that liveView parses
        // and that gets persisted.
        List<Map<String, Object>> steps = (List<Map<String, Object>>) progress.get("steps");
        progress.put("step_results", Json.toJson(steps));
    }

    /** 推送快照给订阅者；非终态顺手把脱敏后的进度持久化，刷新页面后仍能看到真实进展。 */
    private void flushProgress(Map<String, Object> progress, String runId, boolean done) {
        syncStepResults(progress);
        // Subscribers get a shallow copy of the map; nested row objects are still shared with the
        // running execution.
        push(runId, new LinkedHashMap<>(progress));
        // Every call in this class passes done false, so each flush both pushes and persists; with
        // done true only the push would happen.
        if (done) return;
        try {
            // 持久化内容脱敏（同终态路径）：库里会长期留存
            String stepJson = String.valueOf(progress.get("step_results"));
            // Redaction and the write are both inside the try, so a failure of either is logged at
            // debug level and execution carries on.
            String stored = redactor.redactJson(String.valueOf(progress.get("project_id")), stepJson);
            db.update("UPDATE flow_run SET step_results=?, context_snapshot=?, retry_count=? WHERE id=?",
                    stored, progress.get("context_snapshot"), progress.get("retry_count"), runId);
        } catch (RuntimeException e) {
            log.debug("流程执行 {} 进度持久化失败（不影响执行）：{}", runId, e.getMessage());
        }
    }

    /** 单步（或循环轮）收尾：清当前标记 + 推送 + 持久化——单步粒度的提交点。 */
    private void closeStep(Map<String, Object> progress, String runId) {
        // Clearing current before the flush tells the panel that no step is active in this saved
        // state.
        progress.put("current", null);
        flushProgress(progress, runId, false);
    }

    private void push(String runId, Map<String, Object> snap) {
        var list = listeners.get(runId);
        if (list == null || list.isEmpty()) return;
        // A listener that throws is collected and removed after the loop, so one broken subscriber
        // does not stop the others or receive later pushes.
        List<Consumer<Map<String, Object>>> failed = new ArrayList<>();
        for (var l : list) {
            try {
                l.accept(snap);
            } catch (Exception e) {
                failed.add(l);
            }
        }
        list.removeAll(failed);
    }

    /** 业务成功判定（宽松）：仅当填了 successCheck 且传输成功时，断言不过返回原因串，否则 null */
    private String businessError(List<Map<String, Object>> checkRules, Map<String, Object> result) {
        return businessError(checkRules, result, false);
    }

    /** negativeAware=true 时传输是否成功只看结果有无 error，不看 success 标记。 */
    @SuppressWarnings("unchecked")
    private String businessError(List<Map<String, Object>> checkRules, Map<String, Object> result,
            boolean negativeAware) {
        // negativeAware decides what counts as transport success: no error text, or an explicit
        // true success flag.
        boolean transportOk = negativeAware
                ? Json.str(result, "error").isEmpty() : Boolean.TRUE.equals(result.get("success"));
        // Rules are evaluated only after transport success, so a transport failure never produces
        // a business error string; the failure then shows up through stepOk.
        if (!checkRules.isEmpty() && transportOk) {
            Map<String, Object> resp = mapOf(result.get("response"));
            return SuccessChecks.violation(checkRules, Json.str(resp, "body"), resp.get("status"));
        }
        return null;
    }

    private boolean stepOk(Map<String, Object> result, String bizError, boolean negativeAware) {
        // Both modes need the absence of a business violation; they differ only in which transport
        // signal they check.
        if (negativeAware) return Json.str(result, "error").isEmpty() && bizError == null;
        return Boolean.TRUE.equals(result.get("success")) && bizError == null;
    }

    private Map<String, Object> apiOf(Map<String, Object> api) {
        // The agent gets a reduced API description; req_schema is included only when present,
        // parsed from its JSON string.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", api.get("name"));
        m.put("method", api.get("method"));
        m.put("url", api.get("url"));
        m.put("body_type", api.get("body_type"));
        String rs = Json.str(api, "req_schema");
        if (!rs.isBlank()) m.put("req_schema", Json.map(rs));
        return m;
    }

    private Map<String, Object> nullIfEmpty(Map<String, Object> override) {
        // An empty override is sent as null, so the first attempt and plain retries without
        // patches run the API unchanged.
        return override.isEmpty() ? null : override;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> mapOf(Object o) {
        // Non-map values, null included, become a fresh empty map, so callers can read keys
        // without null checks.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> listOf(Object o) {
        // A non-list value is round-tripped through JSON and parsed as a list.
        return o instanceof List ? (List<Map<String, Object>>) o : Json.list(Json.toJson(o));
    }

    private String newId() {
        // Run ids are the first 8 characters of a random UUID, all hex digits, which is much
        // shorter than a full UUID.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
