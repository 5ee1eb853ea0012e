/*
 * Sends every chat-model request through one entry point, which picks an OpenAI-compatible or
 * Ollama client from the provider that AiProviderService reports as current. call reuses a cached
 * ChatModel, builds per-call options that disable framework-side tool execution and optionally
 * request JSON output, and passes through a fair semaphore limiting concurrent inference. chat and
 * the static textOf, toolCallsOf and extractJson helpers read the result. Separately, status,
 * probe and probeDraft list a provider's models over plain HTTP to report reachability, and
 * providerRows exposes configured providers with keys masked for non-admin callers.
 */
package com.galbevio.ai;

import com.galbevio.collab.AuthContext;
import com.galbevio.collab.Principal;
import com.galbevio.core.util.Json;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.ollama.OllamaChatModel;
import org.springframework.ai.ollama.api.OllamaApi;
import org.springframework.ai.ollama.api.OllamaChatOptions;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.ResponseFormat;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

/**
 * 统一 AI 调用封装（Spring AI）。一处管理 OpenAI 兼容端点 / 本地 Ollama 的 ChatModel，
 * 探测可用模型、原生 JSON 结构化输出、显式关闭框架自动 Tool 执行。
 */
@Service
public class AiChat {

    private static final Logger log = LoggerFactory.getLogger(AiChat.class);

    private final AiProviderService providers;

    /** 全局 AI 推理并发上限。排队超时不报错，直接放行调用。 */
    @Value("${pylon.ai.max-concurrent-calls:2}") private int maxConcurrentCalls;
    /**
     * Starts with 2 fair permits so calls work before initGate runs; initGate then replaces it
     * with the configured count clamped to at least 1, so a setting of 0 gives one permit.
     */
    private volatile Semaphore inferenceGate = new Semaphore(2, true);

    @PostConstruct
    void initGate() { this.inferenceGate = new Semaphore(Math.max(1, maxConcurrentCalls), true); }

    /** 仅供观测/测试：当前空闲的推理放行数。 */
    public int gatePermits() { return inferenceGate.availablePermits(); }

    // 缓存底层 ChatModel，避免逐次构建 API 客户端。
    // 仅当 provider 的 id/kind/baseUrl/apiKey/model 任一变化时才重建。
    private volatile ChatModel cachedModel;
    /**
     * Fingerprint of the provider the cached model was built from; compared in chatModel.
     */
    private volatile String cachedFingerprint;

    /** 轻量 HTTP（OkHttp），仅用于「列出可用模型」探测。 */
    private final OkHttpClient probeHttp = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(3))
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public AiChat(AiProviderService providers) {
        this.providers = providers;
    }

    /* ───────────────────────── 高层 API ───────────────────────── */

    /** 单轮调用；期望返回 JSON 文本（schema 非空时原生结构化输出）。返回原始 JSON 字符串供上层解析。 */
    public String chat(String system, String user, Object schema) {
        // A null system prompt is replaced with a default one asking for JSON only; tools are
        // passed as null, so the model is offered none.
        ChatResponse resp = call(
                List.of(new SystemMessage(system == null ? "只输出 JSON，不要任何解释。" : system),
                        new UserMessage(user)),
                null, schema);
        String content = textOf(resp);
        // Blank text is treated as a failure rather than returned, so callers that parse JSON
        // never receive an empty string.
        if (content == null || content.isBlank()) {
            throw new IllegalStateException(
                    "AI 返回了空内容（模型 " + providers.current().model() + " 可能未正确加载）");
        }
        return content;
    }

    /**
     * 核心调用：构造 ChatModel + Prompt（注入 tools、内部自动执行关闭），返回原始 ChatResponse。
     * 调用方据此读 {@link #textOf} 与 {@link #toolCallsOf}。
     *
     * @param messages   入参消息
     * @param tools      本轮注入给模型选用的工具定义（内部执行已关闭，Spring AI 不会自动跑）
     * @param schema     非空 → 原生 JSON 结构化输出；可为 Map<String,Object>(schema) / "json" / null
     */
    public ChatResponse call(List<Message> messages, List<ToolCallback> tools, Object schema) {
        ChatModel cm = chatModel();
        ToolCallingChatOptions options = buildOptions(tools, schema);
        // Reads the volatile field once so the permit is released to the same semaphore it was
        // taken from, even if initGate swaps the field meanwhile.
        Semaphore gate = inferenceGate;
        boolean acquired = false;
        try {
            // 最多等 60s 拿推理许可；超时也不抛，退化为直接调用。
            acquired = gate.tryAcquire(60, TimeUnit.SECONDS);
            if (!acquired) {
                log.warn("AI 推理排队超 60s 未获许可，放行直调（配置并发 {} 路）", Math.max(1, maxConcurrentCalls));
            }
            return cm.call(new Prompt(messages, options));
        } catch (IllegalStateException e) {
            throw e; // 已是 IllegalStateException 的原样放行
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryAcquire cleared when it threw.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("AI 调用等待被中断，请重试");
        } catch (Exception e) {
            throw new IllegalStateException(describeFailure(e), e);
        } finally {
            // Only a permit actually taken is returned; releasing after a timeout would add a
            // permit and raise the limit.
            if (acquired) gate.release();
        }
    }

    /**
     * 构造 Prompt 用 options。显式设 internalToolExecutionEnabled=false，
     * 模型返回的 tool call 不由框架执行，交给调用方处理。
     */
    public ToolCallingChatOptions buildOptions(List<ToolCallback> tools, Object schema) {
        AiProviderService.AiProvider p = providers.current();
        List<ToolCallback> toolList = tools == null ? List.of() : tools;
        // Any kind other than "openai" goes to the Ollama branch below.
        if ("openai".equals(p.kind())) {
            // OpenAI 兼容：JSON Schema 以 strict:true 发送。
            OpenAiChatOptions.Builder b = OpenAiChatOptions.builder()
                    .model(p.model()).temperature(0.2)
                    .internalToolExecutionEnabled(false);
            // A Map schema becomes a named strict JSON schema, the string "json" requests a plain
            // JSON object, and anything else leaves the response format unset.
            if (schema instanceof Map) {
                b.responseFormat(ResponseFormat.builder().type(ResponseFormat.Type.JSON_SCHEMA)
                        .jsonSchema(ResponseFormat.JsonSchema.builder()
                                .name("pylon_out").schema(Json.toJson(schema)).strict(true)
                                .build()).build());
            } else if ("json".equals(schema)) {
                b.responseFormat(ResponseFormat.builder().type(ResponseFormat.Type.JSON_OBJECT).build());
            }
            if (!toolList.isEmpty()) b.toolCallbacks(toolList);
            return b.build();
        }
        OllamaChatOptions.Builder b = OllamaChatOptions.builder()
                .model(p.model()).temperature(0.2)
                .internalToolExecutionEnabled(false);
        // Ollama receives the schema value itself, either the Map or the literal "json"; other
        // values leave the format unset.
        if (schema instanceof Map || "json".equals(schema)) b.format(schema);
        if (!toolList.isEmpty()) b.toolCallbacks(toolList);
        return b.build();
    }

    /* ───────────────────────── 消息 / 调用细节 ───────────────────────── */

    /** 取纯文本。 */
    public static String textOf(ChatResponse resp) {
        // Each level of the chain is checked, so an empty or partial response yields null instead
        // of an exception.
        if (resp == null || resp.getResult() == null || resp.getResult().getOutput() == null) return null;
        return resp.getResult().getOutput().getText();
    }

    /** 取 assistant 消息里的 tool call 列表（AssistantMessage.ToolCall）。 */
    public static List<AssistantMessage.ToolCall> toolCallsOf(ChatResponse resp) {
        if (resp == null || resp.getResult() == null || resp.getResult().getOutput() == null) return List.of();
        AssistantMessage out = resp.getResult().getOutput();
        // Returns an empty list rather than null when there are no tool calls, so callers can
        // iterate without checks.
        return out.hasToolCalls() ? out.getToolCalls() : List.of();
    }

    /* ───────────────────────── 状态 / 模型探测 ───────────────────────── */

    /** 当前生效 provider 的状态快照 + 探测到的可用模型列表。 */
    public Map<String, Object> status() {
        AiProviderService.AiProvider p = providers.current();
        // Probing is a synchronous HTTP request bounded by the probe client's 3 s connect and 10 s
        // read timeouts; available means at least one model name came back.
        List<String> models = probeModels(p);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("provider", p.kind());
        out.put("providerId", p.id());
        out.put("providerName", p.name());
        out.put("baseUrl", p.baseUrl());
        out.put("model", p.model());
        out.put("available", !models.isEmpty());
        out.put("models", models);
        out.put("providers", providerRows());
        return out;
    }

    /** 探测指定 id 的 provider；测试现有配置用。 */
    public Map<String, Object> probe(String providerId) {
        AiProviderService.AiProvider p = providers.get(providerId);
        // Unknown ids are rejected here instead of probing nothing.
        if (p == null) throw new IllegalArgumentException("供应商不存在: " + providerId);
        List<String> models = probeModels(p);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("providerId", p.id());
        out.put("available", !models.isEmpty());
        out.put("models", models);
        return out;
    }

    /** 用草稿配置拉模型列表——不落库，供测试连通性用。 */
    public Map<String, Object> probeDraft(String kind, String baseUrl, String apiKey) {
        // Kind is trimmed and lower-cased first, so " OpenAI " is accepted as openai.
        String k = kind == null ? "" : kind.trim().toLowerCase();
        if (!"openai".equals(k) && !"ollama".equals(k)) {
            throw new IllegalArgumentException("kind 只支持 openai / ollama");
        }
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalArgumentException("服务地址不能为空");
        }
        // The draft provider exists only for this probe and is not saved; a missing key becomes an
        // empty string because probeModels calls isBlank on it.
        AiProviderService.AiProvider draft = new AiProviderService.AiProvider(
                "draft", "draft", k, baseUrl.trim(),
                apiKey == null ? "" : apiKey.trim(), "", false, 0);
        List<String> models = probeModels(draft);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("available", !models.isEmpty());
        out.put("models", models);
        return out;
    }

    /** 控制台列表用。 */
    public List<Map<String, Object>> providerRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (AiProviderService.AiProvider p : providers.list()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", p.id());
            r.put("name", p.name());
            r.put("kind", p.kind());
            r.put("baseUrl", p.baseUrl());
            r.put("apiKey", maskKey(p.apiKey()));
            r.put("model", p.model());
            r.put("active", p.active());
            r.put("sort", p.sort());
            rows.add(r);
        }
        return rows;
    }

    /** 当前生效的模型摘要。 */
    public Map<String, String> currentProviderSummary() { return providers.summary(); }

    /** 列模型：openai → GET {base}/v1/models [.data[].id]；ollama → GET {base}/api/tags [.models[].name]。失败返回空。 */
    private List<String> probeModels(AiProviderService.AiProvider p) {
        List<String> models = new ArrayList<>();
        String base = normalizeBase(p);
        // A blank base URL skips the request and reports no models.
        if (base.isEmpty()) return models;
        try {
            if ("openai".equals(p.kind())) {
                Request.Builder rb = new Request.Builder().url(base + "/v1/models");
                // The bearer header is sent only when a key is configured.
                if (!p.apiKey().isBlank()) rb.header("Authorization", "Bearer " + p.apiKey());
                try (Response resp = probeHttp.newCall(rb.build()).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        Map<String, Object> body = Json.map(resp.body().string());
                        for (Object o : listOfOrEmpty(body.get("data"))) {
                            // Entries that are not objects or lack an id are skipped.
                            if (o instanceof Map<?, ?> m && m.get("id") != null) {
                                models.add(String.valueOf(m.get("id")));
                            }
                        }
                    }
                }
            } else {
                try (Response resp = probeHttp.newCall(new Request.Builder().url(base + "/api/tags").build()).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        Map<String, Object> tags = Json.map(resp.body().string());
                        // The models value is re-serialised and parsed again to obtain a list of
                        // maps.
                        for (Map<String, Object> m : Json.list(Json.toJson(tags.get("models")))) {
                            models.add(Json.str(m, "name"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, network or parsing, is logged at debug level, and the method returns
            // whatever names were collected before it, usually none.
            log.debug("AI 状态探测失败 provider={} ({}): {}", p.name(), base, e.getMessage());
        }
        return models;
    }

    /* ───────────────────────── 内部：ChatModel 构造 ───────────────────────── */

    /** 关闭 Spring AI 内置重试：只调用一次。 */
    private static final RetryTemplate NO_RETRY = RetryTemplate.builder().maxAttempts(1).build();

    private ChatModel chatModel() {
        AiProviderService.AiProvider p = providers.current();
        // The key enters the fingerprint only as its hashCode, so the plain key is not held in
        // this string; a change to id, kind, URL, model or key normally forces a rebuild.
        String fp = p.id() + "|" + p.kind() + "|" + p.baseUrl() + "|" + p.model() + "|" + p.apiKey().hashCode();
        ChatModel cm = cachedModel;
        // Fast path without locking; the check is repeated inside the lock so callers that waited
        // reuse a model another thread just built for the same fingerprint.
        if (cm != null && fp.equals(cachedFingerprint)) return cm;
        synchronized (this) {
            if (cachedModel != null && fp.equals(cachedFingerprint)) return cachedModel;
            ChatModel built;
            if ("openai".equals(p.kind())) {
                String base = normalizeBase(p);
                // Only the OpenAI branch checks for a missing URL, throwing before any client is
                // built.
                if (base.isBlank()) {
                    throw new IllegalStateException("供应商「" + p.name() + "」地址未配置（AI 页 → AI 引擎）");
                }
                OpenAiApi api = OpenAiApi.builder().baseUrl(base).apiKey(p.apiKey()).build();
                built = OpenAiChatModel.builder().openAiApi(api).retryTemplate(NO_RETRY).build();
            } else {
                // Ollama clients use timeoutFactory for a 180 s read timeout; the OpenAI client is
                // built with its defaults.
                OllamaApi api = OllamaApi.builder().baseUrl(base(p.baseUrl())).restClientBuilder(
                        RestClient.builder().requestFactory(timeoutFactory())).build();
                built = OllamaChatModel.builder().ollamaApi(api).retryTemplate(NO_RETRY).build();
            }
            // Replaces any previously cached model, so later calls with the same fingerprint take
            // the fast path.
            cachedModel = built;
            cachedFingerprint = fp;
            log.info("AI ChatModel 就绪: provider={} kind={} model={}", p.name(), p.kind(), p.model());
            return built;
        }
    }

    private static String base(String url) {
        return trimTrailingSlash(url == null ? "" : url.trim());
    }

    /** 控制台展示用：非管理员成员（不能编辑模型源）只见掩码，未配置为空串；管理员与单机模式原样，编辑回填不丢密钥。 */
    private static String maskKey(String key) {
        Principal me = AuthContext.current();
        // A null principal and an admin both get the raw key; anyone else gets "****", or an empty
        // string when no key is set.
        if (me == null || me.isAdmin()) return key;
        return key == null || key.isBlank() ? "" : "****";
    }

    /** 规整 base：去掉末尾斜杠；openai 地址若以 /v1 结尾则去掉该后缀，只留根。 */
    private static String normalizeBase(AiProviderService.AiProvider p) {
        String b = base(p.baseUrl());
        if ("openai".equals(p.kind()) && b.endsWith("/v1")) {
            // 去掉后缀 /v1
            b = b.substring(0, b.length() - 3);
        }
        return b;
    }

    private static String trimTrailingSlash(String b) {
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** 本地大模型推理可能慢：connect 3s，read 拉长到 180s。 */
    private SimpleClientHttpRequestFactory timeoutFactory() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout((int) Duration.ofSeconds(3).toMillis());
        factory.setReadTimeout((int) Duration.ofSeconds(180).toMillis());
        return factory;
    }

    private String describeFailure(Exception e) {
        AiProviderService.AiProvider p = providers.current();
        // The provider is read again at failure time; only the OpenAI message carries the root
        // cause, while the Ollama one gives setup hints naming the configured model.
        if ("openai".equals(p.kind())) {
            return "AI 服务商「" + p.name() + "」不可达（" + p.baseUrl()
                    + "）：请检查该供应商的地址/密钥/模型配置。原因: " + rootMessage(e);
        }
        return "Ollama 不可达（" + p.baseUrl() + "）：请确认已安装并启动 Ollama"
                + "（命令行执行 ollama serve），且已拉取模型（ollama pull " + p.model() + "）";
    }

    private static String rootMessage(Throwable t) {
        Throwable cause = t;
        // Walks to the deepest cause, stopping if a throwable names itself as its cause; a cause
        // with no message is shown via toString.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }

    private List<Object> listOfOrEmpty(Object o) {
        // Copies any List into a new ArrayList; a missing or non-list value gives an empty list.
        return o instanceof List<?> list ? new ArrayList<>(list) : List.of();
    }

    /* ───────────────────────── 容错 JSON 提炼 ───────────────────────── */

    /** 从模型原始文本里抠出 JSON：优先 ``` 围栏内、其次首个 { 或 [ 起。 */
    public static String extractJson(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // A fenced block is cut from the line after the first fence to the last fence; with only
        // one fence, end is not after start and the text is kept.
        int fence = s.indexOf("```");
        if (fence >= 0) {
            int start = s.indexOf('\n', fence);
            int end = s.lastIndexOf("```");
            if (start >= 0 && end > start) s = s.substring(start + 1, end).trim();
        }
        int obj = s.indexOf('{');
        int arr = s.indexOf('[');
        // Picks whichever of { or [ appears first; for "Result: [1,2]" obj is -1 and arr is 8, so
        // the text is cut to "[1,2]".
        int from = obj < 0 ? arr : (arr < 0 ? obj : Math.min(obj, arr));
        // from is -1 when neither bracket occurs and 0 when the text already starts with one; in
        // both cases nothing is cut.
        if (from > 0) s = s.substring(from);
        return s.trim();
    }
}
