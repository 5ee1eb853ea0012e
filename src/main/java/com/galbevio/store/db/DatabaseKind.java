/*
 * Enumerates the four supported database forms. Each constant carries the id used in configuration
 * and the Flyway migration subdirectory, and each maps to its singleton SQL dialect. fromId turns
 * configuration text into a constant, defaulting to SQLITE.
 */
package com.galbevio.store.db;

import java.util.Locale;

/**
 * 数据库形态: SQLite / PostgreSQL / MySQL / H2。
 */
public enum DatabaseKind {

    SQLITE("sqlite", "sqlite"),
    POSTGRES("postgres", "postgres"),
    MYSQL("mysql", "mysql"),
    H2("h2", "h2");

    private final String id;
    /** Flyway 方言子目录名（db/migration/&lt;flywayDir&gt;）。 */
    private final String flywayDir;

    DatabaseKind(String id, String flywayDir) {
        this.id = id;
        this.flywayDir = flywayDir;
    }

    public String id() {
        return id;
    }

    public String flywayDir() {
        return flywayDir;
    }

    public boolean isSqlite() {
        return this == SQLITE;
    }

    /** 该形态的 SQL 方言。 */
    public Dialect dialect() {
        // The switch has no default branch, so adding a constant without a dialect case fails to
        // compile instead of returning null at run time.
        return switch (this) {
            case SQLITE -> SqliteDialect.INSTANCE;
            case POSTGRES -> PostgresDialect.INSTANCE;
            case MYSQL -> MySqlDialect.INSTANCE;
            case H2 -> H2Dialect.INSTANCE;
        };
    }

    /** 宽松解析: null/blank 默认 SQLITE; 不认识的值抛 IAE。 */
    public static DatabaseKind fromId(String raw) {
        if (raw == null || raw.isBlank()) return SQLITE;
        // Trimming and lowercasing with Locale.ROOT lets " Postgres " match "postgres" no matter
        // what the default locale's case rules are.
        String v = raw.trim().toLowerCase(java.util.Locale.ROOT);
        for (DatabaseKind k : values()) {
            if (k.id.equals(v)) return k;
        }
        throw new IllegalArgumentException("不支持的 pylon.db.kind: " + raw + "（内置形态: sqlite | postgres | mysql | h2）");
    }
}
