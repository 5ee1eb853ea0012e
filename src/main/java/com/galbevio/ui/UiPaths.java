package com.galbevio.ui;

import com.galbevio.core.util.PylonHome;

import java.nio.file.Path;

/**
 * UI 机制产物 / 元数据目录的统一归口，均位于 {@link PylonHome#defaultHome()} 下。
 */
public final class UiPaths {

    /** playwright 核心目录名。 */
    public static final String ROOT_DIR = "playwright";

    private UiPaths() {}

    /** playwright 核心根 {@code playwright/}。 */
    public static Path root() {
        // The path is computed on every call from the current home directory.
        return PylonHome.defaultHome().resolve(ROOT_DIR);
    }

    /** node runtime + playwright package 的落地根 {@code playwright/driver}。 */
    public static Path driverDir() {
        return root().resolve("driver");
    }

    /** 浏览器二进制落地根 {@code playwright/browsers}。 */
    public static Path browsersDir() {
        return root().resolve("browsers");
    }

    /** 下载目录 {@code playwright/downloads}。 */
    public static Path downloadsDir() {
        return root().resolve("downloads");
    }

    /** node 入口脚本 {@code playwright/driver/package/cli.js}。 */
    public static Path driverCli() {
        return driverDir().resolve("package").resolve("cli.js");
    }

    /** node 可执行 {@code playwright/driver/node(.exe)}（按操作系统决定扩展名）。 */
    public static Path driverNode() {
        // A missing os.name property counts as "not Windows" and selects "node".
        String os = System.getProperty("os.name", "").toLowerCase();
        return driverDir().resolve(os.contains("windows") ? "node.exe" : "node");
    }

    /** 某次运行的截图目录 {@code files/shots/<runId>/}。 */
    public static Path shotsDir(String runId) {
        // Screenshots live under files/, not under playwright/. UiEngine records them as
        // "shots/<runId>/<name>", relative to files/.
        return PylonHome.defaultHome().resolve("files").resolve("shots").resolve(runId);
    }

    /** 截图根目录 {@code files/shots/}。 */
    public static Path shotsRoot() {
        return PylonHome.defaultHome().resolve("files").resolve("shots");
    }

    /** 视觉基线根 {@code baselines/}，按 projectId 分目录存 {@code <name>.png}。 */
    public static Path baselinesRoot() {
        return PylonHome.defaultHome().resolve("baselines");
    }

    /** 某项目的基线目录 {@code baselines/<projectId>/}。 */
    public static Path baselineDir(String projectId) {
        // projectId is used as a directory name unchanged. UiEngine rejects a blank projectId
        // before calling this.
        return baselinesRoot().resolve(projectId);
    }
}
