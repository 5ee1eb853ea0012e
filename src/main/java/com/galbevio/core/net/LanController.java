/*
 * Exposes LanAccessService over HTTP: GET returns its state snapshot as is, and PUT parses an
 * enabled flag and asks the service to toggle.
 */
package com.galbevio.core.net;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 「内网访问」开关的 HTTP 端点。
 *
 * <ul>
 *   <li>{@code GET /api/lan}：开关态 + 监听 + 可访问地址（见 {@link LanAccessService#state()}）</li>
 *   <li>{@code PUT /api/lan}：{@code {"enabled":true|false}} 切换开关</li>
 * </ul>
 */
@RestController
public class LanController {

    private final LanAccessService lan;

    public LanController(LanAccessService lan) {
        this.lan = lan;
    }

    @GetMapping("/api/lan")
    public Map<String, Object> state() {
        return lan.state();
    }

    /**
     * 重绑走后台工人，端点立刻返回当前状态（切换中为 switching=true）；不可切换时返回 409。
     */
    @PutMapping("/api/lan")
    public Map<String, Object> toggle(@RequestBody Map<String, Object> body) {
        // A missing body or an absent or null enabled field yields 400.
        Object raw = body == null ? null : body.get("enabled");
        if (raw == null) throw new ResponseStatusException(
                HttpStatus.BAD_REQUEST, "缺少字段 enabled");
        // Only Boolean true, the text true in any case, or "1" after trimming mean on; anything
        // else, such as "yes", 0 or false, means off.
        boolean enabled = raw instanceof Boolean b ? b
                : "true".equalsIgnoreCase(String.valueOf(raw).trim()) || "1".equals(String.valueOf(raw).trim());
        try {
            return lan.requestToggle(enabled);
        } catch (IllegalStateException e) {
            throw new ResponseStatusException(
                    HttpStatus.CONFLICT, e.getMessage());
        }
    }
}
