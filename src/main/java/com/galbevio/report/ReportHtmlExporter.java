/*
 * Turns stored functional-test and load-test results into single HTML pages with the stylesheet
 * inlined, so a browser can open one with no other files. caseReportHtml parses a summary map and
 * a detail list, which the report map holds as JSON text, into a header, metric tiles and a step
 * table. perfReportHtml parses each JSON field of a run and falls back to an empty map or list
 * when a field is missing or broken. It then calls the perf* section builders in a fixed order and
 * joins their cards. Charts are inline SVG drawn by lineChart and stackedChart, and the small
 * static helpers (dv, num, trim, pct, ms, niceMax) handle the number reading and formatting for
 * every section.
 */
package com.galbevio.report;

import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 自包含（内联 CSS）的可分享 HTML 报告：浏览器打开即读。
 * 覆盖两类：功能/用例报告（caseReportHtml）与压测报告（perfReportHtml）。
 */
@Component
public class ReportHtmlExporter {

    /**
     * Inlined into the style element of each page by pageMulti. The class names here (card,
     * metric, tag with t-ok/t-bad/t-skip/t-info/t-ai, banner with bn-*, kv, diag, clip, note,
     * chart, ok/bad/warn/muted, err) are the ones the builders below write into their markup, so
     * renaming one here means renaming it in the Java strings as well.
     */
    private static final String CSS = """
            body{font-family:-apple-system,'Segoe UI','Microsoft YaHei',sans-serif;margin:0;padding:24px;background:#f5f7fa;color:#303133}
            .card{background:#fff;border-radius:8px;padding:20px 24px;margin-bottom:16px;box-shadow:0 1px 4px rgba(0,0,0,.08)}
            h1{font-size:18px;margin:0 0 4px} h2{font-size:15px;margin:20px 0 10px}
            .card h2:first-child{margin-top:0}
            .meta{color:#909399;font-size:12px;margin-bottom:12px}
            .grid{display:flex;gap:12px;flex-wrap:wrap}
            .metric{background:#f5f7fa;border-radius:6px;padding:10px 16px;min-width:88px;text-align:center}
            .metric b{display:block;font-size:20px} .metric span{font-size:12px;color:#909399}
            .ok{color:#67c23a}.bad{color:#f56c6c}.warn{color:#e6a23c}.muted{color:#909399}
            table{border-collapse:collapse;width:100%;font-size:13px}
            th,td{border:1px solid #ebeef5;padding:7px 10px;text-align:left;vertical-align:top}
            th{background:#f5f7fa} code{background:#f5f7fa;border-radius:3px;padding:1px 5px;font-size:12px;word-break:break-all}
            .tag{display:inline-block;border-radius:3px;padding:1px 7px;font-size:12px;color:#fff}
            .t-ok{background:#67c23a}.t-bad{background:#f56c6c}.t-skip{background:#909399}.t-info{background:#e6a23c}
            .t-ai{background:#7c5cff}
            .err{color:#f56c6c;font-size:12px}
            .banner{border-radius:6px;padding:9px 14px;font-size:13px;margin:0 0 16px}
            .bn-ok{background:#f0f9eb;color:#529b2e} .bn-warn{background:#fdf6ec;color:#b88230}
            .bn-bad{background:#fef0f0;color:#c45656}
            .kv{display:grid;grid-template-columns:110px 1fr;gap:6px 14px;font-size:13px}
            .kv dt{color:#909399} .kv dd{margin:0;word-break:break-all}
            .diag{background:#f7f5ff;border-left:3px solid #7c5cff;border-radius:0 6px 6px 0;padding:12px 16px;font-size:13px}
            .diag p{margin:6px 0} .diag ol{margin:6px 0;padding-left:20px} .diag li{margin:3px 0}
            pre.clip{background:#f5f7fa;border-radius:4px;padding:6px 8px;font-size:12px;margin:4px 0 0;white-space:pre-wrap;word-break:break-all;max-height:140px;overflow:auto}
            .note{color:#909399;font-size:12px;margin:6px 0 0}
            .chart{overflow-x:auto}
            """;

    // ────────────── 功能测试 / 用例报告 ──────────────

    /** summary: {total, passed, failed, costMs, skipped?, datasetRows?, stopped?, remaining?}, detail: [{name, method, url, success, skipped, error, datasetRow?, loop?}] */
    @SuppressWarnings("unchecked")
    public String caseReportHtml(Map<String, Object> report) {
        // Json.str reads the raw JSON string, and Json.map or Json.list parses it. Unlike
        // perfReportHtml, these parses are not wrapped in parseMapOrEmpty or parseListOrEmpty, so
        // whatever they throw reaches the caller.
        Map<String, Object> summary = Json.map(Json.str(report, "summary"));
        List<Map<String, Object>> detail = Json.list(Json.str(report, "detail"));
        // failed is kept as the raw object so the tile shows it as stored, while num converts it
        // for the pass test. A missing key defaults to 0, and a value num cannot parse also counts
        // as 0, so either case gives the all-passed heading.
        Object failed = summary.getOrDefault("failed", 0);
        boolean allPass = num(failed) == 0;

        StringBuilder rows = new StringBuilder();
        // The row number counts every detail entry, skipped ones included, starting at 1.
        int i = 0;
        for (Map<String, Object> s : detail) {
            i++;
            // Skipped wins over success, so an entry marked skipped gets the grey badge even if
            // success is true. Any success value that is not Boolean.TRUE (false, missing, or the
            // string "true") is shown as failed.
            boolean skipped = Boolean.TRUE.equals(s.get("skipped"));
            String badge = skipped
                    ? "<span class='tag t-skip'>跳过</span>"
                    : Boolean.TRUE.equals(s.get("success")) ? "<span class='tag t-ok'>通过</span>"
                            : "<span class='tag t-bad'>失败</span>";
            // Data-driven tags: a dataset row and a loop number each get their own orange tag only
            // when that key is non-null. An entry with neither leaves the round cell empty.
            StringBuilder rounds = new StringBuilder();
            if (s.get("datasetRow") != null) rounds.append("<span class='tag t-info'>行 ").append(s.get("datasetRow")).append("</span> ");
            if (s.get("loop") != null) rounds.append("<span class='tag t-info'>轮 ").append(s.get("loop")).append("</span> ");
            // The error text also serves as the skip reason, matching the last column header of
            // the table.
            String error = Json.str(s, "error");
            rows.append("<tr><td>").append(i).append("</td>")
                    .append("<td>").append(rounds).append("</td>")
                    .append("<td><code>").append(esc(Json.str(s, "method"))).append("</code> ")
                    // 套件报告的分节以 caseName 记用例名，用例报告的步骤以 name 记接口名
                    .append(esc(Json.str(s, "name").isEmpty() ? Json.str(s, "caseName") : Json.str(s, "name")))
                    .append("<br><span class='muted'>")
                    .append(esc(Json.str(s, "url"))).append("</span></td>")
                    .append("<td>").append(badge).append("</td>")
                    .append("<td class='err'>").append(esc(error)).append("</td></tr>");
        }

        // 指标区：总步数/通过/失败/耗时；数据驱动/提前终止追加项仅在出现时显示
        StringBuilder extra = new StringBuilder();
        // Optional tiles depend on whether the key is present. A key stored with any value, even
        // 0, adds its tile, and stopped adds the early-termination line whatever its value is.
        if (summary.containsKey("skipped")) extra.append(metric("跳过", summary.get("skipped"), "warn"));
        if (summary.containsKey("datasetRows")) extra.append(metric("数据行", summary.get("datasetRows"), ""));
        // remaining falls back to ? when it is absent, so the line still renders when only stopped
        // is recorded.
        if (summary.containsKey("stopped"))
            extra.append("<div class='err'>用例提前终止（stopOnFail 命中），剩余 "
                    + esc(String.valueOf(summary.getOrDefault("remaining", "?"))) + " 步未执行</div>");

        // The extra tiles sit between the failed tile and the time tile, so the fixed tiles keep
        // their order. The failed figure turns red only when num reads it as greater than zero.
        String body = "<div class='card'><h1>" + esc(Json.str(report, "case_name")) + " <span class='"
                + (allPass ? "ok" : "bad") + "'>" + (allPass ? "全部通过" : "存在失败") + "</span></h1>"
                + "<div class='meta'>报告 " + esc(Json.str(report, "id")) + " · " + esc(Json.str(report, "created_at")) + " · 由 Pylon 导出</div>"
                + "<div class='grid'>"
                + metric("总步数", summary.get("total"), "")
                + metric("通过", summary.get("passed"), "ok")
                + metric("失败", failed, num(failed) > 0 ? "bad" : "")
                + extra
                + metric("耗时 ms", summary.get("costMs"), "") + "</div>"
                + "<h2>步骤明细</h2>"
                + "<table><tr><th>#</th><th>轮次</th><th>接口</th><th>结果</th><th>错误 / 跳过原因</th></tr>" + rows + "</table></div>";
        // pageMulti escapes the title, so the raw case name is passed here. page simply forwards
        // to pageMulti.
        return page(Json.str(report, "case_name") + " · 测试报告", body);
    }

    // ────────────── 性能压测报告 ──────────────

    private static final Map<String, String> STATUS_CN = Map.of(
            "completed", "已完成", "cancelled", "已取消", "autostopped", "触发止损",
            "interrupted", "已中断", "failed", "失败", "running", "运行中");
    /**
     * Maps diagnosis category codes to display names, and perfDiagnosis shows an unmapped code as
     * it is. STATUS_CN above works the same way for run status in perfHeader.
     */
    private static final Map<String, String> CATEGORY_CN = Map.of(
            "connection-pool", "连接池瓶颈", "server-slow", "服务端处理慢", "network", "网络链路",
            "gc-memory", "GC / 内存", "bandwidth", "带宽", "client-bound", "发压端瓶颈",
            "config-error", "配置错误", "unknown", "证据不足");

    /**
     * 压测报告：概览条 + 核心指标 + 运行配置 + 多折线曲线 + 时延分段 + SLA 比对 + 失败分析 + AI 诊断 + 逐秒表。
     * 入参含 scene_name/summary/series/config/samples/resource/diagnosis 等字段。
     */
    @SuppressWarnings("unchecked")
    public String perfReportHtml(Map<String, Object> run) {
        // Each stored JSON field is parsed with a fallback to an empty container, so a missing or
        // malformed field drops its section instead of failing the whole export.
        Map<String, Object> summary = parseMapOrEmpty(Json.str(run, "summary"));
        List<Map<String, Object>> series = parseListOrEmpty(Json.str(run, "series"));
        Map<String, Object> config = parseMapOrEmpty(Json.str(run, "config"));
        // 失败留样：优先取顶层 samples，缺省时回退到 summary.failureSamples
        List<Map<String, Object>> samples = parseListOrEmpty(Json.str(run, "samples"));
        // When the top-level samples field is empty or unparsable, summary.failureSamples is used
        // if it is a list, and listOfMaps drops any element that is not a map.
        if (samples.isEmpty()) samples = listOfMaps(summary.get("failureSamples"));
        List<Map<String, Object>> resource = parseListOrEmpty(Json.str(run, "resource"));
        Map<String, Object> diagnosis = parseMapOrEmpty(Json.str(run, "diagnosis"));
        String status = Json.str(run, "status");

        // The order of the appends is the order of the page. Banners, charts, segments,
        // thresholds, errors and diagnosis may return an empty string, and then their card is
        // simply absent. The header, metrics, config and per-second table always emit a card.
        StringBuilder cards = new StringBuilder();
        cards.append(perfHeader(run, summary, status));
        cards.append(perfBanners(run, summary, status));
        cards.append(perfMetrics(summary));
        cards.append(perfConfig(config, summary));
        cards.append(perfCharts(series, resource));
        cards.append(perfSegments(summary));
        cards.append(perfThresholds(summary));
        cards.append(perfErrors(summary, samples));
        cards.append(perfDiagnosis(diagnosis));
        cards.append(perfSeriesTable(series));
        // This calls pageMulti directly, while caseReportHtml goes through page. Both produce the
        // same page shell.
        return pageMulti(Json.str(run, "scene_name") + " · 压测报告", cards.toString());
    }

    /**
     * Status colour: completed is green, autostopped orange and cancelled grey. Anything else,
     * including failed, interrupted, running and an empty or unknown status, is red. An unknown
     * status keeps its raw code as the label, because STATUS_CN.getOrDefault falls back to it. The
     * SLA tag appears only for the verdicts pass and fail, and any other verdict adds nothing. The
     * end time is left out while finished_at is blank.
     */
    private String perfHeader(Map<String, Object> run, Map<String, Object> summary, String status) {
        String stCn = STATUS_CN.getOrDefault(status, status);
        String stCls = switch (status) {
            case "completed" -> "ok";
            case "autostopped" -> "warn";
            case "cancelled" -> "muted";
            default -> "bad";
        };
        String verdict = Json.str(summary, "verdict");
        String verdictTag = switch (verdict) {
            case "pass" -> " <span class='tag t-ok'>SLA 达标</span>";
            case "fail" -> " <span class='tag t-bad'>SLA 未达标</span>";
            default -> "";
        };
        String finished = Json.str(run, "finished_at");
        return "<div class='card'><h1>" + esc(Json.str(run, "scene_name")) + " <span class='" + stCls + "'>"
                + esc(stCn) + "</span>" + verdictTag + "</h1>"
                + "<div class='meta'>运行 " + esc(Json.str(run, "id"))
                + " · 开始 " + esc(Json.str(run, "created_at"))
                + (finished.isBlank() ? "" : " · 结束 " + esc(finished))
                + " · 由 Pylon 导出</div></div>";
    }

    /**
     * Emits up to three banners, each in its own card so they stack as separate blocks. The first
     * is the auto-stop reason when it is non-blank. The second is the run error, shown only when
     * status is failed and an error is present. The third is a dropped-schedule count, shown when
     * coordLost is above zero. That count is cast to long, so 3.7 prints as 3.
     */
    private String perfBanners(Map<String, Object> run, Map<String, Object> summary, String status) {
        StringBuilder b = new StringBuilder();
        String stopReason = Json.str(summary, "autoStopReason");
        if (!stopReason.isBlank()) {
            b.append("<div class='card'><div class='banner bn-warn'>⛔ 错误率止损提前收尾：")
                    .append(esc(stopReason)).append("</div></div>");
        }
        String error = Json.str(run, "error");
        if ("failed".equals(status) && !error.isBlank()) {
            b.append("<div class='card'><div class='banner bn-bad'>运行异常：")
                    .append(esc(error)).append("</div></div>");
        }
        double coordLost = dv(summary.get("coordLost"));
        if (coordLost > 0) {
            b.append("<div class='card'><div class='banner bn-warn'>发压端调度丢拍 ")
                    .append((long) coordLost)
                    .append(" 次：本机发压能力可能饱和，吞吐/时延结论打折（详见 AI 诊断判读要点）</div></div>");
        }
        return b.toString();
    }

    /**
     * Fixed tiles come first, then the optional ones. Error rate is stored as a fraction and shown
     * through pct, so 0.05 becomes 5%; its tile is green at exactly 0 and red above. Latency tiles
     * go through ms, so a missing value reads 0 ms. Elapsed time is converted from ms to seconds,
     * so 12500 gives 12.5 s, and it is hidden when zero or absent.
     */
    private String perfMetrics(Map<String, Object> summary) {
        StringBuilder g = new StringBuilder();
        g.append(metric("总请求", summary.get("total"), ""));
        g.append(metric("平均 QPS", summary.get("qps"), ""));
        g.append(metric("错误数", summary.get("errors"), dv(summary.get("errors")) > 0 ? "bad" : ""));
        if (summary.containsKey("errorRate"))
            g.append(metric("错误率", pct(dv(summary.get("errorRate"))),
                    dv(summary.get("errorRate")) > 0 ? "bad" : "ok"));
        g.append(metric("平均耗时", ms(summary.get("avgMs")), ""));
        g.append(metric("P50", ms(summary.get("p50Ms")), ""));
        g.append(metric("P95", ms(summary.get("p95Ms")), ""));
        g.append(metric("P99", ms(summary.get("p99Ms")), ""));
        g.append(metric("最大耗时", ms(summary.get("maxMs")), ""));
        g.append(metric("峰值负载", summary.get("peakLoad"), ""));
        if (summary.containsKey("minMs")) g.append(metric("最小耗时", ms(summary.get("minMs")), ""));
        if (summary.containsKey("iterations")) g.append(metric("流程迭代", summary.get("iterations"), ""));
        double elapsedMs = dv(summary.get("elapsedMs"));
        if (elapsedMs > 0) g.append(metric("实际用时", trim(elapsedMs / 1000.0) + " s", ""));
        return "<div class='card'><h2>核心指标</h2><div class='grid'>" + g + "</div></div>";
    }

    /**
     * apiName, url and flowName prefer the summary value and fall back to config when the summary
     * one is blank. A mode of rps (case-insensitive) is described as open-loop with targetRps plus
     * shapeText. Any other mode is described as closed-loop with vus, and with the ramp-up when
     * rampUpS is positive. Text is escaped here because kvRow inserts its value as raw HTML.
     * thresholds, autoStop and successRule are shown as JSON only when non-empty. monitor must be
     * Boolean true, not a string.
     */
    private String perfConfig(Map<String, Object> config, Map<String, Object> summary) {
        StringBuilder kv = new StringBuilder();
        String apiName = !Json.str(summary, "apiName").isBlank() ? Json.str(summary, "apiName") : Json.str(config, "apiName");
        String method = Json.str(config, "method");
        String url = !Json.str(summary, "url").isBlank() ? Json.str(summary, "url") : Json.str(config, "url");
        if (!apiName.isBlank() || !url.isBlank())
            kv.append(kvRow("目标接口",
                    "<code>" + esc(method) + "</code> " + esc(apiName)
                            + (url.isBlank() ? "" : "<br><span class='muted'>" + esc(url) + "</span>")));
        String flowName = !Json.str(summary, "flowName").isBlank() ? Json.str(summary, "flowName") : Json.str(config, "flowName");
        if (!flowName.isBlank()) kv.append(kvRow("压测流程", esc(flowName)));
        boolean rps = "rps".equalsIgnoreCase(Json.str(config, "mode"));
        kv.append(kvRow("负载模式", rps
                ? "开环 · 固定 " + esc(String.valueOf(config.get("targetRps"))) + " RPS" + shapeText(config)
                : "闭环 · " + esc(String.valueOf(config.get("vus"))) + " 并发 VU"
                + (dv(config.get("rampUpS")) > 0 ? "，ramp-up " + esc(String.valueOf(config.get("rampUpS"))) + " s" : "")));
        kv.append(kvRow("时长", esc(String.valueOf(config.get("durationS"))) + " s"
                + (dv(config.get("pacingMs")) > 0 ? " · 思考时间 " + esc(String.valueOf(config.get("pacingMs"))) + " ms" : "")));
        if (!Json.str(config, "datasetName").isBlank())
            kv.append(kvRow("数据集", esc(Json.str(config, "datasetName")) + "（"
                    + esc(dsModeCn(Json.str(config, "datasetMode"))) + "）"));
        String envId = Json.str(config, "envId");
        // envPool is copied only so its entries can be counted. A value that is not a list counts
        // as no pool.
        List<Object> pool = config.get("envPool") instanceof List<?> l ? new ArrayList<>(l) : List.of();
        if (!envId.isBlank() || !pool.isEmpty())
            kv.append(kvRow("运行环境", esc(envId.isBlank() ? "默认" : envId)
                    + (pool.isEmpty() ? "" : " · 凭据池 " + pool.size() + " 套")));
        Object thresholds = config.get("thresholds");
        if (thresholds instanceof Map<?, ?> m && !m.isEmpty())
            kv.append(kvRow("SLA 阈值", "<code>" + esc(Json.toJson(thresholds)) + "</code>"));
        Object autoStop = config.get("autoStop");
        if (autoStop instanceof Map<?, ?> m && !m.isEmpty())
            kv.append(kvRow("止损规则", "<code>" + esc(Json.toJson(autoStop)) + "</code>"));
        Object rule = config.get("successRule");
        if (rule instanceof List<?> l && !l.isEmpty())
            kv.append(kvRow("业务判定", "<code>" + esc(Json.toJson(rule)) + "</code>"));
        if (Boolean.TRUE.equals(config.get("monitor")))
            kv.append(kvRow("资源监控", "已开启（发压端 CPU / 内存 1Hz 采样）"));
        return "<div class='card'><h2>运行配置</h2><dl class='kv'>" + kv + "</dl></div>";
    }

    /** 开环负载的 ramp-up 形状摘要（无 ramp-up 时为空）。 */
    private static String shapeText(Map<String, Object> config) {
        // rampUpS is checked first, so without a positive ramp-up the shape is ignored and nothing
        // is appended. For example, rampShape step with rampUpS 30 and holdS 10 gives the stepped
        // text with a 10 s hold, and holdS 0 drops the hold clause. Any shape other than step is
        // described as linear.
        String shape = Json.str(config, "rampShape");
        if (dv(config.get("rampUpS")) <= 0) return "";
        if ("step".equalsIgnoreCase(shape))
            return "，阶梯 ramp-up " + esc(String.valueOf(config.get("rampUpS"))) + " s"
                    + (dv(config.get("holdS")) > 0
                    ? "（每档保持 " + esc(String.valueOf(config.get("holdS"))) + " s）" : "");
        return "，线性 ramp-up " + esc(String.valueOf(config.get("rampUpS"))) + " s";
    }

    /**
     * Only random and block are recognised. Any other datasetMode, blank included, is labelled as
     * sequential iteration.
     */
    private static String dsModeCn(String mode) {
        return switch (mode) {
            case "random" -> "随机取样";
            case "block" -> "按 VU 分块";
            default -> "顺序迭代";
        };
    }

    /** 曲线区：3 张折线图（吞吐/负载、时延、错误率）+ 时延分段堆叠图 + 发压端资源图。 */
    private String perfCharts(List<Map<String, Object>> series, List<Map<String, Object>> resource) {
        // Fewer than two points cannot form a line. An empty series gives no card at all, while a
        // single point gives a card saying there is too little data. The stacked chart and the
        // resource chart apply their own two-point checks further down.
        if (series.size() < 2) return series.isEmpty() ? ""
                : "<div class='card'><h2>曲线</h2><p class='muted'>数据点不足，未绘制曲线</p></div>";
        StringBuilder c = new StringBuilder("<div class='card'><h2>吞吐与负载</h2>");
        c.append(lineChart(series, List.of(
                new Line("QPS", "#67c23a", p -> dv(p.get("qps")), false),
                new Line("活跃负载(VU/在途)", "#409eff", p -> dv(p.get("vus")), true)), "次/秒"));
        c.append("</div>");
        c.append("<div class='card'><h2>响应时间</h2>");
        c.append(lineChart(series, List.of(
                new Line("max", "#909399", p -> dv(p.get("maxMs")), true),
                new Line("P95", "#f56c6c", p -> dv(p.get("p95Ms")), false),
                new Line("avg", "#e6a23c", p -> dv(p.get("avgMs")), false),
                new Line("P50", "#67c23a", p -> dv(p.get("p50Ms")), false)), "ms"));
        c.append("</div>");
        c.append("<div class='card'><h2>错误率</h2>");
        // errorRate is a fraction per window, and multiplying it by 100 lets the axis read in
        // percent.
        c.append(lineChart(series, List.of(
                new Line("错误率", "#f56c6c", p -> dv(p.get("errorRate")) * 100.0, false)), "%"));
        c.append("</div>");
        // 时延分段堆叠：仅当曲线带分段数据（TTFB 存在）时
        List<Map<String, Object>> segPts = series.stream().filter(p -> p.get("ttfbMs") != null).toList();
        if (segPts.size() >= 2) {
            c.append("<div class='card'><h2>时延分段（窗口均值堆叠）</h2>");
            c.append(stackedChart(segPts));
            c.append("<p class='note'>dns + connect + tls + TTFB + 下载 ≈ 该窗口平均耗时；"
                    + "连接复用未发生的段计 0。</p></div>");
        }
        // Resource samples use the same sec field for the x axis. The hint of 100 fixes the
        // percent axis at 0 to 100 instead of auto-scaling, and values above 100 are pinned to the
        // top edge.
        if (resource.size() >= 2) {
            c.append("<div class='card'><h2>发压端资源（本机采样）</h2>");
            c.append(lineChart(resource, List.of(
                    new Line("CPU %", "#e6a23c", ReportHtmlExporter::cpuPct, false),
                    new Line("内存占用 %", "#7c5cff", ReportHtmlExporter::memPct, false)), "%", 100.0));
            c.append("<p class='note'>采样为发压端 Pylon 进程所在主机；CPU 打满且 QPS 见顶"
                    + "通常说明瓶颈在算力而非被测服务。</p></div>");
        }
        return c.toString();
    }

    // ---------- 图表 ----------
    private record Line(String name, String color, ToDoubleFunction<Map<String, Object>> get, boolean dashed) {}

    /**
     * A hint of 0 lets the axis auto-scale through niceMax.
     */
    private String lineChart(List<Map<String, Object>> pts, List<Line> lines, String unit) {
        return lineChart(pts, lines, unit, 0);
    }

    /**
     * Draws a 760 by 250 SVG with a 694 by 194 plot area. The x range runs from the first point's
     * sec to the last point's sec; if the last is not after the first, the span is forced to 1 s
     * so there is no division by zero. For example, with sec 1 to 61, sec 31 maps to x = 52 +
     * 30/60 × 694 = 399. Five gridlines mark 0, a quarter, a half, three quarters and all of yMax.
     */
    private String lineChart(List<Map<String, Object>> pts, List<Line> lines, String unit, double yMaxHint) {
        int w = 760, h = 250, padL = 52, padR = 14, padT = 30, padB = 26;
        double secMin = dv(pts.get(0).get("sec")), secMax0 = dv(pts.get(pts.size() - 1).get("sec"));
        double secMax = secMax0 <= secMin ? secMin + 1 : secMax0;
        double max = 0;
        // One y scale is shared by all lines of a chart and sized to the largest value of any
        // line, so a curve with large values can flatten the others. A positive hint replaces it,
        // and values above yMax are pinned to the top.
        for (Line l : lines) for (Map<String, Object> p : pts) max = Math.max(max, l.get().applyAsDouble(p));
        double yMax = yMaxHint > 0 ? yMaxHint : niceMax(max);
        double plotW = w - padL - padR, plotH = h - padT - padB;
        Function<Double, Double> x = sec -> padL + (sec - secMin) / (secMax - secMin) * plotW;
        Function<Double, Double> y = value -> padT + plotH - Math.min(1, value / yMax) * plotH;

        StringBuilder s = new StringBuilder("<svg width='").append(w).append("' height='").append(h)
                .append("' style='background:#fff;border:1px solid #ebeef5;border-radius:6px' font-size='10'>");
        for (int i = 0; i <= 4; i++) {
            double v = yMax * i / 4, yy = y.apply(v);
            s.append("<line x1='").append(padL).append("' y1='").append(yy).append("' x2='").append(w - padR)
                    .append("' y2='").append(yy).append("' stroke='#ebeef5'/>")
                    .append("<text x='").append(padL - 6).append("' y='").append(yy + 3)
                    .append("' text-anchor='end' fill='#909399'>").append(esc(axisLabel(v))).append("</text>");
        }
        s.append("<text x='").append(padL - 6).append("' y='").append(padT - 8)
                .append("' text-anchor='end' fill='#909399'>").append(esc(unit)).append("</text>");
        // Tick labels are thinned with step = ceil(n/12). For example, 30 points give step 3 and
        // labels at indices 0, 3 and so on up to 27, while 12 or fewer points label every point.
        int n = pts.size(), step = Math.max(1, (int) Math.ceil(n / 12.0));
        for (int i = 0; i < n; i += step) {
            double xx = x.apply(dv(pts.get(i).get("sec")));
            s.append("<line x1='").append(xx).append("' y1='").append(h - padB).append("' x2='").append(xx)
                    .append("' y2='").append(h - padB + 4).append("' stroke='#c0c4cc'/>")
                    .append("<text x='").append(xx).append("' y='").append(h - padB + 15)
                    .append("' text-anchor='middle' fill='#909399'>")
                    .append(trim(dv(pts.get(i).get("sec")))).append("s</text>");
        }
        // 图例（名称 + 该曲线峰值）
        double legendX = padL + 8;
        for (Line l : lines) {
            // The legend shows each line's highest value over all points. orElse(0) would only
            // apply to an empty list, which perfCharts never passes.
            double peak = pts.stream().mapToDouble(l.get()).max().orElse(0);
            s.append("<rect x='").append(legendX).append("' y='10' width='9' height='9' fill='").append(l.color())
                    .append("' rx='2'/>");
            String label = l.name() + "（峰 " + trim(peak) + "）";
            s.append("<text x='").append(legendX + 13).append("' y='18' fill='#606266'>").append(esc(label)).append("</text>");
            // Legend entries go left to right, with a width estimated at 6.5 units per character
            // plus 18 for the swatch and the gap.
            legendX += 18 + label.length() * 6.5;
        }
        // Lines are drawn after the grid and the legend, in list order, so later lines paint over
        // earlier ones where they overlap.
        for (Line l : lines) {
            StringBuilder poly = new StringBuilder();
            for (Map<String, Object> p : pts)
                poly.append(fmt(x.apply(dv(p.get("sec"))))).append(',')
                        .append(fmt(y.apply(l.get().applyAsDouble(p)))).append(' ');
            s.append("<polyline fill='none' stroke='").append(l.color()).append("' stroke-width='1.6'")
                    .append(l.dashed() ? " stroke-dasharray='5 3'" : "").append(" points='").append(poly).append("'/>");
        }
        return s.append("</svg>").toString();
    }

    /** 时延分段堆叠面积图（dns/connect/tls/ttfb/body 叠加 = 平均时延）。 */
    private static final String[] SEG_KEYS = {"dnsMs", "connMs", "tlsMs", "ttfbMs", "bodyMs"};
    /**
     * SEG_KEYS, SEG_NAMES and SEG_COLORS are parallel arrays, so index k is the same segment in
     * each. Their order, with DNS first, is also the stacking order from the bottom up and the
     * column order of perfSeriesTable.
     */
    private static final String[] SEG_NAMES = {"DNS", "连接", "TLS", "TTFB", "下载"};
    private static final String[] SEG_COLORS = {"#909399", "#e6a23c", "#f56c6c", "#409eff", "#67c23a"};

    /**
     * Uses the same frame and axis mapping as lineChart. The y maximum is the largest per-point
     * sum of the five segments, so the top layer fits the scale. No hint is taken, so the axis
     * always auto-scales through niceMax.
     */
    private String stackedChart(List<Map<String, Object>> pts) {
        int w = 760, h = 250, padL = 52, padR = 14, padT = 30, padB = 26;
        double secMin = dv(pts.get(0).get("sec")), secMax0 = dv(pts.get(pts.size() - 1).get("sec"));
        double secMax = secMax0 <= secMin ? secMin + 1 : secMax0;
        double max = 0;
        for (Map<String, Object> p : pts) {
            double sum = 0;
            for (String k : SEG_KEYS) sum += dv(p.get(k));
            max = Math.max(max, sum);
        }
        double yMax = niceMax(max);
        double plotW = w - padL - padR, plotH = h - padT - padB;
        Function<Double, Double> x = sec -> padL + (sec - secMin) / (secMax - secMin) * plotW;
        Function<Double, Double> y = value -> padT + plotH - Math.min(1, value / yMax) * plotH;
        StringBuilder s = new StringBuilder("<svg width='").append(w).append("' height='").append(h)
                .append("' style='background:#fff;border:1px solid #ebeef5;border-radius:6px' font-size='10'>");
        for (int i = 0; i <= 4; i++) {
            double v = yMax * i / 4, yy = y.apply(v);
            s.append("<line x1='").append(padL).append("' y1='").append(yy).append("' x2='").append(w - padR)
                    .append("' y2='").append(yy).append("' stroke='#ebeef5'/>")
                    .append("<text x='").append(padL - 6).append("' y='").append(yy + 3)
                    .append("' text-anchor='end' fill='#909399'>").append(esc(axisLabel(v))).append("</text>");
        }
        s.append("<text x='").append(padL - 6).append("' y='").append(padT - 8)
                .append("' text-anchor='end' fill='#909399'>ms</text>");
        // 图例
        double legendX = padL + 8;
        for (int k = 0; k < SEG_NAMES.length; k++) {
            s.append("<rect x='").append(legendX).append("' y='10' width='9' height='9' fill='").append(SEG_COLORS[k])
                    .append("' rx='2'/>")
                    .append("<text x='").append(legendX + 13).append("' y='18' fill='#606266'>")
                    .append(esc(SEG_NAMES[k])).append("</text>");
            // Spacing here is 12 units per character, compared with 6.5 in lineChart.
            legendX += 18 + SEG_NAMES[k].length() * 12;
        }
        // 各分段自下而上叠加填充（最底层为 DNS），每层多边形为本层顶线 + 上一层顶线的逆序
        int n = pts.size();
        // base holds, for each point, the running total of the layers already drawn. For example,
        // with dns 2 and conn 3 at a point, the DNS layer spans 0 to 2, the connect layer spans 2
        // to 5, and base ends at the sum of all five.
        double[] base = new double[n]; // 已叠加到的顶部（从 0 起）
        for (int k = 0; k < SEG_KEYS.length; k++) {
            StringBuilder top = new StringBuilder(), bottom = new StringBuilder();
            for (int i = 0; i < n; i++) {
                double xx = x.apply(dv(pts.get(i).get("sec")));
                double v = base[i] + dv(pts.get(i).get(SEG_KEYS[k]));
                top.append(fmt(xx)).append(',').append(fmt(y.apply(v))).append(' ');
                // Prepending builds the lower edge from right to left. As a result, top followed
                // by bottom walks around the layer's outline without crossing itself.
                bottom.insert(0, fmt(xx) + "," + fmt(y.apply(base[i])) + " ");
                base[i] = v;
            }
            s.append("<polygon fill='").append(SEG_COLORS[k]).append("' fill-opacity='0.5' stroke='")
                    .append(SEG_COLORS[k]).append("' stroke-width='0.6' points='")
                    .append(top).append(bottom).append("'/>");
        }
        return s.append("</svg>").toString();
    }

    /**
     * Returns nothing unless summary.segments is a non-empty map. Only TTFB has a P50 value, and
     * the other rows print - in that column. d turns a missing percentile into - and a present one
     * into a trimmed ms value, for example 12.3456 becomes 12.35 ms.
     */
    @SuppressWarnings("unchecked")
    private String perfSegments(Map<String, Object> summary) {
        Map<String, Object> segments = asMap(summary.get("segments"));
        if (segments.isEmpty()) return "";
        java.util.function.Function<Object, String> d = v -> v == null ? "-" : trim(dv(v)) + " ms";
        // DNS / TCP / TLS / 下载 仅列 P95；缺失值显示 "-"
        String[][] rows = {
                {"DNS 解析", "-", d.apply(segments.get("dnsP95")),
                        "域名解析；连接复用或 IP 直连时无样本（计 0 不代表真实耗时）"},
                {"TCP 连接", "-", d.apply(segments.get("connP95")),
                        "建连耗时；连接池命中时无样本"},
                {"TLS 握手", "-", d.apply(segments.get("tlsP95")),
                        "TLS 协商；复用连接 / 纯 http 无样本"},
                {"首字节 TTFB", d.apply(segments.get("ttfbP50")), d.apply(segments.get("ttfbP95")),
                        "请求发出到响应头到达——被测服务端处理时延的主信号"},
                {"响应体下载", "-", d.apply(segments.get("bodyP95")),
                        "TTFB 之后读完响应体——大响应 / 带宽瓶颈显形处"},
        };
        StringBuilder b = new StringBuilder();
        for (String[] r : rows)
            b.append("<tr><td>").append(esc(r[0])).append("</td><td>").append(esc(r[1]))
                    .append("</td><td>").append(esc(r[2])).append("</td><td class='muted'>")
                    .append(esc(r[3])).append("</td></tr>");
        // The sample count shows 0 when the segments map has no samples key.
        return "<div class='card'><h2>时延分段（全局 P50 / P95 · 有效分段样本 "
                + esc(String.valueOf(segments.getOrDefault("samples", 0))) + "）</h2>"
                + "<table><tr><th>阶段</th><th>P50</th><th>P95</th><th>说明</th></tr>" + b + "</table></div>";
    }

    /**
     * Lists each check from summary.thresholdChecks and leaves out the card when there are none.
     * qps and errorRate have fixed labels; any other metric is upper-cased and its MS replaced, so
     * p95Ms becomes P95 延迟(ms). errorRate values are formatted as percent, qps as a bare number,
     * and the rest with an ms suffix. The op string is printed as stored before the target. pass
     * must be Boolean true to show the pass tag.
     */
    @SuppressWarnings("unchecked")
    private String perfThresholds(Map<String, Object> summary) {
        List<Map<String, Object>> checks = listOfMaps(summary.get("thresholdChecks"));
        if (checks.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> c : checks) {
            String metric = Json.str(c, "metric");
            boolean pass = Boolean.TRUE.equals(c.get("pass"));
            String label = switch (metric) {
                case "qps" -> "吞吐 QPS";
                case "errorRate" -> "错误率";
                default -> metric.toUpperCase().replace("MS", " 延迟(ms)");
            };
            String target = "errorRate".equals(metric) ? pct(dv(c.get("target"))) : trim(dv(c.get("target"))) + ("qps".equals(metric) ? "" : " ms");
            String actual = "errorRate".equals(metric) ? pct(dv(c.get("actual"))) : trim(dv(c.get("actual"))) + ("qps".equals(metric) ? "" : " ms");
            b.append("<tr><td>").append(esc(label)).append("</td><td>")
                    .append(esc(Json.str(c, "op") + " " + target)).append("</td><td>").append(esc(actual)).append("</td><td>")
                    .append(pass ? "<span class='tag t-ok'>通过</span>" : "<span class='tag t-bad'>未达标</span>")
                    .append("</td></tr>");
        }
        return "<div class='card'><h2>SLA 阈值比对</h2><table><tr><th>指标</th><th>阈值</th>"
                + "<th>实际</th><th>结果</th></tr>" + b + "</table></div>";
    }

    /**
     * Returns nothing when topErrors is empty, even if samples exist. Each share is round(count ×
     * 100 / summary.errors), so 37 of 120 gives 31%. It is 0 when either figure is not positive,
     * and because shares are rounded independently they need not add up to 100.
     */
    @SuppressWarnings("unchecked")
    private String perfErrors(Map<String, Object> summary, List<Map<String, Object>> samples) {
        List<Map<String, Object>> top = listOfMaps(summary.get("topErrors"));
        if (top.isEmpty()) return "";
        long errTotal = (long) dv(summary.get("errors"));
        StringBuilder e = new StringBuilder();
        for (Map<String, Object> r : top) {
            long sharePct = dv(r.get("count")) > 0 && errTotal > 0 ? Math.round(dv(r.get("count")) * 100.0 / errTotal) : 0;
            e.append("<tr><td class='err'>").append(esc(Json.str(r, "message"))).append("</td><td>")
                    .append(esc(String.valueOf(r.get("count")))).append("</td><td>").append(sharePct).append("%</td></tr>");
        }
        StringBuilder b = new StringBuilder("<div class='card'><h2>失败分析</h2><h2 style='font-size:13px'>错误类型 Top "
                + top.size() + "</h2><table><tr><th>错误</th><th>次数</th><th>占比</th></tr>" + e + "</table>");
        if (!samples.isEmpty()) {
            // failureSampleOverflow counts the failures that were not kept as samples, and the
            // note appears only when it is positive.
            int overflow = (int) dv(summary.get("failureSampleOverflow"));
            b.append("<h2 style='font-size:13px'>失败留样 ").append(samples.size()).append(" 条")
                    .append(overflow > 0 ? "（另有 " + overflow + " 条同类失败未留样）" : "").append("</h2>")
                    .append("<table><tr><th>时刻</th><th>状态码</th><th>耗时</th><th>错误</th><th>请求 / 响应摘录</th></tr>");
            for (Map<String, Object> s : samples) {
                Object status = s.get("status");
                String req = Json.str(s, "request"), resp = Json.str(s, "response");
                StringBuilder detail = new StringBuilder();
                // Each piece is clipped before it is escaped, so the length limit counts source
                // characters and a cut never splits an entity such as &amp;.
                if (!req.isBlank()) detail.append("<code>").append(esc(clip(req, 200))).append("</code>");
                // 身份凭据只展示 SHA-256 指纹，不展示原值
                String authFp = Json.str(s, "authSha256");
                if (!authFp.isBlank())
                    detail.append("<br><span class='muted'>Auth SHA-256 ").append(esc(authFp)).append("</span>");
                if (!resp.isBlank())
                    detail.append("<pre class='clip'>").append(esc(clip(resp, 300))).append("</pre>");
                // A missing status shows -, and a missing latency shows 0 ms because ms reads null
                // as 0. A sample with no request, no fingerprint and no response gets a dash
                // placeholder in the last cell.
                b.append("<tr><td>").append(trim(dv(s.get("atSec")))).append("s</td><td>")
                        .append(status == null ? "-" : esc(String.valueOf(status))).append("</td><td>")
                        .append(ms(s.get("latencyMs"))).append("</td><td class='err'>")
                        .append(esc(clip(Json.str(s, "error"), 160))).append("</td><td>")
                        .append(detail.isEmpty() ? "<span class='muted'>—</span>" : detail).append("</td></tr>");
            }
            b.append("</table>");
        }
        return b.append("</div>").toString();
    }

    /**
     * Renders the card only when the map is non-empty and analysis is non-blank. An unmapped
     * category shows its raw code, and a blank one shows 未知. Model and timestamp are escaped
     * separately and joined with a middle dot, so either one may be absent. suggestions becomes an
     * ordered list only when it is a non-empty list, and each item is turned into text with
     * String.valueOf.
     */
    private String perfDiagnosis(Map<String, Object> diagnosis) {
        if (diagnosis.isEmpty()) return "";
        String analysis = Json.str(diagnosis, "analysis");
        if (analysis.isBlank()) return "";
        String category = Json.str(diagnosis, "category");
        String catCn = CATEGORY_CN.getOrDefault(category, category.isBlank() ? "未知" : category);
        StringBuilder b = new StringBuilder("<div class='diag'><p>")
                .append("<span class='tag t-ai'>AI 诊断</span> ")
                .append("<span class='tag t-info'>归因：").append(esc(catCn)).append("</span>");
        java.util.List<String> meta = new java.util.ArrayList<>();
        String model = Json.str(diagnosis, "model"), at = Json.str(diagnosis, "at");
        if (!model.isBlank()) meta.add(esc(model));
        if (!at.isBlank()) meta.add(esc(at));
        if (!meta.isEmpty()) b.append(" <span class='muted'>").append(String.join(" · ", meta)).append("</span>");
        b.append("</p><p>").append(esc(analysis)).append("</p>");
        List<Object> suggestions = diagnosis.get("suggestions") instanceof List<?> l ? new ArrayList<>(l) : List.of();
        if (!suggestions.isEmpty()) {
            b.append("<ol>");
            for (Object sug : suggestions) b.append("<li>").append(esc(String.valueOf(sug))).append("</li>");
            b.append("</ol>");
        }
        b.append("</div>");
        return "<div class='card'><h2>AI 瓶颈诊断</h2>" + b + "</div>";
    }

    /**
     * Always emits a card, with a placeholder when the series is empty. The five segment columns
     * are added when any window has ttfbMs, and windows without a segment key show -. Cells print
     * the stored values through String.valueOf rather than trim, so numbers keep their stored
     * form; only errorRate is converted to percent. The chart div's overflow-x lets a wide table
     * scroll sideways.
     */
    private String perfSeriesTable(List<Map<String, Object>> series) {
        if (series.isEmpty()) return "<div class='card'><h2>逐秒数据</h2><p class='muted'>无逐秒数据</p></div>";
        boolean seg = series.stream().anyMatch(p -> p.get("ttfbMs") != null);
        StringBuilder head = new StringBuilder("<tr><th>秒</th><th>负载</th><th>请求数</th><th>QPS</th>")
                .append("<th>avg</th><th>P50</th><th>P95</th><th>max</th><th>错误</th><th>错误率</th>");
        if (seg) head.append("<th>DNS</th><th>连接</th><th>TLS</th><th>TTFB</th><th>下载</th>");
        head.append("</tr>");
        String rows = series.stream().map(p -> {
            StringBuilder r = new StringBuilder("<tr><td>").append(esc(String.valueOf(p.get("sec"))))
                    .append("</td><td>").append(esc(String.valueOf(p.get("vus")))).append("</td><td>")
                    .append(esc(String.valueOf(p.get("requests")))).append("</td><td>")
                    .append(esc(String.valueOf(p.get("qps")))).append("</td><td>")
                    .append(esc(String.valueOf(p.get("avgMs")))).append("</td><td>")
                    .append(esc(String.valueOf(p.get("p50Ms")))).append("</td><td>")
                    .append(esc(String.valueOf(p.get("p95Ms")))).append("</td><td>")
                    .append(esc(String.valueOf(p.get("maxMs")))).append("</td><td class='")
                    .append(num(p.get("errors")) > 0 ? "err" : "").append("'>")
                    .append(esc(String.valueOf(p.get("errors")))).append("</td><td>")
                    .append(pct(dv(p.get("errorRate")))).append("</td>");
            if (seg) for (String k : SEG_KEYS) r.append("<td>").append(esc(String.valueOf(p.getOrDefault(k, "-")))).append("</td>");
            return r.append("</tr>").toString();
        }).collect(Collectors.joining());
        return "<div class='card'><h2>逐秒数据（" + series.size() + " 窗口）</h2><div class='chart'><table>" + head + rows + "</table></div></div>";
    }

    // ────────────── 通用拼装 ──────────────
    private String metric(String label, Object value, String colorClass) {
        // Builds one tile with the value above the label, both escaped. colorClass goes in
        // unescaped, and the callers pass ok, bad, warn or an empty string.
        return "<div class='metric'><b class='" + colorClass + "'>" + esc(String.valueOf(value)) + "</b><span>" + esc(label) + "</span></div>";
    }

    /**
     * Only the key is escaped. valueHtml is inserted as markup, so callers must escape any input
     * text they put into it.
     */
    private static String kvRow(String key, String valueHtml) {
        return "<dt>" + esc(key) + "</dt><dd>" + valueHtml + "</dd>";
    }

    /**
     * caseReportHtml calls this, and perfReportHtml calls pageMulti directly; the output is the
     * same either way.
     */
    private String page(String title, String body) { return pageMulti(title, body); }

    /**
     * Wraps the cards in a complete document with the UTF-8 charset, the zh language and the
     * inlined CSS. The title is escaped here, while the cards are inserted as HTML that is already
     * built.
     */
    private String pageMulti(String title, String cards) {
        return "<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'><title>" + esc(title)
                + "</title><style>" + CSS + "</style></head><body>" + cards + "</body></html>";
    }

    /**
     * Reads whole numbers for counts. Numbers are truncated, so 3.9 becomes 3. Strings must parse
     * as a long, so "3.5" and " 3" give 0, and null also gives 0. Unlike dv, it does not trim
     * whitespace.
     */
    private static long num(Object v) {
        if (v instanceof Number n) return n.longValue();
        try { return v == null ? 0 : Long.parseLong(String.valueOf(v)); } catch (NumberFormatException e) { return 0; }
    }

    /** 通用数值提取（保留小数，用于时延/QPS）；无法解析时为 0。 */
    private static double dv(Object v) {
        // Strings are trimmed before parsing, so " 12.5 " reads as 12.5. null and unparsable text
        // read as 0, so a missing metric displays as 0 instead of throwing.
        if (v instanceof Number n) return n.doubleValue();
        try { return v == null ? 0 : Double.parseDouble(String.valueOf(v).trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * The cpu value is used as it is stored, on the same 0 to 100 axis as memory.
     */
    private static double cpuPct(Map<String, Object> p) { return dv(p.get("cpu")); }

    /**
     * For example, 3072 MB used of 8192 MB gives 37.5. A missing or non-positive total gives 0
     * instead of a division by zero.
     */
    private static double memPct(Map<String, Object> p) {
        double total = dv(p.get("memTotalMb"));
        return total <= 0 ? 0 : dv(p.get("memUsedMb")) / total * 100.0;
    }

    /**
     * Labels of 10 or more are rounded to whole numbers, so 12.5 becomes 13. Smaller labels keep
     * up to two decimals, so 2.5 stays 2.5.
     */
    private static String axisLabel(double v) {
        return v >= 10 ? String.valueOf(Math.round(v)) : trim(v);
    }

    /**
     * Whole, finite values below 1e15 print without a decimal point, so 3.0 becomes 3. Everything
     * else is rounded half-up to two decimals, so 3.14159 becomes 3.14.
     */
    private static String trim(double v) {
        if (v == Math.floor(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15) return String.valueOf((long) v);
        return String.valueOf(Math.round(v * 100) / 100.0);
    }

    /**
     * SVG coordinates keep one decimal place, which keeps the points strings short.
     */
    private static String fmt(double v) { return String.valueOf(Math.round(v * 10) / 10.0); }

    private static String ms(Object v) { return trim(dv(v)) + " ms"; }

    /**
     * Takes a fraction and returns a percent with up to two decimals. For example, 0.1234 × 10000
     * rounds to 1234, which becomes 12.34%, and 0.05 becomes 5%.
     */
    private static String pct(double fraction) { return trim(Math.round(fraction * 10000) / 100.0) + "%"; }

    /**
     * Rounds a maximum up to the next 1, 2, 2.5 or 5 times a power of ten, so the quarter
     * gridlines fall on round numbers. For example, 37 has exponent 10 and f 3.7, giving 50; 200
     * stays 200; and 0.8 becomes 1. Zero or negative input returns 1, so the y mapping never
     * divides by zero.
     */
    private static double niceMax(double m) {
        if (m <= 0) return 1;
        double exp = Math.pow(10, Math.floor(Math.log10(m))), f = m / exp;
        double nf = f <= 1 ? 1 : f <= 2 ? 2 : f <= 2.5 ? 2.5 : f <= 5 ? 5 : 10;
        return nf * exp;
    }

    /**
     * An ellipsis is added only when the text is cut, so clipped output is max characters plus
     * one.
     */
    private static String clip(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Any exception from parsing becomes an empty, mutable map, so callers treat absent and broken
     * fields alike.
     */
    private static Map<String, Object> parseMapOrEmpty(String json) {
        try { return Json.map(json); } catch (Exception e) { return new LinkedHashMap<>(); }
    }

    /**
     * Uses the same fallback for lists, but the empty result is the immutable List.of().
     * perfReportHtml only reads these lists or reassigns the variable and never adds to them.
     */
    private static List<Map<String, Object>> parseListOrEmpty(String json) {
        try { return Json.list(json); } catch (Exception e) { return List.of(); }
    }

    /**
     * A map is returned as the same object, not a copy, through an unchecked cast. Anything else,
     * null included, becomes an immutable empty map.
     */
    private static Map<String, Object> asMap(Object v) { return v instanceof Map ? (Map) v : Map.of(); }

    /**
     * Keeps only the map elements of a list, so [{a:1}, "x", null] gives one entry. A value that
     * is not a list gives an empty list.
     */
    private static List<Map<String, Object>> listOfMaps(Object v) {
        if (v instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : l) if (o instanceof Map<?, ?> m) out.add(asMap(m));
            return out;
        }
        return List.of();
    }

    /**
     * The ampersand must be replaced first. Otherwise the & in each inserted "&lt;" would become
     * "&amp;lt;". Null becomes an empty string.
     */
    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
