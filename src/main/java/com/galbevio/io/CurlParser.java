package com.galbevio.io;

import com.galbevio.core.util.Json;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * cURL 命令解析：把一条或多条（每条以 curl 开头）命令解析为与 Postman/OpenAPI 导入同形的 transfer
 * （folder, name, method, url, headers, query, bodyType, body, auth）。
 * <p>
 * 按 bash 规则切词：单引号原样、双引号内反斜杠转义、{@code $'…'}、行尾反斜杠续行；未转义的换行与 {@code ;} 分隔命令。
 * 识别 -X -H -d/--data* -F -u -G -I -b -A -e --url；其余开关忽略（带参数的开关连同参数一起跳过）。
 */
public final class CurlParser {

    /** 需要参数、但导入时忽略的开关（跳过其参数，免得被当成 URL）。 */
    private static final Set<String> IGNORED_WITH_ARG = Set.of(
            "-o", "--output", "-m", "--max-time", "--connect-timeout", "-x", "--proxy", "-U", "--proxy-user",
            "--retry", "--retry-delay", "--retry-max-time", "-w", "--write-out", "--cacert", "--capath",
            "-E", "--cert", "--key", "--cert-type", "--key-type", "--pass", "-c", "--cookie-jar", "-D",
            "--dump-header", "-r", "--range", "-T", "--upload-file", "--resolve", "--connect-to",
            "--max-redirs", "-y", "--speed-time", "-Y", "--speed-limit", "--limit-rate", "--interface",
            "--dns-servers", "--ciphers", "--tls-max", "--unix-socket", "-K", "--config", "--trace",
            "--trace-ascii", "--stderr", "-z", "--time-cond", "--oauth2-bearer", "--aws-sigv4");

    /** 需要参数的短开关字母（用于拆 -XPOST / -sSL 这类合写）。 */
    private static final String SHORT_WITH_ARG = "XHdFubAeomxUwEcDrTKyYz";

    private CurlParser() {}

    /** 文本是否为 cURL 命令（去掉前导空白与提示符 $ 后以 curl 开头）。 */
    public static boolean looksLikeCurl(String text) {
        if (text == null) return false;
        String t = stripPrompt(text.stripLeading());
        return t.length() > 4 && t.regionMatches(true, 0, "curl", 0, 4) && Character.isWhitespace(t.charAt(4));
    }

    /** 解析 cURL 命令为 transfer 列表；引号未闭合或缺 URL 抛 400。 */
    public static List<Map<String, Object>> parse(String text) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (List<String> cmd : commands(tokenize(text))) {
            out.add(parseOne(cmd));
        }
        return out;
    }

    private static String stripPrompt(String t) {
        return t.startsWith("$ ") ? t.substring(2).stripLeading() : t;
    }

    // ---------- 单条命令 ----------

    private static Map<String, Object> parseOne(List<String> args) {
        String method = "";
        String url = "";
        boolean get = false;
        boolean head = false;
        List<Map<String, Object>> headers = new ArrayList<>();
        List<String> data = new ArrayList<>();
        boolean binaryFile = false;
        List<Map<String, Object>> formRows = new ArrayList<>();
        Map<String, Object> auth = new LinkedHashMap<>();
        // args[0] 是 curl 本身
        for (int i = 1; i < args.size(); i++) {
            String a = args.get(i);
            String opt = a;
            String val = null;
            // 短开关合写：-XPOST、-H'k: v'、-sSL、-sSX POST
            if (a.length() > 2 && a.charAt(0) == '-' && a.charAt(1) != '-') {
                int j = 1;
                while (j < a.length() && SHORT_WITH_ARG.indexOf(a.charAt(j)) < 0) j++;
                if (j >= a.length()) {
                    if (a.indexOf('G') > 0) get = true;
                    if (a.indexOf('I') > 0) head = true;
                    continue;
                }
                if (a.substring(1, j).indexOf('G') >= 0) get = true;
                if (a.substring(1, j).indexOf('I') >= 0) head = true;
                opt = "-" + a.charAt(j);
                if (j + 1 < a.length()) val = a.substring(j + 1);
            }
            switch (opt) {
                case "-X", "--request" -> method = (val != null ? val : next(args, ++i, opt)).toUpperCase(Locale.ROOT);
                case "-H", "--header" -> {
                    String h = val != null ? val : next(args, ++i, opt);
                    int c = h.indexOf(':');
                    if (c > 0) headers.add(IoService.row(h.substring(0, c).trim(), h.substring(c + 1).trim()));
                }
                case "-d", "--data", "--data-raw", "--data-ascii" ->
                        data.add(val != null ? val : next(args, ++i, opt));
                case "--data-urlencode" -> data.add(urlencodeData(val != null ? val : next(args, ++i, opt)));
                case "--data-binary" -> {
                    String d = val != null ? val : next(args, ++i, opt);
                    // @文件：按 binary 请求体导入，body 存本地路径
                    if (d.startsWith("@")) {
                        binaryFile = true;
                        d = d.substring(1);
                    }
                    data.add(d);
                }
                case "--json" -> {
                    data.add(val != null ? val : next(args, ++i, opt));
                    headers.add(IoService.row("Content-Type", "application/json"));
                }
                case "-F", "--form", "--form-string" -> {
                    String f = val != null ? val : next(args, ++i, opt);
                    int eq = f.indexOf('=');
                    String k = eq < 0 ? f : f.substring(0, eq);
                    String v = eq < 0 ? "" : f.substring(eq + 1);
                    Map<String, Object> r = IoService.row(k, v);
                    if (!"--form-string".equals(opt) && v.startsWith("@")) {
                        // k=@路径;type=…;filename=… → 文件行
                        String[] parts = v.substring(1).split(";");
                        r.put("type", "file");
                        r.put("value", parts[0]);
                        for (int p = 1; p < parts.length; p++) {
                            if (parts[p].startsWith("filename=")) r.put("fileName", parts[p].substring(9));
                        }
                    }
                    formRows.add(r);
                }
                case "-u", "--user" -> {
                    String u = val != null ? val : next(args, ++i, opt);
                    int c = u.indexOf(':');
                    auth.put("type", "basic");
                    auth.put("username", c < 0 ? u : u.substring(0, c));
                    auth.put("password", c < 0 ? "" : u.substring(c + 1));
                }
                case "-b", "--cookie" -> headers.add(IoService.row("Cookie", val != null ? val : next(args, ++i, opt)));
                case "-A", "--user-agent" -> headers.add(IoService.row("User-Agent", val != null ? val : next(args, ++i, opt)));
                case "-e", "--referer" -> headers.add(IoService.row("Referer", val != null ? val : next(args, ++i, opt)));
                case "--url" -> url = val != null ? val : next(args, ++i, opt);
                case "-G", "--get" -> get = true;
                case "-I", "--head" -> head = true;
                default -> {
                    if (IGNORED_WITH_ARG.contains(opt)) {
                        if (val == null) next(args, ++i, opt);
                    } else if (!a.startsWith("-") && url.isEmpty()) {
                        url = a;
                    }
                    // 其它无参开关（-s -L -k --compressed …）忽略
                }
            }
        }
        if (url.isBlank()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "cURL 命令缺少 URL");
        // 省略协议时 curl 默认 http
        if (!url.contains("://")) url = "http://" + url;

        List<Map<String, Object>> query = new ArrayList<>();
        int q = url.indexOf('?');
        if (q >= 0) {
            query.addAll(pairs(url.substring(q + 1)));
            url = url.substring(0, q);
        }
        String bodyType = "none";
        String body = "";
        if (get) {
            // -G：数据拼到 query
            for (String d : data) query.addAll(pairs(d));
        } else if (!formRows.isEmpty()) {
            bodyType = "form-data";
            body = Json.toJson(formRows);
        } else if (!data.isEmpty()) {
            body = String.join("&", data);
            String ct = headerValue(headers, "Content-Type").toLowerCase(Locale.ROOT);
            String t = body.trim();
            if (binaryFile) bodyType = "binary";
            else if (ct.contains("json") || (ct.isEmpty() && (t.startsWith("{") || t.startsWith("[")))) bodyType = "json";
            else if (ct.contains("xml")) bodyType = "xml";
            else if (ct.isEmpty() || ct.contains("x-www-form-urlencoded")) {
                // urlencoded：存为键值 JSON 对象（与 Postman 导入同口径）
                bodyType = "form";
                body = Json.toJson(formMap(body));
            } else bodyType = "text";
        }
        if (method.isEmpty()) {
            method = head ? "HEAD" : (get || "none".equals(bodyType)) ? "GET" : "POST";
        }
        return new IoService.IoTransfer("", method + " " + pathOf(url), method, url, headers, query,
                bodyType, body, auth).asMap();
    }

    /** --data-urlencode：content / =content / name=content 编码内容部分；@文件形式原样保留。 */
    private static String urlencodeData(String d) {
        int p = 0;
        while (p < d.length() && d.charAt(p) != '=' && d.charAt(p) != '@') p++;
        if (p >= d.length()) return URLEncoder.encode(d, StandardCharsets.UTF_8);
        if (d.charAt(p) == '@') return d;
        return (p == 0 ? "" : d.substring(0, p + 1)) + URLEncoder.encode(d.substring(p + 1), StandardCharsets.UTF_8);
    }

    private static String next(List<String> args, int i, String opt) {
        if (i >= args.size()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "cURL 参数 " + opt + " 缺少取值");
        return args.get(i);
    }

    static String pathOf(String url) {
        int s = url.indexOf("://");
        int p = url.indexOf('/', s < 0 ? 0 : s + 3);
        return p < 0 ? "/" : url.substring(p);
    }

    private static String headerValue(List<Map<String, Object>> headers, String name) {
        for (Map<String, Object> h : headers) if (name.equalsIgnoreCase(Json.str(h, "key"))) return Json.str(h, "value");
        return "";
    }

    /** a=1&b=2 → 行（解码 %xx 与 +）；空名跳过。 */
    static List<Map<String, Object>> pairs(String qs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String pair : qs.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (k.isEmpty()) continue;
            out.add(IoService.row(k, eq < 0 ? "" : decode(pair.substring(eq + 1))));
        }
        return out;
    }

    /** a=1&b=2 → 有序键值（同名后者覆盖），即 form 请求体存的键值对象。 */
    static Map<String, String> formMap(String qs) {
        Map<String, String> kv = new LinkedHashMap<>();
        for (Map<String, Object> p : pairs(qs)) kv.put(Json.str(p, "key"), Json.str(p, "value"));
        return kv;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // 非法 %xx：原样保留
        }
    }

    // ---------- 切词 ----------

    /** 分隔符记号：未转义的换行 / ; / && / |。 */
    private static final String SEP = "\u0000";

    private static List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inWord = false;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < n && (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r')) {
                // 续行：\ + 换行（含 \r\n）
                i++;
                if (text.charAt(i) == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') i++;
                continue;
            }
            if (c == '\\' && i + 1 < n) {
                cur.append(text.charAt(++i));
                inWord = true;
            } else if (c == '\'') {
                int end = text.indexOf('\'', i + 1);
                if (end < 0) throw unclosed();
                cur.append(text, i + 1, end);
                i = end;
                inWord = true;
            } else if (c == '$' && i + 1 < n && text.charAt(i + 1) == '\'') {
                i = ansiC(text, i + 2, cur);
                inWord = true;
            } else if (c == '"') {
                int j = i + 1;
                for (; j < n && text.charAt(j) != '"'; j++) {
                    char d = text.charAt(j);
                    // 双引号内只有 \\ \" \$ \` 与续行是转义
                    if (d == '\\' && j + 1 < n && "\\\"$`\n".indexOf(text.charAt(j + 1)) >= 0) {
                        j++;
                        if (text.charAt(j) != '\n') cur.append(text.charAt(j));
                    } else cur.append(d);
                }
                if (j >= n) throw unclosed();
                i = j;
                inWord = true;
            } else if (c == '\n' || c == ';' || c == '|' || c == '&') {
                if (inWord) out.add(cur.toString());
                cur.setLength(0);
                inWord = false;
                out.add(SEP);
            } else if (Character.isWhitespace(c)) {
                if (inWord) out.add(cur.toString());
                cur.setLength(0);
                inWord = false;
            } else {
                cur.append(c);
                inWord = true;
            }
        }
        if (inWord) out.add(cur.toString());
        return out;
    }

    /** $'…'：解析 \n \t \r \\ \' \" 转义，返回收尾引号的下标。 */
    private static int ansiC(String text, int i, StringBuilder cur) {
        for (; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') return i;
            if (c == '\\' && i + 1 < text.length()) {
                char e = text.charAt(++i);
                cur.append(switch (e) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    case 'r' -> '\r';
                    default -> e;
                });
            } else cur.append(c);
        }
        throw unclosed();
    }

    private static ResponseStatusException unclosed() {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, "cURL 命令解析失败：引号未闭合");
    }

    /** 按分隔符切成命令，只保留以 curl 开头的（前导 $ 提示符去掉）。 */
    private static List<List<String>> commands(List<String> tokens) {
        List<List<String>> out = new ArrayList<>();
        List<String> cur = null;
        boolean atStart = true;
        for (String t : tokens) {
            if (SEP.equals(t)) {
                atStart = true;
                cur = null;
                continue;
            }
            if (atStart) {
                if ("$".equals(t)) continue;
                atStart = false;
                // 非 curl 开头的命令（如管道后的 jq）整段忽略
                cur = "curl".equalsIgnoreCase(t) ? new ArrayList<>() : null;
                if (cur != null) out.add(cur);
            }
            if (cur != null) cur.add(t);
        }
        return out;
    }
}
