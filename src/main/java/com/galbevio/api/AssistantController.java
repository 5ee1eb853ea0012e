/*
 * Serves the AI assistant over HTTP. The chat endpoint checks its input and resolves the
 * conversation on the request thread, then passes the turn to a virtual-thread executor and
 * returns an SseEmitter at once. runTurn registers a TaskRegistry task and relays each event from
 * AssistantService.chat as an SSE event named by its type. It ends with a done or error event and
 * updates the task to match. The list, messages and delete endpoints go through the service, and
 * requireConversation turns an unknown id into 404 first.
 */
package com.galbevio.api;

import com.galbevio.ai.assistant.AssistantService;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * AI 测试助手 HTTP 入口（前缀 {@code /api/assistant/*}）。
 * <ul>
 *   <li>{@code POST /api/assistant/chat}（SSE 流）：后台跑 {@link AssistantService#chat}，经 SseEmitter
 *       推送分段事件，终态 {@code done}（{conversationId,text,title}）/{@code error}。同时登记一条后台任务。</li>
 *   <li>{@code GET /api/assistant/conversations?projectId=}：项目会话列表。</li>
 *   <li>{@code GET /api/assistant/conversations/{id}/messages}：会话消息。</li>
 *   <li>{@code DELETE /api/assistant/conversations/{id}}：删会话。</li>
 * </ul>
 * messages/delete 先校验会话存在，不存在返回 404。
 */
@RestController
public class AssistantController {

    private static final Logger log = LoggerFactory.getLogger(AssistantController.class);
    private final AssistantService assistant;
    private final Db db;
    private final TaskRegistry tasks;
    /**
     * Each submitted turn gets its own virtual thread, so a slow AI call does not hold a servlet
     * request thread.
     */
    private final ExecutorService turnExecutor = Executors.newVirtualThreadPerTaskExecutor();

    public AssistantController(AssistantService assistant, Db db, TaskRegistry tasks) {
        this.assistant = assistant;
        this.db = db;
        this.tasks = tasks;
    }

    /** 回合 + 分段推送：text/event-stream。body：{projectId, conversationId?, message, pageContext?}。
     *  <p>请求线程立即返回 emitter，真正的 AI 回合在 {@link #turnExecutor}（虚拟线程）后台跑，
     *  结果经 emitter.send 推回。 */
    @PostMapping(path = "/api/assistant/chat", produces = "text/event-stream")
    public SseEmitter chat(@RequestBody Map<String, Object> body) {
        final String projectId = Json.str(body, "projectId");
        // The message is trimmed before the emptiness check, so a whitespace-only message is
        // rejected with 400.
        final String message = Json.str(body, "message").trim();
        if (projectId.isBlank() || message.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 projectId 与 message");
        }
        // 取得（或建立）本回合所属会话
        final String conversationId = assistant.ensureConversation(projectId, Json.str(body, "conversationId"));
        final Object ctxRaw = body.get("pageContext");
        // A Map pageContext is passed through JSON so it arrives typed as Map<String,Object>; any
        // other value, or none, becomes an empty map.
        final Map<String, Object> pageContext = ctxRaw instanceof Map<?, ?> m ? Json.map(Json.toJson(m)) : Map.of();
        // After 240000 ms the emitter times out, and later sends from runTurn fail into its error
        // branch.
        SseEmitter emitter = new SseEmitter(240_000L); // 4min 超时
        turnExecutor.execute(() -> runTurn(emitter, projectId, conversationId, message, pageContext));
        return emitter;
    }

    /** 后台跑一回合：登记任务中心 → 推分段事件 → done/error。 */
    private void runTurn(SseEmitter emitter, String projectId, String conversationId, String message,
                         Map<String, Object> pageContext) {
        // The task is started before the turn, so the catch below can always mark it failed.
        TaskRegistry.Task bg = tasks.start("AI", "助手对话", briefMsg(message));
        try {
            Map<String, Object> result = assistant.chat(projectId, conversationId, message, pageContext, ev -> {
                // Every event updates the task's step text and is sent under its own type name.
                // Step events carry ev.step, and other events carry only their text.
                try {
                    String type = Json.str(ev, "type");
                    if ("step".equals(type)) {
                        tasks.step(bg, "AI 正在执行步骤（工具调用/推理）");
                    } else {
                        tasks.step(bg, "AI 正在生成回复");
                    }
                    Object payload = "step".equals(type) ? ev.get("step") : Map.of("text", Json.str(ev, "text"));
                    emitter.send(SseEmitter.event().name(type).data(Json.toJson(payload)));
                } catch (Exception e) {
                    // The callback cannot throw the checked exception that send declares, so it is
                    // wrapped in an unchecked one.
                    throw new IllegalStateException(e);
                }
            });
            String text = Json.str(result, "text");
            emitter.send(SseEmitter.event().name("done").data(
                    Json.toJson(Map.of("conversationId", conversationId, "text", text,
                            "title", conversationTitle(conversationId)))));
            // The stream completes before the task is marked done, so a failed completion is
            // recorded by the catch as a failure.
            emitter.complete();
            tasks.done(bg, "已回复");
        } catch (Exception e) {
            // Falls back to a configuration hint when the exception has no usable message.
            String msg = e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage()
                    : "助手对话失败，请检查 AI 服务商配置";
            tasks.fail(bg, msg);
            log.warn("助手回合异常: {}", e.getMessage());
            try {
                emitter.send(SseEmitter.event().name("error").data(Json.toJson(Map.of("message", msg))));
                emitter.complete();
            } catch (Exception ignored) {
                // If the error event cannot be sent either, the stream is closed with the original
                // exception.
                emitter.completeWithError(e);
            }
        }
    }

    private static String briefMsg(String s) {
        // Runs of whitespace collapse to one space. Anything over 60 chars keeps its first 57 plus
        // "...", so a 100-char message becomes exactly 60.
        String t = s == null ? "" : s.replaceAll("\\s+", " ").trim();
        return t.length() <= 60 ? t : t.substring(0, 57) + "...";
    }

    /** 会话当前 title——done 事件回传，前端用于会话列表刷新。 */
    private String conversationTitle(String conversationId) {
        Map<String, Object> row = db.queryOne("SELECT title FROM assistant_conversation WHERE id=?", conversationId);
        // A conversation with no row yields an empty title.
        return row == null ? "" : Json.str(row, "title");
    }

    @GetMapping("/api/assistant/conversations")
    public List<Map<String, Object>> conversations(@RequestParam String projectId) {
        return assistant.listConversations(projectId);
    }

    @GetMapping("/api/assistant/conversations/{id}/messages")
    public List<Map<String, Object>> messages(@PathVariable String id) {
        // The existence check comes before the service call, so an unknown id returns 404 rather
        // than an empty list.
        requireConversation(id);
        return assistant.listMessages(id);
    }

    @DeleteMapping("/api/assistant/conversations/{id}")
    public Map<String, Object> deleteConversation(@PathVariable String id) {
        requireConversation(id);
        // The deleted id is returned as confirmation only after the existence check has passed.
        assistant.deleteConversation(id);
        return Map.<String, Object>of("deleted", id);
    }

    private void requireConversation(String id) {
        // This only checks that the row exists; it does not read its contents.
        if (db.queryOne("SELECT id FROM assistant_conversation WHERE id=?", id) == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "会话不存在: " + id);
        }
    }
}
