/*
 * Expands and runs a tree of once, if and loop blocks held as maps, handing each leaf step to an
 * injected LeafRunner and collecting flat detail rows. runBlock writes the block's own row, checks
 * the shared step budget and the block's condition, then dispatches by kind. Each round goes
 * through scopedRound, which overlays round variables on the shared session map, runs the children
 * in order (recursing into runBlock for nested blocks) and exits the scope in a finally.
 * finishBlockRow then recounts the rows to set counts and success, while stop and interrupt
 * signals travel upward through Outcome flags and scopedRound's return value.
 */
package com.galbevio.core.exec;

import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * exec 块（once / if / loop）展开执行内核。
 *
 * <p>块逻辑全在这里，叶步交给注入的 {@link LeafRunner} 执行。
 *
 * <p>语义：
 * <ul>
 *   <li>if      按条件选 then/else 分支执行；分支为空时记 skipped。</li>
 *   <li>foreach 列表取 {@link BlockSteps#foreachItems}，每项一轮，把当前项和
 *       {@code <varName>.index}（1 起）放进该轮作用域。</li>
 *   <li>while   条件真时复跑子步，最多 {@code whileMax} 圈；到上限仍想继续则记 {@code whileExhausted}。</li>
 *   <li>times   固定次数循环。</li>
 *   <li>once    仅首轮跑一次内步，其它轮记 skipped。</li>
 * </ul>
 * 块 result：{@code success}、{@code counts{passed,failed,skipped}}、{@code blockRound} 记当前轮；
 * 子步行带 {@code blockPath} 追加进 detail。
 *
 * <p>每轮通过 {@link BlockSteps#overlay} 开作用域，结束时 {@link BlockSteps#exitScope} 还原会话变量。
 */
public final class BlockExecutor {

    /** 执行环境：会话变量 + envVars */
    public static final class Ctx {
        /**
         * Shared mutable map: each round overlays its loop variables here and removes them on
         * scope exit, so leaf steps and conditions evaluated during a round see that round's
         * values.
         */
        public final Map<String, Object> session;
        public final Map<String, Object> envVars;
        /** 块与叶步展开执行总数上限 */
        private static final int MAX_EXPLORE_STEPS = 10000;
        /**
         * A one-element array, so every recursive runBlock and scopedRound call increments the
         * same counter; both blocks and leaf steps count toward MAX_EXPLORE_STEPS.
         */
        public final int[] budget = new int[1]; // 已展开执行数

        public Ctx(Map<String, Object> session, Map<String, Object> envVars) {
            this.session = session;
            this.envVars = envVars;
        }
    }

    /** 单个块（含其展开子树）的执行结果 */
    public static final class Outcome {
        /**
         * Holds this block's row first, then the rows of nested blocks and leaves in execution
         * order; finishBlockRow relies on index 0 being the block row.
         */
        public final List<Map<String, Object>> detail = new ArrayList<>();
        /**
         * Incremented only in this block's own scopedRound, for direct leaf children; nested-block
         * outcomes are merged through detail and flags only, so their leaf failures are not added
         * here.
         */
        public int failedAt;          // 子树内失败叶步数（累计）
        public boolean stopInsideBlock; // 块内提前终止展开
        public boolean interrupted;     // 子树收到中断信号
        public boolean stopOuter;       // 本块失败且配置了 stopOnFail → 外层停止
    }

    /** 叶步执行器，由编排注入。
     *  <p>flags[0] != 0 → 停止本块展开；flags[1] != 0 → 中断。 */
    @FunctionalInterface
    public interface LeafRunner {
        /**
         * The runner appends its result rows to emitDetail, and scopedRound then tags each row
         * with blockPath and blockRound before merging it; flags arrive zeroed and are read after
         * the call.
         */
        void run(Map<String, Object> step, String blockPath,
                 List<Map<String, Object>> emitDetail, int[] flags);
    }

    private BlockExecutor() {
    }

    /**
     * 执行一个块（递归调用自身处理嵌套）。{@code blockPath} 是块自身在展开树里的 1 起索引串
     * （顶层 "1"、内步 "1.2"）。{@code roundNo} 是包住本块的上一层展开轮（供 once 判首轮）。
     */
    public static Outcome runBlock(Map<String, Object> block, String blockPath, int roundNo,
                                    Ctx ctx, LeafRunner leaf) {
        Outcome out = new Outcome();
        String kind = BlockSteps.kind(block);
        Map<String, Object> blockRow = new LinkedHashMap<>();
        blockRow.put("index", blockPath);
        blockRow.put("block", kind);
        String bname = Json.str(block, "name");
        blockRow.put("name", bname.isBlank() ? BlockSteps.defaultBlockName(block) : bname);
        out.detail.add(blockRow);
        // Blocks use the budget too: a top block counts 1, so after 9999 leaves the counter is
        // 10000, and the next step pushes it to 10001 and is refused.
        if (++ctx.budget[0] > Ctx.MAX_EXPLORE_STEPS) {
            guardBlown(blockRow, out);
            return out;
        }

        // 块自身也尊重显式条件（if 块的条件在 runIf 里专判）
        if (!"if".equals(kind)) {
            // A null reason means the condition passes; a non-null reason returns before
            // finishBlockRow, so the row gets no counts or success key and cannot set stopOuter.
            String skipReason = StepOrchestration.conditionSkipReason(block, ctx.session, ctx.envVars);
            if (skipReason != null) {
                blockRow.put("skipped", true);
                blockRow.put("error", skipReason);
                return out;
            }
        }

        switch (kind) {
            case "once" -> runOnce(block, blockPath, roundNo, blockRow, ctx, leaf, out);
            case "if" -> runIf(block, blockPath, blockRow, ctx, leaf, out);
            case "loop" -> runLoop(block, blockPath, blockRow, ctx, leaf, out);
            // Any unrecognised kind is run as a loop.
            default -> runLoop(block, blockPath, blockRow, ctx, leaf, out); // loop 默认
        }

        finishBlockRow(blockRow, out);
        // while 块的成败只看最后一轮
        if ("loop".equals(kind) && "while".equals(blockRow.get("loopMode"))
                && !Boolean.TRUE.equals(blockRow.get("skipped"))
                && !out.stopInsideBlock && blockRow.containsKey("lastRoundFailed")) {
            // Removing the key keeps this helper flag out of the emitted row; a passing last round
            // also clears the error that finishBlockRow wrote for failures in earlier rounds.
            boolean last = Boolean.FALSE.equals(blockRow.remove("lastRoundFailed"));
            blockRow.put("success", last);
            if (last) blockRow.remove("error");
        }
        boolean blockFailed = Boolean.FALSE.equals(blockRow.get("success"));
        // 块失败且自身配置 stopOnFail 时才让外层停
        out.stopOuter = blockFailed && Boolean.TRUE.equals(block.get("stopOnFail"));
        return out;
    }

    // ── once：仅首轮跑子树 ─────────────────────────────────────────────────
    private static void runOnce(Map<String, Object> block, String blockPath, int roundNo,
                                 Map<String, Object> blockRow, Ctx ctx, LeafRunner leaf, Outcome out) {
        // roundNo is the enclosing round number passed down by scopedRound, so a once block inside
        // a loop runs only in that loop's first round; in round 3 it is skipped, and the error
        // carries the number 3.
        if (roundNo > 1) {
            blockRow.put("skipped", true);
            blockRow.put("error", "once 块仅首轮执行（当前第 " + roundNo + " 轮）");
            return;
        }
        scopedRound(BlockSteps.childrenOf(block), blockPath, blockRow, 1, Map.of(), ctx, leaf, out);
    }

    // ── if ─────────────────────────────────────────────────────────────────
    private static void runIf(Map<String, Object> block, String blockPath, Map<String, Object> blockRow,
                               Ctx ctx, LeafRunner leaf, Outcome out) {
        String skipReason = StepOrchestration.conditionSkipReason(block, ctx.session, ctx.envVars);
        boolean pass = skipReason == null;
        List<Map<String, Object>> branch = branchOf(block, pass);
        // The label is skip when the condition failed and there is no non-empty else list.
        blockRow.put("branch", pass ? "then" : (hasElse(block) ? "else" : "skip"));
        if (branch.isEmpty()) {
            blockRow.put("skipped", true);
            blockRow.put("error", pass ? "then 分支为空" : skipReason);
            return;
        }
        // The branch marker yields child paths like 2.t.1 or 2.e.1, keeping then and else rows
        // distinct.
        scopedRound(branch, blockPath + (pass ? ".t" : ".e"), blockRow, 1, Map.of(), ctx, leaf, out);
    }

    // ── loop：foreach / while / times ──────────────────────────────────────
    private static void runLoop(Map<String, Object> block, String blockPath, Map<String, Object> blockRow,
                                 Ctx ctx, LeafRunner leaf, Outcome out) {
        String mode = BlockSteps.loopMode(block);
        blockRow.put("loopMode", mode);
        int rounds = 0;
        if ("foreach".equals(mode)) {
            List<Object> items = BlockSteps.foreachItems(block, ctx.session, ctx.envVars);
            if (items.isEmpty()) {
                blockRow.put("skipped", true);
                blockRow.put("error", "foreach 列表为空，未执行");
                return;
            }
            // Records the planned count, even if a round later stops the loop early.
            blockRow.put("loopTotal", items.size());
            String varName = BlockSteps.itemVar(block);
            for (int i = 0; i < items.size(); i++) {
                rounds = i + 1;
                Map<String, Object> roundFrame = new LinkedHashMap<>();
                // Strings are stored as is and other items as JSON text; with varName item, the
                // third round sets item to the third element and item.index to 3.
                roundFrame.put(varName, items.get(i) instanceof String s ? s : Json.toJson(items.get(i)));
                roundFrame.put(varName + ".index", i + 1);
                if (scopedRound(BlockSteps.childrenOf(block), blockPath, blockRow, rounds, roundFrame,
                        ctx, leaf, out))
                    break; // 本轮要求停止展开
            }
        } else if ("while".equals(mode)) {
            int max = BlockSteps.whileMax(block);
            int i = 0;
            int failedBefore = out.failedAt; // 本圈开始前的失败数，用于判定最后一圈成败
            while (i < max) {
                i++;
                rounds = i;
                // failedBefore is reset at the start of each round, so lastRoundFailed looks only at
                // the last round that ran. For example, if failedAt is 3 before round 4 and still 3
                // after it, the last round counts as passed, even though earlier rounds failed.
                failedBefore = out.failedAt;
                // The condition is checked only after a round, so with max at least 1 the body
                // always runs once.
                if (scopedRound(BlockSteps.childrenOf(block), blockPath, blockRow, i, Map.of(), ctx, leaf, out))
                    break;                                           // 停止展开，不重评条件
                // Evaluated after scopedRound has already exited the round's scope.
                if (!BlockSteps.whileWantsAnotherRound(block, ctx.session, ctx.envVars))
                    break;                                           // 条件不再满足，停
            }
            blockRow.put("loopTotal", rounds);
            // 最后一圈是否有叶步失败
            blockRow.put("lastRoundFailed", out.failedAt > failedBefore);
            // When max is zero or less, no round runs and rounds stays 0, so whileExhausted is set
            // whenever the condition still holds.
            if (rounds >= max && !out.stopInsideBlock && !out.interrupted
                    && BlockSteps.whileWantsAnotherRound(block, ctx.session, ctx.envVars)) {
                blockRow.put("whileExhausted", true); // 到上限仍想继续
            }
        } else { // times 线性
            // Unlike an empty foreach, a total of zero runs nothing yet is not marked skipped, so
            // the block reports success with zero counts.
            int total = BlockSteps.loopTimes(block);
            blockRow.put("loopTotal", total);
            for (int i = 1; i <= total; i++) {
                if (scopedRound(BlockSteps.childrenOf(block), blockPath, blockRow, i, Map.of(),
                        ctx, leaf, out))
                    break;
            }
        }
    }

    /**
     * 展开一轮：开该轮作用域（{@code loop.index=i} + extra），逐子跑（叶步经 leaf、嵌套块递归）。
     * 全部跑完 → 返回 false；需停止展开（stopOnFail、中断或超上限）→ 返回 true。
     * finally 中 exitScope 还原本轮作用域。
     */
    private static boolean scopedRound(List<Map<String, Object>> children, String blockPath,
                                        Map<String, Object> blockRow, int i, Map<String, Object> extra,
                                        Ctx ctx, LeafRunner leaf, Outcome out) {
        List<String> scopeKeys = new ArrayList<>();
        // Every overlaid key is recorded in scopeKeys so that exitScope undoes exactly this
        // round's variables; loop.index is also set for once and if rounds, always as 1.
        BlockSteps.overlay(ctx.session, scopeKeys, "loop.index", i);
        if (extra != null) {
            for (Map.Entry<String, Object> en : extra.entrySet())
                BlockSteps.overlay(ctx.session, scopeKeys, en.getKey(), en.getValue());
        }
        // Overwritten each round, so once the block finishes it holds the last round that started.
        blockRow.put("blockRound", i);
        boolean stop = false;
        try {
            for (int c = 0; c < children.size(); c++) {
                Map<String, Object> child = children.get(c);
                String childPath = blockPath + "." + (c + 1);
                if (BlockSteps.isBlockStep(child)) {
                    // The nested block receives this round number as its roundNo, which once
                    // blocks check.
                    Outcome sub = runBlock(child, childPath, i, ctx, leaf);
                    out.detail.addAll(sub.detail);
                    // A nested stop also covers the budget guard, since guardBlown sets
                    // stopInsideBlock on the nested outcome.
                    if (sub.stopInsideBlock || sub.interrupted) {
                        stop = true;
                        if (sub.interrupted) out.interrupted = true;
                        break;
                    }
                    // 子块失败且配置 stopOnFail → 停止本块展开
                    if (sub.stopOuter) {
                        out.stopInsideBlock = true;
                        stop = true;
                        break;
                    }
                } else {
                    // On overflow the leaf is not run; a failing guard row with blockPath takes
                    // its place, so finishBlockRow counts it as failed.
                    if (++ctx.budget[0] > Ctx.MAX_EXPLORE_STEPS) {
                        Map<String, Object> guard = new LinkedHashMap<>();
                        guard.put("index", childPath); guard.put("blockPath", childPath);
                        guard.put("name", Json.str(child, "name"));
                        guard.put("success", false);
                        guard.put("error", "块展开执行数超上限 10000（疑似嵌套遍历爆炸），已终止");
                        out.detail.add(guard);
                        out.stopInsideBlock = true;
                        stop = true;
                        break;
                    }
                    List<Map<String, Object>> leafRows = new ArrayList<>();
                    int[] flags = new int[2];
                    leaf.run(child, childPath, leafRows, flags);
                    for (Map<String, Object> r : leafRows) {
                        r.put("blockPath", childPath); // 子步定位，供 detail 缩进 + 前端分组
                        r.put("blockRound", i);        // 轮序：同步骤多行时靠它分圈
                        // Only an explicit success of false raises failedAt; a row with no success
                        // key is still counted as failed by finishBlockRow.
                        if (Boolean.FALSE.equals(r.get("success")) && !Boolean.TRUE.equals(r.get("skipped"))
                                && !r.containsKey("block"))
                            out.failedAt++; // 只统计叶步失败（带 block 字段的行不计）
                        out.detail.add(r);
                    }
                    // flags[1]=中断，flags[0]=停止本块展开
                    if (flags[1] != 0) { out.interrupted = true; stop = true; break; }
                    if (flags[0] != 0) { out.stopInsideBlock = true; stop = true; break; }
                }
            }
        } finally {
            // Runs in finally, so the round variables are removed even when a leaf runner or
            // nested block throws.
            BlockSteps.exitScope(ctx.session, scopeKeys);
            stop = stop || out.stopInsideBlock;
        }
        // Any stop, including an interrupt, leaves stopInsideBlock set; the loops use the returned
        // value to break, and finishBlockRow reports the block as stopped and failed.
        if (stop) out.stopInsideBlock = true;
        return stop;
    }

    /** 块收口：从 detail 复算子树 passed/failed/skipped，写入 counts 与成败。 */
    private static void finishBlockRow(Map<String, Object> blockRow, Outcome out) {
        long pass = 0, fail = 0, skip = 0;
        // detail[0] 是块行本身，之后只数带 blockPath 的行
        for (int i = 1; i < out.detail.size(); i++) {
            Map<String, Object> r = out.detail.get(i);
            if (!r.containsKey("blockPath")) continue; // 嵌套块自身的行不带 blockPath，不计
            if (Boolean.TRUE.equals(r.get("skipped"))) skip++;
            else if (Boolean.TRUE.equals(r.get("success"))) pass++;
            else fail++;
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("passed", pass); counts.put("failed", fail); counts.put("skipped", skip);
        blockRow.put("counts", counts);
        if (out.stopInsideBlock) {
            blockRow.put("stopped", true); // 块展开被提前终止
        }
        // A skipped block (empty foreach or empty if branch) is not treated as failed, so it never
        // sets stopOuter.
        boolean ok = !out.stopInsideBlock && fail == 0;
        blockRow.put("success", ok);
        // 不覆盖前面已填的 error
        if (!ok && blockRow.get("error") == null)
            blockRow.put("error", out.stopInsideBlock ? "块内关键步骤失败提前终止"
                    : (fail > 0 ? "块内 " + fail + " 步失败" : ""));
    }

    private static void guardBlown(Map<String, Object> blockRow, Outcome out) {
        // Both stop flags are set directly, so the enclosing round stops whether or not stopOnFail
        // is configured, and the row gets no counts.
        blockRow.put("success", false);
        blockRow.put("error", "块展开执行数超上限 10000");
        out.stopInsideBlock = true;
        out.stopOuter = true;
    }

    /** then/else 子步列表（缺分支返回空列表）。 */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> branchOf(Map<String, Object> block, boolean pass) {
        // Non-list values and non-map entries are dropped, so a malformed branch behaves like an
        // empty one and the if block is skipped.
        Object raw = block.get(pass ? "then" : "else");
        if (raw instanceof List<?> l) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object x : l) if (x instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            return out;
        }
        return List.of();
    }

    private static boolean hasElse(Map<String, Object> block) {
        // Checks only that the list is non-empty, not that it holds any maps, so the label can
        // read else while branchOf still returns nothing.
        return block.get("else") instanceof List<?> l && !l.isEmpty();
    }

}
