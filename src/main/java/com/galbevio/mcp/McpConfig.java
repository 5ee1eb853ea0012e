/*
 * Wires the application's MCP tool methods into Spring AI and adjusts how the MCP server side
 * serialises errors and logs expired sessions. The provider bean turns the methods of
 * PylonMcpTools into tool callbacks. It wraps each one in a TaskToolCallback bound to the
 * TaskRegistry, so calls arriving through MCP are tracked as tasks. A separately named
 * ObjectMapper bean is registered only when the MCP server is enabled or the property is unset. A
 * servlet filter on /mcp checks the final status after each request is handled and warns once per
 * session id when a session is rejected with 404.
 */
package com.galbevio.mcp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.task.TaskToolCallback;

import io.modelcontextprotocol.spec.McpError;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.ai.util.JacksonUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * MCP 配置：
 * 1) 用 Spring AI 的 MethodToolCallbackProvider 把 PylonMcpTools 包装成 ToolCallbackProvider 注册。
 * 2) 每个工具回调再包一层 TaskToolCallback，让 MCP 来源的调用也登记到 Pylon 的 TaskRegistry。
 */
@Configuration
public class McpConfig {

    @Bean
    public ToolCallbackProvider pylonToolCallbackProvider(PylonMcpTools tools, TaskRegistry tasks) {
        // MethodToolCallbackProvider discovers the tool methods on the tools object; the inner
        // provider is built once and reused by the lambda below.
        ToolCallbackProvider inner = MethodToolCallbackProvider.builder().toolObjects(tools).build();
        // The lambda runs on every getToolCallbacks call, so each call yields fresh wrappers
        // around the same inner callbacks; the cast is needed to build a ToolCallback[] rather
        // than a TaskToolCallback[].
        return () -> Arrays.stream(inner.getToolCallbacks())
                .map(cb -> (ToolCallback) new TaskToolCallback(cb, tasks, "AI · MCP 工具"))
                .toArray(ToolCallback[]::new);
    }

    /**
     * 给 MCP <b>Server</b> 用的专用 ObjectMapper：
     * - 把 {@link McpError} 序列化成 {"message","code"}，会话失效时附带可操作提示。
     * - 宽松的 JSON 配置：忽略未知字段、空串视为 null、允许空实体、日期不写成时间戳、不输出 null 字段。
     *
     * 仅在 spring.ai.mcp.server.enabled 为 true 或未配置时注册。
     */
    @Bean(name = "mcpServerObjectMapper")
    @ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "enabled", havingValue = "true",
            matchIfMissing = true)
    public ObjectMapper mcpServerObjectMapper() {
        SimpleModule mcpErrorModule = new SimpleModule("pylon-mcp-error-clean");
        mcpErrorModule.addSerializer(McpError.class, new JsonSerializer<>() {
            @Override
            public void serialize(McpError error, JsonGenerator gen, SerializerProvider serializers)
                    throws IOException {
                // A null exception message falls back to a fixed text, so the message field is
                // always present.
                String message = (error.getMessage() == null) ? "MCP 协议错误" : error.getMessage();
                gen.writeStartObject();
                gen.writeStringField("message", message);
                if (error.getJsonRpcError() != null) {
                    // code is written only when the error carries a JSON-RPC error object.
                    gen.writeNumberField("code", error.getJsonRpcError().code());
                }
                // The match is case-sensitive: a message such as "Session not found" gets the
                // re-initialize hint, while "session expired" does not.
                if (message.contains("Session")) {
                    gen.writeStringField("hint", "MCP 会话已失效（服务重启或会话过期），请重新 initialize 建立会话后再调用工具");
                }
                gen.writeEndObject();
            }
        });
        // Unknown fields are ignored and empty strings are read as null objects. Beans without
        // properties serialise as {} instead of failing, dates are written as text, and null
        // fields are omitted. Modules found on the classpath are added before the error module.
        return JsonMapper.builder()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .serializationInclusion(JsonInclude.Include.NON_NULL)
                .addModules(JacksonUtils.instantiateAvailableModules())
                .addModule(mcpErrorModule)
                .build();
    }

    /** /mcp 返回 404 且带 Mcp-Session-Id 时记录会话失效日志，按会话 id 去重（每个会话只报一次）。 */
    @Bean
    public FilterRegistrationBean<McpSessionLogFilter> mcpSessionLogFilter() {
        FilterRegistrationBean<McpSessionLogFilter> reg =
                new FilterRegistrationBean<>(new McpSessionLogFilter());
        // Only requests to exactly /mcp pass through this filter.
        reg.addUrlPatterns("/mcp");
        reg.setOrder(1);
        return reg;
    }

    /** 会话失效日志过滤器。 */
    static class McpSessionLogFilter extends OncePerRequestFilter {
        private static final org.slf4j.Logger log =
                org.slf4j.LoggerFactory.getLogger(McpSessionLogFilter.class);
        /**
         * Upper bound on the number of remembered session ids; see logged.
         */
        private static final int SEEN_CAPACITY = 256;

        // 有界：key 由客户端控制，超出 SEEN_CAPACITY 时淘汰最早记录的会话 id。
        private final Map<String, Boolean> logged = new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                // After each insertion the oldest entry is dropped once the size exceeds 256. The
                // 257th distinct id therefore evicts the first, and an evicted id can be logged
                // again later.
                return size() > SEEN_CAPACITY;
            }
        };

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                         FilterChain chain) throws ServletException, IOException {
            // The chain runs first, so the status checked below is the one the MCP handler
            // actually set.
            chain.doFilter(request, response);
            if (response.getStatus() == 404) {
                String sessionId = request.getHeader("Mcp-Session-Id");
                if (sessionId != null && !sessionId.isBlank()) {
                    // One filter instance is shared by concurrent requests and LinkedHashMap is
                    // not thread-safe, so all access is serialised on the map.
                    synchronized (logged) {
                        // putIfAbsent returns null only the first time an id is seen, which limits
                        // logging to one warning per session.
                        if (logged.putIfAbsent(sessionId, Boolean.TRUE) == null) {
                            log.warn("MCP 会话失效: method={} Mcp-Session-Id={}（客户端需重新 initialize）",
                                    request.getMethod(), sessionId);
                        }
                    }
                }
            }
        }
    }
}
