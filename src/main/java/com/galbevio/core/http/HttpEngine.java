package com.galbevio.core.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.PylonHome;
import com.galbevio.store.SettingService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.EventListener;
import okhttp3.FormBody;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;
import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;

import org.springframework.stereotype.Component;

/**
 * 发包引擎：基于 OkHttp 发送 HTTP 请求，所有「发请求」的功能（接口运行、用例/套件/计划/流程、压测、
 * OAuth2 取 token、GraphQL introspection、流式调试）都经由这里。
 *
 * <ul>
 *   <li>网络设置（general.network.*：代理、SSL 校验、客户端证书、自定义 CA、keep-alive、cookie、重定向）与
 *       超时（general.http.*）每次发包时读取，变化后自动重建 client；</li>
 *   <li>cookie 走 {@link PylonCookieJar}，按项目隔离（项目域由调用方 {@link PylonCookieJar#scope} 设定）；</li>
 *   <li>交互式发送时，二进制 / 附件响应经 {@link FileSpoolService} 落盘，凭 downloadId 取回；图片给 base64 预览；</li>
 *   <li>耗时分段（DNS / 连接 / TLS / 首字节 / 下载）由 OkHttp 事件回填 {@link LatencySegments}。</li>
 * </ul>
 */
@Component
public class HttpEngine {

    /** 重定向链中的一跳：该跳的状态码与跳往的地址。 */
    public record Redirect(int status, String url) {}

    /** 一次请求的结果。下载类响应 body 为空，内容在 downloadId 指向的暂存文件里。 */
    public record HttpResult(int status, String body, String bodyBase64, Map<String, String> headers, long costMs,
                             String contentType, String downloadId, String fileName, long fileSize,
                             boolean downloadTruncated, String protocol, List<Redirect> redirects, List<String> setCookies) {}

    /** 耗时分段（毫秒）；小于 0 表示该阶段未发生（如连接复用时无 DNS/连接/TLS）。 */
    public static class LatencySegments {
        public long dnsMs = -1, connMs = -1, tlsMs = -1, ttfbMs = -1, bodyMs = -1;
    }

    /** 分块读取的结果；closeReason：eof=读到结尾，cancelled=被回调或停止截断。 */
    public record ChunkOutcome(int status, String contentType, long bytes, int frames, long costMs, String closeReason) {}

    /** SSE 读取的结果；closeReason 同 {@link ChunkOutcome}。 */
    public record SseOutcome(int events, long costMs, String closeReason) {}

    /** 交互式发送时，图片响应在此大小以内给 base64 预览，超过则按下载落盘。 */
    private static final long IMAGE_PREVIEW_MAX = 5L * 1024 * 1024;
    /** 判定文本/二进制时先读的字节数（也是落盘的 prefix）。 */
    private static final int PEEK_BYTES = 8192;

    private final SettingService settings;
    private final FileSpoolService spool;
    private final PylonCookieJar cookieJar = new PylonCookieJar();

    private volatile OkHttpClient client;
    private volatile String clientKey;
    /** 单请求超时派生的 client（共享连接池），随基础 client 重建而清空。 */
    private final Map<Integer, OkHttpClient> perTimeout = new ConcurrentHashMap<>();

    public HttpEngine(SettingService settings, FileSpoolService spool) {
        this.settings = settings;
        this.spool = spool;
        // cookie 落盘：家目录（PylonHome.defaultHome，缺省 ~/.pylon）下 cookies.json，开关跟随 general.network.cookiePersist
        cookieJar.attachPersistence(() -> PylonHome.defaultHome().resolve("cookies.json"),
                () -> settings.boolOf("general.network.cookiePersist"));
    }

    // ───────────────────────── 发送 ─────────────────────────

    /** 简单发送（非交互：不落盘下载、不给 base64），全局超时。 */
    public HttpResult execute(String method, String url, Map<String, String> headers, String bodyType, String body) throws IOException {
        return execute(method, url, headers, bodyType, body, false, 0, null, null);
    }

    /**
     * 发送一次请求。
     *
     * @param interactive    交互式（界面/用例运行）：二进制与附件响应落盘成下载、图片给 base64；否则只取文本 body
     * @param timeoutSeconds 单请求超时（秒），0 = 用全局设置
     * @param onCall         拿到 Call 后立即回调（用于登记在途请求以便中途取消），可为 null
     * @param seg            耗时分段回填，可为 null
     */
    public HttpResult execute(String method, String url, Map<String, String> headers, String bodyType, String body,
                              boolean interactive, int timeoutSeconds, Consumer<Call> onCall, LatencySegments seg) throws IOException {
        Request req = buildRequest(method, url, headers, bodyType, body, seg);
        Call call = clientFor(timeoutSeconds).newCall(req);
        if (onCall != null) onCall.accept(call);
        long t0 = System.nanoTime();
        try (Response resp = call.execute()) {
            ResponseBody rb = resp.body();
            String ct = resp.header("Content-Type", "");
            String disposition = resp.header("Content-Disposition", "");
            boolean attachment = disposition.toLowerCase(Locale.ROOT).startsWith("attachment");
            BufferedSource src = rb.source();
            src.request(PEEK_BYTES);
            byte[] prefix = src.getBuffer().readByteArray(Math.min(PEEK_BYTES, src.getBuffer().size()));
            boolean textual = ct.isBlank() ? looksText(prefix) : isTextType(ct);

            String text = "", base64 = null, downloadId = null, fileName = null;
            long fileSize = 0;
            boolean truncated = false;
            // 附件只在交互式发送时落盘；非交互照常取文本
            if (textual && !(interactive && attachment)) {
                MediaType mt = rb.contentType();
                byte[] all = concat(prefix, src.readByteArray());
                text = new String(all, mt == null ? StandardCharsets.UTF_8 : mt.charset(StandardCharsets.UTF_8));
            } else if (!interactive) {
                // 非交互只关心文本：二进制内容读完丢弃（保持连接可复用；skip 读不满会抛 EOFException）
                src.readAll(Okio.blackhole());
            } else if (!attachment && ct.toLowerCase(Locale.ROOT).startsWith("image/")
                    && rb.contentLength() >= 0 && rb.contentLength() <= IMAGE_PREVIEW_MAX) {
                base64 = Base64.getEncoder().encodeToString(concat(prefix, src.readByteArray()));
            } else {
                FileSpoolService.Download d = spool.putDownload(src.inputStream(), prefix,
                        fileNameOf(disposition, resp.request().url()), ct);
                downloadId = d.id();
                fileName = d.name();
                fileSize = d.size();
                truncated = d.truncated();
            }
            long cost = (System.nanoTime() - t0) / 1_000_000;

            Map<String, String> outHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : resp.headers().names()) outHeaders.put(name, String.join(", ", resp.headers(name)));
            // 重定向链：从最早一跳到最终响应；每一跳的 Set-Cookie 都收集
            List<Response> chain = new ArrayList<>();
            for (Response r = resp; r != null; r = r.priorResponse()) chain.add(0, r);
            List<Redirect> redirects = new ArrayList<>();
            List<String> setCookies = new ArrayList<>();
            for (int i = 0; i < chain.size(); i++) {
                if (i < chain.size() - 1) {
                    redirects.add(new Redirect(chain.get(i).code(), chain.get(i + 1).request().url().toString()));
                }
                setCookies.addAll(chain.get(i).headers("Set-Cookie"));
            }
            return new HttpResult(resp.code(), text, base64, outHeaders, cost, ct, downloadId, fileName, fileSize,
                    truncated, resp.protocol().toString(), redirects, setCookies);
        }
    }

    /**
     * 分块读取：每收到一段就回调 {@code onChunk(序号, 文本)}（序号从 1 起），回调返回 false 即停止并断开。
     * call 写入 {@code ref} 供外部取消。
     */
    public ChunkOutcome executeChunked(String method, String url, Map<String, String> headers, String bodyType, String body,
                                       BiPredicate<Integer, String> onChunk, AtomicReference<Call> ref) throws IOException {
        Call call = streamClient().newCall(buildRequest(method, url, headers, bodyType, body, null));
        if (ref != null) ref.set(call);
        long t0 = System.nanoTime();
        long bytes = 0;
        int frames = 0;
        String reason = "eof";
        int status = 0;
        String ct = "";
        try (Response resp = call.execute()) {
            status = resp.code();
            ct = resp.header("Content-Type", "");
            BufferedSource src = resp.body().source();
            Utf8Chunks dec = new Utf8Chunks();
            Buffer buf = new Buffer();
            long n;
            while ((n = src.read(buf, PEEK_BYTES)) != -1) {
                bytes += n;
                String text = dec.decode(buf.readByteArray());
                if (text.isEmpty()) continue;
                if (!onChunk.test(++frames, text)) { reason = "cancelled"; call.cancel(); break; }
            }
        } catch (IOException e) {
            // 外部停止（cancel）导致的读中断按截断处理；其它网络错误照常抛出
            if (!call.isCanceled()) throw e;
            reason = "cancelled";
        }
        return new ChunkOutcome(status, ct, bytes, frames, (System.nanoTime() - t0) / 1_000_000, reason);
    }

    /**
     * SSE 读取：按 text/event-stream 规则解析（event / data 多行拼接 / 空行分发），每个事件回调
     * {@code onEvent(事件名, data)}，返回 false 即停止。响应不是 event-stream 时，每收到一段即作为一条 message 事件。
     * 非 2xx 抛 IOException。
     */
    public SseOutcome executeSse(String method, String url, Map<String, String> headers, String bodyType, String body,
                                 BiPredicate<String, String> onEvent, AtomicReference<Call> ref) throws IOException {
        Map<String, String> h = new java.util.LinkedHashMap<>(headers == null ? Map.of() : headers);
        if (h.keySet().stream().noneMatch("Accept"::equalsIgnoreCase)) h.put("Accept", "text/event-stream");
        Call call = streamClient().newCall(buildRequest(method, url, h, bodyType, body, null));
        if (ref != null) ref.set(call);
        long t0 = System.nanoTime();
        int events = 0;
        String reason = "eof";
        try (Response resp = call.execute()) {
            if (!resp.isSuccessful()) {
                String err = resp.body().string();
                throw new IOException("HTTP " + resp.code() + (err.isBlank() ? "" : ": " + (err.length() > 300 ? err.substring(0, 300) + "…" : err)));
            }
            BufferedSource src = resp.body().source();
            if (!resp.header("Content-Type", "").toLowerCase(Locale.ROOT).contains("text/event-stream")) {
                Utf8Chunks dec = new Utf8Chunks();
                Buffer buf = new Buffer();
                while (src.read(buf, PEEK_BYTES) != -1) {
                    String text = dec.decode(buf.readByteArray());
                    if (text.isEmpty()) continue;
                    events++;
                    if (!onEvent.test("message", text)) { reason = "cancelled"; call.cancel(); break; }
                }
            } else {
                String event = "";
                StringBuilder data = null;
                String line;
                while ((line = src.readUtf8Line()) != null) {
                    if (line.isEmpty()) {
                        // 空行：分发已攒的事件（没有 data 的事件按规范丢弃）
                        if (data != null) {
                            events++;
                            boolean go = onEvent.test(event.isEmpty() ? "message" : event, data.toString());
                            if (!go) { reason = "cancelled"; call.cancel(); break; }
                        }
                        event = "";
                        data = null;
                        continue;
                    }
                    if (line.startsWith(":")) continue; // 注释 / 心跳
                    int colon = line.indexOf(':');
                    String field = colon < 0 ? line : line.substring(0, colon);
                    String value = colon < 0 ? "" : line.substring(colon + 1);
                    if (value.startsWith(" ")) value = value.substring(1);
                    if ("event".equals(field)) event = value;
                    else if ("data".equals(field)) data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                }
            }
        } catch (IOException e) {
            if (!call.isCanceled()) throw e;
            reason = "cancelled";
        }
        return new SseOutcome(events, (System.nanoTime() - t0) / 1_000_000, reason);
    }

    // ───────────────────────── cookie ─────────────────────────

    /** cookie 浏览：项目 → 域名 → cookies。 */
    public Map<String, Map<String, List<String>>> cookieSnapshot() { return cookieJar.snapshot(); }

    /** 清空某项目（null = 全部）的 cookie，返回清掉的条数。 */
    public int clearCookies(String project) { return cookieJar.clear(project); }

    // ───────────────────────── 设置 → client ─────────────────────────

    /** 生效超时（秒）：[连接, 读写, 整体调用]，0 = 不限。 */
    public int[] effectiveTimeouts() {
        return new int[]{
                Math.max(0, settings.intOf("general.http.connectTimeoutSeconds", 0)),
                Math.max(0, settings.intOf("general.http.timeoutSeconds", 30)),
                Math.max(0, settings.intOf("general.http.callTimeoutSeconds", 0))};
    }

    /** 影响 JDK HttpClient（WebSocket 用）的网络配置键：变化即需重建。 */
    public String jdkNetKey() {
        StringBuilder sb = new StringBuilder();
        for (String k : List.of("general.network.proxyEnabled", "general.network.proxyHost", "general.network.proxyPort",
                "general.network.proxyType", "general.network.proxyUser", "general.network.proxyPass",
                "general.network.proxyBypass", "general.network.verifySsl", "general.network.clientCertPath",
                "general.network.clientCertPass", "general.network.caCertPath", "general.network.followRedirects",
                "general.http.connectTimeoutSeconds")) {
            sb.append(settings.get(k)).append('\u0001');
        }
        return sb.toString();
    }

    /** 按当前网络设置新建 JDK HttpClient（代理 / SSL / 客户端证书 / CA / 重定向 / 连接超时）。 */
    public java.net.http.HttpClient newJdkClient() {
        java.net.http.HttpClient.Builder b = java.net.http.HttpClient.newBuilder()
                .followRedirects(settings.boolOf("general.network.followRedirects")
                        ? java.net.http.HttpClient.Redirect.NORMAL : java.net.http.HttpClient.Redirect.NEVER);
        int connect = effectiveTimeouts()[0];
        if (connect > 0) b.connectTimeout(Duration.ofSeconds(connect));
        ProxySelector ps = proxySelector();
        if (ps != null) {
            b.proxy(ps);
            String user = settings.get("general.network.proxyUser");
            if (!user.isBlank()) {
                String pass = settings.get("general.network.proxyPass");
                b.authenticator(new java.net.Authenticator() {
                    @Override protected java.net.PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY
                                ? new java.net.PasswordAuthentication(user, pass.toCharArray()) : null;
                    }
                });
            }
        }
        Tls tls = tls();
        if (tls != null) b.sslContext(tls.context());
        return b.build();
    }

    /** 当前设置下的基础 client；设置变化时重建（cookie 器皿沿用）。 */
    private OkHttpClient baseClient() {
        int[] ts = effectiveTimeouts();
        String key = jdkNetKey() + ts[1] + '|' + ts[2] + '|' + settings.get("general.network.cookieEnabled") + '|'
                + settings.get("general.network.keepAliveMaxIdle") + '|' + settings.get("general.network.keepAliveTimeoutSec");
        OkHttpClient c = client;
        if (c != null && key.equals(clientKey)) return c;
        synchronized (this) {
            if (client == null || !key.equals(clientKey)) {
                client = buildClient(ts);
                clientKey = key;
                perTimeout.clear();
            }
            return client;
        }
    }

    private OkHttpClient buildClient(int[] ts) {
        boolean follow = settings.boolOf("general.network.followRedirects");
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(ts[0], TimeUnit.SECONDS)
                .readTimeout(ts[1], TimeUnit.SECONDS)
                .writeTimeout(ts[1], TimeUnit.SECONDS)
                .callTimeout(ts[2], TimeUnit.SECONDS)
                .followRedirects(follow)
                .followSslRedirects(follow)
                .retryOnConnectionFailure(true)
                .cookieJar(settings.boolOf("general.network.cookieEnabled") ? cookieJar : CookieJar.NO_COOKIES)
                .connectionPool(new ConnectionPool(Math.max(0, settings.intOf("general.network.keepAliveMaxIdle", 32)),
                        Math.max(1, settings.intOf("general.network.keepAliveTimeoutSec", 300)), TimeUnit.SECONDS))
                .eventListenerFactory(call -> {
                    LatencySegments seg = call.request().tag(LatencySegments.class);
                    return seg == null ? EventListener.NONE : new SegmentListener(seg);
                });
        ProxySelector ps = proxySelector();
        if (ps != null) {
            b.proxySelector(ps);
            String user = settings.get("general.network.proxyUser");
            if (!user.isBlank()) {
                String credential = Credentials.basic(user, settings.get("general.network.proxyPass"));
                b.proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization") != null ? null
                        : response.request().newBuilder().header("Proxy-Authorization", credential).build());
            }
        }
        Tls tls = tls();
        if (tls != null) {
            b.sslSocketFactory(tls.context().getSocketFactory(), tls.trust());
            if (!settings.boolOf("general.network.verifySsl")) b.hostnameVerifier((host, session) -> true);
        }
        return b.build();
    }

    /** 单请求超时 &gt; 0 时派生 client：读写 = 该值，连接取其与全局中较紧者。 */
    private OkHttpClient clientFor(int timeoutSeconds) {
        OkHttpClient base = baseClient();
        if (timeoutSeconds <= 0) return base;
        return perTimeout.computeIfAbsent(timeoutSeconds, t -> {
            int connect = effectiveTimeouts()[0];
            return base.newBuilder()
                    .connectTimeout(connect > 0 ? Math.min(connect, t) : t, TimeUnit.SECONDS)
                    .readTimeout(t, TimeUnit.SECONDS)
                    .writeTimeout(t, TimeUnit.SECONDS)
                    .build();
        });
    }

    /** 流式读取（分块 / SSE）不设读超时与整体时限，由调用方的会话寿命管控。 */
    private OkHttpClient streamClient() {
        return baseClient().newBuilder().readTimeout(0, TimeUnit.SECONDS).callTimeout(0, TimeUnit.SECONDS).build();
    }

    /** 代理：未开启或未配主机返回 null；免代理名单里的主机直连。 */
    private ProxySelector proxySelector() {
        if (!settings.boolOf("general.network.proxyEnabled")) return null;
        String host = settings.get("general.network.proxyHost").trim();
        int port = settings.intOf("general.network.proxyPort", 0);
        if (host.isBlank() || port <= 0) return null;
        Proxy.Type type = "socks".equalsIgnoreCase(settings.get("general.network.proxyType")) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        Proxy proxy = new Proxy(type, InetSocketAddress.createUnresolved(host, port));
        List<String> bypass = new ArrayList<>();
        for (String s : settings.get("general.network.proxyBypass").split(",")) if (!s.isBlank()) bypass.add(s.trim().toLowerCase(Locale.ROOT));
        return new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                String h = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                for (String rule : bypass) if (bypassed(h, rule)) return List.of(Proxy.NO_PROXY);
                return List.of(proxy);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        };
    }

    /** 免代理规则：精确主机、{@code *.后缀}、IPv4 网段（a.b.c.d/n）。 */
    static boolean bypassed(String host, String rule) {
        if (rule.startsWith("*.")) return host.endsWith(rule.substring(1)) || host.equals(rule.substring(2));
        int slash = rule.indexOf('/');
        if (slash > 0 && host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            try {
                int bits = Integer.parseInt(rule.substring(slash + 1));
                long net = ipv4(rule.substring(0, slash)), ip = ipv4(host);
                long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
                return (net & mask) == (ip & mask);
            } catch (Exception e) {
                return false;
            }
        }
        return host.equals(rule);
    }

    private static long ipv4(String s) throws IOException {
        long v = 0;
        for (byte b : InetAddress.getByName(s).getAddress()) v = (v << 8) | (b & 0xFF);
        return v;
    }

    private record Tls(SSLContext context, X509TrustManager trust) {}

    /** SSL：关校验 / 自定义 CA / 客户端证书（PKCS12）。三者都未配置返回 null（用系统默认）。 */
    private Tls tls() {
        boolean verify = settings.boolOf("general.network.verifySsl");
        String ca = settings.get("general.network.caCertPath").trim();
        String cert = settings.get("general.network.clientCertPath").trim();
        if (verify && ca.isBlank() && cert.isBlank()) return null;
        try {
            X509TrustManager trust;
            if (!verify) {
                trust = new X509TrustManager() {
                    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                };
            } else {
                X509TrustManager system = trustManagerOf(null);
                if (ca.isBlank()) {
                    trust = system;
                } else {
                    // 自定义 CA 与系统信任根并用：任一认可即通过
                    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                    ks.load(null, null);
                    try (InputStream in = Files.newInputStream(Path.of(ca))) {
                        int i = 0;
                        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) ks.setCertificateEntry("ca" + i++, c);
                    }
                    X509TrustManager custom = trustManagerOf(ks);
                    trust = new X509TrustManager() {
                        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                            system.checkClientTrusted(chain, authType);
                        }
                        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                            try { custom.checkServerTrusted(chain, authType); } catch (java.security.cert.CertificateException e) { system.checkServerTrusted(chain, authType); }
                        }
                        @Override public X509Certificate[] getAcceptedIssuers() {
                            List<X509Certificate> all = new ArrayList<>(List.of(system.getAcceptedIssuers()));
                            all.addAll(List.of(custom.getAcceptedIssuers()));
                            return all.toArray(new X509Certificate[0]);
                        }
                    };
                }
            }
            KeyManager[] keys = null;
            if (!cert.isBlank()) {
                char[] pass = settings.get("general.network.clientCertPass").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(Path.of(cert))) { ks.load(in, pass); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                keys = kmf.getKeyManagers();
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keys, new TrustManager[]{trust}, null);
            return new Tls(ctx, trust);
        } catch (Exception e) {
            throw new IllegalStateException("SSL 配置无效（客户端证书 / CA 证书）: " + e.getMessage(), e);
        }
    }

    private static X509TrustManager trustManagerOf(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) if (tm instanceof X509TrustManager x) return x;
        throw new IllegalStateException("无可用 X509TrustManager");
    }

    // ───────────────────────── 请求构建 ─────────────────────────

    /**
     * 按 bodyType 组请求体：none / json / graphql / xml / text / form（键值 JSON 或行数组）/
     * form-data（行数组，file 行读本地路径）/ binary（本地文件路径）。
     * 用户自带 Content-Type 优先（multipart 除外，其 boundary 由引擎生成）。
     */
    private Request buildRequest(String method, String url, Map<String, String> headers, String bodyType, String body,
                                 LatencySegments seg) throws IOException {
        String m = method == null || method.isBlank() ? "GET" : method.trim().toUpperCase(Locale.ROOT);
        HttpUrl u = HttpUrl.parse(url == null ? "" : url.trim());
        if (u == null) throw new IllegalArgumentException("URL 无效（需以 http:// 或 https:// 开头）: " + url);
        Headers.Builder hb = new Headers.Builder();
        String userType = null;
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() == null || e.getKey().isBlank()) continue;
                if ("Content-Type".equalsIgnoreCase(e.getKey())) userType = e.getValue();
                hb.addUnsafeNonAscii(e.getKey().trim(), e.getValue() == null ? "" : e.getValue());
            }
        }
        String type = bodyType == null ? "none" : bodyType.trim().toLowerCase(Locale.ROOT);
        RequestBody rb = null;
        if (HttpMethod.permitsRequestBody(m) && body != null && !"none".equals(type)) {
            MediaType userMt = userType == null ? null : MediaType.parse(userType);
            rb = switch (type) {
                case "json", "graphql" -> RequestBody.create(body, orDefault(userMt, "application/json; charset=utf-8"));
                case "xml" -> RequestBody.create(body, orDefault(userMt, "application/xml; charset=utf-8"));
                case "form" -> formBody(body, userMt);
                case "form-data" -> {
                    hb.removeAll("Content-Type");
                    yield multipartBody(body);
                }
                case "binary" -> binaryBody(body, userMt);
                default -> RequestBody.create(body, orDefault(userMt, "text/plain; charset=utf-8"));
            };
        }
        if (rb == null && HttpMethod.requiresRequestBody(m)) rb = RequestBody.create(new byte[0], null);
        Request.Builder b = new Request.Builder().url(u).headers(hb.build()).method(m, rb);
        if (seg != null) b.tag(LatencySegments.class, seg);
        return b.build();
    }

    private static MediaType orDefault(MediaType userMt, String def) {
        return userMt != null ? userMt : MediaType.get(def);
    }

    /** form：JSON 对象（键 → 值）或行数组（key/value/disabled）；都不是则按已编码的原文发送。 */
    private static RequestBody formBody(String body, MediaType userMt) {
        JsonNode node;
        try { node = Json.M.readTree(body.isBlank() ? "{}" : body); } catch (Exception e) { node = null; }
        if (node == null || !(node.isObject() || node.isArray())) {
            return RequestBody.create(body, orDefault(userMt, "application/x-www-form-urlencoded"));
        }
        FormBody.Builder fb = new FormBody.Builder(StandardCharsets.UTF_8);
        if (node.isObject()) {
            node.fields().forEachRemaining(e -> fb.add(e.getKey(), e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString()));
        } else {
            for (JsonNode r : node) {
                if (r.path("disabled").asBoolean(false) || r.path("key").asText("").isBlank()) continue;
                fb.add(r.path("key").asText(), r.path("value").asText(""));
            }
        }
        return fb.build();
    }

    /** form-data：行数组；type=file 的行 value 为本地路径，fileName 为上传显示名。 */
    private static RequestBody multipartBody(String body) throws IOException {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int parts = 0;
        for (Map<String, Object> r : Json.list(body == null || body.isBlank() ? "[]" : body)) {
            String key = Json.str(r, "key");
            if (key.isBlank() || Boolean.TRUE.equals(r.get("disabled"))) continue;
            String value = Json.str(r, "value");
            if ("file".equalsIgnoreCase(Json.str(r, "type"))) {
                if (value.isBlank()) continue;
                Path p = Path.of(value);
                if (!Files.isRegularFile(p)) throw new IOException("form-data 文件不存在: " + value);
                String name = Json.str(r, "fileName").isBlank() ? p.getFileName().toString() : Json.str(r, "fileName");
                String ct = Json.str(r, "contentType");
                if (ct.isBlank()) ct = guessType(name);
                mb.addFormDataPart(key, name, RequestBody.create(p.toFile(), MediaType.parse(ct)));
            } else {
                mb.addFormDataPart(key, value);
            }
            parts++;
        }
        // MultipartBody 不允许零个 part：全部为空时发空体
        return parts == 0 ? RequestBody.create(new byte[0], null) : mb.build();
    }

    /** binary：body 为本地文件路径；空则发空体。 */
    private static RequestBody binaryBody(String body, MediaType userMt) throws IOException {
        if (body.isBlank()) return RequestBody.create(new byte[0], userMt);
        Path p = Path.of(body.trim());
        if (!Files.isRegularFile(p)) throw new IOException("binary 请求体文件不存在: " + body);
        return RequestBody.create(p.toFile(), userMt != null ? userMt : MediaType.get(guessType(p.getFileName().toString())));
    }

    private static String guessType(String name) {
        String t = URLConnection.guessContentTypeFromName(name);
        return t == null ? "application/octet-stream" : t;
    }

    // ───────────────────────── 响应辅助 ─────────────────────────

    private static boolean isTextType(String ct) {
        String t = ct.toLowerCase(Locale.ROOT);
        return t.startsWith("text/") || t.contains("json") || t.contains("xml") || t.contains("javascript")
                || t.contains("x-www-form-urlencoded") || t.contains("graphql") || t.contains("yaml");
    }

    /** 无 Content-Type 时嗅探：含 NUL 或不是合法 UTF-8 即视为二进制（末尾被截断的多字节字符不算非法）。 */
    private static boolean looksText(byte[] head) {
        for (byte b : head) if (b == 0) return false;
        // endOfInput=false：末尾不完整的字符留作未读而不报错，字符中间截断不会误判
        return !StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.length), false).isError();
    }

    /** 下载文件名：filename*（RFC 5987）优先，其次 filename，再次 URL 末段。 */
    static String fileNameOf(String disposition, HttpUrl url) {
        String name = null;
        for (String part : disposition.split(";")) {
            String p = part.trim();
            String lower = p.toLowerCase(Locale.ROOT);
            if (lower.startsWith("filename*=")) {
                String v = p.substring(10).replace("\"", "");
                int q = v.indexOf("''");
                String enc = q >= 0 ? v.substring(0, q) : "UTF-8";
                try {
                    return URLDecoder.decode((q >= 0 ? v.substring(q + 2) : v).replace("+", "%2B"), enc.isBlank() ? "UTF-8" : enc);
                } catch (Exception ignored) {
                }
            } else if (lower.startsWith("filename=") && name == null) {
                name = p.substring(9).trim().replaceAll("^\"|\"$", "");
            }
        }
        if (name != null && !name.isBlank()) return name;
        List<String> segs = url.pathSegments();
        String last = segs.isEmpty() ? "" : segs.get(segs.size() - 1);
        return last.isBlank() ? "download" : last;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        if (a.length == 0) return b;
        ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length);
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }

    /** 分段 UTF-8 解码：多字节字符被拆在两段之间时留到下一段拼上。 */
    private static final class Utf8Chunks {
        private final CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        private byte[] rest = new byte[0];

        String decode(byte[] bytes) {
            ByteBuffer in = ByteBuffer.wrap(concat(rest, bytes));
            CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
            dec.decode(in, out, false);
            rest = new byte[in.remaining()];
            in.get(rest);
            out.flip();
            return out.toString();
        }
    }

    /** 把 OkHttp 事件换算成耗时分段。 */
    private static final class SegmentListener extends EventListener {
        private final LatencySegments seg;
        private long dns0, conn0, tls0, req0, hdr0;

        SegmentListener(LatencySegments seg) { this.seg = seg; }

        private static long now() { return System.nanoTime(); }
        private static long ms(long from) { return (now() - from) / 1_000_000; }

        @Override public void dnsStart(Call call, String domainName) { dns0 = now(); }
        @Override public void dnsEnd(Call call, String domainName, List<InetAddress> list) { seg.dnsMs = ms(dns0); }
        @Override public void connectStart(Call call, InetSocketAddress addr, Proxy proxy) { conn0 = now(); }
        @Override public void secureConnectStart(Call call) { tls0 = now(); }
        @Override public void secureConnectEnd(Call call, Handshake handshake) { seg.tlsMs = ms(tls0); }
        @Override public void connectEnd(Call call, InetSocketAddress addr, Proxy proxy, Protocol protocol) {
            seg.connMs = Math.max(0, ms(conn0) - Math.max(0, seg.tlsMs));
        }
        @Override public void requestHeadersStart(Call call) { req0 = now(); }
        @Override public void responseHeadersStart(Call call) { seg.ttfbMs = ms(req0); hdr0 = now(); }
        @Override public void responseBodyEnd(Call call, long byteCount) { seg.bodyMs = ms(hdr0); }
    }
}
