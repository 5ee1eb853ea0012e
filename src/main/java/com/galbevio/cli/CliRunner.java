/*
 * Runs stored test assets from the command line and turns their outcomes into exit codes plus
 * optional result files. dispatch reads the command and ID, parses the shared options into an Opts
 * record, then hands off to one of four run methods. Each run method loads its row, resolves --env
 * through resolveEnv, calls the matching service, prints a summary and the non-passing entries,
 * and writes whichever of the HTML, JSON and JUnit files were requested. migrate is a separate
 * branch that copies the current database to a target through DbMigrator and, on a real run,
 * records the target in the local bootstrap config.
 */
package com.galbevio.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galbevio.core.exec.CaseRunner;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.PylonHome;
import com.galbevio.flow.FlowService;
import com.galbevio.plan.PlanService;
import com.galbevio.report.ReportHtmlExporter;
import com.galbevio.store.Db;
import com.galbevio.store.db.DatabaseKind;
import com.galbevio.store.db.DbMigrator;
import com.galbevio.suite.SuiteService;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 命令行执行模式：{@code java -jar ... cli <run-case|run-flow|run-suite|run-plan> <ID> [选项]}
 * 以及 {@code cli migrate ...}。
 *
 * <p>退出码：全部通过 0，存在失败 1，运行异常 2，可直接用作 CI 门禁。测试报告可导出为
 * HTML/JSON/JUnit 文件。
 */
@Component
public class CliRunner {

    /**
     * Used both for the ID and environment lookups of the run commands and as the source data
     * source and kind for migrate.
     */
    private final Db db;
    private final CaseRunner caseRunner;
    private final FlowService flowService;
    private final SuiteService suiteService;
    private final PlanService planService;
    private final ReportHtmlExporter exporter;
    /**
     * All console output goes through this one stream, taken from System.out when the instance is
     * built.
     */
    private final PrintStream out = System.out;

    public CliRunner(Db db, CaseRunner caseRunner, FlowService flowService, SuiteService suiteService, PlanService planService,
                     ReportHtmlExporter exporter) {
        this.db = db;
        this.caseRunner = caseRunner;
        this.flowService = flowService;
        this.suiteService = suiteService;
        this.planService = planService;
        this.exporter = exporter;
    }

    /**
     * 命令行选项全集——由 {@link #dispatch} 单点解析，各 run* 入口共享。
     */
    private record Opts(String env, String report, String json, String junit, boolean bail) {
    }

    /**
     * 入口：返回退出码（0 通过 / 1 有失败 / 2 运行异常），不调用 System.exit。
     */
    public int dispatch(String[] args) {
        try {
            // With no arguments there is nothing to dispatch, so usage is printed and the
            // runtime-error code 2 is returned.
            if (args.length < 1) {
                usage();
                return 2;
            }
            String command = args[0];
            if ("migrate".equals(command)) {
                // 跨库迁移：不需要 <ID> 参数，独立分支
                return migrate(Arrays.copyOfRange(args, 1, args.length));
            }
            // Any command other than the four run commands, or a run command without an ID, falls
            // back to usage with code 2; migrate has already left above, so it never reaches this
            // check.
            if (args.length < 2 || !List.of("run-case", "run-flow", "run-suite", "run-plan").contains(command)) {
                usage();
                return 2;
            }
            String id = args[1];
            // args[0]=命令, args[1]=ID, 从 args[2] 起解析选项标志
            String env = null, report = null, json = null, junit = null;
            boolean bail = false;
            // Options may come in any order, and a later occurrence of the same flag overwrites
            // the earlier value. Flags that take a value advance i through argValue so the value
            // is not parsed again as an option; a value flag as the last token throws, and the
            // outer catch turns that into code 2.
            for (int i = 2; i < args.length; i++) {
                switch (args[i]) {
                    case "--env" -> env = argValue(args, ++i, "--env");
                    case "--report" -> report = argValue(args, ++i, "--report");
                    case "--json" -> json = argValue(args, ++i, "--json");
                    case "--junit" -> junit = argValue(args, ++i, "--junit");
                    case "--bail" -> bail = true;
                    default -> {
                        // 也支持 --flag=value 写法
                        if (args[i].startsWith("--env=")) {
                            env = args[i].substring("--env=".length());
                        } else if (args[i].startsWith("--report=")) {
                            report = args[i].substring("--report=".length());
                        } else if (args[i].startsWith("--json=")) {
                            json = args[i].substring("--json=".length());
                        } else if (args[i].startsWith("--junit=")) {
                            junit = args[i].substring("--junit=".length());
                        } else if ("--bail".equals(args[i])) {
                            bail = true;
                        } else if (args[i].startsWith("--")) {
                            // 其余 --key（如 Spring 应用参数 --server.port）一律放行；
                            // 带点号、不带 = 且下一个参数不是选项时，连带跳过紧随的 value。
                            if (!args[i].contains("=") && args[i].contains(".")
                                    && i + 1 < args.length && !args[i + 1].startsWith("--")) {
                                i++;
                            }
                        } else {
                            // A bare token that is not the value of a known flag is rejected
                            // rather than ignored.
                            out.println("未知参数: " + args[i]);
                            usage();
                            return 2;
                        }
                    }
                }
            }
            // The record is built only after the whole argument list is parsed, so each run method
            // sees the final values.
            Opts o = new Opts(env, report, json, junit, bail);
            return switch (command) {
                case "run-case" -> runCase(id, o);
                case "run-flow" -> runFlow(id, o);
                case "run-suite" -> runSuite(id, o);
                case "run-plan" -> runPlan(id, o);
                // The command was already checked against the same four names above; the switch
                // expression still needs a default branch.
                default -> 2;
            };
        } catch (Exception e) {
            // Anything thrown by parsing, lookups, the services or serialization ends here as code
            // 2, with only the exception message printed.
            out.println("[CLI] 运行异常: " + e.getMessage());
            return 2;
        }
    }

    /**
     * 单用例：经 {@link CaseRunner} 执行，--report 写出单文件 HTML 报告。
     */
    private int runCase(String caseId, Opts o) {
        // Rows whose deleted column is not 0 are treated as absent, giving code 2.
        Map<String, Object> testCase = db.queryOne("SELECT * FROM test_case WHERE id=? AND deleted=0", caseId);
        if (testCase == null) {
            out.println("[CLI] 用例不存在: " + caseId);
            return 2;
        }
        String envId = resolveEnv(o.env());
        // resolveEnv returns null both when --env was omitted and when it matched nothing. This
        // check separates the two, so a mistyped environment stops with code 2 instead of running
        // with a null environment ID.
        if (o.env() != null && !o.env().isBlank() && envId == null) {
            out.println("[CLI] 环境不存在（按 ID 或名称匹配）: " + o.env());
            return 2;
        }
        if (o.bail()) {
            // Only the local variable is replaced by the flagged copy; the stored case row is not
            // modified.
            testCase = withBailSteps(testCase);
        }
        out.println("[CLI] 执行用例: " + Json.str(testCase, "name") + " (" + caseId + ")"
                + (envId == null ? "" : " · 环境 " + envId));
        // The report is expected to carry summaryMap and steps. The casts below are unchecked, so
        // if either is missing, the failure surfaces as an exception that dispatch maps to 2.
        Map<String, Object> report = caseRunner.run(testCase, envId);
        Map<String, Object> summary = (Map<String, Object>) report.get("summaryMap");
        // num yields 0 when the failed value is absent or not a Number.
        long failed = num(summary.get("failed"));
        out.println("[CLI] 结果: " + summary.get("passed") + " 通过 / " + failed + " 失败"
                + (summary.containsKey("skipped") ? " / " + summary.get("skipped") + " 跳过" : "")
                + "，共 " + summary.get("total") + " 步，耗时 " + summary.get("costMs") + " ms"
                + (summary.containsKey("datasetRows") ? "（数据 " + summary.get("datasetRows") + " 行）" : ""));
        List<Map<String, Object>> detail = (List<Map<String, Object>>) report.get("steps");
        for (Map<String, Object> s : detail) {
            // A step is listed when it was skipped or when success is anything other than
            // Boolean.TRUE, so a null success is listed as FAIL. Skipped takes precedence when
            // choosing the tag.
            if (Boolean.TRUE.equals(s.get("skipped")) || !Boolean.TRUE.equals(s.get("success"))) {
                String tag = Boolean.TRUE.equals(s.get("skipped")) ? "SKIP" : "FAIL";
                // For data-driven runs the prefix names the dataset row and, when present, the
                // loop round. For example, row 3 loop 2 gives "[行 3 轮 2] ".
                String where = s.get("datasetRow") != null
                        ? "[行 " + s.get("datasetRow") + (s.get("loop") != null ? " 轮 " + s.get("loop") : "") + "] "
                        : "";
                out.println("  " + tag + " " + where + s.get("index") + ". " + s.get("name")
                        + " — " + Json.str(s, "error"));
            }
        }
        // 结构化结果产物（逐步只保留摘要字段，不含 request/response 载荷）
        writeJson(report, summary, detail, o);
        // JUnit——每步一条 <testcase>
        writeJunit("case-" + caseId, Json.str(testCase, "name"), summary, detail, o);
        // --report 写出单文件 HTML；无 --report 时提示报告 ID
        if (o.report() == null || o.report().isBlank()) {
            out.println("[CLI] 报告 ID: " + Json.str(report, "id") + "（界面报告页 / --report 参数可导出 HTML）");
        } else if (!writeHtml(report, o)) {
            // An HTML write failure gives 2 even when every step passed. The JSON and JUnit files
            // written just before are left in place.
            return 2;
        }
        // 退出码：存在失败步骤 → 1
        return failed == 0 ? 0 : 1;
    }

    /**
     * 流程执行——经 {@link FlowService}。
     * <p>退出码：流程成功 0 / 失败 1 / 运行异常 2。
     */
    private int runFlow(String flowId, Opts o) {
        // Unlike cases and plans, flows are looked up by ID alone, with no deleted filter.
        Map<String, Object> flow = db.queryOne("SELECT * FROM flow_def WHERE id=?", flowId);
        if (flow == null) {
            out.println("[CLI] 流程不存在: " + flowId);
            return 2;
        }
        String envId = resolveEnv(o.env());
        if (o.env() != null && !o.env().isBlank() && envId == null) {
            out.println("[CLI] 环境不存在（按 ID 或名称匹配）: " + o.env());
            return 2;
        }
        out.println("[CLI] 执行流程: " + Json.str(flow, "name") + " (" + flowId + ")"
                + (envId == null ? "" : " · 环境 " + envId));
        Map<String, Object> run = flowService.run(flow, envId);
        Map<String, Object> summary = (Map<String, Object>) run.get("summaryMap");
        // The exit code at the end depends only on this status string, not on the passed or failed
        // counts printed next to it.
        String status = Json.str(summary, "status");
        out.println("[CLI] 结果: " + summary.get("passed") + " 通过 / " + summary.get("failed") + " 失败"
                + "，共 " + summary.get("total") + " 步，自愈重试 " + summary.get("selfHealRetries")
                + "，状态 " + status);
        List<Map<String, Object>> steps = (List<Map<String, Object>>) run.get("steps");
        for (Map<String, Object> s : steps) {
            // Any step status other than success is printed. skipped gets the SKIP tag, and every
            // other status, including a missing one, gets FAIL.
            if (!"success".equals(Json.str(s, "status"))) {
                out.println("  " + ("skipped".equals(Json.str(s, "status")) ? "SKIP" : "FAIL")
                        + " " + s.get("index") + ". " + s.get("name") + " — " + Json.str(s, "error"));
            }
        }
        // 结构化执行结果（--json）：汇总 + 逐步
        if (o.json() != null && !o.json().isBlank()) {
            // LinkedHashMap keeps insertion order, so keys appear in the JSON file in the order
            // they are put here.
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("kind", "flow-run");
            doc.put("runId", Json.str(run, "id"));
            doc.put("flowId", flowId);
            doc.put("flowName", Json.str(flow, "name"));
            doc.put("status", status);
            doc.put("summary", summary);
            doc.put("steps", steps);
            // A serialization error in pretty throws and reaches dispatch's catch; a file I/O
            // error makes writeFile return false and gives 2 here.
            if (!writeFile(o.json(), pretty(doc))) return 2;
        }
        return "success".equals(status) ? 0 : 1;
    }

    /**
     * 套件执行：--report 写出 HTML 报告，--json 写 Newman 式结果，--junit 每用例一条 testcase。
     */
    private int runSuite(String suiteId, Opts o) {
        // Suites are looked up by ID alone, with no deleted filter.
        Map<String, Object> suite = db.queryOne("SELECT * FROM suite WHERE id=?", suiteId);
        if (suite == null) {
            out.println("[CLI] 套件不存在: " + suiteId);
            return 2;
        }
        String envId = resolveEnv(o.env());
        if (o.env() != null && !o.env().isBlank() && envId == null) {
            out.println("[CLI] 环境不存在（按 ID 或名称匹配）: " + o.env());
            return 2;
        }
        out.println("[CLI] 执行套件: " + Json.str(suite, "name") + " (" + suiteId + ")"
                + (envId == null ? "" : " · 环境 " + envId) + (o.bail() ? " · bail" : ""));
        // bail is handed straight to the suite service, whereas run-case implements it by
        // rewriting the case's steps before running.
        Map<String, Object> report = suiteService.run(suite, envId, o.bail());
        Map<String, Object> summary = (Map<String, Object>) report.get("summaryMap");
        out.println("[CLI] 结果: " + summary.get("casesPassed") + "/" + summary.get("cases") + " 用例通过，"
                + "步数 " + summary.get("passed") + " 通过 / " + summary.get("failed") + " 失败，耗时 "
                + summary.get("costMs") + " ms");
        // For a suite, each entry of steps is one case result carrying caseName, total and costMs,
        // not a single request step.
        List<Map<String, Object>> sections = (List<Map<String, Object>>) report.get("steps");
        for (Map<String, Object> s : sections) {
            if (!Boolean.TRUE.equals(s.get("success"))) {
                out.println("  FAIL 用例 " + s.get("index") + ". " + s.get("caseName") + " — " + Json.str(s, "error"));
            }
        }
        // The exit code counts failed cases, not failed steps.
        long failedCases = num(summary.get("casesFailed"));
        // Same sequence as writeHtml: create the parent directory, write UTF-8, print the absolute
        // path. A failure returns 2 before the JSON and JUnit files are attempted.
        if (o.report() != null && !o.report().isBlank()) {
            try {
                Path target = Path.of(o.report());
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                Files.writeString(target, exporter.caseReportHtml(report), StandardCharsets.UTF_8);
                out.println("[CLI] 报告已写出: " + target.toAbsolutePath());
            } catch (Exception e) {
                out.println("[CLI] 报告写出失败: " + e.getMessage());
                return 2;
            }
        }
        // Newman 式结构化结果：汇总 + 每用例结果
        if (o.json() != null && !o.json().isBlank()) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("kind", "suite-run");
            doc.put("reportId", Json.str(report, "id"));
            doc.put("suiteId", suiteId);
            doc.put("suiteName", Json.str(suite, "name"));
            doc.put("summary", summary);
            doc.put("cases", sections);
            if (!writeFile(o.json(), pretty(doc))) return 2;
        }
        // JUnit——每用例一条 <testcase>
        if (o.junit() != null && !o.junit().isBlank()) {
            // tests and failures come from the case counts in the summary, and num turns absent
            // values into 0.
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<testsuite name=\"").append(xml(Json.str(suite, "name")))
                    .append("\" tests=\"").append(num(summary.get("cases")))
                    .append("\" failures=\"").append(num(summary.get("casesFailed")))
                    .append("\">\n");
            for (Map<String, Object> s : sections) {
                // Milliseconds are divided by 1000.0 because the time attribute is in seconds; for
                // example, 1530 ms becomes 1.53.
                long caseSteps = num(s.get("total"));
                sb.append("  <testcase classname=\"suite\" name=\"")
                        .append(xml(s.get("index") + ". " + s.get("caseName")))
                        .append("\" time=\"").append(num(s.get("costMs")) / 1000.0).append("\"");
                if (Boolean.TRUE.equals(s.get("success"))) {
                    sb.append(" />(共 ").append(caseSteps).append(" 步)\n");
                } else {
                    sb.append(">\n    <failure message=\"").append(xml(Json.str(s, "error")))
                            .append("\"/>\n  </testcase>\n");
                }
            }
            sb.append("</testsuite>\n");
            if (!writeFile(o.junit(), sb.toString())) return 2;
        }
        // The report ID hint is printed only when none of the three output options was given.
        if ((o.report() == null || o.report().isBlank())
                && (o.json() == null || o.json().isBlank())
                && (o.junit() == null || o.junit().isBlank())) {
            out.println("[CLI] 报告 ID: " + Json.str(report, "id")
                    + "（界面报告页 / --report / --json / --junit 可导出）");
        }
        // 退出码：任一失败用例 → 1，全绿 → 0
        return failedCases == 0 ? 0 : 1;
    }

    /**
     * 测试计划执行：经 {@link PlanService} 执行。
     * 退出码：通过率达阈值 0 / 未达标 1 / 运行异常 2；结构化结果走 --json / --junit，不提供 HTML 导出。
     */
    private int runPlan(String planId, Opts o) {
        // Plans with deleted other than 0 are treated as absent.
        Map<String, Object> plan = db.queryOne("SELECT * FROM test_plan WHERE id=? AND deleted=0", planId);
        if (plan == null) {
            out.println("[CLI] 测试计划不存在: " + planId);
            return 2;
        }
        String envId = resolveEnv(o.env());
        if (o.env() != null && !o.env().isBlank() && envId == null) {
            out.println("[CLI] 环境不存在（按 ID 或名称匹配）: " + o.env());
            return 2;
        }
        out.println("[CLI] 执行计划: " + Json.str(plan, "name") + " (" + planId + ")"
                + (envId != null && !envId.isBlank() ? " · 环境 " + envId : ""));
        Map<String, Object> report;
        try {
            report = planService.run(plan, envId, "cli");
        } catch (RuntimeException e) {
            // 计划无法执行时退 2
            out.println("[CLI] 计划执行失败: " + e.getMessage());
            return 2;
        }
        // Plans report items instead of steps; each item uses snake_case keys such as item_name,
        // item_type and cost_ms, which are read below.
        Map<String, Object> summary = (Map<String, Object>) report.get("summaryMap");
        List<Map<String, Object>> items = (List<Map<String, Object>>) report.get("items");
        out.println("[CLI] 结果: 条目 " + summary.get("passed") + "/" + summary.get("total") + " 通过，"
                + "通过率 " + summary.get("passRate") + "% / 达标线 " + summary.get("passThreshold") + "%"
                + " → " + summary.get("result")
                + ("stopped".equals(summary.get("execStatus")) ? "（已停止）" : ""));
        for (Map<String, Object> s : items) {
            // A non-success result is printed upper-cased as its tag, so blocked appears as
            // BLOCKED.
            String res = Json.str(s, "result");
            if (!"success".equals(res)) {
                out.println("  " + res.toUpperCase(Locale.ROOT) + " 条目 "
                        + s.get("pos") + ". " + Json.str(s, "item_name") + " — " + Json.str(s, "error"));
            }
        }
        // Passing is decided by the service's result field against its pass-rate threshold, so an
        // item failure alone does not force code 1.
        boolean pass = "pass".equals(summary.get("result"));
        // 结构化结果产物：--json 经 writeJson 写出，--junit 每条目一条 <testcase>
        if (!writeJson(o, doc("plan-run", Json.str(report, "id"), "planId", planId,
                "planName", Json.str(plan, "name"), summary, items))) {
            // The helper places items under the key items and the plan ID and name under planId
            // and planName. A failed JSON write returns before any JUnit file is attempted.
            return 2;
        }
        if (o.junit() != null && !o.junit().isBlank()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<testsuite name=\"").append(xml(Json.str(plan, "name")))
                    .append("\" tests=\"").append(num(summary.get("total")))
                    .append("\" failures=\"").append(num(summary.get("failed"))).append("\"");
            // The skipped attribute is written only when at least one item is blocked; blocked
            // items then get a skipped child instead of failure.
            if (num(summary.get("blocked")) > 0) {
                sb.append(" skipped=\"").append(num(summary.get("blocked"))).append("\"");
            }
            sb.append(">\n");
            for (Map<String, Object> s : items) {
                sb.append("  <testcase classname=\"plan\" name=\"")
                        .append(xml(Json.str(s, "item_type") + ": " + Json.str(s, "item_name")))
                        .append("\" time=\"").append(num(s.get("cost_ms")) / 1000.0).append("\"");
                if ("success".equals(Json.str(s, "result"))) {
                    sb.append(" />\n");
                } else {
                    sb.append(">\n    <").append("blocked".equals(Json.str(s, "result")) ? "skipped" : "failure")
                            .append(" message=\"").append(xml(Json.str(s, "error"))).append("\"/>")
                            .append("\n  </testcase>\n");
                }
            }
            sb.append("</testsuite>\n");
            if (!writeFile(o.junit(), sb.toString())) return 2;
        }
        // The hint appears only when neither --json nor --junit was given; --report is not
        // consulted for plans.
        if (o.json() == null || o.json().isBlank()) {
            if (o.junit() == null || o.junit().isBlank()) {
                out.println("[CLI] 报告 ID: " + Json.str(report, "id")
                        + "（界面计划页 / --json / --junit 可导出）");
            }
        }
        return pass ? 0 : 1;
    }

    /**
     * --json 产物文档：kind/reportId/两个自定义键/summary/items。
     */
    private Map<String, Object> doc(String kind, String reportId, String k1, Object v1, String k2, Object v2,
                                    Map<String, Object> summary, Object detail) {
        // The two caller-chosen pairs sit between reportId and summary. If k1 repeats k2 or a
        // fixed key, the later put overwrites the earlier value.
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("kind", kind);
        d.put("reportId", reportId);
        d.put(k1, v1);
        d.put(k2, v2);
        d.put("summary", summary);
        d.put("items", detail);
        return d;
    }

    /**
     * 给出 --json 时写出产物；未给出视为成功。
     */
    private boolean writeJson(Opts o, Map<String, Object> doc) {
        // An absent or blank path counts as success, so callers can use the result directly as a
        // condition.
        if (o.json() != null && !o.json().isBlank()) {
            return writeFile(o.json(), pretty(doc));
        }
        return true;
    }

    /**
     * bail：返回用例副本，所有步骤注入 stopOnFail，不改原记录。
     */
    private Map<String, Object> withBailSteps(Map<String, Object> testCase) {
        // Only the steps entry of this shallow copy is replaced. Steps are re-parsed from the
        // stored JSON text, flagged, and serialized back to text, so the steps string in testCase
        // is not modified.
        Map<String, Object> copy = new LinkedHashMap<>(testCase);
        List<Map<String, Object>> steps = Json.list(Json.str(testCase, "steps"));
        for (Map<String, Object> s : steps) {
            s.put("stopOnFail", true);
        }
        copy.put("steps", Json.toJson(steps));
        return copy;
    }

    /**
     * 给出 --report 时写出 HTML 报告；未给出视为成功。
     */
    private boolean writeHtml(Map<String, Object> report, Opts o) {
        if (o.report() != null && !o.report().isBlank()) {
            try {
                Path target = Path.of(o.report());
                // A bare file name has no parent and skips directory creation; a path like
                // out/report.html gets out created first.
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                Files.writeString(target, exporter.caseReportHtml(report), StandardCharsets.UTF_8);
                out.println("[CLI] 报告已写出: " + target.toAbsolutePath());
                return true;
            } catch (Exception e) {
                out.println("[CLI] 报告写出失败: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * run-case 结果产物：每步只保留摘要字段，另加 HTTP 状态码与耗时。
     */
    private void writeJson(Map<String, Object> report, Map<String, Object> summary,
                           List<Map<String, Object>> detail, Opts o) {
        // Missing or blank --json skips the artifact entirely, so the slim step list below is only
        // built when needed.
        if (o.json() == null || o.json().isBlank()) {
            return;
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("kind", "case-run");
        doc.put("reportId", Json.str(report, "id"));
        doc.put("caseId", Json.str(report, "case_id"));
        doc.put("caseName", Json.str(report, "case_name"));
        doc.put("summary", summary);
        List<Map<String, Object>> slim = new ArrayList<>();
        for (Map<String, Object> s : detail) {
            Map<String, Object> e = new LinkedHashMap<>();
            // Keys missing from a step are left out rather than written as null, while httpStatus
            // and costMs are always added, as null and 0 when the response lacks them.
            for (String k : List.of("index", "name", "type", "caseId", "success", "skipped", "error",
                    "datasetRow", "loop", "retries", "plainRetries", "counts", "nested", "reportId")) {
                if (s.containsKey(k)) {
                    e.put(k, s.get(k));
                }
            }
            e.put("httpStatus", statusOf(s));
            e.put("costMs", costMsOf(s));
            slim.add(e);
        }
        doc.put("steps", slim);
        // The boolean from writeFile is not used here, so a failed JSON write for run-case only
        // prints a message and leaves the exit code to the step results.
        writeFile(o.json(), pretty(doc));
    }

    /**
     * run-case 的 JUnit：每步一条 <testcase>（数据驱动时名称带行号/轮次）。
     */
    private void writeJunit(String suiteName, String caseName, Map<String, Object> summary,
                            List<Map<String, Object>> detail, Opts o) {
        if (o.junit() == null || o.junit().isBlank()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The suite name joins the case-prefixed ID and the case name, for example "case-42 ·
        // Login"; time converts the summary's milliseconds to seconds.
        sb.append("<testsuite name=\"").append(xml(suiteName + " · " + caseName))
                .append("\" tests=\"").append(num(summary.get("total")))
                .append("\" failures=\"").append(num(summary.get("failed")))
                .append("\" skipped=\"").append(num(summary.get("skipped")))
                .append("\" time=\"").append(num(summary.get("costMs")) / 1000.0).append("\">\n");
        for (Map<String, Object> s : detail) {
            // The label mirrors the console line, for example step 2 named Login on row 3 loop 1
            // gives "2. Login [行 3 轮 1]".
            String label = s.get("index") + ". " + s.get("name")
                    + (s.get("datasetRow") != null ? " [行 " + s.get("datasetRow")
                    + (s.get("loop") != null ? " 轮 " + s.get("loop") : "") + "]" : "");
            sb.append("  <testcase classname=\"case\" name=\"").append(xml(label))
                    .append("\" time=\"").append(costMsOf(s) / 1000.0).append("\"");
            // Skipped is checked before success, so a skipped step gets a skipped child whatever
            // its success flag says.
            if (Boolean.TRUE.equals(s.get("skipped"))) {
                sb.append(">\n    <skipped/>\n  </testcase>\n");
            } else if (Boolean.TRUE.equals(s.get("success"))) {
                sb.append(" />\n");
            } else {
                sb.append(">\n    <failure message=\"").append(xml(Json.str(s, "error")))
                        .append("\"/>\n  </testcase>\n");
            }
        }
        sb.append("</testsuite>\n");
        // As with the JSON artifact, the write result is not used and does not change the exit
        // code.
        writeFile(o.junit(), sb.toString());
    }

    /**
     * 美化序列化；出错时抛出，而不是当作写出失败。
     */
    private static String pretty(Object doc) {
        try {
            // Uses the shared Json.M mapper. A JsonProcessingException becomes an
            // IllegalStateException that propagates to dispatch's catch and gives 2, rather than
            // being counted as a failed write.
            return Json.M.writerWithDefaultPrettyPrinter().writeValueAsString(doc);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("机读产物序列化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 写出产物文件（自动建目录，UTF-8）并打印绝对路径。
     */
    private boolean writeFile(String path, String content) {
        // Any exception, including a path string that Path.of cannot parse, is caught, printed,
        // and reported as false.
        try {
            Path target = Path.of(path);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.writeString(target, content, StandardCharsets.UTF_8);
            out.println("[CLI] 产物已写出: " + target.toAbsolutePath());
            return true;
        } catch (Exception e) {
            out.println("[CLI] 产物写出失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the status field of the step's response map, or null when the response is missing or
     * not a Map.
     */
    private static Object statusOf(Map<String, Object> step) {
        Object resp = step.get("response");
        return resp instanceof Map ? ((Map<?, ?>) resp).get("status") : null;
    }

    /**
     * Returns 0 when the response is missing, is not a Map, or its costMs is not a Number, so
     * JUnit time becomes 0.0 for such steps.
     */
    private static long costMsOf(Map<String, Object> step) {
        Object resp = step.get("response");
        if (resp instanceof Map && ((Map<?, ?>) resp).get("costMs") instanceof Number) {
            return ((Number) ((Map<?, ?>) resp).get("costMs")).longValue();
        }
        return 0;
    }

    /**
     * Escapes the four characters that matter inside a double-quoted XML attribute, which is the
     * only place its output is used.
     */
    private static String xml(String s) {
        if (s == null) return "";
        // & is replaced first so the entities added afterwards are not escaped again. For example,
        // "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null input gives an empty string.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * --env 解析：先按 ID，再按名称（取最早创建的一条）；未给出或未匹配返回 null。
     */
    private String resolveEnv(String env) {
        if (env == null || env.isBlank()) {
            return null;
        }
        // An exact ID match wins even if another live environment's name equals the same string.
        Map<String, Object> row = db.queryOne("SELECT id FROM environment WHERE id=? AND deleted=0", env);
        if (row != null) {
            return Json.str(row, "id");
        }
        // When several live environments share the name, the one with the earliest created_at is
        // used.
        row = db.queryOne("SELECT id FROM environment WHERE deleted=0 AND name=? ORDER BY created_at LIMIT 1", env);
        return row == null ? null : Json.str(row, "id");
    }

    /**
     * The caller has already incremented the index. Running past the array means the flag had no
     * value, and the exception ends the command with code 2 through dispatch's catch.
     */
    private String argValue(String[] args, int index, String flag) {
        if (index >= args.length) {
            throw new IllegalArgumentException(flag + " 缺少值");
        }
        return args[index];
    }

    /**
     * Any non-Number, including null or a numeric string, becomes 0.
     */
    private static long num(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /**
     * 一键迁移：把当前库迁到目标库，成功后写入本机引导配置。{@code --dry-run} 只预检不写。
     */
    private int migrate(String[] rest) {
        // user and pass default to empty strings, so the target and the written config always
        // receive a string even when the flags are omitted.
        String to = null, url = null, user = "", pass = "";
        boolean excludeLogs = false, force = false, dryRun = false;
        for (int i = 0; i < rest.length; i++) {
            switch (rest[i]) {
                case "--to" -> to = argValue(rest, ++i, "--to");
                case "--url" -> url = argValue(rest, ++i, "--url");
                case "--user" -> user = argValue(rest, ++i, "--user");
                case "--password" -> pass = argValue(rest, ++i, "--password");
                case "--exclude-logs" -> excludeLogs = true;
                case "--force" -> force = true;
                case "--dry-run" -> dryRun = true;
                default -> {
                    // 带点号的 --key（应用启动参数）放行；不带 = 时连带跳过紧随的 value
                    if (rest[i].startsWith("--") && rest[i].contains(".")) {
                        if (!rest[i].contains("=") && i + 1 < rest.length && !rest[i + 1].startsWith("--")) {
                            i++;
                        }
                    } else {
                        out.println("未知参数: " + rest[i]);
                        usage();
                        return 2;
                    }
                }
            }
        }
        // Both target kind and URL are required; user and password are optional.
        if (to == null || url == null) {
            out.println("migrate 需要 --to 与 --url");
            usage();
            return 2;
        }
        DatabaseKind kind;
        try {
            // Unknown kind names raise IllegalArgumentException, whose message is printed before
            // returning 2.
            kind = DatabaseKind.fromId(to);
        } catch (IllegalArgumentException e) {
            out.println("[CLI] " + e.getMessage());
            return 2;
        }
        if (kind.isSqlite()) {
            out.println("[CLI] 目标形态不支持 sqlite：跨文件搬迁请用界面「数据目录迁移」");
            return 2;
        }
        try {
            var target = new DbMigrator.Target(kind, url, user, pass);
            // The live data source and its kind are the source. dryRun, excludeLogs and force are
            // passed straight through, and the result lists per-table row counts and total time.
            var result = DbMigrator.migrate(
                    db.dataSource(), db.kind(), target, dryRun, excludeLogs, force);
            for (var t : result.tables()) {
                // %-24s left-aligns the table name in 24 columns and %8d right-aligns the row
                // count in 8; skipped tables get a trailing marker.
                out.printf("  %-24s %8d 行%s%n", t.table(), t.rows(), t.skipped() ? "（跳过）" : "");
            }
            out.printf("[CLI] %s: kind=%s -> %s 共 %d 行，耗时 %dms%n",
                    dryRun ? "预检通过（未写数据）" : "迁移与校验完成",
                    db.kind().id(), kind.id(), result.toMap().get("totalRows"), result.totalMs());
            // A dry run returns before the bootstrap config is touched, so nothing is written
            // locally.
            if (dryRun) {
                return 0;
            }
            // 迁移成功后把目标地址写入本机引导配置，重启后生效
            try {
                // All four connection keys are written together, with the username and password
                // exactly as given on the command line.
                Map<String, String> cfg = new LinkedHashMap<>();
                cfg.put("pylon.db.kind", kind.id());
                cfg.put("pylon.db.url", url);
                cfg.put("pylon.db.username", user);
                cfg.put("pylon.db.password", pass);
                PylonHome.writeDbConfig(cfg);
                out.println("[CLI] 目标地址已写入 ~/.pylon/config.properties，重启 Pylon 后全部读写切到新库。");
            } catch (Exception e) {
                // A config write failure still ends with 0, because the data has already been
                // migrated; only a warning is printed.
                out.println("[CLI] 警告: 数据已迁移，但引导配置写入失败（" + e.getMessage() + "），请手工用 --pylon.db.kind/--pylon.db.url 指向目标库。");
            }
            return 0;
        } catch (DbMigrator.MigrateException e) {
            // MigrateException is caught before the general Exception so migration errors get
            // their own message; both give 2.
            out.println("[CLI] 迁移失败: " + e.getMessage());
            return 2;
        } catch (Exception e) {
            out.println("[CLI] 迁移异常: " + e.getMessage());
            return 2;
        }
    }

    /**
     * Called from every argument error path before code 2 is returned; it only prints and has no
     * other effect.
     */
    private void usage() {
        out.println("用法: java -jar pylon-backend-<版本>.jar cli <run-case|run-flow|run-suite|run-plan> <ID> [选项]");
        out.println("      java -jar pylon-backend-<版本>.jar cli migrate --to <postgres|mysql|h2> --url <JDBC URL> [选项]");
        out.println("  --env <环境ID|名称>   执行环境（run-flow/run-suite/run-plan 缺省用资产自身配置）");
        out.println("  --report <out.html>   单文件 HTML 报告（run-case/run-suite）");
        out.println("  --json <out.json>     机读结果产物（Newman 式）");
        out.println("  --junit <out.xml>     JUnit XML（CI 通用，run-case/run-suite/run-plan）");
        out.println("  --bail                遇败即停（run-case: 所有步骤按关键步处理；run-suite: 首个失败用例后停）");
        out.println("  migrate 选项: --user u --password p --exclude-logs 只迁资产 --force 覆盖已有数据 --dry-run 仅预检");
        out.println("退出码: 0=全部通过（run-plan=通过率达阈值）/ 1=存在失败（未达标）/ 2=运行异常");
    }

}
