/*
 * Runs one mini-program step over a session's wire connection and reports what happened. It
 * resolves vars into the step's target and value, then runs the action: a route change, a scroll,
 * a setData, a wx mock, or an element action that first polls for its element. It then evaluates
 * an optional assert and reads the current page for the report. Every failure is caught and
 * returned as an Outcome with an error kind (config, navigation, locator, a wire-derived kind,
 * runtime, or assert) instead of being thrown. On the success path the shared map receives
 * mp_actual, mp_path and mp_query. The snapshot helpers at the end reuse the same page and element
 * queries.
 */
package com.galbevio.mp;

import com.galbevio.core.asserts.AssertRunner;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one mini-program step against a live session and returns its outcome;
 * the session vars it publishes are written into {@code shared}.
 */
public final class MpStepExecutor {
  /**
   * Static helpers only; the class is never instantiated.
   */
  private MpStepExecutor() {}

  /** Step outcome. */
  public record Outcome(boolean success, String error, String errorKind,
                        Map<String, Object> mp, Map<String, Object> assertItem) {}

  /** Runs the step; session vars to republish are written into {@code shared}. */
  public static Outcome execute(MpSessionManager.Session session, Map<String, Object> step,
                                Map<String, Object> vars, Map<String, Object> shared,
                                long timeoutMs) {
    // Every key read below comes from this mini-program section of the step, including the
    // double-underscore keys that carry the target name and connect time.
    Map<String, Object> mp = MpSteps.mpOf(step);
    String action = Json.str(mp, "action");
    // Report map returned in every Outcome; insertion order fixes the key order of the report, and
    // on failure it keeps whatever was put before the throw.
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("targetName", Json.str(mp, "__targetName"));
    out.put("action", action);
    // An empty connect time counts as zero; the value is reported in timings on success and on
    // every failure path.
    long connectMs = Json.str(mp, "__connectMs").isEmpty() ? 0 : Long.parseLong(Json.str(mp, "__connectMs"));
    try {
      // actMs covers only the action, not the assert or the page read that follow it.
      long t0 = System.currentTimeMillis();
      // An empty action is allowed, so a step can be assert-only; actMs is then close to zero.
      if (!action.isEmpty()) {
        runAction(session, mp, action, vars, timeoutMs, out);
      }
      long actMs = System.currentTimeMillis() - t0;
      Map<String, Object> assertItem = null;
      Object assertObj = mp.get("assert");
      // Only a map counts as an assert spec; any other value is ignored and the step is judged on
      // its action alone.
      if (assertObj instanceof Map<?, ?>) {
        Map<String, Object> spec = (Map<String, Object>) assertObj;
        assertItem = runAssert(session, spec, vars, timeoutMs);
        out.put("assert", assertItem);
        // The assert's actual value is published as the mp_actual session var.
        shared.put("mp_actual", String.valueOf(assertItem.get("actual")));
      }
      // currentPage throws LocatorError when there is no pageId, so a step whose action and assert
      // both succeeded can still fail here with kind locator, after mp_actual has already been
      // written.
      Map<String, Object> page = currentPage(session, timeoutMs);
      String query = queryCompact(page.get("query"));
      out.put("path", Json.str(page, "path"));
      out.put("query", query);
      // The raw target is resolved again only for the report; it yields the same text runAction
      // used.
      out.put("resolvedTarget", Vars.resolve(Json.str(mp, "target"), vars));
      out.put("resolvedBy", Json.str(mp, "by").isEmpty() ? "css" : Json.str(mp, "by"));
      out.put("sdkVersion", session.sdkVersion());
      // mp_path and mp_query are only published once the action, the assert and the page read have
      // all succeeded.
      shared.put("mp_path", Json.str(page, "path"));
      shared.put("mp_query", query);
      Map<String, Object> timings = new LinkedHashMap<>();
      timings.put("connectMs", connectMs);
      timings.put("actMs", actMs);
      out.put("timings", timings);
      // With no assert the step passes; with one, a pass value that is missing or not exactly TRUE
      // counts as failure.
      boolean pass = assertItem == null || Boolean.TRUE.equals(assertItem.get("pass"));
      if (!pass) {
        return new Outcome(false, assertErrorText(assertItem), "assert", out, assertItem);
      }
      return new Outcome(true, "", "", out, assertItem);
    } catch (ConfigError e) {
      // Failure timings always report actMs as 0, however long the action ran before it failed.
      out.put("timings", Map.of("connectMs", connectMs, "actMs", 0L));
      // Config messages are returned whole; the other kinds go through abbrev.
      return new Outcome(false, e.getMessage(), "config", out, null);
    } catch (NavigationError e) {
      out.put("timings", Map.of("connectMs", connectMs, "actMs", 0L));
      // Route timeouts keep their own kind so they are reported apart from locator misses.
      return new Outcome(false, MpWireFriendly.abbrev(String.valueOf(e.getMessage())), "navigation", out, null);
    } catch (LocatorError e) {
      out.put("timings", Map.of("connectMs", connectMs, "actMs", 0L));
      return new Outcome(false, MpWireFriendly.abbrev(String.valueOf(e.getMessage())), "locator", out, null);
    } catch (MpWire.MpWireException e) {
      out.put("timings", Map.of("connectMs", connectMs, "actMs", 0L));
      // Wire failures take their kind from kindOf rather than a fixed label.
      return new Outcome(false, MpWireFriendly.abbrev(String.valueOf(e.getMessage())),
          MpWireFriendly.kindOf(e), out, null);
    } catch (RuntimeException e) {
      // ConfigError, NavigationError and LocatorError all extend RuntimeException, so this
      // catch-all must stay after their clauses or it would absorb them.
      out.put("timings", Map.of("connectMs", connectMs, "actMs", 0L));
      return new Outcome(false, MpWireFriendly.abbrev(String.valueOf(e.getMessage())), "runtime", out, null);
    }
  }

  // ---- errors ------------------------------------------------------------------

  /** Problem in the step's configuration. */
  static final class ConfigError extends RuntimeException {
    /**
     * Messages of this type are shown to the user unabbreviated.
     */
    ConfigError(String m) { super(m); }
  }

  /** Selector matched nothing within the timeout, or no current page. */
  static final class LocatorError extends RuntimeException {
    LocatorError(String m) { super(m); }
  }

  /** Route jump did not take effect within the timeout. */
  static final class NavigationError extends RuntimeException {
    NavigationError(String m) { super(m); }
  }

  // ---- actions ---------------------------------------------------------------

  private static void runAction(MpSessionManager.Session session, Map<String, Object> mp, String action,
                                Map<String, Object> vars, long timeoutMs,
                                Map<String, Object> out) {
    // An empty locator strategy defaults to css, matching what execute reports as resolvedBy.
    String by = Json.str(mp, "by").isEmpty() ? "css" : Json.str(mp, "by");
    String rawTarget = Json.str(mp, "target");
    // resolved turns a null into an empty string, so the checks below never see null.
    String target = resolved(rawTarget, vars);
    String value = resolved(Json.str(mp, "value"), vars);
    // Example: a target like "#row-{{id}}" that still contains its braces after resolution is
    // rejected here instead of being polled for.
    if (!rawTarget.isEmpty() && rawTarget.contains("{{") && target.contains("{{")) {
      // Fail fast instead of polling until timeout with a confusing "no element".
      throw new ConfigError("小程序定位目标含未解析变量: " + MpSteps.abbreviate(target));
    }
    // The route, scroll, setData and wx-mock actions need no element; every other action name
    // falls to the element branch.
    switch (action) {
      case "navigate_to", "relaunch", "switch_tab" -> {
        // The page is captured before the call so awaitRoute can see the change; if reading it
        // fails, an empty map is used, and then any page with a pageId counts as changed.
        Map<String, Object> before = currentPageOrEmpty(session, timeoutMs);
        // Maps the step's action name to the wx API method name; any other action in this case arm
        // can only be switch_tab.
        String wxMethod = switch (action) {
          case "relaunch" -> "reLaunch";
          case "navigate_to" -> "navigateTo";
          default -> "switchTab";
        };
        // The resolved target is sent as the url argument.
        session.wire().send("App.callWxMethod",
            MpWire.paramsCallWxMethod(wxMethod, List.of(MpWire.argUrl(target))), timeoutMs);
        // The resolved target is the expected path, so its query part is ignored when matching.
        awaitRoute(session, before, target, timeoutMs);
      }
      case "navigate_back" -> {
        // navigate_back passes an empty expected path, so any change of page is accepted.
        Map<String, Object> before = currentPageOrEmpty(session, timeoutMs);
        session.wire().send("App.callWxMethod",
            MpWire.paramsCallWxMethod("navigateBack", List.of()), timeoutMs);
        awaitRoute(session, before, "", timeoutMs);
      }
      case "scroll_page" -> {
        long px;
        // The value is trimmed, then must be a whole number; "12.5" or an empty value becomes a
        // ConfigError.
        try { px = Long.parseLong(value.trim()); } catch (NumberFormatException e) {
          throw new ConfigError("scroll_page 的 value 必须是整数 px（收到: " + MpSteps.abbreviate(value) + "）");
        }
        Map<String, Object> arg = new LinkedHashMap<>();
        // A duration of 0 asks for an immediate jump, so no animation is still running when the
        // step moves on.
        arg.put("scrollTop", px);
        arg.put("duration", 0);
        session.wire().send("App.callWxMethod",
            MpWire.paramsCallWxMethod("pageScrollTo", List.of(arg)), timeoutMs);
      }
      case "set_data" -> {
        // parseJsonObject rejects a blank value, unresolved braces, invalid JSON and any JSON that
        // is not an object.
        Map<String, Object> data = parseJsonObject(value);
        // The pageId is read fresh for this call and raises LocatorError if there is no current
        // page.
        session.wire().send("Page.setData",
            MpWire.paramsPageSetData(pageId(session, timeoutMs), data), timeoutMs);
      }
      // The target names the wx method to mock; the parsed JSON value is the mock, with the
      // restore flag false.
      case "mock_wx" -> session.wire().send("App.mockWxMethod",
          MpWire.paramsMockWxMethod(target, parseJsonValue(value), false), timeoutMs);
      // Restore sends the same command with a null value and the flag true.
      case "restore_wx" -> session.wire().send("App.mockWxMethod",
          MpWire.paramsMockWxMethod(target, null, true), timeoutMs);
      default -> {
        // Every other action works on an element, which is located first.
        Map<String, Object> h = awaitElement(session, by, target, timeoutMs, "wait_for".equals(action));
        // The matched tag is reported so a tap or input that hits the wrong element can be
        // diagnosed.
        out.put("resolvedTagName", Json.str(h, "tagName"));
        switch (action) {
          // For wait_for, locating the element is the whole action.
          case "wait_for" -> { }
          case "tap" -> tap(session, h, timeoutMs);
          case "longpress" -> {
            // touchstart, a pause, then touchend fires the longpress handlers.
            session.wire().send("Element.touchstart", MpWire.paramsElementAction(h), timeoutMs);
            // The hold length is the fixed MpSteps constant; the thread blocks for it between the
            // two touch events.
            MpSessionManager.sleep(MpSteps.LONGPRESS_HOLD_MS);
            session.wire().send("Element.touchend", MpWire.paramsElementAction(h), timeoutMs);
          }
          case "input" -> input(session, h, value, timeoutMs);
          case "trigger" -> {
            String type = Json.str(mp, "eventType");
            if (type.isBlank()) throw new ConfigError("动作 trigger 缺少事件名（eventType）");
            // The event detail is optional: blank sends null, anything else must parse as JSON.
            Object detail = value.isBlank() ? null : parseJsonValue(value);
            session.wire().send("Element.triggerEvent",
                MpWire.paramsElementTrigger(h, type, detail), timeoutMs);
          }
          // Unknown actions reach this only after the element lookup, so an unknown action whose
          // element is missing is reported as a locator error.
          default -> throw new ConfigError("不支持的小程序动作: " + action);
        }
      }
    }
  }

  /**
   * Dispatches on the tag the element lookup reported.
   */
  private static void tap(MpSessionManager.Session session, Map<String, Object> h, long timeoutMs) {
    String tag = Json.str(h, "tagName");
    // Only a switch uses its own tap function; every other tag gets a plain Element.tap.
    if ("switch".equals(tag)) {
      // switch elements are toggled through their own tap method.
      session.wire().send("Element.callFunction",
          MpWire.paramsElementCallFunction(h, "switch.tap", List.of()), timeoutMs);
    } else {
      session.wire().send("Element.tap", MpWire.paramsElementAction(h), timeoutMs);
    }
  }

  private static void input(MpSessionManager.Session session, Map<String, Object> h, String value, long timeoutMs) {
    // Text goes through the element's own input method.
    String tag = Json.str(h, "tagName");
    // Only input and textarea have a matching input function; every other tag, including an empty
    // one, leaves fn null.
    String fn = switch (tag) {
      case "input" -> "input.input";
      case "textarea" -> "textarea.input";
      default -> null;
    };
    if (fn == null) {
      throw new ConfigError("动作 input 只支持 input/textarea 元素，实际命中标签是 "
          + (tag.isEmpty() ? "未知" : tag) + "——请改定位器或改用 trigger");
    }
    // Whitespace-only text is rejected before any wire call.
    if (value.isBlank()) throw new ConfigError("动作 input 缺少输入内容（value）");
    session.wire().send("Element.callFunction",
        MpWire.paramsElementCallFunction(h, fn, List.of(value)), timeoutMs);
  }

  // ---- page / element discovery ---------------------------------------------

  /** The automator's current page — App.getCurrentPage is read fresh every call. */
  static Map<String, Object> currentPage(MpSessionManager.Session session, long timeoutMs) {
    // Nothing is cached, so each caller sees the page as it is at the moment of the call.
    Map<String, Object> r = session.wire().sendMap("App.getCurrentPage", MpWire.paramsNone(), timeoutMs);
    // A response without a pageId is treated as no page and raised as a locator error.
    if (Json.str(r, "pageId").isBlank()) {
      throw new LocatorError("模拟器当前没有可用页面（App.getCurrentPage 未返回 pageId）");
    }
    return r;
  }

  private static Map<String, Object> currentPageOrEmpty(MpSessionManager.Session session, long timeoutMs) {
    // Any runtime failure becomes an empty map, so callers read an empty pageId and path instead
    // of handling an exception.
    try { return currentPage(session, timeoutMs); } catch (RuntimeException e) { return new LinkedHashMap<>(); }
  }

  private static String pageId(MpSessionManager.Session session, long timeoutMs) {
    return Json.str(currentPage(session, timeoutMs), "pageId");
  }

  /** css/id use Page.getElement(s); xpath must use the ByXpath methods. */
  private static List<Map<String, Object>> queryElements(MpSessionManager.Session session, String by,
                                                         String selector, long timeoutMs,
                                                         boolean many) {
    // Each query costs an extra round trip to read the current pageId, and raises LocatorError if
    // there is no page.
    String pageId = pageId(session, timeoutMs);
    // Picks one of four commands: the xpath variants only for by "xpath", the plain ones for css,
    // id or any other value.
    String method = many
        ? ("xpath".equals(by) ? "Page.getElementsByXpath" : "Page.getElements")
        : ("xpath".equals(by) ? "Page.getElementByXpath" : "Page.getElement");
    Map<String, Object> params = MpWire.paramsPageSelector(pageId, selector);
    if (many) {
      // In many-mode wire errors propagate to the caller; only the single-element path below turns
      // them into an empty list.
      Map<String, Object> r = session.wire().sendMap(method, params, timeoutMs);
      return MpWire.handlesOf(r.get("elements"));
    }
    try {
      Map<String, Object> r = session.wire().sendMap(method, params, timeoutMs);
      // A response with a blank elementId is a miss.
      if (Json.str(r, "elementId").isBlank()) return List.of();
      // The response is copied and tagged with the pageId it was found on.
      Map<String, Object> handle = new LinkedHashMap<>(r);
      handle.put("pageId", pageId);
      return List.of(handle);
    } catch (MpWire.MpWireException e) {
      return List.of();   // single-element query misses as an error, not empty
    }
  }

  /** Polls up to the timeout for the first match (fast match, full timeout on miss). */
  private static Map<String, Object> awaitElement(MpSessionManager.Session session, String by, String target,
                                                  long timeoutMs, boolean notFoundOk) {
    // A blank locator fails at once as a config problem rather than being polled for.
    if (target.isBlank()) throw new ConfigError("动作缺少定位器（target）");
    // Example: with timeoutMs 5000 the loop makes roughly 17 queries spaced 300 ms apart; each
    // query may itself take up to timeoutMs, so the total wait can exceed the deadline.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      // Single-element mode, so wire errors here count as misses and polling continues.
      List<Map<String, Object>> found = queryElements(session, by, target, timeoutMs, false);
      if (!found.isEmpty()) return found.get(0);
      // The deadline is checked after a query, so at least one attempt is made even when timeoutMs
      // is 0.
      if (System.currentTimeMillis() >= deadline) {
        String msg = "未找到小程序元素 " + by + ":" + target + "（当前页 "
            + MpSteps.abbreviate(Json.str(currentPageOrEmpty(session, timeoutMs), "path"))
            + "，等待 " + timeoutMs + "ms）";
        if (notFoundOk) throw new LocatorError(msg);
        throw new LocatorError(msg + "——定位器可能因改版失效，检查 class/id 或换 xpath");
      }
      // Fixed 300 ms gap between element polls, separate from the route poll interval.
      MpSessionManager.sleep(300);
    }
  }

  private static void awaitRoute(MpSessionManager.Session session, Map<String, Object> before,
                                 String expectPath, long timeoutMs) {
    // An empty before map gives empty id and path, so any page with a pageId counts as changed.
    String beforeId = Json.str(before, "pageId");
    String beforePath = Json.str(before, "path");
    long deadline = System.currentTimeMillis() + timeoutMs;
    Map<String, Object> now;
    String nowPath = beforePath;
    while (true) {
      now = currentPageOrEmpty(session, timeoutMs);
      nowPath = Json.str(now, "path");
      // A reLaunch to the page already shown only counts once the pageId differs, because its path
      // is unchanged.
      boolean changed = !Json.str(now, "pageId").isBlank()
          && (!Json.str(now, "pageId").equals(beforeId) || !nowPath.equals(beforePath));
      // A route counts as reached only once a page with a pageId differs from the "before" page by
      // id or path, and its path starts with the expected path minus its query (leading slashes
      // are ignored on both sides). For example,
      // "pages/a/index?id=3" matches any path starting "pages/a/index". An empty expected path, or
      // one that is only a query, accepts any change.
      if (changed && (expectPath.isEmpty()
          || nowPath.replaceFirst("^/+", "").startsWith(stripQuery(expectPath).replaceFirst("^/+", ""))
          || stripQuery(expectPath).isEmpty())) {
        return;
      }
      // The deadline is checked after each poll, so at least one page read happens; the error
      // reports the last path seen.
      if (System.currentTimeMillis() >= deadline) {
        throw new NavigationError("路由跳转未生效（期望 "
            + (expectPath.isEmpty() ? "返回上一页" : expectPath)
            + "，实际停在 " + (nowPath.isEmpty() ? "无页面" : nowPath) + "，等待 " + timeoutMs
            + "ms）——检查页面路径是否在 app.json 注册、是否误用 navigateTo 跳 tabBar 页（应改 switch_tab）");
      }
      // Route polling uses its own interval constant.
      MpSessionManager.sleep(MpSteps.ROUTE_POLL_MS);
    }
  }

  /**
   * Example: "pages/a/index?id=3" gives "pages/a/index", and "?id=3" gives "", which awaitRoute
   * treats as accepting any change.
   */
  private static String stripQuery(String path) {
    int q = path.indexOf('?');
    return q < 0 ? path : path.substring(0, q);
  }

  // ---- asserts ---------------------------------------------------------------

  private static Map<String, Object> runAssert(MpSessionManager.Session session, Map<String, Object> spec,
                                               Map<String, Object> vars, long timeoutMs) {
    // An empty or unknown reader falls to the element branch: it needs a target, then fails with
    // the illegal-reader ConfigError once the element is found.
    String read = Json.str(spec, "read");
    String by = Json.str(spec, "by").isEmpty() ? "css" : Json.str(spec, "by");
    String target = resolved(Json.str(spec, "target"), vars);
    // The comparison operator defaults to eq when empty.
    String op = Json.str(spec, "op").isEmpty() ? "eq" : Json.str(spec, "op");
    // expect is resolved against vars the same way as the target.
    String expect = resolved(Json.str(spec, "expect"), vars);
    String actual = switch (read) {
      // page_path uses no target; it fails with LocatorError when there is no page.
      case "page_path" -> Json.str(currentPage(session, timeoutMs), "path");
      case "scroll_top" -> scrollTop(session, timeoutMs);
      case "data" -> {
        Map<String, Object> page = currentPage(session, timeoutMs);
        Map<String, Object> r = session.wire().sendMap("Page.getData",
            MpWire.paramsPageGetData(Json.str(page, "pageId"), target), timeoutMs);
        yield normalizeData(r.get("data"));
      }
      // count runs a single query with no polling, so an element that renders late counts as 0.
      case "count" -> String.valueOf(queryElements(session, by, target, timeoutMs, true).size());
      default -> {
        // Element readers locate the element first.
        Map<String, Object> h = awaitElement(session, by, target, timeoutMs, false);
        yield switch (read) {
          // text and value read a DOM property, attr reads an attribute; each takes the first
          // returned entry.
          case "text" -> MpWire.firstOf(domProps(session, h, List.of("innerText"), timeoutMs), 0);
          case "value" -> MpWire.firstOf(domProps(session, h, List.of("value"), timeoutMs), 0);
          case "attr" -> MpWire.firstOf(attrs(session, h,
              List.of(Json.str(spec, "attrName")), timeoutMs), 0);
          default -> throw new ConfigError("断言读取器非法: " + read);
        };
      }
    };
    boolean pass = AssertRunner.compare(actual, op, expect);
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("read", read);
    // The by and target fields are only recorded for readers listed in NEEDS_TARGET_READERS.
    if (MpSteps.NEEDS_TARGET_READERS.contains(read)) {
      item.put("by", by);
      item.put("target", target);
    }
    if ("attr".equals(read)) item.put("attrName", Json.str(spec, "attrName"));
    item.put("op", op);
    item.put("expect", expect);
    // A null actual is recorded as an empty string, and that string is what is published as
    // mp_actual.
    item.put("actual", actual == null ? "" : actual);
    item.put("pass", pass);
    return item;
  }

  private static Object domProps(MpSessionManager.Session session, Map<String, Object> h, List<String> names,
                                 long timeoutMs) {
    Map<String, Object> r = session.wire().sendMap("Element.getDOMProperties",
        MpWire.paramsElementNames(h, names), timeoutMs);
    // Values come back in the order of the requested names.
    return r.get("properties");
  }

  private static Object attrs(MpSessionManager.Session session, Map<String, Object> h, List<String> names,
                              long timeoutMs) {
    Map<String, Object> r = session.wire().sendMap("Element.getAttributes",
        MpWire.paramsElementNames(h, names), timeoutMs);
    return r.get("attributes");
  }

  /** Falls back to the html scrollTop when body has no numeric value. */
  private static String scrollTop(MpSessionManager.Session session, long timeoutMs) {
    // Both scroll positions are requested in one call: index 0 is body, index 1 is html.
    String pageId = pageId(session, timeoutMs);
    Map<String, Object> r = session.wire().sendMap("Page.getWindowProperties",
        MpWire.paramsPageWindowProps(pageId,
            List.of("document.body.scrollTop", "document.documentElement.scrollTop")), timeoutMs);
    Object props = r.get("properties");
    String body = MpWire.firstOf(props, 0);
    String html = MpWire.firstOf(props, 1);
    // Example: body "" and html "120.0" gives "120.0", which trimNumber turns into "120"; if
    // neither is numeric the result is "0".
    String v = isNumeric(body) ? body : (isNumeric(html) ? html : "0");
    return trimNumber(v);
  }

  /** Normalises Page.getData.data to one comparable string (scalar as-is, else JSON). */
  static String normalizeData(Object data) {
    // A missing data value compares as an empty string.
    if (data == null) return "";
    // Objects and arrays compare as their JSON text; scalars compare as their string form, so 3
    // gives "3" and true gives "true".
    if (data instanceof Map || data instanceof List) return Json.toJson(data);
    return String.valueOf(data);
  }

  static String queryCompact(Object query) {
    // A null query and an empty map both give "{}"; any other query is rendered as JSON.
    if (query instanceof Map<?, ?> m && m.isEmpty()) return "{}";
    return query == null ? "{}" : Json.toJson(query);
  }

  private static String assertErrorText(Map<String, Object> a) {
    // The target is only shown when non-empty, and only the actual value is abbreviated.
    return "小程序断言未通过: " + a.get("read")
        + (Json.str(a, "target").isEmpty() ? "" : " [" + Json.str(a, "target") + "] ")
        + a.get("op") + " 「" + a.get("expect") + "」，实际「"
        + MpSteps.abbreviate(String.valueOf(a.get("actual"))) + "」";
  }

  // ---- value parsing ----------------------------------------------------------

  private static String resolved(String text, Map<String, Object> vars) {
    // A null text resolves to an empty string instead of reaching Vars.resolve.
    return text == null ? "" : Vars.resolve(text, vars);
  }

  /** value is always JSON: "5" → 5, "三" → error, "{...}" → object. */
  static Object parseJsonValue(String raw) {
    // Null, empty and whitespace-only values are rejected.
    if (raw == null || raw.isBlank()) {
      throw new ConfigError("value 不能为空（该动作要求 JSON 值）");
    }
    // Leftover braces are treated as unresolved variables and rejected before parsing.
    if (raw.contains("{{")) {
      throw new ConfigError("value 含未解析变量: " + MpSteps.abbreviate(raw));
    }
    try {
      // Bare text is not valid JSON: a string value must be quoted, as in "\"ok\"", and unquoted
      // ok fails.
      return Json.M.readValue(raw, Object.class);
    } catch (Exception e) {
      // The parser's message is abbreviated into the error text.
      throw new ConfigError("value 不是合法 JSON: " + MpSteps.abbreviate(e.getMessage()));
    }
  }

  static Map<String, Object> parseJsonObject(String raw) {
    Object v = parseJsonValue(raw);
    // Arrays and scalars that parse correctly are still rejected here.
    if (!(v instanceof Map<?, ?>)) {
      throw new ConfigError("set_data 的 value 必须是 JSON 对象（如 {\"name\":\"张三\"}）");
    }
    return (Map<String, Object>) v;
  }

  private static boolean isNumeric(String s) {
    // Null and blank are not numeric; otherwise the trimmed text must parse as a double.
    if (s == null || s.isBlank()) return false;
    try { Double.parseDouble(s.trim()); return true; } catch (NumberFormatException e) { return false; }
  }

  private static String trimNumber(String s) {
    try {
      double d = Double.parseDouble(s.trim());
      // Whole values lose their fraction (120.0 gives "120"); others keep it (12.5 stays "12.5").
      return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    } catch (Exception e) {
      // Text that does not parse is returned unchanged.
      return s;
    }
  }

  // ---- snapshot support ----------------------------------------------------------

  /** Interactive elements with resolvable locators (id before class, then tag). */
  static List<Map<String, Object>> interactiveElements(MpSessionManager.Session session, List<String> tags,
                                                       int limit, long timeoutMs) {
    // One list is filled across all tags, and the limit applies to the total, not to each tag.
    List<Map<String, Object>> out = new ArrayList<>();
    // The pageId is read once for the whole scan.
    String pageId = pageId(session, timeoutMs);
    for (String tag : tags) {
      // Checked before each tag and after each element, so a limit of 0 returns an empty list and
      // no tag is queried.
      if (out.size() >= limit) break;
      Map<String, Object> r = session.wire().sendMap("Page.getElements",
          MpWire.paramsPageSelector(pageId, tag), timeoutMs);
      for (Map<String, Object> h : MpWire.handlesOf(r.get("elements"))) {
        // Each handle is tagged with its page before it is used in the attribute call.
        h.put("pageId", pageId);
        // class + id in one call; id wins the selector.
        Map<String, Object> ra = session.wire().sendMap("Element.getAttributes",
            MpWire.paramsElementNames(h, List.of("class", "id")), timeoutMs);
        Object attrs = ra.get("attributes");
        // The attributes come back in request order: class at index 0, id at index 1.
        String cls = MpWire.firstOf(attrs, 0);
        String idv = MpWire.firstOf(attrs, 1);
        String selector;
        if (!idv.isBlank()) {
          selector = "#" + idv;
        } else if (!cls.isBlank()) {
          // Only the first class token is used: "btn primary" gives ".btn".
          selector = "." + cls.trim().split("\\s+")[0];
        } else {
          selector = tag;   // tag name fallback (may be ambiguous)
        }
        Map<String, Object> brief = new LinkedHashMap<>();
        // The reported tag falls back to the scanned tag name when the element reports none.
        brief.put("tag", Json.str(h, "tagName").isEmpty() ? tag : Json.str(h, "tagName"));
        brief.put("selector", selector);
        out.add(brief);
        // Stops partway through a tag once the limit is reached.
        if (out.size() >= limit) break;
      }
    }
    return out;
  }

  /** 快照扫描的标签白名单：mp 步骤动作（tap/longpress/input/trigger）作用的组件。 */
  static final List<String> SNAPSHOT_TAGS = List.of("button", "input", "textarea", "switch", "checkbox",
      "radio", "picker", "slider", "navigator");
  /** 快照元素清单上限。 */
  static final int SNAPSHOT_ELEMENT_LIMIT = 60;

  /** Current page path + data digest + interactive elements for the snapshot head. */
  static Map<String, Object> pageDigest(MpSessionManager.Session session, long timeoutMs) {
    // Fails with LocatorError when there is no current page, so no digest is built.
    Map<String, Object> page = currentPage(session, timeoutMs);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("path", Json.str(page, "path"));
    // The query is copied through JSON into a fresh map; a null query becomes an empty map.
    out.put("query", Json.map(Json.toJson(page.get("query") == null ? Map.of() : page.get("query"))));
    Map<String, Object> data = session.wire().sendMap("Page.getData",
        MpWire.paramsPageGetData(Json.str(page, "pageId"), ""), timeoutMs);
    // The page data is passed through truncateData before it goes into the digest.
    out.put("data", MpWireFriendly.truncateData(data.get("data")));
    // Elements come from the fixed tag list and are capped at the snapshot limit.
    out.put("elements", interactiveElements(session, SNAPSHOT_TAGS, SNAPSHOT_ELEMENT_LIMIT, timeoutMs));
    return out;
  }
}
