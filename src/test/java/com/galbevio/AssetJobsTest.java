/*
 * Drives the asset endpoints end to end over HTTP through the inherited json, list and send
 * helpers. Each test first creates its own project through project, so its rows stay separate from
 * other tests. Each test runs as a strict script: later assertions depend on state left by earlier
 * calls, such as the revision counter, the soft-delete flag or the review status, so the steps
 * cannot be reordered freely. json yields the parsed object, list the parsed array, and send is
 * used where the test inspects the status code, headers or raw body. The environment test restores
 * the prior global variables in a finally block, because that state is shared across projects.
 */
package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.core.util.Json;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** 资产类作业：接口定义（示例/复制/收藏/回收站/版本与回滚）、环境继承与全局变量、数据集、用例评审、测试矩阵、接口文档、报告。 */
@SuppressWarnings("unchecked")
class AssetJobsTest extends PylonTestBase {

    /**
     * Creates a project and returns its generated id, which every later path is built from; a null
     * id would become the literal segment null in those URLs.
     */
    private String project(String name) {
        return (String) json("POST", "/api/projects", Map.of("name", name)).get("id");
    }

    @Test
    void apiDefinitionExamplesCopyStarRecycleAndRollback() {
        String pid = project("接口定义项目");
        // The method is sent in lower case on purpose; the assertion after it shows the server
        // stores it upper-cased as POST.
        Map<String, Object> api = json("POST", "/api/projects/" + pid + "/apis",
                Map.of("name", "登录", "method", "post", "url", "http://h/login"));
        String id = (String) api.get("id");
        assertThat(api.get("method")).isEqualTo("POST");

        // 带 rev 的编辑：内容变更归档一版；旧 rev 再写 → 409
        Map<String, Object> edited = json("PUT", "/api/apis/" + id,
                Map.of("name", "登录v2", "method", "PUT", "url", "http://h/login2", "rev", 1));
        // rev 1 is the version the client read; the accepted write bumps it to 2, so sending rev 1
        // again counts as a stale write.
        assertThat(edited.get("rev")).isEqualTo(2);
        assertThat(send("PUT", "/api/apis/" + id, Map.of("name", "x", "rev", 1)).statusCode()).isEqualTo(409);
        // One content edit leaves exactly one revision, the archived pre-edit state, which still
        // holds the original name.
        List<Map<String, Object>> revs = list("GET", "/api/apis/" + id + "/revisions", null);
        assertThat(revs).hasSize(1);
        Number revId = (Number) revs.get(0).get("id");
        // The snapshot comes back as a JSON string, so it is parsed with Json.map before its
        // fields are compared.
        assertThat(Json.map((String) json("GET", "/api/apis/" + id + "/revisions/" + revId, null).get("snapshot")))
                .containsEntry("name", "登录");
        // Rollback restores the archived name and URL, and it first archives the current state;
        // that is why the revision list grows from one to two and its first entry carries the
        // rollback note.
        Map<String, Object> rolled = json("POST", "/api/apis/" + id + "/revisions/" + revId + "/rollback", Map.of());
        assertThat(rolled).containsEntry("name", "登录").containsEntry("url", "http://h/login");
        assertThat(list("GET", "/api/apis/" + id + "/revisions", null)).hasSize(2)
                .first().satisfies(r -> assertThat(r.get("note")).isEqualTo("回滚前状态"));

        // 示例响应
        String exId = (String) json("POST", "/api/apis/" + id + "/examples",
                Map.of("name", "成功", "response", Map.of("status", 200, "body", "{\"ok\":1}"))).get("id");
        // Only the example just created is listed for this API, and deleting it by its own id
        // empties the list.
        assertThat(list("GET", "/api/apis/" + id + "/examples", null)).extracting(r -> r.get("id")).containsExactly(exId);
        json("DELETE", "/api/examples/" + exId, null);
        assertThat(list("GET", "/api/apis/" + id + "/examples", null)).isEmpty();

        // 复制与收藏
        assertThat(json("POST", "/api/apis/" + id + "/copy", null)).containsEntry("name", "登录-副本");
        // starred is sent and read back as the integer 1, not as a boolean.
        json("PUT", "/api/apis/" + id + "/star", Map.of("starred", 1));
        assertThat(json("GET", "/api/apis/" + id, null).get("starred")).isEqualTo(1);

        // 回收站：软删 → 不可见 → 恢复 → 再删 → 彻底删除
        json("DELETE", "/api/apis/" + id, null);
        // After a soft delete the plain GET reports 404, while the row still shows up in the
        // project's recycle bin.
        assertThat(send("GET", "/api/apis/" + id, null).statusCode()).isEqualTo(404);
        assertThat(list("GET", "/api/projects/" + pid + "/apis/recycle-bin", null)).extracting(r -> r.get("id")).contains(id);
        json("POST", "/api/apis/" + id + "/restore", null);
        assertThat(json("GET", "/api/apis/" + id, null).get("deleted")).isEqualTo(0);
        assertThat(send("DELETE", "/api/apis/" + id + "/purge", null).statusCode()).isEqualTo(404); // 未在回收站
        json("DELETE", "/api/apis/" + id, null);
        // Purge is accepted only once the API is back in the recycle bin, hence the second delete;
        // afterwards even includeDeleted=true finds nothing, so the row is gone rather than
        // hidden.
        json("DELETE", "/api/apis/" + id + "/purge", null);
        assertThat(send("GET", "/api/apis/" + id + "?includeDeleted=true", null).statusCode()).isEqualTo(404);
    }

    @Test
    void environmentInheritanceEffectiveAndGlobals() {
        String pid = project("环境项目");
        // Snapshot of the shared global variables, taken before any change so that the finally
        // block can write them back.
        List<Map<String, Object>> oldGlobals = list("GET", "/api/global-vars", null);
        try {
            json("PUT", "/api/global-vars", Map.of("vars", List.of(Map.of("key", "gk", "value", "全局"),
                    Map.of("key", "host", "value", "g.example"))));
            // Two entries with the same key in one global list are rejected with 400, and the
            // existing globals stay in place.
            assertThat(send("PUT", "/api/global-vars", Map.of("vars", List.of(Map.of("key", "a"), Map.of("key", "a"))))
                    .statusCode()).isEqualTo(400);
            // The base environment sends its variables as a plain map, while the child sends a
            // list of key/value entries, so both request shapes are exercised.
            String base = (String) json("POST", "/api/projects/" + pid + "/envs",
                    Map.of("name", "基础", "variables", Map.of("host", "base.example", "token", "t1"))).get("id");
            // parentId links the child to base; the child overrides token and adds a variable off
            // that is marked disabled.
            String child = (String) json("POST", "/api/projects/" + pid + "/envs", Map.of("name", "测试",
                    "parentId", base, "variables", List.of(Map.of("key", "token", "value", "t2"),
                            Map.of("key", "off", "value", "x", "disabled", true)))).get("id");

            Map<String, Object> eff = json("GET", "/api/envs/" + child + "/effective", null);
            // Worked merge: globals give gk and host=g.example, base overrides host with
            // base.example and adds token=t1, and the child overrides token with t2. off is left
            // out because it is disabled, and source names the level that supplied each winning
            // key.
            assertThat(eff.get("merged")).isEqualTo(Map.of("gk", "全局", "host", "base.example", "token", "t2"));
            assertThat(eff.get("source")).isEqualTo(Map.of("gk", "全局变量", "host", "基础", "token", "测试"));
            // The chain holds the two environments, child and base.
            assertThat((List<?>) eff.get("chain")).hasSize(2);
            // 继承环被拒
            assertThat(send("PUT", "/api/envs/" + base, Map.of("name", "基础", "parentId", child)).statusCode()).isEqualTo(400);

            // 软删父环境 → 子环境不再继承；恢复后重新继承
            json("DELETE", "/api/envs/" + base, null);
            // 只改 baseUrl：名称不被清空，已软删的父环境不挡编辑
            assertThat(json("PUT", "/api/envs/" + child, Map.of("baseUrl", "http://c.example")).get("name")).isEqualTo("测试");
            // Only base is in the recycle bin; the child was edited above while its parent was
            // soft-deleted and stays live.
            assertThat(list("GET", "/api/projects/" + pid + "/envs/recycle-bin", null)).extracting(r -> r.get("id")).containsExactly(base);
            // With base deleted the child no longer inherits host from it, so host falls back to
            // the global value g.example.
            assertThat((Map<String, Object>) json("GET", "/api/envs/" + child + "/effective", null).get("merged")).containsEntry("host", "g.example");
            json("POST", "/api/envs/" + base + "/restore", null);
            // After the restore both environments are listed again.
            assertThat(list("GET", "/api/projects/" + pid + "/envs", null)).hasSize(2);
        } finally {
            // GET returns globals with gkey, gvalue and remark columns, but PUT takes key, value
            // and remark, so each row is renamed before it is written back.
            json("PUT", "/api/global-vars", Map.of("vars", oldGlobals.stream()
                    .map(g -> Map.of("key", g.get("gkey"), "value", g.get("gvalue"), "remark", g.get("remark"))).toList()));
        }
    }

    @Test
    void datasetCrud() {
        String pid = project("数据集项目");
        // content is a JSON array passed as a string, not as a nested structure.
        String id = (String) json("POST", "/api/projects/" + pid + "/datasets",
                Map.of("name", "账号", "content", "[{\"user\":\"a\"},{\"user\":\"b\"}]")).get("id");
        assertThat(list("GET", "/api/projects/" + pid + "/datasets", null)).extracting(r -> r.get("id")).containsExactly(id);
        json("PUT", "/api/datasets/" + id, Map.of("name", "账号2", "content", "[{\"user\":\"c\"}]"));
        assertThat(json("GET", "/api/datasets/" + id, null)).containsEntry("name", "账号2");
        // Content that does not parse as JSON is rejected with 400.
        assertThat(send("POST", "/api/projects/" + pid + "/datasets", Map.of("name", "坏", "content", "{x")).statusCode()).isEqualTo(400);
        json("DELETE", "/api/datasets/" + id, null);
        // Once deleted, the dataset GET answers 404.
        assertThat(send("GET", "/api/datasets/" + id, null).statusCode()).isEqualTo(404);
    }

    @Test
    void testCaseCrudAndReviewWorkflow() {
        String pid = project("用例项目");
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "a", "url", "http://h/a")).get("id");
        // Priority is sent as p0 and comes back as P0; a new case always starts as unreviewed.
        Map<String, Object> c = json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "冒烟", "steps", List.of(Map.of("apiId", apiId)), "priority", "p0", "tags", List.of("冒烟")));
        String id = (String) c.get("id");
        assertThat(c).containsEntry("review_status", "unreviewed").containsEntry("priority", "P0");
        // An unknown review action is rejected with 400 and leaves the status unchanged.
        assertThat(send("POST", "/api/cases/" + id + "/review", Map.of("action", "maybe")).statusCode()).isEqualTo(400);
        assertThat(json("POST", "/api/cases/" + id + "/review", Map.of("action", "approve", "comment", "通过")))
                .containsEntry("review_status", "approved");
        // 步骤变更 → 自动转重新评审；只改元数据不转
        json("PUT", "/api/cases/" + id, Map.of("name", "冒烟", "steps", List.of(Map.of("apiId", apiId)), "priority", "P1"));
        // Resending identical steps with only the priority changed keeps the approved status.
        assertThat(json("GET", "/api/cases/" + id, null).get("review_status")).isEqualTo("approved");
        json("PUT", "/api/cases/" + id, Map.of("name", "冒烟", "steps", List.of(Map.of("apiId", apiId), Map.of("apiId", apiId))));
        // Adding a second step changes the steps, so the status drops to needs_review without any
        // reviewer action.
        assertThat(json("GET", "/api/cases/" + id, null).get("review_status")).isEqualTo("needs_review");
        List<Map<String, Object>> log = list("GET", "/api/cases/" + id + "/review-log", null);
        // The log lists the newest transition first: the automatic needs_review comes before the
        // earlier manual approval, which keeps its comment.
        assertThat(log).extracting(l -> l.get("to_status")).containsExactly("needs_review", "approved");
        assertThat(log.get(1)).containsEntry("comment", "通过");
        // Status and tag filters combine; the tag is percent-encoded so that the non-ASCII value
        // survives the query string.
        assertThat(list("GET", "/api/projects/" + pid + "/cases?reviewStatus=needs_review&tag=%E5%86%92%E7%83%9F", null)).hasSize(1);
        // steps given as a malformed JSON string is rejected with 400.
        assertThat(send("POST", "/api/projects/" + pid + "/cases", Map.of("name", "坏", "steps", "[{")).statusCode()).isEqualTo(400);

        json("DELETE", "/api/cases/" + id, null);
        assertThat(list("GET", "/api/projects/" + pid + "/cases/recycle-bin", null)).extracting(r -> r.get("id")).containsExactly(id);
        json("POST", "/api/cases/" + id + "/restore", null);
        json("DELETE", "/api/cases/" + id, null);
        // Purge needs the case in the recycle bin, hence the delete after the restore; afterwards
        // the bin is empty.
        json("DELETE", "/api/cases/" + id + "/purge", null);
        assertThat(list("GET", "/api/projects/" + pid + "/cases/recycle-bin", null)).isEmpty();
    }

    @Test
    void matrixGenerationAndImportAsCases() {
        String pid = project("矩阵项目");
        // This API is created without req_schema, and generating a matrix for it is refused with
        // 400.
        String bare = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "无 Schema", "url", "http://h/x")).get("id");
        assertThat(send("POST", "/api/ai/gen-matrix", Map.of("apiId", bare)).statusCode()).isEqualTo(400);
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "注册", "method", "POST",
                "url", "http://h/reg", "req_schema", Map.of("type", "object", "required", List.of("name"), "properties",
                        Map.of("name", Map.of("type", "string"), "role", Map.of("type", "string", "enum", List.of("a", "b")))))).get("id");
        // Generation stores its rows as a scan, and the returned scanId is what the item read and
        // the import use.
        Map<String, Object> gen = json("POST", "/api/ai/gen-matrix", Map.of("apiId", apiId));
        String scanId = (String) gen.get("scanId");
        // 基线 + 必填缺失(name) + name 空串/超长 + role 空串/超长/枚举 b
        assertThat(gen.get("count")).isEqualTo(7);
        List<Map<String, Object>> items = (List<Map<String, Object>>) json("GET", "/api/scans/" + scanId, null).get("items");
        // The baseline row fills only the required field, using the field's name as its string
        // value.
        assertThat(items.get(0).get("body")).isEqualTo("{\"name\":\"name\"}");
        // The second row removes the required name field, leaving an empty JSON body.
        assertThat(items.get(1)).containsEntry("name", "必填缺失: name").containsEntry("body", "{}");

        // Importing indexes 0 and 1 creates two cases; caseIds follows the index order, so element
        // 1 is the missing-field case.
        Map<String, Object> imported = json("POST", "/api/scans/" + scanId + "/import", Map.of("indexes", List.of(0, 1)));
        assertThat(imported).containsEntry("type", "cases").containsEntry("created", 2);
        String caseId = ((List<String>) imported.get("caseIds")).get(1);
        Map<String, Object> c = json("GET", "/api/cases/" + caseId, null);
        assertThat(c.get("name")).isEqualTo("必填缺失: name");
        // The imported case has one step that points at the API and carries the generated body as
        // an override.
        assertThat(Json.list((String) c.get("steps")).get(0)).containsEntry("apiId", apiId)
                .containsEntry("override", Map.of("body", "{}"));
        // After the import the scan is marked reviewed=1.
        assertThat(list("GET", "/api/projects/" + pid + "/scans", null).get(0)).containsEntry("reviewed", 1);
    }

    @Test
    void apiDocumentationJsonMarkdownHtml() {
        String pid = project("文档项目");
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "查询订单", "method", "GET",
                "url", "http://h/orders", "description", "按条件查询订单")).get("id");
        json("POST", "/api/apis/" + apiId + "/examples", Map.of("name", "示例一", "response", Map.of("status", 200)));
        Map<String, Object> bundle = json("GET", "/api/project-doc/" + pid, null);
        assertThat((List<Map<String, Object>>) bundle.get("apis")).extracting(a -> a.get("name")).containsExactly("查询订单");
        // The markdown export is checked by its Content-Type header and body text, and the HTML
        // export by its doctype and description.
        var md = send("GET", "/api/doc-export/" + pid + "/md", null);
        assertThat(md.headers().firstValue("Content-Type")).hasValueSatisfying(v -> assertThat(v).startsWith("text/markdown"));
        assertThat(md.body()).contains("# 文档项目", "查询订单", "GET http://h/orders", "示例一");
        var html = send("GET", "/api/doc-export/" + pid + "/html", null);
        assertThat(html.body()).startsWith("<!DOCTYPE html>").contains("查询订单", "按条件查询订单");
        // An unknown project id gives 404 for the documentation bundle.
        assertThat(send("GET", "/api/project-doc/nosuch", null).statusCode()).isEqualTo(404);
    }

    /** 报告：经用例执行（CaseRunner）落 test_report，再列表/查看/导出 HTML/删除。 */
    @Test
    void reportsFromCaseRun() {
        String pid = project("报告项目");
        // The API points at this program's own echo endpoint through base(), so running the case
        // makes a real request.
        String apiId = (String) json("POST", "/api/projects/" + pid + "/apis",
                Map.of("name", "回显", "url", base() + "/echo/report")).get("id");
        String caseId = (String) json("POST", "/api/projects/" + pid + "/cases",
                Map.of("name", "报告用例", "steps", List.of(Map.of("apiId", apiId)))).get("id");
        // Running the case returns the id of the report it wrote, and the report list is then
        // filtered to the case type.
        String reportId = (String) json("POST", "/api/cases/" + caseId + "/run", Map.of()).get("id");

        List<Map<String, Object>> reports = list("GET", "/api/projects/" + pid + "/reports?type=case", null);
        assertThat(reports).extracting(r -> r.get("id")).containsExactly(reportId);
        // summaryMap reports a total of 1 and carries the case name.
        assertThat((Map<String, Object>) reports.get(0).get("summaryMap")).containsEntry("total", 1).containsEntry("caseName", "报告用例");
        Map<String, Object> detail = json("GET", "/api/reports/" + reportId, null);
        assertThat((List<Map<String, Object>>) detail.get("steps")).extracting(s -> s.get("apiId")).containsExactly(apiId);
        var html = send("GET", "/api/reports/" + reportId + "/export", null);
        assertThat(html.statusCode()).isEqualTo(200);
        assertThat(html.body()).contains("<html", "报告用例");
        // After deletion the report GET answers 404.
        json("DELETE", "/api/reports/" + reportId, null);
        assertThat(send("GET", "/api/reports/" + reportId, null).statusCode()).isEqualTo(404);
    }
}
