/*
 * Runs a separate HTTP server on a configured port that answers every request from the enabled
 * mock rules stored in the database. handle strips the leading slash and answers CORS preflights
 * itself. It then calls match, which tries an exact method-and-path rule before a rule whose path
 * template uses {segment} placeholders. The chosen rule's delay, headers, status and body
 * (handwritten, or generated by SchemaMocker) are written back. Rules are cached for 500 ms in
 * volatile fields shared by all request threads, and invalidateRules drops that cache at once.
 * start binds after construction, rebind swaps the listener at runtime, and stop shuts down the
 * server and its executor.
 */
package com.galbevio.mock;

import com.fasterxml.jackson.databind.JsonNode;
import com.galbevio.collab.CollabService;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;
import com.galbevio.store.Db;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** 内置 Mock 服务：JDK 自带 HttpServer（虚拟线程）+ 路径参数模板匹配 + 延迟 + 随机数变量。 */
@Component
public class MockServer {

    private static final Logger log = LoggerFactory.getLogger(MockServer.class);

    /** 本机回环地址：未配置监听地址时的默认值。 */
    public static final String LOOPBACK = "127.0.0.1";

    /**
     * Both start and rebind use this one port, so rebind can change the address but not the port.
     */
    @Value("${pylon.mock.port:18881}")
    private int port;

    private final Db db;
    private final SchemaMocker schemaMocker;

    public MockServer(Db db, SchemaMocker schemaMocker) {
        this.db = db; this.schemaMocker = schemaMocker;
    }

    /** 可选注入：存在且处于团队模式时往响应注入项目归属响应头。 */
    private CollabService collab;

    @Autowired(required = false)
    public void setCollab(CollabService collab) {
        this.collab = collab;
    }

    /** 启动时的监听地址，从配置注入。 */
    @Value("${server.address:127.0.0.1}")
    private String startupAddress;

    /**
     * Holds the live server, or null when nothing is listening; isRunning reads it, and
     * getAndSet(null) hands a given instance to exactly one stopping caller.
     */
    private final AtomicReference<HttpServer> serverRef = new AtomicReference<>();
    /** Mock 服务实际绑定的地址。 */
    private volatile String boundAddress = LOOPBACK;
    /**
     * One executor serves every server instance, because stopServer leaves it running across
     * rebinds and only stop shuts it down.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    // 规则热缓存：Mock 请求热路径不再为每次匹配全量查库（写入口调 invalidateRules 失效）
    private volatile List<Map<String, Object>> rulesCache;
    /**
     * Time of the last database load, compared against RULES_TTL_MS in enabledRules.
     */
    private volatile long rulesCacheAt;
    private static final long RULES_TTL_MS = 500;

    @PostConstruct
    public void start() {
        // A null address becomes the loopback and any other value is trimmed; a blank result later
        // binds all interfaces.
        boundAddress = normalize(startupAddress);
        bind(boundAddress, true); // 启动绑定失败容忍（端口占用：日志告警不阻塞后端启动）
    }

    @PreDestroy
    public void stop() {
        HttpServer s = serverRef.getAndSet(null);
        if (s != null) s.stop(0);
        executor.shutdownNow();
    }

    /** 重绑监听地址。绑定失败抛异常，由调用方感知。 */
    public synchronized void rebind(String address) {
        // The old listener is released first so the same port is free for the new address; if the
        // new bind then fails, no server is left running and isRunning turns false.
        stopServer();
        bind(normalize(address), false); // 重绑失败必须抛：让调用方感知“地址不可用”
    }

    private void stopServer() {
        HttpServer s = serverRef.getAndSet(null);
        if (s != null) s.stop(0);
    }

    private void bind(String address, boolean tolerant) {
        // A blank address binds the wildcard host, but boundAddress keeps the blank value rather
        // than 0.0.0.0.
        String host = address.isBlank() ? "0.0.0.0" : address;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
            serverRef.set(server);
            // Set only after a successful start, so a failed bind leaves the previous value in
            // place.
            boundAddress = address;
            log.info("Mock 服务已启动: http://{}:{}（{}）", host, port,
                    LOOPBACK.equals(host) ? "仅本机可访问" : "已放开内网访问");
        } catch (IOException e) {
            log.warn("Mock 服务启动失败（{}:{} 可能被占用）: {}", host, port, e.getMessage());
            if (!tolerant) throw new IllegalStateException("Mock 服务绑定 " + host + ":" + port + " 失败: " + e.getMessage());
        }
    }

    private static String normalize(String address) {
        return address == null ? LOOPBACK : address.trim();
    }

    /**
     * Case-insensitive so a configured "content-type" header suppresses the default Content-Type
     * below.
     */
    private static boolean hasHeader(Map<String, String> headers, String name) {
        for (String k : headers.keySet()) if (k.equalsIgnoreCase(name)) return true;
        return false;
    }

    public boolean isRunning() { return serverRef.get() != null; }
    public int getPort() { return port; }
    public String getBoundAddress() { return boundAddress; }

    private void handle(HttpExchange ex) throws IOException {
        // Uppercased so the 404 body reports the method in a single form.
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath();
        // Only the leading slash is removed, to line up with normPath; a request for "/a/" stays
        // "a/", fails the exact pass against rule "a", and then matches in the template pass
        // because split drops the trailing empty segment.
        if (path != null && path.startsWith("/")) path = path.substring(1);
        try {
            // CORS 预检：任意路径一律放行（浏览器脚本调 mock 跨域）
            if ("OPTIONS".equalsIgnoreCase(method)) {
                ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
                ex.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, PATCH, OPTIONS");
                ex.getResponseHeaders().add("Access-Control-Allow-Headers", "*");
                // Length -1 sends the 204 with no body.
                ex.sendResponseHeaders(204, -1);
                return;
            }
            Map<String, Object> rule = match(method, path);
            if (rule == null) {
                write(ex, 404, Map.of("Content-Type", "application/json; charset=utf-8"),
                        Json.toJson(Map.of("error", "no mock rule matched", "method", method, "path", "/" + path)));
                return;
            }
            // A missing delay_ms means no delay; larger values are capped at 60000 ms, so 90000
            // sleeps for 60 s on the request's virtual thread.
            int delay = rule.get("delay_ms") == null ? 0 : ((Number) rule.get("delay_ms")).intValue();
            if (delay > 0) Thread.sleep(Math.min(delay, 60000));
            // parseHeaders returns a fresh mutable map, so the defaults below can be added without
            // touching the rule.
            Map<String, String> headers = parseHeaders(Json.str(rule, "response_headers"));
            if (!hasHeader(headers, "Content-Type")) headers.put("Content-Type", "application/json; charset=utf-8");
            if (!hasHeader(headers, "Access-Control-Allow-Origin")) headers.put("Access-Control-Allow-Origin", "*");
            // 团队模式：标注本响应归属项目（collab 不存在或非团队模式时无该头）
            if (collab != null && collab.isTeam()) {
                // Written for every matched rule while team mode is on; it carries the rule's
                // project_id text.
                headers.put("X-Pylon-Mock-Project", Json.str(rule, "project_id"));
            }
            // A missing status_code answers 200.
            int status = rule.get("status_code") == null ? 200 : ((Number) rule.get("status_code")).intValue();
            String body = responseBody(rule);
            body = Vars.resolve(body, java.util.Map.of()); // 随机数内置（{{$uuid}} 等）
            write(ex, status, headers, body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Double quotes in the message become single quotes so it stays inside the JSON
            // string; a null message is written as "null".
            write(ex, 500, Map.of("Content-Type", "application/json; charset=utf-8"),
                    "{\"error\":\"mock 内部错误: " + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        } finally {
            // Runs on every path, including the early returns for preflight and 404.
            ex.close();
        }
    }

    /**
     * 按规则计算响应体：勾了 auto_generate 且关联到接口定义（api_id）→ 按接口 JSON Schema 生成（SchemaMocker）；
     * 生成失败（schema 缺失或坏）→ 回落手写 response_body。未勾 auto_generate 一律用手写模板。
     */
    private String responseBody(Map<String, Object> rule) {
        // Auto-generation applies only when auto_generate is a Number equal to 1.
        boolean auto = rule.get("auto_generate") instanceof Number n && n.intValue() == 1;
        String apiId = Json.str(rule, "api_id");
        if (!auto || apiId.isBlank()) return Json.str(rule, "response_body");
        String generated = schemaMocker.generate(apiId);
        if (generated == null) {
            log.warn("Mock 规则 {} 按 Schema 生成失败（接口 {} 无 schema 或 schema 坏），回落手写模板", Json.str(rule, "name"), apiId);
            return Json.str(rule, "response_body");
        }
        return generated;
    }

    /** 规则匹配：先精确，再按路径模板逐段匹配（{segment} 占位）。方法比较忽略大小写。 */
    private Map<String, Object> match(String method, String path) {
        // Both passes read the same snapshot, ordered by created_at, so the oldest matching rule
        // wins within each pass.
        List<Map<String, Object>> rules = enabledRules();
        for (Map<String, Object> r : rules)
            if (method.equalsIgnoreCase(Json.str(r, "method")) && path.equals(normPath(Json.str(r, "path")))) return r;
        // For example, rule path "/users/{id}" normalizes to "users/{id}" and matches request path
        // "users/42" here.
        for (Map<String, Object> r : rules)
            if (method.equalsIgnoreCase(Json.str(r, "method")) && templateMatch(normPath(Json.str(r, "path")), path)) return r;
        return null;
    }

    /**
     * 解析规则的 response_headers：KV 数组格式 [{key,value,disabled}, ...]，
     * 或 {Name:Value} Map 形态。跳过 disabled 与空 key。
     */
    private Map<String, String> parseHeaders(String conf) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (conf == null || conf.isBlank()) return headers;
        try {
            JsonNode node = Json.M.readTree(conf);
            if (node == null || node.isNull()) return headers;
            if (node.isArray()) {
                for (JsonNode row : node) {
                    String key = row.path("key").asText("");
                    // Disabled rows and rows with blank keys are skipped; a repeated key
                    // overwrites the earlier value.
                    if (key.isBlank() || row.path("disabled").asBoolean(false)) continue;
                    JsonNode value = row.path("value");
                    // A missing or null value yields an empty header value.
                    headers.put(key, value.isMissingNode() || value.isNull() ? "" : value.asText());
                }
            } else if (node.isObject()) {
                node.fields().forEachRemaining(e -> {
                    JsonNode v = e.getValue();
                    headers.put(e.getKey(), v == null || v.isNull() ? "" : v.asText());
                });
            }
        } catch (Exception e) {
            // Entries collected before the failure are kept; a parse error in readTree leaves the
            // map empty.
            log.warn("Mock 响应头配置解析失败，按默认头返回: {}", e.getMessage());
        }
        return headers;
    }

    /** 规则写入口调：CRUD 后下一次请求即见新规则。 */
    public void invalidateRules() { rulesCache = null; }

    /** 已启用规则（热缓存，超过 TTL 重新查库）。 */
    private List<Map<String, Object>> enabledRules() {
        // The field is read once into a local, so an invalidateRules call between the check and
        // the return cannot make this method return null.
        List<Map<String, Object>> c = rulesCache;
        // With a 500 ms TTL, a list loaded at t=1000 is reused until t=1499 and reloaded at
        // t=1500.
        if (c == null || System.currentTimeMillis() - rulesCacheAt >= RULES_TTL_MS) {
            c = db.query("SELECT * FROM mock_rule WHERE enabled=1 AND deleted=0 ORDER BY created_at");
            // These two writes are not atomic, so concurrent misses can each query the database;
            // the last write wins.
            rulesCache = c; rulesCacheAt = System.currentTimeMillis();
        }
        return c;
    }

    /** 路径归一：去首尾斜杠（与请求解析口径一致）。 */
    private String normPath(String p) {
        // A rule with no path normalizes to the empty string, which matches only a request for
        // "/".
        if (p == null) return "";
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/") && !p.isEmpty()) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** 同段数逐段比较；{x} 段匹配任意非空段，其余须完全相等。 */
    private boolean templateMatch(String pattern, String path) {
        // String.split drops trailing empty strings, so "a/" and "a" both give one segment, while
        // an empty path gives one empty segment.
        String[] ps = pattern.split("/"), xs = path.split("/");
        if (ps.length != xs.length) return false;
        for (int i = 0; i < ps.length; i++) {
            // "{}" has length 2, so it is not a wildcard and must match literally.
            boolean wildcard = ps[i].startsWith("{") && ps[i].endsWith("}") && ps[i].length() > 2;
            if (!wildcard && !ps[i].equals(xs[i])) return false;
            // For example, pattern "a/{id}/b" against "a//b" splits to ["a","","b"], and the empty
            // middle segment is rejected.
            if (wildcard && xs[i].isEmpty()) return false;
        }
        return true;
    }

    private void write(HttpExchange ex, int status, Map<String, String> headers, String body) throws IOException {
        // A null body is sent as empty, and an empty body is declared as length -1 so no response
        // stream is opened.
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
