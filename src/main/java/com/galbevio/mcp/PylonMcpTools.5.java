package com.galbevio.mcp;
import com.galbevio.core.exec.CaseAssets;
import com.galbevio.core.util.Json;
import com.galbevio.plan.PlanService;
import com.galbevio.store.Db;
import com.galbevio.suite.SuiteService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class PylonMcpTools {

    private final Db db;

    private PlanService planService;
    private SuiteService suiteService;

    @Tool(name = "create_test_case", description = "在 Pylon 本地库创建或更新测试用例。steps 为 JSON 数组：[{\"apiId\":\"接口ID\",\"extract\":[{\"var\":\"token\",\"path\":\"$.data.token\"}],\"stopOnFail\":true}]；执行（run_test_case）时按序跑完全部步骤且共享变量会话，某步失败默认不中断后续；每步成功后按 extract（JSONPath）把响应字段提取为变量，下游步骤的 URL/Header/Query/Body 用 {{token}} 占位自动解析，与 run_flow 同一透传语义；login 等关键步骤建议 stopOnFail=true。接口后置脚本 pm.variables.set 同样可透传会话。datasetId 可绑定项目级数据集（list_datasets 获取），执行时逐行注入 {{row.字段}}；priority 取 P0~P3（缺省 P2）、tags 为 JSON 字符串数组（如 [\"登录\",\"冒烟\"]）；块级编排与流程同形态：{\"block\":\"loop\",\"loop\":{\"mode\":\"count|while|foreach\",…},\"children\":[步骤…]} / {\"block\":\"if\",\"condition\":{…},\"then\":[…],\"else\":[…]} / {\"block\":\"once\",\"children\":[…]}（≤4 层，块步不带 apiId）；更新会改 steps 且用例原为 approved 评审态时自动转 needs_review（与界面编辑同一规则）；提供 caseId 则更新，否则新建")
    public String createTestCase(
            @ToolParam(description = "项目 ID（新建时必填，从 list_projects 获取）") String projectId,
            @ToolParam(description = "用例名称") String name,
            @ToolParam(description = "步骤数组 JSON：[{\"apiId\",\"extract\":[{\"var\",\"path\"}],\"stopOnFail\"}]") String steps,
            @ToolParam(description = "更新目标用例 ID（省略则新建）", required = false) String caseId,
            @ToolParam(description = "绑定的数据集 ID（list_datasets 获取；省略则不改动已绑定值）", required = false) String datasetId,
            @ToolParam(description = "优先级 P0/P1/P2/P3（省略新建默认 P2、更新不改）", required = false) String priority,
            @ToolParam(description = "标签 JSON 字符串数组，如 [\"冒烟\"]（省略则不改动已打标签）", required = false) String tags) {
        if (name == null || name.isBlank()) return Json.toJson(Map.of("error", "name 不能为空"));
        try {
        // Any IllegalArgumentException raised inside this try, whether from step validation or
        // normalization, comes back as an error object instead of propagating.
        String stepsSafe = validateSteps(steps);
        String now = Db.now();
        String id;
        // A caseId that is unknown or soft-deleted is not an error. Control falls to the create
        // branch, and a new id is issued.
        Map<String, Object> existing = (caseId != null && !caseId.isBlank())
                ? db.queryOne("SELECT * FROM test_case WHERE id=? AND deleted=0", caseId) : null;
        if (existing != null) {
            // The write check uses the stored project_id, not the projectId argument, so an update
            // never moves a case to another project.
            String g = guardWrite(Json.str(existing, "project_id"));
            if (g != null) return g;
            // The sets and args lists stay positionally aligned. caseId is appended last to bind
            // WHERE id=?.
            List<String> sets = new ArrayList<>(List.of("name=?", "steps=?", "updated_at=?"));
            List<Object> args = new ArrayList<>(List.of(name.trim(), stepsSafe, now));
            if (datasetId != null && !datasetId.isBlank()) {
                sets.add("dataset_id=?");
                args.add(datasetId.trim());
            }
            if (priority != null && !priority.isBlank()) {
                sets.add("priority=?");
                args.add(CaseAssets.normalizePriority(priority));
            }
            if (tags != null && !tags.isBlank()) {
                sets.add("tags=?");
                args.add(CaseAssets.normalizeTags(tags));
            }
            // 与界面编辑同一规则：步骤变更且原为 approved → 转 needs_review，落流转记录
            String oldReview = currentCaseReviewStatus(caseId, stepsSafe);
            // The log entry is written only when this yields a new status, and it records the
            // pre-update status as from_status.
            String review = CaseAssets.afterStepsChange(oldReview);
            if (review != null) {
                sets.add("review_status=?");
                args.add(review);
            }
            args.add(caseId);
            db.update("UPDATE test_case SET " + String.join(",", sets) + " WHERE id=?", args.toArray());
            if (review != null) {
                db.update("INSERT INTO case_review_log(case_id,from_status,to_status,operator,comment,created_at) "
                        + "VALUES(?,?,?,?,?,?)", caseId, oldReview, review, "", "MCP 更新步骤自动转入重新评审", now);
            }
            id = caseId;
        } else {
            if (projectId == null || projectId.isBlank()
                    || db.queryOne("SELECT id FROM project WHERE id=?", projectId) == null) {
                return Json.toJson(Map.of("error", "新建用例必须提供存在的 projectId（从 list_projects 获取）"));
            }
            String g = guardWrite(projectId);
            if (g != null) return g;
            // 新建：无 datasetId 时不绑定数据集
            id = newId();
            // A new case always starts as unreviewed. A missing datasetId is stored as "", not
            // NULL.
            db.update("INSERT INTO test_case(id,project_id,name,steps,dataset_id,priority,tags,"
                            + "review_status,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?)",
                    id, projectId.trim(), name.trim(), stepsSafe,
                    datasetId == null ? "" : datasetId.trim(),
                    CaseAssets.normalizePriority(priority),
                    CaseAssets.normalizeTags(tags),
                    "unreviewed", now, now);
        }
        // Re-read after the write so the response shows what was actually persisted, including
        // normalized priority and tags.
        Map<String, Object> row = new LinkedHashMap<>(db.queryOne(
                "SELECT id,project_id,name,steps,dataset_id,priority,tags,review_status "
                        + "FROM test_case WHERE id=? AND deleted=0", id));
        // stepCount is the top-level length of the stored steps array. Children inside blocks are
        // not counted.
        row.put("stepCount", Json.list(Json.str(row, "steps")).size());
        return Json.toJson(row);
        } catch (IllegalArgumentException e) {
            return Json.toJson(Map.of("error", e.getMessage()));
        }
    }

    /**
     * Returns null when the stored steps match stepsSafe, so the review state is left alone.
     * Returns "" when the row is gone. Otherwise it returns the current review_status. If the
     * stored steps fail to parse, the exception is swallowed and the steps count as changed.
     */
    private String currentCaseReviewStatus(String caseId, String stepsSafe) {
        Map<String, Object> old = db.queryOne("SELECT steps,review_status FROM test_case WHERE id=?", caseId);
        if (old == null) return "";
        try {
            // 规范化为紧凑 JSON 串再比（避免格式化差异误判步骤变更）
            String oldNorm = Json.M.writeValueAsString(Json.M.readTree(
                    Json.str(old, "steps").isBlank() ? "[]" : Json.str(old, "steps")));
            if (oldNorm.equals(stepsSafe)) return null; // 步骤未变化，不动评审态
        } catch (Exception ignored) {
        }
        return Json.str(old, "review_status");
    }

    @Tool(name = "review_test_case", description = "流转测试用例评审态（波1 资产模型，与界面评审同一状态机）：action=approve 通过 / reject 驳回 / reset 重置为未评审；每次流转写 case_review_log 留痕。评审态是质量门（unreviewed/approved/rejected/needs_review），与执行结果态（last_exec_result）相互独立互不覆盖")
    public String reviewTestCase(
            @ToolParam(description = "测试用例 ID（从 list_test_cases 获取）") String caseId,
            @ToolParam(description = "评审动作：approve | reject | reset") String action,
            @ToolParam(description = "评审意见（可选）", required = false) String comment) {
        Map<String, Object> row = db.queryOne(
                "SELECT id,project_id,review_status FROM test_case WHERE id=? AND deleted=0", caseId);
        if (row == null) return Json.toJson(Map.of("error", "测试用例不存在: " + caseId));
        // The permission check runs before the action is validated, so a caller without write
        // access never learns which actions are valid.
        String g = guardWrite(Json.str(row, "project_id"));
        if (g != null) return g;
        String to = CaseAssets.reviewTarget(action);
        if (to == null) return Json.toJson(Map.of("error", "action 必须是 approve/reject/reset，收到: " + action));
        // from is captured before the update so the log can record the transition. Repeating the
        // same action, such as approving an approved case, still writes a log row.
        String from = Json.str(row, "review_status");
        db.update("UPDATE test_case SET review_status=?, updated_at=? WHERE id=?", to, Db.now(), caseId);
        // This calls Db.now() a second time, so the log timestamp can differ slightly from
        // updated_at.
        db.update("INSERT INTO case_review_log(case_id,from_status,to_status,operator,comment,created_at) "
                        + "VALUES(?,?,?,?,?,?)", caseId, from, to, "",
                comment == null ? "" : comment.trim(), Db.now());
        return Json.toJson(Map.of("caseId", caseId, "from", from, "reviewStatus", to));
    }

    @Tool(name = "run_suite", description = "顺序执行测试套件（按 case_ids 跑完每个用例，与界面执行同一实现 SuiteService）：每个子用例照常独立落 test_report，套件再落一份 type=suite 聚合报告；单用例失败默认继续跑完（全景报告），bail=true 时首个失败用例后停。返回聚合摘要（cases/casesPassed/casesFailed）与各用例分节（reportId 可跳转子报告）")
    public String runSuite(
            @ToolParam(description = "套件 ID") String suiteId,
            @ToolParam(description = "环境变量集 ID（从 list_envs 获取，可选；空=套件自带环境）", required = false) String envId,
            @ToolParam(description = "true=首个失败用例后停止", required = false) Boolean bail) {
        // The service fields are optional, and when they are not set the suite and plan tools
        // answer with an error instead of failing.
        if (suiteService == null) return Json.toJson(Map.of("error", "套件服务未装配（当前运行形态不支持 run_suite）"));
        Map<String, Object> suite = db.queryOne("SELECT * FROM suite WHERE id=?", suiteId);
        if (suite == null) return Json.toJson(Map.of("error", "测试套件不存在: " + suiteId));
        // Running a suite only needs read access to its project.
        String g = guardRead(Json.str(suite, "project_id"));
        if (g != null) return g;
        try {
            // A null bail means continue after failures.
            Map<String, Object> report = suiteService.run(suite, envId, Boolean.TRUE.equals(bail));
            List<Map<String, Object>> sections = new ArrayList<>();
            // Only a summary of each case section is returned. The error key is added only when
            // present.
            for (Map<String, Object> s : castList(report.get("steps"))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("index", s.get("index"));
                item.put("caseName", s.get("caseName"));
                item.put("success", s.get("success"));
                item.put("reportId", s.get("reportId"));
                if (s.get("error") != null) item.put("error", s.get("error"));
                sections.add(item);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("reportId", report.get("id"));
            out.put("summary", report.get("summaryMap"));
            out.put("cases", sections);
            return Json.toJson(out);
        } catch (ResponseStatusException e) {
            // Prefer the exception's reason, and fall back to the full message when the reason is
            // null.
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        }
    }

    @Tool(name = "create_plan", description = "创建/更新测试计划（MeterSphere 对标波2：一轮测试活动=范围+环境+通过率阈值）。items 为 JSON 数组：[{\"type\":\"case|flow|suite\",\"id\":\"实体ID\"}]，执行按数组序跑；passThreshold 是达标线百分比（缺省 100=全过才算完成），计划状态（draft/scheduled/in_progress/completed/archived）由窗口+执行结果算出不手填；envId 是计划级环境覆盖（空=各条目用自带）。提供 planId 则更新，否则新建")
    public String createPlan(
            @ToolParam(description = "项目 ID（新建时必填，从 list_projects 获取）") String projectId,
            @ToolParam(description = "计划名称") String name,
            @ToolParam(description = "条目 JSON 数组：[{\"type\":\"case\",\"id\":\"xx\"},{\"type\":\"flow\",\"id\":\"yy\"}]", required = false) String items,
            @ToolParam(description = "计划级环境 ID（list_envs 获取；省略=各条目用自带）", required = false) String envId,
            @ToolParam(description = "通过率达标线百分比 0~100（缺省 100）", required = false) Double passThreshold,
            @ToolParam(description = "更新目标计划 ID（省略则新建）", required = false) String planId) {
        if (planService == null) return Json.toJson(Map.of("error", "计划服务未装配（当前运行形态不支持 create_plan）"));
        if (name == null || name.isBlank()) return Json.toJson(Map.of("error", "name 不能为空"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        if (items != null && !items.isBlank()) body.put("items", items);
        // Unlike items, a blank envId is still forwarded, as "" after trimming.
        if (envId != null) body.put("env_id", envId.trim());
        if (passThreshold != null) body.put("pass_threshold", passThreshold);
        try {
            // A planId that does not match a live plan falls through to creating a new plan, which
            // then requires projectId.
            if (planId != null && !planId.isBlank()
                    && db.queryOne("SELECT id FROM test_plan WHERE id=? AND deleted=0", planId) != null) {
                // Updates are checked against the plan's own record rather than the projectId
                // argument.
                String g = guardEntity("test_plan", planId, true);
                if (g != null) return g;
                return Json.toJson(planService.update(planId, body));
            }
            if (projectId == null || projectId.isBlank()
                    || db.queryOne("SELECT id FROM project WHERE id=?", projectId) == null) {
                return Json.toJson(Map.of("error", "新建计划必须提供存在的 projectId（从 list_projects 获取）"));
            }
            String g = guardWrite(projectId);
            if (g != null) return g;
            return Json.toJson(planService.create(projectId.trim(), body));
        } catch (ResponseStatusException e) {
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        }
    }

    @Tool(name = "run_plan", description = "执行测试计划：按条目序跑 case/flow/suite（各自照常落自己的报告，计划层聚合落 plan_report——条目名称/环境/结果为时刻快照，后续改名删除不烂旧报告）。单条目失败继续跑完；返回聚合摘要（passRate 与 passThreshold 判定 result=pass|fail）与条目快照（childReportId 可下钻 get_test_report / get_flow_run）")
    public String runPlan(
            @ToolParam(description = "测试计划 ID") String planId,
            @ToolParam(description = "运行期环境覆盖 ID（可选；优先于计划 env_id）", required = false) String envId) {
        if (planService == null) return Json.toJson(Map.of("error", "计划服务未装配（当前运行形态不支持 run_plan）"));
        Map<String, Object> plan = db.queryOne("SELECT * FROM test_plan WHERE id=? AND deleted=0", planId);
        if (plan == null) return Json.toJson(Map.of("error", "测试计划不存在: " + planId));
        // Running a plan, like running a suite, only needs read access to its project.
        String g = guardRead(Json.str(plan, "project_id"));
        if (g != null) return g;
        try {
            Map<String, Object> report = planService.run(plan, envId, "mcp");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("reportId", report.get("id"));
            out.put("summary", report.get("summaryMap"));
            out.put("items", report.get("items"));
            return Json.toJson(out);
        } catch (ResponseStatusException e) {
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        }
    }
}
