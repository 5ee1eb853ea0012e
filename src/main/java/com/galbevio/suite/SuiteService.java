/*
 * Runs the test cases of a suite in order through the case runner, either blocking the caller or
 * on a background daemon thread. The combined outcome is stored as one test_report row of type
 * suite. Both paths register a cancellable task and share runWith, which reports progress to that
 * task and at the end marks it done, failed or cancelled. For async runs, asyncTasks keeps the
 * task handle from start until the result is polled, and asyncResults keeps the finished result
 * until pollAsync takes it. A result is handed out once, and both entries are then removed.
 */
package com.galbevio.suite;

import com.galbevio.core.exec.CaseRunner;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/** 套件：按用例编排顺序执行，聚合统计落库为 type=suite 的报告。 */
@Service
public class SuiteService {

    private final Db db;
    private final CaseRunner caseRunner;
    private final TaskRegistry tasks;
    // taskId → 套件执行结果（完成后保存；按 id 索引支持同时执行多个套件）
    private final Map<String, Map<String,Object>> asyncResults = new ConcurrentHashMap<>();
    // taskId → 后台任务句柄（运行中/已完成未取走；取走后移除）。完成判断用它而非注册表快照，
    // 使结果的取用与注册表对已完成任务的清理解耦。
    private final Map<String, TaskRegistry.Task> asyncTasks = new ConcurrentHashMap<>();

    public SuiteService(Db db, CaseRunner caseRunner, TaskRegistry tasks) {
        this.db = db; this.caseRunner = caseRunner; this.tasks = tasks;
    }

    /**
     * Blocks until every case has run. A non-blank envOverride takes precedence over the suite's
     * env_id. An empty or unparsable case_ids is rejected with 400 before any task is registered.
     */
    public Map<String, Object> run(Map<String, Object> suite, String envOverride, boolean bail) {
        List<Object> caseIds = rawIds(suite);
        if (caseIds.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "套件没有可执行的用例");
        String envId = envOverride != null && !envOverride.isBlank() ? envOverride : Json.str(suite, "env_id");
        // The task title falls back to a default label when the suite name is blank.
        var bg = tasks.startCancellable("套件执行", Json.str(suite, "name").isBlank()?"测试套件":Json.str(suite, "name"), "准备中，共 " + caseIds.size() + " 个用例", null);
        return runWith(suite, envId, bail, caseIds, bg);
    }

    /** 异步启动：立即返回 taskId；前端轮询 {@link #pollAsync} 看进度。 */
    public String startAsync(Map<String, Object> suite, String envOverride, boolean bail) {
        List<Object> caseIds = rawIds(suite);
        if (caseIds.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "套件没有可执行的用例");
        String envId = envOverride != null && !envOverride.isBlank() ? envOverride : Json.str(suite, "env_id");
        var bg = tasks.startCancellable("套件执行", Json.str(suite, "name").isBlank()?"测试套件":Json.str(suite, "name"), "准备中，共 " + caseIds.size() + " 个用例", null);
        // The handle is stored before the thread starts, so a pollAsync call right after return
        // already finds it.
        String taskId = bg.id();
        asyncTasks.put(taskId, bg);
        Thread t = new Thread(() -> {
            // A RuntimeException becomes an error map, and when its message is null the
            // exception's simple class name is used.
            try { asyncResults.put(taskId, runWith(suite, envId, bail, caseIds, bg)); }
            catch (RuntimeException e) { asyncResults.put(taskId, new LinkedHashMap<>(Map.of("error", e.getMessage()==null?e.getClass().getSimpleName():e.getMessage()))); }
        }, "pylon-suite-run-" + taskId);
        // As a daemon thread it does not keep the JVM alive at shutdown.
        t.setDaemon(true); t.start();
        return taskId;
    }

    /** 查询异步套件执行进度；有结果时取走结果后清理。 */
    public Map<String, Object> pollAsync(String taskId) {
        // 未知 taskId（无句柄）→ null。
        if (!asyncTasks.containsKey(taskId)) return null;
        // 结果先被后台线程写入，再经 pollAsync 取走；有结果即取走并清理句柄，返回最终结果。
        Map<String, Object> done = asyncResults.remove(taskId);
        // Taking the result removes both entries, so a second poll for the same id returns null.
        if (done != null) { asyncTasks.remove(taskId); return done; }
        // 仍在执行：用注册表快照里的进度。
        for (var v : tasks.snapshot())
            if (taskId.equals(v.get("id"))) {
                var m = new LinkedHashMap<String,Object>();
                m.put("status", "running");
                m.put("message", v.getOrDefault("message", ""));
                m.put("done", v.getOrDefault("done", 0));
                m.put("total", v.getOrDefault("total", 0));
                m.put("cancelRequested", v.getOrDefault("cancelRequested", false));
                return m;
            }
        // 句柄在但注册表已无此任务、后台线程也没写结果——视为丢失。
        asyncTasks.remove(taskId);
        // This error map is also final, since the handle has just been removed.
        return Map.of("error", "套件执行任务已丢失（服务可能已重启），请到报告列表确认是否已落库");
    }

    /** 取消进行中的套件执行任务：置取消标记，套件循环会在下一个用例前软停止并落库已跑的部分。 */
    public boolean cancelAsync(String taskId) { return asyncTasks.containsKey(taskId) && tasks.cancel(taskId); }

    /**
     * Runs the cases in list order and builds one section per case plus step totals. It then
     * writes the suite report, sets the task's final state, and returns the stored row together
     * with the sections and the summary.
     */
    private Map<String, Object> runWith(Map<String, Object> suite, String envId, boolean bail, List<Object> caseIds, TaskRegistry.Task bg) {
        List<Map<String,Object>> sections = new ArrayList<>();
        long t0 = System.currentTimeMillis();
        int totalCases = 0, passedCases = 0, failedCases = 0;
        long stepsTotal = 0, stepsPassed = 0, stepsFailed = 0, stepsSkipped = 0;
        boolean stopped = false;
        for (int i = 0; i < caseIds.size(); i++) {
                // Cancellation is checked before each case, so the case in progress finishes and
                // the cases already run are still saved.
                if (bg.isCancelRequested()) { stopped = true; break; }
            // Ids may arrive as numbers or strings, so 12 becomes "12" as a query parameter.
            String caseId = String.valueOf(caseIds.get(i));
            Map<String, Object> testCase = db.queryOne("SELECT * FROM test_case WHERE id=? AND deleted=0", caseId);
            Map<String, Object> sec = new LinkedHashMap<>();
            sec.put("index", i+1); sec.put("caseId", caseId);
            // A missing or deleted case counts as a failed case that adds no steps to the totals.
            if (testCase == null) {
                sec.put("caseName", "(用例不存在: " + caseId + ")");
                sec.put("success", false); sec.put("error", "用例不存在或已删除");
                sections.add(sec); totalCases++; failedCases++;
                if (bail) { stopped = true; break; }
                continue;
            }
            String name = Json.str(testCase, "name");
            sec.put("caseName", name);
            // Progress reports i cases finished out of the total before case i starts.
            tasks.progress(bg, i, caseIds.size(), "用例 " + (i+1) + "/" + caseIds.size() + "：" + name);
            long c0 = System.currentTimeMillis();
            Map<String, Object> report;
            // A ResponseStatusException means the case could not start, and it is recorded as a
            // failure. Any other exception escapes and ends the whole run without a report.
            try { report = caseRunner.run(testCase, envId); }
            catch (ResponseStatusException e) {
                sec.put("success", false); sec.put("error", "用例无法执行: " + e.getReason());
                sec.put("costMs", System.currentTimeMillis() - c0);
                sections.add(sec); totalCases++; failedCases++;
                if (bail) { stopped = true; break; }
                continue;
            }
            // Counts the runner does not supply, or that are not numbers, become 0 through num.
            Map<String, Object> sum = (Map<String, Object>) report.get("summaryMap");
            long failed = num(sum.get("failed")), passed = num(sum.get("passed")), total = num(sum.get("total")), skipped = num(sum.get("skipped"));
            // A case passes only when no step failed and the runner did not stop early. Skipped
            // steps do not fail it: total 5, passed 3, skipped 2 and failed 0 is a pass.
            boolean caseOk = failed == 0 && !Boolean.TRUE.equals(sum.get("stopped"));
            sec.put("reportId", Json.str(report, "id")); sec.put("total", total);
            sec.put("passed", passed); sec.put("failed", failed);
            if (skipped > 0) sec.put("skipped", skipped);
            sec.put("success", caseOk); sec.put("costMs", System.currentTimeMillis() - c0);
            if (!caseOk) sec.put("error", Boolean.TRUE.equals(sum.get("stopped")) ? "关键步骤失败提前终止" : "有 " + failed + " 步失败");
            sections.add(sec); totalCases++;
            if (caseOk) passedCases++; else failedCases++;
            stepsTotal += total; stepsPassed += passed; stepsFailed += failed; stepsSkipped += skipped;
            // With bail set, the first failed case ends the loop, and the cases after it are not
            // counted at all.
            if (!caseOk && bail) { stopped = true; break; }
        }
        long costMs = System.currentTimeMillis() - t0;
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("suiteName", Json.str(suite, "name"));
        summary.put("envId", envId == null ? "" : envId);
        summary.put("cases", totalCases);
        summary.put("casesPassed", passedCases);
        summary.put("casesFailed", failedCases);
        summary.put("total", stepsTotal);
        summary.put("passed", stepsPassed);
        summary.put("failed", stepsFailed);
        if (stepsSkipped > 0) summary.put("skipped", stepsSkipped);
        summary.put("costMs", costMs);
        if (stopped) summary.put("stopped", true);
        // The report id is the first eight characters of a random UUID.
        String reportId = UUID.randomUUID().toString().substring(0, 8);
        // case_id is empty because the report covers many cases. The summary and the sections are
        // stored as JSON text.
        db.update("INSERT INTO test_report(id,project_id,case_id,case_name,summary,detail,created_at,type,suite_id) VALUES(?,?,?,?,?,?,?,?,?)",
                reportId, Json.str(suite, "project_id"), "", Json.str(suite, "name"),
                Json.toJson(summary), Json.toJson(sections), Db.now(), "suite", Json.str(suite, "id"));
        // The row is read back so the result has the stored columns, and then the in-memory
        // structures are attached to it.
        Map<String, Object> out = db.queryOne("SELECT * FROM test_report WHERE id=?", reportId);
        out.put("steps", sections);
        out.put("summaryMap", summary);
        // 更新后台任务状态（同步与异步执行共用 bg）
        String bgFin = "用例通过 " + passedCases + "/" + totalCases;
        // A cancel request wins, even if it arrived after the last case. Otherwise any failed case
        // or bail stop marks the task failed, so 3 of 4 cases passing gives a fail with "用例通过
        // 3/4".
        if (bg.isCancelRequested()) tasks.cancelled(bg, bgFin + "（已停止）");
        else if (failedCases > 0 || stopped) tasks.fail(bg, bgFin);
        else tasks.done(bg, bgFin);
        return out;
    }

    /**
     * case_ids holds JSON array text. Blank or unparsable text gives an empty list, which run and
     * startAsync reject with 400.
     */
    private List<Object> rawIds(Map<String, Object> suite) {
        String raw = Json.str(suite, "case_ids");
        if (raw == null || raw.isBlank()) return List.of();
        try {
            return Json.M.readValue(raw, Json.M.getTypeFactory().constructCollectionType(List.class, Object.class));
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Null, strings and any other value that is not a number count as 0.
     */
    private static long num(Object v) { return v instanceof Number n ? n.longValue() : 0; }
}
