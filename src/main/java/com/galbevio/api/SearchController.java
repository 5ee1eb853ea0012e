/*
 * Answers the global search endpoint by running five LIKE queries (APIs, cases, mocks,
 * environments, notes), each joined to its project, and passing every result list through group.
 * group maps raw rows to client items with a per-kind lambda, drops items whose project the caller
 * cannot read and caps each group at GROUP_LIMIT. Note items also get a context snippet built by
 * snippet from the trimmed keyword. The response keeps the group order api, case, mock, env, note,
 * and groups left with no items are removed.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 全局搜索: {@code /api/search?q=} 跨项目, 一次返回接口/用例/Mock/环境/笔记五类命中项,
 * 每个命中项带项目 id。
 *
 * <ul>
 *   <li>命中项按项目读权限过滤, 无读权限的项目内容不返回。</li>
 *   <li>LIKE 前先转义 \、%、_, 关键字按字面匹配。</li>
 * </ul>
 */
@RestController
public class SearchController {

    /** 每类取前 N 条 */
    private static final int GROUP_LIMIT = 20;

    private final Db db;
    private final ProjectAccess access;

    public SearchController(Db db, ProjectAccess access) {
        this.db = db;
        this.access = access;
    }

    /**
     * A null or blank q short-circuits with no queries. Otherwise one escaped pattern serves every
     * placeholder, and results come back as {q, groups}, with each group shaped {kind, label,
     * items}.
     */
    @GetMapping("/api/search")
    public Map<String, Object> search(@RequestParam(required = false) String q) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (q == null || q.isBlank()) {
            // A blank q is echoed as sent, whitespace included; only a non-blank q is echoed
            // trimmed.
            out.put("q", q == null ? "" : q);
            out.put("groups", List.of());
            return out;
        }
        // Backslash is escaped first so the backslashes added for % and _ are not doubled again;
        // for example, kw 50%_a\b becomes the pattern %50\%\_a\\b%, matched with ESCAPE '\'.
        String kw = q.trim();
        // 转义通配符再包 %, 使关键字里的 %、_ 按字面匹配
        String like = "%" + kw.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        List<Map<String, Object>> groups = new ArrayList<>();

        // API rows match on name, url or description (three placeholders, all bound to the same
        // pattern) and are ordered by most recently updated; the subtitle shows method and url.
        groups.add(group("api", "接口", db.query(
                "SELECT a.id, a.project_id, a.name, a.method, a.url, p.name AS project_name, p.id AS pid"
                        + " FROM api_def a JOIN project p ON p.id=a.project_id"
                        + " WHERE a.deleted=0 AND (a.name LIKE ? ESCAPE '\\' OR a.url LIKE ? ESCAPE '\\' OR a.description LIKE ? ESCAPE '\\')"
                        + " ORDER BY a.updated_at DESC",
                like, like, like),
                r -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", r.get("id"));
                    item.put("title", r.get("name"));
                    item.put("subtitle", r.get("method") + " " + r.get("url"));
                    item.put("project", r.get("project_name"));
                    item.put("projectId", r.get("pid"));
                    return item;
                }));

        // Test cases match on name only, newest update first.
        groups.add(group("case", "用例", db.query(
                "SELECT c.id, c.name, p.name AS project_name, p.id AS pid"
                        + " FROM test_case c JOIN project p ON p.id=c.project_id"
                        + " WHERE c.deleted=0 AND c.name LIKE ? ESCAPE '\\' ORDER BY c.updated_at DESC",
                like),
                r -> Map.of("id", r.get("id"), "title", r.get("name"),
                        "project", r.get("project_name"), "projectId", r.get("pid"))));

        // Mock rules match on path or name and are ordered by creation time, newest first.
        groups.add(group("mock", "Mock", db.query(
                "SELECT m.id, m.name, m.method, m.path, p.name AS project_name, p.id AS pid"
                        + " FROM mock_rule m JOIN project p ON p.id=m.project_id"
                        + " WHERE m.deleted=0 AND (m.path LIKE ? ESCAPE '\\' OR m.name LIKE ? ESCAPE '\\')"
                        + " ORDER BY m.created_at DESC",
                like, like),
                r -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", r.get("id"));
                    // A null or blank mock name falls back to the path as the title.
                    item.put("title", r.get("name") != null && !r.get("name").toString().isBlank()
                            ? r.get("name") : r.get("path"));
                    // The path is prefixed with a slash in the subtitle, so GET plus path a/b
                    // shows as GET /a/b.
                    item.put("subtitle", r.get("method") + " /" + r.get("path"));
                    item.put("project", r.get("project_name"));
                    item.put("projectId", r.get("pid"));
                    return item;
                }));

        // Environments match on name and are ordered by creation time ascending, oldest first.
        groups.add(group("env", "环境", db.query(
                "SELECT e.id, e.name, p.name AS project_name, p.id AS pid"
                        + " FROM environment e JOIN project p ON p.id=e.project_id"
                        + " WHERE e.deleted=0 AND e.name LIKE ? ESCAPE '\\' ORDER BY e.created_at",
                like),
                r -> Map.of("id", r.get("id"), "title", r.get("name"),
                        "project", r.get("project_name"), "projectId", r.get("pid"))));

        groups.add(group("note", "笔记", db.query(
                "SELECT n.id, n.title, n.content, p.name AS project_name, p.id AS pid"
                        + " FROM project_note n JOIN project p ON p.id=n.project_id"
                        + " WHERE n.deleted=0 AND (n.title LIKE ? ESCAPE '\\' OR n.content LIKE ? ESCAPE '\\')"
                        + " ORDER BY n.updated_at DESC",
                like, like),
                r -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", r.get("id"));
                    item.put("title", r.get("title"));
                    // The snippet is located with the trimmed keyword, not the escaped LIKE
                    // pattern.
                    item.put("snippet", snippet(Json.str(r, "content"), kw));
                    item.put("project", r.get("project_name"));
                    item.put("projectId", r.get("pid"));
                    return item;
                }));

        // Groups whose items all failed the permission check, or that had no rows at all, are
        // dropped from the response.
        groups.removeIf(g -> ((List<?>) g.get("items")).isEmpty());
        out.put("q", kw);
        out.put("groups", groups);
        return out;
    }

    /** 把查询行映射为命中项, 并滤掉无项目读权限的项 */
    private Map<String, Object> group(String kind, String label,
                                      List<Map<String, Object>> rows, Function<Map<String, Object>, Map<String, Object>> mapper) {
        // Rows are walked in query order; the database query itself has no LIMIT, so the cap is
        // applied here after permission filtering.
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("kind", kind);
        g.put("label", label);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> item = mapper.apply(r);
            Object pid = item.get("projectId");
            // An item without a projectId is kept without a permission check.
            if (pid != null && !access.canRead(String.valueOf(pid))) continue; // 无项目读权限不露
            items.add(item);
            // Counting only kept items means a group can still reach 20 even when earlier rows
            // belong to unreadable projects.
            if (items.size() >= GROUP_LIMIT) break;
        }
        g.put("items", items);
        return g;
    }

    /** 取命中关键字前后若干字符的摘要; 未命中时取开头 80 字符 */
    private static String snippet(String content, String kw) {
        if (content == null || content.isBlank()) return "";
        // Line breaks are flattened to spaces so the snippet stays single-line.
        String flat = content.replace("\r", " ").replace("\n", " ");
        // Matching is case-insensitive because both sides are lowercased before indexOf.
        int idx = flat.toLowerCase().indexOf(kw.toLowerCase());
        if (idx < 0) return flat.length() > 80 ? flat.substring(0, 80) : flat;
        // The window extends up to 40 characters on each side of the hit; for example, with
        // content of length 200 and a 3-character keyword at index 100, from=60 and to=143, giving
        // an ellipsis, 83 characters and another ellipsis.
        int from = Math.max(0, idx - 40);
        int to = Math.min(flat.length(), idx + kw.length() + 40);
        // An ellipsis is added only on a side that was actually cut; a hit at index 10 gives
        // from=0, so there is no leading ellipsis.
        return (from > 0 ? "…" : "") + flat.substring(from, to) + (to < flat.length() ? "…" : "");
    }
}
