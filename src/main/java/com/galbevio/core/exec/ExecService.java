/*
 * Turns a stored or ad hoc API definition into a sent HTTP request and a checked result. The flow
 * runs in a fixed order. First, variables are merged: global values, then the environment's parent
 * chain, then the session. Folder common headers and a base URL prefix are folded in, {{}}
 * placeholders are resolved and auth is injected. The request is then sent through HttpEngine
 * inside a project cookie scope. After the send, the post script, assertions and response schema
 * check run, and a redacted snapshot is stored. The prepare variants build a request without
 * sending it: the strict ones reject leftover placeholders with 422, while the lenient ones keep
 * them. Folder and environment chains are walked root-first, capped at 10 levels, with an id-based
 * stop on cycles.
 */
package com.galbevio.core.exec;

import com.galbevio.collab.SecretRedactor;
import com.galbevio.core.asserts.AssertRunner;
import com.galbevio.core.auth.OAuth2Service;
import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.http.PylonCookieJar;
import com.galbevio.core.schema.SchemaValidator;
import com.galbevio.core.script.JsSandbox;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;
import com.galbevio.store.Db;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * HTTP 请求执行引擎：前置脚本 → 变量解析 → 鉴权注入 → 发送 → 后置脚本 → 断言 → Schema 校验。
 * runAdhoc 执行未保存接口并记录到最近历史。
 */
@Service
public class ExecService {

    /**
     * One store serves every lookup (definitions, environments, folders, global variables, project
     * default auth) and both log tables, exec_log and request_history.
     */
    private final Db db;
    /**
     * Sends the request, and also reports the effective timeouts quoted in the timeout error
     * message.
     */
    private final HttpEngine http;
    /**
     * Runs pre and post scripts against a Pm bound to the session map, environment variables, the
     * mutable request and, for post scripts, the response.
     */
    private final JsSandbox js;
    private final AssertRunner asserts;
    /**
     * Used twice per run: req_schema on the outgoing body in strict mode, and json_schema on the
     * response body.
     */
    private final SchemaValidator schemaValidator;
    /**
     * Only reached when the effective auth type is oauth2 and the headers have no Authorization
     * entry yet.
     */
    private final OAuth2Service oauth2;
    /** 请求快照落库前的敏感信息脱敏器。 */
    private final SecretRedactor redactor;

    /** 已解析变量并注入鉴权的请求。 */
    public record PreparedRequest(String method, String url, Map<String, String> headers,
                                  String bodyType, String body) {
    }

    /** 未注入脱敏器时使用默认实例。 */
    public ExecService(Db db, HttpEngine http, JsSandbox js, AssertRunner asserts,
                       SchemaValidator schemaValidator, OAuth2Service oauth2) {
        // The fallback redactor is built over the same Db with a null second argument.
        this(db, http, js, asserts, schemaValidator, oauth2, new SecretRedactor(db, null));
    }

    /**
     * With two constructors present, this annotation tells Spring to build the bean through the
     * one that takes a SecretRedactor.
     */
    @Autowired
    public ExecService(Db db, HttpEngine http, JsSandbox js, AssertRunner asserts,
                       SchemaValidator schemaValidator, OAuth2Service oauth2,
                       SecretRedactor redactor) {
        this.db = db;
        this.http = http;
        this.js = js;
        this.asserts = asserts;
        this.schemaValidator = schemaValidator;
        this.oauth2 = oauth2;
        this.redactor = redactor;
    }

    /**
     * 按接口 id 与环境 id 把 {{变量}} 解析为真实值并注入鉴权；存在未解析变量时抛 422。
     */
    public PreparedRequest prepare(String apiId, String envId) {
        // Rows with deleted set are treated as absent, so a soft-deleted definition yields 404
        // rather than a request.
        Map<String, Object> api = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", apiId);
        if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + apiId);
        // A null or blank envId gives a null env, which means only global variables are used and
        // there is no environment base URL to prefix.
        Map<String, Object> env = (envId == null || envId.isBlank()) ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        // 与运行期同口径：folder 公共头 + base_url_prefix 拼接
        return prepare(api, resolvedEnvVars(env), envBaseUrl(env));
    }

    /** 从接口定义与变量解析请求（不拼环境根地址）。 */
    public PreparedRequest prepare(Map<String, Object> api, Map<String, Object> baseVars) {
        return prepare(api, baseVars, "");
    }

    /**
     * 带环境根地址解析请求：① 拼入 folder 公共请求头（common_headers）与 base_url_prefix；
     * ② 注入鉴权（applyAuth）；③ 校验残留占位符，有则抛 422。
     */
    public PreparedRequest prepare(Map<String, Object> api, Map<String, Object> baseVars, String envBaseUrl) {
        // Downstream steps receive a new LinkedHashMap built from baseVars, not the caller's map
        // itself.
        Map<String, Object> vars = new LinkedHashMap<>(baseVars);
        // Folder inheritance runs before resolution, so placeholders inside common header values
        // and URL prefixes get resolved like the request's own.
        PreparedRequest req = computeRequest(withFolderInheritance(toMutableReq(api), Json.str(api, "folder_id"), envBaseUrl), vars);
        // 注入 auth 头
        Map<String, Object> effAuth = effectiveAuth(api);
        // Auth goes in after header resolution. A request row that resolves to Authorization
        // therefore suppresses bearer, basic and oauth2 injection, and auth fields are resolved
        // with the same vars.
        String url = applyAuth(req.headers(), req.url(), effAuth, vars);
        req = new PreparedRequest(req.method(), url, req.headers(), req.bodyType(), req.body());
        // Checked only after auth injection, so an unresolved {{token}} in an auth field is caught
        // as well as ones in the URL, headers or body.
        String unresolved = unresolvedVars(req);
        if (unresolved != null) throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, unresolved);
        return req;
    }

    /**
     * 性能测试用变体：用调用方传入的 perfAuth 注入鉴权，perfAuth 为 null 时退回接口自身生效鉴权。
     * 不拼目录继承；其余（变量解析、appendQuery、残留校验）同 prepare()。
     */
    public PreparedRequest prepare(Map<String, Object> api, Map<String, Object> baseVars, Map<String, Object> perfAuth) {
        Map<String, Object> vars = new LinkedHashMap<>(baseVars);
        // Folder common headers and base_url_prefix are not applied here, so a relative URL stays
        // relative.
        PreparedRequest req = computeRequest(toMutableReq(api), vars);
        // A non-null perfAuth wins even if its type is blank, in which case applyAuth adds nothing
        // and does not fall back to the definition's auth.
        Map<String, Object> effAuth = perfAuth != null ? perfAuth : effectiveAuth(api);
        String url = applyAuth(req.headers(), req.url(), effAuth, vars);
        req = new PreparedRequest(req.method(), url, req.headers(), req.bodyType(), req.body());
        String unresolved = unresolvedVars(req);
        if (unresolved != null) throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, unresolved);
        return req;
    }

    /**
     * 与 prepare 相同地解析变量，但不因残留占位符失败，残留的 {{}} 原样保留。
     *
     * @param envId 可空(仅用全局变量)
     */
    public PreparedRequest prepareLenient(String apiId, String envId) {
        Map<String, Object> api = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", apiId);
        if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + apiId);
        // Only the existence check differs from prepareLenientDef; a missing or deleted id still
        // fails with 404.
        return prepareLenientDef(api, envId);
    }

    /**
     * 按接口定义宽松解析：含 folder 公共头、base_url_prefix / 环境根地址拼接与鉴权注入，不校验残留占位符。
     */
    public PreparedRequest prepareLenientDef(Map<String, Object> api, String envId) {
        Map<String, Object> env = (envId == null || envId.isBlank()) ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        // Variables come only from globals and the environment chain; there is no session layer
        // here.
        Map<String, Object> vars = resolvedEnvVars(env);
        PreparedRequest req = computeRequest(withFolderInheritance(toMutableReq(api), Json.str(api, "folder_id"), envBaseUrl(env)), vars);
        // 注入 auth 头（基于解析后的头，与 prepare()/run() 同口径）
        Map<String, Object> effAuth = effectiveAuth(api);
        String url = applyAuth(req.headers(), req.url(), effAuth, vars);
        // No residual scan runs, so URL, header and body text may still carry {{name}}
        // placeholders.
        return new PreparedRequest(req.method(), url, req.headers(), req.bodyType(), req.body());
    }

    /** 把接口定义转为可变请求模型。 */
    private JsSandbox.MutableReq toMutableReq(Map<String, Object> api) {
        // Headers and query are stored as JSON strings and parsed into row lists here; body stays
        // raw text, even for form-data.
        return new JsSandbox.MutableReq(
                Json.str(api, "method"), Json.str(api, "url"),
                Json.list(Json.str(api, "headers")), Json.list(Json.str(api, "query")),
                Json.str(api, "body_type"), Json.str(api, "body"));
    }

    /** 按环境 id 解析最终变量（含继承链 + 全局变量，见 resolvedEnvVars）；envId 空→仅全局变量。 */
    private Map<String, Object> envVars(String envId) {
        Map<String, Object> env = (envId == null || envId.isBlank()) ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        return resolvedEnvVars(env);
    }

    /** 按环境 id 取最终变量。 */
    public Map<String, Object> envVarsById(String envId) {
        return envVars(envId);
    }

    /**
     * 解析环境最终变量：全局变量（global_var）与环境变量合并；
     * 环境变量沿 parent 链合并（根在前、子在后），同名以更具体的子环境覆盖父。
     * 优先级(低→高)：全局变量 → 父环境 → 子环境。
     *
     * @param env 当前环境行(可 null，null 仅取全局变量)
     */
    public Map<String, Object> resolvedEnvVars(Map<String, Object> env) {
        // Globals are inserted first so any same-named environment variable overwrites them.
        Map<String, Object> merged = new LinkedHashMap<>(globalVars());
        if (env == null) {
            return merged;
        }
        // 沿 parent 链上溯（最多 10 级，按 id 防环），插到表头使根在前、子在后
        List<Map<String, Object>> chain = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Map<String, Object> cur = env;
        // Example: env C with parent B, whose parent is A. The loop collects C, B, A and stores
        // them as [A, B, C]. A's variables are applied first and C's last, so C wins a shared
        // name.
        while (cur != null && chain.size() < 10) {
            String cid = Json.str(cur, "id");
            // Revisiting an id ends the walk; that node is already in the chain, so each
            // environment contributes once.
            if (!seen.add(cid)) {
                break;
            }
            // Inserting at index 0 makes the list root-first, which is the order the merge below
            // needs.
            chain.add(0, cur);
            String parentId = Json.str(cur, "parent_id");
            // A blank parent_id ends the chain. So does a parent that is deleted or missing,
            // because queryOne then returns null.
            cur = parentId.isBlank() ? null
                    : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", parentId);
        }
        for (Map<String, Object> node : chain) {
            // Each level is applied with putAll, so later (more specific) levels replace earlier
            // values.
            merged.putAll(Json.map(Json.str(node, "variables")));
        }
        return merged;
    }

    /** 全局变量（按 key 排序，跳过空 key；无则空）。 */
    public Map<String, Object> globalVars() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Rows arrive sorted by gkey, so the returned map iterates alphabetically.
        for (Map<String, Object> row : db.query("SELECT gkey, gvalue FROM global_var ORDER BY gkey")) {
            String k = Json.str(row, "gkey");
            if (!k.isBlank()) {
                // Values are kept as strings whatever was stored.
                out.put(k, Json.str(row, "gvalue"));
            }
        }
        return out;
    }

    /**
     * Resolves one mutable request into concrete URL, headers and body using vars, without
     * touching the auth or residual checks.
     */
    private PreparedRequest computeRequest(JsSandbox.MutableReq mreq, Map<String, Object> vars, List<Map<String, Object>> extraHeaders) {
        // URL placeholders are resolved before query rows are appended. Query keys and values are
        // then resolved and URL-encoded separately, so resolved query values get encoded while
        // text resolved into the URL itself does not.
        String url = Vars.resolve(mreq.url, vars);
        url = appendQuery(url, mreq.query, vars);
        // extraHeaders 先合并，请求自身头后合并以覆盖同名
        Map<String, String> headers = new LinkedHashMap<>();
        // extraHeaders go in first so request rows can replace them. The two-argument overload
        // passes an empty list, and folder headers already sit at the front of mreq.headers when
        // inheritance ran.
        mergeHeaderRows(headers, extraHeaders, vars);
        mergeHeaderRows(headers, mreq.headers.rows(), vars);
        String body;
        // A form-data body is a JSON array of rows. Only each row's value is resolved, and the
        // list is re-serialized as JSON.
        if ("form-data".equalsIgnoreCase(mreq.bodyType)) {
            List<Map<String, Object>> rows = Json.list(mreq.body);
            for (Map<String, Object> r : rows) r.put("value", Vars.resolve(Json.str(r, "value"), vars));
            body = Json.toJson(rows);
        } else {
            // Body type none yields a null body, which the sent snapshot later shows as an empty
            // string. Every other type has its whole body text resolved.
            body = "none".equalsIgnoreCase(mreq.bodyType) ? null : Vars.resolve(mreq.body, vars);
        }
        return new PreparedRequest(mreq.method, url, headers, mreq.bodyType, body);
    }

    /**
     * Shorthand with no extra header rows.
     */
    private PreparedRequest computeRequest(JsSandbox.MutableReq mreq, Map<String, Object> vars) {
        return computeRequest(mreq, vars, List.of());
    }

    /**
     * Folds header rows into an ordered map, applying each row's enable flag and resolving both
     * name and value with vars.
     */
    private void mergeHeaderRows(Map<String, String> headers, List<Map<String, Object>> rows, Map<String, Object> vars) {
        for (Map<String, Object> h : rows) {
            String k = Json.str(h, "key");
            // Rows with a blank key are skipped even when marked disabled.
            if (k.isBlank()) {
                continue;
            }
            // key 也做变量解析，解析结果作为真实 header 名参与覆盖/发送
            String resolvedKey = Vars.resolve(k, vars);
            // disabled=true 的头不发送，并移除已合并的同名头
            if (Boolean.TRUE.equals(h.get("disabled"))) {
                // Removal needs an exact match on the resolved name, because the map is
                // case-sensitive.
                headers.remove(resolvedKey);
                continue;
            }
            // A later row with the same resolved name replaces the value but keeps the earlier
            // row's position, as LinkedHashMap does on re-put.
            headers.put(resolvedKey, Vars.resolve(Json.str(h, "value"), vars));
        }
    }

    /**
     * 沿 parent_id 链取目录链（根在前、子在后），最多 10 级并按 id 防环。
     */
    public List<Map<String, Object>> folderChain(String folderId) {
        List<Map<String, Object>> chain = new ArrayList<>();
        // Without a folder the chain is empty, so no common headers, prefix or folder auth apply.
        if (folderId == null || folderId.isBlank()) {
            return chain;
        }
        Set<String> seen = new HashSet<>();
        String cur = folderId;
        int guard = 0;
        // The walk ends on a blank parent_id, after 10 rows, or when an id repeats. Because
        // seen.add runs last, a cycle stops before re-querying the repeated folder.
        while (cur != null && !cur.isBlank() && guard++ < 10 && seen.add(cur)) {
            Map<String, Object> row = db.queryOne("SELECT * FROM folder WHERE id=? AND deleted=0", cur);
            // A missing or deleted folder ends the walk; folders above it are ignored.
            if (row == null) {
                break;
            }
            // Prepending gives root-first order, the order both header merging and nearest-first
            // reverse scans rely on.
            chain.add(0, row);
            cur = Json.str(row, "parent_id");
        }
        return chain;
    }

    /** 取目录链的公共请求头(common_headers，上→下合并，同名子级覆盖父级)。 */
    public List<Map<String, Object>> folderCommonHeaders(String folderId) {
        // Keyed by the raw stored key, so two rows that differ only in case, or that resolve to
        // the same name later, are kept separately here.
        Map<String, Map<String, Object>> merged = new LinkedHashMap<>();
        for (Map<String, Object> folder : folderChain(folderId)) {
            for (Map<String, Object> h : Json.list(Json.str(folder, "common_headers"))) {
                String k = Json.str(h, "key");
                if (k.isBlank()) {
                    continue;
                }
                // A disabled row removes the ancestor's same-named header from the result and is
                // not passed on itself.
                if (Boolean.TRUE.equals(h.get("disabled"))) {
                    // disabled 公共头移除父级同名头
                    merged.remove(k);
                    continue;
                }
                merged.put(k, h);
            }
        }
        // Produces an unmodifiable list of the surviving rows in first-insertion order.
        return List.copyOf(merged.values());
    }

    /** 取目录链最近一级非空 base_url_prefix(子级优先)；无则空串。 */
    public String folderBaseUrlPrefix(String folderId) {
        List<Map<String, Object>> chain = folderChain(folderId);
        // Scanning from the end visits the nearest folder first.
        for (int i = chain.size() - 1; i >= 0; i--) {
            String p = Json.str(chain.get(i), "base_url_prefix").trim();
            if (!p.isBlank()) {
                return p;
            }
        }
        return "";
    }

    /**
     * 最近一级非空 environment.base_url(自身优先，沿 parent_id 链上溯，最多 10 级并按 id 去重)；无则空串。
     */
    public String envBaseUrl(Map<String, Object> env) {
        Set<String> seen = new HashSet<>();
        Map<String, Object> cur = env;
        for (int i = 0; cur != null && i < 10; i++) {
            String b = Json.str(cur, "base_url").trim();
            if (!b.isBlank()) {
                return b;
            }
            String cid = Json.str(cur, "id");
            // The duplicate check comes after reading base_url, so even a revisited row's base_url
            // is considered before the loop stops.
            if (!seen.add(cid)) {
                break;
            }
            String parentId = Json.str(cur, "parent_id");
            cur = parentId.isBlank() ? null
                    : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", parentId);
        }
        return "";
    }

    /**
     * 把「目录公共头 + 接口自身 headers」并入可变请求（公共头在前、自身同名覆盖），
     * 并为无协议的 url 拼接最近一级 base_url_prefix，取不到则用环境根地址 envBaseUrl。
     */
    public JsSandbox.MutableReq withFolderInheritance(JsSandbox.MutableReq mreq, String folderId, String envBaseUrl) {
        if (folderId == null || folderId.isBlank()) {
            // 无目录时仍用环境根地址补全相对 url
            if (envBaseUrl != null && !envBaseUrl.isBlank() && !mreq.url.contains("://")) {
                mreq.url = envBaseUrl.replaceAll("/+$", "") + (mreq.url.startsWith("/") ? mreq.url : "/" + mreq.url);
            }
            return mreq;
        }
        // The request's own row list is rewritten in place so common headers precede own rows; the
        // later merge then lets own rows override.
        List<Map<String, Object>> rows = mreq.headers.rows();
        List<Map<String, Object>> own = new ArrayList<>(rows);
        rows.clear();
        rows.addAll(folderCommonHeaders(folderId));
        rows.addAll(own);
        // A folder prefix takes precedence; the environment base URL is used only when no folder
        // in the chain has a non-blank prefix.
        String base = folderBaseUrlPrefix(folderId);
        if (base.isBlank()) {
            base = envBaseUrl == null ? "" : envBaseUrl;
        }
        if (!base.isBlank() && !mreq.url.contains("://")) {
            mreq.url = base.replaceAll("/+$", "") + (mreq.url.startsWith("/") ? mreq.url : "/" + mreq.url);
        }
        return mreq;
    }

    /**
     * 把目录公共头 + 根地址写进 api 的 headers/url 字段，返回浅拷贝（不改原 map）。
     * 规则同 {@link #withFolderInheritance}；无目录且无根地址时原样返回。
     */
    public Map<String, Object> materializeFolderInheritance(Map<String, Object> api, String envBaseUrl) {
        String folderId = Json.str(api, "folder_id");
        String url = Json.str(api, "url");
        // Follows the same precedence as withFolderInheritance but works on the raw stored fields,
        // with no placeholder resolution.
        String base = folderId.isBlank() ? "" : folderBaseUrlPrefix(folderId);
        if (base.isBlank()) {
            base = envBaseUrl == null ? "" : envBaseUrl;
        }
        if (folderId.isBlank() && base.isBlank()) {
            // Returns the same map instance, not a copy, when there is nothing to apply.
            return api;
        }
        // Shallow copy: only headers and url are replaced with new strings; other entries are
        // shared with api.
        Map<String, Object> pinned = new LinkedHashMap<>(api);
        if (!folderId.isBlank()) {
            List<Map<String, Object>> merged = new ArrayList<>(folderCommonHeaders(folderId));
            // Common headers come first and then the API's own rows, disabled ones included. The
            // whole list is stored back as one JSON string.
            merged.addAll(Json.list(Json.str(api, "headers")));
            pinned.put("headers", Json.toJson(merged));
        }
        if (!base.isBlank() && !url.contains("://")) {
            pinned.put("url", base.replaceAll("/+$", "") + (url.startsWith("/") ? url : "/" + url));
        }
        return pinned;
    }

    /** 按接口 id 与环境执行并写执行日志。 */
    public Map<String, Object> run(String apiId, String envId) {
        return run(apiId, envId, null);
    }

    /** 按接口 id 执行 + 共享会话：跨接口的会话变量经 ctx 传入并累积。 */
    public Map<String, Object> run(String apiId, String envId, Map<String, Object> ctx) {
        return run(apiId, envId, ctx, null);
    }

    /**
     * 按接口 id 执行 + 共享会话 + 请求级覆盖。override 覆盖本次请求的 url/headers/query/body_type/body/
     * timeout_seconds 与断言规则，不回写已保存接口；null override 同 run(id,env,ctx)。
     */
    public Map<String, Object> run(String apiId, String envId, Map<String, Object> ctx,
                                              Map<String, Object> override) {
        Map<String, Object> api = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", apiId);
        if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + apiId);
        Map<String, Object> env = (envId == null || envId.isBlank()) ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        // Request and response are round-tripped through JSON into separate maps. That lets
        // bodyBase64 be dropped and the request redacted for storage while the returned result
        // stays intact.
        Map<String, Object> result = pipeline(api, env, ctx, override);
        // 落库的 request 快照先脱敏；返回值仍为原始 sent
        Map<String, Object> sent = Json.map(Json.toJson(result.get("request")));
        Map<String, Object> respMap = Json.map(Json.toJson(result.get("response")));
        // 二进制响应体 bodyBase64 不落库；返回的 result 保留全部字段
        respMap.remove("bodyBase64");
        // Without a response the map is empty, so status_code and cost_ms are stored as SQL null.
        Object status = respMap.get("status");
        Object costMs = respMap.get("costMs");
        List<Map<String, Object>> assertResults = Json.list(Json.toJson(result.get("asserts")));
        String finalErr = (String) result.get("error");
        // success is stored as 1 or 0, and project_id comes from the stored definition row. Only
        // the request column holds the redacted copy.
        long logId = db.insertReturningId(
                "INSERT INTO exec_log(api_id,project_id,request,response,status_code,cost_ms,success,assert_result,error,created_at) VALUES(?,?,?,?,?,?,?,?,?,?)",
                apiId, Json.str(api, "project_id"), Json.toJson(redactor.redactRequestMap(Json.str(api, "project_id"), sent)), Json.toJson(respMap),
                status == null ? null : ((Number) status).intValue(),
                costMs == null ? null : ((Number) costMs).longValue(),
                Boolean.TRUE.equals(result.get("success")) ? 1 : 0,
                Json.toJson(assertResults), finalErr, Db.now());
        // The new log row id is added to the same map returned to the caller.
        result.put("logId", logId);
        return result;
    }

    /**
     * 执行接口定义（可未保存），与 run() 同一条流水线：带 id 时写 exec_log，
     * 否则写 request_history，响应体超 1MB 截断后落库。
     */
    public Map<String, Object> runAdhoc(Map<String, Object> def, String envId) {
        Map<String, Object> env = (envId == null || envId.isBlank()) ? null
                : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", envId);
        // Passes no ctx and no override, so the session starts empty and asserts and timeout come
        // from def itself.
        Map<String, Object> result = pipeline(def, env, null, null);
        Map<String, Object> sent = Json.map(Json.toJson(result.get("request")));
        // 二进制响应体 bodyBase64 不落库；返回的 result 保留全部字段
        Map<String, Object> respMap = Json.map(Json.toJson(result.get("response")));
        respMap.remove("bodyBase64");
        Object status = respMap.get("status");
        Object costMs = respMap.get("costMs");
        List<Map<String, Object>> assertResults = Json.list(Json.toJson(result.get("asserts")));
        String finalErr = (String) result.get("error");

        // 带 def.id：写 exec_log，关联 api_id；不写 request_history、不截断 body。
        String apiId = Json.str(def, "id");
        // A definition with an id follows the same exec_log path as run, and its response body is
        // stored untruncated.
        if (!apiId.isBlank()) {
            long logId = db.insertReturningId(
                    "INSERT INTO exec_log(api_id,project_id,request,response,status_code,cost_ms,success,assert_result,error,created_at) VALUES(?,?,?,?,?,?,?,?,?,?)",
                    apiId, Json.str(def, "project_id"), Json.toJson(redactor.redactRequestMap(Json.str(def, "project_id"), sent)), Json.toJson(respMap),
                    status == null ? null : ((Number) status).intValue(),
                    costMs == null ? null : ((Number) costMs).longValue(),
                    Boolean.TRUE.equals(result.get("success")) ? 1 : 0,
                    Json.toJson(assertResults), finalErr, Db.now());
            result.put("logId", logId);
            return result;
        }

        // 未保存接口：写 request_history，响应体截断到 1MB 再落库。
        final int MAX_HISTORY_BODY = 1024 * 1024;
        String respBody = Json.str(respMap, "body");
        // Example: a 1,500,000-char body is stored as its first 1,048,576 chars plus
        // truncated=true. The returned result keeps the full body, since respMap is a copy.
        if (respBody.length() > MAX_HISTORY_BODY) {
            respMap.put("body", respBody.substring(0, MAX_HISTORY_BODY));
            respMap.put("truncated", true);
        }
        // The history id is the first 8 characters of a random UUID string.
        String id = UUID.randomUUID().toString().substring(0, 8);
        // 历史落库前脱敏
        Map<String, Object> storedSent = redactor.redactRequestMap(Json.str(def, "project_id"), sent);
        // api_id is stored as an empty string. The method and url columns are read from the
        // redacted map, so they match the stored request JSON.
        db.update("INSERT INTO request_history(id,project_id,api_id,method,url,request,response,status_code,created_at) VALUES(?,?,?,?,?,?,?,?,?)",
                id, Json.str(def, "project_id"), "",
                Json.str(storedSent, "method"), Json.str(storedSent, "url"),
                Json.toJson(storedSent), Json.toJson(respMap),
                status == null ? null : ((Number) status).intValue(), Db.now());
        // Trimming runs after the insert, so the new row counts toward the limit.
        trimHistory(Json.str(def, "project_id"));
        result.put("historyId", id);
        return result;
    }

    /** 每项目最多保留 HISTORY_KEEP 条历史，超出删最老。 */
    private static final int HISTORY_KEEP = 500;

    /**
     * Keeps only the newest HISTORY_KEEP rows of one project by created_at and deletes the rest.
     */
    private void trimHistory(String projectId) {
        // The project id is bound twice, once for the outer delete and once for the subquery, and
        // HISTORY_KEEP is bound as the LIMIT.
        db.update("DELETE FROM request_history WHERE project_id=? AND id NOT IN " +
                        "(SELECT id FROM request_history WHERE project_id=? ORDER BY created_at DESC LIMIT ?)",
                projectId, projectId, HISTORY_KEEP);
    }

    /** override 中有非 null 值时取之，否则取接口定义值。 */
    private String eff(Map<String, Object> override, Map<String, Object> api, String field) {
        // Only a null or absent override falls back; an override holding an empty string still
        // wins. Non-string values become text via String.valueOf.
        if (override != null && override.containsKey(field) && override.get(field) != null) {
            return String.valueOf(override.get(field));
        }
        return Json.str(api, field);
    }

    /** 单请求超时（秒）：override 的 timeout_seconds 优先，再取接口定义；无或非法为 0，负数按 0。 */
    private int perRequestTimeoutSec(Map<String, Object> api, Map<String, Object> override) {
        // Examples: override "15 " gives 15; stored -3 gives 0; "abc" gives 0; a Number 2.9 gives
        // 2 through intValue. An override value of null falls back to the stored one.
        Object v = (override != null && override.get("timeout_seconds") != null)
                ? override.get("timeout_seconds") : api.get("timeout_seconds");
        if (v instanceof Number n) {
            return Math.max(0, n.intValue());
        }
        if (v != null) {
            try {
                return Math.max(0, Integer.parseInt(String.valueOf(v).trim()));
            } catch (NumberFormatException ignored) {
                // 非法值按未配置处理
            }
        }
        return 0;
    }

    /** override 中有非 null 值时转为行列表（headers/query），否则解析接口定义值。 */
    private List<Map<String, Object>> effList(Map<String, Object> override, Map<String, Object> api, String field) {
        if (override != null && override.containsKey(field) && override.get(field) != null) {
            // The override value is serialized to JSON and parsed back, yielding fresh row maps
            // rather than the caller's objects.
            return Json.list(Json.toJson(override.get(field)));
        }
        return Json.list(Json.str(api, field));
    }

    /**
     * Runs one execution end to end. Later stages are skipped once an earlier one sets an error,
     * and the method returns a result map instead of throwing.
     */
    private Map<String, Object> pipeline(Map<String, Object> api, Map<String, Object> env, Map<String, Object> ctx, Map<String, Object> override) {
        // When ctx is given, that same map is handed to the scripts and to variable merging as the
        // session, not a copy.
        Map<String, Object> envVars = resolvedEnvVars(env);
        Map<String, Object> session = ctx != null ? ctx : new LinkedHashMap<>();
        List<String> logs = new ArrayList<>();

        // 0) 构建可变请求（override 优先），并入目录公共头与根地址
        JsSandbox.MutableReq mreq = new JsSandbox.MutableReq(
                Json.str(api, "method"), eff(override, api, "url"),
                effList(override, api, "headers"), effList(override, api, "query"),
                eff(override, api, "body_type"), eff(override, api, "body"));
        // The return value is ignored because mreq is modified in place.
        withFolderInheritance(mreq, Json.str(api, "folder_id"), envBaseUrl(env));

        // 1) 前置脚本
        JsSandbox.Pm prePm = null;
        String pre = Json.str(api, "pre_script");
        String error = null;
        if (!pre.isBlank()) {
            try {
                // Pm is built inside the try, so a constructor failure also becomes a pre-script
                // error, with prePm left null.
                prePm = new JsSandbox.Pm(session, envVars, mreq, null, logs);
                js.run(pre, prePm);
            } catch (Exception e) {
                // A pre-script error skips resolution and sending. resp stays null, so the post
                // script, rule assertions and schema check are skipped too, and sent stays an
                // empty map.
                error = "前置脚本执行失败: " + rootMessage(e);
            }
        }

        HttpEngine.HttpResult resp = null;
        HttpEngine.LatencySegments segments = null;  // 请求耗时分段，仅在请求成功时写回 respMap
        Map<String, Object> sent = Map.of();
        Map<String, Object> strictResult = Map.of();
        if (error == null) {
            // 2) 变量解析（会话变量覆盖环境变量）+ 残留占位符校验
            Map<String, Object> vars = new LinkedHashMap<>(envVars);
            // Session values override environment values. Example: env token=a and session token=b
            // resolve {{token}} to b.
            vars.putAll(session);
            // Resolution runs after the pre script, so whatever that script left in mreq and the
            // session is what gets resolved.
            PreparedRequest prepared = computeRequest(mreq, vars);
            String url = prepared.url();
            Map<String, String> headers = prepared.headers();
            String body = prepared.body();
            // This first residual scan covers the request before auth injection.
            error = unresolvedVars(prepared);
            // 严格模式：请求体先过 req_schema 校验
            if (error == null) {
                Object sm = api.get("strict_mode");
                // strict_mode may be stored as the number 1 or as boolean true; anything else
                // disables strict checking.
                boolean strict = sm instanceof Number num ? num.intValue() == 1 : Boolean.TRUE.equals(sm);
                if (strict) {
                    // A null body, such as body type none, is validated as an empty string.
                    strictResult = schemaValidator.validate(Json.str(api, "req_schema"),
                            body == null ? "" : body);
                    if (!Boolean.TRUE.equals(strictResult.get("valid"))) {
                        error = "严格模式入参校验未通过: " + Json.toJson(strictResult.get("errors"));
                    }
                }
            }
            if (error == null) {
                // 注入鉴权后再次校验残留占位符
                url = applyAuth(headers, url, effectiveAuth(api), vars);
                // A temporary record is built only for the second scan, which now includes
                // auth-supplied values.
                error = unresolvedVars(new PreparedRequest(mreq.method, url, headers, mreq.bodyType, body));
            }
            if (error != null) {
                // The error snapshot leaves out headers, so injected auth values are not part of
                // it.
                sent = Map.of("method", mreq.method, "url", url, "bodyType", mreq.bodyType, "body", body == null ? "" : body);
            }
            if (error == null) {
                // 3) 发送：在项目级 cookie 作用域内执行
                sent = new LinkedHashMap<>();
                sent.put("method", mreq.method);
                sent.put("url", url);
                sent.put("headers", headers);
                sent.put("bodyType", mreq.bodyType);
                sent.put("body", body == null ? "" : body);
                // try-with-resources closes the project cookie scope after the call, whether
                // execute returns or throws.
                try (PylonCookieJar.Scope cookieScope = PylonCookieJar.scope(Json.str(api, "project_id"))) {
                    HttpEngine.LatencySegments seg = new HttpEngine.LatencySegments();
                    // 单请求超时，0 表示未配置
                    resp = http.execute(mreq.method, url, headers, mreq.bodyType, body, true,
                            perRequestTimeoutSec(api, override), null, seg);
                    // Assigned only after execute returns, so a failed call leaves segments null
                    // and no timing breakdown is reported.
                    segments = seg;
                } catch (Exception e) {
                    // Network exceptions are turned into readable messages by friendly; resp stays
                    // null.
                    error = "请求执行失败: " + friendly(e);
                }
            }
        }

        // 4) 后置脚本（仅在有响应时）
        JsSandbox.Pm postPm = null;
        String postErr = null;
        String post = Json.str(api, "post_script");
        // A post-script failure is kept separately and does not discard the response or the rule
        // assertions.
        if (resp != null && !post.isBlank()) {
            try {
                postPm = new JsSandbox.Pm(session, envVars, mreq, resp, logs);
                js.run(post, postPm);
            } catch (Exception e) {
                postErr = "后置脚本执行失败: " + rootMessage(e);
            }
        }

        // 5) 断言：断言规则（override 优先）+ 前置/后置脚本测试结果
        List<Map<String, Object>> assertRules = (override != null && override.containsKey("asserts") && Json.toJson(override.get("asserts")) != null)
                ? Json.list(Json.toJson(override.get("asserts")))
                : Json.list(Json.str(api, "asserts"));
        List<Map<String, Object>> assertResults = new ArrayList<>();
        if (resp != null) {
            // Rule assertions need a response, but script test results are added even when sending
            // failed.
            assertResults.addAll(asserts.run(assertRules, resp));
        }
        if (prePm != null) {
            assertResults.addAll(prePm.testResults());
        }
        if (postPm != null) {
            assertResults.addAll(postPm.testResults());
        }

        // 6) 响应 Schema 校验（仅在有响应时）
        Map<String, Object> schemaResult = resp == null ? Map.of()
                : schemaValidator.validate(Json.str(api, "json_schema"), resp.body());

        // No response means an empty schema map, which counts as passing here; success is still
        // false through the error.
        boolean schemaOk = schemaResult.isEmpty() || Boolean.TRUE.equals(schemaResult.get("valid"));
        // Example: the send succeeds and every rule passes, but one post-script test fails. Then
        // success is false while finalErr stays null. An empty assertion list passes allMatch.
        boolean success = error == null && postErr == null && schemaOk
                && assertResults.stream().allMatch(a -> Boolean.TRUE.equals(a.get("pass")));
        // Message precedence: a pre-script, resolution or send error first, then a post-script
        // error, then the schema failure.
        String finalErr = error != null ? error : postErr;
        if (finalErr == null && !schemaOk) {
            finalErr = "Schema 校验未通过: " + Json.toJson(schemaResult.get("errors"));
        }

        Map<String, Object> respMap = new LinkedHashMap<>();
        if (resp != null) {
            respMap.put("status", resp.status());
            respMap.put("headers", resp.headers());
            respMap.put("body", resp.body());
            respMap.put("costMs", resp.costMs());
            respMap.put("contentType", resp.contentType());
            // bodyBase64 is added only when present; run and runAdhoc drop it before persisting.
            if (resp.bodyBase64() != null) {
                respMap.put("bodyBase64", resp.bodyBase64());
            }
            if (resp.downloadId() != null) {
                respMap.put("downloadId", resp.downloadId());
                respMap.put("fileName", resp.fileName());
                respMap.put("fileSize", resp.fileSize());
                if (resp.downloadTruncated()) {
                    respMap.put("downloadTruncated", true);
                }
            }
            if (resp.protocol() != null) {
                respMap.put("protocol", resp.protocol());
            }
            if (!resp.redirects().isEmpty()) {
                // Each redirect hop is reduced to its status and URL.
                respMap.put("redirects", resp.redirects().stream()
                        .map(h -> Map.of("status", h.status(), "url", h.url()))
                        .toList());
            }
            if (!resp.setCookies().isEmpty()) {
                respMap.put("setCookies", resp.setCookies());
            }
            if (segments != null) {
                // 耗时分段：DNS/连接/TLS/首字节/下载
                Map<String, Object> segMap = new LinkedHashMap<>();
                segMap.put("dnsMs", segments.dnsMs);
                segMap.put("connectMs", segments.connMs);
                segMap.put("tlsMs", segments.tlsMs);
                segMap.put("ttfbMs", segments.ttfbMs);
                segMap.put("bodyMs", segments.bodyMs);
                respMap.put("segments", segMap);
            }
        }

        // Always has the same eight keys; request is an empty map when the pre script failed.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("request", sent);
        result.put("response", respMap);
        result.put("asserts", assertResults);
        result.put("schema", schemaResult);
        result.put("strict", strictResult);
        result.put("error", finalErr);
        result.put("logs", logs);
        return result;
    }

    /**
     * 扫描 url、头名/头值与 body 中残留的 {{变量}}，有则返回按字段列出的错误信息，否则 null。
     */
    private String unresolvedVars(PreparedRequest req) {
        // LinkedHashMap keeps the report ordered as url, then each header, then body.
        Map<String, List<String>> bad = new LinkedHashMap<>();
        collectResidual("url", req.url(), bad);
        // Header names are scanned as well as values, because names were resolved and can still
        // hold braces.
        req.headers().forEach((k, v) -> {
            collectResidual("header[" + k + "]", v, bad);
            collectResidual("header 名", k, bad);
        });
        collectResidual("body", req.body(), bad);
        if (bad.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("存在未解析的 {{变量}} 占位符，已拦截发送: ");
        // Each offending field gives one segment listing its names joined by "、".
        bad.forEach((field, names) -> sb.append(field).append(" → ")
                .append(String.join("、", names)).append("；"));
        sb.append("请检查环境变量/上游步骤 extract 是否定义了这些变量");
        return sb.toString();
    }

    /**
     * Records a field only when Vars finds residual names in its text.
     */
    private void collectResidual(String field, String text, Map<String, List<String>> bad) {
        List<String> names = Vars.residualNames(text);
        if (!names.isEmpty()) {
            bad.put(field, names);
        }
    }

    /** 生效鉴权：接口自身 → 最近一级目录 auth → 项目 default_auth；都未配置则返回接口自身。 */
    public Map<String, Object> effectiveAuth(Map<String, Object> api) {
        // Auth is stored as JSON text. Any non-blank type, including none, wins immediately and
        // stops the folder and project lookup.
        Map<String, Object> a = Json.map(Json.str(api, "auth"));
        if (!Json.str(a, "type").isBlank()) return a;
        // 1. 目录 auth：从最近一级向上取第一个非空
        List<Map<String, Object>> chain = folderChain(Json.str(api, "folder_id"));
        // Reverse order checks the nearest folder first.
        for (int i = chain.size() - 1; i >= 0; i--) {
            Map<String, Object> fa = Json.map(Json.str(chain.get(i), "auth"));
            if (!Json.str(fa, "type").isBlank()) return fa;
        }
        // 2. 项目默认鉴权
        String proj = Json.str(api, "project_id");
        // Without a project the API's own type-less map is returned, so applyAuth adds nothing.
        if (proj.isBlank()) return a;
        Map<String, Object> pj = db.queryOne("SELECT default_auth FROM project WHERE id=?", proj);
        Map<String, Object> def = pj == null ? Map.of() : Json.map(Json.str(pj, "default_auth"));
        // The project default is used only if its type is non-blank; otherwise the API's own map
        // is returned.
        return Json.str(def, "type").isBlank() ? a : def;
    }

    /**
     * 按鉴权类型注入 bearer/basic/apikey/oauth2；已有 Authorization 头时 bearer/basic/oauth2 不覆盖，
     * apikey 放 query 时追加到 url，放头时不覆盖同名头。返回（可能追加了 query 的）url。
     */
    private String applyAuth(Map<String, String> headers, String url, Map<String, Object> auth, Map<String, Object> vars) {
        String type = Json.str(auth, "type");
        if (type.isBlank() || "none".equalsIgnoreCase(type)) return url;
        // Detection is case-insensitive, so an existing "authorization" row blocks bearer, basic
        // and oauth2 injection.
        boolean has = headers.keySet().stream().anyMatch(k -> "Authorization".equalsIgnoreCase(k));
        if ("bearer".equalsIgnoreCase(type) && !has) {
            String token = Vars.resolve(Json.str(auth, "token"), vars);
            // A blank resolved token adds nothing. An unresolved {{x}} token is non-blank, so it
            // is inserted and then caught by the residual scan.
            if (!token.isBlank()) headers.put("Authorization", "Bearer " + token);
        } else if ("basic".equalsIgnoreCase(type) && !has) {
            String u = Vars.resolve(Json.str(auth, "username"), vars);
            String p = Vars.resolve(Json.str(auth, "password"), vars);
            if (!u.isBlank() || !p.isBlank()) {
                // Example: username "a", password "b" encode "a:b" to "Basic YTpi". The header is
                // added if either part is non-blank, so "a" with an empty password sends "a:".
                headers.put("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((u + ":" + p).getBytes(StandardCharsets.UTF_8)));
            }
        } else if ("apikey".equalsIgnoreCase(type)) {
            // apikey ignores an existing Authorization header; only a same-named header blocks
            // header placement.
            String key = Vars.resolve(Json.str(auth, "key"), vars);
            String val = Vars.resolve(Json.str(auth, "value"), vars);
            if (!key.isBlank() && !val.isBlank()) {
                if ("query".equalsIgnoreCase(Json.str(auth, "in"))) {
                    url = url + (url.endsWith("?") ? "" : (url.contains("?") ? "&" : "?"))
                            + urlEncode(key) + "=" + urlEncode(val);
                } else if (headers.keySet().stream().noneMatch(k -> k.equalsIgnoreCase(key))) {
                    headers.put(key, val);
                }
            }
        } else if ("oauth2".equalsIgnoreCase(type) && !has) {
            oauth2.apply(headers, auth, vars);
        }
        return url;
    }

    /**
     * Appends enabled, non-blank query rows to url with resolved and encoded keys and values.
     */
    private String appendQuery(String url, List<Map<String, Object>> query, Map<String, Object> vars) {
        StringBuilder qs = new StringBuilder();
        for (Map<String, Object> q : query) {
            if (Boolean.TRUE.equals(q.get("disabled"))) continue;
            String k = Json.str(q, "key");
            if (k.isBlank()) continue;
            // Only the first appended pair picks the separator; later ones use "&". Example: url
            // "/u" with rows a=1 and b="x y" gives "/u?a=1&b=x+y".
            qs.append(qs.length() == 0 ? (url.endsWith("?") ? "" : (url.contains("?") ? "&" : "?")) : "&")
                    .append(urlEncode(Vars.resolve(k, vars))).append("=")
                    .append(urlEncode(Vars.resolve(Json.str(q, "value"), vars)));
        }
        return qs.length() == 0 ? url : url + qs;
    }

    private String urlEncode(String s) {
        // URLEncoder applies form encoding, so a space becomes "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Walks to the deepest cause; the self-reference check stops a cause that points back to
     * itself.
     */
    private String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        // Falls back to toString when the deepest cause has no message.
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /**
     * 将底层网络异常转为可读中文信息。
     */
    private String friendly(Throwable e) {
        Throwable t = e;
        // OkHttp 的读写超时是 SocketTimeoutException，其 cause 为被关闭的 socket 异常，故走到超时即停
        while (t.getCause() != null && t.getCause() != t && !(t instanceof SocketTimeoutException)) t = t.getCause();
        if (t instanceof UnknownHostException) {
            return "域名无法解析: " + t.getMessage();
        }
        if (t instanceof ConnectException) {
            return "连接失败（目标服务未启动或端口错误）: " + t.getMessage();
        }
        if (t instanceof SocketTimeoutException) {
            // The array is read as connect, read/write and overall seconds. The overall value is
            // shown only when positive.
            int[] ts = http.effectiveTimeouts();
            StringBuilder sb = new StringBuilder("请求超时（连接 ").append(ts[0]).append("s / 读写 ").append(ts[1]).append("s");
            if (ts[2] > 0) sb.append(" / 整体 ").append(ts[2]).append("s");
            sb.append("，可在 设置 → 请求 调整；单接口可在工具栏数字框单独收紧）");
            return sb.toString();
        }
        if (t instanceof SSLException) {
            return "SSL/TLS 错误: " + t.getMessage();
        }
        // Other exception types report the deepest cause's message, starting again from the
        // original exception.
        return rootMessage(e);
    }

}
