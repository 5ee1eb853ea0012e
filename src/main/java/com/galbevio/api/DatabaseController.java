/*
 * Serves the panel for the base database: it reports the running database kind and location, runs
 * a preview or a real migration to a non-SQLite target through DbMigrator, and saves or clears the
 * startup config that only takes effect after a restart. Preview and migrate share the busy flag,
 * so only one of them runs at a time, and a second caller gets 409 rather than waiting. A
 * successful migration writes the target into the startup config, while saveConfig writes an
 * address without copying any data. The running process always keeps its current database.
 */
package com.galbevio.api;

import com.galbevio.core.util.PylonHome;
import com.galbevio.store.Db;
import com.galbevio.store.db.DatabaseKind;
import com.galbevio.store.db.DbMigrator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 底座数据库形态面板：查看当前形态 + 迁移/预检 + 引导配置。
 *
 * <p>迁移成功后把目标地址写入引导配置，重启 Pylon 后切换到新库；源库保留未动。
 * 同一时刻只允许一个迁移或预检在执行。
 */
@RestController
@RequestMapping("/api/database")
public class DatabaseController {
    private static final Logger log = LoggerFactory.getLogger(DatabaseController.class);

    private final Db db;
    /**
     * Shared by preview and migrate. It is claimed with compareAndSet before the work starts and
     * cleared in finally, so a failed migration cannot leave it stuck. The config endpoints do not
     * check it.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    public DatabaseController(Db db) {
        this.db = db;
    }

    /** 当前形态 + 待生效的引导配置（与当前运行不同时提示需重启）。 */
    @GetMapping
    public Map<String, Object> get() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dbKind", db.kind().id());
        out.put("dbPath", db.currentPath());
        out.put("dbLocation", db.describeLocation());

        Map<String, String> pending = PylonHome.dbConfigFromConfig();
        out.put("pending", pending);
        // Missing keys fall back to sqlite and an empty url, so a saved config without a kind is
        // compared as sqlite.
        String pendingKind = pending.getOrDefault("pylon.db.kind", "sqlite");
        String pendingUrl = pending.getOrDefault("pylon.db.url", "");
        // An empty config never counts as pending. If the process runs postgres and the config
        // holds kind=postgres with a blank url, the result is false. If the config holds
        // kind=mysql, or a non-blank url that differs from describeLocation(), the result is true.
        boolean restartPending = !pending.isEmpty()
                && (!db.kind().id().equalsIgnoreCase(pendingKind)
                    || (!pendingUrl.isBlank() && !pendingUrl.equals(db.describeLocation())));
        out.put("restartPending", restartPending);
        // The list includes sqlite even though parseTarget refuses it as a migration target,
        // because saveConfig still accepts sqlite.
        out.put("kinds", List.of("sqlite", "postgres", "mysql", "h2"));
        return out;
    }

    /**
     * The flags are Boolean wrappers so that absent JSON fields arrive as null, and callers read
     * null as false through Boolean.TRUE.equals.
     */
    private record TargetBody(String kind, String url, String username, String password,
                              Boolean excludeLogs, Boolean force) {}

    /**
     * Returns 400 for a null body, a blank kind, an id that fromId rejects (its message is passed
     * through), a sqlite target, or a blank url. The url and username are trimmed, the password is
     * kept exactly as sent, and null credentials become "".
     */
    private DbMigrator.Target parseTarget(TargetBody b) {
        if (b == null || b.kind() == null || b.kind().isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "缺少字段 kind");
        }
        DatabaseKind kind;
        try { kind = DatabaseKind.fromId(b.kind()); }
        catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
        if (kind.isSqlite()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "目标形态不支持 sqlite：跨文件搬迁请用「数据目录迁移」（在线、无需重启）");
        if (b.url() == null || b.url().isBlank()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "缺少字段 url（完整 JDBC URL）");
        return new DbMigrator.Target(kind, b.url().trim(),
                b.username() == null ? "" : b.username().trim(),
                b.password() == null ? "" : b.password());
    }

    /** 仅预检，不写引导配置。 */
    @PostMapping("/preview")
    public Map<String, Object> preview(@RequestBody TargetBody body) {
        DbMigrator.Target target = parseTarget(body);
        // parseTarget runs first, so a malformed request fails with 400 without ever taking the
        // flag.
        if (!busy.compareAndSet(false, true))
            throw new ResponseStatusException(HttpStatus.CONFLICT, "已有迁移/预检在执行中");
        try {
            // Passes true where migrate passes false, and never passes force. Only
            // MigrateException is turned into 400; other exceptions propagate, and the finally
            // block still releases the flag.
            DbMigrator.Result r = DbMigrator.migrate(db.dataSource(), db.kind(), target,
                    true, Boolean.TRUE.equals(body.excludeLogs()), false);
            return r.toMap();
        } catch (DbMigrator.MigrateException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage(), e);
        } finally {
            busy.set(false);
        }
    }

    /**
     * 执行迁移 + 校验，成功后<strong>把目标地址写入引导配置</strong>，
     * <strong>重启 Pylon 后才切换到新库</strong>（重启前当前进程仍用原库运行）。
     * 源库保留未动。配置写入失败时返回 configSaved=false，并提示手工指定启动参数。
     */
    @PostMapping("/migrate")
    public Map<String, Object> migrate(@RequestBody TargetBody body) {
        DbMigrator.Target target = parseTarget(body);
        boolean excludeLogs = Boolean.TRUE.equals(body.excludeLogs());
        boolean force = Boolean.TRUE.equals(body.force());
        if (!busy.compareAndSet(false, true))
            throw new ResponseStatusException(HttpStatus.CONFLICT, "已有迁移/预检在执行中");
        try {
            // The startup config below is written only if this call returns without throwing.
            DbMigrator.Result r = DbMigrator.migrate(db.dataSource(), db.kind(), target,
                    false, excludeLogs, force);
            // 迁移成功 → 写入引导配置，重启生效
            Map<String, String> cfg = new LinkedHashMap<>();
            cfg.put("pylon.db.kind", target.kind().id());
            cfg.put("pylon.db.url", target.url());
            cfg.put("pylon.db.username", target.username());
            cfg.put("pylon.db.password", target.password());
            // A failure to write the config is caught on its own. The data is already in the
            // target, so the caller gets the migration result with configSaved=false instead of an
            // error.
            try {
                PylonHome.writeDbConfig(cfg);
            } catch (Exception e) {
                // 数据已迁入目标库，仅配置没写成功——提示手工指定启动参数
                Map<String, Object> out = r.toMap();
                out.put("configSaved", false);
                out.put("note", "数据已迁移到目标库，但写入引导配置失败（" + e.getMessage()
                        + "）。请手工用启动参数 --pylon.db.kind/--pylon.db.url 指向目标库后重启。");
                return out;
            }
            Map<String, Object> out = r.toMap();
            out.put("configSaved", true);
            out.put("note", "迁移与校验完成，目标地址已保存：重启 Pylon 后全部读写切到新库"
                    + "（重启前当前进程仍用原库）。MCP 子进程（Cursor 等）需重启客户端。"
                    + "源库保留未动，确认新库稳定后可自行清理；非 SQLite 形态 + 非回环监听建议同时开启 team 鉴权。");
            // totalRows is read from the map built by r.toMap().
            log.info("跨库迁移完成: kind={} -> {}（{} 行），地址已写入引导配置，重启生效", db.kind().id(), target.kind().id(), out.get("totalRows"));
            return out;
        } catch (DbMigrator.MigrateException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage(), e);
        } finally {
            busy.set(false);
        }
    }

    /**
     * 仅保存目标库地址（不迁移数据）：写入引导配置，重启后生效，新库将从空表开始。
     * 选 sqlite 且地址为空时清除引导配置。
     */
    @PostMapping("/config")
    public Map<String, Object> saveConfig(@RequestBody TargetBody body) {
        // Repeats the kind checks from parseTarget but, unlike it, accepts sqlite and a missing
        // url.
        if (body == null || body.kind() == null || body.kind().isBlank())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "缺少字段 kind");
        DatabaseKind kind;
        try { kind = DatabaseKind.fromId(body.kind()); }
        catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
        String url = body.url() == null ? "" : body.url().trim();
        // 选了非 SQLite 形态却没填地址——拒绝；选 sqlite 且地址空=清除引导配置
        if (!kind.isSqlite() && url.isBlank())
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "非 SQLite 形态必须提供完整 JDBC URL");
        try {
            // sqlite with a blank url clears the config. sqlite with a url writes that url under
            // kind sqlite.
            if (kind.isSqlite() && url.isBlank()) PylonHome.clearDbConfig();
            else {
                Map<String, String> cfg = new LinkedHashMap<>();
                cfg.put("pylon.db.kind", kind.id());
                cfg.put("pylon.db.url", url);
                cfg.put("pylon.db.username", body.username() == null ? "" : body.username().trim());
                cfg.put("pylon.db.password", body.password() == null ? "" : body.password());
                PylonHome.writeDbConfig(cfg);
            }
        } catch (Exception e) {
            // Any failure while writing or clearing becomes a 500 that carries the exception
            // message.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "写入引导配置失败: " + e.getMessage());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // Re-reads the config so the response shows what was actually stored. restartPending is
        // always true here, even after a clear.
        out.put("pending", PylonHome.dbConfigFromConfig());
        out.put("restartPending", true);
        out.put("note", "地址已保存，重启 Pylon 后生效（本接口不迁数据：新库将从空表开始，"
                + "需要带走当前数据请改用「迁移到目标库」）。");
        return out;
    }

    /** 清除已保存的引导配置，重启回落默认配置。 */
    @DeleteMapping("/config")
    public Map<String, Object> clearConfig() {
        try { PylonHome.clearDbConfig(); }
        catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "清除引导配置失败: " + e.getMessage());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // Reports an empty pending map directly instead of re-reading the config.
        out.put("pending", Map.of());
        out.put("note", "已清除保存的库地址，重启后回落默认 SQLite（~/.pylon/pylon.db）。");
        return out;
    }
}
