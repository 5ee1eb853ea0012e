/*
 * Drives the REST API through the PylonTestBase helpers: a project is created, listed, renamed and
 * deleted; a folder and note are added and the note is found by global search; and echo, tasks and
 * settings must answer. Each test makes its own project, so test order does not matter.
 */
package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** 启动后的基本作业：项目增删改查、目录与记忆、全局搜索、echo、任务中心、通用设置。 */
class StartupTest extends PylonTestBase {

    @Test
    void projectLifecycle() {
        Map<String, Object> p = json("POST", "/api/projects", Map.of("name", "启动测试项目"));
        String id = (String) p.get("id");
        assertThat(list("GET", "/api/projects", null)).anyMatch(r -> id.equals(r.get("id")));
        json("PUT", "/api/projects/" + id, Map.of("name", "改名后的项目"));
        assertThat(list("GET", "/api/projects", null)).anyMatch(r -> "改名后的项目".equals(r.get("name")));
        // A 200 status alone proves little, so the listing afterwards confirms the id is gone.
        assertThat(send("DELETE", "/api/projects/" + id, null).statusCode()).isEqualTo(200);
        assertThat(list("GET", "/api/projects", null)).noneMatch(r -> id.equals(r.get("id")));
    }

    @Test
    void folderNoteAndSearch() {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "搜索项目")).get("id");
        assertThat(json("POST", "/api/projects/" + pid + "/folders", Map.of("name", "目录一")).get("project_id")).isEqualTo(pid);
        json("POST", "/api/projects/" + pid + "/notes", Map.of("title", "独一无二的记忆标题", "content", "内容"));
        // The percent-encoded query matches part of the note title, and the whole result map is
        // searched as text, so result grouping does not matter.
        Map<String, Object> found = json("GET", "/api/search?q=%E7%8B%AC%E4%B8%80%E6%97%A0%E4%BA%8C", null);
        assertThat(found.toString()).contains("独一无二的记忆标题");
    }

    @Test
    void echoTasksAndSettingsAnswer() {
        assertThat(send("GET", "/echo/anything?x=1", null).statusCode()).isEqualTo(200);
        assertThat(send("GET", "/api/tasks", null).statusCode()).isEqualTo(200);
        assertThat(json("GET", "/api/settings/general", null)).isNotEmpty();
        // A name that is a single space gets 400, so blank names are rejected, not only missing
        // ones.
        assertThat(send("POST", "/api/projects", Map.of("name", " ")).statusCode()).isEqualTo(400);
    }
}
