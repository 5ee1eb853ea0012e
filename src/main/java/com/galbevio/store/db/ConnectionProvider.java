package com.galbevio.store.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 连接提供者 —— 后端承载形态的注入点 + 生命周期。
 *
 * 上层只拿 DataSource 做事;形态差异由 kind() 及其方言承接。Sqlite 形态额外提供目录迁移;
 * 非 Sqlite 形态 {@link #supportsRelocate()} 为 false,禁用。
 */
public interface ConnectionProvider extends AutoCloseable {

    DatabaseKind kind();

    /** 借一条连接。 */
    Connection acquire() throws SQLException;

    /** 归还连接。 */
    void release(Connection c);

    /** 底层 DataSource。 */
    DataSource dataSource();

    /** 人可读描述。 */
    String describe();

    /**
     * No-op by default, so providers holding nothing to free need not override it; AutoCloseable
     * lets callers use try-with-resources.
     */
    @Override
    default void close() {}

    // ===== Sqlite 形态能力（默认不支持）=====

    default boolean supportsRelocate() {
        return false;
    }

    /** 迁移到新目录（默认抛 UnsupportedOperationException）。 */
    default void relocate(String newDir) {
        throw new UnsupportedOperationException(notRelocatableMessage());
    }

    /** 热备份到指定文件（默认抛 UnsupportedOperationException）。 */
    default void backupTo(String destFile) {
        throw new UnsupportedOperationException(notRelocatableMessage());
    }

    private static String notRelocatableMessage() {
        return "非 SQLite 形态不支持运行期数据目录迁移（数据位置由启动配置 pylon.db.url 决定，改配置重启即可）";
    }
}
