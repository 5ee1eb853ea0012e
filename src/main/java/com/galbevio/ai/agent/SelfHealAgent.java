/*
 * Runs a bounded tool-calling conversation with the chat model to diagnose a failed assertion and
 * return a request patch. repair() builds the prompt and gets tools from toolCallbacks(): the
 * read-only whitelisted tools plus a virtual apply_fix tool. It then alternates model calls with
 * local tool execution through invoke() until the model calls apply_fix (read by parseApplyArgs)
 * or answers with plain JSON (read by parseFinal). Either result passes through filterFinal, which
 * keeps only analysis, category and whitelisted patch fields. The time or call budget, or a
 * malformed answer, ends the loop with IllegalStateException.
 */
package com.galbevio.ai.agent;

import com.galbevio.ai.AiChat;
import com.galbevio.ai.prompt.AiPrompts;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.task.TaskToolCallback;
import com.galbevio.core.util.Json;
import com.galbevio.mcp.PylonMcpTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * 断言失败的交互式自愈 Agent：让模型在<b>只读工具白名单</b>内自己取证、多轮推理，
 * 最后调用终态工具 {@code apply_fix} 提交补丁。
 *
 * <p>每次工具调用经 {@link TaskToolCallback} 包裹；工具调用循环由本类自行编排。
 *
 * <p><b>预算</b>：至多 {@value #MAX_TOOL_CALLS} 次工具调用 / {@value #TIME_BUDGET_MS}ms 超时；
 * 超出预算或未产出补丁 → 抛 {@link IllegalStateException}。
 */
@Service
public class SelfHealAgent {

    private static final Logger log = LoggerFactory.getLogger(SelfHealAgent.class);

    /** 至多 N 次工具调用（只读工具 + apply_fix 共用计数）。 */
    public static final int MAX_TOOL_CALLS = 8;
    /** 时间预算（毫秒）。 */
    public static final long TIME_BUDGET_MS = 60_000;

    /** 只读工具名白名单：自愈回路只开放这些工具。 */
    private static final Set<String> READONLY_TOOLS = Set.of("get_exec_log", "get_api", "list_envs", "list_notes", "run_api");

    /** 终态工具名：模型调用它即提交补丁并结束诊断（由本类虚拟注入）。 */
    public static final String APPLY_FIX = "apply_fix";

    /** API 补丁字段白名单（{@link #filterFinal(Map)} 只保留这些字段）。 */
    static final Set<String> PATCH_WHITELIST = Set.of("url", "headers", "query", "body_type", "body");

    /** UI 定位补丁字段白名单。 */
    public static final Set<String> UI_PATCH_WHITELIST = Set.of("by", "target", "attrName", "timeoutMs");

    /** 补丁字段白名单（定位方式 / timeoutMs）。 */
    public static final Set<String> MP_PATCH_WHITELIST = Set.of("by", "target", "timeoutMs");

    private final AiChat chat;
    /**
     * Looked up on each use rather than injected directly, so the service still starts when no
     * PylonMcpTools bean exists; available() and toolCallbacks() both handle its absence.
     */
    private final ObjectProvider<PylonMcpTools> toolsProvider;
    private final TaskRegistry tasks;

    public SelfHealAgent(AiChat chat, ObjectProvider<PylonMcpTools> toolsProvider, TaskRegistry tasks) {
        this.chat = chat;
        this.toolsProvider = toolsProvider;
        this.tasks = tasks;
    }

    /**
     * 多轮自愈：模型可调用只读工具 {@link #READONLY_TOOLS} 取证，最后调 {@value #APPLY_FIX} 提交终态补丁，
     * 也可不调工具直接输出结论 JSON。
     *
     * <p>返回 {@code {analysis, category, patch, trace, agent}}，patch 经 {@link #filterFinal(Map)} 过滤。
     * 超出预算或未产出补丁直接抛错。
     */
    public Map<String, Object> repair(String projectId, String flowName,
                                      Map<String, Object> apiInfo, Map<String, Object> request,
                                      Map<String, Object> response, String error,
                                      List<Map<String, Object>> asserts, Map<String, Object> sessionVars) {
        // The deadline is fixed once and checked only before each model call, so a slow model or
        // tool call already in progress can run past it.
        long deadline = System.currentTimeMillis() + TIME_BUDGET_MS;
        List<Map<String, Object>> trace = new ArrayList<>();

        // 初始 messages：system + 起跳上下文
        List<Message> messages = new ArrayList<>();
        messages.add(new SystemMessage(AiPrompts.repairAgentSystem()));
        messages.add(new UserMessage(AiPrompts.repairAgentUser(flowName, apiInfo, request, response, error, asserts, sessionVars, READONLY_TOOLS)));

        // Maps each exposed tool name to its wrapped callback so invoke() can dispatch model tool
        // calls by name; the names are the same ones the model sees in the definitions.
        List<ToolCallback> callbacks = toolCallbacks();
        Map<String, ToolCallback> byName = new LinkedHashMap<>();
        for (ToolCallback cb : callbacks) {
            byName.put(cb.getToolDefinition().name(), cb);
        }

        // Counts every tool call the model issues, including rejected non-whitelisted names and
        // apply_fix, because the increment happens before any name check.
        int callsUsed = 0;
        Map<String, Object> finalOut = null;
        // 返回协议：1) 调用 apply_fix → 结束；2) 无工具调用末轮（模型直接给结论 JSON）→ 终态；
        // 3) 超时或超出调用预算 → 抛错。
        while (finalOut == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("自愈回路超时（60s 预算）");
            }
            // A round is refused only once more than MAX_TOOL_CALLS calls have been used, and a
            // single model reply may issue several calls, so the total can exceed the limit within
            // one round.
            if (callsUsed > MAX_TOOL_CALLS) {
                throw new IllegalStateException("自愈回路超出工具调用预算（" + MAX_TOOL_CALLS + " 次）");
            }
            // The model is offered the picked tool definitions; any tool calls it requests come
            // back in the response and are executed by this loop, not inside the call.
            ChatResponse resp = chat.call(messages, callbacks, null);
            List<AssistantMessage.ToolCall> toolCalls = AiChat.toolCallsOf(resp);

            // A reply with no tool calls is taken as the final answer; parseFinal throws unless it
            // holds a JSON object with an analysis key.
            if (toolCalls.isEmpty()) {
                // 模型直接给最终结论文本（应为 JSON）
                String text = AiChat.textOf(resp);
                finalOut = parseFinal(text);
                break;
            }

            // assistant 消息（保留 tool_calls）
            messages.add(org.springframework.ai.chat.messages.AssistantMessage.builder()
                    .content(AiChat.textOf(resp) == null ? "" : AiChat.textOf(resp))
                    .toolCalls(toolCalls)
                    .build());

            // All results of one batch go into a single tool response message, each tagged with
            // its call id so the model can match replies to the requests in the assistant message
            // added just above.
            List<org.springframework.ai.chat.messages.ToolResponseMessage.ToolResponse> results = new ArrayList<>();
            for (AssistantMessage.ToolCall tc : toolCalls) {
                callsUsed++;
                String toolName = tc.name();
                String result;
                boolean applied = false;
                // apply_fix is intercepted by name here, so the virtual callback's call() is never
                // reached from this loop; setting finalOut makes the while condition end the loop
                // after this batch.
                if (APPLY_FIX.equals(toolName)) {
                    // 终态工具：解析补丁，字段过滤在 filterFinal
                    finalOut = parseApplyArgs(tc.arguments());
                    result = "{\"ok\":true,\"note\":\"补丁已提交，等待流程引擎应用重试\"}";
                    applied = true;
                } else if (!READONLY_TOOLS.contains(toolName)) {
                    result = Json.toJson(Map.of("error", "工具不在自愈白名单内: " + toolName));
                } else {
                    result = invoke(byName, toolName, tc.arguments());
                }
                // Trace entries keep truncated text (args up to 500 chars, results up to 700) so
                // the returned trace stays bounded.
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("tool", toolName);
                rec.put("args", abbreviate(tc.arguments(), 500));
                rec.put("result", abbreviate(result, 700));
                trace.add(rec);
                results.add(new org.springframework.ai.chat.messages.ToolResponseMessage.ToolResponse(tc.id(), toolName, result));
                // Calls after apply_fix in the same batch are neither executed nor answered; for
                // example, a batch [apply_fix, get_api] yields one response, for apply_fix only.
                if (applied) {
                    // 终态已达 → 跳过剩余工具调用
                    break;
                }
            }
            // Tool responses must follow the assistant message that holds the tool calls, which is
            // why this is appended after that message.
            messages.add(org.springframework.ai.chat.messages.ToolResponseMessage.builder().responses(results).build());
        }

        if (finalOut == null) {
            throw new IllegalStateException("自愈回路未产出终态补丁");
        }
        // trace and agent are added after filtering so filterFinal's reshaping does not drop them.
        Map<String, Object> out = new LinkedHashMap<>(filterFinal(finalOut));
        out.put("trace", trace);
        out.put("agent", "tool-loop");
        return out;
    }

    /** 是否可用（无 PylonMcpTools → 不可用）。 */
    public boolean available() {
        return toolsProvider.getIfAvailable() != null;
    }

    /** 返回仅 {@link #READONLY_TOOLS} + {@value #APPLY_FIX} 的工具回调，每个套 {@link TaskToolCallback}。 */
    private List<ToolCallback> toolCallbacks() {
        // Without the tool bean, the model gets no tools at all, not even apply_fix, and can only
        // finish by replying with conclusion JSON.
        PylonMcpTools tools = toolsProvider.getIfAvailable();
        if (tools == null) {
            return List.of();
        }
        List<ToolCallback> picked = new ArrayList<>();
        // Every method tool on the bean is turned into a callback, but only READONLY_TOOLS names
        // are kept, each wrapped in TaskToolCallback under the self-heal label.
        for (ToolCallback cb : MethodToolCallbackProvider.builder().toolObjects(tools).build().getToolCallbacks()) {
            String name = cb.getToolDefinition().name();
            if (READONLY_TOOLS.contains(name)) {
                picked.add(new TaskToolCallback(cb, tasks, "AI · 自愈工具"));
            }
        }
        // 注入虚拟 apply_fix 终态工具（自愈专用）
        ToolCallback applyFix = applyFixCallback();
        if (applyFix != null) {
            picked.add(new TaskToolCallback(applyFix, tasks, "AI · 自愈工具"));
        }
        return picked;
    }

    /** apply_fix 虚拟工具回调：call 只返回固定回执，真正解析入参在 {@link #parseApplyArgs(String)}。 */
    private ToolCallback applyFixCallback() {
        // The input schema's patch properties match PATCH_WHITELIST, so what the model is told it
        // may send is what filterFinal keeps.
        ToolDefinition def = ToolDefinition.builder()
                .name(APPLY_FIX)
                .description("提交最终修复补丁并结束诊断（终态工具，必须最后调用一次）。"
                        + "category 取值 param/header/token/env/script/api_bug；"
                        + "无法通过改请求修复时 patch 传空对象并在 analysis 说明原因。"
                        + "patch 仅允许 url/headers/query/body_type/body 字段，headers/query 为 [{key,value}] 行数组。")
                .inputSchema("{\"type\":\"object\",\"properties\":{\n"
                        + "  \"analysis\":{\"type\":\"string\",\"description\":\"失败根因一句话\"},\n"
                        + "  \"category\":{\"type\":\"string\",\"enum\":[\"param\",\"header\",\"token\",\"env\",\"script\",\"api_bug\"]},\n"
                        + "  \"patch\":{\"type\":\"object\",\"properties\":{\n"
                        + "    \"url\":{\"type\":\"string\"},\n"
                        + "    \"headers\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"key\":{\"type\":\"string\"},\"value\":{\"type\":\"string\"}}}},\n"
                        + "    \"query\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"key\":{\"type\":\"string\"},\"value\":{\"type\":\"string\"}}}},\n"
                        + "    \"body_type\":{\"type\":\"string\"},\n"
                        + "    \"body\":{\"type\":\"string\"}}}}}\n"
                        + "}")
                .build();
        // call() returns a fixed acknowledgement whatever the input; the real handling of
        // apply_fix arguments happens in repair() via parseApplyArgs.
        return new ToolCallback() {
            @Override public org.springframework.ai.tool.definition.ToolDefinition getToolDefinition() { return def; }
            @Override public String call(String toolInput) {
                return "{\"ok\":true}";
            }
        };
    }

    /** 执行一个只读工具：名不在 byName 或执行异常 → 返回 error JSON，不抛异常。 */
    private String invoke(Map<String, ToolCallback> byName, String toolName, String argsJson) {
        try {
            ToolCallback cb = byName.get(toolName);
            if (cb == null) {
                return Json.toJson(Map.of("error", "工具不存在: " + toolName));
            }
            // Blank or null arguments become "{}" so tools taking no parameters still receive a
            // JSON object.
            return cb.call(argsJson == null || argsJson.isBlank() ? "{}" : argsJson);
        } catch (Exception e) {
            log.warn("自愈工具 {} 执行失败: {}", toolName, e.getMessage());
            // Failures become an error JSON result rather than ending the loop; String.valueOf
            // turns a null exception message into "null", which is then truncated to 300 chars.
            return Json.toJson(Map.of("error", abbreviate(String.valueOf(e.getMessage()), 300)));
        }
    }

    /** 解析 apply_fix 入参：须为非空 JSON 对象，patch 字段白名单由 {@link #filterFinal(Map)} 过滤。 */
    private Map<String, Object> parseApplyArgs(String argsJson) {
        // Blank arguments become "{}", which parses to an empty map and triggers the exception
        // below, so an apply_fix call without arguments aborts repair() entirely.
        Map<String, Object> args = Json.map(argsJson == null || argsJson.isBlank() ? "{}" : argsJson);
        if (args.isEmpty()) {
            throw new IllegalStateException("apply_fix 入参不是合法 JSON 对象");
        }
        return args;
    }

    /** 解析无工具调用末轮的结论 JSON：必须含 analysis。 */
    private Map<String, Object> parseFinal(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalStateException("模型输出为空且未调用工具");
        }
        Map<String, Object> parsed = Json.map(AiChat.extractJson(text));
        // The JSON is extracted from the reply text before parsing; an empty result or one lacking
        // analysis breaks the repair contract and throws.
        if (parsed.isEmpty() || !parsed.containsKey("analysis")) {
            throw new IllegalStateException("模型输出不符合修复契约");
        }
        return parsed;
    }

    /**
     * 终态补丁过滤：统一为 {@code {analysis, category, patch}}，patch 只保留白名单内的非空字段。
     */
    static Map<String, Object> filterFinal(Map<String, Object> parsed) {
        // analysis and category are read with Json.str; patch is rebuilt below from whitelisted
        // keys only.
        Map<String, Object> clean = new LinkedHashMap<>();
        clean.put("analysis", Json.str(parsed, "analysis"));
        clean.put("category", Json.str(parsed, "category"));
        // The patch value is serialized and parsed back so it can be handled as a map whatever
        // object form the caller supplied.
        Map<String, Object> patch = Json.map(Json.toJson(parsed.get("patch")));
        Map<String, Object> filtered = new LinkedHashMap<>();
        for (String k : patch.keySet()) {
            // A key survives only if whitelisted and non-null: {url:"x", method:"POST", body:null}
            // becomes {url:"x"}.
            if (PATCH_WHITELIST.contains(k) && patch.get(k) != null) {
                filtered.put(k, patch.get(k));
            }
        }
        clean.put("patch", filtered);
        return clean;
    }

    private static String abbreviate(String s, int max) {
        if (s == null) {
            return "";
        }
        // Strings longer than max are cut to max chars plus a truncation marker, so an 800-char
        // result with max 700 keeps its first 700 chars; null becomes an empty string.
        return s.length() > max ? s.substring(0, max) + "...(截断)" : s;
    }
}
