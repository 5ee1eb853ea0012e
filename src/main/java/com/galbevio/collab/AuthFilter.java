package com.galbevio.collab;

import com.galbevio.share.ShareService;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 团队协作模式认证过滤器（order=7）。团队模式下 /api/* 与 /mcp 要求身份：
 * <ul>
 *   <li>携带分享访客令牌且不带 Bearer 的请求（/share-tokens 端点除外）：令牌有效即放行（管理员专属路径 403），否则 401；</li>
 *   <li>其余按 Bearer 令牌、events 端点的一次性 ticket、白名单 GET 端点的 access_token 解析身份；</li>
 *   <li>须改初始口令的账号只能访问改密/退出/自查；管理员专属路径对非管理员 403。</li>
 * </ul>
 * 非团队模式或不需鉴权的路径：尽力解析 Bearer 身份后放行。
 */
@Component
@Order(7)
public class AuthFilter implements Filter {

    /** 无需会话即可访问的端点（登录/查身份 + 版本查询 + 备份接收）。 */
    private static final List<String> PUBLIC_PATHS = List.of("/api/session/login", "/api/session/current",
            "/api/version", "/api/backup/receive");
    /**
     * 允许 access_token URL 参数的 GET 端点：导出下载（<a download> 不能带 Authorization 头）+ 报告页（<iframe> 同理）
     * + 备份文件与 UI 截图。仅这些 GET 端点允许 URL 携带令牌（令牌出现在 URL 有泄露到日志/Referer 之险，故显式白名单而非全局）。
     */
    private static final List<String> ACCESS_TOKEN_PATHS = List.of(
            "/export-package", "/export/openapi", "/doc-export/", "/files/download/", "/export/curl",
            "/export.html", "/reports/", "/api/backup/file",
            "/api/ui/shots/", "/api/ui/baselines/");
    /** 仅管理员可访问的模块前缀（任何 HTTP 方法）。 */
    private static final List<String> ADMIN_PATHS = List.of("/api/users", "/api/mcp-client", "/api/network/cookies");
    /** 仅管理员可写（GET/HEAD/OPTIONS 放行）。 */
    private static final List<String> ADMIN_WRITE_ONLY = List.of("/api/ai/settings", "/api/ai/providers", "/api/lan", "/api/settings/", "/api/ui/components", "/api/update/download", "/api/update/apply");

    private final CollabService collab;
    private final ShareService share;

    public AuthFilter(CollabService collab, ShareService share) {
        this.collab = collab;
        this.share = share;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String path = request.getRequestURI();

        // PUBLIC_PATHS is matched exactly, so '/api/version/' with a trailing slash still needs a
        // token.
        if (requiresAuth(path) && !PUBLIC_PATHS.contains(path)) {
            String method = request.getMethod();
            // 分享访客令牌：仅在不带 Bearer 时按分享令牌鉴权；
            // path 含 /share-tokens 的令牌管理端点不走此分支，按账号鉴权。
            boolean shareCarried = hasShareToken(request) && !hasBearer(request);
            if (shareCarried && !path.contains("/share-tokens")) {
                if (share.resolve(shareTokenOf(request)) != null) {
                    if (isAdminOnly(path, method)) {
                        deny(response, 403, "该操作仅限管理员");
                        return;
                    }
                    chain.doFilter(req, res); // 分享访客无账号，不绑 AuthContext
                    return;
                }
                deny(response, 401, "分享令牌无效、已停用或已过期");
                return;
            }
            // Bearer is tried first. Ticket and access_token are fallbacks used only when it is
            // absent or does not resolve.
            Principal p = bearerOf(request);
            // event-stream 端无法带 Authorization 头 → 经寿命极短、用后即焚的一次性 ticket（?ticket=）鉴权，
            // 把长期 token 留在 URL（进浏览器历史/代理日志）的面压到 60 秒单次。
            if (p == null && path.endsWith("/events")) {
                // The ticket is consumed here, even if the request is later rejected by the
                // mustChange or admin checks, so a rejected stream needs a fresh ticket.
                p = collab.consumeTicket(request.getParameter("ticket"));
            }
            // 下载/报告等无法带 Authorization 头的 GET 端点：允许 ?access_token=（仅 GET + 白名单路径）。
            if (p == null && "GET".equalsIgnoreCase(method) && accessTokenAllowed(path)) {
                p = collab.resolveToken(request.getParameter("access_token"));
            }
            if (p == null) {
                deny(response, 401, "未登录或令牌无效/已过期：请登录后重试（Authorization: Bearer <token>）");
                return;
            }
            // 初始/重置口令 → 强制先设新口令。放行改密自身 + 退出 + 自查（否则锁死）。
            if (p.mustChange() && !"/api/session/password".equals(path)
                    && !"/api/session/logout".equals(path) && !"/api/session/current".equals(path)) {
                deny(response, 403, "请先修改初始口令（当前口令是一次性生成的）");
                return;
            }
            // This runs after the mustChange gate, so an admin holding a one-time password is
            // first held to the three session paths.
            if (!p.isAdmin() && isAdminOnly(path, method)) {
                deny(response, 403, "该操作仅限管理员");
                return;
            }
            // The identity is bound only after every check passes, and the finally clears it even
            // when a downstream handler throws.
            adopt(request, p);
            try {
                chain.doFilter(req, res);
            } finally {
                AuthContext.clear();
            }
            return;
        }
        // 不强制鉴权：尽力解析身份（无效/缺失则为 null，不报错）。
        Principal p = bearerOf(request);
        if (p != null) {
            adopt(request, p);
        }
        try {
            chain.doFilter(req, res);
        } finally {
            AuthContext.clear();
        }
    }

    // 团队模式下 /api/* 与 /mcp、/mcp/* 要求身份；其余路径（静态资源）不要求。
    private boolean requiresAuth(String path) {
        if (!collab.isTeam()) {
            return false; // 非团队模式不强制鉴权
        }
        // '/mcpx' does not match, because only the exact path or the '/mcp/' prefix counts.
        return path.startsWith("/api/") || path.equals("/mcp") || path.startsWith("/mcp/");
    }

    /** 请求是否携带分享令牌（只看存在性，真伪由 resolve 定）。 */
    private boolean hasShareToken(HttpServletRequest request) {
        return shareTokenOf(request) != null;
    }

    /** 请求是否携带 Authorization: Bearer（携带时不按分享令牌鉴权）。 */
    private boolean hasBearer(HttpServletRequest request) {
        String h = request.getHeader("Authorization");
        // The match is case-sensitive, so a 'bearer x' header does not count and a request that
        // also carries a share token takes the share branch.
        return h != null && h.startsWith("Bearer ");
    }

    /** 令牌来源：优先 query/form {@code token}（文件下载/iframe 用），其次 {@code X-Pylon-Token} 头（fetch 用）。 */
    private String shareTokenOf(HttpServletRequest request) {
        String t = request.getParameter("token");
        // A blank query value falls back to the header instead of counting as a token.
        if (t == null || t.isBlank()) {
            t = request.getHeader("X-Pylon-Token");
        }
        return t == null || t.isBlank() ? null : t;
    }

    /** 该 GET 路径是否允许 ?access_token= 鉴权（导出/报告等无法带 Bearer 头的下载/iframe 端点）。 */
    private boolean accessTokenAllowed(String path) {
        // The test is a substring match, not a prefix match, so a GET to
        // '/api/projects/p1/reports/r1' qualifies through '/reports/'.
        return ACCESS_TOKEN_PATHS.stream().anyMatch(path::contains);
    }

    /** 是否仅管理员可访问：ADMIN 模块任意方法 / ADMIN_WRITE 模块仅写方法。 */
    private boolean isAdminOnly(String path, String method) {
        // ADMIN_PATHS entries are prefixes tested before the read-only check, so even a GET to
        // '/api/users' is admin-only.
        for (String prefix : ADMIN_PATHS) if (path.startsWith(prefix)) return true;
        boolean readOnly = "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method);
        if (readOnly) return false;
        for (String prefix : ADMIN_WRITE_ONLY) if (path.startsWith(prefix)) return true;
        return false;
    }

    private Principal bearerOf(HttpServletRequest request) {
        String h = request.getHeader("Authorization");
        if (h != null && h.startsWith("Bearer ")) {
            // Drops the 7-character 'Bearer ' prefix. An empty remainder makes resolveToken return
            // null.
            return collab.resolveToken(h.substring(7).trim());
        }
        return null;
    }

    /** 写入 AuthContext + 请求属性，供本请求链路使用。 */
    private void adopt(HttpServletRequest request, Principal p) {
        AuthContext.set(p);
        request.setAttribute("pylon.principal", p);
    }

    private static void deny(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        // Only double quotes are escaped, which covers the messages passed in, since every caller
        // passes a fixed literal from this class.
        response.getWriter().write("{\"message\":\"" + message.replace("\"", "\\\"") + "\"}");
    }
}
