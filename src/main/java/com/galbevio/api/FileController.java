/*
 * Serves spooled response files for download and saves uploaded files into the same spool. A
 * download looks up the stored file by id, builds a Content-Disposition header with both a plain
 * and a UTF-8 file name, and streams the file from disk. An upload goes through the same spool
 * service and comes back as JSON: id, path, name and size.
 */
package com.galbevio.api;

import com.galbevio.core.http.FileSpoolService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * 发包器的文件暂存：取回响应落盘的下载（按 downloadId），上传 form-data / binary 请求体要用的本地文件。
 */
@RestController
public class FileController {

    private final FileSpoolService spool;

    public FileController(FileSpoolService spool) {
        this.spool = spool;
    }

    /** 下载：按 id 取回落盘的响应体，带原文件名（RFC 5987）。 */
    @GetMapping("/api/files/download/{id}")
    public ResponseEntity<Resource> download(@PathVariable String id) {
        // A null result means there is no stored file for this id, and the request fails with 404.
        FileSpoolService.Download d = spool.takeDownload(id);
        if (d == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "下载文件不存在或已过期: " + id);
        // Non-printable-ASCII characters and double quotes become underscores, so the quoted
        // filename stays a valid header value; "报告.pdf" becomes "__.pdf".
        String ascii = d.name().replaceAll("[^\\x20-\\x7E]", "_").replace("\"", "_");
        // URLEncoder writes spaces as '+', form style; filename* needs percent-encoding, so "a
        // b.txt" must go out as "a%20b.txt".
        String encoded = URLEncoder.encode(d.name(), StandardCharsets.UTF_8).replace("+", "%20");
        MediaType type;
        // If the stored content type fails to parse, the file is served as
        // application/octet-stream.
        try { type = MediaType.parseMediaType(d.contentType()); } catch (Exception e) { type = MediaType.APPLICATION_OCTET_STREAM; }
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded)
                .contentType(type)
                .contentLength(d.size())
                .body(new FileSystemResource(d.path()));
    }

    /** 上传：落到暂存 uploads/，返回 {id, path, name, size}；path 可填进 form-data 文件行或 binary 请求体。 */
    @PostMapping("/api/files/upload")
    public Map<String, Object> upload(@RequestParam("file") MultipartFile file) {
        try {
            FileSpoolService.Upload u = spool.saveUpload(file);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", u.id());
            out.put("path", u.path());
            out.put("name", u.name());
            out.put("size", u.size());
            return out;
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException from saveUpload becomes a 400 carrying its message;
            // other exceptions propagate unchanged.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
    }
}
