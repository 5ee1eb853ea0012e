/*
 * Creates, lists, toggles, re-dates and deletes tokens in share_token, and resolves a presented
 * token to its project id for ShareFilter. resolve keeps found rows in a per-token cache for up to
 * 30 seconds. Each write method clears the whole cache after its database update, so changes take
 * effect at once. Enabled state and expiry are judged from the row on every call, so a cached row
 * stops resolving as soon as its expiry passes. setEnabled, setExpiry and delete first check that
 * the id exists and fail with 404.
 */
package com.galbevio.share;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * 分享令牌管理。令牌 = 只读分享链接凭证。
 *
 * <p>创建只在服务端生成令牌并入库；停用/过期的令牌不删除（可查），仅不放行。
 */
@Component
public class ShareService {

    private static final SecureRandom RNG = new SecureRandom();

    /**
     * row may be null. A lookup that finds no row is not cached, so an unknown token reaches the
     * database on every call.
     */
    private record CachedRow(Map<String, Object> row, long until) {}

    /** {@link #resolve} 的查询缓存（token → 整行），TTL 30s；任何 share-tokens 写操作清空。 */
    private final ConcurrentHashMap<String, CachedRow> rowCache = new ConcurrentHashMap<>();
    private static final long OWNER_TTL_MS = 30_000L;

    private final Db db;

    public ShareService(Db db) {
        this.db = db;
    }

    public List<Map<String, Object>> list(String projectId) {
        // Newest first; disabled and expired tokens are included.
        return db.query("SELECT * FROM share_token WHERE project_id=? ORDER BY created_at DESC", projectId);
    }

    /**
     * Fails with 404 before anything is written if the project is absent; the row is re-read after
     * the insert so the caller sees the stored enabled and created_at values.
     */
    public Map<String, Object> create(String projectId, String name, String expiresAt) {
        if (db.queryOne("SELECT id FROM project WHERE id=?", projectId) == null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + projectId);
        String token = newToken();
        String exp = normalizeExpiry(expiresAt);
        // The first eight characters of a random UUID, i.e. its first hex group.
        String id = UUID.randomUUID().toString().substring(0, 8);
        db.update("INSERT INTO share_token(id,project_id,token,name,expires_at,enabled,created_at) VALUES(?,?,?,?,?,1,?)",
                id, projectId, token, name == null ? "" : name.trim(), exp, Db.now());
        invalidateOwnerCache();
        return db.queryOne("SELECT * FROM share_token WHERE id=?", id);
    }

    public Map<String, Object> setEnabled(String id, boolean enabled) {
        require(id);
        db.update("UPDATE share_token SET enabled=? WHERE id=?", enabled ? 1 : 0, id);
        // The cache is keyed by token, not id, so the whole cache is cleared instead of one entry.
        invalidateOwnerCache();
        return db.queryOne("SELECT * FROM share_token WHERE id=?", id);
    }

    public Map<String, Object> setExpiry(String id, String expiresAt) {
        require(id);
        db.update("UPDATE share_token SET expires_at=? WHERE id=?", normalizeExpiry(expiresAt), id);
        invalidateOwnerCache();
        return db.queryOne("SELECT * FROM share_token WHERE id=?", id);
    }

    public void delete(String id) {
        require(id);
        db.update("DELETE FROM share_token WHERE id=?", id);
        invalidateOwnerCache();
    }

    /** 按令牌 id 反查所属项目，不存在 404。 */
    public String projectOfToken(String id) {
        Map<String, Object> row = db.queryOne("SELECT project_id FROM share_token WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "分享令牌不存在: " + id);
        return Json.str(row, "project_id");
    }

    /**
     * 解析有效令牌 → 所属项目 id；停用/过期/不存在返回 null（鉴权过滤器据此 401）。
     * 令牌行走 30s 缓存，过期时间每次按当前时间判断。
     */
    public String resolve(String token) {
        if (token == null || token.isBlank()) return null;
        // The key is trimmed, so a token with surrounding spaces resolves like the bare one.
        CachedRow hit = rowCache.get(token.trim());
        // until holds an absolute deadline in epoch milliseconds; once it has passed, the row is
        // fetched again.
        if (hit == null || hit.until() < System.currentTimeMillis()) {
            Map<String, Object> row = db.queryOne("SELECT * FROM share_token WHERE token=?", token.trim());
            hit = new CachedRow(row, System.currentTimeMillis() + OWNER_TTL_MS);
            if (row != null) rowCache.put(token.trim(), hit);
        }
        Map<String, Object> row = hit.row();
        // enabled may arrive as a number or a boolean; asBool maps both.
        if (row == null || !Boolean.TRUE.equals(asBool(row.get("enabled")))) return null;
        String exp = Json.str(row, "expires_at");
        // Expiry is compared as text against the current local time truncated to seconds in ISO
        // form; a blank value means no expiry.
        if (!exp.isBlank() && exp.compareTo(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()) < 0) return null;
        return Json.str(row, "project_id");
    }

    private void invalidateOwnerCache() {
        rowCache.clear();
    }

    private void require(String id) {
        if (db.queryOne("SELECT id FROM share_token WHERE id=?", id) == null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "分享令牌不存在: " + id);
    }

    /** 有效期归一：空 → 长期（存 ""）；YYYY-MM-DD → 当天 23:59:59；ISO 时间原样；其它 400。 */
    private String normalizeExpiry(String raw) {
        // Blank stores the empty string, which resolve treats as never expiring.
        if (raw == null || raw.isBlank()) return "";
        String s = raw.trim();
        try {
            // A ten-character value is read as a date; YYYY-MM-DD is stored as YYYY-MM-DDT23:59:59
            // so the token lasts through that whole day.
            if (s.length() == 10) {
                LocalDate.parse(s);
                return s + "T23:59:59";
            }
            // Longer values must parse as a local date-time and are stored as trimmed text; a
            // value with an offset or zone fails to parse and gives 400.
            LocalDateTime.parse(s);
            return s;
        } catch (DateTimeParseException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "有效期格式非法（需 YYYY-MM-DD 或 ISO 时间）: " + s);
        }
    }

    private static Object asBool(Object v) {
        // 1 or any nonzero number is true, Boolean.TRUE is true, and anything else, including the
        // string "1" or null, is false.
        return v instanceof Number n ? n.intValue() != 0 : Boolean.TRUE.equals(v);
    }

    private static String newToken() {
        // 16 random bytes give a 32-character lowercase hex token.
        byte[] buf = new byte[16];
        RNG.nextBytes(buf);
        return HexFormat.of().formatHex(buf);
    }
}
