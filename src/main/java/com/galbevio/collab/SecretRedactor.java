/*
 * Masks secret values in JSON response bodies and request snapshots before they reach clients,
 * only while CollabService reports team mode. Both public methods first mask sensitive headers by
 * name, then build a value-to-label table from the project's environments, every global variable
 * and the project's API auth settings. Each value of at least 4 characters is then replaced
 * everywhere by its label, longest value first. The table is rebuilt from the database on every
 * call, and a read failure aborts the call with IllegalStateException instead of returning partly
 * masked output.
 */
package com.galbevio.collab;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 变量脱敏器——避免向客户端泄露密钥明文。
 *
 * <p>机制：从数据源反查 {@code value→原变量名} 的词表，对响应/请求快照
 * 替换为 {@code ***(env:变量名)} 等标签；并对请求头按敏感字段名集合替换。
 *
 * <p>词表来源：
 * <ul>
 *   <li>环境变量（{@code environment.variables}）</li>
 *   <li>全局变量（{@code global_var.gvalue} → gkey）</li>
 *   <li>鉴权令牌（{@code api_def.auth.token / password / client_secret / value}）</li>
 * </ul>
 *
 * <p><b>长词优先</b>：按值长度降序替换，确保长密钥先被整串替换为标签，后续短子串匹配不到已替换内容。
 *
 * <p>仅在团队模式下生效。
 */
@Service
public class SecretRedactor {

    private final Db db;
    private final CollabService collab;

    public SecretRedactor(Db db, CollabService collab) {
        this.db = db;
        this.collab = collab;
    }

    /** 当前是否需要脱敏：团队模式。 */
    public boolean active() {
        // The null check turns redaction off when no CollabService is present, instead of
        // throwing.
        return collab != null && collab.isTeam();
    }

    /**
     * 脱敏响应体 JSON 字符串。
     * @param projectId 取该项目的环境/鉴权词表（变量值→原名）
     * @param json 原始 JSON 字符串
     * @return 脱敏后的 JSON 字符串（词表为空则仅做敏感头打码）
     */
    public String redactJson(String projectId, String json) {
        if (!active() || json == null || json.isBlank()) return json;
        // 敏感头（如 authorization）按字段名一律打码
        String out = SECRET_HEADER_JSON.matcher(json).replaceAll("\"$1\"$2\"***(header:$1)\"");
        Map<String, String> wordTable = buildWordTable(projectId);
        if (wordTable.isEmpty()) return out;
        // 长词优先，避免短 value 先被替换后破坏长 value 的匹配
        List<Map.Entry<String, String>> sorted = wordTable.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length())).toList();
        for (Map.Entry<String, String> e : sorted) {
            // Values of 1 to 3 characters are skipped, since a plain substring replace of such
            // short strings would also alter unrelated text.
            if (e.getKey().length() >= 4)   // 过短的值（≤3 字符）不替换
                out = out.replace(e.getKey(), e.getValue());
        }
        return out;
    }

    /** 匹配 JSON 中敏感头键值对（"key": "value"，value 至少 2 字符）。 */
    private static final java.util.regex.Pattern SECRET_HEADER_JSON = java.util.regex.Pattern.compile(
            "(?i)\"(authorization|cookie|x-api-key|x-auth-token|x-token|x-secret)\"(\\s*:\\s*)\"((?:[^\"\\\\]|\\\\.){2,})\"");

    /**
     * 对“请求快照”做脱敏：
     * <ol>
     *   <li>url 与 body 中的变量值按词表替换为标签</li>
     *   <li>敏感请求头字段名（authorization/cookie/x-api-key 等）一律打码</li>
     * </ol>
     */
    public Map<String, Object> redactRequestMap(String projectId, Map<String, Object> sent) {
        // Null or empty snapshots are returned as they are; otherwise the input map is copied
        // shallowly, so the caller's map is never modified.
        if (!active() || sent == null || sent.isEmpty()) return sent;
        Map<String, String> wordTable = buildWordTable(projectId);
        Map<String, Object> out = new java.util.LinkedHashMap<>(sent);
        // 敏感请求头字段名一律打码（无论变量值是否匹配）
        Object headersObj = out.get("headers");
        // Only a Map-valued headers entry is masked; any other shape is left as it is.
        if (headersObj instanceof Map<?, ?> hdrs) {
            Map<String, Object> newHdrs = new java.util.LinkedHashMap<>();
            hdrs.forEach((k, v) -> {
                String lk = String.valueOf(k).toLowerCase();
                // Unlike redactJson's exact-name regex, this uses substring matching on the
                // lowercased name, so "Proxy-Authorization" or "Set-Cookie" are masked too; the
                // label keeps the original key.
                boolean secret = SECRET_HINTS.stream().anyMatch(lk::contains);
                newHdrs.put(String.valueOf(k),
                        secret ? "***(header:" + k + ")" : v);
            });
            out.put("headers", newHdrs);
        }
        if (wordTable.isEmpty()) return out;
        // A missing url or body becomes "", a key present with null becomes the text "null", and
        // other values become their String.valueOf text, so both keys hold strings afterwards.
        String url = String.valueOf(out.getOrDefault("url", ""));
        String body = String.valueOf(out.getOrDefault("body", ""));
        List<Map.Entry<String, String>> sorted = wordTable.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length())).toList();
        for (Map.Entry<String, String> e : sorted) {
            if (e.getKey().length() >= 4) {
                url = url.replace(e.getKey(), e.getValue());
                body = body.replace(e.getKey(), e.getValue());
            }
        }
        out.put("url", url);
        out.put("body", body);
        return out;
    }

    /** 请求头字段名敏感关键字（字段名包含即打码）。 */
    private static final List<String> SECRET_HINTS = List.of("authorization", "cookie", "x-api-key", "x-auth-token", "x-token", "x-secret");

    /** 构建变量词表 value → 标签。 */
    private Map<String, String> buildWordTable(String projectId) {
        // Insertion order only matters for values of equal length, because the ordered stream sort
        // used by both callers is stable.
        Map<String, String> table = new LinkedHashMap<>();
        try {
            // 环境变量
            List<Map<String, Object>> envs = db.query(
                    "SELECT variables FROM environment WHERE project_id=? AND deleted=0", projectId);
            for (Map<String, Object> env : envs) {
                Map<String, Object> vars = mapOrEmpty(Json.str(env, "variables"));
                // Later environments overwrite earlier labels for the same value, and global
                // variables below overwrite environment labels, because both use put.
                vars.forEach((k, v) -> { if (v != null && !v.toString().isBlank()) table.put(v.toString(), "***(env:" + k + ")"); });
            }
            // 全局变量
            for (Map<String, Object> row : db.query("SELECT gkey, gvalue FROM global_var")) {
                String gv = Json.str(row, "gvalue");
                if (!gv.isBlank()) table.put(gv, "***(env:" + Json.str(row, "gkey") + ")");
            }
            // 鉴权令牌字段
            List<Map<String, Object>> apis = db.query(
                    "SELECT auth FROM api_def WHERE project_id=? AND deleted=0 AND auth IS NOT NULL AND auth != '{}'", projectId);
            for (Map<String, Object> api : apis) {
                Map<String, Object> auth = mapOrEmpty(Json.str(api, "auth"));
                for (String key : List.of("token", "password", "client_secret", "value")) {
                    Object v = auth.get(key);
                    // Auth values need 4 or more characters here, while environment and global
                    // values are added at any length; shorter ones are skipped only at replacement
                    // time.
                    if (v != null && !v.toString().isBlank() && v.toString().length() >= 4) {
                        // 已有标签的值不覆盖
                        table.putIfAbsent(v.toString(), "***(auth:" + key + ")");
                    }
                }
            }
        } catch (Exception e) {
            /* 读库失败时中止，不返回不完整的词表 */
            throw new IllegalStateException("构建变量词表失败", e);
        }
        return table;
    }

    /** 单行 JSON 坏了只跳过该行，其余照常入表。 */
    private static Map<String, Object> mapOrEmpty(String json) {
        try {
            // Any exception other than IllegalStateException propagates to buildWordTable's catch
            // and aborts the whole table.
            return Json.map(json);
        } catch (IllegalStateException e) {
            return Map.of();
        }
    }
}
