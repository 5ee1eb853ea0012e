package com.galbevio.core.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

/** SKELETON (to be replaced). */
@Component
public class HttpEngine {
    public record Redirect(int status, String url) {}
    public record HttpResult(int status, String body, String bodyBase64, Map<String, String> headers, long costMs,
                             String contentType, String downloadId, String fileName, long fileSize,
                             boolean downloadTruncated, String protocol, List<Redirect> redirects, List<String> setCookies) {}
    public static class LatencySegments {
        public long dnsMs = -1, connMs = -1, tlsMs = -1, ttfbMs = -1, bodyMs = -1;
    }
    public record ChunkOutcome(int status, String contentType, long bytes, int frames, long costMs, String closeReason) {}
    public record SseOutcome(int events, long costMs, String closeReason) {}

    public HttpResult execute(String method, String url, Map<String, String> headers, String bodyType, String body) throws IOException {
        throw new UnsupportedOperationException();
    }
    public HttpResult execute(String method, String url, Map<String, String> headers, String bodyType, String body,
                              boolean interactive, int timeoutSeconds, Consumer<okhttp3.Call> onCall, LatencySegments seg) throws IOException {
        throw new UnsupportedOperationException();
    }
    public ChunkOutcome executeChunked(String method, String url, Map<String, String> headers, String bodyType, String body,
                                       BiPredicate<Integer, String> onChunk, AtomicReference<okhttp3.Call> ref) throws IOException {
        throw new UnsupportedOperationException();
    }
    public SseOutcome executeSse(String method, String url, Map<String, String> headers, String bodyType, String body,
                                 BiPredicate<String, String> onEvent, AtomicReference<okhttp3.Call> ref) throws IOException {
        throw new UnsupportedOperationException();
    }
    public Map<String, Map<String, List<String>>> cookieSnapshot() { throw new UnsupportedOperationException(); }
    public int clearCookies(String project) { throw new UnsupportedOperationException(); }
    public int[] effectiveTimeouts() { throw new UnsupportedOperationException(); }
    public String jdkNetKey() { throw new UnsupportedOperationException(); }
    public java.net.http.HttpClient newJdkClient() { throw new UnsupportedOperationException(); }
}
