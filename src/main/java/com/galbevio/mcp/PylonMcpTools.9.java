package com.galbevio.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galbevio.core.perf.PerfEngine;
import com.galbevio.core.perf.PerfProbeService;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Tool methods always return a JSON string. Expected failures come back as {"error": ...} instead
 * of being thrown to the caller.
 */
@Component
public class PylonMcpTools {

    private final Db db;
    private final PerfEngine perfEngine;
    // 容量探测服务可能缺席（为 null），此时探测类工具返回未就绪错误。
    private PerfProbeService probeService;

    // ─── 性能测试（压测引擎） ────────────────

    @Tool(name = "start_perf_test", description = "对 Pylon 中已保存的接口发起一次即席性能压测（不建场景，闭环固定并发）：N 个虚拟用户循环请求该接口、跑满时长即停，提交后立即返回 runId（后台执行），随后用 get_perf_run 轮询进度与结果。需要 flow 链路 / 开环 RPS / 数据集 / 判定规则等完整能力，先用 create_perf_scene 建场景再 start_perf_scene。压测链路为轻量模式：只做变量替换与鉴权注入，不跑脚本/断言。并发数默认上限 1000（pylon.perf.max-vus 可配），时长 5~14400 秒，同一进程并行压测数有上限（超限会明确报错，可配置 pylon.perf.max-active-runs）。多身份并发场景（如 20 个不同用户各自压购物车）不要拆成多个 run 撞上限——用 envIds 传凭据池（每套凭据一个环境变量集），VU 按序号取模轮转归属身份，单 run 即可铺满。成功判定缺省套项目默认规则 project.success_rule（与界面场景同一业务码语义）：HTTP 200 但业务码非 0 计为错误并进错误分布，防『服务端把鉴权/签名失败包成 200』时 errorRate 恒 0 全判绿；传 successRule 覆盖（SuccessChecks JSON），传 \"none\" 关闭业务码判定只看状态码")
    public String startPerfTest(
            @ToolParam(description = "接口 ID（从 list_apis 获取）") String apiId,
            @ToolParam(description = "虚拟用户数（并发数），默认上限 1000") Integer vus,
            @ToolParam(description = "压测时长（秒），5~14400") Integer durationSeconds,
            @ToolParam(description = "环境变量集 ID（可选，URL/Header 含 {{var}} 时提供）", required = false) String envId,
            @ToolParam(description = "凭据池 JSON 数组：[\"envId1\",\"envId2\",…]，VU i 用第 i%N 套变量（在 envId 之上叠加覆盖）；多身份压测每人先用 set_env 建一套凭据再传入，单 run 完成全部身份并发", required = false) String envIds,
            @ToolParam(description = "业务码判定规则 JSON（SuccessChecks 形态，如 [{\"path\":\"$.errCode\",\"expect\":\"0\"}]）；省略则套项目默认 success_rule，传 none 关闭（建议 1b7de15f：防 HTTP200+业务失败被计绿）", required = false) String successRule) {
        // A non-null guard result is returned unchanged and ends the call before any lookup.
        String g = guardEntity("api_def", apiId, false);
        if (g != null) return g;
        // 取 projectId，并顺带校验接口存在。
        Map<String, Object> api = db.queryOne("SELECT id,project_id,name FROM api_def WHERE id=?", apiId);
        if (api == null) return Json.toJson(Map.of("error", "接口不存在: " + apiId));
        // 多身份凭据池解析
        List<String> pool;
        // A malformed credential pool is reported as an error result rather than propagated.
        try { pool = parseEnvPool(envIds); }
        catch (IllegalArgumentException e) { return Json.toJson(Map.of("error", e.getMessage())); }
        // 成功判定：缺省套项目默认 success_rule，调用方可传 successRule 覆盖，传 none 关闭。
        String rule = (successRule == null || successRule.isBlank())
                ? Json.str(db.queryOne("SELECT success_rule FROM project WHERE id=?",
                Json.str(api, "project_id")), "success_rule")
                : successRule.trim();
        // "none", in any case, becomes an empty rule, which the response below reports as
        // http-only. This applies to the project default as well as to a caller-supplied rule.
        if ("none".equalsIgnoreCase(rule)) rule = "";
        PerfEngine.PerfSpec spec = new PerfEngine.PerfSpec();
        spec.projectId = Json.str(api, "project_id");
        spec.apiId = apiId;
        // An absent envId is passed as an empty string, never null.
        spec.envId = envId == null ? "" : envId;
        spec.envIds = pool;
        // Defaults are 10 VUs for 30 seconds. No range check is done here, and the values go to
        // PerfEngine.start as given.
        spec.vus = vus == null ? 10 : vus;
        spec.durationS = durationSeconds == null ? 30 : durationSeconds;
        spec.successRule = rule;
        try {
            String runId = perfEngine.start(spec);
            // Map.of rejects null values, so every value placed here must be non-null. A blank
            // rule is reported as "http-only"; otherwise the rule text is parsed so it nests as
            // JSON rather than as an escaped string.
            return Json.toJson(Map.of(
                    "runId", runId, "status", "running",
                    "vus", spec.vus, "durationSeconds", spec.durationS,
                    "successRule", rule.isEmpty() ? "http-only" : Json.M.readTree(rule),
                    "hint", "用 get_perf_run(runId) 轮询进度，压测结束后返回完整指标"
            ));
        } catch (ResponseStatusException e) {
            // 可预期的拒绝（如超出并发名额）：返回明确错误
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        } catch (JsonProcessingException e) {
            // readTree above is where a malformed successRule surfaces as JsonProcessingException,
            // and that happens after perfEngine.start has returned a runId.
            return Json.toJson(Map.of("error", "字段 successRule 不是合法的 JSON 数组: " + e.getMessage()));
        }
    }

    @Tool(name = "get_perf_run", description = "查询压测记录：运行中返回实时进度（已完成请求数、当前 QPS/P95/错误率、活跃并发 activeVus）；"
            + "已结束返回最终指标（avg/p50/p95/p99/min/max、QPS、错误率、主要错误（topErrors 每项 kind=local 为发压端本地网络错误、target 为目标错误，"
            + "summary.localErrors/targetErrors 给出分桶计数），配了阈值则含 verdict 与逐项比对，开环模式含 coordLost，"
            + "并附分段时延 segments(dns/connect/tls/ttfb/body 分位数)与失败留样 failureSamples）")
    public String getPerfRun(
            @ToolParam(description = "压测记录 ID（start_perf_test/start_perf_scene 返回的 runId）") String runId) {
        String g = guardEntity("perf_run", runId, false);
        if (g != null) return g;
        Map<String, Object> live = perfEngine.liveView(runId);
        // Only an explicit Boolean.TRUE counts as running. A null view or a missing or false flag
        // falls through to the stored perf_run row.
        if (live != null && Boolean.TRUE.equals(live.get("running"))) {
            // 运行中：只摘取关键实时指标
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("status", live.get("status"));
            out.put("running", live.get("running"));
            out.put("elapsedSec", live.get("elapsedSec"));
            out.put("durationS", live.get("durationS"));
            out.put("mode", live.get("mode"));
            out.put("vus", live.get("vus"));
            out.put("activeVus", live.get("activeVus"));
            out.put("total", live.get("total"));
            out.put("errors", live.get("errors"));
            // localErrors and verdictSoFar are copied only when present, so the response omits
            // them rather than carrying nulls.
            if (live.get("localErrors") != null) out.put("localErrors", live.get("localErrors"));
            out.put("qps", live.get("qps"));
            out.put("avgMs", live.get("avgMs"));
            out.put("p95Ms", live.get("p95Ms"));
            if (live.get("verdictSoFar") != null) out.put("verdictSoFar", live.get("verdictSoFar"));
            return Json.toJson(out);
        }
        Map<String, Object> row = db.queryOne("SELECT * FROM perf_run WHERE id=?", runId);
        if (row == null) return Json.toJson(Map.of("error", "压测记录不存在: " + runId));
        // 已结束：返回库中记录与摘要
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", row.get("id"));
        out.put("status", row.get("status"));
        // summary is stored as a JSON string and is parsed here so it is returned as a nested
        // object.
        out.put("summary", Json.map(Json.str(row, "summary")));
        out.put("createdAt", row.get("created_at"));
        out.put("finishedAt", row.get("finished_at"));
        return Json.toJson(out);
    }

    // ─── 容量探测（PerfProbeService） ──

    @Tool(name = "start_perf_probe",
            description = "启动一次容量自动探测：给定 SLA 约束（如 P95≤200ms ∧ 错误率≤1%），"
                    + "引擎自动从 start 负载指数爬坡、撞墙后二分收口，逐档跑场景子压测，"
                    + "找「满足约束的最大负载」——产出拐点负载、安全水位(拐点×0.8)与逐档明细。"
                    + "主流压测工具都要人肉设档扫参数，这里内建自动寻优，直接回答『这台机器/这个接口"
                    + "能扛多少』。必须绑定已保存场景（sceneId：目标接口/流程、数据集、判定规则"
                    + "来自场景）；mode=closed 探最大并发、mode=rps 探最大到达率。"
                    + "提交立即返回 probeId（后台串行跑档，每档跑满 windowS 秒），用 get_perf_probe 轮询进度与最终结论。"
                    + "探测耗时 = 档数 × windowS（爬坡+二分最多 20 档），务必留足时间，"
                    + "用 get_perf_probe 轮询进度")
    public String startPerfProbe(
            @ToolParam(description = "压测场景 ID（从 perf 场景列表获取，须含判定规则或给 goal）") String sceneId,
            @ToolParam(description = "探测名称（如『下单接口容量』）") String name,
            @ToolParam(description = "负载类型 closed(并发 VU，默认)| rps(到达率)", required = false) String mode,
            @ToolParam(description = "起始负载（默认 10），首个档的 VU 数或 RPS", required = false) Integer start,
            @ToolParam(description = "探测上限（0=不设封顶，仍受 20 档硬顶约束）", required = false) Integer max,
            @ToolParam(description = "每档稳定窗口（秒），5~300，默认 30；太短统计不稳", required = false) Integer windowSeconds,
            @ToolParam(description = "SLA 目标 JSON（缺省取场景 thresholds）：{\"p95Ms\":200,\"qps\":50,\"errorRate\":0.01}", required = false) String goal,
            @ToolParam(description = "探测期间采样本机资源曲线（默认 false）", required = false) Boolean monitor) {
        // probeService is not final and may be null. Both probe tools check it before touching
        // their input.
        if (probeService == null) return Json.toJson(Map.of("error", "容量探测服务未就绪"));
        try {
            com.galbevio.core.perf.PerfProbeService.ProbeSpec spec =
                    new com.galbevio.core.perf.PerfProbeService.ProbeSpec();
            // A null sceneId becomes "", which matches no perf_scene row and leaves projectId
            // empty. Rejecting it is left to probeService.start.
            spec.sceneId = sceneId == null ? "" : sceneId.trim();
            spec.name = name == null ? "" : name;
            spec.mode = mode == null || mode.isBlank() ? "closed" : mode;
            spec.start = start == null ? 10 : start;
            spec.max = max == null ? 0 : max;
            spec.windowS = windowSeconds == null ? 30 : windowSeconds;
            // A null or blank goal is sent as an empty JSON object, never as blank text.
            spec.goal = (goal == null || goal.isBlank()) ? "{}" : goal;
            spec.monitor = Boolean.TRUE.equals(monitor);
            // This runs after the spec defaults are filled, so the lookup uses the trimmed
            // sceneId.
            Map<String, Object> scene = db.queryOne("SELECT project_id FROM perf_scene WHERE id=?", spec.sceneId);
            spec.projectId = scene == null ? "" : String.valueOf(scene.get("project_id"));
            String probeId = probeService.start(spec);
            return Json.toJson(Map.of("probeId", probeId, "status", "running",
                    "start", spec.start, "windowS", spec.windowS,
                    "hint", "用 get_perf_probe(probeId) 轮询进度；探测串行跑档较慢，全部阶段完成后 verdict 含拐点/安全水位"));
        } catch (org.springframework.web.server.ResponseStatusException e) {
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        }
    }

    @Tool(name = "get_perf_probe",
            description = "查询容量探测：运行中返回阶段进度（已跑档位、当前负载、逐档 pass/fail）；"
                    + "已结束返回结论 verdict（how=收敛方式、knee=拐点负载、safe=安全水位、"
                    + "kneeMetrics=拐点处指标、note=人话说明）与全部阶段明细")
    public String getPerfProbe(
            @ToolParam(description = "探测 ID（start_perf_probe 返回的 probeId）") String probeId) {
        if (probeService == null) return Json.toJson(Map.of("error", "容量探测服务未就绪"));
        Map<String, Object> live = probeService.liveView(probeId);
        if (live != null && Boolean.TRUE.equals(live.get("running"))) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("status", live.get("status"));
            // The branch condition already guarantees running is true, so a literal is written.
            out.put("running", true);
            out.put("stageNo", live.get("stageNo"));
            out.put("maxStages", live.get("maxStages"));
            out.put("goal", live.get("goal"));
            out.put("stages", live.get("stages"));
            return Json.toJson(out);
        }
        // Finished probes are read through probeService.detail rather than from the database
        // directly, and its keys differ, e.g. verdictMap and goalMap.
        Map<String, Object> row = probeService.detail(probeId);
        if (row == null) return Json.toJson(Map.of("error", "容量探测不存在: " + probeId));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", row.get("id"));
        out.put("status", row.get("status"));
        out.put("name", row.get("name"));
        out.put("verdict", row.get("verdictMap"));   // 结论摘要（拐点/安全水位/收敛方式/note）
        out.put("goal", row.get("goalMap"));
        out.put("stages", row.get("stages"));        // 全部阶段明细
        out.put("createdAt", row.get("created_at"));
        out.put("finishedAt", row.get("finished_at"));
        return Json.toJson(out);
    }

}
