/*
 * Serves the general.* settings over REST and moves the SQLite data directory while the app is
 * running. get() builds the settings view from the general.* keys in SettingService.DEFAULTS and
 * adds the database kind, path and location, the absolute log path and the data-directory pointer.
 * put() and reset() hand their changes to SettingService and then call get(), so the client gets
 * back what is now stored. migrateDataDir runs in a strict order: check the target, write the
 * pointer, copy the database, undo the pointer if the copy fails, then switch the live Db.
 */
package com.galbevio.api;

import com.galbevio.core.util.PylonHome;
import com.galbevio.store.Db;
import com.galbevio.store.SettingService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 通用设置 —— general.* 设置项的读取、写入与恢复默认，以及数据目录迁移。
 */
@RestController
public class GeneralSettingsController {

    private static final Logger log = LoggerFactory.getLogger(GeneralSettingsController.class);

    private final SettingService settings;
    private final Db db;
    /**
     * Comes from logging.file.name, with ./logs/pylon.log as the default; it is only reported by
     * get(), never opened here.
     */
    private final String logFile;

    public GeneralSettingsController(SettingService settings, Db db,
                                    @Value("${logging.file.name:./logs/pylon.log}") String logFile) {
        this.settings = settings;
        this.db = db;
        this.logFile = logFile;
    }

    /** 返回 general.* 全量 + 当前数据库/数据目录/日志路径（只读展示） */
    @GetMapping("/api/settings/general")
    public Map<String, Object> get() {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, String> values = new LinkedHashMap<>();
        // The keys come from DEFAULTS, not from stored rows, so only general.* keys that have a
        // default appear, in DEFAULTS iteration order.
        for (String key : SettingService.DEFAULTS.keySet()) {
            if (key.startsWith("general.")) values.put(key, settings.get(key));
        }
        out.put("settings", values);
        out.put("dbKind", db.kind().id());
        out.put("dbPath", db.currentPath());
        out.put("dbLocation", db.describeLocation());       // 用户可读位置
        // toAbsolutePath resolves a relative path against the working directory but does not
        // normalize it: run from /srv, the default becomes /srv/./logs/pylon.log.
        out.put("logPath", Path.of(logFile).toAbsolutePath().toString());
        out.put("defaultHome", PylonHome.defaultHome().toString());
        out.put("home", PylonHome.homeFromConfig());        // 空串 = 默认
        return out;
    }

    /** 写入设置：body 整体交给 SettingService 处理，返回最新设置 */
    @PutMapping("/api/settings/general")
    public Map<String, Object> put(@RequestBody Map<String, Object> body) {
        // A null body becomes an empty map, so update still runs and the response is the freshly
        // re-read state from get().
        settings.update(body == null ? Map.of() : body);
        return get();
    }

    /** 恢复默认：body.keys 指定键 / 省略则全部 general.* */
    @PostMapping("/api/settings/general/reset")
    public Map<String, Object> reset(@RequestBody(required = false) Map<String, Object> body) {
        List<String> keys = new ArrayList<>();
        // Only a List under "keys" counts: null elements are dropped and the rest are stringified,
        // so 5 becomes "5". An empty list resets nothing. A missing or non-list "keys" resets
        // every general.* key. Listed keys are not limited to general.* here.
        if (body != null && body.get("keys") instanceof List<?> list) {
            for (Object k : list) if (k != null) keys.add(String.valueOf(k));
        } else {
            for (String key : SettingService.DEFAULTS.keySet()) if (key.startsWith("general.")) keys.add(key);
        }
        settings.resetToDefaults(keys);
        return get();
    }

    /**
     * 迁移数据目录 —— 请求体 {@code {"path":"..."}}，新数据库落在 {path}/pylon.db。
     * <p>仅 SQLite；目标不得是当前目录，且不得已存在 pylon.db。流程：写入数据目录指针
     * （{@link PylonHome#writeHome}）→ 备份当前库到新位置（失败则尽力回滚指针）→ {@link Db#relocate} 切换到新库。
     * 旧目录数据保留不动。
     */
    @PutMapping("/api/settings/data-dir")
    public Map<String, Object> migrateDataDir(@RequestBody Map<String, Object> body) {
        // Other database kinds take their location from pylon.db.url, so this method refuses them
        // before touching any file.
        if (!db.kind().isSqlite()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "当前数据库形态为 " + db.kind().id() + "，数据位置由启动配置 pylon.db.url 决定，不支持运行期迁移数据目录");
        }
        // String.valueOf(null) yields "null", so the "null" check rejects both a missing path and
        // a literal "null" string.
        String raw = body == null ? null : String.valueOf(body.get("path"));
        if (raw == null || raw.isBlank() || "null".equals(raw)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "缺少字段 path");
        }
        // Normalizing makes "/data/a/../b" compare equal to "/data/b". The equality check below
        // only catches the same directory; the current home is taken as the parent of the live
        // database file.
        Path target = Path.of(raw.trim()).toAbsolutePath().normalize();
        Path currentDb = Path.of(db.currentPath());
        Path currentHome = currentDb.getParent();
        if (target.equals(currentHome)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "目标目录就是当前数据目录");
        }
        // The database file name in the target directory is always pylon.db.
        Path newDb = target.resolve("pylon.db");
        try {
            // The 400 thrown inside the try is rethrown at 113 as it is, so the catch-all at 114
            // does not wrap it into a "directory not usable" message.
            if (Files.exists(newDb)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "目标目录已存在数据库（" + newDb + "），迁移会覆盖它——请换一个空目录或先清理");
            }
            // Succeeds when the directory already exists. Permission errors, or a regular file in
            // the way, become a 400.
            Files.createDirectories(target);
        } catch (ResponseStatusException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "目标目录不可用: " + e.getMessage());
        }
        // 先写指针，备份失败时再回滚到原指针
        String previousPointer = PylonHome.homeFromConfig();
        try {
            // The pointer is written before copying. If this write fails, nothing has been copied
            // yet and the live database is unchanged.
            PylonHome.writeHome(target.toString());            // 立即持久化新目标
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "写入数据目录指针失败: " + e.getMessage());
        }
        try {
            db.backupTo(newDb.toString());
        } catch (Exception e) {
            // 拷库失败：撤销已持久化的指针，保持旧库可启动（尽力而为）
            try {
                // A blank previous pointer is restored by deleting PylonHome.configFile() rather
                // than by writing an empty value.
                if (previousPointer.isBlank()) Files.deleteIfExists(PylonHome.configFile());
                else PylonHome.writeHome(previousPointer);
            } catch (Exception rollback) {
                // A rollback failure is only logged. The original copy error is still the one
                // thrown at 134.
                log.error("数据目录迁移失败且指针回滚失败，请手工检查 {}: {}", PylonHome.configFile(), rollback.getMessage());
            }
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
        // Runs only after a successful backup. The old directory and its database are left in
        // place.
        db.relocate(newDb.toString());                         // 热切换到新库
        log.info("数据目录已迁移: {} -> {}", currentDb, newDb);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dbPath", db.currentPath());
        // sizeOf returns -1 if the size cannot be read, so the migration that already happened is
        // still reported as done.
        out.put("sizeBytes", sizeOf(newDb));
        // getParent is null for a path with no parent; that case is reported as an empty string.
        out.put("oldHome", currentHome == null ? "" : currentHome.toString());
        out.put("note", "本进程已切换到新库；旧目录数据保留未动（确认无误后可自行删除）。日志路径与新库位置在下次启动后生效；正在运行的 MCP 子进程（Cursor 等）请重启客户端以使用新数据目录。");
        return out;
    }

    /**
     * Returns -1 on any failure instead of throwing.
     */
    private long sizeOf(Path p) {
        try { return Files.size(p); } catch (Exception e) { return -1; }
    }
}
