/*
 * Stages temporary files for the request sender under a per-user folder with uploads and downloads
 * subfolders. Uploads are copied from multipart requests into files named by a random 12-hex id
 * plus a cleaned name. Downloads are streamed into a file named by the id alone, and a JSON
 * sidecar holds the name, content type and truncation flag, which takeDownload reads back. init
 * must run first: it creates both folders, sweeps once, then schedules a daemon sweep every six
 * hours that deletes old regular files; shutdown stops that thread.
 */
package com.galbevio.core.http;

import com.galbevio.core.util.Json;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 发包器的临时文件暂存：封装 {@code ~/.pylon/files/} 下的上传（uploads/）与下载（downloads/）两个目录，
 * 并负责大小限制、7 天 GC、文件名清洗。
 *
 * <p>下载落盘到 downloads/，返回 download_id，之后凭 id 通过 {@link #takeDownload(String)} 取回。
 * 上传文件落地到 uploads/。
 *
 * <p>限额与保留期写死，不暴露配置：{@link #MAX_SPOOL_BYTES} 单次 ≤ 512 MiB，超出截断；
 * 最后修改时间超过 7 天即清理。所有路径都解析进 {@link #root()}。
 */
@Component
public class FileSpoolService {

    /** 单次暂存（上传或下载）的字节上限。 */
    public static final long MAX_SPOOL_BYTES = 512L * 1024 * 1024;

    /** 文件「最后修改时间」在此天数后被 GC。 */
    private static final long RETENTION_DAYS = 7;
    private static final long SWEEP_INTERVAL_HOURS = 6;
    /**
     * takeDownload accepts only ids of this shape, which is exactly what newId produces: 12
     * lowercase hex digits. So a caller cannot name a path outside downloads/ or a sidecar ending
     * in .json.
     */
    private static final String ID_PATTERN = "[0-9a-f]{12}";

    /** 一次上传暂存的结果。 */
    public record Upload(String id, String path, String name, long size) {}

    /** 一次下载暂存的结果。 */
    public record Download(String id, Path path, String name, String contentType, long size, boolean truncated) {}

    /**
     * Resolved from the user.home system property when the bean is built; every path the service
     * hands out lies under it.
     */
    private final Path root = Path.of(System.getProperty("user.home"), ".pylon", "files");
    private final Path uploadsDir = root.resolve("uploads");
    private final Path downloadsDir = root.resolve("downloads");

    private ScheduledExecutorService sweeper;

    @PostConstruct
    void init() {
        try {
            Files.createDirectories(uploadsDir);
            Files.createDirectories(downloadsDir);
        } catch (IOException e) {
            throw new IllegalStateException("无法创建暂存目录 " + root + ": " + e.getMessage(), e);
        }
        // The first sweep runs synchronously, so stale files from an earlier run are gone before
        // any request is served; the scheduled runs start only after one full interval.
        sweep();
        sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pylon-file-spool-cleanup");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, the next sweep is timed from the end of the previous one, so sweeps
        // never overlap. sweepQuietly stops an exception from suppressing all later runs, which is
        // what an exception thrown from a scheduled task does.
        sweeper.scheduleWithFixedDelay(this::sweepQuietly,
                SWEEP_INTERVAL_HOURS, SWEEP_INTERVAL_HOURS, TimeUnit.HOURS);
    }

    @PreDestroy
    void shutdown() {
        if (sweeper != null) sweeper.shutdownNow();
    }

    /** 暂存根目录。 */
    public Path root() { return root; }

    // ───────────────────────── uploads ─────────────────────────

    /** 把前端上传的 multipart 文件落到 {@code uploads/}，返回带 id 的结果。 */
    public Upload saveUpload(MultipartFile file) {
        if (file == null || file.isEmpty()) throw new IllegalArgumentException("上传文件为空");
        String id = newId();
        String name = sanitizeName(file.getOriginalFilename());
        // The id prefix keeps two uploads with the same cleaned name apart, e.g. id a1b2c3d4e5f6
        // and name report.pdf give a1b2c3d4e5f6--report.pdf.
        Path target = uploadsDir.resolve(id + "--" + name);
        try {
            file.transferTo(target);
        } catch (IOException | IllegalStateException e) {
            // I/O failures and the state error that transferTo can raise both become
            // IllegalArgumentException, so callers handle one type.
            throw new IllegalArgumentException("保存上传文件失败: " + e.getMessage(), e);
        }
        long size;
        // The size is read back from disk; if that read fails, the size the multipart part
        // reported is used instead.
        try { size = Files.size(target); } catch (IOException e) { size = file.getSize(); }
        return new Upload(id, target.toAbsolutePath().toString(), name, size);
    }

    // ───────────────────────── downloads ─────────────────────────

    /**
     * 流式落盘 {@code prefix + in} 拼成的下载。{@code prefix} 是已经 peek 了一段的字节（可为 null）。
     * 超过 {@link #MAX_SPOOL_BYTES} 即截断，此时 {@code Download.truncated=true}。
     */
    public Download putDownload(InputStream in, byte[] prefix, String fileName, String contentType) throws IOException {
        String id = newId();
        // The data file is named by the bare id with no extension, so the original name survives
        // only in the sidecar.
        Path target = downloadsDir.resolve(id);
        long written = 0;
        boolean truncated = false;
        String name = sanitizeName(fileName);
        try (OutputStream out = Files.newOutputStream(target)) {
            if (prefix != null) {
                out.write(prefix);
                // The prefix is written whole and counted even if it alone exceeds the limit; in
                // that case the loop below writes nothing more.
                written += prefix.length;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                long room = MAX_SPOOL_BYTES - written;
                // Reached when an earlier read filled the limit exactly and more data still
                // arrives; the extra bytes are left unread.
                if (room <= 0) { truncated = true; break; }
                // len is the part of this read that still fits. E.g. with 100 bytes of room and an
                // 8192-byte read, 100 bytes are written, written reaches the limit and the
                // download is marked truncated.
                int len = (int) Math.min(n, room);
                out.write(buf, 0, len);
                written += len;
                if (len < n) { truncated = true; break; }
            }
        }
        // 同目录附一份 .json 旁路 meta，便于 takeDownload 拿回 contentType
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("name", name);
        // A null or blank content type is stored as application/octet-stream, the same default
        // takeDownload falls back to.
        meta.put("contentType", (contentType == null || contentType.isBlank()) ? "application/octet-stream" : contentType);
        meta.put("truncated", truncated);
        Files.writeString(metaPath(id), Json.toJson(meta));
        // The size reported is the count of bytes written, prefix included.
        return new Download(id, target, name, String.valueOf(meta.get("contentType")), written, truncated);
    }

    /** 按 id 取已落盘的下载；id 非法或不存在返回 null。 */
    public Download takeDownload(String id) {
        if (id == null || !id.matches(ID_PATTERN)) return null;
        Path file = downloadsDir.resolve(id);
        // A missing data file means an unknown id; the sidecar itself is optional.
        if (!Files.isRegularFile(file)) return null;
        String name = id, contentType = "application/octet-stream";
        boolean truncated = false;
        try {
            // Any failure to read or parse the sidecar is swallowed, and the defaults above stay:
            // the id as the name, octet-stream, and not truncated.
            Map<String, Object> meta = Json.map(Files.readString(metaPath(id)));
            if (!Json.str(meta, "name").isBlank()) name = Json.str(meta, "name");
            if (!Json.str(meta, "contentType").isBlank()) contentType = Json.str(meta, "contentType");
            truncated = Boolean.TRUE.equals(meta.get("truncated"));
        } catch (Exception ignored) {
        }
        long size;
        // The size comes from the file on disk, not from the sidecar.
        try { size = Files.size(file); } catch (IOException e) { return null; }
        return new Download(id, file, name, contentType, size, truncated);
    }

    // ───────────────────────── 工具 ─────────────────────────

    /** 文件名清洗：剥路径分隔符、控制字符、常见非法字符；兜底 "download"，保留末尾最多 120 个字符。 */
    private static String sanitizeName(String raw) {
        String name = raw == null ? "" : raw;
        // Only the text after the last forward slash or backslash is kept, e.g. ../x/y.txt becomes
        // y.txt.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Drops control characters below space, plus quotes, colon, angle brackets, pipe,
            // question mark and asterisk.
            if (c < 0x20 || c == '"' || c == '\'' || c == ':' || c == '<' || c == '>'
                    || c == '|' || c == '?' || c == '*') continue;
            sb.append(c);
        }
        name = sb.toString().trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "download";
        // Keeping the tail preserves the extension; a 130-character name loses its first 10
        // characters.
        return name.length() > 120 ? name.substring(name.length() - 120) : name;
    }

    private Path metaPath(String id) { return downloadsDir.resolve(id + ".json"); }

    /** 取随机 UUID 的前 12 个 hex 作为 id。 */
    private static String newId() {
        // UUID.toString uses lowercase hex, so after the dashes are removed the first 12
        // characters always match ID_PATTERN.
        return java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private void sweepQuietly() {
        try { sweep(); } catch (Exception ignored) {}
    }

    /**
     * 删除 uploads / downloads 下「最后修改时间」距今超过 {@link #RETENTION_DAYS} 天的文件。
     * 两个目录规则一致。
     * 异常静默吞掉：单个文件删不掉不拖垮整次扫描。
     */
    void sweep() {
        // The cutoff is now minus seven days; a file last modified eight days ago is deleted, and
        // one modified six days ago is kept.
        Instant deadline = Instant.now().minus(RETENTION_DAYS, ChronoUnit.DAYS);
        sweepDir(uploadsDir, deadline);
        sweepDir(downloadsDir, deadline);
    }

    private void sweepDir(Path dir, Instant deadline) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            // Only regular files directly in the folder are examined, so subfolders are neither
            // entered nor removed, and data files and sidecars age independently by their own
            // modification times.
            files.filter(Files::isRegularFile).forEach(p -> {
                try {
                    Instant mtime = Files.getLastModifiedTime(p).toInstant();
                    if (mtime.isBefore(deadline)) Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

}
