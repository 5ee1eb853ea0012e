/*
 * Tests the HTTP sending engine end to end. Most tests go through the application's REST endpoints
 * against the echo routes the app itself serves under base(). Some call HttpEngine directly
 * against JDK HttpServer instances on ephemeral ports. Each test creates its own project so that
 * logs, history and cookies stay apart. adhoc posts an unsaved request to /api/adhoc/run, resp
 * pulls the response map out of a run result, and echoed parses the echo route's JSON report of
 * what it received. Settings that a test changes are reset in finally.
 */
package com.galbevio.core.http;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;
import com.galbevio.core.util.Json;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 发包引擎的作业：保存的接口运行（头/查询/JSON/form/form-data/binary/下载）、断言与脚本、执行记录与请求历史、
 * 重定向与 Set-Cookie、cookie 面板、超时与重定向设置、按项目隔离的 cookie、连接被拒的报错、下载截断。
 */
class HttpEngineJobsTest extends PylonTestBase {

    @Autowired
    HttpEngine engine;

    private String project(String name) {
        return (String) json("POST", "/api/projects", Map.of("name", name)).get("id");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> adhoc(String projectId, Map<String, Object> api) {
        return json("POST", "/api/adhoc/run", Map.of("projectId", projectId, "api", api));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> resp(Map<String, Object> run) {
        return (Map<String, Object>) run.get("response");
    }

    /**
     * The echo routes answer with JSON that describes the request they received (query, headers,
     * body, fields, files), so assertions can inspect what was actually sent.
     */
    private static Map<String, Object> echoed(Map<String, Object> run) {
        return Json.map((String) resp(run).get("body"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedApiRunsWithAssertsScriptsAndWritesLogAndHistory() {
        String pid = project("发包-运行");
        Map<String, Object> api = new LinkedHashMap<>();
        api.put("name", "回声");
        api.put("method", "POST");
        api.put("url", base() + "/echo/run");
        api.put("headers", List.of(Map.of("key", "X-A", "value", "1")));
        api.put("query", List.of(Map.of("key", "q", "value", "v w")));
        api.put("body_type", "json");
        api.put("body", "{\"k\":1}");
        // The X-B header exists only because pre_script sets it, so the two JSON asserts show that
        // the pre-script ran before sending. They also check that dot and bracket JSONPath forms
        // reach the same hyphenated key.
        api.put("asserts", List.of(Map.of("target", "status", "op", "eq", "expect", "200"),
                Map.of("target", "header", "value", "content-type", "op", "contains", "expect", "json"),
                Map.of("target", "json", "value", "$.headers.x-b", "op", "eq", "expect", "pre"),
                Map.of("target", "json", "value", "$['headers'].x-b", "op", "eq", "expect", "pre")));
        api.put("pre_script", "pm.request.headers.set('X-B', 'pre')");
        // The post-script checks that the echo's body field equals the exact raw JSON that was
        // sent. It counts as one more assertion result.
        api.put("post_script", "pm.test('回显', function(){ pm.expect(pm.response.json().body).to.equal('{\"k\":1}') })");
        String aid = (String) json("POST", "/api/projects/" + pid + "/apis", api).get("id");

        Map<String, Object> run = json("POST", "/api/apis/" + aid + "/run", null);
        assertThat(run.get("error")).isNull();
        // 5 = the 4 declared asserts + the 1 pm.test from post_script, and every one must pass.
        assertThat((List<Map<String, Object>>) run.get("asserts")).hasSize(5).allMatch(a -> Boolean.TRUE.equals(a.get("pass")));
        assertThat(run.get("success")).isEqualTo(true);
        Map<String, Object> e = echoed(run);
        // The space in the query value is encoded as "+" (q=v+w), unlike the form body below,
        // which uses %20.
        assertThat(e.get("query")).isEqualTo("q=v+w");
        // Header names come back lowercase in the echo, and the json body type produces an
        // application/json content type.
        assertThat((Map<String, Object>) e.get("headers")).containsEntry("x-a", "1")
                .hasEntrySatisfying("content-type", v -> assertThat((String) v).startsWith("application/json"));
        assertThat((Map<String, Object>) resp(run).get("segments")).containsKeys("ttfbMs", "bodyMs");

        // Running a saved API writes exactly one execution log, with status 200.
        List<Map<String, Object>> logs = list("GET", "/api/apis/" + aid + "/logs", null);
        assertThat(logs).hasSize(1);
        assertThat(((Number) logs.get(0).get("status_code")).intValue()).isEqualTo(200);

        // An adhoc run is recorded in the project's request history and found by its URL.
        adhoc(pid, Map.of("method", "GET", "url", base() + "/echo/hist"));
        assertThat(list("GET", "/api/projects/" + pid + "/request-history", null))
                .anyMatch(h -> String.valueOf(h.get("url")).endsWith("/echo/hist"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void formFormDataAndBinaryBodies() throws Exception {
        String pid = project("发包-请求体");
        // The form body is given as a JSON object and sent urlencoded: the space becomes %20 and
        // the non-ASCII value is percent-encoded as UTF-8 bytes.
        Map<String, Object> form = adhoc(pid, Map.of("method", "POST", "url", base() + "/echo/form",
                "body_type", "form", "body", "{\"a\":\"1 2\",\"b\":\"中\"}"));
        assertThat(echoed(form).get("body")).isEqualTo("a=1%202&b=%E4%B8%AD");

        // 先经 /api/files/upload 暂存，再作为 form-data 文件行与 binary 请求体
        String boundary = "pylonTestBoundary";
        // A hand-built multipart body whose file content is the 11 bytes of "hello-spool". That
        // count is matched by size 11 after upload and again in the form-data echo.
        String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"上传.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello-spool\r\n--" + boundary + "--\r\n";
        HttpResponse<String> up = CLIENT.send(HttpRequest.newBuilder(URI.create(base() + "/api/files/upload"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(multipart)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(up.statusCode()).isEqualTo(200);
        Map<String, Object> saved = Json.map(up.body());
        assertThat(saved).containsEntry("name", "上传.txt").containsEntry("size", 11);
        // The returned server-side path is reused as the form-data file value and as the binary
        // body.
        String path = (String) saved.get("path");

        // There are three rows: a text field, a file row that overrides the file name to a.txt,
        // and a disabled row. The fields check below shows that the disabled row was not sent.
        String rows = Json.toJson(List.of(Map.of("key", "t", "value", "x"),
                Map.of("key", "f", "type", "file", "value", path, "fileName", "a.txt"),
                Map.of("key", "off", "value", "y", "disabled", true)));
        Map<String, Object> fd = echoed(adhoc(pid, Map.of("method", "POST", "url", base() + "/echo/fd",
                "body_type", "form-data", "body", rows)));
        assertThat((Map<String, Object>) fd.get("fields")).isEqualTo(Map.of("t", "x"));
        assertThat((List<Map<String, Object>>) fd.get("files")).singleElement()
                .satisfies(f -> assertThat(f).containsEntry("field", "f").containsEntry("fileName", "a.txt").containsEntry("size", 11));

        Map<String, Object> bin = echoed(adhoc(pid, Map.of("method", "PUT", "url", base() + "/echo/bin",
                "body_type", "binary", "body", path)));
        // The binary body sends the stored file's content as-is, and the content type arrives as
        // text/plain.
        assertThat(bin.get("body")).isEqualTo("hello-spool");
        assertThat((Map<String, Object>) bin.get("headers")).containsEntry("content-type", "text/plain");
    }

    @Test
    void binaryResponseIsSpooledAndServedByDownloadId() throws Exception {
        String pid = project("发包-下载");
        // kb=3 gives 3 × 1024 = 3072 bytes. Because the response is binary, body is empty and the
        // bytes are served by downloadId, with no truncation flag below the cap.
        Map<String, Object> r = resp(adhoc(pid, Map.of("method", "GET", "url", base() + "/echo/file?kb=3")));
        assertThat(r.get("body")).isEqualTo("");
        assertThat(r).containsEntry("fileName", "回声测试文件.bin").containsEntry("fileSize", 3072).doesNotContainKey("downloadTruncated");
        HttpResponse<byte[]> dl = CLIENT.send(HttpRequest.newBuilder(URI.create(base() + "/api/files/download/" + r.get("downloadId"))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(dl.statusCode()).isEqualTo(200);
        assertThat(dl.body()).hasSize(3072);
        // One byte value is checked on top of the length, so the content is verified and not only
        // the size.
        assertThat(dl.body()[1]).isEqualTo((byte) 38);
        // The non-ASCII file name is sent in the filename* form, with UTF-8 percent-encoding.
        assertThat(dl.headers().firstValue("Content-Disposition").orElse("")).contains("filename*=UTF-8''%E5%9B%9E");
        // An unknown download id answers 404.
        assertThat(send("GET", "/api/files/download/000000000000", null).statusCode()).isEqualTo(404);

        // 图片给 base64 预览而不落盘
        Map<String, Object> img = resp(adhoc(pid, Map.of("method", "GET", "url", base() + "/echo/image")));
        // Image responses get a base64 preview and no downloadId.
        assertThat(img).doesNotContainKey("downloadId");
        assertThat((String) img.get("bodyBase64")).startsWith("iVBORw0KGgo");
    }

    @Test
    void downloadOverSpoolCapIsTruncated() throws Exception {
        // The server announces cap + 10 bytes, so the body is exactly 10 bytes over the spool
        // limit.
        long cap = FileSpoolService.MAX_SPOOL_BYTES;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, cap + 10);
            // Writes 1 MiB chunks and sizes the last one with Math.min, so exactly cap + 10 bytes
            // go out unless the client hangs up first, which is swallowed.
            byte[] buf = new byte[1 << 20];
            try (OutputStream out = ex.getResponseBody()) {
                long left = cap + 10;
                while (left > 0) { int n = (int) Math.min(buf.length, left); out.write(buf, 0, n); left -= n; }
            } catch (Exception ignored) {
                // 客户端读满上限后断开
            }
        });
        server.start();
        try {
            // The stored size must equal the cap exactly, with downloadTruncated set. With no
            // Content-Disposition header, the file name matches the URL's last path segment.
            HttpEngine.HttpResult r = engine.execute("GET", "http://127.0.0.1:" + server.getAddress().getPort() + "/big",
                    Map.of(), "none", null, true, 0, null, null);
            assertThat(r.downloadTruncated()).isTrue();
            assertThat(r.fileSize()).isEqualTo(cap);
            assertThat(r.fileName()).isEqualTo("big");
            // The test deletes the cap-sized file and its .json sidecar from the downloads folder
            // under the user's home, so nothing that large is left behind.
            Path dir = Path.of(System.getProperty("user.home"), ".pylon", "files", "downloads");
            Files.deleteIfExists(dir.resolve(r.downloadId()));
            Files.deleteIfExists(dir.resolve(r.downloadId() + ".json"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void untypedResponsesAreSniffed() throws Exception {
        // 无 Content-Type 时按内容嗅探；非交互发送遇到二进制只读完丢弃
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/b", ex -> {
            // No Content-Type is sent and the bytes include zeros, so sniffing treats the body as
            // binary and the direct call returns an empty body.
            byte[] body = {1, 0, 2, 0, 3};
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.createContext("/t", ex -> {
            // Each Chinese character is 3 UTF-8 bytes. The last one ends 2 bytes before the end
            // (only the closing quote and brace follow), which is the case the comment above
            // describes.
            byte[] body = "{\"name\":\"张三\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpEngine.HttpResult bin = engine.execute("GET", base + "/b", Map.of(), "none", null);
            assertThat(bin.status()).isEqualTo(200);
            assertThat(bin.body()).isEmpty();
            // 多字节字符离结尾不足 3 字节时仍是合法 UTF-8 文本
            assertThat(engine.execute("GET", base + "/t", Map.of(), "none", null).body()).isEqualTo("{\"name\":\"张三\"}");
        } finally {
            server.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void redirectsAndSetCookieShowAndCookiesStayPerProject() {
        String a = project("发包-cookie-A"), b = project("发包-cookie-B");
        // redirect/2 hops through 1 to 0. The redirects list holds the intermediate URLs in hop
        // order, and setCookies lists both Set-Cookie values in the order they were received.
        Map<String, Object> r = resp(adhoc(a, Map.of("method", "GET", "url", base() + "/echo/redirect/2")));
        assertThat(r.get("status")).isEqualTo(200);
        assertThat((List<Map<String, Object>>) r.get("redirects")).extracting(m -> m.get("url"))
                .containsExactly(base() + "/echo/redirect/1", base() + "/echo/redirect/0");
        assertThat((List<String>) r.get("setCookies")).containsExactly("pylon_r=hop2; Path=/", "pylon_r=hop1; Path=/");

        Map<String, Object> panel = json("GET", "/api/network/cookies", null);
        // The jar keeps only the later hop1 value under project A, and the path attribute is shown
        // in lowercase.
        assertThat((List<Map<String, Object>>) panel.get("domains"))
                .anySatisfy(d -> assertThat(d).containsEntry("project", a).containsEntry("domain", "127.0.0.1")
                        .containsEntry("cookies", List.of("pylon_r=hop1; path=/")));

        // Project A's next request sends the stored cookie, and project B's sends no cookie
        // header.
        assertThat((Map<String, Object>) echoed(adhoc(a, Map.of("method", "GET", "url", base() + "/echo/c"))).get("headers"))
                .containsEntry("cookie", "pylon_r=hop1");
        assertThat((Map<String, Object>) echoed(adhoc(b, Map.of("method", "GET", "url", base() + "/echo/c"))).get("headers"))
                .doesNotContainKey("cookie");

        // Clearing A removes its single cookie, and its domain entry leaves the panel.
        assertThat(json("POST", "/api/network/cookies/clear", Map.of("project", a)).get("cleared")).isEqualTo(1);
        assertThat((List<Map<String, Object>>) json("GET", "/api/network/cookies", null).get("domains"))
                .noneMatch(d -> a.equals(d.get("project")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void redirectOffAndTimeoutSettingsTakeEffect() {
        String pid = project("发包-设置");
        try {
            // Turns off following redirects and sets a 1 s timeout. The finally block resets both
            // keys so other tests get the defaults back.
            json("PUT", "/api/settings/general", Map.of("general.network.followRedirects", "false", "general.http.timeoutSeconds", "1"));
            // With following off, the 302 comes back as-is, keeping its Location header and having
            // no redirects list.
            Map<String, Object> r = resp(adhoc(pid, Map.of("method", "GET", "url", base() + "/echo/redirect/1")));
            assertThat(r.get("status")).isEqualTo(302);
            assertThat(r).doesNotContainKey("redirects");
            assertThat((Map<String, Object>) r.get("headers")).containsEntry("Location", "/echo/redirect/0");

            // The delayed stream must outlast the 1 s timeout, and the error names the timeout and
            // its read/write limit.
            Map<String, Object> slow = adhoc(pid, Map.of("method", "GET", "url", base() + "/echo/stream?chunks=2&delay=1500"));
            assertThat(slow.get("success")).isEqualTo(false);
            assertThat((String) slow.get("error")).contains("请求超时").contains("读写 1s");
        } finally {
            json("POST", "/api/settings/general/reset", Map.of("keys",
                    List.of("general.network.followRedirects", "general.http.timeoutSeconds")));
        }
    }

    @Test
    void refusedConnectionReportsReadableError() {
        String pid = project("发包-拒绝");
        // No server is started on the port from freePort, so the connection fails and the error
        // starts with the connection-failure prefix.
        Map<String, Object> run = adhoc(pid, Map.of("method", "GET", "url", "http://127.0.0.1:" + freePort() + "/x"));
        assertThat(run.get("success")).isEqualTo(false);
        assertThat((String) run.get("error")).startsWith("请求执行失败: 连接失败");
    }

    @Test
    void eventStreamIsParsedIntoEvents() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sse", ex -> {
            // Events: tick carries two data lines joined by a newline, the ": ping" comment yields
            // no event, and events without a name default to "message". The callback returns false
            // on "stop", so "never" is not delivered, three events are counted and the close
            // reason is cancelled.
            byte[] body = "event: tick\ndata: 1\ndata: 2\n\n: ping\n\ndata: x\n\ndata: stop\n\ndata: never\n\n".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            List<String> got = new ArrayList<>();
            HttpEngine.SseOutcome oc = engine.executeSse("GET", "http://127.0.0.1:" + server.getAddress().getPort() + "/sse",
                    Map.of(), "none", null, (ev, data) -> { got.add(ev + "=" + data); return !"stop".equals(data); },
                    new java.util.concurrent.atomic.AtomicReference<>());
            assertThat(got).containsExactly("tick=1\n2", "message=x", "message=stop");
            assertThat(oc.events()).isEqualTo(3);
            assertThat(oc.closeReason()).isEqualTo("cancelled");
        } finally {
            server.stop(0);
        }
    }
}
