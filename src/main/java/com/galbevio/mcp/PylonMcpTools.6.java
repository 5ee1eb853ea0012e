package com.galbevio.mcp;
import com.galbevio.core.exec.BlockSteps;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.SuccessChecks;
import com.galbevio.mp.MpSteps;
import com.galbevio.plan.PlanService;
import com.galbevio.store.Db;
import com.galbevio.store.ProjectCascade;
import com.galbevio.ui.UiBaselinesService;
import com.galbevio.ui.UiShotsService;
import com.galbevio.ui.UiSteps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class PylonMcpTools {

    private final Db db;

    private UiShotsService uiShots;
    private UiBaselinesService uiBaselines;
    private PlanService planService;

    /**
     * With both ids given, reportId wins and planId is ignored. Any ResponseStatusException from
     * the plan service becomes an error JSON string, so the tool never throws to the caller.
     */
    @Tool(name = "get_plan_report",
          description = "\u8bfb\u53d6\u6d4b\u8bd5\u8ba1\u5212\u6267\u884c\u62a5\u544a\uff1areportId \u7cbe\u786e\u53d6\uff08\u542b\u6761\u76ee\u5feb\u7167\u4e0e\u4e0b\u94bb ID\uff09\uff1b\u6216 planId \u5217\u6700\u8fd1\u62a5\u544a\u5386\u53f2\uff08\u6458\u8981\u5217\u8868\uff09\uff1b\u4e24\u8005\u90fd\u7ed9\u4ee5 reportId \u4e3a\u51c6")
    public String getPlanReport(
            @ToolParam(description = "\u8ba1\u5212\u62a5\u544a ID\uff08run_plan \u8fd4\u56de\u503c\uff09", required = false) String reportId,
            @ToolParam(description = "\u6d4b\u8bd5\u8ba1\u5212 ID\uff08\u5217\u8be5\u8ba1\u5212\u6700\u8fd1\u62a5\u544a\u65f6\u7528\uff09", required = false) String planId) {
        // The plan service is optional here; without it the tool returns an error payload and
        // touches nothing else.
        if (planService == null) {
            return Json.toJson(Map.of("error", "\u8ba1\u5212\u670d\u52a1\u672a\u88c5\u914d\uff08\u5f53\u524d\u8fd0\u884c\u5f62\u6001\u4e0d\u652f\u6301 get_plan_report\uff09"));
        }
        try {
            if (reportId != null && !reportId.isBlank()) {
                // 精确取报告，按报告所属项目校验读取权限
                Map<String, Object> report = planService.reportDetail(reportId);
                // The read check runs only after the report is loaded, because the project comes
                // from the report's own project_id rather than from the caller. The guard returns
                // a ready error string when access is refused and null when allowed.
                String g = guardRead(Json.str(report, "project_id"));
                if (g != null) return g;
                return Json.toJson(report);
            }
            if (planId == null || planId.isBlank()) {
                return Json.toJson(Map.of("error", "reportId \u4e0e planId \u81f3\u5c11\u63d0\u4f9b\u4e00\u4e2a"));
            }
            String g = guardEntity("test_plan", planId, false);
            if (g != null) return g;
            // Passes 20 as the limit to the plan service's report listing.
            return Json.toJson(Map.of("reports", planService.reports(planId, 20)));
        } catch (ResponseStatusException e) {
            // Prefers the exception's reason and falls back to its full message when no reason was
            // set.
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        }
    }

    @Tool(name = "list_datasets",
          description = "\u5217\u51fa\u9879\u76ee\u7ea7\u6570\u636e\u96c6\uff08\u6570\u636e\u9a71\u52a8\u7684\u884c\u6570\u636e\u96c6\u5408\uff0ccontent \u4e3a JSON \u6570\u7ec4\u6587\u672c\uff0c\u6bcf\u884c\u4e00\u4e2a\u5bf9\u8c61\uff09\u3002\u8fd4\u56de id/name/\u884c\u6570\uff0c\u4f9b create_test_case/update \u7528\u4f8b\u7ed1\u5b9a datasetId\uff1b\u7528\u4f8b\u7ed1\u5b9a\u540e run_test_case \u9010\u884c\u6267\u884c\uff0c\u884c\u5b57\u6bb5\u4ee5 {{row.\u5b57\u6bb5\u540d}} \u5728\u6b65\u9aa4\u4e2d\u900f\u4f20")
    public String listDatasets(
            @ToolParam(description = "\u9879\u76ee ID\uff08\u4ece list_projects \u83b7\u53d6\uff09") String projectId) {
        if (projectId == null || projectId.isBlank()) {
            return Json.toJson(Map.of("error", "projectId \u4e0d\u80fd\u4e3a\u7a7a"));
        }
        String g = guardRead(projectId);
        if (g != null) return g;
        // Newest first by updated_at. The query uses the trimmed id.
        List<Map<String, Object>> rows = db.query(
                "SELECT id,project_id,name,content,updated_at FROM dataset WHERE project_id=? ORDER BY updated_at DESC",
                projectId.trim());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", r.get("id"));
            item.put("name", Json.str(r, "name"));
            String content = Json.str(r, "content");
            // The row count is the length of the JSON array stored in content, so content like
            // [{"a":1},{"a":2}] reports 2. Blank content counts as 0 instead of being parsed.
            item.put("rows", content.isBlank() ? 0 : Json.list(content).size());
            item.put("updatedAt", r.get("updated_at"));
            out.add(item);
        }
        return Json.toJson(Map.of("datasets", out));
    }

    // ================= 测试用例 =================

    /**
     * 校验用例步骤并返回规范化后的 JSON 文本；不合法时抛 IllegalArgumentException，
     * 消息为可读的错误原因，可直接回给模型自修。
     */
    private String validateSteps(String stepsRaw) {
        if (stepsRaw == null || stepsRaw.isBlank()) {
            throw new IllegalArgumentException(
                    "steps \u4e0d\u80fd\u4e3a\u7a7a\uff0c\u683c\u5f0f\uff1a[{\"apiId\":\"\u63a5\u53e3ID\",\"extract\":[{\"var\":\"token\",\"path\":\"$.data.token\"}],\"stopOnFail\":true}]");
        }
        List<Map<String, Object>> steps;
        try {
            // The returned value is the list re-serialized, not the caller's text, so formatting
            // and whitespace in the stored steps are normalized.
            steps = Json.list(stepsRaw);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "steps \u4e0d\u662f\u5408\u6cd5\u7684 JSON \u6570\u7ec4: " + e.getMessage());
        }
        // An empty array is rejected just like null or blank input.
        if (steps.isEmpty()) {
            throw new IllegalArgumentException(
                    "steps \u81f3\u5c11\u5305\u542b\u4e00\u4e2a\u6b65\u9aa4");
        }
        // 流程级校验交给 BlockSteps.validateFlowSteps，叶子步骤逐个走 validateLeafStep，异常消息转为问题描述
        String problem = BlockSteps.validateFlowSteps(steps, (leafStep, no) -> {
            try {
                validateLeafStep(leafStep, no);
                return null;
            } catch (IllegalArgumentException e) {
                return e.getMessage();
            }
        });
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
        return Json.toJson(steps);
    }

    /**
     * 单个步骤的入库前校验：UI/小程序步骤各自的步骤级校验 + 各自提取规则的校验；
     * 单步接口需 apiId 指向现存接口。
     */
    private void validateLeafStep(Map<String, Object> s, int i) {
        // UI and mini-program steps return early, so only plain API steps need an apiId.
        if (UiSteps.isUiStep(s)) {
            String uiProblem = UiSteps.validateStep(s, i + 1);
            if (uiProblem != null) throw new IllegalArgumentException(uiProblem);
            String mutual = MpSteps.validateStep(s, i + 1); // web/小程序互斥
            if (mutual != null) throw new IllegalArgumentException(mutual);
            Object uiExtract = s.get("extract");
            if (uiExtract != null) {
                extractRulesSafe(listOfMaps(uiExtract), i + 1);
            }
            return;
        }
        if (MpSteps.isMpStep(s)) {
            String mpProblem = MpSteps.validateStep(s, i + 1);
            if (mpProblem != null) throw new IllegalArgumentException(mpProblem);
            Object mpExtract = s.get("extract");
            if (mpExtract != null) {
                extractRulesSafe(listOfMaps(mpExtract), i + 1);
            }
            return;
        }
        String apiId = Json.str(s, "apiId");
        if (apiId.isBlank()) {
            throw new IllegalArgumentException("\u7b2c " + (i + 1)
                    + " \u6b65\u7f3a\u5c11 apiId\uff08UI \u6b65\u9aa4\u8bf7\u63d0\u4f9b ui \u5bf9\u8c61\uff0c\u5c0f\u7a0b\u5e8f\u6b65\u9aa4\u8bf7\u63d0\u4f9b mp \u5bf9\u8c61\uff09");
        }
        // The apiId must match an existing api_def row. This lookup does not filter on deleted, so
        // a soft-deleted API still passes.
        if (db.queryOne("SELECT id FROM api_def WHERE id=?", apiId) == null) {
            throw new IllegalArgumentException(
                    "\u7b2c " + (i + 1) + " \u6b65\u7684\u63a5\u53e3\u4e0d\u5b58\u5728: " + apiId
                            + "\uff08\u4ece list_apis \u83b7\u53d6\uff0c\u6216\u5148\u7528 create_api \u521b\u5efa\uff09");
        }
        Object extract = s.get("extract");
        if (extract != null) {
            extractRulesSafe(listOfMaps(extract), i + 1);
        }
        // successCheck 写入时解析一次，避免坏表达式悄悄落库
        if (s.get("successCheck") != null) {
            try {
                // The parsed result is discarded; this call only rejects bad input before it is
                // stored.
                SuccessChecks.parse(s.get("successCheck"));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("\u7b2c " + (i + 1) + " \u6b65 successCheck \u975e\u6cd5: " + e.getMessage());
            }
        }
    }

    /** 校验提取规则，抛 IllegalArgumentException 且消息以「第 N 步」开头 */
    private List<Map<String, Object>> extractRulesSafe(List<Map<String, Object>> rules, int stepNo) {
        for (Map<String, Object> r : rules) {
            String var = Json.str(r, "var");
            String path = Json.str(r, "path");
            String from = Json.str(r, "from");
            if (var.isBlank()) {
                throw new IllegalArgumentException("\u7b2c " + stepNo + " \u6b65 extract \u9879\u7f3a\u5c11 var\uff08\u53d8\u91cf\u540d\uff09");
            }
            if (UiSteps.RESERVED_VARS.contains(from) || MpSteps.RESERVED_VARS.contains(from)) {
                // UI/小程序保留来源：path 为可选正则，非法正则当场拒绝
                if (!path.isBlank()) {
                    try {
                        Pattern.compile(path);
                    } catch (PatternSyntaxException e) {
                        throw new IllegalArgumentException(
                                "\u7b2c " + stepNo + " \u6b65 extract \u9879 path \u4e0d\u662f\u5408\u6cd5\u6b63\u5219: " + path);
                    }
                }
                continue;
            }
            if (!path.startsWith("$")) {
                throw new IllegalArgumentException(
                        "\u7b2c " + stepNo + " \u6b65 extract \u9879 path \u5fc5\u987b\u4ee5 $ \u5f00\u5934\uff08JSONPath\uff0c\u5982 $.data.token\uff1bUI \u6b65\u7528 from=ui_url/ui_title/ui_actual\uff0c\u5c0f\u7a0b\u5e8f\u6b65\u7528 from=mp_path/mp_query/mp_actual\uff09\uff0c\u6536\u5230: " + path);
            }
        }
        return rules;
    }

    private List<Map<String, Object>> listOfMaps(Object o) {
        // Anything that is not a List, including a Map or a string, is rejected by the throw after
        // the loop.
        if (o instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object e : l) {
                if (!(e instanceof Map)) throw new IllegalArgumentException("extract \u5fc5\u987b\u662f\u5bf9\u8c61\u6570\u7ec4\uff1a[{\"var\":\"\u540d\u79f0\",\"path\":\"$.a.b\"}]");
                // Unchecked cast: only the element type Map is tested, not its key or value types.
                out.add((Map<String, Object>) e);
            }
            return out;
        }
        throw new IllegalArgumentException("extract \u5fc5\u987b\u662f\u6570\u7ec4\uff1a[{\"var\":\"\u540d\u79f0\",\"path\":\"$.a.b\"}]");
    }

    /** 8 位短 ID（取随机 UUID 前 8 个字符） */
    private String newId() {
        // Keeps the first 8 hex digits of a random UUID, e.g. 3f2a9c1b-... gives 3f2a9c1b, which
        // allows 2^32 distinct ids.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    // ================= 环境变量 =================

    @Tool(name = "list_envs",
          description = "\u5217\u51fa\u9879\u76ee\u7684\u73af\u5883\u53d8\u91cf\u96c6\uff08ID\u3001\u540d\u79f0\u3001\u53d8\u91cf\u540d\u6e05\u5355\uff09\u3002env \u662f\u300c\u51ed\u636e\u4e0d\u843d\u63a5\u53e3\u8d44\u4ea7\u300d\u7684\u673a\u5236\uff1a\u63a5\u53e3\u8d44\u4ea7\u91cc\u5199 {{token}} \u7b49\u5360\u4f4d\uff0c\u6267\u884c\u65f6\uff08run_api/run_flow/run_test_case \u4f20 envId\uff09\u4ece\u73af\u5883\u6ce8\u5165\u5b9e\u9645\u503c\u3002\u51fa\u4e8e\u5b89\u5168\u4e0d\u8fd4\u56de\u53d8\u91cf\u503c\uff0c\u53ea\u770b\u540d\u5b57\uff1b\u8981\u67e5\u770b/\u4fee\u6539\u5b9e\u9645\u503c\u8bf7\u5728\u754c\u9762\u6216 set_env \u66f4\u65b0")
    public String listEnvs(
            @ToolParam(description = "\u9879\u76ee ID\uff08\u4ece list_projects \u83b7\u53d6\uff09") String projectId) {
        if (projectId == null || projectId.isBlank()) {
            return Json.toJson(Map.of("error",
                    "\u5fc5\u987b\u63d0\u4f9b projectId\uff08\u4ece list_projects \u83b7\u53d6\uff09"));
        }
        String g = guardRead(projectId);
        if (g != null) return g;
        // Soft-deleted environments are excluded, and the list is in creation order.
        List<Map<String, Object>> rows = db.query(
                "SELECT id,name,variables FROM environment WHERE project_id=? AND deleted=0 ORDER BY created_at",
                projectId.trim());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", r.get("id"));
            item.put("name", r.get("name"));
            // 不返回变量值（可能是密钥），只报变量名清单
            item.put("varKeys", new ArrayList<>(Json.map(Json.str(r, "variables")).keySet()));
            out.add(item);
        }
        return Json.toJson(Map.of("envs", out));
    }

    @Tool(name = "set_env",
          description = "\u521b\u5efa\u6216\u66f4\u65b0\u9879\u76ee\u7684\u73af\u5883\u53d8\u91cf\u96c6\uff1avariables \u4e3a JSON \u5bf9\u8c61 {\"token\":\"...\",\"base_url\":\"...\"}\u3002\u63d0\u4f9b envId \u5219\u66f4\u65b0\u8be5\u73af\u5883\uff08name \u53ef\u7701\u7565\u4fdd\u6301\u4e0d\u53d8\uff09\uff0c\u5426\u5219\u6309 name \u5728\u9879\u76ee\u5185\u67e5\u627e\u540c\u540d\u73af\u5883\u66f4\u65b0\u3001\u627e\u4e0d\u5230\u5219\u65b0\u5efa\u3002\u8fd4\u56de envId \u4f9b run_api/run_flow/run_test_case \u4f7f\u7528\uff1b\u63a5\u53e3\u8d44\u4ea7\u91cc\u7528 {{\u53d8\u91cf\u540d}} \u5360\u4f4d\u5373\u53ef")
    public String setEnv(
            @ToolParam(description = "\u9879\u76ee ID\uff08\u4ece list_projects \u83b7\u53d6\uff09") String projectId,
            @ToolParam(description = "\u73af\u5883\u53d8\u91cf\u96c6\u540d\u79f0\uff08\u65b0\u5efa/\u6309\u540d\u66f4\u65b0\u65f6\u5fc5\u586b\uff09", required = false) String name,
            @ToolParam(description = "\u53d8\u91cf JSON \u5bf9\u8c61\uff1a{\"key\":\"value\"}\uff1b\u6574\u4f53\u66ff\u6362\u73b0\u6709\u53d8\u91cf") String variables,
            @ToolParam(description = "\u66f4\u65b0\u76ee\u6807\u73af\u5883 ID\uff08\u7701\u7565\u5219\u6309 name \u67e5\u627e\u6216\u65b0\u5efa\uff09", required = false) String envId) {
        // The project must exist before the write guard runs. The trimmed id is used for every
        // later query.
        if (projectId == null || projectId.isBlank()
                || db.queryOne("SELECT id FROM project WHERE id=?", projectId.trim()) == null) {
            return Json.toJson(Map.of("error",
                    "\u5fc5\u987b\u63d0\u4f9b\u5b58\u5728\u7684 projectId\uff08\u4ece list_projects \u83b7\u53d6\uff09"));
        }
        String gw = guardWrite(projectId);
        if (gw != null) return gw;
        String varsJson;
        try {
            // Round-tripping through readTree normalizes the stored text. Null or blank input
            // becomes an empty object, which replaces all existing variables with none.
            varsJson = Json.M.writeValueAsString(Json.M.readTree(variables == null || variables.isBlank()
                    ? "{}" : variables));
            Json.map(varsJson); // 确认能按 JSON 对象解析
        } catch (Exception e) {
            return Json.toJson(Map.of("error",
                    "variables \u5fc5\u987b\u662f\u5408\u6cd5\u7684 JSON \u5bf9\u8c61 {\"key\":\"value\"}: " + e.getMessage()));
        }
        String now = Db.now();
        String id = (envId == null || envId.isBlank()) ? null : envId.trim();
        // A given envId must belong to this project and not be soft-deleted. When it is given,
        // name is never used for lookup.
        if (id != null && db.queryOne("SELECT id FROM environment WHERE id=? AND project_id=? AND deleted=0",
                id, projectId.trim()) == null) {
            return Json.toJson(Map.of("error", "\u73af\u5883\u4e0d\u5b58\u5728: " + id));
        }
        if (id == null) {
            String nameSafe = name == null ? "" : name.trim();
            if (nameSafe.isEmpty()) {
                return Json.toJson(Map.of("error", "\u672a\u63d0\u4f9b envId \u65f6\u5fc5\u987b\u63d0\u4f9b name"));
            }
            // The name match is exact on the trimmed name, within the project, and ignores
            // soft-deleted rows.
            Map<String, Object> existing = db.queryOne(
                    "SELECT id FROM environment WHERE project_id=? AND deleted=0 AND name=?",
                    projectId.trim(), nameSafe);
            if (existing == null) {
                id = newId();
                db.update("INSERT INTO environment(id,project_id,name,variables,created_at,updated_at) VALUES(?,?,?,?,?,?)",
                        id, projectId.trim(), nameSafe, varsJson, now, now);
                return Json.toJson(Map.of("id", id, "name", nameSafe, "created", true,
                        "varKeys", new ArrayList<>(Json.map(varsJson).keySet())));
            }
            id = Json.str(existing, "id");
        }
        // 走到这里 id 已确定：要么用户给的 envId（已校验存在），要么按 name 查到的同名环境
        Map<String, Object> row = db.queryOne(
                "SELECT * FROM environment WHERE id=? AND deleted=0", id);
        // A blank name on update keeps the stored name. The variables are always replaced as a
        // whole.
        String nameFinal = (name == null || name.isBlank()) ? Json.str(row, "name") : name.trim();
        db.update("UPDATE environment SET name=?, variables=?, updated_at=? WHERE id=?",
                nameFinal, varsJson, now, id);
        return Json.toJson(Map.of("id", id, "name", nameFinal, "created", false,
                "varKeys", new ArrayList<>(Json.map(varsJson).keySet())));
    }

    @Tool(name = "delete_env",
          description = "\u5220\u9664\u73af\u5883\u53d8\u91cf\u96c6\uff08\u5982\u4e34\u65f6\u6d4b\u8bd5\u51ed\u636e\u7528\u5b8c\u5373\u6e05\uff0c\u907f\u514d\u5bc6\u94a5\u6ede\u7559\u672c\u5730\u5e93\uff09")
    public String deleteEnv(
            @ToolParam(description = "\u73af\u5883 ID\uff08\u4ece list_envs \u83b7\u53d6\uff09") String envId) {
        // The guard runs before the existence check. Once it passes, the row is removed outright
        // rather than flagged, unlike delete_api.
        String gw = guardEntity("environment", envId, true);
        if (gw != null) return gw;
        if (db.queryOne("SELECT id FROM environment WHERE id=? AND deleted=0", envId) == null) {
            return Json.toJson(Map.of("error", "\u73af\u5883\u4e0d\u5b58\u5728: " + envId));
        }
        db.update("DELETE FROM environment WHERE id=?", envId);
        return Json.toJson(Map.of("deleted", envId));
    }

    // ================= 删除 =================

    @Tool(name = "delete_project",
          description = "\u5220\u9664\u9879\u76ee\u5e76\u7ea7\u8054\u6e05\u7406\u5176\u4e0b\u5168\u90e8\u672c\u5730\u6570\u636e\uff08\u63a5\u53e3/\u73af\u5883/\u6587\u4ef6\u5939/Mock/\u7528\u4f8b/\u62a5\u544a/\u6d41\u7a0b/\u6267\u884c\u65e5\u5fd7/\u626b\u63cf\u4e0e AI \u8bb0\u5f55/\u6539\u8fdb\u5efa\u8bae\uff09\uff0c\u4e0e\u754c\u9762\u5220\u9664\u540c\u4e00\u8bed\u4e49\u3002\u64cd\u4f5c\u4e0d\u53ef\u6062\u590d\uff0c\u4ec5\u5728\u7528\u6237\u660e\u786e\u8981\u6c42\u5220\u9664\u65f6\u8c03\u7528")
    public String deleteProject(
            @ToolParam(description = "\u9879\u76ee ID\uff08\u4ece list_projects \u83b7\u53d6\uff09") String projectId) {
        // Null becomes an empty string, so the guard and the lookup never receive null.
        String id = projectId == null ? "" : projectId.trim();
        String gw = guardWrite(id);
        if (gw != null) return gw;
        if (db.queryOne("SELECT id FROM project WHERE id=?", id) == null) {
            return Json.toJson(Map.of("error", "\u9879\u76ee\u4e0d\u5b58\u5728: " + id));
        }
        // 级联删除库行前先收集关联 run 的截图目录，库删干净后再删磁盘（辅助服务 null 时跳过）
        List<String> shotDirs = uiShots == null ? List.of() : uiShots.collectProjectShotDirs(id);
        // Disk cleanup follows the database cascade, so a failure while deleting files leaves no
        // database rows behind.
        ProjectCascade.delete(db, id);
        if (uiShots != null) {
            for (String dir : shotDirs) uiShots.deleteRunShots(dir);
        }
        if (uiBaselines != null) {
            // Baseline files are keyed by project id, so they can still be removed after the rows
            // are gone.
            uiBaselines.deleteProjectDir(id);
        }
        return Json.toJson(Map.of("deleted", id));
    }

    @Tool(name = "delete_api",
          description = "\u5220\u9664\u63a5\u53e3\u5b9a\u4e49\u53ca\u5176\u6267\u884c\u65e5\u5fd7\uff08\u8bd5\u9519\u5efa\u7684\u63a2\u6d4b\u63a5\u53e3\u3001\u542b\u660e\u6587\u51ed\u636e\u7684\u4e34\u65f6\u63a5\u53e3\u7528\u5b8c\u5373\u6e05\uff09\u3002\u4e0d\u53ef\u6062\u590d\uff0c\u4ec5\u5728\u660e\u786e\u8981\u6c42\u65f6\u8c03\u7528")
    public String deleteApi(
            @ToolParam(description = "\u63a5\u53e3 ID\uff08\u4ece list_apis \u83b7\u53d6\uff09") String apiId) {
        // Existence is checked against non-deleted rows, so deleting an already soft-deleted API
        // reports that it does not exist.
        String gw = guardEntity("api_def", apiId, true);
        if (gw != null) return gw;
        if (db.queryOne("SELECT id FROM api_def WHERE id=? AND deleted=0", apiId) == null) {
            return Json.toJson(Map.of("error", "\u63a5\u53e3\u4e0d\u5b58\u5728: " + apiId));
        }
        // 软删除进回收站，可在界面恢复；执行日志不在此删除
        db.update("UPDATE api_def SET deleted=1, updated_at=? WHERE id=?", Db.now(), apiId);
        return Json.toJson(Map.of("deleted", apiId, "note", "\u5df2\u8fdb\u56de\u6536\u7ad9\uff0c\u53ef\u5728\u754c\u9762\u6062\u590d"));
    }
}
