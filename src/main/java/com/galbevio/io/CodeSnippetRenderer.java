/*
 * Turns a prepared request into a runnable client snippet in one of four languages. render
 * normalises the language name and dispatches, sending curl to CurlRenderer and building the other
 * three here from shared helpers. Each builder reads the method, body kind, URL and headers from
 * the request, takes header maps and parsed form rows from CurlRenderer, and quotes every literal
 * through lit, so one JSON escaper serves Python, JavaScript and Java. Snippets are assembled in
 * local StringBuilders with no state kept between calls.
 */
package com.galbevio.io;

import com.galbevio.core.exec.ExecService;
import com.galbevio.core.util.Json;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * 接口试用的代码片段：curl（bash）/ python（requests）/ javascript（fetch，Node 18+ ESM 或浏览器）/ java（OkHttp 4）。
 * 请求体按 bodyType 渲染（raw 文本、form 键值、form-data 多段含文件行、binary 本地文件），
 * 字符串字面量用 JSON 转义（三种语言通用）。lang 为空按 curl。
 */
public final class CodeSnippetRenderer {

    /** 支持的语言（lang 取值）。 */
    public static final List<String> LANGS = List.of("curl", "python", "javascript", "java");

    private CodeSnippetRenderer() {}

    public static String render(String lang, ExecService.PreparedRequest req) {
        // The value is trimmed and lower-cased before matching, so " Python " selects python.
        String l = lang == null || lang.isBlank() ? "curl" : lang.trim().toLowerCase();
        return switch (l) {
            case "curl" -> CurlRenderer.render(req);
            case "python" -> python(req);
            case "javascript" -> javascript(req);
            case "java" -> java(req);
            // The message echoes the raw lang the caller sent, not the normalised one, and lists
            // the LANGS choices.
            default -> throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "不支持的代码片段语言: " + lang + "（可选 " + String.join("/", LANGS) + "）");
        };
    }

    private static String method(ExecService.PreparedRequest req) {
        // A null or blank method becomes GET, and any other is upper-cased, e.g. "patch" →
        // "PATCH".
        return req.method() == null || req.method().isBlank() ? "GET" : req.method().toUpperCase();
    }

    private static String bodyType(ExecService.PreparedRequest req) {
        // Body kind is "none" whenever the body text is null or empty, whatever bodyType says; for
        // example, bodyType "json" with body "" gives "none". Kinds the builders don't name fall
        // to their default raw-text branch.
        boolean none = req.body() == null || req.body().isEmpty() || "none".equalsIgnoreCase(req.bodyType());
        return none ? "none" : req.bodyType().toLowerCase();
    }

    /** JSON 字符串字面量（Python/JS/Java 通用）。 */
    private static String lit(String s) {
        // Null is mapped to the empty string before JSON quoting, so the output is always a quoted
        // string.
        return Json.toJson(s == null ? "" : s);
    }

    // ---------- Python requests ----------

    private static String python(ExecService.PreparedRequest req) {
        StringBuilder sb = new StringBuilder("import requests\n\n");
        sb.append("url = ").append(lit(req.url())).append('\n');
        // Headers are emitted as a JSON object of strings, which is also valid Python dict syntax.
        sb.append("headers = ").append(Json.toJson(CurlRenderer.headersWithType(req))).append('\n');
        String args = "headers=headers";
        switch (bodyType(req)) {
            case "none" -> { }
            case "form" -> {
                sb.append("data = ").append(Json.toJson(CurlRenderer.formFields(req.body()))).append('\n');
                args += ", data=data";
            }
            case "form-data" -> {
                StringBuilder data = new StringBuilder();
                StringBuilder files = new StringBuilder();
                // Each row goes either to files as (key, (name, open(path, "rb"))) or to data as a
                // (key, value) tuple, and tuple lists keep repeated keys and row order.
                for (Map<String, Object> r : CurlRenderer.formDataRows(req.body())) {
                    String k = lit(Json.str(r, "key"));
                    if ("file".equals(Json.str(r, "type"))) {
                        files.append("    (").append(k).append(", (").append(lit(fileName(r))).append(", open(")
                                .append(lit(Json.str(r, "value"))).append(", \"rb\"))),\n");
                    } else {
                        data.append("    (").append(k).append(", ").append(lit(Json.str(r, "value"))).append("),\n");
                    }
                }
                // Both lists are always emitted, even when empty; a form with only text rows still
                // produces "files = [" followed by "]".
                sb.append("data = [\n").append(data).append("]\n");
                sb.append("files = [\n").append(files).append("]\n");
                args += ", data=data, files=files";
            }
            case "binary" -> {
                // A binary body holds a local file path, so the snippet opens that file instead of
                // embedding content.
                sb.append("data = open(").append(lit(req.body())).append(", \"rb\")\n");
                args += ", data=data";
            }
            default -> {
                sb.append("data = ").append(lit(req.body())).append('\n');
                // Raw text is passed to requests as UTF-8 encoded bytes.
                args += ", data=data.encode(\"utf-8\")";
            }
        }
        // The method is quoted as a string argument, and args carries whatever keyword arguments
        // the chosen branch added.
        sb.append("\nresponse = requests.request(").append(lit(method(req))).append(", url, ").append(args).append(")\n");
        sb.append("print(response.status_code)\nprint(response.text)\n");
        return sb.toString();
    }

    // ---------- JavaScript fetch ----------

    private static String javascript(ExecService.PreparedRequest req) {
        StringBuilder pre = new StringBuilder();
        String body = null;
        String bt = bodyType(req);
        switch (bt) {
            case "none" -> { }
            case "form" -> body = "new URLSearchParams(" + Json.toJson(CurlRenderer.formFields(req.body())) + ")";
            case "form-data" -> {
                pre.append("const form = new FormData();\n");
                for (Map<String, Object> r : CurlRenderer.formDataRows(req.body())) {
                    String k = lit(Json.str(r, "key"));
                    if ("file".equals(Json.str(r, "type"))) {
                        // File rows wrap the bytes read by readFileSync in a Blob and pass the
                        // display name as FormData's third argument.
                        pre.append("form.append(").append(k).append(", new Blob([readFileSync(")
                                .append(lit(Json.str(r, "value"))).append(")]), ").append(lit(fileName(r))).append(");\n");
                    } else {
                        pre.append("form.append(").append(k).append(", ").append(lit(Json.str(r, "value"))).append(");\n");
                    }
                }
                body = "form";
            }
            case "binary" -> body = "readFileSync(" + lit(req.body()) + ")";
            default -> body = lit(req.body());
        }
        StringBuilder sb = new StringBuilder();
        // The node:fs import is added only when a form-data row reads a file or the body is
        // binary, so other snippets need no Node module.
        if (pre.indexOf("readFileSync") >= 0 || "binary".equals(bt)) {
            sb.append("import { readFileSync } from \"node:fs\";\n\n");
        }
        sb.append(pre.isEmpty() ? "" : pre + "\n");
        sb.append("const response = await fetch(").append(lit(req.url())).append(", {\n");
        sb.append("  method: ").append(lit(method(req))).append(",\n");
        sb.append("  headers: ").append(Json.toJson(CurlRenderer.headersWithType(req))).append(",\n");
        // The body key is left out for "none", so bodiless requests carry no body property.
        if (body != null) sb.append("  body: ").append(body).append(",\n");
        sb.append("});\n");
        sb.append("console.log(response.status);\nconsole.log(await response.text());\n");
        return sb.toString();
    }

    // ---------- Java OkHttp ----------

    private static String java(ExecService.PreparedRequest req) {
        String m = method(req);
        // OkHttp：GET/HEAD 不允许带体；POST/PUT/PATCH 必须有体
        boolean noBodyAllowed = "GET".equals(m) || "HEAD".equals(m);
        Map<String, String> headers = CurlRenderer.headersWithType(req);
        // Content-Type is found case-insensitively, and its value feeds MediaType.parse for binary
        // and raw bodies; without the header the generated code passes the literal null.
        String ct = headers.entrySet().stream().filter(e -> "Content-Type".equalsIgnoreCase(e.getKey()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        String mediaType = ct == null ? "null" : "MediaType.parse(" + lit(ct) + ")";
        StringBuilder sb = new StringBuilder();
        sb.append("import java.io.File;\nimport okhttp3.*;\n\n");
        sb.append("OkHttpClient client = new OkHttpClient();\n");
        String bodyVar = "null";
        // GET and HEAD force "none" whatever the body is, so any body on those methods is dropped
        // from the snippet.
        String bt = noBodyAllowed ? "none" : bodyType(req);
        switch (bt) {
            case "none" -> {
                // Methods such as DELETE with no body also get this empty body; only GET and HEAD
                // leave bodyVar as the literal null.
                if (!noBodyAllowed) {
                    sb.append("RequestBody body = RequestBody.create(new byte[0], null);\n");
                    bodyVar = "body";
                }
            }
            case "form" -> {
                sb.append("RequestBody body = new FormBody.Builder()\n");
                CurlRenderer.formFields(req.body()).forEach((k, v) ->
                        sb.append("        .add(").append(lit(k)).append(", ").append(lit(v)).append(")\n"));
                sb.append("        .build();\n");
                bodyVar = "body";
            }
            case "form-data" -> {
                sb.append("RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)\n");
                for (Map<String, Object> r : CurlRenderer.formDataRows(req.body())) {
                    String k = lit(Json.str(r, "key"));
                    if ("file".equals(Json.str(r, "type"))) {
                        sb.append("        .addFormDataPart(").append(k).append(", ").append(lit(fileName(r)))
                                .append(", RequestBody.create(new File(").append(lit(Json.str(r, "value"))).append("), null))\n");
                    } else {
                        sb.append("        .addFormDataPart(").append(k).append(", ").append(lit(Json.str(r, "value"))).append(")\n");
                    }
                }
                sb.append("        .build();\n");
                bodyVar = "body";
            }
            case "binary" -> {
                sb.append("RequestBody body = RequestBody.create(new File(").append(lit(req.body())).append("), ")
                        .append(mediaType).append(");\n");
                bodyVar = "body";
            }
            default -> {
                sb.append("RequestBody body = RequestBody.create(").append(lit(req.body())).append(", ")
                        .append(mediaType).append(");\n");
                bodyVar = "body";
            }
        }
        sb.append("Request request = new Request.Builder()\n");
        sb.append("        .url(").append(lit(req.url())).append(")\n");
        sb.append("        .method(").append(lit(m)).append(", ").append(bodyVar).append(")\n");
        // Every header is added here, including a Content-Type already used for the body's media
        // type.
        headers.forEach((k, v) -> sb.append("        .addHeader(").append(lit(k)).append(", ").append(lit(v)).append(")\n"));
        sb.append("        .build();\n");
        sb.append("try (Response response = client.newCall(request).execute()) {\n");
        sb.append("    System.out.println(response.code());\n");
        sb.append("    System.out.println(response.body().string());\n");
        sb.append("}\n");
        return sb.toString();
    }

    /** form-data 文件行的上传显示名：填了 fileName 用它，否则取本地路径的末段。 */
    private static String fileName(Map<String, Object> row) {
        if (!Json.str(row, "fileName").isBlank()) return Json.str(row, "fileName");
        String path = Json.str(row, "value");
        // The name is the text after the last slash or backslash, so "C:\data\a.png" gives
        // "a.png"; a path with neither separator is used whole, since max(-1, -1) + 1 = 0.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
