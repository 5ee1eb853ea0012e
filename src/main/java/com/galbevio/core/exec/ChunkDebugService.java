/*
 * Runs one HTTP request per debug session on a virtual thread and streams its response chunks to a
 * browser over server-sent events. Every non-final frame is buffered so that a later subscriber
 * can replay it. start registers a Session in the shared map and returns its id and events path.
 * run prepares the request, emits a "system" meta frame, then one frame per accepted chunk, and
 * finally a single "done" frame carrying the outcome or the error. stop and the janitor's sweep
 * cancel the in-flight OkHttp Call through callRef, and the sweep also purges expired sessions
 * every 10 seconds.
 */
package com.galbevio.core.exec;

import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 流式（chunked）调试会话：针对 chunked 分块响应，发起单次请求并把响应分块实时经 SSE 推给前端。
 * 会话封顶 10，运行超 10 分钟或结束后 5 分钟自动回收；超出帧数/累计长度上限时停止读取。
 */
@Service
public class ChunkDebugService {

    private final ExecService execService;
    private final HttpEngine http;

    /** 单帧最大字符数，超出截断。 */
    private static final int MAX_FRAME_CHARS = 64 * 1024;
    /** 单会话最大累计长度，超出停止读取。 */
    private static final long MAX_TOTAL_BYTES = 2 * 1024 * 1024L;
    /** 单会话最大帧数。 */
    private static final int MAX_FRAMES = 2000;
    /** 会话上限。 */
    private static final int MAX_SESSIONS = 10;
    /** 长期运行上限 10 分钟。 */
    private static final long MAX_LIFETIME_MS = 10 * 60_000L;
    /** 结束后保留 5 分钟。 */
    private static final long FINISHED_TTL_MS = 5 * 60_000L;

    /**
     * Keyed by the 8-character session id and shared by request threads, reader virtual threads
     * and the janitor thread.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * A daemon thread, so the janitor never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService janitor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pylon-chunk-janitor");
        t.setDaemon(true);
        return t;
    });

    public ChunkDebugService(ExecService execService, HttpEngine http) {
        this.execService = execService;
        this.http = http;
        // The first sweep runs 10 seconds after construction and then every 10 seconds for the
        // life of the bean.
        janitor.scheduleAtFixedRate(this::sweep, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * frames holds the meta frame and every emitted chunk, but never the done event, which is kept
     * in outcome instead. emitter holds at most one subscriber, and a later subscribe replaces it.
     * callRef is handed to executeChunked so that stop and sweep can cancel whatever Call it
     * holds. lastActivity is refreshed on each chunk.
     */
    static final class Session {
        final String id;
        final String projectId;
        final long startedAt = System.currentTimeMillis();
        final List<Map<String, Object>> frames = new ArrayList<>();
        volatile SseEmitter emitter;
        volatile boolean done;
        volatile boolean cancelled;
        volatile Map<String, Object> outcome;
        final AtomicReference<Call> callRef = new AtomicReference<>();
        volatile long lastActivity = System.currentTimeMillis();

        Session(String id, String projectId) {
            this.id = id;
            this.projectId = projectId;
        }
    }

    /* ============================ 启停 ============================ */

    public Map<String, Object> start(String projectId, String envId, Map<String, Object> def) {
        // At the cap, a synchronous sweep runs first so that expired sessions can free slots
        // before the request is rejected with 429.
        if (sessions.size() >= MAX_SESSIONS) {
            sweep();
            if (sessions.size() >= MAX_SESSIONS) {
                throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS,
                        "流式会话已达上限 " + MAX_SESSIONS + "（10 分钟寿命或结束后 5 分钟自动回收）");
            }
        }
        // The id is the first 8 characters of a random UUID and also forms the events path.
        String id = UUID.randomUUID().toString().substring(0, 8);
        Session s = new Session(id, projectId);
        sessions.put(id, s);

        // 虚拟线程执行分块读取；meta/数据/结果统一经 SSE 推送。
        Thread.ofVirtual().name("pylon-chunk-" + id).start(() -> run(s, envId, def));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("events", "/api/chunk/" + id + "/events");
        return out;
    }

    private void run(Session s, String envId, Map<String, Object> def) {
        // 成功或失败都发出 done 帧；最后置完成并关闭推送。
        try {
            ExecService.PreparedRequest pre = execService.prepareLenientDef(def, envId);
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("method", pre.method());
            meta.put("url", pre.url());
            // The meta frame uses seq "system" and is buffered like a chunk, so a late subscriber
            // sees the method and URL before any data.
            emit(s, "chunk", frame("system", Json.toJson(meta)));

            HttpEngine.ChunkOutcome oc = http.executeChunked(pre.method(), pre.url(), pre.headers(),
                    pre.bodyType(), pre.body(),
                    (seq, text) -> {
                        // Returning false from this callback tells executeChunked to stop reading.
                        // The checks run in order: cancelled, frame count, then cumulative length.
                        s.lastActivity = System.currentTimeMillis();
                        if (s.cancelled) return false;
                        // The buffer already holds the meta frame, so at most MAX_FRAMES - 1 =
                        // 1999 data chunks are accepted.
                        if (s.frames.size() >= MAX_FRAMES) return false;
                        // The total is recomputed on every chunk by summing the text lengths of
                        // all buffered frames, meta JSON included, in characters rather than
                        // bytes. For example, with 1,900,000 characters buffered, a
                        // 200,000-character chunk gives 2,100,000, which exceeds 2,097,152, so
                        // reading stops.
                        long total = s.frames.stream().mapToLong(f -> String.valueOf(f.get("text")).length()).sum();
                        if (total + text.length() > MAX_TOTAL_BYTES) return false;
                        // Per-frame truncation is applied after the total check, which uses the
                        // untruncated length. A 100,000-character chunk keeps its first 65,536
                        // characters plus "…", giving 65,537 characters.
                        String t = text.length() > MAX_FRAME_CHARS ? text.substring(0, MAX_FRAME_CHARS) + "…" : text;
                        emit(s, "chunk", frame(String.valueOf(seq), t));
                        return true;
                    },
                    s.callRef);

            Map<String, Object> ocMap = new LinkedHashMap<>();
            ocMap.put("status", oc.status());
            ocMap.put("contentType", oc.contentType());
            ocMap.put("bytes", oc.bytes());
            ocMap.put("frames", oc.frames());
            ocMap.put("costMs", oc.costMs());
            ocMap.put("closeReason", oc.closeReason());
            // truncated is derived solely from closeReason being "cancelled".
            boolean truncated = "cancelled".equals(oc.closeReason());
            ocMap.put("truncated", truncated);
            // outcome is set before the done event. subscribe replays done only when both outcome
            // is set and done is true.
            s.outcome = ocMap;
            emit(s, "done", ocMap);
        } catch (Exception e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "流式请求失败: " + e.getMessage());
            s.outcome = err;
            emit(s, "done", err);
        } finally {
            // Set in finally so the flag is raised on both success and failure. sweep and
            // subscribe both depend on it.
            s.done = true;
            SseEmitter em = s.emitter;
            if (em != null) {
                try {
                    // Completing closes the browser stream. Failures are ignored because the
                    // session has already finished.
                    em.complete();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private Map<String, Object> frame(String seq, String text) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("seq", seq);
        f.put("text", text);
        f.put("t", System.currentTimeMillis());
        return f;
    }

    /**
     * Synchronized on the service instance, so sends are serialized across all sessions. A done
     * event is not buffered, so frames only ever holds chunk frames.
     */
    private synchronized void emit(Session s, String event, Map<String, Object> data) {
        if (!"done".equals(event)) s.frames.add(data);
        SseEmitter em = s.emitter;
        if (em != null) {
            try {
                em.send(SseEmitter.event().name(event).data(Json.toJson(data)));
            } catch (Exception ignored) {
                // 浏览器已断开；帧仍保留在 s.frames，重连可 catch up。
            }
        }
    }

    /* ============================ 订阅/停止/查询 ============================ */

    public SseEmitter subscribe(String id) {
        Session s = require(id);
        // A timeout of 0 means the emitter never times out.
        SseEmitter em = new SseEmitter(0L);
        // Assigned before the replay, so frames emitted by the reader during the replay are also
        // pushed to this emitter.
        s.emitter = em;
        // The replay iterates a snapshot copy, while the reader may keep appending to frames.
        for (Map<String, Object> f : List.copyOf(s.frames)) {
            try {
                em.send(SseEmitter.event().name("chunk").data(Json.toJson(f)));
            } catch (Exception e) {
                // The replay stops at the first send failure, and the emitter is still returned.
                return em;
            }
        }
        if (s.done && s.outcome != null) {
            try {
                em.send(SseEmitter.event().name("done").data(Json.toJson(s.outcome)));
            } catch (Exception ignored) {
            }
        }
        return em;
    }

    /**
     * Setting cancelled makes the next chunk callback return false. Cancelling the Call aborts a
     * blocked read if one is registered. The session stays in the map until sweep removes it.
     */
    public void stop(String id) {
        Session s = require(id);
        s.cancelled = true;
        Call call = s.callRef.get();
        if (call != null) call.cancel();
    }

    public Map<String, Object> status(String id) {
        Session s = require(id);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", s.id);
        out.put("done", s.done);
        out.put("frames", s.frames.size());
        out.put("outcome", s.outcome);
        return out;
    }

    /** 会话所属项目（供入口做读权限校验）；不存在 → 404。 */
    public String projectOf(String id) {
        return require(id).projectId;
    }

    public List<Map<String, Object>> frames(String id) {
        return List.copyOf(require(id).frames);
    }

    /** 定时回收：超 10 分钟上限的取消，已结束超 5 分钟自动清理。 */
    public void sweep() {
        long now = System.currentTimeMillis();
        // Runs a single removeIf over the ConcurrentHashMap entry view.
        sessions.entrySet().removeIf(e -> {
            Session s = e.getValue();
            // A session still running past 10 minutes is cancelled and removed at once. Its run
            // thread still finishes on its own, writing into the removed Session.
            if (!s.done && now - s.startedAt > MAX_LIFETIME_MS) {
                s.cancelled = true;
                Call call = s.callRef.get();
                if (call != null) call.cancel();
                return true;
            }
            // A finished session is removed 5 minutes after its last chunk, or after its start if
            // it had no chunks, because lastActivity is not refreshed on completion. For example,
            // a session whose last chunk came at minute 0 and that finished at minute 1 goes on
            // the first sweep after minute 5.
            return s.done && s.outcome != null && now - s.lastActivity > FINISHED_TTL_MS;
        });
    }

    /**
     * Unknown and already-swept ids both produce 404.
     */
    private Session require(String id) {
        Session s = sessions.get(id);
        if (s == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "流式会话不存在或已回收: " + id);
        }
        return s;
    }
}
