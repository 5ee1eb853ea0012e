/*
 * Archives a snapshot of an api row into api_revision each time its content really changes, and
 * turns a stored snapshot back into a row for restoring. Callers pass the row before and after an
 * edit to archiveIfChanged. It fingerprints both with hashOf, stops if nothing changed or the
 * newest stored revision already has that content, then writes the before row as JSON under the
 * next rev number. It then calls prune to keep the newest KEEP rows for that api. All state lives
 * in the database, and the api table itself is never written here.
 */
package com.galbevio.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.galbevio.collab.AuditSupport;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 接口级版本化。
 *
 * <p>{@code api} 表本身只是单份当前内容。为了"记下每次修改、能比对、能恢复"，每次内容**真正**变更时
 * 由本类把变更**前**的完整快照（整个 api 行转 JSON）归档进 {@code api_revision}。
 *
 * <p><b>仅内容变更才记版本</b>：对 {@link #CONTENT_COLS} 中的内容列算 SHA-256 作 {@code content_hash}；
 * 未列入的纯元数据变更哈希不变 → 不落快照。与最新一条快照哈希相同也不落（连续保存同一内容不会刷屏）。
 * 每接口保留最近 {@link #KEEP} 条。
 *
 * <p>归档只写 {@code api_revision}，绝不触碰 api 本表。
 */
public final class ApiRevisions {

    /** 每个接口保留的最近版本条数（超出滚动删除最老）。 */
    static final int KEEP = 200;

    /**
     * Only static helpers, so no instances.
     */
    private ApiRevisions() {}

    /** 内容指纹覆盖的列；未列入的列（如 id/project_id 等元数据）变更不触发记版本。 */
    static final List<String> CONTENT_COLS = List.of(
        "name",
        "method", "url", "headers", "query", "body_type", "body", "auth",
        "pre_script", "post_script", "asserts", "json_schema", "req_schema", "strict_mode",
        "status", "description", "kind", "timeout_seconds");

    /** 计算一行 api 的内容指纹：把 {@link #CONTENT_COLS} 的值按列名拼接后 SHA-256（null→""）。 */
    public static String hashOf(Map<String, Object> apiRow) {
        // Each column adds "col=value\n" in the fixed CONTENT_COLS order, so the hash does not
        // depend on the map's own iteration order; a row with name "a" and no method starts
        // "name=a\nmethod=\n".
        StringBuilder sb = new StringBuilder();
        for (String col : CONTENT_COLS) {
            Object v = apiRow.get(col);
            // A missing key and a null value both become "", and String.valueOf makes the number
            // 30 and the string "30" hash the same, so type-only differences never create a
            // revision.
            sb.append(col).append('=').append(v == null ? "" : String.valueOf(v)).append('\n');
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest is 32 bytes, so the result is always 64 lowercase hex characters.
            return HexFormat.of().formatHex(md.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 不可用", e);
        }
    }

    /**
     * 在「{@code apiRowBefore} → {@code apiRowAfter}」跨越处归档：仅当内容指纹**确有变化**才落一条
     * before 的快照。
     *
     * @param apiRowBefore 变更前的 api 行（null/无 id = 无可归档内容，直接跳过）
     * @param apiRowAfter  变更后的 api 行（用于判定内容是否真变；传 null 表示按"已变"处理）
     * @param source       来源，空则记为 {@code ui}
     * @param note         可选备注
     */
    public static void archiveIfChanged(Db db, Map<String, Object> apiRowBefore,
                                        Map<String, Object> apiRowAfter, String source, String note) {
        // The revision is keyed by api id, so a row without one has nothing to attach to.
        if (apiRowBefore == null || apiRowBefore.get("id") == null) return;
        String apiId = String.valueOf(apiRowBefore.get("id"));
        String hBefore = hashOf(apiRowBefore);
        // 仅内容真变才记：after 与 before 指纹相同（纯元数据变更）→ 不落版本
        if (apiRowAfter != null && hBefore.equals(hashOf(apiRowAfter))) return;
        // 与最新一条快照内容相同 → 不落版本
        Map<String, Object> latest = db.queryOne(
            "SELECT rev, content_hash FROM api_revision WHERE api_id=? ORDER BY id DESC LIMIT 1", apiId);
        // Catches a before state that was archived already, so saving the same content again adds
        // no duplicate.
        if (latest != null && hBefore.equals(Json.str(latest, "content_hash"))) return;
        // The new rev is the newest stored rev plus one, or 1 when there is none or it is not a
        // number; a latest rev of 7 gives 8. Pruning leaves the newest rows, so numbering
        // continues rather than restarting.
        int nextRev = (latest == null || !(latest.get("rev") instanceof Number n) ? 0 : n.intValue()) + 1;
        String snapshot;
        // The whole before row is stored, metadata columns included, not only CONTENT_COLS.
        try { snapshot = Json.M.writeValueAsString(apiRowBefore); }
        catch (Exception e) { throw new IllegalStateException("接口快照序列化失败: " + apiId, e); }
        db.update("INSERT INTO api_revision(api_id,project_id,rev,source,note,label,content_hash,snapshot,created_by,created_at)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?)",
            apiId,
            String.valueOf(apiRowBefore.getOrDefault("project_id", "")),
            nextRev,
            source == null || source.isBlank() ? "ui" : source,
            note == null ? "" : note,
            labelOf(apiRowBefore),
            hBefore,
            snapshot,
            // 创建人 = 当前登录用户
            AuditSupport.currentUserId(),
            Db.now());
        // Pruning runs after the insert, so the count already includes the new row.
        prune(db, apiId);
    }

    /** 版本卡片展示用标签：{name} · {METHOD} {url}，过长截断到 200 字符。 */
    public static String labelOf(Map<String, Object> apiRow) {
        // The cut is by UTF-16 char count, so a label can end halfway through a surrogate pair.
        String s = Json.str(apiRow, "name") + " · " + Json.str(apiRow, "method") + " " + Json.str(apiRow, "url");
        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    /** 接口超过 {@link #KEEP} 条时删掉最老的多出部分（取 KEEP+1 的阈值 id，删 id<=阈值）。 */
    private static void prune(Db db, String apiId) {
        // Reads at most KEEP+1 of the newest ids for this api; fewer than that means nothing is
        // over the limit.
        List<Map<String, Object>> rows = db.query(
            "SELECT id FROM api_revision WHERE api_id=? ORDER BY id DESC LIMIT ?", apiId, KEEP + 1);
        if (rows.size() <= KEEP) return;
        // With 201 rows returned, index 200 is the 201st newest; deleting that id and every
        // smaller one leaves exactly 200. This relies on id growing in insert order.
        long threshold = ((Number) rows.get(KEEP).get("id")).longValue();
        db.update("DELETE FROM api_revision WHERE api_id=? AND id<=?", apiId, threshold);
    }

    /**
     * 从快照 JSON 解析出可直接写回 api 表的字段 map（数字→Long、布尔→0/1、null→""）。供恢复用。
     */
    public static Map<String, Object> parseSnapshot(String json) {
        // Blank input gives an empty map, so a restore has nothing to write.
        if (json == null || json.isBlank()) return Map.of();
        try {
            JsonNode node = Json.M.readTree(json);
            Map<String, Object> out = new LinkedHashMap<>();
            node.fields().forEachRemaining(e -> {
                var v = e.getValue();
                // asLong drops any fraction, so 1.5 is restored as 1.
                if (v.isNumber()) out.put(e.getKey(), v.asLong());
                else if (v.isBoolean()) out.put(e.getKey(), v.asBoolean() ? 1L : 0L);
                else if (v.isNull()) out.put(e.getKey(), "");
                else out.put(e.getKey(), v.asText());
            });
            return out;
        } catch (Exception e) {
            // Malformed JSON is swallowed and gives the same empty map as blank input.
            return Map.of();
        }
    }
}
