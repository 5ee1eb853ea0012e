/*
 * Copies business data between two JDBC databases that may be of different kinds. migrate first
 * builds the target schema with Flyway, while restore writes into a target the caller already has
 * open. Both entry points hand a target connection to run. run resolves the table list from the
 * source and checks that the target has every source column. It then either reports source counts
 * for a dry run or copies table by table. Each copied table is checked by row count and by an
 * order-independent digest, then has its identity sequence moved past max(id). A failure during
 * copying empties every listed target table before the MigrateException propagates.
 */
package com.galbevio.store.db;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库迁移器 —— 一套复制算法两个入口:
 * <ul>
 *   <li>{@link #migrate}——换库迁移: 先在目标库按其形态跑 Flyway 建表,再把源库业务数据复制过去;</li>
 *   <li>{@link #restore}——还原: 把源库数据覆盖写入给定的目标库。</li>
 * </ul>
 * 算法要点:
 * <ul>
 *   <li>表清单按固定顺序声明,源库里未收录的表打 WARN 后追加复制;</li>
 *   <li>按列名逐列复制;目标库缺列直接拒绝迁移;</li>
 *   <li>每表复制后核对行数 + 内容摘要,再把自增序列推到 max(id)+1;</li>
 *   <li>失败时清空目标库已写入的表;</li>
 *   <li>setting 表排除运行期本地键;事件日志表可一键排除。</li>
 * </ul>
 */
public final class DbMigrator {

    private static final Logger log = LoggerFactory.getLogger(DbMigrator.class);

    /** 业务表复制顺序。 */
    private static final List<String> CANONICAL_TABLES = List.of(
            "project", "folder", "api_def", "api_example", "api_revision",
            "environment", "mp_target", "dataset",
            "mock_rule", "test_case", "suite", "flow_def", "flow_run", "test_report",
            "project_note", "share_token", "improvement", "scan_result",
            "mcp_server", "ai_provider", "ai_task", "assistant_conversation", "assistant_message",
            "perf_scene", "ws_conn", "setting",
            "app_user", "user_token", "project_member",
            "exec_log", "request_history", "perf_run", "ws_message",
            "sse_session", "sse_message");

    /** 可按需排除的事件日志表。 */
    public static final java.util.Set<String> LOG_TABLES =
            java.util.Set.of("exec_log", "request_history", "perf_run");

    /** 自增主键表: 写入显式 id 后需把序列推到 max(id)+1。 */
    private static final java.util.Set<String> IDENTITY_TABLES =
            java.util.Set.of("exec_log", "ws_message", "assistant_message", "sse_message", "api_revision");

    /** setting 表的查询过滤条件: 排除不随数据走的运行期本地键（摘要/复制/计数统一口径）。 */
    private static final String SETTING_FILTER =
            " WHERE skey NOT IN ('lan.enabled', 'backup.lastAt', 'backup.lastStatus')";

    private DbMigrator() {}

    /** 目标库连接参数。 */
    public record Target(DatabaseKind kind, String url, String username, String password) {}

    /** 单表结果: 行数(排除的表为 0)、耗时、是否按排除项跳过。 */
    public record TableResult(String table, long rows, long ms, boolean skipped) {
        /**
         * The LinkedHashMap keeps the keys in insertion order, so serialized output always lists
         * table, rows, ms, skipped.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("table", table);
            m.put("rows", rows);
            m.put("ms", ms);
            m.put("skipped", skipped);
            return m;
        }
    }

    /** 迁移结果: 各表进度 + 总计 + 形态标识。 */
    public record Result(boolean dryRun, boolean excludeLogs, String sourceKind, String targetKind,
                         String targetLocation, List<TableResult> tables, long totalMs) {
        /**
         * totalRows adds up rows for each table, and skipped tables add 0. With tables of 10 and 5
         * rows plus one skipped log table, totalRows is 15. In a dry run these are source counts,
         * not copied rows.
         */
        public Map<String, Object> toMap() {
            List<Object> ts = new ArrayList<>();
            long copied = 0;
            for (TableResult t : tables) {
                ts.add(t.toMap());
                copied += t.rows();
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("dryRun", dryRun);
            m.put("excludeLogs", excludeLogs);
            m.put("sourceKind", sourceKind);
            m.put("targetKind", targetKind);
            m.put("targetLocation", targetLocation);
            m.put("tables", ts);
            m.put("totalRows", copied);
            m.put("totalMs", totalMs);
            return m;
        }
    }

    /** 迁移/还原失败的运行期异常,消息面向用户。 */
    public static class MigrateException extends RuntimeException {
        public MigrateException(String message) {
            super(message);
        }

        public MigrateException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // ===== 入口 =====

    /**
     * 换库迁移: 先用 Flyway 在目标库建表,再把源库数据复制到目标库。
     */
    public static Result migrate(DataSource source, DatabaseKind sourceKind, Target target, boolean dryRun,
                                 boolean excludeLogs, boolean force) {
        // The clock starts before Flyway runs, so totalMs includes schema build time as well as
        // copy time.
        long t0 = System.currentTimeMillis();
        // A null URL becomes "" and trim empties a whitespace-only one, so a single isEmpty check
        // covers null, blank and empty.
        String url = target.url() == null ? "" : target.url().trim();
        if (url.isEmpty()) {
            throw new MigrateException("缺少目标库 JDBC URL");
        }
        try {
            // Flyway runs even when dryRun is true, because only run looks at dryRun. The target
            // kind picks the script directory. With baselineOnMigrate and baseline "0", a
            // non-empty target that has no history table is baselined, and version 1 onward still
            // applies. Placeholder replacement is off, so "${...}" text in scripts is left
            // untouched.
            Flyway.configure()
                    .dataSource(url, nz(target.username()), nz(target.password()))
                    .locations("classpath:db/migration/" + target.kind().flywayDir())
                    .baselineOnMigrate(true)
                    .baselineVersion("0")
                    .placeholderReplacement(false)
                    .load()
                    .migrate();
        } catch (Exception e) {
            // rootMsg shows the innermost cause's message and falls back to the top-level message.
            throw new MigrateException("目标库连接或建表失败: " + rootMsg(e.getMessage(), e), e);
        }
        // A separate DriverManager connection with the same credentials is used for copying.
        // try-with-resources closes it after run returns or throws.
        try (Connection tgt = DriverManager.getConnection(url, nz(target.username()), nz(target.password()))) {
            // run returns an empty location and 0 ms, so the result is rebuilt with the URL and
            // the elapsed time measured here.
            Result r = run(source, sourceKind, tgt, target.kind(), dryRun, excludeLogs, force);
            return new Result(r.dryRun(), excludeLogs, sourceKind.id(), target.kind().id(), url, r.tables(),
                    System.currentTimeMillis() - t0);
        } catch (MigrateException e) {
            // A MigrateException is rethrown as is, so its user-facing message is not wrapped a
            // second time by the SQLException branch.
            throw e;
        } catch (SQLException e) {
            throw new MigrateException("迁移失败: " + rootMsg(e.getMessage(), e), e);
        }
    }

    /**
     * 还原: 把源库数据覆盖写入目标库(目标已有数据会先清空)。
     */
    public static Result restore(DataSource source, DatabaseKind sourceKind, DataSource target,
                                 DatabaseKind targetKind, boolean excludeLogs) {
        long t0 = System.currentTimeMillis();
        try (Connection tgt = target.getConnection()) {
            // restore always passes dryRun false and force true. Existing target rows are
            // therefore deleted rather than causing a refusal.
            Result r = run(source, sourceKind, tgt, targetKind, false, excludeLogs, true);
            return new Result(false, excludeLogs, sourceKind.id(), targetKind.id(), "当前库",
                    r.tables(), System.currentTimeMillis() - t0);
        } catch (MigrateException e) {
            throw e;
        } catch (SQLException e) {
            throw new MigrateException("恢复失败: " + rootMsg(e.getMessage(), e), e);
        }
    }

    // ===== 算法 =====

    private static Result run(DataSource source, DatabaseKind sourceKind, Connection tgt, DatabaseKind tgtKind,
                              boolean dryRun, boolean excludeLogs, boolean force) throws SQLException {
        List<TableResult> results = new ArrayList<>();
        // Only the source connection is opened and closed here; the caller owns and closes tgt.
        try (Connection src = source.getConnection()) {
            // Both sides run in autocommit so that structure probes and counts execute on their
            // own. copyTable and truncateAll switch it off only for their own transactions.
            src.setAutoCommit(true);
            tgt.setAutoCommit(true);
            List<String> tables = resolveTables(src);
            Map<String, List<String>> srcCols = new LinkedHashMap<>();
            // 结构对齐: 目标库必须有源库的每张表、每一列
            for (String t : tables) {
                List<String> sc = columnsOf(src, t);
                srcCols.put(t, sc);
                List<String> tc;
                try {
                    // columnsOf throws MigrateException when the table cannot be selected, and
                    // that is reported here as a missing target table.
                    tc = columnsOf(tgt, t);
                } catch (MigrateException e) {
                    throw new MigrateException("目标库缺表 " + t
                            + "（结构版本落后于源库？先升级到同版本 Pylon 再迁移）");
                }
                // lack is the source columns minus the target columns, so extra target columns are
                // allowed. Source [id,name,note] against target [id,name,extra] gives lack [note],
                // which is rejected.
                List<String> lack = new ArrayList<>(sc);
                lack.removeAll(tc);
                if (!lack.isEmpty()) {
                    throw new MigrateException("目标库表 " + t + " 缺列 " + lack + "，结构不一致拒绝迁移");
                }
            }
            // The count is taken before the dry-run branch. sumRows returns Long.MAX_VALUE when
            // any count fails, so an unreadable target table counts as holding data.
            long existing = sumRows(tgt, tables);
            // A dry run writes nothing. Each table reports its source row count, while excluded
            // log tables report 0 and skipped.
            if (dryRun) {
                for (String t : tables) {
                    boolean skip = excludeLogs && LOG_TABLES.contains(t);
                    results.add(new TableResult(t, skip ? 0 : countOf(src, t), 0, skip));
                }
                return new Result(true, excludeLogs, sourceKind.id(), tgtKind.id(), "", results, 0);
            }
            // Data already in the target aborts the run unless force is set. With force, every
            // listed table is emptied before copying starts.
            if (existing > 0) {
                if (!force) {
                    throw new MigrateException("目标库已有 " + existing
                            + " 行数据：拒绝覆盖。确认目标库可清空请勾选「覆盖已有数据」重试，或换一个空库");
                }
                truncateAll(tgt, tables);
            }
            try {
                for (String t : tables) {
                    if (excludeLogs && LOG_TABLES.contains(t)) {
                        results.add(new TableResult(t, 0, 0, true));
                        continue;
                    }
                    long a = System.currentTimeMillis();
                    // The column list captured during the structure check is reused, so the insert
                    // order matches the source's SELECT * order.
                    long rows = copyTable(src, tgt, sourceKind, tgtKind, t, srcCols.get(t));
                    results.add(new TableResult(t, rows, System.currentTimeMillis() - a, false));
                    // Verification runs right after each table's copy and before its identity
                    // restart, so a mismatch stops the loop at that table.
                    verify(src, sourceKind, tgt, tgtKind, t);
                    restartIdentity(tgt, tgtKind, t, srcCols.get(t));
                }
            } catch (SQLException | MigrateException e) {
                try {
                    // Cleanup empties every listed table, including ones not yet copied. A cleanup
                    // failure is only logged, so the original error is still what gets thrown.
                    truncateAll(tgt, tables);
                } catch (Exception cleanup) {
                    log.warn("迁移失败后的目标库清理未完成（重试请勾选「覆盖已有数据」）: {}", cleanup.getMessage());
                }
                // MigrateException passes through unchanged, while a raw SQLException is wrapped
                // with its root message.
                if (e instanceof MigrateException me) {
                    throw me;
                }
                throw new MigrateException("迁移失败: " + rootMsg(e.getMessage(), e), e);
            }
            return new Result(false, excludeLogs, sourceKind.id(), tgtKind.id(), "", results, 0);
        }
    }

    /** 流式读源表、按 500 行一批写入目标表,单表一个事务。 */
    private static long copyTable(Connection src, Connection tgt, DatabaseKind srcKind, DatabaseKind tgtKind,
                                  String table, List<String> cols) throws SQLException {
        // The setting filter drops runtime-local keys. countOf and contentDigest apply the same
        // filter, so verify compares the same row set on both sides.
        String select = "setting".equals(table)
                ? "SELECT * FROM setting" + SETTING_FILTER
                : "SELECT * FROM " + table;
        // Columns are named explicitly, so the target column order may differ. Parameter i+1
        // relies on cols being in the source's SELECT * order, which columnsOf also uses.
        // MySQL 的保留字列名（plan_report.trigger）须加反引号；H2 引号区分大小写，其余形态保持不加
        String insert = "INSERT INTO " + table + "(" + Dialect.joinCols(tgtKind == DatabaseKind.MYSQL
                ? cols.stream().map(tgtKind.dialect()::quoteIdentifier).toList() : cols) + ") VALUES("
                + placeholders(cols.size()) + ")";
        Dialect sd = srcKind.dialect();
        long rows = 0;
        // The target's autocommit state is saved so the finally block can put it back. Under run
        // it is always true.
        boolean tgtAuto = tgt.getAutoCommit();
        try (PreparedStatement selectStmt = src.prepareStatement(select)) {
            // The fetch size comes from the source dialect (2000 by default) and hints the driver
            // to stream rows forward in chunks.
            selectStmt.setFetchSize(sd.streamFetchSize());
            selectStmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            try (ResultSet data = selectStmt.executeQuery();
                 PreparedStatement ps = tgt.prepareStatement(insert)) {
                // Autocommit goes off only after both statements are prepared. All batches of one
                // table then commit together, and a failure rolls back the whole table.
                tgt.setAutoCommit(false);
                int batch = 0;
                while (data.next()) {
                    for (int i = 0; i < cols.size(); i++) {
                        // Each value goes through the source dialect's normalizer before binding.
                        // By default Boolean true becomes 1L and a Timestamp becomes its string
                        // form.
                        ps.setObject(i + 1, sd.normalizeColumnValue(data, i + 1));
                    }
                    ps.addBatch();
                    rows++;
                    // The batch is flushed every 500 rows. For 1,234 rows, flushes happen at 500
                    // and 1,000, and the remaining 234 go out after the loop.
                    if (++batch >= 500) {
                        ps.executeBatch();
                        batch = 0;
                    }
                }
                if (batch > 0) {
                    ps.executeBatch();
                }
                tgt.commit();
            }
        } catch (SQLException e) {
            try {
                // A rollback failure is ignored so that the copy error is the one reported.
                tgt.rollback();
            } catch (SQLException ignored) {}
            throw new MigrateException("复制表 " + table + " 失败: " + rootMsg(e.getMessage(), e), e);
        } finally {
            // The finally block restores autocommit after both success and failure, leaving the
            // connection as run expects it.
            tgt.setAutoCommit(tgtAuto);
        }
        return rows;
    }

    /** 行数 + 内容摘要双重核对。 */
    private static void verify(Connection src, DatabaseKind srcKind, Connection tgt, DatabaseKind tgtKind, String t)
            throws SQLException {
        long srcCount = countOf(src, t);
        long tgtCount = countOf(tgt, t);
        if (tgtCount != srcCount) {
            throw new MigrateException("校验失败：" + t + " 源 " + srcCount + " 行 / 目标 " + tgtCount + " 行");
        }
        // Columns are re-read from the source, and both digests use that list, so target-only
        // columns never affect the comparison.
        List<String> cols = columnsOf(src, t);
        if (!Arrays.equals(contentDigest(src, srcKind, t, cols), contentDigest(tgt, tgtKind, t, cols))) {
            throw new MigrateException("校验失败：" + t + " 内容摘要与源库不一致");
        }
    }

    /** 显式 id 写入后把目标库自增序列推到 max(id)+1。 */
    private static void restartIdentity(Connection tgt, DatabaseKind tgtKind, String table, List<String> cols)
            throws SQLException {
        // Only listed identity tables whose first source column is id are handled. columnsOf never
        // returns an empty list, so get(0) is always valid.
        if (!IDENTITY_TABLES.contains(table) || !"id".equals(cols.get(0))) {
            return;
        }
        long max;
        try (Statement st = tgt.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id),0) FROM " + table)) {
            // COALESCE turns an empty table into 0, so the query always returns one row.
            rs.next();
            max = rs.getLong(1);
        }
        if (max <= 0) {
            return;
        }
        // With max(id) 41, nextValue is 42. A dialect that needs no restart returns null, which
        // skips the statement.
        String sql = tgtKind.dialect().identityRestartSql(table, "id", max + 1);
        if (sql == null) {
            return;
        }
        try (Statement st = tgt.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new MigrateException("表 " + table + " 自增序列重同步失败: " + rootMsg(e.getMessage(), e), e);
        }
    }

    /**
     * 表内容摘要: 每行的 "列名=规范化值" 排序后做 SHA-256,行摘要异或聚合成表摘要,
     * 与列顺序、行顺序都无关。只摘要给定的列(源库的列),目标库多出的列不参与。
     */
    private static byte[] contentDigest(Connection c, DatabaseKind kind, String table, List<String> cols)
            throws SQLException {
        // Column names get the same MySQL quoting that the insert in copyTable uses.
        String what = Dialect.joinCols(kind == DatabaseKind.MYSQL
                ? cols.stream().map(kind.dialect()::quoteIdentifier).toList() : cols);
        String select = "setting".equals(table)
                ? "SELECT " + what + " FROM setting" + SETTING_FILTER
                : "SELECT " + what + " FROM " + table;
        // The aggregate is 32 bytes, the SHA-256 length. XOR is order-independent, so row order
        // does not change the result.
        byte[] agg = new byte[32];
        Dialect d = kind.dialect();
        try (PreparedStatement ps = c.prepareStatement(select)) {
            ps.setFetchSize(d.streamFetchSize());
            ps.setFetchDirection(ResultSet.FETCH_FORWARD);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] labels = new String[n];
                for (int i = 0; i < n; i++) {
                    // Labels are lowercased so that databases reporting column names in different
                    // case give the same cell text.
                    labels[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                }
                // 单元分隔符(0x1F)
                byte[] sep = {31};
                while (rs.next()) {
                    String[] cells = new String[n];
                    for (int i = 0; i < n; i++) {
                        Object v = d.normalizeColumnValue(rs, i + 1);
                        // SQL NULL becomes a marker holding a NUL character, so it differs from a
                        // stored text "null" after String.valueOf.
                        cells[i] = labels[i] + "=" + String.valueOf(v == null ? "\0NULL" : v);
                    }
                    // Sorting the "label=value" strings makes the row digest independent of column
                    // order.
                    Arrays.sort(cells);
                    MessageDigest row = sha256();
                    for (String cell : cells) {
                        row.update(cell.getBytes(StandardCharsets.UTF_8));
                        // The separator byte after each cell keeps neighbouring cells from running
                        // together into the same byte stream.
                        row.update(sep);
                    }
                    xorInto(agg, row.digest());
                }
            }
        } catch (SQLException e) {
            throw new MigrateException("表 " + table + " 摘要计算失败: " + rootMsg(e.getMessage(), e), e);
        }
        return agg;
    }

    private static MessageDigest sha256() {
        try {
            // SHA-256 is a standard JCA algorithm, so a lookup failure is treated as a broken
            // runtime, not a migration error.
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException("JVM 缺 SHA-256", e);
        }
    }

    /** 行摘要逐字节异或进表摘要。 */
    private static void xorInto(byte[] agg, byte[] v) {
        for (int i = 0; i < agg.length; i++) {
            agg[i] ^= v[i];
        }
    }

    /** 取表的小写列名清单(按 SELECT * 的列序)。 */
    private static List<String> columnsOf(Connection c, String table) {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1=0")) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> out = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                out.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            // Rejecting an empty column list lets callers rely on at least one column.
            if (out.isEmpty()) {
                throw new MigrateException("表 " + table + " 列清单为空");
            }
            return out;
        } catch (SQLException e) {
            throw new MigrateException("表 " + table + " 不存在或不可读: " + rootMsg(e.getMessage(), e), e);
        }
    }

    /** 源库实际存在的表: 先按固定清单顺序,再追加清单外探测到的表。 */
    private static List<String> resolveTables(Connection src) {
        List<String> out = new ArrayList<>();
        // Canonical tables come first in declared order. Each is kept only if tableExists can
        // count it.
        for (String t : CANONICAL_TABLES) {
            if (tableExists(src, t)) {
                out.add(t);
            }
        }
        // Tables found through metadata are appended after the canonical ones unless already
        // listed.
        for (String t : discoveredTables(src)) {
            if (!out.contains(t)) {
                log.warn("迁移器表清单未收录 {}，按探测顺序追加复制（升级迁移器时请补进 CANONICAL_TABLES）", t);
                out.add(t);
            }
        }
        if (out.isEmpty()) {
            throw new MigrateException("源库里没有找到任何业务表，无法迁移");
        }
        return out;
    }

    private static boolean tableExists(Connection c, String table) {
        try (Statement st = c.createStatement()) {
            // A table counts as present when COUNT(*) succeeds. Any SQLException, for a missing
            // table or otherwise, reads as absent.
            st.executeQuery("SELECT COUNT(*) FROM " + table).close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** 元数据里探测到的清单外业务表(排除 flyway_ 开头的表);探测失败返回空。 */
    private static List<String> discoveredTables(Connection src) {
        // Only type TABLE in the connection's current catalog and schema is listed, using the "%"
        // pattern to match all names.
        try (ResultSet rs = src.getMetaData()
                .getTables(src.getCatalog(), src.getSchema(), "%", new String[]{"TABLE"})) {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT);
                // Flyway's own tables (prefix flyway_) and canonical names are excluded, so only
                // unknown business tables remain.
                if (!name.startsWith("flyway_") && !CANONICAL_TABLES.contains(name)) {
                    out.add(name);
                }
            }
            return out;
        } catch (SQLException | RuntimeException e) {
            // Any failure yields an empty list, so discovery never stops resolveTables.
            return List.of();
        }
    }

    private static long countOf(Connection c, String table) throws SQLException {
        String sql = "setting".equals(table)
                ? "SELECT COUNT(*) FROM setting" + SETTING_FILTER
                : "SELECT COUNT(*) FROM " + table;
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** 各表行数之和;任一表计数失败按“有数据”处理(返回 Long.MAX_VALUE)。 */
    private static long sumRows(Connection c, List<String> tables) {
        long sum = 0;
        for (String t : tables) {
            try {
                sum += countOf(c, t);
            } catch (SQLException e) {
                // The first failed count returns at once, and any sum already gathered is dropped.
                return Long.MAX_VALUE;
            }
        }
        return sum;
    }

    /** 逆序清空各表,单事务。 */
    private static void truncateAll(Connection c, List<String> tables) throws SQLException {
        // The deletes run as one transaction in reverse copy order, so tables copied later are
        // emptied first. Any failure rolls back all of them.
        c.setAutoCommit(false);
        try (Statement st = c.createStatement()) {
            for (int i = tables.size() - 1; i >= 0; i--) {
                st.executeUpdate("DELETE FROM " + tables.get(i));
            }
            c.commit();
        } catch (SQLException e) {
            try {
                c.rollback();
            } catch (SQLException ignored) {}
            throw e;
        } finally {
            try {
                // Autocommit is set back to true whatever it was before, matching the state run
                // uses.
                c.setAutoCommit(true);
            } catch (SQLException ignored) {}
        }
    }

    private static String placeholders(int n) {
        // For 3 columns this gives "?,?,?", and for 0 columns an empty string.
        return String.join(",", n == 0 ? List.of() : Collections.nCopies(n, "?"));
    }

    /**
     * Null credentials are passed to JDBC as empty strings.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** 取最底层原因的消息;为空时退回 fallback。 */
    private static String rootMsg(String fallback, Throwable e) {
        Throwable t = e;
        // The loop walks to the innermost cause and stops on a cause that points to itself.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        String m = t.getMessage();
        // The innermost message is preferred, then the fallback, then fixed text when both are
        // missing.
        return m != null && !m.isBlank() ? m : fallback == null ? "未知错误" : fallback;
    }
}
