/*
 * Checks every non-deleted API definition of one project, and the project itself, against fixed
 * rules, then writes the findings to the improvement table. It returns a count plus a note on the
 * AI step. The rule checks never call the model. enrichWithLlm then asks the chat service for one
 * fix sentence for each of the first findings and appends it to their detail in place, so the rows
 * written afterwards carry those suggestions. A failure in that step is logged and does not stop
 * the audit.
 */
package com.galbevio.ai;

import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;
import com.galbevio.store.Db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 确定性资产体检 + 可选的 AI 建议增强。
 * 规则层扫描不依赖 AI；有告警时 AI 对前几条补一句「怎么改」的建议——
 * AI 不可用时体检照出，只是没有建议。
 */
@Service
public class AuditService {

    private static final Logger log = LoggerFactory.getLogger(AuditService.class);
    /**
     * Caps how many findings go into the prompt; for example, 12 findings send only the first 8.
     */
    private static final int LLM_SUGGEST_LIMIT = 8; // 只给前几条配建议

    private final Db db;
    private final AiChat chat;

    public AuditService(Db db, AiChat chat) {
        this.db = db;
        this.chat = chat;
    }

    /** 体检指定项目的 API 资产，结果写入改进中心（仅替换该项目 source='audit' 的条目），返回概要。 */
    public Map<String, Object> audit(String projectId) {
        Map<String, Object> project = db.queryOne("SELECT * FROM project WHERE id=?", projectId);
        if (project == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "项目不存在: " + projectId);
        }
        List<Map<String, Object>> apis = db.query(
                "SELECT id,name,method,url,asserts,json_schema,description FROM api_def WHERE project_id=? AND deleted=0 ORDER BY created_at",
                projectId);
        // 项目下所有环境的变量名合集
        Set<String> envKeys = new LinkedHashSet<>();
        // Variable names from every environment of the project are merged, so a URL variable
        // counts as bound if any one environment defines it.
        for (Map<String, Object> env : db.query("SELECT variables FROM environment WHERE project_id=? AND deleted=0", projectId)) {
            envKeys.addAll(Json.map(Json.str(env, "variables")).keySet());
        }

        List<Map<String, Object>> findings = new ArrayList<>();
        for (Map<String, Object> api : apis) {
            String id = Json.str(api, "id");
            String name = Json.str(api, "name");
            if (Json.str(api, "description").isBlank()) {
                findings.add(finding(projectId, id, "文档", "缺接口说明：" + name,
                        "补一段用途/契约说明（接口详情顶部说明栏），导出 OpenAPI 时会带出。", "low"));
            }
            if (Json.list(Json.str(api, "asserts")).isEmpty()) {
                findings.add(finding(projectId, id, "测试", "缺断言：" + name,
                        "至少加一条状态码/业务字段断言，让用例与流程的成败判定有依据。", "medium"));
            }
            if (Json.str(api, "json_schema").isBlank()) {
                findings.add(finding(projectId, id, "测试", "缺响应 Schema：" + name,
                        "配置响应 JSON Schema 后每次执行自动校验，接口漂移当天就能发现。", "medium"));
            }
            // 悬浮引用：URL 里残留的变量在项目环境里找不到
            List<String> residual = new ArrayList<>();
            // Names still unresolved in the URL that no environment defines are reported with high
            // priority.
            for (String var : Vars.residualNames(Json.str(api, "url"))) {
                if (!envKeys.contains(var)) residual.add(var);
            }
            if (!residual.isEmpty()) {
                findings.add(finding(projectId, id, "参数", "URL 含未绑定变量：" + name,
                        "变量 " + residual + " 在项目环境与内置动态变量中均未定义，发送会被本地拦截；请在环境里补齐或改写 URL。",
                        "high"));
            }
        }
        // This project-level finding passes an empty api id, so finding() marks its target as
        // project with no refs.
        if (Json.str(project, "success_rule").isBlank()) {
            findings.add(finding(projectId, "", "测试", "项目未配置默认业务成功规则",
                    "在项目设置里配 successCheck（如 $.errCode == 0），未写专属规则的流程步骤将套用它。", "medium"));
        }

        // 可选 AI 建议：仅对前几条配「怎么改」
        String aiNote = "AI 建议跳过（服务商不可用或未配置）";
        // The initial note stays if enrichWithLlm throws; the exception message is only logged at
        // info level.
        try {
            aiNote = enrichWithLlm(findings);
        } catch (Exception e) {
            log.info("体检 AI 建议跳过: {}", e.getMessage());
        }

        // 增量替换：只清 source='audit'，其它来源的改进项分毫不动
        db.update("DELETE FROM improvement WHERE project_id=? AND source='audit'", projectId);
        String now = Db.now();
        for (Map<String, Object> f : findings) {
            // Each row gets a fresh 8-character id cut from a random UUID and starts with status
            // new.
            db.update("INSERT INTO improvement(id,project_id,target,category,title,detail,refs,priority,source,status,created_at,updated_at)"
                            + " VALUES(?,?,?,?,?,?,?,?,?,'new',?,?)",
                    UUID.randomUUID().toString().substring(0, 8), projectId,
                    Json.str(f, "target"), Json.str(f, "category"), Json.str(f, "title"),
                    Json.str(f, "detail"), Json.toJson(f.get("refs")), Json.str(f, "priority"),
                    "audit", now, now);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("findings", findings.size());
        out.put("aiNote", aiNote);
        return out;
    }

    /** AI 给前几条 finding 的 detail 追加一句修复建议，返回合并情况说明。 */
    private String enrichWithLlm(List<Map<String, Object>> findings) {
        // With no findings the model is not called, and the note reports that the assets look
        // fine.
        if (findings.isEmpty()) return "未发现问题，接口资产状态良好";
        // subList is a view, so the detail updates below change the maps held in findings itself.
        List<Map<String, Object>> top = findings.subList(0, Math.min(LLM_SUGGEST_LIMIT, findings.size()));
        StringBuilder user = new StringBuilder("以下是 API 资产巡检发现的问题清单，请给每条一句可执行的修复建议。\n");
        for (int i = 0; i < top.size(); i++) {
            user.append(i + 1).append(". ").append(Json.str(top.get(i), "title"))
                    .append("：").append(Json.str(top.get(i), "detail")).append('\n');
        }
        user.append("只输出 JSON 数组：[{\"index\":1,\"suggest\":\"一句话建议\"}]，顺序与输入一致。");
        // The prompt asks for an array of {index, suggest} objects whose 1-based indexes match the
        // numbered lines.
        String raw = chat.chat("只输出 JSON，不要任何解释。", user.toString(), "json");
        List<Map<String, Object>> suggestions = Json.list(AiChat.extractJson(raw));
        int applied = 0;
        for (Map<String, Object> s : suggestions) {
            // This turns the 1-based index back into a list position, so index 3 updates
            // top.get(2); indexes out of range and blank suggestions are skipped and not counted.
            int idx = ((Number) s.getOrDefault("index", 0)).intValue() - 1;
            String suggest = Json.str(s, "suggest");
            if (idx >= 0 && idx < top.size() && !suggest.isBlank()) {
                Map<String, Object> f = top.get(idx);
                f.put("detail", Json.str(f, "detail") + "\nAI 建议：" + suggest);
                applied++;
            }
        }
        // For example, 5 usable answers for 8 sent findings gives a note reporting 5/8 merged.
        return "AI 建议已合并 " + applied + "/" + top.size() + " 条";
    }

    /**
     * A blank apiId marks a project-level finding, with target project and empty refs; otherwise
     * the target is api and the api id is the only ref. The insert uses the projectId argument
     * rather than the project_id key.
     */
    private Map<String, Object> finding(String projectId, String apiId, String category, String title, String detail, String priority) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("project_id", projectId);
        f.put("target", apiId.isBlank() ? "project" : "api");
        f.put("category", category);
        f.put("title", title);
        f.put("detail", detail);
        f.put("refs", apiId.isBlank() ? List.of() : List.of(apiId));
        f.put("priority", priority);
        return f;
    }
}
