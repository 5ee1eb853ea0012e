/*
 * Manages each project's environments (named sets of variables): create, update, soft-delete to a
 * recycle bin, restore, purge, and an inheritance preview. Every endpoint first finds the owning
 * project, from the path or the stored row, and checks read or write access on it before changing
 * data. Inheritance follows parent_id links. validateParent stops bad links when a parent is set,
 * and parentChain walks the links to build the root-first chain that effective() merges on top of
 * the global variables. In team mode maskFor decides, per row and per caller, whether values are
 * replaced by MASKED.
 */
package com.galbevio.api;

import com.galbevio.collab.AuthContext;
import com.galbevio.collab.CollabService;
import com.galbevio.collab.Principal;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 环境（环境变量集合）：每个项目可有多套。
 * 环境支持单继承：子环境的有效变量 = 父链（最远祖先 → 子）自上而下 merge，子覆盖父。
 *
 * 团队模式下：
 *  - 写接口走项目权限（ProjectAccess）；
 *  - owner_id 记为创建者；非 admin 用户查看他人创建的环境时只见 key，变量值脱敏（••••••）。
 * 单机模式下不脱敏，owner_id 留空。
 */
@RestController
public class EnvController {

    /**
     * All persistence goes through raw SQL here, and rows come back as maps keyed by column name.
     */
    private final Db db;
    private final ProjectAccess access;
    /**
     * Only isTeam() is used, and it switches on both owner recording and masking.
     */
    private final CollabService collab;

    /** 脱敏占位 */
    public static final String MASKED = "••••••";

    public EnvController(Db db, ProjectAccess access, CollabService collab) {
        this.db = db;
        this.access = access;
        this.collab = collab;
    }

    /** 列出项目的所有环境（团队模式下按可见性脱敏） */
    @GetMapping("/api/projects/{projectId}/envs")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        // Access is checked before any row is read, so a refused caller learns nothing about the
        // project's environments.
        access.requireRead(projectId);
        List<Map<String, Object>> rows = db.query(
                "SELECT * FROM environment WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId);
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // maskRow returns a copy, so the queried row is left untouched and unmasked rows are
            // returned as they are.
            out.add(maskFor(row) ? maskRow(row) : row);
        }
        return out;
    }

    @PostMapping("/api/projects/{projectId}/envs")
    public Map<String, Object> create(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        // The name is trimmed before the empty check, so a name of only spaces is rejected with
        // 400.
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "环境名称不能为空");
        String parentId = Json.str(body, "parentId");
        // selfId is null because a new environment cannot yet be anyone's ancestor, so the cycle
        // walk is skipped.
        validateParent(projectId, parentId, null);
        // The id is the first 8 characters of a random UUID, i.e. the hex block before its first
        // hyphen.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now();
        Principal p = AuthContext.current();
        // 团队模式：owner_id 记为创建者；否则留空
        String ownerId = collab.isTeam() && p != null ? p.id() : "";
        db.update("INSERT INTO environment(id,project_id,name,variables,parent_id,base_url,owner_id,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?)",
                id, projectId, name, varsOf(body), parentId, baseUrlOf(body), ownerId, now, now);
        // The row is re-read so the response carries every stored column, not only the inserted
        // ones.
        return db.queryOne("SELECT * FROM environment WHERE id=?", id);
    }

    @PutMapping("/api/envs/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // requireRow returns 404 for missing or soft-deleted rows, so an environment in the
        // recycle bin cannot be edited until it is restored.
        Map<String, Object> row = requireRow(id);
        // The project comes from the stored row, and the UPDATE never writes project_id, so an
        // environment cannot change projects.
        access.requireWrite(Json.str(row, "project_id"));
        // parentId 按"是否提供"区分：不传保留原值，传了才改（空串=取消继承）
        String parentId = body.containsKey("parentId") ? Json.str(body, "parentId") : Json.str(row, "parent_id");
        // Validation runs only when parentId is sent; a blank value returns early in
        // validateParent and clears inheritance.
        if (body.containsKey("parentId")) validateParent(Json.str(row, "project_id"), parentId, id);
        // A present key replaces the stored value even when its value is null, which varsOf turns
        // into "{}".
        String vars = body.containsKey("variables") ? varsOf(body) : Json.str(row, "variables");
        String baseUrl = body.containsKey("baseUrl") ? baseUrlOf(body) : Json.str(row, "base_url");
        // Every column is rewritten, each filled from the body when that key is present and
        // otherwise from the old row.
        db.update("UPDATE environment SET name=?, variables=?, parent_id=?, base_url=?, updated_at=? WHERE id=?",
                body.containsKey("name") ? Json.str(body, "name").trim() : Json.str(row, "name"),
                vars, parentId, baseUrl, Db.now(), id);
        return db.queryOne("SELECT * FROM environment WHERE id=?", id);
    }

    // 删除 = 软删（回收站），可从回收站恢复
    @DeleteMapping("/api/envs/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> row = requireRow(id);
        access.requireWrite(Json.str(row, "project_id"));
        // Child environments keep parent_id pointing here, but parentChain and validateParent only
        // load rows with deleted=0, so a trashed parent ends the child's chain.
        db.update("UPDATE environment SET deleted=1, updated_at=? WHERE id=?", Db.now(), id);
        return Map.of("deleted", id);
    }

    /** 环境回收站：软删的环境 */
    @GetMapping("/api/projects/{projectId}/envs/recycle-bin")
    public List<Map<String, Object>> recycleBin(@PathVariable String projectId) {
        access.requireRead(projectId);
        // Only summary columns are returned, with the most recently deleted first, because delete
        // sets updated_at.
        return db.query("SELECT id,name,updated_at,created_at FROM environment WHERE project_id=? AND deleted=1 ORDER BY updated_at DESC", projectId);
    }

    /** 从回收站恢复 */
    @PostMapping("/api/envs/{id}/restore")
    public Map<String, Object> restore(@PathVariable String id) {
        // The lookup has no deleted filter, so permission can be checked for a trashed row.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM environment WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该环境: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // The deleted=1 condition makes restoring an active environment update nothing, which is
        // reported as 404.
        if (db.update("UPDATE environment SET deleted=0, updated_at=? WHERE id=? AND deleted=1", Db.now(), id) == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该环境: " + id);
        }
        return db.queryOne("SELECT * FROM environment WHERE id=?", id);
    }

    /** 彻底删除（从回收站） */
    @DeleteMapping("/api/envs/{id}/purge")
    public Map<String, Object> purge(@PathVariable String id) {
        Map<String, Object> row = db.queryOne("SELECT project_id FROM environment WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该环境: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // Only trashed rows match, so an active environment must be soft-deleted before it can be
        // purged.
        if (db.update("DELETE FROM environment WHERE id=? AND deleted=1", id) == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该环境: " + id);
        }
        // 彻底删除时清掉引用它的父子关系
        db.update("UPDATE environment SET parent_id='' WHERE parent_id=?", id);
        return Map.of("purged", id);
    }

    /**
     * 环境继承预览：返回自顶向下合并后的有效变量，以及每个 KEY 最终来自哪个环境。
     * source 的值是来源环境名称；"全局变量" 表示来自全局变量。
     * 全局变量是所有环境的公共底座（最低优先级），子环境用同名 KEY 可以覆盖。
     * 输出顺序：全局变量（按 key）→ 父链自顶向下，每环境按自身 variables 的 key 顺序；
     * 子环境同名 KEY 覆盖但位置保留在首次出现处。
     */
    @GetMapping("/api/envs/{id}/effective")
    public Map<String, Object> effective(@PathVariable String id) {
        Map<String, Object> env = requireRow(id);
        access.requireRead(Json.str(env, "project_id"));
        // For C→B→A (C's parent is B) this is [A, B, C].
        List<Map<String, Object>> chain = parentChain(env);   // [最远祖先 … 当前]
        // 链上对当前用户需脱敏的环境，其变量值替换为占位；任一环境脱敏则 masked=true
        boolean anyMasked = false;
        // LinkedHashMap keeps a key at its first insertion when it is later overwritten. If global
        // K and parent B set K, and child C sets K, then K stays first with C's value and source
        // "C".
        Map<String, Object> merged = new LinkedHashMap<>();
        Map<String, String> source = new LinkedHashMap<>();
        // 全局变量是有效变量链的最底层：先放进来，后面环境同名 KEY 覆盖之
        for (Map<String, Object> row : db.query("SELECT gkey, gvalue FROM global_var ORDER BY gkey")) {
            String k = Json.str(row, "gkey");
            if (k.isBlank()) continue;
            merged.put(k, Json.str(row, "gvalue"));
            source.put(k, "全局变量");
        }
        for (Map<String, Object> node : chain) {
            // Masking is per node. A masked parent's values show as MASKED, but a key that an
            // unmasked child overrides shows the child's real value. Global values are never
            // masked.
            boolean nodeMasked = maskFor(node);
            if (nodeMasked) anyMasked = true;
            for (Map.Entry<String, Object> e : Json.map(Json.str(node, "variables")).entrySet()) {
                merged.put(e.getKey(), nodeMasked ? MASKED : e.getValue());
                source.put(e.getKey(), Json.str(node, "name"));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("envId", id);
        // The chain is reduced to id and name per node, root first.
        out.put("chain", chain.stream()
                .map(n -> Map.of("id", Json.str(n, "id"), "name", Json.str(n, "name")))
                .toList());
        out.put("merged", merged);
        out.put("source", source);
        out.put("masked", anyMasked);
        return out;
    }

    /** 团队模式下，环境变量对当前用户是否脱敏（admin / 单机模式不脱敏；其他成员只能看自己的或公共的明文） */
    private boolean maskFor(Map<String, Object> envRow) {
        // Single-user mode never masks.
        if (!collab.isTeam()) return false;
        Principal p = AuthContext.current();
        if (p == null || p.isAdmin()) return false;
        String ownerId = Json.str(envRow, "owner_id");
        // A blank owner means a public environment. Values are masked only when an owner is set
        // and differs from the caller.
        return !ownerId.isBlank() && !p.id().equals(ownerId);
    }

    /** 把环境行脱敏：保留 key 列表，把 value 全替换为 ••••••，标 masked=true */
    private Map<String, Object> maskRow(Map<String, Object> row) {
        // The input row is copied so the caller's map is not modified.
        Map<String, Object> out = new LinkedHashMap<>(row);
        Map<String, Object> vars = Json.map(Json.str(row, "variables"));
        Map<String, Object> keysOnly = new LinkedHashMap<>();
        vars.keySet().forEach(k -> keysOnly.put(k, MASKED));
        // variables stays a JSON string, like unmasked rows, so clients parse both the same way.
        out.put("variables", Json.toJson(keysOnly));
        out.put("masked", true);
        return out;
    }

    /** 沿 parent_id 向上遍历环境链，返回 [最远祖先 … 当前环境] */
    private List<Map<String, Object>> parentChain(Map<String, Object> env) {
        List<Map<String, Object>> chain = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Map<String, Object> cur = env;
        // The walk stops at a missing or trashed parent, after 10 nodes, or when seen.add fails on
        // a repeated id, so cyclic stored data cannot loop forever.
        while (cur != null && chain.size() < 10 && seen.add(Json.str(cur, "id"))) {
            // Inserting at index 0 makes the list root-first while the walk goes upward.
            chain.add(0, cur);
            String parentId = Json.str(cur, "parent_id");
            cur = parentId.isBlank() ? null
                    : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", parentId);
        }
        return chain;
    }

    /** 校验 parentId：空合法；否则父环境须存在、且与当前环境同项目、不能形成环 */
    private void validateParent(String projectId, String parentId, String selfId) {
        if (parentId == null || parentId.isBlank()) return;
        Map<String, Object> parent = db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", parentId);
        if (parent == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "父环境不存在: " + parentId);
        if (!Json.str(parent, "project_id").equals(projectId))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "父环境必须属于同一项目");
        if (selfId == null) return;   // 新建没有自身，无需检测环
        // 从候选父环境向上追溯：若撞到自身 → 成环
        int i = 0;
        Map<String, Object> cur = parent;
        // Checks the candidate and up to nine of its ancestors. Setting A's parent to C where
        // C→B→A visits C, B, then A, and fails with 400; choosing itself fails at once.
        while (cur != null && i++ < 10) {
            if (selfId.equals(Json.str(cur, "id")))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "不能选择自己的后代作为父环境（会形成继承环）");
            String up = Json.str(cur, "parent_id");
            cur = up.isBlank() ? null : db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", up);
        }
    }

    private String baseUrlOf(Map<String, Object> body) {
        return Json.str(body, "baseUrl").trim().replaceAll("/+$", "");
    }

    /** 取未软删的环境行，不存在 404 */
    private Map<String, Object> requireRow(String id) {
        Map<String, Object> row = db.queryOne("SELECT * FROM environment WHERE id=? AND deleted=0", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "环境不存在: " + id);
        return row;
    }

    @SuppressWarnings("unchecked")
    private String varsOf(Map<String, Object> body) {
        Object v = body.get("variables");
        if (v == null) return "{}";
        try {
            // A string is parsed and re-serialized, which normalizes its formatting; a string that
            // does not parse becomes 400 below.
            if (v instanceof String s) return s.isBlank() ? "{}" : Json.M.writeValueAsString(Json.M.readTree(s));
            // 列表形态 [{key,value,disabled}]——写库前过滤掉空 key 与已禁用项
            if (v instanceof List<?> rows) {
                Map<String, Object> obj = new LinkedHashMap<>();
                for (Object o : rows) {
                    if (o instanceof Map<?, ?> m) {
                        // The key goes through String.valueOf and rows without one are skipped. A
                        // duplicate key takes the later value at its first position, e.g.
                        // [{a:1},{b,disabled},{a:2}] gives {"a":2}.
                        String k = String.valueOf(((Map<String, Object>) m).getOrDefault("key", ""));
                        if (!k.isBlank() && !Boolean.TRUE.equals(m.get("disabled"))) obj.put(k, m.get("value"));
                    }
                }
                return Json.M.writeValueAsString(obj);
            }
            // Any other value, such as a JSON object, is serialized as given.
            return Json.M.writeValueAsString(v);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "variables 格式非法");
        }
    }
}
