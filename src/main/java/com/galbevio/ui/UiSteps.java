/*
 * Defines the allowed values for a step's ui object, checks such objects, and reads their settings
 * with defaults. validateFlowSteps walks a step list in order. validateStep skips steps whose ui
 * value is not a map and prefixes the step number. validate runs the field checks in a fixed
 * order, so the message returned is always the earliest failing check and null means valid.
 * timeoutOf, shotMode and diffRatioOf read the same fields later, substituting defaults or
 * clamping instead of rejecting, and toSelector maps a locator kind and target to a selector
 * string.
 */
package com.galbevio.ui;

import com.galbevio.core.asserts.AssertRunner;
import com.galbevio.core.util.Json;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * UI 自动化步骤常量、约束与校验。纯函数、无状态。
 *
 * <p><b>UI 步骤形态</b>（step.ui 对象）：
 * <pre>{@code {
 *   action: goto|click|dblclick|fill|type|press|select|check|uncheck|hover|upload|
 *           wait_for_selector|wait_for_url|reload|back,
 *   by: css|xpath|text|role,                                      // 定位方式，默认 css
 *   target: 选择器/文本/URL/角色名,
 *   value: 输入值/选项值/上传文件路径/按键名,                       // fill/type/select/press 等
 *   timeoutMs: 默认 10000（≤60000）,
 *   assert: { read: text|value|attr|visible|enabled|count|url|title, op, target, expected, attrName? },
 *   screenshot: never|always|onFail|baseline,                      // 默认 onFail
 *   engine: chromium|firefox|webkit,
 *   baseline: 基线名称（screenshot=baseline 时）,
 *   diffRatio: 允许差异百分比 0~100 默认 1,
 *   masks: [{x,y,w,h}]                                             // 页面宽高百分比 0~100
 * }}</pre>
 */
public final class UiSteps {

    /**
     * Private constructor: everything here is static, so the class is never instantiated.
     */
    private UiSteps() {}

    /** 合法动作。 */
    public static final Set<String> ACTIONS = Set.of(
            "goto", "click", "dblclick", "fill", "type", "press", "select", "check", "uncheck",
            "hover", "upload", "wait_for_selector", "wait_for_url", "reload", "back");

    /** 必须带 target 的动作。 */
    public static final Set<String> NEEDS_TARGET = Set.of(
            "click", "dblclick", "fill", "type", "select", "check", "uncheck", "hover", "upload", "wait_for_selector");

    /** 需要 value 的动作。 */
    public static final Set<String> VALUE_ACTIONS = Set.of("fill", "type", "select");

    /** 定位方式。 */
    public static final Set<String> LOCATORS = Set.of("css", "xpath", "text", "role");

    /** 断言读取器。 */
    public static final Set<String> READERS = Set.of("text", "value", "attr", "visible", "enabled", "count", "url", "title");

    /** 截图模式。 */
    public static final Set<String> SHOT_MODES = Set.of("never", "always", "onFail", "baseline");

    /** 浏览器内核。 */
    public static final Set<String> ENGINES = Set.of("chromium", "firefox", "webkit");

    /** 默认允许差异百分比。 */
    public static final double DEFAULT_DIFF_RATIO = 1.0;

    /** 保留变量名：当前页地址、当前页标题、断言实际读取值。 */
    public static final List<String> RESERVED_VARS = List.of("ui_url", "ui_title", "ui_actual");

    /** 默认步级超时（毫秒）——补默认而非拒绝。 */
    public static final long DEFAULT_TIMEOUT_MS = 10000;
    /** 单步超时硬上限（毫秒）；超出按上限封顶。 */
    public static final long MAX_TIMEOUT_MS = 60000;

    /** 该步是否为 UI 步骤（ui 为对象）。 */
    @SuppressWarnings("unchecked")
    public static boolean isUiStep(Map<String, Object> step) {
        // Any Map counts, including an empty one; a missing ui key or a non-map value such as a
        // string makes the step a non-UI step.
        return step.get("ui") instanceof Map;
    }

    /** 取 steps[i].ui（非对象时返回空 Map）。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> uiOf(Map<String, Object> step) {
        Object ui = step.get("ui");
        // Falls back to an immutable empty map so callers can read keys without a null check;
        // callers must not write to the result.
        return ui instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    /**
     * 校验一个 ui 对象。合法返回 null，否则返回首个问题描述。
     */
    @SuppressWarnings("unchecked")
    public static String validate(Map<String, Object> ui) {
        String action = Json.str(ui, "action");
        // An empty action passes this check, and none of the per-action checks below match it
        // either, so the remaining field checks still run.
        if (!action.isEmpty() && !ACTIONS.contains(action)) {
            // The allowed names are sorted before joining because Set.of has no defined iteration
            // order; sorting keeps the message identical between runs.
            return "不支持的 UI 动作: " + action + "（可用: " + String.join("/", ACTIONS.stream().sorted().toList()) + "）";
        }
        // A missing or empty by is treated as css, so only an explicit unknown value such as by=id
        // fails here.
        String by = Json.str(ui, "by").isEmpty() ? "css" : Json.str(ui, "by");
        if (!LOCATORS.contains(by)) {
            return "定位方式非法: " + by + "（可用 css/xpath/text/role）";
        }
        // isBlank rather than isEmpty, so a target made only of spaces is rejected as missing.
        if (NEEDS_TARGET.contains(action) && Json.str(ui, "target").isBlank()) {
            return "动作 " + action + " 缺少定位目标 target";
        }
        // goto and wait_for_url are not in NEEDS_TARGET but still need a target; they get their
        // own checks so the message can name a URL or a match string.
        if ("goto".equals(action) && Json.str(ui, "target").isBlank()) {
            return "goto 缺少 URL（target）";
        }
        if ("wait_for_url".equals(action) && Json.str(ui, "target").isBlank()) {
            return "wait_for_url 缺少匹配串（target）";
        }
        // press is the only action whose value is required by validate; it must name a key such as
        // Enter.
        if ("press".equals(action) && Json.str(ui, "value").isBlank()) {
            return "press 缺少按键名（value，如 Enter/Tab）";
        }
        // assert
        Object assertObj = ui.get("assert");
        // A null assert means no assertion and skips the block below; any other non-map value is
        // rejected.
        if (assertObj != null && !(assertObj instanceof Map)) {
            return "ui.assert 必须是对象";
        }
        if (assertObj instanceof Map<?, ?> am) {
            // read must exactly match one of READERS, otherwise the message lists the sorted
            // reader names.
            String read = Json.str((Map<String, Object>) am, "read");
            if (!READERS.contains(read)) {
                return "断言读取器非法: " + read + "（可用 " + String.join("/", READERS.stream().sorted().toList()) + "）";
            }
            String op = Json.str((Map<String, Object>) am, "op");
            // Operators come from AssertRunner.COMPARE_OPS, the same set used by HTTP assertions.
            if (op.isEmpty() || !AssertRunner.COMPARE_OPS.contains(op)) {
                return "断言 op 非法: " + op + "（同 HTTP 断言 12 操作符）";
            }
            // url and title read the page itself, and count is also exempt here; every other
            // reader, e.g. read=text or read=visible, must name an element in target.
            boolean needsTarget = !read.equals("url") && !read.equals("title") && !read.equals("count");
            if (needsTarget && Json.str((Map<String, Object>) am, "target").isBlank()) {
                return "断言 read=" + read + " 缺少定位目标 target";
            }
            // attr additionally needs attrName, for example read=attr with attrName=href.
            if (read.equals("attr") && Json.str((Map<String, Object>) am, "attrName").isBlank()) {
                return "断言 read=attr 缺少属性名 attrName";
            }
        }
        // screenshot / engine / baseline / diffRatio / masks
        String shot = Json.str(ui, "screenshot");
        // An empty screenshot passes; shotMode later turns it into onFail.
        if (!shot.isEmpty() && !SHOT_MODES.contains(shot)) {
            return "screenshot 模式非法: " + shot + "（可用 never/always/onFail/baseline）";
        }
        String engine = Json.str(ui, "engine");
        if (!engine.isEmpty() && !ENGINES.contains(engine)) {
            return "浏览器内核非法: " + engine + "（可用 chromium/firefox/webkit）";
        }
        // Runs after the mode check, so it only applies once screenshot=baseline is known to be
        // valid.
        if ("baseline".equals(shot) && Json.str(ui, "baseline").isBlank()) {
            return "screenshot=baseline 需要基线名称（baseline）";
        }
        Object ratio = ui.get("diffRatio");
        // Only checks that a non-numeric value parses as a double; the range is applied later by
        // diffRatioOf, so "150" passes here and is later read as 100.
        if (ratio != null && !(ratio instanceof Number)) {
            try {
                Double.parseDouble(String.valueOf(ratio));
            } catch (NumberFormatException e) {
                return "diffRatio 必须是数字（允许差异百分比 0~100）";
            }
        }
        Object masksRaw = ui.get("masks");
        if (masksRaw != null) {
            // The pattern both type-checks masks and binds it as a list for the loop below.
            if (!(masksRaw instanceof List<?> masks)) {
                return "masks 必须是数组";
            }
            // Items are checked in order and the first bad item stops validation.
            for (Object m : masks) {
                if (!(m instanceof Map<?, ?> rect)) {
                    return "masks 项必须是对象 {x,y,w,h}";
                }
                // All four keys are required: a missing x gives v=null, String.valueOf yields
                // "null", parsing throws, and the item is reported as not a number.
                for (String k : List.of("x", "y", "w", "h")) {
                    Object v = rect.get(k);
                    double d;
                    try {
                        d = v instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(v));
                    } catch (Exception e) {
                        return "masks 项的 " + k + " 必须是数字";
                    }
                    // Bounds are inclusive, so 0 and 100 pass; w=120 or x=-1 fails.
                    if (d < 0 || d > 100) {
                        return "masks 项的 " + k + " 必须在 0~100（页面宽高百分比）";
                    }
                }
            }
        }
        // timeoutMs
        Object t = ui.get("timeoutMs");
        // Only parseability as a long is checked, so "1.5" fails while "0" or "999999" pass and
        // are later replaced or capped by timeoutOf.
        if (t != null && !(t instanceof Number)) {
            try {
                Long.parseLong(String.valueOf(t));
            } catch (NumberFormatException e) {
                return "timeoutMs 必须是数字";
            }
        }
        return null;
    }

    /** 校验单个 UI 步骤（步骤含 ui 键时），统一加"第 N 步 ui:"前缀；无 ui 返回 null。 */
    public static String validateStep(Map<String, Object> step, int indexOneBased) {
        // Steps without a ui object are not validated here and count as valid.
        if (!isUiStep(step)) {
            return null;
        }
        String problem = validate(uiOf(step));
        // The prefix uses the 1-based number supplied by the caller, e.g. index 3 gives "第 3 步 ui:
        // " followed by validate's message.
        return problem == null ? null : "第 " + indexOneBased + " 步 ui: " + problem;
    }

    /**
     * 校验流程步骤序列。纯步骤检查，不触 DB。
     *
     * @return 首个问题；null=合法
     */
    public static String validateFlowSteps(List<Map<String, Object>> steps) {
        // A null or empty list is itself an error, never a valid flow.
        if (steps == null || steps.isEmpty()) {
            return "steps 为空";
        }
        // Steps are numbered from 1 in the message, and the loop stops at the first step that
        // fails.
        for (int i = 0; i < steps.size(); i++) {
            String problem = validateStep(steps.get(i), i + 1);
            if (problem != null) {
                return problem;
            }
        }
        return null;
    }

    /** 单步超时（ms）：默认 10000，上限 60000；非法或非正值取默认。 */
    public static long timeoutOf(Map<String, Object> ui) {
        Object t = ui.get("timeoutMs");
        // Numbers are truncated by longValue (1500.9 → 1500); a missing or unparsable value such
        // as "abc" becomes 0 so it takes the default.
        long v = t instanceof Number n ? n.longValue() : (t == null ? 0 : parseLongOr(String.valueOf(t), 0));
        // Zero or negative values, e.g. -5, fall back to 10000 rather than failing the step.
        if (v <= 0) {
            return DEFAULT_TIMEOUT_MS;
        }
        // Caps oversized values: 90000 → 60000, while 5000 stays 5000.
        return Math.min(v, MAX_TIMEOUT_MS);
    }

    /** 截图模式：默认 onFail。 */
    public static String shotMode(Map<String, Object> ui) {
        String s = Json.str(ui, "screenshot");
        // No check against SHOT_MODES here; validate is expected to have rejected unknown modes.
        return s.isEmpty() ? "onFail" : s;
    }

    /** 允许差异百分比：默认 1；钳到 [0,100]。 */
    public static double diffRatioOf(Map<String, Object> ui) {
        Object v = ui.get("diffRatio");
        // A missing or unparsable value becomes NaN so that it takes the default below.
        double d = v instanceof Number n ? n.doubleValue()
                : (v == null ? Double.NaN : parseDoubleOr(String.valueOf(v), Double.NaN));
        if (Double.isNaN(d) || d < 0) {
            return DEFAULT_DIFF_RATIO;
        }
        // Clamps the value: 150 → 100, while NaN or a negative value such as -3 has already
        // returned 1.
        return Math.min(d, 100.0);
    }

    /**
     * Trims before parsing and turns any parse failure into the given fallback.
     */
    private static double parseDoubleOr(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** 定位方式 → Playwright 选择器串（text/role 返回 null）。 */
    public static String toSelector(String by, String target) {
        // Only xpath needs a prefix; callers must handle the null returned for text, role and any
        // other by value.
        return switch (by) {
            case "xpath" -> "xpath=" + target;
            case "css" -> target;          // css 即 Playwright 默认选择器
            default -> null;               // text/role 不走选择器字符串
        };
    }

    /**
     * Same contract as parseDoubleOr, but for long values.
     */
    private static long parseLongOr(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
