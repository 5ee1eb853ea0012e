/*
 * Runs early in Spring Boot startup, reads the saved configuration from PylonHome.readConfig() and
 * merges it into one property source placed ahead of all others. A non-blank pylon.home yields the
 * SQLite file path and the log file path inside that directory. The four database connection keys
 * are copied over when non-blank. Each key is skipped when hasExplicit finds it given explicitly,
 * so explicit settings still win even though the injected source comes first.
 */
package com.galbevio.core.net;

import com.galbevio.core.util.PylonHome;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.CommandLinePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * 让数据目录（pylon.home）与已存的库连接（kind/url/username/password）在连库之前生效：
 * 从 {@link PylonHome#readConfig()} 读出后合成为最高优先级的 property source 注入环境。
 * 命令行参数、系统属性或环境变量显式给出的同名配置优先，不被覆盖。
 */
public class DataDirEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    /**
     * Copied verbatim from the saved config; pylon.home is handled separately because it produces
     * derived paths rather than its own value.
     */
    private static final String[] DB_KEYS = {"pylon.db.kind", "pylon.db.url",
                                              "pylon.db.username", "pylon.db.password"};

    @Override
    public int getOrder() {
        // 必须早于 LanEnvironmentPostProcessor（-2147483628）：它要靠这里注入的库连接去读 lan.enabled
        return Ordered.HIGHEST_PRECEDENCE + 10;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication app) {
        Map<String, String> config = PylonHome.readConfig();
        Map<String, Object> props = new LinkedHashMap<>();

        // 配置了 home → 把 SQLite 库文件与日志文件钉在该目录下；未配置则走各自默认
        String home = config.getOrDefault("pylon.home", "");
        // Example: with pylon.home=/srv/p, pylon.db.path becomes /srv/p/pylon.db and
        // logging.file.name becomes /srv/p/logs/pylon.log.
        if (!home.isBlank()) {
            Path dir = Path.of(home);
            if (!hasExplicit(env, "pylon.db.path")) {
                props.put("pylon.db.path", dir.resolve("pylon.db").toString());
            }
            if (!hasExplicit(env, "logging.file.name")) {
                props.put("logging.file.name", dir.resolve("logs").resolve("pylon.log").toString());
            }
        }
        // 库连接始终应用（与是否配置 home 无关）；命令行/环境变量显式给了就尊重（hasExplicit 跳过）
        for (String key : DB_KEYS) {
            String v = config.get(key);
            if (v != null && !v.isBlank() && !hasExplicit(env, key)) props.put(key, v);
        }
        // When nothing applies, no source is added and the environment is left untouched.
        if (!props.isEmpty()) {
            env.getPropertySources().addFirst(new MapPropertySource("pylonDataDir", props));
        }
    }

    /** 该 key 是否被命令行/系统属性/环境变量显式给出——给了就让出，否则由配置注入。 */
    private static boolean hasExplicit(ConfigurableEnvironment env, String key) {
        for (PropertySource<?> ps : env.getPropertySources()) {
            if (ps instanceof CommandLinePropertySource<?> cl && cl.containsProperty(key)) {
                Object v = cl.getProperty(key);
                if (v != null && !String.valueOf(v).isBlank()) return true;
            }
        }
        // Environment variables use the upper-cased, underscore form, so pylon.db.url is looked up
        // as PYLON_DB_URL; blank values count as not given.
        String envKey = key.toUpperCase().replace('.', '_');
        String sysv = System.getProperty(key);
        String envv = System.getenv(envKey);
        return (sysv != null && !sysv.isBlank()) || (envv != null && !envv.isBlank());
    }
}
