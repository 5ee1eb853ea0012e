/*
 * Stores, validates and checks WeChat mini-program targets per project. Each row is in one of two
 * modes: launch mode uses a devtools cli, a project directory and a local automation port, and
 * connect mode uses a loopback WebSocket endpoint. Request bodies go through normalize, which
 * rejects bad input and builds the column map that create and update then write inside a
 * db.transact call. Setting a row active in create, update or activate first clears the active
 * flag on the project's other rows. Before a run, gateMessage checks platform, cli and project
 * files on disk, probe follows it with a real connection through MpSessionManager, and configOf
 * turns a stored row into a TargetConfig with defaults filled in.
 */
package com.galbevio.mp;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 微信小程序目标（mp_target）的持久化与校验。
 *
 * <p>两种 {@code mode}：
 * <ul>
 *   <li>{@code launch}（默认）：{@code cliPath}（cli / cli.bat 绝对路径）+{@code projectPath}（工程绝对路径）
 *       +{@code autoPort}；连接地址为本机自动化端口。</li>
 *   <li>{@code connect}：{@code ws_endpoint} 直连人工已开启自动化的实例（须回环地址）。</li>
 * </ul>
 *
 * <p>「启用」一条时所有同工程其它条设 {@code active=0}（单选语义）。
 *
 * <p>微信开发者工具只支持 Windows/macOS：{@link #platformSupported} /
 * {@link #gateMessage} 据此拦截非 Win/mac 平台（Linux 等），给出清晰提示。
 */
@Service
public class MpTargetService {

    /**
     * configOf uses this port when a stored auto_port is 0, negative or unparsable, and
     * platformInfo reports it; normalize stores 0 for a blank or invalid port, so such rows end up
     * on 9420.
     */
    public static final int DEFAULT_AUTO_PORT = 9420;
    /**
     * Bounds applied by clampLaunchTimeout: an explicit value below 30000 ms becomes 30000 and one
     * above 300000 becomes 300000.
     */
    public static final long MIN_LAUNCH_TIMEOUT_MS = 30_000;
    public static final long MAX_LAUNCH_TIMEOUT_MS = 300_000;
    /**
     * Taken when launchTimeoutMs is blank or unparsable, and by configOf when the stored value is
     * 0 or negative; it lies inside the bounds, so clamping leaves it unchanged.
     */
    public static final long DEFAULT_LAUNCH_TIMEOUT_MS = 60_000;

    /**
     * Returned by defaultCliPath only when os.name contains "windows".
     */
    private static final String WIN_CLI = "C:/Program Files (x86)/Tencent/微信web开发者工具/cli.bat";
    /**
     * Returned for every other OS, including ones platformSupported rejects, because gateMessage
     * stops those before any cli path is used.
     */
    private static final String MAC_CLI = "/Applications/wechatwebdevtools.app/Contents/MacOS/cli";

    /**
     * CRUD queries scope rows by project_id; update and activate do their project check through
     * get before writing by id alone.
     */
    private final Db db;

    public MpTargetService(Db db) { this.db = db; }

    // ---- 平台支持（开发者工具只有 Windows/macOS 版本）----

    /** 当前是否 Windows 或 macOS。 */
    public static boolean platformSupported() {
        // Locale.ROOT keeps the substring tests independent of the default locale; a missing
        // property gives "" and so counts as unsupported.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("windows") || os.contains("mac") || os.contains("darwin");
    }

    /** 平台不支持时的统一说明。 */
    public static String unsupportedMessage() {
        // Includes the raw os.name, or "unknown", so the user sees which platform was rejected.
        return "当前平台（" + System.getProperty("os.name", "unknown") + "）不支持小程序测试："
                + "微信开发者工具只有 Windows/macOS 版本，请在 Windows/macOS 上执行本流程";
    }

    /** 当前平台默认 cli：Windows 用 cli.bat，其它平台一律返回 macOS 路径。 */
    public static String defaultCliPath() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("windows")) return WIN_CLI;
        return MAC_CLI; // mac/darwin/其它一律按 mac 路径（提示由 gate 统一在非 Win/mac 时拦截）
    }

    /**
     * cli 路径的启动器结构校验（只查 .bat/.cmd，其它视为通过）。
     * 针对升级后废弃安装目录残留的旧式 cli.bat：它仍指向同目录已删除的 node.exe，
     * 一调用就是「不是内部或外部命令」。{@link #gateMessage} 把它放在跑工作流的前置门里。
     *
     * @return 有问题时返回说明，否则 null
     */
    public static String cliStructProblem(String cli) {
        if (cli == null || cli.isBlank()) return null; // 缺失另由存在性校验报「未找到」
        String lower = cli.toLowerCase(java.util.Locale.ROOT);
        if (!lower.endsWith(".bat") && !lower.endsWith(".cmd")) return null; // 非批处理，无从查静态结构
        java.nio.file.Path bat = java.nio.file.Path.of(cli);
        if (!java.nio.file.Files.isRegularFile(bat)) return null; // 缺失由别处报
        String text;
        try {
            // ISO-8859-1 maps every byte to one char, so a script in any encoding decodes without
            // error and the ASCII markers below can still be found; lower-casing makes the matches
            // case-insensitive.
            text = new String(java.nio.file.Files.readAllBytes(bat),
                    java.nio.charset.StandardCharsets.ISO_8859_1).toLowerCase(java.util.Locale.ROOT);
        } catch (Exception e) {
            return null; // 读不了就沉默，不在这猜结构
        }
        // Order matters: a script that mentions app.asar.unpacked passes even if it also mentions
        // node.exe, and only a node.exe script without that marker reaches the sibling-file check.
        if (text.contains("app.asar.unpacked")) return null; // Electron 启动器——正常
        if (!text.contains("node.exe")) return null; // 既非 Electron 也非旧式，不拦
        // 旧式启动器：要调同目录 node.exe
        java.nio.file.Path node = bat.getParent() == null ? null : bat.getParent().resolve("node.exe");
        if (node != null && java.nio.file.Files.isRegularFile(node)) return null; // 原样旧结构安装——能跑，不拦
        return "检测到微信开发者工具旧版残留安装：" + cli + " 的启动器要调同目录 node.exe，"
                + "但该文件已不存在（工具升级到 Electron 结构后不再带 node.exe，"
                + "这目录是卸载不净留下的死启动器，跑了只会报「不是内部或外部命令」）。"
                + "请到「设置 → 微信小程序」的该目标上显式填写现安装目录里的 cli.bat，"
                + "或改用 connect 模式挂接已启动的实例";
    }

    // ---- CRUD（按工程隔离）----

    public List<Map<String, Object>> list(String projectId) {
        // Rows come back oldest first by created_at.
        return db.query("SELECT * FROM mp_target WHERE project_id=? ORDER BY created_at", projectId);
    }

    public Map<String, Object> get(String projectId, String id) {
        // Matching on both id and project_id stops one project from reading another's target by
        // id; update and activate use this as their existence check.
        return db.queryOne("SELECT * FROM mp_target WHERE id=? AND project_id=?", id, projectId);
    }

    /** 当前启用的一条，无则 null。 */
    public Map<String, Object> activeTarget(String projectId) {
        // Matches rows with active=1; create, update and activate each clear the other rows' flags
        // before setting one.
        return db.queryOne("SELECT * FROM mp_target WHERE project_id=? AND active=1 ORDER BY created_at", projectId);
    }

    /** 按 mode 校验、归一化 body。非法抛 IllegalArgumentException。 */
    public Map<String, Object> normalize(String projectId, Map<String, Object> body, String existingId) {
        // The value is trimmed before the empty test, so a whitespace-only name is rejected.
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("目标名称不能为空");
        // A blank mode becomes launch; the comparison below is case-sensitive, so "Launch" or
        // "CONNECT" is rejected.
        String mode = Json.str(body, "mode").trim().isEmpty() ? "launch" : Json.str(body, "mode").trim();
        if (!List.of("launch", "connect").contains(mode)) {
            throw new IllegalArgumentException("模式非法: " + mode + "（可用 launch/connect）");
        }
        // All three paths are read and stored in both modes, so a connect row may keep a cliPath
        // and a launch row a wsEndpoint.
        String cliPath = Json.str(body, "cliPath").trim();
        String projectPath = Json.str(body, "projectPath").trim();
        String wsEndpoint = Json.str(body, "wsEndpoint").trim();

        if ("connect".equals(mode)) {
            if (wsEndpoint.isEmpty()) throw new IllegalArgumentException("connect 模式必须填自动化 WebSocket 地址（ws://127.0.0.1:端口）");
            // gateMessage catches IllegalArgumentException from this same call and returns its
            // message, so a saved endpoint is checked again before each run.
            MpWire.rejectNonLoopback(wsEndpoint); // 回环守卫
        } else { // launch
            if (projectPath.isEmpty()) throw new IllegalArgumentException("launch 模式必须填小程序工程绝对路径（含 project.config.json）");
            // A blank cliPath is allowed; gateMessage and TargetConfig.cli then use
            // defaultCliPath. Only a .exe suffix is refused here, and whether the file exists is
            // checked later by gateMessage.
            if (!cliPath.isEmpty() && cliPath.toLowerCase(Locale.ROOT).endsWith(".exe")) {
                throw new IllegalArgumentException("cliPath 应指向 cli 或 cli.bat，不是微信开发者工具主程序 .exe");
            }
        }

        // Worked cases: blank gives 0, "abc" parses to the fallback 0, "70000" is out of range and
        // clamps to 0, "9500" is kept; a stored 0 is read back as 9420 by configOf.
        int autoPort = Json.str(body, "autoPort").isBlank() ? 0 : clampPort(parseInt(Json.str(body, "autoPort"), 0));

        // Worked cases: blank gives 60000 without clamping, "5000" gives 30000, "600000" gives
        // 300000, and "abc" falls back to 60000.
        long launchTimeout = Json.str(body, "launchTimeoutMs").isBlank() ? DEFAULT_LAUNCH_TIMEOUT_MS
                : clampLaunchTimeout(parseLong(Json.str(body, "launchTimeoutMs"), DEFAULT_LAUNCH_TIMEOUT_MS));

        String account = Json.str(body, "account").trim();
        String ticket = Json.str(body, "ticket").trim();

        // truthy accepts a Boolean, a non-zero Number, or the strings 1/true/yes/on; an absent key
        // yields false.
        boolean trust = truthy(body.get("trustProject"));
        boolean active = truthy(body.get("active"));

        Map<String, Object> row = new LinkedHashMap<>();
        // Passing existingId keeps the row's id on update; otherwise newId supplies a fresh
        // 8-character id.
        row.put("id", (existingId != null && !existingId.isBlank()) ? existingId : newId());
        row.put("project_id", projectId);
        row.put("name", name);
        row.put("mode", mode);
        row.put("cli_path", cliPath);
        row.put("project_path", projectPath);
        row.put("ws_endpoint", wsEndpoint);
        row.put("auto_port", autoPort);
        row.put("account", account);
        row.put("ticket", ticket);
        row.put("trust_project", trust ? 1 : 0);
        row.put("active", active ? 1 : 0);
        row.put("launch_timeout_ms", launchTimeout);
        return row;
    }

    /** 新增目标；若 body 要求 active=1 则清其它。 */
    public Map<String, Object> create(String projectId, Map<String, Object> body) {
        // normalize runs before the transaction, so invalid input throws before anything is
        // written.
        Map<String, Object> row = normalize(projectId, body, null);
        String now = Db.now();
        db.transact(() -> {
            // normalize stores active as the Integer 1 or 0, hence the Number cast; clearing the
            // whole project before the insert leaves the new row as the only active one.
            if (((Number) row.get("active")).intValue() == 1) {
                db.update("UPDATE mp_target SET active=0, updated_at=? WHERE project_id=?", now, projectId);
            }
            db.update("INSERT INTO mp_target(id,project_id,name,mode,cli_path,project_path,ws_endpoint,"
                            + "auto_port,account,ticket,trust_project,active,launch_timeout_ms,created_at,updated_at)"
                            + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    row.get("id"), projectId, row.get("name"), row.get("mode"), row.get("cli_path"),
                    row.get("project_path"), row.get("ws_endpoint"), row.get("auto_port"), row.get("account"),
                    row.get("ticket"), row.get("trust_project"), row.get("active"), row.get("launch_timeout_ms"),
                    now, now);
        });
        // Re-reading returns the row as stored, with created_at and updated_at both set to now.
        return get(projectId, String.valueOf(row.get("id")));
    }

    /** 编辑；不存在抛。 */
    public Map<String, Object> update(String projectId, String id, Map<String, Object> body) {
        // This project-scoped lookup is the only project check; the UPDATE below matches on id
        // alone.
        if (get(projectId, id) == null) throw new IllegalArgumentException("小程序目标不存在: " + id);
        Map<String, Object> row = normalize(projectId, body, id);
        String now = Db.now();
        db.transact(() -> {
            if (((Number) row.get("active")).intValue() == 1) {
                // id<> keeps the edited row out of the reset, and the next statement sets its own
                // flag; saving the active row with active=0 leaves the project with no active
                // target.
                db.update("UPDATE mp_target SET active=0, updated_at=? WHERE project_id=? AND id<>?", now, projectId, id);
            }
            db.update("UPDATE mp_target SET name=?,mode=?,cli_path=?,project_path=?,ws_endpoint=?,auto_port=?,"
                            + "account=?,ticket=?,trust_project=?,active=?,launch_timeout_ms=?,updated_at=? WHERE id=?",
                    row.get("name"), row.get("mode"), row.get("cli_path"), row.get("project_path"),
                    row.get("ws_endpoint"), row.get("auto_port"), row.get("account"), row.get("ticket"),
                    row.get("trust_project"), row.get("active"), row.get("launch_timeout_ms"), now, id);
        });
        return get(projectId, id);
    }

    /** 删除；返回是否删到了行。 */
    public boolean delete(String projectId, String id) {
        // Scoped by project, so an id from another project deletes nothing and the method returns
        // false.
        return db.update("DELETE FROM mp_target WHERE id=? AND project_id=?", id, projectId) > 0;
    }

    /** 启用一条 → 其它全清空（单选语义）。 */
    public void activate(String projectId, String id) {
        if (get(projectId, id) == null) throw new IllegalArgumentException("小程序目标不存在: " + id);
        String now = Db.now();
        db.transact(() -> {
            // The first statement also clears the chosen row, so the two statements must run in
            // this order; reversed, no row would stay active.
            db.update("UPDATE mp_target SET active=0, updated_at=? WHERE project_id=?", now, projectId);
            db.update("UPDATE mp_target SET active=1, updated_at=? WHERE id=?", now, id);
        });
    }

    // ---- gate（执行前置门）----

    /**
     * 校验目标「平台支持 + cli 可用（launch）/ 回环（connect）」。
     * 任何不满足返回非 null 的清晰中文提示（含操作建议）；满足返回 null。
     */
    public String gateMessage(Map<String, Object> target) {
        // The platform check comes first, so on an unsupported OS the message is the same whatever
        // the target.
        if (!platformSupported()) return unsupportedMessage();
        if (target == null) {
            return "项目未配置小程序目标：请到「设置 → 微信小程序」卡片添加"
                    + "（launch 模式填工程路径，或 connect 模式挂接已开自动化的实例）";
        }
        String mode = Json.str(target, "mode");
        // Connect targets skip every filesystem check; only endpoint presence and loopback are
        // tested.
        if ("connect".equals(mode)) {
            String endpoint = Json.str(target, "ws_endpoint");
            if (endpoint.isBlank()) {
                return "小程序目标「" + Json.str(target, "name") + "」是 connect 模式但未填 WebSocket 地址";
            }
            try {
                MpWire.rejectNonLoopback(endpoint);
            } catch (IllegalArgumentException e) {
                return e.getMessage();
            }
            return null;
        }
        // launch：cli 存在 + 工程路径存在
        String cli = Json.str(target, "cli_path").isBlank() ? defaultCliPath() : Json.str(target, "cli_path");
        if (!java.nio.file.Files.isRegularFile(java.nio.file.Path.of(cli))) {
            return "未找到微信开发者工具命令行：" + cli
                    + "。请确认已安装开发者工具，或在「设置 → 微信小程序」的该目标上显式填写 cli 路径；"
                    + "也可改用 connect 模式挂接已启动的实例";
        }
        // This runs after the existence test, so a missing .exe path is reported as not found
        // first.
        if (cli.toLowerCase(java.util.Locale.ROOT).endsWith(".exe")) { // 指向主程序而非 cli
            return "cliPath 应指向 cli 或 cli.bat（不是主程序 .exe）：" + cli;
        }
        String structProblem = cliStructProblem(cli); // 存在之后：有在但跑不了（升级迁移残留）
        if (structProblem != null) return structProblem;
        String projectPath = Json.str(target, "project_path");
        if (projectPath.isBlank()) {
            return "小程序目标「" + Json.str(target, "name") + "」未填工程路径（launch 模式必填）";
        }
        java.nio.file.Path proj = java.nio.file.Path.of(projectPath);
        if (!java.nio.file.Files.isDirectory(proj)) {
            return "小程序工程路径不存在：" + projectPath;
        }
        // The directory must contain project.config.json as a regular file; a folder that has only
        // a subdirectory of that name fails.
        if (!java.nio.file.Files.isRegularFile(proj.resolve("project.config.json"))) {
            return "工程路径下没有 project.config.json（不是小程序工程？）：" + projectPath;
        }
        return null;
    }

    /**
     * 连接测试：先过 {@link #gateMessage}，再经 {@link MpSessionManager#acquireForProbe} 真实建连，
     * 把真实连接作为探测本身。
     *
     * @return 结构化探测结果 {targetId, targetName, platform, ok, stage, message[, mode, endpoint, sdkVersion]}
     */
    public Map<String, Object> probe(MpSessionManager sessions, Map<String, Object> target) {
        Map<String, Object> out = new LinkedHashMap<>();
        // The result always carries targetId, targetName, platform, ok, stage and message; the ids
        // are blank when target is null.
        out.put("targetId", target == null ? "" : Json.str(target, "id"));
        out.put("targetName", target == null ? "" : Json.str(target, "name"));
        out.put("platform", platformInfo());
        String gate = gateMessage(target);
        if (gate != null) {
            out.put("ok", false);
            out.put("stage", "gate");
            out.put("message", gate);
            return out;
        }
        try {
            // Any exception from acquireForProbe becomes stage "connect"; String.valueOf turns a
            // null message into "null" before MpSteps.abbreviate limits it to 500.
            MpSessionManager.Session s = sessions.acquireForProbe(target);
            out.put("ok", true);
            out.put("stage", "connected");
            out.put("mode", Json.str(target, "mode"));
            out.put("endpoint", s.endpoint());
            out.put("sdkVersion", s.sdkVersion());
            out.put("message", "连接成功（基础库 " + s.sdkVersion() + "）。模拟器实例已就绪，可直接跑小程序步骤");
        } catch (Exception e) {
            out.put("ok", false);
            out.put("stage", "connect");
            out.put("message", MpSteps.abbreviate(String.valueOf(e.getMessage()), 500)
                    + " ——请确认开发者工具已登录、安全设置里已开启服务端口；或改用 connect 模式挂已开自动化的实例");
        }
        return out;
    }

    /** 平台信息（供 UI/诊断）。 */
    public Map<String, Object> platformInfo() {
        Map<String, Object> m = new LinkedHashMap<>();
        String os = System.getProperty("os.name", "unknown");
        m.put("os", os);
        m.put("supported", platformSupported());
        m.put("defaultCliPath", defaultCliPath());
        // For example, a leftover cli.bat whose sibling node.exe is gone exists on disk yet
        // reports false here, with the reason in defaultCliProblem.
        m.put("defaultCliFound", java.nio.file.Files.isRegularFile(java.nio.file.Path.of(defaultCliPath()))
                && cliStructProblem(defaultCliPath()) == null); // 残留旧版也算「没找到」
        // Empty string rather than null when the default cli has no structural problem.
        m.put("defaultCliProblem", cliStructProblem(defaultCliPath()) == null ? "" : cliStructProblem(defaultCliPath()));
        m.put("defaultAutoPort", DEFAULT_AUTO_PORT);
        m.put("minSdkVersion", MpWire.MIN_SDK_VERSION);
        m.put("launchTimeoutBounds", Map.of("min", MIN_LAUNCH_TIMEOUT_MS, "max", MAX_LAUNCH_TIMEOUT_MS,
                "default", DEFAULT_LAUNCH_TIMEOUT_MS));
        return m;
    }

    /** 取一条目标的强类型配置，row 为 null 时返回 null。 */
    public static TargetConfig configOf(Map<String, Object> row) {
        if (row == null) return null;
        // Same launch default as normalize, for rows whose mode is blank.
        String mode = Json.str(row, "mode").isBlank() ? "launch" : Json.str(row, "mode");
        // Unparsable gives 0, which the constructor argument below turns into 9420, as it does for
        // negatives.
        int port = parseInt(Json.str(row, "auto_port"), 0);
        // Unparsable gives 60000; 0 or negative also gives 60000; anything else is clamped, e.g. a
        // stored 10000 becomes 30000.
        long timeout = parseLong(Json.str(row, "launch_timeout_ms"), DEFAULT_LAUNCH_TIMEOUT_MS);
        // trust_project counts as true when the stored text starts with "1" or equals "true" in
        // any case.
        return new TargetConfig(
                Json.str(row, "id"),
                Json.str(row, "name"),
                mode,
                Json.str(row, "cli_path"),
                Json.str(row, "project_path"),
                Json.str(row, "ws_endpoint"),
                port <= 0 ? DEFAULT_AUTO_PORT : port,
                Json.str(row, "account"),
                Json.str(row, "ticket"),
                Json.str(row, "trust_project").startsWith("1") || "true".equalsIgnoreCase(Json.str(row, "trust_project")),
                timeout <= 0 ? DEFAULT_LAUNCH_TIMEOUT_MS : clampLaunchTimeout(timeout));
    }

    /** 强类型目标配置。connect 模式用 wsEndpoint；launch 模式用 autoPort。 */
    public record TargetConfig(
            String id, String name, String mode, String cliPath, String projectPath, String wsEndpoint,
            int autoPort, String account, String ticket, boolean trustProject, long launchTimeoutMs) {

        /** 实际连接地址：connect 用显式 wsEndpoint，launch 用本机 autoPort。 */
        public String endpoint() {
            return "connect".equals(mode) ? wsEndpoint : "ws://127.0.0.1:" + autoPort;
        }

        public String cli() {
            // Same blank-to-default rule that gateMessage applies to cli_path.
            return cliPath != null && !cliPath.isBlank() ? cliPath : MpTargetService.defaultCliPath();
        }
    }

    /** 端口非法（超出 0–65535）静默钳为 0（读取配置时 0 按 9420 算）。 */
    private static int clampPort(int p) { return p >= 0 && p <= 65535 ? p : 0; }

    /** 启动预算钳到 [30s,300s]。 */
    private static long clampLaunchTimeout(long ms) { return Math.min(Math.max(ms, MIN_LAUNCH_TIMEOUT_MS), MAX_LAUNCH_TIMEOUT_MS); }

    /**
     * A null value becomes the string "null" and so yields false.
     */
    private static boolean truthy(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.intValue() != 0;
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        return "1".equals(s) || "true".equals(s) || "yes".equals(s) || "on".equals(s);
    }
    /**
     * Any exception, including a null input or NumberFormatException, returns the fallback;
     * surrounding whitespace is tolerated.
     */
    private static int parseInt(String s, int fallback) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return fallback; } }
    private static long parseLong(String s, long fallback) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return fallback; } }
    /**
     * The first 8 characters of a random UUID, i.e. its first group of hex digits.
     */
    private static String newId() { return UUID.randomUUID().toString().substring(0, 8); }
}
