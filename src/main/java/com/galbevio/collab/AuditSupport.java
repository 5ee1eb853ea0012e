/*
 * Static helpers shared by the audit and optimistic-locking code. They read the caller's id from
 * AuthContext, read the expected and stored rev values, turn a user id into a display name via
 * app_user, and cut an ISO timestamp down to hours and minutes. They hold no state, and when a
 * value is absent they return a fixed fallback rather than throwing.
 */
package com.galbevio.collab;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.Map;

/**
 * 多成员协作「审计溯源」公共助手：取当前操作者 user_id、解析乐观锁 {@code rev}、
 * 把 userId 解析为姓名、把 ISO 时间格式化为 HH:mm。
 */
public final class AuditSupport {

    private AuditSupport() {
    }

    /** 当前操作者 user_id；未绑定身份 → 空串。 */
    public static String currentUserId() {
        Principal p = AuthContext.current();
        return p == null ? "" : p.id();
    }

    /** 乐观锁所需的期望 rev：缺省/非法 → -1（= 不校验）。 */
    public static long revOf(Map<String, Object> body) {
        if (body == null) return -1;
        Object v = body.get("rev");
        // A JSON number such as 3.0 is truncated to 3 by longValue.
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s && !s.isBlank()) {
            try {
                // '  7 ' becomes 7, while '7a' falls to -1, the same as an absent rev.
                return Long.parseLong(s.trim());
            } catch (NumberFormatException ignore) {
                return -1;
            }
        }
        return -1;
    }

    /** 行当前 rev（缺失/非数字兜底 1）。 */
    public static long revOfRow(Map<String, Object> row) {
        Object v = row == null ? null : row.get("rev");
        // Only numeric values count: a text rev such as '5' in the row is not parsed and yields 1.
        return v instanceof Number n ? n.longValue() : 1L;
    }

    /** userId → 姓名；空 → 其他成员；未知 → 原 userId。 */
    public static String who(Db db, String userId) {
        if (userId == null || userId.isBlank()) return "其他成员";
        Map<String, Object> row = db.queryOne("SELECT name FROM app_user WHERE id=?", userId);
        return row == null ? userId : Json.str(row, "name");
    }

    /** ISO 时间 → HH:mm（取不到退原串）。 */
    public static String hhmm(String iso) {
        int t = iso == null ? -1 : iso.indexOf('T');
        // For a value with 'T09:30:15' after the date, t points at the T and the next five
        // characters give '09:30'. The test t > 0 rejects a string that starts with T, and the
        // length check rejects a short tail such as 'T9:3'.
        return t > 0 && iso.length() >= t + 6 ? iso.substring(t + 1, t + 6) : (iso == null ? "" : iso);
    }
}
