/*
 * Runs one UI step end to end: it merges the step's ui config with an optional patch, checks the
 * config and the installed browser components, borrows the run's browser session and runs
 * UiStepExecutor through manager.submit. It then adds a failure page digest, evidence screenshots
 * and, in baseline mode, a pixel comparison against the project's stored baseline. Every browser
 * call goes through acquire(runId, engine) followed by submit, so the step, the digest and the
 * screenshot all use the run's session. Static helpers copy extracted values into session
 * variables and render locator text for reports, and releaseRun ends a run's session.
 */
package com.galbevio.ui;

import com.microsoft.playwright.Page;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;
import com.galbevio.store.SettingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * UI 步骤执行门面：装配 {@link UiSteps#uiOf config} → {@link UiBrowserManager#acquire}（runId 内会话复用）→
 * {@link UiStepExecutor#execute} → 截图留证 / 视觉比对 → 写回 {@code item.ui}。
 *
 * <p>{@link #runOnce(Map, Map, int, String, Map, Map, String, String, Map, int)} 返 {@link StepResult}：成功/失败 + 失败分类
 * {@code errorKind}（{@code config / runtime / assert / locator / navigation}），可自愈类别见 {@link #healableKind}。
 */
@Service
public class UiEngine {

    private static final Logger log = LoggerFactory.getLogger(UiEngine.class);

    /**
     * Holds the per-run browser sessions; every page access in this class goes through its acquire
     * and then submit.
     */
    private final UiBrowserManager manager;
    private final UiComponentService components;
    private final SettingService settings;
    private final PageSnapshotService snapshots;

    public UiEngine(UiBrowserManager manager,
                    UiComponentService components,
                    SettingService settings,
                    PageSnapshotService snapshots) {
        this.manager = manager;
        this.components = components;
        this.settings = settings;
        this.snapshots = snapshots;
    }

    /** 单次步骤执行返回：UI 执行器产出 + 失败现场摘要（仅定位器/导航类失败时采集，否则为 null）。 */
    public record StepResult(boolean success, String error, String errorKind,
                             Map<String, Object> uiOut, Map<String, Object> stateOnFail) {}

    /** 执行一轮 UI 步骤。 */
    public StepResult runOnce(Map<String, Object> step, Map<String, Object> item, int index, String runId,
                              Map<String, Object> session, Map<String, Object> envVars, String baseUrl,
                              String projectId, Map<String, Object> uiPatch, int round) {
        // Work on a copy so uiPatch never changes the step's own config. The patched copy drives
        // validation, engine choice, the executor, screenshot mode and baseline settings.
        Map<String, Object> ui = new LinkedHashMap<>(UiSteps.uiOf(step));
        // Patch keys replace same-named keys from the step; a null patch leaves the copy as the
        // step defined it.
        if (uiPatch != null) {
            ui.putAll(uiPatch);
        }
        // A non-null problem string means the config is invalid, so the step fails as kind config
        // before any browser is touched.
        String problem = UiSteps.validate(ui);
        if (problem != null) {
            return new StepResult(false, "ui 配置非法: " + problem, "config", Map.of(), null);
        }
        // An empty or missing engine falls back to chromium, and that same name is used for the
        // readiness check and for every acquire below.
        String engine = Json.str(ui, "engine").isEmpty() ? "chromium" : Json.str(ui, "engine");
        if (!components.driverReady() || !components.engineReady(engine)) {
            return new StepResult(false, components.notInstalledMessage(engine), "config", Map.of(), null);
        }

        // 环境变量在前，session 中的同名变量覆盖之
        Map<String, Object> vars = new LinkedHashMap<>(envVars);
        vars.putAll(session);

        // The executor gets a copy of the step whose ui is the patched map, so it sees the patch
        // while the caller's step map keeps its own ui entry.
        Map<String, Object> patchedStep = new LinkedHashMap<>(step);
        patchedStep.put("ui", ui);
        UiStepExecutor.Outcome outcome;
        try {
            UiBrowserManager.UiSession s = manager.acquire(runId, engine);
            boolean allowFile = settings.boolOf("ui.allowFile");
            // ui.allowFile is read on each call and handed to the executor, which runs inside
            // manager.submit against the run's page.
            outcome = manager.submit(() -> UiStepExecutor.execute(s.page(), patchedStep, vars, session, baseUrl, allowFile));
        } catch (RuntimeException e) {
            // 会话获取/提交失败：提示含"上限"的按 runtime，其余按 config
            String msg = String.valueOf(e.getMessage());
            // For example, a message containing 上限 is reported as runtime, while any other acquire
            // or submit failure is reported as config, including a null message rendered as the
            // text null. The text is abbreviated with a limit of 400.
            String kind = msg.contains("上限") ? "runtime" : "config";
            return new StepResult(false, UiStepExecutor.abbreviate(msg, 400), kind, Map.of(), null);
        }

        // Merging the executor's output into the working config means the shotMode, baseline and
        // diff ratio reads below also see values it produced. item.ui holds the map from
        // outcome.ui(), which is also where shots and diff are written below.
        ui.putAll(outcome.ui());
        item.put("ui", outcome.ui());

        // 失败现场摘要：仅定位器/导航类失败采集
        Map<String, Object> state = null;
        // The digest is gathered only for locator or navigation failures, the healable kinds; if
        // collecting it fails, this is logged at debug level and stateOnFail stays null.
        if (!outcome.success() && isLocatorish(outcome.errorKind())) {
            try {
                UiBrowserManager.UiSession s2 = manager.acquire(runId, engine);
                state = manager.submit(() -> PageSnapshotService.digest(s2.page()));
            } catch (RuntimeException e) {
                log.debug("UI 失败现场摘要采集失败（忽略）：{}", e.getMessage());
            }
        }

        // 截图留证（baseline/always=每步截；onFail=仅失败截）
        String shotMode = UiSteps.shotMode(ui);
        boolean baselineMode = "baseline".equals(shotMode);
        // For example, onFail with a successful step takes no shot, while baseline and always take
        // one whatever the outcome.
        boolean wantShot = baselineMode || "always".equals(shotMode) || (!outcome.success() && "onFail".equals(shotMode));
        String shotName = null;
        if (wantShot) {
            // takeShot returns null when the screenshot fails, so no shots entry is added and the
            // baseline comparison is skipped.
            shotName = takeShot(runId, index, round, engine, outcome.success());
            if (shotName != null) {
                @SuppressWarnings("unchecked")
                List<Object> shots = (List<Object>) outcome.ui().computeIfAbsent("shots", k -> new ArrayList<Object>());
                // Shot paths are stored relative as shots/<runId>/<name>, matching the run's
                // directory under files/shots.
                shots.add("shots/" + runId + "/" + shotName);
            }
        }

        // 视觉比对：无基线→截图即存、判通过；有基线→像素比对
        if (baselineMode && outcome.success() && shotName != null) {
            StepResult vr = compareBaseline(projectId, runId, shotName, ui, vars, outcome, session);
            if (vr != null) {
                return vr;   // 基线比对未通过/无法执行（无 stateOnFail）
            }
        }
        // uiOut is a copy of the executor's map, taken after shots and diff were added to it.
        return new StepResult(outcome.success(), outcome.error(), outcome.errorKind(),
            new LinkedHashMap<String, Object>(outcome.ui()), state);
    }

    /**
     * baseline 模式像素比对。无基线→把本次截图存为基线并判通过、返 null；有基线→
     * {@link UiPixelDiff} 在阈值内判通过（返 null）/ 超阈值或无法执行→返失败 StepResult。
     * 比对结果（pixelRatio/pass/可选 diffImage）写进 {@code outcome.ui().diff}；差异占比写入 session 的 {@code ui_actual}。
     */
    private StepResult compareBaseline(String projectId, String runId, String shotName, Map<String, Object> ui,
                                       Map<String, Object> vars, UiStepExecutor.Outcome outcome,
                                       Map<String, Object> session) {
        // The baseline name may contain variables, which are resolved from the merged env and
        // session map and trimmed before sanitizing.
        String rawName = Vars.resolve(Json.str(ui, "baseline"), vars).trim();
        // Baselines are stored per project, so without a projectId the step fails as config even
        // though the shot exists.
        if (projectId == null || projectId.isBlank()) {
            return new StepResult(false, "视觉比对需要项目上下文（projectId 缺失，基线按项目存放）",
                "config", new LinkedHashMap<String, Object>(outcome.ui()), null);
        }
        String safe = UiBaselinesService.sanitizeName(rawName);
        Path baselineFile = UiPaths.baselineDir(projectId).resolve(safe + ".png");
        Map<String, Object> diff = new LinkedHashMap<String, Object>();
        diff.put("baselineName", safe);
        diff.put("threshold", UiSteps.diffRatioOf(ui));
        String actualRel = "shots/" + runId + "/" + shotName;
        diff.put("actual", actualRel);

        // On the first run with a given name, the current shot is copied in as the baseline, diff
        // records created with pixelRatio 0.0, ui_actual becomes 0.00%, and null is returned so
        // the step passes.
        if (!Files.isRegularFile(baselineFile)) {
            // 无基线→建档：本次截图存为基线，本步判通过
            try {
                Files.createDirectories(baselineFile.getParent());
                Files.copy(UiPaths.shotsDir(runId).resolve(shotName), baselineFile,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                return new StepResult(false, "基线建档失败（" + safe + "）: " + e.getMessage(),
                    "runtime", new LinkedHashMap<String, Object>(outcome.ui()), null);
            }
            diff.put("created", true);
            diff.put("pixelRatio", 0.0);
            outcome.ui().put("diff", diff);
            session.put("ui_actual", "0.00%");
            return null;
        }

        // 有基线→像素比对
        Path diffImg = UiPaths.shotsDir(runId).resolve(diffImageName(shotName));
        UiPixelDiff.Result r = UiPixelDiff.compare(baselineFile, UiPaths.shotsDir(runId).resolve(shotName),
            UiPixelDiff.masksOf(ui.get("masks")), UiSteps.diffRatioOf(ui), diffImg);
        // Not comparable covers read failures, decode failures and size mismatches; the step fails
        // as assert with no diff entry, though uiOut still carries the shots.
        if (!r.comparable()) {
            return new StepResult(false, "视觉比对无法执行（基线「" + safe + "」）: " + r.error(),
                "assert", new LinkedHashMap<String, Object>(outcome.ui()), null);
        }
        diff.put("pixelRatio", r.ratioPct());
        diff.put("diffPixels", r.diffPixels());
        diff.put("pass", r.pass());
        outcome.ui().put("diff", diff);
        // The overlay is listed only if the file exists, because UiPixelDiff ignores failures when
        // writing it.
        if (Files.isRegularFile(diffImg)) {
            diff.put("diffImage", "shots/" + runId + "/" + diffImg.getFileName());
            @SuppressWarnings("unchecked")
            List<Object> shots = (List<Object>) outcome.ui().computeIfAbsent("shots", k -> new ArrayList<Object>());
            shots.add("shots/" + runId + "/" + diffImg.getFileName());
        }
        // ui_actual gets the rounded percent, for example a ratio of 0.4213 gives 0.42%, and it is
        // written before the pass check so it is set in both cases.
        session.put("ui_actual", String.format(Locale.ROOT, "%.2f%%", r.ratioPct()));

        // Over the threshold the step fails as assert, reusing UiPixelDiff's message, which states
        // the ratio and the threshold.
        if (!r.pass()) {
            return new StepResult(false, "视觉比对不一致（基线「" + safe + "」）: " + r.error()
                + "——若为预期改版，请到基线管理删除旧基线后重跑自动建档", "assert",
                new LinkedHashMap<String, Object>(outcome.ui()), null);
        }
        return null;   // 阈值内→通过
    }

    /** 差异叠加图文件名：{@code <name>-after.png / -fail.png} → {@code <name>-diff.png}。 */
    private static String diffImageName(String shotName) {
        // Only a trailing -after.png or -fail.png is rewritten; any other name is returned
        // unchanged.
        return shotName.replaceAll("-(after|fail)\\.png$", "-diff.png");
    }

    /** 可自愈失败类：locator（元素定位失败）与 navigation（页面导航失败）。 */
    public static boolean healableKind(String errorKind) {
        // runOnce uses this same test to decide when to collect the failure page digest.
        return "locator".equals(errorKind) || "navigation".equals(errorKind);
    }

    private static boolean isLocatorish(String errorKind) {
        return healableKind(errorKind);
    }

    /** 留证截图落到 shots/runId/<stepIndex>[-r<round>]-<after|fail>.png。 */
    private String takeShot(String runId, int index, int round, String engine, boolean success) {
        try {
            Path dir = UiPaths.shotsDir(runId);
            Files.createDirectories(dir);
            // Example: step 3 failing in round 2 gives 3-r2-fail.png, while round 1 or lower adds
            // no round part and gives 3-fail.png.
            String name = index + (round > 1 ? "-r" + round : "") + (success ? "-after" : "-fail") + ".png";
            UiBrowserManager.UiSession s = manager.acquire(runId, engine);
            manager.submit(() -> {
                // The screenshot runs inside submit like the step itself and is written straight
                // into the run's shots directory.
                s.page().screenshot(new Page.ScreenshotOptions().setPath(dir.resolve(name)));
                return true;
            });
            return name;
        } catch (RuntimeException | IOException e) {
            log.debug("UI 截图留证失败（run={} step={}）：{}", runId, index, e.getMessage());
            return null;   // 留证失败不影响判定
        }
    }

    /**
     * 提取规则 → 从 session 中的保留变量取值（可选正则）写回 session，并返回提取预览。
     */
    public static List<Map<String, Object>> applyExtract(Object rulesRaw, Map<String, Object> session) {
        List<Map<String, Object>> extracted = new ArrayList<>();
        // A non-list, an empty list or a null session yields an empty preview and leaves the
        // session unchanged.
        if (!(rulesRaw instanceof List<?>) || ((List<?>) rulesRaw).isEmpty() || session == null) {
            return extracted;
        }
        for (Object o : (List<?>) rulesRaw) {
            if (!(o instanceof Map<?, ?> rawRule)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> rule = (Map<String, Object>) rawRule;
            String var = Json.str(rule, "var");
            String from = Json.str(rule, "from");
            // A rule needs a non-blank var and a source listed in UiSteps.RESERVED_VARS; any other
            // rule is skipped silently.
            if (var.isBlank() || !UiSteps.RESERVED_VARS.contains(from)) {
                continue;
            }
            Object actual = session.get(from);
            String value = actual == null ? "" : String.valueOf(actual);
            String path = Json.str(rule, "path");
            if (!path.isBlank()) {
                try {
                    // find looks for the first match anywhere in the value rather than requiring a
                    // whole-string match; if nothing matches, the rule is skipped.
                    Matcher m = Pattern.compile(path).matcher(value);
                    if (!m.find()) {
                        continue;
                    }
                    // 有捕获组取第 1 组，无捕获组取整个匹配
                    value = m.groupCount() >= 1 ? m.group(1) : m.group();
                } catch (PatternSyntaxException e) {
                    continue;   // 非法正则跳过，不让一条坏规则阻断其余提取
                }
            }
            // An empty result is not written, so it never overwrites an existing session variable.
            if (value.isEmpty()) {
                continue;
            }
            session.put(var, value);
            Map<String, Object> got = new LinkedHashMap<>();
            got.put("var", var);
            got.put("from", from);
            got.put("path", path);
            // Only the preview is cut to 200 characters plus a marker; the session keeps the full
            // value.
            got.put("value", value.length() > 200 ? value.substring(0, 200) + "...(截断)" : value);
            extracted.add(got);
        }
        return extracted;
    }

    /** 释放该 runId 的 UI 会话；失败仅记录日志。 */
    public void releaseRun(String runId) {
        try {
            manager.release(runId);
        } catch (RuntimeException e) {
            log.debug("UI 会话释放失败（run={}）：{}", runId, e.getMessage());
        }
    }

    /** 组件是否就绪：驱动与浏览器均已安装。 */
    public boolean componentsReady() {
        return components.driverReady() && components.browsersReady();
    }

    /** 组件未就绪时给用户的结构化报错文案。 */
    public String notInstalledMessage() {
        return components.notInstalledMessage();
    }

    /** 页面快照入口。 */
    public Map<String, Object> capture(String url) {
        return snapshots.capture(manager, url);
    }

    /** 把一条 UI 步骤的定位器渲染成可读文本（`css:#id`）供报告用。 */
    public static String locatorText(Map<String, Object> ui) {
        // An empty by defaults to css, the target is resolved against an empty variable map, and
        // an empty target yields empty text.
        String by = Json.str(ui, "by").isEmpty() ? "css" : Json.str(ui, "by");
        String t = Vars.resolve(Json.str(ui, "target"), Map.of());
        return t.isEmpty() ? "" : by + ":" + t;
    }
}
