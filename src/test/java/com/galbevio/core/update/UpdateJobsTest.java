/*
 * Tests the auto-update service end to end against a local Python mirror stub and a second, unused
 * port that stands in for a stopped mirror. It also tests one or two service methods directly. The
 * class-wide static fields hold the mirror directory, the stub process, both URLs and the jar
 * payload. They are set once in startMirror and torn down in stopMirror. Before each test the
 * updates folder is emptied, and after each test the mirrors setting is reset, so every test sees
 * the same starting state.
 */
package com.galbevio.core.update;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.PylonHome;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

/**
 * 自动更新：两个镜像（一个停着）时检查更新落到活的那个；下载校验 SHA-256；应用时替换运行 jar；版本比较。
 * 版本比较只认纯数字版本号，而构建版本带 -SNAPSHOT，故本类单开一个 pylon.version=0.1.0 的上下文（用完即关）。
 */
@TestPropertySource(properties = {"pylon.version=0.1.0", "pylon.mock.port=0"})
@DirtiesContext
class UpdateJobsTest extends PylonTestBase {

    private static final String JAR = "pylon-backend-0.2.0.jar";

    static Path mirrorDir;
    static Process mirror;
    static String live;
    static String dead;
    static byte[] jarBytes;

    @Autowired
    UpdateService service;

    @BeforeAll
    static void startMirror() throws Exception {
        mirrorDir = Files.createTempDirectory("pylon-update-mirror");
        // The nanoTime suffix makes the payload, and therefore its SHA-256, differ on every run. A
        // jar left over from an earlier run cannot pass the checks by accident.
        jarBytes = ("v0.2.0 程序包 " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        Files.write(mirrorDir.resolve(JAR), jarBytes);
        int port = freePort();
        live = "http://127.0.0.1:" + port;
        // This port comes from a separate freePort call and the stub is never bound to it, so
        // requests to it fail to connect.
        dead = "http://127.0.0.1:" + freePort();
        // The stub gets the port and the folder to serve. Its output is discarded so a full pipe
        // can never stall the child process.
        mirror = new ProcessBuilder("python3", "stubs/update-mirror/update_mirror.py", String.valueOf(port),
                mirrorDir.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The stub gets up to 5 seconds to start. Every 50 ms the loop tries to connect, and the
        // first accepted connection ends the wait.
        long deadline = System.currentTimeMillis() + 5_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) throw new IllegalStateException("更新镜像替身未启动");
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void stopMirror() throws IOException {
        // Child processes of the stub are ended before the stub itself, so none keeps the port or
        // the folder open after the class finishes.
        mirror.descendants().forEach(ProcessHandle::destroy);
        mirror.destroy();
        deleteTree(mirrorDir);
        deleteTree(updatesDir());
    }

    @BeforeEach
    void clearUpdates() throws IOException {
        deleteTree(updatesDir());
    }

    @AfterEach
    void restoreMirrors() {
        // Writes the mirrors setting back so one test's mirror list does not carry over into the
        // next test.
        json("PUT", "/api/settings/general", Map.of("general.update.mirrors", ""));
    }

    @Test
    void checkSkipsStoppedMirrorAndFindsNewerJar() throws Exception {
        // The stopped mirror is listed first and the live one has a trailing slash. The assertion
        // expects the live URL without that slash, which shows the check fell through to the
        // second entry.
        mirrors(dead + "," + live + "/");
        Map<String, Object> r = json("POST", "/api/update/check", null);
        assertThat(r).containsEntry("current", "0.1.0").containsEntry("mirror", live)
                .containsEntry("updateAvailable", true);
        Map<?, ?> latest = (Map<?, ?>) r.get("latest");
        Map<?, ?> jar = (Map<?, ?>) ((Map<?, ?>) latest.get("files")).get("jar");
        assertThat(latest.get("version")).isEqualTo("0.2.0");
        assertThat(jar.get("name")).isEqualTo(JAR);
        assertThat(jar.get("sha256")).isEqualTo(sha256(jarBytes));
        assertThat(((Number) jar.get("size")).longValue()).isEqualTo(jarBytes.length);

        // With only the stopped mirror configured, the check is expected to fail with HTTP 502.
        mirrors(dead);
        assertThat(send("POST", "/api/update/check", null).statusCode()).isEqualTo(502);
    }

    @Test
    void downloadRefusesWrongSha256AndKeepsTheVerifiedJar() throws Exception {
        // 清单里的 sha256 与程序包不符的镜像：下载被拒，不留就绪包
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The manifest gives 64 zeros as the digest, which does not match jarBytes, while the name
        // and size are correct. Only the hash check can therefore reject the download.
        byte[] manifest = Json.toJson(Map.of("version", "0.2.0", "files", Map.of("jar",
                Map.of("name", JAR, "sha256", "0".repeat(64), "size", jarBytes.length)))).getBytes(StandardCharsets.UTF_8);
        bad.createContext("/", ex -> {
            // The handler serves the manifest for /latest.json and returns the jar bytes for any
            // other path.
            byte[] body = ex.getRequestURI().getPath().equals("/latest.json") ? manifest : jarBytes;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        try {
            mirrors("http://127.0.0.1:" + bad.getAddress().getPort());
            json("POST", "/api/update/download", null);
            Map<?, ?> failed = awaitDownload();
            assertThat(failed.get("phase")).isEqualTo("failed");
            assertThat((String) failed.get("message")).contains("SHA-256");
            // A rejected download must leave no pending update behind.
            assertThat(json("GET", "/api/update/status", null).get("pending")).isNull();
        } finally {
            bad.stop(0);
        }

        // Same mirror order as the check test: the download has to skip the stopped mirror, fetch
        // from the live one, and store the exact bytes.
        mirrors(dead + "," + live);
        json("POST", "/api/update/download", null);
        assertThat(awaitDownload().get("phase")).isEqualTo("ready");
        assertThat(Files.readAllBytes(updatesDir().resolve(JAR))).isEqualTo(jarBytes);
        Map<?, ?> pending = (Map<?, ?>) json("GET", "/api/update/status", null).get("pending");
        assertThat(pending.get("version")).isEqualTo("0.2.0");
        assertThat(pending.get("file")).isEqualTo(JAR);
    }

    @Test
    void applyMovesRunningJarAsideAndPutsNewOneInPlace(@TempDir Path dir) throws IOException {
        Path running = Files.writeString(dir.resolve("pylon.jar"), "旧版");
        Path pending = Files.writeString(dir.resolve(JAR), "新版");
        // The running jar is expected to keep its path with the new content. The old content goes
        // to a .bak file next to it, and the pending file is gone afterwards.
        service.replaceJar(running, pending);
        assertThat(Files.readString(running)).isEqualTo("新版");
        assertThat(Files.readString(dir.resolve("pylon.jar.bak"))).isEqualTo("旧版");
        assertThat(pending).doesNotExist();
    }

    @Test
    void versionsCompareBySegmentNumbers() {
        // Segments compare as numbers, so 10 ranks above 9.
        assertThat(UpdateService.compareVersions("0.10.0", "0.9.9")).isPositive();
        // A missing trailing segment counts as equal to 0.
        assertThat(UpdateService.compareVersions("1.2", "1.2.0")).isZero();
        assertThat(UpdateService.compareVersions("1.2.0", "1.2.1")).isNegative();
        // A suffix after a hyphen is expected to be ignored.
        assertThat(UpdateService.compareVersions("2.0.0-rc1", "2.0.0")).isZero();
    }

    private void mirrors(String value) {
        json("PUT", "/api/settings/general", Map.of("general.update.mirrors", value));
    }

    /** 轮询下载状态直到不再是 downloading（有界等待）。 */
    private Map<?, ?> awaitDownload() throws InterruptedException {
        // Waits at most 10 seconds. It sleeps before each poll so the download just requested has
        // time to start. If the deadline passes, the last state is returned as it is, and the
        // caller's phase assertion then fails.
        long deadline = System.currentTimeMillis() + 10_000;
        Map<?, ?> d;
        do {
            Thread.sleep(50);
            d = (Map<?, ?>) json("GET", "/api/update/status", null).get("download");
        } while ("downloading".equals(d.get("phase")) && System.currentTimeMillis() < deadline);
        return d;
    }

    private static Path updatesDir() {
        return PylonHome.defaultHome().resolve("updates");
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse order puts children before their parent folders, so each folder is empty by
            // the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
