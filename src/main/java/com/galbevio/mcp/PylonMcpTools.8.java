package com.galbevio.mcp;
import com.galbevio.collab.AuditSupport;
import com.galbevio.core.perf.PerfEngine;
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
 * This Spring component exposes the perf-scene MCP tools. Each tool returns a JSON string, and
 * validation problems come back as {"error": ...} rather than as exceptions.
 */
@Component
public class PylonMcpTools {

    private final Db db;
    private final PerfEngine perfEngine;

    @Tool(name = "create_perf_scene",
            description = "在 Pylon 本地库创建或更新压测场景，落 perf_scene 表后 Web「性能测试」页场景列表即时可见、可一键启动"
                    + "——AI 建的场景不再只留在即席压测记录里。提供 sceneId 则更新（省略的字段保持原值），"
                    + "否则新建（新建需存在的 projectId）。基础三元组：目标（apiId 单接口，或 flowId 压一条流程链路）"
                    + "+ 时长 durationSeconds（5~14400 秒，>1h 曲线自动降档）。"
                    + "负载模型 mode=closed（闭环固定并发，配 vus 并发数）| rps（开环固定到达率，配 targetRps，vus 忽略）；"
                    + "rampUpS 秒内爬升（0=全量并发），rampShape=linear 线性 / step 阶梯（step 配 holdS 每档秒数，0=自动分档）；"
                    + "pacingMs 每轮思考时间 ±20% 抖动。"
                    + "判定与结论：successRule 业务码规则（SuccessChecks 形态 JSON，"
                    + "如 [{\"path\":\"$.errCode\",\"expect\":\"0\"}]，空=只按状态码<400）；"
                    + "thresholds SLA 阈值 JSON {\"p95Ms\":200,\"qps\":500,\"errorRate\":0.01} 产出终态 verdict；"
                    + "autoStop {\"errorRate\":0.2,\"minSamples\":50} 错误率止损。"
                    + "数据驱动 datasetId + datasetMode(iterate/random/block)。"
                    + "想立即执行：用本场景参数调 start_perf_test，或让用户在界面启动")
    public String createPerfScene(
            @ToolParam(description = "项目 ID（新建时必填，从 list_projects 获取）") String projectId,
            @ToolParam(description = "场景名称") String name,
            @ToolParam(description = "压测目标接口 ID（从 list_apis 获取）；填了 flowId 则忽略", required = false) String apiId,
            @ToolParam(description = "虚拟用户数（closed 模式并发数），默认上限 1000（可配置）；更新时省略保持原值", required = false) Integer vus,
            @ToolParam(description = "压测时长（秒），5~14400（>1h 曲线每 5s/10s 一个点自动降档）；更新时省略保持原值", required = false) Integer durationSeconds,
            @ToolParam(description = "更新目标场景 ID（省略则新建）", required = false) String sceneId,
            @ToolParam(description = "压测目标流程 ID（从 list_flows 获取）：非空则压整条流程链路（关联提取+步前条件生效），apiId 忽略", required = false) String flowId,
            @ToolParam(description = "负载模式 closed（闭环固定并发，默认）| rps（开环固定到达率）", required = false) String mode,
            @ToolParam(description = "开环模式目标到达率（个/秒），mode=rps 时必填（1~100000）", required = false) Integer targetRps,
            @ToolParam(description = "爬升形状 linear（线性，默认）| step（阶梯）；rampUpS>0 时生效", required = false) String rampShape,
            @ToolParam(description = "阶梯每档停留秒数（rampShape=step 时），0=按 rampUpS/5 自动分档", required = false) Integer holdS,
            @ToolParam(description = "ramp-up 错峰总时长（秒），0=全量并发；更新时省略保持原值", required = false) Integer rampUpSeconds,
            @ToolParam(description = "每轮思考时间基线（毫秒，±20% 抖动），0=全速；更新时省略保持原值", required = false) Integer pacingMs,
            @ToolParam(description = "数据集 ID（从 list_datasets 获取）：行迭代注入 VU 变量做数据驱动", required = false) String datasetId,
            @ToolParam(description = "数据集策略 iterate(默认轮转)|random(随机)|block(按 VU 分块)", required = false) String datasetMode,
            @ToolParam(description = "业务码判定规则 JSON（SuccessChecks 形态，空=只按状态码）", required = false) String successRule,
            @ToolParam(description = "SLA 阈值 JSON {\"p95Ms\":?,\"qps\":?,\"errorRate\":?}，产出 run 终态 verdict", required = false) String thresholds,
            @ToolParam(description = "错误率止损 JSON {\"errorRate\":0.2,\"minSamples\":50}，命中自动收尾", required = false) String autoStop,
            @ToolParam(description = "压测期间采样本机 CPU/内存曲线（与压测曲线同报告叠加），默认 false", required = false) Boolean monitor) {
        if (name == null || name.isBlank()) {
            return Json.toJson(Map.of("error", "name 不能为空"));
        }
        String flowIdSafe = flowId == null ? "" : flowId.trim();
        String apiIdSafe = apiId == null ? "" : apiId.trim();
        // An unknown sceneId leaves scene null, so the call takes the insert path and creates a
        // new scene under a fresh id, not under sceneId.
        Map<String, Object> scene = (sceneId != null && !sceneId.isBlank())
                ? db.queryOne("SELECT * FROM perf_scene WHERE id=?", sceneId) : null;
        // Only a null argument means "keep the stored value". An explicit empty string still
        // clears the flow or API target on update.
        if (flowId == null && scene != null) flowIdSafe = Json.str(scene, "flow_id");
        if (apiId == null && scene != null) apiIdSafe = Json.str(scene, "api_id");
        // A non-empty flow target wins, so the API is checked only when there is no flow. An empty
        // apiId fails this lookup, and a soft-deleted API (deleted<>0) counts as missing.
        if (flowIdSafe.isEmpty()) {
            if (db.queryOne("SELECT id FROM api_def WHERE id=? AND deleted=0", apiIdSafe) == null) {
                return Json.toJson(Map.of("error", "压测目标接口不存在: " + apiIdSafe
                        + "（从 list_apis 获取，或先用 create_api 创建）"));
            }
        } else if (db.queryOne("SELECT id FROM flow_def WHERE id=?", flowIdSafe) == null) {
            return Json.toJson(Map.of("error", "压测目标流程不存在: " + flowIdSafe
                    + "（从 list_flows 获取）"));
        }
        // 更新时省略的数值字段保持原值
        int v = pickInt(vus, scene, "vus", 10);
        int d = pickInt(durationSeconds, scene, "duration_s", 30);
        int ramp = pickInt(rampUpSeconds, scene, "ramp_up_s", 0);
        int pacing = pickInt(pacingMs, scene, "pacing_ms", 0);
        String modeSafe = mode != null ? mode.trim() : (scene != null ? Json.str(scene, "mode") : "");
        // Any mode other than "rps" (case-insensitive) counts as closed, including an empty or
        // unknown value.
        boolean rps = "rps".equalsIgnoreCase(modeSafe);
        int rpsTarget = pickInt(targetRps, scene, "target_rps", 0);
        // Only the active model's load figure is range-checked. In rps mode, vus is stored
        // unchecked. A new rps scene without targetRps falls back to 0 and is rejected here.
        if (rps) {
            if (rpsTarget < 1 || rpsTarget > 100_000) {
                return Json.toJson(Map.of("error", "开环模式目标 RPS 需在 1~100000 之间"));
            }
        } else if (v < 1 || v > perfEngine.maxVus()) {
            return Json.toJson(Map.of("error", "并发数需在 1~" + perfEngine.maxVus() + " 之间"));
        }
        // Duration is checked in both modes. For example, 3 or 14401 is rejected, while 5 and
        // 14400 pass.
        if (d < 5 || d > 14400) {
            return Json.toJson(Map.of("error", "压测时长需在 5~14400 秒之间"));
        }
        // The timestamp is taken once, so created_at and updated_at are equal on insert.
        String now = Db.now();
        // 更新按场景自身项目守卫，新建按目标项目守卫
        String gwScene = scene != null ? guardWrite(Json.str(scene, "project_id")) : guardWrite(projectId);
        if (gwScene != null) return gwScene;
        // 更新只覆盖显式传入的扩展字段（省略=保持原值）；新建用静态默认
        Object[] ext = {
                mode != null ? (rps ? "rps" : "closed")
                        : (scene != null ? Json.str(scene, "mode") : "closed"),
                rpsTarget,
                normalizeShape(rampShape != null ? rampShape
                        : (scene != null ? Json.str(scene, "ramp_shape") : "linear")),
                pickInt(holdS, scene, "hold_s", 0),
                datasetId != null ? datasetId.trim()
                        : (scene != null ? Json.str(scene, "dataset_id") : ""),
                normalizeDsMode(datasetMode != null ? datasetMode
                        : (scene != null ? Json.str(scene, "dataset_mode") : "iterate")),
                successRule != null ? successRule.trim()
                        : (scene != null ? Json.str(scene, "success_rule") : ""),
                thresholds != null ? thresholds.trim()
                        : (scene != null ? Json.str(scene, "thresholds") : ""),
                autoStop != null ? autoStop.trim()
                        : (scene != null ? Json.str(scene, "auto_stop") : ""),
                monitor != null ? (Boolean.TRUE.equals(monitor) ? 1 : 0)
                        : (scene != null ? intCol(scene, "monitor", 0) : 0)
        };
        String id;
        if (scene != null) {
            id = sceneId;
            db.update("UPDATE perf_scene SET name=?, api_id=?, vus=?, duration_s=?, ramp_up_s=?, "
                            + "pacing_ms=?, mode=?, target_rps=?, ramp_shape=?, hold_s=?, flow_id=?, "
                            + "dataset_id=?, dataset_mode=?, success_rule=?, thresholds=?, auto_stop=?, "
                            + "monitor=?, updated_by=?, updated_at=? WHERE id=?",
                    name.trim(), apiIdSafe, v, d, ramp, pacing, ext[0], ext[1], ext[2], ext[3],
                    flowIdSafe, ext[4], ext[5], ext[6], ext[7], ext[8], ext[9],
                    AuditSupport.currentUserId(), now, id);
        } else {
            // Project existence is checked only for new scenes, after the write guard has already
            // run on the raw projectId.
            if (projectId == null || projectId.isBlank()
                    || db.queryOne("SELECT id FROM project WHERE id=?", projectId) == null) {
                return Json.toJson(Map.of("error", "新建场景必须提供存在的 projectId（从 list_projects 获取）"));
            }
            id = newId();
            db.update("INSERT INTO perf_scene(id,project_id,name,api_id,vus,duration_s,ramp_up_s,pacing_ms,"
                            + "mode,target_rps,ramp_shape,hold_s,flow_id,dataset_id,dataset_mode,"
                            + "success_rule,thresholds,auto_stop,monitor,created_by,updated_by,created_at,updated_at) "
                            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id, projectId.trim(), name.trim(), apiIdSafe, v, d, ramp, pacing,
                    ext[0], ext[1], ext[2], ext[3], flowIdSafe, ext[4], ext[5], ext[6], ext[7],
                    ext[8], ext[9], AuditSupport.currentUserId(), AuditSupport.currentUserId(), now, now);
        }
        // The row is re-read so the reply shows what was stored. It is copied into a LinkedHashMap
        // so the hint can be added.
        Map<String, Object> row = new LinkedHashMap<>(db.queryOne(
                "SELECT id,project_id,name,api_id,flow_id,vus,duration_s,mode,target_rps FROM perf_scene WHERE id=?", id));
        row.put("hint", "场景已入库，Web「性能测试」页可见可启动；立即执行用 "
                + "start_perf_scene(sceneId) 或 start_perf_test(即席)");
        return Json.toJson(row);
    }

    /**
     * An explicit argument beats the stored column, which beats the fallback. For example, with
     * vus null and a stored 50 the result is 50; with no scene it is 10. A stored value that is
     * not a Number is treated as absent.
     */
    private static int pickInt(Integer given, Map<String, Object> existing, String col, int fallback) {
        if (given != null) return given;
        if (existing != null && existing.get(col) instanceof Number n) return n.intValue();
        return fallback;
    }

    /**
     * Only "step", ignoring case and surrounding space, keeps step. Null, empty or any other text
     * becomes linear.
     */
    private static String normalizeShape(String s) {
        return "step".equalsIgnoreCase(s == null ? "" : s.trim()) ? "step" : "linear";
    }

    /**
     * The match is case-sensitive, so "Random" or "BLOCK" becomes iterate.
     */
    private static String normalizeDsMode(String s) {
        return switch (s == null ? "" : s.trim()) {
            case "random" -> "random";
            case "block" -> "block";
            default -> "iterate";
        };
    }

    @Tool(name = "start_perf_scene",
            description = "启动一个已保存的压测场景（create_perf_scene 建的，含 flow 链路/开环 RPS/数据集/判定规则等全部配置）。"
                    + "提交后立即返回 runId（后台执行），随后用 get_perf_run 轮询进度与结果。"
                    + "envId/envIds 可选：注入基础环境变量与多身份凭据池（覆盖场景内默认）。"
                    + "即席压测（不建场景直接压单接口）用 start_perf_test")
    public String startPerfScene(
            @ToolParam(description = "压测场景 ID（从 perf 场景列表获取，create_perf_scene 返回）") String sceneId,
            @ToolParam(description = "环境变量集 ID（可选，URL/Header 含 {{var}} 时提供）", required = false) String envId,
            @ToolParam(description = "凭据池 JSON 数组：[\"envId1\",\"envId2\",…]，VU 按序号取模轮转身份", required = false) String envIds) {
        // The access guard runs before the existence lookup, so its error takes precedence for an
        // unknown id.
        String g = guardEntity("perf_scene", sceneId, false);
        if (g != null) return g;
        Map<String, Object> scene = db.queryOne("SELECT * FROM perf_scene WHERE id=?", sceneId);
        if (scene == null) {
            return Json.toJson(Map.of("error", "压测场景不存在: " + sceneId + "（先用 create_perf_scene 创建）"));
        }
        List<String> pool;
        // A malformed pool is returned as an error reply instead of an exception escaping the
        // tool.
        try {
            pool = parseEnvPool(envIds);
        } catch (IllegalArgumentException e) {
            return Json.toJson(Map.of("error", e.getMessage()));
        }
        PerfEngine.PerfSpec spec = new PerfEngine.PerfSpec();
        spec.projectId = Json.str(scene, "project_id");
        spec.sceneId = sceneId;
        spec.sceneName = Json.str(scene, "name");
        spec.apiId = Json.str(scene, "api_id");
        spec.flowId = Json.str(scene, "flow_id");
        spec.envId = envId == null ? "" : envId;
        spec.envIds = pool;
        spec.vus = intCol(scene, "vus", 10);
        spec.durationS = intCol(scene, "duration_s", 30);
        spec.rampUpS = intCol(scene, "ramp_up_s", 0);
        spec.pacingMs = intCol(scene, "pacing_ms", 0);
        // Blank stored text values fall back to the same defaults that create_perf_scene writes
        // for new scenes.
        spec.mode = Json.str(scene, "mode").isBlank() ? "closed" : Json.str(scene, "mode");
        spec.targetRps = intCol(scene, "target_rps", 0);
        spec.rampShape = Json.str(scene, "ramp_shape").isBlank() ? "linear" : Json.str(scene, "ramp_shape");
        spec.holdS = intCol(scene, "hold_s", 0);
        spec.datasetId = Json.str(scene, "dataset_id");
        spec.datasetMode = Json.str(scene, "dataset_mode").isBlank() ? "iterate" : Json.str(scene, "dataset_mode");
        spec.successRule = Json.str(scene, "success_rule");
        spec.thresholds = Json.str(scene, "thresholds");
        spec.autoStop = Json.str(scene, "auto_stop");
        spec.monitor = intCol(scene, "monitor", 0) != 0;
        try {
            String runId = perfEngine.start(spec);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("runId", runId);
            out.put("status", "running");
            out.put("mode", spec.mode);
            out.put("hint", "用 get_perf_run(runId) 轮询进度，压测结束后返回完整指标（含 verdict）");
            return Json.toJson(out);
        } catch (ResponseStatusException e) {
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        }
    }

    /**
     * A missing, null or non-numeric column yields the fallback. The row itself must not be null.
     */
    private static int intCol(Map<String, Object> row, String col, int fallback) {
        return row.get(col) instanceof Number n ? n.intValue() : fallback;
    }
}
