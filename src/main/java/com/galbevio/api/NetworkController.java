/*
 * Exposes the cookies that HttpEngine keeps per project, and lets them be cleared. The nested
 * snapshot is flattened into one entry per project and domain, with a total cookie count.
 */
package com.galbevio.api;

import com.galbevio.core.http.HttpEngine;
import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 网络面板：查看与清空 {@link com.galbevio.core.http.HttpEngine} 按项目收集的 cookie。
 */
@RestController
public class NetworkController {

    private final HttpEngine http;

    public NetworkController(HttpEngine http) {
        this.http = http;
    }

    /** 按项目、域名分组列出 cookie。 */
    @GetMapping("/api/network/cookies")
    public Map<String, Object> cookies() {
        // Snapshot shape is project → domain → cookie strings; for example, two domains holding 3
        // and 2 cookies give two entries and total=5.
        Map<String, Map<String, List<String>>> snapshot = http.cookieSnapshot();
        List<Map<String, Object>> domains = new ArrayList<>();
        int total = 0;
        for (var pe : snapshot.entrySet()) {
            for (var e : pe.getValue().entrySet()) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("project", pe.getKey());
                d.put("domain", e.getKey());
                d.put("cookies", e.getValue());
                domains.add(d);
                total += e.getValue().size();
            }
        }
        return Map.of("domains", domains, "total", total);
    }

    /** 清空 cookie（project 空=全部）。 */
    @PostMapping("/api/network/cookies/clear")
    public Map<String, Object> clear(@RequestBody(required = false) Map<String, Object> body) {
        // A missing body or a blank project is turned into null, which asks clearCookies to clear
        // every project.
        String project = body == null ? "" : Json.str(body, "project");
        return Map.of("cleared", http.clearCookies(project.isBlank() ? null : project));
    }
}
