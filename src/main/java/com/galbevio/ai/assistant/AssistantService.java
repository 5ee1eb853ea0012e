/*
 * Drives the in-app assistant conversation: it stores conversations and messages in the database,
 * builds the model prompt from stored history, and runs a manual tool-calling loop over the tool
 * bean's callbacks minus DANGER_TOOLS. chat() is the entry point: it loads history, records the
 * user turn, then alternates model calls with invoke() until the model answers, the budget runs
 * out or the deadline passes. Along the way it streams partial text and step events to the
 * caller's sink. Finally it stores the assistant reply with its trace and writes an ai_task audit
 * row. The other public methods let callers create, list, rename and delete the same conversation
 * rows.
 */
package com.galbevio.ai.assistant;

import com.galbevio.ai.AiChat;
import com.galbevio.ai.prompt.AiPrompts;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.task.TaskToolCallback;
import com.galbevio.core.util.Json;
import com.galbevio.mcp.PylonMcpTools;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * 对话助手服务：多轮对话 + 工具调用。
 *
 * <p><b>调用协议</b>：
 * <ol>
 *   <li>{@link PylonMcpTools} 包成 Spring AI {@code ToolCallback}（{@link MethodToolCallbackProvider}），
 *       剔除危险工具后每个经 {@link TaskToolCallback} 包裹</li>
 *   <li>历史会话从 {@code assistant_message} 取最多 {@value #HISTORY_MESSAGES}
 *       条转成 {@code List<Message>}</li>
 *   <li>调用 {@code chat.call(messages, toolCallbacks, null)}：手工编排工具调用循环，
 *       至多 {@value #MAX_TOOL_CALLS} 次工具调用 / {@value #TIME_BUDGET_MS}ms 兜底防失控</li>
 *   <li>每发生一次工具结果 → {@link StepEvent} 回调到 {@code sink}</li>
 *   <li>每条消息落库 + 一次 ai_task 审计行</li>
 * </ol>
 *
 * <p>危险工具（{@link #DANGER_TOOLS}）永不开放给助手。
 */
@Service
public class AssistantService {

    private static final Logger log = LoggerFactory.getLogger(AssistantService.class);

    /** 至多 N 次工具调用。 */
    public static final int MAX_TOOL_CALLS = 12;
    /** 时间预算（毫秒）。 */
    public static final long TIME_BUDGET_MS = 180_000;
    /** 历史消息条数上限（从旧到新拼成 messages）。 */
    public static final int HISTORY_MESSAGES = 30;

    /** 危险工具（删项目）永不开放给助手。 */
    public static final Set<String> DANGER_TOOLS = Set.of("delete_project");

    /** 单步事件：tool / args / result（已截断）/ elapsedMs。 */
    public record StepEvent(String tool, String args, String result, long elapsedMs) {
        /**
         * Converts a step to a map with a fixed key order; the same map form goes both into the
         * trace and into the sink's step events.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tool", tool);
            m.put("args", args);
            m.put("result", result);
            m.put("elapsedMs", elapsedMs);
            return m;
        }
    }

    private final Db db;
    private final AiChat chat;
    /**
     * Looked up on each call, so the assistant still works without tools when the bean is absent.
     */
    private final ObjectProvider<PylonMcpTools> toolsProvider;
    private final TaskRegistry tasks;

    public AssistantService(Db db, AiChat chat, ObjectProvider<PylonMcpTools> toolsProvider, TaskRegistry tasks) {
        this.db = db;
        this.chat = chat;
        this.toolsProvider = toolsProvider;
        this.tasks = tasks;
    }

    /** 创建或返回已有对话会话；conversationId 非空且存在 → 返回原 id，否则新建一条。 */
    public String ensureConversation(String projectId, String conversationId) {
        // A blank id skips the lookup; an id that is not found also falls through and creates a
        // new conversation, returning a different id than the one passed in.
        if (conversationId != null && !conversationId.isBlank()
                && db.queryOne("SELECT id FROM assistant_conversation WHERE id=?", conversationId) != null) {
            return conversationId;
        }
        String id = newId();
        String now = Db.now();
        db.update("INSERT INTO assistant_conversation(id,project_id,title,created_at,updated_at) VALUES(?,?,?,?,?)",
                id, projectId, "", now, now);
        return id;
    }

    /** 消息落库并刷新会话 updated_at（role=user / assistant；assistant 才有工具调用记录）。 */
    public void appendMessage(String conversationId, String role, String content, String toolCallsJson) {
        // A null tool-call JSON is stored as "[]", so the column always holds a JSON array.
        db.update("INSERT INTO assistant_message(conversation_id,role,content,tool_calls,created_at) VALUES(?,?,?,?,?)",
                conversationId, role, content, toolCallsJson == null ? "[]" : toolCallsJson, Db.now());
        // Bumping updated_at is what moves the conversation to the top of listConversations.
        db.update("UPDATE assistant_conversation SET updated_at=? WHERE id=?", Db.now(), conversationId);
    }

    /** 会话标题取首条 user message 前 24 字（仅在标题为空时写入）。 */
    public void renameConversation(String conversationId, String firstUserMessage) {
        // Titles are trimmed and capped: a 30-char message keeps its first 24 chars plus an
        // ellipsis. The title='' condition means only the first user message ever sets it.
        String title = firstUserMessage == null ? "" : firstUserMessage.trim();
        if (title.length() > 24) {
            title = title.substring(0, 24) + "…";
        }
        db.update("UPDATE assistant_conversation SET title=?, updated_at=? WHERE id=? AND title=''",
                title, Db.now(), conversationId);
    }

    public List<Map<String, Object>> listConversations(String projectId) {
        // Returns at most the 50 most recently updated conversations of the project.
        return db.query("SELECT id,title,created_at,updated_at FROM assistant_conversation WHERE project_id=? ORDER BY updated_at DESC, id DESC LIMIT 50",
                projectId);
    }

    public List<Map<String, Object>> listMessages(String conversationId) {
        // Returns at most the 500 oldest messages by id.
        return db.query("SELECT id,role,content,tool_calls,created_at FROM assistant_message WHERE conversation_id=? ORDER BY id ASC LIMIT 500",
                conversationId);
    }

    public void deleteConversation(String conversationId) {
        // Messages are deleted before their conversation row.
        db.update("DELETE FROM assistant_message WHERE conversation_id=?", conversationId);
        db.update("DELETE FROM assistant_conversation WHERE id=?", conversationId);
    }

    /**
     * 单轮对话：装配 messages（system + 历史 + 页面上下文 + 用户消息）→ 工具调用循环 → 落库 → 审计。
     *
     * <p><b>回调</b>：调工具前的文本与每次工具结果都经 {@code sink} 回调，最终文本一次性回调。
     */
    public Map<String, Object> chat(String projectId, String conversationId, String userMessage,
                                    Map<String, Object> pageContext, Consumer<Map<String, Object>> sink) {
        List<ToolCallback> callbacks = toolCallbacks();
        Map<String, ToolCallback> byName = new LinkedHashMap<>();
        for (ToolCallback cb : callbacks) {
            byName.put(cb.getToolDefinition().name(), cb);
        }

        // 历史消息（旧→新），含 user / assistant；用于拼装 messages。
        List<Message> history = historyMessages(conversationId);
        // 本轮 user message 落库 + 改 title
        appendMessage(conversationId, "user", userMessage, "[]");
        renameConversation(conversationId, userMessage);

        // messages：system + history + (page_context + user)
        List<Message> messages = new ArrayList<>();
        messages.add(new SystemMessage(AiPrompts.assistantSystem()));
        messages.addAll(history);
        String ctxBlock = AiPrompts.pageContextBlock(pageContext);
        // The page-context block is prepended only to the prompt copy; the database keeps the raw
        // user message.
        messages.add(new UserMessage(ctxBlock.isEmpty() ? userMessage : ctxBlock + "\n\n" + userMessage));

        // The deadline starts after the database writes and is checked only before each model
        // call.
        long deadline = System.currentTimeMillis() + TIME_BUDGET_MS;
        List<Map<String, Object>> trace = new ArrayList<>();
        int callsUsed = 0;
        String finalText = "";
        // 工具调用循环（手工编排）
        for (;;) {
            // Timing out produces an explanatory answer instead of an exception, so the turn is
            // still stored and audited.
            if (System.currentTimeMillis() > deadline) {
                finalText = "助手回合超时（" + (TIME_BUDGET_MS / 1000) + "s），已完成的步骤见上方。请把任务拆小一点再试。";
                break;
            }
            ChatResponse resp;
            try {
                resp = chat.call(messages, callbacks, null);
            } catch (IllegalStateException e) {
                throw e;
            }
            List<AssistantMessage.ToolCall> toolCalls = AiChat.toolCallsOf(resp);
            String text = AiChat.textOf(resp);
            if (toolCalls.isEmpty()) {
                finalText = text == null ? "" : text;
                if (finalText.isBlank()) {
                    finalText = "（模型未返回内容，可换个说法再问一次）";
                }
                break;
            }
            // 至多 MAX_TOOL_CALLS 次工具调用预算
            if (callsUsed + toolCalls.size() > MAX_TOOL_CALLS) {
                messages.add(new AssistantMessage(text == null ? "" : text));
                messages.add(new UserMessage("已达到本轮工具调用上限，请基于现有信息直接给出结论。"));
                continue;
            }
            // The assistant message keeps its tool calls so the tool responses added after the
            // batch can be matched to them.
            messages.add(AssistantMessage.builder().content(text == null ? "" : text).toolCalls(toolCalls).build());
            // assistant 可能在调工具前先吐部分文本 → 一次性回调
            if (text != null && !text.isBlank()) {
                sink.accept(Map.of("type", "delta", "text", text));
            }
            List<ToolResponseMessage.ToolResponse> results = new ArrayList<>();
            for (AssistantMessage.ToolCall tc : toolCalls) {
                callsUsed++;
                long t0 = System.currentTimeMillis();
                // Tool calls run in the order given, one at a time, and each one counts toward the
                // budget.
                String result = invoke(byName, tc);
                // Elapsed time covers only this tool call; the result is cut to 1500 chars for
                // both the trace and the sink.
                StepEvent step = new StepEvent(tc.name(),
                        abbreviate(tc.arguments(), 500),
                        abbreviate(result, 1500),
                        System.currentTimeMillis() - t0);
                trace.add(step.toMap());
                sink.accept(Map.of("type", "step", "step", step.toMap()));
                results.add(new ToolResponseMessage.ToolResponse(tc.id(), tc.name(), result));
            }
            // One response message answers the whole batch, each entry tagged with its call id.
            messages.add(org.springframework.ai.chat.messages.ToolResponseMessage.builder().responses(results).build());
        }

        // 终态文本 → 一次性回调 + 落库
        if (!finalText.isBlank()) {
            sink.accept(Map.of("type", "delta", "text", finalText));
        }
        // The step trace is stored in the message's tool_calls column; a turn without tools stores
        // "[]".
        appendMessage(conversationId, "assistant", finalText, trace.isEmpty() ? "[]" : Json.toJson(trace));
        // ai_task 审计
        audit(projectId, userMessage, pageContext, trace, finalText);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("text", finalText);
        out.put("trace", trace);
        return out;
    }

    /** 从历史消息表取最多 HISTORY_MESSAGES 条（旧 → 新），剔除空文本消息。 */
    private List<Message> historyMessages(String conversationId) {
        // Fetching newest-first with a LIMIT keeps the last 30 messages; the loop below reverses
        // them to oldest-first.
        List<Map<String, Object>> rows = db.query(
                "SELECT role,content FROM assistant_message WHERE conversation_id=? ORDER BY id DESC LIMIT ?",
                conversationId, HISTORY_MESSAGES);
        // 反转为 旧 → 新；剔除空 content 行
        List<Message> list = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            String role = Json.str(rows.get(i), "role");
            String content = Json.str(rows.get(i), "content");
            // Blank rows are skipped, and only role and content are used, so earlier tool calls
            // and results are not replayed to the model.
            if (content.isBlank()) {
                continue;
            }
            // Any role other than "assistant" is treated as a user message.
            list.add("assistant".equals(role) ? new AssistantMessage(content) : new UserMessage(content));
        }
        return list;
    }

    /** PylonMcpTools → ToolCallback 集合（剔除危险工具），每个套 {@link TaskToolCallback}。 */
    private List<ToolCallback> toolCallbacks() {
        PylonMcpTools tools = toolsProvider.getIfAvailable();
        if (tools == null) {
            return List.of();
        }
        List<ToolCallback> picked = new ArrayList<>();
        for (ToolCallback cb : MethodToolCallbackProvider.builder().toolObjects(tools).build().getToolCallbacks()) {
            // Only names in DANGER_TOOLS are excluded; every other method tool on the bean is
            // exposed, wrapped in TaskToolCallback under the assistant label.
            if (DANGER_TOOLS.contains(cb.getToolDefinition().name())) {
                continue;
            }
            picked.add(new TaskToolCallback(cb, tasks, "AI · 助手工具"));
        }
        return picked;
    }

    /** 执行一次工具调用：名不在 → 返 error JSON（不抛）；异常 → 返 error JSON。 */
    private String invoke(Map<String, ToolCallback> byName, AssistantMessage.ToolCall tc) {
        try {
            // Unknown names and thrown exceptions both become error JSON results, so one bad tool
            // call never aborts the turn.
            ToolCallback cb = byName.get(tc.name());
            if (cb == null) {
                return Json.toJson(Map.of("error", "工具不存在或未开放给助手: " + tc.name()));
            }
            return cb.call(tc.arguments() == null || tc.arguments().isBlank() ? "{}" : tc.arguments());
        } catch (Exception e) {
            log.warn("助手工具 {} 执行失败: {}", tc.name(), e.getMessage());
            return Json.toJson(Map.of("error", abbreviate(String.valueOf(e.getMessage()), 300)));
        }
    }

    /** ai_task 审计行，type=assistant；写入失败只记日志。 */
    private void audit(String projectId, String userMessage, Map<String, Object> pageContext,
                       List<Map<String, Object>> trace, String finalText) {
        String id = newId();
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("message", abbreviate(userMessage, 500));
        input.put("context", pageContext == null ? Map.of() : pageContext);
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("steps", trace);
        output.put("answer", abbreviate(finalText, 2000));
        try {
            // The provider lookup sits inside the try, so a failure there is also only logged and
            // does not fail the chat turn.
            Map<String, String> prov = chat.currentProviderSummary();
            db.update("INSERT INTO ai_task(id,project_id,type,input,output,status,provider,model,created_at) VALUES(?,?,?,?,?,?,?,?,?)",
                    id, projectId == null ? "" : projectId, "assistant",
                    Json.toJson(input), Json.toJson(output), "done", prov.get("provider"), prov.get("model"), Db.now());
        } catch (Exception e) {
            log.warn("ai_task 助手审计写入失败: {}", e.getMessage());
        }
    }

    private static String abbreviate(String s, int max) {
        if (s == null) {
            return "";
        }
        // Same truncation rule as elsewhere: more than max chars keeps the first max plus a
        // marker; null becomes "".
        return s.length() > max ? s.substring(0, max) + "...(截断)" : s;
    }

    private static String newId() {
        // Ids are the first 8 characters of a random UUID string.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
