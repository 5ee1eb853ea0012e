package com.galbevio.mcp;

import com.galbevio.core.perf.PerfDiagnosisService;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class PylonMcpTools {

	private final Db db;

	private PerfDiagnosisService diagnosisService;

	/** AI 诊断压测报告：聚合全维度数据发给本机配置的大模型，已有诊断默认返回缓存。 */
	@Tool(name = "diagnose_perf_run", description = "用 AI 诊断一次压测报告：把 summary + 时延分段 + 逐窗曲线 + 资源曲线 + 失败留样喂给本机配置的大模型（Ollama/OpenAI 兼容），产出瓶颈归因（连接池/服务端慢/GC/带宽/发压端饱和等）与可执行的调参建议。同步调用（数十秒级）；AI 服务商未配置/不可达返回明确错误（不阻塞、不臆造）。已有诊断默认返回缓存，force=1 重诊")
	public String diagnosePerfRun(
			@ToolParam(description = "压测记录 ID") String runId,
			@ToolParam(description = "强制重新诊断（1=覆盖已有诊断；省略=有缓存直接返回）", required = false) Integer force) {
		if (diagnosisService == null) {
			return Json.toJson(Map.of("error", "诊断服务未就绪"));
		}
		try {
			return Json.toJson(diagnosisService.diagnose(runId, force != null && force == 1));
		} catch (ResponseStatusException e) {
			// 错误原因直接透出给调用方
			return Json.toJson(Map.of("error", e.getReason() == null ? e.getMessage() : e.getReason()));
		}
	}

	/** 最近压测记录摘要，可按项目过滤。 */
	@Tool(name = "list_perf_runs", description = "列出项目最近的压测记录（状态、场景名、汇总指标摘要、时间），可按项目过滤")
	public String listPerfRuns(
			@ToolParam(description = "项目 ID；省略时返回全部", required = false) String projectId,
			@ToolParam(description = "返回条数，默认 10，最大 50", required = false) Integer limit) {
		if (projectId != null && !projectId.isBlank()) { String g = guardRead(projectId); if (g != null) return g; }
		int n = limit == null || limit <= 0 ? 10 : Math.min(limit, 50);
		String sql = "SELECT id,project_id,scene_name,status,summary,created_at,finished_at FROM perf_run";
		List<Map<String, Object>> rows = projectId != null && !projectId.isBlank()
				? db.query(sql + " WHERE project_id=? ORDER BY created_at DESC LIMIT ?", projectId.trim(), n)
				: db.query(sql + " ORDER BY created_at DESC LIMIT ?", n);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : rows) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", r.get("id"));
			item.put("project_id", r.get("project_id"));
			item.put("scene_name", r.get("scene_name"));
			item.put("status", r.get("status"));
			item.put("created_at", r.get("created_at"));
			item.put("finished_at", r.get("finished_at"));
			// summary 存的是 JSON 串，解析成结构化对象再嵌入，避免调用方拿到转义字符串
			item.put("summary", Json.map(Json.str(r, "summary")));
			out.add(item);
		}
		return Json.toJson(Map.of("runs", out));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> castMap(Object o) {
		return o == null ? Map.of() : (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> castList(Object o) {
		return o == null ? List.of() : (List<Map<String, Object>>) o;
	}

}
