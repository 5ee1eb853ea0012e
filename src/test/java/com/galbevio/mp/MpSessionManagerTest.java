/*
 * Runs MpSessionManager against the devtools.py script under stubs/devtools. In launch mode the
 * configured cli starts it; in connect mode the test starts it and hands over its ws endpoint.
 * Steps go through sessions.submit, which runs MpStepExecutor calls with an overall timeout. A
 * session has one holder at a time: acquire with a run id, release it, and closeInstance to drop
 * the connection. cleanUp closes the instance and kills every process the test started, so each
 * test begins disconnected.
 */
package com.galbevio.mp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galbevio.PylonTestBase;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 平台闸门之下的模拟器会话：对着 stubs/devtools 替身，launch 模式经其 cli 拉起、connect 模式直连；
 * 经 MpStepExecutor 跑几步（跳转、点击、输入、页面 data 断言、截图），再 release/status/closeInstance。
 */
class MpSessionManagerTest extends PylonTestBase {

    /**
     * Resolved against the working directory when the class loads, so the tests must run from the
     * directory that contains stubs.
     */
    private static final Path STUB = Path.of("stubs/devtools").toAbsolutePath();

    @Autowired
    MpSessionManager sessions;

    /**
     * Holds only the processes started by startStub. A process started through a launch-mode cli
     * is not tracked here.
     */
    private final List<Process> started = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        // Runs after every test, even one that already closed its instance, so no holder or
        // connection carries over to the next test.
        sessions.closeInstance();
        started.forEach(Process::destroy);
    }

    @Test
    void launchModeStartsCliRunsStepsAndClosesInstance(@TempDir Path tmp) throws Exception {
        // The same free port is passed to the config and expected back in the session's endpoint.
        int port = freePort();
        MpTargetService.TargetConfig cfg = new MpTargetService.TargetConfig("t1", "替身 launch", "launch",
                STUB.resolve("cli").toString(), STUB.resolve("demo").toString(), "", port, "", "", true, 20_000);

        MpSessionManager.Session s = sessions.acquire(cfg, "run-a");
        // The script reports 3.4.0 unless given --sdk-version, which the rejection test uses.
        assertThat(s.sdkVersion()).isEqualTo("3.4.0");
        assertThat(s.endpoint()).isEqualTo("ws://127.0.0.1:" + port);

        // Each step must succeed because step() asserts it. The input is checked through page
        // data, the tap through element text, and the navigation through the page path.
        step(s, mp("relaunch", "pages/index/index", "", null));
        step(s, mp("input", "#kw", "蓝牙耳机", assertion("data", "searchText", "蓝牙耳机")));
        step(s, mp("tap", ".btn.primary", "", assertion("text", "#add", "加购（1）")));
        Map<String, Object> shared = step(s, mp("navigate_to", "pages/detail/detail?id=7", "",
                assertion("page_path", "", "pages/detail/detail")));
        // navigate_to stores the page query in the shared map under mp_query as a JSON string, so
        // id=7 becomes {"id":"7"}.
        assertThat(shared).containsEntry("mp_query", "{\"id\":\"7\"}");
        // A failing assertion on page data comes back as an assert failure, not an exception.
        MpStepExecutor.Outcome miss = sessions.submit(() -> MpStepExecutor.execute(s,
                mp(null, "", "", assertion("data", "qty", "9")), Map.of(), new LinkedHashMap<>(), 3_000), 10_000);
        // With no action this is an assertion-only step. qty is 1 after the single tap, so
        // expecting 9 fails with errorKind assert and records the actual value.
        assertThat(miss.success()).isFalse();
        assertThat(miss.errorKind()).isEqualTo("assert");
        assertThat(miss.assertItem()).containsEntry("actual", "1");

        Path shot = tmp.resolve("shot.png");
        // The screenshot call goes over the session's wire inside submit. The base64 data is
        // written as a file whose first bytes must be the PNG signature.
        sessions.submit(() -> {
            Map<String, Object> r = s.wire().sendMap("App.captureScreenshot", MpWire.paramsNone(), 5_000);
            MpWire.writeBase64Png((String) r.get("data"), shot);
            return true;
        }, 10_000);
        assertThat(Files.readAllBytes(shot)).startsWith(0x89, 'P', 'N', 'G');

        // One simulator: another run is refused while run-a holds it; after release the same
        // connection serves the next run (no second launch).
        assertThatThrownBy(() -> sessions.acquire(cfg, "run-b")).hasMessageContaining("上限");
        assertThat(status()).containsEntry("connected", true).containsEntry("mode", "launch")
                .containsEntry("holder", "run-a").containsEntry("sdkVersion", "3.4.0");
        sessions.release("run-a");
        MpSessionManager.Session again = sessions.acquire(cfg, "run-b");
        assertThat(again.wire()).isSameAs(s.wire());
        // The reused connection still shows the detail page reached earlier, which confirms the
        // simulator was not relaunched.
        assertThat(MpStepExecutor.currentPage(again, 3_000)).containsEntry("path", "pages/detail/detail");

        // In launch mode closeInstance shuts the tool down, so its port must stop accepting
        // connections within the 3 s that waitClosed allows.
        assertThat(sessions.closeInstance()).contains("已关闭模拟器实例");
        assertThat(sessions.connected()).isFalse();
        assertThat(waitClosed(port)).as("Tool.close 后替身退出").isTrue();
        // After closing, holder reads as an empty string rather than being absent.
        assertThat(status()).containsEntry("connected", false).containsEntry("holder", "");
    }

    @Test
    void connectModeOnlyConnects() throws Exception {
        // In connect mode the test starts the script itself, so the process is tracked in started.
        MpTargetService.TargetConfig cfg = stubTarget("t2", "替身 connect");

        MpSessionManager.Session s = sessions.acquire(cfg, "run-c");
        step(s, mp("switch_tab", "pages/mine/mine", "", assertion("text", "#nick", "你好，游客")));
        step(s, mp("tap", "#home", "", assertion("page_path", "", "pages/index/index")));
        step(s, mp("tap", "#agree", "", assertion("data", "agreed", "true")));
        // wait_for has no assertion and succeeds once the element exists.
        step(s, mp("wait_for", "#agreed-tip", "", null));
        assertThat(status()).containsEntry("mode", "connect").containsEntry("holder", "run-c");
        sessions.release("run-c");
        assertThat(status()).containsEntry("holder", "");

        // In connect mode closeInstance only disconnects, and its message differs from the
        // launch-mode one.
        assertThat(sessions.closeInstance()).contains("已断开");
        assertThat(sessions.connected()).isFalse();
        // A manually opened instance keeps running after the connection is dropped.
        assertThat(started.get(0).isAlive()).isTrue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void snapshotDigestListsInteractiveElements() throws Exception {
        MpTargetService.TargetConfig cfg = stubTarget("t5", "替身快照");
        MpSessionManager.Session s = sessions.acquire(cfg, "run-f");
        // pageDigest runs through submit like the steps do, with its own 5 s limit inside a 20 s
        // overall limit.
        Map<String, Object> digest = sessions.submit(() -> MpStepExecutor.pageDigest(s, 5_000), 20_000);
        assertThat(digest).containsEntry("path", "pages/index/index");
        // 只扫白名单标签（view 不在其中）；id 优先，其次首个 class。
        assertThat((List<Map<String, Object>>) digest.get("elements")).extracting(e -> e.get("tag") + " " + e.get("selector"))
                .containsExactly("button #add", "input #kw", "switch #agree", "navigator .item", "navigator .item");
    }

    @Test
    void launchTimesOutWhenNothingListens(@TempDir Path tmp) throws Exception {
        // This cli prints one line and exits 0 without opening any port. acquire must wait out the
        // 1_500 ms timeout and include that printed line in its error.
        Path cli = tmp.resolve("cli");
        Files.writeString(cli, "#!/bin/sh\necho 已启动\nexit 0\n");
        cli.toFile().setExecutable(true);
        MpTargetService.TargetConfig cfg = new MpTargetService.TargetConfig("t3", "无人监听", "launch",
                cli.toString(), STUB.resolve("demo").toString(), "", freePort(), "", "", false, 1_500);
        long t0 = System.currentTimeMillis();
        assertThatThrownBy(() -> sessions.acquire(cfg, "run-d"))
                .hasMessageContaining("启动微信开发者工具超时").hasMessageContaining("已启动");
        // The 8 s bound shows that the configured timeout, not a longer one, ends the wait.
        assertThat(System.currentTimeMillis() - t0).isLessThan(8_000);
        assertThat(sessions.connected()).isFalse();
        // A failed acquire takes no hold.
        assertThat(status()).containsEntry("holder", "");
    }

    @Test
    void rejectsSdkBelowMinimum() throws Exception {
        // The extra arguments make the script report 2.6.0, and acquire refuses it with a message
        // naming that version.
        MpTargetService.TargetConfig cfg = stubTarget("t4", "旧版本", "--sdk-version", "2.6.0");
        assertThatThrownBy(() -> sessions.acquire(cfg, "run-e"))
                .hasMessageContaining("2.6.0").hasMessageContaining("低于");
        assertThat(sessions.connected()).isFalse();
    }

    @Test
    void endpointsAnswerWithPlatformMessageOnLinux() {
        // Runs only where the platform is unsupported. Target CRUD still works and probe still
        // reports started, but gate and snapshot return the unsupported message.
        org.junit.jupiter.api.Assumptions.assumeFalse(MpTargetService.platformSupported());
        String msg = MpTargetService.unsupportedMessage();
        String pid = (String) json("POST", "/api/projects", Map.of("name", "小程序项目")).get("id");
        String base = "/api/projects/" + pid + "/mp/targets";
        Map<String, Object> t = json("POST", base, Map.of("name", "本机", "mode", "connect",
                "wsEndpoint", "ws://127.0.0.1:9420", "active", true));
        String id = (String) t.get("id");
        assertThat(list("GET", base, null)).anyMatch(r -> id.equals(r.get("id")));
        assertThat(json("POST", base + "/" + id + "/gate", null)).containsEntry("ok", false).containsEntry("problem", msg);
        assertThat(json("POST", base + "/" + id + "/probe", null)).containsEntry("started", true);
        assertThat(json("GET", "/api/projects/" + pid + "/mp/snapshot", null)).containsEntry("error", msg);
        assertThat(json("DELETE", base + "/" + id, null)).containsEntry("deleted", true);
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> status() {
        return (Map<String, Object>) sessions.status();
    }

    /**
     * Uses a fresh shared map for each call, with a 5 s step timeout inside a 20 s submit timeout.
     * On failure the message shows the step and its error. The shared map is returned so callers
     * can inspect values the step stored.
     */
    private Map<String, Object> step(MpSessionManager.Session s, Map<String, Object> step) {
        Map<String, Object> shared = new LinkedHashMap<>();
        MpStepExecutor.Outcome o = sessions.submit(() -> MpStepExecutor.execute(s, step, Map.of(), shared, 5_000),
                20_000);
        assertThat(o.success()).as("%s → %s", step, o.error()).isTrue();
        return shared;
    }

    /**
     * Builds {"mp": {...}}, leaving out a null action and empty target or value. target must not
     * be null, because isEmpty is called on it.
     */
    private static Map<String, Object> mp(String action, String target, String value, Map<String, Object> check) {
        Map<String, Object> mp = new LinkedHashMap<>();
        if (action != null) mp.put("action", action);
        if (!target.isEmpty()) mp.put("target", target);
        if (!value.isEmpty()) mp.put("value", value);
        if (check != null) mp.put("assert", check);
        return Map.of("mp", mp);
    }

    /**
     * The op is always eq. The target is left out when empty, as for page_path reads.
     */
    private static Map<String, Object> assertion(String read, String target, String expect) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("read", read);
        if (!target.isEmpty()) a.put("target", target);
        a.put("op", "eq");
        a.put("expect", expect);
        return a;
    }

    /** 起一个 connect 模式的替身并返回指向它的目标配置。 */
    private MpTargetService.TargetConfig stubTarget(String id, String name, String... extra) throws IOException {
        // Starts the script on a free port first, so the returned config points at an endpoint
        // that is already listening.
        int port = freePort();
        startStub(port, extra);
        return new MpTargetService.TargetConfig(id, name, "connect",
                "", "", "ws://127.0.0.1:" + port, 9420, "", "", false, 30_000);
    }

    /**
     * Runs python3 devtools.py with the port and any extra arguments, discarding its output. It
     * then polls every 100 ms for up to 10 s until the port accepts a connection, and throws
     * otherwise.
     */
    private void startStub(int port, String... extra) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("python3", STUB.resolve("devtools.py").toString(),
                String.valueOf(port)));
        cmd.addAll(List.of(extra));
        started.add(new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        long deadline = System.currentTimeMillis() + 10_000;
        while (!listening(port)) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("替身未启动: " + port);
            MpSessionManager.sleep(100);
        }
    }

    /**
     * Returns true as soon as a connection attempt fails, and false if the port still answers
     * after 3 s.
     */
    private static boolean waitClosed(int port) {
        long deadline = System.currentTimeMillis() + 3_000;
        while (System.currentTimeMillis() < deadline) {
            if (!listening(port)) return true;
            MpSessionManager.sleep(100);
        }
        return false;
    }

    /**
     * Opens and at once closes a TCP connection. Any IOException, such as a refused connection,
     * counts as not listening.
     */
    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
