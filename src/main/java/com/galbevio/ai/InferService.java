/*
 * Infers test assertions, a JSON Schema, or both from the response recorded in one exec_log row,
 * using the chat model as the generator and the recorded body as ground truth. infer loads the
 * log, checks the body and the kind, then calls inferAsserts and/or inferSchema. Each of these
 * sends a prompt and parses the reply. If the first reply is unusable, it asks once more with
 * corrective feedback, and throws 400 if the result is still unusable. Every successful result is
 * written to ai_task by recordTask, which swallows its own failures so that recording never blocks
 * the answer.
 */
package com.galbevio.ai;

import com.galbevio.core.schema.SchemaValidator;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * AI 推断（断言 / JSON Schema）。
 *
 * <p>以某次执行日志（{@code execLogId}，exec_log）的响应体为真实样本：{@code kind=asserts} 推断
 * 基于真实状态/字段的断言；{@code kind=schema} 生成 JSON Schema，并用真实响应体校验——
 * 不通过则把错误回喂重生成一次；{@code kind=both} 一次返回二者。每次推断记录到 ai_task。
 */
@Service
public class InferService {

    /** 断言操作符白名单 */
    private static final Set<String> OPS =
            Set.of("eq", "ne", "contains", "not_contains", "starts_with", "ends_with",
                    "regex", "not_null", "lt", "lte", "gt", "gte");

    private final Db db;
    private final AiChat chat;
    private final SchemaValidator schemaValidator;

    public InferService(Db db, AiChat chat, SchemaValidator schemaValidator) {
        this.db = db;
        this.chat = chat;
        this.schemaValidator = schemaValidator;
    }

    /**
     * 推断入口。{@code kind}：asserts / schema / both。
     *
     * @return {"asserts": [...], "schema": "..."} 中按 kind 出现（both 两者都有，schema 为 JSON 字符串）+ aiNote
     */
    public Map<String, Object> infer(String execLogId, String kind) {
        Map<String, Object> log = db.queryOne("SELECT * FROM exec_log WHERE id=?", execLogId);
        if (log == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "执行日志不存在: " + execLogId);
        // The log's response column holds JSON text; its body and status are the sample shown to
        // the model and the body is what the schema is checked against.
        Map<String, Object> resp = Json.map(Json.str(log, "response"));
        String body = Json.str(resp, "body");
        if (body == null || body.isBlank())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "该执行日志没有响应体（请求可能被拦截），请先成功执行一次");
        String apiId = Json.str(log, "api_id");
        Map<String, Object> api = apiId.isBlank() ? Map.of()
                : db.queryOne("SELECT name,method,url FROM api_def WHERE id=?", apiId);
        // String.valueOf turns a missing status into the text "null" rather than failing.
        String status = String.valueOf(resp.get("status"));
        boolean wantAsserts = "asserts".equals(kind) || "both".equals(kind);
        boolean wantSchema = "schema".equals(kind) || "both".equals(kind);
        // The kind is checked only after the database reads, so an unknown kind combined with a
        // missing log still reports 404.
        if (!wantAsserts && !wantSchema)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "kind 必须是 asserts / schema / both");

        Map<String, Object> out = new LinkedHashMap<>();
        String note = "";
        if (wantAsserts) {
            List<Map<String, Object>> asserts = inferAsserts(body, status);
            out.put("asserts", asserts);
            // Each requested kind is recorded as its own ai_task row, so "both" writes two rows.
            recordTask(apiId, "infer_asserts", Map.of("execLogId", execLogId, "status", status), Map.of("asserts", asserts));
        }
        if (wantSchema) {
            Map<String, Object> schema = inferSchema(body);
            // The schema is returned to the caller as a JSON string, while the ai_task output
            // keeps it as a nested object.
            out.put("schema", Json.toJson(schema));
            recordTask(apiId, "infer_schema", Map.of("execLogId", execLogId, "status", status), Map.of("schema", schema));
        }
        out.put("aiNote", note);
        return out;
    }

    /** 生成→解析→校验→失败则提示后重生成 1 次。 */
    private List<Map<String, Object>> inferAsserts(String body, String status) {
        String system = "你是 API 测试断言设计器。只输出 JSON，不要任何解释。";
        String user = """
                根据以下真实响应，设计 3~6 条有业务意义的断言（status/关键字段/类型边界），不要凑数。

                响应状态码: %s
                响应体:
                %s

                断言规则形态: {"target":"status|cost|header:Header名|json:$.字段路径","op":"eq|ne|contains|not_contains|starts_with|ends_with|regex|not_null|lt|lte|gt|gte","expect":"期望值字符串"}
                只输出 JSON 数组。
                """.formatted(status, truncate(body));
        // The reply passes through extractJson before parsing, and the retry reuses the same
        // system and user prompts with only a correction appended.
        String raw = chat.chat(system, user, "json");
        List<Map<String, Object>> rules = parseRules(AiChat.extractJson(raw));
        // Only a null result (unparseable text or any invalid rule) triggers the retry; an empty
        // array parses to an empty list, skips the retry and is rejected by the check below.
        if (rules == null) {
            // 重试 1 次
            raw = chat.chat(system, user + "\n\n上次输出不符合要求（target/op/expect 必须齐全且 op 在白名单内），请修正后重新输出。", "json");
            rules = parseRules(AiChat.extractJson(raw));
        }
        if (rules == null || rules.isEmpty())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "AI 生成的断言两次都不符合结构要求，请调整模型或手动编写");
        return rules;
    }

    /** 解析 + 逐条校验（target 必填、op 白名单、expect 缺省为空串）；任一条不合格返回 null。 */
    private List<Map<String, Object>> parseRules(String raw) {
        List<Map<String, Object>> parsed;
        try {
            // Any parse exception makes the whole reply count as invalid.
            parsed = Json.list(raw);
        } catch (Exception e) {
            return null;
        }
        List<Map<String, Object>> rules = new ArrayList<>();
        for (Object o : parsed) {
            // A single non-object element rejects the entire list, so results are all-or-nothing.
            if (!(o instanceof Map<?, ?> m)) return null;
            @SuppressWarnings("unchecked") Map<String, Object> r = (Map<String, Object>) m;
            String target = Json.str(r, "target");
            // The op is lower-cased before the whitelist check, so "EQ" is accepted and stored as
            // "eq".
            String op = Json.str(r, "op").toLowerCase();
            Object expect = r.get("expect");
            if (target.isBlank() || !OPS.contains(op)) return null;
            Map<String, Object> rule = new LinkedHashMap<>();
            rule.put("target", target);
            rule.put("op", op);
            // Expect is normalized to text: a numeric 200 becomes "200" and a missing value
            // becomes an empty string.
            rule.put("expect", expect == null ? "" : String.valueOf(expect));
            rules.add(rule);
        }
        return rules;
    }

    /** 生成 JSON Schema → 需为对象 → 用真实响应体校验 → 未通过回喂重生成 1 次。 */
    private Map<String, Object> inferSchema(String body) {
        String system = "你是 JSON Schema 设计器。只输出 JSON，不要任何解释。";
        String user = """
                根据以下真实响应体，设计一个 JSON Schema（2020-12）：类型按实际值、必填字段标 required、
                字段名见名知义；对可枚举字符串合理使用 enum；顶层必须是 object。

                响应体:
                %s

                只输出 JSON Schema 对象本身。
                """.formatted(truncate(body));
        Map<String, Object> schema = parseSchema(AiChat.extractJson(chat.chat(system, user, "json")));
        // The first schema must both parse as an object and validate the real body; either failure
        // triggers one regeneration.
        if (schema == null || !validates(schema, body)) {
            String feedback = schema == null ? "上次输出不是合法的 JSON 对象"
                    : "上次生成的 Schema 校验该响应体未通过: " + Json.toJson(schemaValidator.validate(Json.toJson(schema), body).get("errors"));
            // The regenerated schema is only required to parse as an object; it is not validated
            // against the body again.
            schema = parseSchema(AiChat.extractJson(chat.chat(system, user + "\n\n" + feedback + "，请修正后重新输出。", "json")));
        }
        if (schema == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "AI 生成的 Schema 两次都不合格，请调整模型或手动编写");
        return schema;
    }

    private Map<String, Object> parseSchema(String raw) {
        try {
            Object o = com.galbevio.core.util.Json.M.readValue(raw, Object.class);
            // Only a top-level object is accepted; arrays, scalars and parse exceptions all yield
            // null.
            return o instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean validates(Map<String, Object> schema, String body) {
        try {
            var r = schemaValidator.validate(Json.toJson(schema), body);
            // Anything other than an explicit Boolean true under "valid", including a missing key
            // or an exception, counts as not valid.
            return Boolean.TRUE.equals(r.get("valid"));
        } catch (Exception e) {
            return false;
        }
    }

    private void recordTask(String apiId, String type, Map<String, Object> input, Map<String, Object> output) {
        try {
            var prov = chat.currentProviderSummary();
            // The id is the first 8 characters of a random UUID; status is always "done" because
            // only completed inferences reach here, and provider and model come from the chat's
            // current provider summary.
            db.update("INSERT INTO ai_task(id,project_id,type,input,output,status,provider,model,created_at) VALUES(?,?,?,?,?,?,?,?,?)",
                    UUID.randomUUID().toString().substring(0, 8), projectIdOf(apiId), type,
                    Json.toJson(input), Json.toJson(output), "done", prov.get("provider"), prov.get("model"), Db.now());
        } catch (Exception ignore) {
        }
    }

    private String projectIdOf(String apiId) {
        // Log rows without an api_id, or whose api_def row no longer exists, record an empty
        // project id.
        if (apiId == null || apiId.isBlank()) return "";
        Map<String, Object> api = db.queryOne("SELECT project_id FROM api_def WHERE id=?", apiId);
        return api == null ? "" : Json.str(api, "project_id");
    }

    private static String truncate(String s) {
        // Bodies over 4000 characters are cut to their first 4000 and marked, so a 6000-character
        // body reaches the prompt as 4000 characters plus the marker.
        return s.length() <= 4000 ? s : s.substring(0, 4000) + "…[截断]";
    }
}
