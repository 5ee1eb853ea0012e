/*
 * Evaluates a small JSONPath dialect against a response body and returns the match as text, giving
 * an empty string instead of throwing. pick parses the body once, then walks the path from left to
 * right. At each step it replaces a working list of nodes through field, bracket or descend, and
 * an empty list ends the walk early. bracketInner cuts out bracket text. Filters are split by
 * splitTop, evaluated by evalExpr and evalCmp, and compared through AssertRunner.compare. render
 * turns the final node list into a scalar string or a JSON array.
 */
package com.galbevio.core.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.galbevio.core.asserts.AssertRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 轻量 JSONPath 取值:把响应 body 解析为 JSON 树,逐段走字段 / 下标 / 过滤,取到末端后
 * 渲染为文本(字符串原样、其它 JSON 文本化;单命中按标量输出,多命中输出 JSON 数组)。
 *
 * <p>支持:</p>
 * <ul>
 *   <li>{@code $} 根、{@code .name} / {@code ['name']} / {@code ["name"]} / {@code [name]} 字段、
 *       {@code [0]} 数组下标、{@code [-1]} 末位(负下标倒数);</li>
 *   <li>{@code [*]} 全部子节点(对象值或数组元素);</li>
 *   <li>{@code ..name} / {@code ..['name']} / {@code ..[*]} 深度递归匹配(任意层级);</li>
 *   <li>{@code [?(expr)]} 过滤:对每个数组元素 / 对象属性值求值,保留命中项。{@code expr} 支持
 *       {@code && ||}({@code &&} 先结合),原子 {@code @路径 <op> 字面量},
 *       op ∈ {@code == != > >= < <=};无运算符时取到非 null 即真。{@code @} 后可接
 *       {@code .name} / {@code ['name']} 取对象字段,字面量可带引号。</li>
 * </ul>
 *
 * <p>路径非法或未命中一律返回空串,不抛错——由 {@link #pick} 的调用方决定怎么处理空结果。</p>
 */
public final class JsonPath {

    private JsonPath() {}

    /** 从 body 按 jsonpath 取值;path 非 "$" 起、body 非法或未命中 → 返回 ""(不抛错)。 */
    public static String pick(String body, String path) {
        // Anything not starting with $ is rejected up front; the walk starts at index 1, just past
        // the $.
        if (path == null || !path.startsWith("$")) return "";
        try {
            // A null or blank body is parsed as the JSON literal null; parse errors and the
            // IllegalArgumentException from bracketInner both land in the catch below and yield
            // "".
            JsonNode root = Json.M.readTree((body == null || body.isBlank()) ? "null" : body);
            List<JsonNode> nodes = new ArrayList<>();
            nodes.add(root);
            int i = 1;
            while (i < path.length()) {
                char c = path.charAt(i);
                if (c == '.') {
                    // A double dot selects recursive descent, and j points just past the dots,
                    // e.g. for "$..id" i is 1 and j is 3.
                    boolean deep = path.startsWith("..", i);
                    int j = deep ? i + 2 : i + 1;
                    if (j < path.length() && path.charAt(j) == '[') { // .[...] / ..[...]:点后紧跟方括号
                        // bracketInner returns the inner text, so the position after the closing
                        // bracket comes back through this one-element array.
                        int[] end = new int[1];
                        String sel = bracketInner(path, j, end);
                        nodes = deep ? descend(nodes, sel) : bracket(nodes, sel);
                        i = end[0];
                        // This check is needed here because continue skips the shared empty check
                        // at the bottom of the loop.
                        if (nodes.isEmpty()) return "";
                        continue;
                    }
                    // nameEnd gives -1 when no name character follows the dot, as in "$." or
                    // "$.#", so such paths yield "".
                    int nameEnd = nameEnd(path, j);
                    if (nameEnd < 0) return "";
                    nodes = deep ? descend(nodes, path.substring(j, nameEnd))
                                 : field(nodes, path.substring(j, nameEnd));
                    i = nameEnd;
                } else if (c == '[') {
                    int[] end = new int[1];
                    String inner = bracketInner(path, i, end);
                    nodes = bracket(nodes, inner);
                    i = end[0];
                } else {
                    // Any other character at a step boundary, such as a space, makes the whole
                    // path invalid.
                    return "";
                }
                if (nodes.isEmpty()) return "";
            }
            // render always receives at least one node, because every empty step returns above and
            // a bare "$" keeps the root.
            return render(nodes);
        } catch (Exception e) {
            return "";
        }
    }

    /** 取当前节点的命名字段子节点(仅对象命中)。 */
    private static List<JsonNode> field(List<JsonNode> nodes, String name) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode n : nodes) {
            if (n.isObject() && n.has(name)) out.add(n.get(name));
        }
        return out;
    }

    /** 处理 [...] 内的下标 / 字段 / * / 过滤。 */
    private static List<JsonNode> bracket(List<JsonNode> nodes, String inner) {
        if (inner.equals("*")) {
            List<JsonNode> out = new ArrayList<>();
            for (JsonNode n : nodes) addChildren(out, n);
            return out;
        }
        if (inner.startsWith("?")) {                                     // 过滤:对每个子节点求值
            String expr = inner.substring(1);
            // Outer parentheses are stripped, so "?(@.a==1)" is evaluated as "@.a==1".
            if (expr.startsWith("(") && expr.endsWith(")")) expr = expr.substring(1, expr.length() - 1).trim();
            List<JsonNode> out = new ArrayList<>();
            for (JsonNode n : nodes) { // 数组判各元素,对象判各属性值;标量跳过
                if (!n.isArray() && !n.isObject()) continue;
                for (JsonNode child : children(n)) if (evalExpr(expr, child)) out.add(child);
            }
            return out;
        }
        // Quoted keys are tested before the digit check, so ['0'] reads an object field named 0
        // rather than an array index.
        if (isQuoted(inner)) return field(nodes, inner.substring(1, inner.length() - 1));
        // This test admits any mix of digits and minus signs; text such as "" from [] or "1-2"
        // then fails parseInt, and pick's catch turns that into "".
        if (inner.chars().allMatch(c -> Character.isDigit(c) || c == '-')) {
            List<JsonNode> out = new ArrayList<>();
            for (JsonNode n : nodes) {
                if (n.isArray()) {
                    int idx = Integer.parseInt(inner);
                    // Negative indexes count from the end: on a 3-element array, -1 becomes 2,
                    // while -4 becomes -1 and is dropped by the range check.
                    if (idx < 0) idx += n.size();
                    if (idx >= 0 && idx < n.size()) out.add(n.get(idx));
                }
            }
            return out;
        }
        return field(nodes, inner);                                      // 裸名字段 [accounts]
    }

    /** 深度递归:收集各节点子树内所有名为 {@code name}(或 {@code *} 任意)的字段值。 */
    private static List<JsonNode> descend(List<JsonNode> nodes, String sel) {
        List<JsonNode> out = new ArrayList<>();
        boolean all = sel.equals("*");
        // The quotes of a ..['name'] selector are removed; * collects every value at every depth.
        String name = all ? null : (isQuoted(sel) ? sel.substring(1, sel.length() - 1) : sel);
        for (JsonNode n : nodes) descendInto(n, name, all, out);
        return out;
    }

    private static void descendInto(JsonNode node, String name, boolean all, List<JsonNode> out) {
        if (node.isObject()) {
            if (all) node.forEach(out::add);
            else if (node.has(name)) out.add(node.get(name));
            // A match is added before its own subtree is searched, so for {"a":{"a":1}} the path
            // $..a yields the outer object first and then 1.
            node.forEach(child -> descendInto(child, name, all, out));
        } else if (node.isArray()) {
            node.forEach(child -> descendInto(child, name, all, out));
        }
    }

    /** 扫描 [..] 的内部内容:引号敏感(过滤字面量内的 ]/()/引号不干扰深度),返回内部文本并写出尾位置。 */
    private static String bracketInner(String path, int from, int[] end) {
        // from points at the opening bracket. A quote right after it selects the quoted-key form,
        // which ends at the first matching quote followed by ]. The returned text keeps the
        // quotes, e.g. ['a.b'] yields 'a.b' for isQuoted to strip.
        char open = path.charAt(from + 1);
        if (open == '\'' || open == '"') {                               // 引号包裹 key
            int close = path.indexOf(open + "]", from + 2);
            if (close < 0) throw new IllegalArgumentException("unterminated quoted key");
            end[0] = close + 2;
            return path.substring(from + 1, close + 1);
        }
        // 过滤:按括号深度扫描,引号内字符一律视为字面量;深度归零的 ')' 紧跟 ']' 即过滤结尾
        int depth = 0;
        char quote = 0;
        // Example: in [?(@.n=='a)b')] the ')' inside quotes is skipped, depth returns to zero only
        // at the last ')' before ], and the inner text is ?(@.n=='a)b').
        if (open == '?') {
            for (int j = from + 2; j + 1 < path.length(); j++) {
                char ch = path.charAt(j);
                if (quote != 0) { if (ch == quote) quote = 0; continue; }
                if (ch == '\'' || ch == '"') { quote = ch; continue; }
                if (ch == '(') depth++;
                else if (ch == ')' && --depth == 0 && path.charAt(j + 1) == ']') {
                    end[0] = j + 2;
                    return path.substring(from + 1, j + 1);              // 内部区间不含最外层方括号
                }
            }
            throw new IllegalArgumentException("unterminated filter");
        }
        // Plain brackets end at the first ], so an index, * or bare name cannot contain one.
        int close = path.indexOf(']', from);
        if (close < 0) throw new IllegalArgumentException("unterminated bracket");
        end[0] = close + 1;
        return path.substring(from + 1, close);
    }

    /** [..] 是否为引号包裹的 key:['x'] / ["x"] */
    private static boolean isQuoted(String s) {
        return s.length() >= 2
                && ((s.charAt(0) == '\'' && s.endsWith("'")) || (s.charAt(0) == '"' && s.endsWith("\"")));
    }

    /** 按顶层 token(&&/||)切分:跳过引号内与括号内的出现。 */
    private static List<String> splitTop(String expr, String op) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        char quote = 0;
        for (int j = 0; j < expr.length(); j++) {
            char ch = expr.charAt(j);
            if (quote != 0) { if (ch == quote) quote = 0; continue; }
            if (ch == '\'' || ch == '"') { quote = ch; continue; }
            if (ch == '(') { depth++; continue; }
            if (ch == ')') { depth--; continue; }
            // Only operators at depth zero and outside quotes split the text, and j then moves to
            // the operator's last character. For "@.a==1 && @.b==2" the parts are "@.a==1 " and "
            // @.b==2", which evalExpr trims.
            if (depth == 0 && expr.startsWith(op, j)) {
                parts.add(expr.substring(start, j));
                j += op.length() - 1;
                start = j + 1;
            }
        }
        parts.add(expr.substring(start));
        return parts;
    }

    /** 求值逻辑块:先按 || 切分,每段再按 && 切分;任一 || 段内全部原子为真即真。 */
    private static boolean evalExpr(String expr, JsonNode item) {
        // The text is split on || first and on && inside each part, so && binds tighter: a && b ||
        // c is read as (a && b) || c.
        for (String or : splitTop(expr, "||")) {
            boolean all = true;
            for (String and : splitTop(or, "&&")) {
                if (!evalCmp(and.trim(), item)) { all = false; break; }
            }
            if (all) return true;
        }
        return false;
    }

    /** 原子比较:cmp 含运算符(相等/不等/大小比较)时取 @路径 与字面量比;无运算符时
     *   {@code @路径} / {@code @['x'].p} 等拿到非 null 即真
     *   ({@code @['sq']} 在元素无 sq 时为 null → 假)。 */
    private static boolean evalCmp(String cmp, JsonNode item) {
        int[] pos = new int[2];
        String op = findOp(cmp, pos);
        // Without an operator the whole atom is the reference; otherwise only the text left of the
        // operator is.
        String ref = (op == null ? cmp : cmp.substring(0, pos[0])).trim();
        JsonNode actual = resolveRef(ref, item);
        // A missing reference stays null and is passed to AssertRunner.compare as null rather than
        // as text.
        String text = actual == null ? null : textOf(actual);
        if (op == null) return AssertRunner.compare(text, "not_null", "");
        // Surrounding quotes are removed from the literal, so == 'ok' and == ok compare against
        // the same text.
        String expect = unquote(cmp.substring(pos[1]).trim());
        String s;
        switch (op) {
            case "==": s = "eq"; break;
            case "!=": s = "ne"; break;
            case ">=": s = "gte"; break;
            case "<=": s = "lte"; break;
            case ">": s = "gt"; break;
            default: s = "lt";
        }
        return AssertRunner.compare(text, s, expect);
    }

    /** 找出比较运算符位置(长运算符优先),返回其文本、左结束位写入 pos[0]、右起始位写入 pos[1]。 */
    private static String findOp(String cmp, int[] pos) {
        // The operator is chosen by its order in this array, not by its position in the text.
        // Two-character operators are tried first, so "@.n>=3" splits at >= rather than at >.
        for (String op : new String[]{"==", "!=", ">=", "<=", ">", "<"}) {
            int idx = indexOfOutside(cmp, op);
            if (idx >= 0) { pos[0] = idx; pos[1] = idx + op.length(); return op; }
        }
        return null;
    }

    /** 在 {@code s} 中找 {@code token} 的首次出现,跳过引号串内的字符(同深度扫描器的引号规则)。 */
    private static int indexOfOutside(String s, String token) {
        char quote = 0;
        for (int j = 0; j < s.length(); j++) {
            char ch = s.charAt(j);
            if (quote != 0) { if (ch == quote) quote = 0; continue; }
            if (ch == '\'' || ch == '"') { quote = ch; continue; }
            // Characters inside quotes never match, so in @['x<y']<3 the < inside the key is
            // skipped and the split happens after ].
            if (s.startsWith(token, j)) return j;
        }
        return -1;
    }

    /** 从候选节点出发解析 {@code @} / {@code @['x']} / {@code @.p} 等对象字段链;未命中取 null。 */
    private static JsonNode resolveRef(String ref, JsonNode item) {
        if (!ref.startsWith("@")) return null;
        JsonNode node = item;
        int i = 1;
        while (i < ref.length() && node != null) {
            char c = ref.charAt(i);
            if (c == '[') {
                int[] end = new int[1];
                String inner = bracketInner(ref, i, end);
                // Unquoted bracket text is also used as a key, and only object nodes are looked
                // into, so @[0] on an array element yields null.
                String key = isQuoted(inner) ? inner.substring(1, inner.length() - 1) : inner;
                node = (node.isObject() && node.has(key)) ? node.get(key) : null;
                i = end[0];
            } else if (c == '.') {
                int ne = nameEnd(ref, i + 1);
                if (ne < 0) return null;
                String name = ref.substring(i + 1, ne);
                node = (node.isObject() && node.has(name)) ? node.get(name) : null;
                i = ne;
            } else {
                return null;
            }
        }
        return node;
    }

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_\\-]+");

    /** 自 {@code from} 起读一段 JSON 字段名(字母数字 _ -),返回结束下标;无则 -1(点路径用)。 */
    private static int nameEnd(String s, int from) {
        // Anchoring bounds make the region start act as the input start, and the start check
        // requires the name to begin exactly at from; in "$.user.id", from 2 gives 6.
        Matcher m = NAME.matcher(s).region(from, s.length()).useAnchoringBounds(true);
        return (m.find() && m.start() == from) ? m.end() : -1;
    }

    /** 当前节点的直接子节点(数组元素 / 对象属性值;标量返回空)。 */
    private static List<JsonNode> children(JsonNode n) {
        List<JsonNode> out = new ArrayList<>();
        addChildren(out, n);
        return out;
    }

    private static void addChildren(List<JsonNode> out, JsonNode n) {
        if (n.isArray() || n.isObject()) n.forEach(out::add);
    }

    /** 节点文本化:标量取裸值(字符串不带引号),复杂结构输出 JSON 文本。 */
    private static String textOf(JsonNode node) {
        // For a string node asText drops the JSON quotes, so "ok" renders as ok, while objects and
        // arrays keep their JSON form.
        return node.isValueNode() ? node.asText() : node.toString();
    }

    /** 去掉字面量两端的同引号。 */
    private static String unquote(String s) {
        if (s.length() >= 2 && ((s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                || (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /** 单命中按标量渲染(字符串无引号,其它 JSON 文本);多命中输出 JSON 数组。 */
    private static String render(List<JsonNode> nodes) {
        // Several matches are wrapped again as one JSON array, so the scalar-versus-array form
        // depends on the match count alone.
        if (nodes.size() == 1) return textOf(nodes.get(0));
        ArrayNode arr = Json.M.createArrayNode();
        nodes.forEach(arr::add);
        return arr.toString();
    }
}
