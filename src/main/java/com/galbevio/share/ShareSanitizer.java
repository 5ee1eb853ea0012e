/*
 * Marks share-token requests with a request attribute and rewrites API, example and mock rows so
 * that secrets are hidden. ShareFilter calls mark once all of its checks pass; handlers then test
 * isShare and pass rows through the redact methods. Each redact method returns a copy and leaves
 * the given map unchanged. Header masking uses a case-insensitive substring match against a fixed
 * hint list. JSON that cannot be parsed falls back to an empty value instead of the raw text.
 */
package com.galbevio.share;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galbevio.core.util.Json;

import jakarta.servlet.ServletRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享令牌只读链接的敏感字段脱敏。
 *
 * <p>{@link ShareFilter} 给分享请求打上请求属性标记；调用方据 {@link #isShare} 判断是否需要脱敏。
 */
public final class ShareSanitizer {

    public static final String ATTR = "pylon.share-token";

    /**
     * Matched as substrings of the lowercased header name, so X-Api-Key and Set-Cookie both count.
     */
    private static final List<String> SECRET_HINTS = List.of("token", "key", "authorization", "cookie", "secret");

    private ShareSanitizer() {}

    /** 鉴权过滤器放行带令牌请求时打标。 */
    public static void mark(ServletRequest req) {
        req.setAttribute(ATTR, Boolean.TRUE);
    }

    public static boolean isShare(ServletRequest req) {
        // Only Boolean.TRUE counts; a null request or an absent attribute reads as not shared.
        return req != null && Boolean.TRUE.equals(req.getAttribute(ATTR));
    }

    /** 接口：认证只露类型，敏感 Header 值掩码。 */
    public static Map<String, Object> redactApi(Map<String, Object> row) {
        if (row == null) return null;
        Map<String, Object> out = new LinkedHashMap<>(row);
        // Stored columns are JSON text, so both values are stringified before parsing.
        if (out.get("auth") != null) out.put("auth", authSummary(String.valueOf(out.get("auth"))));
        if (out.get("headers") != null) out.put("headers", maskHeaders(String.valueOf(out.get("headers")), "[]"));
        return out;
    }

    /** 样例：请求部分清空（其余字段保留）。 */
    public static Map<String, Object> redactExample(Map<String, Object> row) {
        if (row == null) return null;
        Map<String, Object> out = new LinkedHashMap<>(row);
        // Replaced by an empty JSON object whatever it held.
        out.put("request", "{}");
        return out;
    }

    /** Mock：敏感 Header 值掩码。 */
    public static Map<String, Object> redactMock(Map<String, Object> row) {
        if (row == null) return null;
        Map<String, Object> out = new LinkedHashMap<>(row);
        if (out.get("response_headers") != null) {
            out.put("response_headers", maskHeaders(String.valueOf(out.get("response_headers")), "{}"));
        }
        return out;
    }

    /** 认证摘要：只留 type，抹掉其余字段（无 type 或解析失败返回 "{}"）。 */
    static String authSummary(String authJson) {
        try {
            // {"type":"bearer","token":"abc"} becomes {"type":"bearer"}; blank input is parsed as
            // {} and so yields {}.
            JsonNode n = Json.M.readTree(authJson == null || authJson.isBlank() ? "{}" : authJson);
            String type = n.path("type").asText("");
            if (type.isBlank()) return "{}";
            ObjectNode only = Json.M.createObjectNode();
            only.put("type", type);
            return Json.M.writeValueAsString(only);
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Headers JSON（数组[{key,value}] 或 对象）敏感项值掩码；其它结构或解析失败返回 fallback。 */
    static String maskHeaders(String raw, String fallback) {
        try {
            // Blank input parses the fallback itself, giving an empty array or object of the
            // fallback's form.
            JsonNode n = Json.M.readTree(raw == null || raw.isBlank() ? fallback : raw);
            if (n.isArray()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (JsonNode item : n) {
                    // Non-object entries are dropped, and each remaining field value is flattened
                    // to text.
                    if (!item.isObject()) continue;
                    Map<String, Object> row = new LinkedHashMap<>();
                    Iterator<String> it = item.fieldNames();
                    while (it.hasNext()) { String f = it.next(); row.put(f, item.get(f).asText("")); }
                    // The key field decides masking: {"key":"X-Api-Key","value":"abc"} lowercases
                    // to a key containing "key", so its value becomes the mask; an entry without
                    // key is kept unmasked.
                    String k = String.valueOf(row.getOrDefault("key", "")).toLowerCase();
                    if (isSecretHint(k)) row.put("value", "••••••");
                    rows.add(row);
                }
                return Json.M.writeValueAsString(rows);
            }
            if (n.isObject()) {
                Map<String, Object> out = new LinkedHashMap<>();
                Iterator<String> it = n.fieldNames();
                while (it.hasNext()) {
                    String k = it.next();
                    // In object form the field name itself is the header name.
                    out.put(k, isSecretHint(k.toLowerCase()) ? "••••••" : n.get(k).asText(""));
                }
                return Json.M.writeValueAsString(out);
            }
            // Scalars such as a bare JSON string are not passed through; they return the fallback.
            return fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static boolean isSecretHint(String lowerKey) {
        for (String hint : SECRET_HINTS) if (lowerKey.contains(hint)) return true;
        return false;
    }
}
