/*
 * Holds long-lived upstream SSE connections for debugging, storing every received event as a row
 * in sse_message and fanning it out live to any number of browser emitters. start checks the cap,
 * loads the API definition and optional environment, and prepares the request. It then inserts an
 * sse_session row with status 'open' and submits streamLoop on a virtual thread inside a cookie
 * scope for the project. Each upstream event passes through record, which persists and broadcasts
 * it. finish is the shared close path for stop, sweep and the stream's own end: it removes the
 * session, marks the row closed, writes a final system message and completes every emitter.
 */
package com.galbevio.core.exec;

import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.http.PylonCookieJar;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE / 长连接流式接口调试会话：服务端长时间持有上游 SSE 连接，把每条收发实时落表并推给
 * 浏览器。会话封顶 10、30s 无事件自动回收、上限 10 分钟自动断开。
 */
@Service
public class SseDebugService {

    private static final Logger log = LoggerFactory.getLogger(SseDebugService.class);

    public static final int MAX_SESSIONS = 10;
    private static final long MAX_LIFETIME_MS = 10 * 60 * 1000L; // 长连接上限 10 分钟
    private static final long IDLE_TIMEOUT_MS = 30 * 1000L;      // 30s 无事件自动回收
    private static final int MAX_PAYLOAD = 1024 * 1024;          // 单条 payload 上限

    private final Db db;
    private final HttpEngine http;
    private final ExecService execService;
    /**
     * Holds live sessions only. finish removes the entry, so presence in the map means the stream
     * is still open.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * One virtual thread per stream, so long blocking reads do not tie up platform threads.
     */
    private final ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();
    private final ScheduledExecutorService janitor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "pylon-sse-janitor");
                t.setDaemon(true);
                return t;
            });

    /**
     * emitters is a CopyOnWriteArrayList, so record can iterate it while subscribe adds to it and
     * failing emitters are removed. call is passed to executeSse so that stop and sweep can cancel
     * it. lastActivity drives the 30-second idle check in sweep.
     */
    private static final class Session {
        final String id;
        final long t0 = System.currentTimeMillis();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicReference<Call> call = new AtomicReference<>();
        final CopyOnWriteArrayList<SseEmitter> emitters = new CopyOnWriteArrayList<>();
        final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());

        Session(String id) {
            this.id = id;
        }
    }

    public SseDebugService(Db db, HttpEngine http, ExecService execService) {
        this.db = db;
        this.http = http;
        this.execService = execService;
        janitor.scheduleAtFixedRate(this::sweep, 10, 10, TimeUnit.SECONDS);
    }

    /* ============================ 发起 / 停止 ============================ */

    public Map<String, Object> start(String apiId, String envId) {
        // Rejects with 400 as soon as the cap is reached, without sweeping first.
        if (sessions.size() >= MAX_SESSIONS) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "已达 SSE 调试会话上限 " + MAX_SESSIONS + "，请先停止闲置会话（30s 无事件也会自动回收）");
        }
        Map<String, Object> api = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", apiId);
        if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + apiId);

        // A null or blank envId yields a null env, which is passed as is to resolvedEnvVars and
        // envBaseUrl.
        Map<String, Object> env = (envId == null || envId.isBlank())
                ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        ExecService.PreparedRequest req = execService.prepare(api, execService.resolvedEnvVars(env),
                execService.envBaseUrl(env));

        String id = UUID.randomUUID().toString().substring(0, 8);
        // The session row is written first so that messages() and row() can find it.
        db.update("INSERT INTO sse_session(id,project_id,api_id,url,status,created_at) VALUES(?,?,?,?,'open',?)",
                id, Json.str(api, "project_id"), apiId, req.url(), Db.now());
        Session s = new Session(id);
        sessions.put(id, s);
        // Recorded after the session is put in the map, so record also refreshes lastActivity. No
        // emitter exists yet, so this message is only reachable through messages().
        record(id, "system", "", "已发起 " + req.method() + " " + req.url() + "（SSE 流式读取中）");
        String project = Json.str(api, "project_id");
        pool.submit(() -> {
            // try-with-resources closes the cookie scope only after streamLoop, and therefore
            // finish, has returned.
            try (PylonCookieJar.Scope ignored = PylonCookieJar.scope(project)) {
                streamLoop(id, s, req);
            }
        });
        // Returns the freshly read session row, or an empty map if the row is missing.
        return row(id);
    }

    public Map<String, Object> stop(String id, String reason) {
        Session s = sessions.get(id);
        if (s == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "会话不存在或已结束: " + id);
        s.cancelled.set(true); // 循环体通过返回 false 取消上游连接
        Call c = s.call.get();
        // finish then closes the session regardless. When streamLoop later calls finish, it
        // returns early because the session is already gone.
        if (c != null) try { c.cancel(); } catch (Exception ignored) {}
        finish(id, reason == null || reason.isBlank() ? "手动停止" : reason);
        return Map.of("ok", true);
    }

    /* ============================ 事件推送 ============================ */

    public SseEmitter subscribe(String id) {
        Session s = require(id);
        SseEmitter emitter = new SseEmitter(0L); // 不超时，生命周期由会话控制
        s.emitters.add(emitter);
        // The emitter is dropped on completion, timeout or error, so record and finish stop
        // sending to it.
        Runnable remove = () -> s.emitters.remove(emitter);
        emitter.onCompletion(remove);
        emitter.onTimeout(remove);
        emitter.onError(t -> remove.run());
        return emitter;
    }

    /**
     * The database is checked, not the map, so closed sessions stay readable. Rows come oldest
     * first, id greater than afterId, at most 500.
     */
    public List<Map<String, Object>> messages(String id, long afterId, int limit) {
        if (db.queryOne("SELECT id FROM sse_session WHERE id=?", id) == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "会话不存在: " + id);
        }
        // afterId acts as a cursor: passing the last id seen returns only newer rows. A limit of
        // 2000 is reduced to 500.
        return db.query("SELECT * FROM sse_message WHERE group_id=? AND id>? ORDER BY id ASC LIMIT ?",
                id, afterId, Math.min(limit, 500));
    }

    public List<Map<String, Object>> history(String projectId) {
        // Returns the newest 100 sessions of the project, open and closed alike.
        return db.query("SELECT * FROM sse_session WHERE project_id=? ORDER BY created_at DESC LIMIT 100", projectId);
    }

    /* ============================ 内部：读取循环 / 落表 ============================ */

    private void streamLoop(String id, Session s, ExecService.PreparedRequest req) {
        try {
            // executeSse blocks until the stream ends. finish runs on both normal end and failure.
            HttpEngine.SseOutcome outcome = http.executeSse(req.method(), req.url(),
                    req.headers(), req.bodyType(), req.body(),
                    (event, data) -> {
                        s.lastActivity.set(System.currentTimeMillis());
                        record(id, "recv", event, data);
                        // Returning false stops the stream after a stop or sweep, once finish has
                        // removed the session, or once 10 minutes have passed. These checks run
                        // only when an event arrives, so a silent stream is closed by sweep
                        // instead.
                        return !s.cancelled.get() && sessions.containsKey(id)
                                && System.currentTimeMillis() - s.t0 < MAX_LIFETIME_MS;
                    },
                    s.call);
            // The close reason combines the engine's closeReason, the event count and the elapsed
            // milliseconds.
            finish(id, "流结束（" + outcome.closeReason() + "，" + outcome.events() + " 条事件，" + outcome.costMs() + " ms）");
        } catch (Exception e) {
            finish(id, "SSE 请求失败: " + rootMessage(e));
        }
    }

    private void record(String id, String direction, String event, String payload) {
        String text = payload == null ? "" : payload;
        // A payload over 1,048,576 characters keeps its first MAX_PAYLOAD characters plus a marker
        // suffix. The truncated text is both stored and broadcast.
        if (text.length() > MAX_PAYLOAD) text = text.substring(0, MAX_PAYLOAD) + "…[截断]";
        long msgId = db.insertReturningId(
                "INSERT INTO sse_message(group_id,direction,event,payload,created_at) VALUES(?,?,?,?,?)",
                id, direction, event == null ? "" : event, text, Db.now());
        // After finish has removed the session, events are still persisted but no longer
        // broadcast.
        Session s = sessions.get(id);
        if (s != null) {
            s.lastActivity.set(System.currentTimeMillis());
            Map<String, Object> frame = new LinkedHashMap<>();
            frame.put("id", msgId);
            frame.put("direction", direction);
            frame.put("event", event == null ? "" : event);
            frame.put("payload", text);
            frame.put("createdAt", Db.now());
            for (SseEmitter em : s.emitters) {
                try {
                    em.send(SseEmitter.event().name("event").data(Json.toJson(frame)));
                } catch (Exception e) {
                    // Removing inside the loop is allowed because a CopyOnWriteArrayList iterator
                    // walks a snapshot.
                    s.emitters.remove(em);
                }
            }
        }
    }

    /**
     * Being synchronized and removing first makes finish run once per id. Any later caller for the
     * same id returns at the null check.
     */
    private synchronized void finish(String id, String reason) {
        Session s = sessions.remove(id);
        if (s == null) return;
        db.update("UPDATE sse_session SET status='closed', closed_at=? WHERE id=?", Db.now(), id);
        long msgId = db.insertReturningId(
                "INSERT INTO sse_message(group_id,direction,event,payload,created_at) VALUES(?,?,?,?,?)",
                id, "system", "", reason == null ? "" : reason, Db.now());
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("id", msgId);
        frame.put("direction", "system");
        frame.put("event", "");
        frame.put("payload", reason == null ? "" : reason);
        frame.put("createdAt", Db.now());
        // Each emitter gets done and is then completed. Errors are ignored so that one broken
        // emitter does not block the others.
        for (SseEmitter em : new ArrayList<>(s.emitters)) {
            try {
                em.send(SseEmitter.event().name("done").data(Json.toJson(frame)));
                em.complete();
            } catch (Exception ignored) {}
        }
        s.emitters.clear();
    }

    /** 定时清扫：30s 无事件 / 超 10 分钟上限 → 自动断开回收。 */
    public void sweep() {
        long now = System.currentTimeMillis();
        // Iterating while finish removes entries is permitted by ConcurrentHashMap's weakly
        // consistent iteration.
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            Session s = e.getValue();
            // Suppose the last event was 31 seconds ago: the session is reclaimed as idle. If both
            // limits are exceeded, the 10-minute reason is chosen because the ternary checks
            // lifetime first.
            if (now - s.lastActivity.get() > IDLE_TIMEOUT_MS || now - s.t0 > MAX_LIFETIME_MS) {
                log.info("SSE 调试会话 {} 超时自动回收", e.getKey());
                s.cancelled.set(true);
                Call c = s.call.get();
                if (c != null) try { c.cancel(); } catch (Exception ignored) {}
                try {
                    finish(e.getKey(), now - s.t0 > MAX_LIFETIME_MS
                            ? "10 分钟上限自动结束" : "30s 无事件自动回收");
                } catch (Exception ignored) {}
            }
        }
    }

    private Session require(String id) {
        Session s = sessions.get(id);
        if (s == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "会话不存在或已结束: " + id);
        return s;
    }

    private Map<String, Object> row(String id) {
        Map<String, Object> r = db.queryOne("SELECT * FROM sse_session WHERE id=?", id);
        return r == null ? Map.of() : r;
    }

    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        // Falls back to toString when the root cause has no message.
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }
}
