/*
 * Drives a load-test scene and a capacity probe against the application's own /echo endpoint and
 * checks their final results. It creates a project, an API that points at base()/echo/perf and a
 * scene with two virtual users for five seconds. It then starts the scene run and a probe together
 * and polls each until it leaves its active states. A second probe with its goal sent as a JSON
 * object checks that the goal is parsed the same way, and is then cancelled.
 */
package com.galbevio.core.http;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;
import com.galbevio.core.util.Json;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** 压测场景与容量探测打本程序的 /echo，结束时给出汇总与结论。 */
class PerfThroughEngineTest extends PylonTestBase {

    private Map<String, Object> awaitDone(String path) throws InterruptedException {
        Map<String, Object> m = json("GET", path, null);
        // Polls at most 300 times at 100 ms, about 30 seconds; "running", "queued" and "finalized"
        // count as not done, any other status ends the loop, and the last read is returned without
        // checking it.
        for (int i = 0; i < 300 && ("running".equals(m.get("status")) || "queued".equals(m.get("status")) || "finalized".equals(m.get("status"))); i++) {
            Thread.sleep(100);
            m = json("GET", path, null);
        }
        return m;
    }

    @Test
    @SuppressWarnings("unchecked")
    void perfSceneAndCapacityProbeFinishWithSummaries() throws Exception {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "压测")).get("id");
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis",
                Map.of("name", "回声", "method", "GET", "url", base() + "/echo/perf")).get("id");
        String scene = (String) json("POST", "/api/projects/" + pid + "/perf-scenes",
                Map.of("name", "场景", "apiId", apiId, "vus", 2, "durationS", 5, "pacingMs", 20)).get("id");

        String runId = (String) json("POST", "/api/perf-scenes/" + scene + "/start", null).get("runId");
        // start and max are both 1, so the probe tries a single level; here the goal is sent as a
        // JSON string.
        String probeId = (String) json("POST", "/api/perf-probes", Map.of("sceneId", scene, "name", "探测",
                "start", 1, "max", 1, "windowS", 5, "goal", "{\"p95Ms\":5000}")).get("probeId");

        Map<String, Object> run = awaitDone("/api/perf-runs/" + runId);
        assertThat(run.get("status")).isEqualTo("completed");
        // The summary is stored as a JSON string and parsed here.
        Map<String, Object> summary = Json.map((String) run.get("summary"));
        assertThat(((Number) summary.get("total")).intValue()).isPositive();
        assertThat(summary).containsEntry("errors", 0).containsKey("p95Ms");

        Map<String, Object> probe = awaitDone("/api/perf-probes/" + probeId);
        assertThat(probe.get("status")).isEqualTo("completed");
        // With only level 1 tried, the verdict reports a knee of 1.
        assertThat((Map<String, Object>) probe.get("verdictMap")).containsEntry("knee", 1);

        // goal 以 JSON 对象给出时同样按 JSON 解析
        String objectGoal = (String) json("POST", "/api/perf-probes", Map.of("sceneId", scene, "name", "对象目标", "start", 1, "max", 1,
                "windowS", 5, "goal", Map.of("p95Ms", 5000))).get("probeId");
        assertThat((Map<String, Object>) json("GET", "/api/perf-probes/" + objectGoal, null).get("goal")).containsEntry("p95Ms", 5000);
        // The second probe is only read back, then cancelled without waiting for it to finish.
        json("POST", "/api/perf-probes/" + objectGoal + "/cancel", null);
    }
}
