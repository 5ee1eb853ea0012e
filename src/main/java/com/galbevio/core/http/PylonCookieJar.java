/*
 * Implements OkHttp's CookieJar, keeping cookies per project, then per domain, then by path and
 * name, where the project is whatever the calling thread set through scope. saveFromResponse and
 * loadForRequest read that thread-local, so two projects hitting the same host see separate
 * cookies. After attachPersistence supplies a path and an enable switch, the JSON file is merged
 * into memory on the first read or clear. Each change schedules a write two seconds later,
 * replacing any write still pending, and persistNow writes the whole store to a temporary file
 * that is then atomically moved over the target.
 */
package com.galbevio.core.http;

import com.galbevio.core.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 发包器的 cookie 器皿。按 (域名 → cookies) 存，但**来自不同项目的 cookie 互不可见**：
 * 当前请求的「项目域」由 {@link #SCOPE} ThreadLocal 决定，通过 {@link #scope(String)} 设定，
 * 发包线程内的所有 {@link #loadForRequest} / {@link #saveFromResponse} 都被路由到该项目的子仓里。
 * 空串是「无项目」兜底。
 *
 * <p>读取时按 domain 分桶、按 url 匹配，跨项目不互通。落盘文件内部也按 project 分块。
 *
 * <p>落盘走单线程调度器 2s coalesce，整个 store 序列化成 tmp + ATOMIC_MOVE 替换写。
 */
public class PylonCookieJar implements CookieJar {

    // ────────────────────── 项目路由（ThreadLocal） ──────────────────────

    /**
     * 当前发包线程要操作的项目域。空串 / 未设置都落到 {@code ""}（「无项目」兜底）。
     * 用 ThreadLocal 而非参数透传——OkHttp 的 {@link CookieJar#loadForRequest} /
     * {@link CookieJar#saveFromResponse} 只给 url，不给上下文，绕不开。
     */
    public static final ThreadLocal<String> SCOPE = ThreadLocal.withInitial(() -> "");

    /**
     * 设置当前线程的项目域，返回一个 AutoCloseable 用于还原（嵌套安全）。try-with-resources
     * 即可避免线程池复用时旧值残留：
     * <pre>{@code
     * try (var s = PylonCookieJar.scope(req.projectId)) { ... }
     * }</pre>
     */
    public static Scope scope(String projectId) {
        // The previous value is captured before overwriting, so the returned Scope restores it and
        // nested scopes unwind in reverse: after scope("a") then scope("b"), closing the inner
        // scope leaves "a" set.
        String prev = SCOPE.get();
        // A null project maps to the empty-string project, the same bucket used when no scope was
        // set.
        SCOPE.set(projectId == null ? "" : projectId);
        return () -> SCOPE.set(prev);
    }

    /** AutoCloseable 的极简替身，close 不抛 checked exception。 */
    public interface Scope extends AutoCloseable {
        /**
         * Redeclaring close without a throws clause lets try-with-resources use it without a
         * catch, and makes the lambda in scope a valid implementation.
         */
        @Override void close();
    }

    // ────────────────────── store ──────────────────────

    /** project → domain → ("path|name" → Cookie) */
    private final Map<String, Map<String, Map<String, Cookie>>> store = new ConcurrentHashMap<>();

    /**
     * Both suppliers are read at each use. Until attachPersistence is called, fileSupplier is
     * null, which turns loading and persisting into no-ops.
     */
    private volatile java.util.function.Supplier<Path> fileSupplier;
    private volatile java.util.function.Supplier<Boolean> persistEnabled = () -> true;
    /**
     * Set only by ensureLoaded, just before the file is read, and never reset, so the disk content
     * is merged into memory at most once per instance.
     */
    private volatile boolean loaded;
    /**
     * Guards creation of the flusher and replacement of pendingPersist.
     */
    private final Object flushLock = new Object();
    private ScheduledExecutorService flusher;
    private ScheduledFuture<?> pendingPersist;

    /**
     * 挂载落盘配置。两个 supplier 每次使用时都重新取值，运行时修改路径或开关下次 persist 即生效。
     * flusher 在 schedulePersist 时惰性起。
     */
    public void attachPersistence(java.util.function.Supplier<Path> file,
                                  java.util.function.Supplier<Boolean> enabled) {
        this.persistEnabled = enabled == null ? () -> true : enabled;
        this.fileSupplier = file;
    }

    private Path persistTarget() {
        java.util.function.Supplier<Path> s = fileSupplier;
        return s == null ? null : s.get();
    }

    private void ensureFlusher() {
        synchronized (flushLock) {
            if (flusher == null) {
                flusher = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "pylon-cookie-persist");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Returns before touching any scope or scheduling a write when the response set no
        // cookies.
        if (cookies.isEmpty()) return;
        String scope = SCOPE.get();
        for (Cookie c : cookies) {
            // Keyed by the cookie's own domain rather than the request host, so a cookie with
            // Domain=example.com set from a.example.com lands in the example.com bucket.
            Map<String, Cookie> bucket = store
                    .computeIfAbsent(scope, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(c.domain(), k -> new ConcurrentHashMap<>());
            // 用 path+name 做 key，重复设置会覆盖；过期 cookie 在读取时惰性剔除
            bucket.put(c.path() + "|" + c.name(), c);
            // 顺手清过期，避免长期堆积
            dropExpired(bucket);
        }
        // 空 scope / 空 domain 顺手清掉
        store.values().forEach(m -> m.values().removeIf(Map::isEmpty));
        // Runs after the inner pass, because removing empty domain maps is what can leave a
        // project map empty.
        store.values().removeIf(Map::isEmpty);
        schedulePersist();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        ensureLoaded();
        List<Cookie> out = new ArrayList<>();
        // Only the calling thread's project is consulted. Each of its domain buckets is pruned of
        // expired cookies, then filtered by OkHttp's matches, which checks the URL's host, path
        // and scheme against the cookie.
        Map<String, Map<String, Cookie>> domains = store.get(SCOPE.get());
        if (domains == null) return out;
        for (Map<String, Cookie> bucket : domains.values()) {
            dropExpired(bucket);
            for (Cookie c : bucket.values()) if (c.matches(url)) out.add(c);
        }
        return out;
    }

    /** 浏览用：{@code project → domain → [cookie]}。 */
    public Map<String, Map<String, List<String>>> snapshot() {
        // Expired cookies are removed as a side effect; projects or domains left with none are
        // omitted from the result but not removed from the store.
        ensureLoaded();
        Map<String, Map<String, List<String>>> out = new LinkedHashMap<>();
        store.forEach((project, domains) -> {
            Map<String, List<String>> perDomain = new LinkedHashMap<>();
            domains.forEach((domain, bucket) -> {
                dropExpired(bucket);
                List<String> rendered = bucket.values().stream().map(Cookie::toString).toList();
                if (!rendered.isEmpty()) perDomain.put(domain, rendered);
            });
            if (!perDomain.isEmpty()) out.put(project, perDomain);
        });
        return out;
    }

    /**
     * 清空某项目下所有 cookie（含磁盘）。{@code project == null} 时清空**整个 store**（全数项目）。
     * 返回清掉的 cookie 总数。
     */
    public synchronized int clear(String project) {
        // 先加载磁盘内容，避免随后落盘时覆盖掉其它项目的 cookie
        ensureLoaded();
        int n = 0;
        if (project == null) {
            for (Map<String, Map<String, Cookie>> domains : store.values())
                n += domains.values().stream().mapToInt(Map::size).sum();
            // Counts are taken before removal: clear(null) sums every project, a named project
            // sums only its own cookies, and an unknown project returns 0 but still schedules a
            // write.
            store.clear();
        } else {
            Map<String, Map<String, Cookie>> domains = store.remove(project);
            if (domains != null) n = domains.values().stream().mapToInt(Map::size).sum();
        }
        schedulePersist();
        return n;
    }

    /** 清空全部项目的 cookie —— 等价 {@code clear(null)}。 */
    public int clear() { return clear(null); }

    private void dropExpired(Map<String, Cookie> bucket) {
        long now = System.currentTimeMillis();
        // A cookie with expiresAt 0 is never dropped here; one at or past the current time is
        // dropped unless its expiry is at or above the sentinel in the condition.
        bucket.values().removeIf(c -> c.expiresAt() != 0 && c.expiresAt() <= now
                && c.expiresAt() < 253_402_300_799_999L /* OkHttp 永不过期哨兵 */);
    }

    private void ensureLoaded() {
        if (loaded) return;
        Path file = persistTarget();
        // With no target, or with persistence switched off, loaded stays false, so a later call
        // after attachPersistence or re-enabling still reads the file.
        if (file == null || !persistEnabled.get()) return;
        // 先标 loaded 防重入
        loaded = true;
        loadFromDisk(file);
    }

    private void schedulePersist() {
        Path file = persistTarget();
        if (file == null || !persistEnabled.get()) return;
        ensureFlusher();
        synchronized (flushLock) {
            // Cancelling without interrupting coalesces bursts: ten saves within two seconds
            // produce one write, two seconds after the last save, and a write already running is
            // left to finish.
            if (pendingPersist != null && !pendingPersist.isDone()) {
                pendingPersist.cancel(false);
            }
            pendingPersist = flusher.schedule(() -> {
                // Write failures are swallowed, so the flusher thread keeps running later
                // schedules.
                try { persistNow(); } catch (Exception ignored) {}
            }, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Synchronized on the jar, the same monitor clear uses, so a clear and a write do not
     * interleave.
     */
    public synchronized void persistNow() throws IOException {
        Path file = persistTarget();
        if (file == null || !persistEnabled.get()) return;
        Map<String, Object> root = new LinkedHashMap<>();
        store.forEach((project, domains) -> {
            List<Object> cookies = new ArrayList<>();
            domains.values().forEach(bucket -> bucket.values().forEach(c -> cookies.add(toRecord(c))));
            // Projects with no cookies are omitted, so the file maps each project name to a flat
            // list of cookie records, with the domain kept inside each record.
            if (!cookies.isEmpty()) root.put(project, cookies);
        });
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, Json.toJson(root), StandardCharsets.UTF_8);
        // ATOMIC_MOVE makes readers of the file see either the old content or the new, never a
        // partial write; the move throws if the file system cannot do it atomically.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Map<String, Object> toRecord(Cookie c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", c.name());
        m.put("value", c.value());
        m.put("domain", c.domain());
        m.put("path", c.path());
        // expiresAt is stored as epoch milliseconds, OkHttp's unit, and fromRecord turns it back
        // into a relative Max-Age.
        m.put("expiresAt", c.expiresAt());
        m.put("secure", c.secure());
        m.put("httpOnly", c.httpOnly());
        m.put("hostOnly", c.hostOnly());
        return m;
    }

    private void loadFromDisk(Path file) {
        try {
            if (!Files.exists(file)) return;
            Map<String, Object> root = Json.map(Files.readString(file, StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            for (var e : root.entrySet()) {
                if (!(e.getValue() instanceof List<?> list)) continue;
                for (Object o : list) {
                    if (!(o instanceof Map<?, ?> rec)) continue;
                    Cookie c = fromRecord(rec);
                    if (c == null) continue;
                    // Cookies already expired at load time are skipped; a disk entry with the same
                    // project, domain and path|name key as an in-memory one replaces it.
                    if (c.expiresAt() != 0 && c.expiresAt() <= now) continue;
                    store.computeIfAbsent(e.getKey(), k -> new ConcurrentHashMap<>())
                            .computeIfAbsent(c.domain(), k -> new ConcurrentHashMap<>())
                            .put(c.path() + "|" + c.name(), c);
                }
            }
        } catch (Exception ignored) {
            // 文件读取或解析失败时静默跳过
        }
    }

    private static Cookie fromRecord(Map<?, ?> rec) {
        String domain = String.valueOf(rec.get("domain"));
        String name = String.valueOf(rec.get("name"));
        String value = String.valueOf(rec.get("value"));
        // String.valueOf turns a missing domain into the text "null", which the last check
        // rejects.
        if (domain.isBlank() || name.isBlank() || "null".equals(domain)) return null;
        boolean secure = Boolean.TRUE.equals(rec.get("secure"));
        boolean httpOnly = Boolean.TRUE.equals(rec.get("httpOnly"));
        boolean hostOnly = Boolean.TRUE.equals(rec.get("hostOnly"));
        Object pathRaw = rec.get("path");
        String path = pathRaw == null ? "/" : String.valueOf(pathRaw);
        Object expRaw = rec.get("expiresAt");
        long expiresAt = expRaw instanceof Number n ? n.longValue() : 0L;

        // 走 Cookie.parse 反序列化，避免反射 internal 字段；拼一段标准 Set-Cookie
        StringBuilder sb = new StringBuilder(name).append('=').append(value);
        if (!"/".equals(path)) sb.append("; Path=").append(path);
        // Leaving out Domain makes parse produce a host-only cookie again.
        if (!hostOnly) sb.append("; Domain=").append(domain);
        if (expiresAt > 0) {
            // The absolute expiry becomes a remaining Max-Age in seconds, at least 1, because
            // parse computes expiry from the current time; e.g. an expiry 90,500 ms ahead gives
            // Max-Age=90.
            long remainSec = Math.max(1, (expiresAt - System.currentTimeMillis()) / 1000);
            sb.append("; Max-Age=").append(remainSec);
        }
        if (secure) sb.append("; Secure");
        if (httpOnly) sb.append("; HttpOnly");
        // The context URL's host is the stored domain, which any Domain attribute in the rebuilt
        // header must match for parse to accept it.
        HttpUrl ctx = HttpUrl.get((secure ? "https://" : "http://") + domain + "/");
        try {
            return Cookie.parse(ctx, sb.toString());
        } catch (Exception e) {
            // Any parse failure, including an invalid host, drops the record; loadFromDisk skips
            // null results.
            return null;
        }
    }
}
