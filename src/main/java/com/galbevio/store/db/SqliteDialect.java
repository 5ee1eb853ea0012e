/*
 * Builds SQLite upserts as INSERT … ON CONFLICT(keys), followed by either DO UPDATE SET or DO
 * NOTHING, and quotes identifiers with double quotes. Callers use the shared INSTANCE.
 */
package com.galbevio.store.db;

import java.util.List;

/** SQLite 方言。 */
public final class SqliteDialect implements Dialect {

    public static final SqliteDialect INSTANCE = new SqliteDialect();

    private SqliteDialect() {}

    @Override
    public String upsertSql(String table, List<String> cols, List<String> keyCols) {
        String placeholders = String.join(",", cols.stream().map(c -> "?").toList());
        // The reduce joins the assignments with commas and puts none before the first, so cols
        // [id,name,qty] with key [id] give "name=excluded.name,qty=excluded.qty". Here excluded is
        // the row whose insert conflicted.
        String nonKey = cols.stream().filter(c -> !keyCols.contains(c))
                .reduce("", (acc, c) -> acc.isEmpty() ? c + "=excluded." + c : acc + "," + c + "=excluded." + c);
        // 全部列都是键列时没有可更新的列，冲突即忽略
        String conflict = nonKey.isEmpty() ? " DO NOTHING" : " DO UPDATE SET " + nonKey;
        // The ON CONFLICT column list must match a primary key or unique index on those columns.
        return "INSERT INTO " + table + "(" + Dialect.joinCols(cols) + ") VALUES(" + placeholders
                + ") ON CONFLICT(" + Dialect.joinCols(keyCols) + ")" + conflict;
    }

    @Override public String quoteIdentifier(String identifier) { return "\"" + identifier + "\""; }
}
