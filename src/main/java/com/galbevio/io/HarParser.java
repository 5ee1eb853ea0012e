package com.galbevio.io;

import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HAR（HTTP Archive 1.2）解析：每个 entry 的 request 转为一条扫描候选（scan_result.apis 的元素），
 * 字段与源码扫描候选同形（name/ai_name、method、url、headers、query、body_type、body），由用户在「接口扫描」勾选入库。
 * 映射是 {@link IoService#exportHar} 的逆向：url 的查询串拆进 query 行，postData 按 mimeType 定请求体类型。
 */
public final class HarParser {

    private HarParser() {}

    /** 解析 HAR 文本；不是 HAR（非 JSON、或没有 log.entries 数组）返回 null。 */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> tryParse(String content) {
        if (content == null || !content.trim().startsWith("{")) return null;
        Map<String, Object> root;
        try {
            root = Json.map(content.trim());
        } catch (IllegalStateException e) {
            return null;
        }
        if (!(root.get("log") instanceof Map<?, ?> log) || !(log.get("entries") instanceof List<?> entries)) return null;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : entries) {
            if (e instanceof Map<?, ?> entry && entry.get("request") instanceof Map<?, ?> req) {
                out.add(candidate((Map<String, Object>) req));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> candidate(Map<String, Object> req) {
        String method = Json.str(req, "method").toUpperCase(Locale.ROOT);
        if (method.isBlank()) method = "GET";
        String url = Json.str(req, "url");
        List<Map<String, Object>> query = new ArrayList<>();
        int q = url.indexOf('?');
        if (q >= 0) {
            query.addAll(CurlParser.pairs(url.substring(q + 1)));
            url = url.substring(0, q);
        }
        List<Map<String, Object>> headers = new ArrayList<>();
        if (req.get("headers") instanceof List<?> hs) {
            for (Object o : hs) {
                if (!(o instanceof Map<?, ?> h)) continue;
                String name = Json.str((Map<String, Object>) h, "name");
                // HTTP/2 伪头（:authority 等）与 Content-Length 由发送时重新生成
                if (name.isBlank() || name.startsWith(":") || "Content-Length".equalsIgnoreCase(name)) continue;
                headers.add(IoService.row(name, Json.str((Map<String, Object>) h, "value")));
            }
        }
        String bodyType = "none";
        String body = "";
        if (req.get("postData") instanceof Map<?, ?> pd) {
            Map<String, Object> post = (Map<String, Object>) pd;
            String mime = Json.str(post, "mimeType").toLowerCase(Locale.ROOT);
            String text = Json.str(post, "text");
            List<Map<String, Object>> params = new ArrayList<>();
            if (post.get("params") instanceof List<?> ps) {
                for (Object o : ps) {
                    if (o instanceof Map<?, ?> p) params.add((Map<String, Object>) p);
                }
            }
            if (mime.contains("multipart/form-data")) {
                bodyType = "form-data";
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> p : params) {
                    Map<String, Object> r = IoService.row(Json.str(p, "name"), Json.str(p, "value"));
                    // 文件行：HAR 不含文件内容，只留文件名，入库后由用户重新选择文件
                    if (!Json.str(p, "fileName").isBlank()) {
                        r.put("type", "file");
                        r.put("value", "");
                        r.put("fileName", Json.str(p, "fileName"));
                    }
                    rows.add(r);
                }
                body = Json.toJson(rows);
            } else if (mime.contains("x-www-form-urlencoded")) {
                bodyType = "form";
                Map<String, Object> kv = new LinkedHashMap<>();
                if (!params.isEmpty()) {
                    for (Map<String, Object> p : params) kv.put(Json.str(p, "name"), Json.str(p, "value"));
                } else {
                    kv.putAll(CurlParser.formMap(text));
                }
                body = Json.toJson(kv);
            } else if (!text.isEmpty()) {
                String t = text.trim();
                bodyType = mime.contains("json") || t.startsWith("{") || t.startsWith("[") ? "json"
                        : mime.contains("xml") ? "xml" : "text";
                body = text;
            }
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("name", method + " " + CurlParser.pathOf(url));
        c.put("method", method);
        c.put("url", url);
        c.put("headers", headers);
        c.put("query", query);
        c.put("body_type", bodyType);
        c.put("body", body);
        c.put("source", "HAR");
        c.put("ai_name", "");
        c.put("ai_desc", "");
        return c;
    }
}
