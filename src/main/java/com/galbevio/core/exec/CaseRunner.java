/*
 * Runs a stored test case as an ordered list of steps, once per dataset row, and saves a
 * test_report row holding a summary and the redacted step detail. The run overloads load the
 * project's success rules, the dataset rows and the environment once per run. They then walk the
 * steps: block steps go through BlockExecutor with a leaf callback, and other steps go through
 * runCaseLeaf, which applies skip conditions, waits and loops before runStep sends the step to
 * nested-case, UI, mini-program or API execution. A single session map is shared by the steps of a
 * run and by all its rows, so values extracted by one step are visible to later steps. Nested case
 * steps call run again with a longer ancestor chain; each child writes its own report, and its
 * detail is flattened into the parent's detail.
 */
package com.galbevio.core.exec;

import com.galbevio.collab.SecretRedactor;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Extracts;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.SuccessChecks;
import com.galbevio.mp.MpEngine;
import com.galbevio.mp.MpSteps;
import com.galbevio.store.Db;
import com.galbevio.ui.UiEngine;
import com.galbevio.ui.UiSteps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/** 用例执行引擎：顺序执行 → 每步复用 ExecService → 落 test_report → 记录执行统计。 */
@Service
public class CaseRunner {

    /** 嵌套上限（用例嵌用例最多 3 层；超限报错）。 */
    private static final int MAX_NEST_DEPTH = 3;

    private final Db db;
    private final ExecService execService;
    private final TaskRegistry tasks;
    /**
     * Starts as a SecretRedactor built in the constructor from db with a null second argument.
     * setRedactor only replaces it with a non-null instance, so it is never null when run writes a
     * report.
     */
    private SecretRedactor redactor;
    /** UI 步骤引擎（可选；不装配=纯后端形态，含 ui 步则该步报“未装配”而非崩）。 */
    private UiEngine uiEngine;
    /** 小程序步骤引擎（可选，同模式）。 */
    private MpEngine mpEngine;

    public CaseRunner(Db db, ExecService execService, TaskRegistry tasks) {
        this.db = db;
        this.execService = execService;
        this.tasks = tasks;
        this.redactor = new SecretRedactor(db, null);
    }

    /**
     * Optional injection: a null argument keeps the constructor's default redactor instead of
     * clearing it.
     */
    @Autowired(required = false)
    public void setRedactor(SecretRedactor redactor) {
        if (redactor != null) this.redactor = redactor;
    }

    /**
     * Without a UiEngine bean this stays null: UI steps then produce a failed item instead of an
     * exception, and run skips releaseRun.
     */
    @Autowired(required = false)
    public void setUiEngine(UiEngine uiEngine) {
        this.uiEngine = uiEngine;
    }

    /**
     * Same optional pattern as the UI engine, for mini-program steps.
     */
    @Autowired(required = false)
    public void setMpEngine(MpEngine mpEngine) {
        this.mpEngine = mpEngine;
    }

    /** 执行用例：登记后台任务并上报进度；完成即写 test_report。 */
    public Map<String, Object> run(Map<String, Object> testCase, String envId) {
        // Top-level entry: the ancestor chain starts with only this case's id, so a nested step
        // that points back to this case is reported as a cycle.
        String caseId = Json.str(testCase, "id");
        String caseName = Json.str(testCase, "name");
        // The background task is labelled with the case name, or with the id when the name is
        // blank. The same bg handle receives per-row progress when the dataset has more than one
        // row.
        TaskRegistry.Task bg = tasks.start("用例执行", caseName.isBlank() ? caseId : caseName, "执行中");
        try {
            Map<String, Object> report = run(testCase, envId, List.of(caseId), bg);
            Object sum = report.get("summaryMap");
            // The completion message reads the summary counts: passed 4 of total 5 gives 通过 4/5 步.
            // A report without summaryMap falls back to 完成.
            String msg = sum instanceof Map<?, ?> m
                    ? "通过 " + m.get("passed") + "/" + m.get("total") + " 步" : "完成";
            tasks.done(bg, msg);
            return report;
        } catch (RuntimeException e) {
            // Any runtime failure, including the 400 errors for empty steps or a bad dataset,
            // marks the task failed with its message, or with the exception's simple class name
            // when the message is null. The exception is then rethrown to the caller.
            tasks.fail(bg, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            throw e;
        }
    }

    /** ancestors=祖先用例 id 链（含当前用例），用于环检测 + 深度上限。 */
    public Map<String, Object> run(Map<String, Object> testCase, String envId, List<String> ancestors) {
        // Used for nested cases: bg is null, so the child run reports no progress and no done/fail
        // status.
        return run(testCase, envId, ancestors, null);
    }

    public Map<String, Object> run(Map<String, Object> testCase, String envId,
                                   List<String> ancestors, TaskRegistry.Task bg) {
        // steps is stored as a JSON string on the case. An empty list aborts with 400 before any
        // report is written.
        List<Map<String, Object>> steps = Json.list(Json.str(testCase, "steps"));
        if (steps.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "用例没有可执行的步骤");
        String caseId = Json.str(testCase, "id");

        // 断言失败判定的默认规则：从所属项目取 successRule（项目级；单步可覆盖）
        List<Map<String, Object>> projectRules;
        try {
            Map<String, Object> project = db.queryOne(
                    "SELECT success_rule FROM project WHERE id=?", Json.str(testCase, "project_id"));
            projectRules = SuccessChecks.parse(project == null ? null : Json.str(project, "success_rule"));
        } catch (RuntimeException e) {
            // If the project lookup or rule parsing fails, the rule list is empty. API steps then
            // pass on the engine result alone unless they carry their own successCheck.
            projectRules = List.of();   // 项目规则读取/解析失败时降级为无规则
        }

        // 数据集一行一跑：行字段以 row.* 前缀写入 session
        String datasetText = Json.str(testCase, "dataset");
        String datasetName = "";
        String datasetId = Json.str(testCase, "dataset_id"); // 绑定的数据集优先，否则用内嵌 dataset
        // A bound dataset_id overrides the inline dataset text and supplies datasetName for the
        // summary. A dataset_id with no matching row is a 400.
        if (!datasetId.isBlank()) {
            Map<String, Object> ds = db.queryOne("SELECT name,content FROM dataset WHERE id=?", datasetId);
            if (ds == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "绑定的数据集不存在: " + datasetId);
            datasetText = Json.str(ds, "content");
            datasetName = Json.str(ds, "name");
        }
        // parseDataset always returns at least one row, so the row loop below runs once even when
        // there is no dataset.
        List<Map<String, Object>> dataset = parseDataset(datasetText);
        // 环境解析每次运行只做一次
        Map<String, Object> envRow = envId != null && !envId.isBlank()
                ? db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId) : null;
        // Environment variables and the base URL are resolved from the same environment row. A
        // blank envId passes a null row to ExecService.
        Map<String, Object> envVars = execService.resolvedEnvVars(envRow);
        String envBaseUrl = execService.envBaseUrl(envRow);               // 仅 UI 步骤用
        // Created once outside the row loop and captured by the leaf callback, so the row and
        // block paths write into the same map.
        Map<String, Object> session = new LinkedHashMap<>();     // 跨行累积的会话变量
        List<Map<String, Object>> detail = new ArrayList<>();
        long t0 = System.currentTimeMillis();
        int passed = 0, skipped = 0;
        boolean stopped = false;
        // Holds the 1-based position of the last step started in the current row. It feeds
        // remaining when the run stops early.
        int executedSteps = 0;
        // UI/小程序步骤整次运行共用一个 runId，结束时释放
        boolean uiRunUsed = steps.stream().anyMatch(s -> UiSteps.isUiStep(s) || MpSteps.isMpStep(s));
        // The id has the form case-<caseId>- followed by the first 8 characters of a random UUID.
        // UI and mini-program steps of this run, across all rows, pass it to their engines.
        String uiRunId = "case-" + caseId + "-" + UUID.randomUUID().toString().substring(0, 8);
        String caseProjectId = Json.str(testCase, "project_id");

        // The label lets a stop from any step end all remaining dataset rows, not just the current
        // one.
        rows:
        for (int r = 0; r < dataset.size(); r++) {
            Map<String, Object> row = dataset.get(r);
            if (bg != null && dataset.size() > 1) tasks.progress(bg, r, dataset.size(), "数据行 " + (r + 1) + "/" + dataset.size());
            // 清掉上一行的 row.* 再写入本行
            session.keySet().removeIf(k -> k.startsWith("row."));
            for (Map.Entry<String, Object> e : row.entrySet()) session.put("row." + e.getKey(), e.getValue());
            // A fresh block context is built for each row, over the same session and env maps.
            BlockExecutor.Ctx bctx = new BlockExecutor.Ctx(session, envVars);
            int rowNum = r + 1;
            boolean multiRow = dataset.size() > 1;
            List<Map<String, Object>> rules = projectRules;
            // Callback that BlockExecutor uses for each leaf inside a block. It reuses runCaseLeaf
            // and reports back through emit and a two-slot flags array: slot 0 for stopOnFail and
            // slot 1 for interruption.
            BlockExecutor.LeafRunner leaf = (ls, path, emit, flags) -> {
                LeafOut lo = runCaseLeaf(ls, path, session, envId, rules, ancestors,
                        envVars, envBaseUrl, uiRunId, caseProjectId, multiRow, rowNum);
                emit.addAll(lo.detail);   // 已含 row/loop 标注 + 嵌套子步展平
                flags[0] = lo.stopOnFail ? 1 : 0;
                flags[1] = lo.interrupted ? 1 : 0;
            };
            for (int s = 0; s < steps.size(); s++) {
                Map<String, Object> step = steps.get(s);
                executedSteps = s + 1;
                if (BlockSteps.isBlockStep(step)) {
                    // 块步骤：展平块内子步明细并计数
                    BlockExecutor.Outcome bo = BlockExecutor.runBlock(step, String.valueOf(s + 1), rowNum, bctx, leaf);
                    // Block detail items are counted as skipped first, then as passed; any other
                    // item counts as failed through the summary formula.
                    for (Map<String, Object> d : bo.detail) {
                        detail.add(d);
                        if (Boolean.TRUE.equals(d.get("skipped"))) skipped++;
                        else if (Boolean.TRUE.equals(d.get("success"))) passed++;
                    }
                    // Any of the three stop signals from the block ends the whole run, including
                    // the rows not yet reached.
                    if (bo.interrupted || bo.stopInsideBlock || bo.stopOuter) { stopped = true; break rows; }
                } else {
                    // A top-level leaf's path is the 1-based step number as a string; the third
                    // step runs with path 3.
                    LeafOut lo = runCaseLeaf(step, String.valueOf(s + 1), session, envId,
                            projectRules, ancestors, envVars, envBaseUrl, uiRunId, caseProjectId, multiRow, rowNum);
                    detail.addAll(lo.detail);
                    passed += lo.passed;
                    skipped += lo.skipped;
                    // An interrupted wait and a stopOnFail failure both stop every remaining step
                    // and row.
                    if (lo.interrupted) { stopped = true; break rows; }
                    if (lo.stopOnFail) { stopped = true; break rows; }
                }
            }
        }
        // Run state for uiRunId is released once after all rows, and only for engines that are
        // wired.
        if (uiEngine != null) uiEngine.releaseRun(uiRunId);
        if (mpEngine != null) mpEngine.releaseRun(uiRunId);

        long costMs = System.currentTimeMillis() - t0;
        // failed = 明细总数 − 通过 − 跳过
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("caseName", Json.str(testCase, "name"));
        summary.put("envId", envId == null ? "" : envId);
        summary.put("total", detail.size());
        summary.put("passed", passed);
        // Worked example: 6 detail items with 3 passed and 1 skipped give failed 2. Nested step
        // items and their flattened children each count toward the total.
        summary.put("failed", detail.size() - passed - skipped);
        summary.put("costMs", costMs);
        if (uiRunUsed) summary.put("uiRunId", uiRunId); // 含 UI/小程序步时记录 runId
        if (skipped > 0) summary.put("skipped", skipped);
        if (dataset.size() > 1) {
            summary.put("datasetRows", dataset.size());
            if (!datasetName.isEmpty()) summary.put("datasetName", datasetName);
        }
        // remaining counts the steps after the stopping step in the current row: 5 steps stopped
        // at step 2 gives remaining 3. Rows not yet reached are not included.
        if (stopped) { summary.put("stopped", true); summary.put("remaining", steps.size() - executedSteps); }

        String reportId = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        // Only the detail JSON passes through the redactor, keyed by the project id; the summary
        // is stored as built.
        db.update("INSERT INTO test_report(id,project_id,case_id,case_name,summary,detail,created_at) VALUES(?,?,?,?,?,?,?)",
                reportId, Json.str(testCase, "project_id"), caseId, Json.str(testCase, "name"),
                Json.toJson(summary), redactor.redactJson(Json.str(testCase, "project_id"), Json.toJson(detail)), now);
        // The stored row is read back and given the in-memory detail, summary and session for the
        // caller. runNestedStep reads steps and summaryMap from this map.
        Map<String, Object> out = db.queryOne("SELECT * FROM test_report WHERE id=?", reportId);
        out.put("steps", detail);
        out.put("summaryMap", summary);
        out.put("session", session); // 会话变量只随返回值带出，不落报告表
        // Called after the report insert, with the same summary map that was stored.
        CaseAssets.recordExecution(db, testCase, summary); // 记录用例执行统计
        return out;
    }

    /** runCaseLeaf 出参：detail 已含 row/loop 标注 + 嵌套子步展平，附计数与中止标志。 */
    private static final class LeafOut {
        final List<Map<String, Object>> detail = new ArrayList<>();
        /**
         * passed and skipped include flattened nested child items as well as this step's own
         * rounds.
         */
        int passed;
        int skipped;
        boolean stopOnFail;
        boolean interrupted;
    }

    /** 跑单个叶步骤：条件跳过、前置等待、循环执行；path 为点分序号（顶层 "3"，块内 "2.1"）。 */
    private LeafOut runCaseLeaf(Map<String, Object> step, String path,
                                Map<String, Object> session, String envId,
                                List<Map<String, Object>> projectRules, List<String> ancestors,
                                Map<String, Object> envVars, String envBaseUrl, String uiRunId,
                                String projectId, boolean multiRow, int rowNum) {
        LeafOut o = new LeafOut();
        // indexNo 取 path 的首段
        int indexNo = path.indexOf('.') >= 0 ? Integer.parseInt(path.substring(0, path.indexOf('.'))) : Integer.parseInt(path);
        // 前置条件不满足则跳过该步，不计失败
        String skipReason = StepOrchestration.conditionSkipReason(step, session, envVars);
        if (skipReason != null) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", path.indexOf('.') >= 0 ? path : Integer.valueOf(path));
            item.put("skipped", true);
            item.put("error", skipReason);
            tagRounds(item, multiRow, rowNum, false, 0);
            o.detail.add(item);
            o.skipped++;
            return o;
        }
        // 步前等待；被中断则停止
        if (StepOrchestration.sleep(StepOrchestration.waitMsOf(step))) { o.interrupted = true; return o; }
        // 循环执行 N 次；任一轮失败且 stopOnFail 则中断
        int times = StepOrchestration.loopTimesOf(step);
        // Each round produces its own detail item, tagged with its round number when times is
        // greater than 1.
        for (int i = 1; i <= times; i++) {
            Map<String, Object> item;
            try {
                item = runStep(step, indexNo, session, envId, projectRules, ancestors,
                        envVars, envBaseUrl, uiRunId, projectId);
            } catch (RuntimeException ex) {
                item = new LinkedHashMap<>();
                item.put("index", path.indexOf('.') >= 0 ? path : Integer.valueOf(path));
                item.put("apiId", Json.str(step, "apiId"));
                item.put("name", Json.str(step, "name"));
                item.put("success", false);
                item.put("error", "步骤执行异常: " + rootMessage(ex));
            }
            // Also applied to items that an executor built, so block leaves show dotted paths such
            // as 2.1 while top-level items stay integers.
            item.put("index", path.indexOf('.') >= 0 ? path : Integer.valueOf(path)); // 嵌套标注：顶层 Integer / 块内点分 String
            tagRounds(item, multiRow, rowNum, times > 1, i);
            // childDetail only comes from nested case steps. Removing it keeps the stored item
            // flat, and the child items are placed right after their parent.
            List<Map<String, Object>> child = (List<Map<String, Object>>) item.remove("childDetail");
            o.detail.add(item);
            if (child != null) {
                o.detail.addAll(child); // 子步展平在该步之后
                // Child items are counted as passed first, then as skipped. The parent step's own
                // result is counted separately below.
                for (Map<String, Object> c : child) {
                    if (Boolean.TRUE.equals(c.get("success"))) o.passed++;
                    else if (Boolean.TRUE.equals(c.get("skipped"))) o.skipped++;
                }
            }
            // A failed round without stopOnFail lets the later rounds run. With stopOnFail, the
            // remaining rounds are dropped and the flag ends the run.
            if (Boolean.TRUE.equals(item.get("success"))) o.passed++;
            else if (Boolean.TRUE.equals(step.get("stopOnFail"))) { o.stopOnFail = true; return o; }
        }
        return o;
    }

    /** 分派叶步骤：嵌套用例、UI、小程序或接口步骤；接口步骤失败时按 retry 配置重试。 */
    private Map<String, Object> runStep(Map<String, Object> step, int index, Map<String, Object> session,
                                        String envId, List<Map<String, Object>> projectRules,
                                        List<String> ancestors, Map<String, Object> envVars, String envBaseUrl,
                                        String uiRunId, String projectId) {
        // Case steps are checked before UI and mini-program steps and get neither the session nor
        // the retry handling.
        if ("case".equals(Json.str(step, "type"))) return runNestedStep(step, index, envId, ancestors);

        // UI 步骤：直调 UI 引擎（共享 session）
        if (UiSteps.isUiStep(step)) return runUiStepWrapped(step, index, session, envVars, envBaseUrl, uiRunId, projectId);

        // 小程序步骤：直调 MpEngine（共享 session）
        if (MpSteps.isMpStep(step)) return runMpStepWrapped(step, index, session, envVars, uiRunId, projectId);

        // 接口步骤：失败时按 retry 重试
        int[] retry = StepOrchestration.retryOf(step);
        int attempt = 0;
        Map<String, Object> item;
        // Example with retry[0] = 2: a step that keeps failing runs three times and records
        // plainRetries 2. An interrupted wait ends the loop with the last failed item.
        do {
            item = runApiStep(step, index, session, envId, projectRules);
            if (Boolean.TRUE.equals(item.get("success")) || attempt >= retry[0]) break;
            attempt++;
        } while (!StepOrchestration.sleep(retry[1]));      // 等待被中断则停止重试
        if (attempt > 0) item.put("plainRetries", attempt); // 记录实际重试次数
        return item;
    }

    /** UI 步骤：直调引擎，失败按 retry 重试，成功后执行提取。 */
    private Map<String, Object> runUiStepWrapped(Map<String, Object> step, int index,
                                                 Map<String, Object> session, Map<String, Object> envVars,
                                                 String envBaseUrl, String uiRunId, String projectId) {
        // The item is built before the engine call and passed into runOnce, so the engine writes
        // into the same map that is returned.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("index", index);
        item.put("ui", true);
        item.put("name", uiStepName(step));
        if (uiEngine == null) { // 未装配：报错而不崩
            item.put("success", false);
            item.put("error", "UI 步骤引擎未装配（当前运行形态不支持 UI 步）");
            return item;
        }
        int[] retry = StepOrchestration.retryOf(step);
        UiEngine.StepResult r = null;
        int attempt = 0;
        do {
            // runOnce receives the shared item and a 1-based attempt number.
            r = uiEngine.runOnce(step, item, index, uiRunId, session, envVars, envBaseUrl, projectId, null, attempt + 1);
            if (r.success() || attempt >= retry[0]) break;
            attempt++;
        } while (!StepOrchestration.sleep(retry[1]));      // 等待被中断则停止重试
        if (attempt > 0) item.put("plainRetries", attempt); // 记录实际重试次数
        // success and error are set from the last attempt's result.
        item.put("success", r.success());
        item.put("error", r.error());
        if (r.success()) { // 成功后提取变量写入 session
            // Extraction runs only after success, so a failed UI step leaves the session
            // unchanged.
            List<Map<String, Object>> extracted = UiEngine.applyExtract(step.get("extract"), session);
            if (!extracted.isEmpty()) item.put("extracted", extracted);
        }
        return item;
    }

    /**
     * For an unnamed step, the name falls back to UI: followed by the action and a space (or
     * assert when the action is empty), then the locator text.
     */
    private static String uiStepName(Map<String, Object> step) {
        String n = Json.str(step, "name");
        if (!n.isBlank()) return n;
        Map<String, Object> ui = UiSteps.uiOf(step);
        return "UI: " + (String.valueOf(ui.getOrDefault("action", "")).isEmpty() ? "assert"
                : ui.get("action") + " ") + UiEngine.locatorText(ui);
    }

    /** 小程序步骤：直调引擎，失败按 retry 重试，成功后执行提取。 */
    private Map<String, Object> runMpStepWrapped(Map<String, Object> step, int index,
                                                 Map<String, Object> session, Map<String, Object> envVars,
                                                 String uiRunId, String projectId) {
        // Mirrors the UI wrapper, with an mp flag and without a base URL.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("index", index);
        item.put("mp", true);
        item.put("name", mpStepName(step));
        if (mpEngine == null) { // 未装配：报错而不崩
            item.put("success", false);
            item.put("error", "小程序步骤引擎未装配（当前运行形态不支持 mp 步）");
            return item;
        }
        int[] retry = StepOrchestration.retryOf(step);
        MpEngine.StepResult r = null;
        int attempt = 0;
        do {
            // Same retry contract as the UI path; success, error and extraction are handled the
            // same way below.
            r = mpEngine.runOnce(step, item, index, uiRunId, session, envVars, projectId, null, attempt + 1);
            if (r.success() || attempt >= retry[0]) break;
            attempt++;
        } while (!StepOrchestration.sleep(retry[1]));      // 等待被中断则停止重试
        if (attempt > 0) item.put("plainRetries", attempt); // 记录实际重试次数
        item.put("success", r.success());
        item.put("error", r.error());
        if (r.success()) { // 成功后提取变量写入 session
            List<Map<String, Object>> extracted = MpEngine.applyExtract(step.get("extract"), session);
            if (!extracted.isEmpty()) item.put("extracted", extracted);
        }
        return item;
    }

    /**
     * An explicit name wins; otherwise the name is MP: plus MpEngine's name for the step's mp
     * block.
     */
    private static String mpStepName(Map<String, Object> step) {
        String n = Json.str(step, "name");
        if (!n.isBlank()) return n;
        return "MP: " + MpEngine.stepName(MpSteps.mpOf(step));
    }

    /** 嵌用例步骤：递归执行子用例（独立 session），成败按子用例是否全过，子明细展平在本步之后。 */
    private Map<String, Object> runNestedStep(Map<String, Object> step, int index, String envId,
                                              List<String> ancestors) {
        String subId = Json.str(step, "caseId");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("index", index);
        item.put("type", "case");
        item.put("caseId", subId);
        // A blank caseId skips the query and is reported as a missing case.
        Map<String, Object> sub = subId.isBlank() ? null
                : db.queryOne("SELECT * FROM test_case WHERE id=? AND deleted=0", subId);
        if (sub == null) {
            item.put("name", "(用例不存在: " + subId + ")");
            item.put("success", false);
            item.put("error", "用例不存在或已删除");
            return item;
        }
        String name = Json.str(sub, "name");
        item.put("name", name);
        // 环检测：子用例 id 已在祖先链（含自身嵌自身）→ 提前终止报环，不跑
        List<String> chain = new ArrayList<>(ancestors);
        chain.add(Json.str(sub, "id"));
        if (ancestors.contains(subId)) {
            item.put("success", false);
            item.put("error", "嵌套环：用例「" + name + "」已在祖先链 " + String.join(" → ", chain));
            return item;
        }
        // The top-level chain holds one id, so with a limit of 3 a case may nest a child and a
        // grandchild. A further level, with chain A → B → C → D, is refused.
        if (chain.size() > MAX_NEST_DEPTH) {
            item.put("success", false);
            item.put("error", "嵌套超过 3 层上限: " + String.join(" → ", chain));
            return item;
        }

        Map<String, Object> childReport;
        try {
            // The child run writes its own test_report and execution stats, with a fresh session
            // and its own project's rules. Only ResponseStatusException, such as a child with no
            // steps, is caught here.
            childReport = run(sub, envId, chain);   // 递归：子用例按其所属项目的规则判定
        } catch (ResponseStatusException e) {
            item.put("success", false);
            item.put("error", "子用例无法执行: " + e.getReason());
            return item;
        }
        Map<String, Object> csum = (Map<String, Object>) childReport.get("summaryMap");
        List<Map<String, Object>> cdetail = (List<Map<String, Object>>) childReport.get("steps");
        long failed = num(csum.get("failed"));
        long passed = num(csum.get("passed"));
        // The child passes only if no step failed and it was not stopped; skipped steps do not
        // fail it.
        boolean success = failed == 0 && !Boolean.TRUE.equals(csum.get("stopped"));
        item.put("success", success);
        item.put("reportId", Json.str(childReport, "id"));
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("total", num(csum.get("total")));
        counts.put("passed", passed);
        counts.put("failed", failed);
        if (csum.get("skipped") != null) counts.put("skipped", num(csum.get("skipped")));
        item.put("counts", counts);
        if (!success) {
            item.put("error", Boolean.TRUE.equals(csum.get("stopped"))
                    ? "子用例「" + name + "」关键步骤失败提前终止（详见子报告）"
                    : "子用例「" + name + "」有 " + failed + " 步失败（详见子报告）");
        }
        // 子步明细展平到本步之后，标注归属
        List<Map<String, Object>> prefixed = new ArrayList<>();
        // Each child item is copied before it is tagged, so the list returned by the child run is
        // not modified. nested records the child case name and the parent step's index.
        for (Map<String, Object> e : cdetail) {
            Map<String, Object> copy = new LinkedHashMap<>(e);
            Map<String, Object> mark = new LinkedHashMap<>();
            mark.put("caseName", name);
            mark.put("caseIndex", index);
            copy.put("nested", mark);
            prefixed.add(copy);
        }
        item.put("childDetail", prefixed);
        return item;
    }

    /** 单个接口步骤：执行、判定成败、提取变量。 */
    @SuppressWarnings("unchecked")
    private Map<String, Object> runApiStep(Map<String, Object> step, int index, Map<String, Object> session,
                                           String envId, List<Map<String, Object>> projectRules) {
        String apiId = Json.str(step, "apiId");
        // Missing or soft-deleted APIs still produce an item with a placeholder name and empty
        // method and url, so the report keeps a row for the step.
        Map<String, Object> api = db.queryOne("SELECT id,name,method,url FROM api_def WHERE id=? AND deleted=0", apiId);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("index", index);
        item.put("apiId", apiId);
        item.put("name", api == null ? "(接口已删除: " + apiId + ")" : Json.str(api, "name"));
        item.put("method", api == null ? "" : Json.str(api, "method"));
        item.put("url", api == null ? "" : Json.str(api, "url"));
        if (api == null) {
            item.put("success", false);
            item.put("error", "接口不存在或已删除");
            return item;
        }
        // 步骤级 successCheck 优先，否则用项目规则
        List<Map<String, Object>> checkRules;
        try {
            // A non-empty step successCheck replaces the project rules entirely. An invalid one
            // fails the step before any request is sent.
            List<Map<String, Object>> stepRules = SuccessChecks.parse(step.get("successCheck"));
            checkRules = stepRules.isEmpty() ? projectRules : stepRules;
        } catch (IllegalArgumentException e) {
            item.put("success", false);
            item.put("error", "successCheck 配置非法: " + e.getMessage());
            return item;
        }

        // The request runs with the shared session. stepOverride returns null when the step has no
        // usable override.
        Map<String, Object> result = execService.run(apiId, envId, session, stepOverride(step));
        // 成败 = 引擎通过且业务规则放行
        String bizError = null;
        boolean success = Boolean.TRUE.equals(result.get("success"));
        // Business rules are checked only when the engine already reported success. They see the
        // response body and the status.
        if (success && !checkRules.isEmpty()) {
            bizError = SuccessChecks.violation(checkRules, responseBodyOf(result),
                    responseOf(result).get("status"));
            success = bizError == null;
        }
        item.put("success", success);
        item.put("request", result.get("request"));
        item.put("response", result.get("response"));
        item.put("asserts", result.get("asserts"));
        item.put("schema", result.get("schema"));
        String execErr = Json.str(result, "error");
        // An engine error takes precedence over a rule violation; with neither, error is an empty
        // string.
        item.put("error", execErr.isEmpty() ? (bizError == null ? "" : bizError) : execErr);
        item.put("logs", result.get("logs"));
        // Values are extracted from the body, headers and Set-Cookie of the response into the
        // session, where later steps and rows can read them.
        if (success) { // 成功后按 extract 从响应提取变量写入 session
            Map<String, Object> respObj = responseOf(result);
            List<Map<String, Object>> extracted = Extracts.apply(step.get("extract"),
                    Json.str(respObj, "body"), session, Extracts.headersFrom(respObj),
                    Extracts.setCookiesFrom(respObj));
            if (!extracted.isEmpty()) item.put("extracted", extracted);
        }
        return item;
    }

    /** 多行/循环时每个 item 标注行号/轮次。 */
    private void tagRounds(Map<String, Object> item, boolean multiRow, int row, boolean looped, int loop) {
        // A single-row run with one round adds neither key.
        if (multiRow) item.put("datasetRow", row);
        if (looped) item.put("loop", loop);
    }

    /** dataset JSON → 行列表；空串或空数组 = 单行空上下文；非字符串值转为 JSON 串。 */
    private List<Map<String, Object>> parseDataset(String text) {
        // Blank text yields one empty row, so the case still runs once.
        if (text == null || text.isBlank()) return List.of(Map.of());
        List<Map<String, Object>> raw;
        try {
            raw = Json.list(text);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "dataset 不是合法 JSON 数组: " + e.getMessage());
        }
        // An empty JSON array behaves like blank text.
        if (raw.isEmpty()) return List.of(Map.of());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : raw) {
            if (!(o instanceof Map)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "dataset 每行必须是对象，例如 [{\"user\":\"a\"}]");
            }
            // Keys become strings and non-string values are serialized with Json.toJson before
            // they are copied into session as row.* entries.
            Map<String, Object> row = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> row.put(String.valueOf(k),
                    v instanceof String s ? s : Json.toJson(v)));
            rows.add(row);
        }
        return rows;
    }

    /** 按环境 id 解析环境变量（无环境时传 null）。 */
    private Map<String, Object> envVarsOf(String envId) {
        Map<String, Object> env = envId != null && !envId.isBlank()
                ? db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId) : null;
        return execService.resolvedEnvVars(env);
    }

    /** step.override 中白名单字段 → 运行覆写入参；无则 null。 */
    private Map<String, Object> stepOverride(Map<String, Object> step) {
        // Only the keys body, body_type, url, headers and query are copied, and null values are
        // dropped. An override with none of them yields null, so ExecService runs without an
        // override.
        Object o = step.get("override");
        if (!(o instanceof Map)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : List.of("body", "body_type", "url", "headers", "query")) {
            if (((Map<?, ?>) o).containsKey(k) && ((Map<?, ?>) o).get(k) != null) out.put(k, ((Map<?, ?>) o).get(k));
        }
        return out.isEmpty() ? null : out;
    }

    private String responseBodyOf(Map<String, Object> result) {
        return Json.str(responseOf(result), "body");
    }

    /**
     * A missing or non-map response becomes an empty map, so callers can read body or status
     * without a null check.
     */
    private Map<String, Object> responseOf(Map<String, Object> result) {
        Object resp = result.get("response");
        return resp instanceof Map ? (Map<String, Object>) resp : Map.of();
    }

    /**
     * Any non-Number, including null, reads as 0. This keeps the nested counts from failing when a
     * summary key is absent.
     */
    private static long num(Object v) {
        return v instanceof Number n ? n.longValue() : 0;
    }

    /** 取根因异常的消息，为空则用其类名。 */
    private static String rootMessage(Throwable e) {
        // Walks to the deepest cause; the self-cause check stops on a throwable that names itself
        // as its cause.
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        String m = t.getMessage();
        return m == null || m.isBlank() ? t.getClass().getSimpleName() : m;
    }
}
