/*
 * Converts a project's stored API definitions to and from interchange formats. Exports read
 * project, folder, api_def, exec_log and request_history rows through Db and assemble nested maps
 * for Postman Collection v2.1, HAR 1.2 and OpenAPI 3.0.3, while cURL export hands off to
 * ExecService and CurlRenderer. Import first tries HarParser, whose candidates are saved as one
 * pending scan_result row, then cURL, and otherwise parses a JSON or YAML document as Postman or
 * OpenAPI. Those paths produce IoTransfer maps, which are unpacked into PendingApi records and
 * written in one transaction. New projects, folders and APIs all get ids made from the first 8
 * characters of a random UUID.
 */
package com.galbevio.io;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.galbevio.core.exec.ExecService;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * OpenAPI / Postman / HAR / cURL 的导入导出。
 */
@Service
public class IoService {
    /**
     * Backs every SQL read and write in this service, including the transactions used by
     * importContent.
     */
    private final Db db;

    /**
     * Used only by exportCurl to build a request with environment values applied.
     */
    private final ExecService execService;

    /** 版本号，用于 HAR 输出的 creator。 */
    @Value("${pylon.version:unknown}")
    private String appVersion = "unknown";

    public IoService(Db db, ExecService execService) {
        this.db = db;
        this.execService = execService;
    }

    // ==================== 导出 ====================

    /**
     * 导出 cURL 命令：先走 {@link ExecService#prepareLenient} 组装请求，再 {@link CurlRenderer#render}。
     */
    public String exportCurl(String apiId, String envId) {
        // Performs no project lookup of its own; whatever prepareLenient returns for this api and
        // environment is passed straight to the renderer.
        return CurlRenderer.render(execService.prepareLenient(apiId, envId));
    }

    /** 导出为 Postman Collection v2.1；返回 {@code {info,item:[...]}}。 */
    public Map<String, Object> exportPostman(String projectId) {
        // Builds the collection in three passes: create one node per folder, link folders into a
        // tree, then hang each API under its folder or at the root.
        Map<String, Object> project = db.queryOne("SELECT * FROM project WHERE id=?", projectId);
        if (project == null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + projectId);
        // Ordering by created_at makes request order inside each folder follow creation order.
        List<Map<String, Object>> apis = db.query(
                "SELECT * FROM api_def WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId);
        // The sort, created_at ordering fixes the order of sibling folders in the output.
        List<Map<String, Object>> folders = db.query(
                "SELECT * FROM folder WHERE project_id=? AND deleted=0 ORDER BY sort, created_at", projectId);

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", Json.str(project, "name"));
        // A new random _postman_id is generated on every call, so two exports of the same project
        // are never byte-identical.
        info.put("_postman_id", java.util.UUID.randomUUID().toString());
        info.put("description", Json.str(project, "description"));
        info.put("schema", "https://schema.getpostman.com/json/collection/v2.1.0/collection.json");

        // 先建目录节点，再按 parent_id 挂接成树
        Map<String, Map<String, Object>> folderNodes = new LinkedHashMap<>();
        // The first pass only indexes nodes by folder id, so the second pass can find a parent
        // regardless of the order rows arrive in.
        for (Map<String, Object> f : folders) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("name", Json.str(f, "name"));
            node.put("_pylon_folder_id", Json.str(f, "id"));
            node.put("item", new ArrayList<Object>());
            folderNodes.put(Json.str(f, "id"), node);
        }
        List<Object> root = new ArrayList<>();
        // A folder whose parent_id matches no live folder (an empty root id, or a deleted parent)
        // goes to the root, and a folder naming itself as parent is also put at the root rather
        // than inside itself.
        for (Map<String, Object> f : folders) {
            Map<String, Object> node = folderNodes.get(Json.str(f, "id"));
            String pid = Json.str(f, "parent_id");
            Map<String, Object> parent = folderNodes.get(pid);
            if (parent == null || parent == node)
                root.add(node);
            else
                ((List<Object>) parent.get("item")).add(node);
        }
        // APIs are attached after all folders are linked, so inside any folder the subfolders come
        // before its requests; an API whose folder_id matches no live folder lands at the root.
        for (Map<String, Object> api : apis) {
            Map<String, Object> req = postmanRequest(api);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", Json.str(api, "name"));
            item.put("request", req);
            String fid = Json.str(api, "folder_id");
            Map<String, Object> parent = folderNodes.get(fid);
            if (parent != null)
                ((List<Object>) parent.get("item")).add(item);
            else
                root.add(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("info", info);
        out.put("item", root);
        return out;
    }

    /**
     * Maps one api_def row to a Postman request object: url with raw text and query rows, headers,
     * body by body_type, auth, and script events.
     */
    private Map<String, Object> postmanRequest(Map<String, Object> api) {
        Map<String, Object> req = new LinkedHashMap<>();
        // Postman expects upper-case methods, so a stored "get" becomes "GET".
        req.put("method", Json.str(api, "method").toUpperCase());
        req.put("description", Json.str(api, "description"));
        String url = Json.str(api, "url");
        Map<String, Object> urlMap = new LinkedHashMap<>();
        urlMap.put("raw", url);
        List<Object> query = new ArrayList<>();
        // The disabled flag is written only when it is exactly Boolean.TRUE; any other value
        // leaves the key out, which Postman reads as enabled.
        for (Map<String, Object> q : Json.list(Json.str(api, "query"))) {
            Map<String, Object> qm = new LinkedHashMap<>();
            qm.put("key", Json.str(q, "key"));
            qm.put("value", Json.str(q, "value"));
            if (Boolean.TRUE.equals(q.get("disabled")))
                qm.put("disabled", true);
            query.add(qm);
        }
        urlMap.put("query", query);
        req.put("url", urlMap);

        List<Object> headers = new ArrayList<>();
        for (Map<String, Object> h : Json.list(Json.str(api, "headers"))) {
            Map<String, Object> hm = new LinkedHashMap<>();
            hm.put("key", Json.str(h, "key"));
            hm.put("value", Json.str(h, "value"));
            if (Boolean.TRUE.equals(h.get("disabled")))
                hm.put("disabled", true);
            headers.add(hm);
        }
        req.put("header", headers);

        // Each stored body_type picks one Postman body mode; the stored body text is reinterpreted
        // per mode (raw text, a JSON object of fields, a JSON list of rows, or a file path).
        String bodyType = Json.str(api, "body_type");
        String body = Json.str(api, "body");
        Map<String, Object> bodyMap = new LinkedHashMap<>();
        switch (bodyType) {
            case "json" -> {
                bodyMap.put("mode", "raw");
                bodyMap.put("raw", body);
                bodyMap.put("options", Map.of("raw", Map.of("language", "json")));
            }
            case "form" -> {
                bodyMap.put("mode", "urlencoded");
                List<Object> rows = new ArrayList<>();
                // The form body is stored as a JSON object, so {"a":1,"b":"x"} becomes two
                // urlencoded rows with values "1" and "x".
                Json.map(body).forEach((k, v) -> rows.add(Map.of("key", k, "value", String.valueOf(v))));
                bodyMap.put("urlencoded", rows);
            }
            case "form-data" -> {
                bodyMap.put("mode", "formdata");
                List<Object> rows = new ArrayList<>();
                // form-data bodies are stored as a JSON list of rows; a row whose type is "file"
                // puts its value into src instead of value, matching how fromPostman reads it
                // back.
                for (Map<String, Object> r : Json.list(body)) {
                    Map<String, Object> rm = new LinkedHashMap<>();
                    rm.put("key", Json.str(r, "key"));
                    if ("file".equals(Json.str(r, "type"))) {
                        rm.put("type", "file");
                        rm.put("src", Json.str(r, "value"));
                    } else
                        rm.put("value", Json.str(r, "value"));
                    rows.add(rm);
                }
                bodyMap.put("formdata", rows);
            }
            case "xml", "text", "graphql" -> {
                bodyMap.put("mode", "raw");
                bodyMap.put("raw", body);
                bodyMap.put("options",
                        Map.of("raw", Map.of("language", "json".equalsIgnoreCase(bodyType) ? "json" : "text")));
            }
            // For binary bodies the stored body string is used as the file src.
            case "binary" -> bodyMap.putAll(Map.of("mode", "file", "file", Map.of("src", body)));
            // Any other body_type, including none, leaves bodyMap empty, so the request gets no
            // body key at all.
            default -> {
            } // none
        }
        if (!bodyMap.isEmpty())
            req.put("body", bodyMap);

        // Only bearer and basic auth are exported; other auth types produce no auth key.
        Map<String, Object> auth = Json.map(Json.str(api, "auth"));
        String type = Json.str(auth, "type");
        if ("bearer".equalsIgnoreCase(type))
            req.put("auth", Map.of("type", "bearer", "bearer", Map.of("token", Json.str(auth, "token"))));
        else if ("basic".equalsIgnoreCase(type)) {
            req.put("auth", Map.of("type", "basic", "basic", Map.of("username", Json.str(auth, "username"),
                    "password", Json.str(auth, "password"))));
        }

        List<Object> events = new ArrayList<>();
        // Scripts become events only when non-blank, and the event list itself is omitted when
        // both scripts are blank.
        if (!Json.str(api, "pre_script").isBlank())
            events.add(postmanEvent("prerequest", Json.str(api, "pre_script")));
        if (!Json.str(api, "post_script").isBlank())
            events.add(postmanEvent("test", Json.str(api, "post_script")));
        if (!events.isEmpty())
            req.put("event", events);
        return req;
    }

    /**
     * Splitting with limit -1 keeps trailing empty lines, so "a\nb\n" becomes ["a","b",""] and the
     * exec array reproduces the script exactly.
     */
    private Map<String, Object> postmanEvent(String listen, String script) {
        Map<String, Object> sc = new LinkedHashMap<>();
        sc.put("type", "text/javascript");
        sc.put("exec", List.of(script.split("\n", -1)));
        return Map.of("listen", listen, "script", sc);
    }

    // ==================== HAR（HTTP Archive 1.2）导出 ====================

    /**
     * 把项目最近的执行记录/调试历史导出为 HAR 1.2。
     * <p>
     * 数据源：{@code exec_log}（执行记录，含耗时/成功标志/错误）+ {@code request_history}（调试历史），按时间倒序合并，上限 limit（1~1000）。
     * <p>
     * 标准字段（startedDateTime / time / status / statusText / headers / cookies / bodySize / timings 等）按 HAR 约定填充，
     * Pylon 侧的私有信息（来源、成功标志、错误）放到 {@code _pylon} 扩展字段——HAR 约定自定义字段以 {@code _} 开头。
     */
    public Map<String, Object> exportHar(String projectId, int limit) {
        // Loads up to cap rows from each table, merges them newest-first, truncates the merged
        // list to cap, and turns each row into a HAR entry.
        Map<String, Object> project = db.queryOne("SELECT * FROM project WHERE id=?", projectId);
        if (project == null)
            throw notFound("项目不存在: " + projectId);
        // limit is clamped to 1..1000: 0 becomes 1 and 5000 becomes 1000.
        int cap = Math.min(Math.max(limit, 1), 1000);

        // Each table is queried with the full cap so the merge has enough rows even when all of
        // the newest come from one source.
        List<Map<String, Object>> rows = new ArrayList<>();
        // 执行记录（exec_log）：含耗时/断言/错误
        rows.addAll(db.query("SELECT id, api_id, request, response, status_code, cost_ms, success, "
                        + "assert_result, error, created_at FROM exec_log WHERE project_id=? ORDER BY created_at DESC, id DESC LIMIT ?",
                projectId, cap));
        // 调试历史（request_history）
        rows.addAll(db.query("SELECT id, api_id, request, response, status_code, created_at "
                        + "FROM request_history WHERE project_id=? ORDER BY created_at DESC LIMIT ?",
                projectId, cap));
        // 按时间倒序合并，再取前 limit 条
        rows.sort((a, b) -> String.valueOf(b.get("created_at")).compareTo(String.valueOf(a.get("created_at"))));
        // The merge sort compares created_at as strings, which relies on the stored timestamps
        // sorting chronologically as text; List.sort is stable, so on equal timestamps exec_log
        // rows stay ahead of history rows. The truncation keeps a subList view of the sorted list.
        if (rows.size() > cap)
            rows = rows.subList(0, cap);

        List<Object> entries = new ArrayList<>();
        for (Map<String, Object> row : rows)
            entries.add(harEntry(row));

        Map<String, Object> log = new LinkedHashMap<>();
        log.put("version", "1.2");
        Map<String, Object> creator = new LinkedHashMap<>();
        creator.put("name", "Pylon");
        creator.put("version", appVersion);
        log.put("creator", creator);
        log.put("entries", entries);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("log", log);
        return out;
    }

    private org.springframework.web.server.ResponseStatusException notFound(String msg) {
        return new org.springframework.web.server.ResponseStatusException(HttpStatus.NOT_FOUND, msg);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> harEntry(Map<String, Object> row) {
        // The request and response columns hold JSON text, parsed here into maps whose url, body,
        // headers, status and timing fields feed the HAR structure.
        Map<String, Object> request = Json.map(Json.str(row, "request"));
        Map<String, Object> response = Json.map(Json.str(row, "response"));
        String url = Json.str(request, "url");
        String body = Json.str(request, "body");

        // queryString：从完整 URL 提取（不依赖内部 query 的 key/value 形态，两种表都通用）
        List<Object> queryString = new ArrayList<>();
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    queryString.add(Map.of("name", pair.substring(0, eq), "value", pair.substring(eq + 1)));
            }
        }

        Map<String, Object> harReq = new LinkedHashMap<>();
        harReq.put("method", Json.str(request, "method"));
        harReq.put("url", url);
        harReq.put("httpVersion", "HTTP/1.1");
        harReq.put("cookies", List.of());
        // The headers value is re-serialised and parsed back so headerPairs always receives a Map.
        harReq.put("headers", headerPairs(Json.map(Json.toJson(request.get("headers")))));
        harReq.put("queryString", queryString);
        // -1 is the HAR value for an unknown header size.
        harReq.put("headersSize", -1);
        // bodySize is the character count of the stored body, with 0 when it is empty.
        harReq.put("bodySize", body.isEmpty() ? 0 : body.length());
        // postData is attached only when there is a body and its bodyType is not "none".
        if (!body.isEmpty() && !"none".equalsIgnoreCase(Json.str(request, "bodyType"))) {
            Map<String, Object> postData = new LinkedHashMap<>();
            postData.put("mimeType", Json.str(response, "contentType").isBlank()
                    ? "application/octet-stream" : Json.str(response, "contentType"));
            postData.put("text", body);
            harReq.put("postData", postData);
        }

        String respBody = Json.str(response, "body");
        Map<String, Object> content = new LinkedHashMap<>();
        // size is the response body's character count; text is omitted when the body is empty.
        content.put("size", respBody.length());
        content.put("mimeType", Json.str(response, "contentType").isBlank()
                ? "application/octet-stream" : Json.str(response, "contentType"));
        if (!respBody.isEmpty())
            content.put("text", respBody);
        Map<String, Object> harResp = new LinkedHashMap<>();
        Object status = response.get("status");
        // A missing status becomes 0, the HAR value for a response that was never received.
        harResp.put("status", status == null ? 0 : ((Number) status).intValue());
        harResp.put("statusText", "");
        // The recorded protocol is used when present, otherwise HTTP/1.1.
        harResp.put("httpVersion", Json.str(response, "protocol").isBlank() ? "HTTP/1.1" : Json.str(response, "protocol"));
        harResp.put("cookies", List.of());
        harResp.put("headers", headerPairs(Json.map(Json.toJson(response.get("headers")))));
        harResp.put("content", content);
        harResp.put("redirectURL", "");
        harResp.put("headersSize", -1);
        harResp.put("bodySize", respBody.length());

        // timings：取响应里的分段耗时，缺失的阶段按 HAR 约定标 -1
        Map<String, Object> seg = Json.map(Json.toJson(response.get("segments")));
        Map<String, Object> timings = new LinkedHashMap<>();
        timings.put("dns", segNum(seg, "dnsMs"));
        timings.put("connect", segNum(seg, "connectMs"));
        timings.put("ssl", segNum(seg, "tlsMs"));
        timings.put("wait", segNum(seg, "ttfbMs"));
        timings.put("receive", segNum(seg, "bodyMs"));

        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("startedDateTime", Json.str(row, "created_at"));
        // Total time prefers the exec_log cost_ms column, then the response's costMs, then 0;
        // history rows select no cost_ms column, so they use the response value.
        long time = row.get("cost_ms") instanceof Number n ? n.longValue()
                : (response.get("costMs") instanceof Number cm ? cm.longValue() : 0L);
        entry.put("time", time);
        // exec_log rows use their success column (1 means true); rows without a numeric success
        // fall back to status below 400, so 404 gives false and a missing status also gives false.
        boolean ok = row.get("success") instanceof Number sn ? sn.intValue() == 1
                : (response.get("status") instanceof Number st && st.intValue() < 400);
        // Source is judged only by whether api_id is blank, and error is blank for history rows,
        // which do not select that column.
        entry.put("_pylon", Map.of(
                "source", Json.str(row, "api_id").isBlank() ? "history" : "exec_log",
                "success", ok,
                "error", Json.str(row, "error")));
        entry.put("request", harReq);
        entry.put("response", harResp);
        // HAR requires a cache object even when no cache data exists, so an empty map is written.
        entry.put("cache", Map.of());
        entry.put("timings", timings);
        return entry;
    }

    /**
     * Returns -1 for an absent or non-numeric segment value, as HAR uses -1 for phases that do not
     * apply.
     */
    private long segNum(Map<String, Object> seg, String key) {
        Object v = seg.get(key);
        return v instanceof Number n ? n.longValue() : -1L;
    }

    /**
     * Converts a header map to HAR name/value pairs; null keys and null values become empty
     * strings, and other values are stringified.
     */
    private List<Object> headerPairs(Map<String, Object> headers) {
        List<Object> out = new ArrayList<>();
        headers.forEach((k, v) -> out.add(Map.of("name", k == null ? "" : k, "value", String.valueOf(v == null ? "" : v))));
        return out;
    }

    /** 导出为 OpenAPI 3.0（JSON 对象）。 */
    public Map<String, Object> exportOpenApi(String projectId) {
        // Every live API becomes one operation under a relative path key, and the first absolute
        // origin found among the APIs becomes the single servers entry.
        Map<String, Object> project = db.queryOne("SELECT * FROM project WHERE id=?", projectId);
        if (project == null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + projectId);
        List<Map<String, Object>> apis = db.query(
                "SELECT * FROM api_def WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId);
        // Folders are loaded only to turn an API's folder_id into a tag name, so their order does
        // not matter.
        List<Map<String, Object>> folders = db.query(
                "SELECT * FROM folder WHERE project_id=? AND deleted=0", projectId);

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("openapi", "3.0.3");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("title", Json.str(project, "name"));
        info.put("description", Json.str(project, "description"));
        info.put("version", "1.0.0");
        doc.put("info", info);

        Map<String, Object> paths = new LinkedHashMap<>();
        String serverUrl = "";
        // Each stored url is split into origin and path: URI parsing is tried first and a regex
        // fallback handles URLs that URI.create rejects.
        for (Map<String, Object> api : apis) {
            // api_def.url 是完整 URL；OpenAPI 的 path 是去掉 scheme://host 的相对路径，host 归到 servers[0].url
            String raw = Json.str(api, "url");
            String pathKey = raw;
            String origin = "";
            try {
                URI uri = URI.create(raw);
                if (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) {
                    pathKey = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                    if (uri.getScheme() != null && uri.getRawAuthority() != null)
                        origin = uri.getScheme() + "://" + uri.getRawAuthority();
                }
            } catch (Exception ignore) {
                // URI 解析失败：保持原值
            }
            if (pathKey.equals(raw) && raw.matches("^https?://[^/]+/.*")) {
                int slash = raw.indexOf('/', raw.indexOf("//") + 2);
                origin = raw.substring(0, slash);
                pathKey = raw.substring(slash);
            }
            // Only the first origin seen is kept; APIs on other hosts still get their path entries
            // but share that one server.
            if (serverUrl.isEmpty() && !origin.isEmpty())
                serverUrl = origin;
            Map<String, Object> item = pathItem(api, folderName(folders, Json.str(api, "folder_id")));
            // APIs with the same path key share one path node; a second API with the same method
            // on that path replaces the first.
            Map<String, Object> pathNode = (Map<String, Object>) paths.get(pathKey);
            if (pathNode == null) {
                pathNode = new LinkedHashMap<>();
                paths.put(pathKey, pathNode);
            }
            // OpenAPI requires lower-case method keys under each path.
            pathNode.put(Json.str(api, "method").toLowerCase(), item);
        }
        doc.put("paths", paths);
        if (!serverUrl.isEmpty()) {
            List<Map<String, Object>> servers = new ArrayList<>();
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("url", serverUrl);
            servers.add(s);
            doc.put("servers", servers);
        }
        return doc;
    }

    @SuppressWarnings("unchecked")
    private String folderName(List<Map<String, Object>> folders, String folderId) {
        for (Map<String, Object> f : folders)
            if (Json.str(f, "id").equals(folderId))
                return Json.str(f, "name");
        return "";
    }

    /**
     * Builds one OpenAPI operation from an api_def row: summary, operationId, a tag from the
     * folder, parameters, security and, for json, text and form bodies, a requestBody.
     */
    private Map<String, Object> pathItem(Map<String, Object> api, String folder) {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("summary", Json.str(api, "name"));
        // operationId is derived from the API id, so it is unique within the project's export.
        op.put("operationId", "api_" + Json.str(api, "id"));
        if (!folder.isBlank())
            op.put("tags", List.of(folder));

        // parameters：query 与自定义 header（排除 Authorization/Content-Type，它们由 security/requestBody 表达）
        List<Map<String, Object>> params = new ArrayList<>();
        // Disabled rows and rows with a blank key are skipped, since a parameter needs a name.
        for (Map<String, Object> q : Json.list(Json.str(api, "query"))) {
            if (Boolean.TRUE.equals(q.get("disabled")) || Json.str(q, "key").isBlank())
                continue;
            params.add(param(Json.str(q, "key"), "query", Json.str(q, "value")));
        }
        for (Map<String, Object> h : Json.list(Json.str(api, "headers"))) {
            if (Boolean.TRUE.equals(h.get("disabled")) || Json.str(h, "key").isBlank())
                continue;
            if ("Authorization".equalsIgnoreCase(Json.str(h, "key"))
                    || "Content-Type".equalsIgnoreCase(Json.str(h, "key")))
                continue;
            params.add(param(Json.str(h, "key"), "header", Json.str(h, "value")));
        }
        if (!params.isEmpty())
            op.put("parameters", params);

        String desc = Json.str(api, "description");
        if (!desc.isBlank())
            op.put("description", desc);

        // The security scheme names bearerAuth and basicAuth are the same names openApiOperation
        // checks for on import, so auth type survives a round trip.
        Map<String, Object> auth = Json.map(Json.str(api, "auth"));
        String authType = Json.str(auth, "type");
        if ("bearer".equalsIgnoreCase(authType))
            op.put("security", List.of(Map.of("bearerAuth", List.of())));
        else if ("basic".equalsIgnoreCase(authType))
            op.put("security", List.of(Map.of("basicAuth", List.of())));

        String bodyType = Json.str(api, "body_type");
        String body = Json.str(api, "body");
        // A JSON body is parsed and its schema inferred from the sample; if the body is not valid
        // JSON the schema falls back to a plain string.
        if ("json".equalsIgnoreCase(bodyType) && !body.isBlank()) {
            Map<String, Object> content = new LinkedHashMap<>();
            Map<String, Object> json = new LinkedHashMap<>();
            try {
                json.put("schema", guessSchema(Json.M.readTree(body)));
            } catch (Exception e) {
                json.put("schema", Map.of("type", "string"));
            }
            content.put("application/json", json);
            op.put("requestBody", Map.of("required", true, "content", content));
        } else if ("text".equalsIgnoreCase(bodyType) && !body.isBlank()) {
            // A text body is exported with its whole content as the schema example.
            op.put("requestBody", Map.of("required", true, "content", Map.of("text/plain",
                    Map.of("schema", Map.of("type", "string", "example", body)))));
        } else if ("form".equalsIgnoreCase(bodyType) && !body.isBlank()) {
            // A form body is stored as a JSON object, and each field becomes a string property
            // with its text as example; a parse failure leaves the properties empty but still
            // emits the requestBody.
            Map<String, Object> props = new LinkedHashMap<>();
            try {
                Json.M.readTree(body).fields().forEachRemaining(
                        e -> props.put(e.getKey(), Map.of("type", "string", "example", e.getValue().asText())));
            } catch (Exception ignore) {
            }
            op.put("requestBody", Map.of("required", true, "content",
                    Map.of("application/x-www-form-urlencoded", Map.of("schema", Map.of("type", "object", "properties", props)))));
        }
        return op;
    }

    /**
     * Every exported parameter is optional and typed as string; the example is added only when
     * non-blank.
     */
    private Map<String, Object> param(String name, String in, String example) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("name", name);
        p.put("in", in);
        p.put("required", false);
        p.put("schema", Map.of("type", "string"));
        if (!example.isBlank())
            p.put("example", example);
        return p;
    }

    /** 根据 JSON 样例推断 OpenAPI schema（递归） */
    private Map<String, Object> guessSchema(JsonNode node) {
        // Infers a schema from one JSON sample: {"a":1,"b":[true],"c":1.5} gives an object with a
        // as integer, b as an array of boolean, and c as number. Anything not object, array,
        // integral, number or boolean, including null, is typed as string.
        Map<String, Object> schema = new LinkedHashMap<>();
        if (node == null)
            schema.put("type", "object");
        else if (node.isObject()) {
            Map<String, Object> props = new LinkedHashMap<>();
            node.fields().forEachRemaining(e -> props.put(e.getKey(), guessSchema(e.getValue())));
            schema.put("type", "object");
            schema.put("properties", props);
        } else if (node.isArray()) {
            schema.put("type", "array");
            // Only the first array element shapes items; an empty array passes null, which yields
            // an object schema.
            schema.put("items", guessSchema(node.isEmpty() ? null : node.get(0)));
        } else if (node.isInt() || node.isLong())
            schema.put("type", "integer");
        else if (node.isNumber())
            schema.put("type", "number");
        else if (node.isBoolean())
            schema.put("type", "boolean");
        else
            schema.put("type", "string");
        return schema;
    }

    // ==================== 导入 ====================

    /**
     * 导入 HAR / cURL 命令 / OpenAPI / Swagger 文档 / Postman Collection v2.1。
     * 先探测 HAR（解析结果存为待审核的扫描结果）；再判 cURL 命令；否则按 JSON/YAML 文档分流，写入 api_def。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> importContent(String projectId, String content) {
        // Blank input is rejected before any detection or database work.
        if (content == null || content.isBlank())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "导入内容不能为空");
        // HAR 优先探测，命中则只落 scan_result，待用户勾选入库
        List<Map<String, Object>> harCandidates = com.galbevio.io.HarParser.tryParse(content);
        // A non-null result means the content was recognised as HAR; those candidates are not
        // written to api_def but stored as one unreviewed scan_result row.
        if (harCandidates != null) {
            String candidatesJson = Json.toJson(harCandidates);
            Map<String, Object> out = new LinkedHashMap<>();
            // Project resolution or creation and the scan_result insert happen in one transaction,
            // so a failed insert does not leave a new empty project behind.
            db.transact(() -> {
                String pid = requireProject(projectId);
                String scanId = java.util.UUID.randomUUID().toString().substring(0, 8);
                db.update("INSERT INTO scan_result(id,project_id,source_path,apis,reviewed,created_at) VALUES(?,?,?,?,0,?)",
                        scanId, pid, "HAR 导入", candidatesJson, Db.now());
                out.put("format", "har");
                out.put("projectId", pid);
                out.put("scanId", scanId);
                out.put("count", harCandidates.size());
                out.put("message", "已解析 " + harCandidates.size() + " 个候选接口，请在「AI → 接口扫描」勾选入库");
            });
            return out;
        }
        String format;
        List<Map<String, Object>> transfers;
        String suggestedName;
        // cURL detection runs before document parsing, since a curl command is neither JSON nor a
        // mapping document.
        if (CurlParser.looksLikeCurl(content)) {
            // 入参是 curl 命令：不提供建议项目名
            format = "curl";
            transfers = CurlParser.parse(content);
            suggestedName = "";
        } else {
            // JSON/YAML 文档分流（OpenAPI / Postman）
            Map<String, Object> root = parseLoose(content);
            // Anything not identified as Postman is treated as OpenAPI, and the info field used
            // for the suggested project name differs per format (name or title).
            format = detect(root);
            if ("postman".equals(format)) {
                Map<String, Object> info = asMap(root.get("info"));
                suggestedName = Json.str(info, "name");
                // Postman parsing starts at the top-level item list with an empty folder path.
                transfers = fromPostman(asList(root.get("item")), "");
            } else {
                Map<String, Object> info = asMap(root.get("info"));
                suggestedName = Json.str(info, "title");
                transfers = fromOpenApi(root);
            }
        }
        // The emptiness check comes before the transaction, so an import that finds no APIs
        // creates no project and writes nothing.
        if (transfers.isEmpty())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "未在文档中识别到接口；仅支持 OpenAPI/Swagger、Postman Collection v2.1 与 cURL 命令");

        // 在事务外把 transfer 解包成类型化 record，事务内再据此落库
        List<PendingApi> pending = new ArrayList<>(transfers.size());
        // Each transfer map is unpacked by the same keys IoTransfer.asMap writes; headers, query
        // and auth are serialised to JSON text because api_def stores them as text columns.
        for (Map<String, Object> t : transfers) {
            pending.add(new PendingApi(
                    Json.str(t, "folder"), Json.str(t, "name"), Json.str(t, "method"),
                    Json.str(t, "url"), Json.toJson(t.get("headers")), Json.toJson(t.get("query")),
                    Json.str(t, "bodyType"), Json.str(t, "body"), Json.toJson(t.get("auth"))));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // Project creation or lookup, folder creation and the API batch insert all share one
        // transaction.
        db.transact(() -> {
            String pid = projectId;
            String projectName;
            // With no target project a new one is created, named after the document's title or
            // name, or a fixed default when none was found.
            if (pid == null || pid.isBlank()) {
                projectName = (suggestedName == null || suggestedName.isBlank()) ? "导入的项目" : suggestedName;
                pid = UUID.randomUUID().toString().substring(0, 8);
                String now = Db.now();
                db.update("INSERT INTO project(id,name,description,created_at,updated_at) VALUES(?,?,?,?,?)",
                        pid, projectName, "由 " + format + " 导入", now, now);
            } else {
                Map<String, Object> p = db.queryOne("SELECT * FROM project WHERE id=?", pid);
                if (p == null)
                    throw new ResponseStatusException(HttpStatus.NOT_FOUND, "目标项目不存在: " + pid);
                projectName = Json.str(p, "name");
            }
            // 目录名 → folder_id 映射（沿用项目下已有的同名目录）
            Map<String, String> folderIds = new LinkedHashMap<>();
            List<Object[]> apiRows = new ArrayList<>(pending.size());
            String now = Db.now();
            final String targetPid = pid;
            for (PendingApi t : pending) {
                String folderId = "";
                // folderIds caches name-to-id per import, so ensureFolder hits the database once
                // per distinct name. Nested Postman paths such as "A/B" become one flat folder
                // with that literal name.
                if (!t.folder().isBlank())
                    folderId = folderIds.computeIfAbsent(t.folder(), fn -> ensureFolder(targetPid, fn));
                // Values must follow the column order of the INSERT below (17 in all); pre_script,
                // post_script and json_schema start empty and asserts starts as an empty JSON
                // list.
                apiRows.add(new Object[]{UUID.randomUUID().toString().substring(0, 8), pid, folderId,
                        t.name(), t.method(), t.url(), t.headers(), t.query(), t.bodyType(),
                        t.body(), t.auth(), "", "", "[]", "", now, now});
            }
            db.batchUpdate("INSERT INTO api_def(id,project_id,folder_id,name,method,url,headers,query,body_type,"
                    + "body,auth,pre_script,post_script,asserts,json_schema,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", apiRows);
            out.put("projectId", pid);
            out.put("projectName", projectName);
            out.put("format", format);
            // folders counts the distinct folder names used in this import, including ones that
            // already existed in the project.
            out.put("folders", folderIds.size());
            out.put("created", apiRows.size());
        });
        return out;
    }

    /** 宽松解析：兼容 JSON 与 YAML */
    private Map<String, Object> parseLoose(String content) {
        // Input starting with "{" goes to Jackson; everything else, including a JSON array, goes
        // to the YAML loader.
        String trimmed = content.trim();
        try {
            if (trimmed.startsWith("{")) {
                return Json.M.readValue(trimmed, new TypeReference<Map<String, Object>>() {
                });
            }
            // SafeConstructor limits YAML loading to standard types; a top-level value that is not
            // a mapping gives an empty map, which later yields no APIs and a 400.
            Object y = new Yaml(new SafeConstructor(new LoaderOptions())).load(trimmed);
            return y instanceof Map ? (Map<String, Object>) y : Map.of();
        } catch (Exception e) {
            // Any parse failure becomes a 400 carrying the parser's message.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "文档解析失败: " + e.getMessage());
        }
    }

    /** 判定文档格式 */
    private String detect(Map<String, Object> root) {
        // A document with item and info but no paths counts as Postman; every other document,
        // recognised or not, is treated as OpenAPI.
        if (root.containsKey("item") && root.containsKey("info") && !root.containsKey("paths"))
            return "postman";
        if (root.containsKey("paths") || root.containsKey("openapi") || root.containsKey("swagger"))
            return "openapi";
        return "openapi";
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> fromOpenApi(Map<String, Object> root) {
        // Only servers[0].url is used as a prefix; Swagger 2 documents, which have no servers
        // list, get bare paths as URLs.
        String baseUrl = "";
        Object servers = root.get("servers");
        if (servers instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Map<?, ?> s) {
            Object u = s.get("url");
            baseUrl = u == null ? "" : String.valueOf(u);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        Object paths = root.get("paths");
        if (!(paths instanceof Map<?, ?> pm))
            return out;
        for (Map.Entry<String, Object> pathEntry : ((Map<String, Object>) pm).entrySet()) {
            String path = pathEntry.getKey();
            if (!(pathEntry.getValue() instanceof Map))
                continue;
            for (Map.Entry<String, Object> m : ((Map<String, Object>) pathEntry.getValue()).entrySet()) {
                // Keys under a path that are not HTTP methods, such as a path-level "parameters"
                // or "summary", are skipped; "get" and "GET" both match after upper-casing.
                String method = m.getKey().toUpperCase();
                if (!List.of("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS").contains(method))
                    continue;
                if (!(m.getValue() instanceof Map))
                    continue;
                Map<String, Object> op = (Map<String, Object>) m.getValue();
                out.add(openApiOperation(baseUrl, path, method, op));
            }
        }
        return out;
    }

    private Map<String, Object> openApiOperation(String baseUrl, String path, String method, Map<String, Object> op) {
        // The name falls back from summary to operationId to "METHOD path", for example "GET
        // /users".
        String summary = Json.str(op, "summary");
        if (summary.isBlank())
            summary = Json.str(op, "operationId");
        if (summary.isBlank())
            summary = method + " " + path;
        String folder = "";
        // The first tag, if any, becomes the folder name.
        Object tags = op.get("tags");
        if (tags instanceof List<?> list && !list.isEmpty())
            folder = String.valueOf(list.get(0));

        List<Map<String, Object>> headers = new ArrayList<>();
        List<Map<String, Object>> query = new ArrayList<>();
        List<Object> params = asList(op.get("parameters"));
        // Only query and header parameters are kept; path and cookie parameters and entries that
        // are not maps are ignored.
        for (Object o : params) {
            if (!(o instanceof Map<?, ?> p))
                continue;
            Map<String, Object> paramMap = (Map<String, Object>) p;
            String name = Json.str(paramMap, "name");
            String in = Json.str(paramMap, "in");
            String example = exampleOf(paramMap);
            if ("query".equals(in))
                query.add(row(name, example));
            else if ("header".equals(in))
                headers.add(row(name, example));
        }

        String bodyType = "none";
        String body = "";
        Object rb = op.get("requestBody");
        // Body type is chosen by content type in a fixed order: JSON, then urlencoded form, then
        // text/plain, then the first of any other types, which is treated as json.
        if (rb instanceof Map<?, ?> rbm) {
            Object contentObj = ((Map<String, Object>) rbm).get("content");
            if (contentObj instanceof Map<?, ?> cm) {
                Map<String, Object> content = (Map<String, Object>) cm;
                if (content.containsKey("application/json")) {
                    Map<String, Object> json = asMap(content.get("application/json"));
                    bodyType = "json";
                    // A schema-level example is used verbatim as JSON; otherwise a sample is
                    // generated from the schema.
                    Object ex = asMap(json.get("schema")).get("example");
                    body = ex == null ? sampleFromSchema(asMap(json.get("schema"))) : Json.toJson(ex);
                } else if (content.containsKey("application/x-www-form-urlencoded")) {
                    bodyType = "form";
                    Map<String, Object> schema = asMap(asMap(content.get("application/x-www-form-urlencoded")).get("schema"));
                    body = sampleFromSchema(schema);
                } else if (content.containsKey("text/plain")) {
                    // A text/plain body sets the type but leaves the body empty.
                    bodyType = "text";
                } else if (!content.isEmpty()) {
                    bodyType = "json";
                    Map<String, Object> first = asMap(content.values().iterator().next());
                    body = sampleFromSchema(asMap(first.get("schema")));
                }
            }
        }

        Map<String, Object> auth = new LinkedHashMap<>();
        Object security = op.get("security");
        // Only the first security requirement is read, and only the scheme names bearerAuth and
        // basicAuth are recognised; credentials stay empty.
        if (security instanceof List<?> secList && !secList.isEmpty() && secList.get(0) instanceof Map<?, ?> sm) {
            if (sm.containsKey("bearerAuth"))
                auth.put("type", "bearer");
            else if (sm.containsKey("basicAuth"))
                auth.put("type", "basic");
        }

        String url = baseUrl.isBlank() ? path : baseUrl + path;
        return new IoTransfer(folder, summary, method, url, headers, query, bodyType, body, auth).asMap();
    }

    /**
     * Picks a sample value in order: the parameter's example, the schema default, "0" for integer
     * or number types, otherwise "".
     */
    private String exampleOf(Map<String, Object> p) {
        Object e = p.get("example");
        if (e != null)
            return String.valueOf(e);
        Object schema = p.get("schema");
        if (schema instanceof Map<?, ?> sm) {
            Object d = sm.get("default");
            if (d != null)
                return String.valueOf(d);
            Object t = sm.get("type");
            return ("integer".equals(t) || "number".equals(t)) ? "0" : "";
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private String sampleFromSchema(Map<String, Object> schema) {
        return Json.toJson(sampleNode(schema, 0));
    }

    @SuppressWarnings("unchecked")
    private Object sampleNode(Map<String, Object> schema, int depth) {
        // Recursion stops below depth 6 and returns "", which bounds schemas that nest without
        // end.
        if (schema == null || depth > 6)
            return "";
        // An example or default wins over properties and type. For a schema of type object with id
        // as integer and tags as an array of string, the result is {"id":0,"tags":[""]}.
        Object example = schema.get("example");
        if (example != null)
            return example;
        Object def = schema.get("default");
        if (def != null)
            return def;
        Map<String, Object> props = asMap(schema.get("properties"));
        if (!props.isEmpty()) {
            Map<String, Object> obj = new LinkedHashMap<>();
            props.forEach((k, v) -> obj.put(k, sampleNode(asMap(v), depth + 1)));
            return obj;
        }
        String type = Json.str(schema, "type");
        return switch (type) {
            case "integer", "number" -> 0;
            case "boolean" -> true;
            case "array" -> List.of(sampleNode(asMap(schema.get("items")), depth + 1));
            case "object" -> new LinkedHashMap<>();
            default -> "";
        };
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> fromPostman(List<Object> items, String folder) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        if (items == null)
            return out;
        for (Object o : items) {
            if (!(o instanceof Map<?, ?> item))
                continue;
            Map<String, Object> itemMap = (Map<String, Object>) item;
            List<Object> children = asList(itemMap.get("item"));
            if (!children.isEmpty()) {
                // Folder names are joined with "/": requests in folder "Users" inside "Admin" get
                // folder "Admin/Users".
                String sub = folder.isBlank() ? Json.str(itemMap, "name") : folder + "/" + Json.str(itemMap, "name");
                out.addAll(fromPostman(children, sub));
                continue;
            }
            Object requestObj = itemMap.get("request");
            // Items without a request object, including folders whose item list is empty, are
            // skipped.
            if (!(requestObj instanceof Map<?, ?>))
                continue;
            Map<String, Object> request = (Map<String, Object>) requestObj;
            String name = Json.str(itemMap, "name");
            String method = Json.str(request, "method").toUpperCase();
            String url = postmanUrl(request.get("url"));

            List<Map<String, Object>> headers = new ArrayList<Map<String, Object>>();
            for (Object h : asList(request.get("header"))) {
                if (h instanceof Map<?, ?> hm) {
                    Map<String, Object> hmm = (Map<String, Object>) hm;
                    Map<String, Object> row = row(String.valueOf(hmm.get("key")), String.valueOf(hmm.get("value")));
                    if (Boolean.TRUE.equals(hmm.get("disabled")))
                        row.put("disabled", true);
                    headers.add(row);
                }
            }
            List<Map<String, Object>> query = new ArrayList<Map<String, Object>>();
            Map<String, Object> urlMap = asMap(request.get("url"));
            for (Object q : asList(urlMap.get("query"))) {
                if (q instanceof Map<?, ?> qm) {
                    Map<String, Object> qmm = (Map<String, Object>) qm;
                    Map<String, Object> row = row(String.valueOf(qmm.get("key")), String.valueOf(qmm.get("value")));
                    if (Boolean.TRUE.equals(qmm.get("disabled")))
                        row.put("disabled", true);
                    query.add(row);
                }
            }
            // Postman 的 raw 已含 url.query 各项：已拆成 query 行的从 raw 去掉，免得执行时重复追加
            int qi = url.indexOf('?');
            if (qi >= 0 && !query.isEmpty()) {
                List<String> rest = new ArrayList<>(List.of(url.substring(qi + 1).split("&")));
                for (Map<String, Object> q : query) rest.remove(Json.str(q, "key") + "=" + Json.str(q, "value"));
                url = url.substring(0, qi) + (rest.isEmpty() ? "" : "?" + String.join("&", rest));
            }

            String bodyType = "none";
            String body = "";
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            Map<String, Object> auth = postmanAuth(request.get("auth"));
            Map<String, Object> bodyMap = asMap(request.get("body"));
            String mode = Json.str(bodyMap, "mode");
            // Only raw, urlencoded and formdata are mapped; any other mode or a missing body
            // leaves the type "none" with an empty body.
            switch (mode) {
                case "raw" -> {
                    // Raw text whose first non-blank character is '{' or '[' is classed as json,
                    // anything else as text.
                    bodyType = looksLikeJson(Json.str(bodyMap, "raw")) ? "json" : "text";
                    body = Json.str(bodyMap, "raw");
                }
                case "urlencoded" -> {
                    bodyType = "form";
                    Map<String, Object> kv = new LinkedHashMap<>();
                    for (Object u : asList(bodyMap.get("urlencoded"))) {
                        if (u instanceof Map<?, ?> um)
                            kv.put(String.valueOf(um.get("key")), String.valueOf(um.get("value")));
                    }
                    // urlencoded rows become a JSON object, the same shape the exporter's form
                    // case reads; a repeated key keeps its last value.
                    body = Json.toJson(kv);
                }
                case "formdata" -> {
                    bodyType = "form-data";
                    for (Object f : asList(bodyMap.get("formdata"))) {
                        if (f instanceof Map<?, ?> fm) {
                            Map<String, Object> r = row(String.valueOf(fm.get("key")), String.valueOf(fm.get("value")));
                            // src may be a list or a JSON-array string, so brackets and quotes are
                            // stripped: a list holding "/tmp/a.png" becomes "/tmp/a.png".
                            if ("file".equals(String.valueOf(fm.get("type")))) {
                                r.put("type", "file");
                                Object src = fm.get("src");
                                r.put("value", (src == null ? "" : String.valueOf(src))
                                        .replace("[", "").replace("]", "").replace("\"", ""));
                            }
                            rows.add(r);
                        }
                    }
                    body = Json.toJson(rows);
                }
            }

            out.add(new IoTransfer(folder, name, method, url, headers, query, bodyType, body, auth).asMap());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private String postmanUrl(Object url) {
        if (url instanceof Map<?, ?> um) {
            Object raw = ((Map<String, Object>) um).get("raw");
            if (raw != null)
                return String.valueOf(raw);
            Object host = ((Map<String, Object>) um).get("host");
            Object path = ((Map<String, Object>) um).get("path");
            String h = host instanceof List<?> hl ? String.join(".", hl.stream().map(String::valueOf).toList())
                    : String.valueOf(host == null ? "" : host);
            String p = path instanceof List<?> pl
                    ? "/" + String.join("/", pl.stream().map(String::valueOf).toList()) : "";
            return h + p;
        }
        return url == null ? "" : String.valueOf(url);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> postmanAuth(Object auth) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (auth instanceof Map<?, ?> am) {
            String type = String.valueOf(((Map<String, Object>) am).get("type"));
            if ("bearer".equals(type)) {
                out.put("type", "bearer");
                out.put("token", kvValue(((Map<String, Object>) am).get("bearer"), "token"));
            } else if ("basic".equals(type)) {
                out.put("type", "basic");
                out.put("username", kvValue(((Map<String, Object>) am).get("basic"), "username"));
                out.put("password", kvValue(((Map<String, Object>) am).get("basic"), "password"));
            }
        }
        return out;
    }

    /**
     * Returns "" when the value is neither a map nor a list, or when the key is not found.
     */
    @SuppressWarnings("unchecked")
    private String kvValue(Object o, String key) {
        // A map (v2.0 form, as the exporter writes it, e.g. {"token":"abc"}) is read by key. A list
        // (v2.1 form) is searched for the entry whose key matches.
        if (o instanceof Map<?, ?> m) {
            Object v = ((Map<String, Object>) m).get(key);
            return v == null ? "" : String.valueOf(v);
        }
        if (o instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m1 && key.equals(String.valueOf(((Map<String, Object>) m1).get("key")))) {
                    Object v = ((Map<String, Object>) m1).get("value");
                    return v == null ? "" : String.valueOf(v);
                }
            }
        }
        return "";
    }

    /**
     * Checks only the first non-blank character, so the text is not validated as JSON.
     */
    private boolean looksLikeJson(String s) {
        if (s == null)
            return false;
        String t = s.trim();
        return t.startsWith("{") || t.startsWith("[");
    }

    /** 校验项目存在；为空则新建一个 HAR 导入项目 */
    private String requireProject(String projectId) {
        // A given project id must already exist, otherwise 404; a blank id creates a fresh project
        // with a fixed HAR name and description.
        if (projectId != null && !projectId.isBlank()) {
            Map<String, Object> p = db.queryOne("SELECT id FROM project WHERE id=?", projectId);
            if (p == null)
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "目标项目不存在: " + projectId);
            return projectId;
        }
        String id = java.util.UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        db.update("INSERT INTO project(id,name,description,created_at,updated_at) VALUES(?,?,?,?,?)",
                id, "HAR 导入", "由 HAR 文档导入", now, now);
        return id;
    }

    /** 取/建目录（按 project_id+name 去重，供导入按目录名归组） */
    private String ensureFolder(String projectId, String name) {
        // Reuses a live folder with the same name in the project; otherwise creates one at the top
        // level (empty parent_id, sort 0).
        Map<String, Object> existing = db.queryOne(
                "SELECT id FROM folder WHERE project_id=? AND deleted=0 AND name=?", projectId, name);
        if (existing != null)
            return Json.str(existing, "id");
        String id = java.util.UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        db.update("INSERT INTO folder(id,project_id,parent_id,name,sort,created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
                id, projectId, "", name, 0, now, now);
        return id;
    }

    /**
     * Builds a key/value row with disabled set to false, the shape api_def stores for headers,
     * query and form-data entries.
     */
    static Map<String, Object> row(String key, String value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("key", key);
        r.put("value", value);
        r.put("disabled", false);
        return r;
    }

    /**
     * Returns the same object cast when it is a Map; anything else yields a new empty map, so
     * callers can read keys without null checks.
     */
    private Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /**
     * Returns the same object cast when it is a List; anything else yields a new empty list, so
     * loops simply run zero times.
     */
    private List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** 导入候选：OpenAPI/Postman/cURL 解析出的单条接口。 */
    record IoTransfer(String folder, String name, String method, String url,
                              List<Map<String, Object>> headers, List<Map<String, Object>> query,
                              String bodyType, String body, Map<String, Object> auth) {
        /**
         * The keys written here are the ones importContent reads when building PendingApi, so a
         * renamed key must change in both places; a null folder is written as "".
         */
        Map<String, Object> asMap() {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("folder", folder == null ? "" : folder);
            t.put("name", name);
            t.put("method", method);
            t.put("url", url);
            t.put("headers", headers);
            t.put("query", query);
            t.put("bodyType", bodyType);
            t.put("body", body);
            t.put("auth", auth);
            return t;
        }
    }
}
