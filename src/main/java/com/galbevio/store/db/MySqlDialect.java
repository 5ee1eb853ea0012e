/*
 * Produces MySQL SQL: upserts written as INSERT … ON DUPLICATE KEY UPDATE, identifiers in
 * backticks, an AUTO_INCREMENT reset, and a fetch size that turns on row-by-row streaming. Callers
 * use the shared INSTANCE.
 */
package com.galbevio.store.db;

import java.util.List;
import java.util.stream.Collectors;

/** MySQL 方言。 */
public final class MySqlDialect implements Dialect {

    public static final MySqlDialect INSTANCE = new MySqlDialect();

    private MySqlDialect() {}

    @Override
    public String upsertSql(String table, List<String> cols, List<String> keyCols) {
        String placeholders = cols.stream().map(c -> "?").collect(Collectors.joining(","));
        List<String> nonKey = cols.stream().filter(c -> !keyCols.contains(c)).toList();
        // The clause needs at least one assignment, so when all columns are keys each key is set
        // to itself and a duplicate row stays unchanged. Otherwise cols [id,name] with key [id]
        // give "name=VALUES(name)".
        String updates = nonKey.isEmpty()
                ? keyCols.stream().map(c -> c + "=" + c).collect(Collectors.joining(","))
                : nonKey.stream().map(c -> c + "=VALUES(" + c + ")").collect(Collectors.joining(","));
        return "INSERT INTO " + table + "(" + Dialect.joinCols(cols) + ") VALUES(" + placeholders
                + ") ON DUPLICATE KEY UPDATE " + updates;
    }

    @Override public String quoteIdentifier(String identifier) { return "`" + identifier + "`"; }

    @Override
    public String identityRestartSql(String table, String column, long nextValue) {
        // The column argument is not used, because MySQL sets the next auto-increment value per
        // table.
        return "ALTER TABLE " + table + " AUTO_INCREMENT = " + nextValue;
    }

    /** 流式读大表：MySQL 用 MIN_VALUE 启用逐行流。 */
    @Override public int streamFetchSize() { return Integer.MIN_VALUE; }
}
