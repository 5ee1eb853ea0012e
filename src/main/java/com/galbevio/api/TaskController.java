/*
 * Provides the task-center endpoints over TaskRegistry: a task snapshot combined with heap
 * figures, cancel by id, and a GC request that reports heap usage before and after. No controller
 * state is kept; every call reads the registry fresh.
 */
package com.galbevio.api;

import com.galbevio.core.task.TaskRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 任务中心 REST: 列出任务、请求取消、报堆内存、请求 GC。
 */
@RestController
public class TaskController {

    private final TaskRegistry registry;

    public TaskController(TaskRegistry registry) {
        this.registry = registry;
    }

    /** 任务列表 + 堆内存概览. */
    @GetMapping("/api/tasks")
    public Map<String, Object> tasks() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tasks", registry.snapshot());
        out.put("mem", registry.heap());
        return out;
    }

    /** 请求取消任务; 不存在或已结束返回 404. */
    @PostMapping("/api/tasks/{id}/cancel")
    public Map<String, Object> cancel(@PathVariable String id) {
        // A false result from the registry, meaning an unknown or already finished task, becomes a
        // 404.
        boolean requested = registry.cancel(id);
        if (!requested) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "任务不存在或已结束");
        }
        return Map.of("requested", id);
    }

    /** 提示 GC(jvm 可能采纳或忽略), 返回前后的堆使用量. */
    @PostMapping("/api/tasks/gc")
    public Map<String, Object> gc() {
        // Both readings take the "used" entry of a fresh heap map as a Number. Because System.gc
        // is only a hint, usedAfter may equal or even exceed usedBefore.
        long before = ((Number) registry.heap().get("used")).longValue();
        System.gc();
        long after = ((Number) registry.heap().get("used")).longValue();
        return Map.of("usedBefore", before, "usedAfter", after);
    }
}
