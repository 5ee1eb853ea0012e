/*
 * Runs the application in team mode against a fresh database and walks one long scenario through
 * login, tokens, users, project membership and access levels. A static block wipes the team data
 * directory before the context starts, so bootstrap creates an initial admin, and the test reads
 * that admin's one-time password from captured log output. The single test chains steps that
 * depend on earlier state: the admin token issued after the password change, the user ids, the
 * project id and alice's current member role. Moving or dropping a step changes what later
 * assertions see. Helpers build bearer headers, log in, and open an MCP client that can carry a
 * token.
 */
package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galbevio.collab.CollabService;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.util.FileSystemUtils;

/**
 * 团队模式（pylon.server.mode=team，独立上下文与空库）：初始管理员引导、登录/当前会话/改密/登出、一次性 ticket、
 * 个人令牌与吊销、/api 与 /mcp 的 Bearer 鉴权；用户增删改、项目成员与访问级别（viewer 不可写）。
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = PylonApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"pylon.server.mode=team", "pylon.db.path=target/test-home/team/pylon.db", "pylon.mock.port=0"})
@SuppressWarnings("unchecked")
class TeamModeTest extends PylonTestBase {

    static {
        // 每次都从空库起，引导才会建初始管理员
        try {
            // The path matches pylon.db.path in the annotation, so the database is created inside
            // a directory that is empty at start.
            FileSystemUtils.deleteRecursively(Path.of("target", "test-home", "team"));
            Files.createDirectories(Path.of("target", "test-home", "team"));
        } catch (IOException e) {
            // A failure to prepare the directory aborts class loading instead of running against
            // an old database.
            throw new IllegalStateException(e);
        }
    }

    private static String bearer(String token) { return "Bearer " + token; }

    // Returns the whole login response; the test reads its "token" and "user" entries.
    private Map<String, Object> login(String name, String password) {
        return json("POST", "/api/session/login", Map.of("name", name, "password", password));
    }

    private McpSyncClient mcp(String token) {
        // customizeRequest runs for every MCP request, so a non-null token is sent as a bearer
        // header on each call; null sends none, which the test uses to check that /mcp refuses
        // anonymous clients.
        var t = HttpClientStreamableHttpTransport.builder(base()).endpoint("/mcp")
                .customizeRequest(b -> { if (token != null) b.header("Authorization", bearer(token)); }).build();
        // Each MCP request times out after 15 seconds.
        return McpClient.sync(t).requestTimeout(Duration.ofSeconds(15)).build();
    }

    @Test
    void teamModeSessionsTokensUsersAndMembers(CapturedOutput output) {
        // 引导：空库启动建 admin，一次性口令打印在日志
        Matcher m = Pattern.compile("已创建初始管理员 admin，一次性口令 (\\S+)（").matcher(output.getAll());
        // The pattern captures the run of non-space characters after the log phrase, up to the
        // full-width bracket.
        assertThat(m.find()).as("日志中的初始口令").isTrue();
        String initial = m.group(1);

        // With no token, project access is refused with 401, while the current-session endpoint
        // still answers and reports team mode and no authentication.
        assertThat(send("GET", "/api/projects", null).statusCode()).isEqualTo(401);
        assertThat(json("GET", "/api/session/current", null)).containsEntry("mode", "team").containsEntry("authenticated", false);
        assertThat(send("POST", "/api/session/login", Map.of("name", "admin", "password", "wrong")).statusCode()).isEqualTo(401);

        // 登录 → 须先改口令 → 改后旧令牌失效、新令牌可用
        Map<String, Object> first = login("admin", initial);
        String t0 = (String) first.get("token");
        // The first login flags mustChange, and the next check shows that such a token gets 403 on
        // normal endpoints until the password is changed.
        assertThat((Map<String, Object>) first.get("user")).containsEntry("mustChange", true).containsEntry("role", "admin");
        assertThat(send("GET", "/api/projects", null, "Authorization", bearer(t0)).statusCode()).isEqualTo(403);
        // "short" is rejected with 400; the accepted change returns a fresh token in its response.
        assertThat(send("POST", "/api/session/password", Map.of("oldPassword", initial, "newPassword", "short"),
                "Authorization", bearer(t0)).statusCode()).isEqualTo(400);
        String admin = (String) json("POST", "/api/session/password", Map.of("oldPassword", initial, "newPassword", "Admin-pass-2026"),
                "Authorization", bearer(t0)).get("token");
        // The token from before the change now gives 401 rather than 403, so it is no longer valid
        // at all.
        assertThat(send("GET", "/api/projects", null, "Authorization", bearer(t0)).statusCode()).isEqualTo(401);
        assertThat((Map<String, Object>) json("GET", "/api/session/current", null, "Authorization", bearer(admin)).get("user"))
                .containsEntry("name", "admin").containsEntry("mustChange", false);
        // The admin header pair, passed as the trailing varargs of send, json and list.
        String[] auth = {"Authorization", bearer(admin)};

        // 一次性 ticket：events 端点用一次即焚
        String ticket = (String) json("POST", "/api/session/ticket", null, auth).get("ticket");
        // The first use of the ticket gets past authentication and fails with 404 only because no
        // run "nosuch" exists; the same ticket is refused with 401 on its second use.
        assertThat(send("GET", "/api/flow-runs/nosuch/events?ticket=" + ticket, null).statusCode()).isEqualTo(404);
        assertThat(send("GET", "/api/flow-runs/nosuch/events?ticket=" + ticket, null).statusCode()).isEqualTo(401);

        // 个人令牌：签发 → 列表 → 吊销后失效；登出删当前令牌
        String personal = (String) json("POST", "/api/session/token", null, auth).get("token");
        assertThat(send("GET", "/api/projects", null, "Authorization", bearer(personal)).statusCode()).isEqualTo(200);
        List<Map<String, Object>> tokens = list("GET", "/api/session/tokens", null, auth);
        // The live tokens here are the admin token issued by the password change and the new
        // personal token, which makes two.
        assertThat(tokens).hasSize(2);
        // The id is derived from the token with CollabService.hashToken, not looked up in the
        // list.
        String personalId = CollabService.hashToken(personal).substring(0, 8); // 列表 id = 令牌哈希前 8 位
        // "revoked" counts the removed tokens, 1 here.
        assertThat(json("POST", "/api/session/tokens/revoke", Map.of("id", personalId), auth)).containsEntry("revoked", 1);
        assertThat(send("GET", "/api/projects", null, "Authorization", bearer(personal)).statusCode()).isEqualTo(401);
        // Logout uses a separate login token, so the admin token in auth stays valid for the rest
        // of the test.
        String spare = (String) login("admin", "Admin-pass-2026").get("token");
        json("POST", "/api/session/logout", null, "Authorization", bearer(spare));
        assertThat(send("GET", "/api/projects", null, "Authorization", bearer(spare)).statusCode()).isEqualTo(401);

        // 用户增删改；非管理员不可管理用户
        Map<String, Object> alice = json("POST", "/api/users", Map.of("name", "alice", "password", "alice-pass-1", "role", "member"), auth);
        String aliceId = (String) ((Map<String, Object>) alice.get("user")).get("id");
        String aliceToken = (String) alice.get("token");
        // A user created with only a name gets a generated password, returned once as
        // initialPassword.
        Map<String, Object> bob = json("POST", "/api/users", Map.of("name", "bob"), auth);
        String bobId = (String) ((Map<String, Object>) bob.get("user")).get("id");
        assertThat(bob).containsKey("initialPassword");
        // A second user with the same name is refused with 409.
        assertThat(send("POST", "/api/users", Map.of("name", "bob"), auth).statusCode()).isEqualTo(409);
        assertThat(list("GET", "/api/users", null, auth)).extracting(u -> u.get("name")).containsExactlyInAnyOrder("admin", "alice", "bob");
        // The update renames and promotes the user, and the returned user carries no
        // password_hash; in the user list the role field is user_role.
        assertThat((Map<String, Object>) json("PUT", "/api/users/" + bobId, Map.of("name", "bobby", "role", "admin"), auth).get("user"))
                .containsEntry("name", "bobby").doesNotContainKey("password_hash");
        assertThat(list("GET", "/api/users", null, auth)).anyMatch(u -> "bobby".equals(u.get("name")) && "admin".equals(u.get("user_role")));
        // alice has the member role, so user management is 403 for her.
        assertThat(send("GET", "/api/users", null, "Authorization", bearer(aliceToken)).statusCode()).isEqualTo(403);
        json("DELETE", "/api/users/" + bobId, null, auth);
        // After bob is deleted only admin and alice remain.
        assertThat(list("GET", "/api/users", null, auth)).hasSize(2);

        // 项目成员与访问级别：非成员不可见；viewer 只读；editor 可写；移除后不可见
        String pid = (String) json("POST", "/api/projects", Map.of("name", "团队项目"), auth).get("id");
        String[] asAlice = {"Authorization", bearer(aliceToken)};
        // Before she is added, alice sees no project, and a direct request to its resources
        // answers 404 rather than 403.
        assertThat(list("GET", "/api/projects", null, asAlice)).isEmpty();
        assertThat(send("GET", "/api/projects/" + pid + "/apis", null, asAlice).statusCode()).isEqualTo(404);
        json("POST", "/api/projects/" + pid + "/members", Map.of("userId", aliceId, "role", "viewer"), auth);
        // The creator is listed as owner next to the added viewer.
        assertThat(list("GET", "/api/projects/" + pid + "/members", null, auth)).extracting(r -> r.get("member_role"))
                .containsExactlyInAnyOrder("owner", "viewer");
        assertThat(json("GET", "/api/projects/" + pid + "/access", null, asAlice)).containsEntry("role", "viewer");
        assertThat(list("GET", "/api/projects", null, asAlice)).extracting(p -> p.get("id")).containsExactly(pid);
        // A viewer gets 403 for writes, and that includes trying to raise her own role.
        assertThat(send("POST", "/api/projects/" + pid + "/apis", Map.of("name", "a", "url", "http://h"), asAlice).statusCode()).isEqualTo(403);
        assertThat(send("POST", "/api/projects/" + pid + "/members", Map.of("userId", aliceId, "role", "editor"), asAlice).statusCode()).isEqualTo(403);
        // Posting the same user again with role editor changes her role, and her next API create
        // succeeds.
        json("POST", "/api/projects/" + pid + "/members", Map.of("userId", aliceId, "role", "editor"), auth);
        json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "a", "url", "http://h"), asAlice);

        // /mcp 同样要 Bearer；viewer 经 MCP 也不能写
        try (McpSyncClient anon = mcp(null)) {
            // The MCP handshake without a token throws; the assertion only checks that something
            // was thrown.
            assertThatThrownBy(anon::initialize).isNotNull();
        }
        // alice is set back to viewer before the MCP check, so the write tool must refuse her.
        json("POST", "/api/projects/" + pid + "/members", Map.of("userId", aliceId, "role", "viewer"), auth);
        try (McpSyncClient c = mcp(aliceToken)) {
            c.initialize();
            // A viewer still lists 45 tools; the refusal comes inside the create_api result as
            // text mentioning read-only membership, not as an exception.
            assertThat(c.listTools().tools()).hasSize(45);
            McpSchema.CallToolResult r = c.callTool(new McpSchema.CallToolRequest("create_api",
                    Map.of("projectId", pid, "name", "b", "method", "GET", "url", "http://h/b")));
            assertThat(((McpSchema.TextContent) r.content().get(0)).text()).contains("只读成员");
        }

        // Removing her membership makes the project answer 404 for her again.
        json("DELETE", "/api/projects/" + pid + "/members/" + aliceId, null, auth);
        assertThat(send("GET", "/api/projects/" + pid + "/apis", null, asAlice).statusCode()).isEqualTo(404);
        // 非成员不能对该项目做 AI 体检、不能查看其异步套件执行；模型源密钥只对管理员原样显示
        assertThat(send("POST", "/api/ai/audit", Map.of("projectId", pid), asAlice).statusCode()).isEqualTo(404);
        String apiId = (String) list("GET", "/api/projects/" + pid + "/apis", null, auth).get(0).get("id");
        String caseId = (String) json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "c", "steps", List.of(Map.of("apiId", apiId))), auth).get("id");
        String suiteId = (String) json("POST", "/api/projects/" + pid + "/suites", Map.of("name", "s", "caseIds", List.of(caseId)), auth).get("id");
        // With async=true the suite run returns a taskId, and that run's status is 404 for alice
        // too.
        String taskId = (String) json("POST", "/api/suites/" + suiteId + "/run?async=true", null, auth).get("taskId");
        assertThat(send("GET", "/api/suites/runs/" + taskId, null, asAlice).statusCode()).isEqualTo(404);
        // 也不能按接口生成其 Mock 预览、查看其 SSE / WebSocket / 分片调试会话
        assertThat(send("POST", "/api/mocks/schema-preview", Map.of("apiId", apiId), asAlice).statusCode()).isEqualTo(404);
        // The admin opens SSE, WebSocket and chunk sessions for the project; the test uses only
        // the returned ids, each of which alice then gets 404 for.
        String sseId = (String) json("POST", "/api/sse/start", Map.of("apiId", apiId), auth).get("id");
        assertThat(send("GET", "/api/sse/" + sseId + "/messages", null, asAlice).statusCode()).isEqualTo(404);
        String wsId = (String) json("POST", "/api/ws/connect", Map.of("projectId", pid, "url", "ws://127.0.0.1:9/"), auth).get("id");
        assertThat(send("GET", "/api/ws/" + wsId + "/messages", null, asAlice).statusCode()).isEqualTo(404);
        assertThat(send("GET", "/api/projects/" + pid + "/ws-conns", null, asAlice).statusCode()).isEqualTo(404);
        String chunkId = (String) json("POST", "/api/chunk/start", Map.of("projectId", pid, "api", Map.of("method", "GET", "url", "http://127.0.0.1:9/")), auth).get("id");
        assertThat(send("GET", "/api/chunk/" + chunkId + "/frames", null, asAlice).statusCode()).isEqualTo(404);
        // The providers endpoint answers a create with the full provider list.
        list("POST", "/api/ai/providers", Map.of("name", "团队模型", "kind", "openai", "baseUrl", "http://127.0.0.1:9", "apiKey", "sk-team"), auth);
        // A non-admin sees the stored key replaced by "****", while the admin sees it as saved.
        assertThat(list("GET", "/api/ai/providers", null, asAlice)).extracting(p -> p.get("apiKey")).contains("****").doesNotContain("sk-team");
        assertThat(list("GET", "/api/ai/providers", null, auth)).extracting(p -> p.get("apiKey")).contains("sk-team");
        // 管理员重置口令：其旧令牌全部失效
        json("POST", "/api/users/" + aliceId + "/password", Map.of("password", "alice-pass-2"), auth);
        assertThat(send("GET", "/api/projects", null, asAlice).statusCode()).isEqualTo(401);
    }
}
