/*
 * Manages team accounts and their login credentials in the app_user and user_token tables.
 * Passwords are stored as PBKDF2 strings that carry their own salt and iteration count, and tokens
 * only as SHA-256 hex. resolveToken therefore hashes the presented Bearer value and joins it to
 * the user row to build a Principal, while an in-memory map holds the short-lived one-shot tickets
 * for event streams. createUser, resetPassword and changePassword each end by issuing a fresh
 * 180-day token through issueToken. The mode is fixed at construction, and bootstrap runs once
 * after injection, seeding an admin only in team mode with an empty user table.
 */
package com.galbevio.collab;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 多成员协作「用户 + 令牌」核心服务。
 *
 * <p>口令与令牌均不落明文：口令存 PBKDF2-HMAC-SHA256（自带盐+迭代数），令牌存 SHA-256（高熵随机不可爆破，
 * 库泄露也无法还原为可登录令牌）。{@link #resolveToken} 让 {@link AuthFilter} 把 {@code Authorization: Bearer}
 * 解析成 {@link Principal}。
 *
 * <p><b>引导</b>：团队模式下若 {@code app_user} 为空，启动时自动建初始管理员 {@code admin}，一次性口令打印到日志，
 * 首次登录后须修改。<b>{@code PYLON_ADMIN_TOKEN}</b>（应急管理员令牌，不落库，仅内存校验）：命中即得管理员身份。
 */
@Service
public class CollabService {

    public static final String MODE_WEB = "web";
    public static final String MODE_TEAM = "team";
    /**
     * Used by createUser, resetPassword and changePassword; issueToken itself accepts any
     * lifetime.
     */
    private static final int TOKEN_TTL_DAYS = 180;
    /** event-stream 一次性 ticket 寿命（秒）。 */
    private static final long TICKET_TTL_S = 60;

    private static final Logger log = LoggerFactory.getLogger(CollabService.class);

    /** event-stream 一次性票据（内存，用后即焚；重启丢失无碍——本就只服务紧随其后的一次连接）。 */
    private record Issued(Principal principal, long expireAtMs) {}

    private final Db db;
    private final String mode;
    private final String adminToken;
    private final SecureRandom random = new SecureRandom();
    /**
     * A concurrent map because tickets are issued and consumed on different request threads.
     * Entries leave either through consumeTicket or through the sweep in newTicket.
     */
    private final java.util.Map<String, Issued> tickets = new ConcurrentHashMap<>();
    /** last_used_at 写入去抖：同进程内约 1 分钟内只真正写库一次。 */
    private volatile long lastTouchMs;

    public CollabService(Db db,
                         @Value("${pylon.server.mode:web}") String mode,
                         @Value("${PYLON_ADMIN_TOKEN:}") String adminToken) {
        this.db = db;
        // A blank or missing mode falls back to web, and ' TEAM ' normalises to 'team', so the
        // mode setting is case-insensitive in effect.
        this.mode = mode == null || mode.isBlank() ? MODE_WEB : mode.trim().toLowerCase();
        this.adminToken = adminToken == null ? "" : adminToken.trim();
    }

    public boolean isTeam() {
        return MODE_TEAM.equals(mode);
    }

    public String mode() {
        return mode;
    }

    // =================== 引导 ===================

    /** 团队模式启动：app_user 为空 → 建初始管理员 admin + 一次性口令。非团队模式直接跳过。 */
    @PostConstruct
    void bootstrap() {
        if (!isTeam()) return;
        try {
            // Only emptiness matters: any existing row, admin or not, skips seeding.
            List<Map<String, Object>> users = db.query("SELECT id FROM app_user");
            if (users.isEmpty()) {
                String password = randomUrl(24);
                String now = Db.now();
                db.update("INSERT INTO app_user(id,name,password_hash,user_role,must_change,created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
                        newId(), "admin", hashPassword(password), "admin", 1, now, now);
                log.warn("团队协作模式首次启动：已创建初始管理员 admin，一次性口令 {}（登录页输入后必须立即修改）", password);
            }
            // 应急管理员令牌只在内存校验（不落库、不打印），见 resolveToken。
            if (!adminToken.isBlank()) {
                log.info("已注入 PYLON_ADMIN_TOKEN 应急管理员令牌（不落库，重启/撤销启动参数即失效）");
            }
        } catch (Exception e) {
            // best-effort：引导失败不阻塞启动；仅记录。
            log.error("协作模式启动引导失败（不阻塞启动，登录将不可用直到库恢复）", e);
        }
    }

    // =================== 口令（PBKDF2-HMAC-SHA256） ===================

    /** 生成口令哈希：{@code pbkdf2$<iter>$<saltB64url>$<hashB64url>}。 */
    public String hashPassword(String plain) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        // The iteration count is written into the stored string, so verifyPassword reads it back,
        // and a hash made with another count still verifies.
        byte[] hash = pbkdf2(plain.toCharArray(), salt, 120_000);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return "pbkdf2$120000$" + enc.encodeToString(salt) + "$" + enc.encodeToString(hash);
    }

    /** 校验口令：解析存储串重算比对（常量时间）。格式不符/异常一律 false。 */
    public boolean verifyPassword(String plain, String stored) {
        try {
            String[] parts = stored.split("\\$");
            // A value with a different prefix or part count, such as 'a$b', fails here without any
            // hashing.
            if (parts.length != 4 || !"pbkdf2".equals(parts[0])) return false;
            Base64.Decoder dec = Base64.getUrlDecoder();
            byte[] salt = dec.decode(parts[2]);
            byte[] expect = dec.decode(parts[3]);
            // A non-numeric iteration part throws, and the catch turns that into false.
            byte[] got = pbkdf2(plain.toCharArray(), salt, Integer.parseInt(parts[1]));
            return MessageDigest.isEqual(expect, got);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        try {
            // A 256-bit key length yields the 32-byte hash that is stored.
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("口令哈希计算失败", e);
        }
    }

    // =================== 令牌 ===================

    /** 令牌明文的 SHA-256（hex）——库里只存此哈希。 */
    public static String hashToken(String plainToken) {
        try {
            // The output is 64 lowercase hex characters, and listTokens shows the first 8 of them
            // as the token id.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(plainToken.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 签发一枚令牌并入库。{@code ttlDays} 为有效期（天）；≤0 → 长期有效（无到期，expiresAt 为空串）。
     * 返回 {@code {token, expiresAt}}（token 明文，仅此一次）。
     */
    public Map<String, Object> issueToken(String userId, int ttlDays) {
        // 32 random bytes encode to 43 URL-safe characters without padding.
        String plain = randomUrl(32);
        String now = Db.now();
        String expires = ttlDays > 0
                ? LocalDateTime.now().plusDays(ttlDays).truncatedTo(ChronoUnit.SECONDS).toString()
                : "";
        // expires_at：长期 = 空串（解析时跳过到期判定）；短期 = ISO 时间戳。
        // last_used_at：新签尚未使用过，存空串。
        db.update("INSERT INTO user_token(token_hash,user_id,created_at,last_used_at,expires_at) VALUES(?,?,?,?,?)",
                hashToken(plain), userId, now, "", expires);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", plain);
        out.put("expiresAt", expires);
        return out;
    }

    /**
     * 列出某用户的登录令牌。绝不返回令牌明文（库里本就只有哈希）；用 token_hash 前 8 位作用户可见 id，
     * 供 {@link #revokeToken} 吊销。字段：{@code id / createdAt / lastUsedAt / expiresAt}。
     */
    public List<Map<String, Object>> listTokens(String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : db.query(
                "SELECT token_hash,created_at,last_used_at,expires_at FROM user_token WHERE user_id=? ORDER BY created_at DESC",
                userId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Relies on each stored hash being at least 8 characters, which the 64-character
            // output of hashToken satisfies.
            m.put("id", Json.str(r, "token_hash").substring(0, 8));
            m.put("createdAt", Json.str(r, "created_at"));
            m.put("lastUsedAt", Json.str(r, "last_used_at"));
            m.put("expiresAt", Json.str(r, "expires_at"));
            out.add(m);
        }
        return out;
    }

    /** 吊销自己名下指定令牌（哈希前缀）。返回受影响条数。 */
    public int revokeToken(String userId, String hashPrefix) {
        // The user_id condition limits deletion to the caller's own tokens. An empty prefix
        // matches every token that user holds.
        return db.update("DELETE FROM user_token WHERE user_id=? AND token_hash LIKE ?", userId, hashPrefix + "%");
    }

    /** 吊销用户名下全部令牌。 */
    public void revokeAllTokens(String userId) {
        db.update("DELETE FROM user_token WHERE user_id=?", userId);
    }

    /** 按令牌哈希立即删除。 */
    public void deleteTokenByHash(String tokenHash) {
        db.update("DELETE FROM user_token WHERE token_hash=?", tokenHash);
    }

    /**
     * Bearer 令牌明文 → Principal；无效/过期/空返回 null。
     * 命中时若距上次写入超过 1 分钟，顺手刷 {@code last_used_at}（去抖，省掉每次操作都写库）。
     */
    public Principal resolveToken(String plainToken) {
        if (plainToken == null || plainToken.isBlank()) return null;
        // 应急管理员令牌（PYLON_ADMIN_TOKEN）：只从内存校验、不查库，命中即管理员身份。
        // 常量时间比较防侧信道。未配置时永不命中。
        if (!adminToken.isBlank() && MessageDigest.isEqual(
                adminToken.getBytes(StandardCharsets.UTF_8), plainToken.getBytes(StandardCharsets.UTF_8)))
            return new Principal("", "admin(应急令牌)", "admin", false);
        Map<String, Object> row = db.queryOne(
                "SELECT u.id, u.name, u.user_role, u.must_change, t.expires_at "
                        + "FROM user_token t JOIN app_user u ON u.id=t.user_id WHERE t.token_hash=?",
                hashToken(plainToken.trim()));
        if (row == null) return null;
        String exp = Json.str(row, "expires_at");
        // This is a string comparison, so it orders correctly only when expires_at and Db.now()
        // share the same format.
        if (!exp.isBlank() && exp.compareTo(Db.now()) < 0) return null; // 过期（空=长期有效）视同无效
        touchLastUsed(Json.str(row, "id"));
        // must_change may come back as a number or as text. toLong accepts both, and anything
        // unreadable counts as 0, meaning no change is required.
        return new Principal(Json.str(row, "id"), Json.str(row, "name"), Json.str(row, "user_role"), toLong(row.get("must_change")) == 1L);
    }

    static long toLong(Object v) {
        if (v instanceof Number n) return n.longValue();
        try {
            // null or unparsable text gives 0: '1' becomes 1 and 'yes' becomes 0.
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 刷新该用户令牌的最近使用时间，去抖约 1 分钟。 */
    private void touchLastUsed(String userId) {
        long now = System.currentTimeMillis();
        // Touches at 0 s and 30 s write once; the next write happens on the first resolve at or
        // after 60 s.
        if (now - lastTouchMs < 60_000) return;
        lastTouchMs = now;
        // Updates every token of the user, not just the one that was presented.
        db.update("UPDATE user_token SET last_used_at=? WHERE user_id=?", Db.now(), userId);
    }

    // =================== event-stream 一次性 ticket ===================

    /**
     * 为已认证身份签发一个寿命极短（{@link #TICKET_TTL_S} 秒）、用后即焚的 ticket，供 EventSource 这种
     * 无法带 Authorization 头的连接在 URL 查询参数里鉴权，避免把长期 token 留在 URL。顺手扫一遍过期票据防内存累积。
     */
    public String newTicket(Principal p) {
        sweepExpiredTickets();
        String ticket = randomUrl(24);
        // The expiry is stamped 60 000 ms ahead, and consumeTicket compares it with the clock at
        // the moment of use.
        tickets.put(ticket, new Issued(p, System.currentTimeMillis() + TICKET_TTL_S * 1000));
        return ticket;
    }

    /**
     * 消费 ticket：命中即**立即移除**（一次性），未过期则返回身份；未命中/过期/空 → null。
     */
    public Principal consumeTicket(String ticket) {
        if (ticket == null || ticket.isBlank()) return null;
        // The ticket is removed before the expiry test, so an expired ticket is also dropped on
        // its first use.
        Issued issued = tickets.remove(ticket);
        return issued == null || issued.expireAtMs() < System.currentTimeMillis() ? null : issued.principal();
    }

    private void sweepExpiredTickets() {
        long now = System.currentTimeMillis();
        tickets.entrySet().removeIf(e -> e.getValue().expireAtMs() < now);
    }

    // =================== 用户管理（创建/重命名/改角色/重置口令/删除） ===================

    /** 8 位短 id（UUID 前缀）。 */
    private static String newId() {
        // Yields 8 hex characters, i.e. 32 random bits of a version-4 UUID.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** 成员列表（id/姓名/角色/须改密标记/创建时间）——token/口令绝不返回。 */
    public List<Map<String, Object>> listUsers() {
        return db.query("SELECT id,name,user_role,must_change,created_at FROM app_user ORDER BY created_at");
    }

    /**
     * 人员目录：仅 {@code id + 姓名}，不暴露角色/时间等管理员信息，按姓名排序。
     */
    public List<Map<String, Object>> directory() {
        return db.query("SELECT id,name FROM app_user ORDER BY name");
    }

    /** 按姓名查成员（找不到 → null）。 */
    public Map<String, Object> findUserByName(String name) {
        return db.queryOne("SELECT * FROM app_user WHERE name=?", name.trim());
    }

    public Map<String, Object> findUserById(String id) {
        return db.queryOne("SELECT * FROM app_user WHERE id=?", id);
    }

    /**
     * 创建成员：{@code password} 为空则自动生成一次性口令并标记 mustChange（须改密）。
     * 返回 {@code {user, token, expiresAt, initialPassword?}}。
     */
    public Map<String, Object> createUser(String name, String password, String role) {
        boolean generated = password == null || password.isBlank();
        String initial = generated ? randomUrl(9) : password; // randomUrl(9)=12 字符
        String now = Db.now();
        String id = newId();
        // Any role other than exactly 'admin' is stored as member, so null or 'Admin' becomes
        // member.
        db.update("INSERT INTO app_user(id,name,password_hash,user_role,must_change,created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
                id, name.trim(), hashPassword(initial), "admin".equals(role) ? "admin" : "member",
                generated ? 1 : 0, now, now);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("name", name.trim());
        user.put("user_role", "admin".equals(role) ? "admin" : "member");
        user.put("must_change", generated ? 1 : 0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("user", user);
        // The plain initial password is returned only when it was generated; a password the caller
        // supplied is never echoed.
        if (generated) out.put("initialPassword", initial);
        // putAll merges token and expiresAt into the top level of the result.
        out.putAll(issueToken(id, TOKEN_TTL_DAYS));
        return out;
    }

    /** 改名。 */
    public void renameUser(String id, String name) {
        db.update("UPDATE app_user SET name=?, updated_at=? WHERE id=?", name.trim(), Db.now(), id);
    }

    /**
     * 改成员角色。禁止撤销自己的管理员角色，以免自降权后被锁在门外。
     */
    public void setUserRole(String id, String role, String currentUserId) {
        // Ids are compared exactly, so an admin setting their own role to admin passes.
        if (id.equals(currentUserId) && !"admin".equals(role))
            throw new IllegalArgumentException("不能撤销自己的管理员角色");
        db.update("UPDATE app_user SET user_role=?, updated_at=? WHERE id=?",
                "admin".equals(role) ? "admin" : "member", Db.now(), id);
    }

    /** 管理员重置成员口令：撤销其**全部**令牌 + 标记 mustChange，返回新令牌。 */
    public Map<String, Object> resetPassword(String userId, String newPassword) {
        // Tokens are revoked before the hash changes, and the new token is issued afterwards, so
        // it survives this call.
        revokeAllTokens(userId);
        db.update("UPDATE app_user SET password_hash=?, must_change=1, updated_at=? WHERE id=?",
                hashPassword(newPassword), Db.now(), userId);
        return issueToken(userId, TOKEN_TTL_DAYS);
    }

    /**
     * 用户自助改口令：落库 + 清 mustChange + **撤销该账号所有令牌**，再发一枚新令牌续登当前会话。
     * 防的是被盗令牌 / 旧令牌继续登录；前端凭返回的新令牌保持登录态，其余旧令牌全失效。
     */
    public Map<String, Object> changePassword(String userId, String newPassword) {
        // Unlike resetPassword, the hash is written first. Either order leaves only the token
        // issued at the end.
        db.update("UPDATE app_user SET password_hash=?, must_change=0, updated_at=? WHERE id=?",
                hashPassword(newPassword), Db.now(), userId);
        revokeAllTokens(userId);
        return issueToken(userId, TOKEN_TTL_DAYS);
    }

    /** 令牌有效期天数。 */
    public int tokenTtlDays() {
        return TOKEN_TTL_DAYS;
    }

    /**
     * 删除成员：先撤销其全部令牌 + 移除项目成员关系，再删用户。
     */
    public void deleteUser(String userId) {
        // Rows that reference the user are removed before the user row itself.
        db.update("DELETE FROM user_token WHERE user_id=?", userId);
        db.update("DELETE FROM project_member WHERE user_id=?", userId);
        db.update("DELETE FROM app_user WHERE id=?", userId);
    }

    private String randomUrl(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        // n bytes give ceil(4n/3) characters: 24 gives 32, 9 gives 12, and 32 gives 43.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
