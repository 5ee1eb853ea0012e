/*
 * Exercises moving the application's storage: each test creates data through the HTTP helpers of
 * PylonTestBase, moves it to another database or data directory, then builds a fresh Db from the
 * bootstrap settings that the move wrote and queries the copied rows. reopenFromSavedConfig is
 * shared with ServerDatabaseKindTest. Every test undoes its change in a finally block, by deleting
 * the saved database config or relocating back, so later tests still run against the original
 * store. The last test calls DbMigrator directly to reach its refusal branches.
 */
package com.galbevio.store;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galbevio.PylonTestBase;
import com.galbevio.cli.CliRunner;
import com.galbevio.core.net.DataDirEnvironmentPostProcessor;
import com.galbevio.core.util.PylonHome;
import com.galbevio.store.db.DatabaseKind;
import com.galbevio.store.db.DbMigrator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.StandardEnvironment;

/** 数据库形态：迁到内嵌 H2 并按引导配置重启、CLI migrate、数据目录迁移、迁移器的拒绝分支。 */
class DatabaseKindTest extends PylonTestBase {

    /**
     * The live store the running application uses, needed to restore its location and to hand its
     * DataSource to DbMigrator.
     */
    @Autowired Db db;
    @Autowired ApplicationContext ctx;
    /**
     * Static, so one temporary directory serves the whole class; each test works under its own
     * subpath such as h2/pylon or moved.
     */
    @TempDir static Path tmp;

    private String project(String name) {
        // Returns the id of the created project, which later queries use to find the migrated
        // rows.
        return (String) json("POST", "/api/projects", Map.of("name", name)).get("id");
    }

    /** 重启：按引导配置连到新形态（与启动同一条路径：Flyway + 查询）；用完由调用方 close。 */
    static Db reopenFromSavedConfig() {
        // Reads the kind, URL and credentials saved by the migrate endpoint; the path argument is
        // passed as null because these kinds are addressed by URL.
        Map<String, String> cfg = PylonHome.dbConfigFromConfig();
        Db restarted = new Db().configureForTest(DatabaseKind.fromId(cfg.get("pylon.db.kind")), null,
                cfg.get("pylon.db.url"), cfg.get("pylon.db.username"), cfg.get("pylon.db.password"));
        restarted.init();
        return restarted;
    }

    @Test
    void migratesToH2AndRestartsOnIt() {
        String pid = project("迁往 H2 的项目");
        json("POST", "/api/projects/" + pid + "/apis", Map.of("name", "接口一", "method", "GET", "url", "http://127.0.0.1:1/x"));
        json("POST", "/api/projects/" + pid + "/cases", Map.of("name", "用例一"));
        // A file-based H2 URL under tmp, so the migrated data outlives the migrating connection
        // and can be reopened afterwards.
        Map<String, Object> body = Map.of("kind", "h2", "url", "jdbc:h2:file:" + tmp.resolve("h2/pylon"));
        // The preview reports dryRun=true and per-table lines such as table=project without saving
        // any config.
        Map<String, Object> preview = json("POST", "/api/database/preview", body);
        assertThat(preview.get("dryRun")).isEqualTo(true);
        assertThat(preview.toString()).contains("table=project");
        try {
            // The running instance keeps serving the old store after migrate, which is why
            // restartPending is expected to be true.
            Map<String, Object> done = json("POST", "/api/database/migrate", body);
            assertThat(done.get("configSaved")).isEqualTo(true);
            assertThat(json("GET", "/api/database", null).get("restartPending")).isEqualTo(true);
            Db restarted = reopenFromSavedConfig();
            try {
                assertThat(restarted.kind()).isEqualTo(DatabaseKind.H2);
                // The one project, one API and one case created above must all arrive in the H2
                // target.
                assertThat(restarted.queryOne("SELECT name FROM project WHERE id=?", pid).get("name")).isEqualTo("迁往 H2 的项目");
                assertThat(restarted.query("SELECT id FROM api_def WHERE project_id=?", pid)).hasSize(1);
                assertThat(restarted.query("SELECT id FROM test_case WHERE project_id=?", pid)).hasSize(1);
            } finally {
                restarted.close();
            }
        } finally {
            // Deleting the saved config in finally keeps a failed assertion from leaving the next
            // startup pointed at the temporary H2 file.
            json("DELETE", "/api/database/config", null);
        }
    }

    @Test
    void cliMigrateChecksTargetKind() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        CliRunner cli;
        // System.out is swapped only while the bean is created, yet dispatch output is later read
        // from buf, so the assertions rely on CliRunner writing to the stream that was current
        // when it was created.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try { cli = ctx.getAutowireCapableBeanFactory().createBean(CliRunner.class); }
        finally { System.setOut(old); }
        // An unsupported target kind yields exit code 2 and a message naming the kind.
        assertThat(cli.dispatch(new String[]{"migrate", "--to", "oracle", "--url", "jdbc:x"})).isEqualTo(2);
        assertThat(buf.toString(StandardCharsets.UTF_8)).contains("不支持的 pylon.db.kind: oracle");
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes; the dry run must exit with 0.
        assertThat(cli.dispatch(new String[]{"migrate", "--to", "h2", "--url", "jdbc:h2:mem:cli;DB_CLOSE_DELAY=-1", "--dry-run"})).isZero();
        assertThat(buf.toString(StandardCharsets.UTF_8)).contains("预检通过");
        // A dry run must not save any database config.
        assertThat(PylonHome.dbConfigFromConfig()).isEmpty();
    }

    @Test
    void dataDirMovesAndSurvivesRestart() throws Exception {
        // Remembers the current file and home pointer so the finally block can restore both.
        String oldPath = db.currentPath();
        String oldPointer = PylonHome.homeFromConfig();
        Path target = tmp.resolve("moved");
        String before = project("搬家前");
        try {
            // The response reports the database file as pylon.db inside the new directory.
            Map<String, Object> r = json("PUT", "/api/settings/data-dir", Map.of("path", target.toString()));
            assertThat(r.get("dbPath")).isEqualTo(target.resolve("pylon.db").toString());
            // A project created after the move must also end up in the moved file.
            String after = project("搬家后");
            // Moving to the directory already in use is rejected with 400.
            assertThat(send("PUT", "/api/settings/data-dir", Map.of("path", target.toString())).statusCode()).isEqualTo(400);
            // 重启：引导配置把库文件钉到新目录
            StandardEnvironment env = new StandardEnvironment();
            // Runs the startup environment post-processor on a fresh environment, so pylon.db.path
            // comes only from the saved home pointer.
            new DataDirEnvironmentPostProcessor().postProcessEnvironment(env, new SpringApplication());
            String path = env.getProperty("pylon.db.path");
            assertThat(path).isEqualTo(target.resolve("pylon.db").toString());
            Db restarted = new Db().configureForTest(DatabaseKind.SQLITE, path, null, null, null);
            restarted.init();
            try {
                // Both the project from before the move and the one from after it must be present
                // in the reopened file.
                assertThat(restarted.query("SELECT id FROM project").stream().map(m -> m.get("id")).toList())
                        .contains(before, after);
            } finally {
                restarted.close();
            }
        } finally {
            // When no pointer existed before the test, the config file is deleted rather than
            // written with a blank home.
            db.relocate(oldPath);
            if (oldPointer.isBlank()) Files.deleteIfExists(PylonHome.configFile());
            else PylonHome.writeHome(oldPointer);
        }
    }

    @Test
    void migratorRefusesNonEmptyTargetAndMissingColumns() throws Exception {
        // Guarantees the source holds at least one row, so the target is non-empty after the first
        // migration.
        project("拒绝分支");
        String url = "jdbc:h2:mem:refuse;DB_CLOSE_DELAY=-1";
        DbMigrator.Target t = new DbMigrator.Target(DatabaseKind.H2, url, "", "");
        // The first migration into the empty in-memory target succeeds; the identical second call
        // is refused because the target now holds data.
        DbMigrator.migrate(db.dataSource(), db.kind(), t, false, false, false);
        assertThatThrownBy(() -> DbMigrator.migrate(db.dataSource(), db.kind(), t, false, false, false))
                .isInstanceOf(DbMigrator.MigrateException.class).hasMessageContaining("拒绝覆盖");
        // With the other flag combination the migration goes ahead, and the result lists exec_log
        // as a skipped table.
        List<DbMigrator.TableResult> forced = DbMigrator.migrate(db.dataSource(), db.kind(), t, false, true, true).tables();
        assertThat(forced).anyMatch(r -> r.table().equals("exec_log") && r.skipped());
        try (Connection c = DriverManager.getConnection(url)) {
            // Drops a column directly in the target to create a schema mismatch.
            c.createStatement().execute("ALTER TABLE project DROP COLUMN visibility");
        }
        // The migrator must name the missing column in its message.
        assertThatThrownBy(() -> DbMigrator.migrate(db.dataSource(), db.kind(), t, true, false, true))
                .isInstanceOf(DbMigrator.MigrateException.class).hasMessageContaining("缺列").hasMessageContaining("visibility");
    }
}
