/*
 * Opens outbound WebSocket debug connections and keeps live ones in memory with their SSE
 * subscribers. Every sent, received and system message is stored as a ws_message row and pushed to
 * subscribers. connect resolves URL and headers, inserts an open ws_conn row, registers the
 * connection and starts an asynchronous handshake. send, close and subscribe require the id to
 * still be registered, while messages and history read only the database. Listener passes received
 * frames to record and calls finish on close or error, and a background task closes connections
 * idle past the timeout.
 */
package com.galbevio.ws;

import com.galbevio.core.exec.ExecService;
import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;
import com.galbevio.store.Db;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * WebSocket 调试服务（多连接）。
 * 连接实时收发的消息经 SSE（{@link SseEmitter}）推送到前端；每条收发消息落库（ws_message）。<br>
 * JDK {@code java.net.http.WebSocket} 无原生 ping/pong 回调，故以"最后消息/活动时间"判定空闲——
 * 超过 {@value #IDLE_TIMEOUT_MS} ms 无任何活动（收或发）自动回收。<br>
 * 连接 URL、请求头在连接时按所选环境解析，发送的消息在发送时解析；存在未解析变量时拒绝。
 */
@Service
public class WsService {

    private static final Logger log = LoggerFactory.getLogger(WsService.class);

    /** 同时存活连接上限（防 client 无穷开连接耗尽资源）。 */
    public static final int MAX_CONNS = 10;
    /** 30s 内无任何活动（无消息收发）即自动回收。 */
    private static final long IDLE_TIMEOUT_MS = 30_000;
    /** 单条消息存库/推送上限（字符数）。 */
    private static final int MAX_PAYLOAD = 1024 * 1024;
    /**
     * Injected collaborators: db holds ws_conn and ws_message rows, exec supplies environment
     * variables, httpEngine builds the JDK client and its network key.
     */
    private final Db db;
    private final ExecService exec;
    private final HttpEngine httpEngine;
    /** JDK HttpClient；网络配置变化时惰性重建。 */
    private volatile HttpClient http;
    /**
     * Network key that the current client was built for; compared with httpEngine.jdkNetKey() on
     * every client() call.
     */
    private volatile String cachedNetKey;
    /** 存活连接：id -> 连接状态（含 SSE 订阅者列表 + 最后活动时间 + WS 句柄）。 */
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    /** 空闲巡检：每 10s 扫一遍，超时未互动者自动回收。 */
    private final ScheduledExecutorService janitor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pylon-ws-janitor");
        // Daemon thread, so the sweeper does not keep the JVM alive on shutdown.
        t.setDaemon(true);
        return t;
    });

    public WsService(Db db, ExecService exec, HttpEngine httpEngine) {
        this.db = db;
        this.exec = exec;
        this.httpEngine = httpEngine;
        // First sweep 10 s after construction and then every 10 s, so an idle connection is closed
        // roughly 30 to 40 s after its last activity.
        janitor.scheduleAtFixedRate(this::sweep, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * 发起一条 WebSocket 连接（异步握手）。URL 与请求头按所选环境解析；存在未解析变量时拒绝。<br>
     * 连接数有上限；超上限拒绝（请先关闭闲置连接，30s 无活动也会自动回收）。连接记录落库并返回，前端据此订阅 SSE。
     */
    public synchronized Map<String, Object> connect(String projectId, String url, String headersJson,
                                                    String envId) {
        // Because connect is synchronized and registers the connection before returning, two
        // concurrent connects cannot both pass this check when 9 connections are live.
        if (conns.size() >= MAX_CONNS) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "已达连接上限 " + MAX_CONNS + "，请先关闭闲置连接（30s 无活动也会自动回收）");
        }
        Map<String, Object> vars = exec.envVarsById(envId);
        String resolvedUrl = Vars.resolve(url, vars);
        List<Map<String, Object>> resolvedHeaders = new ArrayList<>();
        for (Map<String, Object> h : com.galbevio.core.util.Json.list(headersJson)) {
            String k = com.galbevio.core.util.Json.str(h, "key");
            String v = com.galbevio.core.util.Json.str(h, "value");
            // Headers with a blank key or disabled=true are skipped entirely, so their variables
            // are never checked.
            if (!k.isBlank() && !Boolean.TRUE.equals(h.get("disabled"))) {
                String rk = Vars.resolve(k, vars);
                String rv = Vars.resolve(v, vars);
                // Key and value are checked together, so a leftover variable in either rejects the
                // whole connect before any row is written.
                List<String> missing = Vars.residualNames(rk + " " + rv);
                if (!missing.isEmpty()) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "连接请求头存在未解析变量 " + missing + "：请先选择/补齐环境变量");
                }
                resolvedHeaders.add(Map.of("key", rk, "value", rv));
            }
        }
        // The URL is checked after the headers, so a header problem is reported first.
        List<String> urlMissing = Vars.residualNames(resolvedUrl);
        if (!urlMissing.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "连接 URL 存在未解析变量 " + urlMissing + "：请先选择/补齐环境变量");
        }

        // Id is the first 8 hex characters of a random UUID.
        String id = UUID.randomUUID().toString().substring(0, 8);
        // The row is inserted with status open before the handshake starts; each failure path
        // below sets it back to closed.
        db.update("INSERT INTO ws_conn(id,project_id,url,status,created_at) VALUES(?,?,?,'open',?)",
                id, projectId, resolvedUrl, Db.now());
        Conn conn = new Conn(id);
        // Registered before building, so Listener callbacks and the completion callback can find
        // the connection through record.
        conns.put(id, conn);

        WebSocket.Builder wb = client().newWebSocketBuilder();
        for (Map<String, Object> h : resolvedHeaders) {
            try {
                wb.header(com.galbevio.core.util.Json.str(h, "key"), com.galbevio.core.util.Json.str(h, "value"));
            } catch (IllegalArgumentException e) { // 受限或非法的头名/值：回滚登记
                // Rolls back both the in-memory entry and the database status before rejecting, so
                // no live entry is left behind.
                conns.remove(id);
                db.update("UPDATE ws_conn SET status='closed', closed_at=? WHERE id=?", Db.now(), id);
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "非法请求头 " + com.galbevio.core.util.Json.str(h, "key") + ": " + e.getMessage());
            }
        }
        CompletableFuture<WebSocket> future;
        try {
            // The Listener carries only the id; it reaches the connection state through the shared
            // map.
            future = wb.buildAsync(URI.create(resolvedUrl), new Listener(id));
        } catch (Exception e) { // URI.create / scheme 非 ws(s) / 空 host 等，构建期即抛——登记后立刻回滚，不留永久"连接中"僵尸
            conns.remove(id);
            db.update("UPDATE ws_conn SET status='closed', closed_at=? WHERE id=?", Db.now(), id);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "WebSocket URL 无效: " + e.getMessage());
        }
        // Runs later on a client thread, after connect has already returned the row.
        future.whenComplete((ws, err) -> {
            if (err != null) {
                // The entry is removed before record, so record only stores the failure row and
                // pushes no SSE event.
                conns.remove(id);
                db.update("UPDATE ws_conn SET status='closed', closed_at=? WHERE id=?", Db.now(), id);
                record(id, "system", "连接失败: " + rootMessage(err));
            } else {
                // The handle is set before the check below, so a close that arrives later can
                // still send a close frame.
                conn.ws.set(ws);
                if (conns.get(id) != conn) { // 握手期间已被关闭/回收：直接断开，不再保留
                    ws.abort();
                    return;
                }
                record(id, "system", "已连接 " + resolvedUrl);
            }
        });
        // Returns the stored row, whose status is open while the handshake may still be pending.
        return row(id);
    }

    /** JDK client 惰性创建；网络配置键变化时重建。 */
    private HttpClient client() {
        String key = httpEngine.jdkNetKey();
        HttpClient c = http;
        // Double-checked locking: the volatile fields allow a lock-free read when the key is
        // unchanged, and the re-check inside the lock stops two threads from both rebuilding.
        if (c == null || !key.equals(cachedNetKey)) {
            synchronized (this) {
                if (http == null || !key.equals(cachedNetKey)) {
                    http = httpEngine.newJdkClient();
                    cachedNetKey = key;
                }
                c = http;
            }
        }
        return c;
    }

    /**
     * 发送消息（文本；payload 支持 {{变量}} 环境变量替换）。连接未就绪/已关闭则拒。
     * <p>payload 按所选环境解析（存在未解析变量时拒发）。</p>
     */
    public Map<String, Object> send(String id, String payload, String envId) {
        Conn conn = require(id);
        WebSocket ws = conn.ws.get();
        // A registered connection whose handshake has not completed has no handle yet, so sending
        // is refused instead of queued.
        if (ws == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "连接尚未完成握手，稍后再发");
        }
        String text = payload == null ? "" : payload;
        // Environment variables are loaded only when the payload contains a placeholder; a plain
        // payload is sent exactly as given.
        if (text.contains("{{")) {
            Map<String, Object> vars = exec.envVarsById(envId);
            text = Vars.resolve(text, vars);
            List<String> missing = Vars.residualNames(text);
            if (!missing.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "消息存在未解析变量 " + missing + "：请先选择/补齐环境变量");
            }
        }
        try {
            // Only exceptions thrown synchronously by sendText are caught; the returned future is
            // not awaited.
            ws.sendText(text, true);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "发送失败: " + rootMessage(e));
        }
        // Records the resolved text rather than the raw payload, and refreshes the idle timer.
        record(id, "send", text);
        return Map.of("ok", true);
    }

    /** 主动关闭连接并回收（停止订阅、撤掉 conn、DB 置 closed）。 */
    public Map<String, Object> close(String id, String reason) {
        Conn conn = conns.get(id);
        if (conn == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "连接不存在或已关闭: " + id);
        }
        WebSocket ws = conn.ws.get();
        if (ws != null) {
            try {
                // A close frame is sent, but finish runs right away without waiting for the peer's
                // reply.
                ws.sendClose(WebSocket.NORMAL_CLOSURE, reason == null ? "client" : reason);
            } catch (Exception ignored) {
                // best-effort
            }
        }
        // A null or blank reason is shown as client, matching the close-frame default.
        finish(id, "已断开（" + (reason == null || reason.isBlank() ? "client" : reason) + "）");
        return Map.of("ok", true);
    }

    /**
     * 订阅实时消息流（SSE）：收发的文本/二进制消息逐条推送 {id,direction,payload,createdAt}，
     * 连接关闭时完成。无超时（0）。
     */
    public SseEmitter subscribe(String id) {
        Conn conn = require(id);
        // Timeout 0 means the emitter never times out; it ends only through finish or a client
        // disconnect.
        SseEmitter emitter = new SseEmitter(0L);
        conn.emitters.add(emitter);
        // The same removal runs on completion, timeout and error, so dead subscribers leave the
        // broadcast list.
        Runnable remove = () -> conn.emitters.remove(emitter);
        emitter.onCompletion(remove);
        emitter.onTimeout(remove);
        emitter.onError(t -> remove.run());
        return emitter;
    }

    /** 历史消息回看：id 大于 afterId 的消息，按 id 升序，最多 500 条。 */
    public List<Map<String, Object>> messages(String id, long afterId, int limit) {
        // 已关闭的连接也可回看：按 ws_conn 记录判断存在，而非存活连接表
        if (db.queryOne("SELECT id FROM ws_conn WHERE id=?", id) == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "连接不存在: " + id);
        }
        // Because the order is ascending, LIMIT keeps the oldest rows above afterId, so polling
        // with the last id seen as afterId skips nothing. With afterId=0 and 800 messages, limit
        // 500 returns ids 1 to 500.
        return db.query("SELECT * FROM ws_message WHERE conn_id=? AND id>? ORDER BY id ASC LIMIT ?",
                id, afterId, Math.min(limit, 500));
    }

    /** 连接历史列表（最近 100 条，含已关闭）。 */
    public List<Map<String, Object>> history(String projectId) {
        // Newest first by created_at, capped at 100 rows, including closed connections.
        return db.query("SELECT * FROM ws_conn WHERE project_id=? ORDER BY created_at DESC LIMIT 100", projectId);
    }

    /**
     * Shared lookup for operations that need a live connection; closed or unknown ids give 404.
     */
    private Conn require(String id) {
        Conn conn = conns.get(id);
        if (conn == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "连接不存在或已关闭: " + id);
        }
        return conn;
    }

    /** 持久化一条消息并扇出到该连接所有 SSE 订阅者；刷新空闲计时。continued 分片由监听器先拼整。 */
    private void record(String id, String direction, String payload) {
        String text = payload == null ? "" : payload;
        // Caps stored and pushed text at 1,048,576 characters: a 2,000,000-character payload keeps
        // its first 1,048,576 characters plus the truncation marker.
        if (text.length() > MAX_PAYLOAD) {
            text = text.substring(0, MAX_PAYLOAD) + "…[截断]";
        }
        // The row is written even when the connection is no longer registered, so failure and
        // close messages still appear in messages().
        long msgId = db.insertReturningId(
                "INSERT INTO ws_message(conn_id,direction,payload,created_at) VALUES(?,?,?,?)",
                id, direction, text, Db.now());
        Conn conn = conns.get(id);
        if (conn != null) {
            // Any recorded message, including system ones, resets the idle timer for sweep.
            conn.lastActivity.set(System.currentTimeMillis()); // 任何消息收发都算活动，重置空闲计时
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("id", msgId);
            event.put("direction", direction);
            event.put("payload", text);
            // createdAt comes from a separate Db.now() call, not from the inserted row.
            event.put("createdAt", Db.now());
            for (SseEmitter em : conn.emitters) {
                try {
                    // Each event is named message and carries the JSON of id, direction, payload
                    // and createdAt.
                    em.send(SseEmitter.event().name("message").data(Json.toJson(event)));
                } catch (Exception e) {
                    // A subscriber whose send fails is dropped; CopyOnWriteArrayList allows
                    // removal while the loop iterates over its snapshot.
                    conn.emitters.remove(em);
                }
            }
        }
    }

    /** 连接收尾：DB 置 closed、记 system、完成并撤走 SSE 订阅者（收到 close 帧或本端/空闲主动断）。 */
    private void finish(String id, String reason) {
        // The row is marked closed and the entry removed before record, so the final reason is
        // stored but not pushed over SSE.
        db.update("UPDATE ws_conn SET status='closed', closed_at=? WHERE id=?", Db.now(), id);
        Conn conn = conns.remove(id);
        record(id, "system", reason);
        if (conn != null) {
            // Iterates a copy because completing an emitter triggers its removal callback, which
            // edits the list.
            for (SseEmitter em : new ArrayList<>(conn.emitters)) {
                try {
                    em.complete();
                } catch (Exception ignored) {
                    // 已断开的订阅者，忽略
                }
            }
            conn.emitters.clear();
        }
    }

    /** 空闲巡检：超 30s 无活动（收或发）者主动关闭回收。 */
    private void sweep() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Conn> e : conns.entrySet()) {
            // Compares against the last record time; a connection still in its handshake counts
            // from its creation time.
            if (now - e.getValue().lastActivity.get() > IDLE_TIMEOUT_MS) {
                log.info("WebSocket {} 超过 30s 无活动，自动回收", e.getKey());
                try {
                    // close can throw 404 if the connection was removed meanwhile, so failures are
                    // ignored and the sweep continues.
                    close(e.getKey(), "30s 无活动自动回收");
                } catch (Exception ignored) {
                    // best-effort
                }
            }
        }
    }

    private Map<String, Object> row(String id) {
        Map<String, Object> r = db.queryOne("SELECT * FROM ws_conn WHERE id=?", id);
        // Returns an empty map instead of null when the row is missing.
        return r == null ? Map.of() : r;
    }

    private static String rootMessage(Throwable e) {
        Throwable t = e;
        // Walks to the deepest cause, stopping on a self-referencing cause so the loop ends.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        // Falls back to toString when the deepest cause has no message.
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /** 单条连接的内存态：emitters=SSE 订阅者；lastActivity=空闲巡检依据；ws=握手完成后的 WebSocket。 */
    private static final class Conn {
        /**
         * Kept for reference; lookups go through the map key.
         */
        final String id;
        /**
         * Copy-on-write list, so record can iterate it while subscribe and emitter callbacks add
         * or remove entries.
         */
        final CopyOnWriteArrayList<SseEmitter> emitters = new CopyOnWriteArrayList<>();
        /**
         * Starts at creation time, so an unanswered handshake is also swept after the idle
         * timeout.
         */
        final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
        /**
         * Empty until the handshake completes; send refuses while it is empty and close skips the
         * close frame.
         */
        final AtomicReference<WebSocket> ws = new AtomicReference<>();

        Conn(String id) {
            this.id = id;
        }
    }

    /** 消息监听器：拼 continued 分片、记录收到的消息；close/error 时收尾。 */
    private final class Listener implements WebSocket.Listener {
        private final String id;
        /**
         * Collects fragments until last=true, after which one message is recorded and the buffer
         * cleared.
         */
        private final StringBuilder buffer = new StringBuilder();

        Listener(String id) {
            this.id = id;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            // The JDK listener delivers nothing until demand is requested; each callback below
            // requests one more message.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Locked because callbacks for the same connection may run on different threads.
            synchronized (buffer) {
                buffer.append(data);
                if (last) {
                    record(id, "recv", buffer.toString());
                    buffer.setLength(0);
                }
            }
            webSocket.request(1);
            // Returning null tells the JDK the data is already consumed, which is fine here
            // because it was copied into buffer.
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // 二进制：base64 文本化落库，便于历史回看（避免乱码进 DB/日志）
            synchronized (buffer) {
                byte[] bytes = new byte[data.remaining()];
                // Copies the remaining bytes; a 3-byte fragment becomes "[binary 3B] " followed by
                // 4 base64 characters, and each fragment gets its own prefix.
                data.get(bytes);
                buffer.append("[binary ").append(bytes.length).append("B] ")
                        .append(Base64.getEncoder().encodeToString(bytes));
                if (last) {
                    record(id, "recv", buffer.toString());
                    buffer.setLength(0);
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Produces, for example, 对端关闭: 1000 when the peer sends status 1000 with a blank
            // reason.
            finish(id, "对端关闭: " + statusCode + (reason == null || reason.isBlank() ? "" : " " + reason));
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // The deepest cause's message becomes the final system message before the connection
            // is closed.
            finish(id, "连接错误: " + rootMessage(error));
        }
    }
}
