/*
 * Implements a client for a mini-program developer tool's automation protocol, sending JSON
 * requests over WebSocket and reading replies, plus static helpers that build request params and
 * parse frames. Callers get an instance from connect, which accepts only loopback endpoints, then
 * call send, sendMap or checkVersion. send stores a future under a fresh UUID id in the pending
 * map, writes the encoded request and blocks until the Listener decodes a reply with that id.
 * Local close, peer closure, socket errors, binary frames and unparsable text all mark the wire
 * closed and fail every pending future. Close hooks are drained under a lock, so none runs twice.
 */
package com.galbevio.mp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galbevio.core.util.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信开发者工具自动化协议客户端（mp / automator）。
 *
 * <p>每条请求为
 * {@code {"id":<req-id>,"method":"<Domain>.<method>","params":{...}}}，响应
 * {@code {"id":<req-id>,"result":{...}}} 或带 {@code error}。{@code id} 为字符串，
 * 入站帧按 id 配对；无 {@code id} 的事件帧只计数。只连本机回环地址
 * {@code ws://127.0.0.1:{port}}。</p>
 *
 * <p>帧编解码、版本门禁与 params 构造为静态纯逻辑方法，可不建立连接直接单测。</p>
 */
public final class MpWire implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(MpWire.class);

    /** 支持的最低 SDKVersion（低于此视为不兼容；`dev` 放行）。 */
    public static final String MIN_SDK_VERSION = "2.7.3";

    /** 连接已关闭时的提示。 */
    public static final String CLOSE_TIP = "与微信开发者工具的自动化连接已关闭，请确认模拟器仍在运行";

    /** 协议方法名。 */
    public static final String TOOL_GET_INFO = "Tool.getInfo";
    public static final String TOOL_CLOSE = "Tool.close";
    public static final String APP_GET_CURRENT_PAGE = "App.getCurrentPage";
    public static final String APP_GET_PAGE_STACK = "App.getPageStack";
    public static final String APP_CALL_WX_METHOD = "App.callWxMethod";
    public static final String APP_MOCK_WX_METHOD = "App.mockWxMethod";
    public static final String APP_CAPTURE_SCREENSHOT = "App.captureScreenshot";
    public static final String APP_EXIT = "App.exit";
    public static final String PAGE_GET_ELEMENT = "Page.getElement";
    public static final String PAGE_GET_ELEMENTS = "Page.getElements";
    public static final String PAGE_GET_ELEMENT_BY_XPATH = "Page.getElementByXpath";
    public static final String PAGE_GET_ELEMENTS_BY_XPATH = "Page.getElementsByXpath";
    public static final String PAGE_GET_DATA = "Page.getData";
    public static final String PAGE_SET_DATA = "Page.setData";
    public static final String PAGE_GET_WINDOW_PROPERTIES = "Page.getWindowProperties";
    public static final String ELEMENT_TAP = "Element.tap";
    public static final String ELEMENT_TOUCHSTART = "Element.touchstart";
    public static final String ELEMENT_TOUCHEND = "Element.touchend";
    public static final String ELEMENT_TRIGGER_EVENT = "Element.triggerEvent";
    public static final String ELEMENT_CALL_FUNCTION = "Element.callFunction";
    public static final String ELEMENT_GET_DOM_PROPERTIES = "Element.getDOMProperties";
    public static final String ELEMENT_GET_ATTRIBUTES = "Element.getAttributes";
    public static final String ELEMENT_GET_DATA = "Element.getData";

    // ===== 消息帧编解码 =====

    public static final class MpWireException extends RuntimeException {
        /**
         * Unchecked, so protocol errors, timeouts and closed-connection failures reach callers of
         * send without checked-exception handling.
         */
        public MpWireException(String message) {
            super(message);
        }
    }

    /**
     * 拼请求帧：有序三元组 {@code id, method, params}（params 为 null 时发空对象）。
     * 序列化经 {@link Json}。
     */
    public static String encodeRequest(String id, String method, Map<String, Object> params) {
        // A LinkedHashMap keeps the serialized key order as id, method, params.
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("id", id);
        frame.put("method", method);
        // Substituting an empty map means the params key is always present, as {} rather than
        // null.
        frame.put("params", params == null ? new LinkedHashMap<String, Object>() : params);
        return Json.toJson(frame);
    }

    /**
     * 把入站文本解析为顶层 Map；调用方经 {@link #extractResult(Map)} 取值。
     * 非 JSON 对象文本归 wire 错。
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> decodeFrame(String text) {
        try {
            // Any text Jackson cannot bind to a Map, such as a JSON array or malformed input,
            // lands in the catch below.
            return Json.M.readValue(text, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            throw new MpWireException("开发者工具返回帧不是 JSON 对象: "
                    + MpSteps.abbreviate(text));
        }
    }

    /**
     * 解响应帧的 result 或 error：
     * <ul>
     *   <li>无 {@code id} → null（事件帧）；</li>
     *   <li>{@code error} 存在 → 抛错，message = {@code error.message}；</li>
     *   <li>否则返回 {@code result}（可能为 null）。</li>
     * </ul>
     */
    @SuppressWarnings("unchecked")
    public static Object extractResult(Map<String, Object> frame) {
        Object id = frame.get("id");
        // A missing id or one whose string form is empty marks an event frame. The Listener uses
        // the same test, so both sides agree on what counts as an event.
        if (id == null || String.valueOf(id).isEmpty()) return null;
        Object err = frame.get("error");
        if (err != null) {
            // error may be an object carrying message, or a bare value that is used directly; e.g.
            // {"error":{"message":"boom"}} yields "boom".
            Object message = err instanceof Map<?, ?> em ? ((Map<String, Object>) em).get("message") : err;
            // A non-string or blank message is turned into JSON text instead, so the exception
            // message still carries the raw error value.
            throw new MpWireException(message instanceof String s && !s.isBlank()
                    ? s : Json.toJson(message));
        }
        return frame.get("result");
    }

    // ===== SDKVersion 版本门禁（纯逻辑，可单测）=====

    /**
     * 版本门禁：低于 {@value #MIN_SDK_VERSION} 即不兼容；`dev` 放行，缺失视为失败。
     * 返回 null 表示通过，否则为失败消息。
     */
    public static String versionProblem(String sdkVersion) {
        // A null version is normalized to an empty string, so null, "" and whitespace all take the
        // missing-version branch.
        String v = sdkVersion == null ? "" : sdkVersion.trim();
        if (v.isEmpty()) {
            return "微信开发者工具未返回 SDKVersion（Tool.getInfo 结果为空），"
                    + "无法确认自动化协议兼容性";
        }
        // Only the exact trimmed string "dev" bypasses the numeric comparison; "DEV" or "dev-1"
        // are compared numerically and score as 0.
        if ("dev".equals(v)) return null;
        // e.g. "2.7.2" gives -1 and is rejected, "2.7.3" gives 0 and passes, "2.10.0" passes
        // because 10 > 7 at the second segment.
        if (compareVersions(v, MIN_SDK_VERSION) < 0) {
            return "微信开发者工具基础库版本 " + v + " 低于小程序自动化要求的 "
                    + MIN_SDK_VERSION + "，请升级开发者工具后重试";
        }
        return null;
    }

    /** 按点分数值分量比较版本（每段取数字前缀，缺段按 0）。 */
    static int compareVersions(String left, String right) {
        // split takes a regex, hence the escaped dot.
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        // Walking the longer length with missing segments read as 0 makes "2.7" equal "2.7.0",
        // while "2.7" against "2.7.3" compares 0 < 3 and gives -1.
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? digitPrefix(a[i]) : 0;
            int y = i < b.length ? digitPrefix(b[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int digitPrefix(String s) {
        // Only leading digits count, so "3-beta" reads as 3 and "2.7.3-beta" equals the minimum
        // version.
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        if (end == 0) return 0;
        try {
            return Integer.parseInt(s.substring(0, end));
        } catch (NumberFormatException e) {
            // A digit run too large for int, e.g. "99999999999", reads as 0 instead of throwing.
            return 0;
        }
    }

    // ===== 协议 params 构造器 =====

    public static Map<String, Object> paramsNone() {
        return new LinkedHashMap<>();
    }

    /** `App.callWxMethod`：{@code {"method": <wx 方法>, "args": [...]}}。 */
    public static Map<String, Object> paramsCallWxMethod(String wxMethod, List<Object> args) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("method", wxMethod);
        // A null args list becomes an empty list, so the request always carries an args array.
        p.put("args", args == null ? new ArrayList<>() : args);
        return p;
    }

    /** 单键参数对象 {@code {"url": url}}。 */
    public static Map<String, Object> argUrl(String url) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("url", url);
        return params;
    }

    /** `App.mockWxMethod`：{@code {"method", "result"}}；restore 时不带 result。 */
    public static Map<String, Object> paramsMockWxMethod(String wxMethod, Object resultOrnull, boolean restore) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("method", wxMethod);
        // With restore the result key is left out entirely. Without restore a null result is still
        // sent as an explicit "result": null.
        if (!restore) p.put("result", resultOrnull);
        return p;
    }

    /** Page 域：指定 pageId。 */
    public static Map<String, Object> paramsPage(String pageId) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("pageId", pageId);
        return p;
    }

    /** `Page.getData`：{@code {path?, pageId}}。 */
    public static Map<String, Object> paramsPageGetData(String pageId, String path) {
        Map<String, Object> p = new LinkedHashMap<>();
        // A null or empty path is left out, so the key order is path (when present) then pageId.
        if (path != null && !path.isEmpty()) p.put("path", path);
        p.put("pageId", pageId);
        return p;
    }

    /** `Page.setData`：{@code {data, pageId}}。 */
    public static Map<String, Object> paramsPageSetData(String pageId, Map<String, Object> data) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("data", data);
        p.put("pageId", pageId);
        return p;
    }

    /** `Page.getElement/Elements`：{@code {selector, pageId}}。 */
    public static Map<String, Object> paramsPageSelector(String pageId, String selector) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("selector", selector);
        p.put("pageId", pageId);
        return p;
    }

    /** `Page.getWindowProperties`：{@code {names, pageId}}。 */
    public static Map<String, Object> paramsPageWindowProps(String pageId, List<String> names) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("names", names);
        p.put("pageId", pageId);
        return p;
    }

    /**
     * Element 域基参数：{@code {elementId, pageId}}，handle 中有非空
     * {@code nodeId}/{@code videoId} 时一并带上。
     */
    public static Map<String, Object> paramsElement(Map<String, Object> handle) {
        Map<String, Object> p = new LinkedHashMap<>();
        // elementId and pageId are always put, even when absent from the handle, in which case
        // they map to null.
        p.put("elementId", handle.get("elementId"));
        p.put("pageId", handle.get("pageId"));
        Object nodeId = handle.get("nodeId");
        // nodeId and videoId are added only when their string form is non-empty, so "" is treated
        // like absent.
        if (nodeId != null && !String.valueOf(nodeId).isEmpty()) p.put("nodeId", nodeId);
        Object videoId = handle.get("videoId");
        if (videoId != null && !String.valueOf(videoId).isEmpty()) p.put("videoId", videoId);
        return p;
    }

    /** 元素动作：同 {@link #paramsElement(Map)}。 */
    public static Map<String, Object> paramsElementAction(Map<String, Object> handle) {
        // Plain delegation: tap, touchstart and touchend send the same fields as the base element
        // params.
        return paramsElement(handle);
    }

    /** `Element.triggerEvent`：{@code {type, detail?, ...base}}。 */
    public static Map<String, Object> paramsElementTrigger(Map<String, Object> handle, String type, Object detail) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        // A null detail leaves the key out rather than sending null.
        if (detail != null) p.put("detail", detail);
        // putAll runs after type and detail, so the base element keys follow them in order.
        // paramsElement only writes elementId, pageId, nodeId and videoId, so neither type nor
        // detail is overwritten.
        p.putAll(paramsElement(handle));
        return p;
    }

    /** `Element.callFunction`：{@code {functionName, args, ...base}}。 */
    public static Map<String, Object> paramsElementCallFunction(Map<String, Object> handle, String functionName,
                                                               List<Object> args) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("functionName", functionName);
        p.put("args", args == null ? new ArrayList<>() : args);
        p.putAll(paramsElement(handle));
        return p;
    }

    /** `Element.getDOMProperties/getAttributes`：{@code {names, ...base}}。 */
    public static Map<String, Object> paramsElementNames(Map<String, Object> handle, List<String> names) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("names", names);
        p.putAll(paramsElement(handle));
        return p;
    }

    /** `Element.getData`：{@code {...base, path?}}。 */
    public static Map<String, Object> paramsElementGetData(Map<String, Object> handle, String path) {
        // The map from paramsElement is fresh, so adding path to it touches no shared state. path
        // ends up last in key order.
        Map<String, Object> p = paramsElement(handle);
        if (path != null && !path.isEmpty()) p.put("path", path);
        return p;
    }

    // ===== 连接生命周期 =====

    /** request-id → 等待响应的 Future。 */
    private final Map<String, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();
    /**
     * Mutated only while holding its own monitor, which also guards shutDown.
     */
    private final List<Runnable> closeHooks = new ArrayList<>();
    /**
     * One HttpClient per wire, shut down by close or when connect fails.
     */
    private final HttpClient client;
    private final String endpoint;
    /**
     * Set once in connect after the handshake completes, and read by send and close. While null,
     * isClosed reports true and send refuses to run.
     */
    private volatile WebSocket ws;
    /**
     * Set by close and by every Listener failure path, so send rejects new requests once the
     * connection is known to be gone.
     */
    private volatile boolean closed;
    /** close() 已执行（受 closeHooks 锁保护）。 */
    private boolean shutDown;
    /**
     * Counts inbound frames without an id; it is written only by the Listener's dispatch.
     */
    private volatile long droppedEvents;

    private MpWire(String endpoint) {
        this.endpoint = endpoint;
        // This 10-second timeout is the client default; connect sets its own per-WebSocket
        // timeout.
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    }

    /**
     * 连接模拟器。仅允许本机回环地址；连接失败时释放 HttpClient 后重抛。
     */
    public static MpWire connect(String wsEndpoint, long connectTimeoutMs) throws Exception {
        // The endpoint is checked before any HttpClient is created, so a rejected endpoint
        // allocates nothing.
        rejectNonLoopback(wsEndpoint);
        MpWire wire = new MpWire(wsEndpoint);
        try {
            // The Listener is an inner instance bound to this wire, so its callbacks complete this
            // wire's pending futures and set its closed flag.
            wire.ws = wire.client.newWebSocketBuilder()
                    .connectTimeout(Duration.ofMillis(Math.max(1000, connectTimeoutMs)))
                    .buildAsync(URI.create(wsEndpoint), wire.new Listener())
                    .get(Math.max(1000, connectTimeoutMs), TimeUnit.MILLISECONDS);
            return wire;
        } catch (Exception e) {
            // Failure to shut down is swallowed so the original connect error is the one rethrown.
            try { wire.client.shutdownNow(); } catch (Exception ignore) { /* 忽略 */ }
            throw e;
        }
    }

    /**
     * 拒绝非本机地址：{@code ws_endpoint} 必须是 ws/wss 且 host 为 127.x.x.x、
     * localhost 或 ::1。
     */
    public static void rejectNonLoopback(String wsEndpoint) {
        String host = hostOf(wsEndpoint);
        if (host == null) {
            throw new IllegalArgumentException(
                    "ws_endpoint 必须是 ws://127.0.0.1:{port} 形态的本地回环地址，收到: "
                            + MpSteps.abbreviate(wsEndpoint));
        }
        String h = host.toLowerCase();
        // URI.getHost returns IPv6 literals in brackets, e.g. "[::1]", so the brackets are
        // stripped before comparing.
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        boolean loopback = "127.0.0.1".equals(h) || "localhost".equals(h) || "::1".equals(h)
                || (h.startsWith("127.") && h.chars().allMatch(c -> Character.isDigit(c) || c == '.'));
        if (!loopback) {
            throw new IllegalArgumentException(
                    "出于安全考虑只允许连接本机回环地址（ws://127.0.0.1:*），拒绝外部地址: " + h);
        }
    }

    /** ws:// 或 wss:// URI 的 host 部分（其他 scheme 或解析失败 → null）。 */
    static String hostOf(String wsEndpoint) {
        if (wsEndpoint == null || wsEndpoint.isBlank()) return null;
        try {
            // The input is trimmed before parsing; URI.create throws on bad syntax, which the
            // catch turns into null.
            URI u = URI.create(wsEndpoint.trim());
            String scheme = u.getScheme();
            if (u.getHost() != null && ("ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme))) {
                return u.getHost();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String endpoint() {
        return endpoint;
    }

    public boolean isClosed() {
        return closed || ws == null;
    }

    public long droppedEvents() {
        return droppedEvents;
    }

    /** 注册关闭钩子；已关闭则立即执行。 */
    public void onClose(Runnable hook) {
        synchronized (closeHooks) {
            // Reading closed under the same lock that close() uses to drain the list means a hook
            // added here is either drained by close() or run directly below.
            if (!closed) {
                closeHooks.add(hook);
                return;
            }
        }
        // Runs on the caller's thread outside the lock, so a hook that calls back into this object
        // cannot deadlock on closeHooks.
        hook.run();
    }

    /**
     * 发一条请求并等对应 {@code id} 的响应。连接已死 / 超时 / 响应
     * {@code error} 都归为 {@link MpWireException}。返回协议 result（可能 null）。
     */
    public Object send(String method, Map<String, Object> params, long timeoutMs) {
        WebSocket w = ws;
        if (w == null || closed) {
            throw new MpWireException(CLOSE_TIP);
        }
        // A random UUID gives each in-flight request its own key in pending.
        String id = UUID.randomUUID().toString();
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        // The future is registered before the frame is written, so a reply that arrives before
        // sendText returns still finds its entry.
        pending.put(id, future);
        try {
            // join blocks until the frame has been handed to the socket.
            w.sendText(encodeRequest(id, method, params), true).join();
            // The timeout is floored at 1000 ms, matching the value shown in the timeout message
            // below.
            Map<String, Object> frame = future.get(Math.max(1000, timeoutMs), TimeUnit.MILLISECONDS);
            // result 可能缺省（null）；配对成功即以 result 返回。
            return extractResult(frame);
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            // Failures from failPending are already MpWireException and are rethrown as they are.
            // Other causes are wrapped with their message cut to 500 characters.
            if (c instanceof MpWireException mwe) throw mwe;
            throw new MpWireException(MpSteps.abbreviate(
                    String.valueOf(c == null ? e.getMessage() : c.getMessage()), 500));
        } catch (TimeoutException e) {
            throw new MpWireException("等待微信开发者工具响应超时（" + Math.max(1000, timeoutMs)
                    + "ms）: " + method + "——模拟器可能正在冷启动或已关闭");
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting the exception, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new MpWireException("小程序步骤执行被中断: " + method);
        } finally {
            // Removing the id on every path means a reply arriving after a timeout finds no entry
            // in dispatch and is ignored.
            pending.remove(id);
        }
    }

    /** 发送并按响应为 Map（非 Map → 空 Map）。 */
    @SuppressWarnings("unchecked")
    public Map<String, Object> sendMap(String method, Map<String, Object> params, long timeoutMs) {
        Object r = send(method, params, timeoutMs);
        // A result that is not a JSON object, such as a list, a string or a missing result, gives
        // an empty map rather than an error.
        return r instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
    }

    /**
     * `Tool.getInfo` + 版本门禁。不兼容即抛错，否则返回 SDKVersion。
     */
    public String checkVersion(long timeoutMs) {
        Map<String, Object> info = sendMap(TOOL_GET_INFO, paramsNone(), timeoutMs);
        // The version string is read from the reply map with Json.str; a missing or blank value
        // fails the check through versionProblem.
        String problem = versionProblem(Json.str(info, "SDKVersion"));
        if (problem != null) {
            throw new MpWireException(problem);
        }
        return Json.str(info, "SDKVersion");
    }

    /**
     * 关闭连接。幂等：关闭钩子只跑一次。本层不向对端发 `Tool.close`。
     */
    @Override
    public void close() {
        boolean first;
        List<Runnable> hooks;
        // Snapshot and clear under the lock. Only the first close() call proceeds, which makes
        // repeated close() calls no-ops.
        synchronized (closeHooks) {
            // shutDown is kept apart from closed because the Listener also sets closed. A close()
            // after the peer has gone must still shut down the client, and only shutDown records
            // that close() itself already ran.
            first = !shutDown;
            shutDown = true;
            // Setting closed inside the lock means any later onClose call runs its hook directly
            // instead of adding it to a list that has just been drained.
            closed = true;
            hooks = new ArrayList<>(closeHooks);
            closeHooks.clear();
        }
        if (!first) return;
        // 所有挂起的请求作废。
        failPending(CLOSE_TIP);
        WebSocket w = ws;
        if (w != null) {
            try {
                // The close frame is sent and awaited first, then abort tears the socket down
                // whether or not the peer answers.
                w.sendClose(WebSocket.NORMAL_CLOSURE, "pylon done").join();
            } catch (Exception ignore) {
                // 忽略
            }
            try {
                w.abort();
            } catch (Exception ignore) {
                // 忽略
            }
        }
        try {
            client.shutdownNow();
        } catch (Exception ignore) {
            // 忽略
        }
        // Hooks run after the lock is released and after the client is shut down, and each hook's
        // exception is logged rather than propagated.
        runHooks(hooks);
    }

    /** 对端关闭或出错时执行已登记的关闭钩子（取走即清空，每个钩子只跑一次）。 */
    private void fireCloseHooks() {
        List<Runnable> hooks;
        synchronized (closeHooks) {
            // Draining under the lock means that when close() and a Listener callback race, each
            // hook is taken by only one of them.
            hooks = new ArrayList<>(closeHooks);
            closeHooks.clear();
        }
        runHooks(hooks);
    }

    private static void runHooks(List<Runnable> hooks) {
        for (Runnable h : hooks) {
            try {
                h.run();
            } catch (Exception e) {
                // A failing hook is logged at debug level and skipped, so the remaining hooks
                // still run.
                log.debug("mp 连接关闭钩子异常（忽略）：{}", e.getMessage());
            }
        }
    }

    private void failPending(String message) {
        // Futures already completed ignore completeExceptionally. Clearing afterwards drops their
        // entries, although send's finally block would also remove them.
        for (CompletableFuture<Map<String, Object>> f : pending.values()) {
            f.completeExceptionally(new MpWireException(message));
        }
        pending.clear();
    }

    /** WebSocket 监听器：拼接分片文本，入站帧按 id 配对分发。 */
    private final class Listener implements WebSocket.Listener {

        /**
         * Holds the fragments of one text message until the fragment marked last arrives. Because
         * only one message is requested at a time, callbacks do not overlap on it.
         */
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            // The JDK WebSocket delivers nothing until request is called; asking for one message
            // at a time keeps fragments arriving in order.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                String text = buffer.toString();
                // The buffer is reset before dispatch, so a failure inside dispatch cannot leave
                // stale text to prepend to the next message.
                buffer.setLength(0);
                dispatch(text);
            }
            // Requesting the next message after every fragment, last or not, keeps delivery
            // flowing. Returning null tells the JDK the data may be reused at once, which is fine
            // because it was copied into the buffer.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // A binary frame is treated as fatal: the wire is marked closed, all pending requests
            // fail and close hooks fire, although the socket is not aborted here.
            dispatchError(new MpWireException("开发者工具回推了二进制帧，自动化协议不识别"));
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Once the peer has closed, every waiting request fails with CLOSE_TIP plus the status
            // code, and the reason only when it is not blank.
            closed = true;
            failPending(CLOSE_TIP + "（对端关闭 " + statusCode
                    + (reason == null || reason.isBlank() ? "" : " " + reason) + "）");
            fireCloseHooks();
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Like peer closure, but a null error is reported as an unknown error instead of its
            // message.
            closed = true;
            failPending(CLOSE_TIP + "："
                    + (error == null ? "未知错误" : String.valueOf(error.getMessage())));
            fireCloseHooks();
        }

        private void dispatch(String text) {
            Map<String, Object> frame;
            try {
                frame = decodeFrame(text);
            } catch (MpWireException e) {
                // Unparsable text cannot be matched to an id, so every waiting request fails with
                // the decode message rather than waiting for its timeout.
                failPending(e.getMessage());
                return;
            }
            Object id = frame.get("id");
            // The id's string form is used as the key, matching the UUID strings send stores.
            String key = id == null ? "" : String.valueOf(id);
            if (key.isEmpty()) {
                // 事件帧：不配对，仅计数。
                droppedEvents++;
                return;
            }
            // remove makes a duplicate reply with the same id a no-op. An id nobody is waiting
            // for, whether timed out or unknown, is dropped silently.
            CompletableFuture<Map<String, Object>> f = pending.remove(key);
            if (f != null) f.complete(frame);
        }

        private void dispatchError(Throwable e) {
            closed = true;
            // The message is shortened to 400 characters before it is passed to every waiting
            // request.
            failPending(MpSteps.abbreviate(String.valueOf(e.getMessage()), 400));
            fireCloseHooks();
        }
    }

    // ===== 截图落盘 / handle 列表（纯逻辑）=====

    /** 把 `App.captureScreenshot` 返回的 base64 图（可含 data: 前缀）写 PNG 到 {@code target}。 */
    public static void writeBase64Png(String base64, Path target) throws IOException {
        if (base64 == null || base64.isBlank()) {
            throw new IOException("截图数据为空");
        }
        // For a data URL such as "data:image/png;base64,AAAA", everything up to and including the
        // first comma is dropped.
        String clean = base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
        // Parent directories are created first; a bare filename has no parent and is written to
        // the working directory.
        if (target.getParent() != null) Files.createDirectories(target.getParent());
        // Whitespace such as line breaks is removed before decoding. Input that is not valid
        // base64 makes the decoder throw IllegalArgumentException, and Files.write replaces any
        // existing file.
        Files.write(target, Base64.getDecoder().decode(clean.replaceAll("\\s", "")));
    }

    /** 把元素列表转成 handle Map 列表：非 Map 项跳过，每项复制一份。 */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> handlesOf(Object elementsValue) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (elementsValue instanceof List<?> l) {
            for (Object o : l) {
                // Each map is copied shallowly, so callers can add fields to a handle without
                // changing the decoded result.
                if (o instanceof Map<?, ?> m) out.add(new LinkedHashMap<>((Map<String, Object>) m));
            }
        }
        // Input that is not a list gives an empty list, never null.
        return out;
    }

    /** 取列表下标处的字符串值（非列表/越界/null → ""）。 */
    public static String firstOf(Object listValue, int index) {
        if (listValue instanceof List<?> l && index >= 0 && index < l.size()) {
            Object v = l.get(index);
            // Non-string values are turned into text, e.g. 5 becomes "5", and a null element gives
            // "".
            return v == null ? "" : String.valueOf(v);
        }
        return "";
    }
}
