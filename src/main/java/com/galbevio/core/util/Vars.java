/*
 * Substitutes {{name}} placeholders, taking values first from a caller map and then, for names
 * starting with $, from DynamicVars. Anything still unresolved stays in the text verbatim so
 * residualNames can report it afterwards. residualNames evaluates $ names in dry-run mode, so
 * listing them does not use up counters that resolve would advance.
 */
package com.galbevio.core.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {{变量}} 占位符解析：先查变量表，{@code {{$…}}} 内置动态变量交给 {@link DynamicVars}；
 * 两边都解析不了的占位原样留在文本里，由 {@link #residualNames(String)} 列出。
 */
public final class Vars {

    /** {{ name }}：名字两侧允许空白，名字内不含花括号。 */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*}}");

    private Vars() {}

    /** 替换文本中的占位符；null 原样返回。 */
    public static String resolve(String text, Map<String, ?> vars) {
        // Skips the regex work when no "{{" exists at all, returning the same instance.
        if (text == null || text.indexOf("{{") < 0) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value = null;
            // containsKey lets a key mapped to null win and render as the empty string, and a map
            // entry named like "$x" overrides the built-in dynamic variable.
            if (vars != null && vars.containsKey(name)) {
                Object v = vars.get(name);
                value = v == null ? "" : String.valueOf(v);
            } else if (name.startsWith("$")) {
                value = DynamicVars.eval(name);
            }
            // quoteReplacement keeps $ and backslashes in values from being read as group
            // references, and an unresolved match is written back as its full original text, so
            // "{{ x }}" keeps its spaces.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** 文本中残留（变量表与内置动态变量都解析不了）的占位名，去重保序。 */
    public static List<String> residualNames(String text) {
        if (text == null || text.indexOf("{{") < 0) return List.of();
        Set<String> names = new LinkedHashSet<>();
        Matcher m = PLACEHOLDER.matcher(text);
        while (m.find()) {
            String name = m.group(1);
            // 内置动态变量试算一次（dryRun 不推进 $serial 计数器），认识的不算残留
            if (name.startsWith("$") && DynamicVars.eval(name, true) != null) continue;
            names.add(name);
        }
        return new ArrayList<>(names);
    }
}
