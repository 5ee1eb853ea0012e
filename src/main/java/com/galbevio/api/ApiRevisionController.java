/*
 * Lists an API's stored revisions, shows one with its snapshot, and rolls the API back to one.
 * Each endpoint first requires the API to be non-deleted and then checks project access on its
 * project_id. Rollback writes every column in ApiRevisions.CONTENT_COLS from the parsed snapshot
 * into api_def, using the same optional rev check as the update endpoint. Inside one transaction
 * it then hands the pre-rollback row and the re-read row to ApiRevisions.archiveIfChanged.
 */
package com.galbevio.api;

import com.galbevio.collab.AuditSupport;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 接口定义版本历史（api_revision）。
 *
 * 回滚时把快照内容覆盖回接口，并把回滚前状态归档一版（可再回滚回来）。
 * 查看需项目读权限，回滚需项目写权限。
 */
@RestController
public class ApiRevisionController {

    private final Db db;
    private final ProjectAccess access;
    public ApiRevisionController(Db db, ProjectAccess access) { this.db = db; this.access = access; }

    /** 版本列表（最新在前，轻量字段不带 snapshot 大字段） */
    @GetMapping("/api/apis/{id}/revisions")
    public List<Map<String, Object>> list(@PathVariable String id) {
        Map<String, Object> api = requireVisible(id);
        access.requireRead(Json.str(api, "project_id"));
        // Ordered by revision id descending; the snapshot column is left out to keep the list
        // light.
        return db.query("SELECT id, api_id, project_id, rev, source, note, label, content_hash, created_by, created_at "
                + "FROM api_revision WHERE api_id=? ORDER BY id DESC", id);
    }

    /** 单版详情（含 snapshot） */
    @GetMapping("/api/apis/{id}/revisions/{revId}")
    public Map<String, Object> detail(@PathVariable String id, @PathVariable long revId) {
        Map<String, Object> api = requireVisible(id);
        access.requireRead(Json.str(api, "project_id"));
        // The api_id condition makes a revId that belongs to another API give 404 through this
        // path.
        Map<String, Object> rev = db.queryOne("SELECT * FROM api_revision WHERE id=? AND api_id=?", revId, id);
        if (rev == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "版本不存在: " + revId);
        return rev;
    }

    /** 回滚到指定版：把内容列覆盖为快照值，并归档回滚前状态 */
    @PostMapping("/api/apis/{id}/revisions/{revId}/rollback")
    public Map<String, Object> rollback(@PathVariable String id, @PathVariable long revId,
                                        @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> api = requireVisible(id);
        access.requireWrite(Json.str(api, "project_id"));

        Map<String, Object> rev = db.queryOne("SELECT * FROM api_revision WHERE id=? AND api_id=?", revId, id);
        if (rev == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "版本不存在: " + revId);
        Map<String, Object> snap = ApiRevisions.parseSnapshot(Json.str(rev, "snapshot"));
        // An empty map from parseSnapshot is rejected before any write is made.
        if (snap.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "该版本快照缺失或非法，无法回滚");

        // A missing body is passed to revOf as an empty map; a negative result turns off the rev
        // check.
        long expectRev = AuditSupport.revOf(body == null ? Map.of() : body); // 乐观锁
        String who = AuditSupport.currentUserId();
        // 内容列覆盖为快照值，快照缺的列置空串；rev 自增
        java.util.List<Object> args = new java.util.ArrayList<>();
        StringBuilder sets = new StringBuilder();
        // Builds "colA=?,colB=?" in CONTENT_COLS order with the args in the same order; a column
        // absent from the snapshot is set to "".
        for (String col : ApiRevisions.CONTENT_COLS) {
            if (sets.length() > 0) sets.append(',');
            sets.append(col).append("=?");
            args.add(snap.getOrDefault(col, ""));
        }
        sets.append(",updated_by=?,updated_at=?"); args.add(who); args.add(Db.now());
        // rev=rev+1 needs no placeholder. With three columns the args are [a,b,c,who,now,id], plus
        // expectRev when locking.
        sets.append(",rev=rev+1"); args.add(id);
        String fsql;
        Object[] fargs;
        if (expectRev >= 0) {
            fsql = "UPDATE api_def SET " + sets + " WHERE id=? AND rev=?";
            fargs = java.util.Arrays.copyOf(args.toArray(), args.size() + 1);
            fargs[fargs.length - 1] = expectRev;
        } else {
            fsql = "UPDATE api_def SET " + sets + " WHERE id=?";
            fargs = args.toArray();
        }
        db.transact(() -> { // 覆盖与归档回滚前状态在同一事务内
            if (db.update(fsql, fargs) == 0) {
                Map<String, Object> fresh = db.queryOne("SELECT updated_by, updated_at FROM api_def WHERE id=?", id);
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "该接口已被 " + AuditSupport.who(db, fresh == null ? "" : Json.str(fresh, "updated_by"))
                        + " 于 " + AuditSupport.hhmm(fresh == null ? "" : Json.str(fresh, "updated_at"))
                        + " 修改，请刷新后重试");
            }
            // api is the row read before the rollback, so it is the "before" state of the
            // comparison.
            ApiRevisions.archiveIfChanged(db, api, db.queryOne("SELECT * FROM api_def WHERE id=?", id),
                    "ui", "回滚前状态");
        });
        return db.queryOne("SELECT * FROM api_def WHERE id=?", id);
    }

    private Map<String, Object> requireVisible(String id) {
        Map<String, Object> api = db.queryOne("SELECT * FROM api_def WHERE id=? AND deleted=0", id);
        if (api == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "接口不存在: " + id);
        return api;
    }
}
