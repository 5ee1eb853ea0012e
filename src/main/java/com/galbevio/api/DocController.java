/*
 * Exposes the API docs that DocService builds for a project, either as a bundle map or as Markdown
 * or HTML attachment downloads. Every endpoint checks read access for the project before calling
 * DocService. The two export endpoints encode the text as UTF-8 and pass it to download, which
 * sets the content type and an attachment filename.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.share.DocService;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * 接口文档生成端点——基于 {@link DocService}。
 *
 * <p>读端点（含 {@code /api/project-doc} 聚合 + {@code /api/doc-export} md/html）
 * 全部接 {@link ProjectAccess#requireRead}；生成逻辑见 {@link DocService}。</p>
 */
@RestController
public class DocController {

    private final DocService docService;
    private final ProjectAccess access;

    public DocController(DocService docService, ProjectAccess access) {
        this.docService = docService;
        this.access = access;
    }

    /** 项目接口文档聚合（文档侧栏）。 */
    @GetMapping("/api/project-doc/{projectId}")
    public Map<String, Object> bundle(@PathVariable String projectId) {
        // The read check comes before generation, so a caller without access gets an error without
        // any document being built.
        access.requireRead(projectId);
        return docService.docBundle(projectId);
    }

    /** 导出 Markdown 文档（附件下载）。 */
    @GetMapping("/api/doc-export/{projectId}/md")
    public ResponseEntity<byte[]> markdown(@PathVariable String projectId) {
        access.requireRead(projectId);
        String md = docService.markdown(projectId);
        // The bytes are UTF-8, which matches the charset in the type. Project abc gives a filename
        // of abc-api-docs-<yyyy-MM-dd>.md, where the date comes from LocalDate.now() in the
        // server's default time zone.
        return download(md.getBytes(StandardCharsets.UTF_8),
                "text/markdown;charset=UTF-8",
                projectId + "-api-docs-" + LocalDate.now() + ".md");
    }

    /** 导出 HTML 文档（附件下载）。 */
    @GetMapping("/api/doc-export/{projectId}/html")
    public ResponseEntity<byte[]> html(@PathVariable String projectId) {
        access.requireRead(projectId);
        String html = docService.html(projectId);
        return download(html.getBytes(StandardCharsets.UTF_8),
                "text/html;charset=UTF-8",
                projectId + "-api-docs-" + LocalDate.now() + ".html");
    }

    private ResponseEntity<byte[]> download(byte[] body, String mime, String filename) {
        // The quoted filename in Content-Disposition with the attachment type makes the browser
        // save the body as a file instead of showing it.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(mime))
                .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                .body(body);
    }
}
