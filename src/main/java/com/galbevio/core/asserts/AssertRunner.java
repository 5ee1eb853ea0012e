/*
 * Evaluates a list of response assertion rules against one HTTP result. run reads target, value,
 * op and expect from each rule, actualOf pulls the matching part of the response out as a string,
 * and compare decides pass or fail. Results come back in rule order as maps holding the normalized
 * inputs, the actual value and the pass flag, and nothing is kept between calls.
 */
package com.galbevio.core.asserts;

import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.JsonPath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.springframework.stereotype.Component;

/** 响应断言执行器（无状态）：对 HttpResult 按规则逐条比较，产出断言结果列表。 */
@Component
public class AssertRunner {

    /**
     * The twelve op names that compare handles; any other op falls to its default branch and
     * fails.
     */
    public static final Set<String> COMPARE_OPS = Set.of(
            "eq", "ne", "contains", "not_contains", "starts_with", "ends_with",
            "regex", "not_null", "lt", "lte", "gt", "gte");

    public List<Map<String, Object>> run(List<Map<String, Object>> rules, HttpEngine.HttpResult resp) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rule : rules) {
            String target = Json.str(rule, "target");
            String value  = Json.str(rule, "value");
            // A missing or empty op is treated as eq, and the result item records "eq" rather than
            // the empty input.
            String op     = Json.str(rule, "op").isEmpty() ? "eq" : Json.str(rule, "op");
            Object expectRaw = rule.get("expect");
            // A missing expect becomes "", while a numeric expect such as 200 becomes "200"
            // through String.valueOf.
            String expect = expectRaw == null ? "" : String.valueOf(expectRaw);

            // An unknown target yields null, so eq, contains and similar ops fail while ne and
            // not_contains pass; the item still shows actual as "".
            String actual = actualOf(target, value, resp);
            boolean pass = compare(actual, op, expect);

            Map<String, Object> item = new LinkedHashMap<>();
            item.put("target", target);
            item.put("value", value);
            item.put("op", op);
            item.put("expect", expect);
            item.put("actual", actual == null ? "" : actual);
            item.put("pass", pass);
            out.add(item);
        }
        return out;
    }

    private String actualOf(String target, String value, HttpEngine.HttpResult resp) {
        return switch (target) {
            case "status" -> String.valueOf(resp.status());
            // A header that is absent gives "" rather than null, so not_null fails and contains
            // with a non-empty expect fails.
            case "header" -> resp.headers().getOrDefault(value, "");
            case "json"   -> JsonPath.pick(resp.body(), value);
            case "cost"   -> String.valueOf(resp.costMs());
            default       -> null;
        };
    }

    /** 比较运算：数值比较在两侧都能转成 double 时按数值，否则按字符串。 */
    public static boolean compare(String actual, String op, String expect) {
        // Equality is true when both sides parse to the same double or the strings match exactly,
        // so "200" eq "200.0" passes while "abc" eq "ABC" does not.
        boolean result = actual != null && (numEquals(actual, expect) || actual.equals(expect));
        return switch (op) {
            case "eq" -> result;
            case "ne" -> !result;
            case "contains" -> actual != null && actual.contains(expect);
            case "not_contains" -> actual == null || !actual.contains(expect);
            case "starts_with" -> actual != null && actual.startsWith(expect);
            case "ends_with" -> actual != null && actual.endsWith(expect);
            case "regex" -> actual != null && regexFind(expect, actual);
            case "not_null" -> actual != null && !actual.isEmpty();
            // Both sides must parse as numbers, otherwise all four ops fail: "abc" gt "1" is
            // false, and so is "5" lt "".
            case "lt", "lte", "gt", "gte" -> {
                Double a = toDouble(actual);
                Double e = toDouble(expect);
                boolean ok = a != null && e != null;
                yield ok && switch (op) {
                    case "lt"  -> a < e;
                    case "lte" -> a <= e;
                    case "gt"  -> a > e;
                    default    -> a >= e;
                };
            }
            default -> false;
        };
    }

    private static boolean numEquals(String a, String b) {
        Double x = toDouble(a);
        Double y = toDouble(b);
        return x != null && y != null && x.doubleValue() == y.doubleValue();
    }

    /**
     * The pattern is searched anywhere in the string rather than matched whole, and an invalid
     * pattern counts as a failed assertion instead of throwing.
     */
    private static boolean regexFind(String regex, String s) {
        try { return Pattern.compile(regex).matcher(s).find(); } catch (PatternSyntaxException e) { return false; }
    }

    private static Double toDouble(String s) {
        if (s == null) return null;
        // Surrounding whitespace is trimmed, so " 42 " parses as 42.0; null or unparsable text
        // gives null.
        try { return Double.valueOf(s.trim()); } catch (Exception e) { return null; }
    }
}
