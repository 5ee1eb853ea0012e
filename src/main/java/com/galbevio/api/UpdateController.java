/*
 * Exposes the update workflow over HTTP as a version query plus check, download, status polling
 * and apply. Each handler passes straight to the injected UpdateService and returns its map
 * unchanged. The controller holds no state of its own. In AuthFilter, /api/version is a public
 * path, while download and apply are writable only by admins.
 */
package com.galbevio.api;

import com.galbevio.core.update.UpdateService;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/** 版本查询与更新：检查/下载/状态轮询/应用。 */
@RestController
public class UpdateController {

    private final UpdateService update;

    public UpdateController(UpdateService update) {
        this.update = update;
    }

    @GetMapping("/api/version")
    public Map<String, Object> version() {
        // Pairs the running version with the location of the jar the service reports as running.
        return Map.of("current", update.currentVersion(), "jarPath", update.runtimeJarPath());
    }

    @PostMapping("/api/update/check")
    public Map<String, Object> check() {
        return update.check();
    }

    @PostMapping("/api/update/download")
    public Map<String, Object> download() {
        return update.startDownload();
    }

    @GetMapping("/api/update/status")
    public Map<String, Object> status() {
        return update.status();
    }

    @PostMapping("/api/update/apply")
    public Map<String, Object> apply() {
        return update.apply();
    }
}
