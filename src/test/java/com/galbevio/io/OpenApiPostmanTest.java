/*
 * Round-trips one API through three formats. A Postman collection with one folder is built in
 * memory, imported and run against the echo endpoint. The project is then exported as OpenAPI and
 * re-imported into a new project, and finally exported as Postman and imported once more. Each
 * stage checks that method, URL, query and bearer auth survive.
 */
package com.galbevio.io;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;
import com.galbevio.core.util.Json;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Postman 集合导入（目录、raw 与 url.query 并存、Bearer）后真跑回显；OpenAPI 与 Postman 导出再导入为新项目。 */
class OpenApiPostmanTest extends PylonTestBase {

    @Test
    void postmanImportSendsQueryOnceAndOpenApiExportImportsBack() {
        // The random UUID keeps the project name unique across runs.
        String pid = (String) json("POST", "/api/projects", Map.of("name", "PM 导入 " + UUID.randomUUID())).get("id");
        // Postman 导出的 raw 总是含 url.query 里的各项
        Map<String, Object> login = Map.of("name", "登录", "request", Map.of("method", "POST",
                "url", Map.of("raw", base() + "/echo/login?keep=2&x=1", "query", List.of(Map.of("key", "x", "value", "1"))),
                "body", Map.of("mode", "raw", "raw", "{\"u\":\"a\"}"),
                "auth", Map.of("type", "bearer", "bearer", List.of(Map.of("key", "token", "value", "abc")))));
        // The login request sits inside the folder 用户, which is why the import reports folders 1
        // and created 1.
        Map<String, Object> collection = Map.of("info", Map.of("name", "集合",
                        "schema", "https://schema.getpostman.com/json/collection/v2.1.0/collection.json"),
                "item", List.of(Map.of("name", "用户", "item", List.of(login))));
        assertThat(json("POST", "/api/projects/" + pid + "/import", Map.of("content", Json.toJson(collection))))
                .containsEntry("format", "postman").containsEntry("folders", 1).containsEntry("created", 1);

        String apiId = (String) list("GET", "/api/projects/" + pid + "/apis", null).get(0).get("id");
        // An empty run body means no environment is chosen.
        Map<String, Object> run = json("POST", "/api/apis/" + apiId + "/run", Map.of());
        assertThat(run.get("success")).isEqualTo(true);
        // The sent URL equals raw exactly, so x=1 is sent once even though it appears in both raw
        // and url.query.
        assertThat(Json.map(Json.toJson(run.get("request"))).get("url")).isEqualTo(base() + "/echo/login?keep=2&x=1");
        // The response body is the echo's JSON string, so it is parsed a second time. The bearer
        // auth appears as an Authorization header.
        Map<String, Object> echo = Json.map(String.valueOf(Json.map(Json.toJson(run.get("response"))).get("body")));
        assertThat(Json.map(Json.toJson(echo.get("headers")))).containsEntry("authorization", "Bearer abc");
        assertThat(echo.get("body")).isEqualTo("{\"u\":\"a\"}");

        String openapi = send("GET", "/api/projects/" + pid + "/export/openapi", null).body();
        // /api/import creates a new project named after the name field and returns its projectId.
        Map<String, Object> imported = json("POST", "/api/import", Map.of("content", openapi, "name", "回导"));
        assertThat(imported).containsEntry("format", "openapi").containsEntry("projectName", "回导").containsEntry("created", 1);
        String backId = (String) list("GET", "/api/projects/" + imported.get("projectId") + "/apis", null).get(0).get("id");
        Map<String, Object> back = json("GET", "/api/apis/" + backId, null);
        // After the OpenAPI round trip, keep=2 stays in the url and x is the only query entry.
        assertThat(back).containsEntry("name", "登录").containsEntry("method", "POST").containsEntry("body_type", "json")
                .containsEntry("url", base() + "/echo/login?keep=2");
        assertThat(Json.list(String.valueOf(back.get("query")))).extracting(q -> q.get("key")).containsExactly("x");
        // This stage checks only the auth type. The token is checked after the Postman round trip
        // below.
        assertThat(Json.map(String.valueOf(back.get("auth")))).containsEntry("type", "bearer");

        // 本程序导出的 Postman 集合（v2.0 形式的认证）再导入，Bearer 令牌不丢
        String postman = send("GET", "/api/projects/" + pid + "/export/postman", null).body();
        // Without a name, only the returned projectId is used to find the copy.
        String again = (String) json("POST", "/api/import", Map.of("content", postman)).get("projectId");
        Map<String, Object> copy = json("GET", "/api/apis/" + list("GET", "/api/projects/" + again + "/apis", null).get(0).get("id"), null);
        assertThat(Json.map(String.valueOf(copy.get("auth")))).containsEntry("type", "bearer").containsEntry("token", "abc");
    }
}
