/*
 * Exposes REST endpoints for browser automation: component status and install, the limits clients
 * use to build UI steps, on-demand page snapshots, serving run screenshots, step validation, a
 * recording session lifecycle (start, status, stop) and per-project visual baseline images. Each
 * handler does light input checks, then delegates to the injected services or static helpers and
 * turns their exceptions into HTTP statuses: IllegalArgumentException usually becomes 400 or 404,
 * and IllegalStateException becomes 409 or 503. Image endpoints read from disk only after the path
 * is confined to the shots root or resolved through UiBaselinesService.
 */
package com.galbevio.api;

import com.galbevio.core.util.Json;
import com.galbevio.ui.PageSnapshotService;
import com.galbevio.ui.UiBaselinesService;
import com.galbevio.ui.UiBrowserManager;
import com.galbevio.ui.UiComponentService;
import com.galbevio.ui.UiPaths;
import com.galbevio.ui.UiRecorderService;
import com.galbevio.ui.UiShotsService;
import com.galbevio.ui.UiSteps;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/** UI 浏览器自动化的轻量端点：组件状态/安装/卸载、能力上限、页面快照、截图、录制与视觉基线。 */
@RestController
public class UiController {
    /**
     * The constructor injects these services once, and the controller keeps no other state.
     */
    private final UiComponentService components;
    private final UiBrowserManager manager;
    private final PageSnapshotService snapshots;
    private final UiBaselinesService baselines;
    private final UiRecorderService recorder;
    public UiController(UiComponentService components, UiBrowserManager manager,
                        PageSnapshotService snapshots, UiBaselinesService baselines,
                        UiRecorderService recorder) {
        this.components = components; this.manager = manager; this.snapshots = snapshots;
        this.baselines = baselines; this.recorder = recorder;
    }

    /** 组件状态。 */
    @GetMapping("/api/ui/components")
    public Map<String, Object> components() { return components.status(); }

    /** 启动安装。body 可选 engine，默认 chromium。 */
    @PostMapping("/api/ui/components/install")
    public Map<String, Object> install(@RequestBody(required = false) Map<String, Object> body) {
        // A missing body, or a missing or empty engine, falls back to chromium; an
        // IllegalArgumentException from install is returned as 400.
        String engine = body == null ? "" : Json.str(body, "engine");
        UiComponentService.InstallResult r;
        try { r = components.install(engine.isEmpty() ? "chromium" : engine); }
        catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage()); }
        return Map.of("started", r.started(), "message", r.message());
    }

    /** 卸载组件。无法卸载（IllegalStateException）→ 409。 */
    @DeleteMapping("/api/ui/components")
    public Map<String, Object> uninstall() {
        try { return components.uninstall(); }
        catch (IllegalStateException e) { throw new ResponseStatusException(HttpStatus.CONFLICT, e.getMessage()); }
    }

    /** UI 用例能力上限：各类枚举白名单与超时上限/默认值。 */
    @GetMapping("/api/ui/limits")
    public Map<String, Object> limits() {
        // LinkedHashMap keeps the keys in insertion order, and each set is sorted so clients get a
        // stable listing.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("actions", UiSteps.ACTIONS.stream().sorted().toList());
        out.put("locators", UiSteps.LOCATORS.stream().sorted().toList());
        out.put("readers", UiSteps.READERS.stream().sorted().toList());
        out.put("shotModes", UiSteps.SHOT_MODES.stream().sorted().toList());
        out.put("engines", UiSteps.ENGINES.stream().sorted().toList());
        // The timeout ceiling, default timeout and default diff ratio are literals in this method,
        // unlike the sets above, which come from UiSteps.
        out.put("maxTimeoutMs", 60000L);
        out.put("defaultTimeoutMs", 10000L);
        out.put("defaultDiffRatio", 1.0);
        out.put("reservedVars", UiSteps.RESERVED_VARS);
        // headed is read from the browser manager on every call.
        out.put("headed", manager.headed());
        return out;
    }

    /** 给定 URL 当场拉一份页面快照。组件未就绪 → 503。 */
    @PostMapping("/api/ui/capture")
    public Map<String, Object> capture(@RequestBody Map<String, Object> body) {
        String url = Json.str(body, "url").trim();
        if (url.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 url");
        // Both the driver and the browsers must be ready; otherwise the 503 carries the component
        // service's not-installed message.
        if (!components.driverReady() || !components.browsersReady())
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, components.notInstalledMessage());
        // The order of the catches matters: IllegalArgumentException is itself a RuntimeException,
        // so it must be caught first to give 400, while every other runtime failure gives 502 with
        // its message.
        try { return snapshots.capture(manager, url); }
        catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (RuntimeException e) {
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "页面快照失败: " + e.getMessage());
        }
    }

    /** 读取一张运行截图。仅服从 safeName 的 runId、仅 png 文件名、
     *  完整路径必须落在截图根目录内，杜绝越界读取。 */
    @GetMapping("/api/ui/shots/{runId}/{name}")
    public ResponseEntity<byte[]> shot(@PathVariable String runId, @PathVariable String name) {
        // The pattern accepts names such as 12-after.png or 3-r2-diff.png but rejects 12.png or
        // ../x.png, and runId must also pass UiShotsService.safeName.
        if (UiShotsService.safeName(runId) && name.matches("\\d+(-r\\d+)?-(after|fail|diff)\\.png")) {
            Path root = UiPaths.shotsRoot().toAbsolutePath().normalize();
            // The path is resolved and then normalized, so the startsWith check below tests where
            // it finally lands under the absolute shots root.
            Path file = root.resolve(runId).resolve(name).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                try {
                    return ResponseEntity.ok()
                            .contentType(MediaType.IMAGE_PNG)
                            .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\""
                                    + URLEncoder.encode(name, StandardCharsets.UTF_8) + "\"")
                            .header(HttpHeaders.CACHE_CONTROL, "private, max-age=3600")
                            .body(Files.readAllBytes(file));
                } catch (IOException e) {
                    throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "截图读取失败");
                }
            }
            // A name that passes the checks but has no file gets a message about evidence cleanup,
            // while a rejected name gets the plain 404 below; both answer 404.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "截图不存在或已过期（留证按报告级联清理）");
        }
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, "截图不存在或已过期");
    }

    /** 校验一批 UI 步骤。 */
    @PostMapping("/api/ui/validate")
    public Map<String, Object> validate(@RequestBody Map<String, Object> body) {
        // steps goes through a JSON round trip, so validateFlowSteps always receives a list of
        // plain maps, whatever shape the body held.
        List<Map<String, Object>> steps = Json.list(Json.toJson(body.get("steps")));
        String problem = UiSteps.validateFlowSteps(steps);
        // Validation never fails the request: a problem comes back as ok=false with its message,
        // and a valid batch gives ok=true with an empty problem.
        return Map.of("ok", problem == null, "problem", problem == null ? "" : problem);
    }

    /** 开始录制。IllegalStateException：已有进行中录制 → 409，其余 → 503。 */
    @PostMapping("/api/ui/record/start")
    public Map<String, Object> recordStart(@RequestBody Map<String, Object> body) {
        String url = Json.str(body, "url").trim();
        if (url.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "需要 url");
        try { return recorder.start(url); }
        catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (IllegalStateException e) {
            // A null message becomes empty; only a message containing 进行中 maps to 409, and every
            // other IllegalStateException maps to 503.
            String msg = e.getMessage() == null ? "" : e.getMessage();
            throw new ResponseStatusException(msg.contains("进行中") ? HttpStatus.CONFLICT
                    : HttpStatus.SERVICE_UNAVAILABLE, msg);
        }
    }

    /** 录制会话状态。 */
    @GetMapping("/api/ui/record/{sessionId}")
    public Map<String, Object> recordStatus(@PathVariable String sessionId) {
        // A session id that fails safeName answers 404, the same as an unknown session, before the
        // recorder ever sees it.
        if (!UiShotsService.safeName(sessionId)) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "录制会话不存在");
        return recorder.status(sessionId);
    }

    /** 结束录制。 */
    @PostMapping("/api/ui/record/{sessionId}/stop")
    public Map<String, Object> recordStop(@PathVariable String sessionId) {
        if (!UiShotsService.safeName(sessionId)) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "录制会话不存在");
        // An IllegalArgumentException from stop, which marks an unknown session, becomes 404.
        try { return recorder.stop(sessionId); }
        catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, e.getMessage());
        }
    }

    /** 列出项目下的视觉比对基线。 */
    @GetMapping("/api/ui/baselines")
    public List<Map<String, Object>> baselineList(@RequestParam("projectId") String projectId) {
        return baselines.list(projectId);
    }

    /** 上传一张 PNG 作基线（multipart：name + file）。非 PNG → 400。 */
    @PostMapping("/api/ui/baselines")
    public Map<String, Object> baselineUpload(@RequestParam("projectId") String projectId,
                                              @RequestParam("name") String name,
                                              @RequestParam("file") MultipartFile file) {
        byte[] bytes;
        // The whole upload is read into memory; the check that follows needs at least 8 bytes and
        // compares the first four with fixed signature values, rejecting anything else with 400
        // whatever the file name says.
        try { bytes = file.getBytes(); }
        catch (IOException e) { throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "读取上传文件失败: " + e.getMessage()); }
        // PNG 魔数校验（文件名 .png 不可信）
        if (bytes.length < 8 || bytes[0] != (byte) 0x89 || bytes[1] != 0x50 || bytes[2] != 0x4E || bytes[3] != 0x47)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "基线必须是 PNG 图片");
        // save returns the stored file name, and the last four characters are cut off, so
        // login.png is reported as login.
        String saved = baselines.save(projectId, name, bytes);
        return Map.of("name", saved.substring(0, saved.length() - ".png".length()));
    }

    /** 取基线原图（内联显示/预览）。 */
    @GetMapping("/api/ui/baselines/{projectId}/{name}")
    public ResponseEntity<byte[]> baselineImage(@PathVariable("projectId") String projectId,
                                                @PathVariable("name") String name) {
        Path file;
        // baselineFile resolves and checks the name; a name it rejects is reported as not found,
        // so the caller cannot tell it apart from a missing file.
        try { file = UiBaselinesService.baselineFile(projectId, name); }
        catch (IllegalArgumentException e) { throw new ResponseStatusException(HttpStatus.NOT_FOUND, "基线不存在"); }
        if (!Files.isRegularFile(file))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "基线不存在或已被删除");
        try {
            // The header uses the resolved file name rather than the raw path variable,
            // URL-encoded inside the quoted filename.
            String safe = file.getFileName().toString();
            return ResponseEntity.ok()
                    .contentType(MediaType.IMAGE_PNG)
                    .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\""
                            + URLEncoder.encode(safe, StandardCharsets.UTF_8) + "\"")
                    .header(HttpHeaders.CACHE_CONTROL, "private, max-age=3600")
                    .body(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "基线读取失败");
        }
    }

    /** 删除一张基线。 */
    @DeleteMapping("/api/ui/baselines/{projectId}/{name}")
    public Map<String, Object> baselineDelete(@PathVariable String projectId, @PathVariable String name) {
        // The response reports the name as sanitizeName rewrites it, not the raw path value.
        baselines.delete(projectId, name);
        return Map.of("deleted", UiBaselinesService.sanitizeName(name));
    }
}
