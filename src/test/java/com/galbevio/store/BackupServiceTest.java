/*
 * Tests BackupService through the HTTP API and the injected bean. This instance acts as both the
 * sender and the central receiver, so a push lands in its own inbox. cleanUp resets the three
 * backup settings and deletes every snapshot and inbox file through the API, so no center URL,
 * token or file carries over into the next test.
 */
package com.galbevio.store;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galbevio.PylonTestBase;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** 备份：快照的执行/列表/下载/删除、恢复、推送到中心与接收口令、越界文件名与并发执行的拒绝。 */
class BackupServiceTest extends PylonTestBase {

    @Autowired BackupService backup;

    @AfterEach
    void cleanUp() {
        // Resets these settings so a later backup run does not push to a center left configured by
        // an earlier test.
        json("POST", "/api/settings/general/reset", Map.of("keys", List.of(
                "general.backup.centerUrl", "general.backup.centerToken", "general.backup.receiveToken")));
        Map<String, Object> st = json("GET", "/api/backup", null);
        for (String key : List.of("snapshots", "inbox")) {
            // Inbox names carry the inbox/ prefix, so the same delete endpoint removes them.
            for (Object o : (List<?>) st.get(key)) send("DELETE", "/api/backup/file?name=" + ((Map<?, ?>) o).get("name"), null);
        }
    }

    private List<Object> names(String key) {
        return ((List<?>) json("GET", "/api/backup", null).get(key)).stream().<Object>map(o -> ((Map<?, ?>) o).get("name")).toList();
    }

    @Test
    void snapshotRunsListsDownloadsAndDeletes() {
        Map<String, Object> r = json("POST", "/api/backup/run", null);
        String name = (String) r.get("name");
        Map<String, Object> st = json("GET", "/api/backup", null);
        assertThat(st.get("lastStatus")).isEqualTo("success");
        assertThat((List<?>) st.get("snapshots")).anySatisfy(o -> {
            assertThat(((Map<?, ?>) o).get("name")).isEqualTo(name);
            // The listed size must equal the size the run reported, and it must be positive.
            assertThat(((Number) ((Map<?, ?>) o).get("sizeBytes")).longValue()).isEqualTo(((Number) r.get("sizeBytes")).longValue()).isPositive();
        });
        HttpResponse<String> file = send("GET", "/api/backup/file?name=" + name, null);
        assertThat(file.statusCode()).isEqualTo(200);
        // The download is the raw SQLite database, recognised by its header text.
        assertThat(file.body()).startsWith("SQLite format 3");
        json("DELETE", "/api/backup/file?name=" + name, null);
        assertThat(names("snapshots")).doesNotContain(name);
    }

    @Test
    void restoreBringsBackSnapshotData() {
        String kept = (String) json("POST", "/api/projects", Map.of("name", "快照前的项目")).get("id");
        String name = (String) json("POST", "/api/backup/run", null).get("name");
        String later = (String) json("POST", "/api/projects", Map.of("name", "快照后的项目")).get("id");
        // Restoring replaces the current data with the snapshot: the project created before the
        // snapshot is back, and the one created after it is gone.
        json("POST", "/api/backup/restore", Map.of("name", name));
        List<Object> ids = list("GET", "/api/projects", null).stream().map(p -> p.get("id")).toList();
        assertThat(ids).contains(kept).doesNotContain(later);
    }

    @Test
    void pushToCenterNeedsTheReceiveToken() {
        // 本实例同时充当发送方与中心
        json("PUT", "/api/settings/general", Map.of("general.backup.centerUrl", base(), "general.backup.centerToken", "wrong-token"));
        // While no receive token is set, the receive endpoint answers 503.
        assertThat(send("POST", "/api/backup/receive?name=x.db", "data").statusCode()).isEqualTo(503);
        json("PUT", "/api/settings/general", Map.of("general.backup.receiveToken", "t-123"));
        // Now the receive token is set but the sender's token is wrong. The push is refused with
        // 401, the run answers 400, lastStatus records the 401, and nothing reaches the inbox.
        assertThat(send("POST", "/api/backup/run", null).statusCode()).isEqualTo(400);
        assertThat(backup.lastStatus()).contains("401");
        assertThat(names("inbox")).isEmpty();
        json("PUT", "/api/settings/general", Map.of("general.backup.centerToken", "t-123"));
        Map<String, Object> r = json("POST", "/api/backup/run", null);
        // Once the tokens match, the run pushes its snapshot, which appears in the inbox under its
        // own name with the inbox/ prefix.
        assertThat(names("inbox")).containsExactly("inbox/" + r.get("name"));
    }

    @Test
    void refusesNamesOutsideTheBackupDirAndASecondRun() throws Exception {
        // A name that leaves the backup directory is refused with 400, whether written plainly or
        // percent-encoded, for download, delete, restore and receive.
        assertThat(send("GET", "/api/backup/file?name=../pylon.db", null).statusCode()).isEqualTo(400);
        assertThat(send("DELETE", "/api/backup/file?name=..%2Fpylon.db", null).statusCode()).isEqualTo(400);
        assertThat(send("POST", "/api/backup/restore", Map.of("name", "../pylon.db")).statusCode()).isEqualTo(400);
        json("PUT", "/api/settings/general", Map.of("general.backup.receiveToken", "t-9"));
        // A valid token is sent, so the 400 comes from the name alone.
        assertThat(send("POST", "/api/backup/receive?name=..%2Fevil.db", "x", "X-Pylon-Backup-Token", "t-9").statusCode()).isEqualTo(400);
        // 中心只接连接不应答：第一次备份卡在推送上
        try (ServerSocket hang = new ServerSocket(0)) {
            // Keeps accept from waiting more than 10 s if the first run never connects.
            hang.setSoTimeout(10_000);
            json("PUT", "/api/settings/general", Map.of("general.backup.centerUrl", "http://127.0.0.1:" + hang.getLocalPort()));
            // The first run goes on another thread because it blocks in the push: the socket
            // accepts the connection but never replies.
            CompletableFuture<HttpResponse<String>> first = CompletableFuture.supplyAsync(() -> send("POST", "/api/backup/run", null));
            try (Socket stuck = hang.accept()) {
                // Once the connection is accepted the first run is mid-push, so a second run is
                // refused both directly, with IllegalStateException, and over HTTP with 400.
                assertThat(backup.isRunning()).isTrue();
                assertThatThrownBy(backup::runNow).isInstanceOf(IllegalStateException.class).hasMessageContaining("执行中");
                assertThat(send("POST", "/api/backup/run", null).statusCode()).isEqualTo(400);
            }
            // Closing the stuck socket ends the first push with a failure, which that run reports
            // as 400.
            assertThat(first.get(10, TimeUnit.SECONDS).statusCode()).isEqualTo(400);
        }
        // The running flag is cleared even though the run failed.
        assertThat(backup.isRunning()).isFalse();
    }
}
