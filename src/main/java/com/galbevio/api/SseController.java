/*
 * Spring REST endpoints for the SSE debug workbench: start or stop a connection, read stored
 * messages, list a project's sessions, and open a live event stream, all delegated to
 * SseDebugService. Session-scoped endpoints first look up the session's project_id and require
 * read access, skipping the check when no row matches. The events endpoint subscribes an emitter
 * and schedules a 15-second comment heartbeat on one shared daemon thread, cancelling it when the
 * emitter completes, times out or errors.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.exec.SseDebugService;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE 工作台接口: 开/停连接、历史消息快照(回看/补拉)、实时事件流。
 */
@RestController
public class SseController {

    private final SseDebugService sse;
    private final Db db;
    private final ProjectAccess access;

    public SseController(SseDebugService sse, Db db, ProjectAccess access) {
        this.sse = sse;
        this.db = db;
        this.access = access;
    }

    /** 启动一次 SSE 连接; 后续消息走 /events 流。 */
    @PostMapping("/api/sse/start")
    public Map<String, Object> start(@RequestBody Map<String, Object> body) {
        String apiId = Json.str(body, "apiId");
        // 接口存在时须对其所属项目有读权限.
        Map<String, Object> api = db.queryOne("SELECT project_id FROM api_def WHERE id=?", apiId);
        // With no matching api_def row, no access check runs and the call still reaches the
        // service with the given apiId.
        if (api != null) access.requireRead(Json.str(api, "project_id"));
        return sse.start(apiId, Json.str(body, "envId"));
    }

    /** 主动掐断连接。body 可带 reason。 */
    @PostMapping("/api/sse/{id}/stop")
    public Map<String, Object> stop(@PathVariable String id, @RequestBody(required = false) Map<String, Object> body) {
        requireSessionRead(id);
        // A request without a body passes a null reason to the service.
        return sse.stop(id, body == null ? null : Json.str(body, "reason"));
    }

    /** 历史消息快照; afterId 增量拉. */
    @GetMapping("/api/sse/{id}/messages")
    public List<Map<String, Object>> messages(@PathVariable String id,
                                              @RequestParam(defaultValue = "0") long afterId,
                                              @RequestParam(defaultValue = "200") int limit) {
        requireSessionRead(id);
        // The defaults 0 and 200 go straight to the service; no bounds are checked here.
        return sse.messages(id, afterId, limit);
    }

    /** 项目下的 SSE 会话历史. */
    @GetMapping("/api/projects/{projectId}/sse-sessions")
    public List<Map<String, Object>> history(@PathVariable String projectId) {
        access.requireRead(projectId);
        return sse.history(projectId);
    }

    /** 发送心跳用的守护调度线程. */
    private static final ScheduledExecutorService HEARTBEAT = Executors.newSingleThreadScheduledExecutor(r -> {
        // The daemon flag keeps this thread from holding the JVM open; one thread runs the
        // heartbeats for every open stream.
        Thread t = new Thread(r, "pylon-sse-debug-heartbeat");
        t.setDaemon(true);
        return t;
    });

    /** 实时事件流; 每 15 秒发 SSE 注释保活. */
    @GetMapping(value = "/api/sse/{id}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter events(@PathVariable String id) {
        requireSessionRead(id);
        SseEmitter emitter = sse.subscribe(id);
        // 心跳发送失败即结束连接; 连接结束时取消心跳.
        ScheduledFuture<?> hb = HEARTBEAT.scheduleAtFixedRate(() -> {
            try {
                // SSE comment lines are ignored by EventSource clients, so this only keeps the
                // connection from looking idle.
                emitter.send(SseEmitter.event().comment("hb"));
            } catch (Exception e) {
                // Completing the emitter ends the stream, so the callbacks below can cancel this
                // task.
                emitter.complete();
            }
        }, 15, 15, TimeUnit.SECONDS);
        // cancel(false) stops later runs without interrupting a send in progress; all three end
        // paths cancel, so no task outlives its stream.
        emitter.onCompletion(() -> hb.cancel(false));
        emitter.onTimeout(() -> hb.cancel(false));
        emitter.onError(t -> hb.cancel(false));
        return emitter;
    }

    /** 会话存在时须对其所属项目有读权限; 不存在时由服务照常报 404. */
    private void requireSessionRead(String id) {
        Map<String, Object> row = db.queryOne("SELECT project_id FROM sse_session WHERE id=?", id);
        if (row != null) access.requireRead(Json.str(row, "project_id"));
    }
}
