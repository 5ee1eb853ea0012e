/*
 * Keeps per-project PNG baseline images under UiPaths.baselineDir and lists, writes, copies and
 * deletes them. Each single-file operation resolves its path through baselineFile. That method
 * checks the project ID with UiShotsService.safeName, reduces the name with sanitizeName, and
 * rejects a normalized path outside baselinesRoot. Write, copy and delete failures are rethrown as
 * IllegalStateException. Listing and whole-directory removal swallow I/O errors instead.
 */
package com.galbevio.ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * UI 视觉基线管理：基线 PNG 按项目存放在 {@link UiPaths#baselineDir} 下。
 * <ul>
 *   <li>名称与路径严格过滤，防目录穿越写出 baselines 根目录之外；</li>
 *   <li>单文件大小上限，防巨图撑爆磁盘。</li>
 * </ul>
 */
@Service
public class UiBaselinesService {

    private static final Logger log = LoggerFactory.getLogger(UiBaselinesService.class);
    /**
     * 20 × 1024 × 1024 = 20971520 bytes. save checks the byte array against it, and the error
     * message reports it as 20MB.
     */
    public static final long MAX_BASELINE_BYTES = 20L * 1024 * 1024;

    /** 名称合法化：只留字母数字与 - _，其余折叠为单个连字符，限长并去首尾连字符，空串落回 "baseline"。 */
    public static String sanitizeName(String raw) {
        if (raw == null) return "baseline";
        StringBuilder sb = new StringBuilder();
        // At most the first 256 code points are read. Each run of disallowed characters becomes
        // one hyphen. For example, "Login page/首页!" becomes "Login-page-首页-", and the trailing
        // hyphen is stripped later.
        raw.codePoints().limit(256).forEach(cp -> {
            if (Character.isLetterOrDigit(cp) || cp == '-' || cp == '_') {
                sb.appendCodePoint(cp);
            } else if (sb.isEmpty() || sb.charAt(sb.length() - 1) != '-') {
                sb.append('-');
            }
        });
        String out = sb.toString();
        // The 64 cap counts UTF-16 chars and runs before trimming, so a cut that ends on a hyphen
        // is trimmed too.
        if (out.length() > 64) out = out.substring(0, 64);
        out = out.replaceAll("^-+|-+$", "");
        // Input made only of disallowed characters, such as "!!!", reduces to "-", then to "", and
        // so becomes "baseline".
        return out.isEmpty() ? "baseline" : out;
    }

    /** 基线文件解析：名称过滤 + 路径越界硬防（拼出来的最终路径必须仍在 baselines 根内）。 */
    public static Path baselineFile(String projectId, String name) {
        if (!UiShotsService.safeName(projectId)) {
            throw new IllegalArgumentException("项目 ID 形态非法: " + projectId);
        }
        String safe = sanitizeName(name);
        // The result is normalized before the prefix check, so a projectId that passes safeName
        // but resolves outside baselinesRoot is still rejected.
        Path file = UiPaths.baselineDir(projectId).resolve(safe + ".png").normalize();
        if (!file.startsWith(UiPaths.baselinesRoot())) {
            throw new IllegalArgumentException("基线路径越界: " + name);
        }
        return file;
    }

    /** 该项目基线清单（按名称排序）。非法项目 ID/目录不存在返空。 */
    public List<Map<String, Object>> list(String projectId) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!UiShotsService.safeName(projectId)) return out;
        Path dir = UiPaths.baselineDir(projectId);
        if (!Files.isDirectory(dir)) return out;
        // Directories and non-.png files are skipped, and each name is the file name minus its
        // .png suffix.
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".png"))
                    .forEach(p -> {
                        String file = p.getFileName().toString();
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("name", file.substring(0, file.length() - ".png".length()));
                        try {
                            m.put("bytes", Files.size(p));
                            m.put("updatedAt", Files.getLastModifiedTime(p).toMillis());
                        } catch (IOException ignore) {
                            m.put("bytes", 0);
                            m.put("updatedAt", 0);
                        }
                        out.add(m);
                    });
        } catch (IOException e) {
            log.debug("基线清单扫描失败（project={}）：{}", projectId, e.getMessage());
        }
        // Sorting compares names as strings, so the order is case-sensitive by char value.
        out.sort(Comparator.comparing(m -> String.valueOf(m.get("name"))));
        return out;
    }

    /**
     * 写入/覆盖基线，同名覆盖。内容为空/大小越限/非法名/路径越界抛 {@link IllegalArgumentException}。
     */
    public String save(String projectId, String name, byte[] png) {
        if (png == null || png.length == 0) {
            throw new IllegalArgumentException("基线内容为空");
        }
        if (png.length > MAX_BASELINE_BYTES) {
            throw new IllegalArgumentException("基线文件超过上限 " + (MAX_BASELINE_BYTES / 1024 / 1024) + "MB");
        }
        // Empty and oversized content are rejected before the name and path checks, so those
        // errors are reported first.
        Path file = baselineFile(projectId, name);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, png);
        } catch (IOException e) {
            throw new IllegalStateException("基线写入失败: " + e.getMessage(), e);
        }
        // The returned value is the sanitized file name including .png, which may differ from the
        // requested name.
        return file.getFileName().toString();
    }

    /**
     * 从现有文件复制为基线（同名覆盖）。源文件由调用方解析，本服务只负责落基线目录。
     */
    public void copyFrom(String projectId, String name, Path source) {
        Path file = baselineFile(projectId, name);
        try {
            Files.createDirectories(file.getParent());
            // REPLACE_EXISTING lets a same-named baseline be overwritten; without it the copy
            // would fail when the file exists.
            Files.copy(source, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("基线写入失败: " + e.getMessage(), e);
        }
    }

    /** 删除单条基线，不存在时无操作。 */
    public void delete(String projectId, String name) {
        try {
            // An illegal project ID or out-of-bounds path throws IllegalArgumentException from
            // baselineFile before any deletion.
            Files.deleteIfExists(baselineFile(projectId, name));
        } catch (IOException e) {
            throw new IllegalStateException("基线删除失败: " + e.getMessage(), e);
        }
    }

    /** 清除整个项目的基线目录。非法项目 ID 静默忽略。 */
    public void deleteProjectDir(String projectId) {
        if (!UiShotsService.safeName(projectId)) return;
        deleteRecursively(UiPaths.baselineDir(projectId));
    }

    private static void deleteRecursively(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when its own delete runs.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignore) {
                    // 单文件删除失败不阻断其余清理
                }
            });
        } catch (IOException ignore) {
            // 遍历失败静默忽略
        }
    }
}
