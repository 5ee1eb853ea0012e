/*
 * Exposes HTTP endpoints for a chunk debug session: a POST starts one from the request body, and
 * clients then stream its events over server-sent events, poll its status or recorded frames, and
 * stop it by id. Each endpoint first checks read access to the owning project, which the id-based
 * endpoints look up from the session id.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.exec.ChunkDebugService;
import com.galbevio.core.util.Json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** 分片调试：启动→SSE 事件流→停止。 */
@RestController
public class ChunkController {

    private final ChunkDebugService chunks;
    private final ProjectAccess access;

    public ChunkController(ChunkDebugService chunks, ProjectAccess access) {
        this.chunks = chunks;
        this.access = access;
    }

    @PostMapping("/api/chunk/start")
    @SuppressWarnings("unchecked")
    public Map<String, Object> start(@RequestBody Map<String, Object> body) {
        access.requireRead(Json.str(body, "projectId"));
        // If "api" is missing or not a map, an empty map is used, so the definition then carries
        // only project_id.
        Map<String, Object> def = body.get("api") instanceof Map ? (Map<String, Object>) body.get("api") : new LinkedHashMap<>();
        // The request's projectId overwrites any project_id the client put inside "api".
        def.put("project_id", Json.str(body, "projectId"));
        String envId = Json.str(body, "envId");
        // A blank envId such as "  " is passed on as null, the same as an absent one.
        return chunks.start(Json.str(body, "projectId"), envId == null || envId.isBlank() ? null : envId, def);
    }

    /** 事件流（SSE）。 */
    @GetMapping(value = "/api/chunk/{id}/events", produces = "text/event-stream")
    public SseEmitter events(@PathVariable String id) {
        // The project is resolved from the session id before subscribing, so access is checked
        // before any stream is opened.
        access.requireRead(chunks.projectOf(id));
        return chunks.subscribe(id);
    }

    @PostMapping("/api/chunk/{id}/stop")
    public Map<String, Object> stop(@PathVariable String id) {
        // Stopping needs only read access, the same as viewing.
        access.requireRead(chunks.projectOf(id));
        chunks.stop(id);
        // The fixed reply is sent only after stop returns without throwing.
        return Map.<String, Object>of("ok", true);
    }

    @GetMapping("/api/chunk/{id}")
    public Map<String, Object> status(@PathVariable String id) {
        access.requireRead(chunks.projectOf(id));
        return chunks.status(id);
    }

    @GetMapping("/api/chunk/{id}/frames")
    public List<Map<String, Object>> frames(@PathVariable String id) {
        access.requireRead(chunks.projectOf(id));
        return chunks.frames(id);
    }
}
