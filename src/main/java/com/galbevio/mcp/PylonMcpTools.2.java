package com.galbevio.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galbevio.api.ApiRevisions;
import com.galbevio.core.exec.CaseRunner;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class PylonMcpTools {

    private final Db db;
    private final CaseRunner caseRunner;

    private String excerpt(String body) {
        // Caps the body at 500 chars. A 1200-char body becomes its first 500 chars plus the
        // truncation marker.
        return body.length() <= 500 ? body : body.substring(0, 500) + "...(已截断)";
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

        Map<String, Object> report;
        try { report = caseRunner.run(testCase, envId); }
        catch (ResponseStatusException e) { return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason())); }

        List<Map<String, Object>> steps = new ArrayList<>();
        for (Map<String, Object> s : castList(report.get("steps"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", s.get("index"));
            item.put("name", s.get("name"));
            item.put("success", s.get("success"));
            item.put("status", castMap(s.get("response")).get("status"));
            item.put("error", s.get("error"));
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
        // A blank projectId skips the read guard and reads across all projects.
        if (projectId != null && !projectId.isBlank() && guardRead(projectId) != null) return guardRead(projectId);
        String sql = "SELECT id,case_id,case_name,summary,created_at FROM test_report";
        // With no project this returns the newest report overall, otherwise the newest in that
        // project.
        List<Map<String, Object>> rows = projectId == null || projectId.isBlank()
                ? db.query(sql + " ORDER BY created_at DESC LIMIT 1")
                : db.query(sql + " WHERE project_id=? ORDER BY created_at DESC LIMIT 1", projectId);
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
        String now = Db.now();
        // 更新目标先查出来：写权限守卫按实际写入的项目判，而非只看入参 projectId
        var existing = apiId != null && !apiId.isBlank()
                ? db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", apiId) : null;
        // On update the write check uses the stored row's project, not the projectId argument, so
        // it applies to the project actually being written. Only when creating is the supplied
        // projectId all there is to check.
        String gw = existing != null ? guardWrite(Json.str(existing, "project_id")) : guardWrite(projectId);
        if (gw != null) return gw;
        try {
            // Asserts are validated before either branch, so a bad row throws before anything is
            // written. Null stays null: on update that keeps the stored asserts, and on insert it
            // becomes [].
            String assertsEff = asserts == null ? null : normalizeAsserts(asserts);
            String id;
            if (existing != null) {
                // 更新：PATCH 语义——省略字段沿用原值（行数组传 [] 显式清空，别传 null）
                String nameEff = isBlank(name) ? Json.str(existing, "name") : name.trim();
                String methodEff = isBlank(method) ? Json.str(existing, "method") : method.trim().toUpperCase();
                String urlEff = isBlank(url) ? Json.str(existing, "url") : url.trim();
                String bodyTypeEff = isBlank(bodyType) ? Json.str(existing, "body_type") : bodyType.trim();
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
                id = apiId;
            } else {
                // 新建：projectId 必填且项目必须存在，提前给明确错误
                if (projectId == null || projectId.isBlank())
                    return Json.toJson(Map.of("error", "新建接口必须提供 projectId（先用 list_projects 或 create_project 获取）"));
                if (db.queryOne("SELECT id FROM project WHERE id=?", projectId) == null)
                    return Json.toJson(Map.of("error", "项目不存在: " + projectId + "，请先用 list_projects 选择或 create_project 创建"));
                if (isBlank(name) || isBlank(method) || isBlank(url))
                    return Json.toJson(Map.of("error", "新建接口的 name/method/url 必填（更新场景请传 apiId，省略字段自动沿用原值）"));
                // The id is the first 8 chars of a random UUID string, all hex, for example
                // 3f2a9c1b.
                id = UUID.randomUUID().toString().substring(0, 8);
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

    private static boolean isBlank(String s) { return s == null || s.isBlank(); }

    private static final java.util.Set<String> ASSERT_TARGETS = java.util.Set.of("status", "json", "header", "cost");
    private static final java.util.Set<String> ASSERT_OPS = java.util.Set.of("eq", "ne", "contains", "not_contains",
            "starts_with", "ends_with", "regex", "not_null", "lt", "lte", "gt", "gte");

    /** 接口断言规范化：校验每行的 target/op/value，非法行直接抛错；
     *  合法行重整为 target/value/op/expect 四字段（op 缺省为 eq）。空白 → [] */
    @SuppressWarnings("unchecked")
    private String normalizeAsserts(String s) {
        // A blank string clears the asserts by storing an empty array.
        if (s.isBlank()) return "[]";
        List<Map<String, Object>> rules;
        try { rules = Json.list(s); }
        catch (Exception e) { throw new IllegalArgumentException("字段 asserts 不是合法的行数组 JSON: " + e.getMessage()); }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            Map<String, Object> r = rules.get(i);
            String target = Json.str(r, "target").trim();
            String op = Json.str(r, "op").trim();
            // A missing op defaults to eq before validation, so rows without op pass.
            if (op.isEmpty()) op = "eq";
            if (!ASSERT_TARGETS.contains(target))
                throw new IllegalArgumentException("asserts[" + i + "].target 需为 status/json/header/cost，实得: " + target);
            if (!ASSERT_OPS.contains(op))
                throw new IllegalArgumentException("asserts[" + i + "].op 非法: " + op
                        + "（合法集同断言引擎 eq/ne/contains/…/not_null/lt/lte/gt/gte）");
            String value = Json.str(r, "value").trim();
            // Only json needs a $-prefixed JSONPath and only header needs a non-empty name. The
            // value for status and cost rows is not checked.
            if ("json".equals(target) && !value.startsWith("$"))
                throw new IllegalArgumentException("asserts[" + i + "].value 需为 JSONPath（以 $ 开头，如 $.data.code）: " + value);
            if ("header".equals(target) && value.isEmpty())
                throw new IllegalArgumentException("asserts[" + i + "] target=header 时 value 需填 Header 名");
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("target", target);
            n.put("value", value);
            n.put("op", op);
            // expect is always stored as a string. Numeric 0 becomes "0", and null becomes "".
            n.put("expect", r.get("expect") == null ? "" : String.valueOf(r.get("expect")));
            out.add(n);
        }
        return Json.toJson(out);
    }

    /** 行数组字段规范化：解析失败抛明确错误，合法则重序列化落紧凑形态。null/blank → [] */
    private String rowJsonSafe(String s, String field) {
        if (s == null || s.isBlank()) return "[]";
        // Round-tripping stores the compact form, so pretty-printed input loses its whitespace.
        // Only the list shape is checked here, not the keys of each row.
        try { return Json.toJson(Json.list(s)); }
        catch (Exception e) {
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
            throw new IllegalArgumentException("字段 " + field + " 不是合法 JSON: " + e.getMessage());
        }
    }

    /** 解析并校验 envIds（环境变量集 ID 字符串数组，如 ["envId1","envId2"]）：
     *  对象/嵌套数组项或空项直接抛错。null/blank → 空列表 */
    @SuppressWarnings("unchecked")
    private static List<String> parseEnvPool(String envIds) {
        if (envIds == null || envIds.isBlank()) return new ArrayList<>();
        List<Object> raw;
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
            if (v.isEmpty()) throw new IllegalArgumentException("envIds 含空项");
            out.add(v);
        }
        return out;
    }

}
