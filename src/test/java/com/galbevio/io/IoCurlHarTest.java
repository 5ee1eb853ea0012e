/*
 * Drives the import, export, snippet and placeholder features end to end through the HTTP helpers
 * of PylonTestBase. Each test creates its own project, feeds it a cURL command, a HAR log or an
 * API definition, and then reads the stored API back to check how the input was split into url,
 * query, headers, body and auth. One test runs the exported cURL command under bash against the
 * app's own echo endpoint, so it needs a curl binary and is skipped without one. The mock tests
 * call the separate mock port taken from the pylon.mock.port system property.
 */
package com.galbevio.io;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assumptions.assumeThat;

import com.galbevio.PylonTestBase;
import com.galbevio.core.util.Json;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** cURL/HAR 导入、cURL 导出（真 curl 执行）、代码片段、变量解析（环境/内置/残留）与 Mock 占位符。 */
class IoCurlHarTest extends PylonTestBase {

    /**
     * Returns the id of a newly created project, so each test lists only the APIs it created
     * itself.
     */
    private String project(String name) {
        return (String) json("POST", "/api/projects", Map.of("name", name)).get("id");
    }

    /**
     * Callers index get(0) on this list, which relies on the test having created exactly one API.
     */
    private List<Map<String, Object>> apis(String pid) {
        return list("GET", "/api/projects/" + pid + "/apis", null);
    }

    @Test
    void curlImportsHeadersJsonBodyAndBasicAuth() {
        String pid = project("cURL 导入");
        // The text block doubles every backslash, so the importer sees real line continuations and
        // an escaped double quote inside the X-Trace header, along with -u credentials, --data-raw
        // and the combined -sSL flags.
        String cmd = """
                curl -X POST 'http://127.0.0.1:9/echo/users?page=1' \\
                  -H 'Content-Type: application/json' -H "X-Trace: a\\"b" \\
                  -u admin:s3cr3t --data-raw '{"name":"张三"}' -sSL
                """;
        Map<String, Object> r = json("POST", "/api/projects/" + pid + "/import", Map.of("content", cmd));
        // created is 1 because the whole multi-line command becomes a single API.
        assertThat(r).containsEntry("format", "curl").containsEntry("created", 1);
        Map<String, Object> api = json("GET", "/api/apis/" + apis(pid).get(0).get("id"), null);
        // The query string is cut from the stored url and moved into the query list. The -u pair
        // goes to auth rather than to a header, so headers keep only the two -H entries, in their
        // original order.
        assertThat(api).containsEntry("method", "POST").containsEntry("url", "http://127.0.0.1:9/echo/users")
                .containsEntry("body_type", "json").containsEntry("body", "{\"name\":\"张三\"}");
        // headers, query and auth come back as JSON strings, so each is read with Json.str and
        // then parsed.
        assertThat(Json.list(Json.str(api, "headers"))).extracting(h -> h.get("key") + "=" + h.get("value"))
                .containsExactly("Content-Type=application/json", "X-Trace=a\"b");
        assertThat(Json.list(Json.str(api, "query"))).extracting(q -> q.get("key") + "=" + q.get("value"))
                .containsExactly("page=1");
        assertThat(Json.map(Json.str(api, "auth"))).containsEntry("type", "basic")
                .containsEntry("username", "admin").containsEntry("password", "s3cr3t");
    }

    @Test
    void harImportsAsScanCandidatesThenIntoApis() {
        String pid = project("HAR 导入");
        // Has two entries: a GET with the pseudo-header :authority and a percent-encoded query
        // value, and a POST with a urlencoded form body in which + stands for a space.
        String har = """
                {"log":{"version":"1.2","entries":[
                 {"request":{"method":"GET","url":"http://h/echo/items?kw=%E4%B8%AD",
                   "headers":[{"name":":authority","value":"h"},{"name":"Accept","value":"application/json"}]}},
                 {"request":{"method":"POST","url":"http://h/echo/login","headers":[],
                   "postData":{"mimeType":"application/x-www-form-urlencoded","text":"u=a&p=b+c"}}}]}}""";
        Map<String, Object> r = json("POST", "/api/projects/" + pid + "/import", Map.of("content", har));
        // A HAR import creates no APIs. It returns a scanId and records one scan whose count
        // matches the two entries.
        assertThat(r).containsEntry("format", "har").containsEntry("count", 2);
        List<Map<String, Object>> scans = list("GET", "/api/projects/" + pid + "/scans", null);
        assertThat(scans).singleElement().satisfies(s -> assertThat(((Number) s.get("count")).intValue()).isEqualTo(2));
        String scanId = (String) r.get("scanId");
        // Importing indexes 0 and 1 from the scan turns both candidates into APIs, named as method
        // plus path.
        json("POST", "/api/scans/" + scanId + "/import", Map.of("indexes", List.of(0, 1)));
        Map<String, Map<String, Object>> byName = new java.util.HashMap<>();
        // Keys each API by name so the checks below do not depend on list order, and fetches each
        // one in full.
        for (Map<String, Object> a : apis(pid)) byName.put((String) a.get("name"), json("GET", "/api/apis/" + a.get("id"), null));
        Map<String, Object> get = byName.get("GET /echo/items");
        assertThat(get).containsEntry("url", "http://h/echo/items").containsEntry("body_type", "none");
        // The percent-encoded kw value must be stored decoded, as the asserted character.
        assertThat(Json.str(get, "query")).contains("\"kw\"", "\"中\"");
        // The :authority pseudo-header is dropped, leaving only Accept.
        assertThat(Json.list(Json.str(get, "headers"))).extracting(h -> h.get("key")).containsExactly("Accept");
        // u=a&p=b+c is stored as a JSON object, with + decoded to a space.
        assertThat(byName.get("POST /echo/login")).containsEntry("body_type", "form")
                .containsEntry("body", "{\"u\":\"a\",\"p\":\"b c\"}");
    }

    /**
     * Output is drained before waitFor so the process cannot stall on a full pipe. A failure to
     * start, a timeout or a non-zero exit all yield false.
     */
    private static boolean curlAvailable() {
        try {
            Process p = new ProcessBuilder("curl", "--version").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            // When the wait times out, && stops evaluation before exitValue is called.
            return p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void exportedCurlRunsAgainstEcho() throws Exception {
        // Makes the test skip, not fail, on machines without curl.
        assumeThat(curlAvailable()).as("需要 curl 可执行文件").isTrue();
        String pid = project("cURL 导出");
        // The header value holds both kinds of quote and the query value holds a space, so the
        // exported command has to quote them correctly for bash to pass them through unchanged.
        String id = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "导出", "method", "PUT",
                "url", base() + "/echo/orders", "headers", List.of(Map.of("key", "X-Note", "value", "it's \"ok\"")),
                "query", List.of(Map.of("key", "q", "value", "a b")), "body_type", "json", "body", "{\"n\":1}",
                "auth", Map.of("type", "basic", "username", "u", "password", "p"))).get("id");
        String cmd = send("GET", "/api/apis/" + id + "/export/curl", null).body();
        // The appended -s suppresses curl's progress output, so the merged output stream carries
        // only the echo JSON.
        Process p = new ProcessBuilder("bash", "-c", cmd + " -s").redirectErrorStream(true).start();
        assertThat(p.waitFor(20, TimeUnit.SECONDS)).isTrue();
        Map<String, Object> echo = Json.map(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The value a b arrives as q=a+b. The echo reports header names in lower case.
        assertThat(echo).containsEntry("method", "PUT").containsEntry("query", "q=a+b").containsEntry("body", "{\"n\":1}");
        // No Content-Type header was defined, so content-type here comes from body_type json. The
        // Basic authorization value is built from the auth entry's u and p.
        assertThat((Map<String, Object>) echo.get("headers")).containsEntry("x-note", "it's \"ok\"")
                .containsEntry("content-type", "application/json").containsEntry("authorization", "Basic dTpw");
    }

    @Test
    void snippetForEachLanguage() {
        String pid = project("代码片段");
        // A form-data body with one text field and one file field. Every language's output must
        // contain both the URL and the file path.
        Map<String, Object> api = Map.of("method", "POST", "url", "http://h/echo/s", "body_type", "form-data",
                "body", "[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"f\",\"type\":\"file\",\"value\":\"files/x.png\"}]");
        // Loops over CodeSnippetRenderer.LANGS, so any language added there is checked here too.
        for (String lang : CodeSnippetRenderer.LANGS) {
            String code = Json.str(json("POST", "/api/adhoc/snippet", Map.of("projectId", pid, "lang", lang, "api", api)), "code");
            assertThat(code).as(lang).contains("http://h/echo/s", "files/x.png");
        }
        // A language outside that list is answered with 400.
        assertThat(send("POST", "/api/adhoc/snippet", Map.of("projectId", pid, "lang", "cobol", "api", api))
                .statusCode()).isEqualTo(400);
    }

    @Test
    void exportResolvesEnvAndBuiltinsKeepsUnknownAndRunReportsIt() {
        String pid = project("变量解析");
        String env = (String) json("POST", "/api/projects/" + pid + "/envs",
                Map.of("name", "本地", "variables", Map.of("host", "http://127.0.0.1:9"))).get("id");
        // Uses one placeholder of each kind: an environment variable, a built-in ({{$uuid}}) and a
        // name that nothing defines.
        String id = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "占位", "method", "GET",
                "url", "{{host}}/echo/p", "headers", List.of(Map.of("key", "X-Req", "value", "{{$uuid}}"),
                        Map.of("key", "X-Miss", "value", "{{nope}}")))).get("id");
        String cmd = send("GET", "/api/apis/" + id + "/export/curl?envId=" + env, null).body();
        // Export with envId replaces host and generates a 36-character hex-and-dash value for
        // $uuid, but leaves {{nope}} as written instead of failing.
        assertThat(cmd).contains("'http://127.0.0.1:9/echo/p'", "X-Miss: {{nope}}").doesNotContain("{{host}}", "{{$uuid}}")
                .containsPattern("X-Req: [0-9a-f-]{36}");
        // A run with the same environment reports the leftover placeholder in error, naming nope
        // and neither of the resolved ones.
        Map<String, Object> run = json("POST", "/api/apis/" + id + "/run", Map.of("envId", env));
        assertThat(Json.str(run, "error")).contains("未解析", "nope").doesNotContain("host", "$uuid");
    }

    @Test
    void mockBodyPlaceholdersAnswerResolved() throws Exception {
        String pid = project("Mock 占位");
        // {{$uuid}} sits inside quotes, while {{ $randomInt(7,7) }} is unquoted and has inner
        // spaces. The range 7..7 fixes the value at 7, and because it is unquoted the response
        // must parse with n as a number.
        json("POST", "/api/projects/" + pid + "/mocks", Map.of("name", "m", "method", "GET", "path", "/io/ph",
                "enabled", true, "response_body", "{\"id\":\"{{$uuid}}\",\"n\":{{ $randomInt(7,7) }}}"));
        // Goes to the mock server's port, not to base().
        HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + System.getProperty("pylon.mock.port") + "/io/ph")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(r.statusCode()).isEqualTo(200);
        assertThat(Json.map(r.body())).containsEntry("n", 7).hasEntrySatisfying("id",
                v -> assertThat((String) v).matches("[0-9a-f-]{36}"));
    }

    /** allOf 合并各子 schema 的字段后采样。 */
    @Test
    void schemaPreviewMergesAllOfProperties() {
        String pid = project("Mock allOf");
        // Two object sub-schemas with one property each. containsOnlyKeys below requires the
        // sample to hold exactly id and name and no other key.
        Map<String, Object> schema = Map.of("allOf", List.of(
                Map.of("type", "object", "properties", Map.of("id", Map.of("type", "integer"))),
                Map.of("type", "object", "properties", Map.of("name", Map.of("type", "string")))));
        String id = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "组合", "method", "GET",
                "url", "http://h/u", "json_schema", schema)).get("id");
        // The preview's body is a JSON string and is parsed before the key check.
        Map<String, Object> preview = json("POST", "/api/mocks/schema-preview", Map.of("apiId", id));
        assertThat(Json.map((String) preview.get("body"))).containsOnlyKeys("id", "name");
    }
}
