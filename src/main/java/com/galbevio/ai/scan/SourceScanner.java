/*
 * Scans a directory tree of Java sources offline and turns Spring MVC controller methods into
 * candidate API entries. Each entry is a map holding name, HTTP method, URL, headers, query rows,
 * a sample body and parameter descriptions. scan collects the files once and then reads them in
 * two passes. The first pass builds a map from simple type name to fields, taken from records,
 * classes and interfaces. The second pass parses controllers and uses that map to expand
 * @RequestBody types into sample JSON. Parsing is regex plus bracket counting on raw text, and
 * each call to scan builds its index afresh.
 */
package com.galbevio.ai.scan;

import com.galbevio.core.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * 源码扫描：遍历 Java 后端目录 + 正则解析 SpringMVC Controller，离线提取接口清单。
 *
 * <p>提取结果是「候选集」。正则覆盖常见写法（{@code @*Mapping}/{@code @RequestMapping} +
 * {@code @RequestBody}/{@code @RequestParam}/{@code @PathVariable}）。
 */
@Service
public class SourceScanner {

    /**
     * Applied after sorting, so the first 3000 paths in string order are kept and the rest are
     * dropped without notice.
     */
    private static final int MAX_FILES = 3000;
    /**
     * 512 * 1024 = 524288 bytes; read returns null for larger files, so both passes skip them.
     */
    private static final long MAX_FILE_BYTES = 512 * 1024;
    private static final Set<String> SKIP_DIRS = Set.of("target", "build", ".git", ".idea",
            "node_modules", ".gradle", "out", "dist");

    /**
     * Group 1 is the prefix ("Get", "Post", "Request", ...) and is used as the annotation kind; \b
     * rejects longer names that merely start with one of these.
     */
    private static final Pattern MAPPING =
            Pattern.compile("@(Get|Post|Put|Delete|Patch|Request)Mapping\\b");
    /**
     * Only signatures with public or protected match. Group 1 is the identifier directly before
     * the opening parenthesis, which is the method name, or the class name for a constructor.
     */
    private static final Pattern PUBLIC_METHOD =
            Pattern.compile("\\b(?:public|protected)\\s+(?:static\\s+)?[\\w<>\\[\\], .?]+?\\s(\\w+)\\s*\\(");
    /**
     * Multiline: a declaration that starts a line with an access modifier and ends in '=' or ';'.
     * Group 1 is the type text and group 2 the name; method declarations fail because '(' is not
     * allowed before the name.
     */
    private static final Pattern FIELD = Pattern.compile(
            "(?m)^\\s*(?:private|public|protected)\\s+(?:final\\s+)?(?:static\\s+)?([\\w.<>\\[\\], ]+?)\\s+(\\w+)\\s*(?:=|;)");

    /**
     * Decides which unannotated controller parameters are still turned into query rows.
     */
    private static final Set<String> SCALAR_TYPES = Set.of("String", "int", "Integer", "long", "Long",
            "double", "Double", "float", "Float", "boolean", "Boolean", "short", "Short",
            "byte", "Byte", "char", "Character", "BigDecimal", "BigInteger", "Date", "LocalDate",
            "LocalDateTime", "Object", "Number");

    /**
     * Type holds the declared type text as written, e.g. "List<Item>", and exampleOf parses it
     * later.
     */
    private record Field(String name, String type) {
    }

    /** 扫描 {@code rootPath} 下全部 .java，返回候选接口清单 */
    public List<Map<String, Object>> scan(String rootPath) throws IOException {
        // Made absolute so that relativize below yields paths inside the scanned tree.
        Path root = Path.of(rootPath).toAbsolutePath();
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("目录不存在: " + root);
        }
        List<Path> files = collectJavaFiles(root);
        if (files.isEmpty()) {
            throw new IllegalArgumentException("目录下未找到 .java 源文件: " + root);
        }

        // 第一遍：类/记录 → 字段索引（供 @RequestBody DTO 样例展开）
        Map<String, List<Field>> dtos = new HashMap<>();
        // The whole index must exist before controllers are parsed, because a controller can refer
        // to a DTO in a file that sorts after it.
        for (Path f : files) {
            String src = read(f);
            if (src != null) {
                indexDtos(src, dtos);
            }
        }

        // 第二遍：Controller → 接口候选
        List<Map<String, Object>> apis = new ArrayList<>();
        for (Path f : files) {
            String src = read(f);
            // Plain substring test, so any file whose text contains either annotation name is
            // treated as a controller.
            if (src == null || !(src.contains("@RestController") || src.contains("@Controller"))) {
                continue;
            }
            String base = classBasePath(src);
            // The source path is relative with forward slashes, e.g.
            // "src/main/java/x/UserController.java", on every platform.
            apis.addAll(parseController(src, base, root.relativize(f).toString().replace('\\', '/'), dtos));
        }

        // An empty result is reported as an error instead of being returned as an empty list.
        if (apis.isEmpty()) {
            throw new IllegalArgumentException("未在该目录发现 SpringMVC Controller（@RestController/@Controller）");
        }
        return apis;
    }

    // ---------- 文件遍历 ----------

    private List<Path> collectJavaFiles(Path root) throws IOException {
        List<Path> files = new ArrayList<>();
        // try-with-resources closes the directory stream that Files.walk keeps open.
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".java"))
                    .filter(p -> {
                        // Every name element of the path below root is tested. A skipped name
                        // anywhere in it excludes the file.
                        for (Path part : root.relativize(p)) {
                            if (SKIP_DIRS.contains(part.toString())) {
                                return false;
                            }
                        }
                        return true;
                    })
                    .sorted(Comparator.comparing(Path::toString))
                    .limit(MAX_FILES)
                    .forEach(files::add);
        }
        return files;
    }

    private String read(Path f) {
        try {
            // Any exception from size or readString, including malformed UTF-8, ends in the catch
            // below, and callers skip null.
            if (Files.size(f) > MAX_FILE_BYTES) {
                return null;
            }
            return Files.readString(f, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------- Controller 解析 ----------

    /** 类级 @RequestMapping 的路径（无则空串）。 */
    private String classBasePath(String src) {
        // The first "class " in the text marks the class declaration; only mapping annotations
        // before it count as class-level.
        int classIdx = src.indexOf("class ");
        if (classIdx < 0) {
            return "";
        }
        Matcher m = MAPPING.matcher(src);
        // The loop stops at the first annotation past the declaration, e.g.
        // @RequestMapping("/api/users") before the class yields "/api/users".
        while (m.find() && m.start() <= classIdx) {
            if ("Request".equals(m.group(1))) {
                return pathOf(annotationContent(src, m.end()));
            }
        }
        return "";
    }

    /** 解析一个 Controller 中的所有映射方法。 */
    private List<Map<String, Object>> parseController(String src, String base, String sourceFile,
                                                      Map<String, List<Field>> dtos) {
        List<Map<String, Object>> out = new ArrayList<>();
        Matcher m = MAPPING.matcher(src);
        // 先收集（映射注解位置, 类型）；@RequestMapping 仅方法级（class 处跳过）
        List<int[]> spans = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        while (m.find()) {
            spans.add(new int[]{m.start(), m.end()});
            kinds.add(m.group(1));
        }
        // 类名（避免误把类声明当方法）
        Matcher cls = Pattern.compile("\\bclass\\s+(\\w+)").matcher(src);
        // Used to skip constructors, which PUBLIC_METHOD also matches.
        String className = cls.find() ? cls.group(1) : "";

        for (int i = 0; i < spans.size(); i++) {
            String kind = kinds.get(i);
            int start = spans.get(i)[0];
            int annEnd = spans.get(i)[1];
            int classIdx = src.indexOf("class ");
            if ("Request".equals(kind) && classIdx >= 0 && start < classIdx) {
                continue; // 类级 @RequestMapping，不是接口方法
            }
            // A signature must start before the next mapping annotation, so an annotation with no
            // following method in that window yields nothing.
            int windowEnd = i + 1 < spans.size() ? spans.get(i + 1)[0] : src.length();
            // 在 annEnd 之后找到第一个 public/protected 方法签名
            Matcher sig = PUBLIC_METHOD.matcher(src);
            // find(int) resets the matcher and searches from the end of the annotation name.
            boolean found = sig.find(annEnd);
            while (found && sig.start() < windowEnd) {
                String method = sig.group(1);
                if (method.equals(className)) {
                    found = sig.find();
                    continue; // 构造器
                }
                // Joins class and method paths, e.g. base "/api/users" and @GetMapping("/{id}")
                // give "/api/users/{id}".
                String path = joinPath(base, pathOf(annotationContent(src, annEnd)));
                out.add(buildCandidate(src, sig, kind, annotationContent(src, annEnd),
                        method, path, sourceFile, dtos));
                // Exactly one candidate per mapping annotation: the first non-constructor
                // signature.
                break;
            }
        }
        return out;
    }

    /** 由方法签名 + 注解组装一个接口候选。 */
    private Map<String, Object> buildCandidate(String src, Matcher sig, String kind, String annContent,
                                               String methodName, String path, String sourceFile,
                                               Map<String, List<Field>> dtos) {
        // Only the RequestMapping kind reads RequestMethod from the annotation; without one it
        // defaults to GET.
        String httpMethod = switch (kind) {
            case "Get" -> "GET";
            case "Post" -> "POST";
            case "Put" -> "PUT";
            case "Delete" -> "DELETE";
            case "Patch" -> "PATCH";
            default -> httpMethodOf(annContent);
        };

        // 取方法参数列表
        String params = parenContent(src, src.indexOf('(', sig.end() - 1));
        List<Map<String, Object>> query = new ArrayList<>();
        List<Map<String, Object>> headers = new ArrayList<>();
        List<Map<String, Object>> paramDesc = new ArrayList<>();
        String bodyType = "none";
        String body = "";
        String bodyDto = "";

        // Top-level splitting keeps generic commas, as in Map<String, Integer>, inside one
        // parameter.
        for (String raw : splitTopLevel(params)) {
            String p = raw.trim();
            if (p.isEmpty()) {
                continue;
            }
            // For "@RequestParam(\"q\") String keyword" the name is "keyword" and the type is
            // "String", because annotations are removed before the type is taken.
            String name = paramName(p);
            String type = paramType(p);
            String simple = simpleName(type);
            // 框架/上下文注入参数，跳过
            if (simple.endsWith("HttpServletRequest") || simple.endsWith("HttpServletResponse")
                    || (simple.equals("Map") && !p.contains("@RequestBody"))
                    || simple.equals("Model") || simple.equals("ModelMap")
                    || simple.equals("MultipartFile")) {
                continue;
            }
            // @RequestBody is tested first, so it wins over other annotations on the same
            // parameter; if there are several bodies, the last one overwrites the others.
            if (p.contains("@RequestBody")) {
                bodyType = "json";
                bodyDto = simpleName(type);
                body = exampleBody(type, dtos, 0);
            } else if (p.contains("@PathVariable")) {
                paramDesc.add(desc("path", name, type));
            } else if (p.contains("@RequestHeader")) {
                String h = headerName(p, name);
                headers.add(row(h, sampleScalar(type)));
                paramDesc.add(desc("header", h, type));
            } else if (p.contains("@RequestParam")) {
                // E.g. @RequestParam("page") int p gives the row key "page" and the value "0",
                // since row stringifies the sample.
                query.add(row(requestParamName(p, name), sampleScalar(type)));
                paramDesc.add(desc("query", requestParamName(p, name), type));
            } else if (SCALAR_TYPES.contains(simpleName(type))) {
                // 裸参数落 query（非注入、非 body 的纯量类型）
                query.add(row(name, sampleScalar(type)));
                paramDesc.add(desc("query", name, type));
            }
        }

        Map<String, Object> api = new LinkedHashMap<>();
        api.put("name", methodName);
        api.put("method", httpMethod);
        // The URL keeps the literal placeholder {{baseUrl}} in front of the path.
        api.put("url", "{{baseUrl}}" + path);
        api.put("headers", headers);
        api.put("query", query);
        api.put("body_type", bodyType);
        api.put("body", body);
        api.put("body_dto", bodyDto);
        api.put("params_desc", paramDesc);
        api.put("source", sourceFile);
        api.put("ai_name", "");
        api.put("ai_desc", "");
        return api;
    }

    // ---------- DTO 字段索引 + 样例展开 ----------

    private void indexDtos(String src, Map<String, List<Field>> dtos) {
        // record Foo(Type a, Type b)
        Matcher rec = Pattern.compile("\\brecord\\s+(\\w+)\\s*\\(").matcher(src);
        while (rec.find()) {
            List<Field> fields = new ArrayList<>();
            for (String part : splitTopLevel(parenContent(src, rec.end() - 1))) {
                String[] t = part.trim().split("\\s+");
                if (t.length >= 2) {
                    fields.add(new Field(t[t.length - 1], t[t.length - 2]));
                }
            }
            // putIfAbsent: the first definition of a simple name wins, in sorted file order, with
            // records before classes within a file.
            dtos.putIfAbsent(rec.group(1), fields);
        }
        // class/interface Foo { private Type name; }
        Matcher cls = Pattern.compile("\\b(?:class|interface)\\s+(\\w+)").matcher(src);
        while (cls.find()) {
            // indexOf returns -1 when no '{' follows, and braceContent then returns "", which
            // skips the type.
            String body = braceContent(src, src.indexOf('{', cls.end()));
            if (body.isEmpty()) {
                continue;
            }
            List<Field> fields = new ArrayList<>();
            Matcher fm = FIELD.matcher(body);
            while (fm.find()) {
                String name = fm.group(2);
                // Serialization and logger fields are left out of DTO samples.
                if ("serialVersionUID".equals(name) || "log".equals(name) || "logger".equals(name)) {
                    continue;
                }
                fields.add(new Field(name, fm.group(1).trim()));
            }
            // Classes without matching fields are not stored, unlike records, which are stored
            // even when empty.
            if (!fields.isEmpty()) {
                dtos.putIfAbsent(cls.group(1), fields);
            }
        }
    }

    private String exampleBody(String type, Map<String, List<Field>> dtos, int depth) {
        return Json.toJson(exampleOf(type, dtos, depth));
    }

    /**
     * Integral types give 0, decimal types 0.0, boolean gives false, and text or date types give
     * "". Collections give a one-element list and maps give {"key": value}. Known DTOs become
     * field maps, and anything else gives null.
     */
    private Object exampleOf(String type, Map<String, List<Field>> dtos, int depth) {
        String t = type.trim();
        String simple = simpleName(t);
        if (simple.matches("(int|Integer|long|Long|short|Short|byte|Byte)")) return 0;
        if (simple.matches("(double|Double|float|Float|BigDecimal|BigInteger|Number)")) return 0.0;
        if (simple.matches("(boolean|Boolean)")) return false;
        if (simple.equals("String") || simple.equals("char") || simple.equals("Character")
                || t.endsWith("Date") || simple.equals("LocalDate") || simple.equals("LocalDateTime")) {
            return "";
        }
        if (t.contains("<")) {
            // lastIndexOf keeps nested generics whole: List<Map<String, Foo>> yields "Map<String,
            // Foo>".
            String generic = t.substring(t.indexOf('<') + 1, t.lastIndexOf('>'));
            if (t.startsWith("List") || t.startsWith("Set") || t.startsWith("Collection")) {
                // Collections and maps do not increase depth; only DTO nesting does.
                return Collections.singletonList(exampleOf(generic, dtos, depth));
            }
            if (t.startsWith("Map")) {
                int comma = generic.indexOf(',');
                // The value type is everything after the first comma, e.g. Map<String, List<Foo>>
                // gives "List<Foo>".
                String valType = comma > 0 ? generic.substring(comma + 1).trim() : "Object";
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", exampleOf(valType, dtos, depth));
                return m;
            }
        }
        // 自定义 DTO
        List<Field> fields = dtos.get(simple);
        // DTOs expand at depth 0 and 1 only, e.g. Order → Customer is expanded but Customer's
        // Address field becomes null; this also stops self-referencing types.
        if (fields == null || depth >= 2) {
            return null;
        }
        Map<String, Object> obj = new LinkedHashMap<>();
        for (Field f : fields) {
            obj.put(f.name(), exampleOf(f.type(), dtos, depth + 1));
        }
        return obj;
    }

    private Object sampleScalar(String type) {
        // With an empty index no DTO is ever expanded here, so unknown types become "".
        Object v = exampleOf(type, Map.of(), 0);
        return v == null ? "" : v;
    }

    // ---------- 文本工具 ----------

    /** 取 from 之后紧跟注解的 (...) 内容；无括号返回 ""。 */
    private String annotationContent(String src, int from) {
        int open = src.indexOf('(', from);
        if (open < 0) {
            return "";
        }
        // Only whitespace may lie between the annotation name and '('. For "@GetMapping\n public
        // Foo list(" the stripped text starts with an identifier, so the parenthesis belongs to
        // the method and "" is returned.
        String stripped = src.substring(from, open).replaceAll("\\s", "");
        if (stripped.contains("@") || stripped.contains(";")) {
            return "";
        }
        if (!stripped.isEmpty() && Character.isJavaIdentifierStart(stripped.charAt(0))) {
            return "";
        }
        return parenContent(src, open);
    }

    /** openIdx 处为 '(' 时返回其配对 ')' 之间的内容。 */
    private String parenContent(String src, int openIdx) {
        // Counts only parentheses; an unbalanced list returns "".
        if (openIdx < 0 || openIdx >= src.length() || src.charAt(openIdx) != '(') {
            return "";
        }
        int depth = 0;
        for (int i = openIdx; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') {
                if (--depth == 0) return src.substring(openIdx + 1, i);
            }
        }
        return "";
    }

    private String braceContent(String src, int openIdx) {
        if (openIdx < 0 || openIdx >= src.length() || src.charAt(openIdx) != '{') {
            return "";
        }
        int depth = 0;
        for (int i = openIdx; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') {
                if (--depth == 0) return src.substring(openIdx + 1, i);
            }
        }
        return "";
    }

    /** 从注解内容里取 value/path 的字符串字面量（无则空串）。 */
    private String pathOf(String content) {
        if (content.isBlank()) {
            return "";
        }
        // Prefers a value= or path= key, with an optional '{' for arrays; only the first literal
        // is used, so path = {"/a", "/b"} gives "/a".
        Matcher byKey = Pattern.compile("(?:value|path)\\s*=\\s*\\{?\\s*\"([^\"]*)\"").matcher(content);
        if (byKey.find()) {
            return normalize(byKey.group(1));
        }
        Matcher lit = Pattern.compile("\"([^\"]*)\"").matcher(content);
        // A bare literal is accepted only if no '=' comes before it, e.g. ("/x", method =
        // RequestMethod.POST).
        if (lit.find() && !content.substring(0, lit.start()).contains("=")) {
            return normalize(lit.group(1));
        }
        return "";
    }

    private String httpMethodOf(String content) {
        Matcher m = Pattern.compile("RequestMethod\\.(\\w+)").matcher(content);
        // Takes the first RequestMethod constant only and falls back to GET.
        return m.find() ? m.group(1).toUpperCase(Locale.ROOT) : "GET";
    }

    private String joinPath(String base, String path) {
        String b = base == null ? "" : base.trim();
        String p = path == null ? "" : path.trim();
        if (p.isEmpty()) return normalize(b);
        if (b.isEmpty()) return normalize(p);
        return normalize(b + "/" + p);
    }

    private String normalize(String p) {
        // Collapses repeated slashes, adds a leading slash and removes a trailing one, so
        // "api//users/" becomes "/api/users"; "" stays "".
        String s = p.replaceAll("/+", "/");
        if (!s.startsWith("/") && !s.isEmpty()) s = "/" + s;
        if (s.endsWith("/") && s.length() > 1) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** 按顶层逗号切分（忽略 <> () [] 内的逗号）。 */
    private List<String> splitTopLevel(String s) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isBlank()) return out;
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '<' || c == '[') depth++;
            else if (c == ')' || c == '>' || c == ']') depth = Math.max(0, depth - 1);
            if (c == ',' && depth == 0) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // A trailing empty piece is not added, so "a, b," gives two items.
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    private String paramName(String param) {
        int sp = param.lastIndexOf(' ');
        return sp < 0 ? param.trim() : param.substring(sp + 1).trim();
    }

    private String paramType(String param) {
        // 去掉注解，取最后一个空格前的串
        String p = param.replaceAll("@\\w+(\\([^)]*\\))?", "").trim();
        int sp = p.lastIndexOf(' ');
        return sp < 0 ? p : p.substring(0, sp).trim();
    }

    private String requestParamName(String param, String fallback) {
        return annValue(param, fallback);
    }

    private String headerName(String param, String fallback) {
        return annValue(param, fallback);
    }

    /** 提取 @Xxx("name") / value="name" 的名称，无则返 fallback（参数名）。 */
    private String annValue(String param, String fallback) {
        // Only the first annotation with parentheses is read, and its arguments end at the first
        // ')'.
        Matcher m = Pattern.compile("@\\w+\\s*\\(([^)]*)\\)").matcher(param);
        if (m.find()) {
            String inner = m.group(1);
            Matcher byKey = Pattern.compile("(?:value|name)\\s*=\\s*\"([^\"]*)\"").matcher(inner);
            if (byKey.find()) return byKey.group(1);
            // A positional literal counts only when there are no key=value pairs, so
            // @RequestHeader(required = false) falls back to the parameter name.
            if (!inner.contains("=")) {
                Matcher lit = Pattern.compile("\"([^\"]*)\"").matcher(inner);
                if (lit.find()) return lit.group(1);
            }
        }
        return fallback;
    }

    /** 类型名去掉包名与泛型参数：{@code java.util.List<Cat>} → {@code List}。 */
    private String simpleName(String type) {
        // Generics are removed before the package, so java.util.List<a.b.Cat> gives "List" and not
        // "Cat>".
        String t = type.trim();
        int g = t.indexOf('<');
        if (g > 0) t = t.substring(0, g);
        int dot = t.lastIndexOf('.');
        if (dot >= 0) t = t.substring(dot + 1);
        return t.trim();
    }

    private Map<String, Object> row(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        // Values are stored as strings, and null becomes "".
        m.put("value", value == null ? "" : String.valueOf(value));
        m.put("disabled", false);
        return m;
    }

    private Map<String, Object> desc(String in, String name, String type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("in", in);
        m.put("name", name);
        m.put("type", type);
        return m;
    }
}
