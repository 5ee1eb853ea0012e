package com.galbevio.mcp;
import com.galbevio.collab.AuthContext;
import com.galbevio.collab.Principal;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.store.Db;
import com.galbevio.ui.UiShotsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

@Component
public class PylonMcpTools {

  private final Db db;

  private ProjectAccess access;

  private UiShotsService uiShots;

  @Tool(name = "delete_flow", description = "删除业务流程及其执行记录（flow_run）。不可恢复，仅在明确要求时调用")
  public String deleteFlow(@ToolParam(description = "流程 ID（从 list_flows 获取）") String flowId) {
    String gw = guardEntity("flow_def", flowId, true);
    if (gw != null) return gw;
    if (db.queryOne("SELECT id FROM flow_def WHERE id=?", flowId) == null)
      return Json.toJson(Map.of("error", "流程不存在: " + flowId));
    // Collect run ids before the flow_run rows are deleted, so their shots can be removed afterwards.
    List<String> runIds =
        uiShots == null
            ? List.of()
            : db.query("SELECT id FROM flow_run WHERE flow_id=?", flowId).stream()
                .map(r -> String.valueOf((Object) r.get("id")))
                .toList();
    db.update("DELETE FROM flow_def WHERE id=?", flowId);
    db.update("DELETE FROM flow_run WHERE flow_id=?", flowId);
    if (uiShots != null) {
      for (String runId : runIds) {
        uiShots.deleteRunShots(runId);
      }
    }
    return Json.toJson(Map.of("deleted", flowId));
  }

  @Tool(name = "delete_test_case", description = "删除测试用例（已落库的测试报告保留，可在界面报告页删除）。不可恢复，仅在明确要求时调用")
  public String deleteTestCase(@ToolParam(description = "用例 ID（从 list_test_cases 获取）") String caseId) {
    String gw = guardEntity("test_case", caseId, true);
    if (gw != null) return gw;
    if (db.queryOne("SELECT id FROM test_case WHERE id=? AND deleted=0", caseId) == null)
      return Json.toJson(Map.of("error", "测试用例不存在: " + caseId));
    db.update("DELETE FROM test_case WHERE id=?", caseId);
    return Json.toJson(Map.of("deleted", caseId));
  }

  @Tool(name = "save_note", description = "向 Pylon 本地库保存一条项目记忆（跨会话共享的长期备忘）：测试账号密码、环境/测试数据说明、项目规则与约定、上次任务结论等必要信息。kind：account=账号凭据，rule=规则约定，note=一般备忘。同项目内按 title 查重：已存在同名记忆则更新其内容（也可显式传 noteId 更新），避免重复记录越记越多。记录后任何接入本 MCP 的 AI（含新会话）都能用 list_notes / get_note 回忆，无需用户重复提供")
  public String saveNote(
      @ToolParam(description = "项目 ID（从 list_projects 获取）") String projectId,
      @ToolParam(description = "记忆标题，简短唯一，如「测试账号-admin」「登录流程规则」") String title,
      @ToolParam(description = "记忆内容（账号建议写 用户名/密码/用途；规则写要点全文）") String content,
      @ToolParam(description = "类别：account / rule / note，默认 note", required = false) String kind,
      @ToolParam(description = "更新目标记忆 ID（省略则按 title 查重更新或新建）", required = false) String noteId) {
    String pid = projectId == null ? "" : projectId.trim();
    if (db.queryOne("SELECT id FROM project WHERE id=?", pid) == null)
      return Json.toJson(Map.of("error", "项目不存在: " + pid + "（从 list_projects 获取）"));
    String gw = guardWrite(pid);
    if (gw != null) return gw;
    String titleSafe = title == null ? "" : title.trim();
    if (titleSafe.isEmpty()) return Json.toJson(Map.of("error", "title 不能为空"));
    String kindRaw = kind == null ? "" : kind.trim().toLowerCase();
    String kindSafe = (List.of("account", "rule", "note").contains(kindRaw)) ? kindRaw : "note";
    String now = Db.now();
    // Resolve target note: explicit id > same-title in project (upsert) > create new.
    String id = (noteId != null && !noteId.isBlank()) ? noteId.trim() : null;
    if (id != null) {
      if (db.queryOne("SELECT id FROM project_note WHERE id=? AND project_id=? AND deleted=0", id, pid) == null)
        return Json.toJson(Map.of("error", "记忆不存在: " + id + "（从 list_notes 获取）"));
      String ge = guardEntity("project_note", id, true);
      if (ge != null) return ge;
    }
    boolean created = false;
    if (id == null) {
      Map<String, Object> existing =
          db.queryOne(
              "SELECT id FROM project_note WHERE project_id=? AND deleted=0 AND title=?", pid, titleSafe);
      if (existing != null) id = Json.str(existing, "id");
      else { id = newId(); created = true; }
    }
    if (created) {
      db.update(
          "INSERT INTO project_note(id,project_id,kind,title,content,source,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)",
          id, pid, kindSafe, titleSafe, content == null ? "" : content, "mcp", now, now);
    } else {
      // Keep original kind when the caller didn't say otherwise; source records the latest writer.
      if (kindRaw.isEmpty())
        kindSafe = Json.str(db.queryOne("SELECT kind FROM project_note WHERE id=? AND deleted=0", id), "kind");
      db.update(
          "UPDATE project_note SET kind=?, title=?, content=?, source='mcp', updated_at=? WHERE id=?",
          kindSafe, titleSafe, content == null ? "" : content, now, id);
    }
    return Json.toJson(Map.of("id", id, "kind", kindSafe, "title", titleSafe, "created", created));
  }

  @Tool(name = "list_notes", description = "回忆项目记忆：列出已保存的账号/规则/备忘（含内容，记忆通常很短）。开始任务前先用本工具查一遍项目既有记忆（账号密码、规则约定不必再问用户）；kind 按类别过滤，query 按标题/内容关键词搜索")
  public String listNotes(
      @ToolParam(description = "项目 ID（从 list_projects 获取）") String projectId,
      @ToolParam(description = "类别过滤：account / rule / note；省略返回全部", required = false) String kind,
      @ToolParam(description = "关键词，匹配标题与内容", required = false) String query) {
    String pid = projectId == null ? "" : projectId.trim();
    if (db.queryOne("SELECT id FROM project WHERE id=?", pid) == null)
      return Json.toJson(Map.of("error", "项目不存在: " + pid + "（从 list_projects 获取）"));
    String g = guardRead(pid);
    if (g != null) return g;
    StringBuilder sql =
        new StringBuilder(
            "SELECT id,kind,title,content,source,updated_at,visibility,owner_id FROM project_note WHERE project_id=? AND deleted=0");
    List<Object> args = new ArrayList<>();
    args.add(pid);
    String kindSafe = kind == null ? "" : kind.trim().toLowerCase();
    if (List.of("account", "rule", "note").contains(kindSafe)) {
      sql.append(" AND kind=?");
      args.add(kindSafe);
    }
    if (query != null && !query.isBlank()) {
      String like = "%" + query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
      sql.append(" AND (title LIKE ? ESCAPE '\\' OR content LIKE ? ESCAPE '\\')");
      args.add(like);
      args.add(like);
    }
    sql.append(" ORDER BY updated_at DESC LIMIT 100");
    return Json.toJson(Map.of("notes", db.query(sql.toString(), args.toArray())));
  }

  @Tool(name = "get_note", description = "按记忆 ID 读取一条项目记忆的完整内容（含创建时间等元信息）；list_notes 已返回全部内容，本工具用于精确重读单条或从引用 ID 反查")
  public String getNote(@ToolParam(description = "记忆 ID（从 list_notes 获取）") String noteId) {
    Map<String, Object> row = db.queryOne("SELECT * FROM project_note WHERE id=? AND deleted=0", noteId);
    if (row == null)
      return Json.toJson(Map.of("error", "记忆不存在: " + noteId + "（从 list_notes 获取）"));
    String g = guardRead(Json.str(row, "project_id"));
    if (g != null) return g;
    // 他人私有记忆按「不存在」处理，不暴露备忘内容。
    Principal me = AuthContext.current();
    if (access != null && me != null && !me.isAdmin()
        && "private".equals(Json.str(row, "visibility"))
        && !me.id().equals(Json.str(row, "owner_id")))
      return Json.toJson(Map.of("error", "记忆不存在: " + noteId));
    return Json.toJson(row);
  }

  @Tool(name = "delete_note", description = "删除一条项目记忆（如账号已失效、约定已废弃）。信息已过时比没有更误导 AI，确认无用即删；内容变化优先用 save_note 同名更新而不是删了重建")
  public String deleteNote(@ToolParam(description = "记忆 ID（从 list_notes 获取）") String noteId) {
    String gw = guardEntity("project_note", noteId, true);
    if (gw != null) return gw;
    if (db.queryOne("SELECT id FROM project_note WHERE id=? AND deleted=0", noteId) == null)
      return Json.toJson(Map.of("error", "记忆不存在: " + noteId));
    db.update("DELETE FROM project_note WHERE id=?", noteId);
    return Json.toJson(Map.of("deleted", noteId));
  }

  @Tool(
      name = "submit_improvement",
      description =
          "向 Pylon 提交改进建议。完成接口执行/流程执行/用例执行等任务后，若发现被测项目的接口资产问题"
              + "（如缺断言、缺 Schema 校验、参数说明不全，target=api 并附 projectId），或发现 Pylon 工具本身的缺口/体验问题（target=tool），"
              + "用本工具逐条提交建议，每个问题一条。提交前建议先用 list_improvements 查看未处理建议，避免重复")
  public String submitImprovement(
      @ToolParam(description = "建议对象：api=被测项目的接口资产，tool=Pylon 工具本身") String target,
      @ToolParam(description = "一句话标题（建议 30 字以内）") String title,
      @ToolParam(description = "详细说明（Markdown 文本，建议 4000 字符以内）", required = false) String detail,
      @ToolParam(description = "项目 ID（target=api 时必填）", required = false) String projectId,
      @ToolParam(description = "建议分类，如 asset_quality / missing_feature / ux / bug", required = false) String category,
      @ToolParam(description = "优先级：low / medium / high，默认 medium", required = false) String priority,
      @ToolParam(description = "关联对象 ID 数组 JSON，如 [\"apiId或flowId或工具名\"]", required = false) String refs,
      @ToolParam(description = "来源标识（你的客户端名，如 cursor / claude-desktop）", required = false) String source) {
    String t = target == null ? "" : target.trim().toLowerCase();
    if (!t.equals("api") && !t.equals("tool"))
      return Json.toJson(Map.of("error", "target 必须是 api 或 tool，收到: " + target));
    if (title == null || title.isBlank()) return Json.toJson(Map.of("error", "title 不能为空"));
    String projectIdSafe = projectId == null ? "" : projectId.trim();
    if (t.equals("api")) {
      if (projectIdSafe.isEmpty())
        return Json.toJson(Map.of("error", "target=api 时必须提供 projectId（从 list_projects 获取）"));
      if (db.queryOne("SELECT id FROM project WHERE id=?", projectIdSafe) == null)
        return Json.toJson(Map.of("error", "项目不存在: " + projectIdSafe));
    } else projectIdSafe = "";
    String prioritySafe = priority == null ? "medium" : priority.trim().toLowerCase();
    if (!List.of("low", "medium", "high").contains(prioritySafe)) prioritySafe = "medium";
    String detailSafe = detail == null ? "" : detail;
    if (detailSafe.length() > 4000) detailSafe = detailSafe.substring(0, 4000) + "...(已截断)";
    String refsSafe;
    try {
      refsSafe = (refs == null || refs.isBlank()) ? "[]" : jsonSafe(refs, "refs");
    } catch (Exception e) {
      return Json.toJson(Map.of("error", "字段 refs 不是合法的 JSON 数组: " + e.getMessage()));
    }
    String id = UUID.randomUUID().toString().substring(0, 8);
    String now = Db.now();
    db.update(
        "INSERT INTO improvement(id,project_id,target,category,title,detail,refs,priority,source,status,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
        id,
        projectIdSafe,
        t,
        category == null ? "" : category.trim(),
        title.trim().length() > 200 ? title.trim().substring(0, 200) : title.trim(),
        detailSafe,
        refsSafe,
        prioritySafe,
        (source != null && !source.isBlank()) ? source.trim() : "mcp",
        "new",
        now,
        now);
    return Json.toJson(Map.of("id", id, "target", t, "title", title.trim(), "status", "new"));
  }

  @Tool(name = "list_improvements", description = "查询 Pylon 中已记录的改进建议（提交前用它查重）。默认只返回未处理（status=new）的建议")
  public String listImprovements(
      @ToolParam(description = "按状态过滤：new / accepted / resolved / rejected；省略时只查 new", required = false) String status,
      @ToolParam(description = "按对象过滤：api / tool", required = false) String target,
      @ToolParam(description = "按项目 ID 过滤", required = false) String projectId) {
    // Filtering by project requires read access to that project.
    if (projectId != null && !projectId.isBlank() && guardRead(projectId) != null) return guardRead(projectId);
    StringBuilder sql =
        new StringBuilder(
            "SELECT id,project_id,target,category,title,priority,source,status,created_at FROM improvement WHERE 1=1");
    List<Object> args = new ArrayList<>();
    String statusSafe = (status == null || status.isBlank()) ? "new" : status.trim().toLowerCase();
    if (List.of("new", "accepted", "resolved", "rejected").contains(statusSafe)) {
      sql.append(" AND status=?");
      args.add(statusSafe);
    }
    if (target != null && List.of("api", "tool").contains(target.trim().toLowerCase())) {
      sql.append(" AND target=?");
      args.add(target.trim().toLowerCase());
    }
    if (projectId != null && !projectId.isBlank()) {
      sql.append(" AND project_id=?");
      args.add(projectId.trim());
    }
    sql.append(" ORDER BY created_at DESC LIMIT 50");
    return Json.toJson(Map.of("improvements", db.query(sql.toString(), args.toArray())));
  }
}
