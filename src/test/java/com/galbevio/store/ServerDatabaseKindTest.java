/*
 * Runs once per server kind, with each CSV row giving the kind id and the prefix of its
 * environment variables. The test creates a project, an API pointing at this server's own
 * /api/database endpoint and a case, and runs the API so exec_log gets a row. It then migrates
 * with force, reopens through DatabaseKindTest.reopenFromSavedConfig and checks every row,
 * including the log's status code, before deleting the saved config in finally.
 */
package com.galbevio.store;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;
import com.galbevio.store.db.DatabaseKind;

import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * 数据库形态：迁到 PostgreSQL / MySQL(MariaDB) 服务器并按引导配置重启——两套 Flyway 脚本只有这里跑到。
 * 连接取自环境变量 PYLON_TEST_PG_* / PYLON_TEST_MYSQL_*（URL、USER、PASSWORD，见 .ci/databases.sh），未设置的形态跳过。
 */
class ServerDatabaseKindTest extends PylonTestBase {

    @ParameterizedTest
    @CsvSource({"postgres, PYLON_TEST_PG", "mysql, PYLON_TEST_MYSQL"})
    void migratesToServerAndRestartsOnIt(String kind, String env) {
        String url = System.getenv(env + "_URL");
        // A failed assumption marks the run as skipped rather than failed when no URL is
        // configured.
        Assumptions.assumeTrue(url != null && !url.isBlank(), env + "_URL 未设置，跳过 " + kind);
        String pid = (String) json("POST", "/api/projects", Map.of("name", "迁往 " + kind + " 的项目")).get("id");
        String aid = (String) json("POST", "/api/projects/" + pid + "/apis",
                Map.of("name", "接口一", "method", "GET", "url", base() + "/api/database")).get("id");
        json("POST", "/api/projects/" + pid + "/cases", Map.of("name", "用例一"));
        // The log id returned by the run is used below to find the same row in the target.
        long logId = ((Number) json("POST", "/api/apis/" + aid + "/run", null).get("logId")).longValue();
        // force：同一个库可重复跑（上次迁入的数据先清空）
        Map<String, Object> body = Map.of("kind", kind, "url", url, "force", true,
                "username", Objects.toString(System.getenv(env + "_USER"), ""),
                "password", Objects.toString(System.getenv(env + "_PASSWORD"), ""));
        try {
            assertThat(json("POST", "/api/database/migrate", body).get("configSaved")).isEqualTo(true);
            Db restarted = DatabaseKindTest.reopenFromSavedConfig();
            try {
                assertThat(restarted.kind()).isEqualTo(DatabaseKind.fromId(kind));
                assertThat(restarted.queryOne("SELECT name FROM project WHERE id=?", pid).get("name")).isEqualTo("迁往 " + kind + " 的项目");
                assertThat(restarted.query("SELECT id FROM api_def WHERE project_id=?", pid)).hasSize(1);
                assertThat(restarted.query("SELECT id FROM test_case WHERE project_id=?", pid)).hasSize(1);
                // Casting to Number accepts whichever numeric type the server's driver returns for
                // status_code.
                assertThat(((Number) restarted.queryOne("SELECT status_code FROM exec_log WHERE id=? AND api_id=?", logId, aid)
                        .get("status_code")).intValue()).isEqualTo(200);
            } finally {
                restarted.close();
            }
        } finally {
            json("DELETE", "/api/database/config", null);
        }
    }
}
