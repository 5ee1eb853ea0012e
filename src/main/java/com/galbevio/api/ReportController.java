/*
 * Endpoints for a project's test reports (list, detail, HTML export, delete) and for exporting a
 * perf_run as HTML, JSON or CSV. Report endpoints keyed by report id resolve the owning project
 * through reportProject, which throws 404, then ask ProjectAccess for read or write permission;
 * the perf export loads its row first and checks the row's own project_id. Summary, detail, config
 * and series columns hold JSON text and are expanded with Json.map or Json.list before being
 * returned. Deleting a report also removes the UI run screenshots named by its summary's uiRunId
 * when UiShotsService was injected.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.report.ReportHtmlExporter;
import com.galbevio.store.Db;
import com.galbevio.ui.UiShotsService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 测试报告管理：查询 + 删除 + 导出
 */
@RestController
public class ReportController {

    private final Db db;
    private final ReportHtmlExporter exporter;
    private final ProjectAccess access;    // 项目权限
    /** 可选注入（@Autowired required=false）——删除报告时清理其关联的 UI 运行截图。 */
    private UiShotsService uiShots;

    /**
     * Left null when no UiShotsService bean exists; delete checks for that.
     */
    @Autowired(required = false)
    public void setUiShots(UiShotsService s) { this.uiShots = s; }

    public ReportController(Db db, ReportHtmlExporter exporter, ProjectAccess access) {
        this.db = db;
        this.exporter = exporter;
        this.access = access;
    }

    /**
     * 列出项目测试报告（按时间倒序，limit 200）。
     * 可按 type 过滤（case / suite），其它值或缺省返回全部。
     */
    @GetMapping("/api/projects/{projectId}/reports")
    public List<Map<String, Object>> list(@PathVariable String projectId,
                                          @RequestParam(required = false) String type) {
        access.requireRead(projectId);   // 项目不可见 → 403
        // Only "case" and "suite" filter; any other value, e.g. "perf", returns all types, newest
        // first with id as tiebreaker, at most 200 rows.
        boolean filter = "case".equals(type) || "suite".equals(type);
        List<Map<String, Object>> rows = filter
                ? db.query("SELECT id,case_id,case_name,summary,created_at,type,suite_id FROM test_report "
                + "WHERE project_id=? AND type=? ORDER BY created_at DESC, id DESC LIMIT 200", projectId, type)
                : db.query("SELECT id,case_id,case_name,summary,created_at,type,suite_id FROM test_report "
                + "WHERE project_id=? ORDER BY created_at DESC, id DESC LIMIT 200", projectId);
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Map<String, Object> r : rows) {
            // Each row is copied and given summaryMap, the parsed summary, while the raw summary
            // text is kept alongside it.
            Map<String, Object> m = new LinkedHashMap<>(r);
            m.put("summaryMap", Json.map(Json.str(r, "summary")));
            out.add(m);
        }
        return out;
    }

    /** 按报告 id 查其所属项目（供 id-keyed 端点做项目级 ACL） */
    private String reportProject(String id) {
        // Resolving the project first means an unknown report id yields 404 before any permission
        // decision.
        Map<String, Object> row = db.queryOne("SELECT project_id FROM test_report WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "测试报告不存在: " + id);
        return Json.str(row, "project_id");
    }

    /** 测试报告详情（含解析后的 steps） */
    @GetMapping("/api/reports/{id}")
    public Map<String, Object> get(@PathVariable String id) {
        access.requireRead(reportProject(id));
        Map<String, Object> row = db.queryOne("SELECT * FROM test_report WHERE id=?", id);
        // The row is read again after the permission check, and this second null check covers a
        // report deleted between the two queries.
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "测试报告不存在: " + id);
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("summaryMap", Json.map(Json.str(row, "summary")));
        // steps is the parsed detail column.
        out.put("steps", Json.list(Json.str(row, "detail")));
        return out;
    }

    /** 导出单条测试报告 HTML */
    @GetMapping("/api/reports/{id}/export")
    public ResponseEntity<byte[]> exportCaseReport(@PathVariable String id) {
        access.requireRead(reportProject(id));
        Map<String, Object> row = db.queryOne("SELECT * FROM test_report WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "测试报告不存在: " + id);
        return html("case-report-" + id + ".html", exporter.caseReportHtml(row));
    }

    /**
     * 导出性能压测报告。默认 HTML 报告；
     * ?format=csv → 仅趋势序列 CSV；?format=json → 完整 JSON（含 series/summary/config）。
     */
    @GetMapping("/api/perf-runs/{id}/export")
    public ResponseEntity<byte[]> exportPerfReport(
            @PathVariable String id,
            @RequestParam(required = false) String format) {
        // The perf row is loaded before the permission check, so a missing id gives 404 and an
        // existing one is checked against its own project.
        Map<String, Object> row = db.queryOne("SELECT * FROM perf_run WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "压测记录不存在: " + id);
        access.requireRead(Json.str(row, "project_id"));   // 按记录所属项目校验
        // format is compared case-insensitively: json and csv pick those exports, anything else,
        // including no value, falls through to HTML.
        if ("json".equalsIgnoreCase(format)) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("id", row.get("id"));
            doc.put("status", row.get("status"));
            doc.put("sceneName", row.get("scene_name"));
            doc.put("createdAt", row.get("created_at"));
            doc.put("finishedAt", row.get("finished_at"));
            doc.put("error", row.get("error"));
            doc.put("config", Json.map(Json.str(row, "config")));
            doc.put("summary", Json.map(Json.str(row, "summary")));
            // config, summary and series are parsed so the download holds nested JSON rather than
            // escaped strings.
            doc.put("series", Json.list(Json.str(row, "series")));
            byte[] json = Json.toJson(doc).getBytes(StandardCharsets.UTF_8);
            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=perf-report-" + id + ".json")
                    .contentType(MediaType.APPLICATION_JSON).body(json);
        }
        if ("csv".equalsIgnoreCase(format)) {
            List<Map<String, Object>> series = Json.list(Json.str(row, "series"));
            // Each series point becomes one line in header order; the activeVus column is filled
            // from the point's vus key, and missing keys give empty cells.
            StringBuilder sb = new StringBuilder("sec,activeVus,requests,qps,avgMs,minMs,p50Ms,p95Ms,maxMs,errors,errorRate\n");
            for (Map<String, Object> p : series) {
                sb.append(csv(p.get("sec"))).append(',').append(csv(p.get("vus"))).append(',')
                        .append(csv(p.get("requests"))).append(',').append(csv(p.get("qps"))).append(',')
                        .append(csv(p.get("avgMs"))).append(',').append(csv(p.get("minMs"))).append(',')
                        .append(csv(p.get("p50Ms"))).append(',').append(csv(p.get("p95Ms"))).append(',')
                        .append(csv(p.get("maxMs"))).append(',').append(csv(p.get("errors"))).append(',')
                        .append(csv(p.get("errorRate"))).append('\n');
            }
            byte[] bytes = ("\ufeff" + sb).getBytes(StandardCharsets.UTF_8); // 带 BOM，便于 Excel 识别 UTF-8
            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=perf-series-" + id + ".csv")
                    .contentType(MediaType.parseMediaType("text/csv")).body(bytes);
        }
        return html("perf-report-" + id + ".html", exporter.perfReportHtml(row));
    }

    /** CSV 单元格转义：含逗号/引号/换行则整体双引号包裹 */
    private static String csv(Object v) {
        // null becomes an empty cell; a value containing a comma, quote or newline is wrapped in
        // quotes with inner quotes doubled, e.g. a"b,c becomes "a""b,c".
        String s = v == null ? "" : String.valueOf(v);
        return (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0) ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    /**
     * Encodes as UTF-8 and marks the response as an attachment so browsers download it under the
     * given filename.
     */
    private ResponseEntity<byte[]> html(String filename, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=" + filename)
                .contentType(MediaType.TEXT_HTML).body(bytes);
    }

    @DeleteMapping("/api/reports/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        // 删除报告需写权限
        access.requireWrite(reportProject(id));
        // The summary is read before the DELETE because it holds the uiRunId needed to find the
        // screenshots afterwards.
        Map<String, Object> row = db.queryOne("SELECT summary FROM test_report WHERE id=?", id);
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "测试报告不存在: " + id);
        db.update("DELETE FROM test_report WHERE id=?", id);
        // 清理该报告 summary 中 uiRunId 对应的 UI 运行截图
        if (uiShots != null)
            uiShots.deleteRunShots(Json.str(Json.map(Json.str(row, "summary")), "uiRunId"));
        return Map.of("deleted", id);
    }
}
