/*
 * Restricts requests that carry a share token to reading their own project. doFilter takes the
 * token from the token query parameter or the X-Pylon-Token header and resolves it to a project id
 * through ShareService. It then applies, in order, a method check, a block on token-management
 * paths, a first-segment whitelist and two ownership checks that may query the database. A request
 * that passes is marked through ShareSanitizer so later handlers can redact secrets. Any failure
 * is answered directly as a JSON error and the chain stops there.
 */
package com.galbevio.share;

import com.galbevio.store.Db;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 分享令牌只读鉴权过滤器。
 *
 * <p>持有合法、启用、未过期 {@code share_token} 的请求被限定为<b>所属项目的只读视图</b>：
 * <ul>
 *   <li>方法闸门：仅放行 GET/HEAD/OPTIONS → 写操作 403；</li>
 *   <li>令牌管理端点（/share-tokens）禁止以分享令牌访问；</li>
 *   <li>路径白名单：只允许读白名单内的首段路径；</li>
 *   <li>项目归属：DB 路由资源必须属于令牌所属项目，防跨项目读取。</li>
 * </ul>
 *
 * <p>无 token 请求一律放行，不受本过滤器约束。
 */
@Component
@Order(10)
public class ShareFilter implements Filter {

    /** token 可携带的 DB 路由资源 → {owner 表, 归属列}（api_example 无 project_id，经所属接口取归属）。 */
    private static final Map<String, String[]> ID_PATH_OWNERS = Map.of(
            "apis",    new String[]{"api_def",      "project_id"},
            "cases",   new String[]{"test_case",    "project_id"},
            "flows",   new String[]{"flow_def",     "project_id"},
            "suites",  new String[]{"suite",        "project_id"},
            "mocks",   new String[]{"mock_rule",    "project_id"},
            "notes",   new String[]{"project_note", "project_id"},
            "envs",    new String[]{"environment",  "project_id"},
            "examples",new String[]{"api_example",  "(SELECT project_id FROM api_def WHERE api_def.id=api_example.api_id)"},
            "folders", new String[]{"folder",       "project_id"});

    /** 允许的只读路径前缀（首段，/api/ 之后）。 */
    private static final Set<String> READ_ALLOWED = Set.of(
            "apis", "examples", "folders", "mocks", "notes", "projects", "project-doc", "doc-export");
    /**
     * Sub-resources reachable as /api/projects/{owner}/{sub}; any other path under projects is
     * refused, including the bare project list.
     */
    private static final Set<String> PROJECT_SUB_ALLOWED = Set.of("apis", "folders", "mocks", "notes");

    private final Db db;
    private final ShareService shareService;

    public ShareFilter(Db db, ShareService shareService) {
        this.db = db;
        this.shareService = shareService;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String path = request.getRequestURI();
        if (!path.startsWith("/api/")) { chain.doFilter(req, res); return; }

        String token = request.getParameter("token");
        // The query parameter wins; the header is read only when the parameter is absent or blank.
        if (token == null || token.isBlank()) token = request.getHeader("X-Pylon-Token");
        if (token == null || token.isBlank()) { chain.doFilter(req, res); return; }

        // A null owner covers unknown, disabled and expired tokens alike, so all three get the
        // same 401.
        String owner = shareService.resolve(token);
        if (owner == null) { deny(response, 401, "分享令牌无效、已停用或已过期"); return; }

        String method = request.getMethod();
        if (!("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method))) {
            deny(response, 403, "分享链接为只读，不允许 " + method);
            return;
        }
        // Matched as a substring, so the segment is refused at any depth of the path.
        if (path.contains("/share-tokens")) { deny(response, 403, "分享令牌不能管理分享令牌"); return; }

        // For /api/apis/42 the family is apis; for /api/ it is the empty string, which the
        // whitelist rejects.
        String family = firstSegment(path);
        if (family == null || !READ_ALLOWED.contains(family)) {
            deny(response, 403, "该端点不在分享只读范围: /api/" + family);
            return;
        }
        // Both checks must pass: pathBelongsTo covers paths with an id or project segment, and
        // collectionScopedTo covers bare collection listings.
        if (!pathBelongsTo(path, family, owner) || !collectionScopedTo(request, path, family, owner)) {
            deny(response, 403, "分享令牌仅限所属项目数据");
            return;
        }
        ShareSanitizer.mark(request);
        chain.doFilter(req, res);
    }

    /** 项目归属校验：带资源 id 的路径须属于 owner；不带 id 或未登记归属表的资源放行。 */
    private boolean pathBelongsTo(String path, String family, String owner) {
        // Splitting /api/apis/42 gives ["", "api", "apis", "42"], so seg[3] is the id or project
        // id and the length counts the leading empty element.
        String[] seg = path.split("/");
        // /api/projects/{owner}/{子资源}：只许所属项目的白名单子资源
        if ("projects".equals(family)) {
            // Only /api/projects/{owner}/{sub} passes, e.g. /api/projects/P1/apis for owner P1;
            // /api/projects and /api/projects/P1 are refused.
            return seg.length == 5 && seg[3].equals(owner) && PROJECT_SUB_ALLOWED.contains(seg[4]);
        }
        if ("project-doc".equals(family) || "doc-export".equals(family)) {
            return seg.length >= 4 && seg[3].equals(owner);
        }
        String[] ownerCol = ID_PATH_OWNERS.get(family);
        // Families without an owner table, and bare collections, are left to collectionScopedTo.
        if (ownerCol == null || seg.length < 4) return true;
        // Deeper paths are refused except /api/apis/{id}/examples, whose ownership follows the api
        // id in seg[3].
        if (seg.length > 4 && !("apis".equals(family) && "examples".equals(seg[4]))) return false;
        String resourceId = seg[3];
        // Table and column come only from the constant map, while the id is bound as a parameter;
        // a missing row means refusal.
        Map<String, Object> row = db.queryOne(
                "SELECT " + ownerCol[1] + " AS pid FROM " + ownerCol[0] + " WHERE id=?", resourceId);
        return row != null && owner.equals(String.valueOf(row.get("pid")));
    }

    /** 归属资源的集合端点（不带 id）须以 projectId 限定为 owner。 */
    private boolean collectionScopedTo(HttpServletRequest request, String path, String family, String owner) {
        if (!ID_PATH_OWNERS.containsKey(family) || path.split("/").length >= 4) return true;
        String[] projectIds = request.getParameterValues("projectId");
        // Exactly one projectId equal to the owner is required, so ?projectId=P1&projectId=P2 or a
        // missing parameter is refused.
        return projectIds != null && projectIds.length == 1 && owner.equals(projectIds[0]);
    }

    private static String firstSegment(String path) {
        String rest = path.substring("/api/".length());
        int q = rest.indexOf('/');
        return q < 0 ? rest : rest.substring(0, q);
    }

    private void deny(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        // Double quotes are escaped so the message, which can echo the method or a path segment,
        // stays inside the JSON string.
        response.getWriter().write("{\"message\":\"" + message.replace("\"", "\\\"") + "\"}");
    }
}
