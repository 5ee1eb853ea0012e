/*
 * Builds a batch of request-body test candidates for one API from its req_schema without calling a
 * model, and stores them as a scan_result row of kind matrix awaiting review. generate loads and
 * parses the schema, then passes it to combos. combos builds a valid baseline with validBody, then
 * adds one copy per missing required field and one per field variant from variantsOf. Each
 * candidate is wrapped by combo with its body serialized to JSON. The list is capped at
 * MAX_COMBOS, then every candidate is tagged with the api id and saved.
 */
package com.galbevio.ai;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 接口输入组合矩阵（参数组合 / 边界值）。
 *
 * <p>规则化地从接口的 {@code req_schema}（JSON Schema）枚举请求入参组合——基线合法组合、
 * 必填缺失、字符串空串/超长、数值负数/极大、枚举每个取值——生成为一批"测试用例候选"，
 * 落成一条 scan_result（kind=matrix）。规则化生成（不调 LLM），保证稳定可控。
 */
@Service
public class MatrixService {

    /**
     * Upper bound on stored candidates; extras are cut from the end, so variants of later
     * properties are dropped first.
     */
    private static final int MAX_COMBOS = 30;
    /**
     * Length, in characters, of the oversized string variant.
     */
    private static final int LONG_STR_LEN = 256;
    private final Db db;

    public MatrixService(Db db) {
        this.db = db;
    }

    /**
     * 接口 Schema→测试组合矩阵（规则化生成：空则 400，落成待审查批次）。
     * 组合规则（基线/必填缺失/空串/超长/负数/极大/枚举）由 {@link #combos} 承载。
     *
     * @return {"scanId": ..., "count": n, "apiName": ...}
     */
    public Map<String, Object> generate(String apiId) {
        // Soft-deleted APIs are filtered out, so they report 404 just like unknown ids.
        Map<String, Object> api = db.queryOne("SELECT id,project_id,name,method,url,req_schema,body_type FROM api_def WHERE id=? AND deleted=0", apiId);
        if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + apiId);
        String schemaText = Json.str(api, "req_schema");
        if (schemaText.isBlank())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "该接口没有请求入参 Schema（req_schema）：请先在 Schema 页配置，矩阵按 Schema 生成边界组合");
        Map<String, Object> schema;
        try {
            // A parse failure becomes a 400 here instead of surfacing as a server error.
            schema = Json.map(schemaText);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "req_schema 不是合法 JSON 对象");
        }
        List<Map<String, Object>> combos = combos(schema);
        // An empty result means properties was missing, not an object, or empty.
        if (combos.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "未能从 Schema 生成任何组合（检查 properties 定义）");
        // The api id is added after capping, so every stored candidate carries it.
        for (Map<String, Object> c : combos) c.put("apiId", apiId);
        String scanId = UUID.randomUUID().toString().substring(0, 8);
        // reviewed starts at 0, marking the batch as pending review; source_path carries a
        // readable label built from the API name.
        db.update("INSERT INTO scan_result(id,project_id,source_path,kind,apis,reviewed,created_at) VALUES(?,?,?,'matrix',?,0,?)",
                scanId, Json.str(api, "project_id"), "矩阵: " + Json.str(api, "name"), Json.toJson(combos), Db.now());
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("scanId", scanId);
        out.put("count", combos.size());
        out.put("apiName", Json.str(api, "name"));
        return out;
    }

    /**
     * Schema → 组合候选（规则化，不调 LLM）。
     * <ul>
     *   <li>基线（合法请求）：必填字段及带 example/default 的字段填"合法默认值"（枚举首值/example/default/类型默认）</li>
     *   <li>必填缺失：对每个 required 逐个移除（其余合法）→ 应 4xx</li>
     *   <li>字段变异：每个属性在合法基线上逐项越界（空串/超长串/负数/极大/枚举其他值）</li>
     * </ul>
     * 控制总量 {@value #MAX_COMBOS}，防爆炸。
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> combos(Map<String, Object> schema) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> props = asMap(schema.get("properties"));
        List<Object> required = asList(schema.get("required"));
        // asMap turns a missing or non-object properties into an empty map, which ends here with
        // no candidates.
        if (props.isEmpty()) return out;

        // 1) 合法基线
        Map<String, Object> base = validBody(props, required);
        // Every later candidate copies this baseline, so each one differs from a valid request in
        // exactly one field.
        out.add(combo("基线：满足 Schema 的合法请求", base, "对照组：应通过请求校验并返回业务成功"));

        // 2) 必填缺失
        for (Object r : required) {
            String field = String.valueOf(r);
            // Required names not declared in properties are skipped, so no candidate is produced
            // for them.
            if (!props.containsKey(field)) continue;
            // A fresh copy per candidate keeps the shared baseline untouched for the next one.
            Map<String, Object> body = new LinkedHashMap<>(base);
            body.remove(field);
            out.add(combo("必填缺失: " + field, body, "移除必填字段 " + field + "；按契约应被 4xx 或业务校验拒绝"));
        }

        // 3) 字段变异（每个属性逐项越界，其余保持合法）
        for (var e : props.entrySet()) {
            String field = e.getKey();
            Map<String, Object> ps = asMap(e.getValue());
            // [name, value]
            for (Object[] variant : variantsOf(field, ps)) {
                Map<String, Object> body = new LinkedHashMap<>(base);
                // put replaces the baseline value, or adds the field when the baseline omitted it,
                // such as an optional field with no example or default.
                body.put(field, variant[1]);
                out.add(combo(String.valueOf(variant[0]), body, "字段 " + field + " 边界：期望接口按契约拒绝或安全处理"));
            }
        }
        // Example: 4 string properties with 2 required give 1 + 2 + 8 = 11 candidates; 20 such
        // properties give 1 + 2 + 40 = 43, trimmed to the first 30. The sublist is copied so the
        // result is not a view of the full list.
        return out.size() > MAX_COMBOS ? new ArrayList<>(out.subList(0, MAX_COMBOS)) : out;
    }

    /** 一个字段的越界变异集合：[name, value]。 */
    private List<Object[]> variantsOf(String field, Map<String, Object> ps) {
        List<Object[]> out = new ArrayList<>();
        String type = Json.str(ps, "type");
        Object enums = ps.get("enum");
        // Only string, integer and number types get range variants; other types get only enum
        // variants.
        switch (type) {
            case "string" -> {
                out.add(new Object[]{"空串: " + field, ""});
                out.add(new Object[]{"超长字符串: " + field, "长".repeat(LONG_STR_LEN)});
            }
            case "integer" -> {
                out.add(new Object[]{"整数下溢: " + field, -1});
                // The upper case sends the largest 32-bit int value.
                out.add(new Object[]{"整数上溢: " + field, Integer.MAX_VALUE});
            }
            case "number" -> {
                out.add(new Object[]{"负数: " + field, -0.5});
                out.add(new Object[]{"极大数: " + field, 1.0e15});
            }
            default -> { /* object/array/boolean 不自动变异 */ }
        }
        // 枚举：每个非首值一条
        if (enums instanceof List<?> list && list.size() > 1) {
            for (int i = 1; i < list.size(); i++)
                out.add(new Object[]{"枚举取值: " + field + "=" + list.get(i), list.get(i)});
        }
        return out;
    }

    /** 合法基线：枚举字段仅必填时取首值；其余 example > default > 类型默认。 */
    private Map<String, Object> validBody(Map<String, Object> props, List<Object> required) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (var e : props.entrySet()) {
            String field = e.getKey();
            Map<String, Object> ps = asMap(e.getValue());
            Object enums = ps.get("enum");
            // Enum fields bypass example and default: they enter the baseline with their first
            // value only when required, and optional enum fields are left out.
            if (enums instanceof List<?> l && !l.isEmpty()) {
                if (required.contains(field)) body.put(field, l.get(0)); // 合法基线取枚举首值
                continue;
            }
            String type = Json.str(ps, "type");
            Object example = ps.get("example");
            Object def = ps.get("default");
            // Precedence is example, then default, then a per-type default; a required string with
            // neither gets its own field name as its value, so field "name" becomes "name".
            Object value = example != null ? example
                    : def != null ? def
                    : switch (type) {
                        case "integer" -> 1;
                        case "number" -> 1.0;
                        case "boolean" -> true;
                        case "array" -> List.of();
                        case "object" -> new LinkedHashMap<>();
                        default -> field; // string/未知：以字段名为值，稳定可辨识
                    };
            // 必填字段或带 example/default 的字段才进基线（其余可选字段保持缺省）
            if (required.contains(field) || example != null || def != null)
                body.put(field, value);
        }
        return body;
    }

    private Map<String, Object> combo(String name, Object body, String note) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("name", name);
        // The body is stored as JSON text inside each candidate, so the saved apis column holds
        // JSON whose body fields are themselves JSON strings.
        c.put("body", Json.toJson(body));
        c.put("note", note);
        return c;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object o) {
        // Non-map input yields a new empty map, letting callers read schema parts without null
        // checks.
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private List<Object> asList(Object o) {
        // The list is copied, so callers work on their own list rather than the one inside the
        // schema.
        return o instanceof List<?> l ? new ArrayList<>((List<Object>) l) : new ArrayList<>();
    }
}
