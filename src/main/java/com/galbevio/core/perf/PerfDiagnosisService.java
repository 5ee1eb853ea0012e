/*
 * Produces an AI diagnosis for a finished load-test run and stores it for reuse. diagnose loads
 * the run row from perf_run and returns the stored diagnosis unless force is set or that stored
 * value fails to parse. Otherwise it condenses the run's summary, time series, resource curve and
 * failure samples into a compact JSON prompt. It sends that prompt with the fixed system prompt to
 * the chat model, normalizes the reply and writes it back to the diagnosis column. existing only
 * reads that column. buildPromptInput and thin keep the prompt small.
 */
package com.galbevio.core.perf;

import com.galbevio.ai.AiChat;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 压测 AI 诊断：把一次压测的终态指标 + 抽稀后的时序 + 资源曲线 + 失败样本摘要
 * 上送大模型，得到"瓶颈归因 + 下一步建议"，落库复用。
 */
@Service
public class PerfDiagnosisService {

    private final Db db;
    private final AiChat chat;

    public PerfDiagnosisService(Db db, AiChat chat) {
        this.db = db;
        this.chat = chat;
    }

    /**
     * The system prompt requires one JSON object with analysis, category and suggestions, and
     * diagnose maps exactly these three keys, so renaming a field here means changing that mapping
     * too.
     */
    private static final String SYSTEM = """
            你是资深性能测试分析师。用户会给一份 API 压测的机器可读结果（JSON），包含：
            run(终态指标)、segments(时延分段分位数)、series(抽稀后的逐窗曲线)、resource(本机CPU/内存曲线，可能缺)、
            failures(失败样本摘录，可能缺)、scene(场景配置)。
            只输出一个 JSON 对象，字段：
            {"analysis":"瓶颈归因，中文，250字以内：慢/错的根因判断与时序特征（引用具体数值）",
             "category":"connection-pool|server-slow|network|gc-memory|bandwidth|client-bound|config-error|unknown 之一",
             "suggestions":["可执行的下一步建议，中文，2~5条，每条≤80字，含具体参数值"]}
            判读要点：connect/tls 高而 ttfb 低=连接层问题；ttfb 随时间爬升=服务端排队/GC；
            dns 恒定偏高=解析问题；CPU 满且 QPS 平台=算力墙；coordLost>0=发压端自身饱和结论打折；
            错误率阶跃对应时间窗=目标服务劣化点。没有数据支撑不要臆断，证据不足 category=unknown。""";

    /** 诊断并落库；force=false 时命中缓存直接返回。 */
    public Map<String, Object> diagnose(String runId, boolean force) {
        Map<String, Object> row = db.queryOne("SELECT * FROM perf_run WHERE id=?", runId);
        if (row == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "压测记录不存在: " + runId);
        }
        // The status is compared as a string, so a null status becomes "null" and the run is
        // treated as finished.
        if ("running".equals(String.valueOf(row.get("status")))) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "压测仍在运行，等收尾后再诊断");
        }
        String existing = Json.str(row, "diagnosis");
        // A stored diagnosis is reused only when force is false and the text is non-blank; if
        // parsing fails, control falls through and the result is recomputed and overwritten.
        if (!force && !existing.isBlank()) {
            try {
                return Json.map(existing);
            } catch (Exception ignored) {
                // 旧数据损坏，重算覆盖
            }
        }

        String user = buildPromptInput(row);
        String raw;
        try {
            raw = chat.chat(SYSTEM, user, "json");
        } catch (IllegalStateException e) {
            // Only IllegalStateException is mapped to 503; any other exception from the chat call
            // propagates unchanged.
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE,
                    "AI 服务商不可达或未配置，无法诊断：" + e.getMessage());
        }
        Map<String, Object> parsed;
        try {
            parsed = Json.map(AiChat.extractJson(raw));
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY,
                    "AI 返回不是合法 JSON（小模型偶发，重试或换大模型）");
        }
        Map<String, Object> diag = new LinkedHashMap<>();
        diag.put("analysis", str(parsed.get("analysis")));
        String category = str(parsed.get("category"));
        // A missing or blank category becomes unknown, and a suggestions value that is not a list
        // becomes an empty list, so the stored map always has analysis, category, suggestions, at
        // and model.
        diag.put("category", category.isBlank() ? "unknown" : category);
        Object sug = parsed.get("suggestions");
        diag.put("suggestions", sug instanceof List<?> l ? l : List.of());
        diag.put("at", Db.now());
        diag.put("model", chat.currentProviderSummary().getOrDefault("model", ""));
        // The update overwrites any earlier diagnosis, which is how force=true replaces the cached
        // one.
        db.update("UPDATE perf_run SET diagnosis=? WHERE id=?", Json.toJson(diag), runId);
        return diag;
    }

    /**
     * Never calls the model; a missing row, a blank column or unparseable JSON all yield an empty
     * map.
     */
    public Map<String, Object> existing(String runId) {
        Map<String, Object> row = db.queryOne("SELECT diagnosis FROM perf_run WHERE id=?", runId);
        if (row == null) {
            return Map.of();
        }
        String d = Json.str(row, "diagnosis");
        if (d.isBlank()) {
            return Map.of();
        }
        try {
            return Json.map(d);
        } catch (Exception e) {
            return Map.of();
        }
    }

    // ---- 序列化：抽稀请求给模型（防 token 爆量）----

    private static final int SERIES_POINTS = 60;   // 最多 60 个窗口
    private static final int SAMPLE_MAX = 10;      // 失败样本最多 10 条
    private static final int SAMPLE_BODY_CLIP = 120;

    private String buildPromptInput(Map<String, Object> row) {
        Map<String, Object> input = new LinkedHashMap<>();
        // Summary and series are parsed outside any try block, unlike resource, so their parse
        // errors are not caught here and leave diagnose as they are.
        input.put("run", Json.map(Json.str(row, "summary")));

        List<Map<String, Object>> series = Json.list(Json.str(row, "series"));
        input.put("series", thin(series, SERIES_POINTS));

        try {
            List<Map<String, Object>> resource = Json.list(Json.str(row, "resource"));
            if (!resource.isEmpty()) {
                input.put("resource", thin(resource, SERIES_POINTS));
            }
        } catch (Exception ignored) {
            // 资源曲线缺失或无法解析时跳过
        }

        List<Map<String, Object>> samples = Json.list(Json.str(row, "samples"));
        if (!samples.isEmpty()) {
            List<Map<String, Object>> clipped = new ArrayList<>();
            // At most the first 10 samples are kept, each reduced to error, status, atSec and at
            // most the first 120 characters of the response.
            for (Map<String, Object> s : samples.subList(0, Math.min(SAMPLE_MAX, samples.size()))) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("error", s.get("error"));
                c.put("status", s.get("status"));
                c.put("atSec", s.get("atSec"));
                Object resp = s.get("response");
                if (resp != null) {
                    String r = String.valueOf(resp);
                    c.put("respClip", r.length() > SAMPLE_BODY_CLIP
                            ? r.substring(0, SAMPLE_BODY_CLIP) : r);
                }
                clipped.add(c);
            }
            input.put("failures", clipped);
        }
        String json = Json.toJson(input);
        // 仍然过长时进一步压缩 series 与 failures
        if (json.length() > 24_000) {
            input.put("series", thin(series, 20));
            if (input.containsKey("failures")) {
                List<?> f = (List<?>) input.get("failures");
                input.put("failures", f.subList(0, Math.min(5, f.size())));
            }
            json = Json.toJson(input);
        }
        return "压测结果 JSON：\n" + json;
    }

    /** 均匀抽稀时序到不超过 max 个点。 */
    private List<Map<String, Object>> thin(List<Map<String, Object>> series, int max) {
        int n = series.size();
        // A short list is returned as is, with all its fields, so points are slimmed only when
        // thinning actually happens.
        if (n <= max) {
            return series;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            // Spreads max indices evenly over 0..n-1 and always keeps the first and last points;
            // for n=100 and max=60, i=0→0, i=30→2970/59=50, i=59→99. The long cast keeps i*(n-1)
            // from overflowing int.
            Map<String, Object> p = series.get((int) ((long) i * (n - 1) / (max - 1)));
            // 只保留诊断用关键字段，瘦身每点
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("sec", p.get("sec"));
            q.put("qps", p.get("qps"));
            q.put("avgMs", p.get("avgMs"));
            q.put("p95Ms", p.get("p95Ms"));
            q.put("errorRate", p.get("errorRate"));
            // ttfbMs is copied only when present, so the key stays absent rather than being set to
            // null.
            if (p.containsKey("ttfbMs")) {
                q.put("ttfbMs", p.get("ttfbMs"));
            }
            out.add(q);
        }
        return out;
    }

    /**
     * Maps null to an empty string, so the isBlank checks in diagnose work on missing fields.
     */
    private static String str(Object v) {
        return v == null ? "" : String.valueOf(v);
    }
}
