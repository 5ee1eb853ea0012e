package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.core.util.Json;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** MCP Server（Streamable HTTP /mcp）：MCP 客户端列出 45 个工具，并调用本批作业的工具，结果经 REST 孪生端点核对。 */
@SuppressWarnings("unchecked")
class McpToolsTest extends McpClientTestBase {

    @Test
    void listsAll45Tools() {
        List<String> names = mcp.listTools().tools().stream().map(McpSchema.Tool::name).toList();
        assertThat(names).hasSize(45).doesNotHaveDuplicates()
                .contains("create_api", "set_env", "list_datasets", "review_test_case", "submit_improvement");
    }

    @Test
    void getTestReportReadsTheLatestReport() {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "MCP 报告项目")).get("id");
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "回显", "url", base() + "/echo/r")).get("id");
        String caseId = (String) json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "报告用例", "steps", List.of(Map.of("apiId", apiId)))).get("id");
        String reportId = (String) json("POST", "/api/cases/" + caseId + "/run", Map.of()).get("id");
        assertThat((Map<String, Object>) call("get_test_report", Map.of("projectId", pid)).get("report"))
                .containsEntry("id", reportId).containsEntry("case_name", "报告用例");
    }

    @Test
    void apiEnvDatasetCaseAndImprovementTools() {
        String pid = (String) call("create_project", Map.of("name", "MCP 作业项目")).get("id");

        // 接口：create_api → REST 可读；更新留版本；delete_api 入回收站
        String apiId = (String) call("create_api", Map.of("projectId", pid, "name", "下单", "method", "post",
                "url", "{{host}}/orders")).get("id");
        assertThat(json("GET", "/api/apis/" + apiId, null)).containsEntry("method", "POST").containsEntry("url", "{{host}}/orders");
        call("create_api", Map.of("apiId", apiId, "url", "{{host}}/v2/orders"));
        assertThat(list("GET", "/api/apis/" + apiId + "/revisions", null)).hasSize(1).first()
                .satisfies(r -> assertThat(r).containsEntry("source", "ai"));
        assertThat(call("get_api", Map.of("apiId", apiId)).toString()).contains("/v2/orders", "host");
        assertThat(call("list_apis", Map.of("projectId", pid)).toString()).contains(apiId);
        assertThat(call("create_api", Map.of("projectId", pid, "name", "缺 URL", "method", "GET"))).containsKey("error");

        // 环境：set_env 新建 / 同名更新 → REST 可见；delete_env
        String envId = (String) call("set_env", Map.of("projectId", pid, "name", "测试", "variables", "{\"host\":\"http://a\"}")).get("id");
        assertThat(call("set_env", Map.of("projectId", pid, "name", "测试", "variables", "{\"host\":\"http://b\"}")))
                .containsEntry("id", envId).containsEntry("created", false);
        assertThat((Map<String, Object>) json("GET", "/api/envs/" + envId + "/effective", null).get("merged")).containsEntry("host", "http://b");
        assertThat(call("list_envs", Map.of("projectId", pid)).toString()).contains(envId);

        // 数据集：REST 建，list_datasets 读
        String dsId = (String) json("POST", "/api/projects/" + pid + "/datasets", Map.of("name", "账号", "content", "[{\"u\":1},{\"u\":2}]")).get("id");
        assertThat(call("list_datasets", Map.of("projectId", pid)).toString()).contains(dsId);

        // 用例：create_test_case → review_test_case → REST 评审留痕；delete_test_case
        String steps = Json.toJson(List.of(Map.of("apiId", apiId)));
        String caseId = (String) call("create_test_case", Map.of("projectId", pid, "name", "下单用例", "steps", steps,
                "datasetId", dsId, "priority", "P1")).get("id");
        assertThat(json("GET", "/api/cases/" + caseId, null)).containsEntry("dataset_id", dsId).containsEntry("priority", "P1");
        call("review_test_case", Map.of("caseId", caseId, "action", "approve", "comment", "AI 通过"));
        assertThat(list("GET", "/api/cases/" + caseId + "/review-log", null)).extracting(l -> l.get("comment")).containsExactly("AI 通过");
        assertThat(call("list_test_cases", Map.of("projectId", pid)).toString()).contains(caseId);
        call("delete_test_case", Map.of("caseId", caseId));
        assertThat(send("GET", "/api/cases/" + caseId, null).statusCode()).isEqualTo(404);

        // 改进建议：submit/list 工具 + REST 列表、改状态、删除
        assertThat(call("submit_improvement", Map.of("target", "api", "title", "缺项目"))).containsKey("error");
        String impId = (String) call("submit_improvement", Map.of("target", "api", "title", "下单缺断言", "projectId", pid,
                "priority", "high", "refs", "[\"" + apiId + "\"]")).get("id");
        assertThat(call("list_improvements", Map.of("projectId", pid)).toString()).contains(impId);
        assertThat(list("GET", "/api/improvements?projectId=" + pid, null)).extracting(r -> r.get("title")).containsExactly("下单缺断言");
        assertThat(json("PUT", "/api/improvements/" + impId, Map.of("status", "accepted"))).containsEntry("status", "accepted");
        assertThat(send("PUT", "/api/improvements/" + impId, Map.of("status", "bogus")).statusCode()).isEqualTo(400);
        assertThat(call("list_improvements", Map.of("projectId", pid)).toString()).doesNotContain(impId); // 默认只查 new
        json("DELETE", "/api/improvements/" + impId, null);
        assertThat(list("GET", "/api/improvements?projectId=" + pid, null)).isEmpty();

        call("delete_env", Map.of("envId", envId));
        assertThat(send("GET", "/api/envs/" + envId + "/effective", null).statusCode()).isEqualTo(404);
        call("delete_api", Map.of("apiId", apiId));
        assertThat(list("GET", "/api/projects/" + pid + "/apis/recycle-bin", null)).extracting(r -> r.get("id")).containsExactly(apiId);
    }
}
