package com.galbevio.mcp;
import com.galbevio.core.util.Json;
import com.galbevio.flow.FlowService;
import com.galbevio.mp.MpEngine;
import com.galbevio.store.Db;
import com.galbevio.ui.PageSnapshotService;
import com.galbevio.ui.UiBrowserManager;
import com.galbevio.ui.UiComponentService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

@Component
public class PylonMcpTools {

    /**
     * Only db and flowService are required; the UI and mini-program services may stay null, so
     * every tool that uses them checks for null first.
     */
    private final Db db;
    private final FlowService flowService;
    private UiComponentService uiComponents;
    private UiBrowserManager uiManager;
    private PageSnapshotService uiSnapshots;
    private MpEngine mpEngine;

    @Tool(name = "list_flows", description = "列出项目下的业务流程（ID、名称、描述、步骤数）")
    public String listFlows(@ToolParam(description = "项目 ID；省略时返回全部", required = false) String projectId) {
        // A blank projectId counts as omitted: flows from all projects are listed and no project
        // guard runs.
        if (projectId != null && !projectId.isBlank()) { String g = guardRead(projectId); if (g != null) return g; }
        String sql = "SELECT id,project_id,name,description,steps,generated_by_ai FROM flow_def";
        List<Map<String, Object>> rows = projectId != null && !projectId.isBlank()
                ? db.query(sql + " WHERE project_id=? ORDER BY updated_at DESC", projectId)
                : db.query(sql + " ORDER BY updated_at DESC");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> item = new LinkedHashMap<>(r);
            // stepCount is derived from the stored steps JSON; a steps array with three entries
            // gives 3.
            item.put("stepCount", Json.list(Json.str(r, "steps")).size());
            out.add(item);
        }
        return Json.toJson(Map.of("flows", out));
    }

    @Tool(name = "run_flow", description = "按流程 ID 执行 Pylon 业务流程：步骤间自动提取透传变量，失败时 AI 自愈重试，返回逐步摘要（失败步骤附响应体摘录）。每步附 logId，列表/大响应需程序化提取字段时用 fullBody=true 回全量响应体，或拿 logId 调 get_exec_log 取该步完整请求/响应；响应附 runId（本次执行记录 id），配 get_flow_run(runId) 可回看含 UI 截图路径的完整留证")
    public String runFlow(@ToolParam(description = "流程 ID（从 list_flows 获取）") String flowId,
                          @ToolParam(description = "环境变量集 ID（从 list_envs 获取，可选）", required = false) String envId,
                          @ToolParam(description = "true 时各步附全量响应体（列表类接口在客户端内提取变量用；默认仅失败步附截断摘录）", required = false) Boolean fullBody) {
        Map<String, Object> flow = db.queryOne("SELECT * FROM flow_def WHERE id=?", flowId);
        // The guard runs only when the flow exists, so an unknown id falls through to the
        // not-found error below.
        String g = flow == null ? null : guardRead(Json.str(flow, "project_id")); if (g != null) return g;
        if (flow == null) return Json.toJson(Map.of("error", "流程不存在: " + flowId));
        Map<String, Object> r = flowService.run(flow, envId);
        List<Map<String, Object>> steps = new ArrayList<>();
        for (Map<String, Object> s : Json.list(Json.str(r, "step_results"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", s.get("index"));
            item.put("name", s.get("name"));
            item.put("success", s.get("success"));
            item.put("error", s.get("error"));
            item.put("retries", s.get("retries"));
            item.put("logId", s.get("logId"));
            // fullBody takes precedence. A failed step then gets the full body instead of the
            // excerpt, and an empty body is left out.
            if (Boolean.TRUE.equals(fullBody)) {
                String full = Json.str(castMap(s.get("response")), "body");
                if (!full.isEmpty()) item.put("body", full);
            } else if (!Boolean.TRUE.equals(s.get("success"))) {
                String ex = bodyExcerptOf(s.get("response"));
                if (ex != null) item.put("bodyExcerpt", ex);
            }
            steps.add(item);
        }
        // LinkedHashMap keeps the response keys in this order and, unlike Map.of, accepts null
        // values from the run result.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("runId", r.get("id"));
        out.put("status", r.get("status"));
        out.put("steps", steps);
        out.put("retries", r.get("retry_count"));
        out.put("context", r.get("context_snapshot"));
        return Json.toJson(out);
    }

    @Tool(name = "get_flow_run", description = "按 runId 查询业务流程执行记录（run_flow 同步返回之外的异步执行轮询用，与 get_perf_run 对位）：运行中返回实时进度（running/current/已完成步数），已结束返回终态与逐步摘要（含 UI 步截图相对路径 shots/**，经 GET /api/ui/shots/{runId}/{name} 回看）")
    public String getFlowRun(@ToolParam(description = "执行记录 ID（start 端点/MCP run_flow 返回值中的 id）") String runId) {
        // 运行中：返回 flowService 提供的实时进度
        Map<String, Object> live = flowService.liveView(runId);
        // A run still in progress is answered from flowService's live view and never reaches the
        // flow_run table.
        if (live != null) {
            List<Map<String, Object>> steps = new ArrayList<>();
            for (Map<String, Object> s : listOfMaps(live.get("steps"))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("index", s.get("index"));
                item.put("name", s.get("name"));
                item.put("status", s.get("status"));
                steps.add(item);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", live.get("id"));
            out.put("status", "running");
            out.put("current", live.get("current"));
            out.put("steps", steps);
            return Json.toJson(out);
        }
        Map<String, Object> row = db.queryOne("SELECT * FROM flow_run WHERE id=?", runId);
        // As in runFlow, the access check applies only to an existing row, and a missing row gets
        // the not-found error.
        String g = row == null ? null : guardEntity("flow_run", runId, false); if (g != null) return g;
        if (row == null) return Json.toJson(Map.of("error", "执行记录不存在: " + runId));
        List<Map<String, Object>> steps = new ArrayList<>();
        for (Map<String, Object> s : Json.list(Json.str(row, "step_results"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", s.get("index"));
            item.put("name", s.get("name"));
            item.put("success", s.get("success"));
            item.put("error", s.get("error"));
            item.put("retries", s.get("retries"));
            item.put("logId", s.get("logId"));
            // ui and mp summaries are attached only when castMap yields a non-empty map, so
            // API-only steps carry neither key.
            Map<String, Object> ui = castMap(s.get("ui"));   // UI 步摘要（含截图 shots）
            if (!ui.isEmpty()) {
                Map<String, Object> uiBrief = new LinkedHashMap<>();
                uiBrief.put("action", ui.get("action"));
                uiBrief.put("url", ui.get("url"));
                uiBrief.put("assert", ui.get("assert"));
                uiBrief.put("shots", ui.get("shots"));
                item.put("ui", uiBrief);
            }
            Map<String, Object> mp = castMap(s.get("mp"));   // 小程序步摘要（含截图 shots）
            if (!mp.isEmpty()) {
                Map<String, Object> mpBrief = new LinkedHashMap<>();
                mpBrief.put("action", mp.get("action"));
                mpBrief.put("path", mp.get("path"));
                mpBrief.put("assert", mp.get("assert"));
                mpBrief.put("shots", mp.get("shots"));
                item.put("mp", mpBrief);
            }
            if (!Boolean.TRUE.equals(s.get("success"))) {
                String ex = bodyExcerptOf(s.get("response"));
                if (ex != null) item.put("bodyExcerpt", ex);
            }
            steps.add(item);
        }
        // Map.of rejects null values, so finished_at and cost_ms default to an empty string when
        // the row has no such key.
        return Json.toJson(Map.of(
                "id", row.get("id"), "status", row.get("status"),
                "finished_at", row.getOrDefault("finished_at", ""), "cost_ms", row.getOrDefault("cost_ms", ""),
                "retries", row.get("retry_count"), "context", row.get("context_snapshot"), "steps", steps));
    }

    @Tool(name = "capture_page", description = "只读：用本机 Playwright 打开 URL 抓结构化页面快照（url/title/可交互元素清单，每项含建议定位器 by/target——role[name=…] 语义优先）。自动等待渲染收敛（网络空闲+首个可交互元素），SPA 页等待后仍 0 元素时回附 note+pageStats 说明「快照早于框架挂载/登录中间态」而非页面故障。Web UI 流程编排的前置侦察：先看页面有什么，再 add_flow_step(ui=…) 或 create_flow 排 UI 步骤，target 照清单里的建议抄。浏览器组件未安装时返回明确错误（到设置 → UI 自动化 安装），不臆造内容")
    public String capturePage(@ToolParam(description = "要抓取的页面 URL（http/https）") String url) {
        // Any of the three UI services can be unwired in this runtime; return an error instead of
        // failing on null.
        if (uiComponents == null || uiManager == null || uiSnapshots == null) {
            return Json.toJson(Map.of("error", "UI 自动化模块在当前运行形态未装配"));
        }
        // Readiness of the driver and browsers is checked before any capture, so a missing install
        // yields the installer message.
        if (!uiComponents.driverReady() || !uiComponents.browsersReady()) {
            return Json.toJson(Map.of("error", uiComponents.notInstalledMessage()));
        }
        try {
            // A null URL becomes "" and whitespace is trimmed before capture validates it.
            return Json.toJson(uiSnapshots.capture(uiManager, url == null ? "" : url.trim()));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return Json.toJson(Map.of("error", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            return Json.toJson(Map.of("error", "页面快照失败: " + e.getMessage()));
        }
    }

    @Tool(name = "mp_snapshot", description = "只读：抓微信开发者工具模拟器<b>当前页</b>的小程序快照（path/query/page.data 摘要 + 按标签白名单扫出的可交互元素清单，每项含建议定位器 css 选择器）。小程序流程编排的前置侦察：先看模拟器里有什么，再 add_flow_step(mp=…) 或 create_flow 排 mp 步骤，target 照清单里的建议抄（小程序协议只有 css/xpath 两种定位，css 优于 xpath）。page.data 里 token/ticket/手机号等敏感键只回键名不回值；未配置目标或未连接模拟器时返回明确错误（到设置 → 微信小程序 配置目标并探测），不臆造内容。仅限 Windows/macOS")
    public String mpSnapshot(@ToolParam(description = "项目 ID（从 list_projects 获取）") String projectId,
                             @ToolParam(description = "小程序目标 ID（mp_target，从 list_projects 的项目配置看或省略取项目缺省目标）", required = false) String targetId) {
        // The project guard runs before the module check, so access is refused even when the
        // engine is unwired.
        String g = guardRead(projectId); if (g != null) return g;
        if (mpEngine == null) return Json.toJson(Map.of("error", "小程序测试模块在当前运行形态未装配"));
        // Null ids are passed as empty strings. Per the parameter description, an empty targetId
        // selects the project's default target.
        return Json.toJson(mpEngine.snapshotOf(projectId == null ? "" : projectId.trim(),
                targetId == null ? "" : targetId.trim()));
    }

}
