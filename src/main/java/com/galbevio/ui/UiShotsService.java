/*
 * Cleans the UI screenshot root: run directories named by a run id are removed once no flow_run
 * row has that id, and case- directories are removed once their modification time is more than
 * seven days old. init runs one sweep in the calling thread, then hands sweepQuietly to the shared
 * single daemon thread every six hours. deleteRunShots and collectProjectShotDirs serve cascade
 * deletes instead. Failures are logged at debug or dropped, never thrown to callers.
 */
package com.galbevio.ui;

import com.galbevio.store.Db;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * UI 自动化截图目录的清扫。
 *
 * <p>截图根目录下：轮次截图按 runId 分目录，用例跑的残图按 {@code case-{id}-} 前缀分目录。
 * 一个后台单线程调度扫：
 * <ul>
 *   <li>{@link #init} 后立即扫一次，之后每 6 小时扫；</li>
 *   <li>扫描规则——用 runId 命名的目录（hex）库里找不到对应 flow_run 即孤儿；{@code case-} 前缀目录
 *       最近修改时间早于 7 天即清；其余一律保留。</li>
 * </ul>
 * {@link #deleteRunShots}/{@link #collectProjectShotDirs} 供删轮次 / 删项目时级联调用。清扫静默
 * （日志 + 忽略异常）。
 */
@Service
public class UiShotsService {

    private static final Logger log = LoggerFactory.getLogger(UiShotsService.class);

    /** 用例跑的残图保留天数。 */
    private static final long CASE_KEEP_DAYS = 7;

    private final Db db;

    public UiShotsService(Db db) {
        this.db = db;
    }

    /** 启动后立即扫一次再周期扫——之后每 6 小时一次。 */
    @PostConstruct
    void init() {
        sweepOrphans();
        // Fixed delay counts six hours from the end of each sweep, so runs never overlap; SWEEPER
        // is static, so every instance schedules onto the same thread.
        SWEEPER.scheduleWithFixedDelay(this::sweepQuietly, 6, 6, TimeUnit.HOURS);
    }

    /**
     * 删某轮次的截图目录（{@code ui-shots/{runId}/}），删不掉静默。runId 非法则静默不动。
     */
    public void deleteRunShots(String runId) {
        // safeName forbids slashes and dots, so the id stays a single segment and cannot step
        // outside the screenshot root.
        if (runId == null || runId.isBlank() || !safeName(runId)) return;
        deleteRecursively(UiPaths.shotsDir(runId));
    }

    /**
     * 收集项目下所有轮次 / 用例跑的截图目录名（级联清扫用），须在删 DB 行前调。
     */
    public List<String> collectProjectShotDirs(String projectId) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row :
                db.query("SELECT id FROM flow_run WHERE project_id=?", projectId)) {
            // Run ids go in unchanged because their directories are named by the id itself.
            out.add(String.valueOf(row.get("id")));
        }
        for (Map<String, Object> row :
                db.query("SELECT id FROM test_case WHERE project_id=?", projectId)) {
            // The trailing dash keeps case 1 from matching case-12- directories.
            String prefix = "case-" + row.get("id") + "-";
            // 列 ui-shots/ 下目录名以 case-{id}- 开头的
            Path root = UiPaths.shotsRoot();
            // continue rather than return keeps the run ids already gathered; with no root, each
            // case simply adds nothing.
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.list(root)) {
                s.filter(p -> Files.isDirectory(p)
                                && p.getFileName().toString().startsWith(prefix))
                        .forEach(p -> out.add(p.getFileName().toString()));
            } catch (IOException ignore) {
                // 列目录失败跳过本用例残图（静默）
            }
        }
        return out;
    }

    /**
     * 一次清扫：孤儿 runId 目录直接删、过期 case-* 残图按修改时间删，其余保留。
     * 包可见供周期任务复用；单个目录处理失败只记 debug。
     */
    void sweepOrphans() {
        Path root = UiPaths.shotsRoot();
        if (!Files.isDirectory(root)) return;
        // 7 days is 7 × 24 × 3600 × 1000 = 604,800,000 ms, and a case- directory last modified
        // before now minus that counts as expired.
        long cutoff = System.currentTimeMillis() - CASE_KEEP_DAYS * 24L * 3600L * 1000L;
        try (Stream<Path> s = Files.list(root)) {
            s.filter(dir -> Files.isDirectory(dir))
                    .forEach(p -> {
                        String name = p.getFileName().toString();
                        // The case- test is checked first, so such names are never looked up in
                        // flow_run.
                        boolean isCase = name.startsWith("case-");
                        boolean hex = name.matches("[0-9a-f]{4,32}"); // runId 形态：hex
                        if (!isCase && !hex) return; // 非轮次/残图目录，不动
                        try {
                            if (isCase) {
                                // Only the directory's own timestamp counts; File.lastModified
                                // returns 0 on an I/O error, which is also before the cutoff.
                                if (p.toFile().lastModified() < cutoff) deleteRecursively(p);
                            } else {
                                Map<String, Object> run =
                                        db.queryOne("SELECT id FROM flow_run WHERE id=?", name);
                                // A hex name with no matching row is an orphan; a database error
                                // is caught below, and the directory is kept until the next round.
                                if (run == null) deleteRecursively(p); // runId 在库里找不到 → 孤儿
                            }
                        } catch (RuntimeException e) {
                            // 记 debug，下次再扫
                            log.debug("UI 截图清扫单目录失败（{}）：{}", name, e.getMessage());
                        }
                    });
        } catch (IOException e) {
            // A listing failure abandons this round only; the next scheduled run tries again.
            log.debug("UI 截图清扫扫目录失败：{}", e.getMessage());
        }
    }

    /** 专用单线程调度器，设 daemon 不阻塞 JVM 退出。 */
    private static final ScheduledExecutorService SWEEPER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "pylon-ui-shots-cleanup");
                t.setDaemon(true);
                return t;
            });

    private void sweepQuietly() {
        try {
            // Catching everything matters because the executor suppresses all later runs of a
            // periodic task once one run throws.
            sweepOrphans();
        } catch (Exception e) {
            log.debug("UI 截图定时清扫异常（忽略）：{}", e.getMessage());
        }
    }

    /**
     * runId 安全单段校验：只许 [0-9a-zA-Z-]、长度 4~64，防路径穿越。
     */
    public static boolean safeName(String runId) {
        // Example: abc-1234 passes, while ../x or a three-character id fails.
        return runId != null && runId.matches("[0-9a-zA-Z-]{4,64}");
    }

    /** 递归删目录及其内容，删不掉静默。 */
    private static void deleteRecursively(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // sorted 反序：先删子再删父
            List<Path> all = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path p : all) {
                try {
                    // A file that cannot be removed leaves its parent non-empty, so that parent's
                    // delete also fails quietly while its siblings are still removed.
                    Files.deleteIfExists(p);
                } catch (IOException ignore) {
                    /* 单个文件删不掉不影响整体 */
                }
            }
        } catch (IOException ignore) {
            /* 遍历失败静默 */
        }
    }
}
