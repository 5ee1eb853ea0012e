/*
 * Manages Playwright browsers for UI test runs and recording sessions, sending every Playwright
 * call to one non-daemon worker thread through submit, which blocks the caller until the work
 * finishes. Playwright starts lazily on first use. Each engine's browser is launched once and
 * cached. Each run gets its own context and page keyed by "runId|engine", and each recording
 * session gets a headed chromium context keyed by its session id. Every acquire and submit
 * refreshes lastUse. A daemon reaper checks every 60 seconds and, after five idle minutes with no
 * run contexts open, runs stop on the worker to close everything.
 */
package com.galbevio.ui;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * UI 自动化浏览器生命周期管理（按引擎懒加载启动，空闲自动回收）：
 * 首次用到时启动 Playwright 并按各引擎懒启动内核；空闲 ≥ IDLE_MS 且无运行中的
 * UI 测试流程则关闭以释放常驻内存。负责运行时的"并发上限 + 按引擎懒启动 + 有头/无头"，
 * 并给测试动作 Tool 提供按 run 隔离的浏览器会话（{@link #acquire}），给录制提供有头会话（{@link #acquireRecorder}）。
 * 每次使用刷新空闲计时。
 *
 * 线程模型：所有 Playwright 调用收口到单条专用线程 {@code pylon-ui-worker}——Playwright 只在此线程创建、
 * 只被此线程使用；其他线程经 {@link #submit}（同步等待其完成）提交操作。
 */
@Service
public class UiBrowserManager {
    private static final Logger log = LoggerFactory.getLogger(UiBrowserManager.class);

    /**
     * Five minutes (5 × 60,000 = 300,000 ms), compared by reapIfIdle against the time since
     * lastUse.
     */
    private static final long IDLE_MS = 5 * 60_000L;
    /** 空闲回收扫描线程（守护），每 60s 调一次 {@link #reapIfIdle}。 */
    private static final java.util.concurrent.ScheduledExecutorService REAPER =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                // REAPER is static, so every instance schedules onto this one thread; being a
                // daemon, it does not keep the JVM alive.
                Thread t = new Thread(r, "pylon-ui-reaper");
                t.setDaemon(true);
                return t;
            });

    private final UiComponentService components;
    private final com.galbevio.store.SettingService settings;
    private final int maxConcurrent;

    /** 专用 UI 执行线程（非守护）：所有 Playwright 调用收口于此，创建与使用在同一线程。 */
    private final ExecutorService uiThread = Executors.newSingleThreadExecutor(r -> {
        // Being non-daemon, this thread keeps the JVM alive until shutdown calls shutdownNow.
        Thread t = new Thread(r, "pylon-ui-worker");
        t.setDaemon(false);
        return t;
    });

    /**
     * Volatile so the reaper's unlocked null check sees what the worker assigns; null means
     * Playwright is not started or was stopped.
     */
    private volatile Playwright playwright;
    /** 按引擎懒启动、缓存的内核：key=engine（chromium/firefox/webkit），跨 run 复用。 */
    private final Map<String, Browser> browsers = new ConcurrentHashMap<>();
    /**
     * Epoch millis of the last activity, starting at construction time.
     */
    private final java.util.concurrent.atomic.AtomicLong lastUse = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());

    /** 每个 UI 批次独立的隔离上下文/页面，key = runId|engine。 */
    private final Map<String, BrowserContext> runContexts = new ConcurrentHashMap<>();
    /**
     * Shares keys with runContexts; acquire reuses a session only when both maps hold the key.
     */
    private final Map<String, Page> runPages = new ConcurrentHashMap<>();
    /** 录制用隔离上下文（始终 chromium 有头），key = 录制 sessionId。 */
    private final Map<String, BrowserContext> recContexts = new ConcurrentHashMap<>();
    private final Map<String, Page> recPages = new ConcurrentHashMap<>();
    /**
     * Kept apart from the browsers map because it is always headed, whatever ui.headed says.
     */
    private volatile Browser recorderBrowser;

    /**
     * Guards the double-checked start in ensureStarted.
     */
    private final Object startLock = new Object();

    public UiBrowserManager(UiComponentService components, com.galbevio.store.SettingService settings,
                            @Value("${pylon.ui.max-concurrent:2}") int maxConcurrent) {
        this.components = components;
        this.settings = settings;
        // Clamped to at least 1, so a configured 0 or -3 becomes 1 and a first run can always
        // start.
        this.maxConcurrent = Math.max(1, maxConcurrent);
        // 每 60s 检查一次是否需要空闲回收
        REAPER.scheduleWithFixedDelay(this::reapIfIdle, 60, 60, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** 隔离上下文 + 页面。 */
    public record UiSession(BrowserContext context, Page page) { }

    /** 测试动作 Tool 用：取（或创建）本 run 在指定引擎上的复用页面。
     *  有头时 chromium 需 chromium-full。按 runId|engine 隔离；浏览器/页面仅在 uiThread 内创建。 */
    public UiSession acquire(String runId, String engine) {
        return submit(() -> {
            // For example, run "r7" on "firefox" gives the key "r7|firefox".
            String key = runId + "|" + engine;
            BrowserContext ctx = runContexts.get(key);
            Page page = runPages.get(key);
            if (ctx != null && page != null) {
                lastUse.set(System.currentTimeMillis());
                return new UiSession(ctx, page);
            }
            // A run that already holds a context on another engine is not counted as new. With
            // maxConcurrent 2 and keys "a|chromium" and "b|chromium", a new run "c" is rejected,
            // but "a|firefox" passes.
            boolean runActive = runContexts.keySet().stream()
                    .anyMatch(k -> k.equals(runId) || k.startsWith(runId + "|"));
            if (!runActive && activeRunCount() >= maxConcurrent) {
                throw new IllegalStateException("并发 UI 执行已达上限 " + maxConcurrent + "，请等待其他流程结束");
            }
            Browser b = browserFor(engine);     // 已在 uiThread 内，直接调不再 submit（防死锁）
            lastUse.set(System.currentTimeMillis());
            // Each new run context gets a fixed 1280×800 viewport.
            BrowserContext created = b.newContext(new Browser.NewContextOptions().setViewportSize(1280, 800));
            Page newPage = created.newPage();
            runContexts.put(key, created);
            runPages.put(key, newPage);
            return new UiSession(created, newPage);
        });
    }

    /** 按默认引擎（chromium）取/建。 */
    public UiSession acquire(String runId) {
        return acquire(runId, "chromium");
    }

    /** UI 批次结束时释放本 run 的所有引擎上下文。经 uiThread 执行。 */
    public void release(String runId) {
        // Removing entries while iterating a ConcurrentHashMap entry set is allowed and throws no
        // ConcurrentModificationException. Failures or a 30 s timeout are only logged at debug.
        submitQuiet(() -> {
            for (Map.Entry<String, BrowserContext> e : runContexts.entrySet()) {
                if (e.getKey().equals(runId) || e.getKey().startsWith(runId + "|")) {
                    // The page is closed before its context, and each close is attempted even if
                    // the other fails.
                    closeQuietly(runPages.remove(e.getKey()), e.getValue());
                    runContexts.remove(e.getKey());
                }
            }
        });
    }

    /** 录制用：取（或创建）独立的 chromium 有头会话上下文（始终有头，要人工操作）。懒启其所需内核。 */
    public UiSession acquireRecorder(String sessionId) {
        return submit(() -> {
            BrowserContext ctx = recContexts.get(sessionId);
            Page page = recPages.get(sessionId);
            if (ctx != null && page != null) {
                lastUse.set(System.currentTimeMillis());
                return new UiSession(ctx, page);
            }
            // Needed here because the recorder path does not go through browserFor, which would
            // otherwise start Playwright.
            ensureStarted();
            // Recording always needs chromium-full, whatever the ui.headed setting is.
            if (!components.engineReady("chromium-full")) {
                throw new IllegalStateException(components.notInstalledMessage("chromium-full"));
            }
            // Launched once and shared by all recording sessions until releaseRecorder closes it.
            if (recorderBrowser == null) {
                try {
                    recorderBrowser = playwright.chromium().launch(new BrowserType.LaunchOptions().setHeadless(false));
                } catch (RuntimeException e) {
                    // 无显示环境时有头内核起不来，给出友好提示
                    throw new IllegalStateException("录制浏览器（有头模式）启动失败：" + e.getMessage()
                            + "——服务器形态需有显示环境（DISPLAY）才能录制", e);
                }
            }
            lastUse.set(System.currentTimeMillis());
            BrowserContext created = recorderBrowser.newContext(new Browser.NewContextOptions().setViewportSize(1280, 800));
            Page newPage = created.newPage();
            recContexts.put(sessionId, created);
            recPages.put(sessionId, newPage);
            return new UiSession(created, newPage);
        });
    }

    /** 录制收官：释放录制会话；全无会话则顺手关录制浏览器省内存。经 uiThread 执行。 */
    public void releaseRecorder(String sessionId) {
        submitQuiet(() -> {
            Page page = recPages.remove(sessionId);
            BrowserContext ctx = recContexts.remove(sessionId);
            closeQuietly(page, ctx);
            // When the last recording session is gone, the browser is closed and nulled, so the
            // next acquireRecorder launches a fresh one.
            if (recContexts.isEmpty() && recorderBrowser != null) {
                try {
                    recorderBrowser.close();
                } catch (Exception ignore) {
                }
                recorderBrowser = null;
            }
        });
    }

    /**
     * 把一段操作转交专用 UI 线程同步执行并返回其结果；运行时异常与 Error 原样抛出。
     */
    public <T> T submit(Callable<T> work) {
        lastUse.set(System.currentTimeMillis());     // 提交即刷新空闲计时（等待执行期间不被判空闲回收）
        try {
            // With a single worker, calling submit from inside submitted work would wait on itself
            // forever, so nested calls must run directly.
            Future<T> f = uiThread.submit(work);
            return f.get();                         // 同步等待：保调用方时序语义不变
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the submitted work is not cancelled and
            // may still run on the worker.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("UI 执行被中断", e);
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            // Unwraps the ExecutionException so callers see, for example, acquire's
            // IllegalStateException directly. Checked causes are wrapped in an
            // IllegalStateException that carries the cause's message.
            if (c instanceof RuntimeException re) throw re;
            if (c instanceof Error err) throw err;
            throw new IllegalStateException(c == null ? e.getMessage() : c.getMessage(), c);
        }
    }

    /** 提交清理类无返回任务：尽力而为、不抛出（最多等待 30s）。 */
    private void submitQuiet(Runnable work) {
        try {
            // On timeout the caller returns, but the task may still be running on the worker.
            uiThread.submit(work).get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            log.debug("UI 线程静默任务失败（忽略）：{}", e.getMessage());
        }
    }

    public boolean started() {
        return playwright != null;
    }

    /** 是否配置为"有头"（ui.headed）。 */
    public boolean headed() {
        // Read on each call, so a changed ui.headed only affects browsers launched later; cached
        // browsers keep their original mode.
        return settings.boolOf("ui.headed");
    }

    /** 当前在跑的 UI 流程数：按引擎上下文 key（runId|engine）归并到不同 runId。 */
    private int activeRunCount() {
        // Keys "a|chromium", "a|webkit" and "b|firefox" reduce to {a, b}, giving 2. A key without
        // '|' counts as a whole run id.
        java.util.Set<String> runs = new java.util.HashSet<>();
        for (String key : runContexts.keySet()) {
            int cut = key.indexOf('|');
            runs.add(cut < 0 ? key : key.substring(0, cut));
        }
        return runs.size();
    }

    private void ensureStarted() {
        // Fast path without the lock once started.
        if (playwright != null) {
            return;
        }
        synchronized (startLock) {
            if (playwright != null) {
                return;
            }
            // Checks the driver before any system property or Playwright instance is set up.
            if (!components.driverReady()) {
                throw new IllegalStateException(components.notInstalledMessage());
            }
            // 指向落盘的 driver 与浏览器目录
            System.setProperty("playwright.cli.dir", UiPaths.driverDir().toAbsolutePath().toString());
            log.info("UI 自动化：启动 Playwright driver（cli.dir={}）", UiPaths.driverDir());
            Map<String, String> env = Map.of(
                    "PLAYWRIGHT_BROWSERS_PATH", UiPaths.browsersDir().toAbsolutePath().toString(),
                    "PLAYWRIGHT_SKIP_TELEMETRY", "1"
            );
            // The env map goes to the driver, pointing it at the on-disk browsers directory and
            // turning off telemetry.
            playwright = Playwright.create(new Playwright.CreateOptions().setEnv(env));
            lastUse.set(System.currentTimeMillis());
        }
    }

    /**
     * 按引擎懒启动、缓存浏览器内核。预检是否装到位：有头+chromium 用 chromium-full，其余按
     * 引擎 slug；未装则抛出操作指引。headless 由设置 ui.headed 的取反决定。
     */
    private Browser browserFor(String engine) {
        ensureStarted();
        // A cache hit is returned without rechecking ui.headed or installation.
        Browser b = browsers.get(engine);
        if (b != null) {
            return b;
        }
        // Headed chromium must pass both this chromium-full check and the plain engine check
        // below; headless chromium needs only "chromium".
        if (headed() && "chromium".equals(engine) && !components.engineReady("chromium-full")) {
            // 有头 chromium 需完整版内核：装好才放行
            throw new IllegalStateException(components.notInstalledMessage("chromium-full"));
        }
        if (!components.engineReady(engine)) {
            throw new IllegalStateException(components.notInstalledMessage(engine));
        }
        BrowserType.LaunchOptions opts = new BrowserType.LaunchOptions().setHeadless(!headed());
        // Any engine name other than firefox or webkit launches chromium and is cached under the
        // name it was given.
        b = switch (engine) {
            case "firefox" -> playwright.firefox().launch(opts);
            case "webkit" -> playwright.webkit().launch(opts);
            default -> playwright.chromium().launch(opts);
        };
        browsers.put(engine, b);
        log.info("UI 自动化：{} 内核已启动（headless={}）", engine, !headed());
        return b;
    }

    /** 定时扫描：Playwright 已启动、空闲 ≥ IDLE_MS 且无运行中的 UI 流程时，在 uiThread 内关闭全部资源。 */
    private void reapIfIdle() {
        // Only run contexts block reaping; open recording contexts are closed along with
        // everything else by stop.
        if (playwright == null || System.currentTimeMillis() - lastUse.get() < IDLE_MS || !runContexts.isEmpty()) {
            return;
        }
        try {
            // Runs stop on the worker so Playwright objects are closed on the thread that created
            // them; submit also refreshes lastUse.
            submit((java.util.concurrent.Callable<Void>) () -> {
                stop();
                return null;
            });
            log.info("UI 自动化：浏览器闲置超 {}ms 已回收", IDLE_MS);
        } catch (Exception e) {
            // State is left as is, and the next 60 s tick tries again.
            log.debug("UI 闲置回收失败（下次再试）：{}", e.getMessage());
        }
    }

    /** 关闭浏览器与 Playwright 并清空会话表（由空闲回收或 {@link #shutdown} 在 uiThread 内触发）。 */
    private void stop() {
        // Closes contexts first, then browsers, then Playwright, swallowing each failure so one
        // bad close does not skip the rest.
        for (BrowserContext ctx : runContexts.values()) {
            try {
                ctx.close();
            } catch (Exception ignore) {
            }
        }
        runContexts.clear();
        runPages.clear();
        for (BrowserContext ctx : recContexts.values()) {
            try {
                ctx.close();
            } catch (Exception ignore) {
            }
        }
        recContexts.clear();
        recPages.clear();
        for (Browser b : browsers.values()) {
            try {
                b.close();
            } catch (Exception ignore) {
            }
        }
        browsers.clear();
        try {
            if (recorderBrowser != null) {
                recorderBrowser.close();
            }
        } catch (Exception ignore) {
        }
        recorderBrowser = null;
        try {
            if (playwright != null) {
                playwright.close();
            }
        } catch (Exception ignore) {
        }
        // With this null, started() returns false and the next ensureStarted creates a new
        // Playwright.
        playwright = null;
    }

    /**
     * Each close is attempted independently, so a failing page close still lets the context close.
     */
    private static void closeQuietly(Page page, BrowserContext ctx) {
        try {
            if (page != null) {
                page.close();
            }
        } catch (Exception ignore) {
        }
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (Exception ignore) {
        }
    }

    /** 服务关停：收尾浏览器（转交 uiThread 执行，保证 close 也在创建线程上）+ 释放执行线程/调度器。 */
    @PreDestroy
    void shutdown() {
        // Stops the reaper first so it cannot submit a reap while shutdown is running stop.
        REAPER.shutdownNow();
        try {
            submit((java.util.concurrent.Callable<Void>) () -> {
                stop();
                return null;
            });
        } catch (Exception ignore) {
        }
        // Ends the non-daemon worker once stop has run, letting the JVM exit.
        uiThread.shutdownNow();
    }
}
