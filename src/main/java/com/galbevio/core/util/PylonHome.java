/*
 * Reads and rewrites a small properties file that holds a home-directory pointer and database
 * connection settings. The file lives in the directory named by the pylon.home.dir system
 * property, or in ~/.pylon when that property is unset or blank. Each write is a
 * read-modify-write: readConfig loads only the five known keys and the caller changes some of
 * them. writeConfig then rewrites the whole file in KNOWN_KEYS order, or deletes it when nothing
 * remains.
 */
package com.galbevio.core.util;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 家目录指针 + 数据库联结配置:{@code ~/.pylon/config.properties} 读写。
 *
 * <p>可写内容仅「家目录指针」({@code pylon.home})与「数据库联结配置」
 * ({@code pylon.db.kind/url/username/password})。</p>
 *
 * <p><b>测试隔离</b>:系统属性 {@code pylon.home.dir} 可改指针文件所在目录
 * (默认 {@code ~/.pylon}),让测试用临时目录,不碰用户真实 {@code ~/.pylon}。
 * 未设置即正常 {@code ~/.pylon}。</p>
 */
public final class PylonHome {

    public static final String CONFIG_FILE = "config.properties";
    public static final String HOME_KEY = "pylon.home";

    public static final String DB_KIND_KEY = "pylon.db.kind";
    public static final String DB_URL_KEY = "pylon.db.url";
    public static final String DB_USERNAME_KEY = "pylon.db.username";
    public static final String DB_PASSWORD_KEY = "pylon.db.password";
    /**
     * This array sets both which keys readConfig keeps and the line order writeConfig emits, so
     * any other key in the file is dropped at the next write.
     */
    private static final String[] KNOWN_KEYS = {HOME_KEY, DB_KIND_KEY, DB_URL_KEY, DB_USERNAME_KEY, DB_PASSWORD_KEY};

    private PylonHome() {}

    /** 指针文件所在目录:优先被 {@code pylon.home.dir} 覆盖(测试隔离),否则 {@code ~/.pylon}。 */
    private static Path homeDir() {
        String override = System.getProperty("pylon.home.dir");
        return (override == null || override.isBlank())
                ? Path.of(System.getProperty("user.home"), ".pylon")
                : Path.of(override);
    }

    /** 配置文件路径。 */
    public static Path configFile() { return homeDir().resolve(CONFIG_FILE); }

    /** 默认家目录:同指针文件所在目录(默认 {@code ~/.pylon})。 */
    public static Path defaultHome() { return homeDir(); }

    /** 读 config.properties 里全部已知配置(数据目录指针 + 数据库配置);文件缺失/异常 → 空(视作未配置)。 */
    public static Map<String, String> readConfig() {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            Path p = configFile();
            // A missing file gives an empty map, the same result as an unreadable one.
            if (!Files.exists(p)) return out;
            Properties props = new Properties();
            // Reading through a UTF-8 reader instead of a raw stream lets Properties.load keep
            // non-ASCII values as written.
            try (var reader = new InputStreamReader(Files.newInputStream(p), StandardCharsets.UTF_8)) {
                props.load(reader);
            }
            for (String key : KNOWN_KEYS) {
                // Values are trimmed and empty ones skipped, so a line key= with nothing after it
                // reads as unset.
                String v = props.getProperty(key, "").trim();
                if (!v.isEmpty()) out.put(key, v);
            }
            return out;
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /** 读家目录指针 {@code pylon.home};未配 → 空串(走默认)。 */
    public static String homeFromConfig() {
        return readConfig().getOrDefault(HOME_KEY, "");
    }

    /** 读数据库联结配置 {@code pylon.db.*};未配 → 空(视作未配置)。 */
    public static Map<String, String> dbConfigFromConfig() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : readConfig().entrySet()) {
            // The prefix filter runs over the known keys only, so it yields at most the four db
            // entries.
            if (e.getKey().startsWith("pylon.db.")) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** 写家目录指针(增改):只动 pylon.home 一行,其它 db 配置保留。null/blank 视为删除该键。 */
    public static void writeHome(String path) throws Exception {
        Map<String, String> cur = readConfig();
        // Only the home key changes; the db keys read above are written back unchanged.
        if (path == null || path.isBlank()) cur.remove(HOME_KEY);
        else cur.put(HOME_KEY, path);
        writeConfig(cur);
    }

    /** 写数据库联结配置:四个 db 键按给定值更新,缺失或空值删对应键;pylon.home 保留。 */
    public static void writeDbConfig(Map<String, String> kv) throws Exception {
        Map<String, String> cur = readConfig();
        for (String key : new String[]{DB_KIND_KEY, DB_URL_KEY, DB_USERNAME_KEY, DB_PASSWORD_KEY}) {
            // Keys absent from kv are removed, not kept, so a caller must pass all four to change
            // one without losing the others.
            String v = kv.get(key);
            if (v == null || v.isBlank()) cur.remove(key);
            else cur.put(key, v);
        }
        writeConfig(cur);
    }

    /** 清数据库联结配置(只清 db 键,保留 home):删光 pylon.db.* 恢复默认。 */
    public static void clearDbConfig() throws Exception {
        // With an empty map every db key reads as null and is therefore removed, while the home
        // key stays.
        writeDbConfig(Map.of());
    }

    /** 按已知键顺序重写整个配置文件;全部键为空 → 删文件。 */
    private static void writeConfig(Map<String, String> kv) throws Exception {
        // Blank values are dropped first, so an all-blank map deletes the file instead of writing
        // only the header.
        kv.values().removeIf(v -> v == null || v.isBlank());
        Path p = configFile();
        if (kv.isEmpty()) {
            Files.deleteIfExists(p);
            return;
        }
        Files.createDirectories(p.getParent());
        StringBuilder sb = new StringBuilder();
        sb.append("# Pylon 引导配置：数据目录指针 + 数据库形态（换库/迁移由设置页写入，也可手工编辑，重启生效）\n");
        sb.append("# 删除本文件即恢复默认（数据在 ~/.pylon，形态 sqlite）；单行删掉即恢复该键的默认值\n");
        for (String key : KNOWN_KEYS) {
            String v = kv.get(key);
            if (v == null || v.isBlank()) continue;
            sb.append(key).append('=').append(escape(v)).append('\n');
        }
        Files.writeString(p, sb.toString(), StandardCharsets.UTF_8);
    }

    /** properties 特殊字符转义:反斜杠/冒号/等号 转 \\ \: \=。 */
    private static String escape(String v) {
        // Backslashes are escaped first so that the escapes added for : and = are not doubled;
        // C:\data is written as C\:\\data, and Properties.load reads it back as C:\data.
        return v.replace("\\", "\\\\").replace(":", "\\:").replace("=", "\\=");
    }
}
