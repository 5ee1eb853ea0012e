/*
 * Turns the local API-testing store and its engines into Spring AI tool methods that a model
 * client can call. Each public @Tool method takes plain string or boxed parameters and first
 * checks project access through guardRead, guardWrite or guardEntity. It then reads or writes rows
 * through Db, or hands the work to ExecService, FlowService, CaseRunner, SuiteService,
 * PlanService, PerfEngine or the optional probe and diagnosis services. It always answers with a
 * JSON string, and reports problems as an {"error": ...} map rather than throwing. Shared
 * validators such as validateSteps, extractRulesSafe, normalizeAsserts, rowJsonSafe, jsonSafe and
 * parseEnvPool throw IllegalArgumentException, and the calling tool turns that into an error
 * reply. Required collaborators come in through the constructor, while access control, UI,
 * mini-program, plan, suite, probe and diagnosis services come in through optional setters.
 */
package com.galbevio.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.galbevio.api.ApiRevisions;
import com.galbevio.collab.AuditSupport;
import com.galbevio.collab.AuthContext;
import com.galbevio.collab.Principal;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.exec.BlockSteps;
import com.galbevio.core.exec.CaseAssets;
import com.galbevio.core.exec.CaseRunner;
import com.galbevio.core.exec.ExecService;
import com.galbevio.core.perf.PerfDiagnosisService;
import com.galbevio.core.perf.PerfEngine;
import com.galbevio.core.perf.PerfProbeService;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.SuccessChecks;
import com.galbevio.flow.FlowService;
import com.galbevio.mp.MpEngine;
import com.galbevio.mp.MpSteps;
import com.galbevio.plan.PlanService;
import com.galbevio.store.Db;
import com.galbevio.store.ProjectCascade;
import com.galbevio.suite.SuiteService;
import com.galbevio.ui.PageSnapshotService;
import com.galbevio.ui.UiBaselinesService;
import com.galbevio.ui.UiBrowserManager;
import com.galbevio.ui.UiComponentService;
import com.galbevio.ui.UiShotsService;
import com.galbevio.ui.UiSteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * As a Spring singleton, every tool call shares these fields, which are assigned during wiring.
 * All per-call data lives in local variables, and readableRows builds a fresh cache on each call,
 * so one call's access answers never carry over into another.
 */
@Component
public class PylonMcpTools {

    /**
     * All reads and writes go through this Db. query returns a list of row maps, queryOne returns
     * one row or null, update runs a statement and transact runs a block of them. Values are
     * always bound to ? placeholders.
     */
    private final Db db;
    /**
     * Used only by run_api, which runs one saved request and then adds the business-rule verdict
     * on top of the result.
     */
    private final com.galbevio.core.exec.ExecService execService;
    /**
     * run_flow calls run on it, and get_flow_run asks it for a live view before falling back to
     * the stored flow_run row.
     */
    private final FlowService flowService;
    private final CaseRunner caseRunner;
    /**
     * Besides starting ad hoc and scene runs, it supplies maxVus, the upper bound
     * create_perf_scene enforces on closed-model concurrency.
     */
    private final PerfEngine perfEngine;
    /**
     * This field, like the ones after it, may stay null. start_perf_probe and get_perf_probe
     * answer with a not-ready error while it is null.
     */
    private PerfProbeService probeService;
    /**
     * diagnose_perf_run checks this for null before every use and returns an error reply when it
     * is absent.
     */
    private PerfDiagnosisService diagnosisService;
    /**
     * When no ProjectAccess bean is wired, this stays null. guardRead, guardWrite and guardEntity,
     * and the private-note filters in list_notes and get_note, then let every call through.
     */
    private com.galbevio.collab.ProjectAccess access;
    /**
     * Only db and flowService are required; the UI and mini-program services may stay null, so
     * every tool that uses them checks for null first.
     */
    private com.galbevio.ui.UiComponentService uiComponents;
    private com.galbevio.ui.UiBrowserManager uiManager;
    private com.galbevio.ui.PageSnapshotService uiSnapshots;
    private com.galbevio.ui.UiShotsService uiShots;
    private com.galbevio.ui.UiBaselinesService uiBaselines;
    /**
     * Used only by mp_snapshot, which reports the module as not wired while it is null.
     */
    private com.galbevio.mp.MpEngine mpEngine;
    /**
     * Used by create_plan, run_plan and get_plan_report. Each of them checks for null before
     * reading any other input.
     */
    private com.galbevio.plan.PlanService planService;
    /**
     * Used only by run_suite, which returns an error instead of running anything while it is null.
     */
    private com.galbevio.suite.SuiteService suiteService;

    /**
     * With required=false, Spring skips the setter when no matching bean exists, and the field
     * keeps its null default. Every optional service below is injected the same way.
     */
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
        // A null or blank projectId passes, so a tool that needs a project must reject a missing
        // id itself. Otherwise the trimmed id goes to canRead. One error message covers both a
        // project that does not exist and one the caller cannot see.
        if (access != null && projectId != null && !projectId.isBlank()
                && !access.canRead(projectId.trim())) {
            return Json.toJson(Map.of("error", "项目不存在或不可见: " + projectId.trim()));
        }
        return null;
    }
    /**
     * Read access is checked first, so a caller who cannot even see the project gets the read
     * error, not the write error. Only then is canWrite asked. As in guardRead, a blank id passes.
     */
    private String guardWrite(String projectId) {
        String r = guardRead(projectId);
        if (r != null) return r;
        if (access != null && projectId != null && !projectId.isBlank()
                && !access.canWrite(projectId.trim())) {
            return Json.toJson(Map.of("error", "无权修改该项目（只读成员）: " + projectId.trim()));
        }
        return null;
    }
    /** 跨项目列表的逐行可读过滤：按行的 project_id 判定，同一项目只查一次。 */
    private Predicate<Map<String, Object>> readableRows() {
        // The map is shared by every test of the returned predicate, so rows are judged per
        // project_id rather than per row. For example, 40 rows spread over 3 projects cost only 3
        // guardRead calls. Each call to readableRows starts with an empty cache.
        Map<String, Boolean> readable = new HashMap<>();
        return r -> readable.computeIfAbsent(Json.str(r, "project_id"), p -> guardRead(p) == null);
    }
    /** 按实体 ID 反查所属项目再校验（实体不存在时不拦）。 */
    private String guardEntity(String table, String id, boolean write) {
        // Returns null, meaning allowed, when access control is off or the id is blank. The table
        // name is joined into the SQL text, so callers pass only literal table names used in this
        // class. The id is bound as a parameter.
        if (access == null || id == null || id.isBlank()) return null;
        var row = db.queryOne("SELECT project_id FROM " + table + " WHERE id=?", id.trim());
        // An unknown id passes here so that the calling tool can report its own not-found error
        // after this check.
        if (row == null) return null;
        return write ? guardWrite(Json.str(row, "project_id"))
                     : guardRead(Json.str(row, "project_id"));
    }

    /**
     * Only these five collaborators are constructor-injected and so must be present. Everything
     * else arrives through the optional setters above.
     */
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
        // owner_id and visibility are selected only so filterVisible can judge each row. The slim
        // projection below drops them again.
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
        // A null name becomes "", so a missing name and a blank one get the same error. The
        // trimmed name is both stored and returned.
        String safeName = name == null ? "" : name.trim();
        if (safeName.isEmpty()) return Json.toJson(Map.of("error", "项目名称不能为空"));
        // Like newId, the id keeps the first eight characters of a random UUID string, which are
        // all hex digits.
        String id = java.util.UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        // created_at and updated_at share one timestamp. A null description is stored as "", and a
        // given one is stored untrimmed. No project guard runs, because the project does not exist
        // yet.
        db.update("INSERT INTO project(id,name,description,created_at,updated_at) VALUES(?,?,?,?,?)",
                id, safeName, description == null ? "" : description, now, now);
        return Json.toJson(Map.of("id", id, "name", safeName));
    }

    @Tool(name = "list_apis", description = "列出本地 API 测试工具 Pylon 中的项目与接口定义（ID、名称、方法、URL），可按项目过滤")
    public String listApis(@ToolParam(description = "项目 ID；省略时返回全部项目与接口", required = false) String projectId) {
        // all is true for null or blank input. In that case every project and every live API is
        // read, and rows are filtered below.
        boolean all = projectId == null || projectId.isBlank();
        if (!all && guardRead(projectId) != null) return guardRead(projectId);   // 无权项目拒绝
        // The single-project queries bind projectId exactly as given, while the guard above
        // checked its trimmed form.
        var projects = all ? db.query("SELECT id,name FROM project ORDER BY created_at")
                           : db.query("SELECT id,name FROM project WHERE id=?", projectId);
        // Soft-deleted APIs, those with deleted not equal to 0, are never listed in either branch.
        var apis = all ? db.query("SELECT id,project_id,name,method,url FROM api_def WHERE deleted=0 ORDER BY created_at")
                       : db.query("SELECT id,project_id,name,method,url FROM api_def WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId);
        // A scoped call already passed guardRead for its one project, so only the unscoped listing
        // needs per-row filtering. One cache serves both lists, so a project already judged while
        // filtering projects is not asked again for its APIs.
        if (all && access != null) {   // 可读过滤
            Map<String, Boolean> readable = new HashMap<>();
            projects = projects.stream().filter(p -> readable.computeIfAbsent(Json.str(p, "id"), k -> guardRead(k) == null)).toList();
            apis = apis.stream().filter(a -> readable.computeIfAbsent(Json.str(a, "project_id"), k -> guardRead(k) == null)).toList();
        }
        // LinkedHashMap keeps projects ahead of apis in the JSON reply.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("projects", projects);
        out.put("apis", apis);
        return Json.toJson(out);
    }

    @Tool(name = "get_api", description = "按接口 ID 读取接口完整定义：URL、请求头/Query 原文（含 {{var}} 占位写法）、鉴权配置、请求体类型与内容、前后置脚本、断言、响应/请求 JSON Schema、严格模式，"
            + "并汇总该接口引用的全部 {{变量名}}。复用或更新既有接口（建流程步骤、run_api 传 envId）前先调用本工具确认鉴权头与参数写法，不要凭猜测")
    public String getApi(@ToolParam(description = "接口 ID（从 list_apis 获取）") String apiId) {
        // The row is loaded before any guard runs, because the project to check comes from the row
        // itself.
        var row = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", apiId);
        String g = row == null ? null : guardRead(Json.str(row, "project_id"));   // 无权不泄露存在性
        if (g != null) return g;
        if (row == null) return Json.toJson(Map.of("error", "接口不存在: " + apiId + "（从 list_apis 获取）"));
        // Fields are copied one by one into a LinkedHashMap, so the reply keeps this key order.
        // Columns not named here are left out, and stored JSON text columns are parsed into lists
        // and maps so they nest as real JSON.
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
        // The set drops repeated names and keeps first-appearance order. For example, a URL using
        // {{base}} plus a header and a body both using {{token}} yield [base, token].
        var vars = new LinkedHashSet<String>();
        // The pattern takes the shortest run of non-brace characters between {{ and }}, and the
        // \s* parts drop surrounding spaces. So "{{ token }}" records token, and "{{a}}{{b}}"
        // records a and b separately.
        var m = java.util.regex.Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*}}").matcher(templateText);
        while (m.find()) vars.add(m.group(1));
        out.put("placeholders", vars);
        return Json.toJson(out);
    }

    /** Schema 类列：能解析成 JSON 给结构化值，否则原样串回；空串返回 null。 */
    private Object parseOrRaw(String s) {
        // Null or blank gives null, so an unset schema shows as JSON null rather than an empty
        // string.
        if (s == null || s.isBlank()) return null;
        // readTree returns a JsonNode, which serializes as nested JSON. Text that fails to parse
        // comes back unchanged, so the caller still sees exactly what was stored.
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
        // The run result map carries success, request, response, asserts, schema, logId and error.
        // The steps below reshape it and add the business-rule verdict.
        Map<String, Object> r = execService.run(apiId, envId);

        // 业务成功判定：successCheck 显式 > 项目 success_rule
        String bizError = null;
        // Business rules are evaluated only after a successful run. A failed run keeps its own
        // error, and bizError stays null.
        if (Boolean.TRUE.equals(r.get("success"))) {
            List<Map<String, Object>> checkRules;
            try {
                // An empty parsed list means no explicit rule was given, so the project rule is
                // used. An explicit rule replaces the project rule entirely rather than adding to
                // it.
                var own = com.galbevio.core.util.SuccessChecks.parse(successCheck);
                if (!own.isEmpty()) {
                    checkRules = own;
                } else {
                    // The project is reached through the API row, because only apiId is known
                    // here. A missing API or project leaves null rule text for parse.
                    var api = db.queryOne("SELECT project_id FROM api_def WHERE id=? AND deleted=0", apiId);
                    var project = api == null ? null
                            : db.queryOne("SELECT success_rule FROM project WHERE id=?", Json.str(api, "project_id"));
                    checkRules = com.galbevio.core.util.SuccessChecks.parse(project == null ? null
                            : Json.str(project, "success_rule"));
                }
            } catch (IllegalArgumentException e) {
                // A malformed rule marks the call failed with a configuration message instead of
                // being ignored. Because bizError is already set, violation is never called.
                bizError = "successCheck 配置非法: " + e.getMessage();
                checkRules = List.of();
            }
            // violation receives the response body text and status. A non-null result is the
            // violation message, and it turns success to false below.
            if (bizError == null) {
                Map<String, Object> resp = castMap(r.get("response"));
                bizError = com.galbevio.core.util.SuccessChecks.violation(
                        checkRules, Json.str(resp, "body"), resp.get("status"));
            }
        }

        // 响应体超 2000 字符默认截断为原文片段并附长度；fullBody=true 跳过截断
        Map<String, Object> resp = new LinkedHashMap<>(castMap(r.get("response")));
        // Truncation works on a copy, so the response map inside r is left unchanged.
        Object bodyVal = resp.get("body");
        // With fullBody unset or false, a 2500-character body becomes its first 2000 characters,
        // with bodyTruncated true and bodyLength 2500. A body of exactly 2000 characters is left
        // whole.
        if (!Boolean.TRUE.equals(fullBody) && bodyVal != null && String.valueOf(bodyVal).length() > 2000) {
            String full = String.valueOf(bodyVal);
            resp.put("body", full.substring(0, 2000));
            resp.put("bodyTruncated", true);
            resp.put("bodyLength", full.length());
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("logId", r.get("logId"));
        // transportOk is the raw run outcome. The reported success also requires bizError to be
        // null.
        boolean transportOk = Boolean.TRUE.equals(r.get("success"));
        out.put("success", transportOk && bizError == null);   // 业务判定比 HTTP 2xx 更权威
        out.put("request", r.get("request"));
        out.put("response", resp);
        out.put("asserts", r.get("asserts"));
        out.put("schema", r.get("schema"));
        String err = (String) r.get("error");
        // A run error always wins. The business message fills error only when the run reported
        // none. For example, an HTTP 200 with a failing rule gives success=false and error set to
        // the rule message.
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
        // When logId is given, limit and withBody are ignored and one full record is returned.
        if (logId != null) {
            var row = db.queryOne("SELECT * FROM exec_log WHERE id=?", logId);
            // A log that exists but belongs to another API gets the same error as a missing log.
            // Only logs of the API whose project was just checked can be read this way.
            if (row == null || !apiId.equals(Json.str(row, "api_id"))) {
                return Json.toJson(Map.of("error",
                        "执行日志不存在或不属于该接口: logId=" + logId + ", apiId=" + apiId));
            }
            Map<String, Object> full = new LinkedHashMap<>();   // 完整请求/响应重建（不截断）
            full.put("id", row.get("id"));
            full.put("api_id", row.get("api_id"));
            // request and response are stored as JSON text and are parsed back into maps, so they
            // nest in the reply.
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
        // For example, null, 0 or -5 gives 10, 30 gives 30, and 250 is capped at 100.
        int n = limit != null && limit > 0 ? Math.min(limit, 100) : 10;
        // Rows come newest first by id. The list view does not select the request column, only the
        // response needed for excerpts.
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
                // The stored response text is parsed and its body field taken. An empty body adds
                // neither an excerpt nor a length.
                String body = Json.str(Json.map(Json.str(r, "response")), "body");
                if (!body.isEmpty()) {
                    item.put("bodyExcerpt", excerpt(body));
                    // bodyLength appears only when the excerpt was actually shortened, so its
                    // presence tells the caller the excerpt is partial.
                    if (body.length() > BODY_EXCERPT_CHARS) item.put("bodyLength", body.length());
                }
            }
            item.put("created_at", r.get("created_at"));
            out.add(item);
        }
        return Json.toJson(Map.of("logs", out));
    }

    /**
     * Shared by excerpt and by the bodyLength test in get_exec_log, so changing it moves both
     * limits together.
     */
    private static final int BODY_EXCERPT_CHARS = 500;

    /** success 列按数值 1 判真 */
    private boolean isSuccess(Object likeBoolean) {
        // Only a Number whose int value is 1 counts as success. Null, strings and Boolean values
        // all count as not successful.
        return likeBoolean instanceof Number n && n.intValue() == 1;
    }



    private String excerpt(String body) {
        // Caps the body at 500 chars. A 1200-char body becomes its first 500 chars plus the
        // truncation marker.
        return body.length() <= BODY_EXCERPT_CHARS ? body : body.substring(0, BODY_EXCERPT_CHARS) + "...(已截断)";
    }

    private String bodyExcerptOf(Object responseObj) {
        String body = Json.str(castMap(responseObj), "body");
        // An empty body returns null so the caller leaves bodyExcerpt out entirely.
        return body.isEmpty() ? null : excerpt(body);
    }

    // ==================== 执行 ====================

    @Tool(name = "run_test_case",
            description = "按用例 ID 顺序执行 Pylon 测试用例的全部步骤（与界面执行同一实现，结果落测试报告，之后可用 get_test_report 读取）："
                    + "步骤间共享变量会话，步骤带 extract 时成功后按 JSONPath 提取响应字段写入会话，下游步骤 URL/Header/Query/Body 的 {{var}} 占位自动解析，与 run_flow 同一透传语义；"
                    + "带 stopOnFail 的关键步骤失败即终止后续。返回整体摘要与逐步明细（失败步骤附响应体摘录）")
    public String runTestCase(@ToolParam(description = "测试用例 ID") String caseId,
                              @ToolParam(description = "环境变量集 ID（从 list_envs 获取，可选）", required = false) String envId) {

        var testCase = db.queryOne("SELECT * FROM test_case WHERE id=? AND deleted=0", caseId);
        // The read guard runs only for an existing case, so an unknown id gets the not-found
        // error. A non-null guard result is returned as is.
        String g = testCase == null ? null : guardRead(Json.str(testCase, "project_id"));
        if (g != null) return g;
        if (testCase == null) return Json.toJson(Map.of("error", "测试用例不存在: " + caseId));

        // Failures the runner reports as ResponseStatusException become an error reply, using the
        // reason when it is set. Other exceptions are not caught here.
        Map<String, Object> report;
        try { report = caseRunner.run(testCase, envId); }
        catch (ResponseStatusException e) { return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason())); }

        // castList turns a missing steps entry into an empty list, so a report without steps
        // yields an empty steps array.
        List<Map<String, Object>> steps = new ArrayList<>();
        for (Map<String, Object> s : castList(report.get("steps"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", s.get("index"));
            item.put("name", s.get("name"));
            item.put("success", s.get("success"));
            // castMap reads a missing response as an empty map, so status comes out null instead
            // of throwing.
            item.put("status", castMap(s.get("response")).get("status"));
            item.put("error", s.get("error"));
            // extracted is copied only when present, so steps without extraction carry no such
            // key.
            if (s.get("extracted") != null) item.put("extracted", s.get("extracted"));
            // Any step whose success is not exactly TRUE, including a missing value, is treated as
            // failed and gets a body excerpt.
            if (!Boolean.TRUE.equals(s.get("success"))) {
                String ex = bodyExcerptOf(s.get("response"));
                if (ex != null) item.put("bodyExcerpt", ex);
            }
            steps.add(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // The report keys are renamed for the reply: id becomes reportId, summaryMap becomes
        // summary, and session becomes variables.
        out.put("reportId", report.get("id"));
        out.put("summary", report.get("summaryMap"));
        out.put("steps", steps);
        out.put("variables", report.get("session"));   // 提取变量会话
        return Json.toJson(out);
    }

    // ==================== 测试报告 ====================

    @Tool(name = "get_test_report",
            description = "读取项目最近的测试报告摘要（用例名、总数、通过、失败、时间）")
    public String getTestReport(@ToolParam(description = "项目 ID", required = false) String projectId) {
        // A blank projectId skips the up-front read guard and reads across all readable projects.
        if (projectId != null && !projectId.isBlank() && guardRead(projectId) != null) return guardRead(projectId);
        // Both branches read the same five columns. Only the WHERE clause and its bound id differ.
        String sql = "SELECT id,case_id,case_name,summary,created_at FROM test_report";
        // With no project this returns the newest report of the readable project that reported
        // last, otherwise the newest in that project.
        String pid = projectId == null || projectId.isBlank()
                ? db.query("SELECT project_id FROM test_report GROUP BY project_id ORDER BY MAX(created_at) DESC")
                        .stream().filter(readableRows()).map(r -> Json.str(r, "project_id")).findFirst().orElse(null)
                : projectId;
        // When no readable project has any report, pid is null and the second query is skipped.
        List<Map<String, Object>> rows = pid == null ? List.of()
                : db.query(sql + " WHERE project_id=? ORDER BY created_at DESC LIMIT 1", pid);
        // No rows gives an empty map under report, not an error.
        return Json.toJson(Map.of("report", rows.isEmpty() ? Map.of() : rows.get(0)));
    }

    // ==================== 接口定义 ====================

    @Tool(name = "create_api",
            description = "在 Pylon 本地库创建或更新接口定义（供扫代码/批量生成场景）；"
                    + "提供 apiId 则更新，否则新建。更新为 PATCH 语义：省略（不传）的字段沿用接口原值——"
                    + "只改 body 不会清掉 jsonSchema 断言；需要清空某字段时显式传空串（行数组字段传 []）。"
                    + "name/method/url 更新时省略则保持原值，新建时必填。"
                    + "支持写入断言（asserts 行数组）与接口说明（description），AI 可直接补齐审计建议的缺断言/缺说明资产；"
                    + "更新前可用 get_api 查看完整原定义")
    public String createApi(
            @ToolParam(description = "项目 ID（新建时必填，必须是 list_projects 中存在的项目或先用 create_project 创建；更新省略则沿用原项目）", required = false) String projectId,
            @ToolParam(description = "接口名称（新建必填；更新省略则保持原值）", required = false) String name,
            @ToolParam(description = "HTTP 方法，如 GET/POST（更新省略则保持原值）", required = false) String method,
            @ToolParam(description = "完整 URL，支持 {{变量}} 占位（更新省略则保持原值）", required = false) String url,
            @ToolParam(description = "更新目标接口 ID（省略则新建）", required = false) String apiId,
            @ToolParam(description = "请求体类型：none/json/graphql（body 存 {\"query\",\"variables\"} JSON）/xml/text/binary（本地文件路径）/form（urlencoded 键值对 JSON）/form-data（multipart 行数组，文件行 {\"key\":\"字段\",\"type\":\"file\",\"value\":\"本地路径\",\"fileName\":\"上传显示名\"}，路径可先 POST /api/files/upload 取暂存 path；省略则保持原值/默认 none）", required = false) String bodyType,
            @ToolParam(description = "请求体文本（JSON 类型时为 JSON 文本；省略则保持原值，传空串清空）", required = false) String body,
            @ToolParam(description = "请求头行数组 JSON：[{\"key\":\"k\",\"value\":\"v\"}]（省略则保持原值，传 [] 清空）", required = false) String headers,
            @ToolParam(description = "Query 行数组 JSON：[{\"key\":\"k\",\"value\":\"v\"}]（省略则保持原值，传 [] 清空）", required = false) String query,
            @ToolParam(description = "请求前 JSON Schema（严格模式入参校验；省略则保持原值，传空串清空）", required = false) String reqSchema,
            @ToolParam(description = "响应 JSON Schema（每次执行后校验；省略则保持原值，传空串清空）", required = false) String jsonSchema,
            @ToolParam(description = "断言行数组 JSON：[{\"target\":\"status|json|header|cost\",\"value\":\"$.data.code\",\"op\":\"eq\",\"expect\":\"0\"}]"
                    + "（op 同 successCheck 操作符集；status/cost 行 value 留空；省略则保持原值，传 [] 清空——建议 661ad1e8：AI 治理缺断言资产）", required = false) String asserts,
            @ToolParam(description = "接口说明文本（界面详情说明栏与 OpenAPI 导出的来源；省略则保持原值，传空串清空）", required = false) String description) {
        // One timestamp serves updated_at, and on insert also created_at, so both columns match
        // for a new API.
        String now = Db.now();
        // 更新目标先查出来：写权限守卫按实际写入的项目判，而非只看入参 projectId
        var existing = apiId != null && !apiId.isBlank()
                ? db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", apiId) : null;
        // On update the write check uses the stored row's project, not the projectId argument, so
        // it applies to the project actually being written. Only when creating is the supplied
        // projectId all there is to check.
        String gw = existing != null ? guardWrite(Json.str(existing, "project_id")) : guardWrite(projectId);
        // The write guard runs before any input validation, so a caller without write access
        // learns nothing about problems in the input.
        if (gw != null) return gw;
        // Both catch clauses below turn failures into a JSON error, so bad input or a failed write
        // never throws out of the tool.
        try {
            // Asserts are validated before either branch, so a bad row throws before anything is
            // written. Null stays null: on update that keeps the stored asserts, and on insert it
            // becomes [].
            String assertsEff = asserts == null ? null : normalizeAsserts(asserts);
            // id is assigned in whichever branch runs and is then used for the read-back that
            // forms the reply.
            String id;
            if (existing != null) {
                // 更新：PATCH 语义——省略字段沿用原值（行数组传 [] 显式清空，别传 null）
                String nameEff = isBlank(name) ? Json.str(existing, "name") : name.trim();
                // For name, method, url and bodyType, a blank value keeps the stored one. For body
                // and the other fields, only null keeps it. A given method is trimmed and
                // upper-cased, so " post " is stored as POST.
                String methodEff = isBlank(method) ? Json.str(existing, "method") : method.trim().toUpperCase();
                String urlEff = isBlank(url) ? Json.str(existing, "url") : url.trim();
                String bodyTypeEff = isBlank(bodyType) ? Json.str(existing, "body_type") : bodyType.trim();
                // The UPDATE and the revision archive run inside one transact block, so the
                // archive is taken together with the write it records.
                db.transact(() -> {
                    // Null means the field was omitted, so the stored value is kept. An empty
                    // string clears: body stays "", headers and query become [], and both schemas
                    // become "".
                    db.update("UPDATE api_def SET name=?, method=?, url=?, body_type=?, body=?, headers=?, query=?, req_schema=?, json_schema=?, asserts=?, description=?, updated_at=? WHERE id=?",
                            nameEff, methodEff, urlEff, bodyTypeEff, body == null ? Json.str(existing, "body") : body,
                            headers == null ? Json.str(existing, "headers") : rowJsonSafe(headers, "headers"),
                            query == null ? Json.str(existing, "query") : rowJsonSafe(query, "query"),
                            reqSchema == null ? Json.str(existing, "req_schema") : jsonSafe(reqSchema, "req_schema"),
                            jsonSchema == null ? Json.str(existing, "json_schema") : jsonSafe(jsonSchema, "json_schema"),
                            assertsEff == null ? Json.str(existing, "asserts") : assertsEff,
                            description == null ? Json.str(existing, "description") : description.trim(), now, apiId);
                    // Receives the row read before the update and a fresh read taken after it.
                    // Both run in the same transact block as the UPDATE, so the archive sees the
                    // committed values.
                    com.galbevio.api.ApiRevisions.archiveIfChanged(db, existing,
                            db.queryOne("SELECT * FROM api_def WHERE id=?", apiId), "ai", "MCP create_api");
                });
                // On update, the returned id is the caller's apiId, which the existing row already
                // matched.
                id = apiId;
            } else {
                // 新建：projectId 必填且项目必须存在，提前给明确错误
                if (projectId == null || projectId.isBlank())
                    return Json.toJson(Map.of("error", "新建接口必须提供 projectId（先用 list_projects 或 create_project 获取）"));
                // Existence is checked separately because guardWrite passes whenever access
                // control is off or the id is blank.
                if (db.queryOne("SELECT id FROM project WHERE id=?", projectId) == null)
                    return Json.toJson(Map.of("error", "项目不存在: " + projectId + "，请先用 list_projects 选择或 create_project 创建"));
                // All three fields are required for a new API. These checks come after the project
                // checks, so a bad project is reported first.
                if (isBlank(name) || isBlank(method) || isBlank(url))
                    return Json.toJson(Map.of("error", "新建接口的 name/method/url 必填（更新场景请传 apiId，省略字段自动沿用原值）"));
                // The id is the first 8 chars of a random UUID string, all hex, for example
                // 3f2a9c1b.
                id = UUID.randomUUID().toString().substring(0, 8);
                // New-row defaults: omitted headers and query become [], bodyType becomes none,
                // body becomes "", schemas become "" through jsonSafe, asserts become [] and
                // description becomes "".
                db.update("INSERT INTO api_def(id,project_id,name,method,url,headers,query,body_type,body,req_schema,json_schema,asserts,description,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        id, projectId, name.trim(), method.trim().toUpperCase(), url.trim(),
                        rowJsonSafe(headers, "headers"), rowJsonSafe(query, "query"),
                        isBlank(bodyType) ? "none" : bodyType.trim(), body == null ? "" : body, jsonSafe(reqSchema, "req_schema"), jsonSafe(jsonSchema, "json_schema"),
                        assertsEff == null ? "[]" : assertsEff, description == null ? "" : description.trim(), now, now);
            }
            // The row is re-read so both branches return the same shape: id, name, method and url
            // as stored.
            return Json.toJson(db.queryOne("SELECT id,name,method,url FROM api_def WHERE id=? AND deleted=0", id));
        } catch (IllegalArgumentException e) {
            // Thrown by normalizeAsserts, rowJsonSafe and jsonSafe for malformed input.
            return Json.toJson(Map.of("error", e.getMessage()));   // 入参非法时回 JSON 错误
        } catch (IllegalStateException e) {   // 写库失败也走结构化错误
            return Json.toJson(Map.of("error", "接口定义写入失败: " + e.getMessage()));
        }
    }

    /**
     * Treats null the same as an empty or whitespace-only string. Used throughout createApi to
     * decide keep-versus-replace.
     */
    private static boolean isBlank(String s) { return s == null || s.isBlank(); }

    /**
     * The assert targets normalizeAsserts accepts. Matching is exact and case-sensitive, after
     * trimming.
     */
    private static final java.util.Set<String> ASSERT_TARGETS = java.util.Set.of("status", "json", "header", "cost");
    /**
     * The operators accepted for asserts. A row with any other op, such as EQ in upper case, is
     * rejected with its row index.
     */
    private static final java.util.Set<String> ASSERT_OPS = java.util.Set.of("eq", "ne", "contains", "not_contains",
            "starts_with", "ends_with", "regex", "not_null", "lt", "lte", "gt", "gte");

    /** 接口断言规范化：校验每行的 target/op/value，非法行直接抛错；
     *  合法行重整为 target/value/op/expect 四字段（op 缺省为 eq）。空白 → [] */
    @SuppressWarnings("unchecked")
    private String normalizeAsserts(String s) {
        // A blank string clears the asserts by storing an empty array.
        if (s.isBlank()) return "[]";
        List<Map<String, Object>> rules;
        // The parser's own message is appended, so the caller sees where the JSON broke.
        try { rules = Json.list(s); }
        catch (Exception e) { throw new IllegalArgumentException("字段 asserts 不是合法的行数组 JSON: " + e.getMessage()); }
        List<Map<String, Object>> out = new ArrayList<>();
        // Indexes in error messages are zero-based, so the first row is reported as asserts[0].
        for (int i = 0; i < rules.size(); i++) {
            Map<String, Object> r = rules.get(i);
            // target and op are trimmed before matching, so " json " is accepted and stored as
            // json.
            String target = Json.str(r, "target").trim();
            String op = Json.str(r, "op").trim();
            // A missing op defaults to eq before validation, so rows without op pass.
            if (op.isEmpty()) op = "eq";
            if (!ASSERT_TARGETS.contains(target))
                throw new IllegalArgumentException("asserts[" + i + "].target 需为 status/json/header/cost，实得: " + target);
            if (!ASSERT_OPS.contains(op))
                throw new IllegalArgumentException("asserts[" + i + "].op 非法: " + op
                        + "（合法集同断言引擎 eq/ne/contains/…/not_null/lt/lte/gt/gte）");
            // value is trimmed and stored for every target, including status and cost rows where
            // it is not checked.
            String value = Json.str(r, "value").trim();
            // Only json needs a $-prefixed JSONPath and only header needs a non-empty name. The
            // value for status and cost rows is not checked.
            if ("json".equals(target) && !value.startsWith("$"))
                throw new IllegalArgumentException("asserts[" + i + "].value 需为 JSONPath（以 $ 开头，如 $.data.code）: " + value);
            if ("header".equals(target) && value.isEmpty())
                throw new IllegalArgumentException("asserts[" + i + "] target=header 时 value 需填 Header 名");
            // Rows are rebuilt with only target, value, op and expect, in that order. Any other
            // keys in an input row are dropped.
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("target", target);
            n.put("value", value);
            n.put("op", op);
            // expect is always stored as a string. Numeric 0 becomes "0", and null becomes "".
            n.put("expect", r.get("expect") == null ? "" : String.valueOf(r.get("expect")));
            out.add(n);
        }
        // The normalized rows are returned as compact JSON text, ready to store in the asserts
        // column.
        return Json.toJson(out);
    }

    /** 行数组字段规范化：解析失败抛明确错误，合法则重序列化落紧凑形态。null/blank → [] */
    private String rowJsonSafe(String s, String field) {
        // Used for headers and query on both insert and update. A blank or null value means an
        // empty row list.
        if (s == null || s.isBlank()) return "[]";
        // Round-tripping stores the compact form, so pretty-printed input loses its whitespace.
        // Only the list shape is checked here, not the keys of each row.
        try { return Json.toJson(Json.list(s)); }
        catch (Exception e) {
            // field names the parameter that failed, so the message points at the right input.
            throw new IllegalArgumentException("字段 " + field + " 不是合法的行数组 JSON: " + e.getMessage());
        }
    }

    /** 对象字段（reqSchema/jsonSchema）规范化：解析失败抛错，合法则重序列化；null/空串 → ""（清空语义） */
    private String jsonSafe(String s, String field) {
        // Blank maps to "", which on update clears the stored schema.
        if (s == null || s.isBlank()) return "";
        // readTree accepts any JSON value, not only objects, and the output is re-serialized
        // compactly.
        try { return Json.M.writeValueAsString(Json.M.readTree(s)); }
        catch (Exception e) {
            // As in rowJsonSafe, the parameter name is included, so a bad req_schema and a bad
            // json_schema give different messages.
            throw new IllegalArgumentException("字段 " + field + " 不是合法 JSON: " + e.getMessage());
        }
    }

    /** 解析并校验 envIds（环境变量集 ID 字符串数组，如 ["envId1","envId2"]）：
     *  对象/嵌套数组项或空项直接抛错。null/blank → 空列表 */
    @SuppressWarnings("unchecked")
    private static List<String> parseEnvPool(String envIds) {
        // A new mutable list is returned even for empty input, so callers can hand it to the
        // engine directly.
        if (envIds == null || envIds.isBlank()) return new ArrayList<>();
        List<Object> raw;
        // The TypeReference keeps each element as a plain Object so its type can be checked below.
        // A top-level object or scalar fails here with the format hint.
        try { raw = Json.M.readValue(envIds, new TypeReference<List<Object>>() {}); }
        catch (Exception e) {
            throw new IllegalArgumentException("字段 envIds 需为字符串数组 JSON（如 [\"envId1\",\"envId2\"]）: " + e.getMessage());
        }
        List<String> out = new ArrayList<>();
        for (Object o : raw) {
            // Only objects and arrays are rejected. Scalars are stringified, so 42 becomes "42"
            // and true becomes "true".
            if (o instanceof Map<?, ?> || o instanceof List<?>)
                throw new IllegalArgumentException("envIds 每项须为环境变量集 ID 字符串（list_envs 返回的 id），不接受对象/数组项: " + o);
            // A JSON null or a blank string trims to "" and then fails the empty-item check.
            String v = o == null ? "" : String.valueOf(o).trim();
            // For example, ["a", " b ", 7] gives [a, b, 7]. Both ["a", null] and ["a", ""] fail on
            // the empty item.
            if (v.isEmpty()) throw new IllegalArgumentException("envIds 含空项");
            out.add(v);
        }
        // Duplicates are kept in order. Nothing here checks that the ids name existing
        // environments.
        return out;
    }


    @Tool(name = "list_flows", description = "列出项目下的业务流程（ID、名称、描述、步骤数）")
    public String listFlows(@ToolParam(description = "项目 ID；省略时返回全部", required = false) String projectId) {
        // A blank projectId counts as omitted: flows from all readable projects are listed.
        if (projectId != null && !projectId.isBlank()) { String g = guardRead(projectId); if (g != null) return g; }
        // steps is selected so stepCount can be computed, and it is also returned as the stored
        // text.
        String sql = "SELECT id,project_id,name,description,steps,generated_by_ai FROM flow_def";
        // Both branches list the most recently updated flows first.
        List<Map<String, Object>> rows = projectId != null && !projectId.isBlank()
                ? db.query(sql + " WHERE project_id=? ORDER BY updated_at DESC", projectId)
                : db.query(sql + " ORDER BY updated_at DESC");
        List<Map<String, Object>> out = new ArrayList<>();
        // The predicate is built once per call, so its per-project cache covers the whole loop.
        Predicate<Map<String, Object>> readable = readableRows();
        for (Map<String, Object> r : rows) {
            // Scoped calls skip the row test, because the single project was already checked
            // above.
            if ((projectId == null || projectId.isBlank()) && !readable.test(r)) continue;
            // Each row is copied so stepCount can be added without touching the map returned by
            // the query.
            Map<String, Object> item = new LinkedHashMap<>(r);
            // stepCount is derived from the stored steps JSON; a steps array with three entries
            // gives 3.
            item.put("stepCount", Json.list(Json.str(r, "steps")).size());
            out.add(item);
        }
        return Json.toJson(Map.of("flows", out));
    }

    @Tool(name = "run_flow", description = "按流程 ID 执行 Pylon 业务流程：步骤间自动提取透传变量，失败时 AI 自愈重试，返回逐步摘要（失败步骤附响应体摘录）。每步附 logId，列表/大响应需程序化提取字段时用 fullBody=true 回全量响应体，或拿 logId 调 get_exec_log 取该步完整请求/响应；响应附 runId（本次执行记录 id），配 get_flow_run(runId) 可回看含 UI 截图路径的完整留证")
    public String runFlow(@ToolParam(description = "流程 ID（从 list_flows 获取）") String flowId,
                          @ToolParam(description = "环境变量集 ID（从 list_envs 获取，可选）", required = false) String envId,
                          @ToolParam(description = "true 时各步附全量响应体（列表类接口在客户端内提取变量用；默认仅失败步附截断摘录）", required = false) Boolean fullBody) {
        // The whole row is read because flowService.run takes the full flow definition.
        Map<String, Object> flow = db.queryOne("SELECT * FROM flow_def WHERE id=?", flowId);
        // The guard runs only when the flow exists, so an unknown id falls through to the
        // not-found error below.
        String g = flow == null ? null : guardRead(Json.str(flow, "project_id")); if (g != null) return g;
        if (flow == null) return Json.toJson(Map.of("error", "流程不存在: " + flowId));
        // The run result carries step_results as JSON text, plus id, status, retry_count and
        // context_snapshot, all used below.
        Map<String, Object> r = flowService.run(flow, envId);
        List<Map<String, Object>> steps = new ArrayList<>();
        // Each step result is reduced to a fixed set of keys. The full response stays in the run
        // record and in the log that logId names.
        for (Map<String, Object> s : Json.list(Json.str(r, "step_results"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", s.get("index"));
            item.put("name", s.get("name"));
            item.put("success", s.get("success"));
            item.put("error", s.get("error"));
            item.put("retries", s.get("retries"));
            // logId lets the caller fetch this step's full request and response through
            // get_exec_log.
            item.put("logId", s.get("logId"));
            // fullBody takes precedence. A failed step then gets the full body instead of the
            // excerpt, and an empty body is left out.
            if (Boolean.TRUE.equals(fullBody)) {
                String full = Json.str(castMap(s.get("response")), "body");
                if (!full.isEmpty()) item.put("body", full);
            } else if (!Boolean.TRUE.equals(s.get("success"))) {
                String ex = bodyExcerptOf(s.get("response"));
                if (ex != null) item.put("bodyExcerpt", ex);
            }
            steps.add(item);
        }
        // LinkedHashMap keeps the response keys in this order and, unlike Map.of, accepts null
        // values from the run result.
        Map<String, Object> out = new LinkedHashMap<>();
        // The run record's id is returned as runId, the value get_flow_run takes.
        out.put("runId", r.get("id"));
        out.put("status", r.get("status"));
        out.put("steps", steps);
        out.put("retries", r.get("retry_count"));
        out.put("context", r.get("context_snapshot"));
        return Json.toJson(out);
    }

    @Tool(name = "get_flow_run", description = "按 runId 查询业务流程执行记录（run_flow 同步返回之外的异步执行轮询用，与 get_perf_run 对位）：运行中返回实时进度（running/current/已完成步数），已结束返回终态与逐步摘要（含 UI 步截图相对路径 shots/**，经 GET /api/ui/shots/{runId}/{name} 回看）")
    public String getFlowRun(@ToolParam(description = "执行记录 ID（start 端点/MCP run_flow 返回值中的 id）") String runId) {
        // 运行中：返回 flowService 提供的实时进度
        Map<String, Object> live = flowService.liveView(runId);
        // A run still in progress is answered from flowService's live view and never reaches the
        // flow_run table.
        if (live != null) {
            // Live steps carry only index, name and status. Success details, logs and screenshots
            // appear only once the run is stored.
            List<Map<String, Object>> steps = new ArrayList<>();
            // listOfMaps throws IllegalArgumentException if the live steps value is not a list of
            // maps. It is not caught here.
            for (Map<String, Object> s : listOfMaps(live.get("steps"))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("index", s.get("index"));
                item.put("name", s.get("name"));
                item.put("status", s.get("status"));
                steps.add(item);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", live.get("id"));
            // status is written as running here rather than copied from the live view.
            out.put("status", "running");
            out.put("current", live.get("current"));
            out.put("steps", steps);
            return Json.toJson(out);
        }
        // Reached only when no live view exists, that is, when the run has finished or the id is
        // unknown.
        Map<String, Object> row = db.queryOne("SELECT * FROM flow_run WHERE id=?", runId);
        // As in runFlow, the access check applies only to an existing row, and a missing row gets
        // the not-found error.
        String g = row == null ? null : guardEntity("flow_run", runId, false); if (g != null) return g;
        if (row == null) return Json.toJson(Map.of("error", "执行记录不存在: " + runId));
        // Stored step results get the same summary shape as run_flow, plus the ui and mp summaries
        // below.
        List<Map<String, Object>> steps = new ArrayList<>();
        for (Map<String, Object> s : Json.list(Json.str(row, "step_results"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", s.get("index"));
            item.put("name", s.get("name"));
            item.put("success", s.get("success"));
            item.put("error", s.get("error"));
            item.put("retries", s.get("retries"));
            item.put("logId", s.get("logId"));
            // ui and mp summaries are attached only when castMap yields a non-empty map, so
            // API-only steps carry neither key.
            Map<String, Object> ui = castMap(s.get("ui"));   // UI 步摘要（含截图 shots）
            if (!ui.isEmpty()) {
                Map<String, Object> uiBrief = new LinkedHashMap<>();
                uiBrief.put("action", ui.get("action"));
                uiBrief.put("url", ui.get("url"));
                uiBrief.put("assert", ui.get("assert"));
                uiBrief.put("shots", ui.get("shots"));
                item.put("ui", uiBrief);
            }
            Map<String, Object> mp = castMap(s.get("mp"));   // 小程序步摘要（含截图 shots）
            if (!mp.isEmpty()) {
                Map<String, Object> mpBrief = new LinkedHashMap<>();
                mpBrief.put("action", mp.get("action"));
                mpBrief.put("path", mp.get("path"));
                mpBrief.put("assert", mp.get("assert"));
                mpBrief.put("shots", mp.get("shots"));
                item.put("mp", mpBrief);
            }
            // As in run_flow, any step whose success is not exactly TRUE gets a body excerpt when
            // its response has a body.
            if (!Boolean.TRUE.equals(s.get("success"))) {
                String ex = bodyExcerptOf(s.get("response"));
                if (ex != null) item.put("bodyExcerpt", ex);
            }
            steps.add(item);
        }
        // Map.of rejects null values, so finished_at and cost_ms default to an empty string when
        // the row has no such key.
        return Json.toJson(Map.of(
                "id", row.get("id"), "status", row.get("status"),
                "finished_at", row.getOrDefault("finished_at", ""), "cost_ms", row.getOrDefault("cost_ms", ""),
                "retries", row.get("retry_count"), "context", row.get("context_snapshot"), "steps", steps));
    }

    @Tool(name = "capture_page", description = "只读：用本机 Playwright 打开 URL 抓结构化页面快照（url/title/可交互元素清单，每项含建议定位器 by/target——role[name=…] 语义优先）。自动等待渲染收敛（网络空闲+首个可交互元素），SPA 页等待后仍 0 元素时回附 note+pageStats 说明「快照早于框架挂载/登录中间态」而非页面故障。Web UI 流程编排的前置侦察：先看页面有什么，再 add_flow_step(ui=…) 或 create_flow 排 UI 步骤，target 照清单里的建议抄。浏览器组件未安装时返回明确错误（到设置 → UI 自动化 安装），不臆造内容")
    public String capturePage(@ToolParam(description = "要抓取的页面 URL（http/https）") String url) {
        // Any of the three UI services can be unwired in this runtime; return an error instead of
        // failing on null.
        if (uiComponents == null || uiManager == null || uiSnapshots == null) {
            // This check comes before the install check, because driverReady and the message come
            // from uiComponents itself.
            return Json.toJson(Map.of("error", "UI 自动化模块在当前运行形态未装配"));
        }
        // Readiness of the driver and browsers is checked before any capture, so a missing install
        // yields the installer message.
        if (!uiComponents.driverReady() || !uiComponents.browsersReady()) {
            // The wording of the install hint comes from uiComponents, so this tool does not build
            // it.
            return Json.toJson(Map.of("error", uiComponents.notInstalledMessage()));
        }
        try {
            // A null URL becomes "" and whitespace is trimmed before capture validates it.
            return Json.toJson(uiSnapshots.capture(uiManager, url == null ? "" : url.trim()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Validation and state errors keep their own message. String.valueOf turns a null
            // message into the text null, which Map.of accepts.
            return Json.toJson(Map.of("error", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            // Any other exception is wrapped with a generic prefix, so the tool still returns JSON
            // instead of throwing.
            return Json.toJson(Map.of("error", "页面快照失败: " + e.getMessage()));
        }
    }

    @Tool(name = "mp_snapshot", description = "只读：抓微信开发者工具模拟器<b>当前页</b>的小程序快照（path/query/page.data 摘要 + 按标签白名单扫出的可交互元素清单，每项含建议定位器 css 选择器）。小程序流程编排的前置侦察：先看模拟器里有什么，再 add_flow_step(mp=…) 或 create_flow 排 mp 步骤，target 照清单里的建议抄（小程序协议只有 css/xpath 两种定位，css 优于 xpath）。page.data 里 token/ticket/手机号等敏感键只回键名不回值；未配置目标或未连接模拟器时返回明确错误（到设置 → 微信小程序 配置目标并探测），不臆造内容。仅限 Windows/macOS")
    public String mpSnapshot(@ToolParam(description = "项目 ID（从 list_projects 获取）") String projectId,
                             @ToolParam(description = "小程序目标 ID（mp_target，从 list_projects 的项目配置看或省略取项目缺省目标）", required = false) String targetId) {
        // The project guard runs before the module check, so access is refused even when the
        // engine is unwired.
        String g = guardRead(projectId); if (g != null) return g;
        // Whatever snapshotOf returns is serialized unchanged as the reply.
        if (mpEngine == null) return Json.toJson(Map.of("error", "小程序测试模块在当前运行形态未装配"));
        // Null ids are passed as empty strings. Per the parameter description, an empty targetId
        // selects the project's default target.
        return Json.toJson(mpEngine.snapshotOf(projectId == null ? "" : projectId.trim(),
                targetId == null ? "" : targetId.trim()));
    }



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
        // On update, write access follows the stored flow's project. On create, it follows the
        // projectId argument, which guardWrite lets pass when blank.
        if (guard != null) return guard;
        // Only IllegalArgumentException is caught, so database failures propagate to the caller.
        try {
            // Steps are validated before any write. An IllegalArgumentException from here returns
            // an error with the table untouched.
            String stepsSafe = validateSteps(steps);
            // One timestamp per call, shared by created_at and updated_at on insert.
            String now = Db.now();
            String id;
            // If flowId is given but matches no row, this falls through to the create branch. That
            // makes a flow with a fresh id, not flowId, and needs a valid projectId.
            if (flowId != null && !flowId.isBlank() && db.queryOne(
                    "SELECT id FROM flow_def WHERE id=?", flowId) != null) {
                // An update replaces name, description and steps wholesale, marks the flow
                // AI-generated and records the current user as updater. project_id is not changed,
                // even if a different projectId is passed.
                db.update("UPDATE flow_def SET name=?, description=?, steps=?, generated_by_ai=1, "
                        + "updated_by=?, updated_at=? WHERE id=?",
                        name.trim(), description == null ? "" : description, stepsSafe,
                        AuditSupport.currentUserId(), now, flowId);
                id = flowId;
            } else {
                // Creation still requires an existing project, because guardWrite alone does not
                // prove the project exists.
                if (projectId == null || projectId.isBlank() || db.queryOne(
                        "SELECT id FROM project WHERE id=?", projectId) == null) {
                    return Json.toJson(Map.of("error", "新建流程必须提供存在的 projectId（从 list_projects 获取）"));
                }
                // newId gives the same eight-character hex id form used for other entities here.
                id = newId();
                // The same user id is written as both creator and updater of the new flow.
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
            // validateSteps messages are returned verbatim, so the caller can correct the step
            // list and retry.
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
        // Write access is checked against the flow's own project. An unknown flowId passes here
        // and is rejected by the lookup that follows.
        String guard = guardEntity("flow_def", flowId, true);
        if (guard != null) return guard;
        // Only steps is needed. The array is edited in memory and written back whole.
        Map<String, Object> flow = db.queryOne("SELECT id,steps FROM flow_def WHERE id=?", flowId);
        if (flow == null) return Json.toJson(Map.of("error", "流程不存在: " + flowId));
        // A blank ui or mp string counts as absent, just like null.
        boolean uiStep = ui != null && !ui.isBlank();
        boolean mpStep = mp != null && !mp.isBlank();
        // Exactly one of apiId, ui or mp may define the step. The checks below reject
        // both-or-neither combinations before anything is parsed.
        if (uiStep && mpStep) return Json.toJson(Map.of("error",
                "ui 与 mp 不能同时提供（一个步骤只能是 HTTP 步、UI 步或小程序步之一）"));
        if (!uiStep && !mpStep && (apiId == null || apiId.isBlank()))
            return Json.toJson(Map.of("error", "apiId 不能为空（UI/小程序步骤请传 ui 或 mp JSON）"));
        // Sending ui or mp together with an apiId is refused, and the error names whichever of ui
        // or mp was given.
        if ((uiStep || mpStep) && apiId != null && !apiId.isBlank())
            return Json.toJson(Map.of("error", (uiStep ? "ui" : "mp") + " 步骤不能同时指定 apiId"));
        // An HTTP step must point at an existing api_def row. UI and mini-program steps skip this
        // lookup.
        if (!uiStep && !mpStep && db.queryOne("SELECT id FROM api_def WHERE id=?", apiId) == null)
            return Json.toJson(Map.of("error", "接口不存在: " + apiId + "（从 list_apis 获取或先用 create_api 创建）"));
        // LinkedHashMap keeps the stored key order: apiId first, then ui or mp, extract,
        // successCheck and the flags.
        Map<String, Object> step = new LinkedHashMap<>();
        // apiId is always present in the stored step, as an empty string for UI and mini-program
        // steps.
        step.put("apiId", (uiStep || mpStep) ? "" : apiId);
        // Each parse or validation failure returns an error before the flow's steps are changed.
        try {
            if (uiStep) {
                // The ui text is parsed and stored as a nested object, not as a string.
                Map<String, Object> uiMap = Json.map(ui);
                // UiSteps.validate returns a problem description or null. The step is built
                // further only when it is null.
                String uiProblem = UiSteps.validate(uiMap);
                if (uiProblem != null) return Json.toJson(Map.of("error", "ui 结构非法: " + uiProblem));
                step.put("ui", uiMap);
            }
            if (mpStep) {
                // Mini-program steps mirror the UI path: parsed to a map, checked by
                // MpSteps.validate, and stored as a nested object.
                Map<String, Object> mpMap = Json.map(mp);
                String mpProblem = MpSteps.validate(mpMap);
                if (mpProblem != null) return Json.toJson(Map.of("error", "mp 结构非法: " + mpProblem));
                step.put("mp", mpMap);
            }
            // The parsed rule list is stored only after extractRulesSafe accepts every rule.
            if (extract != null && !extract.isBlank())
                step.put("extract", extractRulesSafe(Json.list(extract), 1));
            // The rule list returned by SuccessChecks.parse is stored, not the caller's raw text.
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
        // add at an index shifts later steps to the right, so inserting at position 1 makes the
        // old first step the second.
        steps.add(at, step);
        // The whole array is rewritten and the flow is marked AI-generated. updated_by is not
        // written here, unlike in create_flow.
        db.update("UPDATE flow_def SET steps=?, generated_by_ai=1, updated_at=? WHERE id=?",
                Json.toJson(steps), Db.now(), flowId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("flowId", flowId);
        // The position is reported 1-based and after clamping, so it shows where the step actually
        // landed.
        out.put("position", at + 1);
        out.put("stepCount", steps.size());
        // The full array is returned so the caller sees the new order without a second read.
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
            // The guard's message is returned as the reply. guardRead is simply called again to
            // fetch it.
            return guardRead(projectId);
        }
        // Soft-deleted cases are excluded, and results are newest first by updated_at.
        String sql = "SELECT id,project_id,name,steps,priority,tags,review_status,last_exec_result FROM test_case WHERE deleted=0";
        // scoped follows the same blank rule as the guard above, so both agree on when filtering
        // is needed.
        boolean scoped = projectId != null && !projectId.isBlank();
        // The scoped query binds the trimmed project id.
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
            // stepCount counts only the top-level entries of the stored steps array.
            item.put("stepCount", Json.list(Json.str(r, "steps")).size());
            out.add(item);
        }
        // Every selected column, including raw steps, tags and last_exec_result, is returned
        // alongside stepCount.
        return Json.toJson(Map.of("cases", out));
    }




    @Tool(name = "create_test_case", description = "在 Pylon 本地库创建或更新测试用例。steps 为 JSON 数组：[{\"apiId\":\"接口ID\",\"extract\":[{\"var\":\"token\",\"path\":\"$.data.token\"}],\"stopOnFail\":true}]；执行（run_test_case）时按序跑完全部步骤且共享变量会话，某步失败默认不中断后续；每步成功后按 extract（JSONPath）把响应字段提取为变量，下游步骤的 URL/Header/Query/Body 用 {{token}} 占位自动解析，与 run_flow 同一透传语义；login 等关键步骤建议 stopOnFail=true。接口后置脚本 pm.variables.set 同样可透传会话。datasetId 可绑定项目级数据集（list_datasets 获取），执行时逐行注入 {{row.字段}}；priority 取 P0~P3（缺省 P2）、tags 为 JSON 字符串数组（如 [\"登录\",\"冒烟\"]）；块级编排与流程同形态：{\"block\":\"loop\",\"loop\":{\"mode\":\"count|while|foreach\",…},\"children\":[步骤…]} / {\"block\":\"if\",\"condition\":{…},\"then\":[…],\"else\":[…]} / {\"block\":\"once\",\"children\":[…]}（≤4 层，块步不带 apiId）；更新会改 steps 且用例原为 approved 评审态时自动转 needs_review（与界面编辑同一规则）；提供 caseId 则更新，否则新建")
    public String createTestCase(
            @ToolParam(description = "项目 ID（新建时必填，从 list_projects 获取）") String projectId,
            @ToolParam(description = "用例名称") String name,
            @ToolParam(description = "步骤数组 JSON：[{\"apiId\",\"extract\":[{\"var\",\"path\"}],\"stopOnFail\"}]") String steps,
            @ToolParam(description = "更新目标用例 ID（省略则新建）", required = false) String caseId,
            @ToolParam(description = "绑定的数据集 ID（list_datasets 获取；省略则不改动已绑定值）", required = false) String datasetId,
            @ToolParam(description = "优先级 P0/P1/P2/P3（省略新建默认 P2、更新不改）", required = false) String priority,
            @ToolParam(description = "标签 JSON 字符串数组，如 [\"冒烟\"]（省略则不改动已打标签）", required = false) String tags) {
        // The name check comes before any step validation or database lookup.
        if (name == null || name.isBlank()) return Json.toJson(Map.of("error", "name 不能为空"));
        try {
        // Any IllegalArgumentException raised inside this try, whether from step validation or
        // normalization, comes back as an error object instead of propagating.
        String stepsSafe = validateSteps(steps);
        // One timestamp serves the case update or insert and the review log row.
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
            // A read-only member gets the write error, and nothing is changed.
            if (g != null) return g;
            // The sets and args lists stay positionally aligned. caseId is appended last to bind
            // WHERE id=?.
            List<String> sets = new ArrayList<>(List.of("name=?", "steps=?", "updated_at=?"));
            List<Object> args = new ArrayList<>(List.of(name.trim(), stepsSafe, now));
            // Optional fields join the SET clause only when non-blank. A blank value leaves the
            // stored value untouched rather than clearing it.
            if (datasetId != null && !datasetId.isBlank()) {
                sets.add("dataset_id=?");
                args.add(datasetId.trim());
            }
            if (priority != null && !priority.isBlank()) {
                sets.add("priority=?");
                // normalizePriority decides the stored form of the priority text.
                args.add(CaseAssets.normalizePriority(priority));
            }
            if (tags != null && !tags.isBlank()) {
                sets.add("tags=?");
                // normalizeTags decides the stored form of the tags text.
                args.add(CaseAssets.normalizeTags(tags));
            }
            // 与界面编辑同一规则：步骤变更且原为 approved → 转 needs_review，落流转记录
            String oldReview = currentCaseReviewStatus(caseId, stepsSafe);
            // The log entry is written only when this yields a new status, and it records the
            // pre-update status as from_status.
            String review = CaseAssets.afterStepsChange(oldReview);
            // review_status is changed only when afterStepsChange yields a new status.
            if (review != null) {
                sets.add("review_status=?");
                args.add(review);
            }
            // caseId is bound last, matching the trailing WHERE id=? in the statement.
            args.add(caseId);
            // The SET clause is built only from the fixed column fragments above, never from
            // caller text, so all values stay bound parameters.
            db.update("UPDATE test_case SET " + String.join(",", sets) + " WHERE id=?", args.toArray());
            // The review log row is written after the case update, with an empty operator and a
            // fixed comment that names the MCP update.
            if (review != null) {
                db.update("INSERT INTO case_review_log(case_id,from_status,to_status,operator,comment,created_at) "
                        + "VALUES(?,?,?,?,?,?)", caseId, oldReview, review, "", "MCP 更新步骤自动转入重新评审", now);
            }
            id = caseId;
        } else {
            // Unlike the update branch, creation checks that the project exists before the write
            // guard runs.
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
            // Messages from step validation and from CaseAssets normalization alike come back
            // unchanged in the error field.
            return Json.toJson(Map.of("error", e.getMessage()));
        }
    }

    /**
     * Returns null when the stored steps match stepsSafe, so the review state is left alone.
     * Returns "" when the row is gone. Otherwise it returns the current review_status. If the
     * stored steps fail to parse, the exception is swallowed and the steps count as changed.
     */
    private String currentCaseReviewStatus(String caseId, String stepsSafe) {
        // This read does not filter on deleted, because the caller has already loaded the live
        // case.
        Map<String, Object> old = db.queryOne("SELECT steps,review_status FROM test_case WHERE id=?", caseId);
        // "" is what afterStepsChange then receives as the old status.
        if (old == null) return "";
        try {
            // 规范化为紧凑 JSON 串再比（避免格式化差异误判步骤变更）
            String oldNorm = Json.M.writeValueAsString(Json.M.readTree(
                    Json.str(old, "steps").isBlank() ? "[]" : Json.str(old, "steps")));
            if (oldNorm.equals(stepsSafe)) return null; // 步骤未变化，不动评审态
        } catch (Exception ignored) {
        }
        // Stored steps that fail to parse also end up here, so the steps count as changed.
        return Json.str(old, "review_status");
    }

    @Tool(name = "review_test_case", description = "流转测试用例评审态（波1 资产模型，与界面评审同一状态机）：action=approve 通过 / reject 驳回 / reset 重置为未评审；每次流转写 case_review_log 留痕。评审态是质量门（unreviewed/approved/rejected/needs_review），与执行结果态（last_exec_result）相互独立互不覆盖")
    public String reviewTestCase(
            @ToolParam(description = "测试用例 ID（从 list_test_cases 获取）") String caseId,
            @ToolParam(description = "评审动作：approve | reject | reset") String action,
            @ToolParam(description = "评审意见（可选）", required = false) String comment) {
        // Soft-deleted cases are treated as missing.
        Map<String, Object> row = db.queryOne(
                "SELECT id,project_id,review_status FROM test_case WHERE id=? AND deleted=0", caseId);
        if (row == null) return Json.toJson(Map.of("error", "测试用例不存在: " + caseId));
        // The permission check runs before the action is validated, so a caller without write
        // access never learns which actions are valid.
        String g = guardWrite(Json.str(row, "project_id"));
        if (g != null) return g;
        // reviewTarget maps the action to its target status and returns null for any action it
        // does not recognize.
        String to = CaseAssets.reviewTarget(action);
        if (to == null) return Json.toJson(Map.of("error", "action 必须是 approve/reject/reset，收到: " + action));
        // from is captured before the update so the log can record the transition. Repeating the
        // same action, such as approving an approved case, still writes a log row.
        String from = Json.str(row, "review_status");
        // Only review_status and updated_at change. last_exec_result is left alone.
        db.update("UPDATE test_case SET review_status=?, updated_at=? WHERE id=?", to, Db.now(), caseId);
        // This calls Db.now() a second time, so the log timestamp can differ slightly from
        // updated_at.
        db.update("INSERT INTO case_review_log(case_id,from_status,to_status,operator,comment,created_at) "
                        + "VALUES(?,?,?,?,?,?)", caseId, from, to, "",
                comment == null ? "" : comment.trim(), Db.now());
        // The reply echoes the status before and after the change.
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
        // The whole suite row is passed to the service, which reads what it needs from it.
        Map<String, Object> suite = db.queryOne("SELECT * FROM suite WHERE id=?", suiteId);
        if (suite == null) return Json.toJson(Map.of("error", "测试套件不存在: " + suiteId));
        // Running a suite only needs read access to its project.
        String g = guardRead(Json.str(suite, "project_id"));
        if (g != null) return g;
        try {
            // A null bail means continue after failures.
            Map<String, Object> report = suiteService.run(suite, envId, Boolean.TRUE.equals(bail));
            // Each section is reduced to index, caseName, success and reportId, plus error when
            // present.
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
            // The suite's own report id is returned, separate from the per-case reportIds in the
            // sections.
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
        // The service check comes first, so without the plan service no other input is validated.
        if (planService == null) return Json.toJson(Map.of("error", "计划服务未装配（当前运行形态不支持 create_plan）"));
        if (name == null || name.isBlank()) return Json.toJson(Map.of("error", "name 不能为空"));
        // Only keys the caller actually supplied are placed in body, under the snake_case names
        // passed to the plan service.
        Map<String, Object> body = new LinkedHashMap<>();
        // name is passed untrimmed. Only its blankness was checked.
        body.put("name", name);
        // items is passed as raw JSON text. Parsing and checking the entries is left to the plan
        // service.
        if (items != null && !items.isBlank()) body.put("items", items);
        // Unlike items, a blank envId is still forwarded, as "" after trimming.
        if (envId != null) body.put("env_id", envId.trim());
        // passThreshold passes through unchanged. No range check is done here.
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
                // The plan the service returns after the update is serialized as the reply.
                return Json.toJson(planService.update(planId, body));
            }
            // Creation requires an existing project, checked before the write guard.
            if (projectId == null || projectId.isBlank()
                    || db.queryOne("SELECT id FROM project WHERE id=?", projectId) == null) {
                return Json.toJson(Map.of("error", "新建计划必须提供存在的 projectId（从 list_projects 获取）"));
            }
            String g = guardWrite(projectId);
            if (g != null) return g;
            // The project id is trimmed for the create call.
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
        // Soft-deleted plans are treated as missing.
        if (plan == null) return Json.toJson(Map.of("error", "测试计划不存在: " + planId));
        // Running a plan, like running a suite, only needs read access to its project.
        String g = guardRead(Json.str(plan, "project_id"));
        if (g != null) return g;
        try {
            // "mcp" is passed as the third argument to planService.run on every call from this
            // tool.
            Map<String, Object> report = planService.run(plan, envId, "mcp");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("reportId", report.get("id"));
            out.put("summary", report.get("summaryMap"));
            // items is passed through exactly as the service built it.
            out.put("items", report.get("items"));
            return Json.toJson(out);
        } catch (ResponseStatusException e) {
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        }
    }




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
        // The one catch below covers all three plan-service calls in this block.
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
            // When neither id is given, the call is rejected without touching the service.
            if (planId == null || planId.isBlank()) {
                return Json.toJson(Map.of("error", "reportId \u4e0e planId \u81f3\u5c11\u63d0\u4f9b\u4e00\u4e2a"));
            }
            // Listing by plan checks read access against the plan's own project. An unknown plan
            // id passes the guard.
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
        // projectId is required here, so there is no cross-project dataset listing.
        if (projectId == null || projectId.isBlank()) {
            return Json.toJson(Map.of("error", "projectId \u4e0d\u80fd\u4e3a\u7a7a"));
        }
        String g = guardRead(projectId);
        if (g != null) return g;
        // Newest first by updated_at. The query uses the trimmed id.
        List<Map<String, Object>> rows = db.query(
                "SELECT id,project_id,name,content,updated_at FROM dataset WHERE project_id=? ORDER BY updated_at DESC",
                projectId.trim());
        // Only id, name, row count and updatedAt are returned. The content itself is not.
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
        // Both create_flow and create_test_case rely on this rejection of empty input.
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
            // The parser's own message is appended, so the caller sees why the text is not a JSON
            // array.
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
        // The first problem reported by the block validator is thrown as the error message.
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
            // Messages use the 1-based step number i + 1.
            String uiProblem = UiSteps.validateStep(s, i + 1);
            if (uiProblem != null) throw new IllegalArgumentException(uiProblem);
            String mutual = MpSteps.validateStep(s, i + 1); // web/小程序互斥
            if (mutual != null) throw new IllegalArgumentException(mutual);
            // extract on a UI step must still be a list of maps and pass extractRulesSafe, where
            // reserved UI sources are allowed.
            Object uiExtract = s.get("extract");
            if (uiExtract != null) {
                extractRulesSafe(listOfMaps(uiExtract), i + 1);
            }
            return;
        }
        // A mini-program step is checked by MpSteps and then returns, so it never needs an apiId
        // either.
        if (MpSteps.isMpStep(s)) {
            String mpProblem = MpSteps.validateStep(s, i + 1);
            if (mpProblem != null) throw new IllegalArgumentException(mpProblem);
            Object mpExtract = s.get("extract");
            if (mpExtract != null) {
                extractRulesSafe(listOfMaps(mpExtract), i + 1);
            }
            return;
        }
        // Reached only for plain API steps, which must name an API.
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
        // For API steps, extract rules follow the same checks as for UI and mini-program steps.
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
        // Every rule needs a var. Which path check applies depends on the rule's from value.
        for (Map<String, Object> r : rules) {
            String var = Json.str(r, "var");
            String path = Json.str(r, "path");
            String from = Json.str(r, "from");
            if (var.isBlank()) {
                throw new IllegalArgumentException("\u7b2c " + stepNo + " \u6b65 extract \u9879\u7f3a\u5c11 var\uff08\u53d8\u91cf\u540d\uff09");
            }
            // For a reserved UI or mini-program source, path is an optional regular expression
            // instead of a JSONPath, and a blank path is allowed.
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
            // All other rules, including those with no from, need a path starting with $, so a
            // blank path fails here.
            if (!path.startsWith("$")) {
                throw new IllegalArgumentException(
                        "\u7b2c " + stepNo + " \u6b65 extract \u9879 path \u5fc5\u987b\u4ee5 $ \u5f00\u5934\uff08JSONPath\uff0c\u5982 $.data.token\uff1bUI \u6b65\u7528 from=ui_url/ui_title/ui_actual\uff0c\u5c0f\u7a0b\u5e8f\u6b65\u7528 from=mp_path/mp_query/mp_actual\uff09\uff0c\u6536\u5230: " + path);
            }
        }
        // The same list is returned unchanged, so callers can validate and store in one
        // expression.
        return rules;
    }

    /**
     * Only extract values pass through here, which is why both error messages talk about extract.
     */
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
        // projectId is required, so there is no cross-project environment listing.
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
        // Each environment is reduced to id, name and the keys of its variables object.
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
            // The project must exist before the write guard runs, so an unknown project gets this
            // error rather than a guard message.
            return Json.toJson(Map.of("error",
                    "\u5fc5\u987b\u63d0\u4f9b\u5b58\u5728\u7684 projectId\uff08\u4ece list_projects \u83b7\u53d6\uff09"));
        }
        String gw = guardWrite(projectId);
        if (gw != null) return gw;
        String varsJson;
        // readTree accepts any JSON value. The Json.map call that follows is what requires an
        // object.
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
        // A given envId is trimmed. A blank one counts as absent and switches to lookup by name.
        String id = (envId == null || envId.isBlank()) ? null : envId.trim();
        // A given envId must belong to this project and not be soft-deleted. When it is given,
        // name is never used for lookup.
        if (id != null && db.queryOne("SELECT id FROM environment WHERE id=? AND project_id=? AND deleted=0",
                id, projectId.trim()) == null) {
            return Json.toJson(Map.of("error", "\u73af\u5883\u4e0d\u5b58\u5728: " + id));
        }
        // With no envId, the environment is found by name within the project, or created when none
        // matches.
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
                // A new environment reports created true together with the keys of its variables.
                id = newId();
                db.update("INSERT INTO environment(id,project_id,name,variables,created_at,updated_at) VALUES(?,?,?,?,?,?)",
                        id, projectId.trim(), nameSafe, varsJson, now, now);
                return Json.toJson(Map.of("id", id, "name", nameSafe, "created", true,
                        "varKeys", new ArrayList<>(Json.map(varsJson).keySet())));
            }
            // An environment with the same name is reused and falls through to the shared update
            // below.
            id = Json.str(existing, "id");
        }
        // 走到这里 id 已确定：要么用户给的 envId（已校验存在），要么按 name 查到的同名环境
        Map<String, Object> row = db.queryOne(
                "SELECT * FROM environment WHERE id=? AND deleted=0", id);
        // A blank name on update keeps the stored name. The variables are always replaced as a
        // whole.
        String nameFinal = (name == null || name.isBlank()) ? Json.str(row, "name") : name.trim();
        // The whole variables object is replaced, and the name changes only when a non-blank name
        // was given.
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
        // Soft-deleted environments count as missing here, even though this tool removes rows
        // outright.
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
        // guardWrite on "" passes, so a blank id reaches the lookup and gets the not-found error.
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
        // Screenshot directories are removed only after the cascade, using the list collected
        // before the rows went away.
        if (uiShots != null) {
            for (String dir : shotDirs) uiShots.deleteRunShots(dir);
        }
        if (uiBaselines != null) {
            // Baseline files are keyed by project id, so they can still be removed after the rows
            // are gone.
            uiBaselines.deleteProjectDir(id);
        }
        // The reply echoes the trimmed id that was deleted.
        return Json.toJson(Map.of("deleted", id));
    }

    @Tool(name = "delete_api",
          description = "\u5220\u9664\u63a5\u53e3\u5b9a\u4e49\u53ca\u5176\u6267\u884c\u65e5\u5fd7\uff08\u8bd5\u9519\u5efa\u7684\u63a2\u6d4b\u63a5\u53e3\u3001\u542b\u660e\u6587\u51ed\u636e\u7684\u4e34\u65f6\u63a5\u53e3\u7528\u5b8c\u5373\u6e05\uff09\u3002\u4e0d\u53ef\u6062\u590d\uff0c\u4ec5\u5728\u660e\u786e\u8981\u6c42\u65f6\u8c03\u7528")
    public String deleteApi(
            @ToolParam(description = "\u63a5\u53e3 ID\uff08\u4ece list_apis \u83b7\u53d6\uff09") String apiId) {
        // Existence is checked against non-deleted rows, so deleting an already soft-deleted API
        // reports that it does not exist.
        String gw = guardEntity("api_def", apiId, true);
        // Write access follows the API's own project.
        if (gw != null) return gw;
        if (db.queryOne("SELECT id FROM api_def WHERE id=? AND deleted=0", apiId) == null) {
            return Json.toJson(Map.of("error", "\u63a5\u53e3\u4e0d\u5b58\u5728: " + apiId));
        }
        // 软删除进回收站，可在界面恢复；执行日志不在此删除
        db.update("UPDATE api_def SET deleted=1, updated_at=? WHERE id=?", Db.now(), apiId);
        return Json.toJson(Map.of("deleted", apiId, "note", "\u5df2\u8fdb\u56de\u6536\u7ad9\uff0c\u53ef\u5728\u754c\u9762\u6062\u590d"));
    }





  @Tool(name = "delete_flow", description = "删除业务流程及其执行记录（flow_run）。不可恢复，仅在明确要求时调用")
  public String deleteFlow(@ToolParam(description = "流程 ID（从 list_flows 获取）") String flowId) {
    // Write access is checked against the flow's own project before the existence lookup.
    String gw = guardEntity("flow_def", flowId, true);
    if (gw != null) return gw;
    // Flows are hard-deleted, so this lookup has no deleted filter.
    if (db.queryOne("SELECT id FROM flow_def WHERE id=?", flowId) == null)
      return Json.toJson(Map.of("error", "流程不存在: " + flowId));
    // Collect run ids before the flow_run rows are deleted, so their shots can be removed afterwards.
    List<String> runIds =
        uiShots == null
            ? List.of()
            : db.query("SELECT id FROM flow_run WHERE flow_id=?", flowId).stream()
                .map(r -> String.valueOf(r.get("id")))
                .toList();
    // The flow definition is removed first, then all its run records, and then the screenshots of
    // the collected runs.
    db.update("DELETE FROM flow_def WHERE id=?", flowId);
    db.update("DELETE FROM flow_run WHERE flow_id=?", flowId);
    if (uiShots != null) {
      for (String runId : runIds) {
        uiShots.deleteRunShots(runId);
      }
    }
    return Json.toJson(Map.of("deleted", flowId));
  }

  @Tool(name = "delete_test_case", description = "删除测试用例（已落库的测试报告保留，可在界面报告页删除）。不可恢复，仅在明确要求时调用")
  public String deleteTestCase(@ToolParam(description = "用例 ID（从 list_test_cases 获取）") String caseId) {
    String gw = guardEntity("test_case", caseId, true);
    if (gw != null) return gw;
    // Only live cases are found, so a soft-deleted case reports not-found.
    if (db.queryOne("SELECT id FROM test_case WHERE id=? AND deleted=0", caseId) == null)
      return Json.toJson(Map.of("error", "测试用例不存在: " + caseId));
    // The case row is removed outright. Its stored test reports are not touched.
    db.update("DELETE FROM test_case WHERE id=?", caseId);
    return Json.toJson(Map.of("deleted", caseId));
  }

  @Tool(name = "save_note", description = "向 Pylon 本地库保存一条项目记忆（跨会话共享的长期备忘）：测试账号密码、环境/测试数据说明、项目规则与约定、上次任务结论等必要信息。kind：account=账号凭据，rule=规则约定，note=一般备忘。同项目内按 title 查重：已存在同名记忆则更新其内容（也可显式传 noteId 更新），避免重复记录越记越多。记录后任何接入本 MCP 的 AI（含新会话）都能用 list_notes / get_note 回忆，无需用户重复提供")
  public String saveNote(
      @ToolParam(description = "项目 ID（从 list_projects 获取）") String projectId,
      @ToolParam(description = "记忆标题，简短唯一，如「测试账号-admin」「登录流程规则」") String title,
      @ToolParam(description = "记忆内容（账号建议写 用户名/密码/用途；规则写要点全文）") String content,
      @ToolParam(description = "类别：account / rule / note，默认 note", required = false) String kind,
      @ToolParam(description = "更新目标记忆 ID（省略则按 title 查重更新或新建）", required = false) String noteId) {
    // A null projectId becomes "", which matches no project and gets the not-found error.
    String pid = projectId == null ? "" : projectId.trim();
    if (db.queryOne("SELECT id FROM project WHERE id=?", pid) == null)
      return Json.toJson(Map.of("error", "项目不存在: " + pid + "（从 list_projects 获取）"));
    String gw = guardWrite(pid);
    if (gw != null) return gw;
    String titleSafe = title == null ? "" : title.trim();
    if (titleSafe.isEmpty()) return Json.toJson(Map.of("error", "title 不能为空"));
    // kindRaw is kept apart from kindSafe, so the update path can tell whether a kind was given.
    String kindRaw = kind == null ? "" : kind.trim().toLowerCase();
    // kind is lower-cased before matching, so "ACCOUNT" becomes account, while an unknown value
    // such as "secret" becomes note.
    String kindSafe = (List.of("account", "rule", "note").contains(kindRaw)) ? kindRaw : "note";
    String now = Db.now();
    // Resolve target note: explicit id > same-title in project (upsert) > create new.
    String id = (noteId != null && !noteId.isBlank()) ? noteId.trim() : null;
    // An explicit noteId must be live and belong to the same project, or the call is refused.
    if (id != null) {
      if (db.queryOne("SELECT id FROM project_note WHERE id=? AND project_id=? AND deleted=0", id, pid) == null)
        return Json.toJson(Map.of("error", "记忆不存在: " + id + "（从 list_notes 获取）"));
      String ge = guardEntity("project_note", id, true);
      if (ge != null) return ge;
    }
    boolean created = false;
    // Without a noteId, an exact title match in the project makes this an update. Otherwise a new
    // note is created.
    if (id == null) {
      Map<String, Object> existing =
          db.queryOne(
              "SELECT id FROM project_note WHERE project_id=? AND deleted=0 AND title=?", pid, titleSafe);
      if (existing != null) id = Json.str(existing, "id");
      else { id = newId(); created = true; }
    }
    // New notes record mcp as their source and share one timestamp for created_at and updated_at.
    if (created) {
      db.update(
          "INSERT INTO project_note(id,project_id,kind,title,content,source,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
          id, pid, kindSafe, titleSafe, content == null ? "" : content, "mcp", now, now);
    } else {
      // Keep original kind when the caller didn't say otherwise; source records the latest writer.
      if (kindRaw.isEmpty())
        kindSafe = Json.str(db.queryOne("SELECT kind FROM project_note WHERE id=? AND deleted=0", id), "kind");
      // The title is overwritten too, so saving with an explicit noteId can rename the note.
      db.update(
          "UPDATE project_note SET kind=?, title=?, content=?, source='mcp', updated_at=? WHERE id=?",
          kindSafe, titleSafe, content == null ? "" : content, now, id);
    }
    // created tells the caller whether a new note was made or an existing one was updated.
    return Json.toJson(Map.of("id", id, "kind", kindSafe, "title", titleSafe, "created", created));
  }

  @Tool(name = "list_notes", description = "回忆项目记忆：列出已保存的账号/规则/备忘（含内容，记忆通常很短）。开始任务前先用本工具查一遍项目既有记忆（账号密码、规则约定不必再问用户）；kind 按类别过滤，query 按标题/内容关键词搜索")
  public String listNotes(
      @ToolParam(description = "项目 ID（从 list_projects 获取）") String projectId,
      @ToolParam(description = "类别过滤：account / rule / note；省略返回全部", required = false) String kind,
      @ToolParam(description = "关键词，匹配标题与内容", required = false) String query) {
    // A null projectId becomes "", which matches no project.
    String pid = projectId == null ? "" : projectId.trim();
    if (db.queryOne("SELECT id FROM project WHERE id=?", pid) == null)
      return Json.toJson(Map.of("error", "项目不存在: " + pid + "（从 list_projects 获取）"));
    String g = guardRead(pid);
    if (g != null) return g;
    // visibility and owner_id are selected so the private-note filter can use them, and they are
    // returned with each note.
    StringBuilder sql =
        new StringBuilder(
            "SELECT id,kind,title,content,source,updated_at,visibility,owner_id FROM project_note WHERE project_id=? AND deleted=0");
    List<Object> args = new ArrayList<>();
    args.add(pid);
    // Unlike save_note, where an unknown kind becomes note, here an unknown kind adds no filter,
    // so all kinds are listed.
    String kindSafe = kind == null ? "" : kind.trim().toLowerCase();
    if (List.of("account", "rule", "note").contains(kindSafe)) {
      sql.append(" AND kind=?");
      args.add(kindSafe);
    }
    if (query != null && !query.isBlank()) {
      // Backslash, percent and underscore are escaped so they match literally. For example,
      // 50%_off becomes %50\%\_off%.
      String like = "%" + query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
      // ESCAPE names backslash as the escape character that the replacements above rely on.
      sql.append(" AND (title LIKE ? ESCAPE '\\' OR content LIKE ? ESCAPE '\\')");
      args.add(like);
      args.add(like);
    }
    // 他人私有记忆不列出（与 get_note 一致）
    Principal me = AuthContext.current();
    // Admins, calls with no principal and setups without access control see every note. Other
    // users do not see private notes owned by someone else.
    if (access != null && me != null && !me.isAdmin()) {
      sql.append(" AND (visibility IS NULL OR visibility<>'private' OR owner_id=?)");
      args.add(me.id());
    }
    // At most 100 notes, newest update first.
    sql.append(" ORDER BY updated_at DESC LIMIT 100");
    return Json.toJson(Map.of("notes", db.query(sql.toString(), args.toArray())));
  }

  @Tool(name = "get_note", description = "按记忆 ID 读取一条项目记忆的完整内容（含创建时间等元信息）；list_notes 已返回全部内容，本工具用于精确重读单条或从引用 ID 反查")
  public String getNote(@ToolParam(description = "记忆 ID（从 list_notes 获取）") String noteId) {
    // The whole row is read, so all metadata columns are returned.
    Map<String, Object> row = db.queryOne("SELECT * FROM project_note WHERE id=? AND deleted=0", noteId);
    if (row == null)
      return Json.toJson(Map.of("error", "记忆不存在: " + noteId + "（从 list_notes 获取）"));
    // The project guard runs after the lookup, because the project comes from the note row.
    String g = guardRead(Json.str(row, "project_id"));
    if (g != null) return g;
    // 他人私有记忆按「不存在」处理，不暴露备忘内容。
    Principal me = AuthContext.current();
    if (access != null && me != null && !me.isAdmin()
        && "private".equals(Json.str(row, "visibility"))
        && !me.id().equals(Json.str(row, "owner_id")))
      return Json.toJson(Map.of("error", "记忆不存在: " + noteId));
    // The full row, including visibility and owner_id, is the reply.
    return Json.toJson(row);
  }

  @Tool(name = "delete_note", description = "删除一条项目记忆（如账号已失效、约定已废弃）。信息已过时比没有更误导 AI，确认无用即删；内容变化优先用 save_note 同名更新而不是删了重建")
  public String deleteNote(@ToolParam(description = "记忆 ID（从 list_notes 获取）") String noteId) {
    // Write access follows the note's own project.
    String gw = guardEntity("project_note", noteId, true);
    if (gw != null) return gw;
    if (db.queryOne("SELECT id FROM project_note WHERE id=? AND deleted=0", noteId) == null)
      return Json.toJson(Map.of("error", "记忆不存在: " + noteId));
    // The note row is removed outright, not flagged as deleted.
    db.update("DELETE FROM project_note WHERE id=?", noteId);
    return Json.toJson(Map.of("deleted", noteId));
  }

  @Tool(
      name = "submit_improvement",
      description =
          "向 Pylon 提交改进建议。完成接口执行/流程执行/用例执行等任务后，若发现被测项目的接口资产问题"
              + "（如缺断言、缺 Schema 校验、参数说明不全，target=api 并附 projectId），或发现 Pylon 工具本身的缺口/体验问题（target=tool），"
              + "用本工具逐条提交建议，每个问题一条。提交前建议先用 list_improvements 查看未处理建议，避免重复")
  public String submitImprovement(
      @ToolParam(description = "建议对象：api=被测项目的接口资产，tool=Pylon 工具本身") String target,
      @ToolParam(description = "一句话标题（建议 30 字以内）") String title,
      @ToolParam(description = "详细说明（Markdown 文本，建议 4000 字符以内）", required = false) String detail,
      @ToolParam(description = "项目 ID（target=api 时必填）", required = false) String projectId,
      @ToolParam(description = "建议分类，如 asset_quality / missing_feature / ux / bug", required = false) String category,
      @ToolParam(description = "优先级：low / medium / high，默认 medium", required = false) String priority,
      @ToolParam(description = "关联对象 ID 数组 JSON，如 [\"apiId或flowId或工具名\"]", required = false) String refs,
      @ToolParam(description = "来源标识（你的客户端名，如 cursor / claude-desktop）", required = false) String source) {
    // target is trimmed and lower-cased, so "API" is accepted as api.
    String t = target == null ? "" : target.trim().toLowerCase();
    if (!t.equals("api") && !t.equals("tool"))
      return Json.toJson(Map.of("error", "target 必须是 api 或 tool，收到: " + target));
    // Only title is required for both targets. detail, category, refs and source are optional.
    if (title == null || title.isBlank()) return Json.toJson(Map.of("error", "title 不能为空"));
    String projectIdSafe = projectId == null ? "" : projectId.trim();
    // An api suggestion must name an existing project. A tool suggestion always has its project id
    // cleared.
    if (t.equals("api")) {
      if (projectIdSafe.isEmpty())
        return Json.toJson(Map.of("error", "target=api 时必须提供 projectId（从 list_projects 获取）"));
      if (db.queryOne("SELECT id FROM project WHERE id=?", projectIdSafe) == null)
        return Json.toJson(Map.of("error", "项目不存在: " + projectIdSafe));
    } else projectIdSafe = "";
    // priority is trimmed and lower-cased. For example, "HIGH" becomes high, while "urgent" falls
    // back to medium.
    String prioritySafe = priority == null ? "medium" : priority.trim().toLowerCase();
    if (!List.of("low", "medium", "high").contains(prioritySafe)) prioritySafe = "medium";
    String detailSafe = detail == null ? "" : detail;
    // For example, a 5000-character detail is stored as its first 4000 characters plus a
    // truncation marker.
    if (detailSafe.length() > 4000) detailSafe = detailSafe.substring(0, 4000) + "...(已截断)";
    String refsSafe;
    try {
      // jsonSafe re-serializes refs compactly. A blank or null refs is stored as [].
      refsSafe = (refs == null || refs.isBlank()) ? "[]" : jsonSafe(refs, "refs");
    } catch (Exception e) {
      return Json.toJson(Map.of("error", "字段 refs 不是合法的 JSON 数组: " + e.getMessage()));
    }
    // The id uses the same eight-hex-character form as newId.
    String id = UUID.randomUUID().toString().substring(0, 8);
    String now = Db.now();
    // The stored title is capped at 200 characters, category is trimmed, source defaults to mcp,
    // and status always starts as new.
    db.update(
        "INSERT INTO improvement(id,project_id,target,category,title,detail,refs,priority,source,status,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
        id,
        projectIdSafe,
        t,
        category == null ? "" : category.trim(),
        title.trim().length() > 200 ? title.trim().substring(0, 200) : title.trim(),
        detailSafe,
        refsSafe,
        prioritySafe,
        (source != null && !source.isBlank()) ? source.trim() : "mcp",
        "new",
        now,
        now);
    // The reply echoes the full trimmed title, not the capped stored one.
    return Json.toJson(Map.of("id", id, "target", t, "title", title.trim(), "status", "new"));
  }

  @Tool(name = "list_improvements", description = "查询 Pylon 中已记录的改进建议（提交前用它查重）。默认只返回未处理（status=new）的建议")
  public String listImprovements(
      @ToolParam(description = "按状态过滤：new / accepted / resolved / rejected；省略时只查 new", required = false) String status,
      @ToolParam(description = "按对象过滤：api / tool", required = false) String target,
      @ToolParam(description = "按项目 ID 过滤", required = false) String projectId) {
    // Filtering by project requires read access to that project.
    if (projectId != null && !projectId.isBlank() && guardRead(projectId) != null) return guardRead(projectId);
    // WHERE 1=1 lets every optional filter below be appended with AND.
    StringBuilder sql =
        new StringBuilder(
            "SELECT id,project_id,target,category,title,priority,source,status,created_at FROM improvement WHERE 1=1");
    List<Object> args = new ArrayList<>();
    // An omitted status means new. An unrecognized status such as closed adds no status filter, so
    // every status is listed.
    String statusSafe = (status == null || status.isBlank()) ? "new" : status.trim().toLowerCase();
    if (List.of("new", "accepted", "resolved", "rejected").contains(statusSafe)) {
      sql.append(" AND status=?");
      args.add(statusSafe);
    }
    // An unrecognized target is ignored instead of rejected.
    if (target != null && List.of("api", "tool").contains(target.trim().toLowerCase())) {
      sql.append(" AND target=?");
      args.add(target.trim().toLowerCase());
    }
    if (projectId != null && !projectId.isBlank()) {
      sql.append(" AND project_id=?");
      args.add(projectId.trim());
    }
    // At most 50 suggestions, newest first.
    sql.append(" ORDER BY created_at DESC LIMIT 50");
    List<Map<String, Object>> rows = db.query(sql.toString(), args.toArray());
    if (projectId == null || projectId.isBlank())
      rows = rows.stream().filter(readableRows()).toList();
    return Json.toJson(Map.of("improvements", rows));
  }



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
        // name is the only argument required on both create and update.
        if (name == null || name.isBlank()) {
            return Json.toJson(Map.of("error", "name 不能为空"));
        }
        // Both targets start from trimmed arguments, with null turned into "".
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
        int vuCount = pickInt(vus, scene, "vus", 10);
        // With neither an argument nor a stored value, the defaults are 10 VUs, 30 seconds, no
        // ramp-up and no pacing.
        int durationS = pickInt(durationSeconds, scene, "duration_s", 30);
        int ramp = pickInt(rampUpSeconds, scene, "ramp_up_s", 0);
        int pacing = pickInt(pacingMs, scene, "pacing_ms", 0);
        // modeSafe is used only to decide rps. What gets stored for mode is worked out again in
        // ext below.
        String modeSafe = mode != null ? mode.trim() : (scene != null ? Json.str(scene, "mode") : "");
        // Any mode other than "rps" (case-insensitive) counts as closed, including an empty or
        // unknown value.
        boolean rps = "rps".equalsIgnoreCase(modeSafe);
        // targetRps follows the same argument-then-stored-then-default order as the other numbers.
        int rpsTarget = pickInt(targetRps, scene, "target_rps", 0);
        // Only the active model's load figure is range-checked. In rps mode, vus is stored
        // unchecked. A new rps scene without targetRps falls back to 0 and is rejected here.
        if (rps) {
            if (rpsTarget < 1 || rpsTarget > 100_000) {
                return Json.toJson(Map.of("error", "开环模式目标 RPS 需在 1~100000 之间"));
            }
        } else if (vuCount < 1 || vuCount > perfEngine.maxVus()) {
            // The upper bound comes from perfEngine.maxVus, so the allowed range follows the
            // engine's setting.
            return Json.toJson(Map.of("error", "并发数需在 1~" + perfEngine.maxVus() + " 之间"));
        }
        // Duration is checked in both modes. For example, 3 or 14401 is rejected, while 5 and
        // 14400 pass.
        if (durationS < 5 || durationS > 14400) {
            return Json.toJson(Map.of("error", "压测时长需在 5~14400 秒之间"));
        }
        // The timestamp is taken once, so created_at and updated_at are equal on insert.
        String now = Db.now();
        // 更新按场景自身项目守卫，新建按目标项目守卫
        String gwScene = scene != null ? guardWrite(Json.str(scene, "project_id")) : guardWrite(projectId);
        // The write guard runs only after target, load and duration have been validated.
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
        // id is set in whichever branch runs and is then used for the read-back.
        String id;
        if (scene != null) {
            // An update keeps sceneId and never changes the scene's project_id.
            id = sceneId;
            // ext is positional: mode, target_rps, ramp_shape and hold_s come before flow_id, then
            // dataset_id, dataset_mode, success_rule, thresholds, auto_stop and monitor.
            // Reordering either list without the other stores values in the wrong columns.
            db.update("UPDATE perf_scene SET name=?, api_id=?, vus=?, duration_s=?, ramp_up_s=?, "
                            + "pacing_ms=?, mode=?, target_rps=?, ramp_shape=?, hold_s=?, flow_id=?, "
                            + "dataset_id=?, dataset_mode=?, success_rule=?, thresholds=?, auto_stop=?, "
                            + "monitor=?, updated_by=?, updated_at=? WHERE id=?",
                    name.trim(), apiIdSafe, vuCount, durationS, ramp, pacing, ext[0], ext[1], ext[2], ext[3],
                    flowIdSafe, ext[4], ext[5], ext[6], ext[7], ext[8], ext[9],
                    AuditSupport.currentUserId(), now, id);
        } else {
            // Project existence is checked only for new scenes, after the write guard has already
            // run on the raw projectId.
            if (projectId == null || projectId.isBlank()
                    || db.queryOne("SELECT id FROM project WHERE id=?", projectId) == null) {
                return Json.toJson(Map.of("error", "新建场景必须提供存在的 projectId（从 list_projects 获取）"));
            }
            // A new scene always gets a fresh id, even when a sceneId that matched nothing was
            // passed.
            id = newId();
            // The insert reuses the same ext values in the same order as the update, and records
            // the current user as both creator and updater.
            db.update("INSERT INTO perf_scene(id,project_id,name,api_id,vus,duration_s,ramp_up_s,pacing_ms,"
                            + "mode,target_rps,ramp_shape,hold_s,flow_id,dataset_id,dataset_mode,"
                            + "success_rule,thresholds,auto_stop,monitor,created_by,updated_by,created_at,updated_at) "
                            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id, projectId.trim(), name.trim(), apiIdSafe, vuCount, durationS, ramp, pacing,
                    ext[0], ext[1], ext[2], ext[3], flowIdSafe, ext[4], ext[5], ext[6], ext[7],
                    ext[8], ext[9], AuditSupport.currentUserId(), AuditSupport.currentUserId(), now, now);
        }
        // The row is re-read so the reply shows what was stored. It is copied into a LinkedHashMap
        // so the hint can be added.
        Map<String, Object> row = new LinkedHashMap<>(db.queryOne(
                "SELECT id,project_id,name,api_id,flow_id,vus,duration_s,mode,target_rps FROM perf_scene WHERE id=?", id));
        // hint is added to the reply only and is not stored.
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
        // The guard uses the scene's own project.
        if (g != null) return g;
        Map<String, Object> scene = db.queryOne("SELECT * FROM perf_scene WHERE id=?", sceneId);
        if (scene == null) {
            return Json.toJson(Map.of("error", "压测场景不存在: " + sceneId + "（先用 create_perf_scene 创建）"));
        }
        // pool stays empty when envIds is omitted.
        List<String> pool;
        // A malformed pool is returned as an error reply instead of an exception escaping the
        // tool.
        try {
            pool = parseEnvPool(envIds);
        } catch (IllegalArgumentException e) {
            return Json.toJson(Map.of("error", e.getMessage()));
        }
        // Every setting comes from the stored scene. Only the environment and credential pool come
        // from this call.
        PerfEngine.PerfSpec spec = new PerfEngine.PerfSpec();
        spec.projectId = Json.str(scene, "project_id");
        spec.sceneId = sceneId;
        spec.sceneName = Json.str(scene, "name");
        spec.apiId = Json.str(scene, "api_id");
        spec.flowId = Json.str(scene, "flow_id");
        // envId is passed untrimmed, with null turned into "".
        spec.envId = envId == null ? "" : envId;
        spec.envIds = pool;
        // The fallbacks match the defaults create_perf_scene uses, so a column without a value
        // behaves like a freshly created scene.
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
        // Any non-zero stored monitor value turns sampling on.
        spec.monitor = intCol(scene, "monitor", 0) != 0;
        try {
            // start returns the run id, and the reply is built at once, which is why status is
            // written as running.
            String runId = perfEngine.start(spec);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("runId", runId);
            out.put("status", "running");
            // The mode actually handed to the engine is echoed, after the blank-to-closed
            // fallback.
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


    // 容量探测服务可能缺席（为 null），此时探测类工具返回未就绪错误。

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
        // This lookup also provides the project whose success_rule is the default below.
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
        // Ad hoc runs set only project, API, environments, load, duration and rule. All other
        // PerfSpec fields are left as a new spec has them.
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
            // A blank rule is reported as "http-only"; otherwise the rule text is parsed so it
            // nests as JSON rather than as an escaped string.
            Object ruleView = rule.isEmpty() ? "http-only" : Json.M.readTree(rule);
            // Reached only after ruleView parsed, so a malformed rule never starts a run.
            String runId = perfEngine.start(spec);
            // Map.of rejects null values, so every value placed here must be non-null.
            return Json.toJson(Map.of(
                    "runId", runId, "status", "running",
                    "vus", spec.vus, "durationSeconds", spec.durationS,
                    "successRule", ruleView,
                    "hint", "用 get_perf_run(runId) 轮询进度，压测结束后返回完整指标"
            ));
        } catch (ResponseStatusException e) {
            // 可预期的拒绝（如超出并发名额）：返回明确错误
            return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
        } catch (JsonProcessingException e) {
            // readTree above is where a malformed successRule surfaces as JsonProcessingException,
            // and that happens before perfEngine.start is called.
            return Json.toJson(Map.of("error", "字段 successRule 不是合法的 JSON 数组: " + e.getMessage()));
        }
    }

    @Tool(name = "get_perf_run", description = "查询压测记录：运行中返回实时进度（已完成请求数、当前 QPS/P95/错误率、活跃并发 activeVus）；"
            + "已结束返回最终指标（avg/p50/p95/p99/min/max、QPS、错误率、主要错误（topErrors 每项 kind=local 为发压端本地网络错误、target 为目标错误，"
            + "summary.localErrors/targetErrors 给出分桶计数），配了阈值则含 verdict 与逐项比对，开环模式含 coordLost，"
            + "并附分段时延 segments(dns/connect/tls/ttfb/body 分位数)与失败留样 failureSamples）")
    public String getPerfRun(
            @ToolParam(description = "压测记录 ID（start_perf_test/start_perf_scene 返回的 runId）") String runId) {
        // Access follows the run's own project, checked before the live view is consulted.
        String g = guardEntity("perf_run", runId, false);
        if (g != null) return g;
        // A non-null view whose running flag is not TRUE is ignored, and the stored row is read
        // instead.
        Map<String, Object> live = perfEngine.liveView(runId);
        // Only an explicit Boolean.TRUE counts as running. A null view or a missing or false flag
        // falls through to the stored perf_run row.
        if (live != null && Boolean.TRUE.equals(live.get("running"))) {
            // 运行中：只摘取关键实时指标
            Map<String, Object> out = new LinkedHashMap<>();
            // Only the key live figures are copied, so the reply stays small while polling.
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
        // Finished or unknown runs are read from perf_run.
        Map<String, Object> row = db.queryOne("SELECT * FROM perf_run WHERE id=?", runId);
        if (row == null) return Json.toJson(Map.of("error", "压测记录不存在: " + runId));
        // 已结束：返回库中记录与摘要
        Map<String, Object> out = new LinkedHashMap<>();
        // A finished run returns its id, status, parsed summary and both timestamps.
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
        // Read access to the scene's project is enough to start a probe.
        String g = guardEntity("perf_scene", sceneId, false);
        if (g != null) return g;
        // Only ResponseStatusException is caught. Other exceptions from the service propagate.
        try {
            com.galbevio.core.perf.PerfProbeService.ProbeSpec spec =
                    new com.galbevio.core.perf.PerfProbeService.ProbeSpec();
            // A null sceneId becomes "", which matches no perf_scene row and leaves projectId
            // empty. Rejecting it is left to probeService.start.
            spec.sceneId = sceneId == null ? "" : sceneId.trim();
            // name is passed untrimmed, with null turned into "".
            spec.name = name == null ? "" : name;
            // mode is passed as given when non-blank. Checking its value is left to probeService.
            spec.mode = mode == null || mode.isBlank() ? "closed" : mode;
            // Defaults are a start load of 10, no maximum and a 30-second window.
            spec.start = start == null ? 10 : start;
            spec.max = max == null ? 0 : max;
            spec.windowS = windowSeconds == null ? 30 : windowSeconds;
            // A null or blank goal is sent as an empty JSON object, never as blank text.
            spec.goal = (goal == null || goal.isBlank()) ? "{}" : goal;
            spec.monitor = Boolean.TRUE.equals(monitor);
            // This runs after the spec defaults are filled, so the lookup uses the trimmed
            // sceneId.
            Map<String, Object> scene = db.queryOne("SELECT project_id FROM perf_scene WHERE id=?", spec.sceneId);
            // String.valueOf turns a missing project_id column into the text null.
            spec.projectId = scene == null ? "" : String.valueOf(scene.get("project_id"));
            // start returns the probe id immediately, and the stages then run in the background.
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
        // As with start_perf_probe, nothing is read while the service is absent.
        if (probeService == null) return Json.toJson(Map.of("error", "容量探测服务未就绪"));
        Map<String, Object> live = probeService.liveView(probeId);
        // Only a view whose running flag is exactly TRUE is answered from live data.
        if (live != null && Boolean.TRUE.equals(live.get("running"))) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("status", live.get("status"));
            // The branch condition already guarantees running is true, so a literal is written.
            out.put("running", true);
            // stageNo and maxStages let the caller see how far the probe has progressed.
            out.put("stageNo", live.get("stageNo"));
            out.put("maxStages", live.get("maxStages"));
            out.put("goal", live.get("goal"));
            out.put("stages", live.get("stages"));
            return Json.toJson(out);
        }
        // Finished probes are read through probeService.detail rather than from the database
        // directly, and its keys differ, e.g. verdictMap and goalMap.
        Map<String, Object> row = probeService.detail(probeId);
        // A null detail means no probe with that id exists.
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




	/** AI 诊断压测报告：聚合全维度数据发给本机配置的大模型，已有诊断默认返回缓存。 */
	@Tool(name = "diagnose_perf_run", description = "用 AI 诊断一次压测报告：把 summary + 时延分段 + 逐窗曲线 + 资源曲线 + 失败留样喂给本机配置的大模型（Ollama/OpenAI 兼容），产出瓶颈归因（连接池/服务端慢/GC/带宽/发压端饱和等）与可执行的调参建议。同步调用（数十秒级）；AI 服务商未配置/不可达返回明确错误（不阻塞、不臆造）。已有诊断默认返回缓存，force=1 重诊")
	public String diagnosePerfRun(
			@ToolParam(description = "压测记录 ID") String runId,
			@ToolParam(description = "强制重新诊断（1=覆盖已有诊断；省略=有缓存直接返回）", required = false) Integer force) {
		// Nothing else is validated when the service is missing.
		if (diagnosisService == null) {
			return Json.toJson(Map.of("error", "诊断服务未就绪"));
		}
		try {
			// Only force equal to 1 forces a new diagnosis. For example, 2 or null reuses a stored
			// one.
			return Json.toJson(diagnosisService.diagnose(runId, force != null && force == 1));
		} catch (ResponseStatusException e) {
			// 错误原因直接透出给调用方
			return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
		}
	}

	/** 最近压测记录摘要，可按项目过滤。 */
	@Tool(name = "list_perf_runs", description = "列出项目最近的压测记录（状态、场景名、汇总指标摘要、时间），可按项目过滤")
	public String listPerfRuns(
			@ToolParam(description = "项目 ID；省略时返回全部", required = false) String projectId,
			@ToolParam(description = "返回条数，默认 10，最大 50", required = false) Integer limit) {
		// A scoped call is checked once here, so the loop skips the per-row test for it.
		if (projectId != null && !projectId.isBlank()) { String g = guardRead(projectId); if (g != null) return g; }
		// For example, null or 0 gives 10, and 80 is capped at 50.
		int n = limit == null || limit <= 0 ? 10 : Math.min(limit, 50);
		String sql = "SELECT id,project_id,scene_name,status,summary,created_at,finished_at FROM perf_run";
		List<Map<String, Object>> rows = projectId != null && !projectId.isBlank()
				? db.query(sql + " WHERE project_id=? ORDER BY created_at DESC LIMIT ?", projectId.trim(), n)
				: db.query(sql + " ORDER BY created_at DESC LIMIT ?", n);
		List<Map<String, Object>> out = new ArrayList<>();
		// Built once per call, so its per-project cache covers the whole loop.
		Predicate<Map<String, Object>> readable = readableRows();
		for (Map<String, Object> r : rows) {
			if ((projectId == null || projectId.isBlank()) && !readable.test(r)) continue;
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", r.get("id"));
			item.put("project_id", r.get("project_id"));
			item.put("scene_name", r.get("scene_name"));
			item.put("status", r.get("status"));
			item.put("created_at", r.get("created_at"));
			item.put("finished_at", r.get("finished_at"));
			// summary 存的是 JSON 串，解析成结构化对象再嵌入，避免调用方拿到转义字符串
			item.put("summary", Json.map(Json.str(r, "summary")));
			out.add(item);
		}
		// Each item carries id, project, scene name, status, timestamps and the parsed summary.
		return Json.toJson(Map.of("runs", out));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> castMap(Object o) {
		// Null becomes an immutable empty map. Any other non-Map value fails this cast with
		// ClassCastException.
		return o == null ? Map.of() : (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> castList(Object o) {
		// Null becomes an immutable empty list. The cast checks only that the value is a List, not
		// what its elements are.
		return o == null ? List.of() : (List<Map<String, Object>>) o;
	}
}
