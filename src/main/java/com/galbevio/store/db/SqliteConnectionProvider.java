/*
 * Hands out SQLite connections from a small pool of its own, tied to one database file path. A
 * fair semaphore caps the borrowed connections at POOL_SIZE. Idle connections wait in a deque,
 * each tagged with an epoch, and a map records the epoch under which each borrowed connection was
 * handed out. relocate changes the path, drops the data source that is built on first use, and
 * raises the epoch, so connections to the old file are closed instead of reused. Each acquire
 * needs exactly one matching release, because only release returns the semaphore permit.
 */
package com.galbevio.store.db;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * SQLite 连接提供者（内嵌引擎）。
 *
 * <p>连接<b>绑定库文件路径</b>，路径一旦变化即废弃旧连接。为此实现一个很小的连接池：</p>
 <ul>
   <li>并发上限 {@link #POOL_SIZE}；WAL 模式 + {@code busy_timeout}。</li>
   <li>取用时校验连接纪元与当前一致，否则丢弃并重建。</li>
   <li>{@link #supportsRelocate()} = true：支持数据目录迁移（{@link #backupTo} 备份 →
       {@link #relocate} 切换）。</li>
 </ul>
 */
public final class SqliteConnectionProvider implements ConnectionProvider {

    private static final Logger log = LoggerFactory.getLogger(SqliteConnectionProvider.class);

    /** 缓存的物理连接，记录放入池时的“纪元”，切库/迁移时整体废弃。 */
    private record PooledConn(Connection conn, long epoch) {}

    /** 并发上限。 */
    private static final int POOL_SIZE = 8;

    /**
     * These fields are volatile because acquire and release read them without taking the lock.
     */
    private volatile String dbPath;
    private volatile SQLiteDataSource dataSource;
    /** 路径纪元：切库/迁移时 +1，旧纪元连接一律废弃。 */
    private volatile long epoch;
    private final ConcurrentLinkedDeque<PooledConn> idle = new ConcurrentLinkedDeque<>();
    /** 已借出连接 → 借出时的纪元。 */
    private final Map<Connection, Long> handedOut = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * A fair semaphore grants permits in arrival order. A permit is held from acquire until
     * release.
     */
    private final Semaphore slots = new Semaphore(POOL_SIZE, true);

    public SqliteConnectionProvider(String dbPath) {
        // The path is stored as absolute, so the JDBC URL built from it later does not depend on
        // the working directory.
        this.dbPath = Path.of(dbPath).toAbsolutePath().toString();
    }

    @Override public DatabaseKind kind() { return DatabaseKind.SQLITE; }
    @Override public String describe() { return dbPath; }
    public String currentPath() { return dbPath; }

    @Override
    public DataSource dataSource() {
        // The data source is built once, under a double-checked lock. Copying it to a local means
        // the fast path reads the volatile field only once. relocate clears the field under the
        // same lock, so the next call builds a data source for the new path.
        SQLiteDataSource ds = dataSource;
        if (ds == null) {
            synchronized (this) {
                if (dataSource == null) dataSource = newDataSource();
                ds = dataSource;
            }
        }
        return ds;
    }

    private SQLiteDataSource newDataSource() {
        var cfg = new SQLiteConfig();
        // WAL lets readers work while a writer is active, and the 5000 ms busy timeout makes a
        // locked database wait instead of failing at once.
        cfg.setJournalMode(SQLiteConfig.JournalMode.WAL);
        cfg.setBusyTimeout(5000);
        var ds = new SQLiteDataSource(cfg);
        ds.setUrl("jdbc:sqlite:" + dbPath);
        return ds;
    }

    @Override
    public java.sql.Connection acquire() throws SQLException {
        // If the thread is interrupted while it waits, it still takes a permit without
        // interruption and then sets the interrupt flag again, so the caller still sees it.
        try { slots.acquire(); } catch (InterruptedException e) {
            slots.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        // The epoch is read once, so the returned connection is tagged with the epoch it was
        // checked against.
        long myEpoch = epoch;
        PooledConn pc;
        // Idle connections from an older epoch, or ones that fail a one-second validity check, are
        // closed and dropped. The loop goes on until one matches or the deque is empty.
        while ((pc = idle.poll()) != null) {
            if (pc.epoch() == myEpoch && isUsable(pc.conn())) { handedOut.put(pc.conn(), myEpoch); return pc.conn(); }
            closeQuietly(pc.conn());
        }
        // No release will follow a failed open, so the permit is given back here before the
        // exception is rethrown.
        try {
            java.sql.Connection c = dataSource().getConnection();
            handedOut.put(c, myEpoch);
            return c;
        } catch (SQLException e) {
            slots.release();
            throw e;
        }
    }

    @Override
    public void release(java.sql.Connection conn) {
        // The epoch recorded when the connection was handed out; if a relocate happened since, the
        // connection is closed rather than pooled under the new epoch.
        Long tagged = handedOut.remove(conn);
        long myEpoch = tagged != null ? tagged : epoch;
        try {
            // Rolling back before pooling keeps uncommitted work from reaching the next borrower.
            if (!conn.getAutoCommit()) { conn.rollback(); conn.setAutoCommit(true); }
        } catch (SQLException ignored) { /* 复位失败忽略 */ }
        if (myEpoch == epoch && isUsable(conn)) {
            idle.addLast(new PooledConn(conn, myEpoch));
        } else {
            closeQuietly(conn);
        }
        // The permit is returned whether the connection went back to the pool or was closed.
        slots.release();
    }

    @Override public boolean supportsRelocate() { return true; }

    @Override
    public void backupTo(String targetFile) {
        // 注意：VACUUM INTO 不能在事务内执行，需 autocommit。
        // 文件路径不能用参数化，内嵌单引号转义。
        String escaped = targetFile.replace("'", "''");
        java.sql.Connection c = null;
        try {
            // The backup borrows a pooled connection and returns it in finally, even when VACUUM
            // INTO fails. With escaping, a path containing it's is written as it''s.
            c = acquire();
            try (Statement st = c.createStatement()) { st.execute("VACUUM INTO '" + escaped + "'"); }
        } catch (SQLException e) {
            throw new IllegalStateException("数据目录迁移失败（VACUUM INTO）: " + e.getMessage(), e);
        } finally {
            if (c != null) release(c);
        }
    }

    @Override
    public void relocate(String newDbPath) {
        // The new path is set before the lock, so the data source rebuilt after the field is
        // cleared points at the new file.
        this.dbPath = Path.of(newDbPath).toAbsolutePath().toString();
        synchronized (this) {
            // Clearing the data source and raising the epoch under one lock means connections
            // borrowed earlier carry an old tag and are closed when released.
            dataSource = null;
            epoch++;
        }
        // 排空已 idle 的旧连接；若有旧纪元连接被 acquire 取出，epoch 校验不通过会去重建。
        PooledConn pc;
        while ((pc = idle.poll()) != null) closeQuietly(pc.conn());
    }

    @Override
    public void close() {
        // Only idle connections are closed here, and connections still borrowed are not touched.
        PooledConn pc;
        while ((pc = idle.poll()) != null) closeQuietly(pc.conn());
    }

    public long epochForTest() { return epoch; }

    private static boolean isUsable(java.sql.Connection c) {
        // isValid waits at most one second for the connection to answer.
        try { return c != null && !c.isClosed() && c.isValid(1); }
        catch (SQLException e) { return false; }
    }

    private static void closeQuietly(java.sql.Connection c) {
        try { if (c != null && !c.isClosed()) c.close(); } catch (SQLException ignored) {}
    }
}
