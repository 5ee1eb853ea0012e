/*
 * Fetches a remote GraphQL schema on behalf of the client. introspect resolves variables from the
 * chosen environment into the URL and headers, then checks the in-memory cache keyed by that URL.
 * On a miss it POSTs INTROSPECTION_QUERY through HttpEngine, validates the response and stores
 * data.__schema. Failures after URL validation come back as {ok:false,error} instead of an HTTP
 * error status. clearCache empties the shared cache, which any request thread may read or write.
 */
package com.galbevio.api;

import com.galbevio.core.exec.ExecService;
import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * GraphQL introspection REST 入口：
 *   1) 用户给 URL + header（可引用环境变量）→ 这里临时组装请求，**不落库**；
 *   2) 对该 URL POST 标准 IntrospectionQuery body；
 *   3) 解析响应 → 返回 { ok, cached, schema: __schema 对象 }；
 *   4) 进程内 ConcurrentHashMap 缓存 10 分钟。
 */
@RestController
public class GraphqlController {

    private final HttpEngine http;
    private final ExecService execService;

    /** 简单进程内缓存，10 分钟 TTL；key = 渲染后的 URL。 */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    private static final long CACHE_TTL_MS = 10 * 60 * 1000L;
    /**
     * There is no per-entry eviction: once 32 entries are stored, the next insert clears the whole
     * map first.
     */
    private static final int CACHE_MAX = 32;

    /** 用 TypeRef fragment 展开多层 ofType（7 层），覆盖嵌套列表 / 非空类型。 */
    static final String INTROSPECTION_QUERY = """
query IntrospectionQuery {
  __schema {
    queryType { name }
    mutationType { name }
    subscriptionType { name }
    types { kind name description
      fields(includeDeprecated: true) { name description
        type { ...TypeRef }
        args { name description defaultValue type { ...TypeRef } }
      }
      inputFields { name description defaultValue type { ...TypeRef } }
      enumValues(includeDeprecated: true) { name description }
      interfaces { ...TypeRef }
      possibleTypes { ...TypeRef }
    }
    directives { name description locations args { name description type { ...TypeRef } } }
  }
}
fragment TypeRef on __Type {
  kind name
  ofType { kind name
    ofType { kind name
      ofType { kind name
        ofType { kind name
          ofType { kind name
            ofType { kind name
              ofType { kind name }
            }
          }
        }
      }
    }
  }
}
""";

    public GraphqlController(HttpEngine http, ExecService execService) {
        this.http = http;
        this.execService = execService;
    }

    /**
     * at is the storage time in epoch milliseconds, compared against CACHE_TTL_MS.
     */
    record CacheEntry(long at, Object schema) {}

    /** body: { envId?, url, headers: [{key,value,disabled}] }
     *  返回 { ok, cached?, schema?, error? } —— schema 是 data.__schema 的内容。 */
    @PostMapping("/api/graphql/introspect")
    public Map<String, Object> introspect(@RequestBody Map<String, Object> body) {
        String envId = Json.str(body, "envId");
        // A blank envId is passed on as null; the returned map fills the placeholders in the URL
        // and the header values.
        Map<String, Object> vars = execService.envVarsById(envId == null || envId.isBlank() ? null : envId);
        String url = Vars.resolve(Json.str(body, "url"), vars).trim();
        // This is the only input check that throws; every later failure returns ok:false.
        if (url.isBlank()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "URL 不能为空");

        Map<String, String> headers = new LinkedHashMap<>();
        // A missing or non-list "headers" is treated as an empty list, and items that are not maps
        // are skipped.
        for (Object o : (body.get("headers") instanceof List<?> l ? l : List.<Object>of())) {
            if (!(o instanceof Map<?, ?> h)) continue;
            String k = String.valueOf(h.get("key"));
            Object v = h.get("value");
            boolean disabled = Boolean.TRUE.equals(h.get("disabled"));
            // Blank keys, disabled rows and any Content-Type header (matched case-insensitively)
            // are dropped; only the value is variable-resolved, not the key.
            if (k.isBlank() || k.equalsIgnoreCase("Content-Type") || disabled) continue;
            headers.put(k, Vars.resolve(v == null ? "" : String.valueOf(v), vars));
        }

        // 命中缓存就直接返回
        String cacheKey = url;
        CacheEntry cached = cache.get(cacheKey);
        // An expired entry is not removed here; a successful fetch overwrites it at 345.
        if (cached != null && System.currentTimeMillis() - cached.at() < CACHE_TTL_MS) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ok", true); out.put("cached", true); out.put("schema", cached.schema());
            return out;
        }

        String payload = Json.toJson(Map.of("query", INTROSPECTION_QUERY));
        HttpEngine.HttpResult resp;
        try {
            // Transport exceptions become ok:false, so the caller gets a normal response carrying
            // the message.
            resp = http.execute("POST", url, headers, "json", payload);
        } catch (Exception e) {
            return Map.of("ok", false, "error", "introspection 请求失败: " + e.getMessage());
        }
        if (resp.status() >= 400) {
            return Map.of("ok", false, "error", "HTTP " + resp.status() + " " + abbreviate(resp.body()));
        }
        Map<String, Object> parsed;
        try { parsed = Json.map(resp.body()); }
        catch (Exception e) { return Map.of("ok", false, "error", "响应不是合法 JSON: " + abbreviate(resp.body())); }
        // A non-empty errors list fails the call even if data is also present.
        Object errors = parsed.get("errors");
        if (errors instanceof List<?> l && !l.isEmpty())
            return Map.of("ok", false, "error", "GraphQL errors: " + abbreviate(Json.toJson(errors)));
        Object data = parsed.get("data");
        // The schema counts as missing if data is not an object or lacks __schema; nothing is
        // cached in that case.
        Object schema = data instanceof Map<?, ?> dm ? dm.get("__schema") : null;
        if (schema == null) return Map.of("ok", false, "error", "响应缺少 data.__schema（确认目标为 GraphQL 端点）");

        if (cache.size() >= CACHE_MAX) cache.clear();  // 达到上限时整体清空
        cache.put(cacheKey, new CacheEntry(System.currentTimeMillis(), schema));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true); out.put("cached", false); out.put("schema", schema);
        return out;
    }

    /**
     * Collapses whitespace and caps the text at 200 characters plus an ellipsis, so a
     * 500-character body becomes 201 characters.
     */
    private static String abbreviate(String s) {
        if (s == null) return "";
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > 200 ? s.substring(0, 200) + "…" : s;
    }

    /** 清空 introspection 缓存 */
    @PostMapping("/api/graphql/cache-clear")
    public Map<String, Object> clearCache() {
        // Only later requests are affected: a request between its cache check and its put still
        // stores its result.
        cache.clear();
        return Map.of("ok", true);
    }
}
