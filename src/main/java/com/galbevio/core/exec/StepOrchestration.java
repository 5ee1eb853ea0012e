/*
 * Static helpers that read a step's optional orchestration fields and turn them into bounded
 * numbers or a skip decision. conditionSkipReason resolves target and value with Vars against
 * environment variables overlaid by session variables, then compares them through AssertRunner.
 * loopTimesOf, retryOf and waitMsOf clamp their values to the class limits. sleep provides an
 * interruptible wait that reports interruption through its return value.
 */
package com.galbevio.core.exec;

import com.galbevio.core.asserts.AssertRunner;
import com.galbevio.core.util.Json;
import com.galbevio.core.util.Vars;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 步骤级流程编排——条件执行 / 循环 N 次 / 失败重试 / 步骤后等待。
 *
 * <p>步骤上的四个可选字段：</p>
 * <ul>
 *   <li>{@code condition}：{@code {target,op,value}}，复用断言引擎 {@link AssertRunner} 的比较算子；
 *       不成立→跳过该步（非错误）。</li>
 *   <li>{@code loop}：{@code {times}}，本步重复 N 次。</li>
 *   <li>{@code retry}：{@code {times,delayMs}} 或直接写次数，重试次数与间隔。</li>
 *   <li>{@code waitMs}：步骤后等待。</li>
 * </ul>
 */
public final class StepOrchestration {

    /** 循环上限。 */
    public static final int MAX_LOOP_TIMES = 1000;
    /** 重试上限。 */
    public static final int MAX_RETRY_TIMES = 20;
    /** 单次等待上限 60s。 */
    public static final long MAX_WAIT_MS = 60_000;

    private StepOrchestration() {}

    /** 条件判定复用断言引擎的比较算子集合。 */
    private static final Set<String> CONDITION_OPS = AssertRunner.COMPARE_OPS;

    /**
     * 求条件：不成立返回跳过原因文本；成立或无条件返回 {@code null}。
     * target 与 value 用变量引擎解析（会话变量覆盖环境变量）。
     */
    @SuppressWarnings("unchecked")
    public static String conditionSkipReason(Map<String, Object> step,
                                             Map<String, Object> session,
                                             Map<String, Object> envVars) {
        Object condObj = step.get("condition");
        if (!(condObj instanceof Map)) return null;
        Map<String, Object> cond = (Map<String, Object>) condObj;
        String rawTarget = Json.str(cond, "target");
        String op = Json.str(cond, "op").isEmpty() ? "eq" : Json.str(cond, "op");
        // A blank target or an operator outside the compare set means the step is not skipped.
        if (rawTarget.isBlank() || !CONDITION_OPS.contains(op)) return null; // 条件不完整则放行
        Map<String, Object> vars = new LinkedHashMap<>(envVars);
        // Session values are put after environment values, so the session wins on a shared key.
        vars.putAll(session);
        String actual = Vars.resolve(rawTarget, vars);
        String expect = Vars.resolve(Json.str(cond, "value"), vars);
        boolean pass = AssertRunner.compare(actual, op, expect);
        // The skip reason carries the trimmed target, the operator, the resolved expected value
        // and the actual value.
        return pass ? null : "条件不满足: " + rawTarget.trim() + " (" + op + " " + expect + ")，实际值「" + actual + "」";
    }

    /** 循环次数（夹到 [1,MAX]；无/非法 → 1，即普通一次）。 */
    @SuppressWarnings("unchecked")
    public static int loopTimesOf(Map<String, Object> step) {
        Object loop = step.get("loop");
        if (!(loop instanceof Map)) return 1;
        Object times = ((Map<String, Object>) loop).get("times");
        // For example, 5000 becomes 1000, and 0 or -3 become 1. intValue truncates, so 2.9 becomes
        // 2.
        if (times instanceof Number n) return Math.max(1, Math.min(MAX_LOOP_TIMES, n.intValue()));
        try {
            // The string "7" gives 7. A missing times becomes "null", which fails to parse and
            // yields 1.
            return Math.max(1, Math.min(MAX_LOOP_TIMES, Integer.parseInt(String.valueOf(times).trim())));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** 重试配置 [次数, 间隔ms]（均夹到 [0,上限]）。 */
    public static int[] retryOf(Map<String, Object> step) {
        Object r = step.get("retry");
        Object times = null, delay = null;
        if (r instanceof Map<?, ?> m) {
            times = m.get("times");
            delay = m.get("delayMs");
        } else if (r != null) {
            times = r; // 简写：retry = 次数
        }
        int t = asInt(times, 0);
        long d = asLong(delay, 0);
        // A retry of 50 gives [20, 0], and {times: 3, delayMs: 90000} gives [3, 60000]. The delay
        // has already been clamped by asLong.
        return new int[]{Math.max(0, Math.min(MAX_RETRY_TIMES, t)), (int) Math.max(0, Math.min(MAX_WAIT_MS, d))};
    }

    /** 步骤后等待时长（毫秒，夹到上限）。 */
    public static long waitMsOf(Map<String, Object> step) {
        // Clamped inside asLong to [0, 60000]. A non-numeric value such as "abc" gives 0.
        return asLong(step.get("waitMs"), 0);
    }

    /** 可中断等待；被中断则恢复中断位并返回 true（调用方应停止迭代）。 */
    public static boolean sleep(long ms) {
        // A zero or negative duration returns immediately without sleeping.
        if (ms <= 0) return false;
        try {
            Thread.sleep(ms);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        }
    }

    /**
     * Does not clamp, so callers apply their own bounds. Null and unparsable input give dflt.
     */
    private static int asInt(Object v, int dflt) {
        if (v instanceof Number n) return n.intValue();
        try {
            return v == null ? dflt : Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static long asLong(Object v, long dflt) {
        // Both paths clamp to [0, MAX_WAIT_MS]. For example, -5 gives 0 and 90000 gives 60000.
        if (v instanceof Number n) return Math.max(0, Math.min(MAX_WAIT_MS, n.longValue()));
        long parsed;
        try {
            parsed = v == null ? dflt : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            parsed = dflt;
        }
        return Math.max(0, Math.min(MAX_WAIT_MS, parsed));
    }
}
