/*
 * Keeps the global_var table behind two endpoints. list returns every row ordered by gkey. replace
 * first checks body.vars entirely in memory, then deletes all rows and inserts the kept entries
 * inside db.transact, all with one timestamp.
 */
package com.galbevio.api;

import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 全局变量 REST —— 列表查询与全量覆盖保存。
 */
@RestController
public class GlobalVarController {

    private final Db db;

    public GlobalVarController(Db db) {
        this.db = db;
    }

    @GetMapping("/api/global-vars")
    public List<Map<String, Object>> list() {
        return db.query("SELECT gkey, gvalue, remark, updated_at FROM global_var ORDER BY gkey");
    }

    /** 全量覆盖保存：body.vars = [{ "key": "...", "value": "...", "remark": "..." }]；空键跳过，重复键报错 */
    @PutMapping("/api/global-vars")
    public Map<String, Object> replace(@RequestBody Map<String, Object> body) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // If "vars" is missing or is not a list, rows stays empty, and the DELETE below still runs
        // and clears the table.
        Object raw = body.get("vars");
        if (raw instanceof List<?> list) {
            Map<String, Boolean> seen = new LinkedHashMap<>();
            for (Object o : list) {
                // Entries that are not objects are skipped silently.
                if (!(o instanceof Map<?, ?>)) continue;
                @SuppressWarnings("unchecked") var r = (Map<String, Object>) o;
                String k = Json.str(r, "key").trim();
                if (k.isEmpty()) continue;
                // Keys are trimmed before the duplicate check, so "a" and " a " collide. The 400
                // is thrown before any database write.
                if (seen.put(k, Boolean.TRUE) != null)
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "全局变量键重复: " + k);
                rows.add(r);
            }
        }
        String now = Db.now();
        db.transact(() -> {
            db.update("DELETE FROM global_var");
            for (var r : rows) {
                // A null value is stored as ""; anything else is stringified, so 42 becomes "42".
                Object v = r.get("value");
                db.update("INSERT INTO global_var(gkey,gvalue,remark,updated_at) VALUES(?,?,?,?)",
                    Json.str(r, "key").trim(), v == null ? "" : String.valueOf(v), Json.str(r, "remark"), now);
            }
        });
        // The count covers only the rows kept after blank-key and non-object entries were skipped.
        return Map.of("count", rows.size());
    }
}
