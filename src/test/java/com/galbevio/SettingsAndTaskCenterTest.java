package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.galbevio.core.util.Json;
import com.galbevio.core.util.PylonHome;
import com.galbevio.store.Db;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/** 通用设置的保存/恢复默认与数据目录迁移；任务中心取消一个运行中的流程。 */
class SettingsAndTaskCenterTest extends PylonTestBase {

    @Autowired Db db;

    @Test
    void settingsSaveResetAndDataDirMove(@TempDir Path tmp) throws Exception {
        Map<String, Object> saved = json("PUT", "/api/settings/general",
                Map.of("general.http.timeoutSeconds", 45, "general.no.such", "x"));
        assertThat(Json.map(Json.toJson(saved.get("settings"))))
                .containsEntry("general.http.timeoutSeconds", "45").doesNotContainKey("general.no.such");
        Map<String, Object> reset = json("POST", "/api/settings/general/reset",
                Map.of("keys", List.of("general.http.timeoutSeconds")));
        assertThat(Json.map(Json.toJson(reset.get("settings")))).containsEntry("general.http.timeoutSeconds", "30");

        assumeTrue(db.kind().isSqlite(), "数据目录迁移只对 SQLite");
        String pid = (String) json("POST", "/api/projects", Map.of("name", "随库迁移 " + UUID.randomUUID())).get("id");
        String oldDb = db.currentPath();
        Path config = PylonHome.configFile();
        byte[] oldConfig = Files.exists(config) ? Files.readAllBytes(config) : null;
        Path target = tmp.resolve("moved");
        try {
            Map<String, Object> moved = json("PUT", "/api/settings/data-dir", Map.of("path", target.toString()));
            assertThat(moved.get("dbPath")).isEqualTo(target.resolve("pylon.db").toString());
            assertThat(PylonHome.homeFromConfig()).isEqualTo(target.toString());
            assertThat(list("GET", "/api/projects", null)).extracting(p -> p.get("id")).contains(pid);
            assertThat(json("GET", "/api/settings/general", null)).containsEntry("home", target.toString());
            assertThat(send("PUT", "/api/settings/data-dir", Map.of("path", target.toString())).statusCode()).isEqualTo(400);
        } finally {
            db.relocate(oldDb);
            if (oldConfig == null) Files.deleteIfExists(config);
            else Files.write(config, oldConfig);
        }
    }

    @Test
    void runningFlowIsCancelledFromTaskCenter() {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "任务中心 " + UUID.randomUUID())).get("id");
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "慢流", "method", "GET",
                "url", base() + "/echo/stream?chunks=4&delay=250")).get("id");
        String name = "慢流程 " + UUID.randomUUID();
        String flowId = (String) json("POST", "/api/projects/" + pid + "/flows", Map.of("name", name,
                "steps", List.of(Map.of("apiId", apiId), Map.of("apiId", apiId), Map.of("apiId", apiId)))).get("id");
        String runId = (String) json("POST", "/api/flows/" + flowId + "/run", Map.of()).get("runId");

        String taskId = (String) await(() -> task(name)).get("id");
        assertThat(json("POST", "/api/tasks/" + taskId + "/cancel", null)).containsEntry("requested", taskId);
        Map<String, Object> ended = await(() -> {
            Map<String, Object> t = task(name);
            return "running".equals(t.get("status")) ? null : t;
        });
        assertThat(ended).containsEntry("status", "cancelled").containsEntry("cancelRequested", true);
        assertThat(String.valueOf(ended.get("message"))).endsWith("（已停止）");
        assertThat(send("POST", "/api/tasks/" + taskId + "/cancel", null).statusCode()).isEqualTo(404);
        List<Map<String, Object>> steps = Json.list(String.valueOf(json("GET", "/api/flow-runs/" + runId, null).get("step_results")));
        assertThat(steps.get(2)).containsEntry("status", "skipped");
    }

    private Map<String, Object> task(String name) {
        return Json.list(Json.toJson(json("GET", "/api/tasks", null).get("tasks"))).stream()
                .filter(t -> name.equals(t.get("name"))).findFirst().orElse(null);
    }

    /** 有界轮询（10s），每 100ms 取一次，取到非 null 即返回。 */
    private static Map<String, Object> await(java.util.function.Supplier<Map<String, Object>> probe) {
        long end = System.currentTimeMillis() + 10_000;
        for (Map<String, Object> v = probe.get(); ; v = probe.get()) {
            if (v != null) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("等待超时（10s）");
            try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new AssertionError(e); }
        }
    }
}
