package com.galbevio.io;

import com.galbevio.core.exec.ExecService;
import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把已解析的请求渲染为可直接在 bash 里执行的 cURL 命令（单引号转义，多行以 \ 续行）。
 * 请求体按 bodyType：json/graphql/xml/text → --data-raw；form（键值 JSON）→ --data-urlencode；
 * form-data（行数组）→ -F / --form-string；binary（本地路径）→ --data-binary @路径。
 * 未显式给 Content-Type 时按 bodyType 补上，与发送时一致。
 */
public final class CurlRenderer {

    private CurlRenderer() {}

    public static String render(ExecService.PreparedRequest req) {
        List<String> parts = new ArrayList<>();
        String method = req.method() == null || req.method().isBlank() ? "GET" : req.method().toUpperCase();
        parts.add("HEAD".equals(method) ? "curl -I " + quote(req.url()) : "curl -X " + method + " " + quote(req.url()));
        Map<String, String> headers = headersWithType(req);
        headers.forEach((k, v) -> parts.add("-H " + quote(k + ": " + v)));
        String bodyType = req.bodyType() == null ? "" : req.bodyType().toLowerCase();
        String body = req.body();
        if (body != null && !body.isEmpty() && !"none".equals(bodyType)) {
            switch (bodyType) {
                case "form" -> formFields(body).forEach((k, v) -> parts.add("--data-urlencode " + quote(k + "=" + v)));
                case "form-data" -> {
                    for (Map<String, Object> r : formDataRows(body)) {
                        if ("file".equals(Json.str(r, "type"))) {
                            String f = Json.str(r, "key") + "=@" + Json.str(r, "value");
                            if (!Json.str(r, "fileName").isBlank()) f += ";filename=" + Json.str(r, "fileName");
                            parts.add("-F " + quote(f));
                        } else {
                            parts.add("--form-string " + quote(Json.str(r, "key") + "=" + Json.str(r, "value")));
                        }
                    }
                }
                case "binary" -> parts.add("--data-binary " + quote("@" + body));
                default -> parts.add("--data-raw " + quote(body));
            }
        }
        return String.join(" \\\n  ", parts);
    }

    /** 请求头副本；raw 类请求体未带 Content-Type（不分大小写）时按 bodyType 补上。 */
    static Map<String, String> headersWithType(ExecService.PreparedRequest req) {
        Map<String, String> headers = new LinkedHashMap<>(req.headers() == null ? Map.of() : req.headers());
        String ct = contentTypeOf(req.bodyType());
        boolean hasBody = req.body() != null && !req.body().isEmpty();
        if (ct != null && hasBody && headers.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
            headers.put("Content-Type", ct);
        }
        return headers;
    }

    /** raw 类请求体的默认 Content-Type；form/form-data/none 由客户端自行决定，返回 null。 */
    static String contentTypeOf(String bodyType) {
        if (bodyType == null) return null;
        return switch (bodyType.toLowerCase()) {
            case "json", "graphql" -> "application/json";
            case "xml" -> "application/xml";
            case "text" -> "text/plain";
            case "binary" -> "application/octet-stream";
            default -> null;
        };
    }

    /** form 请求体（键值 JSON 对象）→ 有序键值；不是 JSON 对象时按 a=1&b=2 拆。 */
    static Map<String, String> formFields(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            Json.map(body).forEach((k, v) -> out.put(k, v == null ? "" : String.valueOf(v)));
        } catch (IllegalStateException e) {
            return CurlParser.formMap(body);
        }
        return out;
    }

    /** form-data 请求体（行数组）→ 启用且有 key 的行。 */
    static List<Map<String, Object>> formDataRows(String body) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : Json.list(body)) {
            if (!Boolean.TRUE.equals(r.get("disabled")) && !Json.str(r, "key").isBlank()) out.add(r);
        }
        return out;
    }

    /** bash 单引号：内部的 ' 写成 '\''。 */
    static String quote(String s) {
        return "'" + (s == null ? "" : s).replace("'", "'\\''") + "'";
    }
}
