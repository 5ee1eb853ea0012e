/*
 * Manages a project's share tokens: list, create, enable or disable, change the expiry, and
 * delete. Every operation first requires write access to the owning project. For endpoints keyed
 * by token id, that project is looked up through shareService.projectOfToken before anything is
 * changed; the work itself is delegated to ShareService.
 */
package com.galbevio.api;

import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.util.Json;
import com.galbevio.share.ShareService;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class ShareController {

    private final ShareService shareService;
    private final ProjectAccess access;

    public ShareController(ShareService shareService, ProjectAccess access) {
        this.shareService = shareService;
        this.access = access;
    }

    @GetMapping("/api/projects/{projectId}/share-tokens")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        // Listing tokens needs write access, not just read access.
        access.requireWrite(projectId);
        return shareService.list(projectId);
    }

    @PostMapping("/api/projects/{projectId}/share-tokens")
    public Map<String, Object> create(@PathVariable String projectId, @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        return shareService.create(projectId, Json.str(body, "name"), Json.str(body, "expiresAt"));
    }

    @PutMapping("/api/share-tokens/{id}")
    public Map<String, Object> update(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // Only one field is applied per request: if enabled is present, expiresAt in the same body
        // is ignored.
        access.requireWrite(shareService.projectOfToken(id));
        if (body.containsKey("enabled")) {
            // Only a JSON boolean true enables; false, null, the string "true" or 1 all disable.
            boolean enabled = Boolean.TRUE.equals(body.get("enabled"));
            return shareService.setEnabled(id, enabled);
        }
        if (body.containsKey("expiresAt")) {
            return shareService.setExpiry(id, Json.str(body, "expiresAt"));
        }
        // A body with neither key is rejected with 400 after the write check has already passed.
        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需带 enabled 或 expiresAt");
    }

    @DeleteMapping("/api/share-tokens/{id}")
    public Map<String, Object> delete(@PathVariable String id) {
        access.requireWrite(shareService.projectOfToken(id));
        shareService.delete(id);
        return Map.of("deleted", id);
    }
}
