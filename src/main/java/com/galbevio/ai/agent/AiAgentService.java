/*
 * Turns chat-model replies into checked drafts and patches for three kinds of test flow:
 * interface, UI and mini-program flows. Each public method builds a user prompt from database rows
 * or caller data. It sends the prompt with the shared system prompt, usually with a JSON schema,
 * through AiChat and records the raw reply with audit before parsing it. Whole-flow generators
 * then validate the steps and retry once with the problem appended to the prompt. Repair methods
 * keep only whitelisted patch keys from SelfHealAgent. The four injected collaborators are shared
 * by every method, and no state is kept between calls.
 */
package com.galbevio.ai.agent;

import com.galbevio.ai.AiChat;
import com.galbevio.ai.prompt.AiPrompts;
import com.galbevio.core.util.Json;
import com.galbevio.mp.MpSteps;
import com.galbevio.store.Db;
import com.galbevio.store.SettingService;
import com.galbevio.ui.UiSteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AI 接口工程师（智能体）：补全接口、编排流程、错误自愈。
 *
 * <p>要点：
 * <ol>
 *   <li><b>模型只能选平台已有的步骤原语</b>（结构化输出 + schema 校验）；</li>
 *   <li><b>开关</b>：是否启用自愈由 ai.agent.enabled 决定；</li>
 *   <li><b>每次调用全程审计</b>：输入、输出、用了什么模型，落 ai_task。</li>
 * </ol>
 */
@Service
public class AiAgentService {

    private static final Logger log = LoggerFactory.getLogger(AiAgentService.class);

    private final Db db;
    private final AiChat chat;
    private final SettingService settings;
    /**
     * Used in two ways: its tool-loop repair is tried first by repair, and its three patch
     * whitelists filter the interface, UI and mini-program repair patches.
     */
    private final SelfHealAgent selfHealAgent;

    public AiAgentService(Db db,
                          AiChat chat,
                          SettingService settings,
                          SelfHealAgent selfHealAgent) {
        this.db = db;
        this.chat = chat;
        this.settings = settings;
        this.selfHealAgent = selfHealAgent;
    }

    // ==================== 场景 1：接口补全（回填扫描入库）====================

    /**
     * 批量补全扫描候选的中文名/说明/参数说明。
     * 一次调用补全全部候选，结果写回候选的 ai_name / ai_desc / ai_params。
     */
    public Map<String, Object> enrichScan(String projectId, List<Map<String, Object>> candidates) {
        // 只把方法、路径、参数说明、body 结构等要点发给模型
        List<Map<String, Object>> briefs = new ArrayList<>();
        // The loop index is sent as "index", and the model echoes it back. At 85 that echo is the
        // only link from an answer to its candidate, so the candidates list must not be reordered
        // between these loops. For example, the third candidate is sent as index 2.
        for (int i = 0; i < candidates.size(); i++) {
            Map<String, Object> c = candidates.get(i);
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("index", i);
            b.put("method", c.get("method"));
            b.put("url", c.get("url"));
            b.put("params_desc", c.get("params_desc"));
            b.put("body_dto", c.get("body_dto"));
            b.put("body", c.get("body"));
            briefs.add(b);
        }
        String raw = chat.chat(AiPrompts.system(), AiPrompts.scanEnrichUser(briefs), "json");
        // Only the candidate count is logged as input, so the audit row shows how many candidates
        // were sent but not which ones.
        audit(projectId, "scan", Map.of("count", candidates.size()), raw);

        Map<String, Object> parsed = Json.map(AiChat.extractJson(raw));
        // Re-serialising parsed.get("items") and reading it back with Json.list turns whatever the
        // model put there into a list of maps.
        List<Map<String, Object>> items = Json.list(Json.toJson(parsed.get("items")));
        for (Map<String, Object> item : items) {
            // toLong accepts a Number or a numeric string, and anything else becomes -1. With 5
            // candidates, "2" maps to candidates.get(2), while 7 or "two" fail the range check and
            // are skipped.
            int idx = (int) toLong(item.get("index"), -1);
            if (idx < 0 || idx >= candidates.size()) {
                continue;
            }
            // Candidates are changed in place, so the caller's own maps carry the ai_* results
            // afterwards.
            Map<String, Object> c = candidates.get(idx);
            String name = Json.str(item, "name");
            // Only a non-blank name, a non-blank desc or a non-empty params map overwrites a
            // field, so a blank answer leaves any earlier ai_* value untouched.
            if (!name.isBlank()) {
                c.put("ai_name", name);
            }
            String desc = Json.str(item, "desc");
            if (!desc.isBlank()) {
                c.put("ai_desc", desc);
            }
            Object params = item.get("params");
            if (params instanceof Map<?, ?> ps && !ps.isEmpty()) {
                c.put("ai_params", ps);
            }
        }
        // Counts every item in the reply, including those skipped at 82. It reports items
        // received, not candidates changed.
        return Map.of("updated", items.size());
    }

    // ==================== 场景 2：接口编排 ====================

    /**
     * 用自然语言描述生成接口测试流程草案。
     * 模型选的每一步必须是接口库里真实存在的接口（apiId 校验），只返回草案，不入库。
     */
    public Map<String, Object> orchestrate(String projectId, String description) {
        // Soft-deleted rows are excluded, and ordering by created_at keeps the catalog order
        // stable. The same rows later give validateSteps its set of allowed ids.
        List<Map<String, Object>> apis = db.query(
                "SELECT id,name,method,url,query,body_type,body,req_schema FROM api_def "
                        + "WHERE project_id=? AND deleted=0 ORDER BY created_at", projectId);
        // Thrown before any model call, so an empty project leaves no ai_task row.
        if (apis.isEmpty()) {
            throw new IllegalStateException("当前项目没有任何接口，无法编排流程");
        }
        // 接口目录：给模型入参要点，它才能决定把哪个值提到哪个位置
        List<Map<String, Object>> catalog = new ArrayList<>();
        for (Map<String, Object> a : apis) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("apiId", a.get("id"));
            item.put("name", a.get("name"));
            item.put("method", a.get("method"));
            item.put("url", a.get("url"));
            item.put("query", a.get("query"));
            item.put("body_type", a.get("body_type"));
            // The body is cut to 500 characters plus a marker to bound prompt size. req_schema is
            // parsed into a map only when non-blank, so the model sees structure instead of an
            // escaped string.
            item.put("body", abbreviate(Json.str(a, "body"), 500));
            if (!Json.str(a, "req_schema").isBlank()) {
                item.put("req_schema", Json.map(Json.str(a, "req_schema")));
            }
            catalog.add(item);
        }
        // Only variable names (the map keys) from every non-deleted environment reach the prompt,
        // never their values. Names repeated across environments stay duplicated because this is a
        // list.
        List<String> envVars = new ArrayList<>();
        for (Map<String, Object> env : db.query(
                "SELECT variables FROM environment WHERE project_id=? AND deleted=0", projectId)) {
            envVars.addAll(Json.map(Json.str(env, "variables")).keySet());
        }

        String user = AiPrompts.orchestrateUser(description, catalog, envVars);
        IllegalStateException lastError = new IllegalStateException("AI 返回的流程结构校验未通过");
        // 校验不通过不直接判失败：把问题原样喂回模型自行修正，一次不过再给一次（共 2 轮）。
        for (int attempt = 0; attempt < 2; attempt++) {
            String raw = chat.chat(AiPrompts.system(), user, flowSchema());
            audit(projectId, "orchestrate", Map.of("description", description), raw);

            Map<String, Object> draft = Json.map(AiChat.extractJson(raw));
            List<Map<String, Object>> steps = Json.list(Json.toJson(draft.get("steps")));
            String problem = validateSteps(apis, steps);
            if (problem == null) {
                // The draft is returned with the parsed step list and a generated_by_ai flag of 1.
                // Nothing is written to api_def or any flow table here.
                draft.put("steps", steps);
                draft.put("generated_by_ai", 1);
                return draft;
            }
            lastError = new IllegalStateException("AI 返回的流程结构校验未通过: " + problem + "（已重试）");
            // 把具体问题原样反馈给模型，请它就地修正
            user = user + "\n\n注意：上一次输出存在问题——" + problem + "，请严格按要求重新输出。";
        }
        // Reached only after both attempts fail validation, carrying the problem text from the
        // second attempt.
        throw lastError;
    }

    // ==================== 场景 3：错误自愈 ====================

    /**
     * 接口级自愈：优先走 SelfHealAgent，
     * 它抛出异常时回落到一次性判定。回落路径的产出是 {analysis,category,patch}，patch 按白名单过滤。
     */
    public Map<String, Object> repair(String projectId, String flowName, Map<String, Object> apiInfo,
                                      Map<String, Object> request, Map<String, Object> response,
                                      String error, List<Map<String, Object>> asserts,
                                      Map<String, Object> sessionVars) {
        try {
            // Any Exception from the tool loop sends control to the single-shot path below. A
            // successful result is returned as SelfHealAgent built it, without whitelist filtering
            // in this method.
            Map<String, Object> healed = selfHealAgent.repair(projectId, flowName, apiInfo,
                    request, response, error, asserts, sessionVars);
            // A LinkedHashMap is used because healed.get("agent") may be null, and Map.of rejects
            // null values with a NullPointerException.
            Map<String, Object> input = new LinkedHashMap<>();
            input.put("flow", flowName);
            input.put("api", apiInfo.get("name"));
            input.put("error", abbreviate(error, 300));
            input.put("agent", healed.get("agent"));
            Object trace = healed.get("trace");
            // The agent's trace is stored as the audit output, and a missing trace is stored as an
            // empty string.
            audit(projectId, "repair", input, trace == null ? "" : Json.toJson(trace));
            return healed;
        } catch (Exception loopError) {
            // Only the exception message is logged, at info level, and execution continues with
            // one direct model call.
            log.info("自愈工具回路不可用（{}），回落一次性修复", loopError.getMessage());
        }
        String user = AiPrompts.repairUser(flowName, apiInfo, request, response, error, asserts, sessionVars);
        String raw = chat.chat(AiPrompts.system(), user, repairSchema());
        audit(projectId, "repair",
                Map.of("flow", flowName, "api", apiInfo.get("name"), "error", abbreviate(error, 300)), raw);

        Map<String, Object> parsed = Json.map(AiChat.extractJson(raw));
        Map<String, Object> clean = new LinkedHashMap<>();
        clean.put("analysis", Json.str(parsed, "analysis"));
        clean.put("category", Json.str(parsed, "category"));
        // The model's patch is re-read as a map. Keys are kept only when they appear in
        // PATCH_WHITELIST and have non-null values. Their order follows the reply, and values keep
        // whatever type the model gave, unlike the UI and mini-program paths.
        Map<String, Object> patch = Json.map(Json.toJson(parsed.get("patch")));
        Map<String, Object> filtered = new LinkedHashMap<>();
        for (String k : patch.keySet()) {
            if (SelfHealAgent.PATCH_WHITELIST.contains(k) && patch.get(k) != null) {
                filtered.put(k, patch.get(k));
            }
        }
        clean.put("patch", filtered);
        return clean;
    }

    /**
     * UI 步骤级自愈：给模型当前步骤定义 + 错误 + 当前页面状态，
     * 请它给出补丁；补丁按 UI 白名单过滤，调用记录写入 ai_task。
     */
    public Map<String, Object> repairUi(String projectId, String flowName, Map<String, Object> uiDef,
                                        String error, Map<String, Object> pageState,
                                        Map<String, Object> sessionVars) {
        String user = AiPrompts.uiRepairUser(flowName, uiDef, error, pageState, sessionVars);
        String raw = chat.chat(AiPrompts.system(), user, uiRepairSchema());
        // Only the step's action and the first 300 characters of the error are audited as input,
        // not the page state or session variables.
        audit(projectId, "ui_repair",
                Map.of("flow", flowName, "action", String.valueOf(uiDef.get("action")),
                        "error", abbreviate(error, 300)), raw);

        Map<String, Object> parsed = Json.map(AiChat.extractJson(raw));
        Map<String, Object> clean = new LinkedHashMap<>();
        clean.put("analysis", Json.str(parsed, "analysis"));
        clean.put("category", Json.str(parsed, "category"));
        Map<String, Object> patch = Json.map(Json.toJson(parsed.get("patch")));
        Map<String, Object> filtered = new LinkedHashMap<>();
        // Iterating the whitelist rather than the reply fixes the key order and ignores unknown
        // keys. Null and blank values are skipped. timeoutMs must parse as a long: " 5000 "
        // becomes 5000L, while "5s" is silently dropped. Every other value is stored as its String
        // form.
        for (String k : SelfHealAgent.UI_PATCH_WHITELIST) {
            Object v = patch.get(k);
            if (v == null || String.valueOf(v).isBlank()) continue;
            if (k.equals("timeoutMs")) {
                try { filtered.put(k, Long.parseLong(String.valueOf(v).trim())); } catch (NumberFormatException ignore) {}
            } else {
                filtered.put(k, String.valueOf(v));
            }
        }
        // by 只有随 target 一起才有意义：补丁和原步骤都没有 target 时丢掉 by
        if (filtered.containsKey("by") && !filtered.containsKey("target")
                && (uiDef.get("target") == null || String.valueOf(uiDef.get("target")).isBlank())) {
            filtered.remove("by");
        }
        clean.put("patch", filtered);
        return clean;
    }

    // ==================== UI 自动化编排 ====================

    /**
     * 自然语言 + 页面快照 → UI 自动化流程草案（含用例名与步骤）。
     * 设计同接口编排：步骤由 UiSteps 校验、错误反馈重试一次，只返回草案，不入库。
     */
    public Map<String, Object> orchestrateUi(String projectId, String description, String startUrl,
                                             Map<String, Object> snapshot) {
        // Same environment-name collection as orchestrate: keys only, from non-deleted
        // environments.
        List<String> envVars = new ArrayList<>();
        for (Map<String, Object> env : db.query(
                "SELECT variables FROM environment WHERE project_id=? AND deleted=0", projectId)) {
            envVars.addAll(Json.map(Json.str(env, "variables")).keySet());
        }
        String user = AiPrompts.uiOrchestrateUser(description, startUrl, snapshot, envVars);
        IllegalStateException lastError = new IllegalStateException("AI 返回的 UI 流程结构校验未通过");
        for (int attempt = 0; attempt < 2; attempt++) {
            String raw = chat.chat(AiPrompts.system(), user, uiFlowSchema());
            // startUrl goes into the audit input alongside the description, so both are recorded
            // for each of the two attempts.
            audit(projectId, "ui_orchestrate", Map.of("description", description, "startUrl", startUrl), raw);
            Map<String, Object> draft = Json.map(AiChat.extractJson(raw));
            List<Map<String, Object>> steps = Json.list(Json.toJson(draft.get("steps")));
            // A null return from UiSteps.validateFlowSteps means the steps pass. Any other value
            // is the problem text fed back at 267.
            String problem = UiSteps.validateFlowSteps(steps);
            if (problem == null) {
                draft.put("steps", steps);
                draft.put("generated_by_ai", 1);
                return draft;
            }
            lastError = new IllegalStateException("AI 返回的 UI 流程结构校验未通过: " + problem + "（已重试）");
            user = user + "\n\n注意：上一次输出存在问题——" + problem + "，请严格按要求重新输出。";
        }
        throw lastError;
    }

    /**
     * 按意图生成"下一步"：一个 UI 步骤。校验不过直接抛错，不重试。
     */
    public Map<String, Object> suggestUiStep(String projectId, String intent,
                                             Map<String, Object> snapshot) {
        List<String> envVars = new ArrayList<>();
        for (Map<String, Object> env : db.query(
                "SELECT variables FROM environment WHERE project_id=? AND deleted=0", projectId)) {
            envVars.addAll(Json.map(Json.str(env, "variables")).keySet());
        }
        // No schema map is passed here. The reply's shape is checked only afterwards by
        // UiSteps.validateStep, and a failure throws at once without a second model call.
        String raw = chat.chat(AiPrompts.system(), AiPrompts.uiStepSuggestUser(intent, snapshot, envVars), null);
        // The intent is cut to 200 characters for the audit row. The model call above still
        // receives it in full.
        audit(projectId, "ui_suggest", Map.of("intent", abbreviate(intent, 200)), raw);
        Map<String, Object> step = Json.map(AiChat.extractJson(raw));
        String problem = UiSteps.validateStep(step, 1);
        if (problem != null) {
            throw new IllegalStateException("AI 返回的 UI 步骤结构校验未通过: " + problem);
        }
        return step;
    }

    // ==================== 小程序自动化 ====================

    /** 自然语言 + 页面快照 → 小程序流程草案，步骤由 MpSteps 校验。 */
    public Map<String, Object> orchestrateMp(String projectId, String description,
                                             Map<String, Object> snapshot) {
        List<String> envVars = new ArrayList<>();
        for (Map<String, Object> env : db.query(
                "SELECT variables FROM environment WHERE project_id=? AND deleted=0", projectId)) {
            envVars.addAll(Json.map(Json.str(env, "variables")).keySet());
        }
        String user = AiPrompts.mpOrchestrateUser(description, snapshot, envVars);
        IllegalStateException lastError = new IllegalStateException("AI 返回的小程序流程结构校验未通过");
        for (int attempt = 0; attempt < 2; attempt++) {
            String raw = chat.chat(AiPrompts.system(), user, mpFlowSchema());
            audit(projectId, "mp_orchestrate", Map.of("description", description), raw);
            Map<String, Object> draft = Json.map(AiChat.extractJson(raw));
            List<Map<String, Object>> steps = Json.list(Json.toJson(draft.get("steps")));
            // Mini-program steps are checked by MpSteps.validateFlowSteps, with the same
            // two-attempt feedback loop as the UI and interface generators.
            String problem = MpSteps.validateFlowSteps(steps);
            if (problem == null) {
                draft.put("steps", steps);
                draft.put("generated_by_ai", 1);
                return draft;
            }
            lastError = new IllegalStateException("AI 返回的小程序流程结构校验未通过: " + problem + "（已重试）");
            user = user + "\n\n注意：上一次输出存在问题——" + problem + "，请严格按要求重新输出。";
        }
        throw lastError;
    }

    /** 按意图生成小程序"下一步"：一个 MP 步骤；校验不过直接抛错，不重试。 */
    public Map<String, Object> suggestMpStep(String projectId, String intent,
                                             Map<String, Object> snapshot) {
        List<String> envVars = new ArrayList<>();
        for (Map<String, Object> env : db.query(
                "SELECT variables FROM environment WHERE project_id=? AND deleted=0", projectId)) {
            envVars.addAll(Json.map(Json.str(env, "variables")).keySet());
        }
        String raw = chat.chat(AiPrompts.system(), AiPrompts.mpStepSuggestUser(intent, snapshot, envVars), null);
        audit(projectId, "mp_suggest", Map.of("intent", abbreviate(intent, 200)), raw);
        Map<String, Object> step = Json.map(AiChat.extractJson(raw));
        // As in suggestUiStep, there is one attempt only, and validation failure is surfaced to
        // the caller as an IllegalStateException.
        String problem = MpSteps.validateStep(step, 1);
        if (problem != null) {
            throw new IllegalStateException("AI 返回的小程序步骤结构校验未通过: " + problem);
        }
        return step;
    }

    /**
     * 小程序步骤级自愈：一次性判定。
     * MP 补丁白名单独立于 UI 的；by 只接受 MpSteps.LOCATORS 内的定位方式，timeoutMs 限制在 1~60 秒。
     */
    public Map<String, Object> repairMp(String projectId, String flowName, Map<String, Object> mpDef,
                                        String error, Map<String, Object> pageState,
                                        Map<String, Object> sessionVars) {
        String user = AiPrompts.mpRepairUser(flowName, mpDef, error, pageState, sessionVars);
        String raw = chat.chat(AiPrompts.system(), user, mpRepairSchema());
        audit(projectId, "mp_repair",
                Map.of("flow", flowName, "action", String.valueOf(mpDef.get("action")),
                        "error", abbreviate(error, 300)), raw);

        Map<String, Object> parsed = Json.map(AiChat.extractJson(raw));
        Map<String, Object> clean = new LinkedHashMap<>();
        clean.put("analysis", Json.str(parsed, "analysis"));
        clean.put("category", Json.str(parsed, "category"));
        Map<String, Object> patch = Json.map(Json.toJson(parsed.get("patch")));
        Map<String, Object> filtered = new LinkedHashMap<>();
        // Only MP_PATCH_WHITELIST keys are read, with null or blank values skipped.
        for (String k : SelfHealAgent.MP_PATCH_WHITELIST) {
            Object v = patch.get(k);
            if (v == null || String.valueOf(v).isBlank()) continue;
            if (k.equals("timeoutMs")) {
                try {
                    long ms = Long.parseLong(String.valueOf(v).trim());
                    // The timeout is clamped to between 1000 and 60000 ms: 500 becomes 1000, 90000
                    // becomes 60000 and 15000 is kept unchanged.
                    filtered.put(k, Math.min(Math.max(ms, 1000), 60000));
                } catch (NumberFormatException ignore) {}
            } else if (k.equals("by")) {
                String by = String.valueOf(v).trim();
                // by is trimmed and kept only if MpSteps.LOCATORS contains it. Anything else is
                // dropped silently, before the target check below.
                if (MpSteps.LOCATORS.contains(by)) filtered.put(k, by);
            } else {
                filtered.put(k, String.valueOf(v));
            }
        }
        // Same rule as repairUi: a by with no patched or existing target is removed.
        if (filtered.containsKey("by") && !filtered.containsKey("target")
                && (mpDef.get("target") == null || String.valueOf(mpDef.get("target")).isBlank())) {
            filtered.remove("by");
        }
        clean.put("patch", filtered);
        return clean;
    }

    // ==================== 开关 ====================

    public boolean selfHealEnabled() {
        // None of the repair methods in this class read this flag. It is exposed for callers
        // deciding whether to attempt healing.
        return settings.boolOf("ai.agent.enabled");
    }

    public int maxRetries() {
        // Falls back to 3 when intOf supplies its default, and negative settings are raised to 0,
        // so -2 yields 0.
        return Math.max(0, settings.intOf("ai.agent.maxRetries", 3));
    }

    // ==================== 内部方法 ====================

    /** 编排草案校验：每步 apiId 必须在接口库内、extract 必须带 var 与 $ 开头的 path。返回 null=通过，否则为问题描述。 */
    private String validateSteps(List<Map<String, Object>> apis, List<Map<String, Object>> steps) {
        // An empty list is reported as a problem instead of passing, so orchestrate retries rather
        // than returning a draft with no steps.
        if (steps.isEmpty()) {
            return "steps 为空";
        }
        // Ids are compared as strings from Json.str, so the model's apiId must match the stored id
        // text exactly.
        Set<String> ids = new HashSet<>();
        for (Map<String, Object> a : apis) {
            ids.add(Json.str(a, "id"));
        }
        // Stops at the first failing step, numbering steps from 1. For example, a bad apiId "x9"
        // in the second step yields a message naming step 2 and x9.
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> s = steps.get(i);
            String apiId = Json.str(s, "apiId");
            if (!ids.contains(apiId)) {
                return "第 " + (i + 1) + " 步 apiId 不在接口库: " + apiId;
            }
            // Each extract entry needs a non-blank var and a path starting with "$":
            // "$.data.token" passes, while "data.token" fails.
            for (Map<String, Object> ex : Json.list(Json.toJson(s.get("extract")))) {
                if (Json.str(ex, "var").isBlank()) {
                    return "第 " + (i + 1) + " 步 extract 缺少 var";
                }
                if (!Json.str(ex, "path").startsWith("$")) {
                    return "第 " + (i + 1) + " 步 extract.path 必须是以 $ 开头的 JSONPath";
                }
            }
        }
        return null;
    }

    /** 写入 ai_task 审计表，返回 taskId。模型输出落库时截断到 20000 字符；写入失败只记日志。 */
    private String audit(String projectId, String type, Map<String, Object> input, String output) {
        // The id is generated outside the try block, so it is returned even when the insert fails.
        // No caller in this class uses the returned id.
        String id = newId();
        try {
            Map<String, String> prov = chat.currentProviderSummary();
            // The provider summary is read inside the try, so a failure there is also only logged.
            // The status is always "done", even when the reply later fails parsing or validation.
            db.update("INSERT INTO ai_task(id,project_id,type,input,output,status,provider,model,created_at) "
                            + "VALUES(?,?,?,?,?,?,?,?,?)",
                    id, projectId == null ? "" : projectId, type, Json.toJson(input),
                    output == null ? "" : abbreviate(output, 20000), "done",
                    prov.get("provider"), prov.get("model"), Db.now());
        } catch (Exception e) {
            log.warn("ai_task 审计写入失败: {}", e.getMessage());
        }
        return id;
    }

    /**
     * 场景 2 的结构化输出 schema：steps 每项必须有 apiId，可带 extract、asserts 等；
     * 语义正确性（apiId 命中、extract.path 为 JSONPath）由 validateSteps 兜底校验。
     */
    private Map<String, Object> flowSchema() {
        // Each call builds fresh nested maps. HashMap key order is irrelevant to a JSON schema.
        // Only apiId is required per step, and extract entries require both var and path.
        Map<String, Object> extract = new HashMap<>();
        extract.put("type", "object");
        extract.put("properties", Map.of(
                "var", Map.of("type", "string"),
                "path", Map.of("type", "string")));
        extract.put("required", List.of("var", "path"));

        Map<String, Object> step = new HashMap<>();
        step.put("type", "object");
        Map<String, Object> stepProps = new HashMap<>();
        stepProps.put("apiId", Map.of("type", "string"));
        stepProps.put("extract", Map.of("type", "array", "items", extract));
        stepProps.put("asserts", Map.of("type", "array", "items", Map.of("type", "object")));
        stepProps.put("stopOnFail", Map.of("type", "boolean"));
        stepProps.put("successCheck", Map.of("type", "object"));
        stepProps.put("noHeal", Map.of("type", "boolean"));
        step.put("properties", stepProps);
        step.put("required", List.of("apiId"));

        Map<String, Object> root = new HashMap<>();
        root.put("type", "object");
        Map<String, Object> props = new HashMap<>();
        props.put("name", Map.of("type", "string"));
        props.put("description", Map.of("type", "string"));
        props.put("steps", Map.of("type", "array", "items", step));
        root.put("properties", props);
        // Unlike the UI and mini-program flow schemas, description is required here as well as
        // name and steps.
        root.put("required", List.of("name", "description", "steps"));
        return root;
    }

    /**
     * 工具回路不可用时的自愈 schema。patch 各键全可选（模型只给需要改的即可），
     * 白名单二次过滤在调用方做，不靠 schema 兜安全边界。
     */
    private Map<String, Object> repairSchema() {
        // The top level requires analysis, category and patch, while no patch property is
        // required. The whitelist at 195 is the real filter.
        Map<String, Object> root = new HashMap<>();
        root.put("type", "object");
        Map<String, Object> patch = new HashMap<>();
        patch.put("type", "object");
        Map<String, Object> props = new HashMap<>();
        props.put("analysis", Map.of("type", "string"));
        props.put("category", Map.of("type", "string"));
        Map<String, Object> patchProps = new HashMap<>();
        patchProps.put("url", Map.of("type", "string"));
        patchProps.put("headers", Map.of("type", "array", "items", Map.of("type", "object")));
        patchProps.put("query", Map.of("type", "array", "items", Map.of("type", "object")));
        patchProps.put("body_type", Map.of("type", "string"));
        patchProps.put("body", Map.of("type", "string"));
        patch.put("properties", patchProps);
        props.put("patch", patch);
        root.put("properties", props);
        root.put("required", List.of("analysis", "category", "patch"));
        return root;
    }

    /** UI 步骤自愈 schema。patch 键全可选，调用方按 SelfHealAgent#UI_PATCH_WHITELIST 过滤。 */
    private Map<String, Object> uiRepairSchema() {
        Map<String, Object> root = new HashMap<>();
        root.put("type", "object");
        Map<String, Object> patch = new HashMap<>();
        patch.put("type", "object");
        Map<String, Object> patchProps = new HashMap<>();
        // The schema offers four locator kinds, but repairUi checks no locator list after parsing,
        // so any non-blank by string passes through.
        patchProps.put("by", Map.of("type", "string", "enum", List.of("css", "xpath", "text", "role")));
        patchProps.put("target", Map.of("type", "string"));
        patchProps.put("attrName", Map.of("type", "string"));
        patchProps.put("timeoutMs", Map.of("type", "integer"));
        patch.put("properties", patchProps);
        Map<String, Object> props = new HashMap<>();
        props.put("analysis", Map.of("type", "string"));
        props.put("category", Map.of("type", "string"));
        props.put("patch", patch);
        root.put("properties", props);
        root.put("required", List.of("analysis", "category", "patch"));
        return root;
    }

    /** 自然语言 → UI 流程的结构化输出 schema；语义校验由 UiSteps.validateFlowSteps 兜底。 */
    private Map<String, Object> uiFlowSchema() {
        // Each step only requires a ui object. Its inner fields are left open here and checked by
        // UiSteps.
        Map<String, Object> step = new HashMap<>();
        step.put("type", "object");
        Map<String, Object> stepProps = new HashMap<>();
        stepProps.put("name", Map.of("type", "string"));
        stepProps.put("ui", Map.of("type", "object"));
        stepProps.put("stopOnFail", Map.of("type", "boolean"));
        stepProps.put("extract", Map.of("type", "array", "items", Map.of("type", "object")));
        stepProps.put("noHeal", Map.of("type", "boolean"));
        step.put("properties", stepProps);
        step.put("required", List.of("ui"));

        Map<String, Object> root = new HashMap<>();
        root.put("type", "object");
        Map<String, Object> props = new HashMap<>();
        props.put("name", Map.of("type", "string"));
        props.put("description", Map.of("type", "string"));
        props.put("steps", Map.of("type", "array", "items", step));
        root.put("properties", props);
        root.put("required", List.of("name", "steps"));
        return root;
    }

    /** 小程序步骤自愈 schema。调用方按 SelfHealAgent#MP_PATCH_WHITELIST 过滤。 */
    private Map<String, Object> mpRepairSchema() {
        Map<String, Object> root = new HashMap<>();
        root.put("type", "object");
        Map<String, Object> patch = new HashMap<>();
        patch.put("type", "object");
        Map<String, Object> patchProps = new HashMap<>();
        // The schema offers css and xpath, but repairMp independently accepts only values in
        // MpSteps.LOCATORS.
        patchProps.put("by", Map.of("type", "string", "enum", List.of("css", "xpath")));
        patchProps.put("target", Map.of("type", "string"));
        patchProps.put("timeoutMs", Map.of("type", "integer"));
        patch.put("properties", patchProps);
        Map<String, Object> props = new HashMap<>();
        props.put("analysis", Map.of("type", "string"));
        props.put("category", Map.of("type", "string"));
        props.put("patch", patch);
        root.put("properties", props);
        root.put("required", List.of("analysis", "category", "patch"));
        return root;
    }

    /** 小程序流程结构化 schema；语义校验走 MpSteps。 */
    private Map<String, Object> mpFlowSchema() {
        // Mirrors uiFlowSchema with an mp object in place of ui, requiring name and steps but not
        // description.
        Map<String, Object> step = new HashMap<>();
        step.put("type", "object");
        Map<String, Object> stepProps = new HashMap<>();
        stepProps.put("name", Map.of("type", "string"));
        stepProps.put("mp", Map.of("type", "object"));
        stepProps.put("stopOnFail", Map.of("type", "boolean"));
        stepProps.put("extract", Map.of("type", "array", "items", Map.of("type", "object")));
        stepProps.put("noHeal", Map.of("type", "boolean"));
        step.put("properties", stepProps);
        step.put("required", List.of("mp"));

        Map<String, Object> root = new HashMap<>();
        root.put("type", "object");
        Map<String, Object> props = new HashMap<>();
        props.put("name", Map.of("type", "string"));
        props.put("description", Map.of("type", "string"));
        props.put("steps", Map.of("type", "array", "items", step));
        root.put("properties", props);
        root.put("required", List.of("name", "steps"));
        return root;
    }

    /**
     * A Number is truncated with longValue, so 2.9 gives 2. Other values go through String.valueOf
     * and Long.parseLong. null becomes "null", and "2.0" also fails parsing, so both return the
     * fallback.
     */
    private long toLong(Object o, long fallback) {
        if (o instanceof Number n) {
            return n.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Null becomes an empty string. Longer text keeps its first max characters plus the marker, so
     * the result can exceed max. For example, a 450-character error with max 300 gives 300
     * characters plus the marker.
     */
    private String abbreviate(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) + "...(截断)" : s;
    }

    /**
     * Ids are the first 8 hex characters of a random UUID, which is shorter than a full UUID.
     */
    private String newId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
