package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** 只读分享链接：令牌放行所属项目的 GET、拒绝写与越权，停用/过期即失效；覆盖 ShareFilter 登记的每类资源。 */
class ShareLinkTest extends PylonTestBase {

    private int get(String path, String token) {
        return send("GET", path + (path.contains("?") ? "&" : "?") + "token=" + token, null).statusCode();
    }

    @Test
    void shareTokenIsReadOnlyAndScopedToItsProject() {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "分享项目")).get("id");
        String other = (String) json("POST", "/api/projects", Map.of("name", "别的项目")).get("id");
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "接口", "url", "http://h/a",
                "headers", List.of(Map.of("key", "Authorization", "value", "Bearer secret")))).get("id");
        String otherApi = (String) json("POST", "/api/projects/" + other + "/apis", Map.of("name", "别的", "url", "http://h/b")).get("id");
        // ShareFilter 登记的每类资源各建一条（本项目）+ 别的项目一条示例
        Map<String, String> own = new LinkedHashMap<>();
        own.put("apis", apiId);
        own.put("examples", (String) json("POST", "/api/apis/" + apiId + "/examples", Map.of("name", "例")).get("id"));
        own.put("folders", (String) json("POST", "/api/projects/" + pid + "/folders", Map.of("name", "目录")).get("id"));
        own.put("mocks", (String) json("POST", "/api/projects/" + pid + "/mocks", Map.of("path", "/share/m")).get("id"));
        own.put("notes", (String) json("POST", "/api/projects/" + pid + "/notes", Map.of("title", "记", "content", "c")).get("id"));
        own.put("cases", (String) json("POST", "/api/projects/" + pid + "/cases", Map.of("name", "例")).get("id"));
        own.put("flows", (String) json("POST", "/api/projects/" + pid + "/flows", Map.of("name", "流")).get("id"));
        own.put("suites", (String) json("POST", "/api/projects/" + pid + "/suites", Map.of("name", "套")).get("id"));
        own.put("envs", (String) json("POST", "/api/projects/" + pid + "/envs", Map.of("name", "环境")).get("id"));
        String otherExample = (String) json("POST", "/api/apis/" + otherApi + "/examples", Map.of("name", "别")).get("id");

        Map<String, Object> share = json("POST", "/api/projects/" + pid + "/share-tokens", Map.of("name", "给客户"));
        String token = (String) share.get("token");
        String shareId = (String) share.get("id");

        // 读：所属项目的接口（脱敏）、示例、项目子资源与文档
        var api = send("GET", "/api/apis/" + apiId, null, "X-Pylon-Token", token);
        assertThat(api.statusCode()).isEqualTo(200);
        assertThat(api.body()).doesNotContain("secret");
        assertThat(get("/api/apis/" + apiId + "/examples", token)).isEqualTo(200);
        assertThat(get("/api/notes/" + own.get("notes"), token)).isEqualTo(200);
        for (String sub : List.of("apis", "folders", "mocks", "notes"))
            assertThat(get("/api/projects/" + pid + "/" + sub, token)).as(sub).isEqualTo(200);
        assertThat(get("/api/project-doc/" + pid, token)).isEqualTo(200);
        assertThat(get("/api/doc-export/" + pid + "/md", token)).isEqualTo(200);
        // 每类登记资源：本项目的 id 过得了归属校验（白名单外的族整体 403），别的项目一律 403
        for (var e : own.entrySet()) {
            int code = get("/api/" + e.getKey() + "/" + e.getValue(), token);
            if (List.of("cases", "flows", "suites", "envs").contains(e.getKey())) assertThat(code).as(e.getKey()).isEqualTo(403);
            else assertThat(code).as(e.getKey()).isNotIn(401, 403, 500);
        }
        assertThat(get("/api/examples/" + otherExample, token)).isEqualTo(403);
        assertThat(get("/api/apis/" + otherApi, token)).isEqualTo(403);
        assertThat(get("/api/projects/" + other + "/apis", token)).isEqualTo(403);
        assertThat(get("/api/projects/" + pid + "/share-tokens", token)).isEqualTo(403);

        // 写一律 403
        assertThat(send("PUT", "/api/apis/" + apiId + "?token=" + token, Map.of("name", "改")).statusCode()).isEqualTo(403);
        assertThat(send("DELETE", "/api/examples/" + own.get("examples") + "?token=" + token, null).statusCode()).isEqualTo(403);
        assertThat(json("GET", "/api/apis/" + apiId, null)).containsEntry("name", "接口");

        // 停用 / 过期 / 无效
        json("PUT", "/api/share-tokens/" + shareId, Map.of("enabled", false));
        assertThat(get("/api/apis/" + apiId, token)).isEqualTo(401);
        json("PUT", "/api/share-tokens/" + shareId, Map.of("enabled", true));
        assertThat(get("/api/apis/" + apiId, token)).isEqualTo(200);
        json("PUT", "/api/share-tokens/" + shareId, Map.of("expiresAt", "2000-01-01"));
        assertThat(get("/api/apis/" + apiId, token)).isEqualTo(401);
        assertThat(get("/api/apis/" + apiId, "nosuchtoken")).isEqualTo(401);
        json("DELETE", "/api/share-tokens/" + shareId, null);
        assertThat(list("GET", "/api/projects/" + pid + "/share-tokens", null)).isEmpty();
    }
}
