/*
 * Computes and records test-case bookkeeping. Priority, tags and review status are normalized to
 * fixed value sets, and review transitions are decided by reviewTarget and afterStepsChange
 * without touching the database. A run summary is reduced to a last-run result, which
 * recordExecution writes. The reference helpers walk step trees through BlockSteps.childrenOf to
 * collect direct apiId references and called case ids. casesUsingApi combines both over a
 * project's non-deleted cases to find every case that reaches an API, either directly or through a
 * chain of case calls.
 */
package com.galbevio.core.exec;

import com.galbevio.core.util.Json;
import com.galbevio.mp.MpSteps;
import com.galbevio.store.Db;
import com.galbevio.ui.UiSteps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 用例资产化逻辑：test_case 的建议优先级 / 校准状态 / 最近一次执行结果 / 标签，
 * 以及用例与接口的引用关联。
 *
 * <b>状态机由结构驱动</b>（不由执行结果）：
 * <ul>
 *   <li>步骤改动 → 已校准（{@code approved}）降级为 待复核（{@code needs_review}）。</li>
 *   <li>复核动作 approve/reject/reset → {@code approved}/{@code rejected}/{@code unreviewed}。</li>
 * </ul>
 * 执行结果只写入"最近一次执行结果"列，不改校准状态。
 */
public final class CaseAssets {

    private CaseAssets() {
    }

    /** 校准状态四态。 */
    public static final Set<String> REVIEW_STATUSES = Set.of(
            "unreviewed", "approved", "rejected", "needs_review");
    /** 最近一次执行结果四态（空=从未跑）。 */
    public static final Set<String> EXEC_RESULTS = Set.of("", "success", "fail", "blocked");
    /** 建议优先级四档。 */
    public static final Set<String> PRIORITIES = Set.of("P0", "P1", "P2", "P3");

    // ===================== normalize =====================

    /** 优先级 normalize：合法值大写原样，其余给默认 P2。 */
    public static String normalizePriority(Object v) {
        // Example: " p1 " becomes P1, while P5 or null becomes P2.
        String s = v == null ? "" : String.valueOf(v).trim().toUpperCase(Locale.ROOT);
        return PRIORITIES.contains(s) ? s : "P2";
    }

    /** 标签 normalize：去空/去重/单签≤32/总数≤20，返回存库 JSON 数组。非法值返回 "[]"。 */
    @SuppressWarnings("unchecked")
    public static String normalizeTags(Object v) {
        if (v == null) return "[]";
        List<String> out = new ArrayList<>();
        try {
            // A string is parsed as a JSON list and a List is used directly; any other type yields
            // "[]". A string that is not a JSON list throws and lands in the catch.
            List<?> raw = v instanceof String s
                    ? (s.isBlank() ? List.of() : Json.M.readValue(s, List.class))
                    : v instanceof List<?> l ? l : null;
            if (raw == null) return "[]";
            Set<String> seen = new LinkedHashSet<>();
            for (Object o : raw) {
                String t = String.valueOf(o).trim();
                if (t.isEmpty()) continue;
                // Tags are cut to 32 characters before the duplicate check, so two long tags
                // sharing their first 32 characters collapse into one. Collection stops once 20
                // distinct tags are held.
                seen.add(t.length() > 32 ? t.substring(0, 32) : t);
                if (seen.size() >= 20) break;
            }
            out.addAll(seen);
        } catch (Exception ignore) {
            return "[]";
        }
        return Json.toJson(out);
    }

    // ===================== 状态机 =====================

    /** 校准状态 normalize：合法值小写原样，其余给 unreviewed。 */
    public static String normalizeReviewStatus(Object v) {
        String s = v == null ? "" : String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        return REVIEW_STATUSES.contains(s) ? s : "unreviewed";
    }

    /** 复核动作 approve/reject/reset（及对应状态名）→ 目标状态；非法返回 null。 */
    public static String reviewTarget(Object action) {
        String a = action == null ? "" : String.valueOf(action).trim().toLowerCase(Locale.ROOT);
        // Both the verb and its resulting state name are accepted, so approve and approved both
        // give approved; needs_review is not accepted and yields null.
        return switch (a) {
            case "approve", "approved" -> "approved";
            case "reject", "rejected" -> "rejected";
            case "reset", "unreviewed" -> "unreviewed";
            default -> null; // 未知 action 不猜
        };
    }

    /**
     * 步骤改动 → 触发降级：已校准（approved）→ 待复核（needs_review）；其余状态不变。
     * 这里只给决策，不写库。
     */
    public static String afterStepsChange(String currentReviewStatus) {
        // Callers must treat null as keeping the current status; for example, needs_review or
        // rejected stays as it is.
        return "approved".equals(currentReviewStatus) ? "needs_review" : null; // null=不降级
    }

    // ===================== 执行结果 =====================

    /** 执行摘要 → 最近一次执行结果（不驱动状态）。 */
    public static String execResultOf(Map<String, Object> summary) {
        // A stopped run is blocked even when failed is also positive. A missing or non-numeric
        // failed count counts as 0, so {failed: 2} gives fail and {} gives success.
        if (summary == null) return "fail";
        if (Boolean.TRUE.equals(summary.get("stopped"))) return "blocked";
        Object failed = summary.get("failed");
        long f = failed instanceof Number n ? n.longValue() : 0;
        return f > 0 ? "fail" : "success";
    }

    /** 记录执行结果到 test_case（只写 last_exec_result/last_exec_at，不触碰状态机）。 */
    public static void recordExecution(Db db, Map<String, Object> testCaseRow, Map<String, Object> summary) {
        String caseId = Json.str(testCaseRow, "id");
        if (caseId.isBlank()) return; // 没有 id 的行跳过
        // Only the last-run result and the time from Db.now() are written, keyed by the row's id.
        db.update("UPDATE test_case SET last_exec_result=?, last_exec_at=? WHERE id=?",
                execResultOf(summary), Db.now(), caseId);
    }

    // ===================== 接口关联 =====================

    /**
     * 从步骤（递归块内）抽出该步骤树引用的 apiId 集（直跑接口步；ui/mp/case-call 不计）。
     */
    public static Set<String> apiRefs(List<Map<String, Object>> steps) {
        Set<String> out = new LinkedHashSet<>();
        collectApiRefs(steps, out);
        return out;
    }

    private static void collectApiRefs(List<Map<String, Object>> steps, Set<String> out) {
        if (steps == null) return;
        for (Map<String, Object> s : steps) {
            // Blocks are entered through childrenOf, so references in both branches of an if are
            // collected.
            if (BlockSteps.isBlockStep(s)) {
                collectApiRefs(BlockSteps.childrenOf(s), out);
            } else if (UiSteps.isUiStep(s) || MpSteps.isMpStep(s)
                    || "case".equals(Json.str(s, "type"))) {
                continue; // ui/mp/call-case 不是直跑接口
            } else {
                String apiId = Json.str(s, "apiId");
                if (!apiId.isBlank()) out.add(apiId);
            }
        }
    }

    /** 递归块内抽 case-call 的 caseId（用于间接关联）。 */
    public static Set<String> nestedCaseRefs(List<Map<String, Object>> steps) {
        Set<String> out = new LinkedHashSet<>();
        collectNestedRefs(steps, out);
        return out;
    }

    private static void collectNestedRefs(List<Map<String, Object>> steps, Set<String> out) {
        if (steps == null) return;
        for (Map<String, Object> s : steps) {
            if (BlockSteps.isBlockStep(s)) {
                collectNestedRefs(BlockSteps.childrenOf(s), out);
            } else if ("case".equals(Json.str(s, "type"))) {
                String cid = Json.str(s, "caseId");
                if (!cid.isBlank()) out.add(cid);
            }
        }
    }

    /**
     * 列出在该项目内"引用了指定接口"的用例（直跑接口步 / 经调用子用例的间接引用，逐层传递）。
     * 返回摘要列表（id/name/priority/review_status/last_exec_result/updated_at/ref）。
     */
    public static List<Map<String, Object>> casesUsingApi(Db db, String projectId, String apiId) {
        // Only non-deleted cases of this project are read, newest first, and that order carries
        // through to the result.
        List<Map<String, Object>> rows = db.query(
                "SELECT id,name,steps,priority,review_status,last_exec_result,updated_at FROM test_case "
                        + "WHERE project_id=? AND deleted=0 ORDER BY updated_at DESC", projectId);
        // 先收直引用 case id；再反复展开"调用了已关联 case 的"（间接），直到不再增长。
        Map<String, String> refById = new LinkedHashMap<>(); // id → "direct"|"nested"
        Map<String, List<Map<String, Object>>> stepsById = new LinkedHashMap<>();
        Map<String, Map<String, Object>> rowById = new LinkedHashMap<>();
        for (Map<String, Object> r : rows) {
            String id = Json.str(r, "id");
            stepsById.put(id, Json.list(Json.str(r, "steps")));
            rowById.put(id, r);
            // A case is direct when its own step tree, blocks included, names the API.
            if (apiRefs(stepsById.get(id)).contains(apiId)) refById.put(id, "direct");
        }
        // 找"调用了已关联 case"的（nested）。
        boolean grew = true;
        // Each pass marks unmarked cases that call an already marked case, and the loop stops
        // after a pass adds nothing. Example: B names the API, A calls B, and C calls A. B is
        // direct, and A and C become nested; C is marked in the same pass if it is iterated after
        // A, otherwise in the next pass.
        while (grew) {
            grew = false;
            for (var e : stepsById.entrySet()) {
                if (refById.containsKey(e.getKey())) continue;
                // Called case ids that are not among this project's non-deleted cases never enter
                // refById, so they never make a caller nested.
                for (String child : nestedCaseRefs(e.getValue())) {
                    if (refById.containsKey(child)) { refById.put(e.getKey(), "nested"); grew = true; break; }
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            String ref = refById.get(Json.str(r, "id"));
            if (ref == null) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            // The steps column is read for matching but left out of each summary.
            for (String k : List.of("id", "name", "priority", "review_status", "last_exec_result", "updated_at"))
                item.put(k, r.get(k));
            item.put("ref", ref);
            out.add(item);
        }
        return out;
    }
}
