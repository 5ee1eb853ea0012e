/*
 * Turns a success-check setting into a list of rule maps and tests a response body against them.
 * parse and normalize fill in defaults and reject bad input with IllegalArgumentException.
 * violation evaluates the rules in order through JsonPath.pick and AssertRunner.compare and stops
 * at the first failure.
 */
package com.galbevio.core.util;

import com.galbevio.core.asserts.AssertRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务成功校验:按 JSONPath 规则检查响应 body,任一规则不满足即判失败。
 * 解释语义复用 {@link JsonPath} + {@link AssertRunner#compare};违规取首条。
 */
public final class SuccessChecks {

    private SuccessChecks() {}

    /**
     * 规范化为规则列表(空 → 空列表):入参为 JSON 字符串(对象 / 数组)、Map、或已解析的 List。
     * path 必须以 {@code $} 开头;op 缺省 "eq";expect 缺省 "0";缺项 lenientMissing 默认关。
     */
    public static List<Map<String, Object>> parse(Object raw) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (raw == null) return out;
        Object value = raw;
        if (raw instanceof String s) {
            if (s.isBlank()) return out;
            String t = s.trim();
            // The leading character picks the parser, and Json's IllegalStateException is rethrown
            // as IllegalArgumentException, so bad input surfaces as a single exception type.
            try { value = t.startsWith("[") ? Json.list(t) : Json.map(t); }
            catch (Exception e) { throw new IllegalArgumentException("不是合法的 JSON: " + e.getMessage()); }
        }
        if (value instanceof List<?> list) {
            for (Object o : list) out.add(normalize(o));
        } else if (value instanceof Map) {
            out.add(normalize(value));
        } else {
            throw new IllegalArgumentException("successCheck 需为 JSON 对象或对象数组: " + raw);
        }
        return out;
    }

    /**
     * 取首条未通过规则的违规描述;全部通过返回 null。lenientMissing 的缺项在此放过。
     *
     * @param httpStatus HTTP 状态码(供拼进提示)
     */
    public static String violation(List<Map<String, Object>> rules, String respBody, Object httpStatus) {
        for (Map<String, Object> c : rules) {
            String path = Json.str(c, "path");
            String op = Json.str(c, "op");
            String expect = Json.str(c, "expect");
            String actual = JsonPath.pick(respBody, path);
            boolean pass;
            // pick returns "" both for a missing path and for an empty value, so either case
            // passes only when lenientMissing is true. A not_null rule is always handed to compare
            // instead.
            if (actual.isEmpty() && !"not_null".equals(op)) pass = Boolean.TRUE.equals(c.get("lenientMissing"));
            else pass = AssertRunner.compare(actual, op, expect); // 已命中、或 not_null 断言 → 直接比较
            // Example: a rule on $.code expecting eq "0", checked against a body where code is 5
            // with HTTP status 200, produces a message showing $.code=5, eq "0" and HTTP 200.
            if (!pass) return "业务成功校验未通过: " + path + "=" + (actual.isEmpty() ? "未命中或为空" : actual)
                    + "（期望 " + op + " \"" + expect + "\", HTTP " + httpStatus + "）";
        }
        return null;
    }

    /** 是否含显式 ne 断言。 */
    public static boolean negative(List<Map<String, Object>> rules) {
        // The op is matched exactly, so only rules written with ne count; parse already trimmed
        // it.
        for (Map<String, Object> c : rules) if ("ne".equals(Json.str(c, "op"))) return true;
        return false;
    }

    public static String toJson(List<Map<String, Object>> rules) { return Json.toJson(rules); }

    /** 规范化单条:path 必填且须 '$' 起;op 缺省 eq;expect 缺省 "0";lenientMissing 缺省 false。 */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> normalize(Object o) {
        if (!(o instanceof Map<?, ?> rawMap)) throw new IllegalArgumentException("successCheck 每项需为 JSON 对象: " + o);
        Map<String, Object> c = (Map<String, Object>) rawMap;
        String path = Json.str(c, "path").trim();
        if (path.isEmpty()) throw new IllegalArgumentException(
                "successCheck.path 不能为空，如 {\"path\":\"$.errCode\",\"expect\":\"0\"}");
        if (!path.startsWith("$")) throw new IllegalArgumentException("successCheck.path 需为 JSONPath（以 $ 开头）: " + path);
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("path", path);
        n.put("op", Json.str(c, "op").isBlank() ? "eq" : Json.str(c, "op").trim());
        // Any expect value becomes text, so a JSON number 0 and the string "0" normalize to the
        // same rule.
        n.put("expect", c.get("expect") == null ? "0" : String.valueOf(c.get("expect")));
        // Only a real boolean true turns leniency on; the string "true" gives false.
        n.put("lenientMissing", Boolean.TRUE.equals(c.get("lenientMissing")));
        return n;
    }
}
