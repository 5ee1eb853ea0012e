/*
 * Deletes a project and every row tied to it inside one Db.transact call, so all deletes commit
 * together or a failure rolls them all back. Deletes run in a fixed order: second-level rows
 * first, found through subqueries on their parent tables' project_id, then tables keyed directly
 * by project_id, then the project row. Each subquery needs its parent rows to still exist, which
 * is why each parent table is cleared only after its children.
 */
package com.galbevio.store;

/**
 * 项目级整链级联删除：在一个事务内删除项目及其全部子资源
 * （接口、用例、套件、数据集、报告、运行日志、流程、性能、联调痕迹等）。
 *
 * <p>按「先子后主」次序显式逐表删除，两级子资源在其父之前删除。
 */
public final class ProjectCascade {
    /**
     * Only the static method is used; no instances.
     */
    private ProjectCascade() {}

    /** 委托进事务：删项目并级联其下全部可达资源。 */
    public static void delete(Db db, String projectId) {
        // Because each update runs inside transact, it skips the write gate and the busy retry;
        // one busy error aborts and rolls back the whole cascade.
        db.transact(() -> {
            // 先删二级子资源（依赖 <一级子资源> 的标识）
            db.update("DELETE FROM api_example WHERE api_id IN (SELECT id FROM api_def WHERE project_id=?)", projectId);
            // Depends on api_def rows still existing; api_def is cleared further down.
            db.update("DELETE FROM api_revision WHERE api_id IN (SELECT id FROM api_def WHERE project_id=?)", projectId);
            db.update("DELETE FROM assistant_message WHERE conversation_id IN (SELECT id FROM assistant_conversation WHERE project_id=?)", projectId);
            db.update("DELETE FROM sse_message WHERE group_id IN (SELECT id FROM sse_session WHERE project_id=?)", projectId);
            db.update("DELETE FROM ws_message WHERE conn_id IN (SELECT id FROM ws_conn WHERE project_id=?)", projectId);
            // 再删一级子资源
            db.update("DELETE FROM exec_log WHERE project_id=?", projectId);
            db.update("DELETE FROM request_history WHERE project_id=?", projectId);
            db.update("DELETE FROM test_report WHERE project_id=?", projectId);
            db.update("DELETE FROM test_case WHERE project_id=?", projectId);
            db.update("DELETE FROM dataset WHERE project_id=?", projectId);
            db.update("DELETE FROM suite WHERE project_id=?", projectId);
            db.update("DELETE FROM mock_rule WHERE project_id=?", projectId);
            db.update("DELETE FROM api_def WHERE project_id=?", projectId);
            db.update("DELETE FROM folder WHERE project_id=?", projectId);
            db.update("DELETE FROM environment WHERE project_id=?", projectId);
            db.update("DELETE FROM mp_target WHERE project_id=?", projectId);
            db.update("DELETE FROM flow_run WHERE project_id=?", projectId);
            db.update("DELETE FROM flow_def WHERE project_id=?", projectId);
            db.update("DELETE FROM scan_result WHERE project_id=?", projectId);
            db.update("DELETE FROM ai_task WHERE project_id=?", projectId);
            db.update("DELETE FROM improvement WHERE project_id=?", projectId);
            // Stages are removed right before their probes, because the subquery looks them up
            // through perf_probe.
            db.update("DELETE FROM perf_probe_stage WHERE probe_id IN (SELECT id FROM perf_probe WHERE project_id=?)", projectId);
            db.update("DELETE FROM perf_probe WHERE project_id=?", projectId);
            db.update("DELETE FROM perf_run WHERE project_id=?", projectId);
            db.update("DELETE FROM perf_scene WHERE project_id=?", projectId);
            db.update("DELETE FROM project_note WHERE project_id=?", projectId);
            // These three parent tables are cleared only now, after their message rows went
            // through subqueries on them.
            db.update("DELETE FROM assistant_conversation WHERE project_id=?", projectId);
            db.update("DELETE FROM sse_session WHERE project_id=?", projectId);
            db.update("DELETE FROM ws_conn WHERE project_id=?", projectId);
            db.update("DELETE FROM share_token WHERE project_id=?", projectId);
            db.update("DELETE FROM project_member WHERE project_id=?", projectId);
            // 最后删根资源
            db.update("DELETE FROM project WHERE id=?", projectId);
        });
    }
}
