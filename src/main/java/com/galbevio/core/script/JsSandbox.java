/*
 * Runs a user JavaScript snippet in a GraalJS context that is built for each call on one shared
 * engine. Host access is limited to exported members, and a single pm object is bound as the
 * script's only handle. Through pm the script reads variables and writes session values, edits the
 * request and its header rows in place, reads a response view, writes log lines and records
 * Chai-style pm.test/pm.expect assertions. The caller reads those assertion results back through
 * testResults after run returns. A shared daemon watchdog interrupts any evaluation that runs past
 * ten seconds, and run turns that into a timeout error.
 */
package com.galbevio.core.script;

import com.fasterxml.jackson.databind.JsonNode;
import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.util.Json;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.io.IOAccess;
import org.springframework.stereotype.Component;

/**
 * 脚本沙箱，基于 GraalJS（GraalVM）。
 *
 * <p>脚本以纯 JavaScript 执行。为避免宿主（JVM）能力暴露出去，上下文做了限制：</p>
 * <ul>
 *   <li>默认拒绝一切未显式导出的宿主访问（{@code allowHostAccess(HostAccess.EXPLICIT)}），
 *       脚本只能通过注入的 {@code pm} 操作请求/响应；</li>
 *   <li>{@code allowHostClassLookup} 始终拒绝，禁止按类名取宿主类；{@code allowIO(NONE)} 与
 *       {@code allowCreateProcess(false)} 切断文件/网络/进程；{@code allowNativeAccess(false)}
 *       禁止原生访问 —— 脚本无法触达 JVM。</li>
 * </ul>
 * <p>注入一个脚本对象：{@code pm}。</p>
 */
@Component
public class JsSandbox {

    /** 共享 Engine，各次脚本执行复用。 */
    private final Engine engine = Engine.newBuilder()
            .option("engine.WarnInterpreterOnly", "false")
            .build();

    /** 脚本执行墙钟上限：到时 watchdog 中断执行，防死循环/重计算拖死请求线程。 */
    private static final long SCRIPT_TIMEOUT_SECONDS = 10;
    /**
     * All run calls share this single daemon thread for their timeout tasks, so interrupts fire
     * one at a time; the daemon flag keeps it from holding the JVM open.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pylon-script-watchdog");
        t.setDaemon(true);
        return t;
    });

    /**
     * 执行 JS 脚本。{@code pm} 的写操作直接作用到传入的 session/请求对象。
     */
    public void run(String script, Pm pm) {
        // A fresh Context per call means no script globals carry over to the next script, while
        // the engine is reused; try-with-resources closes the context after eval, including when
        // eval throws.
        try (Context ctx = Context.newBuilder("js")
                .engine(engine)
                .allowHostAccess(HostAccess.EXPLICIT)
                .allowHostClassLookup(name -> false)
                .allowIO(IOAccess.NONE)
                .allowCreateProcess(false)
                .allowNativeAccess(false)
                .build()) {

            // pm is the only binding, and under HostAccess.EXPLICIT the script sees only members
            // marked with @HostAccess.Export, so pm.request.url is visible but pm.testResults()
            // and request.query are not.
            ctx.getBindings("js").putMember("pm", pm);

            // watchdog：超时中断本 Context，eval 即刻抛出 PolyglotException（isCancelled）
            java.util.concurrent.ScheduledFuture<?> guard = WATCHDOG.schedule(() -> {
                // Any throwable from the interrupt call is swallowed inside the scheduled task, so
                // nothing from it reaches the watchdog thread's caller.
                try { ctx.interrupt(Duration.ZERO); } catch (Throwable ignore) {}
            }, SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            try {
                ctx.eval("js", script);
            } catch (org.graalvm.polyglot.PolyglotException e) {
                // Only a cancelled or interrupted error, as the watchdog produces, is rewritten
                // into an IllegalStateException naming the 10-second limit; other script errors,
                // such as a thrown JS Error, propagate unchanged.
                if (e.isCancelled() || e.isInterrupted()) {
                    throw new IllegalStateException("脚本执行超时（" + SCRIPT_TIMEOUT_SECONDS + "s），请检查是否存在死循环");
                }
                throw e;
            } finally {
                // Cancelling without interrupting drops a still-pending watchdog task once eval
                // ends, so it cannot fire later against this closed context; if the task already
                // ran, cancel has no effect.
                guard.cancel(false);
            }
        }
    }

    // ------------------------------------------------------------------ pm

    /** 注入到脚本中的 {@code pm} 对象。实现 {@code test(name , fn)} / {@code expect(v)}。 */
    public static class Pm {
        /** 单条测试：target/value/op/expect/actual/pass */
        private final java.util.List<java.util.Map<String, Object>> tests = new java.util.ArrayList<>();
        /**
         * session and env are the caller's own maps, shared with both Vars views, so values the
         * script sets land directly in the caller's session map.
         */
        private final Map<String, Object> session, env;
        /** 调用方提供的日志缓冲：pm.log(...) 时实时写入；
         *  脚本抛错时这里仍保留抛错前的日志。 */
        private final java.util.List<String> logs;
        /** 读 vars（session 优先 env）/写 session */
        @HostAccess.Export public final Vars variables;
        /** 只读 env / 写 session */
        @HostAccess.Export public final Vars environment;
        /** 可变的请求对象：脚本可改写 url/headers 等 */
        @HostAccess.Export public final MutableReq request;
        /**
         * Null when the constructor receives no HttpResult, so in that case pm.response itself is
         * null inside the script.
         */
        @HostAccess.Export public final Resp response;

        public Pm(Map<String, Object> session, Map<String, Object> env, MutableReq req,
                  HttpEngine.HttpResult resp, java.util.List<String> logs) {
            this.session = session;
            this.env = env;
            this.logs = logs;
            // variables reads session before env, while environment reads env alone; both write
            // into session, so pm.environment.set never changes env.
            this.variables = new Vars(session, env, false);
            this.environment = new Vars(session, env, true);
            this.request = req;
            this.response = resp == null ? null : new Resp(resp);
        }

        /** pm.log(...) 写入 logs */
        @HostAccess.Export
        public void log(Object msg) { logs.add(String.valueOf(msg)); }

        /**
         * 注册一个测试用例。{@code fn} 需为可执行函数（无参箭头/普通函数）；执行时
         * 内部断言通过为 pass，抛异常为 fail 并捕获消息。
         * <pre>pm.test("status 200", () =&gt; { pm.expect(pm.response.code).to.equal(200); });</pre>
         */
        @HostAccess.Export
        public void test(String name, org.graalvm.polyglot.Value fn) {
            // Every entry carries target, value, op, expect, actual and pass; for script tests
            // expect stays empty and actual holds only a failure message.
            java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
            item.put("target", "script");
            item.put("value", name == null ? "" : name);
            item.put("op", "expect");
            item.put("expect", "");
            item.put("actual", "");
            try {
                // A missing or non-callable fn is not run, and the test is still recorded as
                // passing, e.g. pm.test("x") with no function gives pass=true.
                if (fn != null && fn.canExecute()) {
                    fn.executeVoid();
                }
                item.put("pass", true);
            } catch (Exception e) {
                item.put("pass", false);
                item.put("actual", rootMessage(e));
            }
            tests.add(item);
        }

        /** pm.expect(value) 返回断言起点 Expect（配合 .to.equal 等） */
        @HostAccess.Export
        public Expect expect(Object value) { return new Expect(value); }

        /** 取回所有已注册的测试结果 */
        public java.util.List<java.util.Map<String, Object>> testResults() {
            // Returns an unmodifiable snapshot, so tests registered after this call are not
            // reflected in a list already returned.
            return java.util.List.copyOf(tests);
        }

        /** 递归取最深的非空 message；JS 内联脚本的异常被 GraalJS 包一层 PolyglotException */
        private static String rootMessage(Throwable e) {
            // Follows the cause chain to its last link, stopping on a self-cause; if that
            // throwable's message is blank, an internal PolyglotException's own message is tried,
            // and toString is the final fallback so at least the class name appears.
            Throwable t = e;
            while (t.getCause() != null && t.getCause() != t) t = t.getCause();
            String m = t.getMessage();
            if ((m == null || m.isBlank()) && t instanceof org.graalvm.polyglot.PolyglotException pe && pe.isInternalError()) m = pe.getMessage();
            return (m == null || m.isBlank()) ? t.toString() : m;
        }
    }

    /** pm.variables / pm.environment：变量读写 */
    public static class Vars {
        private final Map<String, Object> session;
        private final Map<String, Object> env;
        private final boolean envOnly;
        Vars(Map<String, Object> session, Map<String, Object> env, boolean envOnly) {
            this.session = session; this.env = env; this.envOnly = envOnly;
        }
        @HostAccess.Export public Object get(String k) {
            // With envOnly, session is ignored on reads, e.g. session {a:1} and env {a:2} give 2
            // here but 1 through variables.
            if (envOnly) return env.get(k);
            // containsKey is used rather than a null check, so a key set to null in session hides
            // the env value and reads as null.
            return session.containsKey(k) ? session.get(k) : env.get(k);
        }
        /**
         * Writes always go to session, whatever envOnly is.
         */
        @HostAccess.Export public void set(String k, Object v) { session.put(k, v); }
    }

    /** 可变请求对象：pm.request.method/url/body/bodyType + headers 数据操作面板 */
    public static class MutableReq {
        @HostAccess.Export public String method;
        @HostAccess.Export public String url;
        @HostAccess.Export public String bodyType;
        @HostAccess.Export public String body;
        @HostAccess.Export public final Headers headers;
        /**
         * Not exported, so scripts can neither see nor change query; Java callers still read it
         * from this object.
         */
        public final java.util.List<Map<String, Object>> query;
        public MutableReq(String method, String url, java.util.List<Map<String, Object>> headers, java.util.List<Map<String, Object>> query, String bodyType, String body) {
            // Headers keeps the given list reference rather than a copy, so header edits made by
            // the script change the caller's rows.
            this.method = method; this.url = url; this.headers = new Headers(headers); this.query = query; this.bodyType = bodyType; this.body = body;
        }
    }

    /** headers 数据操作面板（原地改写 rows） */
    public static class Headers {
        private final java.util.List<Map<String, Object>> rows;
        Headers(java.util.List<Map<String, Object>> rows) { this.rows = rows; }
        public java.util.List<Map<String, Object>> rows() { return rows; }
        @HostAccess.Export public Object get(String key) {
            // Lookup is case-insensitive and skips rows whose disabled value is Boolean true; the
            // first enabled match wins, e.g. rows Accept (disabled) and accept=json give json for
            // get("ACCEPT"). Returns null when nothing matches.
            for (Map<String, Object> h : rows) if (key.equalsIgnoreCase(Json.str(h, "key")) && !Boolean.TRUE.equals(h.get("disabled"))) return h.get("value");
            return null;
        }
        @HostAccess.Export public void set(String key, Object value) {
            // Only the first case-insensitive match is updated and it is re-enabled even if it was
            // disabled; with no match, a new enabled row is appended using the key's casing as
            // given.
            for (Map<String, Object> h : rows) if (key.equalsIgnoreCase(Json.str(h, "key"))) { h.put("value", value); h.put("disabled", false); return; }
            Map<String, Object> row = new java.util.LinkedHashMap<>(); row.put("key", key); row.put("value", value); row.put("disabled", false); rows.add(row);
        }
        /**
         * Drops every case-insensitive match, disabled rows included.
         */
        @HostAccess.Export public void remove(String key) { rows.removeIf(h -> key.equalsIgnoreCase(Json.str(h, "key"))); }
    }

    /** 注入到脚本中的 {@code pm.response}：状态码、响应体、响应头与 json() */
    public static class Resp {
        @HostAccess.Export public final int code;
        @HostAccess.Export public final String body;
        @HostAccess.Export public final Headers headers;
        private final HttpEngine.HttpResult result;

        Resp(HttpEngine.HttpResult r) {
            this.result = r;
            this.code = r.status();
            this.body = r.body();
            java.util.List<Map<String, Object>> rows = new java.util.ArrayList<>();
            // Each header entry becomes one key/value row, with the value stored as HttpResult
            // provides it, without joining or splitting.
            r.headers().forEach((k, v) -> { Map<String, Object> m = new java.util.LinkedHashMap<>(); m.put("key", k); m.put("value", v); rows.add(m); });
            // The rows are a new list, so pm.response.headers.set or remove edits only this view
            // and not the HttpResult.
            this.headers = new Headers(rows);
        }

        /**
         * 返回代理 JsonNode，脚本可像 JS 对象一样取字段：<pre>pm.response.json().data.token</pre>
         * 数值为原生 JS Number。
         */
        @HostAccess.Export
        public Object json() {
            try {
                // The body is parsed again on each call, so each json() returns a new proxy tree;
                // a parse failure becomes an IllegalStateException, which pm.test records as a
                // failed test.
                return NodeProxy.wrap(Json.M.readTree(result.body()));
            } catch (Exception e) {
                throw new IllegalStateException("响应体不是合法 JSON: " + e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------ 断言链（Chai 风格）

    /** pm.expect(value) 入口，仅暴露 .to */
    public static final class Expect {
        private final Object actual;
        @HostAccess.Export public final To to;
        /**
         * The starting node is not negated and at depth 0, so one level of .not is available from
         * here.
         */
        Expect(Object actual) { this.actual = actual; this.to = new To(actual, false, 0); }
    }

    /**
     * Chai 风格断言链节点。{@code not}/{@code be}/{@code have} 形成链；
     * 断言方法返回 void，未通过抛 IllegalStateException，由 pm.test 捕获记为 fail。
     * callable 方法用 {@code @HostAccess.Export} 暴露，
     * 属性用 {@code @HostAccess.Export public final To} 暴露，使 GraalJS 直接识别 JS 函数/属性。
     */
    public static final class To {
        private final Object actual;
        private final boolean negated;
        @HostAccess.Export public final To be;
        @HostAccess.Export public final To have;
        @HostAccess.Export public final To not;

        To(Object actual, boolean negated, int notDepth) {
            this.actual = actual; this.negated = negated;
            // be and have return this same node, so chains such as to.be.equal(1) or
            // to.not.have.include("a") reach the same assertion methods; the negated child, built
            // at depth 1, gets a null not.
            this.be = this; this.have = this;
            // 允许 .not 一次取反（.not.not 不展开）
            this.not = (notDepth < 1) ? new To(actual, !negated, notDepth + 1) : null;
        }

        /** 字符串字面相等（数值 50 与 "50" 视为相等） */
        @HostAccess.Export
        public void equal(Object expected) {
            // Compares text forms first and falls back to numbers, e.g. 50 and "50" match by text,
            // while "1.0" and 1 fail the text check but pass as 1.0 == 1.0; two nulls are equal.
            check(cmpEq(text(actual), text(expected)), "等于", expected);
        }
        /** 深度相等（eql） */
        @HostAccess.Export
        public void eql(Object expected) {
            // Maps, lists and JSON nodes are compared by the result of Json.toJson, and other
            // values by equals after unwrapping.
            check(java.util.Objects.equals(jsonOf(actual), jsonOf(expected)), "深度等于", expected);
        }
        /** 大于（数值比较） */
        @HostAccess.Export
        public void above(Object expected) {
            // If either side is not numeric, numCmp returns Integer.MIN_VALUE, so above fails, and
            // under .not it passes.
            check(numCmp(actual, expected) > 0, "大于", expected);
        }
        /** 包含：字符串含子串 / 对象含 key / 数组含元素 */
        @HostAccess.Export
        public void include(Object expected) {
            // A string looks for a substring, a map or JSON object for a key, and a list or JSON
            // array for any element equal under cmpEq; any other actual, numbers included, gives
            // false.
            check(contains(actual, expected), "包含", expected);
        }
        /** 正则匹配（pattern 支持 /x/y 形式） */
        @HostAccess.Export
        public void match(Object expected) {
            String s = text(actual);
            String pat = null;
            // A map holding both source and lastIndex is treated as a JS RegExp and its source
            // taken as the pattern; anything else non-null uses its text form.
            if (expected instanceof java.util.Map<?, ?> m && (m.containsKey("source") && m.containsKey("lastIndex"))) {
                pat = String.valueOf(m.get("source"));
            } else if (expected != null) {
                pat = text(expected);
            }
            if (pat != null) {
                // A pattern written as /x/flags is cut down to x and its flags are dropped, e.g.
                // "/^ab+/i" becomes ^ab+ and matches case-sensitively.
                java.util.regex.Matcher sl = java.util.regex.Pattern.compile("^/(.+)/[a-z]*$").matcher(pat);
                if (sl.matches()) pat = sl.group(1);
            }
            // find accepts a match anywhere unless the pattern anchors itself; a null actual or
            // blank pattern fails, and an invalid pattern throws PatternSyntaxException, which
            // pm.test records as a failure.
            boolean ok = s != null && pat != null && !pat.isBlank() && java.util.regex.Pattern.compile(pat).matcher(s).find();
            check(ok, "匹配", expected);
        }
        /** 长度（lengthOf） */
        @HostAccess.Export
        public void lengthOf(Object expected) {
            // Strings count characters, while lists, maps and JSON arrays or objects count
            // entries; expected must parse as an integer from its text, so a value such as 3.5
            // fails the check.
            Integer len = lenOf(actual); Integer want = toInt(expected);
            check(len != null && want != null && len.intValue() == want.intValue(), "长度为", expected);
        }
        /** 值属于给定集合（oneOf） */
        @HostAccess.Export
        public void oneOf(Object expected) {
            // Only a JS array, unwrapped to a list, or a JSON array node is searched, and any
            // other expected value fails; elements compare through cmpEq, so 2 is found in
            // ["1","2"].
            Object e = unwrap(expected);
            boolean ok = false;
            if (e instanceof java.util.List<?> list) {
                for (Object o : list) if (cmpEq(text(actual), text(o))) { ok = true; break; }
            } else if (e instanceof JsonNode n && n.isArray()) {
                for (JsonNode v : n) if (cmpEq(text(actual), v.isTextual() ? v.textValue() : v.toString())) { ok = true; break; }
            }
            check(ok, "属于", expected);
        }

        private void check(boolean cond, String desc, Object expected) {
            // XOR：取反(negated) 与断言(cond) 不一致时即判失败。
            // cond=true,negated=false 相等=通过；cond=true,negated=true .not.equal 时相等=失败；
            // cond=false,negated=true .not.equal 时不相等=通过。
            if (cond == negated) {
                // The message is built from text forms, so null values print as null, and a
                // negated check adds the negation word.
                throw new IllegalStateException("期望 " + text(actual) + (negated ? " 不" : "") + desc + " " + text(expected));
            }
        }

        // ---- 比较/转换（纯 Java，脱离 JS）----
        static Object unwrap(Object v) {
            // Converts polyglot values to plain Java, recursively: proxies from NodeProxy give
            // back their JsonNode, other host objects come back as they are, JS arrays become
            // lists and JS objects become maps.
            if (v instanceof org.graalvm.polyglot.Value val) {
                if (val.isNull()) return null;
                if (val.isHostObject()) { JsonNode n = NodeProxy.jsonNodeOf(val.asHostObject()); return n != null ? n : val.asHostObject(); }
                if (val.isString()) return val.asString();
                if (val.isNumber()) return val.as(Number.class);
                if (val.isBoolean()) return val.asBoolean();
                if (val.hasArrayElements()) { java.util.List<Object> out = new java.util.ArrayList<>(); for (long i = 0; i < val.getArraySize(); i++) out.add(unwrap(val.getArrayElement(i))); return out; }
                if (val.hasMembers()) { java.util.Map<String, Object> out = new java.util.LinkedHashMap<>(); for (String k : val.getMemberKeys()) out.put(k, unwrap(val.getMember(k))); return out; }
                return val.toString();
            }
            // Arguments that arrive as plain Java objects may still be NodeProxy wrappers, so they
            // are mapped back to their JsonNode as well.
            JsonNode direct = NodeProxy.jsonNodeOf(v);
            return direct != null ? direct : v;
        }
        static String text(Object v) {
            Object u = unwrap(v);
            if (u == null) return null;
            if (u instanceof String s) return s;
            if (u instanceof JsonNode n) return n.toString();
            // Whole finite doubles print without a fraction, e.g. 200.0 becomes "200" and matches
            // "200", while 2.5 stays "2.5".
            if (u instanceof Double d) return (d == Math.floor(d) && !Double.isInfinite(d)) ? String.valueOf(d.longValue()) : String.valueOf(d);
            return String.valueOf(u);
        }
        static Object jsonOf(Object v) {
            Object u = unwrap(v);
            if (u instanceof java.util.Map || u instanceof java.util.List || u instanceof JsonNode) return Json.toJson(u);
            return u;
        }
        static boolean cmpEq(String a, String b) {
            if (a == null || b == null) return a == null && b == null;
            if (a.equals(b)) return true;
            // The numeric fallback trims and parses both sides, so " 7" equals "7.0".
            Double x = toD(a), y = toD(b);
            return x != null && y != null && x.doubleValue() == y.doubleValue();
        }
        private static int numCmp(Object a, Object b) {
            Double x = toD(text(a)), y = toD(text(b));
            return (x == null || y == null) ? Integer.MIN_VALUE : Double.compare(x, y);
        }
        private static boolean contains(Object actual, Object expected) {
            Object a = unwrap(actual), e = unwrap(expected);
            if (a instanceof String s) return text(e) != null && s.contains(text(e));
            if (a instanceof java.util.Map<?, ?> m) return e != null && text(e) != null && m.containsKey(text(e));
            if (a instanceof java.util.List<?> l) { for (Object x : l) if (cmpEq(text(x), text(e))) return true; return false; }
            // In arrays, a text element compares by its raw text and other elements by their JSON
            // text, so "a" is found in ["a"] without quotes.
            if (a instanceof JsonNode n) { if (n.isArray()) { for (JsonNode x : n) if (cmpEq(x.isTextual() ? x.textValue() : x.toString(), text(e))) return true; return false; } if (n.isObject()) return e != null && n.has(text(e)); }
            return false;
        }
        private static Integer lenOf(Object v) {
            Object u = unwrap(v);
            if (u instanceof String s) return s.length();
            if (u instanceof java.util.List<?> l) return l.size();
            // Scalar JSON nodes, numbers and booleans have no length here, so lengthOf fails for
            // them.
            if (u instanceof JsonNode n && (n.isArray() || n.isObject())) return n.size();
            if (u instanceof java.util.Map<?, ?> m) return m.size();
            return null;
        }
        /**
         * Both helpers turn parse errors into null, which their callers treat as a failed check.
         */
        private static Integer toInt(Object v) { try { return Integer.parseInt(String.valueOf(unwrap(v)).trim()); } catch (Exception e) { return null; } }
        private static Double toD(String s) { if (s == null) return null; try { return Double.valueOf(s.trim()); } catch (Exception e) { return null; } }
    }
}
