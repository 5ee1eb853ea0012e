/*
 * Serves the management endpoints for mini program walkthrough targets. Each project-scoped
 * handler first runs the project read or write check on ProjectAccess, then delegates the work to
 * MpTargetService, MpEngine or MpSessionManager. An IllegalArgumentException from the service is
 * turned into an HTTP status: 400 for create and update, 404 for activate. Probing does not block
 * the request: it runs on a virtual thread and reports its progress and outcome through a
 * TaskRegistry task. Target listings are passed through shouldMask and maskRow, so in team mode a
 * user who is not the owner only sees whether a ticket or account is set.
 */
package com.galbevio.api;

import com.galbevio.collab.AuthContext;
import com.galbevio.collab.CollabService;
import com.galbevio.collab.Principal;
import com.galbevio.collab.ProjectAccess;
import com.galbevio.core.task.TaskRegistry;
import com.galbevio.core.util.Json;
import com.galbevio.mp.MpEngine;
import com.galbevio.mp.MpSessionManager;
import com.galbevio.mp.MpSteps;
import com.galbevio.mp.MpTargetService;
import com.galbevio.store.Db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 小程序走查管理面：targets CRUD（team 模式下非 owner 看到的 ticket/account 掩码）、激活、
 * 异步探测、门槛体检 gate、会话状态/关闭、平台能力集、流程步骤校验与快照。
 */
@RestController
public class MpController {

    private final Db db;
    private final MpTargetService targets;
    private final MpSessionManager sessions;
    private final MpEngine engine;
    private final ProjectAccess access;
    private final CollabService collab;
    private final TaskRegistry tasks;

    public MpController(Db db, MpTargetService targets, MpSessionManager sessions, MpEngine engine,
                       ProjectAccess access, CollabService collab, TaskRegistry tasks) {
        this.db = db;
        this.targets = targets;
        this.sessions = sessions;
        this.engine = engine;
        this.access = access;
        this.collab = collab;
        this.tasks = tasks;
    }

    /**
     * Rows go back unchanged unless shouldMask is true; in that case each row is replaced by a
     * masked copy.
     */
    @GetMapping("/api/projects/{projectId}/mp/targets")
    public List<Map<String, Object>> list(@PathVariable String projectId) {
        access.requireRead(projectId);
        boolean mask = shouldMask(projectId);
        List<Map<String, Object>> rows = targets.list(projectId);
        if (!mask) return rows;
        return rows.stream().map(MpController::maskRow).toList();
    }

    @PostMapping("/api/projects/{projectId}/mp/targets")
    public Map<String, Object> create(@PathVariable String projectId,
            @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        // A validation failure from the service becomes a 400 that carries the service's message.
        try {
            return targets.create(projectId, body);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
    }

    @PutMapping("/api/projects/{projectId}/mp/targets/{id}")
    public Map<String, Object> update(@PathVariable String projectId, @PathVariable String id,
            @RequestBody Map<String, Object> body) {
        access.requireWrite(projectId);
        try {
            return targets.update(projectId, id, body);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
    }

    @DeleteMapping("/api/projects/{projectId}/mp/targets/{id}")
    public Map<String, Object> delete(@PathVariable String projectId, @PathVariable String id) {
        access.requireWrite(projectId);
        // A false result means no row matched this project and id, and it is reported as 404.
        boolean removed = targets.delete(projectId, id);
        if (!removed) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "小程序目标不存在: " + id);
        }
        return Map.of("deleted", true, "id", id);
    }

    @PostMapping("/api/projects/{projectId}/mp/targets/{id}/activate")
    public Map<String, Object> activate(@PathVariable String projectId, @PathVariable String id) {
        access.requireWrite(projectId);
        try {
            // Unlike create and update, an IllegalArgumentException here is reported as 404, not
            // 400.
            targets.activate(projectId, id);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, e.getMessage());
        }
        return Map.of("ok", true, "active", id);
    }

    /**
     * 异步探测：在虚拟线程中执行，立即返回 taskId，进度与结果走 TaskRegistry 任务。
     * 探测抛出的异常转成失败结果，其 message 作为任务失败信息。
     */
    @PostMapping("/api/projects/{projectId}/mp/targets/{id}/probe")
    public Map<String, Object> probe(@PathVariable String projectId, @PathVariable String id) {
        access.requireWrite(projectId);
        // The target is resolved on the request thread, so an unknown id fails with 404 before any
        // task is created, and the background thread works on this captured map.
        Map<String, Object> target = targets.get(projectId, id);
        if (target == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "小程序目标不存在: " + id);
        }
        // The task is created before the thread starts so that its id can be returned at once.
        TaskRegistry.Task t = tasks.start("小程序测试", "探测 " + Json.str(target, "name"), "拉起/连接模拟器…");
        Thread.ofVirtual().name("pylon-mp-probe").start(() -> {
            Map<String, Object> r;
            try {
                r = targets.probe(sessions, target);
            } catch (Exception e) {
                // Any exception becomes a failed result with stage "gate", and its message is a
                // JSON object holding the error text; String.valueOf turns a null exception
                // message into "null".
                r = new java.util.LinkedHashMap<>();
                r.put("ok", false);
                r.put("stage", "gate");
                r.put("message", Json.toJson(Map.of("error", String.valueOf(e.getMessage()))));
            }
            // The message is first logged as a step and then used as the final text; only a
            // Boolean TRUE in "ok" counts as success, so a missing or non-boolean value ends the
            // task as failed.
            tasks.step(t, String.valueOf(r.get("message")));
            if (Boolean.TRUE.equals(r.get("ok"))) {
                tasks.done(t, String.valueOf(r.get("message")));
            } else {
                tasks.fail(t, String.valueOf(r.get("message")));
            }
        });
        // The method returns without waiting; callers follow the probe through taskId.
        return Map.of("started", true, "taskId", t.id(), "message",
                "探测中：launch 模式会弹出微信开发者工具，冷启动可能需要 10-60s（进度见状态栏任务面板）");
    }

    /** 门槛体检（只需读权限）。 */
    @PostMapping("/api/projects/{projectId}/mp/targets/{id}/gate")
    public Map<String, Object> gate(@PathVariable String projectId, @PathVariable String id) {
        access.requireRead(projectId);
        Map<String, Object> target = targets.get(projectId, id);
        if (target == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "小程序目标不存在: " + id);
        }
        String problem = targets.gateMessage(target);
        // Map.of rejects null values, so a passing check (null problem) is sent as ok=true with an
        // empty problem string.
        return Map.of("ok", problem == null, "problem", problem == null ? "" : problem);
    }

    /** 会话状态。 */
    @GetMapping("/api/projects/{projectId}/mp/status")
    public Map<String, Object> status(@PathVariable String projectId) {
        access.requireRead(projectId);
        return engine.status(projectId);
    }

    /** 关闭实例会话。 */
    @PostMapping("/api/mp/sessions/close")
    public Map<String, Object> closeSession() {
        try {
            // Any RuntimeException from closing the instance is reported as 502 with its message.
            return Map.of("ok", true, "message", sessions.closeInstance());
        } catch (RuntimeException e) {
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, e.getMessage());
        }
    }

    /** 平台能力集 + 静态上限，供 UI 表单与脚本作者查询。 */
    @GetMapping("/api/mp/limits")
    public Map<String, Object> limits() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Each collection is sorted so the response order does not depend on its iteration order.
        out.put("actions", MpSteps.ACTIONS.stream().sorted().toList());
        out.put("needsTarget", MpSteps.NEEDS_TARGET.stream().sorted().toList());
        out.put("valueActions", MpSteps.VALUE_ACTIONS.stream().sorted().toList());
        out.put("routeActions", MpSteps.ROUTE_ACTIONS.stream().sorted().toList());
        out.put("locators", MpSteps.LOCATORS.stream().sorted().toList());
        out.put("readers", MpSteps.READERS.stream().sorted().toList());
        out.put("needsTargetReaders", MpSteps.NEEDS_TARGET_READERS.stream().sorted().toList());
        out.put("shotModes", MpSteps.SHOT_MODES.stream().sorted().toList());
        // All timeouts are in milliseconds: steps are capped at 60000 and default to 10000.
        out.put("maxTimeoutMs", 60000L);
        out.put("defaultTimeoutMs", 10000L);
        out.put("reservedVars", MpSteps.RESERVED_VARS);
        // 连接模式与启动超时范围（毫秒）
        out.put("modes", List.of("launch", "connect"));
        out.put("defaultAutoPort", 9420);
        // The launch timeout must lie between 30000 and 300000 ms and defaults to 60000.
        out.put("launchTimeoutBounds", Map.of(
                "min", 30000L,
                "max", 300000L,
                "default", 60000L));
        out.put("minSdkVersion", "2.7.3");
        // 平台检测信息
        out.putAll(targets.platformInfo());
        return out;
    }

    /** 流程步骤校验：返回第一个问题，无问题时 ok=true。 */
    @PostMapping("/api/mp/validate")
    public Map<String, Object> validate(@RequestBody Map<String, Object> body) {
        // The steps value is serialized and parsed back so that MpSteps gets a list of maps,
        // whatever shape the request body deserialized into.
        List<Map<String, Object>> steps = Json.list(Json.toJson(body.get("steps")));
        String problem = MpSteps.validateFlowSteps(steps);
        return Map.of("ok", problem == null, "problem", problem == null ? "" : problem);
    }

    /** 当前快照。 */
    @GetMapping("/api/projects/{projectId}/mp/snapshot")
    public Map<String, Object> snapshot(@PathVariable String projectId,
            @RequestParam(required = false) String targetId) {
        access.requireRead(projectId);
        // targetId is optional and is passed as null when the query parameter is absent.
        return engine.snapshotOf(projectId, targetId);
    }

    /**
     * Masking applies only in team mode, to a logged-in non-admin whose project role is not
     * "owner" in any letter case; for example, role "member" is masked, "OWNER" is not, and a
     * request with no principal is not masked.
     */
    private boolean shouldMask(String projectId) {
        if (!collab.isTeam()) return false;
        Principal p = AuthContext.current();
        if (p == null || p.isAdmin()) return false;
        return !access.roleOf(projectId).equalsIgnoreCase("owner");
    }

    private static Map<String, Object> maskRow(Map<String, Object> row) {
        // The row is copied so the service's map is left untouched; ticket and account become
        // "***" only when non-blank, and a blank value stays "", so the UI can still tell whether
        // one is set.
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("ticket", Json.str(row, "ticket").isBlank() ? "" : "***");
        out.put("account", Json.str(row, "account").isBlank() ? "" : "***");
        out.put("masked", true);
        return out;
    }
}
