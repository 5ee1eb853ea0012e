/*
 * Manages test plans. It stores each plan with an ordered item list, runs every item through the
 * case, flow or suite runner, and writes an aggregate report with a pass/fail verdict. Create and
 * update check the item list in replaceItems before writing it. get and list add a display status
 * to each row in decorate, based on the newest report. runWith does the execution, either on the
 * caller's thread (run) or on a daemon thread (startAsync) whose outcome waits in asyncResults
 * until pollAsync hands it out once. Both paths register a cancellable TaskRegistry task, which
 * feeds polled progress and carries the cancel flag checked between items.
 */
package com.galbevio.plan;

import com.galbevio.core.exec.CaseAssets;
import com.galbevio.core.exec.CaseRunner;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Json;
import com.galbevio.flow.FlowService;
import com.galbevio.store.Db;
import com.galbevio.suite.SuiteService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 测试计划。
 *
 * 执行链路不新增状态机：直接复用已有服务——
 *   - case  → CaseRunner.run
 *   - flow  → FlowService.run
 *   - suite → SuiteService.run
 * 在其外层包一个 plan_report 聚合（条目目标名快照 + 通过率判定 + 实时进度）。
 *
 * 判定：passRate = 通过/总数 ≥ 阈值（默认 100）→ pass，否则 fail。
 */
@Service
public class PlanService {

    private final Db db;
    private final CaseRunner caseRunner;
    private final FlowService flowService;
    private final SuiteService suiteService;
    private final TaskRegistry tasks;

    // 异步执行：任务 id → 最终 report（轮询取走即清）。
    // 进程内保存，重启即丢失。
    private final Map<String, Map<String, Object>> asyncResults = new ConcurrentHashMap<>();
    /**
     * Holds each task started by startAsync until pollAsync delivers its result or finds it gone;
     * pollAsync and cancelAsync reject ids absent here, so tasks started by run are not reachable
     * through them.
     */
    private final Map<String, TaskRegistry.Task> asyncTasks = new ConcurrentHashMap<>();

    public PlanService(Db db, CaseRunner caseRunner, FlowService flowService,
                       SuiteService suiteService, TaskRegistry tasks) {
        this.db = db;
        this.caseRunner = caseRunner;
        this.flowService = flowService;
        this.suiteService = suiteService;
        this.tasks = tasks;
    }

    /**
     * replaceItems accepts only these types; refName, loadTarget and runTarget switch on the same
     * three strings, so a new type must be added to all of them.
     */
    public static final List<String> ITEM_TYPES = List.of("case", "flow", "suite");

    // ── 计划 CRUD ──

    public List<Map<String, Object>> list(String projectId) {
        // Each row is decorated with two extra queries (latest report and item count), so listing
        // N plans issues 2N+1 queries.
        List<Map<String, Object>> rows = db.query(
                "SELECT * FROM test_plan WHERE project_id=? AND deleted=0 ORDER BY pos, created_at", projectId);
        for (Map<String, Object> r : rows) decorate(r);
        return rows;
    }

    public Map<String, Object> get(String id) {
        Map<String, Object> row = require(id);
        decorate(row);
        // Each item carries a resolved item_name, so a deleted target shows as a placeholder label
        // and does not fail the read.
        row.put("items", items(id));
        return row;
    }

    public Map<String, Object> create(String projectId, Map<String, Object> body) {
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "计划名称不能为空");
        String id = newId(); String now = Db.now();
        db.update("""
                INSERT INTO test_plan(id,project_id,name,description,env_id,pass_threshold,planned_start,planned_end,pos,created_at,updated_at)
                VALUES(?,?,?,?,?,?,?,?,?,?,?)""", id, projectId, name, Json.str(body, "description"),
                Json.str(body, "env_id"), thresholdOf(body), Json.str(body, "planned_start"),
                Json.str(body, "planned_end"), posOf(body.get("pos")), now, now);
        // Item validation runs here, after the plan row has been inserted; a bad item throws
        // BAD_REQUEST from inside replaceItems.
        replaceItems(id, body.get("items"));
        return get(id);
    }

    public Map<String, Object> update(String id, Map<String, Object> body) {
        // require throws NOT_FOUND for a missing or soft-deleted plan before any column is
        // written.
        require(id);
        // Only keys present in the body are written, so a partial body leaves other columns
        // unchanged; a name key that is present but blank is rejected.
        List<String> sets = new ArrayList<>(); List<Object> args = new ArrayList<>();
        if (body.containsKey("name")) {
            String name = Json.str(body, "name").trim();
            if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "计划名称不能为空");
            sets.add("name=?"); args.add(name);
        }
        for (String k : List.of("description", "env_id", "planned_start", "planned_end"))
            if (body.containsKey(k)) { sets.add(k + "=?"); args.add(Json.str(body, k)); }
        if (body.containsKey("pass_threshold")) { sets.add("pass_threshold=?"); args.add(thresholdOf(body)); }
        if (body.containsKey("pos")) { sets.add("pos=?"); args.add(posOf(body.get("pos"))); }
        // Archives only on Boolean true or a value whose string form is "1"; for example the
        // string "true" yields 0 and unarchives the plan.
        if (body.containsKey("archived")) { sets.add("archived=?"); args.add(Boolean.TRUE.equals(body.get("archived")) || "1".equals(String.valueOf(body.get("archived"))) ? 1 : 0); }
        // updated_at is bumped only when some column changed; an items-only body rewrites the
        // items without touching updated_at.
        if (!sets.isEmpty()) {
            sets.add("updated_at=?"); args.add(Db.now()); args.add(id);
            // The id is appended last to match the trailing WHERE placeholder; column names come
            // from fixed literals and only the values are bound.
            db.update("UPDATE test_plan SET " + String.join(",", sets) + " WHERE id=? AND deleted=0", args.toArray());
        }
        // When the items key is absent, the existing list is kept; a null or blank value clears
        // the list, because parseItems returns an empty list.
        if (body.containsKey("items")) replaceItems(id, body.get("items"));
        return get(id);
    }

    public Map<String, Object> delete(String id) {
        require(id);
        // Soft delete: the row stays with deleted=1, so require and list stop seeing it while its
        // reports keep their plan_id.
        db.update("UPDATE test_plan SET deleted=1, updated_at=? WHERE id=?", Db.now(), id);
        return Map.of("deleted", id);
    }

    // ── 条目（内容 CRUD）──

    public List<Map<String, Object>> items(String planId) {
        // Ordered by pos, which replaceItems spaces as 5000, 10000, and so on.
        List<Map<String, Object>> rows = db.query(
                "SELECT * FROM plan_item WHERE plan_id=? ORDER BY pos", planId);
        for (Map<String, Object> r : rows)
            r.put("item_name", itemName(Json.str(r, "item_type"), Json.str(r, "item_id")));
        return rows;
    }

    /** 整体替换条目列表（删旧入新，pos 按 (下标+1)×5000）。并校验结构 + 引用存在。 */
    private void replaceItems(String planId, Object raw) {
        // Every entry is checked before the old rows are deleted, so one bad entry throws before
        // the existing list is touched.
        List<Map<String, Object>> items = parseItems(raw);
        for (Map<String, Object> it : items) {
            String type = Json.str(it, "type"), itemId = Json.str(it, "id");
            if (!ITEM_TYPES.contains(type))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "条目类型非法（case|flow|suite）: " + type);
            // refName returns null for a missing target and also for a soft-deleted case, so both
            // are rejected.
            if (itemId.isBlank() || refName(type, itemId) == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "条目不存在（" + type + "）: " + itemId);
        }
        db.update("DELETE FROM plan_item WHERE plan_id=?", planId);
        String now = Db.now();
        for (int i = 0; i < items.size(); i++) {
            // pos is (index+1)*5000, so the third item gets 15000; the request keys "type" and
            // "id" are stored as item_type and item_id.
            db.update("INSERT INTO plan_item(id,plan_id,item_type,item_id,pos,created_at) VALUES(?,?,?,?,?,?)",
                    newId(), planId, Json.str(items.get(i), "type"), Json.str(items.get(i), "id"), (i + 1) * 5000, now);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parseItems(Object raw) {
        // A String is parsed as JSON text. Any other object, such as an already decoded list, is
        // serialized and parsed again so both shapes go through one parser. Any parse failure
        // becomes BAD_REQUEST.
        if (raw == null) return List.of();
        try {
            if (raw instanceof String s) {
                return s.isBlank() ? List.of() : Json.list(s);
            }
            return Json.list(Json.toJson(raw));
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "items 格式非法（[{\"type\":\"case\",\"id\":\"xx\"}]）");
        }
    }

    private String itemName(String type, String itemId) {
        String n = refName(type, itemId);
        // A missing reference becomes a "(已删除: id)" label so listings and report snapshots still
        // render.
        return n == null ? "(已删除: " + itemId + ")" : n;
    }

    private String refName(String type, String itemId) {
        return switch (type) {
            // Only the case lookup filters on a deleted flag; the flow_def and suite lookups match
            // on id alone.
            case "case" -> nameOf("SELECT name FROM test_case WHERE id=? AND deleted=0", itemId);
            case "flow" -> nameOf("SELECT name FROM flow_def WHERE id=?", itemId);
            case "suite" -> nameOf("SELECT name FROM suite WHERE id=?", itemId);
            default -> null;
        };
    }

    private String nameOf(String sql, Object arg) {
        Map<String, Object> row = db.queryOne(sql, arg);
        return row == null ? null : Json.str(row, "name");
    }

    // ── 执行核心 ──

    /**
     * 执行计划。同步执行条目并返回聚合报告（登记为可取消的后台任务以便观察进度）。
     *
     * @param envOverride 执行时环境覆盖（null/空 → 用计划自选的 env_id）
     * @param trigger     触发方式
     */
    public Map<String, Object> run(Map<String, Object> plan, String envOverride, String trigger) {
        // Items are re-read from the database by plan id; the plan map supplies only id, name,
        // env_id and project_id.
        List<Map<String, Object>> items = items(Json.str(plan, "id"));
        if (items.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "计划没有可执行的条目");
        // 把当前执行登记为后台可取消任务；条目循环缝隙协作式检查取消。
        TaskRegistry.Task bg = tasks.startCancellable("计划执行",
                Json.str(plan, "name").isBlank() ? "测试计划" : Json.str(plan, "name"),
                "准备中，共 " + items.size() + " 个条目", null);
        // Runs on the calling thread, so the caller blocks until every item finishes or a cancel
        // is seen.
        return runWith(plan, items, envOverride, trigger, bg);
    }

    /** 异步执行：建任务 → 立即返回 taskId；真正执行在 daemon 线程跑，结果经 pollAsync 轮询。 */
    public String startAsync(Map<String, Object> plan, String envOverride, String trigger) {
        List<Map<String, Object>> items = items(Json.str(plan, "id"));
        if (items.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "计划没有可执行的条目");
        TaskRegistry.Task bg = tasks.startCancellable("计划执行",
                Json.str(plan, "name").isBlank() ? "测试计划" : Json.str(plan, "name"),
                "准备中，共 " + items.size() + " 个条目", null);
        // The registry task id doubles as the async handle that pollAsync and cancelAsync take.
        String taskId = bg.id();
        asyncTasks.put(taskId, bg);
        Thread t = new Thread(() -> {
            try {
                asyncResults.put(taskId, runWith(plan, items, envOverride, trigger, bg));
            } catch (RuntimeException e) {
                asyncResults.put(taskId, new LinkedHashMap<>(Map.of(
                        "error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())));
            }
        }, "pylon-plan-run-" + taskId);
        // Daemon, so a running plan does not keep the JVM alive; its result exists only in memory.
        t.setDaemon(true);
        t.start();
        return taskId;
    }

    /** 轮询结果：null 表示任务不存在；运行中返回进度；完成后返回报告并清除。 */
    public Map<String, Object> pollAsync(String taskId) {
        // Ids that are unknown or already delivered return null.
        if (!asyncTasks.containsKey(taskId)) return null;
        Map<String, Object> done = asyncResults.remove(taskId);
        // The result is removed on the first read, so a second poll for the same id returns null.
        if (done != null) { asyncTasks.remove(taskId); return done; }
        // While the task is still running, progress fields are copied from the registry snapshot,
        // with defaults for absent keys.
        for (Map<String, Object> v : tasks.snapshot()) {
            if (taskId.equals(v.get("id"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", "running");
                m.put("message", v.getOrDefault("message", ""));
                m.put("done", v.getOrDefault("done", 0));
                m.put("total", v.getOrDefault("total", 0));
                m.put("cancelRequested", v.getOrDefault("cancelRequested", false));
                return m;
            }
        }
        // With neither a result nor a live registry entry, the id is dropped and an error map is
        // returned.
        asyncTasks.remove(taskId);
        return Map.of("error", "计划执行任务已丢失（服务可能已重启），请到计划报告列表确认是否已落库");
    }

    /** 请求取消异步执行（协作式，当前条目跑完后生效）。 */
    public boolean cancelAsync(String taskId) {
        // Returns false without asking the registry for ids not started by startAsync.
        return asyncTasks.containsKey(taskId) && tasks.cancel(taskId);
    }

    private Map<String, Object> runWith(Map<String, Object> plan, List<Map<String, Object>> items, String envOverride,
                    String trigger, TaskRegistry.Task bg) {
        String planId = Json.str(plan, "id");
        // A non-blank override wins over the plan's env_id; a blank result makes runTarget pass
        // null.
        String envId = (envOverride != null && !envOverride.isBlank()) ? envOverride : Json.str(plan, "env_id");
        // The environment name is captured once per run and stays empty when the env id is blank
        // or not found.
        String envName = envId.isBlank() ? "" : orEmpty(nameOf("SELECT name FROM environment WHERE id=? AND deleted=0", envId));

        String reportId = newId(); String startedAt = Db.now();
        // The report is inserted as running before any item executes, so decorate shows the plan
        // as running meanwhile; the threshold comes from the stored plan row, not from the plan
        // map.
        db.update("""
                INSERT INTO plan_report(id,project_id,plan_id,plan_name,exec_status,total,pass_threshold,trigger,started_at)
                VALUES(?,?,?,?,?,?,?,?,?)""", reportId, Json.str(plan, "project_id"), planId,
                Json.str(plan, "name"), "running", items.size(),
                thresholdOf(db.queryOne("SELECT pass_threshold FROM test_plan WHERE id=?", planId)), trigger, startedAt);

        int passed = 0, failed = 0, blocked = 0;
        boolean stopped = false;
        for (int i = 0; i < items.size(); i++) {
            // 协作式取消：条目之间检查；取消后剩余条目标记 blocked，把报告收尾完整
            if (bg.isCancelRequested()) {
                stopped = true;
                for (int j = i; j < items.size(); j++) {
                    Map<String, Object> rest = items.get(j);
                    snapshotItem(reportId, rest, "blocked", "", "", "取消后未执行", 0L);
                    writeBackItem(Json.str(rest, "id"), "blocked", "");
                    blocked++;
                }
                break;
            }
            Map<String, Object> item = items.get(i);
            String type = Json.str(item, "item_type"), itemId = Json.str(item, "item_id");
            // Reports i completed out of total just before item i starts.
            tasks.progress(bg, i, items.size(), "条目 " + (i + 1) + "/" + items.size() + "：" + itemName(type, itemId));

            long c0 = System.currentTimeMillis();
            String result = "fail"; String childId = ""; String error = "";
            // The target is re-read at run time; a target deleted since the items were loaded
            // counts as failed, with result "missing".
            Map<String, Object> target = loadTarget(type, itemId);
            if (target == null) {
                result = "missing"; error = "条目引用已删除（" + type + ":" + itemId + "）"; failed++;
            } else {
                try {
                    Map<String, Object> r = runTarget(type, target, envId);
                    childId = Json.str(r, "id");
                    result = mapResult(type, r);
                } catch (RuntimeException e) {
                    // A thrown runner failure counts as fail, with the innermost cause's message
                    // as the error.
                    result = "fail"; error = rootMessage(e);
                }
                switch (result) {
                    case "success" -> passed++;
                    case "blocked" -> blocked++;
                    default -> failed++;
                }
            }
            // The cost covers loading, running and mapping the target.
            snapshotItem(reportId, item, result, envName, childId, error, System.currentTimeMillis() - c0);
            writeBackItem(Json.str(item, "id"), result, childId);
        }

        // 聚合判定
        int total = items.size();
        // Rounded to two decimals: 2 passed of 3 gives 0.6667×10000 = 6666.67, rounded to 6667,
        // divided by 100 = 66.67. Blocked items count in total but not in passed.
        double passRate = total == 0 ? 0 : Math.round((double) passed / total * 10000.0) / 100.0;
        // The threshold is re-read after execution, so an edit made during the run affects the
        // verdict; with the default 100, 66.67 gives fail.
        double threshold = thresholdOf(db.queryOne("SELECT pass_threshold FROM test_plan WHERE id=?", planId));
        String resultStatus = passRate >= threshold ? "pass" : "fail";
        db.update("""
                UPDATE plan_report SET exec_status=?, result_status=?, passed=?, failed=?, blocked=?,
                pass_rate=?, finished_at=? WHERE id=?""", stopped ? "stopped" : "done", resultStatus,
                passed, failed, blocked, passRate, Db.now(), reportId);
        db.update("UPDATE test_plan SET last_run_at=?, updated_at=? WHERE id=?", Db.now(), Db.now(), planId);

        // The int cast truncates, so 66.67 is shown as 66%.
        String bgMsg = "条目通过 " + passed + "/" + total + "（" + (int) passRate + "%）";
        // The registry task ends cancelled if the flag is set, failed when the verdict is fail,
        // and done otherwise.
        if (bg.isCancelRequested()) tasks.cancelled(bg, bgMsg + "（已停止）");
        else if ("fail".equals(resultStatus)) tasks.fail(bg, bgMsg);
        else tasks.done(bg, bgMsg);

        // The report is re-read from the database; summaryMap is added only to the returned map.
        Map<String, Object> out = reportDetail(reportId);
        out.put("summaryMap", Map.of("total", total, "passed", passed, "failed", failed, "blocked", blocked,
                "passRate", passRate, "passThreshold", threshold, "result", resultStatus,
                "execStatus", stopped ? "stopped" : "done"));
        return out;
    }

    private Map<String, Object> loadTarget(String type, String itemId) {
        return switch (type) {
            case "case" -> db.queryOne("SELECT * FROM test_case WHERE id=? AND deleted=0", itemId);
            case "flow" -> db.queryOne("SELECT * FROM flow_def WHERE id=?", itemId);
            case "suite" -> db.queryOne("SELECT * FROM suite WHERE id=?", itemId);
            default -> null;
        };
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> runTarget(String type, Map<String, Object> target, String envId) {
        return switch (type) {
            // A blank env id is passed as null to all three runners; the suite runner also
            // receives false as its third argument.
            case "case" -> caseRunner.run(target, envId == null || envId.isEmpty() ? null : envId);
            case "flow" -> flowService.run(target, envId == null || envId.isEmpty() ? null : envId);
            case "suite" -> suiteService.run(target, envId == null || envId.isEmpty() ? null : envId, false);
            default -> throw new IllegalArgumentException("unknown type: " + type);
        };
    }

    /** 执行结果 → success/fail/blocked。flow 看 status；case/suite 看各自 summaryMap。 */
    @SuppressWarnings("unchecked")
    private String mapResult(String type, Map<String, Object> runOut) {
        // flow maps success to success and interrupted to blocked; any other status, including a
        // missing one, maps to fail.
        if ("flow".equals(type)) {
            return switch (Json.str(runOut, "status")) {
                case "success" -> "success";
                case "interrupted" -> "blocked";
                default -> "fail";
            };
        }
        // case/suite 的结果取自各自 summaryMap。
        Map<String, Object> summary = runOut.get("summaryMap") instanceof Map
                ? (Map<String, Object>) runOut.get("summaryMap") : Map.of();
        // suite 有失败用例时直接判 fail。
        if ("suite".equals(type) && num(summary.get("casesFailed")) > 0) return "fail";
        return CaseAssets.execResultOf(summary);
    }

    // ── 条目快照 + 冗余写回 ──

    private void snapshotItem(String reportId, Map<String, Object> item, String result, String envName,
                String childId, String error, long costMs) {
        // The plan item's pos is copied so report items sort in plan order; item_name is resolved
        // now so it survives a later deletion of the target.
        db.update("""
                INSERT INTO plan_report_item(id,report_id,item_type,item_id,item_name,env_name,result,child_report_id,error,cost_ms,pos)
                VALUES(?,?,?,?,?,?,?,?,?,?,?)""", newId(), reportId, Json.str(item, "item_type"), Json.str(item, "item_id"),
                itemName(Json.str(item, "item_type"), Json.str(item, "item_id")),
                envName, result, childId, error == null ? "" : error, costMs, (int) num(item.get("pos")));
    }

    private void writeBackItem(String itemId, String result, String childId) {
        // "missing" is folded into fail on plan_item, while the report item keeps "missing".
        String mapped = "missing".equals(result) ? "fail" : result;
        db.update("UPDATE plan_item SET last_exec_result=?, last_report_id=? WHERE id=?", mapped, childId, itemId);
    }

    // ── 报告 ──

    public Map<String, Object> reportDetail(String reportId) {
        // Throws NOT_FOUND when the report id is unknown.
        Map<String, Object> report = db.queryOne("SELECT * FROM plan_report WHERE id=?", reportId);
        if (report == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "计划报告不存在: " + reportId);
        report.put("items", db.query(
                "SELECT item_type,item_id,item_name,env_name,result,child_report_id,error,cost_ms,pos FROM plan_report_item WHERE report_id=? ORDER BY pos",
                reportId));
        return report;
    }

    public List<Map<String, Object>> reports(String planId, int limit) {
        // The limit is clamped to 1..100 before concatenation, so 0 becomes 1 and 500 becomes 100;
        // only that int is concatenated.
        return db.query("SELECT * FROM plan_report WHERE plan_id=? ORDER BY started_at DESC, id DESC LIMIT "
                + Math.max(1, Math.min(100, limit)), planId);
    }

    // ── 显示状态（纯函数）──

    /**
     * 优先级：归档 > 排期未到 > 从未执行草稿 > 执行中 > 已完成/进行中。
     */
    static String displayStatus(Map<String, Object> planRow, Map<String, Object> latestReport, String nowIso) {
        // Archived wins over every other state when its numeric value is non-zero.
        if (num(planRow.get("archived")) != 0) return "archived";
        String start = Json.str(planRow, "planned_start");
        // Plain string comparison, which orders correctly only when nowIso and planned_start share
        // the same ISO text format; a future start outranks every report state.
        if (!start.isEmpty() && nowIso.compareTo(start) < 0) return "scheduled";
        if (latestReport == null) return "draft";
        if ("running".equals(Json.str(latestReport, "exec_status"))) return "running";
        // A finished report whose verdict is not pass shows as in_progress.
        return "pass".equals(Json.str(latestReport, "result_status")) ? "completed" : "in_progress";
    }

    private void decorate(Map<String, Object> plan) {
        // Picks the newest report by started_at with id as tie-breaker, the same order reports()
        // uses.
        Map<String, Object> latest = db.queryOne(
                "SELECT id,exec_status,result_status,pass_rate,started_at FROM plan_report WHERE plan_id=? ORDER BY started_at DESC, id DESC LIMIT 1",
                Json.str(plan, "id"));
        plan.put("display_status", displayStatus(plan, latest, Db.now()));
        plan.put("last_report_id", latest == null ? "" : Json.str(latest, "id"));
        plan.put("last_pass_rate", latest == null ? null : latest.get("pass_rate"));
        // num turns a non-Number count into 0.
        plan.put("item_count", num(db.queryOne("SELECT COUNT(*) AS n FROM plan_item WHERE plan_id=?", Json.str(plan, "id")).get("n")));
    }

    private Map<String, Object> require(String id) {
        Map<String, Object> row = db.queryOne("SELECT * FROM test_plan WHERE id=? AND deleted=0", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "测试计划不存在: " + id);
        return row;
    }

    // ── 工具 ──

    private static String orEmpty(String s) { return s == null ? "" : s; }

    /** 条目失败的根因信息（取最内层 cause 的 message），便于报告排错。 */
    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        String m = t.getMessage();
        return (m == null || m.isBlank()) ? t.getClass().getSimpleName() : m;
    }

    /**
     * Accepts numbers or numeric strings: "80" gives 80.0; "abc", 150 and -5 all give 100, as do a
     * missing key or a null body.
     */
    private double thresholdOf(Map<String, Object> body) {
        Object v = body == null ? null : body.get("pass_threshold");
        double d = v instanceof Number n ? n.doubleValue() : -1;
        try { if (d < 0 && v != null) d = Double.parseDouble(String.valueOf(v).trim()); }
        catch (NumberFormatException ignored) { d = -1; }
        // 非法/越界 → 默认 100（全过才 pass）。
        if (d < 0 || d > 100) d = 100;
        return d;
    }

    /**
     * 3.7 becomes 3 and " 12 " becomes 12; "x" or null becomes 0.
     */
    private int posOf(Object v) {
        if (v instanceof Number n) return n.intValue();
        try { return v == null ? 0 : Integer.parseInt(String.valueOf(v).trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Anything that is not a Number counts as 0, so a missing column reads as zero.
     */
    private static double num(Object v) { return v instanceof Number n ? n.doubleValue() : 0; }

    /**
     * The id is a random UUID.
     */
    private static String newId() { return UUID.randomUUID().toString(); }
}
