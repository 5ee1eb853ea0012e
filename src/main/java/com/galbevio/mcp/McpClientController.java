/*
 * Serves REST endpoints that keep a table of external MCP servers and can test-connect to one on
 * demand. Create, update and delete write rows in mcp_server through Db and return the stored row
 * or the deleted id. Update, delete and connect first load the row through require, so an unknown
 * id yields 404. connect reads the stored transport and builds either an SSE client or a
 * subprocess STDIO client. It then performs the initialize handshake and lists the tools. It
 * always closes the client before returning, and reports failures as ok=false in the body instead
 * of as an HTTP error.
 */
package com.galbevio.mcp;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Pylon 作为 MCP <b>Client</b> 管理界面的后端 ——「外部 MCP 服务」登记簿（CRUD）及连通测试。
 */
@RestController
public class McpClientController {

    private static final Logger log = LoggerFactory.getLogger(McpClientController.class);

    private final Db db;

    public McpClientController(Db db) {
        this.db = db;
    }

    /* ===================== 外部 MCP 服务登记（CRUD） ===================== */

    @GetMapping("/api/mcp-client/servers")
    public List<Map<String, Object>> list() {
        // Rows come back in creation order, oldest first.
        return db.query("SELECT * FROM mcp_server ORDER BY created_at");
    }

    @PostMapping("/api/mcp-client/servers")
    public Map<String, Object> create(@RequestBody Map<String, Object> body) {
        // A blank or whitespace-only name is rejected with 400 before anything is written.
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "名称不能为空");
        }
        // Any transport value other than "sse" (case-insensitive), including an absent one, is
        // stored as "stdio".
        String transport = "sse".equalsIgnoreCase(Json.str(body, "transport")) ? "sse" : "stdio";
        // The id is the first 8 characters of a random UUID, e.g. "3f2a9c1b".
        String id = UUID.randomUUID().toString().substring(0, 8);
        // One timestamp is used for both created_at and updated_at, so a new row starts with them
        // equal.
        String now = Db.now();
        // args goes through jsonOf, so an args value that is not valid JSON aborts with 400 before
        // the insert.
        db.update("INSERT INTO mcp_server(id,name,transport,command,args,url,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
                id, name, transport, Json.str(body, "command"), jsonOf(body, "args"), Json.str(body, "url"), now, now);
        // Re-reads the row so the response holds exactly what was stored.
        return db.queryOne("SELECT * FROM mcp_server WHERE id=?", id);
    }

    @PutMapping("/api/mcp-client/servers/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // Only the existence check matters here, and its returned row is not used; an unknown id
        // gives 404 instead of silently updating zero rows.
        require(id);
        String transport = "sse".equalsIgnoreCase(Json.str(body, "transport")) ? "sse" : "stdio";
        // All editable columns are overwritten, so fields left out of the body are replaced rather
        // than kept; created_at is left unchanged.
        db.update("UPDATE mcp_server SET name=?, transport=?, command=?, args=?, url=?, updated_at=? WHERE id=?",
                Json.str(body, "name").trim(), transport, Json.str(body, "command"), jsonOf(body, "args"),
                Json.str(body, "url"), Db.now(), id);
        return db.queryOne("SELECT * FROM mcp_server WHERE id=?", id);
    }

    @DeleteMapping("/api/mcp-client/servers/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        require(id);
        db.update("DELETE FROM mcp_server WHERE id=?", id);
        return Map.of("deleted", id);
    }

    /**
     * 临时拉起并连通某登记服务（不接入），返回握手 serverInfo + 工具列表；用于保存前/后验证。
     * 失败时返回 error（含根因），STDIO 子进程有 stderr 输出时一并返回。
     */
    @PostMapping("/api/mcp-client/servers/{id}/connect")
    public Map<String, Object> connect(@PathVariable String id) {
        // Works from the stored row, not from the request, so a server must be saved before it can
        // be tested.
        Map<String, Object> server = require(id);
        String transport = Json.str(server, "transport");
        // Collects the child process's stderr lines for the failure response; it stays empty for
        // SSE.
        List<String> childErr = new ArrayList<>();
        io.modelcontextprotocol.client.McpSyncClient client = null;
        try {
            if ("sse".equals(transport)) {
                String url = Json.str(server, "url").trim();
                if (url.isEmpty()) {
                    return Map.of("ok", false, "error", "未配置 SSE 端点 URL");
                }
                // baseUri 去掉路径，sseEndpoint 取原路径（无路径时用 /sse）
                String base = url;
                String ssePath = "/sse";
                // If the URL cannot be parsed, base stays the whole URL and the path stays "/sse".
                try {
                    java.net.URI uri = java.net.URI.create(url);
                    ssePath = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/sse" : uri.getRawPath();
                    base = uri.getScheme() + "://" + uri.getRawAuthority();
                } catch (Exception ignore) { /* 用默认 */ }
                io.modelcontextprotocol.client.transport.HttpClientSseClientTransport t =
                        io.modelcontextprotocol.client.transport.HttpClientSseClientTransport.builder(base)
                                .sseEndpoint(ssePath).build();
                // Both requests and the initialize handshake give up after 30 seconds, which
                // bounds how long this endpoint can block.
                client = io.modelcontextprotocol.client.McpClient.sync(t)
                        .requestTimeout(java.time.Duration.ofSeconds(30))
                        .initializationTimeout(java.time.Duration.ofSeconds(30)).build();
            } else {
                String command = Json.str(server, "command").trim();
                if (command.isEmpty()) {
                    return Map.of("ok", false, "error", "未配置 STDIO 启动命令");
                }
                // The args column may hold objects with a "value" or "arg" key; this form is tried
                // first, and "value" wins over "arg" when both are present.
                List<String> args = new ArrayList<>();
                try {
                    for (Map<String, Object> o : Json.list(Json.str(server, "args"))) {
                        Object v = o.get("value") != null ? o.get("value") : o.get("arg");
                        if (v != null) args.add(String.valueOf(v));
                    }
                } catch (Exception ignore) {
                    // The fallback reads args as a plain JSON string array; if that also fails,
                    // the process starts with no arguments.
                    try {
                        args.addAll(Json.M.readValue(Json.str(server, "args"),
                                Json.M.getTypeFactory().constructCollectionType(List.class, String.class)));
                    } catch (Exception e2) { /* 空参数 */ }
                }
                io.modelcontextprotocol.client.transport.ServerParameters params =
                        io.modelcontextprotocol.client.transport.ServerParameters.builder(command)
                                .args(args).build();
                io.modelcontextprotocol.client.transport.StdioClientTransport t =
                        new io.modelcontextprotocol.client.transport.StdioClientTransport(
                                params, io.modelcontextprotocol.json.McpJsonDefaults.getMapper());
                // Keeps only the first 20 stderr lines, so a noisy child cannot grow the response
                // without limit.
                t.setStdErrorHandler(msg -> { if (childErr.size() < 20) childErr.add(msg); });
                client = io.modelcontextprotocol.client.McpClient.sync(t)
                        .requestTimeout(java.time.Duration.ofSeconds(30))
                        .initializationTimeout(java.time.Duration.ofSeconds(30)).build();
                log.info("MCP Client 拉起子进程: command={}, args={}", command, args);
            }

            // The handshake comes first; tools are listed only once it succeeds, and any exception
            // from either step falls through to the ok=false branch.
            io.modelcontextprotocol.spec.McpSchema.InitializeResult init = client.initialize();
            List<Map<String, Object>> tools = new ArrayList<>();
            for (io.modelcontextprotocol.spec.McpSchema.Tool tool : client.listTools().tools()) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("name", tool.name());
                // Null descriptions become empty strings, so every tool entry always has both
                // keys.
                t.put("description", tool.description() == null ? "" : tool.description());
                tools.add(t);
            }
            Map<String, Object> info = new LinkedHashMap<>();
            // A missing serverInfo yields an empty name and version rather than an error.
            info.put("name", init.serverInfo() == null ? "" : init.serverInfo().name());
            info.put("version", init.serverInfo() == null ? "" : init.serverInfo().version());
            return Map.of("ok", true, "serverInfo", info, "tools", tools);
        } catch (Exception e) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ok", false);
            // Reports the innermost cause's message, which usually names the real failure rather
            // than a wrapper.
            out.put("error", rootMessage(e));
            // stderr lines are attached only when the child wrote any.
            if (!childErr.isEmpty()) out.put("childStderr", childErr);
            return out;
        } finally {
            // Closing runs on both success and failure to release the connection or child process;
            // close errors are swallowed so they cannot replace the result.
            try { if (client != null) client.closeGracefully(); } catch (Exception ignore) { }
        }
    }

    /**
     * Normalises a JSON field for storage. Null or blank becomes "[]". A string is parsed and
     * re-serialised compactly, e.g. " [ \"-y\" , \"pkg\" ] " becomes ["-y","pkg"]. Any other
     * value, such as a list in the request body, is serialised directly. A string that is not
     * valid JSON gives 400.
     */
    private String jsonOf(Map<String, Object> body, String key) {
        Object v = body.get(key);
        if (v == null) return "[]";
        try {
            return v instanceof String s ? (s.isBlank() ? "[]" : Json.M.writeValueAsString(Json.M.readTree(s)))
                    : Json.M.writeValueAsString(v);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "字段 " + key + " 不是合法 JSON");
        }
    }

    /**
     * Follows getCause to the deepest exception, stopping if a cause points to itself. It falls
     * back to toString when that exception has no message; e.g. a wrapper around an exception with
     * message "Connection refused" yields "Connection refused".
     */
    private String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /**
     * Loads a server row by id or throws 404 naming the id; update, delete and connect use it as
     * their existence guard.
     */
    private Map<String, Object> require(String id) {
        Map<String, Object> row = db.queryOne("SELECT * FROM mcp_server WHERE id=?", id);
        if (row == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "外部 MCP 服务不存在: " + id);
        }
        return row;
    }
}
