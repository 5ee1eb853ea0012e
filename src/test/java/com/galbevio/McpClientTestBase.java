/*
 * Gives each test a fresh synchronous MCP client on the running server's /mcp endpoint. The client
 * is initialized before the test and closed gracefully after it, so no session carries over
 * between tests. call assumes the tool's first content item is text holding a JSON object and
 * parses that text into a map.
 */
package com.galbevio;

import com.galbevio.core.util.Json;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** 经 MCP 客户端（Streamable HTTP /mcp）调用工具的测试基类：每个测试一个会话。 */
abstract class McpClientTestBase extends PylonTestBase {

    protected McpSyncClient mcp;

    @BeforeEach
    void connect() {
        mcp = McpClient.sync(HttpClientStreamableHttpTransport.builder(base()).endpoint("/mcp").build())
                .requestTimeout(Duration.ofSeconds(30)).build();
        mcp.initialize();
    }

    @AfterEach
    void close() {
        mcp.closeGracefully();
    }

    /** 调工具并把文本结果解析为 JSON 对象（工具返回 JSON 串）。 */
    protected Map<String, Object> call(String tool, Map<String, Object> args) {
        McpSchema.CallToolResult r = mcp.callTool(new McpSchema.CallToolRequest(tool, args));
        return Json.map(((McpSchema.TextContent) r.content().get(0)).text());
    }
}
