/*
 * Scans a Playwright page for visible interactive elements and returns snapshot maps with one
 * suggested locator per element. capture takes a temporary browser session and validates the URL.
 * On the manager's submit thread it navigates, waits for network idle plus a first visible
 * interactive element, then scans through snapshotOf. If the count is zero it waits and scans once
 * more, then attaches a note and DOM statistics. digest runs the same SCAN_JS capped at 60
 * elements and flattens the result into one text block. Both paths turn the raw evaluate result
 * into maps via Json and listOf.
 */
package com.galbevio.ui;

import com.microsoft.playwright.Page;
import com.microsoft.playwright.TimeoutError;
import com.microsoft.playwright.options.LoadState;
import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 页面候选元素快照服务（只读无副作用）。
 *
 * <p>用在两处：
 * <ul>
 *   <li>现场采集（{@link #capture}）：导航到目标页面抓交互元素清单；</li>
 *   <li>给修步骤对话提供"页面真实元素、附建议定位器"摘要（{@link #digest}）。</li>
 * </ul>
 *
 * <p>快照不点击、不改 DOM。定位器建议按优先级：role[name=..] > text > css（构建产物类名可能变，css 兜底脆）。
 * <h2>时序：渲染稳定才扫描</h2>
 * SPA（Vue/React 等）采集瞬间可能是加载态（0 个可交互元素），立刻 querySelectorAll 会得到"空快照"。
 * 因此先 {@code waitForLoadState(DOMCONTENTLOADED)}，再等
 * {@code 网络空闲(NETWORKIDLE) + 首个可见交互元素出现} 双信号（上限约 7s），之后才扫描；
 * 首扫仍空再重试等待一轮（覆盖"登录后跳转完成"等二次渲染），仍空→返回带 {@code note} 的空
 * 快照，并附 DOM 统计（若可取得）。
 * 各等待均 try/catch —— 超时后照常用当前 DOM 扫描。
 *
 * <p>capture 内对 Page 的操作经 {@link UiBrowserManager#submit} 执行。
 */
@Service
public class PageSnapshotService {

    /** 快照最多返回的元素数。 */
    public static final int MAX_ELEMENTS = 200;

    /**
     * 可交互元素选择器——{@link #SCAN_JS} 与 {@link #READY_JS} 内 format 的唯一占位。
     */
    static final String INTERACTIVE_SEL = "a,button,input,select,textarea,[role=button],[role=link],"
            + "[role=checkbox],[role=radio],[role=combobox],[role=tab],[role=menuitem],"
            + "[role=switch],[role=textbox],[role=searchbox],[contenteditable=true],"
            + "[onclick],[type=submit]";

    /**
     * 渲染稳定就绪探针：任一可见交互元素出现即 true。
     * 与 {@link #SCAN_JS} 共用 {@link #INTERACTIVE_SEL}，只取"是否出现"一位。
     */
    static final String READY_JS = """
            () => {
              const sel = "%s";
              const vis = el => {
                const r = el.getBoundingClientRect();
                return r.width > 0 && r.height > 0 && getComputedStyle(el).visibility !== 'hidden';
              };
              for (const el of document.querySelectorAll(sel)) {
                if (vis(el)) return true;
              }
              return false;
            }
            """.formatted(INTERACTIVE_SEL);

    /** 空快照诊断用 DOM 统计探针（纯字面量，仅在 capture 两轮扫描均为空时执行一次）。 */
    private static final String STATS_JS = """
            () => ({
              bodyChildren: document.body ? document.body.children.length : 0,
              totalNodes: document.getElementsByTagName('*').length,
              mountRoots: ['app', 'root', 'app-root', 'ice-container']
                .map(id => { const el = document.getElementById(id);
                  return el ? id + ':' + el.children.length + '子节点' : null; })
                .filter(Boolean).join('、')
            })
            """;

    /** 空快照的说明文案。 */
    private static final String EMPTY_NOTE =
            "未抓到任何可交互元素：已自动等待「网络空闲 + 首个可交互元素出现」仍为空，快照时机"
                    + "早于 SPA 框架挂载、或页面处于登录/跳转中间态。重试 capture 仍为空再排查页面本身；"
                    + "排入 UI 流程的步骤自带等待定位，不受此影响。";

    // 就绪等待预算：首扫前等满；首扫仍空再重试一轮等待（登录后跳转二次渲染）
    private static final long FIRST_IDLE_MS = 3000L;
    /**
     * The first round waits at most 3000 + 4000 = 7000 ms. An empty first scan adds at most 2000 +
     * 3000 = 5000 ms more. Navigation and DOMCONTENTLOADED have their own 20 s limits on top of
     * this.
     */
    private static final long FIRST_READY_MS = 4000L;
    private static final long RETRY_IDLE_MS = 2000L;
    private static final long RETRY_READY_MS = 3000L;

    /**
     * 注入的扫描脚本（交给 Playwright evaluate(expr, arg) 传参）。
     * <p>入参：{@code max} 上限；出参：{url,title,count,truncated,elements[{tag,role,name,type,text,disabled,
     * by,target,hint}]}。
     * <ul>
     *   <li>{@code name} 合成：aria-label / label 文本 / placeholder / alt / title / 可见文本截断；</li>
     *   <li>{@code by/target/hint} = 建议定位器（优先级 role[name=..] > text > css）。</li>
     * </ul>
     */
    private static final String SCAN_JS = """
            (max) => {
              const sel = "%s";
              const nodes = Array.from(document.querySelectorAll(sel));
              const clean = s => (s || '').replace(/\\s+/g, ' ').trim();
              const vis = el => {
                const r = el.getBoundingClientRect();
                return r.width > 0 && r.height > 0 && getComputedStyle(el).visibility !== 'hidden';
              };
              const nameOf = el => clean(el.getAttribute('aria-label'))
                || clean((el.labels && el.labels[0] && el.labels[0].textContent) || '')
                || clean(el.getAttribute('placeholder'))
                || clean(el.getAttribute('alt'))
                || clean(el.getAttribute('title'))
                || clean(el.textContent).slice(0, 80);
              const roleOf = el => el.getAttribute('role')
                || ({a: el.href ? 'link' : '', button: 'button', input: '', select: 'combobox', textarea: 'textbox'})[el.tagName.toLowerCase()]
                || (el.tagName === 'INPUT' ? ({text: 'textbox', search: 'searchbox', email: 'textbox', tel: 'textbox',
                    number: 'spinbutton', password: 'textbox', checkbox: 'checkbox', radio: 'radio',
                    range: 'slider', file: 'button', submit: 'button', button: 'button'})[el.type || 'text'] : '');
              const esc = s => (window.CSS && CSS.escape) ? CSS.escape(s) : s.replace(/[^\\w-]/g, ch => '\\\\' + ch);
              const cssPath = el => {
                if (el.id) return '#' + (window.CSS && CSS.escape ? CSS.escape(el.id) : el.id);
                let p = el.tagName.toLowerCase();
                const cls = Array.from(el.classList || []).filter(c => /^\\w[-\\w]*$/.test(c)).slice(0, 1);
                if (cls.length) p += '.' + cls[0];
                const par = el.parentElement;
                if (par) {
                  const sibs = Array.from(par.children).filter(c => c.tagName === el.tagName);
                  if (sibs.length > 1) p += ':nth-of-type(' + (sibs.indexOf(el) + 1) + ')';
                }
                return p;
              };
              const out = [];
              let truncated = false;
              for (const el of nodes) {
                if (!vis(el)) continue;
                if (out.length >= max) { truncated = true; break; }
                const role = roleOf(el);
                const name = nameOf(el);
                // 建议定位器优先级：role[name=...] > text > css
                let by = 'css', target = cssPath(el), hint = 'css 兜底（类名为构建产物时最脆）';
                if (role && name) { by = 'role'; target = role + '[name=' + name + ']'; hint = '语义定位（首选）'; }
                else if (name && name.length <= 40 && ['button', 'a'].includes(el.tagName.toLowerCase())) {
                  by = 'text'; target = name; hint = '文本定位';
                }
                out.push({
                  tag: el.tagName.toLowerCase(),
                  role, name: name.slice(0, 80),
                  type: el.getAttribute('type') || '',
                  text: clean(el.textContent).slice(0, 80),
                  disabled: !!el.disabled,
                  by, target, hint
                });
              }
              return { url: location.href, title: document.title, count: out.length, truncated, elements: out };
            }
            """.formatted(INTERACTIVE_SEL);

    /**
     * 仅扫描当前页面返回规范化快照（不触发等待）。
     * <p>返回结构恒含 {@code url/title/count/truncated/elements}。
     */
    public Map<String, Object> snapshotOf(Page page) {
        // MAX_ELEMENTS becomes the script's max argument, so the 200 cap is enforced inside the
        // browser. truncated turns true only when another visible element is met after 200 have
        // been collected.
        Object raw = page.evaluate(SCAN_JS, MAX_ELEMENTS);
        // A null evaluate result becomes an empty object, so every key below falls back to its
        // default instead of failing.
        Map<String, Object> parsed = Json.map(Json.toJson(raw == null ? "{}" : raw));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("url", parsed.getOrDefault("url", ""));
        out.put("title", parsed.getOrDefault("title", ""));
        out.put("count", parsed.getOrDefault("count", 0));
        // Only a literal Boolean true counts; a missing or non-boolean value is stored as false.
        out.put("truncated", Boolean.TRUE.equals(parsed.get("truncated")));
        // listOf yields an empty list when elements is absent or not a list, so callers always get
        // a list here.
        out.put("elements", listOf(parsed.get("elements")));
        return out;
    }

    /**
     * 页面现场采集（导航 → 等待渲染稳定 → 扫描 → 空则重试一轮 → 仍空附诊断）。
     * 使用临时会话，结束后释放；失败直接抛给调用方。
     */
    public Map<String, Object> capture(UiBrowserManager manager, String url) {
        // The random 8-character UUID prefix gives each capture its own session ID. The finally
        // block releases it even when acquire, the URL check or the scan throws.
        String tmpId = "snap-" + UUID.randomUUID().toString().substring(0, 8);
        try {
            UiBrowserManager.UiSession s = manager.acquire(tmpId);
            String finalUrl = UiStepExecutor.joinBase(url, "");
            if (!(finalUrl.startsWith("http://") || finalUrl.startsWith("https://"))) {
                throw new IllegalArgumentException("capture 仅支持 http/https URL: " + finalUrl);
            }
            // Every Page call runs inside this submitted task, and the snapshot it returns becomes
            // capture's result.
            return manager.submit(() -> {
                Page page = s.page();
                // Failures of navigate and of the DOMCONTENTLOADED wait are not caught, so they
                // propagate to the caller unlike the later render waits.
                page.navigate(finalUrl, new Page.NavigateOptions().setTimeout(20_000));
                page.waitForLoadState(LoadState.DOMCONTENTLOADED,
                        new Page.WaitForLoadStateOptions().setTimeout(20_000));
                // 首轮等待：网络空闲 + 首个可见交互元素出现（SPA 加载态→真实渲染的稳定信号）
                awaitRendered(page, FIRST_IDLE_MS, FIRST_READY_MS);
                Map<String, Object> snap = snapshotOf(page);
                // A zero count, or a missing or non-numeric count, triggers the second wait and
                // scan.
                if (countOf(snap) == 0) {
                    // 二轮等待：覆盖"登录后跳转完成"等首扫即空的二次渲染，再扫一次
                    awaitRendered(page, RETRY_IDLE_MS, RETRY_READY_MS);
                    snap = snapshotOf(page);
                    if (countOf(snap) == 0) {
                        // 仍空：附 note + DOM 统计
                        Map<String, Object> stats = null;
                        try {
                            // STATS_JS is evaluated only here, after both scans came back empty.
                            stats = Json.map(Json.toJson(page.evaluate(STATS_JS)));
                        } catch (RuntimeException ignore) { /* 诊断失败不影响空快照返回 */ }
                        hintEmpty(snap, stats);
                    }
                }
                return snap;
            });
        } finally {
            // Releasing here rather than inside the task frees the session even when submit itself
            // throws.
            manager.release(tmpId);
        }
    }

    /**
     * 等待渲染稳定：{@code NETWORKIDLE}（异步资源拉完）与 {@code Page.waitForFunction(READY_JS)}
     * （首个可见交互元素出现）双信号，两者各自超时不抛——等超时后仍用当前 DOM 扫描。
     */
    private static void awaitRendered(Page page, long idleMs, long readyMs) {
        // Only TimeoutError is swallowed here; any other error from this wait propagates.
        try {
            page.waitForLoadState(LoadState.NETWORKIDLE,
                    new Page.WaitForLoadStateOptions().setTimeout(idleMs));
        } catch (TimeoutError ignore) {
            // 网络持续活跃（长轮询/心跳常态）→ 超时可忽略，改靠 READY_JS 与首扫兜底
        }
        try {
            // READY_JS takes no argument, hence null. Any RuntimeException, not only a timeout, is
            // swallowed so the scan still runs.
            page.waitForFunction(READY_JS, null,
                    new Page.WaitForFunctionOptions().setTimeout(readyMs));
        } catch (RuntimeException ignore) {
            // 可交互元素迟迟不出现（静态页/被遮挡）→ 不致命，照常扫描
        }
    }

    private static int countOf(Map<String, Object> snapshot) {
        Object c = snapshot.get("count");
        // A missing or non-numeric count counts as 0, so a malformed scan result is treated like
        // an empty page.
        return c instanceof Number n ? n.intValue() : 0;
    }

    /** 空快照补诊断信息：附 note，且 DOM 统计非空时附 pageStats。 */
    static void hintEmpty(Map<String, Object> snapshot, Map<String, Object> stats) {
        // The note is always set. A failed STATS_JS leaves stats null, and then only the note is
        // added.
        snapshot.put("note", EMPTY_NOTE);
        if (stats != null && !stats.isEmpty()) {
            snapshot.put("pageStats", stats);
        }
    }

    /**
     * 供修步骤对话引用的现场摘要：URL + 标题 + 紧凑的真实元素清单（含建议定位器）。
     * 页面采集失败时退化为带说明的占位。
     */
    public static Map<String, Object> digest(Page page) {
        Map<String, Object> snap;
        try {
            // The cap of 60, lower than MAX_ELEMENTS, keeps the digest short. Any scan failure
            // returns the fallback map, whose elements is a message string rather than a list.
            Object raw = page.evaluate(SCAN_JS, 60);
            snap = Json.map(Json.toJson(raw == null ? "{}" : raw));
        } catch (RuntimeException e) {
            return Map.of("url", page.url(), "title", page.title(),
                    "elements", "（现场采集失败: " + e.getMessage() + "）");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // If the scan result lacks url or title, the live page values are used instead.
        out.put("url", snap.getOrDefault("url", page.url()));
        out.put("title", snap.getOrDefault("title", page.title()));
        List<Map<String, Object>> els = listOf(snap.get("elements"));
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> e : els) {
            // Each element becomes one line of role|name|by:target. For example, a button named
            // Login with a role locator gives "button|Login|role:button[name=Login]".
            sb.append(e.get("role")).append('|').append(e.get("name")).append('|')
                    .append(e.get("by")).append(':').append(e.get("target")).append('\n');
            // The length is checked after each line is appended. The text can therefore exceed
            // 3600 chars by one line plus the truncation marker before the loop stops.
            if (sb.length() > 3600) {
                sb.append("...(元素清单截断)");
                break;
            }
        }
        out.put("elements", sb.toString());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOf(Object o) {
        // Each map entry is copied into a new LinkedHashMap and non-map entries are skipped.
        // Anything that is not a List yields an immutable empty list.
        if (o instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object e : l) {
                if (e instanceof Map<?, ?> m) out.add(new LinkedHashMap<>((Map<String, Object>) m));
            }
            return out;
        }
        return List.of();
    }
}
