/*
 * Builds a project's API documentation from database rows and renders it either as Markdown text
 * or as one self-contained HTML page. docBundle runs a fixed set of queries for the project,
 * folders, API definitions, mock rules, notes and saved examples. It reshapes each API row into an
 * ordered map with parsed JSON columns, masked credential headers, its examples and at most one
 * matching mock address. markdown and html both call docBundle first, then walk the API list in
 * query order, emitting a folder heading whenever folderId changes, with apiMarkdown and apiHtml
 * rendering one entry each. The small helpers parse JSON leniently, returning empty values instead
 * of throwing, and escape text for Markdown tables or HTML.
 */
package com.galbevio.share;

import com.fasterxml.jackson.databind.JsonNode;
import com.galbevio.core.util.Json;
import com.galbevio.mock.MockServer;
import com.galbevio.store.Db;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 项目级接口文档：markdown / html 导出。
 *  - bundle：一次性取齐 项目/目录/接口/Mock/笔记/示例响应
 *  - markdown：Markdown 文本
 *  - html：自包含单页（内联样式）
 */
@Service
public class DocService {

    /**
     * Source of every row used here; each query binds the project id through a positional ?
     * parameter.
     */
    private final Db db;
    /**
     * Only the port is read from this server, to build the local mock addresses in the bundle.
     */
    private final MockServer mockServer;

    public DocService(Db db, MockServer mockServer) {
        this.db = db;
        this.mockServer = mockServer;
    }

    /** 取齐导出所需的全部数据。 */
    public Map<String, Object> docBundle(String projectId) {
        // A null result from queryOne is treated as a missing project and becomes a 404, so
        // markdown and html fail the same way because both start with docBundle.
        Map<String, Object> project = db.queryOne(
                "SELECT id,name,description,success_rule FROM project WHERE id=?", projectId);
        if (project == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + projectId);
        }
        // The renderers use this list only as a lookup table by id, so its order does not decide
        // where headings appear; the order of the apis list does.
        List<Map<String, Object>> folders = db.query(
                "SELECT id,parent_id,name,sort FROM folder WHERE project_id=? AND deleted=0 ORDER BY sort, created_at",
                projectId);
        // This sort, then created_at order, drives the output order and the grouping: a heading is
        // emitted only when folderId differs from the previous API, so APIs of one folder that are
        // not adjacent produce the heading again.
        List<Map<String, Object>> apis = db.query(
                "SELECT * FROM api_def WHERE project_id=? AND deleted=0 ORDER BY sort, created_at",
                projectId);
        List<Map<String, Object>> mocks = db.query(
                "SELECT * FROM mock_rule WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId);
        // Only the 50 most recently updated notes are exported, newest first.
        List<Map<String, Object>> notes = db.query(
                "SELECT id,kind,title,content,updated_at,visibility,owner_id FROM project_note"
                + " WHERE project_id=? AND deleted=0 ORDER BY updated_at DESC LIMIT 50", projectId);

        // 一次取齐所有接口的示例响应，避免逐接口查（N+1）
        Map<String, List<Map<String, Object>>> examplesByApi = new LinkedHashMap<>();
        // One query with a subquery fetches the examples for all live APIs of the project, grouped
        // by api_id with each list kept in created_at order; three rows for API A and one for B
        // give two keys.
        for (Map<String, Object> ex : db.query(
                "SELECT api_id, name, response, created_at FROM api_example WHERE api_id IN"
                + " (SELECT id FROM api_def WHERE project_id=? AND deleted=0) ORDER BY created_at", projectId)) {
            // computeIfAbsent creates the list on the first row seen for an id, and later rows for
            // that id are appended to it.
            examplesByApi.computeIfAbsent(Json.str(ex, "api_id"), k -> new ArrayList<>()).add(ex);
        }

        List<Map<String, Object>> apiDocs = new ArrayList<>();
        for (Map<String, Object> a : apis) {
            Map<String, Object> one = new LinkedHashMap<>();
            // The id is kept as the raw column value, while the other fields go through Json.str.
            one.put("id", a.get("id"));
            one.put("folderId", Json.str(a, "folder_id"));
            one.put("name", Json.str(a, "name"));
            one.put("method", Json.str(a, "method"));
            one.put("url", Json.str(a, "url"));
            one.put("kind", Json.str(a, "kind"));
            one.put("status", Json.str(a, "status"));
            one.put("description", Json.str(a, "description"));
            // JSON array columns become lists of object entries; anything unparseable or not an
            // array yields an empty list.
            one.put("query", parseArray(a, "query"));
            // Masking happens here, before the entry is stored, so neither renderer ever sees the
            // raw credential values.
            one.put("headers", redactHeaders(parseArray(a, "headers")));
            one.put("bodyType", Json.str(a, "body_type"));
            one.put("body", Json.str(a, "body"));
            one.put("asserts", parseArray(a, "asserts"));
            one.put("authType", authTypeOf(Json.str(a, "auth")));

            List<Map<String, Object>> examples = new ArrayList<>();
            for (Map<String, Object> ex : examplesByApi.getOrDefault(Json.str(a, "id"), List.of())) {
                // A missing response column falls back to "{}"; status and body are read from the
                // parsed object and default to "" when absent or unparseable.
                Map<String, Object> resp = parseObj(String.valueOf(ex.getOrDefault("response", "{}")));
                Map<String, Object> exampleDoc = new LinkedHashMap<>();
                exampleDoc.put("name", ex.get("name"));
                exampleDoc.put("status_code", resp.getOrDefault("status", ""));
                exampleDoc.put("body", resp.getOrDefault("body", ""));
                examples.add(exampleDoc);
            }
            one.put("examples", examples);

            // 只引用该接口已存在的 Mock（可用就给地址，不代建）
            String urlPath = pathOf(Json.str(a, "url"));
            // Picks the first mock rule, in created_at order, whose method matches ignoring case
            // and whose non-blank path is a prefix of the API path; for GET {{base}}/users/1 the
            // path is /users/1, and a GET rule on /users matches.
            one.put("mock", mocks.stream()
                    .filter(m -> Json.str(m, "method").equalsIgnoreCase(Json.str(a, "method"))
                            && !Json.str(m, "path").isBlank()
                            && (urlPath.startsWith(Json.str(m, "path")) || Json.str(m, "path").equals(urlPath)))
                    .findFirst()
                    .map(m -> Map.of(
                            "path", Json.str(m, "path"),
                            "url", "http://127.0.0.1:" + mockServer.getPort() + Json.str(m, "path"),
                            "statusCode", m.get("status_code"),
                            "body", Json.str(m, "response_body")))
                    .orElse(null));
            apiDocs.add(one);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("project", project);
        out.put("folders", folders);
        out.put("apis", apiDocs);
        out.put("notes", notes);
        // Base address of the local mock server, exported alongside the per-API mock URLs.
        out.put("mockBase", "http://127.0.0.1:" + mockServer.getPort());
        return out;
    }

    // ───────────────────────────── Markdown 导出 ─────────────────────────────

    @SuppressWarnings("unchecked")
    public String markdown(String projectId) {
        Map<String, Object> bundle = docBundle(projectId);
        StringBuilder md = new StringBuilder();
        Map<String, Object> project = asMap(bundle.get("project"));
        // The first line is the title, which the summary line inserted after the loop relies on.
        md.append("# ").append(Json.str(project, "name")).append(" — 接口文档\n\n");
        String desc = Json.str(project, "description");
        if (!desc.isBlank()) {
            // Every line of a multi-line description is prefixed with "> " so the whole text stays
            // inside the block quote.
            md.append("> ").append(desc.replace("\n", "\n> ")).append("\n\n");
        }
        List<Map<String, Object>> folders = (List<Map<String, Object>>) bundle.get("folders");
        List<Map<String, Object>> apis = (List<Map<String, Object>>) bundle.get("apis");
        int total = 0;
        String lastFolder = null;
        for (Map<String, Object> a : apis) {
            // 目录分组标题（简单：按 folder_id 变化插入）
            String fid = String.valueOf(a.get("folderId"));
            // lastFolder is updated even when the id is missing from folders, so an unknown folder
            // produces no heading and is not looked up again for the following APIs.
            if (!fid.isBlank() && !fid.equals(lastFolder)) {
                lastFolder = fid;
                folders.stream().filter(f -> f.get("id").equals(fid)).findFirst()
                        .ifPresent(f -> md.append("\n## ").append(Json.str(f, "name")).append("\n"));
            }
            md.append(apiMarkdown(a));
            total++;
        }
        // The summary is inserted after the first newline, right below the title, and only once
        // the loop has finished, because the API count is known only then.
        md.insert(md.indexOf("\n") + 1, "\n共 " + total + " 个接口 · 导出自 Pylon（本地 API 测试工具）\n");
        return md.toString();
    }

    @SuppressWarnings("unchecked")
    public String apiMarkdown(Map<String, Object> a) {
        StringBuilder md = new StringBuilder();
        md.append("\n### ").append(a.get("method")).append(" ").append(a.get("url")).append("\n\n");
        md.append("**").append(a.get("name")).append("**");
        String desc = String.valueOf(a.getOrDefault("description", ""));
        if (!desc.isBlank()) {
            md.append("\n\n").append(desc).append("\n");
        }
        // Both tables are skipped entirely when their rows list is empty.
        appendKvTable(md, "查询参数", asList(a.get("query")));
        appendKvTable(md, "请求头", asList(a.get("headers")));

        String bodyType = String.valueOf(a.getOrDefault("bodyType", "none"));
        String body = String.valueOf(a.getOrDefault("body", ""));
        // A request body is shown only when its type is not "none" and the text is not blank.
        if (!"none".equals(bodyType) && !body.isBlank()) {
            // langOf labels the code fence, so JSON and XML bodies get syntax highlighting and
            // other types get a plain fence.
            md.append("\n**请求体**（").append(bodyType).append("）\n\n```")
                    .append(langOf(bodyType)).append("\n").append(body).append("\n```\n");
        }

        List<Map<String, Object>> asserts = asList(a.get("asserts"));
        if (!asserts.isEmpty()) {
            // Assertion values are appended as they are, without the pipe and newline handling
            // that str applies to the key-value tables.
            md.append("\n**断言**\n\n| 目标 | 比较 | 期望 |\n|---|---|---|\n");
            for (Map<String, Object> x : asserts) {
                md.append("| ").append(x.getOrDefault("target", ""))
                        .append(" | ").append(x.getOrDefault("op", ""))
                        .append(" | ").append(x.getOrDefault("expect", "")).append(" |\n");
            }
        }

        List<Map<String, Object>> examples = asList(a.get("examples"));
        for (Map<String, Object> ex : examples) {
            md.append("\n**示例响应**：").append(ex.getOrDefault("name", ""))
                    .append("（").append(ex.getOrDefault("status_code", "")).append("）\n\n```json\n")
                    .append(String.valueOf(ex.getOrDefault("body", ""))).append("\n```\n");
        }

        Object mock = a.get("mock");
        // The pattern match fails for null, which is what docBundle stores when no mock rule
        // matched, so no Mock line is written then.
        if (mock instanceof Map<?, ?> m && !m.isEmpty()) {
            md.append("\n**Mock 地址**：`").append(m.get("url")).append("`（本地 Mock 服务，")
                    .append(a.get("method")).append(" ").append(m.get("path")).append("）\n");
        }
        return md.toString();
    }

    // ───────────────────────────── HTML 导出 ─────────────────────────────

    @SuppressWarnings("unchecked")
    public String html(String projectId) {
        Map<String, Object> bundle = docBundle(projectId);
        Map<String, Object> project = asMap(bundle.get("project"));
        List<Map<String, Object>> folders = (List<Map<String, Object>>) bundle.get("folders");
        List<Map<String, Object>> apis = (List<Map<String, Object>>) bundle.get("apis");

        StringBuilder body = new StringBuilder();
        // The meta line counts all exported APIs and stamps today's date from LocalDate.now in the
        // system default zone.
        body.append("<div class='card'><h1>").append(esc(Json.str(project, "name")))
                .append(" · 接口文档</h1>")
                .append("<div class='meta'>共 ").append(apis.size()).append(" 个接口 · 导出于 ")
                .append(LocalDate.now()).append(" · Pylon 本地生成</div>");
        String desc = Json.str(project, "description");
        if (!desc.isBlank()) {
            body.append("<p>").append(esc(desc)).append("</p>");
        }
        body.append("</div>");

        // 目录
        body.append("<div class='card'><h2>目录</h2><ul class='toc'>");
        for (Map<String, Object> a : apis) {
            // The href targets #api-<id>, matching the id attribute that apiHtml puts on each
            // card.
            body.append("<li><a href='#api-").append(esc(String.valueOf(a.get("id")))).append("'>")
                    .append("<code>").append(esc(String.valueOf(a.get("method")))).append("</code> ")
                    .append(esc(String.valueOf(a.get("name")))).append("</a></li>");
        }
        body.append("</ul></div>");

        // 正文（按目录分组）
        String lastFolder = null;
        for (Map<String, Object> a : apis) {
            String fid = String.valueOf(a.get("folderId"));
            // Same grouping rule as the Markdown export, but an id missing from folders still
            // emits a heading, with empty text.
            if (!fid.isBlank() && !fid.equals(lastFolder)) {
                lastFolder = fid;
                String fname = folders.stream().filter(f -> f.get("id").equals(fid))
                        .map(f -> Json.str(f, "name")).findFirst().orElse("");
                body.append("<h2 class='folder'>").append(esc(fname)).append("</h2>");
            }
            body.append(apiHtml(a));
        }

        // 笔记
        List<Map<String, Object>> notes = (List<Map<String, Object>>) bundle.get("notes");
        // The notes section is omitted when the project has no notes.
        if (!notes.isEmpty()) {
            body.append("<div class='card'><h2>项目笔记</h2>");
            for (Map<String, Object> n : notes) {
                body.append("<h3>").append(esc(Json.str(n, "title"))).append("</h3>")
                        .append("<pre class='note'>").append(esc(Json.str(n, "content"))).append("</pre>");
            }
            body.append("</div>");
        }

        // The stylesheet is inlined so the page needs no external files.
        return "<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>"
                + "<title>" + esc(Json.str(project, "name")) + " 接口文档</title>"
                + "<style>" + DOC_CSS + "</style></head><body>" + body + "</body></html>";
    }

    @SuppressWarnings("unchecked")
    private String apiHtml(Map<String, Object> a) {
        StringBuilder h = new StringBuilder();
        // The method is appended to the class name, so GET gives class mGET, which DOC_CSS
        // colours; span[class^='m'] supplies the shared badge style for any method.
        h.append("<div class='card' id='api-").append(esc(String.valueOf(a.get("id")))).append("'>")
                .append("<div><span class='m").append(esc(String.valueOf(a.get("method")))).append("'>")
                .append(esc(String.valueOf(a.get("method")))).append("</span> <b>")
                .append(esc(String.valueOf(a.get("name")))).append("</b></div>")
                .append("<div><code>").append(esc(String.valueOf(a.get("url")))).append("</code>")
                .append("sse".equals(a.get("kind")) ? " <span class='tag'>SSE</span>" : "").append("</div>");

        String desc = String.valueOf(a.getOrDefault("description", ""));
        if (!desc.isBlank()) {
            h.append("<p>").append(esc(desc)).append("</p>");
        }
        h.append(kvHtml("查询参数", asList(a.get("query"))));
        h.append(kvHtml("请求头", asList(a.get("headers"))));

        String bodyType = String.valueOf(a.getOrDefault("bodyType", "none"));
        String body = String.valueOf(a.getOrDefault("body", ""));
        if (!"none".equals(bodyType) && !body.isBlank()) {
            h.append("<h4>请求体（").append(esc(bodyType)).append("）</h4><pre>").append(esc(body)).append("</pre>");
        }

        List<Map<String, Object>> asserts = asList(a.get("asserts"));
        if (!asserts.isEmpty()) {
            h.append("<h4>断言</h4><table><tr><th>目标</th><th>比较</th><th>期望</th></tr>");
            for (Map<String, Object> x : asserts) {
                // str runs before esc, so a pipe in a cell shows up as \| here too, and newlines
                // become spaces.
                h.append("<tr><td>").append(esc(str(x.get("target")))).append("</td><td>")
                        .append(esc(str(x.get("op")))).append("</td><td>")
                        .append(esc(str(x.get("expect")))).append("</td></tr>");
            }
            h.append("</table>");
        }

        for (Map<String, Object> ex : asList(a.get("examples"))) {
            h.append("<h4>示例响应：").append(esc(str(ex.get("name")))).append("（")
                    .append(esc(str(ex.get("status_code")))).append("）</h4><pre>")
                    .append(esc(String.valueOf(ex.getOrDefault("body", "")))).append("</pre>");
        }

        Object mock = a.get("mock");
        if (mock instanceof Map<?, ?> m && !m.isEmpty()) {
            h.append("<h4>Mock 地址</h4><pre>").append(esc(String.valueOf(m.get("url")))).append("（本地 Mock 服务）</pre>");
        }
        h.append("</div>");
        return h.toString();
    }

    /**
     * Returns an empty string when there are no rows; the HTML table has only name and value
     * columns, while the Markdown table also has a description column.
     */
    private String kvHtml(String title, List<Map<String, Object>> rows) {
        if (rows.isEmpty()) return "";
        StringBuilder h = new StringBuilder("<h4>" + esc(title) + "</h4><table><tr><th>名称</th><th>值</th></tr>");
        for (Map<String, Object> r : rows) {
            h.append("<tr><td>").append(esc(str(r.get("key")))).append("</td><td>")
                    .append(esc(str(r.get("value")))).append("</td></tr>");
        }
        return h.append("</table>").toString();
    }

    /**
     * Escaping the single quote matters because every attribute built in this class is delimited
     * with single quotes, such as the href, id and class values.
     */
    private static String esc(String s) {
        // The ampersand is replaced first, so entities produced by the later replacements are not
        // escaped a second time: "<" becomes "&lt;", not "&amp;lt;". Null becomes an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // ───────────────────────────── 工具 ─────────────────────────────

    private void appendKvTable(StringBuilder md, String title, List<Map<String, Object>> rows) {
        // Writes nothing, not even the title, when there are no rows.
        if (rows.isEmpty()) return;
        md.append("\n**").append(title).append("**\n\n| 名称 | 值 | 说明 |\n|---|---|---|\n");
        for (Map<String, Object> r : rows) {
            // The description column defaults to empty, and all three cells go through str so a
            // pipe or newline cannot break the row.
            md.append("| ").append(str(r.get("key"))).append(" | ").append(str(r.get("value")))
                    .append(" | ").append(str(r.getOrDefault("description", ""))).append(" |\n");
        }
    }

    private static String langOf(String bodyType) {
        // The match ignores case, so "JSON" gives json; other types such as "form" give an empty
        // fence label.
        return switch (bodyType.toLowerCase()) {
            case "json" -> "json";
            case "xml" -> "xml";
            default -> "";
        };
    }

    private static String pathOf(String url) {
        try {
            // For "{{host}}/api/users?id=1" the leading template is removed, leaving
            // "/api/users?id=1", whose path is "/api/users"; any remaining braces are stripped
            // before parsing.
            String p = URI.create(url.replaceFirst("^\\{\\{[^}]*\\}\\}", "").replace("{{", "").replace("}}", "")).getPath();
            return p == null ? "" : p;
        } catch (Exception e) {
            // When URI.create rejects the text, for example because it contains a space, the
            // stripped-down comparison is lost and the raw URL is returned for matching instead.
            return url;
        }
    }

    private String authTypeOf(String authJson) {
        try {
            // A blank auth column is read as "{}", so its missing type yields the
            // project-inheritance label; malformed JSON yields an empty string instead.
            JsonNode n = Json.M.readTree(authJson.isBlank() ? "{}" : authJson);
            String t = n.path("type").asText("");
            return t.isBlank() ? "继承项目" : t;
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, Object> parseObj(String json) {
        try {
            // A blank string parses as an empty object; valid JSON that is not an object, such as
            // an array, gives an empty immutable map, just as a parse failure does.
            JsonNode n = Json.M.readTree(json.isBlank() ? "{}" : json);
            if (!n.isObject()) {
                return Map.of();
            }
            return Json.M.convertValue(n, LinkedHashMap.class);
        } catch (Exception e) {
            return Map.of();
        }
    }

    private List<Map<String, Object>> parseArray(Map<String, Object> row, String col) {
        try {
            // A missing column falls back to "[]"; items that are not objects are dropped, so
            // [{"key":"a"},"x",3] gives a single entry.
            JsonNode n = Json.M.readTree(String.valueOf(row.getOrDefault(col, "[]")));
            if (!n.isArray()) return List.of();
            List<Map<String, Object>> out = new ArrayList<>();
            for (JsonNode item : n) {
                if (item.isObject()) {
                    out.add(Json.M.convertValue(item, LinkedHashMap.class));
                }
            }
            return out;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** 导出凭证值脱敏：含 token/key/authorization/cookie/secret 的请求头值打码。 */
    private List<Map<String, Object>> redactHeaders(List<Map<String, Object>> rows) {
        // Header names are lowercased and matched by substring, so X-Api-Key is masked through
        // "key"; masked rows are copied so the parsed maps are not changed, and other rows are
        // passed through as they are.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            String k = String.valueOf(r.getOrDefault("key", "")).toLowerCase();
            if (k.contains("token") || k.contains("key") || k.contains("authorization")
                    || k.contains("cookie") || k.contains("secret")) {
                Map<String, Object> copy = new LinkedHashMap<>(r);
                copy.put("value", "••••••");
                out.add(copy);
            } else {
                out.add(r);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // Any value that is not a Map, including null, becomes an empty immutable map.
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> asList(Object o) {
        // Only the outer type is checked; the elements are cast to maps without being checked.
        return o instanceof List ? (List<Map<String, Object>>) o : List.of();
    }

    private static String str(Object o) {
        // Meant for Markdown table cells: null becomes "", a pipe is escaped so it does not split
        // the cell, and a newline becomes a space so the row stays on one line.
        return o == null ? "" : String.valueOf(o).replace("|", "\\|").replace("\n", " ");
    }

    /**
     * Inline stylesheet for the HTML export; the .mGET through .mOPTIONS rules colour the method
     * badges that apiHtml names by appending the method to "m".
     */
    private static final String DOC_CSS =
            "body{font-family:-apple-system,'Segoe UI','Microsoft YaHei',sans-serif;margin:0;padding:24px;background:#f5f7fa;color:#303133}\n"
                    + ".card{background:#fff;border-radius:8px;padding:18px 22px;margin-bottom:14px;box-shadow:0 1px 4px rgba(0,0,0,.08)}\n"
                    + "h1{font-size:19px;margin:0 0 4px} h2{font-size:15px;margin:18px 0 8px} h2.folder{margin:26px 0 10px;color:#3b82f6}\n"
                    + "h4{margin:14px 0 6px;font-size:13px;color:#606266}\n"
                    + ".meta{color:#909399;font-size:12px}\n"
                    + "ul.toc{list-style:none;padding:0;margin:0} ul.toc li{padding:3px 0;font-size:13px}\n"
                    + "a{color:#303133;text-decoration:none} a:hover{color:#3b82f6}\n"
                    + "table{border-collapse:collapse;width:100%;font-size:13px;margin:4px 0}\n"
                    + "th,td{border:1px solid #ebeef5;padding:6px 9px;text-align:left;vertical-align:top} th{background:#f5f7fa}\n"
                    + "code,pre{font-family:ui-monospace,Consolas,monospace;font-size:12px;word-break:break-all}\n"
                    + "pre{background:#f5f7fa;border-radius:6px;padding:10px 12px;overflow:auto}\n"
                    + ".mGET{background:#67c23a}.mPOST{background:#e6a23c}.mPUT{background:#409eff}.mDELETE{background:#f56c6c}\n"
                    + ".mPATCH,.mHEAD,.mOPTIONS{background:#909399}\n"
                    + "span[class^='m']{display:inline-block;color:#fff;border-radius:4px;padding:1px 8px;font-size:12px;font-weight:600}\n"
                    + ".tag{display:inline-block;border-radius:3px;padding:1px 7px;font-size:12px;color:#fff;background:#67c23a}\n"
                    + ".note{white-space:pre-wrap}\n";
}
