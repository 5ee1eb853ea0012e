/*
 * Produces PostgreSQL SQL: upserts written as INSERT … ON CONFLICT, identifiers in double quotes,
 * and an identity restart per column. Callers use the shared INSTANCE.
 */
package com.galbevio.store.db;

import java.util.List;
import java.util.stream.Collectors;

/** PostgreSQL 方言。 */
public final class PostgresDialect implements Dialect {

    public static final PostgresDialect INSTANCE = new PostgresDialect();

    private PostgresDialect() {}

    @Override
    public String upsertSql(String table, List<String> cols, List<String> keyCols) {
        String placeholders = cols.stream().map(c -> "?").collect(Collectors.joining(","));
        // Each non-key column takes the value of the row that was proposed, so cols
        // [id,name,price] with key [id] give "name=EXCLUDED.name,price=EXCLUDED.price".
        String nonKey = cols.stream().filter(c -> !keyCols.contains(c))
                .map(c -> c + "=EXCLUDED." + c).collect(Collectors.joining(","));
        // When every column is a key there is nothing to set, so a conflict is ignored. The
        // conflict target needs a unique constraint or index on exactly the key columns.
        String conflict = nonKey.isEmpty()
                ? " ON CONFLICT(" + Dialect.joinCols(keyCols) + ") DO NOTHING"
                : " ON CONFLICT(" + Dialect.joinCols(keyCols) + ") DO UPDATE SET " + nonKey;
        return "INSERT INTO " + table + "(" + Dialect.joinCols(cols) + ") VALUES(" + placeholders + ")"
                + conflict;
    }

    @Override public String quoteIdentifier(String identifier) { return "\"" + identifier + "\""; }

    @Override
    public String identityRestartSql(String table, String column, long nextValue) {
        return "ALTER TABLE " + table + " ALTER COLUMN " + column + " RESTART WITH " + nextValue;
    }
}
