/*
 * Records a user's actions in a full-mode chromium page and turns them into UI test steps. start
 * checks that the driver and engine are ready and refuses to run while another session is still
 * open. It then takes a recorder page from the browser manager, installs REC_JS as an init script,
 * and navigates to the URL; that script buffers click, dblclick, input, change and Enter-key
 * events on the window. A single daemon scheduler drains the buffer every second, and merge turns
 * each batch into step maps, capped at MAX_STEPS with every reject counted in dropped. A stop call
 * or the 30-minute limit cancels polling, drains once more and releases the page, but the closed
 * session stays registered so status and stop can still return its steps.
 */
package com.galbevio.ui;

import com.microsoft.playwright.Page;
import com.microsoft.playwright.options.LoadState;
import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * UI 录制器：在完整模式 chromium 中注入事件监听脚本，轮询拉取用户操作并转换为 UI 步骤。
 * 同一时间只允许一个进行中的录制会话；会话超过 30 分钟强制结束。
 */
@Service
public class UiRecorderService {

    private static final Logger log = LoggerFactory.getLogger(UiRecorderService.class);

    /** 录制步数上限，超出只计入 dropped。 */
    public static final int MAX_STEPS = 200;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms; drainTask force-closes sessions older than this, and
     * pruneClosed adds it to startedAt.
     */
    private static final long SESSION_TTL_MS = 30 * 60 * 1000L;
    /**
     * Used as both the initial delay and the fixed delay, so the first drain runs one second after
     * start.
     */
    private static final long POLL_MS = 1000;

    private final UiBrowserManager manager;
    private final UiComponentService components;

    /**
     * Keyed by session id; closed sessions stay here until pruneClosed removes them during a later
     * start.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** 单线程 daemon 轮询器，定时拉取页面中缓冲的事件。 */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pylon-ui-recorder");
        // Daemon, so a pending poll never keeps the JVM alive on shutdown.
        t.setDaemon(true);
        return t;
    });

    /** 取出并清空页面内的事件缓冲。 */
    private static final String DRAIN_JS =
            "() => (window.__pylonRec && window.__pylonRec.buf) ? window.__pylonRec.buf.splice(0) : []";

    /** 注入页面的事件监听脚本：只缓冲事件，不含业务语义。 */
    private static final String REC_JS = """
            (() => {
              if (window.__pylonRec) { window.__pylonRec.buf = []; return; }
              window.__pylonRec = { buf: [], input: {} };
              const B = window.__pylonRec.buf;
              const push = e => { if (B.length < 600) B.push(e); };
              const clean = s => (s || '').replace(/\\s+/g, ' ').trim();
              const nameOf = el => clean(el.getAttribute('aria-label'))
                || clean((el.labels && el.labels[0] && el.labels[0].textContent) || '')
                || clean(el.getAttribute('placeholder'))
                || clean(el.getAttribute('alt'))
                || clean(el.getAttribute('title'))
                || clean(el.textContent).slice(0, 80);
              const roleOf = el => el.getAttribute('role')
                || ({a: el.href ? 'link' : '', button: 'button', select: 'combobox', textarea: 'textbox'})[el.tagName.toLowerCase()]
                || (el.tagName === 'INPUT' ? ({text: 'textbox', search: 'searchbox', email: 'textbox', tel: 'textbox',
                    number: 'spinbutton', password: 'textbox', checkbox: 'checkbox', radio: 'radio',
                    range: 'slider', file: 'button', submit: 'button', button: 'button'})[el.type || 'text'] : '');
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
              const loc = el => {
                const role = roleOf(el);
                const name = nameOf(el);
                if (role && name) return { by: 'role', target: role + '[name=' + name + ']', tag: el.tagName.toLowerCase(), name: name.slice(0, 60) };
                if (name && name.length <= 40 && ['button', 'a'].includes(el.tagName.toLowerCase())) return { by: 'text', target: name, tag: el.tagName.toLowerCase(), name: name.slice(0, 60) };
                return { by: 'css', target: cssPath(el), tag: el.tagName.toLowerCase(), name: name.slice(0, 60) };
              };
              const sel = 'a,button,input,select,textarea,label,[role=button],[role=link],[role=checkbox],[role=radio],' +
                          '[role=switch],[role=tab],[role=menuitem],[onclick]';
              const hit = ev => {
                let el = ev.target.closest(sel) || ev.target;
                if (el.tagName === 'LABEL') {
                  const inner = el.control || (el.htmlFor ? document.getElementById(el.htmlFor) : el.querySelector('input'));
                  if (inner) el = inner;
                }
                return el;
              };
              document.addEventListener('click', ev => {
                if (ev.detail > 1) return;
                const el = hit(ev);
                if (el.tagName === 'SELECT') return;
                const l = loc(el);
                if (el.type === 'checkbox' || el.getAttribute('role') === 'checkbox' || el.getAttribute('role') === 'switch') {
                  push(Object.assign({ t: 'click', checked: el.type === 'checkbox' ? !!el.checked : el.getAttribute('aria-checked') !== 'true' }, l));
                } else {
                  push(Object.assign({ t: 'click' }, l));
                }
              }, true);
              document.addEventListener('dblclick', ev => {
                push(Object.assign({ t: 'dblclick' }, loc(hit(ev))));
              }, true);
              document.addEventListener('input', ev => {
                const el = ev.target;
                if (el.tagName === 'SELECT' || el.type === 'checkbox' || el.type === 'radio' || el.type === 'file') return;
                const key = cssPath(el);
                window.__pylonRec.input[key] = { ts: Date.now(), value: el.isContentEditable ? el.textContent : el.value, meta: loc(el) };
                setTimeout(() => {
                  const rec = window.__pylonRec.input[key];
                  if (rec && Date.now() - rec.ts >= 700) {
                    delete window.__pylonRec.input[key];
                    push(Object.assign({ t: 'fill', value: rec.value == null ? '' : String(rec.value).slice(0, 2000) }, rec.meta));
                  }
                }, 800);
              }, true);
              document.addEventListener('change', ev => {
                const el = ev.target;
                if (el.tagName === 'SELECT') {
                  const opt = el.selectedOptions && el.selectedOptions[0];
                  push(Object.assign({ t: 'select', value: opt ? (opt.value || opt.label) : String(el.value || '') }, loc(el)));
                } else if (el.type !== 'file' && el.type !== 'checkbox' && el.type !== 'radio') {
                  const key = cssPath(el);
                  const rec = window.__pylonRec.input[key];
                  if (rec) { delete window.__pylonRec.input[key]; push(Object.assign({ t: 'fill', value: el.value == null ? '' : String(el.value).slice(0, 2000) }, rec.meta)); }
                }
              }, true);
              document.addEventListener('keydown', ev => {
                if (ev.key === 'Enter' && ev.target.tagName === 'INPUT' && !ev.ctrlKey && !ev.altKey && !ev.metaKey) {
                  const key = cssPath(ev.target);
                  const rec = window.__pylonRec.input[key];
                  if (rec) { delete window.__pylonRec.input[key]; push(Object.assign({ t: 'fill', value: ev.target.value == null ? '' : String(ev.target.value).slice(0, 2000) }, rec.meta)); }
                  push(Object.assign({ t: 'press', key: 'Enter' }, loc(ev.target)));
                }
              }, true);
            })();
            """;

    public UiRecorderService(UiBrowserManager manager, UiComponentService components) {
        this.manager = manager;
        this.components = components;
    }

    /**
     * Per-recording state read by request threads (status, stop) and written by the poller, hence
     * the volatile fields and the synchronized step list; dropped is a one-element array so the
     * static merge and appendStep can increment it in place.
     */
    private static class Session {
        final String id;
        final String startUrl;
        /**
         * Set at construction; the basis for the TTL check, elapsedMs, durationMs and pruning.
         */
        final long startedAt = System.currentTimeMillis();
        final List<Map<String, Object>> steps = Collections.synchronizedList(new ArrayList<>());
        volatile Page page;
        volatile String lastUrl;
        volatile String lastTitle = "";
        volatile boolean closed;
        volatile ScheduledFuture<?> future;
        final long[] dropped = new long[] {0};
        Session(String id, String startUrl) { this.id = id; this.startUrl = startUrl; }
    }

    /** 启动录制：必须完整模式，导航 url，轮询拉事件。 */
    public Map<String, Object> start(String url) {
        // Recording needs both the driver and the chromium-full engine; otherwise the message from
        // notInstalledMessage is thrown.
        if (!components.driverReady() || !components.engineReady("chromium-full")) {
            throw new IllegalStateException(
                    components.notInstalledMessage("chromium-full"));
        }
        // Pruning happens before the busy check; entries that are closed but retained do not block
        // a new start, because only unclosed ones fail the loop below.
        pruneClosed();
        for (Session s : sessions.values()) {
            if (!s.closed) {
                throw new IllegalStateException(
                        "已有录制会话进行中（" + s.id + "），请先停止");
            }
        }
        String finalUrl = UiStepExecutor.joinBase(url, "");
        // Only http and https results are accepted, and this check runs before any browser page is
        // acquired.
        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            throw new IllegalArgumentException("录制仅支持 http/https URL: " + finalUrl);
        }

        // Ids look like "rec-" followed by the first 8 characters of a random UUID.
        String id = "rec-" + UUID.randomUUID().toString().substring(0, 8);
        Session s = new Session(id, finalUrl);
        try {
            // Once the page is acquired, any exception up to the end of the try releases it before
            // rethrowing, so a failed start leaves no recorder held and no session registered.
            UiBrowserManager.UiSession ui = manager.acquireRecorder(id);
            s.page = ui.page();
            manager.submit(() -> {
                // The init script is added before navigate so the listeners exist in the first
                // document and in every later document; on re-injection the script only resets its
                // buffer. Navigation and the DOMContentLoaded wait each allow 20 seconds.
                ui.page().addInitScript(REC_JS);
                ui.page().navigate(finalUrl, new Page.NavigateOptions().setTimeout(20_000));
                ui.page().waitForLoadState(LoadState.DOMCONTENTLOADED,
                        new Page.WaitForLoadStateOptions().setTimeout(20_000));
                return null;
            });
        } catch (RuntimeException e) {
            manager.releaseRecorder(id);
            throw e;
        }
        // Seeding lastUrl with finalUrl means the first merge adds another goto only if the page's
        // actual URL differs, for example after a redirect.
        s.lastUrl = finalUrl;
        appendStep(s.steps, gotoStep(finalUrl), s.dropped);
        // Registered before polling starts so status can find the session as soon as the first
        // drain can run.
        sessions.put(id, s);
        // scheduleWithFixedDelay waits POLL_MS after each drain finishes, so drains never overlap.
        s.future = poller.scheduleWithFixedDelay(drainTask(s), POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
        log.info("UI 录制开始（session={} url={}）", id, finalUrl);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sessionId", id);
        out.put("url", finalUrl);
        // 1,800,000 / 60,000 = 30.
        out.put("ttlMinutes", SESSION_TTL_MS / 60_000);
        return out;
    }

    /** 查询状态：返回累计步数；会话已关闭时附带已录步骤。 */
    public Map<String, Object> status(String sessionId) {
        Session s = sessions.get(sessionId);
        // Unknown or pruned ids get a neutral "not alive" answer here, whereas stop throws for
        // them.
        if (s == null) {
            return Map.of("alive", false, "steps", List.of(), "dropped", 0);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // closed can become true without a stop call, when drainTask reaches the TTL.
        out.put("alive", !s.closed);
        out.put("sessionId", s.id);
        out.put("url", s.lastUrl == null ? s.startUrl : s.lastUrl);
        out.put("title", s.lastTitle);
        out.put("stepCount", s.steps.size());
        out.put("dropped", s.dropped[0]);
        out.put("elapsedMs", System.currentTimeMillis() - s.startedAt);
        // While recording, only the count is reported; the steps themselves are included once the
        // session is closed.
        if (s.closed) {
            out.put("steps", snapshotSteps(s));
        }
        return out;
    }

    /** 停止录制并返回完整步骤（幂等：已停只回结构，不重复释放）。 */
    public Map<String, Object> stop(String sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null) {
            throw new IllegalArgumentException("录制会话不存在或已结束: " + sessionId);
        }
        // Only the first stop finalizes; later calls rebuild the same response from retained state
        // without releasing the recorder again.
        if (!s.closed) {
            finalizeQuietly(s);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sessionId", s.id);
        out.put("steps", snapshotSteps(s));
        out.put("dropped", s.dropped[0]);
        out.put("url", s.lastUrl == null ? s.startUrl : s.lastUrl);
        out.put("title", s.lastTitle);
        out.put("durationMs", System.currentTimeMillis() - s.startedAt);
        return out;
    }

    private void finalizeQuietly(Session s) {
        // closed is set before cancelling so any drainTask run that is already queued returns at
        // its first check.
        s.closed = true;
        if (s.future != null) {
            // cancel(false) does not interrupt a drain that is already running.
            s.future.cancel(false);
        }
        try {
            drainOnce(s); // 停机前最后一次 drain，不丢末端事件
        } catch (Exception e) {
            log.debug("录制终 drain 失败（忽略）：{}", e.getMessage());
        }
        // Released after the final drain, which still needs the page.
        manager.releaseRecorder(s.id);
        log.info("UI 录制结束（session={} steps={} dropped={}）", s.id, s.steps.size(), s.dropped[0]);
    }

    private static List<Map<String, Object>> snapshotSteps(Session s) {
        // A Collections.synchronizedList must be locked by hand while iterating; List.copyOf
        // returns an immutable copy that callers can hold after the lock is dropped.
        synchronized (s.steps) {
            return List.copyOf(s.steps);
        }
    }

    /** 清理已关闭且过期的会话登记。 */
    private void pruneClosed() {
        // A closed entry goes only when startedAt + 30 min is earlier than now - 60 min, that is,
        // when it started more than 90 minutes ago. Example: a session started at t=0 and stopped
        // at t=5 min is removed by a start call after t=90 min.
        long cutoff = System.currentTimeMillis() - 60 * 60 * 1000L;
        sessions.entrySet().removeIf(e ->
                e.getValue().closed && e.getValue().startedAt + SESSION_TTL_MS < cutoff);
    }

    /** 轮询任务：每轮 drain；超过 TTL（30 分钟）强制结束。 */
    private Runnable drainTask(Session s) {
        return () -> {
            if (s.closed) {
                return;
            }
            // The TTL is checked before draining; finalizeQuietly still performs one last drain
            // before releasing.
            if (System.currentTimeMillis() - s.startedAt > SESSION_TTL_MS) {
                finalizeQuietly(s); // 超过 TTL 强制结束并释放
                return;
            }
            try {
                // A failed round is only logged at debug level; the next scheduled run tries again
                // with the same buffer.
                drainOnce(s);
            } catch (Exception e) {
                log.debug("录制 drain 本轮失败（忽略）：{}", e.getMessage());
            }
        };
    }

    /** 一次 drain：拉取缓冲事件与当前 URL、标题，合并到步骤。 */
    private void drainOnce(Session s) {
        Page page = s.page;
        // page is set right after acquire in start, so this guards only a session that has no
        // page.
        if (page == null) {
            return;
        }
        manager.submit(() -> {
            // splice(0) returns and empties the page buffer in one call, so each event is
            // collected once; the script returns an empty array when the recorder is not
            // installed.
            Object raw = page.evaluate(DRAIN_JS);
            String url = page.url();
            String title = page.title();
            // Any non-list result is treated as an empty batch.
            List<Object> events = raw instanceof List<?> l ? (List<Object>) l : List.of();
            // merge returns the URL that becomes the comparison point for the next drain.
            s.lastUrl = merge(s.steps, events, s.lastUrl, url, s.dropped);
            s.lastTitle = title;
            return null;
        });
    }

    /**
     * 事件合流（纯函数，便于单测）：
     * - URL 变化 → 追加 goto 步
     * - 事件转为 UI 步骤；超出上限或无法识别的事件计入 dropped
     */
    public static String merge(List<Map<String, Object>> steps, List<Object> events,
                               String lastUrl, String currentUrl, long[] dropped) {
        String prev = lastUrl == null ? "" : lastUrl;
        if (currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals(prev)) {
            appendStep(steps, gotoStep(currentUrl), dropped);
        }
        for (Object o : events) {
            // Entries that are not maps are skipped without counting; map entries that arrive
            // after the cap is reached are counted. Example: with 200 steps and 3 map events,
            // dropped grows by 3.
            if (!(o instanceof Map) || steps.size() >= MAX_STEPS) {
                if (steps.size() >= MAX_STEPS && o instanceof Map) {
                    dropped[0]++;
                }
                continue;
            }
            // The object is round-tripped through JSON to get a String-keyed map whatever type
            // evaluate returned.
            Map<String, Object> ev = Json.map(Json.toJson(o));
            String t = Json.str(ev, "t");
            String action = actionOf(t, ev);
            if (action == null) {
                dropped[0]++;
                continue; // 未知事件：丢弃（但计 dropped，UI 可见录制完整度）
            }
            Map<String, Object> ui = new LinkedHashMap<>();
            ui.put("action", action);
            // press and goto steps carry no locator; other actions default by to "css" when the
            // event has none.
            if (!"press".equals(action) && !"goto".equals(action)) {
                ui.put("by", Json.str(ev, "by").isEmpty() ? "css" : Json.str(ev, "by"));
                ui.put("target", Json.str(ev, "target"));
            }
            // A press stores its key as the value (for example "Enter"); an empty value is left
            // out, so a fill that cleared a field has no value key.
            String value = "press".equals(action) ? Json.str(ev, "key") : Json.str(ev, "value");
            if (!value.isEmpty()) {
                ui.put("value", value);
            }
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("name", stepName(action, ev));
            step.put("ui", ui);
            appendStep(steps, step, dropped);
        }
        // A null or blank currentUrl keeps the previous URL instead of clearing it.
        return currentUrl != null && !currentUrl.isEmpty() ? currentUrl : prev;
    }

    private static String actionOf(String t, Map<String, Object> ev) {
        return switch (t) {
            case "click" -> {
                // A click whose tag is select gives null, so merge counts it as dropped.
                if ("select".equals(Json.str(ev, "tag"))) {
                    yield null; // select 由 change 事件处理
                }
                // checkbox / switch：录 check 意图（幂等），而非 toggle click
                if (ev.containsKey("checked")) {
                    // Any value that is not Boolean.TRUE, including a missing or string value,
                    // yields "uncheck".
                    yield Boolean.TRUE.equals(ev.get("checked")) ? "check" : "uncheck";
                }
                yield "click";
            }
            case "dblclick" -> "dblclick";
            case "fill" -> "fill";
            case "select" -> "select";
            case "press" -> "press";
            default -> null;
        };
    }

    private static Map<String, Object> gotoStep(String url) {
        Map<String, Object> ui = new LinkedHashMap<>();
        ui.put("action", "goto");
        ui.put("target", url);
        Map<String, Object> step = new LinkedHashMap<>();
        // A URL longer than 60 characters is cut to 60 and suffixed with "…".
        step.put("name", "打开 " + abbreviate(url, 60));
        step.put("ui", ui);
        return step;
    }

    private static String stepName(String action, Map<String, Object> ev) {
        // The element name captured in the page comes first; without it, the target is shortened
        // to 28 characters.
        String label = Json.str(ev, "name");
        if (label.isEmpty()) {
            label = abbreviate(Json.str(ev, "target"), 28);
        }
        return switch (action) {
            case "click" -> "点击「" + label + "」";
            case "dblclick" -> "双击「" + label + "」";
            case "check" -> "勾选「" + label + "」";
            case "uncheck" -> "取消勾选「" + label + "」";
            case "fill" -> "输入「" + label + "」";
            case "select" -> "选择「" + label + "」";
            case "press" -> "按下 " + Json.str(ev, "key");
            default -> abbreviate(action, 20);
        };
    }

    /** 单步写入 + 结构校验：超出上限或校验不通过的步骤计入 dropped。 */
    private static void appendStep(List<Map<String, Object>> steps, Map<String, Object> step, long[] dropped) {
        // The cap is checked before validation, so once 200 steps exist every further step only
        // increments dropped.
        if (steps.size() >= MAX_STEPS) {
            dropped[0]++;
            return;
        }
        // A non-null result from validateStep counts as a rejection; the step is dropped and
        // counted.
        if (UiSteps.validateStep(step, 1) != null) {
            dropped[0]++;
            return;
        }
        steps.add(step);
    }

    private static String abbreviate(String s, int max) {
        if (s == null) {
            return "";
        }
        // Example: a 70-character string with max 60 becomes its first 60 characters plus "…", 61
        // in all; a null string becomes "".
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
