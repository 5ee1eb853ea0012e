/*
 * Registers MCP servers through the client registry API and connects to each one. The first is a
 * STDIO server started as a child process of this same program, and the second is an SSE server
 * run from a Python stub on a free port. selfCommand builds the java command line for both the
 * STDIO registration and the CLI test, giving each child its own data directory under
 * target/test-home and its own mock port. The SSE test aborts rather than fails when python3
 * cannot start, waits with awaitPort until the stub accepts connections, and always destroys the
 * stub in finally.
 */
package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * MCP 客户端登记簿（McpClientController）：登记并连通 STDIO 服务（即本程序以 mcp profile 启动）与 SSE 服务（stubs/mcp-sse），
 * 以及 CLI 无子命令时打印用法、退出码 2。子进程用测试自身的 classpath 启动本程序。
 */
@SuppressWarnings("unchecked")
class McpClientAndCliTest extends PylonTestBase {

    /**
     * Uses the executable of the running JVM when the platform reports it, and otherwise falls
     * back to java on the PATH.
     */
    private static final String JAVA = ProcessHandle.current().info().command().orElse("java");

    /** 以测试 classpath 起本程序的命令行（独立数据目录、空闲 Mock 端口）。 */
    private static List<String> selfCommand(String home, String... args) {
        // Passing the test classpath lets the child start the application class directly, without
        // a packaged jar.
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-Dpylon.home.dir=" + Path.of("target", "test-home", home).toAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), PylonApplication.class.getName()));
        cmd.addAll(List.of(args));
        // The mock port is appended last, so each child gets a freshly chosen port of its own.
        cmd.add("--pylon.mock.port=" + freePort());
        return cmd;
    }

    @Test
    void stdioServerIsThisProgramWithMcpProfile() {
        List<String> cmd = selfCommand("mcp-stdio", "--spring.profiles.active=mcp");
        Map<String, Object> server = json("POST", "/api/mcp-client/servers", Map.of("name", "本机 STDIO",
                "transport", "stdio", "command", cmd.get(0), "args", cmd.subList(1, cmd.size())));
        assertThat(server).containsEntry("transport", "stdio");
        Map<String, Object> r = json("POST", "/api/mcp-client/servers/" + server.get("id") + "/connect", null);
        assertThat(r).as(r.toString()).containsEntry("ok", true);
        assertThat((Map<String, Object>) r.get("serverInfo")).containsEntry("name", "pylon");
        // The tool count is pinned, so adding or removing a tool in the application changes this
        // assertion.
        assertThat((List<Map<String, Object>>) r.get("tools")).hasSize(45);

        // The update leaves no command, so connect still answers but reports ok=false with an
        // error message instead of an HTTP error.
        json("PUT", "/api/mcp-client/servers/" + server.get("id"), Map.of("name", "空命令", "transport", "stdio"));
        assertThat(json("POST", "/api/mcp-client/servers/" + server.get("id") + "/connect", null))
                .containsEntry("ok", false).containsEntry("error", "未配置 STDIO 启动命令");
        json("DELETE", "/api/mcp-client/servers/" + server.get("id"), null);
        // After the delete the server id is unknown and connect answers 404.
        assertThat(send("POST", "/api/mcp-client/servers/" + server.get("id") + "/connect", null).statusCode()).isEqualTo(404);
    }

    @Test
    void sseServerConnectsAndListsTools() throws Exception {
        int port = freePort();
        Process stub;
        try {
            stub = new ProcessBuilder("python3", "stubs/mcp-sse/mcp_sse_server.py", String.valueOf(port))
                    .redirectErrorStream(true).start();
        } catch (IOException e) {
            // abort marks the test as skipped; the return is needed so the compiler sees stub as
            // definitely assigned afterwards.
            Assumptions.abort("python3 不可用: " + e.getMessage());
            return;
        }
        try {
            awaitPort(port);
            // transport is sent as SSE and listed as sse, so the registry stores it in lower case.
            String id = (String) json("POST", "/api/mcp-client/servers", Map.of("name", "SSE 服务", "transport", "SSE",
                    "url", "http://127.0.0.1:" + port + "/sse")).get("id");
            assertThat(list("GET", "/api/mcp-client/servers", null)).anyMatch(s -> id.equals(s.get("id")) && "sse".equals(s.get("transport")));
            Map<String, Object> r = json("POST", "/api/mcp-client/servers/" + id + "/connect", null);
            assertThat(r).as(r.toString()).containsEntry("ok", true);
            assertThat((List<Map<String, Object>>) r.get("tools")).extracting(t -> t.get("name")).containsExactly("echo", "add");

            // A blank url makes connect report an error rather than fail the request.
            json("PUT", "/api/mcp-client/servers/" + id, Map.of("name", "SSE 服务", "transport", "sse", "url", ""));
            assertThat(json("POST", "/api/mcp-client/servers/" + id + "/connect", null)).containsEntry("error", "未配置 SSE 端点 URL");
            json("DELETE", "/api/mcp-client/servers/" + id, null);
        } finally {
            stub.destroy();
            stub.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void cliWithoutSubcommandPrintsUsageAndExits2() throws Exception {
        // The extra cli argument starts CLI mode with no subcommand; merging stderr captures the
        // usage text whichever stream it goes to.
        Process p = new ProcessBuilder(selfCommand("cli", "cli")).redirectErrorStream(true).start();
        // Reading the output to its end before waitFor keeps the child from blocking on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertThat(p.waitFor(60, TimeUnit.SECONDS)).isTrue();
        assertThat(p.exitValue()).as(out).isEqualTo(2);
        assertThat(out).contains("用法: java -jar pylon-backend-<版本>.jar cli <run-case|run-flow|run-suite|run-plan> <ID>", "退出码");
    }

    /**
     * Polls up to 50 times at 100 ms intervals, about five seconds in all, and returns on the
     * first accepted connection.
     */
    private static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("stub 未在端口 " + port + " 上启动");
    }
}
