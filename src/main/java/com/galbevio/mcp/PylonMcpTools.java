package com.galbevio.mcp;

import com.galbevio.core.exec.CaseRunner;
import com.galbevio.core.exec.ExecService;
import com.galbevio.core.perf.PerfDiagnosisService;
import com.galbevio.core.perf.PerfEngine;
import com.galbevio.core.perf.PerfProbeService;
import com.galbevio.core.util.Json;
import com.galbevio.flow.FlowService;
import com.galbevio.store.Db;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PylonMcpTools {

    private final Db db;
    private final com.galbevio.core.exec.ExecService execService;
    private final FlowService flowService;
    private final CaseRunner caseRunner;
    private final PerfEngine perfEngine;
    private PerfProbeService probeService;
    private PerfDiagnosisService diagnosisService;
    private com.galbevio.collab.ProjectAccess access;
    private com.galbevio.ui.UiComponentService uiComponents;
    private com.galbevio.ui.UiBrowserManager uiManager;
    private com.galbevio.ui.PageSnapshotService uiSnapshots;
    private com.galbevio.ui.UiShotsService uiShots;
    private com.galbevio.ui.UiBaselinesService uiBaselines;
    private com.galbevio.mp.MpEngine mpEngine;
    private com.galbevio.plan.PlanService planService;
    private com.galbevio.suite.SuiteService suiteService;

    @Autowired(required = false)
    public void setUiComponents(com.galbevio.ui.UiComponentService s) { this.uiComponents = s; }
    @Autowired(required = false)
    public void setUiManager(com.galbevio.ui.UiBrowserManager s) { this.uiManager = s; }
    @Autowired(required = false)
    public void setUiSnapshots(com.galbevio.ui.PageSnapshotService s) { this.uiSnapshots = s; }
    @Autowired(required = false)
    public void setUiShots(com.galbevio.ui.UiShotsService s) { this.uiShots = s; }
    @Autowired(required = false)
    public void setUiBaselines(com.galbevio.ui.UiBaselinesService s) { this.uiBaselines = s; }
    @Autowired(required = false)
    public void setProbeService(PerfProbeService s) { this.probeService = s; }

    @Autowired(required = false)
    public void setDiagnosisService(PerfDiagnosisService s) { this.diagnosisService = s; }

    @Autowired(required = false)
    public void setAccess(com.galbevio.collab.ProjectAccess a) { this.access = a; }

    @Autowired(required = false)
    public void setMpEngine(com.galbevio.mp.MpEngine m) { this.mpEngine = m; }
    @Autowired(required = false)
    public void setPlanService(com.galbevio.plan.PlanService m) { this.planService = m; }
    @Autowired(required = false)
    public void setSuiteService(com.galbevio.suite.SuiteService m) { this.suiteService = m; }

    /** 按项目可读性校验；无权时返回错误 JSON，否则返回 null。 */
    private String guardRead(String projectId) {
        if (access != null && projectId != null && !projectId.isBlank()
                && !access.canRead(projectId.trim())) {
            return Json.toJson(Map.of("error", "项目不存在或不可见: " + projectId.trim()));
        }
        return null;
    }
    private String guardWrite(String projectId) {
        String r = guardRead(projectId);
        if (r != null) return r;
        if (access != null && projectId != null && !projectId.isBlank()
                && !access.canWrite(projectId.trim())) {
            return Json.toJson(Map.of("error", "无权修改该项目（只读成员）: " + projectId.trim()));
        }
        return null;
    }
    /** 按实体 ID 反查所属项目再校验（实体不存在时不拦）。 */
    private String guardEntity(String table, String id, boolean write) {
        if (access == null || id == null || id.isBlank()) return null;
        var row = db.queryOne("SELECT project_id FROM " + table + " WHERE id=?", id.trim());
        if (row == null) return null;
        return write ? guardWrite(Json.str(row, "project_id"))
                     : guardRead(Json.str(row, "project_id"));
    }

    public PylonMcpTools(Db db, ExecService execService, FlowService flowService,
                         CaseRunner caseRunner, PerfEngine perfEngine) {
        this.db = db;
        this.execService = execService;
        this.flowService = flowService;
        this.caseRunner = caseRunner;
        this.perfEngine = perfEngine;
    }

    @Tool(name = "list_projects", description = "列出本地 API 测试工具 Pylon 中的全部项目（ID、名称、描述）")
    public String listProjects() {
        var projects = db.query("SELECT id,name,description,owner_id,visibility FROM project ORDER BY created_at");
        if (access != null) projects = access.filterVisible(projects);   // 可读过滤
        // 工具侧只回基础信息（id/name/description）
        var slim = projects.stream()
                .map(r -> Map.<String, Object>of("id", r.get("id"), "name", r.get("name"),
                        "description", r.getOrDefault("description", "")))
                .toList();
        return Json.toJson(Map.of("projects", slim));
    }

    @Tool(name = "create_project", description = "在 Pylon 本地库创建项目；创建接口（create_api）前先用本工具或 list_projects 拿到合法的项目 ID")
    public String createProject(@ToolParam(description = "项目名称") String name,
                                @ToolParam(description = "项目描述（可选）", required = false) String description) {
        String safeName = name == null ? "" : name.trim();
        if (safeName.isEmpty()) return Json.toJson(Map.of("error", "项目名称不能为空"));
        String id = java.util.UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        db.update("INSERT INTO project(id,name,description,created_at,updated_at) VALUES(?,?,?,?,?)",
                id, safeName, description == null ? "" : description, now, now);
        return Json.toJson(Map.of("id", id, "name", safeName));
    }

    @Tool(name = "list_apis", description = "列出本地 API 测试工具 Pylon 中的项目与接口定义（ID、名称、方法、URL），可按项目过滤")
    public String listApis(@ToolParam(description = "项目 ID；省略时返回全部项目与接口", required = false) String projectId) {
        boolean all = projectId == null || projectId.isBlank();
        if (!all && guardRead(projectId) != null) return guardRead(projectId);   // 无权项目拒绝
        var projects = all ? db.query("SELECT id,name FROM project ORDER BY created_at")
                           : db.query("SELECT id,name FROM project WHERE id=?", projectId);
        var apis = all ? db.query("SELECT id,project_id,name,method,url FROM api_def WHERE deleted=0 ORDER BY created_at")
                       : db.query("SELECT id,project_id,name,method,url FROM api_def WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("projects", projects);
        out.put("apis", apis);
        return Json.toJson(out);
    }

    @Tool(name = "get_api", description = "按接口 ID 读取接口完整定义：URL、请求头/Query 原文（含 {{var}} 占位写法）、鉴权配置、请求体类型与内容、前后置脚本、断言、响应/请求 JSON Schema、严格模式，"
            + "并汇总该接口引用的全部 {{变量名}}。复用或更新既有接口（建流程步骤、run_api 传 envId）前先调用本工具确认鉴权头与参数写法，不要凭猜测")
    public String getApi(@ToolParam(description = "接口 ID（从 list_apis 获取）") String apiId) {
        var row = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", apiId);
        String g = row == null ? null : guardRead(Json.str(row, "project_id"));   // 无权不泄露存在性
        if (g != null) return g;
        if (row == null) return Json.toJson(Map.of("error", "接口不存在: " + apiId + "（从 list_apis 获取）"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", row.get("id"));
        out.put("project_id", row.get("project_id"));
        out.put("folder_id", row.get("folder_id"));
        out.put("name", row.get("name"));
        out.put("method", row.get("method"));
        out.put("url", row.get("url"));
        out.put("headers", Json.list(Json.str(row, "headers")));     // 原文：{{var}} 占位暴露给调用方
        out.put("query", Json.list(Json.str(row, "query")));
        out.put("auth", Json.map(Json.str(row, "auth")));
        out.put("bodyType", row.get("body_type"));
        out.put("body", row.get("body"));                            // 原文
        out.put("preScript", row.get("pre_script"));
        out.put("postScript", row.get("post_script"));
        out.put("asserts", Json.list(Json.str(row, "asserts")));
        out.put("description", Json.str(row, "description"));
        // Schema 能解析则给结构化值，否则给原文
        out.put("jsonSchema", parseOrRaw(Json.str(row, "json_schema")));
        out.put("reqSchema", parseOrRaw(Json.str(row, "req_schema")));
        out.put("strictMode", row.get("strict_mode"));

        // 汇总该接口引用的变量：扫 url/headers/query/body/auth 原文的 {{name}}
        String templateText = String.join("\n",
                Json.str(row, "url"), Json.str(row, "headers"), Json.str(row, "query"),
                Json.str(row, "body"), Json.str(row, "auth"));
        var vars = new LinkedHashSet<String>();
        var m = java.util.regex.Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*}}").matcher(templateText);
        while (m.find()) vars.add(m.group(1));
        out.put("placeholders", vars);
        return Json.toJson(out);
    }

    /** Schema 类列：能解析成 JSON 给结构化值，否则原样串回；空串返回 null。 */
    private Object parseOrRaw(String s) {
        if (s == null || s.isBlank()) return null;
        try { return Json.M.readTree(s); } catch (Exception e) { return s; }
    }

    @Tool(name = "run_api", description = "按接口 ID 执行 Pylon 中已保存的接口请求，返回状态码、响应体摘要与断言结果；可指定环境以注入环境变量。"
            + "successCheck 定义业务成功判定（如 {\"path\":\"$.errCode\",\"op\":\"eq\",\"expect\":\"0\"}），HTTP 2xx 但业务码不符也算 success=false；"
            + "省略则套用项目默认规则 project.success_rule——与流程步骤同一语义。"
            + "响应体超过 2000 字符时 body 为截断原文（不混入标记，配合 bodyTruncated/bodyLength 字段判断），断言与 Schema 校验始终在全量响应体上执行（结果见 schema 字段）；"
            + "需要完整响应体：传 fullBody=true 直接回全量，或用返回的 logId 调 get_exec_log 获取，或在界面查看")
    public String runApi(@ToolParam(description = "接口 ID（从 list_apis 获取）") String apiId,
                         @ToolParam(description = "环境变量集 ID（从 list_envs 获取，可选）", required = false) String envId,
                         @ToolParam(description = "业务成功判定 JSON：{\"path\":\"$.errCode\",\"op\":\"eq\",\"expect\":\"0\"}（op 同断言，缺省 eq；省略则套项目默认规则）", required = false) String successCheck,
                         @ToolParam(description = "true 时响应体不截断直接回全量（列表/大响应字段级提取用；默认截断 2000 字符省上下文）", required = false) Boolean fullBody) {
        String g = guardEntity("api_def", apiId, false);   // 按所属项目校验（无权拒绝）
        if (g != null) return g;
        Map<String, Object> r = execService.run(apiId, envId);

        // 业务成功判定：successCheck 显式 > 项目 success_rule
        String bizError = null;
        if (Boolean.TRUE.equals(r.get("success"))) {
            List<Map<String, Object>> checkRules;
            try {
                var own = com.galbevio.core.util.SuccessChecks.parse(successCheck);
                if (!own.isEmpty()) {
                    checkRules = own;
                } else {
                    var api = db.queryOne("SELECT project_id FROM api_def WHERE id=? AND deleted=0", apiId);
                    var project = api == null ? null
                            : db.queryOne("SELECT success_rule FROM project WHERE id=?", Json.str(api, "project_id"));
                    checkRules = com.galbevio.core.util.SuccessChecks.parse(project == null ? null
                            : Json.str(project, "success_rule"));
                }
            } catch (IllegalArgumentException e) {
                bizError = "successCheck 配置非法: " + e.getMessage();
                checkRules = List.of();
            }
            if (bizError == null) {
                Map<String, Object> resp = castMap(r.get("response"));
                bizError = com.galbevio.core.util.SuccessChecks.violation(
                        checkRules, Json.str(resp, "body"), resp.get("status"));
            }
        }

        // 响应体超 2000 字符默认截断为原文片段并附长度；fullBody=true 跳过截断
        Map<String, Object> resp = new LinkedHashMap<>(castMap(r.get("response")));
        Object bodyVal = resp.get("body");
        if (!Boolean.TRUE.equals(fullBody) && bodyVal != null && String.valueOf(bodyVal).length() > 2000) {
            String full = String.valueOf(bodyVal);
            resp.put("body", full.substring(0, 2000));
            resp.put("bodyTruncated", true);
            resp.put("bodyLength", full.length());
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("logId", r.get("logId"));
        boolean transportOk = Boolean.TRUE.equals(r.get("success"));
        out.put("success", transportOk && bizError == null);   // 业务判定比 HTTP 2xx 更权威
        out.put("request", r.get("request"));
        out.put("response", resp);
        out.put("asserts", r.get("asserts"));
        out.put("schema", r.get("schema"));
        String err = (String) r.get("error");
        out.put("error", transportOk && err == null && bizError != null ? bizError : err);
        return Json.toJson(out);
    }

    @Tool(name = "get_exec_log", description = "查询某接口最近的执行日志（状态码、耗时、是否成功、错误信息、时间）；失败的记录附带响应体摘录 bodyExcerpt，withBody=true 时成功记录也附摘录。"
            + "截断/超长响应的完整原文：传 logId（可从本工具列表或 run_api 返回取得）按日志 ID 返回该条完整记录（含全量请求与响应体），供字段级对账，免直连重放")
    public String getExecLog(@ToolParam(description = "接口 ID") String apiId,
                             @ToolParam(description = "返回条数，默认 10，最大 100", required = false) Integer limit,
                             @ToolParam(description = "日志 ID：指定时返回该条完整记录（含全量 request/response，忽略 limit/withBody）", required = false) Long logId,
                             @ToolParam(description = "true 时列表里成功记录也附 bodyExcerpt（默认仅失败记录附）", required = false) Boolean withBody) {
        String g = guardEntity("api_def", apiId, false);   // 按所属项目校验（无权拒绝）
        if (g != null) return g;
        if (logId != null) {
            var row = db.queryOne("SELECT * FROM exec_log WHERE id=?", logId);
            if (row == null || !apiId.equals(Json.str(row, "api_id"))) {
                return Json.toJson(Map.of("error",
                        "执行日志不存在或不属于该接口: logId=" + logId + ", apiId=" + apiId));
            }
            Map<String, Object> full = new LinkedHashMap<>();   // 完整请求/响应重建（不截断）
            full.put("id", row.get("id"));
            full.put("api_id", row.get("api_id"));
            full.put("request", Json.map(Json.str(row, "request")));
            full.put("response", Json.map(Json.str(row, "response")));
            full.put("status_code", row.get("status_code"));
            full.put("cost_ms", row.get("cost_ms"));
            full.put("success", row.get("success"));
            full.put("assert_result", Json.list(Json.str(row, "assert_result")));
            full.put("error", row.get("error"));
            full.put("created_at", row.get("created_at"));
            return Json.toJson(Map.of("log", full));
        }
        int n = limit != null && limit > 0 ? Math.min(limit, 100) : 10;
        var rows = db.query("SELECT id,status_code,cost_ms,success,error,response,created_at FROM exec_log "
                + "WHERE api_id=? ORDER BY id DESC LIMIT ?", apiId, n);
        var out = new java.util.ArrayList<Map<String, Object>>();
        for (var r : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", r.get("id"));
            item.put("status_code", r.get("status_code"));
            item.put("cost_ms", r.get("cost_ms"));
            item.put("success", r.get("success"));
            item.put("error", r.get("error"));
            // 失败记录（或 withBody=true）附响应体摘录，超 500 字符再附长度
            boolean failed = !isSuccess(r.get("success"));
            if (failed || Boolean.TRUE.equals(withBody)) {
                String body = Json.str(Json.map(Json.str(r, "response")), "body");
                if (!body.isEmpty()) {
                    item.put("bodyExcerpt", excerpt(body));
                    if (body.length() > BODY_EXCERPT_CHARS) item.put("bodyLength", body.length());
                }
            }
            item.put("created_at", r.get("created_at"));
            out.add(item);
        }
        return Json.toJson(Map.of("logs", out));
    }

    private static final int BODY_EXCERPT_CHARS = 500;

    /** success 列按数值 1 判真 */
    private boolean isSuccess(Object likeBoolean) {
        return likeBoolean instanceof Number n && n.intValue() == 1;
    }

}
