/*
 * Validates and reads the mp block of a flow step, whose presence as a map marks a mini-program
 * protocol step. validateFlowSteps walks the steps in order and stops at the first problem.
 * validateStep rejects a step that has both ui and mp maps, then passes the mp map to validate.
 * validate checks action, locator, target, value, JSON bodies, assertion, screenshot and timeout
 * in that order, returning the first failure as Chinese text or null. timeoutOf, shotMode and
 * locatorText apply the same defaults the checks assume: a 10 s timeout, onFail screenshots and
 * the css locator.
 */
package com.galbevio.mp;

import com.galbevio.core.asserts.AssertRunner;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 小程序协议步骤的校验骨架(flow 内 {@code step.mp} 块):{@code mp} 块出现即这一步是小程序协议步;
 * 一个步骤只能是 HTTP 步 / UI 步 / 小程序步之一;校验失败时返回中文原因文本。
 */
public final class MpSteps {

    private MpSteps() {}

    /** 动作白名单。 */
    public static final Set<String> ACTIONS = Set.of("relaunch", "navigate_to", "navigate_back",
            "switch_tab", "tap", "longpress", "input", "trigger", "set_data", "scroll_page",
            "wait_for", "mock_wx", "restore_wx");

    /** 路由级动作(target 为页面路径)与元素级动作(target 为定位器)。 */
    public static final Set<String> ROUTE_ACTIONS = Set.of("relaunch", "navigate_to", "switch_tab");
    /**
     * Actions whose target is a locator; route actions instead take a page path.
     */
    public static final Set<String> ELEMENT_ACTIONS = Set.of("tap", "longpress", "input", "trigger", "wait_for");

    /**
     * Ten actions need a target; mock_wx and restore_wx take a wx method name there.
     * navigate_back, set_data and scroll_page need none.
     */
    public static final Set<String> NEEDS_TARGET = union(ROUTE_ACTIONS, ELEMENT_ACTIONS, Set.of("mock_wx", "restore_wx"));
    /**
     * trigger is the only action here that is missing from VALUE_REQUIRED, so its value (the event
     * detail) is optional.
     */
    public static final Set<String> VALUE_ACTIONS = Set.of("input", "trigger", "set_data", "scroll_page", "mock_wx");
    /** scroll_page 的 value = 滚动量 scrollTop(px 数字,支持 {{var}});mock_wx 的 value = mock result JSON。 */
    public static final Set<String> VALUE_REQUIRED = Set.of("input", "set_data", "scroll_page", "mock_wx");

    /** 定位方式——小程序协议只支持 css/xpath。 */
    public static final Set<String> LOCATORS = Set.of("css", "xpath");

    /** 断言读取器白名单;attr 需 attrName。 */
    public static final Set<String> READERS = Set.of("data", "text", "value", "attr", "count", "page_path", "scroll_top");
    /**
     * The count reader also needs a target, so NEEDS_TARGET_READERS adds it to this set.
     */
    public static final Set<String> ELEMENT_READERS = Set.of("text", "value", "attr"); // 读取必带定位目标
    public static final Set<String> NEEDS_TARGET_READERS = union(ELEMENT_READERS, Set.of("count"));

    /**
     * An empty screenshot value passes validation and shotMode reads it as onFail.
     */
    public static final Set<String> SHOT_MODES = Set.of("never", "always", "onFail");
    /** 引擎保留的变量名。 */
    public static final List<String> RESERVED_VARS = List.of("mp_path", "mp_query", "mp_actual");

    /**
     * timeoutOf uses this for absent, zero, negative or unparseable timeouts and clamps larger
     * values to MAX_TIMEOUT_MS.
     */
    public static final long DEFAULT_TIMEOUT_MS = 10_000;
    public static final long MAX_TIMEOUT_MS = 60_000;
    /** 路由生效轮询间隔。 */
    public static final long ROUTE_POLL_MS = 300;
    /** longpress 的按住时长。 */
    public static final long LONGPRESS_HOLD_MS = 350;

    public static boolean isMpStep(Map<String, Object> step) {
        // A non-map mp value, such as a string, counts as not an mp step, so validateStep returns
        // null for it.
        return step.get("mp") instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> mpOf(Map<String, Object> step) {
        Object mp = step.get("mp");
        // Returns an empty immutable map when mp is absent or not a map, so callers need no null
        // check.
        return mp instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    /** 校验 step.mp 块——返回 null(合法)或带前缀的中文原因。 */
    @SuppressWarnings("unchecked")
    public static String validate(Map<String, Object> mp) {
        // An empty action skips the whitelist and matches none of the per-action sets below, so
        // only locator, assertion, screenshot and timeout are checked.
        String action = Json.str(mp, "action");
        if (!action.isEmpty() && !ACTIONS.contains(action)) {
            // Sorted because Set.of has no defined iteration order, which keeps the message
            // stable.
            return "不支持的小程序动作: " + action + "（可用: "
                    + String.join("/", ACTIONS.stream().sorted().toList()) + "）";
        }
        String by = Json.str(mp, "by").isEmpty() ? "css" : Json.str(mp, "by");
        if (!LOCATORS.contains(by)) {
            return "定位方式非法: " + by + "（小程序协议只支持 css/xpath）";
        }
        if (NEEDS_TARGET.contains(action) && Json.str(mp, "target").isBlank()) {
            // For example, navigate_to reports a page path, tap a locator and mock_wx a wx method
            // name.
            String slot = ROUTE_ACTIONS.contains(action) ? "页面路径" : ELEMENT_ACTIONS.contains(action) ? "定位器" : "wx 方法名";
            return "动作 " + action + " 缺少" + slot + "（target）";
        }
        // isBlank makes a whitespace-only value count as missing.
        if (VALUE_REQUIRED.contains(action) && Json.str(mp, "value").isBlank()) {
            String slot = switch (action) {
                case "input" -> "输入内容";
                case "set_data" -> "setData 的 JSON 对象";
                case "scroll_page" -> "滚动量 scrollTop（px 数字）";
                default -> "mock 的 result JSON（要还原请改用 restore_wx）";
            };
            return "动作 " + action + " 缺少" + slot + "（value）";
        }
        if ("trigger".equals(action) && Json.str(mp, "eventType").isBlank()) {
            return "动作 trigger 缺少事件名（eventType，如 confirm/change——triggerEvent 的 type）";
        }
        String value = Json.str(mp, "value");
        if ("set_data".equals(action)) {
            // set_data needs a JSON object, while mock_wx and trigger accept any JSON value.
            String problem = jsonProblem(value, true);
            if (problem != null) return "set_data 的 " + problem;
        }
        if ("mock_wx".equals(action)) { // value 是 wx 方法的 result(任意合法 JSON 值)
            String problem = jsonProblem(value, false);
            if (problem != null) return "mock_wx 的 value（result）" + problem;
        }
        // trigger's detail is checked only when one is given.
        if ("trigger".equals(action) && !value.isBlank()) {
            String problem = jsonProblem(value, false); // detail 可为任意合法 JSON 值
            if (problem != null) return "trigger 的 value（detail）" + problem;
        }
        // Values containing {{ are not parsed. For example, "{{top}}" passes, " 200 " passes after
        // trimming, and "12.5" fails.
        if ("scroll_page".equals(action) && !hasVar(value)) {
            try {
                Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return "scroll_page 的 value 必须是整数 px（收到: " + abbreviate(value) + "）";
            }
        }
        Object assertObj = mp.get("assert");
        // A missing assert is allowed; only a non-object one is rejected.
        if (assertObj != null && !(assertObj instanceof Map)) return "mp.assert 必须是对象";
        if (assertObj instanceof Map<?, ?> am) {
            Map<String, Object> a = (Map<String, Object>) am;
            String read = Json.str(a, "read");
            if (!READERS.contains(read)) {
                return "断言读取器非法: " + read + "（可用 " + String.join("/",
                        READERS.stream().sorted().toList()) + "）";
            }
            String op = Json.str(a, "op");
            if (op.isEmpty() || !AssertRunner.COMPARE_OPS.contains(op)) {
                return "断言 op 非法: " + op + "（同 HTTP 断言 12 操作符）";
            }
            // data, page_path and scroll_top read without a locator, so only text, value, attr and
            // count need a target.
            if (NEEDS_TARGET_READERS.contains(read) && Json.str(a, "target").isBlank()) {
                return "断言 read=" + read + " 缺少定位目标 target";
            }
            // The assertion's locator defaults to css on its own, whatever the step's by is.
            String aby = Json.str(a, "by").isEmpty() ? "css" : Json.str(a, "by");
            if (!LOCATORS.contains(aby)) {
                return "断言定位方式非法: " + aby + "（小程序协议只支持 css/xpath）";
            }
            if (read.equals("attr") && Json.str(a, "attrName").isBlank()) {
                return "断言 read=attr 缺少属性名 attrName";
            }
        }
        String shot = Json.str(mp, "screenshot");
        if (!shot.isEmpty() && !SHOT_MODES.contains(shot)) {
            return "screenshot 模式非法: " + shot + "（可用 never/always/onFail）";
        }
        Object t = mp.get("timeoutMs");
        // Numbers pass as they are, and other values must parse as a long: "5000" passes, "5s"
        // fails. A zero or negative value still passes here and becomes the default in timeoutOf.
        if (t != null && !(t instanceof Number)) {
            try {
                Long.parseLong(String.valueOf(t));
            } catch (NumberFormatException e) {
                return "timeoutMs 必须是数字";
            }
        }
        return null;
    }

    /** 校验单步(含 ui/mp 互斥);返回 null(合法)或带"第 N 步"前缀的原因。 */
    public static String validateStep(Map<String, Object> step, int indexOneBased) {
        // Mutual exclusion is checked before isMpStep, so a step with both blocks is rejected, not
        // validated as mp.
        if (step.get("ui") instanceof Map && step.get("mp") instanceof Map) {
            return "第 " + indexOneBased + " 步不能同时配置 ui 与 mp（一个步骤只能是 HTTP 步、UI 步或小程序步之一）";
        }
        if (!isMpStep(step)) return null;
        String problem = validate(mpOf(step));
        return problem == null ? null : "第 " + indexOneBased + " 步 mp: " + problem;
    }

    /** 整条 flow steps 预检:返回 null 或首个带序号的问题。 */
    public static String validateFlowSteps(List<Map<String, Object>> steps) {
        // A null or empty list is itself an error. Steps after the first failing one are not
        // checked.
        if (steps == null || steps.isEmpty()) return "steps 为空";
        for (int i = 0; i < steps.size(); i++) {
            String problem = validateStep(steps.get(i), i + 1);
            if (problem != null) return problem;
        }
        return null;
    }

    public static long timeoutOf(Map<String, Object> mp) {
        Object t = mp.get("timeoutMs");
        // Traced: absent or "abc" gives 0, then 10000; 90000 gives 60000; "5000" gives 5000;
        // 2500.9 is truncated to 2500.
        long v = t instanceof Number n ? n.longValue() : t == null ? 0 : parseLongOr(String.valueOf(t), 0);
        if (v <= 0) return DEFAULT_TIMEOUT_MS;
        return Math.min(v, MAX_TIMEOUT_MS);
    }

    public static String shotMode(Map<String, Object> mp) {
        String s = Json.str(mp, "screenshot");
        return s.isEmpty() ? "onFail" : s;
    }

    /** 定位器的 {@code "by:target"} 文本形式。 */
    public static String locatorText(Map<String, Object> mp) {
        String t = Vars.resolve(Json.str(mp, "target"), Map.of());
        // The target goes through Vars.resolve with an empty variable map. If the result is empty,
        // the method returns "" instead of a bare "css:". For example, an empty by with target
        // #btn gives "css:#btn".
        return t.isEmpty() ? "" : (Json.str(mp, "by").isEmpty() ? "css" : Json.str(mp, "by")) + ":" + t;
    }

    public static boolean hasVar(String s) {
        // Only the opening braces are looked for, so a lone "{{" already counts as a variable.
        return s != null && s.contains("{{");
    }

    static String abbreviate(String s) {
        return abbreviate(s, 120);
    }

    static String abbreviate(String s, int max) {
        if (s == null) return "";
        // Whitespace runs collapse to single spaces before the length check. A 200-character
        // message keeps its first 120 characters plus the truncation marker.
        String t = s.replaceAll("\\s+", " ").trim();
        return t.length() > max ? t.substring(0, max) + "...(截断)" : t;
    }

    /** JSON 本体校验;objectRequired=true 时要求对象(set_data),否则接受任意合法 JSON 值。 */
    private static String jsonProblem(String raw, boolean objectRequired) {
        // Blank or placeholder text is left for later, since it cannot be parsed before
        // substitution.
        if (raw.isBlank() || hasVar(raw)) return null; // 变量占位放行
        try {
            Object v = Json.M.readValue(raw, Object.class);
            // The JSON literal null parses to null and, when an object is required, is reported by
            // name.
            if (!objectRequired || v instanceof Map) return null;
            return "必须是 JSON 对象（收到的是 " + (v instanceof List ? "数组" : v == null ? "null" : "标量") + "）";
        } catch (Exception e) {
            // A null exception message becomes an empty string through abbreviate.
            return "不是合法 JSON（" + abbreviate(e.getMessage()) + "）";
        }
    }

    @SafeVarargs
    private static Set<String> union(Set<String>... parts) {
        Set<String> out = new LinkedHashSet<>();
        for (Set<String> p : parts) out.addAll(p);
        // The LinkedHashSet removes duplicates, and Set.copyOf returns an immutable set whose
        // order is not defined.
        return Set.copyOf(out);
    }

    private static long parseLongOr(String s, long fallback) {
        try {
            // Trims first, so " 3000 " parses; any failure returns the fallback.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
