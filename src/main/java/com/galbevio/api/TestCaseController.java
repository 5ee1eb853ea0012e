/*
 * Serves REST endpoints for test cases in the test_case table: filtered listing, create, update
 * with an optional optimistic lock, review transitions logged to case_review_log, soft delete with
 * a recycle bin, restore, purge and synchronous runs through CaseRunner. Every endpoint that takes
 * a case id first loads the live row through require, then checks read or write permission against
 * that row's project_id, so a missing or deleted case fails with 404 before any access check.
 * Steps always pass through stepsOf before they are written, so stored steps stay in one compact
 * JSON form that update later compares against.
 */
package com.galbevio.api;

import com.galbevio.collab.AuditSupport;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.exec.BlockSteps;
import com.galbevio.core.exec.CaseAssets;
import com.galbevio.core.exec.CaseRunner;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/** 测试用例增删改查。steps 整体为一段 JSON，服务端校验可解析并校验流程步骤。 */
@RestController
public class TestCaseController {
    private final Db db;
    private final CaseRunner caseRunner;
    private final ProjectAccess access;
    public TestCaseController(Db db, CaseRunner caseRunner, ProjectAccess access) {
        this.db = db; this.caseRunner = caseRunner; this.access = access;
    }

    /** 内部复用的无过滤列表；HTTP 端点 /cases 支持筛选。 */
    public List<Map<String, Object>> list(String projectId) { return list(projectId, null, null, null); }

    @GetMapping("/api/projects/{projectId}/cases")
    public List<Map<String, Object>> list(@PathVariable String projectId,
                                          @RequestParam(required = false) String priority,
                                          @RequestParam(required = false) String reviewStatus,
                                          @RequestParam(required = false) String tag) {
        // Only non-deleted rows of the project are returned; each optional filter below appends
        // one condition and one bound argument, so placeholders and args stay in the same order.
        access.requireRead(projectId);
        String sql = "SELECT * FROM test_case WHERE project_id=? AND deleted=0";
        List<Object> args = new ArrayList<>(List.of(projectId));
        // Priority is trimmed and upper-cased before binding; a blank value adds no filter at all.
        if (priority != null && !priority.isBlank()) { sql += " AND priority=?"; args.add(priority.trim().toUpperCase()); }
        if (reviewStatus != null && !reviewStatus.isBlank()) { sql += " AND review_status=?"; args.add(reviewStatus.trim()); }
        if (tag != null && !tag.isBlank()) {
            // 转义 LIKE 通配符（以 ! 作转义符）
            String needle = tag.trim().replace("!", "!!").replace("%", "!%").replace("_", "!_");
            // With ! as the escape character, a tag such as 50%_off becomes 50!%!_off, and the
            // bound pattern %50!%!_off% matches it as a literal substring anywhere in tags; ! is
            // doubled first so the escapes added afterwards are not escaped again.
            sql += " AND tags LIKE ? ESCAPE '!'"; args.add("%" + needle + "%");
        }
        sql += " ORDER BY updated_at DESC";
        return db.query(sql, args.toArray());
    }

    @GetMapping("/api/cases/{id}")
    public Map<String, Object> get(@PathVariable String id) {
        // require skips soft-deleted rows, so a case in the recycle bin reads as 404 here.
        Map<String, Object> row = require(id);
        access.requireRead(Json.str(row, "project_id"));
        return row;
    }

    @PostMapping("/api/projects/{projectId}/cases")
    public Map<String, Object> create(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        // A name that is blank after trimming is rejected with 400 before anything is written.
        String name = Json.str(body, "name").trim();
        if (name.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "用例名称不能为空");
        // The id is the first 8 characters of a random UUID string, which is its first hex group.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = Db.now(), who = AuditSupport.currentUserId();
        // New cases always start as unreviewed, with creator and last editor both set to the
        // current user and identical created and updated timestamps.
        db.update("INSERT INTO test_case(id,project_id,name,steps,dataset,dataset_id,priority,tags,"
                        + "review_status,created_by,updated_by,created_at,updated_at) "
                        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                id, projectId, name, stepsOf(body), datasetOf(body), datasetIdOf(body),
                CaseAssets.normalizePriority(body.get("priority")),
                CaseAssets.normalizeTags(body.get("tags")),
                "unreviewed", who, who, now, now);
        // The row is re-read so the response carries the stored, normalized values.
        return require(id);
    }

    @PutMapping("/api/cases/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // rev comes from the request body; a negative value skips the optimistic lock and takes
        // the else branch below.
        long rev = AuditSupport.revOf(body);
        String who = AuditSupport.currentUserId();
        String steps = stepsOf(body);
        String reviewStatus = Json.str(row, "review_status");
        // 规范化后再比：排除只改元数据（优先级/标签）被空白差异误判为步骤变更
        boolean stepsChanged = !steps.equals(normalizeSteps(Json.str(row, "steps")));
        String toReview = stepsChanged ? CaseAssets.afterStepsChange(reviewStatus) : null; // 步骤变更时转入重新评审
        List<Object> args = new ArrayList<>();
        // name, steps, dataset and dataset_id are always overwritten, so a body without steps
        // stores [] and one without dataset stores an empty string; priority and tags change only
        // when their keys are present.
        String sql = "UPDATE test_case SET name=?, steps=?, dataset=?, dataset_id=?, updated_by=?, updated_at=?";
        args.add(Json.str(body, "name").trim()); args.add(steps); args.add(datasetOf(body)); args.add(datasetIdOf(body));
        args.add(who); args.add(Db.now());
        if (body.containsKey("priority")) { sql += ", priority=?"; args.add(CaseAssets.normalizePriority(body.get("priority"))); }
        if (body.containsKey("tags")) { sql += ", tags=?"; args.add(CaseAssets.normalizeTags(body.get("tags"))); }
        // review_status is written only when steps changed, and the new value is
        // CaseAssets.afterStepsChange applied to the current status.
        if (toReview != null) { sql += ", review_status=?"; args.add(toReview); }
        // id is added after all SET arguments so that it lines up with the WHERE id=? appended
        // below, and rev, when used, follows it.
        args.add(id);
        if (rev >= 0) {
            // With rev 3 in the body, the statement matches only a row that is still at rev 3 and
            // raises it to 4; if another save already moved it to 4, zero rows change and the 409
            // below names the last editor and the time.
            sql += ", rev=rev+1 WHERE id=? AND rev=? AND deleted=0"; args.add(rev);
            if (db.update(sql, args.toArray()) == 0) {
                // The reload has no deleted filter, so it can still report the last editor; if the
                // row is gone, empty strings are passed to who and hhmm.
                Map<String, Object> fresh = db.queryOne("SELECT updated_by, updated_at FROM test_case WHERE id=?", id);
                throw new ResponseStatusException(HttpStatus.CONFLICT, "该用例已被 "
                        + AuditSupport.who(db, fresh == null ? "" : Json.str(fresh, "updated_by")) + " 于 "
                        + AuditSupport.hhmm(fresh == null ? "" : Json.str(fresh, "updated_at"))
                        + " 修改，请刷新后重试（[查看差异并覆盖] / [放弃我的改动]）");
            }
        } else {
            // Without rev, the last writer wins and the row count is ignored; the final require
            // still turns a vanished case into 404.
            sql += " WHERE id=? AND deleted=0";
            db.update(sql, args.toArray());
        }
        // The log entry is written only after the update; a 409 throws before any log row is
        // added.
        if (toReview != null) reviewLog(id, reviewStatus, toReview, who, "步骤变更自动转入重新评审");
        return require(id);
    }

    /** 评审操作 approve / reject / reset。 */
    @PostMapping("/api/cases/{id}/review")
    public Map<String, Object> review(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // reviewTarget maps the action to a target status and returns null for any action it does
        // not accept.
        String to = CaseAssets.reviewTarget(body.get("action"));
        if (to == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "action 必须是 approve/reject/reset，收到: " + Json.str(body, "action"));
        String from = Json.str(row, "review_status");
        String who = AuditSupport.currentUserId();
        String comment = Json.str(body, "comment").trim();
        // The status is set straight to the target whatever the current one is; unlike update,
        // updated_by is not touched.
        db.update("UPDATE test_case SET review_status=?, updated_at=? WHERE id=? AND deleted=0", to, Db.now(), id);
        // Every review action is logged with its before and after status, even when the two are
        // equal.
        reviewLog(id, from, to, who, comment);
        return require(id);
    }

    /** 单个用例评审留痕，seq 倒序（最新在前）。 */
    @GetMapping("/api/cases/{id}/review-log")
    public List<Map<String, Object>> reviewLog(@PathVariable String id) {
        Map<String, Object> row = require(id);
        access.requireRead(Json.str(row, "project_id"));
        List<Map<String, Object>> logs = db.query(
                "SELECT seq,case_id,from_status,to_status,operator,comment,created_at "
                        + "FROM case_review_log WHERE case_id=? ORDER BY seq DESC", id);
        // Empty operator ids are left as they are; the others are replaced only in the returned
        // maps, not in the table.
        for (Map<String, Object> l : logs) {       // operator 存 id，展示转名称
            String op = Json.str(l, "operator");
            if (!op.isEmpty()) l.put("operator", AuditSupport.who(db, op));
        }
        return logs;
    }

    /**
     * A null from-status or comment is stored as an empty string, so a case with no previous
     * status logs an empty from_status.
     */
    private void reviewLog(String caseId, String from, String to, String operator, String comment) {
        db.update("INSERT INTO case_review_log(case_id,from_status,to_status,operator,comment,created_at) "
                        + "VALUES(?,?,?,?,?,?)",
                caseId, from == null ? "" : from, to, operator, comment == null ? "" : comment, Db.now());
    }

    private String normalizeSteps(String raw) {
        // 规范化用于冲突判定的 steps 比较；空串按空数组（save 端 stepsOf 已统一），坏 JSON 按原串。
        try {
            // Parsing and re-serializing gives the same compact text that stepsOf writes; for
            // example, stored [ {"a": 1} ] becomes [{"a":1}].
            return Json.M.writeValueAsString(
                    Json.M.readTree(raw == null || raw.isBlank() ? "[]" : raw));
        } catch (Exception e) {
            // Stored text that cannot be parsed is returned unchanged, so it never equals the
            // output of stepsOf and always counts as a steps change.
            return raw == null ? "" : raw;
        }
    }

    /** 移入回收站（软删除）。 */
    @DeleteMapping("/api/cases/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        Map<String, Object> row = require(id);
        access.requireWrite(Json.str(row, "project_id"));
        // The row is kept so it can be restored or purged; updated_at is refreshed, so it sorts
        // first in the recycle bin.
        db.update("UPDATE test_case SET deleted=1, updated_at=? WHERE id=?", Db.now(), id);
        return Map.of("deleted", id);
    }

    @GetMapping("/api/projects/{projectId}/cases/recycle-bin")
    public List<Map<String, Object>> recycleBin(@PathVariable String projectId) {
        access.requireRead(projectId);
        // Only a short summary of the project's trashed rows is returned, most recently changed
        // first.
        return db.query("SELECT id,name,updated_at,created_at FROM test_case "
                + "WHERE project_id=? AND deleted=1 ORDER BY updated_at DESC", projectId);
    }

    @PostMapping("/api/cases/{id}/restore")
    public Map<String, Object> restore(@PathVariable String id) {
        // The lookup has no deleted filter so the permission check can use the case's project; the
        // guarded update below then gives 404 when the case exists but is not in the recycle bin.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM test_case WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该用例: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        if (db.update("UPDATE test_case SET deleted=0, updated_at=? WHERE id=? AND deleted=1", Db.now(), id) == 0)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该用例: " + id);
        return require(id);
    }

    @DeleteMapping("/api/cases/{id}/purge")
    public Map<String, Object> purge(@PathVariable String id) {
        Map<String, Object> row = db.queryOne("SELECT project_id FROM test_case WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该用例: " + id);
        access.requireWrite(Json.str(row, "project_id"));
        // Only a trashed case can be removed for good; a live case makes the DELETE match zero
        // rows and gives 404.
        if (db.update("DELETE FROM test_case WHERE id=? AND deleted=1", id) == 0)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "回收站中没有该用例: " + id);
        return Map.of("purged", id);
    }

    /** 执行单条用例（同步）。body: { "envId": "...可选" }。 */
    @PostMapping("/api/cases/{id}/run")
    public Map<String, Object> run(@PathVariable String id,
                                   @RequestBody(required = false) Map<String, Object> body) {
        // Running needs only read permission; with no body at all, envId is passed to CaseRunner
        // as null.
        Map<String, Object> testCase = require(id);
        access.requireRead(Json.str(testCase, "project_id"));
        String envId = body == null ? null : Json.str(body, "envId");
        return caseRunner.run(testCase, envId);
    }

    private String datasetOf(Map<String, Object> body) {
        // Any non-null value is stored as its String.valueOf text, and an absent key becomes an
        // empty string; dataset_id below follows the same rule.
        Object v = body.get("dataset");
        return v == null ? "" : String.valueOf(v);
    }

    private String datasetIdOf(Map<String, Object> body) {
        Object v = body.get("dataset_id");
        return v == null ? "" : String.valueOf(v);
    }

    /** 校验并归一化 steps：必须能解析，且通过流程步骤校验。 */
    private String stepsOf(Map<String, Object> body) {
        Object v = body.get("steps");
        // A missing steps key is stored as an empty array.
        if (v == null) return "[]";
        String s;
        // A string is parsed and re-serialized, with blank becoming [], while any other value,
        // such as a list from the JSON body, is serialized directly; either way the result is
        // compact JSON text.
        try {
            // 已是字符串则校验解析；否则序列化对象/数组。
            s = v instanceof String str ? (str.isBlank() ? "[]": Json.M.writeValueAsString(Json.M.readTree(str)))
                    : Json.M.writeValueAsString(v);
        } catch (Exception e) {
            // Any parse or serialization failure becomes 400, and the underlying message is
            // dropped.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "steps 格式非法");
        }
        // The compact text is parsed back into a list for BlockSteps.validateFlowSteps, which
        // returns null when the steps are valid or a message that is sent back as the 400 reason.
        String problem = BlockSteps.validateFlowSteps(Json.list(s));
        if (problem != null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, problem);
        return s;
    }

    private Map<String, Object> require(String id) {
        // This is the central lookup for live cases; soft-deleted rows are invisible to every
        // endpoint that uses it.
        Map<String, Object> row = db.queryOne("SELECT * FROM test_case WHERE id=? AND deleted=0", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "测试用例不存在: " + id);
        return row;
    }
}
