package com.galbevio.ui;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.galbevio.PylonTestBase;
import com.galbevio.ai.LlmStubTestBase;
import com.galbevio.core.util.Json;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 浏览器 UI 作业（真 Chromium）：经镜像替身 stubs/playwright-mirror 安装组件，页面快照、UI 用例运行与截图、
 * 有头录制（Xvfb）、视觉基线。组件每轮只装一次：首个测试装上，最后一个测试卸载。
 * 本机没有 /usr/bin/chromium 时整类跳过；录制另需 DISPLAY（无 X 服务时用 Xvfb 现起）。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UiBrowserJobsTest extends PylonTestBase {

    /**
     * Clicking the button writes 你好， followed by the input's value into #out, which the UI
     * assertions and the recorder test read.
     */
    private static final String FORM = """
            <!doctype html><html><head><meta charset="utf-8"><title>登录页</title></head><body>
            <h1>登录</h1><label for="u">用户名</label><input id="u">
            <button id="go" onclick="document.getElementById('out').textContent='你好，'+document.getElementById('u').value">提交</button>
            <p id="out"></p></body></html>""";
    /** 与 FORM 同结构、整页换了底色：视觉比对应报出大比例差异。 */
    private static final String CHANGED = FORM.replace("<body>", "<body style=\"background:#c03\">");
    /** 录制页：加载后由页面脚本自行输入并点击（录制脚本监听的是同一批 DOM 事件）。 */
    private static final String RECORD = FORM.replace("</body>", """
            <script>setTimeout(() => { const u = document.getElementById('u'); u.focus(); u.value = '录制值';
              u.dispatchEvent(new Event('input', {bubbles: true})); u.dispatchEvent(new Event('change', {bubbles: true}));
              document.getElementById('go').click(); }, 300);</script></body>""");

    /**
     * The mirror process is started in setup; the Xvfb process stays null unless the recorder test
     * has to start one, and teardown destroys whichever exist.
     */
    private Process mirror;
    private Process xvfb;
    private HttpServer site;
    private String siteBase;

    @BeforeAll
    void startStandIns() throws Exception {
        // An assumption that fails in @BeforeAll marks every test in the class as skipped, not
        // failed.
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/chromium")), "需要 Debian chromium（/usr/bin/chromium）");
        int mp = freePort();
        mirror = new ProcessBuilder("python3", "stubs/playwright-mirror/mirror.py", String.valueOf(mp),
                "--cache", "target/playwright-mirror")
                .redirectErrorStream(true).redirectOutput(new File("target/playwright-mirror.log")).start();
        // 首次要从 driver-bundle 准备 driver zip（数秒）
        waitUntil(180_000, () -> portOpen(mp) || !mirror.isAlive());
        // Tells the two ways out of the wait apart: a live process here means the port opened.
        assertThat(mirror.isAlive()).as("镜像替身启动失败，见 target/playwright-mirror.log").isTrue();
        // Installs now fetch from the mirror; teardown sets this back to empty.
        json("PUT", "/api/settings/general", Map.of("ui.mirrors", "http://127.0.0.1:" + mp));

        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, String> pages = Map.of("/form.html", FORM, "/changed.html", CHANGED, "/record.html", RECORD);
        site.createContext("/", ex -> {
            // Any path other than the three pages gets "not found" with status 404.
            String html = pages.get(ex.getRequestURI().getPath());
            byte[] b = (html == null ? "not found" : html).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(html == null ? 404 : 200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        site.start();
        siteBase = "http://127.0.0.1:" + site.getAddress().getPort();
    }

    @AfterAll
    void stopStandIns() {
        // Settings are reset only when the mirror was started, i.e. the Chromium assumption
        // passed; both ui.mirrors and ui.headed are cleared.
        if (mirror != null) {
            json("PUT", "/api/settings/general", Map.of("ui.mirrors", "", "ui.headed", ""));
            mirror.destroy();
        }
        if (site != null) site.stop(0);
        if (xvfb != null) xvfb.destroy();
    }

    @Test
    @Order(1)
    void componentsInstallThroughMirror() {
        // send instead of json, so a non-2xx answer when nothing is installed does not fail the
        // test.
        send("DELETE", "/api/ui/components", null); // 清掉上一轮可能留下的组件
        Map<String, Object> before = json("GET", "/api/ui/components", null);
        assertThat(before.get("driverInstalled")).isEqualTo(false);
        assertThat(engines(before)).allSatisfy((k, v) -> assertThat(v.get("installed")).isEqualTo(false));

        // Installs run one after another, and each waits until installing is false before the next
        // starts.
        for (String engine : List.of("chromium", "chromium-full")) {
            assertThat(json("POST", "/api/ui/components/install", Map.of("engine", engine)).get("started")).isEqualTo(true);
            awaitInstallIdle();
        }
        Map<String, Object> after = json("GET", "/api/ui/components", null);
        assertThat(after.get("driverInstalled")).isEqualTo(true);
        // The reported driver version must equal UiComponentService.DRIVER_VERSION.
        assertThat(after.get("driverVersion")).isEqualTo(UiComponentService.DRIVER_VERSION);
        assertThat(engines(after).get("chromium")).containsEntry("installed", true).containsEntry("revision", "1194");
        assertThat(engines(after).get("chromium-full")).containsEntry("installed", true);

        // Firefox 构建在替身里没有：安装以代码自己的失败文案收场
        json("POST", "/api/ui/components/install", Map.of("engine", "firefox"));
        awaitInstallIdle();
        assertThat(engines(json("GET", "/api/ui/components", null)).get("firefox")).containsEntry("installed", false);
        assertThat(Json.list(Json.toJson(json("GET", "/api/tasks", null).get("tasks"))))
                .anyMatch(t -> "安装 Firefox 内核".equals(t.get("name"))
                        && String.valueOf(t.get("message")).contains("Firefox 内核 安装失败"));
    }

    @Test
    @Order(2)
    void captureListsElements() {
        Map<String, Object> snap = json("POST", "/api/ui/capture", Map.of("url", siteBase + "/form.html"));
        assertThat(snap.get("title")).isEqualTo("登录页");
        // Element targets are role locators built from the accessible name: the label gives the
        // text box its name, and the button text names the button.
        assertThat(Json.list(Json.toJson(snap.get("elements"))))
                .extracting(e -> e.get("target"))
                .contains("textbox[name=用户名]", "button[name=提交]");
        // A URL that is not http(s) is refused with 400.
        assertThat(send("POST", "/api/ui/capture", Map.of("url", "ftp://127.0.0.1/x")).statusCode()).isEqualTo(400);
    }

    @Test
    @Order(3)
    void caseWithUiStepsRunsAndServesShots() throws Exception {
        String pid = project();
        // Five steps: open the page, fill, click with a screenshot after it, then one assertion
        // that matches and one that does not, which gives 4 passed and 1 failed.
        Map<String, Object> report = runCase(pid, List.of(
                ui(Map.of("action", "goto", "target", siteBase + "/form.html")),
                ui(Map.of("action", "fill", "target", "#u", "value", "小明")),
                ui(Map.of("action", "click", "by", "role", "target", "button[name=提交]", "screenshot", "always")),
                ui(Map.of("assert", Map.of("read", "text", "target", "#out", "op", "eq", "expect", "你好，小明"))),
                ui(Map.of("assert", Map.of("read", "text", "target", "#out", "op", "eq", "expect", "别人")))));
        Map<String, Object> sum = Json.map(Json.toJson(report.get("summaryMap")));
        assertThat(sum).containsEntry("passed", 4).containsEntry("failed", 1);
        List<Map<String, Object>> steps = Json.list(Json.toJson(report.get("steps")));
        // The failure message includes the text actually read, 你好，小明, not only the expected value.
        assertThat(String.valueOf(steps.get(4).get("error"))).contains("UI 断言未通过").contains("你好，小明");

        String runId = (String) sum.get("uiRunId");
        // Shot names use the 1-based step number plus a phase: list index 2 is step 3, hence
        // 3-after.png; the failing fifth step gets 5-fail.png though it asked for no screenshot.
        assertThat(shotsOf(steps.get(2))).containsExactly("shots/" + runId + "/3-after.png");
        assertThat(shotsOf(steps.get(4))).containsExactly("shots/" + runId + "/5-fail.png"); // onFail 留证
        HttpResponse<byte[]> png = bytes("/api/ui/shots/" + runId + "/3-after.png");
        assertThat(png.statusCode()).isEqualTo(200);
        assertThat(png.headers().firstValue("Content-Type")).hasValue("image/png");
        // The body must begin with the PNG file signature.
        assertThat(png.body()).startsWith(0x89, 'P', 'N', 'G');
        // Only the stored file name is served; the same name with another extension is 404.
        assertThat(send("GET", "/api/ui/shots/" + runId + "/3-after.jpg", null).statusCode()).isEqualTo(404);
    }

    @Test
    @Order(4)
    void baselineUploadListDownloadAndCompare() throws Exception {
        String pid = project();
        // A first run captures the page, and its screenshot bytes become the baseline.
        Map<String, Object> first = runCase(pid, List.of(
                ui(Map.of("action", "goto", "target", siteBase + "/form.html", "screenshot", "always"))));
        String runId = (String) Json.map(Json.toJson(first.get("summaryMap"))).get("uiRunId");
        byte[] shot = bytes("/api/ui/shots/" + runId + "/1-after.png").body();

        assertThat(upload(pid, "首页", shot).statusCode()).isEqualTo(200);
        // Bytes that are not a PNG are refused with 400.
        assertThat(upload(pid, "坏图", "not a png".getBytes(StandardCharsets.UTF_8)).statusCode()).isEqualTo(400);
        assertThat(list("GET", "/api/ui/baselines?projectId=" + pid, null))
                .singleElement().satisfies(b -> assertThat(b).containsEntry("name", "首页"));
        // The baseline is fetched by URL-encoded name and comes back byte for byte as uploaded.
        assertThat(bytes("/api/ui/baselines/" + pid + "/" + enc("首页")).body()).isEqualTo(shot);

        Map<String, Object> same = runCase(pid, List.of(baselineStep("/form.html")));
        assertThat(Json.list(Json.toJson(same.get("steps"))).get(0)).containsEntry("success", true);
        // The same page compared with its own baseline gives a pixelRatio of 0.0 and passes.
        assertThat(diffOf(same)).containsEntry("pixelRatio", 0.0).containsEntry("pass", true);

        Map<String, Object> changed = runCase(pid, List.of(baselineStep("/changed.html")));
        Map<String, Object> step = Json.list(Json.toJson(changed.get("steps"))).get(0);
        assertThat(step).containsEntry("success", false);
        assertThat(String.valueOf(step.get("error"))).contains("视觉比对不一致");
        double ratio = ((Number) diffOf(changed).get("pixelRatio")).doubleValue();
        // pixelRatio is checked as a percentage: a full background change must exceed 50, and the
        // session's ui_actual also ends with "%".
        assertThat(ratio).isGreaterThan(50.0);
        assertThat(Json.map(Json.toJson(changed.get("session"))).get("ui_actual")).asString().endsWith("%");
    }

    @Test
    @Order(5)
    void recorderCapturesClickAndFill() throws Exception {
        String display = System.getenv("DISPLAY");
        // DISPLAY must have the form :N or :N.M, otherwise the test is skipped.
        assumeTrue(display != null && display.matches(":\\d+(\\.\\d+)?"), "录制需要 DISPLAY（如 :99）");
        // Takes the display number, e.g. ":99.0" gives "99" and the socket /tmp/.X11-unix/X99.
        String num = display.substring(1).replaceAll("\\..*", "");
        Path socket = Path.of("/tmp/.X11-unix/X" + num);
        // With no X server socket, Xvfb is started on that display and kept in the field so
        // teardown stops it.
        if (!Files.exists(socket)) {
            assumeTrue(Files.isExecutable(Path.of("/usr/bin/Xvfb")), "录制需要 X 服务或 Xvfb");
            xvfb = new ProcessBuilder("/usr/bin/Xvfb", display, "-screen", "0", "1400x900x24", "-nolisten", "tcp")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            waitUntil(10_000, () -> Files.exists(socket));
        }
        // Headed mode is switched on for recording and cleared in finally, even when an assertion
        // fails.
        json("PUT", "/api/settings/general", Map.of("ui.headed", "true"));
        try {
            String sid = (String) json("POST", "/api/ui/record/start", Map.of("url", siteBase + "/record.html")).get("sessionId");
            // Waits up to 15 seconds for the session to report three recorded steps before
            // stopping it.
            waitUntil(15_000, () -> ((Number) json("GET", "/api/ui/record/" + sid, null).get("stepCount")).intValue() >= 3);
            List<Map<String, Object>> steps = Json.list(Json.toJson(
                    json("POST", "/api/ui/record/" + sid + "/stop", null).get("steps")));
            // Each recorded step's ui object is normalized to a map before the matching.
            List<Map<String, Object>> uis = steps.stream().map(s -> Json.map(Json.toJson(s.get("ui")))).toList();
            assertThat(uis).anySatisfy(u -> assertThat(u).containsEntry("action", "fill")
                    .containsEntry("target", "textbox[name=用户名]").containsEntry("value", "录制值"));
            assertThat(uis).anySatisfy(u -> assertThat(u).containsEntry("action", "click")
                    .containsEntry("by", "role").containsEntry("target", "button[name=提交]"));
        } finally {
            json("PUT", "/api/settings/general", Map.of("ui.headed", ""));
        }
    }

    /** 流程里的 UI 步定位失效：经大模型替身自愈，补丁（新定位）用于重跑。 */
    @Test
    @Order(6)
    void flowUiStepHealsBrokenLocator() throws Exception {
        int port = freePort();
        Process llm = LlmStubTestBase.startStub(port);
        // Remembers the provider active before the test so it can be restored in finally.
        String active = list("GET", "/api/ai/providers", null).stream().filter(p -> Boolean.TRUE.equals(p.get("active")))
                .map(p -> String.valueOf(p.get("id"))).findFirst().orElse(null);
        // The create answers with the full provider list, so the new provider's id is found by its
        // name.
        String providerId = String.valueOf(list("POST", "/api/ai/providers", Map.of("name", "UI 自愈替身", "kind", "openai",
                "baseUrl", "http://127.0.0.1:" + port + "/v1", "apiKey", "sk-test", "model", "qwen2.5:7b")).stream()
                .filter(p -> "UI 自愈替身".equals(p.get("name"))).findFirst().orElseThrow().get("id"));
        try {
            list("POST", "/api/ai/providers/" + providerId + "/activate", null);
            String pid = project();
            String flowId = (String) json("POST", "/api/projects/" + pid + "/flows", Map.of("name", "UI 自愈", "steps", List.of(
                    ui(Map.of("action", "goto", "target", siteBase + "/form.html")),
                    ui(Map.of("action", "click", "by", "css", "target", "button[name=提交]", "timeoutMs", 1500))))).get("id");
            Map<String, Object> run = runFlow(flowId);
            Map<String, Object> healed = stepsOf(run).get(1);
            assertThat(run.get("status")).as("流程运行 %s", healed).isEqualTo("success");
            assertThat(Json.list(Json.toJson(healed.get("heals"))).get(0)).containsEntry("patched", true)
                    .containsEntry("patch", Map.of("by", "role", "target", "button[name=提交]"));
        } finally {
            // The earlier provider is reactivated only if one was active; the stub provider is
            // deleted and the stub process stopped either way.
            if (active != null) list("POST", "/api/ai/providers/" + active + "/activate", null);
            json("DELETE", "/api/ai/providers/" + providerId, null);
            llm.destroy();
        }
    }

    @Test
    @Order(9)
    void componentsRemove() {
        // Removal reports removed, after which every engine and the driver show as not installed.
        assertThat(json("DELETE", "/api/ui/components", null)).containsEntry("removed", true);
        Map<String, Object> st = json("GET", "/api/ui/components", null);
        assertThat(st.get("driverInstalled")).isEqualTo(false);
        assertThat(engines(st)).allSatisfy((k, v) -> assertThat(v.get("installed")).isEqualTo(false));
        HttpResponse<String> r = send("POST", "/api/ui/capture", Map.of("url", siteBase + "/form.html"));
        // Without components, capture answers 503.
        assertThat(r.statusCode()).isEqualTo(503);
    }

    // ---------- 辅助 ----------

    private Map<String, Map<String, Object>> engines(Map<String, Object> status) {
        // Serializing and parsing again gives nested values as plain maps; LinkedHashMap keeps the
        // engine order as received.
        Map<String, Object> raw = Json.map(Json.toJson(status.get("engines")));
        Map<String, Map<String, Object>> out = new java.util.LinkedHashMap<>();
        raw.forEach((k, v) -> out.put(k, Json.map(Json.toJson(v))));
        return out;
    }

    private void awaitInstallIdle() {
        // Polls for up to 180 seconds; a missing "installing" key never equals FALSE, so it keeps
        // waiting until the timeout.
        waitUntil(180_000, () -> Boolean.FALSE.equals(json("GET", "/api/ui/components", null).get("installing")));
    }

    private String project() {
        // A random UUID in the name gives each created project a distinct name.
        return (String) json("POST", "/api/projects", Map.of("name", "UI 作业 " + UUID.randomUUID())).get("id");
    }

    private static Map<String, Object> ui(Map<String, Object> ui) {
        return Map.of("ui", ui);
    }

    private Map<String, Object> baselineStep(String page) {
        // The "baseline" screenshot mode compares the page against the baseline named 首页, uploaded
        // earlier in the baseline test.
        return ui(Map.of("action", "goto", "target", siteBase + page, "screenshot", "baseline", "baseline", "首页"));
    }

    private Map<String, Object> runCase(String pid, List<Map<String, Object>> steps) {
        String cid = (String) json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "UI 用例", "steps", steps)).get("id");
        // The case runs synchronously, and the report carries summaryMap and steps.
        return json("POST", "/api/cases/" + cid + "/run", Map.of());
    }

    private static List<Object> shotsOf(Map<String, Object> item) {
        Object s = Json.map(Json.toJson(item.get("ui"))).get("shots");
        // A step without shots yields an empty list rather than null.
        return s instanceof List<?> l ? new ArrayList<>(l) : List.of();
    }

    private static Map<String, Object> diffOf(Map<String, Object> report) {
        Map<String, Object> item = Json.list(Json.toJson(report.get("steps"))).get(0);
        // Reads the visual diff of the report's first step.
        return Json.map(Json.toJson(Json.map(Json.toJson(item.get("ui"))).get("diff")));
    }

    private HttpResponse<byte[]> bytes(String path) throws Exception {
        // Plain GET with the body as bytes, so PNG data can be compared exactly.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private HttpResponse<String> upload(String pid, String name, byte[] file) throws Exception {
        // A random boundary makes it unlikely that the boundary string occurs inside the binary
        // file data.
        String boundary = "----pylon" + UUID.randomUUID();
        var body = new java.io.ByteArrayOutputStream();
        // Two parts, the text field "name" and then the file part typed image/png, with CRLF line
        // breaks as the multipart format requires.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"b.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        // The closing boundary ends with "--" to mark the last part.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base() + "/api/ui/baselines?projectId=" + pid))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String s) {
        // URLEncoder follows form encoding and turns spaces into "+", so they are replaced with
        // %20 for a path segment.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static boolean portOpen(int port) {
        // A successful connect means something is listening on the port.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 有界轮询：每 200ms 查一次，超时即失败。 */
    private static void waitUntil(long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // The condition is checked before the clock, so it is evaluated at least once even
            // with a zero timeout.
            if (System.currentTimeMillis() > end) throw new AssertionError("等待超时（" + timeoutMs + "ms）");
            // On interrupt the flag is restored and the wait returns at once without failing.
            try { Thread.sleep(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }
}
