/*
 * Runs one mini-program step through a fixed pipeline: merge the step's mp config with an optional
 * patch, validate it, check platform support, resolve the project's target and pass its gate, then
 * acquire a session keyed by run id and submit the executor call under a timeout. After execution,
 * the outcome's mp map is written into the caller's item. A page digest is gathered for locator or
 * navigation failures, and a screenshot may be saved and its relative path appended to the shots
 * list. Every rejection before execution returns a failed StepResult with errorKind "config"
 * instead of throwing. runOnce never releases its session; releaseRun does that per run id.
 */
package com.galbevio.mp;

import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;
import com.galbevio.store.Db;
import com.galbevio.ui.UiPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 小程序步骤引擎：把一条 mp 步骤走完——
 * 解析目标 + 闸门 → 取会话 → 合并 Vars → 经会话执行（{@link MpStepExecutor}）→ 结果映射 →
 * 失败现场摘要采集 → 截图留证。
 */
@Service
public class MpEngine {

    private static final Logger log = LoggerFactory.getLogger(MpEngine.class);

    private final Db db;
    private final MpTargetService targets;
    private final MpSessionManager sessions;

    public MpEngine(Db db, MpTargetService targets, MpSessionManager sessions) {
        this.db = db;
        this.targets = targets;
        this.sessions = sessions;
    }

    /**
     * 单步结果。{@code stateOnFail} 仅步骤真实执行失败（非配置/闸门拒绝）且该 errorKind 属可自愈类
     * （{@link #healableKind}）时采集（否则 null）；执行异常不外泄（失败以 {@code success=false} 回传）。
     */
    public record StepResult(boolean success, String error, String errorKind, Map<String, Object> mpOut,
                             Map<String, Object> stateOnFail) {
    }

    /**
     * 执行一条 mp 步骤（整管线）。{@code mpPatch} 非空时覆盖步骤里的 mp 配置；{@code step} 为整步。
     * 取会话耗时与目标名分别写入交给执行器的 mp 的 {@code __connectMs} 与 {@code __targetName}。
     */
    public StepResult runOnce(Map<String, Object> step, Map<String, Object> item, int index, String runId,
                              Map<String, Object> session, Map<String, Object> envVars, String projectId,
                              Map<String, Object> mpPatch, int round) {
        // Working on a copy keeps the patch and the injected __targetName and __connectMs keys out
        // of the map that mpOf returned.
        Map<String, Object> mp = new LinkedHashMap<>(MpSteps.mpOf(step));
        if (mpPatch != null) {
            // Patch keys replace same-named step keys; keys the patch lacks keep their step
            // values.
            mp.putAll(mpPatch);
        }
        // Validation runs on the merged map, so the patch decides what is checked.
        String problem = MpSteps.validate(mp);
        if (problem != null) {
            return new StepResult(false, "mp 配置非法: " + problem, "config", Map.of(), null);
        }
        if (!MpTargetService.platformSupported()) {
            return new StepResult(false, MpTargetService.unsupportedMessage(), "config", Map.of(), null);
        }
        // 1) 解析目标 + 闸门：步骤可显式指定 targetId（须属本项目），缺省用项目的活动目标。
        MpTargetService.TargetConfig config;
        try {
            config = resolveTarget(projectId, Json.str(mp, "targetId"));
        } catch (IllegalArgumentException e) {
            return new StepResult(false, e.getMessage(), "config", Map.of(), null);
        }
        // A null config means no usable target, and gateMessage(null) supplies the reason text.
        if (config == null) {
            return new StepResult(false, targets.gateMessage(null), "config", Map.of(), null);
        }
        // The gate check reuses the row-based gateMessage by rebuilding a row from the config.
        String gate = targets.gateMessage(targetRow(config));
        if (gate != null) {
            return new StepResult(false, gate, "config", Map.of(), null);
        }
        // 2) 合并 env 与会话变量（后者覆盖同名），交给执行器渲染。
        Map<String, Object> vars = new LinkedHashMap<>(envVars == null ? Map.of() : envVars);
        // session must not be null here, because putAll of null throws; mergeVars is the
        // null-tolerant form of the same merge.
        vars.putAll(session);
        // 3) 取会话 + 执行。目标名随步骤带出供产物/报告标注。
        mp.put("__targetName", config.name());
        // t0 is taken before acquire, so __connectMs measures only the session acquisition.
        long t0 = System.currentTimeMillis();
        long timeoutMs = MpSteps.timeoutOf(mp);
        MpSessionManager.Session s;
        MpStepExecutor.Outcome outcome;
        try {
            s = sessions.acquire(config, runId);
            mp.put("__connectMs", String.valueOf(System.currentTimeMillis() - t0));
            // The outer wait is the step timeout plus 15 s, e.g. a timeoutMs of 30_000 waits up to
            // 45_000 for the executor to return.
            outcome = sessions.submit(() -> MpStepExecutor.execute(s, withMp(step, mp), vars, session, timeoutMs),
                    timeoutMs + 15_000);
        } catch (RuntimeException e) {
            // 失败以结果回传不外泄；消息含「上限」的归 runtime，其余归 config。
            String msg = String.valueOf(e.getMessage());
            String kind = msg.contains("上限") ? "runtime" : "config";
            return new StepResult(false, MpWireFriendly.abbrev(msg), kind, Map.of(), null);
        }
        // 4) 结果映射 + 失败现场摘要/截图。
        item.put("mp", outcome.mp());
        // 失败且属可自愈类 → 在现场采页面摘要，交给调用方（stateOnFail）。
        // 套在 try 里：摘要采集失败不能盖掉步骤本身的失败结果。
        Map<String, Object> state = null;
        // Config and gate rejections return earlier, so stateOnFail can only be non-null for an
        // executed step with a locator or navigation error.
        if (!outcome.success() && healableKind(outcome.errorKind())) {
            try {
                MpSessionManager.Session s2 = sessions.acquire(config, runId);
                // The digest gets 5 s inside a 10 s outer wait; any failure leaves state null.
                state = sessions.submit(() -> MpStepExecutor.pageDigest(s2, 5_000), 10_000);
            } catch (RuntimeException e) {
                log.debug("mp 失败现场摘要采集失败（忽略）：{}", e.getMessage());
            }
        }
        String shotMode = MpSteps.shotMode(mp);
        // "always" shoots every step, "onFail" only failed ones; any other mode, including null,
        // takes none, since equals is called on the constants.
        boolean wantShot = "always".equals(shotMode) || (!outcome.success() && "onFail".equals(shotMode));
        if (wantShot) {
            String shotName = takeShot(runId, index, round, config, outcome.success());
            if (shotName != null) {
                @SuppressWarnings("unchecked")
                List<Object> shots = (List<Object>) outcome.mp().computeIfAbsent("shots", k -> new ArrayList<>());
                shots.add("shots/" + runId + "/" + shotName);
            }
        }
        // The returned mpOut is a copy, while item keeps the live map.
        return new StepResult(outcome.success(), outcome.error(), outcome.errorKind(),
                new LinkedHashMap<>(outcome.mp()), state);
    }

    /**
     * 解析 mp 步骤的目标：
     * <ol>
     *   <li>项目为空 → null；</li>
     *   <li>步骤 mp.targetId 显式指定 → 用该目标（须存在且属本项目，否则 IllegalArgumentException）；</li>
     *   <li>否则 → 项目的活动目标。</li>
     * </ol>
     */
    public MpTargetService.TargetConfig resolveTarget(String projectId, String targetId) {
        // A blank project short-circuits before targetId is read, so an explicit targetId without
        // a project is ignored.
        if (projectId == null || projectId.isBlank()) {
            return null;
        }
        if (targetId != null && !targetId.isBlank()) {
            // Filtering by project_id makes another project's target id indistinguishable from a
            // missing one.
            Map<String, Object> row = db.queryOne("SELECT * FROM mp_target WHERE id=? AND project_id=?",
                    targetId.trim(), projectId);
            if (row == null) {
                throw new IllegalArgumentException("小程序目标不存在: " + targetId.trim()
                        + "（请到「设置 → 微信小程序」检查该目标是否属于当前项目）");
            }
            return MpTargetService.configOf(row);
        }
        return MpTargetService.configOf(targets.activeTarget(projectId));
    }

    /** 把 TargetConfig 反映射回 row 形态以复用 {@link MpTargetService#gateMessage}。 */
    private static Map<String, Object> targetRow(MpTargetService.TargetConfig c) {
        // Keys use the mp_target column names, and trust_project becomes 1 or 0, so gateMessage
        // sees the same shape as a database row.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id());
        m.put("name", c.name());
        m.put("mode", c.mode());
        m.put("cli_path", c.cliPath());
        m.put("project_path", c.projectPath());
        m.put("ws_endpoint", c.wsEndpoint());
        m.put("trust_project", c.trustProject() ? 1 : 0);
        return m;
    }

    /** 把（可能经 mpPatch 修正的）mp 对象合回步骤体的副本，供执行器取配置用。 */
    private static Map<String, Object> withMp(Map<String, Object> step, Map<String, Object> mp) {
        // A shallow copy: the caller's step map is not changed, but nested values are shared.
        Map<String, Object> copy = new LinkedHashMap<>(step);
        copy.put("mp", mp);
        return copy;
    }

    /** 是否属可自愈失败：{@code locator} 或 {@code navigation}。 */
    public static boolean healableKind(String errorKind) {
        // null or any other kind returns false.
        return "locator".equals(errorKind) || "navigation".equals(errorKind);
    }

    /** 抓一张 PNG 落盘到本 run 的截图目录，返回文件名。失败静默返回 null（不影响步骤）。 */
    private String takeShot(String runId, int index, int round, MpTargetService.TargetConfig config, boolean success) {
        // E.g. index 3, round 2, failed step gives "3-r2-fail.png"; round 1 or less drops the
        // round part, giving "3-after.png" on success. Equal index, round and outcome overwrite
        // the same file.
        String name = index + (round > 1 ? "-r" + round : "") + (success ? "-after" : "-fail") + ".png";
        try {
            Path dir = UiPaths.shotsDir(runId);
            Files.createDirectories(dir);
            MpSessionManager.Session s = sessions.acquire(config, runId);
            sessions.submit(() -> {
                // The screenshot request has a 15 s wire timeout inside a 20 s submit wait.
                Map<String, Object> r = s.wire().sendMap("App.captureScreenshot", MpWire.paramsNone(), 15_000);
                MpWire.writeBase64Png(Json.str(r, "data"), dir.resolve(name));
                return true;
            }, 20_000);
            return name;
        } catch (RuntimeException | IOException e) {
            log.debug("mp 截图留证失败（run={} step={}）：{}", runId, index, e.getMessage());
            return null;
        }
    }

    /**
     * 把步骤 extract 规则作用于会话里的保留变量（{@link MpSteps#RESERVED_VARS}）：
     * 可选用正则 {@code path} 取第一组（无组取整段匹配），非空命中值写进 {@code session} 的 {@code var} 名。
     * 单条规则失败不阻断。返回命中记录（值超长截断）。
     */
    public static List<Map<String, Object>> applyExtract(Object rulesRaw, Map<String, Object> session) {
        List<Map<String, Object>> extracted = new ArrayList<>();
        // Non-list rules, an empty list or a null session all yield an empty result without
        // touching session.
        if (!(rulesRaw instanceof List<?> rules) || rules.isEmpty() || session == null) {
            return extracted;
        }
        for (Object o : rules) {
            if (!(o instanceof Map<?, ?> raw)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> rule = (Map<String, Object>) raw;
            String var = Json.str(rule, "var");
            String from = Json.str(rule, "from");
            // Rules with a blank target var or a source outside the reserved variables are
            // skipped.
            if (var.isBlank() || !MpSteps.RESERVED_VARS.contains(from)) {
                continue;
            }
            Object actual = session.get(from);
            // A missing source value becomes "", which is skipped later unless the pattern is
            // never applied and it stays empty anyway.
            String value = actual == null ? "" : String.valueOf(actual);
            String path = Json.str(rule, "path");
            if (!path.isBlank()) {
                try {
                    // find searches for the pattern anywhere in the value rather than requiring a
                    // full match; an invalid pattern skips only this rule.
                    Matcher m = Pattern.compile(path).matcher(value);
                    if (!m.find()) {
                        continue;
                    }
                    // E.g. path token=(\w+) on "a token=abc1 b" gives "abc1"; a pattern without
                    // groups gives the whole match; an unmatched optional group gives "", which is
                    // then skipped.
                    value = m.groupCount() >= 1 ? (m.group(1) == null ? "" : m.group(1)) : m.group();
                } catch (PatternSyntaxException e) {
                    continue;
                }
            }
            // Empty results never overwrite an existing session value.
            if (value.isEmpty()) {
                continue;
            }
            // session is updated in place, so when var names a reserved variable, later rules read
            // the new value.
            session.put(var, value);
            Map<String, Object> got = new LinkedHashMap<>();
            got.put("var", var);
            got.put("from", from);
            got.put("path", path);
            // Only the record is truncated, e.g. a 250-character value keeps its first 200
            // characters plus a marker; session keeps the full value.
            got.put("value", value.length() > 200 ? value.substring(0, 200) + "...(截断)" : value);
            extracted.add(got);
        }
        return extracted;
    }

    /** 释放某 run 名下的会话；失败只记日志。 */
    public void releaseRun(String runId) {
        try {
            sessions.release(runId);
        } catch (RuntimeException e) {
            log.debug("mp 会话释放失败（run={}）：{}", runId, e.getMessage());
        }
    }

    /**
     * 抓当前页面摘要（{@link MpStepExecutor#pageDigest}），需已有模拟器连接；
     * 失败转 error 文案（不抛）。
     */
    public Map<String, Object> snapshotOf(String projectId, String targetId) {
        MpTargetService.TargetConfig config;
        try {
            config = resolveTarget(projectId, targetId);
        } catch (IllegalArgumentException e) {
            return Map.of("error", e.getMessage());
        }
        if (config == null) {
            return Map.of("error", targets.gateMessage(null));
        }
        String gate = targets.gateMessage(targetRow(config));
        if (gate != null) {
            return Map.of("error", gate);
        }
        // Without an existing connection the snapshot is refused with an error instead of trying
        // to connect.
        if (!sessions.connected()) {
            return Map.of("error", "尚未连接模拟器：请先执行一次小程序步骤或到「设置 → 微信小程序」点「探测」建立会话");
        }
        try {
            // The snapshot uses its own session key, "snapshot-" plus the project id, apart from
            // any run id, and releases it after taking the digest.
            MpSessionManager.Session s = sessions.acquire(config, "snapshot-" + projectId);
            Map<String, Object> digest = sessions.submit(() -> MpStepExecutor.pageDigest(s, 10_000), 20_000);
            sessions.release("snapshot-" + projectId);
            return digest;
        } catch (RuntimeException e) {
            return Map.of("error", "抓当前页失败: " + MpWireFriendly.abbrev(String.valueOf(e.getMessage())));
        }
    }

    /** 平台信息/活动目标/目标数/会话状态/闸门文案 在一处返回。 */
    public Map<String, Object> status(String projectId) {
        Map<String, Object> out = new LinkedHashMap<>(targets.platformInfo());
        // A blank project gives a null active target, so activeTarget is null and the gate reports
        // the no-target case.
        Map<String, Object> active = projectId == null || projectId.isBlank() ? null : targets.activeTarget(projectId);
        out.put("activeTarget", active == null ? null : Json.str(active, "name"));
        // A null project is listed as "" so the count is still computed.
        out.put("targetCount", targets.list(projectId == null ? "" : projectId).size());
        out.put("session", sessions.status());
        out.put("gate", targets.gateMessage(active));
        return out;
    }

    /** 步骤定位器的统一文本。 */
    public static String locatorText(Map<String, Object> mp) {
        return MpSteps.locatorText(mp);
    }

    /** 人类可读步骤名。 */
    public static String stepName(Map<String, Object> mp) {
        String action = Json.str(mp, "action");
        // An empty action is shown as "assert"; e.g. action "tap" with locator text "#btn" gives
        // "tap #btn".
        String label = action.isEmpty() ? "assert" : action;
        String loc = locatorText(mp);
        return label + (loc.isEmpty() ? "" : " " + loc);
    }

    /** 给定项目+可选具体 targetId 下的当前闸门文案（含目标解析失败）；null = 可执行。 */
    public String gateMessage(String projectId, String targetId) {
        // The platform check comes before target resolution, in the same order runOnce uses.
        if (!MpTargetService.platformSupported()) {
            return MpTargetService.unsupportedMessage();
        }
        try {
            MpTargetService.TargetConfig c = resolveTarget(projectId, targetId);
            // A resolution failure is returned as text instead of being thrown, so callers get one
            // message for every blocking case.
            return c == null ? targets.gateMessage(null) : targets.gateMessage(targetRow(c));
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /** 合并供 mp 渲染的 vars（env + 会话，后者覆盖前者同名）。 */
    public static Map<String, Object> mergeVars(Map<String, Object> envVars, Map<String, Object> session) {
        // The precedence matches runOnce: session values override env values with the same name.
        Map<String, Object> vars = new LinkedHashMap<>(envVars == null ? Map.of() : envVars);
        if (session != null) {
            vars.putAll(session);
        }
        return vars;
    }

    /** 用 vars 渲染 target 表达式（null 视为空串）。 */
    public static String resolveTargetExpr(String raw, Map<String, Object> vars) {
        // A null raw expression is rendered as an empty string.
        return Vars.resolve(raw == null ? "" : raw, vars);
    }
}
