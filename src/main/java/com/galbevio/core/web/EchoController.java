/*
 * Echo and sample endpoints for exercising an HTTP client. The catch-all echo handler turns the
 * incoming request into an ordered JSON map. It echoes multipart uploads as file metadata plus
 * form fields and any other request as the raw UTF-8 body. The remaining handlers each return one
 * fixed response shape: generated binary, an image, a redirect chain, cookies, a list, a custom
 * header, a chunked stream, or a GraphQL introspection result. The introspection result is
 * assembled by small private builders, and each call creates fresh maps, so nothing is shared
 * between requests.
 */
package com.galbevio.core.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 自带“回声服务”。
 * <p>
 * 把入站请求结构化回显（方法 / 路径 / 查询 / 头 / Body，支持 JSON 与
 * {@code multipart/form-data} 文件上传），并内置多种示例接口覆盖各类协议形态：
 * 文件下载、图片、重定向、Set-Cookie、列表、自定义响应头、分块流、GraphQL introspection。
 */
@RestController
public class EchoController {

    @RequestMapping("/echo/**")
    public Map<String, Object> echo(HttpServletRequest req,
                                    @RequestHeader Map<String, String> headers) {
        String uri = req.getRequestURI();
        // Strips the leading "/echo" so only the remainder is echoed; "/echo/a/b" yields "/a/b",
        // and a bare "/echo" yields "/".
        String rest = uri.length() > "/echo".length() ? uri.substring("/echo".length()) : "/";
        // LinkedHashMap keeps the keys in insertion order, so the JSON lists method, path, query,
        // headers and body in a stable order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("echo", true);
        out.put("method", req.getMethod());
        out.put("path", rest);
        // getQueryString returns null when the URL has no query, so "query" can be JSON null.
        out.put("query", req.getQueryString());
        out.put("headers", headers);
        // Only true when a multipart resolver has already wrapped the request; otherwise the raw
        // body stream is read instead.
        if (req instanceof MultipartHttpServletRequest mreq) {
            // 回显 multipart：文件元信息（字段名 / 文件名 / 类型 / 大小）+ 表单字段
            List<Map<String, Object>> parts = new ArrayList<>();
            // Each field name can carry several files, and each file becomes its own entry, so two
            // files under "doc" give two entries with field "doc".
            mreq.getMultiFileMap().forEach((field, files) -> {
                for (MultipartFile f : files) {
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("field", field);
                    p.put("fileName", f.getOriginalFilename());
                    p.put("contentType", f.getContentType());
                    p.put("size", f.getSize());
                    parts.add(p);
                }
            });
            Map<String, String> fields = new LinkedHashMap<>();
            // Parameter values are arrays; repeated values are joined, so tag=a&tag=b becomes "a,
            // b".
            mreq.getParameterMap().forEach((k, v) -> fields.put(k, String.join(", ", v)));
            out.put("files", parts);
            out.put("fields", fields);
            // Body is set to empty for multipart so the key is always present in the response.
            out.put("body", "");
        } else {
            String body = "";
            try (InputStream in = req.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
            out.put("body", body);
        }
        return out;
    }

    // ===== 示例接口：覆盖各种协议形态 =====

    /** 文件下载：按固定规律生成的二进制内容。kb=大小(KB，限 0~4096)，name=文件名（可纯 ASCII 也可中文）。 */
    @GetMapping("/echo/file")
    public ResponseEntity<byte[]> echoFile(@RequestParam(defaultValue = "64") int kb,
                                          @RequestParam(defaultValue = "回声测试文件.bin") String name) {
        // Clamps kb to 0..4096 before scaling, so kb=5000 gives 4194304 bytes and kb=-3 gives an
        // empty file.
        int size = Math.max(0, Math.min(4096, kb)) * 1024;
        byte[] data = new byte[size];
        // Each byte depends only on its index, so downloads can be verified: index 0 is 7, index 1
        // is 38, and index 9 is 286 & 255 = 30.
        for (int i = 0; i < size; i++) data[i] = (byte) ((i * 31 + 7) & 0xFF);
        // 同时给 ASCII 兜底与 RFC 5987 的 UTF-8 编码
        String ascii = name.replaceAll("[^\\x20-\\x7E]", "_").replace("\"", "_");
        // URLEncoder uses form encoding, which turns spaces into '+'. A literal '+' is already
        // encoded as %2B, so this replace only rewrites spaces to %20.
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(data);
    }

    /** 图片：返回 1x1 PNG。 */
    @GetMapping("/echo/image")
    public ResponseEntity<byte[]> echoImage() {
        // The image bytes are decoded from the embedded literal on every call.
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        return ResponseEntity.ok().contentType(MediaType.IMAGE_PNG).body(png);
    }

    /**
     * 重定向链：第 n 跳 302 → /echo/redirect/{n-1}，0 跳返回 JSON。
     * <p>
     * 每一跳都带 {@code Set-Cookie: pylon_r=hopN; Path=/}。
     */
    @GetMapping("/echo/redirect/{n}")
    public ResponseEntity<String> echoRedirect(@PathVariable int n) {
        // Zero or any negative hop count ends the chain. For example, n=2 redirects to /1, which
        // redirects to /0, which returns the end JSON.
        if (n <= 0) {
            return ResponseEntity.ok("{\"redirectEnd\":true}");
        }
        // The hop number goes both into the cookie value and into the body, so a client following
        // redirects sees which hop set each cookie.
        return ResponseEntity.status(HttpStatus.FOUND)
                .header(HttpHeaders.LOCATION, "/echo/redirect/" + (n - 1))
                .header(HttpHeaders.SET_COOKIE, "pylon_r=hop" + n + "; Path=/")
                .body("{\"redirect\":true,\"hop\":" + n + "}");
    }

    /** Set-Cookie：响应头回发两个 cookie（含属性）。name=cookie 名前缀。 */
    @GetMapping("/echo/setcookie")
    public ResponseEntity<Map<String, Object>> echoSetCookie(@RequestParam(defaultValue = "pylon_ck") String name) {
        // Both header calls add a Set-Cookie value instead of replacing one, so name=abc sends
        // "abc=v1" and "abc_exp=v2", the second with expiry and HttpOnly.
        return ResponseEntity.ok()
                .header(HttpHeaders.SET_COOKIE, name + "=v1; Path=/")
                .header(HttpHeaders.SET_COOKIE, name + "_exp=v2; Path=/; Max-Age=3600; HttpOnly")
                .body(Map.of("setCookie", name));
    }

    /** 列表 JSON：返回 items[] 与 total。 */
    @GetMapping("/echo/list")
    public Map<String, Object> echoList() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Items 1 to 5 alternate tags by parity, so item 2 is "even" and item 3 is "odd";
            // total is fixed at 5 to match the loop.
            items.add(Map.of("i", i, "name", "item-" + i, "tag", (i % 2 == 0) ? "even" : "odd"));
        }
        return Map.of("items", items, "total", 5);
    }

    /** 自定义响应头：回发指定头（默认 X-Pylon-Test）。name=头名，value=头值，body 同时给出头名。 */
    @GetMapping("/echo/header")
    public ResponseEntity<Map<String, Object>> echoHeader(@RequestParam(defaultValue = "X-Pylon-Test") String name,
                                                          @RequestParam(defaultValue = "hdr-ok") String value) {
        // The header name and value are taken directly from the query parameters.
        return ResponseEntity.ok().header(name, value).body(Map.of("echoHeader", name));
    }

    /** 分块流：逐段写出并刷缓冲，段数限 1~100，段间延迟 delay 毫秒。 */
    @GetMapping("/echo/stream")
    public void echoStream(HttpServletResponse resp, @RequestParam(defaultValue = "5") int chunks,
                           @RequestParam(defaultValue = "100") long delay) throws IOException {
        resp.setContentType("text/plain;charset=utf-8");
        var out = resp.getOutputStream();
        // The chunk count is clamped to 1..100, so chunks=0 still writes one chunk and chunks=500
        // writes 100.
        for (int i = 1; i <= Math.min(Math.max(chunks, 1), 100); i++) {
            out.write(("chunk-" + i + " ").getBytes(StandardCharsets.UTF_8));
            // Flushing after each chunk sends it to the client before the delay, which makes the
            // chunked delivery observable.
            out.flush();
            // On interrupt the flag is restored and the response ends early with the chunks
            // written so far.
            if (i < chunks && delay > 0) { try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; } }
        }
    }

    /**
     * GraphQL introspection：查询里含 {@code __schema} 则回固定的类型目录（Query / User / Role）；
     * 否则回 {@code {data:{echo:true}}}。
     */
    @PostMapping("/echo/graphql")
    public Map<String, Object> echoGraphql(@RequestBody(required = false) String body) {
        // A plain substring check with no query parsing: any body containing "__schema" anywhere
        // gets the introspection result. A missing body arrives as null.
        if (body != null && body.contains("__schema")) {
            return cannedIntrospection();
        }
        return Map.of("data", Map.of("echo", true));
    }

    private Map<String, Object> cannedIntrospection() {
        // 每个 ofType 都是完整类型描述或 null，而非 {kind,name} 浅引用；
        // 含 null 值的结构用 LinkedHashMap（Map.of 不容 null）。
        var objType = new LinkedHashMap<String, Object>();
        objType.put("kind", "OBJECT"); objType.put("name", "Query");
        objType.put("fields", List.of(
                Map.of("name", "echo", "type", scalarBoolean(), "args", List.of(Map.of("name", "msg", "type", scalarString()))),
                Map.of("name", "users", "type", listNonNull("User"), "args", List.of(Map.of("name", "limit", "type", scalarInt())))));
        var userType = new LinkedHashMap<String, Object>();
        userType.put("kind", "OBJECT"); userType.put("name", "User");
        userType.put("fields", List.of(
                Map.of("name", "id", "type", scalarString(), "args", List.of()),
                Map.of("name", "name", "type", scalarString(), "args", List.of()),
                Map.of("name", "role", "type", nonNull("Role"), "args", List.of())));
        var roleEnum = new LinkedHashMap<String, Object>();
        roleEnum.put("kind", "ENUM"); roleEnum.put("name", "Role");
        // Enum types have no fields, so the key is present with a null value; LinkedHashMap allows
        // this where Map.of would throw.
        roleEnum.put("fields", null);
        roleEnum.put("enumValues", List.of(Map.of("name", "ADMIN"), Map.of("name", "MEMBER")));

        var schema = new LinkedHashMap<String, Object>();
        schema.put("queryType", Map.of("name", "Query"));
        schema.put("mutationType", null);
        schema.put("subscriptionType", null);
        schema.put("types", List.of(objType, userType, roleEnum));
        schema.put("directives", List.of());
        // Map.of is safe at this level because the schema map itself is non-null; its null entries
        // live inside the LinkedHashMap.
        return Map.of("data", Map.of("__schema", schema));
    }

    /** 标量描述（含 ofType:null）。 */
    private Map<String, Object> scalar(String name) {
        var m = new LinkedHashMap<String, Object>();
        // Scalars end the type chain, so ofType is null.
        m.put("kind", "SCALAR"); m.put("name", name); m.put("ofType", null);
        return m;
    }
    private Map<String, Object> scalarString() { return scalar("String"); }
    private Map<String, Object> scalarInt() { return scalar("Int"); }
    private Map<String, Object> scalarBoolean() { return scalar("Boolean"); }
    /** NON_NULL 包类型：{kind:NON_NULL, ofType:{kind:ENUM, name:name, ofType:null}}。 */
    private Map<String, Object> nonNull(String name) {
        var inner = new LinkedHashMap<String, Object>();
        inner.put("kind", "ENUM"); inner.put("name", name); inner.put("ofType", null);
        var m = new LinkedHashMap<String, Object>();
        // Wrapper kinds carry a null name and describe the wrapped type through ofType; role
        // resolves to NON_NULL of the ENUM Role.
        m.put("kind", "NON_NULL"); m.put("name", null); m.put("ofType", inner);
        return m;
    }
    /** LIST(NON_NULL(X))，X 为 OBJECT。 */
    private Map<String, Object> listNonNull(String name) {
        var inner = new LinkedHashMap<String, Object>();
        inner.put("kind", "OBJECT"); inner.put("name", name); inner.put("ofType", null);
        var nn = new LinkedHashMap<String, Object>();
        nn.put("kind", "NON_NULL"); nn.put("name", null); nn.put("ofType", inner);
        var m = new LinkedHashMap<String, Object>();
        // Built inside out, giving LIST → NON_NULL → OBJECT, so users reads as a list of non-null
        // User objects.
        m.put("kind", "LIST"); m.put("name", null); m.put("ofType", nn);
        return m;
    }
}
