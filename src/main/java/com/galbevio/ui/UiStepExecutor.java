/*
 * Executes one UI step against a Playwright page and reports it as an Outcome instead of throwing.
 * execute reads the step's ui map and runs the action through runAction when one is named. If an
 * assert map is present, runAssert reads a value and compares it, after which url and title are
 * reread into both the session map and the ui detail map. Actions and asserts share one by/target
 * scheme: locatorNoFirst picks css, xpath, text or role lookup, and locator narrows that to the
 * first match. Targets, values and expectations are resolved through Vars before use.
 */
package com.galbevio.ui;

import com.microsoft.playwright.FileChooser;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.PlaywrightException;
import com.microsoft.playwright.TimeoutError;
import com.microsoft.playwright.options.AriaRole;
import com.microsoft.playwright.options.SelectOption;
import com.microsoft.playwright.options.WaitForSelectorState;
import com.galbevio.core.asserts.AssertRunner;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 单步 UI 动作/断言执行器。
 *
 * <p>接收单步 Map + {@code session} Map，执行后把 {@code ui_url}/{@code ui_title}/{@code ui_actual}
 * 写回 session。
 *
 * <p>异常分类：ConfigError（明确非法配置）→ config / TimeoutError → locator（或 navigation）/
 * PlaywrightException → locator / 其他运行时异常 → runtime / 断言落空 → assert。
 */
public final class UiStepExecutor {

    private UiStepExecutor() {}

    /**
     * 一步 UI 执行的结果包：success + error（人话）+ errorKind + 已填充的 ui 详情图。
     *
     * @param success       动作成功 + 断言命中（无断言则 true）
     * @param error         失败说明
     * @param errorKind     navigation/locator/assert/config/runtime（空串表成功）
     * @param ui            填好的 ui 详情图
     * @param assertItem    断言子图（无断言或出异常时为 null）
     */
    public record Outcome(
            boolean success,
            String error,
            String errorKind,
            Map<String, Object> ui,
            Map<String, Object> assertItem) {}

    /**
     * 执行一步 UI 动作 + 可选断言；返回填好的 ui 图与成败；运行时异常不外抛（靠 kind 分类）。
     *
     * @param page    当前页面
     * @param step    步骤对象（内嵌 ui 子图）
     * @param vars    运行时变量（{@code Vars.resolve} 用，动作的 target/value + 断言的 target/expect 插值）
     * @param session 上下文 Map——写 {@code ui_url}/{@code ui_title}/{@code ui_actual}
     * @param baseUrl {@code goto} 相对路径拼接用
     * @param allowFile  是否允许 file:// goto
     */
    public static Outcome execute(
            Page page,
            Map<String, Object> step,
            Map<String, Object> vars,
            Map<String, Object> session,
            String baseUrl,
            boolean allowFile) {
        Map<String, Object> ui = UiSteps.uiOf(step);
        long timeoutMs = UiSteps.timeoutOf(ui);
        String action = Json.str(ui, "action");
        Map<String, Object> uiOut = new LinkedHashMap<>();
        // The engine name is only echoed into the detail map, with chromium filled in when the
        // step leaves it empty.
        uiOut.put("engine", Json.str(ui, "engine").isEmpty() ? "chromium" : Json.str(ui, "engine"));
        uiOut.put("action", action);

        // 1. 执行动作（无动作 = 纯断言检查，跳过本段不操作页面）
        long t0 = System.currentTimeMillis();
        // Catch order matters: ConfigError is a RuntimeException and TimeoutError is a
        // PlaywrightException, so the narrower handlers must come first or failures would land in
        // a broader kind. Every handler still records stepMs from t0.
        try {
            // An empty action skips page interaction entirely, so a step can be a pure check of
            // the current page.
            if (!action.isEmpty()) runAction(page, ui, action, vars, baseUrl, timeoutMs, allowFile, uiOut);

            // 2. 断言（有 assert 才执行；无断言即放行）
            Map<String, Object> assertItem = null;
            Object assertObj = ui.get("assert");
            // Only a map-valued assert runs; any other value counts as no assertion, and the step
            // passes on the action alone.
            if (assertObj instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked") Map<String, Object> a = (Map<String, Object>) assertObj;
                assertItem = runAssert(page, a, vars, timeoutMs);
                // ui_actual is written to the session even when the comparison fails, so later
                // steps see the value that was read.
                uiOut.put("assert", assertItem);
                // 回填本次读取值，供后续步使用
                session.put("ui_actual", String.valueOf(assertItem.get("actual")));
            }

            // 3. 收敛会话态（动作后重读 url/title）
            session.put("ui_url", page.url());
            // url and title are reread after the action and assert, so a click that navigates
            // records the page it landed on.
            session.put("ui_title", page.title());
            // With no assert map, assertItem stays null and the step passes; otherwise pass must
            // be exactly Boolean.TRUE.
            boolean pass = assertItem == null || Boolean.TRUE.equals(assertItem.get("pass"));
            uiOut.put("timings", Map.of("stepMs", System.currentTimeMillis() - t0));
            uiOut.put("url", page.url());
            uiOut.put("title", page.title());
            if (!pass) {
                return new Outcome(false, assertErrorText(assertItem), "assert", uiOut, assertItem);
            }
            return new Outcome(true, "", "", uiOut, assertItem);
        } catch (ConfigError e) {
            uiOut.put("timings", Map.of("stepMs", System.currentTimeMillis() - t0));
            return new Outcome(false, e.getMessage(), "config", uiOut, null);
        } catch (TimeoutError e) {
            uiOut.put("timings", Map.of("stepMs", System.currentTimeMillis() - t0));
            // goto/wait_for_url 超时归 navigation——其余超时归 locator
            String kind = "goto".equals(action) || "wait_for_url".equals(action) ? "navigation" : "locator";
            return new Outcome(false, abbreviate(e.getMessage(), 500), kind, uiOut, null);
        } catch (PlaywrightException e) {
            uiOut.put("timings", Map.of("stepMs", System.currentTimeMillis() - t0));
            return new Outcome(false, abbreviate(e.getMessage(), 500), "locator", uiOut, null);
        } catch (RuntimeException e) {
            uiOut.put("timings", Map.of("stepMs", System.currentTimeMillis() - t0));
            // String.valueOf turns a null message into the text null rather than the empty string
            // abbreviate would return.
            return new Outcome(false, abbreviate(String.valueOf(e.getMessage()), 500), "runtime", uiOut, null);
        }
    }

    /** 明确非法的配置——归 config 类 outcome。 */
    static final class ConfigError extends RuntimeException {
        ConfigError(String message) {
            super(message);
        }
    }

    /** 动作分发；任何未知 action 抛 ConfigError。 */
    private static void runAction(
            Page page,
            Map<String, Object> ui,
            String action,
            Map<String, Object> vars,
            String baseUrl,
            long timeoutMs,
            boolean allowFile,
            Map<String, Object> uiOut) {
        // Any by left empty becomes css, which locatorNoFirst treats as a plain selector.
        String by = Json.str(ui, "by").isEmpty() ? "css" : Json.str(ui, "by");
        String rawTarget = Json.str(ui, "target");
        String target = resolved(rawTarget, vars);
        String value = resolved(Json.str(ui, "value"), vars);

        // 变量解析后仍残留 {{ 标记即视为未解析
        if (rawTarget.contains("{{") && target.contains("{{")) {
            // Both conditions are needed: a raw target written with braces that still carries them
            // after resolution, such as #{{id}} left unchanged, fails before any page call, while
            // a target whose resolved variable value merely contains {{ does not.
            throw new ConfigError("UI 定位目标含未解析变量: " + abbreviate(target, 120));
        }

        // 1. 不走统一等可见流程的动作
        switch (action) {
            case "goto": {
                // Relative targets are joined onto baseUrl first, so the scheme checks below see
                // the final URL.
                String url = joinBase(target, baseUrl);
                // The file: test runs before the scheme allow-list, so with allowFile false a file
                // URL gets this dedicated message instead of the generic one.
                if (url.startsWith("file:") && !allowFile) {
                    throw new ConfigError("file:// 协议默认禁用（设置 → UI 自动化 可放开）");
                }
                if (!url.startsWith("http://")
                        && !url.startsWith("https://")
                        && !url.startsWith("file:")) {
                    // Anything else is rejected here, for example a relative path such as login
                    // when baseUrl is blank, since joinBase then returns it unchanged.
                    throw new ConfigError("goto 仅支持 http/https" + (allowFile ? "/file" : "") + " 协议: "
                            + abbreviate(url, 120));
                }
                page.navigate(url, new Page.NavigateOptions().setTimeout(timeoutMs));
                return;
            }
            case "reload":
                page.reload(new Page.ReloadOptions().setTimeout(timeoutMs));
                return;
            case "back":
                page.goBack(new Page.GoBackOptions().setTimeout(timeoutMs));
                return;
            case "wait_for_url":
                // wait_for_url uses the resolved target as given; it is not joined with baseUrl.
                page.waitForURL(target, new Page.WaitForURLOptions().setTimeout(timeoutMs));
                return;
            case "press": {
                // 键盘动作——target 空即在页面键盘上发；target 非空走 locator.press
                if (value.isBlank()) throw new ConfigError("press 缺少按键名（value）");
                // The choice uses rawTarget: a blank target presses on the page keyboard, and a
                // non-blank one presses on the first match without a visibility wait.
                if (rawTarget.isBlank()) page.keyboard().press(value);
                else locator(page, by, target).press(value);
                return;
            }
            case "upload": {
                // 文件上传——value 是文件绝对路径；用 page.waitForFileChooser 包裹点击，
                // 拦下文件选择器后直接设文件；target 即触发上传的元素
                if (value.isBlank()) {
                    throw new ConfigError("upload 缺少文件路径（value，用 FileSpool 上传后的绝对路径）");
                }
                Locator loc = waitForLocator(page, by, target, timeoutMs);
                // The click runs inside waitForFileChooser, so the chooser opened by that click is
                // captured; an invalid path in value makes Path.of throw, which execute reports as
                // runtime.
                FileChooser chooser = page.waitForFileChooser(
                        () -> loc.click(new Locator.ClickOptions().setTimeout(timeoutMs)));
                chooser.setFiles(Path.of(value));
                return;
            }
            case "wait_for_selector": {
                // value=="hidden" 等隐藏态；否则等可见态
                Locator loc = locator(page, by, target);
                // Only the exact value hidden selects the hidden state; any other value, blank
                // included, waits for visible.
                if ("hidden".equals(value)) {
                    loc.waitFor(new Locator.WaitForOptions()
                            .setState(WaitForSelectorState.HIDDEN)
                            .setTimeout(timeoutMs));
                } else {
                    loc.waitFor(new Locator.WaitForOptions()
                            .setState(WaitForSelectorState.VISIBLE)
                            .setTimeout(timeoutMs));
                }
                return;
            }
            default:
                /* 落到下方 locator 驱动路径 */
        }

        // 2. locator 驱动动作前先等元素可见
        Locator loc = waitForLocator(page, by, target, timeoutMs);
        // An unknown action reaches ConfigError only after the visibility wait succeeds; if that
        // wait times out, the step is reported as locator.
        switch (action) {
            case "click" -> loc.click(new Locator.ClickOptions().setTimeout(timeoutMs));
            case "dblclick" -> loc.dblclick(new Locator.DblclickOptions().setTimeout(timeoutMs));
            case "fill" -> loc.fill(value, new Locator.FillOptions().setTimeout(timeoutMs));
            case "type" -> loc.pressSequentially(value, new Locator.PressSequentiallyOptions()
                    .setTimeout(timeoutMs));
            case "select" -> selectOption(loc, value);
            case "check" -> loc.check(new Locator.CheckOptions().setTimeout(timeoutMs));
            case "uncheck" -> loc.uncheck(new Locator.UncheckOptions().setTimeout(timeoutMs));
            case "hover" -> loc.hover(new Locator.HoverOptions().setTimeout(timeoutMs));
            default -> throw new ConfigError("不支持的 UI 动作: " + action);
        }
    }

    /** select 支持 label（下拉显示文本）与 value（原始 value 属性）两种命中方式——先 value 后 label。 */
    private static void selectOption(Locator loc, String value) {
        // The raw string is tried first; if Playwright rejects it, the same text is retried as a
        // label match, and a second failure propagates to execute.
        try {
            loc.selectOption(value);
        } catch (PlaywrightException e) {
            loc.selectOption(new SelectOption().setLabel(value));
        }
    }

    /** 取首个匹配元素并等其可见。 */
    private static Locator waitForLocator(Page page, String by, String target, long timeoutMs) {
        Locator loc = locator(page, by, target);
        loc.waitFor(new Locator.WaitForOptions()
                .setState(WaitForSelectorState.VISIBLE)
                .setTimeout(timeoutMs));
        return loc;
    }

    /**
     * 按 by 类型构建 locator（多匹配取首个）。包可见。
     */
    static Locator locator(Page page, String by, String target) {
        // Narrowing to the first match keeps actions from failing when a selector hits several
        // elements.
        return locatorNoFirst(page, by, target).first();
    }

    /**
     * by 类型分派（不 .first()——{@code count} 读取器要真实数）。
     */
    static Locator locatorNoFirst(Page page, String by, String target) {
        // Any by other than xpath, text or role, css included, uses the target directly as a
        // selector string.
        return switch (by) {
            case "xpath" -> page.locator("xpath=" + target);
            case "text" -> page.getByText(target);
            case "role" -> roleLocatorNoFirst(page, target);
            default -> page.locator(target); // css 默认
        };
    }

    /**
     * role 形式 '{@code role[name="..."]}'（不 .first()）：解析出 AriaRole 枚举名与可选 name——
     * 非法枚举抛 ConfigError。形态如 {@code button[name="确定"]} 或裸 {@code button}。
     */
    static Locator roleLocatorNoFirst(Page page, String target) {
        String role = target;
        String name = null;
        int bracket = target.indexOf('[');
        // bracket > 0 requires a role name before the bracket; a target starting with [ or not
        // ending with ] is taken whole as the role.
        if (bracket > 0 && target.endsWith("]")) {
            role = target.substring(0, bracket);
            String attrs = target.substring(bracket + 1, target.length() - 1);
            // Example: button[x=1][name='OK'] gives attrs x=1][name='OK'], which splits on ] and
            // an optional [ into x=1 and name='OK'; only a name key is kept, a later one
            // overwrites an earlier one, and unquote strips the quotes to OK.
            for (String pair : attrs.split("\\]\\s*\\[?")) {
                // A limit of 2 keeps any = inside the name value.
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("name")) {
                    name = unquote(kv[1].trim());
                }
            }
        }
        AriaRole aria;
        try {
            // For example, button becomes BUTTON and menu-item becomes MENU_ITEM; valueOf throws
            // IllegalArgumentException for a name not in the enum, which is rethrown as
            // ConfigError.
            aria = AriaRole.valueOf(
                    role.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new ConfigError("aria role 不在 Playwright 枚举内: " + role);
        }
        return name == null
                ? page.getByRole(aria)
                : page.getByRole(aria, new Page.GetByRoleOptions().setName(name));
    }

    /** 断言执行：读取实际值、比较并汇总为断言子图。 */
    private static Map<String, Object> runAssert(
            Page page, Map<String, Object> a, Map<String, Object> vars, long timeoutMs) {
        String read = Json.str(a, "read");
        String by = Json.str(a, "by").isEmpty() ? "css" : Json.str(a, "by");
        String rawTarget = Json.str(a, "target");
        String target = resolved(rawTarget, vars);
        String op = Json.str(a, "op").isEmpty() ? "eq" : Json.str(a, "op");
        String expect = resolved(Json.str(a, "expect"), vars);

        // An empty or unknown read falls into the default branch, waits for the element, and only
        // then raises ConfigError.
        String actual = switch (read) {
            case "url" -> page.url();
            case "title" -> page.title();
            // count uses every match without waiting, so an absent element reads as 0 instead of
            // timing out.
            case "count" -> String.valueOf(locatorNoFirst(page, by, target).count());
            case "visible" -> {
                // 可见性可回读 false：短等待，超时不抛、回 false
                Locator vl = locator(page, by, target);
                boolean vis;
                try {
                    vl.waitFor(new Locator.WaitForOptions()
                            .setState(WaitForSelectorState.VISIBLE)
                            .setTimeout(Math.min(timeoutMs, 300)));
                    vis = true;
                } catch (TimeoutError te) {
                    vis = false;
                }
                yield String.valueOf(vis);
            }
            default -> {
                // 断言读 text/value/attr/enabled 都要元素先可见
                Locator loc = waitForLocator(page, by, target, timeoutMs);
                yield switch (read) {
                    // Only text is trimmed; value and attr reads are compared exactly as returned.
                    case "text" -> trimOrEmpty(loc.innerText());
                    case "value" -> loc.inputValue();
                    case "attr" -> {
                        String attrName = Json.str(a, "attrName");
                        String v = loc.getAttribute(attrName);
                        // A missing attribute reads as the empty string, so the comparison never
                        // sees null.
                        yield v == null ? "" : v;
                    }
                    case "enabled" -> String.valueOf(loc.isEnabled());
                    default -> throw new ConfigError("断言读取器非法: " + read);
                };
            }
        };

        boolean pass = AssertRunner.compare(actual, op, expect);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("read", read);
        item.put("by", by);
        item.put("target", target);
        item.put("op", op);
        item.put("expect", expect);
        // The null guard keeps the detail map and the session's ui_actual free of null.
        item.put("actual", actual == null ? "" : actual);
        item.put("pass", pass);
        return item;
    }

    private static String assertErrorText(Map<String, Object> a) {
        // Example: read text, target #msg, op eq, expect OK and actual Fail give UI 断言未通过: text
        // [#msg] eq 「OK」，实际「Fail」.
        return "UI 断言未通过: " + a.get("read")
                + " [" + a.get("target") + "] "
                + a.get("op") + " 「" + a.get("expect") + "」"
                + "，实际「" + abbreviate(String.valueOf(a.get("actual")), 200) + "」";
    }

    /** {{变量}} 解析；null 视为空串。 */
    private static String resolved(String text, Map<String, Object> vars) {
        return text == null ? "" : Vars.resolve(text, vars);
    }

    /** 相对路径拼 baseUrl——绝对 URI（http/https/file:）原样返。包可见。 */
    static String joinBase(String url, String baseUrl) {
        // Example: base x/app// loses its trailing slashes to x/app, so login and /login both
        // become x/app/login; an empty url stays empty even with a base.
        String u = url == null ? "" : url.trim();
        if (u.isEmpty()
                || u.startsWith("http://")
                || u.startsWith("https://")
                || u.startsWith("file:")
                || baseUrl == null
                || baseUrl.isBlank()) {
            return u;
        }
        String b = baseUrl.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return u.startsWith("/") ? b + u : b + "/" + u;
    }

    /** 去首尾空白；null 返回空串。 */
    static String trimOrEmpty(String s) {
        if (s == null) return "";
        return s.trim();
    }

    private static String unquote(String v) {
        // The length check keeps a lone quote intact, and only a matching pair is stripped, so "a'
        // is returned as is.
        if (v.length() >= 2
                && ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'")))) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    /** 空白压成单个空格 + 超长截断（截断时串尾带 "...(截断)"）。 */
    static String abbreviate(String s, int max) {
        if (s == null) return "";
        // Example: a message with newlines and tabs becomes single-spaced; with max 500, a
        // 600-character result keeps its first 500 characters plus ...(截断).
        String t = s.replaceAll("\\s+", " ").trim();
        return t.length() > max ? t.substring(0, max) + "...(截断)" : t;
    }
}
