package com.galbevio.store;

import com.galbevio.core.util.PylonHome;
import com.galbevio.store.db.DatabaseKind;
import com.galbevio.store.db.DbMigrator;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteDataSource;
import org.springframework.stereotype.Service;

/**
 * 自动备份：SQLite 快照（{@link Db#backupTo}）、按设置定时执行与滚动保留、推送到备份中心 / 备份目标库，
 * 以及从快照恢复、接收其它实例推来的快照（中心 inbox）。
 *
 * <p>设置键：{@code general.backup.enabled/intervalHours/keep/dir}；目标库 {@code general.backup.targetKind/Url/User/Pass}
 * （{@code targetExcludeLogs} 排除日志表）；中心 {@code general.backup.centerUrl/centerToken}；接收口令
 * {@code general.backup.receiveToken}（由 BackupController 校验）。上次运行写入内部键 {@code backup.lastAt/lastStatus}。
 *
 * <p>快照存放在 {@link #backupDir()}（未设 dir 时为数据目录下 {@code backups}），收到的快照在其下 {@code inbox}，
 * 列表里以 {@code inbox/文件名} 命名；所有按名访问都限定在备份目录之内。备份与恢复同一时刻只允许一个在执行。
 */
@Service
public class BackupService {
    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    /** 快照文件名：pylon-时间戳.db（时间戳到毫秒，按名排序即按时间排序）。 */
    private static final DateTimeFormatter NAME_TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private static final String INBOX = "inbox";
    /** 定时检查间隔（秒）：每次检查按 enabled/intervalHours 与上次运行时间判断是否到期。 */
    private static final long TICK_SECONDS = 15;

    private final Db db;
    private final SettingService settings;
    private final AtomicBoolean running = new AtomicBoolean();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private ScheduledExecutorService scheduler;

    public BackupService(Db db, SettingService settings) {
        this.db = db;
        this.settings = settings;
    }

    @PostConstruct
    void startSchedule() {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pylon-backup");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::tick, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
    }

    @PreDestroy
    void stopSchedule() { scheduler.shutdownNow(); }

    /** 定时检查：已开启且距上次运行满 intervalHours（可为小数）则执行一次；失败只记状态。 */
    private void tick() {
        try {
            if (!settings.boolOf("general.backup.enabled") || running.get()) return;
            double hours;
            try { hours = Double.parseDouble(settings.get("general.backup.intervalHours").trim()); }
            catch (NumberFormatException e) { hours = 24; }
            if (hours <= 0) return;
            String last = lastAt();
            if (!last.isBlank() && LocalDateTime.now().isBefore(
                    LocalDateTime.parse(last).plusSeconds((long) (hours * 3600)))) return;
            runNow();
        } catch (Exception e) {
            log.warn("定时备份失败: {}", e.getMessage());
        }
    }

    // ---------- 状态 ----------

    /** 当前形态能否做文件快照（仅 SQLite）。 */
    public boolean snapshotCapable() { return db.kind().isSqlite(); }

    public boolean isRunning() { return running.get(); }

    /** 备份目录：设置 general.backup.dir，未设时为数据目录（SQLite 库文件所在目录，否则默认家目录）下 backups。 */
    public Path backupDir() {
        String dir = settings.get("general.backup.dir").trim();
        if (!dir.isEmpty()) return Path.of(dir).toAbsolutePath().normalize();
        String current = db.currentPath();
        Path home = current != null ? Path.of(current).toAbsolutePath().getParent() : PylonHome.defaultHome();
        return home.resolve("backups").toAbsolutePath().normalize();
    }

    public String lastAt() { return settings.get("backup.lastAt"); }

    public String lastStatus() { return settings.get("backup.lastStatus"); }

    /** 本机快照（备份目录下的 .db 文件），新的在前。 */
    public List<Map<String, Object>> listSnapshots() { return listFiles(backupDir(), ""); }

    /** 中心 inbox：其它实例推送来的快照，名称带 {@code inbox/} 前缀。 */
    public List<Map<String, Object>> listInbox() { return listFiles(backupDir().resolve(INBOX), INBOX + "/"); }

    private static List<Map<String, Object>> listFiles(Path dir, String prefix) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Path p : dbFiles(dir)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", prefix + p.getFileName());
            try {
                m.put("sizeBytes", Files.size(p));
                m.put("modifiedAt", LocalDateTime.ofInstant(Files.getLastModifiedTime(p).toInstant(),
                        ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            } catch (IOException e) {
                continue; // 列举期间被删
            }
            out.add(m);
        }
        return out;
    }

    /** 目录下的 .db 普通文件，按修改时间新→旧；目录不存在返回空。 */
    private static List<Path> dbFiles(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".db"))
                    .sorted(Comparator.comparing(BackupService::modified).reversed()
                            .thenComparing(Comparator.reverseOrder()))
                    .toList();
        } catch (IOException e) {
            throw new IllegalStateException("读取备份目录失败: " + e.getMessage(), e);
        }
    }

    private static Instant modified(Path p) {
        try { return Files.getLastModifiedTime(p).toInstant(); } catch (IOException e) { return Instant.EPOCH; }
    }

    // ---------- 备份 ----------

    /**
     * 立即备份一次：SQLite 形态写快照并按 keep 滚动清理、配置了中心则推送；配置了目标库则把当前数据覆盖写入目标库。
     * 已有备份/恢复在执行时抛 IllegalStateException；失败写 lastStatus 后以 IllegalStateException 抛出。
     */
    public Map<String, Object> runNow() {
        return exclusive(() -> {
            Map<String, Object> out = new LinkedHashMap<>();
            String at = Db.now();
            out.put("at", at);
            try {
                String targetUrl = settings.get("general.backup.targetUrl").trim();
                if (!snapshotCapable() && targetUrl.isEmpty()) {
                    throw new IllegalStateException("当前数据库形态（" + db.kind().id()
                            + "）不支持文件快照：请配置备份目标库（general.backup.targetKind / targetUrl）");
                }
                if (snapshotCapable()) {
                    Path dir = backupDir();
                    Files.createDirectories(dir);
                    Path file = dir.resolve("pylon-" + LocalDateTime.now().format(NAME_TS) + ".db");
                    db.backupTo(file.toString());
                    out.put("name", file.getFileName().toString());
                    out.put("sizeBytes", Files.size(file));
                    out.put("pruned", prune(dir, settings.intOf("general.backup.keep", 10)));
                    String center = settings.get("general.backup.centerUrl").trim();
                    if (!center.isEmpty()) out.put("pushed", push(center, file));
                }
                if (!targetUrl.isEmpty()) {
                    DbMigrator.Target target = new DbMigrator.Target(
                            DatabaseKind.fromId(settings.get("general.backup.targetKind")), targetUrl,
                            settings.get("general.backup.targetUser"), settings.get("general.backup.targetPass"));
                    out.put("target", DbMigrator.migrate(db.dataSource(), db.kind(), target, false,
                            settings.boolOf("general.backup.targetExcludeLogs"), true).toMap());
                }
                record(at, "success");
                out.put("status", "success");
                return out;
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                record(at, "failed: " + msg);
                log.warn("备份失败: {}", msg);
                throw new IllegalStateException("备份失败: " + msg, e);
            }
        });
    }

    private void record(String at, String status) {
        settings.putInternal("backup.lastAt", at);
        settings.putInternal("backup.lastStatus", status);
    }

    /** 只保留最新 keep 份快照（keep ≤ 0 不清理），返回删除的文件名。 */
    private static List<String> prune(Path dir, int keep) throws IOException {
        List<String> removed = new ArrayList<>();
        if (keep <= 0) return removed;
        List<Path> files = dbFiles(dir);
        for (Path p : files.subList(Math.min(keep, files.size()), files.size())) {
            Files.deleteIfExists(p);
            removed.add(p.getFileName().toString());
        }
        return removed;
    }

    /** 推送快照到备份中心：POST {centerUrl}/api/backup/receive?name=…，请求头带中心口令。 */
    private String push(String centerUrl, Path file) throws IOException, InterruptedException {
        String base = centerUrl.endsWith("/") ? centerUrl.substring(0, centerUrl.length() - 1) : centerUrl;
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/api/backup/receive?name="
                        + URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8)))
                .timeout(Duration.ofMinutes(5))
                .header("X-Pylon-Backup-Token", settings.get("general.backup.centerToken"))
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofFile(file)).build();
        HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() / 100 != 2) {
            throw new IllegalStateException("推送备份中心失败（HTTP " + r.statusCode() + "）: " + r.body());
        }
        return base;
    }

    // ---------- 按名访问 ----------

    /** 按名取备份目录内的文件（可带 inbox/ 前缀）；越出备份目录或不存在抛 IllegalArgumentException。 */
    private Path resolve(String name) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("缺少备份文件名");
        Path dir = backupDir();
        Path p = dir.resolve(name).normalize();
        if (!p.startsWith(dir) || p.equals(dir)) throw new IllegalArgumentException("备份文件名不合法（须在备份目录内）: " + name);
        if (!Files.isRegularFile(p)) throw new IllegalArgumentException("备份文件不存在: " + name);
        return p;
    }

    public byte[] readBackupBytes(String name) {
        Path p = resolve(name);
        try { return Files.readAllBytes(p); }
        catch (IOException e) { throw new IllegalStateException("读取备份文件失败: " + e.getMessage(), e); }
    }

    public void deleteBackup(String name) {
        Path p = resolve(name);
        try { Files.delete(p); }
        catch (IOException e) { throw new IllegalArgumentException("删除备份文件失败: " + e.getMessage(), e); }
    }

    // ---------- 恢复 ----------

    /** SQLite 形态：用快照整库覆盖当前库文件（SQLite 在线 restore，连接与路径不变）。 */
    public Map<String, Object> restoreFile(String name) {
        Path p = resolve(name);
        return exclusive(() -> {
            String file = p.toString();
            char q = file.contains("'") ? '"' : '\'';
            try (Connection c = db.dataSource().getConnection(); Statement st = c.createStatement()) {
                st.executeUpdate("restore from " + q + file + q);
            } catch (SQLException e) {
                throw new IllegalStateException("恢复失败: " + e.getMessage(), e);
            }
            settings.invalidate();
            log.info("已从快照恢复当前库: {}", p);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("restored", name);
            out.put("dbPath", db.currentPath());
            return out;
        });
    }

    /** 把快照里的数据导入当前库（任意形态；当前库已有数据先清空），逐表核对行数与摘要。 */
    public Map<String, Object> restoreIntoCurrent(String name) {
        Path p = resolve(name);
        return exclusive(() -> {
            SQLiteDataSource src = new SQLiteDataSource();
            src.setUrl("jdbc:sqlite:" + p);
            src.setReadOnly(true);
            try {
                DbMigrator.Result r = DbMigrator.restore(src, DatabaseKind.SQLITE, db.dataSource(), db.kind(), false);
                Map<String, Object> out = r.toMap();
                out.put("restored", name);
                return out;
            } catch (DbMigrator.MigrateException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                settings.invalidate();
            }
        });
    }

    // ---------- 接收 ----------

    /** 中心侧：把推送来的快照存入 inbox/name（同名覆盖）；name 只能是单个文件名。 */
    public Path receiveInbox(String name, InputStream in) throws IOException {
        Path inbox = backupDir().resolve(INBOX);
        Path target = name == null || name.isBlank() ? null : inbox.resolve(name).normalize();
        if (target == null || !inbox.equals(target.getParent()) || !name.equals(target.getFileName().toString())) {
            throw new IllegalArgumentException("备份文件名不合法: " + name);
        }
        Files.createDirectories(inbox);
        Path tmp = Files.createTempFile(inbox, ".recv-", ".part");
        try {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
        log.info("收到备份: {}（{} 字节）", target, Files.size(target));
        return target;
    }

    /** 备份/恢复互斥：已有在执行时拒绝。 */
    private <T> T exclusive(Supplier<T> work) {
        if (!running.compareAndSet(false, true)) throw new IllegalStateException("已有备份或恢复在执行中，请稍后再试");
        try { return work.get(); } finally { running.set(false); }
    }
}
