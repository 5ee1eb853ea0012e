/*
 * Provides REST endpoints that export a project as OpenAPI, Postman or HAR JSON, or as a zip
 * package, and that import documents or packages. Each handler first calls ProjectAccess for the
 * project it touches, then runs the real work through tasks.run under the "导入导出" category with a
 * label and a description. The handler uses the value tasks.run returns directly, so each call
 * finishes before the response is sent. JSON exports are serialized to UTF-8 bytes and sent with
 * an attachment Content-Disposition, and IoService and ProjectPackageService do the actual
 * conversion.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Json;
import com.galbevio.io.IoService;
import com.galbevio.share.ProjectPackageService;
import com.galbevio.store.Db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * 导入 / 导出 REST 端点。
 *
 * 全部经 {@link TaskRegistry#run} 登记到后台任务中心，统一归在「导入导出」分类下。
 */
@RestController
public class ImportExportController {

    private final IoService ioService;
    private final Db db;
    private final ProjectPackageService packageService;
    private final TaskRegistry tasks;
    private final ProjectAccess access;

    public ImportExportController(IoService ioService, Db db, ProjectPackageService packageService, TaskRegistry tasks,
                                  ProjectAccess access) {
        this.ioService = ioService; this.db = db; this.packageService = packageService; this.tasks = tasks;
        this.access = access;
    }

    // ---------- Export ----------

    @GetMapping("/api/projects/{projectId}/export/openapi")
    public ResponseEntity<byte[]> exportOpenApi(@PathVariable String projectId) {
        // The read check runs before tasks.run, so no export work starts for a request that fails
        // it.
        access.requireRead(projectId);
        Map<String, Object> doc = tasks.run("导入导出", "导出 OpenAPI",
            "聚合项目接口生成文档",
            () -> ioService.exportOpenApi(projectId));
        // The map is serialized here rather than by Spring, so the bytes are explicitly UTF-8 and
        // served as a download.
        byte[] bytes = Json.toJson(doc).getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok()
            .header("Content-Disposition", "attachment; filename=openapi.json")
            .contentType(MediaType.APPLICATION_JSON)
            .body(bytes);
    }

    @GetMapping("/api/projects/{projectId}/export/postman")
    public ResponseEntity<byte[]> exportPostman(@PathVariable String projectId) {
        access.requireRead(projectId);
        Map<String, Object> doc = tasks.run("导入导出", "导出 Postman",
            "聚合项目接口与文件夹为 v2.1 集合",
            () -> ioService.exportPostman(projectId));
        byte[] bytes = Json.toJson(doc).getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok()
            .header("Content-Disposition", "attachment; filename=postman-" + projectId + ".json")
            .contentType(MediaType.APPLICATION_JSON)
            .body(bytes);
    }

    @GetMapping("/api/projects/{projectId}/export/har")
    public ResponseEntity<byte[]> exportHar(@PathVariable String projectId,
                                            @RequestParam(defaultValue = "200") int limit) {
        access.requireRead(projectId);
        Map<String, Object> doc = tasks.run("导入导出", "导出 HAR",
            "聚合最近执行记录生成 HAR 1.2",
            () -> ioService.exportHar(projectId, limit));
        byte[] bytes = Json.toJson(doc).getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok()
            .header("Content-Disposition", "attachment; filename=pylon-" + projectId + ".har")
            .contentType(MediaType.APPLICATION_JSON)
            .body(bytes);
    }

    // ---------- Import ----------

    /** 导入到已有项目 */
    @PostMapping("/api/projects/{projectId}/import")
    public Map<String, Object> importToProject(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        // Importing into an existing project needs write access; the raw "content" text is passed
        // through without parsing here.
        access.requireWrite(projectId);
        String content = Json.str(body, "content");
        return tasks.run("导入导出", "导入到项目",
            "解析文档并批量入库（可能较慢）",
            () -> ioService.importContent(projectId, content));
    }

    /** 导入为新项目；body.name 非空时覆盖默认项目名 */
    @PostMapping("/api/import")
    public Map<String, Object> importAsProject(@RequestBody Map<String, Object> body) {
        // No project access check runs here; passing null as the project id to importContent is
        // how the result gets a new project.
        String content = Json.str(body, "content");
        Map<String, Object> r = tasks.run("导入导出", "导入为新项目",
            "解析文档并批量入库（可能较慢）",
            () -> ioService.importContent(null, content));
        // 如果用户给了项目名，覆盖默认命名
        String name = Json.str(body, "name");
        // The rename runs after the task has finished, as a separate UPDATE outside tasks.run. It
        // relies on the result map having a "projectId" entry and accepting put.
        if (!name.isBlank()) {
            // String.valueOf turns a missing projectId into "null", which then matches no row in
            // the UPDATE.
            String pid = String.valueOf(r.get("projectId"));
            db.update("UPDATE project SET name=? WHERE id=?", name, pid);
            r.put("projectName", name);
        }
        return r;
    }

    // ---------- Project package（十类资产整包） ----------

    /** 导出项目包：项目资产打包为 zip 下载 */
    @GetMapping("/api/projects/{projectId}/export-package")
    public ResponseEntity<byte[]> exportPackage(@PathVariable String projectId) {
        access.requireRead(projectId);
        // The zip is built fully in memory and returned as one byte array.
        byte[] zip = tasks.run("导入导出", "导出项目包", "打包十类资产为 zip",
            () -> packageService.exportPackage(projectId));
        return ResponseEntity.ok()
            .header("Content-Disposition", "attachment; filename=\"pylon-project-" + projectId + ".zip\"")
            .contentType(MediaType.APPLICATION_OCTET_STREAM)
            .body(zip);
    }

    /**
     * 导入项目包（multipart）。参数：
     *   projectId？—— 非空时需对该项目有写权限
     *   mode —— 默认 update
     *   name？—— 可选项目名
     */
    @PostMapping("/api/import-package")
    public Map<String, Object> importPackage(@RequestParam("file") MultipartFile file,
                                             @RequestParam(required = false) String projectId,
                                             @RequestParam(required = false, defaultValue = "update") String mode,
                                             @RequestParam(required = false) String name) {
        // Write access is checked only when projectId is non-blank; otherwise projectId goes to
        // importPackage unchanged, blank or null.
        if (projectId != null && !projectId.isBlank()) access.requireWrite(projectId);
        try {
            // The upload is read on the request thread before the task starts, so a read failure
            // becomes a 400 at 512 and the lambda captures only the byte array.
            byte[] bytes = file.getBytes();
            // The mode text, "update" by default, appears in the task description and is passed to
            // importPackage unchecked.
            return tasks.run("导入导出", "导入项目包", "解包并按 mode=" + mode + " 合并资产",
                () -> packageService.importPackage(bytes, projectId, mode, name));
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "读取上传文件失败: " + e.getMessage());
        }
    }
}
