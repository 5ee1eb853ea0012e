/*
 * Reads and writes key/value rows in the setting table through Db, layered over the built-in
 * DEFAULTS map. Reads go through a snapshot of stored non-blank values, loaded on first use and
 * held in a volatile field. Each write path that changes rows nulls that field, so the next read
 * reloads from the table. update writes only keys that exist in DEFAULTS, putInternal only keys on
 * a small internal list, and resetToDefaults deletes rows so the defaults show through again.
 */
package com.galbevio.store;

import com.galbevio.core.util.Json;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 全局设置（{@code setting} 表）。键值存字符串，未设时回落内建默认；可批量修改与恢复默认。
 */
@Service
public class SettingService {

    /** 内建默认值（键 → 字符串）。缺省 / 恢复默认 / 未设时取这里。 */
    public static final Map<String, String> DEFAULTS = buildDefaults();

    private final Db db;
    /** 写后置空、读懒载；null = 待重载。 */
    private volatile Map<String, String> cache;

    public SettingService(Db db) { this.db = db; }

    /**
     * A LinkedHashMap keeps insertion order, and all() returns entries in that order.
     */
    private static Map<String, String> buildDefaults() {
        Map<String, String> m = new LinkedHashMap<>();
        // AI 助手（默认开启）
        m.put("ai.agent.enabled", "true");
        m.put("ai.agent.maxRetries", "3");
        // HTTP 全局请求超时三档；connect/call 默认 0=不限。
        m.put("general.http.timeoutSeconds", "30"); // 读写（readWriteTimeout）
        m.put("general.http.connectTimeoutSeconds", "0");     // 连接建立；0=不限（默认）
        m.put("general.http.callTimeoutSeconds", "0");        // 单次调用总时限；0=不限（默认）
        // 界面
        m.put("general.ui.theme", "system"); // system | light | dark
        // 网络
        m.put("general.network.cookieEnabled", "true");   // 全局是否自动处理 Cookie
        m.put("general.network.cookiePersist", "true");    // Cookie 是否持久化
        m.put("general.network.followRedirects", "true");  // 自动重定向
        // SSL 校验总开关，默认开（true）。
        m.put("general.network.verifySsl", "true");
        // 代理（默认关闭）。类型 http/socks
        m.put("general.network.proxyEnabled", "false");
        // Empty defaults also make get return "" for these keys until a value is stored.
        m.put("general.network.proxyHost", "");
        m.put("general.network.proxyPort", "");
        m.put("general.network.proxyType", "http");
        m.put("general.network.proxyUser", "");
        m.put("general.network.proxyPass", "");
        // 免代理主机/网段：逗号分隔（如 127.0.0.1,*.internal,192.168.0.0/16）。
        m.put("general.network.proxyBypass", "");
        // 客户端证书(双向 mTLS)：证书文件路径 + 口令。
        m.put("general.network.clientCertPath", "");
        m.put("general.network.clientCertPass", "");
        // 自定义 CA 证书(信任根)：CA 证书文件路径。
        m.put("general.network.caCertPath", "");
        // 连接池 keep-alive：maxIdle=保活条数；timeoutSec=空闲多久回收。
        m.put("general.network.keepAliveMaxIdle", "32");
        m.put("general.network.keepAliveTimeoutSec", "300");
        // 更新：自动检查、镜像链（逗号分隔）、自动下载。
        m.put("general.update.autoCheck", "true");
        m.put("general.update.mirrors", "");
        m.put("general.update.autoDownload", "true");
        // 自动备份：默认关；间隔按小时、保留份数为滚动上限。
        m.put("general.backup.enabled", "false");
        m.put("general.backup.intervalHours", "24");
        m.put("general.backup.keep", "10");
        m.put("general.backup.dir", "");
        // 备份目标（形态+连接）：url/user/pass 为目标连接；excludeLogs=排除日志表。
        m.put("general.backup.targetKind", "");
        m.put("general.backup.targetUrl", "");
        m.put("general.backup.targetUser", "");
        m.put("general.backup.targetPass", "");
        m.put("general.backup.targetExcludeLogs", "false");
        // 备份网关 URL + 令牌。
        m.put("general.backup.centerUrl", "");
        m.put("general.backup.centerToken", "");
        // 备份收件令牌。
        m.put("general.backup.receiveToken", "");
        // UI 自动化：ui.headed=有头/无头；ui.allowFile=是否允许 file://。
        m.put("ui.headed", "false");
        m.put("ui.allowFile", "false");
        // UI 镜像源名单：逗号分隔。
        m.put("ui.mirrors", "");
        return m;
    }

    /** 取某键生效值：库里有且非空用库值，否则内建默认，仍无返回空串。 */
    public String get(String key) {
        // A key absent from both the table and DEFAULTS yields "", never null.
        String v = snapshot().get(key);
        if (v == null || v.isBlank()) return DEFAULTS.getOrDefault(key, "");
        return v;
    }

    /** 快照：库中非空的设置值（首次调用时从库懒载）。 */
    private Map<String, String> snapshot() {
        // The field is read once into a local, so a concurrent invalidate cannot make this return
        // null; concurrent first readers may each reload, and the last assignment wins.
        Map<String, String> c = cache;
        if (c != null) return c;
        Map<String, String> m = new LinkedHashMap<>();
        for (Map<String, Object> r : db.query("SELECT skey, svalue FROM setting")) {
            String v = Json.str(r, "svalue");
            // Blank stored values are left out, so a blank row reads as if the key were unset.
            if (!v.isBlank()) m.put(Json.str(r, "skey"), v);
        }
        cache = m;
        return m;
    }

    /** 某键的真值（"true"/"TRUE" 等不区分大小写）——布尔设置的判真入口。 */
    public boolean boolOf(String key) {
        // Only "true" in any letter case gives true; "", "yes" or "1" give false.
        return Boolean.parseBoolean(get(key));
    }

    /** 某键的 int 值；解析失败返回 fallback。 */
    public int intOf(String key, int fallback) {
        // The value is trimmed first, so " 30 " parses as 30; a non-numeric value, or an empty
        // default such as the proxy port, returns fallback.
        try { return Integer.parseInt(get(key).trim()); } catch (Exception e) { return fallback; }
    }

    /** 全量：默认值 + 库值（库覆盖）。 */
    public Map<String, String> all() {
        // Defaults come first in their order; stored values overwrite them, and stored keys
        // missing from DEFAULTS, such as the internal ones, are appended after.
        Map<String, String> out = new LinkedHashMap<>(DEFAULTS);
        out.putAll(snapshot());
        return out;
    }

    /** 置空快照缓存——下次读重新从库懒载。 */
    public void invalidate() { cache = null; }

    /**
     * 写入一个内部键（如 {@code lan.enabled}）。与 {@link #update} 不同——后者只接受 {@link #DEFAULTS} 中的键；
     * 此处只接受 {@link #INTERNAL_KEYS} 中的键，其余抛异常。
     */
    public void putInternal(String key, String value) {
        if (!INTERNAL_KEYS.contains(key)) throw new IllegalArgumentException("未登记的内部设置键: " + key);
        // A null value is stored as "", which the snapshot then skips, so get returns "" for these
        // keys because they have no default.
        upsertOne(key, value == null ? "" : value);
        cache = null;
    }

    /** 内部键白名单：{@code lan.enabled}；{@code backup.lastAt/lastStatus} = 自动备份上次运行时间与状态。 */
    private static final java.util.Set<String> INTERNAL_KEYS = java.util.Set.of("lan.enabled", "backup.lastAt", "backup.lastStatus");

    /** 批量更新：只接受 {@link #DEFAULTS} 已登记的键，逐个 upsert；未登记键静默忽略。 */
    public void update(Map<String, Object> kv) {
        boolean touched = false;
        // Iterates DEFAULTS rather than kv, so unknown keys never reach the table; a key mapped to
        // null is stored as "", and for example general.ui.theme then reads back as system.
        for (String key : DEFAULTS.keySet()) {
            if (kv.containsKey(key)) {
                String v = kv.get(key) == null ? "" : String.valueOf(kv.get(key));
                upsertOne(key, v);
                touched = true;
            }
        }
        // Each upsert is its own Db.update, not one transaction; the cache is cleared once after
        // the loop, and only if a key was written.
        if (touched) cache = null;
    }

    /** 按键 upsert 单行（唯一键 skey）。 */
    private void upsertOne(String key, String value) {
        // Insertion order skey, svalue keeps the upsert's column list in step with its values.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("skey", key);
        row.put("svalue", value);
        db.upsert("setting", java.util.List.of("skey"), row);
    }

    /** 恢复默认：删掉这些键的库行，后续读取走 {@link #DEFAULTS}。返回删除行数。 */
    public int resetToDefaults(Collection<String> keys) {
        // A null or empty collection deletes nothing and returns 0.
        if (keys == null || keys.isEmpty()) return 0;
        int n = 0;
        for (String key : keys) {
            // Keys missing from DEFAULTS, including the internal keys, are skipped, so internal
            // values cannot be removed here.
            if (DEFAULTS.containsKey(key)) n += db.update("DELETE FROM setting WHERE skey=?", key);
        }
        // The cache is cleared only when some row was actually deleted.
        if (n > 0) cache = null;
        return n;
    }
}
