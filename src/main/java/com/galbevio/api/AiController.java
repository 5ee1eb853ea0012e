/*
 * Exposes the HTTP endpoints for AI features: managing model providers, scanning source into
 * candidate APIs, auditing, inferring assertions, generating test matrices, and turning
 * natural-language descriptions into API, browser and mini-program test drafts. Each handler
 * validates its JSON body, checks project access through ProjectAccess, then calls a service. Most
 * services run inside TaskRegistry so the work shows up as a named background task. Scan results
 * live in the scan_result table, with candidates stored as a JSON array in apis. They are created
 * by scan, listed, viewed or deleted, and finally imported into api_def or test_case through a
 * transaction that also sets reviewed=1. The UI and mini-program engines are optional beans, so
 * their endpoints check for null and answer 503 when an engine is absent.
 */
package com.galbevio.api;

import com.galbevio.ai.AiChat;
import com.galbevio.ai.AiProviderService;
import com.galbevio.ai.AuditService;
import com.galbevio.ai.InferService;
import com.galbevio.ai.MatrixService;
import com.galbevio.ai.agent.AiAgentService;
import com.galbevio.ai.scan.SourceScanner;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Json;
import com.galbevio.mp.MpEngine;
import com.galbevio.store.Db;
import com.galbevio.store.SettingService;
import com.galbevio.ui.UiEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * AI 相关入口：providers（多源管理）/ scan（源码扫描）/
 * audit（接口体检）/ infer（断言/Schema 推断）/ gen-matrix（测试矩阵）/ 流程编排。
 */
@RestController
public class AiController {

    /**
     * Every dependency below is constructor-injected and final. Only the two automation engines
     * are left nullable.
     */
    private final Db db;
    private final AiChat chat;
    private final SettingService settings;
    private final AiProviderService providers;
    private final SourceScanner scanner;
    private final AiAgentService agent;
    private final AuditService auditService;
    private final InferService inferService;
    private final MatrixService matrixService;
    private final TaskRegistry tasks;
    private final ProjectAccess access;

    // --- UI 自动化：可选依赖，setter 注入 ---
    private UiEngine uiEngine;

    /**
     * required=false lets the controller start without a UiEngine bean. The field then stays null,
     * and the UI endpoints must null-check it before use.
     */
    @Autowired(required = false)
    public void setUiEngine(UiEngine uiEngine) {
        this.uiEngine = uiEngine;
    }

    // --- 小程序自动化：可选依赖，setter 注入 ---
    private MpEngine mpEngine;

    /**
     * The mini-program engine is optional in the same way. mpOrchestrate and mpSuggestStep check
     * this field for null before calling it.
     */
    @Autowired(required = false)
    public void setMpEngine(MpEngine mpEngine) {
        this.mpEngine = mpEngine;
    }


    public AiController(Db db, AiChat chat, SettingService settings, AiProviderService providers,
                        SourceScanner scanner, AiAgentService agent, AuditService auditService,
                        InferService inferService, MatrixService matrixService, TaskRegistry tasks, ProjectAccess access) {
        this.db = db;
        this.chat = chat;
        this.settings = settings;
        this.providers = providers;
        this.scanner = scanner;
        this.agent = agent;
        this.auditService = auditService;
        this.inferService = inferService;
        this.matrixService = matrixService;
        this.tasks = tasks;
        this.access = access;
    }

    @GetMapping("/api/ai/status")
    public Map<String, Object> status() {
        // Settings and self-heal config are added to the map chat.status returns, so that map must
        // be mutable. The agent entry is built with Map.of, which makes it immutable.
        Map<String, Object> out = chat.status();
        out.put("settings", settings.all());
        // 智能体自愈配置
        out.put("agent", Map.of("enabled", agent.selfHealEnabled(), "maxRetries", agent.maxRetries()));
        return out;
    }

    @GetMapping("/api/ai/settings")
    public Map<String, String> getSettings() {
        return settings.all();
    }

    @PutMapping("/api/ai/settings")
    public Map<String, String> updateSettings(@RequestBody Map<String, Object> body) {
        // The full settings map is returned after the update rather than the body, so the client
        // sees the stored values.
        settings.update(body);
        return settings.all();
    }

    /** 模型源列表。 */
    @GetMapping("/api/ai/providers")
    public List<Map<String, Object>> listProviders() {
        return chat.providerRows();
    }

    /** 新增模型源。 */
    @PostMapping("/api/ai/providers")
    public List<Map<String, Object>> createProvider(@RequestBody Map<String, Object> body) {
        // Passing null as the id is how creation differs from updateProvider, which passes the
        // path id to the same save. A validation failure becomes 400 with the service's message.
        try { providers.save(null, body); }
        catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
        // The whole provider list is returned, so the client can replace its table without a
        // second request.
        return chat.providerRows();
    }

    /** 编辑模型源。 */
    @PutMapping("/api/ai/providers/{id}")
    public List<Map<String, Object>> updateProvider(@PathVariable String id,
                                                    @RequestBody Map<String, Object> body) {
        // Same IllegalArgumentException-to-400 mapping as create. The provider id comes from the
        // path.
        try { providers.save(id, body); }
        catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
        return chat.providerRows();
    }

    /** 删除模型源。 */
    @DeleteMapping("/api/ai/providers/{id}")
    public Map<String, Object> deleteProvider(@PathVariable String id) {
        providers.delete(id);
        // Unlike the other provider endpoints, the list here is wrapped under a "providers" key
        // instead of being returned bare.
        return Map.of("providers", chat.providerRows());
    }

    /** 手动锁定模型源。 */
    @PostMapping("/api/ai/providers/{id}/activate")
    public List<Map<String, Object>> activateProvider(@PathVariable String id) {
        providers.activate(id);
        return chat.providerRows();
    }

    /** 实测已保存模型源的可用性；不存在时 404。 */
    @PostMapping("/api/ai/providers/{id}/probe")
    public Map<String, Object> probeProvider(@PathVariable String id) {
        try {
            // IllegalArgumentException from probe is taken to mean an unknown id and becomes 404,
            // whereas probeDraft maps the same exception to 400.
            return chat.probe(id);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, e.getMessage());
        }
    }

    /** 草稿实测：不依赖已保存的模型源，直接用 body 中的 kind/baseUrl/apiKey 验证。 */
    @PostMapping("/api/ai/providers/probe")
    public Map<String, Object> probeDraft(@RequestBody Map<String, Object> body) {
        try {
            // Only kind, baseUrl and apiKey are read from the body. Nothing is saved; the draft is
            // tested directly.
            return chat.probeDraft(Json.str(body, "kind"), Json.str(body, "baseUrl"), Json.str(body, "apiKey"));
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
    }

    /** 源码扫描：解析代码为候选接口入库；body { projectId, path, useAi? }。 */
    @PostMapping("/api/ai/scan")
    public Map<String, Object> scan(@RequestBody Map<String, Object> body) {
        // path is trimmed before the emptiness check, so a path of only whitespace is rejected.
        // projectId is checked with isBlank instead.
        String pid = Json.str(body, "projectId");
        String path = Json.str(body, "path").trim();
        if (pid.isBlank() || path.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 projectId 与本地目录 path");
        }
        // Write access is required because the scan stores a new scan_result row under the
        // project.
        access.requireWrite(pid);
        // The task is opened before scanning. Each failure branch below calls tasks.fail before
        // throwing, and tasks.done runs only at the end of the success path.
        TaskRegistry.Task bg = tasks.start("AI", "源码扫描", "准备扫描 " + path);
        List<Map<String, Object>> items;
        try {
            tasks.step(bg, "解析工程源码：" + path);
            items = scanner.scan(path);
            tasks.step(bg, "解析完成，候选 " + items.size() + " 个接口");
        } catch (IllegalArgumentException e) {
            tasks.fail(bg, e.getMessage());
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            tasks.fail(bg, e.getMessage());
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "扫描失败: " + e.getMessage());
        }
        String aiNote = "";
        // Only a real Boolean true enables enrichment. A string "true" or a missing key skips it.
        if (Boolean.TRUE.equals(body.get("useAi"))) {
            tasks.step(bg, "AI 语义补全 " + items.size() + " 个候选（本地模型推理，可能较久）");
            try {
                agent.enrichScan(pid, items);
                aiNote = "AI 语义补全完成";
            } catch (Exception e) {
                aiNote = "AI 语义补全跳过: " + e.getMessage();
            }
        }
        tasks.step(bg, "写入扫描结果");
        // The id is the first 8 characters of a random UUID, i.e. its first hex group; for example
        // "3f2a9c1e-…" becomes "3f2a9c1e".
        String id = UUID.randomUUID().toString().substring(0, 8);
        // reviewed starts at 0 and is set to 1 only by importScan or importMatrix. Candidates are
        // stored as a JSON string in apis.
        db.update("INSERT INTO scan_result(id,project_id,source_path,apis,reviewed,created_at) VALUES(?,?,?,?,0,?)",
                id, pid, path, Json.toJson(items), Db.now());
        // The row is read back to get the stored columns, then items is added as the live list so
        // the client does not have to parse apis.
        Map<String, Object> row = db.queryOne("SELECT * FROM scan_result WHERE id=?", id);
        row.put("items", items);
        row.put("ai_note", aiNote);
        tasks.done(bg, "候选接口 " + items.size() + " 个");
        return row;
    }

    @GetMapping("/api/projects/{projectId}/scans")
    public List<Map<String, Object>> scans(@PathVariable String projectId) {
        access.requireRead(projectId);
        // The count column is the length of the stored JSON array. Rows come back newest first by
        // created_at.
        return db.query("SELECT id,source_path,reviewed,created_at,"
                + " json_array_length(apis) AS count FROM scan_result WHERE project_id=? ORDER BY created_at DESC", projectId);
    }

    /** 接口体检：本地规则 + LLM 语义建议；body { projectId }。 */
    @PostMapping("/api/ai/audit")
    public Map<String, Object> audit(@RequestBody Map<String, Object> body) {
        String projectId = Json.str(body, "projectId");
        // Read access is enough here. The audit runs through tasks.run with the project id
        // captured by the lambda.
        access.requireRead(projectId);
        return tasks.run("AI", "接口体检", "本地规则巡检 + LLM 语义建议",
                () -> auditService.audit(projectId));
    }

    /** 断言/Schema 推断草稿；body { execLogId, kind }。 */
    @PostMapping("/api/ai/infer")
    public Map<String, Object> infer(@RequestBody Map<String, Object> body) {
        // execLogId and kind are passed to InferService as read from the body; this method
        // validates neither.
        String execLogId = Json.str(body, "execLogId");
        String kind = Json.str(body, "kind");
        return tasks.run("AI", "断言/Schema 推断", "基于真实响应生成草稿（kind=" + kind + "）",
                () -> inferService.infer(execLogId, kind));
    }

    /** 测试矩阵：按入参 Schema 组合边界值生成草稿；body { apiId }。 */
    @PostMapping("/api/ai/gen-matrix")
    public Map<String, Object> genMatrix(@RequestBody Map<String, Object> body) {
        // apiId goes straight to MatrixService, and the id is also shown in the task label.
        String apiId = Json.str(body, "apiId");
        return tasks.run("AI", "测试矩阵生成", "按入参 Schema 组合边界值（api=" + apiId + "）",
                () -> matrixService.generate(apiId));
    }

    @GetMapping("/api/scans/{id}")
    public Map<String, Object> scanDetail(@PathVariable String id) {
        // The scan is loaded before the access check because the owning project id is known only
        // from the row. A missing id gives 404 before any access check.
        Map<String, Object> row = requireScan(id);
        access.requireRead(Json.str(row, "project_id"));
        // apis is decoded into items for the response, and the raw apis string stays in the row as
        // well.
        row.put("items", Json.list(Json.str(row, "apis")));
        return row;
    }

    @DeleteMapping("/api/scans/{id}")
    public Map<String, Object> deleteScan(@PathVariable String id) {
        // The scan is looked up first so a missing id gives 404 and the write check can use its
        // project_id.
        Map<String, Object> sc = requireScan(id);
        access.requireWrite(Json.str(sc, "project_id"));
        db.update("DELETE FROM scan_result WHERE id=?", id);
        return Map.of("deleted", id);
    }

    /** 勾选项入库：matrix 草稿入 test_case；其它入 api_def。 */
    @PostMapping("/api/scans/{id}/import")
    public Map<String, Object> importScan(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Map<String, Object> scan = requireScan(id);
        access.requireWrite(Json.str(scan, "project_id"));
        // Candidates are decoded once here. Indexes in the body refer to positions in this list.
        List<Map<String, Object>> items = Json.list(Json.str(scan, "apis"));
        // matrix 草稿：勾选的入参组合转为 test_case
        if ("matrix".equals(Json.str(scan, "kind"))) {
            return importMatrix(scan, items, indexesOf(body));
        }
        // An empty or missing indexes list is rejected before any insert.
        List<Integer> indexes = indexesOf(body);
        if (indexes.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "请勾选要入库的接口");
        // folderId is taken as given and may be empty.
        String folderId = Json.str(body, "folderId"); // 入库目标目录
        String pid = Json.str(scan, "project_id");
        String now = Db.now();
        List<String> created = new ArrayList<>();
        // 先组装行，再在事务中批量落库
        List<Object[]> rows = new ArrayList<>(indexes.size());
        for (int idx : indexes) {
            // Out-of-range indexes are skipped silently, so created can be shorter than the
            // request. Duplicate indexes are not removed: [2, 2] inserts two api_def rows from the
            // same candidate.
            if (idx < 0 || idx >= items.size()) continue;
            Map<String, Object> c = items.get(idx);
            String apiId = UUID.randomUUID().toString().substring(0, 8);
            // Values follow the INSERT column order: 18 bound values for 19 columns, because
            // strict_mode is the literal 0. headers and query go through toJson and list and back
            // to JSON, which stores each as a JSON list.
            rows.add(new Object[]{apiId, pid, folderId, pickName(c), Json.str(c, "method"), Json.str(c, "url"),
                    Json.toJson(Json.list(Json.toJson(c.get("headers")))),
                    Json.toJson(Json.list(Json.toJson(c.get("query")))),
                    Json.str(c, "body_type"), Json.str(c, "body"),
                    "{}", "", "", "[]", "", "", now, now});
            created.add(apiId);
        }
        // Building the rows first keeps the transaction short and makes the insert and the
        // reviewed flag commit or fail together.
        db.transact(() -> {
            // auth 占位 "{}"，asserts 占位 "[]"，strict_mode 默认 0
            db.batchUpdate("INSERT INTO api_def(id,project_id,folder_id,name,method,url,headers,query,"
                    + "body_type,body,auth,pre_script,post_script,asserts,json_schema,req_schema,strict_mode,"
                    + "created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?)", rows);
            // 标记已入库
            db.update("UPDATE scan_result SET reviewed=1 WHERE id=?", id);
        });
        // created holds the generated ids in index order. Its size is the number of rows in the
        // batch.
        return Map.of("created", created.size(), "apiIds", created);
    }

    /** 解析 body.indexes 为下标列表。 */
    private List<Integer> indexesOf(Map<String, Object> body) {
        List<Integer> out = new ArrayList<>();
        // A missing or non-list value yields an empty list. Each element goes through
        // String.valueOf and parseInt, so 3 and "3" both give 3, and a non-numeric element throws
        // NumberFormatException.
        if (body.get("indexes") instanceof List<?> l) for (Object o : l) out.add(Integer.parseInt(String.valueOf(o)));
        return out;
    }

    /** 入参矩阵草稿入库：每条 = 对应接口的一组入参，转 test_case（入参填入 override body）。 */
    private Map<String, Object> importMatrix(Map<String, Object> scan, List<Map<String, Object>> items, List<Integer> indexes) {
        // Same empty-selection rule as API import, but with its own message about combinations.
        if (indexes.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "请勾选要入库的组合");
        String pid = Json.str(scan, "project_id");
        String now = Db.now();
        List<String> caseIds = new ArrayList<>();
        // 事务：全部组合与已入库标记一并写入
        db.transact(() -> {
            for (int idx : indexes) {
                if (idx < 0 || idx >= items.size()) continue;
                Map<String, Object> c = items.get(idx);
                String apiId = Json.str(c, "apiId");
                // A combination whose target API is missing or marked deleted is skipped rather
                // than failing the import.
                if (db.queryOne("SELECT id FROM api_def WHERE id=? AND deleted=0", apiId) == null) continue;
                String cid = UUID.randomUUID().toString().substring(0, 8);
                // Each case has exactly one step: the referenced API with its body overridden by
                // the combination's body string.
                List<Map<String, Object>> steps = List.of(Map.of("apiId", apiId, "override", Map.of("body", Json.str(c, "body"))));
                // dataset is stored as an empty string. The case name comes from the combination's
                // name field.
                db.update("INSERT INTO test_case(id,project_id,name,steps,dataset,created_at,updated_at) VALUES(?,?,?,?,?,?,?)",
                        cid, pid, Json.str(c, "name"), Json.toJson(steps), "", now, now);
                caseIds.add(cid);
            }
            // The scan is marked reviewed even if every index was skipped and no case was created.
            db.update("UPDATE scan_result SET reviewed=1 WHERE id=?", Json.str(scan, "id"));
        });
        return Map.of("type", "cases", "created", caseIds.size(), "caseIds", caseIds);
    }

    /** AI 智能体：自然语言业务描述 → 按流程编排的测试用例草稿。 */
    @PostMapping("/api/ai/orchestrate")
    public Map<String, Object> orchestrate(@RequestBody Map<String, Object> body) {
        String pid = Json.str(body, "projectId");
        String description = Json.str(body, "description").trim();
        if (pid.isBlank() || description.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 projectId 与业务描述 description");
        }
        // Read access is enough because the agent returns a draft. IllegalStateException from the
        // agent is mapped to 503, and other exceptions propagate unchanged.
        access.requireRead(pid);
        try {
            return tasks.run("AI", "流程编排", "业务描述 → 流程草稿：" + brief(description),
                    () -> agent.orchestrate(pid, description));
        } catch (IllegalStateException e) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());
        }
    }

    /**
     * AI 一句话浏览器端流程草稿：先抓起始 URL 页面做快照，
     * 再让 AI 按快照 + 业务描述编排浏览器端用例草稿。body { projectId, description, startUrl }。
     */
    @PostMapping("/api/ai/ui-orchestrate")
    public Map<String, Object> uiOrchestrate(@RequestBody Map<String, Object> body) {
        String pid = Json.str(body, "projectId");
        String description = Json.str(body, "description").trim();
        String startUrl = Json.str(body, "startUrl").trim();
        // All three fields are required. startUrl is trimmed, so whitespace alone counts as
        // missing.
        if (pid.isBlank() || description.isEmpty() || startUrl.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 projectId、业务描述 description 与起始 URL startUrl");
        }
        access.requireRead(pid);
        // An absent engine bean and absent browser components are both 503. The second returns the
        // engine's own install message.
        if (uiEngine == null) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "UI 自动化模块未装配");
        }
        if (!uiEngine.componentsReady()) {
            // 缺少浏览器组件时返回 503 与安装提示
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, uiEngine.notInstalledMessage());
        }
        try {
            // The page is captured before the task starts, but inside the try, so a capture
            // IllegalArgumentException also becomes 400.
            Map<String, Object> snapshot = uiEngine.capture(startUrl);
            return tasks.run("AI", "UI 流程编排", "业务描述 → UI 步骤草稿：" + brief(description),
                    () -> agent.orchestrateUi(pid, description, startUrl, snapshot));
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (IllegalStateException e) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());
        }
    }

    /**
     * 单步浏览器端建议：用户输入自然语言意图（如"点击登录按钮"），
     * 系统用当前页快照 + 意图让 AI 产出"下一条 UI 步骤" JSON。
     * body { projectId, intent, url?, snapshot? } —— 不传 snapshot 则按 url 抓取页面快照。
     */
    @PostMapping("/api/ai/ui-suggest-step")
    public Map<String, Object> uiSuggestStep(@RequestBody Map<String, Object> body) {
        String pid = Json.str(body, "projectId");
        String intent = Json.str(body, "intent").trim();
        String url = Json.str(body, "url").trim();
        // A client-supplied snapshot is converted through JSON into a map. If it comes back empty,
        // the page is captured from url instead.
        Map<String, Object> snapshot = Json.map(Json.toJson(body.get("snapshot")));
        if (pid.isBlank() || intent.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 projectId 与意图 intent");
        }
        access.requireRead(pid);
        // The engine is needed only when no snapshot was sent, so this endpoint works without
        // UiEngine as long as the client supplies one.
        if (snapshot.isEmpty()) {
            if (uiEngine == null) {
                throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "UI 自动化模块未装配");
            }
            if (!uiEngine.componentsReady()) {
                throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, uiEngine.notInstalledMessage());
            }
            // 快照失败按 502 返回
            try {
                // Any runtime failure while capturing maps to 502, unlike uiOrchestrate, which
                // splits capture errors into 400 and 503.
                snapshot = uiEngine.capture(url);
            } catch (RuntimeException e) {
                throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "页面快照失败: " + e.getMessage());
            }
        }
        try {
            // snapshot is reassigned above, so it is copied into an effectively final local the
            // lambda can capture.
            final Map<String, Object> finalSnapshot = snapshot;
            return tasks.run("AI", "UI 步骤建议", "当前页 + 意图 → 单步 JSON：" + brief(intent),
                    () -> agent.suggestUiStep(pid, intent, finalSnapshot));
        } catch (IllegalStateException e) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());
        }
    }

    /** AI 一句话流程草稿（小程序）：页面快照 + 描述编排 mp 用例草稿。
     *  body { projectId, description, targetId?, snapshot? } —— 不传 snapshot 则由 mpEngine 抓取当前页快照。 */
    @PostMapping("/api/ai/mp-orchestrate")
    public Map<String, Object> mpOrchestrate(@RequestBody Map<String, Object> body) {
        String pid = Json.str(body, "projectId");
        String description = Json.str(body, "description").trim();
        String targetId = Json.str(body, "targetId").trim();
        if (pid.isBlank() || description.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 projectId 与业务描述 description");
        }
        access.requireRead(pid);
        // Unlike mpSuggestStep, mpEngine must be present here even when the client sends a
        // snapshot.
        if (mpEngine == null) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "小程序测试模块未装配");
        }
        Map<String, Object> snapshot = Json.map(Json.toJson(body.get("snapshot")));
        if (snapshot.isEmpty()) {
            // targetId may be empty after trimming; it is passed to snapshotOf as is.
            snapshot = mpEngine.snapshotOf(pid, targetId);
        }
        // The error key is checked whether the snapshot was captured or supplied by the client, so
        // a client snapshot containing "error" is also rejected with 503.
        if (snapshot.containsKey("error")) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, String.valueOf(snapshot.get("error")));
        }
        try {
            final Map<String, Object> finalSnapshot = snapshot;
            return tasks.run("AI", "小程序流程编排", "业务描述 → mp 步骤草稿：" + brief(description),
                    () -> agent.orchestrateMp(pid, description, finalSnapshot));
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (IllegalStateException e) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());
        }
    }

    /** 单步小程序建议：body { projectId, intent, targetId?, snapshot? } —— 不传 snapshot 则由 mpEngine 抓取当前页快照。 */
    @PostMapping("/api/ai/mp-suggest-step")
    public Map<String, Object> mpSuggestStep(@RequestBody Map<String, Object> body) {
        String pid = Json.str(body, "projectId");
        String intent = Json.str(body, "intent").trim();
        String targetId = Json.str(body, "targetId").trim();
        Map<String, Object> snapshot = Json.map(Json.toJson(body.get("snapshot")));
        if (pid.isBlank() || intent.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 projectId 与意图 intent");
        }
        access.requireRead(pid);
        if (snapshot.isEmpty()) {
            // The engine is needed only for capture. A client-supplied snapshot skips both the
            // null check and the error-key check below.
            if (mpEngine == null) throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "小程序测试模块未装配");
            snapshot = mpEngine.snapshotOf(pid, targetId);
            if (snapshot.containsKey("error")) {
                throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, String.valueOf(snapshot.get("error")));
            }
        }
        try {
            // Copied into a final local for the lambda, as in the other snapshot endpoints.
            final Map<String, Object> finalSnapshot = snapshot;
            return tasks.run("AI", "小程序步骤建议", "当前页 + 意图 → 单步 JSON：" + brief(intent),
                    () -> agent.suggestMpStep(pid, intent, finalSnapshot));
        } catch (IllegalStateException e) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());
        }
    }

    private static String brief(String s) {
        // Runs of whitespace collapse to single spaces, and null becomes "".
        String t = s == null ? "" : s.replaceAll("\\s+", " ").trim();
        // Output never exceeds 80 characters. A 100-character text keeps its first 77 and gains
        // "...", for 80 in total; an 80-character text is returned whole.
        return t.length() <= 80 ? t : t.substring(0, 77) + "...";
    }

    private String pickName(Map<String, Object> c) {
        String ai = Json.str(c, "ai_name");
        // A non-blank AI-proposed name wins. Otherwise the parser's name is used.
        return ai.isBlank() ? Json.str(c, "name") : ai;
    }

    private Map<String, Object> requireScan(String id) {
        Map<String, Object> row = db.queryOne("SELECT * FROM scan_result WHERE id=?", id);
        // Shared by the scan detail, delete and import endpoints, so a missing id is always 404
        // before any access check.
        if (row == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "扫描结果不存在: " + id);
        return row;
    }
}
