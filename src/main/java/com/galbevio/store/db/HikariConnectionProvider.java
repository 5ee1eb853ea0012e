/*
 * Wraps a HikariCP pool for databases reached through a full JDBC URL. The constructor rejects a
 * blank URL and builds the pool once. acquire borrows a connection from it, and release hands the
 * connection back after undoing any open transaction. close shuts the whole pool, so acquire
 * should not be called after it.
 */
package com.galbevio.store.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 外部 / 内嵌服务器的连接池 —— HikariCP。
 * <p>完整 JDBC URL 由 {@code pylon.db.url} 直接提供；用户名 / 密码同理来自配置。</p>
 */
public final class HikariConnectionProvider implements ConnectionProvider {

    private final DatabaseKind kind;
    private final String jdbcUrl;
    private final HikariDataSource ds;

    public HikariConnectionProvider(DatabaseKind kind, String jdbcUrl, String username, String password,
                                    int maxSize, int connectionTimeoutS, String validationSql) {
        // A blank URL fails here, before any pool is created, and the message names the database
        // kind.
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            throw new IllegalArgumentException("kind=" + kind.id() + " 需要配置 pylon.db.url（完整 JDBC URL）");
        }
        this.kind = kind;
        this.jdbcUrl = jdbcUrl;
        var cfg = new HikariConfig();
        cfg.setJdbcUrl(jdbcUrl);
        // Blank credentials are left unset rather than passed to the pool as empty strings.
        if (username != null && !username.isBlank())
            cfg.setUsername(username);
        if (password != null && !password.isBlank())
            cfg.setPassword(password);
        // The pool size has a floor of 1, so a configured 0 or a negative size still yields one
        // connection.
        cfg.setMaximumPoolSize(Math.max(1, maxSize));
        // Seconds become milliseconds in long arithmetic, so 30 becomes 30000 and large values
        // cannot overflow an int.
        cfg.setConnectionTimeout((long) connectionTimeoutS * 1000L);
        cfg.setPoolName("pylon-" + kind.id());
        cfg.setConnectionTestQuery(validationSql);
        ds = new HikariDataSource(cfg);
    }

    @Override public DatabaseKind kind() { return kind; }
    @Override public String describe() { return jdbcUrl; }
    @Override public DataSource dataSource() { return ds; }

    @Override
    public Connection acquire() throws SQLException {
        return ds.getConnection();
    }

    @Override
    public void release(Connection c) {
        try {
            if (c == null || c.isClosed()) return;
            // Uncommitted work is rolled back and autocommit restored, so the next borrower never
            // inherits an open transaction.
            if (!c.getAutoCommit()) { c.rollback(); c.setAutoCommit(true); }
            // With HikariCP, closing a borrowed connection returns it to the pool rather than
            // closing the physical link.
            c.close();
        } catch (SQLException ignored) { /* 关闭失败忽略 */ }
    }

    @Override
    public void close() {
        ds.close();
    }
}
