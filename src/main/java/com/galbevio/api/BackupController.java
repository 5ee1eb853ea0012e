/*
 * Exposes BackupService over HTTP for status, manual runs, download, delete and restore, and turns
 * the service's argument and state exceptions into 400 responses. The receive endpoint is the
 * inbound side, where another instance pushes a snapshot into this one's inbox. It is gated by a
 * shared token read from SettingService, and the request body is passed as a stream to
 * receiveInbox.
 */
package com.galbevio.api;

import com.galbevio.store.BackupService;
import com.galbevio.store.SettingService;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 自动备份管理端点（前缀 {@code /api/backup}）。
 *
 * <p>{@link #status()} 的 {@code snapshotCapable} 供前端判断快照能力；服务层抛出的参数/状态错误转为 400。
 */
@RestController
@RequestMapping("/api/backup")
public class BackupController {

    private final BackupService backup;
    private final SettingService settings;

    public BackupController(BackupService backup, SettingService settings) {
        this.backup = backup; this.settings = settings;
    }

    /** 备份状态：能力开关 / 存储目录 / 上次快照时间结果 / 本盘 snapshots 列表 + 中心 inbox 列表。 */
    @GetMapping
    public Map<String, Object> status() {
        // LinkedHashMap keeps the keys in insertion order in the JSON response.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("snapshotCapable", backup.snapshotCapable());
        out.put("running", backup.isRunning());
        out.put("backupDir", backup.backupDir().toString());
        out.put("lastAt", backup.lastAt());
        out.put("lastStatus", backup.lastStatus());
        out.put("snapshots", backup.listSnapshots());
        out.put("inbox", backup.listInbox());
        return out;
    }

    /** 立即手动备份一次。 */
    @PostMapping("/run")
    public Map<String, Object> runNow() {
        // Only IllegalStateException becomes 400; any other exception propagates unchanged.
        try { return backup.runNow(); }
        catch (IllegalStateException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage(), e); }
    }

    /** 下载指定备份文件。 */
    @GetMapping("/file")
    public ResponseEntity<Resource> download(@RequestParam("name") String name) {
        byte[] bytes;
        // Both validation and state errors become 400 with the service's message; the whole file
        // is held in memory before sending.
        try { bytes = backup.readBackupBytes(name); }
        catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
        catch (IllegalStateException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
        // The file is sent as a binary download under the name the client requested.
        return ResponseEntity.ok()
            .header("Content-Disposition", "attachment; filename=\"" + name + "\"")
            .contentType(MediaType.APPLICATION_OCTET_STREAM)
            .body(new ByteArrayResource(bytes));
    }

    /** 删除一份备份文件。 */
    @DeleteMapping("/file")
    public Map<String, Object> delete(@RequestParam("name") String name) {
        // A rejected name becomes 400, and the deleted name is echoed back only when deletion
        // returns normally.
        try { backup.deleteBackup(name); }
        catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
        return Map.<String, Object>of("deleted", name);
    }

    /** restore 入参。 */
    public record RestoreBody(String name) {}

    /** 从一份快照恢复：具备快照能力时恢复整个文件，否则导入到当前库。 */
    @PostMapping("/restore")
    public Map<String, Object> restore(@RequestBody RestoreBody body) {
        try {
            // snapshotCapable is checked on each call and chooses between replacing the whole file
            // and importing into the current database; the same name feeds both.
            return backup.snapshotCapable() ? backup.restoreFile(body.name()) : backup.restoreIntoCurrent(body.name());
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage(), e);
        }
    }

    /**
     * 中心侧备份接收口：另一台服务推送来的快照存入本中心 inbox。
     *
     * <p>用共享口令鉴权：校验请求头 {@code X-Pylon-Backup-Token} == 本中心配置的
     * {@code general.backup.receiveToken}；口令为空（未配置）直接 503 不开放。
     */
    @PostMapping("/receive")
    public Map<String, Object> receive(@RequestParam("name") String name, HttpServletRequest request) throws IOException {
        // A blank configured token closes the endpoint with 503 before the header is even read.
        String expected = settings.get("general.backup.receiveToken");
        if (expected.isBlank()) throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE,
            "中心未配置接收口令（general.backup.receiveToken），接收端点已关闭");
        String given = request.getHeader("X-Pylon-Backup-Token");
        // A missing header, or one whose UTF-8 bytes differ from the configured token, gives 401.
        if (given == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "备份接收口令不正确");
        }
        // try-with-resources closes the request stream after receiveInbox returns or throws.
        try (ServletInputStream in = request.getInputStream()) {
            Path saved = backup.receiveInbox(name, in);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("received", saved.getFileName().toString());
            // The reported size is read from the saved file on disk, not from the request.
            out.put("sizeBytes", Files.size(saved));
            return out;
        } catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
    }
}
