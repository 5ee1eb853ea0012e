/*
 * Exercises one project's folder tree over HTTP, where an empty parent_id means the project root.
 * row re-reads the whole folder list and picks one folder by id, returning null once that folder
 * is deleted. The single test runs as a script of moves, a reorder, deletes, a restore and a
 * purge, and each step relies on the tree shape left by the step before.
 */
package com.galbevio;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** 文件夹作业：移动（防环）、重排、删除时接口与子目录提升到根、回收站恢复与彻底删除。 */
class FolderJobsTest extends PylonTestBase {

    private String folder(String pid, String name, String parent) {
        return (String) json("POST", "/api/projects/" + pid + "/folders", Map.of("name", name, "parent_id", parent)).get("id");
    }

    private Map<String, Object> row(String pid, String id) {
        return list("GET", "/api/projects/" + pid + "/folders", null).stream()
                .filter(f -> id.equals(f.get("id"))).findFirst().orElse(null);
    }

    @Test
    void moveReorderDeleteRestoreAndPurge() {
        String pid = (String) json("POST", "/api/projects", Map.of("name", "文件夹项目")).get("id");
        String a = folder(pid, "A", "");
        // B is created under A, and the API below is attached to B, so the later moves and deletes
        // act on a nested tree.
        String b = folder(pid, "B", a);
        String c = folder(pid, "C", "");
        String api = (String) json("POST", "/api/projects/" + pid + "/apis",
                Map.of("name", "挂在 B 下", "method", "GET", "url", "http://h/x", "folder_id", b)).get("id");

        // 不能移到自己的后代下；移到别处、移回项目根都可以
        String move = "/api/projects/" + pid + "/folders/move";
        // A is B's parent, so moving A under B would form a cycle and is rejected with 400.
        assertThat(send("POST", move, Map.of("id", a, "parent_id", b)).statusCode()).isEqualTo(400);
        assertThat(json("POST", move, Map.of("id", b, "parent_id", c)).get("parent_id")).isEqualTo(c);
        // Passing the project id as the parent moves B to the root, which is stored as an empty
        // parent_id.
        assertThat(json("POST", move, Map.of("id", b, "parent_id", pid)).get("parent_id")).isEqualTo("");

        // 重排：列表序即 sort，未知 id 占位但不计入 applied
        assertThat(json("POST", "/api/projects/" + pid + "/folders/reorder", Map.of("ids", List.of(c, "nosuch", a))))
                .containsEntry("applied", 2);
        // Sort follows list position: C gets 0, the unknown id holds 1, and A gets 2.
        assertThat(row(pid, c).get("sort")).isEqualTo(0);
        assertThat(row(pid, a).get("sort")).isEqualTo(2);

        // 删除 C 前把 B 挂回 C 下：删除后 B 提升到根，B 下的接口不受影响；删 B 则接口解挂到根
        json("POST", move, Map.of("id", b, "parent_id", c));
        json("DELETE", "/api/folders/" + c, null);
        assertThat(row(pid, c)).isNull();
        assertThat(row(pid, b).get("parent_id")).isEqualTo("");
        json("DELETE", "/api/folders/" + b, null);
        assertThat(json("GET", "/api/apis/" + api, null).get("folder_id")).isEqualTo("");

        assertThat(list("GET", "/api/projects/" + pid + "/folders/recycle-bin", null)).extracting(f -> f.get("id"))
                .containsExactlyInAnyOrder(b, c);
        assertThat(json("POST", "/api/folders/" + c + "/restore", null).get("deleted")).isEqualTo(0);
        // A second restore of C is 404 because C is no longer in the recycle bin; purge needs it
        // there too.
        assertThat(send("POST", "/api/folders/" + c + "/restore", null).statusCode()).isEqualTo(404);
        assertThat(send("DELETE", "/api/folders/" + c + "/purge", null).statusCode()).isEqualTo(404);
        json("DELETE", "/api/folders/" + b + "/purge", null);
        assertThat(list("GET", "/api/projects/" + pid + "/folders/recycle-bin", null)).isEmpty();
    }
}
