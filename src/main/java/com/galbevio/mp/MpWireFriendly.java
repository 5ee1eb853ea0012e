/*
 * Turns wire-layer failures and arbitrary data into short, readable values for reporting. abbrev
 * flattens text to one line, and kindOf buckets an exception by keywords in its message.
 * truncateData walks nested maps and lists through prune, which masks values under sensitive keys.
 * If the serialized result still exceeds the character budget, truncateData falls back to a plain
 * JSON excerpt.
 */
package com.galbevio.mp;

import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 把异常/数据“降级”成可读且不泄敏的友好形式。 */
final class MpWireFriendly {
    private MpWireFriendly() {}

    /** 压缩空白后截到 500 字符的一行文本。 */
    static String abbrev(String s) {
        return MpSteps.abbreviate(s == null ? "" : s.replaceAll("\\s+", " ").trim(), 500);
    }

    /**
     * 按 wire 层错误语义归类失败种类：
     * 找不到元素/选择器 → {@code locator}；导航/路由 → {@code navigation}；其余 → {@code runtime}。
     */
    static String kindOf(MpWire.MpWireException e) {
        // 判定同时匹配中英文特征串。
        String msg = String.valueOf(e.getMessage()).toLowerCase(java.util.Locale.ROOT);
        // The checks run in order, so a message containing both "element" and "navigate" counts as
        // locator. A null message becomes "null" and ends as runtime.
        if (msg.contains("element") || msg.contains("selector") || msg.contains("nodeid")
                || msg.contains("找不到") || msg.contains("no such")) {
            return "locator";
        }
        if (msg.contains("navigate") || msg.contains("rout") || msg.contains("switchtab")
                || msg.contains("页面")) {
            return "navigation";
        }
        return "runtime";
    }

    /**
     * isSensitive matches these by substring, so "key" alone hides any key containing it, such as
     * "sortKey".
     */
    private static final List<String> SENSITIVE_KEYS = List.of(
            "token", "ticket", "secret", "password", "passwd", "authorization", "cookie",
            "session", "phone", "mobile", "idcard", "idno", "openid", "unionid", "apikey", "key");

    static Object truncateData(Object data) { return truncateData(data, 4000); }

    /** 裁剪并脱敏后，若序列化结果仍超出预算，则只返回截断的 JSON 摘录。 */
    static Object truncateData(Object data, int budgetChars) {
        Object pruned = prune(data, 0, budgetChars);
        String text = Json.toJson(pruned);
        // With the default budget, 5000 characters of JSON yield a map holding the first 4000 plus
        // a marker; that excerpt may cut mid-token and is not valid JSON.
        if (text.length() <= budgetChars) return pruned;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("__truncated", true);
        out.put("excerpt", text.substring(0, budgetChars) + "...(截断)");
        return out;
    }

    /** 限制层级（6）、键/元素数（40）与字符串长度（500），并隐藏敏感键的值。 */
    private static Object prune(Object v, int depth, int budget) {
        // Depth starts at 0, so only containers deeper than six levels are replaced.
        if (depth > 6) return "***(层级过深)";
        if (v instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            int n = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // The 41st entry adds the marker instead, leaving at most 40 real entries.
                if (n++ >= 40) { out.put("__more", "键数超过 40，其余省略"); break; }
                // Keys with the same string form collapse into one, and the last one wins.
                String key = String.valueOf(e.getKey());
                out.put(key, isSensitive(key) ? "***(已隐藏)" : prune(e.getValue(), depth + 1, budget));
            }
            return out;
        }
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            int n = 0;
            for (Object o : list) {
                if (n++ >= 40) { out.add("...(其余省略)"); break; }
                out.add(prune(o, depth + 1, budget));
            }
            return out;
        }
        // Values other than maps, lists and strings longer than 500 characters, including sets and
        // arrays, pass through unchanged.
        if (v instanceof String s && s.length() > 500) return s.substring(0, 500) + "...(截断)";
        return v;
    }

    static boolean isSensitive(String key) {
        String k = key.toLowerCase(java.util.Locale.ROOT);
        for (String s : SENSITIVE_KEYS) if (k.contains(s)) return true;
        return false;
    }
}
