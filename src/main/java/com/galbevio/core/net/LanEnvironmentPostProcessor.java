/*
 * Decides at startup, before the web server exists, which address server.address should carry. An
 * address given on the command line, as a system property or via PYLON_SERVER_ADDRESS wins and is
 * also recorded in pylon.lan.external. Without one, and unless the web application type is none,
 * the lan.enabled row is read straight over JDBC using the pylon.db.* values
 * DataDirEnvironmentPostProcessor injected earlier. Only a stored true injects 0.0.0.0. Every
 * property source added here goes first so it outranks existing ones.
 */
package com.galbevio.core.net;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.CommandLinePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * 内网访问开关的「启动生效」段：在上下文/容器创建前确定监听地址来源，注入 {@code server.address}。
 *
 * <p>来源优先级：</p>
 * <ol>
 *   <li>命令行 / 系统属性 / 环境变量 {@code PYLON_SERVER_ADDRESS} 显式给的 {@code server.address}
 *       ——监听地址被钉住，界面开关不可控</li>
 *   <li>DB（setting 表 {@value #SETTING_KEY}）= true → {@code 0.0.0.0}，否则用 Boot 默认</li>
 * </ol>
 *
 * <p>{@code spring.main.web-application-type=none} 时不开 Web 容器，监听地址无意义——跳过，不读库。</p>
 */
public class LanEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    /** 晚于 DataDirEnvironmentPostProcessor：读库前先让其注入的库连接生效。 */
    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE + 20;
    }

    /** setting 表主键；值 true/false。与 LanAccessService.SETTING_KEY 保持一致。 */
    public static final String SETTING_KEY = "lan.enabled";
    /** 记录启动参数显式指定的监听地址（空串=未指定），供 LanAccessService 判断是否钉住。 */
    public static final String EXTERNAL_PROP = "pylon.lan.external";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication app) {
        // 无论哪条路径都把「是否钉住」写进属性源：LanAccessService 据此回显 pinned、判断开关可否控制
        String external = externalAddress(env);
        env.getPropertySources().addFirst(new MapPropertySource("pylonLanExternal",
                Map.of(EXTERNAL_PROP, external == null ? "" : external)));    // Map.of 不接受 null 值，空串代表未指定
        if (external != null) {
            env.getPropertySources().addFirst(new MapPropertySource("pylonLanAddress",
                    Map.of("server.address", external)));
            return;
        }
        // 不开 Web 容器时监听无意义——跳过，不读库
        String webType = env.getProperty("spring.main.web-application-type", "");
        if ("none".equalsIgnoreCase(webType)) {
            return;
        }
        if (enabledInDb(env)) {
            env.getPropertySources().addFirst(new MapPropertySource("pylonLanAddress",
                    Map.of("server.address", "0.0.0.0")));
        }
        // 关闭 / 读不到：不注入，用 Boot 默认
    }

    /**
     * 启动参数显式指定的监听地址（非空白才算数）——先查命令行，再查系统属性 / 环境变量（PYLON_SERVER_ADDRESS）。
     * 未指定返回 null。
     */
    private String externalAddress(ConfigurableEnvironment env) {
        // Only command-line property sources are scanned, in environment order; a server.address
        // in application properties does not pin the address.
        for (PropertySource<?> ps : env.getPropertySources()) {
            if (ps instanceof CommandLinePropertySource<?> cl
                    && cl.containsProperty("server.address")) {
                Object v = cl.getProperty("server.address");
                if (v != null && !String.valueOf(v).isBlank()) return String.valueOf(v).trim();
            }
        }
        // The system property is checked before the environment variable, and the variable is
        // PYLON_SERVER_ADDRESS rather than the upper-cased key form hasExplicit uses.
        for (String v : new String[]{System.getProperty("server.address"),
                System.getenv("PYLON_SERVER_ADDRESS")}) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        return null;
    }

    private boolean enabledInDb(ConfigurableEnvironment env) {
        // Any kind other than sqlite is read through its JDBC URL with the new column names only;
        // a blank URL means off without connecting.
        String kind = env.getProperty("pylon.db.kind", "sqlite");
        if (!"sqlite".equalsIgnoreCase(kind.trim())) {
            String url = env.getProperty("pylon.db.url", "");
            if (url.isBlank()) return false;
            return readFlag(url, env.getProperty("pylon.db.username", ""),
                    env.getProperty("pylon.db.password", ""), true);
        }
        // The default ./data/pylon.db is resolved against the working directory by toAbsolutePath
        // below.
        String path = env.getProperty("pylon.db.path", "./data/pylon.db");
        try {
            Path p = Path.of(path).toAbsolutePath();
            if (!Files.exists(p)) return false;   // 库文件还没建：不去连，免得建出空库
            String url = "jdbc:sqlite:" + p;
            // 先按新列名 skey/svalue 读；读不到再按旧列名 key/value 读
            if (readFlag(url, "", "", true)) return true;
            return readFlagLegacy(url);
        } catch (Exception e) {
            return false;   // 启动阶段读不到库：按关闭处理
        }
    }

    /** 读 lan.enabled：renamed 按新列名 skey/svalue，否则按旧列名 key/value。 */
    private static boolean readFlag(String url, String user, String pass, boolean renamed) {
        // The key is bound as a parameter; parseBoolean accepts only true in any case, so a
        // missing row, a null value or "1" reads as off.
        String sql = renamed ? "SELECT svalue FROM setting WHERE skey=?" : "SELECT value FROM setting WHERE key=?";
        // Credentials are passed only when at least one is non-blank, so SQLite and password-less
        // URLs connect with the URL alone.
        try (Connection conn = user.isBlank() && pass.isBlank()
                     ? DriverManager.getConnection(url)
                     : DriverManager.getConnection(url, user, pass);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, SETTING_KEY);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && Boolean.parseBoolean(rs.getString(1));
            }
        } catch (Exception e) {
            return false;   // 表或列不存在等：按未开启处理
        }
    }

    /** 按旧列名 key/value 只读开关值。 */
    private static boolean readFlagLegacy(String url) {
        // Same lookup as readFlag with renamed=false, connecting to the SQLite URL without
        // credentials; any error, such as a missing table or column, reads as off.
        try (Connection conn = DriverManager.getConnection(url);
             PreparedStatement ps = conn.prepareStatement("SELECT value FROM setting WHERE key=?")) {
            ps.setString(1, SETTING_KEY);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && Boolean.parseBoolean(rs.getString(1));
            }
        } catch (Exception e) {
            return false;
        }
    }
}
