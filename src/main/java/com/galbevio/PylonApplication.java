/*
 * Chooses one of three start-up paths from the raw command-line arguments before Spring is
 * involved. A first argument of exactly "cli" builds a non-web context, hands the remaining
 * arguments to CliRunner and exits with its return code. An mcp profile combined with team mode
 * prints guidance to stderr and exits with status 2. Anything else starts the normal Spring
 * application. The profile and mode checks read the command line first, then fall back to the
 * SPRING_PROFILES_ACTIVE and PYLON_SERVER_MODE environment variables.
 */
package com.galbevio;

import com.galbevio.cli.CliRunner;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Pylon 应用入口。
 * <ul>
 *   <li>首个参数为 {@code cli}：不启动 Web，分发 CLI 子命令后退出。</li>
 *   <li>团队协作模式下以 mcp profile（STDIO）启动：直接拒绝并退出。</li>
 *   <li>其余情况：正常启动 Spring 应用。</li>
 * </ul>
 */
@SpringBootApplication
public class PylonApplication {
    public static void main(String[] args) {
        // ---- CLI 分支（最先分流）----
        // 仅当首个参数为字面量 "cli" 才进入：起 context（不开 Web） → 分发 → 退出。
        if (args.length > 0 && "cli".equals(args[0])) {
            runCli(args);
            return;
        }
        // ---- 团队协作（server）模式守卫：拒绝本机 STDIO MCP 启动 ----
        // 团队模式下 AI 客户端应改用 Streamable HTTP（/mcp + Bearer 令牌）。
        if (isStdioProfile(args) && isTeamMode(args)) {
            System.err.println("Pylon 已启用团队协作模式（pylon.server.mode=team），不支持本机 MCP STDIO 子进程共享服务器库。"
                    + "请在 AI 客户端改用 Streamable HTTP 传输：url=http://<服务器IP>:18880/mcp，"
                    + "headers={\"Authorization\":\"Bearer <令牌>\"}（在 Pylon 界面「账号与令牌」里生成）。");
            // Exit status 2 is the same code the CLI branch uses for a failed run.
            System.exit(2);
            return;
        }

        SpringApplication.run(PylonApplication.class, args);
    }

    /** 是否把 mcp profile 当作当前启动 profile（同时检查命令行参数与 SPRING_PROFILES_ACTIVE 环境变量）。 */
    private static boolean isStdioProfile(String[] args) {
        final String key = "--spring.profiles.active=";
        for (String a : args) {
            // Only arguments of the form --spring.profiles.active=... are inspected, and the value
            // may be a comma list, so "dev, mcp" matches after trimming.
            if (a.startsWith(key) && profileListHas(a.substring(key.length()), "mcp")) {
                return true;
            }
        }
        // The environment variable is consulted only when no argument matched.
        return profileListHas(System.getenv("SPRING_PROFILES_ACTIVE"), "mcp");
    }

    /** 是否以团队协作（server）模式启动——只看明确意图（命令行 / 环境变量），缺省=未开启。 */
    private static boolean isTeamMode(String[] args) {
        for (String a : args) {
            // The whole argument is compared ignoring case, so a spelling with spaces around "="
            // does not count.
            if (a.equalsIgnoreCase("--pylon.server.mode=team")) return true;
        }
        return "team".equalsIgnoreCase(System.getenv("PYLON_SERVER_MODE"));
    }

    private static boolean profileListHas(String raw, String wanted) {
        if (raw == null || raw.isBlank()) return false;
        // Entries are trimmed but compared case-sensitively; in "a,,mcp" the empty entry simply
        // never matches.
        for (String p : raw.split(",")) {
            if (wanted.equals(p.trim())) return true;
        }
        return false;
    }

    /**
     * CLI 分支：构造一个无 Web、关闭 Banner 的应用实例，分发子命令（剥去首个 "cli"），
     * 关闭 context 后 JVM 以子命令返回码退出。
     */
    private static void runCli(String[] args) {
        SpringApplication app = new SpringApplication(PylonApplication.class);
        app.setWebApplicationType(WebApplicationType.NONE);
        app.setBannerMode(Banner.Mode.OFF);
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        int code;
        ConfigurableApplicationContext ctx = null;
        try {
            // Spring receives the full array including "cli", while the dispatcher gets the copy
            // without it; for [cli, a, b], rest is [a, b].
            ctx = app.run(args);
            CliRunner cli = ctx.getBean(CliRunner.class);
            code = cli.dispatch(rest);
        } catch (Exception e) {
            System.out.println("[CLI] 运行异常: " + e.getMessage());
            code = 2;
        } finally {
            // Closing before System.exit lets beans shut down; ctx stays null if startup itself
            // threw.
            if (ctx != null) ctx.close();
        }
        System.exit(code);
    }
}
