/*
 * Serves the WebSocket debugging endpoints. A client connects, then opens the SSE events stream,
 * sends or closes through the service, and can read stored messages even after the connection
 * ends. Every handler checks read access on the owning project before delegating to WsService. For
 * routes keyed by connection id, the project is first looked up in the ws_conn table.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;
import com.galbevio.ws.WsService;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * WebSocket 长连调试 API。
 * connect→再 GET events 订 SSE 流；send/close 转发；messages 事后查询（断开后可看）。
 */
@RestController
public class WsController {

    private final WsService ws;
    private final Db db;
    private final ProjectAccess access;

    public WsController(WsService ws, Db db, ProjectAccess access) {
        this.ws = ws;
        this.db = db;
        this.access = access;
    }

    /** 校验 URL 协议（非 ws/wss → 400）。 */
    @PostMapping("/api/ws/connect")
    public Map<String, Object> connect(@RequestBody Map<String, Object> body) {
        // The access check runs before URL validation, so a caller without read rights is stopped
        // before the URL is examined.
        access.requireRead(Json.str(body, "projectId"));
        String url = Json.str(body, "url").trim();
        if (url.isBlank() || !(url.startsWith("ws://") || url.startsWith("wss://"))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "URL 必须以 ws:// 或 wss:// 开头");
        }
        return ws.connect(Json.str(body, "projectId"), url, Json.str(body, "headers"),
                Json.str(body, "envId"));
    }

    @PostMapping("/api/ws/{id}/send")
    public Map<String, Object> send(@PathVariable String id, @RequestBody Map<String, Object> body) {
        requireConnRead(id);
        return ws.send(id, Json.str(body, "payload"), Json.str(body, "envId"));
    }

    @PostMapping("/api/ws/{id}/close")
    public Map<String, Object> close(@PathVariable String id, @RequestBody(required = false) Map<String, Object> body) {
        requireConnRead(id);
        // The body is optional, and without one the reason passed to the service is null.
        return ws.close(id, body == null ? null : Json.str(body, "reason"));
    }

    @GetMapping("/api/ws/{id}/messages")
    public List<Map<String, Object>> messages(@PathVariable String id,
                                              @RequestParam(defaultValue = "0") long afterId,
                                              @RequestParam(defaultValue = "200") int limit) {
        // afterId defaults to 0 and limit to 200, and both go to the service unchanged, so a
        // client pages by sending the last id it has seen.
        requireConnRead(id);
        return ws.messages(id, afterId, limit);
    }

    @GetMapping("/api/projects/{projectId}/ws-conns")
    public List<Map<String, Object>> history(@PathVariable String projectId) {
        access.requireRead(projectId);
        return ws.history(projectId);
    }

    @GetMapping(value = "/api/ws/{id}/events", produces = "text/event-stream")
    public SseEmitter events(@PathVariable String id) {
        requireConnRead(id);
        return ws.subscribe(id);
    }

    /** 连接存在时须对其所属项目有读权限；不存在时由服务照常报 404。 */
    private void requireConnRead(String id) {
        // The project id comes from the stored row rather than from the request. When no row
        // exists, no access check is made and the call falls through to the service.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM ws_conn WHERE id=?", id);
        if (row != null) access.requireRead(Json.str(row, "project_id"));
    }
}
