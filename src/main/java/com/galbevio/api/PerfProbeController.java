/*
 * Exposes HTTP endpoints for capacity probes and for running a diagnosis on a perf run. Start,
 * cancel and list pass through to PerfProbeService. Status reads try the service's in-memory live
 * view first and fall back to its stored detail. Delete removes the database rows directly through
 * Db, and diagnose passes through to PerfDiagnosisService.
 */
package com.galbevio.api;

import com.galbevio.core.perf.PerfDiagnosisService;
import com.galbevio.core.perf.PerfProbeService;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 容量探测 API，引擎为 PerfProbeService。
 */
@RestController
public class PerfProbeController {

    private final Db db;
    private final PerfProbeService probes;
    private final PerfDiagnosisService diagnosis;

    public PerfProbeController(Db db, PerfProbeService probes, PerfDiagnosisService diagnosis) {
        this.db = db;
        this.probes = probes;
        this.diagnosis = diagnosis;
    }

    /** 探测硬上限。 */
    @GetMapping("/api/perf/probe-limits")
    public Map<String, Object> probeLimits() {
        // These are fixed literals; start below does not check body values against them itself.
        return Map.of("minWindowS", 5, "maxWindowS", 300,
                "maxStages", 20);
    }

    /**
     * 启动容量探测。body: { sceneId | projectId, name?, mode(closed), start, max, windowS, goal?, monitor? }
     * → { probeId, status: running }
     */
    @PostMapping("/api/perf-probes")
    public Map<String, Object> start(@RequestBody Map<String, Object> body) {
        PerfProbeService.ProbeSpec spec = new PerfProbeService.ProbeSpec();
        spec.projectId = str(body, "projectId");
        spec.sceneId = str(body, "sceneId");
        spec.name = str(body, "name");
        // A missing, empty or whitespace-only mode becomes "closed", because str trims and maps
        // null to "".
        spec.mode = str(body, "mode").isEmpty() ? "closed" : str(body, "mode");
        // intOr falls back to 10 for start, 0 for max and 30 for windowS when the value is absent
        // or unparsable: " 40 " gives 40, "abc" gives 10, and a JSON number 12.7 gives 12.
        spec.start = intOr(body.get("start"), 10);
        spec.max = intOr(body.get("max"), 0);
        spec.windowS = intOr(body.get("windowS"), 30);
        // goal 可为 JSON 文本，也可为 JSON 对象（按 JSON 序列化）
        spec.goal = body.get("goal") == null ? "{}"
                : body.get("goal") instanceof String g ? g : Json.toJson(body.get("goal"));
        // Only a Boolean true or a value whose text is exactly "true" enables monitoring; "TRUE"
        // or 1 leave it false.
        spec.monitor = Boolean.TRUE.equals(body.get("monitor")) || "true".equals(String.valueOf(body.get("monitor")));
        // 只给了场景时，从场景补出项目
        if (spec.projectId.isEmpty() && !spec.sceneId.isEmpty()) {
            // If no scene row is found, projectId stays empty and the spec is started without it.
            Map<String, Object> scene = db.queryOne("SELECT project_id FROM perf_scene WHERE id=?", spec.sceneId);
            // A null project_id column would become the text "null" here through String.valueOf.
            if (scene != null) spec.projectId = String.valueOf(scene.get("project_id"));
        }
        String probeId = probes.start(spec);
        return Map.of("probeId", probeId, "status", "running");
    }

    /** 请求取消探测 → { probeId, cancelling: true }。 */
    @PostMapping("/api/perf-probes/{id}/cancel")
    public Map<String, Object> cancel(@PathVariable String id) {
        probes.cancel(id);
        return Map.of("probeId", id, "cancelling", true);
    }

    /** 单探测状态（轮询用）。内存视图优先，否则回落 DB。 */
    @GetMapping("/api/perf-probes/{id}")
    public Map<String, Object> get(@PathVariable String id) {
        Map<String, Object> m = probes.liveView(id);
        if (m != null) return m;
        m = probes.detail(id);
        // A 404 is raised only when neither the live view nor the stored detail knows the id.
        if (m == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "容量探测不存在: " + id);
        return m;
    }

    /** 长轮询：阻到下一档 stage 出现、探测结束或约 5s 上限，再返当前状态。 */
    @PostMapping("/api/perf-probes/{id}/watch")
    public Map<String, Object> watch(@PathVariable String id) {
        // 每 500ms 检查一次 stage 数量与状态，直到 5s deadline
        long deadline = System.currentTimeMillis() + 5000L;
        // The baseline count is -1 when the probe cannot be found, so a probe appearing later also
        // counts as a change.
        int[] seen = new int[]{ probeStages(id) };
        while (System.currentTimeMillis() < deadline) {
            try { Thread.sleep(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            int now = probeStages(id);
            // Any change in stage count ends the wait, including a drop back to -1.
            if (now != seen[0]) { seen[0] = now; break; }  // 下一档落定 → 立刻返
            Map<String, Object> d = probes.detail(id);
            // A missing detail does not end the loop; only a known status other than "running"
            // does, so an unknown id waits the full five seconds before the 404.
            if (d != null && !"running".equals(String.valueOf(d.get("status")))) break; // 终结 → 返
        }
        Map<String, Object> m = probes.liveView(id);
        if (m != null) return m;
        m = probes.detail(id);
        if (m == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "容量探测不存在: " + id);
        return m;
    }

    /** 当前 stage 数量；取不到时为 -1。 */
    private int probeStages(String id) {
        Map<String, Object> m = probes.liveView(id);
        // The live view is checked before the stored detail, mirroring get, so both report the
        // count from the same source.
        if (m != null && m.get("stages") instanceof List<?> s) return s.size();
        Map<String, Object> d = probes.detail(id);
        if (d != null && d.get("stages") instanceof List<?> s) return s.size();
        return -1;
    }

    /** 项目下的探测列表。 */
    @GetMapping("/api/projects/{projectId}/perf-probes")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        return probes.list(projectId);
    }

    /** 删探测（级联删 perf_probe_stage）。先 cancel 再删。 */
    @DeleteMapping("/api/perf-probes/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        // Cancel runs before the existence check, so it is also invoked for ids that then produce
        // a 404.
        probes.cancel(id);
        if (probes.detail(id) == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "容量探测不存在: " + id);
        // Stage rows are removed before the probe row so that no stage row is left pointing at a
        // deleted probe.
        db.update("DELETE FROM perf_probe_stage WHERE probe_id=?", id);
        db.update("DELETE FROM perf_probe WHERE id=?", id);
        return Map.of("deleted", id);
    }

    /** 手动跑一次诊断。force=1 或 true 时强制执行。 */
    @PostMapping("/api/perf-runs/{id}/diagnose")
    public Map<String, Object> diagnose(@PathVariable String id,
                                        @RequestParam(required = false) String force) {
        // Force is on only for the exact strings "1" or "true"; an absent parameter or "yes" means
        // false.
        return diagnosis.diagnose(id, "1".equals(force) || "true".equals(force));
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        // Non-string values are converted with String.valueOf before trimming, so a number 5
        // becomes "5".
        return v == null ? "" : String.valueOf(v).trim();
    }

    private static int intOr(Object v, int d) {
        if (v instanceof Number n) return n.intValue();
        // Unparsable text, such as an out-of-range number, returns the default; numeric JSON
        // values are narrowed by intValue without any range check.
        try { return v == null ? d : Integer.parseInt(String.valueOf(v).trim()); }
        catch (NumberFormatException e) { return d; }
    }
}
