/*
 * Wraps one shared Jackson ObjectMapper so that other classes can parse JSON text into ordered
 * maps or lists of maps, serialize objects, and read map values as text. Parse and serialize
 * failures are rethrown as IllegalStateException, while null, blank or literal "null" input yields
 * an empty collection.
 */
package com.galbevio.core.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jackson 全局工具:单一 {@link ObjectMapper} 实例、解析 Map/List、序列化、Map 取文本。
 */
public final class Json {

    /** 共享的 mapper 实例。 */
    public static final ObjectMapper M = new ObjectMapper();

    private Json() {}

    /** 解析 JSON 对象文本为 Map(null/blank/"null" → 空 Map;解析失败抛 IllegalStateException)。 */
    public static Map<String, Object> map(String json) {
        // This guard runs before Jackson, so a "null" document yields an empty LinkedHashMap
        // instead of a null result; the trim lets " null " match as well.
        if (json == null || json.isBlank() || "null".equals(json.trim())) return new LinkedHashMap<>();
        try { return M.readValue(json, new TypeReference<Map<String, Object>>() {}); }
        catch (Exception e) { throw new IllegalStateException("JSON 对象解析失败: " + e.getMessage(), e); }
    }

    /** 解析 JSON 数组文本为 List&lt;Map&gt;(null/blank/"null" → 空 List;解析失败抛 IllegalStateException)。 */
    public static List<Map<String, Object>> list(String json) {
        if (json == null || json.isBlank() || "null".equals(json.trim())) return new ArrayList<>();
        try {
            List<Map<String, Object>> v = M.readValue(json, new TypeReference<List<Map<String, Object>>>() {});
            // Jackson may still return null here, so this check ensures callers never receive
            // null.
            return v == null ? new ArrayList<>() : v;
        } catch (Exception e) { throw new IllegalStateException("JSON 数组解析失败: " + e.getMessage(), e); }
    }

    /** 序列化任意对象为 JSON 文本。 */
    public static String toJson(Object o) {
        try { return M.writeValueAsString(o); }
        catch (Exception e) { throw new IllegalStateException("JSON 序列化失败", e); }
    }

    /** Map 取文本:null → "",否则 String.valueOf。 */
    public static String str(Map<String, Object> m, String key) {
        if (m == null) return "";
        Object v = m.get(key);
        // Non-string values go through String.valueOf, so an Integer 0 becomes "0" and a nested
        // map becomes its Map toString form, not JSON.
        return v == null ? "" : String.valueOf(v);
    }
}
