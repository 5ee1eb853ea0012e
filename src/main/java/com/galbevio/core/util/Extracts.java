/*
 * Applies extraction rules to an HTTP-style response and writes each non-empty result into a
 * session variable map. apply normalises the rules from a list or a JSON string, reads var, path
 * and from for each rule, and dispatches to a header, cookie, regex or JSON-path lookup.
 * headersFrom and setCookiesFrom pull headers and Set-Cookie lines out of a response map so they
 * can be passed to apply. apply returns one summary row for each variable it writes, with values
 * shortened to 200 characters.
 */
package com.galbevio.core.util;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按规则从响应中提取值写入会话变量.
 *
 * <ul>
 *   <li>{@code from} —— {@code body} (默认, 按路径取 JSON 值) / {@code header} / {@code cookie} /
 *       {@code regex} (取第 1 组, 没有则取整个匹配).</li>
 *   <li>{@code path} —— JSON 路径、头名、cookie 名或正则.</li>
 *   <li>{@code var} —— 写入的会话变量名.</li>
 * </ul>
 */
public final class Extracts {

    private Extracts() {
    }

    public static List<Map<String, Object>> apply(Object rulesRaw, String responseBody, Map<String, Object> session) {
        // This short form passes no headers or cookies, so header and cookie rules find nothing
        // and are skipped.
        return apply(rulesRaw, responseBody, session, Map.of(), List.of());
    }

    /**
     * @param headers    响应头, 名称不区分大小写; 用于 {@code from:header}.
     * @param setCookies 响应的 {@code Set-Cookie} 行; 用于 {@code from:cookie}.
     */
    public static List<Map<String, Object>> apply(Object rulesRaw, String responseBody,
                                                  Map<String, Object> session,
                                                  Map<String, String> headers, List<String> setCookies) {
        List<Map<String, Object>> extracted = new ArrayList<>();
        List<?> rules = normalizeRules(rulesRaw);
        // A null session makes the call a no-op that returns an empty list.
        if (rules.isEmpty() || session == null) {
            return extracted;
        }
        for (Object o : rules) {
            // Non-map entries, and rules without var or path, are skipped silently.
            if (!(o instanceof Map rule)) {
                continue;
            }
            String var = Json.str(rule, "var");
            String path = Json.str(rule, "path");
            String from = Json.str(rule, "from");
            if (var.isBlank() || path.isBlank()) {
                continue;
            }
            String value;
            String matchFull = null; // regex 时记录整个匹配
            // An empty from means body. Any unrecognised from text also falls through to the
            // JSON-path default, although the summary row keeps the text as given.
            switch (from.isEmpty() ? "body" : from) {
                case "header" -> value = headerValue(headers, path);
                case "cookie" -> value = cookieValue(setCookies, path);
                case "regex" -> {
                    String[] found = regexValue(responseBody, path);
                    value = found[0];
                    matchFull = found[1];
                }
                default -> value = JsonPath.pick(responseBody, path);
            }
            // An empty result neither overwrites an existing session value nor produces a summary
            // row; a later rule with the same var overwrites an earlier one.
            if (!value.isEmpty()) {
                session.put(var, value);
                Map<String, Object> got = new LinkedHashMap<>();
                got.put("var", var);
                got.put("from", from.isEmpty() ? "body" : from);
                got.put("path", path);
                got.put("value", abbreviate(value, 200));
                if (matchFull != null) {
                    got.put("match", abbreviate(matchFull, 200));
                }
                extracted.add(got);
            }
        }
        return extracted;
    }

    /** 超过 {@code max} 字时截断并加标记. */
    private static String abbreviate(String s, int max) {
        if (s == null) return "";
        // Example: with max 200, a 250-character value keeps its first 200 characters and gets the
        // truncation marker appended.
        return s.length() > max ? s.substring(0, max) + "...(截断)" : s;
    }

    /** 按名取头值, 不区分大小写; 找不到或值为 null 时返回空串. */
    private static String headerValue(Map<String, String> headers, String name) {
        if (headers == null) {
            return "";
        }
        // The first key that matches case-insensitively, in the map's iteration order, wins.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue() == null ? "" : e.getValue();
            }
        }
        return "";
    }

    /** 从 {@code name=value; Path=/; ...} 形式的行中取指定 cookie 的值, 名称不区分大小写. */
    private static String cookieValue(List<String> setCookies, String name) {
        if (setCookies == null) {
            return "";
        }
        for (String line : setCookies) {
            if (line == null) continue;
            // Only the name=value part before the first semicolon is examined. Example: SID=abc;
            // Path=/ gives pair SID=abc and value abc. Lines with no = or with an empty name are
            // skipped, and the first matching line wins.
            int semi = line.indexOf(';');
            String pair = semi < 0 ? line : line.substring(0, semi);
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            if (pair.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return "";
    }

    /**
     * 返回 {@code [value, match]}: value 为第 1 组 (没有则为整个匹配), match 为整个匹配;
     * 无匹配或正则无效时返回 {@code ["", null]}.
     */
    private static String[] regexValue(String body, String pattern) {
        if (body == null || body.isEmpty()) {
            return new String[] {"", null};
        }
        try {
            // DOTALL lets . match newlines, so a pattern can span lines of the body; an invalid
            // pattern throws PatternSyntaxException, which is caught below.
            Matcher m = Pattern.compile(pattern, Pattern.DOTALL).matcher(body);
            if (!m.find()) {
                return new String[] {"", null};
            }
            String full = m.group();
            // When group 1 exists but took no part in the match it is null, and the whole match is
            // used instead.
            String v = (m.groupCount() >= 1 && m.group(1) != null) ? m.group(1) : full;
            return new String[] {v, full};
        } catch (Exception e) {
            return new String[] {"", null};
        }
    }

    /** 规则可为 List 或 JSON 字符串; 其他或解析失败时为空列表. */
    private static List<?> normalizeRules(Object rulesRaw) {
        // A list is returned as is, without copying.
        if (rulesRaw instanceof List<?> l) {
            return l;
        }
        if (rulesRaw instanceof String s && !s.isBlank()) {
            try {
                return Json.list(s);
            } catch (Exception e) {
                return List.of();
            }
        }
        return List.of();
    }

    // ===== 从响应 Map 中取响应头 / Set-Cookie =====

    /** 取响应 Map 中的 {@code headers} (Map 或 JSON 字符串). */
    public static Map<String, String> headersFrom(Object responseMap) {
        // Header values are stringified, with null becoming an empty string, and keys keep the
        // source map's order.
        if (responseMap instanceof Map<?, ?> m) {
            Object h = m.get("headers");
            if (h instanceof Map<?, ?> hm) {
                Map<String, String> out = new LinkedHashMap<>();
                hm.forEach((k, v) -> out.put(String.valueOf(k), v == null ? "" : String.valueOf(v)));
                return out;
            }
            if (h instanceof String s && !s.isBlank()) {
                Map<String, Object> parsed = Json.map(s);
                Map<String, String> out = new LinkedHashMap<>();
                parsed.forEach((k, v) -> out.put(k, v == null ? "" : String.valueOf(v)));
                return out;
            }
        }
        return Map.of();
    }

    /** 取响应 Map 中的 {@code setCookies} (List 或 JSON 字符串). */
    public static List<String> setCookiesFrom(Object responseMap) {
        if (responseMap instanceof Map<?, ?> m) {
            Object sc = m.get("setCookies");
            // List items go through String.valueOf, so a null item becomes the text null.
            if (sc instanceof List<?> l) {
                List<String> out = new ArrayList<>();
                l.forEach(x -> out.add(String.valueOf(x)));
                return out;
            }
            if (sc instanceof String s && !s.isBlank()) {
                try {
                    // A JSON string that is not an array of strings yields an empty list.
                    return Json.M.readValue(s, new TypeReference<List<String>>() {});
                } catch (Exception e) {
                    return List.of();
                }
            }
        }
        return List.of();
    }
}
