package com.galbevio.mcp;
import com.galbevio.collab.AuditSupport;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.SuccessChecks;
import com.galbevio.mp.MpSteps;
import com.galbevio.store.Db;
import com.galbevio.ui.UiSteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * MCP tools over the local store. Every method returns a JSON string, and failures come back as
 * {"error": message} rather than thrown exceptions.
 */
@Component
public class PylonMcpTools {

    private final Db db;

    @Tool(name = "create_flow",
            description = "在 Pylon 本地库创建或更新业务流程（flow），供 AI 直接搭建多接口串联场景。"
                    + "steps 为 JSON 数组："
                    + "[{\"apiId\":\"接口ID\",\"extract\":[{\"var\":\"token\",\"path\":\"$.data.token\"}],"
                    + "\"successCheck\":{\"path\":\"$.errCode\",\"op\":\"eq\",\"expect\":\"0\"},\"stopOnFail\":true}]；"
                    + "每步成功后按 extract（JSONPath）把响应字段提取为流程变量，下游步骤的 URL/Header/Query/Body 用 {{token}} "
                    + "占位自动解析——无需客户端手工回读再注入。"
                    + "successCheck 定义业务成功判定（HTTP 2xx 但业务码不符也算失败并触发自愈/终止），不写时套用项目默认规则 "
                    + "project.success_rule。login 等关键步骤建议 stopOnFail=true。"
                    + "步上配了 successCheck 时，接口定义级 asserts 仅回显展示、不再决定该步成败（正负例两用接口免清 api 断言）。"
                    + "验证重复提交/唯一性占用等预期业务错误的负例步骤：successCheck 判 op=ne 或显式加 \"noHeal\":true，"
                    + "该步跳过 AI 自愈（防止把撞唯一的请求值改包重试造成假绿）。"
                    + "块级编排（0.35）：容器块 {\"block\":\"loop\",\"loop\":{\"mode\":\"count|while|foreach\",\"times\":N,\"source\":\"{{list}}或逗号串\",\"itemVar\":\"item\"},"
                    + "\"max\":while上限,\"condition\":while续跑条件,\"children\":[步骤…]}、"
                    + "{\"block\":\"if\",\"condition\":{…},\"then\":[…],\"else\":[…]}、"
                    + "{\"block\":\"once\",\"children\":[…]}；块内可嵌块（≤4 层）但不能再带 apiId/ui/mp；"
                    + "foreach 项用 {{item}}/{{item.index}} 引用，{{loop.index}} 为轮号。"
                    + "提供 flowId 则整体更新，否则新建；创建后用 run_flow(flowId) 执行")
    public String createFlow(
            @ToolParam(description = "项目 ID（新建时必填，从 list_projects 获取）") String projectId,
            @ToolParam(description = "流程名称") String name,
            @ToolParam(description = "步骤数组 JSON：[{\"apiId\",\"extract\":[{\"var\",\"path\"}],\"successCheck\":{\"path\",\"op\",\"expect\"},\"stopOnFail\"}]；块步见 create_flow 说明（loop/if/once）") String steps,
            @ToolParam(description = "流程描述（业务含义、变量用途）", required = false) String description,
            @ToolParam(description = "更新目标流程 ID（省略则新建）", required = false) String flowId) {
        // The name is required and is stored trimmed. A null description is stored as an empty
        // string.
        if (name == null || name.isBlank()) return Json.toJson(Map.of("error", "name 不能为空"));
        // Updating is checked against the flow itself. Creating is checked for write access to the
        // project.
        String guard = flowId != null && !flowId.isBlank()
                ? guardEntity("flow_def", flowId, true) : guardWrite(projectId);
        if (guard != null) return guard;
        try {
            // Steps are validated before any write. An IllegalArgumentException from here returns
            // an error with the table untouched.
            String stepsSafe = validateSteps(steps);
            String now = Db.now();
            String id;
            // If flowId is given but matches no row, this falls through to the create branch. That
            // makes a flow with a fresh id, not flowId, and needs a valid projectId.
            if (flowId != null && !flowId.isBlank() && db.queryOne(
                    "SELECT id FROM flow_def WHERE id=?", flowId) != null) {
                db.update("UPDATE flow_def SET name=?, description=?, steps=?, generated_by_ai=1, "
                        + "updated_by=?, updated_at=? WHERE id=?",
                        name.trim(), description == null ? "" : description, stepsSafe,
                        AuditSupport.currentUserId(), now, flowId);
                id = flowId;
            } else {
                if (projectId == null || projectId.isBlank() || db.queryOne(
                        "SELECT id FROM project WHERE id=?", projectId) == null) {
                    return Json.toJson(Map.of("error", "新建流程必须提供存在的 projectId（从 list_projects 获取）"));
                }
                id = newId();
                String who = AuditSupport.currentUserId();
                db.update("INSERT INTO flow_def(id,project_id,name,description,steps,generated_by_ai,"
                        + "created_by,updated_by,created_at,updated_at)"
                        + " VALUES(?,?,?,?,?,1,?,?,?,?)",
                        id, projectId.trim(), name.trim(), description == null ? "" : description,
                        stepsSafe, who, who, now, now);
            }
            // The row is read back so the reply shows the stored values. stepCount counts
            // top-level entries only, so a loop/if/once block counts as one.
            Map<String, Object> row = new LinkedHashMap<>(db.queryOne(
                    "SELECT id,project_id,name,description,steps,generated_by_ai FROM flow_def WHERE id=?", id));
            row.put("stepCount", Json.list(Json.str(row, "steps")).size());
            return Json.toJson(row);
        } catch (IllegalArgumentException e) {
            return Json.toJson(Map.of("error", e.getMessage()));
        }
    }

    @Tool(name = "add_flow_step",
            description = "向已有业务流程追加一个步骤（position 指定 1 起始位置时插入，省略则追加到末尾）。"
                    + "extract 定义该步成功后从响应提取哪些字段为流程变量，供后续步骤用 {{var}} 引用；"
                    + "successCheck 定义该步业务成功判定（如 {\"path\":\"$.errCode\",\"op\":\"eq\",\"expect\":\"0\"}），"
                    + "HTTP 2xx 但业务码不符也算失败，不写则套用项目 project.success_rule 默认规则；"
                    + "noHeal=true 禁用该步 AI 自愈（重复提交/唯一性占用类负例必配，防止改包重试假绿）。"
                    + "Web UI 步骤：apiId 留空、传 ui JSON（动作+断言，如 "
                    + "{\"action\":\"click\",\"by\":\"role\",\"target\":\"button[name=登录]\","
                    + "\"assert\":{\"read\":\"text\",\"by\":\"css\",\"target\":\".user\",\"op\":\"contains\",\"expect\":\"张三\"}}），"
                    + "ui.extract 的 from 用 ui_url/ui_title/ui_actual。"
                    + "微信小程序步骤：apiId 留空、传 mp JSON（动作+断言，如 "
                    + "{\"action\":\"tap\",\"by\":\"css\",\"target\":\".login-btn\","
                    + "\"assert\":{\"read\":\"data\",\"target\":\"userInfo.name\",\"op\":\"contains\",\"expect\":\"张三\"}}），"
                    + "mp.extract 的 from 用 mp_path/mp_query/mp_actual；同一步不能同时带 ui 与 mp。"
                    + "块级步骤（loop/if/once 容器）本工具不支持追加——整段 steps 走 create_flow 更新")
    public String addFlowStep(
            @ToolParam(description = "流程 ID（从 list_flows 获取）") String flowId,
            @ToolParam(description = "本步骤执行的接口 ID（UI/小程序步骤传空串并提供 ui/mp）", required = false) String apiId,
            @ToolParam(description = "变量提取规则 JSON：[{\"var\":\"orderId\",\"path\":\"$.data.id\"}]", required = false) String extract,
            @ToolParam(description = "该步失败即终止整个流程（关键步骤如登录建议 true）", required = false) Boolean stopOnFail,
            @ToolParam(description = "业务成功判定 JSON：{\"path\":\"$.errCode\",\"op\":\"eq\",\"expect\":\"0\"}（op 同断言，缺省 eq）", required = false) String successCheck,
            @ToolParam(description = "禁用该步 AI 自愈（负例/预期业务错误步骤传 true）", required = false) Boolean noHeal,
            @ToolParam(description = "插入位置（从 1 开始）；省略时追加到末尾", required = false) Integer position,
            @ToolParam(description = "Web UI 步骤定义 JSON（提供则本步为 UI 步，apiId 须留空）", required = false) String ui,
            @ToolParam(description = "微信小程序步骤定义 JSON（提供则本步为 mp 步，apiId 须留空且不可同时传 ui）", required = false) String mp) {
        String guard = guardEntity("flow_def", flowId, true);
        if (guard != null) return guard;
        Map<String, Object> flow = db.queryOne("SELECT id,steps FROM flow_def WHERE id=?", flowId);
        if (flow == null) return Json.toJson(Map.of("error", "流程不存在: " + flowId));
        boolean uiStep = ui != null && !ui.isBlank();
        boolean mpStep = mp != null && !mp.isBlank();
        // Exactly one of apiId, ui or mp may define the step. The checks below reject
        // both-or-neither combinations before anything is parsed.
        if (uiStep && mpStep) return Json.toJson(Map.of("error",
                "ui 与 mp 不能同时提供（一个步骤只能是 HTTP 步、UI 步或小程序步之一）"));
        if (!uiStep && !mpStep && (apiId == null || apiId.isBlank()))
            return Json.toJson(Map.of("error", "apiId 不能为空（UI/小程序步骤请传 ui 或 mp JSON）"));
        if ((uiStep || mpStep) && apiId != null && !apiId.isBlank())
            return Json.toJson(Map.of("error", (uiStep ? "ui" : "mp") + " 步骤不能同时指定 apiId"));
        // An HTTP step must point at an existing api_def row. UI and mini-program steps skip this
        // lookup.
        if (!uiStep && !mpStep && db.queryOne("SELECT id FROM api_def WHERE id=?", apiId) == null)
            return Json.toJson(Map.of("error", "接口不存在: " + apiId + "（从 list_apis 获取或先用 create_api 创建）"));
        Map<String, Object> step = new LinkedHashMap<>();
        // apiId is always present in the stored step, as an empty string for UI and mini-program
        // steps.
        step.put("apiId", (uiStep || mpStep) ? "" : apiId);
        // Each parse or validation failure returns an error before the flow's steps are changed.
        try {
            if (uiStep) {
                Map<String, Object> uiMap = Json.map(ui);
                String uiProblem = UiSteps.validate(uiMap);
                if (uiProblem != null) return Json.toJson(Map.of("error", "ui 结构非法: " + uiProblem));
                step.put("ui", uiMap);
            }
            if (mpStep) {
                Map<String, Object> mpMap = Json.map(mp);
                String mpProblem = MpSteps.validate(mpMap);
                if (mpProblem != null) return Json.toJson(Map.of("error", "mp 结构非法: " + mpProblem));
                step.put("mp", mpMap);
            }
            if (extract != null && !extract.isBlank())
                step.put("extract", extractRulesSafe(Json.list(extract), 1));
            if (successCheck != null && !successCheck.isBlank())
                step.put("successCheck", SuccessChecks.parse(successCheck));
        } catch (IllegalArgumentException e) {
            return Json.toJson(Map.of("error", e.getMessage()));
        }
        // Flags are stored only when true, so an absent key means false.
        if (Boolean.TRUE.equals(stopOnFail)) step.put("stopOnFail", true);
        if (Boolean.TRUE.equals(noHeal)) step.put("noHeal", true);
        // Copied into an ArrayList so the insert at an index below can be done on it.
        List<Map<String, Object>> steps = new ArrayList<>(Json.list(Json.str(flow, "steps")));
        // Position is 1-based and is clamped to the end of the list. Null, zero or negative
        // appends. Example: with 3 steps, position 1 gives index 0, and position 10 gives index 3,
        // reported back as position 4.
        int at = (position != null && position > 0) ? Math.min(position - 1, steps.size()) : steps.size();
        steps.add(at, step);
        db.update("UPDATE flow_def SET steps=?, generated_by_ai=1, updated_at=? WHERE id=?",
                Json.toJson(steps), Db.now(), flowId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("flowId", flowId);
        out.put("position", at + 1);
        out.put("stepCount", steps.size());
        out.put("steps", steps);
        return Json.toJson(out);
    }

    @Tool(name = "list_test_cases",
            description = "列出项目下的测试用例（ID、名称、步骤数与步骤明细），可按项目过滤")
    public String listTestCases(
            @ToolParam(description = "项目 ID；省略时返回全部", required = false) String projectId) {
        // A scoped request is checked once up front, so the loop below skips the per-row check for
        // it.
        if (projectId != null && !projectId.isBlank() && guardRead(projectId) != null) {
            return guardRead(projectId);
        }
        // Soft-deleted cases are excluded, and results are newest first by updated_at.
        String sql = "SELECT id,project_id,name,steps,priority,tags,review_status,last_exec_result FROM test_case WHERE deleted=0";
        boolean scoped = projectId != null && !projectId.isBlank();
        List<Map<String, Object>> rows = scoped
                ? db.query(sql + " AND project_id=? ORDER BY updated_at DESC", projectId.trim())
                : db.query(sql + " ORDER BY updated_at DESC");
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Boolean> readable = new HashMap<>();
        for (Map<String, Object> r : rows) {
            // Unscoped listing drops cases from projects the caller cannot read. The result is
            // cached per project_id, so each project is checked once however many cases it has.
            if (!scoped && !readable.computeIfAbsent(Json.str(r, "project_id"), p -> guardRead(p) == null)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>(r);
            item.put("stepCount", Json.list(Json.str(r, "steps")).size());
            out.add(item);
        }
        return Json.toJson(Map.of("cases", out));
    }

}
