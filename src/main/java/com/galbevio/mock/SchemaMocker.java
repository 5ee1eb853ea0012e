/*
 * Builds a sample JSON body for an API definition by loading its stored JSON Schema and walking it
 * recursively. generate parses the schema and passes it to sample. sample resolves allOf,
 * oneOf/anyOf and enum first, infers a missing type, then dispatches to the object, array, number
 * or string helpers. Object property names are passed down so stringOf can choose a placeholder by
 * name. Placeholders such as {{$uuid}} stay in the JSON text and are resolved by MockServer on
 * each request. A missing row, a blank schema or an exception during parsing or sampling yields
 * null.
 */
package com.galbevio.mock;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 按接口定义（api_def）的 JSON Schema 生成 Mock 响应体。
 *
 * <p>allOf 合并后采样；oneOf/anyOf 取第一个分支；enum 随机取一个合法值；
 * array 默认 2 项（遵守 minItems/maxItems）；integer/number 取 minimum，或负的 maximum，否则 0；
 * string 按 format 与字段名填运行期随机变量（如 {{$uuid}}）。
 */
@Component
public class SchemaMocker {

    private static final int MAX_DEPTH = 6;
    /**
     * Used only to pick one value from an enum list.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Db db;

    public SchemaMocker(Db db) { this.db = db; }

    /**
     * 按接口 id 取其 schema 并生成示例 JSON 串。接口不存在 / schema 为空 / schema 坏（非 JSON）→ null，
     * 调用方回落手写 response_body。
     */
    public String generate(String apiId) {
        // A null row is treated as an unknown API id.
        Map<String, Object> api = db.queryOne("SELECT json_schema FROM api_def WHERE id=?", apiId);
        if (api == null) return null;
        String schemaText = Json.str(api, "json_schema");
        if (schemaText.isBlank()) return null;
        try {
            // The empty property name means a top-level string schema is chosen by format alone.
            return Json.toJson(sample(Json.map(schemaText), ""));
        } catch (Exception e) {  // schema 坏：回 null 由调用方回落
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Object sample(Map<String, Object> schema, String prop) {
        // A null schema samples as an empty string.
        if (schema == null) return "";
        Object allOf = schema.get("allOf");  // allOf：合并各子 schema 的字段后采样
        if (allOf instanceof List<?> list && !list.isEmpty()) {
            // The merge starts from the parent without allOf; each branch overwrites same-named
            // keys, but properties are merged key by key, so parent properties {a} plus branch
            // properties {b} give {a, b}.
            Map<String, Object> merged = new LinkedHashMap<>(schema);
            merged.remove("allOf");
            for (Object o : list) if (o instanceof Map<?, ?> m) {
                Object props = merged.get("properties");
                merged.putAll((Map<String, Object>) m);
                if (props instanceof Map<?, ?> a && m.get("properties") instanceof Map<?, ?> b) {
                    Map<String, Object> mp = new LinkedHashMap<>((Map<String, Object>) a);
                    mp.putAll((Map<String, Object>) b);
                    merged.put("properties", mp);
                }
            }
            // merged no longer carries allOf unless a branch supplied one, so the recursion
            // normally goes straight to type handling.
            return sample(merged, prop);
        }
        for (String key : List.of("oneOf", "anyOf")) {  // 组合：取第一个，不联合值
            Object branches = schema.get(key);
            // Only the first branch is used, and only when it is a map; otherwise the next keyword
            // or the plain type is tried.
            if (branches instanceof List<?> branchList && !branchList.isEmpty() && branchList.get(0) instanceof Map<?, ?> m)
                return sample((Map<String, Object>) m, prop);
        }
        Object enums = schema.get("enum");
        // The enum value is returned as stored, whatever its JSON type.
        if (enums instanceof List<?> enumList && !enumList.isEmpty()) return enumList.get(RANDOM.nextInt(enumList.size()));
        String type = Json.str(schema, "type");
        // Without a type, properties imply an object, items imply an array, and anything else is a
        // string.
        if (type.isBlank()) type = schema.containsKey("properties") ? "object" : schema.containsKey("items") ? "array" : "string";
        return switch (type) {
            case "object" -> sampleObject(schema);
            case "array" -> sampleArray(schema);
            case "integer" -> intOf(schema);
            case "number" -> doubleOf(schema);
            // A boolean always samples as false.
            case "boolean" -> false;
            case "null" -> null;
            default -> stringOf(prop, schema);  // string 及未识别类型保守按字符串
        };
    }

    private Map<String, Object> sampleObject(Map<String, Object> schema) {
        Map<String, Object> out = new LinkedHashMap<>();
        // A property whose schema is not a map samples as an empty string.
        if (schema.get("properties") instanceof Map<?, ?> pm)
            for (Map.Entry<?, ?> e : pm.entrySet())
                out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> m
                        ? sample((Map<String, Object>) m, String.valueOf(e.getKey())) : "");
        return out;
    }

    /** 默认 2 项；遵守 minItems/maxItems。 */
    private List<Object> sampleArray(Map<String, Object> schema) {
        int n = 2;
        // For example, minItems 5 gives 5 items and maxItems 1 gives 1; maxItems 0 is ignored,
        // leaving 2.
        if (schema.get("minItems") instanceof Number min && min.intValue() > n) n = min.intValue();
        if (schema.get("maxItems") instanceof Number max && max.intValue() > 0 && max.intValue() < n) n = max.intValue();
        Object items = schema.get("items");
        List<Object> out = new ArrayList<>(n);
        // Every item is sampled separately with an empty property name, so string items depend on
        // format only.
        for (int i = 0; i < n; i++) out.add(items instanceof Map<?, ?> m ? sample((Map<String, Object>) m, "") : "");
        return out;
    }

    /** 整数区间约束：有 minimum 取 minimum；否则 maximum 为负时取 maximum；其余为 0。 */
    private long intOf(Map<String, Object> schema) {
        // For example, minimum 3 gives 3; with no minimum, maximum -5 gives -5, while maximum 10
        // gives 0.
        if (schema.get("minimum") instanceof Number min) return min.longValue();
        if (schema.get("maximum") instanceof Number max && max.longValue() < 0) return max.longValue();
        return 0L;
    }

    private double doubleOf(Map<String, Object> schema) {
        // Bounds pass through longValue first, so minimum 1.5 yields 1.0.
        return intOf(schema);
    }

    /**
     * string 按 (format, propertyName) 填 Pylon 变量（运行期随机）：
     * date-time/date/含 time → 时间戳；uuid/guid/以 id 结尾 → UUID；email、phone/mobile、name 各填对应随机值；
     * byte/binary/token/secret/hash/sign → 32 位随机 hex；其余留空。
     */
    private String stringOf(String prop, Map<String, Object> schema) {
        // The checks run in order and the first match wins, so "updateTime" becomes a timestamp
        // and "tokenId" becomes a UUID before the token rule is reached.
        String p = prop == null ? "" : prop.toLowerCase();
        String format = Json.str(schema, "format").toLowerCase();
        if (format.equals("date-time") || format.equals("date") || p.contains("time")) return "{{$isoTimestamp}}";
        if (format.equals("uuid") || p.equals("uuid") || p.equals("guid") || p.endsWith("id")) return "{{$uuid}}";
        if (format.equals("email") || p.contains("email")) return "{{$randomEmail}}";
        if (p.contains("phone") || p.contains("mobile")) return "{{$randomPhone}}";
        if (p.equals("name") || p.endsWith("name")) return "{{$randomName}}";
        if (format.equals("byte") || format.equals("binary")
                || p.contains("token") || p.contains("secret") || p.contains("hash") || p.contains("sign"))
            return "{{$randomHex(32)}}";
        // Strings matching no rule are left empty.
        return "";
    }
}
