/*
 * Holds the rules for step trees in which each step is either a leaf or a loop, if or once block
 * whose sub-steps sit under children, then or else. validateFlowSteps walks the tree recursively
 * with a depth counter and a dotted position, checks block fields, and hands leaves to an injected
 * LeafValidator. flattenForRun walks the tree again to produce ordered rows. At run time, the loop
 * helpers read and clamp loop settings, and whileWantsAnotherRound and foreachItems evaluate
 * against session and environment variables. enterScope, overlay and exitScope are used as a set
 * to add temporary session variables and remove them afterwards.
 */
package com.galbevio.core.exec;

import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 流程控制块。一个 step 有两种形态：
 * <ul>
 *   <li><b>叶子步骤</b>（{@code apiId}/{@code caseId}/{@code ui}/{@code mp}，无 {@code block} 字段）；</li>
 *   <li><b>块步骤</b>（{@code block}=loop|if|once，内含 {@code children}/{@code then}/{@code else}）。</li>
 * </ul>
 * <p>
 * 嵌套深度 ≤ {@link #MAX_BLOCK_DEPTH}（根 level=1）。块结构的校验和扁平化都在这里。
 */
public final class BlockSteps {

    /** 三种块类型。 */
    public static final Set<String> BLOCKS = Set.of("loop", "if", "once");
    /** loop 的三种模式：固定次数 / 条件轮询 / 遍历列表。 */
    public static final Set<String> LOOP_MODES = Set.of("count", "while", "foreach");
    /** while 模式兜底轮数：没填 max 也有上限。 */
    public static final int WHILE_DEFAULT_MAX = 100;
    /** while 模式轮数硬上限。 */
    public static final int WHILE_MAX_LIMIT = 500;
    /** count 模式循环次数上限。 */
    public static final int COUNT_MAX = 500;
    /** 块嵌套层级上限（根为 1）。 */
    public static final int MAX_BLOCK_DEPTH = 4;
    /** 展开后总步骤硬上限（含循环放大）。 */
    public static final int TOTAL_EXEC_LIMIT = 10000;
    /** foreach 最大遍历项数。 */
    public static final int FOREACH_MAX_ITEMS = 1000;

    private BlockSteps() {
    }

    /** 是否块步骤（含 {@code block} 字段且为已知块类型）。 */
    public static boolean isBlockStep(Map<String, Object> step) {
        // An unknown block value such as "switch" fails this test, so that step is validated and
        // flattened as a leaf rather than as a block.
        return step != null && BLOCKS.contains(Json.str(step, "block"));
    }

    public static String kind(Map<String, Object> step) {
        // Returns the empty string for leaves and for null, so callers can compare or switch on it
        // without a null check.
        return isBlockStep(step) ? Json.str(step, "block") : "";
    }

    /**
     * 块的"主体"子步骤：loop/once 为 children；if 为 then+else 的拼接。
     */
    public static List<Map<String, Object>> childrenOf(Map<String, Object> step) {
        // Builds a new list on each call and drops non-map entries. For an if block, then entries
        // come before else entries, and the result cannot tell the two branches apart; branchOf
        // keeps them separate.
        if (!isBlockStep(step)) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        if ("if".equals(kind(step))) {
            for (String key : List.of("then", "else")) {
                Object v = step.get(key);
                if (v instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
        } else {
            Object v = step.get("children");
            if (v instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
        }
        return out;
    }

    /** loop 块的循环配置子对象（{@code loop.times / loop.mode}）。无则空 map。 */
    public static Map<String, Object> loopOf(Map<String, Object> step) {
        Object v = step.get("loop");
        // A missing or non-map loop value yields an immutable empty map, so callers may read the
        // result but must not write to it.
        return v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    /** loop 模式，默认 count（无 mode 字段或非法值）。 */
    public static String loopMode(Map<String, Object> step) {
        String mode = Json.str(loopOf(step), "mode");
        return LOOP_MODES.contains(mode) ? mode : "count";
    }

    /** count 模式的圈数，限制在 1..{@link #COUNT_MAX}。 */
    public static int loopTimes(Map<String, Object> step) {
        Object t = loopOf(step).get("times");
        // Non-positive or non-numeric values fall back to parsing the text form. For example,
        // times "7" gives 7, times 0 parses to 0 and is clamped to 1, times "abc" gives 1, and
        // times 900 gives 500.
        int n = t instanceof Number num ? num.intValue() : -1;
        if (n <= 0) {
            try { n = t == null ? 1 : Integer.parseInt(String.valueOf(t).trim()); }
            catch (NumberFormatException e) { n = 1; }
        }
        return Math.max(1, Math.min(COUNT_MAX, n));
    }

    /**
     * while 模式轮数上限。字段名是 {@code max}（不叫 times——times 在 count 里是
     * "计划圈数"）。默认 {@link #WHILE_DEFAULT_MAX}，上限 {@link #WHILE_MAX_LIMIT}。
     */
    public static int whileMax(Map<String, Object> step) {
        // Unlike times, max is read from the step itself, not from the loop object. A missing or
        // unparsable value gives 100, 0 gives 1, "30" gives 30, and 800 is clamped to 500.
        Object v = step.get("max");
        int n = v instanceof Number num ? num.intValue() : -1;
        if (n <= 0) {
            try { n = v == null ? WHILE_DEFAULT_MAX : Integer.parseInt(String.valueOf(v).trim()); }
            catch (NumberFormatException e) { n = WHILE_DEFAULT_MAX; }
        }
        return Math.max(1, Math.min(WHILE_MAX_LIMIT, n));
    }

    /** foreach 每轮当前项写入的变量名（默认 item）。 */
    public static String itemVar(Map<String, Object> step) {
        String v = Json.str(loopOf(step), "itemVar").trim();
        // The name must start with a letter or an underscore and may contain dots, so "row.id" is
        // kept while "1x" or "a-b" is replaced by item.
        return v.matches("[A-Za-z_][A-Za-z0-9_.]*") ? v : "item";
    }

    // ===================== while 结束条件 =====================

    /**
     * while 是否再跑一轮：按 if 同样的条件判定。条件来源：step.condition 优先，
     * 缺省回退 loop.condition。
     *
     * @return true=继续下一轮。没有条件时返回 false=停。
     */
    public static boolean whileWantsAnotherRound(Map<String, Object> step, Map<String, Object> session,
                                                 Map<String, Object> envVars) {
        // step.condition is used only if it is a map; otherwise loop.condition is tried. With
        // neither present, the loop stops.
        Object cond = step.get("condition");
        if (!(cond instanceof Map)) cond = loopOf(step).get("condition");
        if (!(cond instanceof Map<?, ?> condMap)) return false;
        // The condition is wrapped in a throwaway step so that the same check used for a step's
        // skip condition can be reused. A null skip reason means the condition holds and another
        // round runs.
        Map<String, Object> probe = new LinkedHashMap<>();
        probe.put("condition", mapCast(condMap));
        return StepOrchestration.conditionSkipReason(probe, session, envVars) == null;
    }

    // ===================== foreach 列表来源 =====================

    /**
     * foreach 遍历列表：source 支持 {@code {{var}}} 变量。结果解析成列表，支持两种写法：
     * <ul>
     *   <li>JSON 数组：{@code [1,2,3]} / {@code [{"id":1},{"id":2}]}；</li>
     *   <li>逗号分隔：{@code 1,2,265}。</li>
     * </ul>
     * 解析后为空或仍有未解析的变量时返回空列表。
     */
    public static List<Object> foreachItems(Map<String, Object> step, Map<String, Object> session,
                                            Map<String, Object> envVars) {
        String raw = Json.str(loopOf(step), "source");
        if (raw.isBlank()) return List.of();
        // The merge builds a new map, so neither envVars nor session is changed by resolving the
        // source.
        Map<String, Object> vars = new LinkedHashMap<>(envVars);
        vars.putAll(session); // session 同名优先
        String text = Vars.resolve(raw, vars).trim();
        // If Vars.residualNames still finds names in the resolved text, no items are returned, so
        // the loop body never sees literal placeholders.
        if (text.isEmpty() || !Vars.residualNames(text).isEmpty()) return List.of();
        try {
            // Text starting with [ is read as a JSON array and cut to the first 1000 entries. The
            // cut result is a view on the parsed list.
            if (text.startsWith("[")) {
                List<Object> arr = Json.M.readValue(text, List.class);
                return arr.size() > FOREACH_MAX_ITEMS ? arr.subList(0, FOREACH_MAX_ITEMS) : arr;
            }
        } catch (Exception ignore) { /* 非法 JSON 落到逗号分支 */ }
        // Reached when the text does not start with [ or does not parse as a list. For example, "
        // 1, ,2 " gives the strings "1" and "2"; items here stay strings, while the JSON path
        // keeps numbers as numbers.
        List<Object> parts = new ArrayList<>();
        for (String p : text.split(",")) {
            String t = p.trim();
            if (!t.isEmpty()) parts.add(t);
            if (parts.size() >= FOREACH_MAX_ITEMS) break;
        }
        return parts;
    }

    /**
     * foreach 第 {@code index1}（1 起）轮的变量：本轮项写入 {@code itemVar}（非字符串转 JSON），
     * 同时 {@code itemVar.index} 给出序号。
     */
    public static void putForeachItem(Map<String, Object> session, String itemVar, Object value, int index1) {
        // A map item such as {"id":1} is stored as its JSON text under itemVar, and itemVar.index
        // holds the 1-based round number.
        session.put(itemVar, value instanceof String s ? s : Json.toJson(value));
        session.put(itemVar + ".index", index1);
    }

    // ===================== 循环轮 / if 分支的变量作用域 =====================

    /** 块进入时的"作用域账本"——所有临时覆盖记进去，退出时统一清掉。 */
    public static List<String> enterScope() {
        // The returned list is the only record of what a block added, so the caller must keep it
        // from block entry to exit and pass it to every overlay call.
        return new ArrayList<>();
    }

    /** 写入一个变量并把名字记入 scope。 */
    public static void overlay(Map<String, Object> session, List<String> scope, String key, Object value) {
        session.put(key, value);
        scope.add(key);
    }

    /** 块退出：session 里凡是 scope 记录过的名全部移除。 */
    public static void exitScope(Map<String, Object> session, List<String> scope) {
        // Each recorded key is removed outright, whatever value the session held under that key
        // before overlay.
        for (String k : scope) session.remove(k);
    }

    /**
     * 叶子步骤的附加校验（调用方注入，块内子步骤也要过）。返回 null=通过。
     * 嵌套层内的错误由本类加"第 i.j 步"前缀。
     */
    @FunctionalInterface
    public interface LeafValidator {
        /**
         * index1 is the 1-based position within the list the leaf sits in, not its full dotted
         * path; validateList adds the path prefix itself.
         */
        String validate(Map<String, Object> step, int index1);
    }

    // ===================== 流程校验 =====================

    /**
     * 校验整串 steps 树：块类型、块必填字段、嵌套层级、块与叶子键不混用。
     * 叶子本身的合法性交给调用方注入的校验器。返回 null=通过，否则用户可读原因。
     */
    public static String validateFlowSteps(List<Map<String, Object>> steps) {
        return validateFlowSteps(steps, null);
    }

    public static String validateFlowSteps(List<Map<String, Object>> steps, LeafValidator entryValidator) {
        // Validation starts at depth 1, so blocks may sit at levels 1 to 4 and a block at level 5
        // is rejected.
        return validateList(steps, entryValidator, 1, "");
    }

    private static String validateList(List<Map<String, Object>> steps, LeafValidator leaf, int depth, String path) {
        if (steps == null) return null;
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> step = steps.get(i);
            // at is the 1-based dotted position. For example, the second child of the third root
            // step is 3.2, and if branches insert then or else, as in 3.then.1.
            String at = path.isEmpty() ? String.valueOf(i + 1) : path + "." + (i + 1);
            // Null or empty steps are skipped, but they still use up a position number, so later
            // siblings keep their original numbering.
            if (step == null || step.isEmpty()) continue;
            if (isBlockStep(step)) {
                // Only blocks are depth-checked; a leaf inside a level-4 block sits at depth 5 and
                // still passes.
                if (depth > MAX_BLOCK_DEPTH) return "第 " + at + " 步：块嵌套超过 " + MAX_BLOCK_DEPTH + " 层上限";
                String block = Json.str(step, "block");
                String name = Json.str(step, "name");
                String label = "第 " + at + " 步（" + (name.isBlank() ? "块 " + block : name) + "）";
                switch (block) {
                    case "loop" -> {
                        String mode = Json.str(loopOf(step), "mode");
                        // An explicit but unknown mode is rejected here, although loopMode alone
                        // would treat it as count.
                        if (!mode.isEmpty() && !LOOP_MODES.contains(mode)) return label + "：loop.mode 必须是 count|while|foreach，收到 " + mode;
                        switch (loopMode(step)) {
                            case "count" -> {
                                // In count mode, a top-level max key is rejected because whileMax
                                // reads that same key.
                                if (step.get("max") != null) return label + "：count 模式用 loop.times，不支持 max（那是 while 的上限键）";
                            }
                            case "while" -> {
                                Object cond = step.containsKey("condition") ? step.get("condition") : loopOf(step).get("condition");
                                // The condition counts only if it is a map whose target is not
                                // blank; op and value are not checked here.
                                if (!(cond instanceof Map<?, ?> cm) || Json.str(mapCast(cm), "target").isBlank())
                                    return label + "：while 模式必须配 condition（target/op/value，与单步条件同结构）";
                            }
                            case "foreach" -> {
                                if (Json.str(loopOf(step), "source").isBlank())
                                    return label + "：foreach 模式必须配 loop.source（列表 JSON 或逗号串，支持 {{var}}）";
                            }
                            default -> { return label + "：loop.mode 非法"; }
                        }
                        String kids = validateList(childrenOf(step), leaf, depth + 1, at);
                        if (kids != null) return kids;
                        // Emptiness is judged after non-map entries are dropped, so a children
                        // list holding only non-map values counts as empty.
                        if (childrenOf(step).isEmpty()) return label + "：loop 块没有子步骤（children）";
                    }
                    case "if" -> {
                        Object cond = step.get("condition");
                        if (!(cond instanceof Map<?, ?> cm) || Json.str(mapCast(cm), "target").isBlank())
                            return label + "：if 块必须配 condition（target/op/value）";
                        List<Map<String, Object>> then = branchOf(step, "then");
                        // then must be a list. If then is empty and else is missing, the step is
                        // rejected, but if then is empty and else is an empty list, the step
                        // passes.
                        if (then == null) return label + "：if 块缺 then 分支（数组，可为空数组=什么都不做）";
                        if (then.isEmpty() && branchOf(step, "else") == null) return label + "：if 块 then 与 else 都为空，删掉这个块";
                        String bt = validateList(then, leaf, depth + 1, at + ".then");
                        if (bt != null) return bt;
                        String be = validateList(branchOf(step, "else"), leaf, depth + 1, at + ".else");
                        if (be != null) return be;
                    }
                    case "once" -> {
                        String kids = validateList(childrenOf(step), leaf, depth + 1, at);
                        if (kids != null) return kids;
                        if (childrenOf(step).isEmpty()) return label + "：once 块没有子步骤（children）";
                    }
                    default -> { return label + "：未知块类型 " + block; }
                }
                // 块不能携带叶子独有键，防"混合节点"歧义。
                if (step.containsKey("apiId") || "case".equals(Json.str(step, "type")) || step.containsKey("ui") || step.containsKey("mp"))
                    return "第 " + at + " 步：块步骤不能同时携带 apiId/caseId/ui/mp（叶子与块二选一）";
            } else if (leaf != null) {
                // Errors from root-level leaves are returned unchanged; nested ones get the dotted
                // position prefix, e.g. 2.then.1.
                String problem = leaf.validate(step, i + 1);
                if (problem != null) return path.isEmpty() ? problem : "第 " + at + " 步: " + problem;
            }
        }
        return null;
    }

    /** 展开后总步骤数的静态计数：块自身计 1，子树按一轮计，不含循环放大。 */
    public static int countExpanded(List<Map<String, Object>> steps) {
        // For an if block, the then and else children are both counted. Example: a loop with two
        // leaves plus one root leaf gives 1 + 2 + 1 = 4, whatever times says.
        int n = 0;
        for (Map<String, Object> step : steps) {
            if (isBlockStep(step)) {
                n += 1 + countExpanded(childrenOf(step));
            } else if (step != null && !step.isEmpty()) {
                n++;
            }
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapCast(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> branchOf(Map<String, Object> step, String key) {
        // Returns null when the key is missing or is not a list, which validation treats
        // differently from an empty list; non-map entries are dropped.
        Object v = step.get(key);
        if (v instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object o : l) if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        return null;
    }

    // ===================== 树 → 扁平行 =====================

    /**
     * 把步骤树展开为扁平行列表。每行带：
     * <ul>
     *   <li>{@code blockPath}—树位置 "1.2.1"（if 分支用 ".t"/".e"）；</li>
     *   <li>{@code blockDepth}—根层 0；</li>
     *   <li>块自身额外插一行（block/loopMode/name/status）；</li>
     *   <li>if 分支内的行另标 {@code branch}=then|else。</li>
     * </ul>
     * 叶子行由 {@code leafFactory} 生成。
     */
    public static List<Map<String, Object>> flattenForRun(List<Map<String, Object>> steps,
                                                          Function<Map<String, Object>, Map<String, Object>> leafFactory) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Row depth starts at 0 here, while validation counts the root as level 1.
        flattenInto(steps, rows, leafFactory, "", 0);
        return rows;
    }

    private static void flattenInto(List<Map<String, Object>> steps, List<Map<String, Object>> rows,
                                    Function<Map<String, Object>, Map<String, Object>> leafFactory,
                                    String path, int depth) {
        if (steps == null) return;
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> step = steps.get(i);
            String at = path.isEmpty() ? String.valueOf(i + 1) : path + "." + (i + 1);
            if (isBlockStep(step)) {
                // The block gets its own row ahead of its contents, with status pending and an
                // empty loopMode for non-loop blocks.
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("blockPath", at);
                row.put("blockDepth", depth);
                row.put("block", Json.str(step, "block"));
                row.put("loopMode", "loop".equals(Json.str(step, "block")) ? loopMode(step) : "");
                String name = Json.str(step, "name");
                row.put("name", name.isBlank() ? defaultBlockName(step) : name);
                row.put("status", "pending");
                rows.add(row);
                if ("if".equals(Json.str(step, "block"))) {
                    // Branch paths use .t and .e, so the first then step of block 2 gets blockPath
                    // 2.t.1.
                    appendBranch(rows, branchOf(step, "then"), leafFactory, at + ".t", depth + 1);
                    appendBranch(rows, branchOf(step, "else"), leafFactory, at + ".e", depth + 1);
                } else {
                    flattenInto(childrenOf(step), rows, leafFactory, at, depth + 1);
                }
            } else {
                // The row returned by leafFactory is written to directly, so the factory must
                // return a fresh mutable map for each step.
                Map<String, Object> row = leafFactory.apply(step);
                row.put("blockPath", at);
                row.put("blockDepth", depth);
                rows.add(row);
            }
        }
    }

    private static void appendBranch(List<Map<String, Object>> rows, List<Map<String, Object>> branch,
                                     Function<Map<String, Object>, Map<String, Object>> leafFactory,
                                     String path, int depth) {
        if (branch == null) return;
        // Every row from mark onward is labelled, including rows of nested if blocks, so an inner
        // row ends up carrying the label of the outermost enclosing branch.
        int mark = rows.size();
        flattenInto(branch, rows, leafFactory, path, depth);
        // 标记刚 append 的行属于 if 哪个分支。
        for (int i = mark; i < rows.size(); i++) rows.get(i).put("branch", path.endsWith(".e") ? "else" : "then");
    }

    /** 块的默认名（用户填了 {@code name} 以用户为准）。 */
    public static String defaultBlockName(Map<String, Object> step) {
        // Example: a loop with times 3 and no mode is named 循环 ×3, with times clamped as in
        // loopTimes.
        return switch (Json.str(step, "block")) {
            case "once" -> "仅首轮";
            case "if" -> "条件分支";
            case "loop" -> switch (loopMode(step)) {
                case "while" -> "循环：while";
                case "foreach" -> "循环：遍历 " + Json.str(loopOf(step), "source");
                default -> "循环 ×" + loopTimes(step);
            };
            default -> "块";
        };
    }
}
