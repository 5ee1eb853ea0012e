/*
 * Manages an optional UI-automation component on disk: a platform-specific driver zip fetched over
 * HTTP and unpacked under UiPaths, plus browser engines that the driver's own node and cli.js
 * install command downloads. status and the ready checks probe the filesystem on every call,
 * looking for a version marker file in the driver directory and versioned engine directories under
 * the browsers path, so nothing is cached in memory. install validates the engine, claims the
 * single install slot under installLock, registers a cancellable task with TaskRegistry and runs
 * doInstall on a virtual thread. doInstall downloads the driver across the mirror list only when
 * it is not ready, then runs the browser install. Cancellation flows through the shared
 * installCancel flag and installProcess, which the download loop, the subprocess loop and the
 * task's cancel callback all read.
 */
package com.galbevio.ui;

import com.galbevio.core.task.TaskRegistry;
import com.galbevio.store.SettingService;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * UI 自动化可选组件管理（下载 / 安装 / 卸载 / 状态）。
 *
 * <p>组件 = Playwright 的 driver 包（约 35MB：
 * playwright-1.56.0-&lt;平台&gt;.zip 解包，含 node 运行时 + cli.js）+ 同版本
 * 浏览器内核（由 driver 自己的 {@code install} 命令下载，靠 PLAYWRIGHT_DOWNLOAD_HOST
 * 指定镜像）。两件套落到 {@link UiPaths#root()}。
 *
 * <p>driver 版本须与 playwright-java 依赖版本一致（1.56.0）。
 *
 * <p>下载源取 SettingService 的 {@code ui.mirrors}（逗号分隔，按顺序尝试，默认
 * npmmirror → 官方 CDN）。
 */
@Service
public class UiComponentService {

    private static final Logger log = LoggerFactory.getLogger(UiComponentService.class);

    /** 组件版本 = playwright-java 依赖版本。 */
    public static final String DRIVER_VERSION = "1.56.0";

    /** 默认镜像链：npmmirror 优先，官方 CDN 兜底。 */
    public static final List<String> DEFAULT_MIRRORS = List.of(
            "https://registry.npmmirror.com/-/binary/playwright",
            "https://cdn.playwright.dev/dbazure/download/playwright");

    /** 各浏览器内核在 PLAYWRIGHT_BROWSERS_PATH 下版本化目录名前缀，用于探测已装版本。
     *  {@code chromium-full} 是有头录制用的完整 Chromium。*/
    public static final Map<String, String> ENGINE_DIR_PREFIX = new LinkedHashMap<>() {{
        // Keys are the only engine names install accepts and the order status reports them in. The
        // prefixes never overlap, since "chromium_headless_shell-" fails startsWith("chromium-")
        // at the underscore, so headless and full Chromium directories are told apart.
        put("chromium", "chromium_headless_shell-");
        put("chromium-full", "chromium-");
        put("firefox", "firefox-");
        put("webkit", "webkit-");
    }};

    /**
     * Connect timeout for the shared client; the per-request READ_STALL timeout is set separately
     * in downloadAndUnpackDriver.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    /** 驱动包下载请求超时。 */
    private static final Duration READ_STALL = Duration.ofSeconds(60);
    /** 浏览器安装子进程超时。 */
    private static final long INSTALL_TIMEOUT_MS = 600_000;
    /**
     * Marker file inside the driver directory; it is written only after a complete unzip, so a
     * driver whose unpack did not finish has no marker and counts as not ready.
     */
    private static final String MARKER = ".pylon-driver";

    private final SettingService settings;
    private final TaskRegistry tasks;
    /**
     * One client is reused for every mirror attempt; NORMAL redirects let a mirror answer with a
     * redirect to the actual file.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(CONNECT_TIMEOUT)
            .build();

    /** 单例安装：整个服务只允许一个安装任务（后台线程 + 任务面板可见）。 */
    private final Object installLock = new Object();
    /**
     * True from the moment install claims the slot until the worker's finally block; status and
     * uninstall read it without taking installLock, hence volatile.
     */
    private volatile boolean installRunning;
    /**
     * Reported by status only while installRunning is true.
     */
    private volatile String installingEngine;
    /**
     * Set by runBrowserInstall once the subprocess starts, so the cancel callback on another
     * thread can kill it; cleared in the worker's finally.
     */
    private volatile Process installProcess;
    /**
     * Reset to false for each new install, set by the task's cancel callback, and polled per
     * download chunk and per subprocess output line.
     */
    private final AtomicBoolean installCancel = new AtomicBoolean();

    public UiComponentService(SettingService settings, TaskRegistry tasks) {
        this.settings = settings;
        this.tasks = tasks;
    }

    /** 启动时清理被中断的下载留下的 .part 残包。 */
    @PostConstruct
    void sweepPartials() {
        // Runs once after construction. A .part file here is left by a download whose finally
        // block never ran, e.g. the process exited mid-transfer; single-file delete errors are
        // swallowed so one stuck file does not stop the sweep.
        try {
            Path dir = UiPaths.downloadsDir();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> s = Files.list(dir)) {
                    s.filter(p -> p.getFileName().toString().endsWith(".part"))
                            .forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) { } });
                }
            }
        } catch (IOException e) {
            log.debug("UI 组件下载残包清扫失败：{}", e.getMessage());
        }
    }

    // ==================== 状态 ====================

    public Map<String, Object> status() {
        Map<String, Object> out = new LinkedHashMap<>();
        String marker = driverMarker();
        // driverInstalled needs a non-empty marker plus both executables, whatever the version, so
        // a marker holding any other version string gives driverInstalled true and needsUpdate
        // true.
        boolean driverOk = marker != null && Files.isRegularFile(UiPaths.driverCli())
                && Files.isRegularFile(UiPaths.driverNode());
        out.put("driverInstalled", driverOk);
        out.put("driverVersion", marker == null ? "" : marker);
        out.put("expectedVersion", DRIVER_VERSION);
        out.put("needsUpdate", driverOk && !DRIVER_VERSION.equals(marker));
        // 默认内核（headless shell）的安装状态
        String rev = installedRevision("chromium");
        out.put("browserInstalled", rev != null);
        out.put("browserRevision", rev == null ? "" : rev);
        // 分内核状态
        Map<String, Object> engines = new LinkedHashMap<>();
        for (String engine : ENGINE_DIR_PREFIX.keySet()) {
            String r = installedRevision(engine);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("installed", r != null);
            e.put("revision", r == null ? "" : r);
            engines.put(engine, e);
        }
        out.put("engines", engines);
        out.put("platform", platformToken());
        // Walks the whole root on every status call, so its cost grows with the installed engines.
        out.put("bytes", dirBytes(UiPaths.root()));
        out.put("mirrors", activeMirrors());
        out.put("installing", installRunning);
        if (installRunning) out.put("installingEngine", installingEngine);
        return out;
    }

    /** driver 已装、版本匹配且 cli.js 与 node 都在。 */
    public boolean driverReady() {
        String marker = driverMarker();
        // Stricter than status: the marker must equal DRIVER_VERSION exactly, so a driver of
        // another version makes doInstall download and unpack again over the same directory.
        return DRIVER_VERSION.equals(marker) && Files.isRegularFile(UiPaths.driverCli())
                && Files.isRegularFile(UiPaths.driverNode());
    }

    public boolean browsersReady() {
        return engineReady("chromium");
    }

    /** 指定内核是否可启动。 */
    public boolean engineReady(String engine) {
        // Ready means at least one non-blank versioned directory exists; the directory's contents
        // are not checked.
        return installedRevision(engine) != null;
    }

    /** "组件未装 / 内核未装" 的统一引导语。 */
    public String notInstalledMessage() {
        return notInstalledMessage("chromium");
    }

    public String notInstalledMessage(String engine) {
        // The driver check comes first because no engine can be installed without it, so its
        // message wins over any engine-specific one.
        if (!driverReady()) {
            return "UI 自动化组件未安装：请到「设置 → UI 自动化」安装驱动组件（约 35MB）";
        }
        return switch (engine) {
            case "chromium-full" ->
                    "完整 Chromium 未安装（有头录制需要带 GUI 的完整版，headless shell 不含）："
                  + "请到「设置 → UI 自动化」安装完整 Chromium（约 150MB）";
            case "firefox" -> "Firefox 内核未安装：请到「设置 → UI 自动化」安装 Firefox（约 90MB）";
            case "webkit" -> "WebKit 内核未安装：请到「设置 → UI 自动化」安装 WebKit（约 75MB）";
            // Plain "chromium" and any unknown name fall to this default.
            default -> "浏览器内核未安装：请到「设置 → UI 自动化」安装 Chromium headless shell";
        };
    }

    // ==================== 安装 ====================

    public record InstallResult(boolean started, String message) {}

    /** 提交单例安装任务（镜像下驱动 zip + 装浏览器）；进度走任务面板。 */
    public InstallResult install() {
        return install("chromium");
    }

    /** 提交安装任务：driver 组件（仅未装时）+ 指定浏览器内核；进度走任务面板。 */
    public InstallResult install(String engine) {
        // Rejects names outside ENGINE_DIR_PREFIX before touching any state, so runBrowserInstall
        // only ever passes known engines to cli.js.
        if (engine == null || !ENGINE_DIR_PREFIX.containsKey(engine)) {
            throw new IllegalArgumentException("不支持的浏览器内核: " + engine
                    + "（可用 chromium/chromium-full/firefox/webkit）");
        }
        // Check and claim happen under one lock, so of two concurrent calls only one starts; the
        // other sees installRunning and gets started=false.
        synchronized (installLock) {
            if (installRunning) return new InstallResult(false, "安装已在进行中");
            // Returns early only when both parts are ready; if just one is missing, doInstall
            // skips the other.
            if (driverReady() && engineReady(engine))
                return new InstallResult(false, engineLabel(engine)
                        + " 已安装且版本匹配，无需重复安装");
            installRunning = true;
            installingEngine = engine;
            // Cleared before the task exists, so a cancel from a previous run cannot abort this
            // one.
            installCancel.set(false);
        }
        // The cancel callback sets the flag first so the loops stop, then kills the subprocess if
        // one is running; during the driver download installProcess is null and the flag alone
        // ends the read loop at the next chunk.
        TaskRegistry.Task task = tasks.startCancellable("UI 组件",
                "安装 " + engineLabel(engine), "准备下载 driver", () -> {
                    installCancel.set(true);
                    Process p = installProcess;
                    if (p != null) p.destroyForcibly();
                });
        // The caller returns at once with started=true; completion, failure and cancellation are
        // reported only through the task.
        Thread.ofVirtual().name("pylon-ui-install").start(() -> {
            try {
                doInstall(task, engine);
                tasks.done(task, engineLabel(engine) + " 就绪");
            } catch (Exception e) {
                // A cancel makes the download or the subprocess step throw, so the flag, not the
                // exception type, decides between cancelled and failed.
                String msg = installCancel.get() ? "安装已取消" : rootMessage(e);
                if (installCancel.get()) {
                    tasks.cancelled(task, msg);
                } else {
                    log.warn("UI 组件安装失败（{}）：{}", engine, msg);
                    tasks.fail(task, msg);
                }
            } finally {
                // Always releases the slot, even on failure, under the same lock install uses, so
                // the next install can start.
                synchronized (installLock) { installRunning = false; installingEngine = null; installProcess = null; }
            }
        });
        return new InstallResult(true, "安装已提交，进度见状态栏任务面板");
    }

    private void doInstall(TaskRegistry.Task task, String engine) throws Exception {
        // 1) 驱动组件
        if (!driverReady()) {
            // Example on 64-bit Linux: playwright-1.56.0-linux.zip, fetched from each mirror base
            // plus /builds/driver/.
            String file = "playwright-" + DRIVER_VERSION + "-" + platformToken() + ".zip";
            Exception last = null;
            List<String> mirrors = activeMirrors();
            // Mirrors are tried in order; the first success clears last and stops the loop, and
            // only when every mirror fails is the last error rethrown wrapped.
            for (int i = 0; i < mirrors.size(); i++) {
                String url = mirrors.get(i) + "/builds/driver/" + file;
                tasks.step(task, "下载驱动组件（源 " + (i + 1) + "/" + mirrors.size() + "）");
                try {
                    downloadAndUnpackDriver(url, task);
                    last = null;
                    break;
                } catch (Exception e) {
                    if (installCancel.get()) throw e; // 取消时不换源，立刻停
                    log.info("driver 源失败（{}）：{} → 换下一个镜像", mirrors.get(i), rootMessage(e));
                    last = e;
                }
            }
            if (last != null) throw new IOException("所有镜像下载 driver 失败：" + rootMessage(last), last);
            // 写入版本 marker
            try {
                // Written after the unzip from a successful mirror; if this write fails the
                // install fails and driverReady stays false.
                Files.writeString(UiPaths.driverDir().resolve(MARKER), DRIVER_VERSION);
            } catch (IOException e) {
                throw new IOException("driver marker 写入失败：" + e.getMessage(), e);
            }
        }
        // 2) 浏览器内核（driver 自身的 install 命令负责下载；仅 chromium
        //    走 --only-shell；chromium-full 装完整版供有头录制窗口用）
        if (!engineReady(engine)) {
            // The driver step is skipped when it is ready, so installing a second engine comes
            // straight here.
            tasks.step(task, "安装 " + engineLabel(engine) + "（约 " + engineSizeHint(engine) + "，源同上）");
            runBrowserInstall(task, engine);
        }
    }

    private void downloadAndUnpackDriver(String url, TaskRegistry.Task task) throws Exception {
        Path downloads = UiPaths.downloadsDir();
        Files.createDirectories(downloads);
        // Fixed name per version, so retries across mirrors reuse the same .part file, which
        // newOutputStream truncates.
        Path zip = downloads.resolve("driver-" + DRIVER_VERSION + ".zip.part");
        // READ_STALL bounds the wait for the response; it sits on the request because the client
        // has only a connect timeout.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(READ_STALL).GET().build();
        // -1 means unknown length; it stays so when no content-length header arrives, which
        // switches reportDownload to size-only steps.
        AtomicLong total = new AtomicLong(-1);
        AtomicLong done = new AtomicLong();
        try {
            HttpResponse<InputStream> resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
            // Any status other than 200 counts as a failure of this mirror.
            if (resp.statusCode() != 200) throw new IOException("HTTP " + resp.statusCode() + " @ " + url);
            resp.headers().firstValueAsLong("content-length").ifPresent(total::set);
            try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(zip)) {
                byte[] buf = new byte[65_536];
                int n;
                long lastReport = 0;
                while ((n = in.read(buf)) != -1) {
                    // Checked per 64 KiB chunk; throwing leaves through finally, which deletes the
                    // partial zip.
                    if (installCancel.get()) throw new InterruptedIOException("安装已取消");
                    out.write(buf, 0, n);
                    done.addAndGet(n);
                    long now = System.currentTimeMillis();
                    // Throttles progress to about twice a second; lastReport starts at 0, so the
                    // first chunk always reports.
                    if (now - lastReport > 500) {
                        lastReport = now;
                        reportDownload(task, done.get(), total.get());
                    }
                }
            }
            tasks.step(task, "解包驱动组件");
            // Unpacks into driverDir over whatever is there; the zip is removed in finally whether
            // the unzip succeeds or not.
            unzipTo(zip, UiPaths.driverDir());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send consumed, then reports an IO failure that the
            // mirror loop handles like any other error.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("下载被中断");
        } finally {
            Files.deleteIfExists(zip);
        }
    }

    private void reportDownload(TaskRegistry.Task task, long done, long total) {
        // Example: done = 36,700,160 bytes gives "35.0 MB"; Locale.ROOT keeps the decimal
        // separator a dot.
        String mb = String.format(Locale.ROOT, "%.1f MB", done / 1_048_576.0);
        // With a known length, progress gets done and total so the panel can show a ratio;
        // otherwise only the byte count is shown.
        if (total > 0) {
            tasks.progress(task, done, total, "下载驱动组件 " + mb + " / "
                    + String.format(Locale.ROOT, "%.1f MB", total / 1_048_576.0));
        } else {
            tasks.step(task, "下载驱动组件 " + mb);
        }
    }

    /** driver 自带 node 跑 cli.js install。
     *  headless shell 走 --only-shell；firefox/webkit 全量安装，chromium-full
     *  装 Playwright 的完整 Chromium（有头录制窗口需要 headless shell 没有的完整版）。 */
    private void runBrowserInstall(TaskRegistry.Task task, String engine) throws Exception {
        // The CLI is given "chromium" for both Chromium variants; they differ only by the
        // --only-shell flag added below for plain chromium.
        String cliEngine = "chromium-full".equals(engine) ? "chromium" : engine;
        ArrayList<String> cmd = new ArrayList<>(List.of(
                UiPaths.driverNode().toAbsolutePath().toString(),
                UiPaths.driverCli().toAbsolutePath().toString(), "install", cliEngine));
        if ("chromium".equals(engine)) cmd.add("--only-shell");
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merged stderr lets one reader drain all output, so the child cannot stall on a full
        // error pipe, and error text ends up in tail.
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        // Points the child at the same browsers directory installedRevision scans, so the check
        // after install sees what was just installed.
        env.put("PLAYWRIGHT_BROWSERS_PATH", UiPaths.browsersDir().toAbsolutePath().toString());
        // Only the first active mirror is handed to the CLI; unlike the driver download, there is
        // no fallback over the list here.
        env.put("PLAYWRIGHT_DOWNLOAD_HOST", activeMirrors().get(0));
        env.put("PLAYWRIGHT_SKIP_TELEMETRY", "1");
        Process p = pb.start();
        // Published only after start; a cancel arriving earlier finds no process to kill and
        // relies on the flag checks in and after the loop.
        installProcess = p;
        StringBuilder tail = new StringBuilder(); // 只留末尾输出供报错
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                tail.append(line).append('\n');
                // Keeps about the last 4000 characters: at 4100 the first 100 are dropped.
                if (tail.length() > 4000) tail.delete(0, tail.length() - 4000);
                if (installCancel.get()) { p.destroyForcibly(); break; }
            }
        }
        // Rechecked after the loop because a kill from the callback can end the output without a
        // line on which the flag was seen.
        if (installCancel.get()) { p.destroyForcibly(); throw new InterruptedIOException("安装已取消"); }
        // Reached once the output stream ends; a child that has not exited within the timeout is
        // killed and reported as a timeout.
        if (!p.waitFor(INSTALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            p.destroyForcibly();
            throw new IOException("浏览器安装超时（10 分钟），可在网络较好时重试");
        }
        // Exit code 0 alone is not trusted: the engine directory must also exist, otherwise the
        // failure carries the tail output.
        if (p.exitValue() != 0 || !engineReady(engine)) {
            throw new IOException(engineLabel(engine) + " 安装失败（退出码 " + p.exitValue()
                    + "）：" + tail.toString().trim());
        }
    }

    // ==================== 卸载 ====================

    public Map<String, Object> uninstall() {
        // Refuses while an install runs, because the worker is writing under the same root.
        if (installRunning) throw new IllegalStateException("安装进行中，请先取消");
        Path root = UiPaths.root();
        if (!Files.exists(root)) return Map.of("removed", false, "message", "组件未安装");
        try (Stream<Path> walk = Files.walk(root)) {
            // 逆序删除（先子后父），整棵组件目录
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                try { Files.deleteIfExists(p); } catch (IOException e) {
                    throw new IOException("删除 " + p + " 失败：" + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            // The first failing path stops the uninstall; files already deleted stay deleted.
            throw new IllegalStateException("卸载失败：" + e.getMessage(), e);
        }
        return Map.of("removed", true, "path", root.toString());
    }

    // ==================== 镜像 ====================

    public List<String> activeMirrors() {
        // Parses the comma-separated setting: "a/, a ,b" yields [a, b], because trailing slashes
        // are stripped before the duplicate check.
        String custom = settings.get("ui.mirrors");
        List<String> out = new ArrayList<>();
        for (String s : custom.split(",")) {
            String t = s.trim();
            while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        // An empty or all-blank setting falls back to DEFAULT_MIRRORS, so the list always has at
        // least one entry, which the get(0) in runBrowserInstall relies on.
        return out.isEmpty() ? DEFAULT_MIRRORS : out;
    }

    // ==================== 工具 ====================

    /** Playwright 平台代号（须与官方 zip 命名一致：win32_x64 / mac-arm64 / linux-arm64）。 */
    public static String platformToken() {
        // Tokens must match the zip names built in doInstall. Example: os.name "Mac OS X" with
        // arch "aarch64" gives "mac-arm64"; Windows has only an x64 token, so any other Windows
        // arch reaches the exception.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm64");
        if (os.contains("windows")) {
            if (arch.contains("amd64") || arch.contains("x86_64")) return "win32_x64";
        } else {
            if (os.contains("mac")) return arm ? "mac-arm64" : "mac";
            if (os.contains("linux")) return arm ? "linux-arm64" : "linux";
        }
        throw new IllegalStateException("当前平台不支持 UI 自动化组件分发: os=" + os + " arch=" + arch);
    }

    private String driverMarker() {
        try {
            Path m = UiPaths.driverDir().resolve(MARKER);
            if (!Files.isRegularFile(m)) return null;
            // The trimmed content is the version; a blank or unreadable marker counts as absent.
            String v = Files.readString(m).trim();
            return v.isEmpty() ? null : v;
        } catch (IOException e) {
            return null;
        }
    }

    /** 该内核已装版本目录最高版本号（目录名 {@code <前缀><rev>}）；没装返回 null。 */
    private String installedRevision(String engine) {
        // Unknown engines fall back to the headless-shell prefix.
        String prefix = ENGINE_DIR_PREFIX.getOrDefault(engine, "chromium_headless_shell-");
        Path b = UiPaths.browsersDir();
        if (!Files.isDirectory(b)) return null;
        try (Stream<Path> s = Files.list(b)) {
            // Revisions are the name suffixes after the prefix, compared as strings in reverse
            // order, and the first one wins; a listing error reports not installed.
            return s.filter(p -> Files.isDirectory(p)
                            && p.getFileName().toString().startsWith(prefix))
                    .map(p -> p.getFileName().toString().substring(prefix.length()))
                    .filter(v -> !v.isBlank())
                    .sorted(Comparator.reverseOrder())
                    .findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** 内核中文名（提示 / 报错用）。 */
    public static String engineLabel(String engine) {
        return switch (engine) {
            case "chromium-full" -> "完整 Chromium";
            case "firefox" -> "Firefox 内核";
            case "webkit" -> "WebKit 内核";
            default -> "Chromium headless shell";
        };
    }

    /** 各内核安装体量提示（仅展示用）。 */
    private static String engineSizeHint(String engine) {
        // Only a display hint; the default covers plain chromium.
        return switch (engine) {
            case "chromium-full" -> "150MB";
            case "firefox" -> "90MB";
            case "webkit" -> "75MB";
            default -> "120MB";
        };
    }

    /** zip 解压到目录（防 zip-slip：候选路径必须仍在目标目录内）。 */
    static void unzipTo(Path zip, Path target) throws IOException {
        Files.createDirectories(target);
        // The normalized absolute target is the base for the containment check below.
        Path canonTarget = target.toAbsolutePath().normalize();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // An entry such as "../x" normalizes outside canonTarget and aborts the whole
                // unzip before anything is written for it.
                Path out = canonTarget.resolve(e.getName()).normalize();
                if (!out.startsWith(canonTarget)) {
                    throw new IOException("zip 条目逃逸目标目录: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                // Parent directories are created even when the zip carries no directory entries.
                Files.createDirectories(out.getParent());
                // Reads only the current entry, since ZipInputStream stops at its end;
                // REPLACE_EXISTING lets a re-install overwrite an older driver.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                // driver 的 node、.sh 与 cli.js 需可执行位（仅 POSIX）
                String name = e.getName();
                // Matches by entry name: node at the zip root or in any subdirectory, any .sh
                // script, and any cli.js.
                boolean exec = name.equals("node") || name.endsWith("/node")
                        || name.endsWith(".sh") || name.endsWith("/cli.js");
                if (exec && isPosix()) {
                    try {
                        // Grants the same bits as mode 755.
                        Files.setPosixFilePermissions(out, Set.of(
                                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
                                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
                                PosixFilePermission.OTHERS_EXECUTE));
                    } catch (UnsupportedOperationException | IOException ignored) {
                        // 权限位失败不致命：后续 ProcessBuilder 直接执行时再体现
                    }
                }
            }
        }
    }

    private static boolean isPosix() {
        try {
            // Any failure while asking the filesystem counts as non-POSIX, which skips the
            // permission bits.
            return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
        } catch (Exception e) {
            return false;
        }
    }

    private static long dirBytes(Path root) {
        // Sums regular file sizes; files that cannot be read are skipped, so the total may come
        // out low but status never fails on it.
        if (!Files.exists(root)) return 0;
        AtomicLong sum = new AtomicLong();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                try { sum.addAndGet(Files.size(p)); } catch (IOException ignored) { }
            });
        } catch (IOException ignored) { }
        return sum.get();
    }

    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        String m = t.getMessage();
        return m == null || m.isBlank() ? t.getClass().getSimpleName() : m;
    }

}
