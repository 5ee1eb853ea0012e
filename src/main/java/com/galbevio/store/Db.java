/*
 * Wraps a JDBC connection provider, chosen at startup from the configured database kind, and
 * offers query, update, upsert, batch and insert-returning-id primitives over it. init builds the
 * provider, creates the SQLite file's parent folder, then runs Flyway migrations with retries on
 * busy errors. transact stores one connection in a thread-local, and every primitive on that
 * thread reuses it, so those calls skip the write gate and the retries. Outside a transaction each
 * call borrows a connection and releases it in finally. Writes also pass a one-permit semaphore
 * and a bounded retry on busy or lock errors.
 */
package com.galbevio.store;

import com.galbevio.store.db.ConnectionProvider;
import com.galbevio.store.db.DatabaseKind;
import com.galbevio.store.db.Dialect;
import com.galbevio.store.db.HikariConnectionProvider;
import com.galbevio.store.db.SqliteConnectionProvider;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 数据最小读写原语 + 内嵌数据库生命周期。
 *
 * <p>上层只用本类原语：{@link #query} 返回 {@code List<Map<String,Object>>}、{@link #queryOne}、
 * {@link #update} / {@link #upsert}（后者收敛方言差异）、{@link #transact} 事务、{@link #insertReturningId}。
 * 数据库形态（SQLite 单机 / MySQL / PostgreSQL）由 {@code pylon.db.kind} 决定，方言细节下沉到
 * {@link Dialect}，本类只负责按 kind 分发连接与编排迁移，业务（Service/Controller）不感知形态。
 *
 * <p>形态判定为两路分支：SQLite 走 {@link SqliteConnectionProvider}，非 SQLite 一律走 Hikari 连接池。
 */
@Component
public class Db {
    private static final Logger log = LoggerFactory.getLogger(Db.class);

    /**
     * Parsed by DatabaseKind.fromId in init; the injected default is sqlite.
     */
    @Value("${pylon.db.kind:sqlite}") private String dbKind;
    /**
     * Used to build the SQLite provider, and as the location text before any provider exists.
     */
    @Value("${pylon.db.path:./data/pylon.db}") private String dbPath;
    /**
     * URL, user and password reach only the Hikari provider, so they are ignored for the SQLite
     * kind.
     */
    @Value("${pylon.db.url:}") private String dbUrl;
    @Value("${pylon.db.username:}") private String dbUsername;
    @Value("${pylon.db.password:}") private String dbPassword;
    /**
     * When not injected these ints stay 0, which configureForTest replaces with 10 and 5.
     */
    @Value("${pylon.db.pool.max-size:10}") private int poolMaxSize;
    /** 连接池借连接超时（秒）。 */
    @Value("${pylon.db.pool.connection-timeout-s:5}") private int poolTimeoutS;
    /**
     * Compared in init against four loopback spellings, and only to decide whether to log a
     * warning.
     */
    @Value("${server.address:127.0.0.1}") private String serverAddress;

    /**
     * Stays SQLITE until init parses the configured kind; volatile so other threads see the value
     * init set.
     */
    private volatile DatabaseKind kind = DatabaseKind.SQLITE;
    /**
     * Null until init; dataSource, backupTo and relocate dereference it directly, so they need
     * init to have run first.
     */
    private volatile ConnectionProvider provider;

    /** 当前线程的事务连接（transact 期间生效），保证事务内各操作落在同一连接上。 */
    private final ThreadLocal<Connection> txConn = new ThreadLocal<>();

    // ---------- 给契约/备份/迁移用的高层引用 ----------
    public DatabaseKind kind() { return kind; }
    /**
     * Non-null only when the active provider is the SQLite one, so it returns null before init and
     * for pooled kinds.
     */
    public String currentPath() {
        ConnectionProvider p = provider;
        return p instanceof SqliteConnectionProvider s ? s.currentPath() : null;
    }
    /** 当前连接池的 DataSource。 */
    public javax.sql.DataSource dataSource() { return provider.dataSource(); }
    /** 当前数据源的可读描述（用于就绪日志与契约）。*/
    public String describeLocation() { ConnectionProvider p = provider; return p == null ? dbPath : p.describe(); }

    /**
     * Both delegate straight to the provider, which decides how copying and moving work for its
     * kind.
     */
    public void backupTo(String targetFile) { provider.backupTo(targetFile); }
    public void relocate(String newDbPath) { provider.relocate(newDbPath); }
    /**
     * The null check lets close run even when init never built a provider.
     */
    @PreDestroy public void close() { ConnectionProvider p = provider; if (p != null) p.close(); }

    // ---------- 生命周期 ----------

    /** 启动：按 {@code pylon.db.kind} 建连接提供者，再跑迁移（建表的唯一入口）。 */
    @PostConstruct
    public void init() {
        // Re-parsed on every init call, so a changed dbKind from configureForTest takes effect
        // here.
        this.kind = DatabaseKind.fromId(dbKind);
        ConnectionProvider p = provider;
        // An existing provider of the same kind is kept, along with any relocated path; on a kind
        // change the old one is closed before the new one replaces it.
        if (p == null || p.kind() != kind) {
            if (p != null) p.close();
            p = newProvider();
            provider = p;
        }
        try {
            if (kind.isSqlite()) {
                // Prefers the provider's live path, which may differ from dbPath after relocate; a
                // relative path such as ./data/pylon.db resolves against the working folder, so a
                // data folder is created there.
                Path file = Path.of(p instanceof SqliteConnectionProvider s ? s.currentPath() : dbPath).toAbsolutePath();
                if (file.getParent() != null) Files.createDirectories(file.getParent());
            }
            // Runs only after provider is assigned, because migrate reads provider.dataSource().
            migrate();
            log.info("数据库就绪: kind={} {}", kind.id(), describeLocation());
            // 非 SQLite 且监听非本机回环地址时，给个 warn 提示确认暴露范围。
            boolean loopback = "127.0.0.1".equals(serverAddress) || "localhost".equals(serverAddress)
                    || "0:0:0:0:0:0:0:1".equals(serverAddress) || "::1".equals(serverAddress);
            // Only a warning; startup continues whatever the address.
            if (!kind.isSqlite() && !loopback) {
                log.warn("当前为非 SQLite 形态且监听非本机回环（{}）：数据在 {}，请确认该暴露范围符合预期", serverAddress, describeLocation());
            }
        } catch (Exception e) {
            // Any failure, migration included, becomes an IllegalStateException naming the kind,
            // which stops bean creation.
            throw new IllegalStateException("数据库初始化失败（kind=" + kind.id() + "）", e);
        }
    }

    /** 测试用：在不启动 Spring 容器的情况下注入数据库配置。 */
    public Db configureForTest(DatabaseKind kind, String path, String url, String user, String pass) {
        // Null arguments fall back to the same values as the injected defaults, so init sees an
        // ordinary default setup; the caller still has to call init.
        this.dbKind = kind.id(); this.dbPath = path == null ? "./data/pylon.db" : path;
        this.dbUrl = url == null ? "" : url; this.dbUsername = user == null ? "" : user; this.dbPassword = pass == null ? "" : pass;
        if (poolMaxSize <= 0) poolMaxSize = 10;
        if (poolTimeoutS <= 0) poolTimeoutS = 5;
        return this;
    }

    /**
     * Two branches only: SQLite gets its own provider, and every other kind gets a Hikari pool
     * validated with its dialect's SQL.
     */
    private ConnectionProvider newProvider() {
        if (kind.isSqlite()) return new SqliteConnectionProvider(dbPath);
        Dialect d = kind.dialect();
        return new HikariConnectionProvider(kind, dbUrl, dbUsername, dbPassword, poolMaxSize, poolTimeoutS, d.validationSql());
    }

    /**
     * 迁移：按形态使用独立目录 {@code classpath:db/migration/{flywayDir}}。
     *
     * <p>启用 baseline-on-migrate（基线版本 0），在空 Flyway 历史表上把当前库采纳为基线，再应用后续迁移。
     *
     * <p>遇数据库忙/写锁冲突时退避后重试，最多尝试 {@link #MIGRATE_RETRIES} 次；非忙异常直接失败。
     */
    private static final int MIGRATE_RETRIES = 3;
    /**
     * With 3 attempts and 500 ms, a steadily busy database costs at most three migrate calls and
     * two sleeps before the error surfaces.
     */
    private static final long MIGRATE_RETRY_MS = 500;

    private void migrate() {
        // Each kind reads its own migration folder; placeholder replacement is off, so ${...} text
        // in scripts runs exactly as written.
        Flyway flyway = Flyway.configure().dataSource(provider.dataSource())
                .locations("classpath:db/migration/" + kind.flywayDir())
                .baselineOnMigrate(true).baselineVersion("0").placeholderReplacement(false).load();
        // attempt starts at 1: attempts 1 and 2 may sleep and retry after a busy error, and
        // attempt 3 rethrows whatever it gets.
        for (int attempt = 1; ; attempt++) {
            try {
                MigrateResult r = flyway.migrate();
                if (r.migrationsExecuted > 0) {
                    log.info("Flyway 迁移完成：执行 {} 个迁移，当前版本 {}", r.migrationsExecuted, r.targetSchemaVersion);
                }
                return;
            } catch (Exception e) {
                // A non-busy error is rethrown at once, with no sleep.
                if (attempt >= MIGRATE_RETRIES || !isBusy(e)) throw e;
                log.warn("迁移撞数据库写锁（并发启动？），{}ms 后第 {} 次重试", MIGRATE_RETRY_MS, attempt + 1);
                // If interrupted during the backoff, the flag is restored and the original
                // migration error is thrown rather than retried.
                try { Thread.sleep(MIGRATE_RETRY_MS); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** 判定是否数据库忙/写锁冲突（SQLite busy/locked、锁获取失败、事务回滚型异常）。 */
    private static boolean isBusy(Throwable e) {
        // Walks the whole cause chain, so a busy SQLException wrapped by Flyway or by
        // IllegalStateException is still recognised, using substring checks on each message.
        for (Throwable t = e; t != null; t = t.getCause()) {
            String m = t.getMessage();
            if (m != null) {
                if (m.contains("SQLITE_BUSY") || m.contains("database is locked")
                        || m.contains("database table is locked") || m.contains("Lock acquisition")) return true;
            }
            if (t instanceof java.sql.SQLTransactionRollbackException) return true;
            // Stops if a throwable names itself as its cause, so the loop cannot spin.
            if (t.getCause() == t) break;
        }
        return false;
    }

    // ---------- 事务 ----------

    /**
     * 事务边界：固定/借取同一连接，线程内各原语复用它；正常提交、异常回滚。<b>可重入</b>——
     * 已处于本线程事务中再 transact 直接复用外层连接执行嵌套块（原子性随外层），不开启第二个连接/事务。
     */
    public void transact(Runnable work) {
        // 可重入：嵌套调用折叠为外层事务内的扁平块。
        if (txConn.get() != null) { work.run(); return; }
        // The borrowed connection has autocommit turned off; a failure here leaves no thread-local
        // set.
        Connection c;
        try {
            c = provider.acquire();
            c.setAutoCommit(false);
        } catch (SQLException e) { throw new IllegalStateException("开启事务失败", e); }
        // Bound only after setup succeeds, so nested transact and the primitives on this thread
        // find it from here on.
        txConn.set(c);
        try {
            work.run();
            c.commit();
        } catch (Throwable t) {
            // A rollback failure is swallowed so the original throwable propagates; a nested
            // block's exception reaches here too and rolls back the whole outer work.
            try { c.rollback(); } catch (SQLException ignore) {}
            if (t instanceof RuntimeException re) throw re;
            if (t instanceof Error err) throw err;
            throw new IllegalStateException("事务执行失败", t);
        } finally {
            // Unbound before release so this thread never reuses a returned connection; autocommit
            // is restored first so the next borrower gets the normal mode.
            txConn.remove();
            try { if (!c.isClosed()) c.setAutoCommit(true); } catch (SQLException ignore) {}
            provider.release(c);
        }
    }

    // ---------- 读 ----------

    /** 通用查询；每行 key 转小写以抹平三库标识符大小写差异。 */
    public List<Map<String, Object>> query(String sql, Object... args) {
        // Inside a transaction the statement runs on the bound connection, which is left open
        // because transact owns it.
        Connection tx = txConn.get();
        if (tx != null) {
            try (PreparedStatement ps = tx.prepareStatement(sql)) {
                bind(ps, args); return readRows(ps);
            } catch (SQLException e) { throw new IllegalStateException("SQL 执行失败: " + sql, e); }
        }
        // Outside a transaction a connection is borrowed per call and returned in finally, even on
        // failure.
        Connection c = null;
        try {
            c = provider.acquire();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, args); return readRows(ps);
            }
        } catch (SQLException e) { throw new IllegalStateException("SQL 执行失败: " + sql, e); }
        finally { if (c != null) provider.release(c); }
    }

    private List<Map<String, Object>> readRows(PreparedStatement ps) throws SQLException {
        Dialect d = kind.dialect();
        try (ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Labels are lowercased with Locale.ROOT; two labels differing only by case,
                    // such as ID and id, collapse into one key, the later column winning. Values
                    // pass through the dialect's normalisation.
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), d.normalizeColumnValue(rs, i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    public Map<String, Object> queryOne(String sql, Object... args) {
        List<Map<String, Object>> rows = query(sql, args);
        // Returns null on no rows; rows after the first are read and then dropped.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 写：INSERT / UPDATE / DELETE / DDL。返回受影响行数；非事务上下文自动借连接并自提交。 */
    public int update(String sql, Object... args) {
        // Goes through the gate and busy retry; a transaction bypasses both inside writeWithRetry.
        return writeWithRetry(() -> updateOnce(sql, args));
    }

    /**
     * Same transaction-or-borrow split as query.
     */
    private int updateOnce(String sql, Object... args) {
        Connection tx = txConn.get();
        if (tx != null) {
            try (PreparedStatement ps = tx.prepareStatement(sql)) {
                bind(ps, args); return ps.executeUpdate();
            } catch (SQLException e) { throw new IllegalStateException("SQL 执行失败: " + sql, e); }
        }
        Connection c = null;
        try {
            c = provider.acquire();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, args); return ps.executeUpdate();
            }
        } catch (SQLException e) { throw new IllegalStateException("SQL 执行失败: " + sql, e); }
        finally { if (c != null) provider.release(c); }
    }

    // ---------- 方言收敛原语（业务不得出现方言分支）----------

    /**
     * 方言收敛的 Upsert：插入一行；{@code keyCols} 唯一键已存在时按唯一键更新其余 {@code columnValues} 字段，
     * 否则插入。返回受影响行数。形态无关（方言细节由 {@link Dialect#upsertSql} 下沉），不落任何库专属片段。
     *
     * @param table        表名（调用方受控）
     * @param keyCols      唯一键列；须为该表 PRIMARY KEY 或带 UNIQUE 约束，三库 upsert 语义均依赖之
     * @param columnValues 写入字段（须含全部 keyCols，以保证未命中时键被正确写入）
     */
    public int upsert(String table, List<String> keyCols, Map<String, Object> columnValues) {
        // Columns and values both come from one map's iteration, so placeholder order matches
        // argument order.
        List<String> cols = List.copyOf(columnValues.keySet());
        String sql = kind.dialect().upsertSql(table, cols, keyCols);
        return update(sql, columnValues.values().toArray());
    }

    /**
     * 批量写：同一参数化 SQL 多组参数批量执行（JDBC addBatch/executeBatch）。
     * 非事务上下文自动包事务（借连接、自提交），事务内复用外层连接。
     *
     * @param sql  参数化写 SQL（与首组 args 同结构）
     * @param rows 各组绑定参数，每组长度须与 sql 占位符数一致；为空则不执行
     */
    public void batchUpdate(String sql, List<Object[]> rows) {
        // A null or empty list does nothing and borrows no connection.
        if (rows == null || rows.isEmpty()) return;
        Connection tx = txConn.get();
        // Within a caller's transaction the batch joins it, so its commit or rollback covers the
        // batch.
        if (tx != null) { runBatch(tx, sql, rows); return; }
        // 非事务：自包事务以提交整批。transact 绑定本线程 txConn 至释放，保同连接。
        transact(() -> runBatch(txConn.get(), sql, rows));
    }

    private void runBatch(Connection c, String sql, List<Object[]> rows) {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] args : rows) { bind(ps, args); ps.addBatch(); }
            // Per-row update counts from executeBatch are not returned.
            ps.executeBatch();
        } catch (SQLException e) { throw new IllegalStateException("SQL 批量执行失败: " + sql, e); }
    }

    /** 写入并返回 driver 自增主键（语义：{@link Statement#getGeneratedKeys}）。无可用主键返回 -1。*/
    public long insertReturningId(String sql, Object... args) {
        return writeWithRetry(() -> insertReturningIdOnce(sql, args));
    }

    private long insertReturningIdOnce(String sql, Object... args) {
        Connection tx = txConn.get();
        if (tx != null) {
            try (PreparedStatement ps = tx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, args); ps.executeUpdate();
                // Reads the first generated-key column as a long; -1 when the driver returns no
                // key row.
                try (ResultSet rs = ps.getGeneratedKeys()) { return rs.next() ? rs.getLong(1) : -1L; }
            } catch (SQLException e) { throw new IllegalStateException("SQL 执行失败: " + sql, e); }
        }
        Connection c = null;
        try {
            c = provider.acquire();
            try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, args); ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) { return rs.next() ? rs.getLong(1) : -1L; }
            }
        } catch (SQLException e) { throw new IllegalStateException("SQL 执行失败: " + sql, e); }
        finally { if (c != null) provider.release(c); }
    }

    // ---------- 写串行化重试 ----------

    /**
     * 写串行化与重试，两层守护——
     * 1) 每次写先过 {@link #writeGate}（单许可信号量），把并发写排成一条队，从形态上减少锁冲突。
     * 2) 仍冲突则按 {@link #WRITE_BACKOFF_MS} 退避重试至多 {@link #WRITE_RETRIES} 次；事务内不重试。
     */
    private final java.util.concurrent.Semaphore writeGate = new java.util.concurrent.Semaphore(1);
    /**
     * With 3 retries and backoff {200, 600}, the index min(attempt, 1) gives waits of 200, 600 and
     * 600 ms, so at most four calls and 1400 ms of sleep before the last error is thrown.
     */
    private static final int WRITE_RETRIES = 3;
    private static final long[] WRITE_BACKOFF_MS = {200, 600};

    private <T> T writeWithRetry(Supplier<T> write) {
        // Inside a transaction the error goes straight to transact, which rolls back the whole
        // unit.
        if (txConn.get() != null) return write.get(); // 事务内由事务整体原子，不在此逐条重试
        // 只管写入串行化；读不经过这里。
        // 30s 内拿不到就降级直通，不让请求无限期排队。
        boolean acquired = false, interrupted = false;
        // A timed-out wait leaves acquired false, and the write then runs without a permit.
        try { acquired = writeGate.tryAcquire(30, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException e) { interrupted = true; } // 闸仅优化而已，等待被打断不应阻止写入
        if (!acquired && !interrupted) log.warn("写串行化排队超 30s 未获取，降级直通执行（可能有长事务占写锁）");
        // Clears the interrupt flag so the backoff sleeps below are not cut short; the interrupt
        // is not restored afterwards.
        if (interrupted) Thread.interrupted(); // 清位：下面的重试仍要能 sleep
        try {
            for (int attempt = 0; ; attempt++) {
                try {
                    return write.get();
                } catch (IllegalStateException e) {
                    // 仅对“写冲突/数据库忙”重试 = busy/locked 或事务回滚型异常；其余 SQL 错误立即上抛。
                    if (attempt >= WRITE_RETRIES || !isBusy(e)) throw e;
                    long wait = WRITE_BACKOFF_MS[Math.min(attempt, WRITE_BACKOFF_MS.length - 1)];
                    log.debug("写冲突重试 {}/{}（{}ms 后）", attempt + 1, WRITE_RETRIES, wait);
                    // An interrupted backoff makes one final attempt, and its error propagates
                    // without further retry.
                    try { Thread.sleep(wait); } catch (InterruptedException ie) { Thread.interrupted(); return write.get(); }
                }
            }
        } finally {
            // Released only when acquired, so a timed-out or interrupted caller never adds an
            // extra permit.
            if (acquired) writeGate.release();
        }
    }

    // ---------- 工具 ----------

    private void bind(PreparedStatement ps, Object[] args) throws SQLException {
        // JDBC parameters are 1-based; each value goes through setObject, so its type mapping
        // follows the driver.
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    }

    /** 当前时间 yyyy-MM-ddTHH:mm:ss（秒为 0 时也带秒，长度固定）。 */
    public static String now() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME); }
}
