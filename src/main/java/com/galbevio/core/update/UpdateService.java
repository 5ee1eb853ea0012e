/*
 * Looks up a newer release on a list of update mirrors and, when one exists, downloads, verifies
 * and installs its jar, then exits the process. check() tries mirrors from effectiveMirrors() in
 * order and passes the first usable manifest to buildResult(). startDownload() runs check() again,
 * then starts a background thread in which doDownload() streams the jar through downloadTo(),
 * verifies its SHA-256 and records it in pending.json. status(), apply() and the startup sweep all
 * go through readPending(), which validates that record and prunes stale files. The shared
 * DownloadState carries progress, dlLock and dlRunning guard starting a download, and dlCancel is
 * set by the task registry's cancel callback.
 */
package com.galbevio.core.update;

import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Json;
import com.galbevio.store.SettingService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 自动更新：逐个更新源镜像拉取版本清单 latest.json，与当前版本（pylon.version）按数字分段比较；
 * 有更新时给出各平台的安装命令，并支持应用内下载、替换程序包后退出重启。
 * 不通的镜像逐个兜底，全不通抛 502。
 */
@Service
@EnableConfigurationProperties(UpdateProperties.class)
public class UpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateService.class);

    /** 程序包下载缓存目录名（HOME 下），pending.json 同目录。 */
    private static final String UPDATES_DIR = "updates";
    /**
     * Both sweeps skip this name, so the record survives while every other regular file in the
     * updates directory is removed.
     */
    private static final String PENDING_FILE = "pending.json";

    /** 更新应用后的进程退出码（75 = EX_TEMPFAIL）。 */
    private static final int EXIT_APPLY = 75;

    private final UpdateProperties props;
    private final SettingService settings;
    private final TaskRegistry tasks;
    /**
     * Holds either "unknown" or the trimmed injected version; isNumericVersion(current) decides
     * whether any version comparison against it happens at all.
     */
    private final String current;
    /**
     * Short timeouts apply only to manifest fetches, so an unreachable mirror fails within seconds
     * and check() moves on to the next one.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(3))
            .readTimeout(Duration.ofSeconds(8))
            .build();
    /** 程序包下载用：连接与读超时都给足。 */
    private final OkHttpClient dlHttp = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(10))
            .readTimeout(Duration.ofSeconds(60))
            .build();

    /**
     * The empty default in the placeholder means version is a string here, so the isBlank() check
     * below always has a value to test.
     */
    public UpdateService(UpdateProperties props, SettingService settings, TaskRegistry tasks,
                         @Value("${pylon.version:}") String version) {
        this.props = props;
        this.settings = settings;
        this.tasks = tasks;
        // 未注入版本（空值或 @...@ 占位）时视为未知，不误报更新
        this.current = (version.isBlank() || version.startsWith("@")) ? "unknown" : version.trim();
    }

    /**
     * Returns "unknown" when the constructor could not use the injected value.
     */
    public String currentVersion() {
        return current;
    }

    /** 当前运行 jar 的绝对路径（解析失败返空，如 IDE 直跑）。 */
    public String runtimeJarPath() {
        try {
            java.io.File src = new org.springframework.boot.system.ApplicationHome(UpdateService.class).getSource();
            // A class directory is rejected by isFile(), so a path comes back only when the code
            // runs from a packaged file.
            return (src != null && src.isFile()) ? src.getAbsolutePath() : "";
        } catch (Exception e) {
            log.debug("解析运行 jar 路径失败: {}", e.toString());
            return "";
        }
    }

    /**
     * 有效更新源站点列表：settings 表 general.update.mirrors（换行/逗号分隔），
     * 为空时退回 UpdateProperties 中配置的镜像列表。
     */
    public List<String> effectiveMirrors() {
        // Mirrors from settings replace the configured list entirely and are not merged with it.
        String conf = settings.get("general.update.mirrors");
        List<String> out = new ArrayList<>();
        // Commas and newlines both separate entries, and trim() also drops a carriage return left
        // by CRLF input; for example "a, b\n\nc" yields [a, b, c].
        for (String line : conf.split("[,\\n]")) {
            String s = line.trim();
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        // Falls back only when every entry was blank.
        return out.isEmpty() ? props.getMirrors() : out;
    }

    /** 拉取清单并比较版本。返回 {current, mirror, updateAvailable, latest{version,date,notes,files}, pageUrl, commands{win,linuxDesktop,server}}。 */
    public Map<String, Object> check() {
        // This message is reported only when the mirror list is empty or holds nothing but blank
        // entries.
        String lastError = "未配置任何更新镜像";
        for (String mirror : effectiveMirrors()) {
            // Only one trailing slash is removed, so the manifest URL becomes base plus
            // "/latest.json" with no doubled slash.
            String base = trimTrailingSlash(mirror.trim());
            if (base.isEmpty()) {
                continue;
            }
            try {
                // The first mirror that answers wins; later mirrors are not consulted even if they
                // would offer a newer version.
                Map<String, Object> manifest = fetchManifest(base + "/latest.json");
                return buildResult(base, manifest);
            } catch (Exception e) {
                // Any failure, including bad JSON or a missing version, is kept as a message, and
                // the loop continues with the next mirror.
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                log.debug("更新镜像 {} 拉取失败: {}", base, lastError);
            }
        }
        // Only the last mirror's error reaches the caller; earlier errors go only to the debug
        // log.
        throw new ResponseStatusException(HttpStatus.BAD_GATEWAY,
                "无法连接更新源，请检查网络后重试。最后错误: " + lastError);
    }

    /** 拉取并解析单个镜像的 latest.json；非 2xx / 解析失败 / 缺 version 抛异常，上层按镜像兜底。 */
    private Map<String, Object> fetchManifest(String url) throws Exception {
        // try-with-resources closes the response on every path, including the exceptions thrown
        // below.
        try (Response resp = http.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) {
                throw new IllegalStateException("HTTP " + resp.code());
            }
            Map<String, Object> manifest = Json.map(resp.body().string());
            // A blank version is treated as a failure, so check() falls through to the next mirror
            // rather than reporting an update.
            if (Json.str(manifest, "version").isBlank()) {
                throw new IllegalStateException("清单缺少 version 字段");
            }
            return manifest;
        }
    }

    /** 组装对用户的结果：是否有更新 + 各安装命令。 */
    private Map<String, Object> buildResult(String base, Map<String, Object> manifest) {
        // The manifest version is trimmed, but it is not required to be purely numeric;
        // compareVersions scores its non-numeric segments as 0.
        String latest = Json.str(manifest, "version").trim();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("current", current);
        out.put("mirror", base);
        Map<String, Object> latestInfo = new LinkedHashMap<>();
        latestInfo.put("version", latest);

        // 版本比较：当前为纯数字版本号才比较；当前为 unknown（IDE 直跑）按“无更新”保守处理，不误报
        boolean available = isNumericVersion(current) && compareVersions(latest, current) > 0;
        // Without an update, the result holds only current, mirror, updateAvailable and a latest
        // map with just its version. There is no date, notes, files, pageUrl or commands.
        if (!available) {
            out.put("updateAvailable", false);
            out.put("latest", latestInfo);
            return out;
        }

        latestInfo.put("date", Json.str(manifest, "date"));
        latestInfo.put("notes", Json.str(manifest, "notes"));
        Object files = manifest.get("files");
        // A missing or non-map files value becomes an empty map, which later makes startDownload()
        // reject the download for lacking files.jar.
        Map<String, Object> fileMap = (files instanceof Map) ? castMap(files) : Map.of();
        latestInfo.put("files", fileMap);

        String script = Json.str(manifest, "installScript");
        // A manifest without installScript falls back to the built-in script address for both
        // Linux commands.
        if (script.isBlank()) {
            script = "https://download.example/install.sh";
        }

        // The Windows command is added only when win-exe is a map. Its file name is joined to the
        // same mirror base that served the manifest.
        Map<String, Object> win = subFile(fileMap, "win-exe");
        Map<String, Object> commands = new LinkedHashMap<>();
        if (win != null) {
            String f = Json.str(win, "name");
            commands.put("win", "powershell -c \"iwr " + base + "/" + f + " -OutFile " + f + "; .\\" + f + " /S\"");
        }
        commands.put("linuxDesktop", "curl -fsSL " + script + " | sudo bash -s -- desktop");
        commands.put("server", "curl -fsSL " + script + " | sudo bash -s -- server");

        String page = Json.str(manifest, "downloadPage");
        out.put("updateAvailable", true);
        out.put("latest", latestInfo);
        out.put("pageUrl", page.isBlank() ? "https://download.example/" : page);
        out.put("commands", commands);
        return out;
    }

    // ================= 应用内更新：下载程序包 + 替换运行 jar（apply）+ 进程退出（exit 75） =================

    /** 下载状态机：idle → downloading → ready / failed / cancelled。 */
    private final Object dlLock = new Object();
    /**
     * dlLock is held around the check of dlRunning and around setting it, so two concurrent
     * startDownload() calls cannot both start a thread. dlRunning is volatile so that status() can
     * read it without the lock.
     */
    private volatile boolean dlRunning;
    /**
     * Set by the task registry's cancel callback. It is polled before each mirror and after each
     * buffer read, so cancellation takes effect at the next chunk.
     */
    private final java.util.concurrent.atomic.AtomicBoolean dlCancel = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * One shared instance whose fields each download overwrites; there is no per-download object.
     */
    private final DownloadState download = new DownloadState();

    /** 下载状态快照（暴露给前端 status 用）。 */
    public static final class DownloadState {

        /** idle / downloading / ready / failed / cancelled。 */
        volatile String phase = "idle";
        /**
         * Each field is volatile on its own, so a snapshot may pair a done value from one progress
         * report with a total from another. A total of -1 means the size is unknown.
         */
        volatile String version = "";
        volatile long done;
        volatile long total = -1;
        volatile String message = "";

        Map<String, Object> snapshot() {
            // The copy is a fresh map, which status() then changes freely without touching the
            // live state.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("phase", phase);
            m.put("version", version);
            m.put("done", done);
            m.put("total", total);
            m.put("message", message);
            return m;
        }
    }

    /** 启动下载（已有进行中的下载或已就绪的不低于该版本的程序包时即返当前状态）：逐源下载 → SHA-256 校验 → 改名就绪。非阻塞，前端轮询 status 拿进度。 */
    public Map<String, Object> startDownload() {
        // Every start fetches a fresh manifest, so a mirror outage here surfaces as the 502 from
        // check().
        Map<String, Object> result = check();
        if (!Boolean.TRUE.equals(result.get("updateAvailable"))) {
            return status();
        }
        Map<String, Object> latest = (Map<String, Object>) result.get("latest");
        String version = Json.str(latest, "version");
        Map<String, Object> files = (Map<String, Object>) latest.get("files");
        // The files.jar entry must itself be a map; any other shape is rejected with 400.
        Map<String, Object> jar = (files != null && files.get("jar") instanceof Map) ? castMap(files.get("jar")) : null;
        if (jar == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "更新源清单未提供程序包（files.jar），请使用安装包或 install.sh 升级到 v" + version);
        }
        String name = Json.str(jar, "name");
        String sha = Json.str(jar, "sha256");
        // A missing or unparsable size becomes -1, and the download then relies on Content-Length
        // for its total.
        long size = longOf(jar.get("size"), -1);
        // The name may contain only word characters, dots and hyphens, so it has no path separator
        // and always resolves inside the updates directory.
        if (name.isBlank() || sha.isBlank() || !name.matches("[\\w.\\-]+")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "清单 files.jar 条目不完整（缺 name/sha256 或文件名非法）");
        }
        // The mirror that answered check() is tried first for the jar as well.
        String base = Json.str(result, "mirror");

        synchronized (dlLock) {
            if (dlRunning) {
                return status();
            }
            Map<String, Object> pending = readPending();
            // An already downloaded package at the same or a higher version skips a new download.
            // readPending() has already discarded any package not newer than the running version.
            if (pending != null && compareVersions(Json.str(pending, "version"), version) >= 0) {
                return status();
            }
            // State is reset before the thread starts, so the status() returned below already
            // shows downloading.
            dlRunning = true;
            dlCancel.set(false);
            download.phase = "downloading";
            download.version = version;
            download.done = 0;
            download.total = size;
            download.message = "准备下载 v" + version;
        }
        // The cancel callback only raises the flag; the running thread notices it at its next
        // check.
        TaskRegistry.Task task = tasks.startCancellable("更新", "下载 v" + version + " 程序包", "准备下载",
                () -> dlCancel.set(true));
        // Runs on a virtual thread so startDownload() returns at once; callers poll status() for
        // progress.
        Thread.ofVirtual().name("pylon-update-download").start(() -> {
            try {
                doDownload(task, base, version, name, size, sha);
                download.phase = "ready";
                // The byte counts from streaming are replaced with the manifest size. max(size, 0)
                // makes an unknown size of -1 show done as 0.
                download.done = Math.max(size, 0);
                download.total = size;
                download.message = "新版本 v" + version + " 已就绪，安装并重启后生效";
                tasks.done(task, "v" + version + " 已就绪");
            } catch (Exception e) {
                // Cancellation is decided by the flag, not by the exception type, so any failure
                // after a cancel request counts as cancelled. That branch keeps the last progress
                // message.
                String msg = dlCancel.get() ? "下载已取消" : rootMessage(e);
                if (dlCancel.get()) {
                    download.phase = "cancelled";
                    tasks.cancelled(task, msg);
                } else {
                    download.phase = "failed";
                    download.message = msg;
                    log.warn("程序包下载失败（v{}）：{}", version, msg);
                    tasks.fail(task, msg);
                }
            } finally {
                // dlRunning is cleared under the lock on every outcome, so a later start or
                // apply() sees the thread has finished.
                synchronized (dlLock) {
                    dlRunning = false;
                }
            }
        });
        return status();
    }

    /** 逐源下载到 {name}.part → 校验 SHA-256 → 改名 + 写 pending → 清扫旧程序包/.part。
     *  源优先级：当前选中更新源 → 其余更新源兜底；下载失败或校验不符即换下一源重下。 */
    private void doDownload(TaskRegistry.Task task, String base, String version, String name, long size, String sha)
            throws Exception {
        // Downloads under the home directory, resolved afresh on every call.
        Path dir = updatesDir();
        Files.createDirectories(dir);
        // Bytes go to the .part file and reach the final name only after the checksum matches.
        Path part = dir.resolve(name + ".part");
        Path finalJar = dir.resolve(name);
        // 源顺序：选中源优先，其后其余源兜底（顺序去重）
        java.util.List<String> mirrors = new java.util.ArrayList<>();
        // base is already trimmed by check(), and contains() compares exact strings, so only
        // identical mirror strings are skipped as duplicates.
        mirrors.add(base);
        for (String m : effectiveMirrors()) {
            String t = trimTrailingSlash(m.trim());
            if (!t.isEmpty() && !mirrors.contains(t)) {
                mirrors.add(t);
            }
        }
        Exception last = null;
        for (int i = 0; i < mirrors.size(); i++) {
            // The flag is checked before each mirror so a cancel between mirrors stops the loop.
            if (dlCancel.get()) {
                throw new java.io.InterruptedIOException("下载已取消");
            }
            String url = mirrors.get(i) + "/" + name;
            // Mirrors are numbered from 1 in the step text, for example "源 2/3" for the second of
            // three.
            tasks.step(task, "下载程序包（源 " + (i + 1) + "/" + mirrors.size() + "）");
            try {
                downloadTo(url, part, task, size);
                // The checksum is inside the same try as the download, so a mismatch also moves on
                // to the next mirror.
                verifySha256(part, sha);
                // Clearing last on success matters because an earlier mirror may have failed;
                // otherwise the check after the loop would throw.
                last = null;
                break;
            } catch (Exception e) {
                if (dlCancel.get()) {
                    // A cancellation is rethrown before the partial file is deleted; that leftover
                    // .part goes at the next successful download's sweep or at startup.
                    throw e;
                }
                log.info("更新源 {} 下载失败：{} → 换下一个镜像", mirrors.get(i), rootMessage(e));
                last = e;
                try {
                    Files.deleteIfExists(part);
                } catch (IOException ignore) {
                    // 清理失败不挡重试
                }
            }
        }
        // last stays non-null only when every mirror failed. The list is never empty because base
        // is always in it.
        if (last != null) {
            throw new IOException("所有更新源下载失败：" + rootMessage(last), last);
        }
        // The jar is moved before pending.json is written. readPending() rejects a record whose
        // file is missing, so the record only ever names a file that is in place.
        Files.move(part, finalJar, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        writePending(version, name, size, sha);
        // 清扫：清除旧程序包（非本次）与残留 .part
        try (java.util.stream.Stream<Path> s = Files.list(dir)) {
            s.filter(Files::isRegularFile)
                    .forEach(p -> {
                        String n = p.getFileName().toString();
                        if (!n.equals(name) && !n.equals(PENDING_FILE)) {
                            try {
                                Files.deleteIfExists(p);
                            } catch (IOException ignore) {
                                // 清扫失败不影响本次安装
                            }
                        }
                    });
        }
        // Integer division rounds down: 52,428,800 bytes logs as 50 MB, and an unknown size of -1
        // logs as 0.
        log.info("新版本程序包就绪：{}（{} MB）", finalJar, size / 1024 / 1024);
    }

    /** 流式下载到 part 文件并回报进度（节流约 500ms 一次）；总大小优先取响应长度。 */
    private void downloadTo(String url, Path part, TaskRegistry.Task task, long totalHint) throws Exception {
        Request req = new Request.Builder().url(url).get().build();
        // The manifest size is only a starting hint; a non-positive hint becomes -1, meaning
        // unknown.
        java.util.concurrent.atomic.AtomicLong total = new java.util.concurrent.atomic.AtomicLong(
                totalHint > 0 ? totalHint : -1);
        java.util.concurrent.atomic.AtomicLong done = new java.util.concurrent.atomic.AtomicLong();
        try (Response resp = dlHttp.newCall(req).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) {
                throw new IOException("HTTP " + resp.code() + " @ " + url);
            }
            long cl = resp.body().contentLength();
            // A positive Content-Length takes precedence over the manifest size; an unknown length
            // leaves the hint in place.
            if (cl > 0) {
                total.set(cl);
            }
            try (java.io.InputStream in = resp.body().byteStream();
                 java.io.OutputStream out = Files.newOutputStream(part)) {
                // 64 KiB buffer. The same size is used for hashing.
                byte[] buf = new byte[1 << 16];
                int n;
                long lastReport = 0;
                while ((n = in.read(buf)) != -1) {
                    if (dlCancel.get()) {
                        throw new java.io.InterruptedIOException("下载已取消");
                    }
                    out.write(buf, 0, n);
                    long d = done.addAndGet(n);
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that, at
                    // most one report goes out every 500 ms.
                    if (now - lastReport > 500) {
                        lastReport = now;
                        reportProgress(task, d, total.get());
                    }
                }
            }
        }
        // A final report after the streams close makes sure the last byte count is published even
        // if it fell inside a throttle window.
        reportProgress(task, done.get(), total.get());
    }

    /**
     * Updates the task registry and the shared DownloadState together so both show the same
     * numbers.
     */
    private void reportProgress(TaskRegistry.Task task, long done, long total) {
        download.done = done;
        download.total = total;
        // Sizes are divided by 1048576: 5,242,880 of 10,485,760 bytes shows as "下载中 5.0/10.0 MB".
        // Locale.ROOT keeps a dot as the decimal separator.
        String msg = total > 0
                ? String.format(java.util.Locale.ROOT, "下载中 %.1f/%.1f MB", done / 1048576d, total / 1048576d)
                : "下载中 " + String.format(java.util.Locale.ROOT, "%.1f MB", done / 1048576d);
        tasks.progress(task, done, total, msg);
        download.message = msg;
    }

    /**
     * Hashes the whole file in 64 KiB chunks.
     */
    private static void verifySha256(Path file, String expect) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        }
        String got = java.util.HexFormat.of().formatHex(md.digest());
        // HexFormat produces lowercase hex, and the comparison ignores case, so an uppercase hash
        // in the manifest still matches.
        if (!got.equalsIgnoreCase(expect)) {
            throw new IOException("SHA-256 校验不符：期望 " + expect + "，实际 " + got);
        }
    }

    private Path updatesDir() {
        return com.galbevio.core.util.PylonHome.defaultHome().resolve(UPDATES_DIR);
    }

    private Path pendingFile() {
        return updatesDir().resolve(PENDING_FILE);
    }

    /**
     * Overwrites any earlier record. size may be -1, and createdAt is local time without a zone.
     */
    private void writePending(String version, String name, long size, String sha) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", version);
        m.put("file", name);
        m.put("size", size);
        m.put("sha256", sha);
        m.put("createdAt", java.time.LocalDateTime.now().toString());
        Files.writeString(pendingFile(), Json.toJson(m), StandardCharsets.UTF_8);
    }

    /** 读取 pending.json 并严格校验（version/file 必填、文件名不得越界）；坏/丢则清除返 null。 */
    Map<String, Object> readPending() {
        // Beyond reading, this deletes invalid or stale records, so even a status() poll can
        // remove files.
        Path pf = pendingFile();
        if (!Files.isRegularFile(pf)) {
            return null;
        }
        try {
            Map<String, Object> m = Json.map(Files.readString(pf, StandardCharsets.UTF_8));
            String version = Json.str(m, "version");
            String file = Json.str(m, "file");
            // The file name must pass the same character rule as in startDownload(), so a
            // hand-edited record cannot name a path.
            if (version.isBlank() || file.isBlank() || !file.matches("[\\w.\\-]+")) {
                clearPending();
                return null;
            }
            Path jar = updatesDir().resolve(file).normalize();
            // After normalize(), the jar's parent must equal the updates directory exactly, and
            // the file must still exist, or the record is dropped.
            if (!jar.getParent().equals(updatesDir()) || !Files.isRegularFile(jar)) {
                clearPending();
                return null;
            }
            // pending 版本不高于当前运行版本 = 已装上的残留，清除返 null
            if (isNumericVersion(current) && compareVersions(version, current) <= 0) {
                clearPending();
                try {
                    Files.deleteIfExists(jar);
                } catch (IOException ignore) {
                    // 清理失败也返 null
                }
                return null;
            }
            // path is added only to the returned map and is never written to the file; apply()
            // reads it to find the jar.
            m.put("path", jar.toString());
            return m;
        } catch (Exception e) {
            // Unreadable or malformed JSON is treated like a missing record and removed.
            clearPending();
            return null;
        }
    }

    private void clearPending() {
        try {
            Files.deleteIfExists(pendingFile());
        } catch (IOException ignore) {
            // 清理失败不影响调用方
        }
    }

    /** 下载状态 + 已就绪程序包摘要（供前端三态与提示）。 */
    public Map<String, Object> status() {
        // Combines the live download snapshot with the on-disk pending record.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("current", current);
        Map<String, Object> pending = readPending();
        // 下载状态快照；当前无下载进行（含重启后）且磁盘已有就绪程序包时，标为 ready
        Map<String, Object> d = download.snapshot();
        // When no thread is running and a valid package exists, this overrides whatever phase the
        // snapshot holds, including idle after a restart, failed or cancelled.
        if (!dlRunning && pending != null) {
            String v = Json.str(pending, "version");
            long size = longOf(pending.get("size"), -1);
            d.put("phase", "ready");
            d.put("version", v);
            d.put("done", size);
            d.put("total", size);
            d.put("message", "新版本 v" + v + " 已就绪，安装并重启后生效");
        }
        out.put("download", d);
        if (pending == null) {
            // The key is put with null so the pending field is always present in the response.
            out.put("pending", null);
        } else {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("version", Json.str(pending, "version"));
            p.put("file", Json.str(pending, "file"));
            p.put("size", longOf(pending.get("size"), -1));
            out.put("pending", p);
        }
        return out;
    }

    /**
     * 应用已就绪更新，按形态处理：
     * <ul><li>linux：替换当前运行 jar 后安排进程退出（exit 75）；</li>
     *     <li>shell：交由桌面壳替换内嵌 jar，同样安排退出；</li>
     *     <li>windows：运行中的 jar 被锁定无法替换，拒绝并提示手动升级。</li></ul>
     */
    public Map<String, Object> apply() {
        // Only a running download blocks installation; the lock is released before the pending
        // record is read.
        synchronized (dlLock) {
            if (dlRunning) {
                throw new ResponseStatusException(HttpStatus.CONFLICT, "正在下载更新，请等待完成后再安装");
            }
        }
        Map<String, Object> pending = readPending();
        if (pending == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "暂无已就绪的更新：请先下载新版本程序包");
        }
        String version = Json.str(pending, "version");
        String mode = applyMode();
        Map<String, Object> out = buildApplyResponse(mode, pending, version);
        // restarting is true only for shell mode and a successful Linux replacement; the other
        // paths throw before this point.
        if (Boolean.TRUE.equals(out.get("restarting"))) {
            // 延迟退出，先让 HTTP 响应返回
            scheduleExit("shell".equals(mode) ? "桌面壳形态：交由 Electron 替换内嵌 jar" : "Linux 形态：jar 已替换，退出以重启");
        }
        return out;
    }

    /** 组装 apply 响应：按形态执行 jar 替换并给出重启提示。 */
    Map<String, Object> buildApplyResponse(String mode, Map<String, Object> pending, String version) {
        // Shell mode touches no files here, windows always ends in 409, and every other mode
        // string takes the default branch that replaces the jar.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mode", mode);
        out.put("version", version);
        switch (mode) {
            case "shell" -> {
                out.put("restarting", true);
                out.put("restartHint", "桌面端将自动替换程序文件并重新启动，界面会自动恢复（约 10-30 秒）");
            }
            case "windows" -> throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Windows 直接运行 jar 形态无法在运行中替换程序文件（被本进程锁定）：请下载新安装包升级，或使用「检查更新」对话框中的手动命令");
            default -> {
                String rt = runtimeJarPath();
                if (rt.isBlank()) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "未识别运行中 jar 路径（IDE 直跑形态不支持应用内更新，请用安装包或脚本升级）");
                }
                try {
                    // The jar path comes from readPending(). The jar is moved rather than copied,
                    // so afterwards the updates directory no longer holds it, and the next
                    // readPending() clears the stale record.
                    replaceJar(Path.of(rt), Path.of(Json.str(pending, "path")));
                } catch (IOException e) {
                    // Replacement failure becomes a 500, and because the exception propagates,
                    // apply() never schedules the exit.
                    throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                            "替换程序文件失败：" + rootMessage(e));
                }
                out.put("restarting", true);
                out.put("restartHint", linuxRestartHint(rt));
            }
        }
        return out;
    }

    /** 判定更新应用形态：环境变量 PYLON_SHELL=1 → shell；否则按 OS。 */
    String applyMode() {
        // Only the exact value "1" selects shell mode. Any OS name containing "windows", in any
        // case, selects windows, and everything else is treated as linux.
        if ("1".equals(System.getenv("PYLON_SHELL"))) {
            return "shell";
        }
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows") ? "windows" : "linux";
    }

    /** 替换运行 jar：先把旧版改名为 {jar}.bak，再把 pending jar 改名上位；失败时若运行 jar 已不在则从 .bak 还原，并重新抛出。 */
    void replaceJar(Path runtime, Path pendingJar) throws IOException {
        // The backup sits next to the running jar under the same name plus .bak. A leftover backup
        // is overwritten here and deleted at the next startup.
        Path bak = runtime.resolveSibling(runtime.getFileName().toString() + ".bak");
        try {
            Files.move(runtime, bak, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Files.move(pendingJar, runtime, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            try {
                // The restore runs only when the first move succeeded and the second failed. If
                // the first move failed, the running jar is still in place and nothing needs
                // undoing.
                if (!Files.exists(runtime) && Files.exists(bak)) {
                    Files.move(bak, runtime, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignore) {
                // 还原失败时仍抛出原异常
            }
            throw e;
        }
    }

    private String linuxRestartHint(String runtimeJar) {
        // The presence of the /run/systemd/system directory chooses the hint text; nothing here
        // registers or restarts a service.
        if (Files.exists(Path.of("/run/systemd/system"))) {
            return "程序文件已替换，进程即将退出；systemd 将自动拉起新版本（约 3-10 秒后自动恢复）";
        }
        return "程序文件已替换，进程即将退出；请手动重新启动（bin/pylonctl.sh start 或 java -jar " + runtimeJar + "）";
    }

    /** 延迟约 600ms 后以退出码 75 退出进程。 */
    private void scheduleExit(String why) {
        // The 600 ms delay gives the HTTP response time to leave. If the sleep is interrupted, the
        // flag is restored and the process still exits.
        Thread.ofVirtual().name("pylon-update-exit").start(() -> {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            log.info("更新已应用，进程退出以完成安装：{}", why);
            System.exit(EXIT_APPLY);
        });
    }

    /** 启动清扫：updates 目录中只保留有效 pending 的 jar 与 pending.json；并删除运行 jar 旁的 .bak。 */
    @jakarta.annotation.PostConstruct
    void sweepUpdates() {
        // Runs once after dependency injection, so stale downloads and backups are cleared before
        // any request arrives.
        try {
            Path dir = updatesDir();
            if (Files.isDirectory(dir)) {
                Map<String, Object> pending = readPending(); // 无效或已装上的 pending 在此被清除
                String keep = (pending == null) ? "" : Json.str(pending, "file");
                try (java.util.stream.Stream<Path> s = Files.list(dir)) {
                    s.filter(Files::isRegularFile).forEach(p -> {
                        String n = p.getFileName().toString();
                        // With no valid pending record, every regular file except pending.json is
                        // removed.
                        if (!n.equals(keep) && !n.equals(PENDING_FILE)) {
                            try {
                                Files.deleteIfExists(p);
                            } catch (IOException ignore) {
                                // 清扫失败不阻塞启动
                            }
                        }
                    });
                }
            }
            // 上次替换留下的运行 jar 备份，启动即清
            String rt = runtimeJarPath();
            // The .bak file is the one replaceJar() left beside the running jar on the previous
            // install.
            if (!rt.isBlank()) {
                try {
                    Files.deleteIfExists(Path.of(rt + ".bak"));
                } catch (IOException ignore) {
                    // 清理失败不阻塞启动
                }
            }
        } catch (Exception e) {
            // Any sweep failure is logged at debug level and swallowed, so startup continues.
            log.debug("更新目录清扫失败：{}", e.toString());
        }
    }

    /**
     * An unchecked cast of the same map object; callers get a view of the manifest's own map.
     */
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /**
     * Returns null when the key is absent or its value is not a map.
     */
    private static Map<String, Object> subFile(Map<String, Object> files, String key) {
        Object v = files.get(key);
        return (v instanceof Map) ? castMap(v) : null;
    }

    /**
     * Numbers are truncated, so 12.9 becomes 12. Other values are parsed as text after trim();
     * null turns into the text "null", which fails to parse and yields the fallback.
     */
    private static long longOf(Object o, long fallback) {
        if (o instanceof Number num) {
            return num.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Removes just one slash: "a//" becomes "a/".
     */
    private static String trimTrailingSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Accepts dot-separated digits only: "1.2.3" passes, while "1.2.3-rc1" and "unknown" do not.
     */
    private static boolean isNumericVersion(String v) {
        return v != null && v.matches("\\d+(\\.\\d+)*");
    }

    /** 按 . - + 分段数字比较：12 > 9。非数字段按 0 处理，缺少的段按 0 处理。 */
    static int compareVersions(String a, String b) {
        // Examples: "1.10" against "1.9" gives [1,10] and [1,9], so the result is positive. "1.2"
        // equals "1.2.0". "1.2.0-rc1" equals "1.2.0" because "rc1" scores 0.
        String[] pa = a.split("[.\\-+]");
        String[] pb = b.split("[.\\-+]");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long x = i < pa.length ? segment(pa[i]) : 0;
            long y = i < pb.length ? segment(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Any unparsable segment scores 0, including an empty one from "1..2" and a value too large
     * for a long.
     */
    private static long segment(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 沿 cause 链取最深一层异常的消息（无消息时用其 toString）。 */
    private static String rootMessage(Throwable e) {
        // The loop stops at a cause that refers to itself, so a self-referencing exception does
        // not loop forever.
        Throwable r = e;
        while (r.getCause() != null && r.getCause() != r) {
            r = r.getCause();
        }
        return r.getMessage() == null ? r.toString() : r.getMessage();
    }
}
