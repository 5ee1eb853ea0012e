/*
 * Builds H2 SQL for three jobs: an upsert written as one MERGE statement over a single VALUES row
 * aliased v, identifiers wrapped in double quotes, and an ALTER that sets the next value of an
 * identity column. Callers use the shared INSTANCE because the constructor is private.
 */
package com.galbevio.store.db;

import java.util.List;
import java.util.stream.Collectors;

/** H2 方言。 */
public final class H2Dialect implements Dialect {

    public static final H2Dialect INSTANCE = new H2Dialect();

    private H2Dialect() {}

    @Override
    public String upsertSql(String table, List<String> cols, List<String> keyCols) {
        String valueCols = Dialect.joinCols(cols);
        String placeholders = cols.stream().map(c -> "?").collect(Collectors.joining(","));
        // The ON clause matches target alias t to row alias v on every key column, so keys [id,
        // ver] give "t.id=v.id AND t.ver=v.ver". keyCols must not be empty, or ON is followed by
        // nothing.
        String on = keyCols.stream().map(k -> "t." + k + "=v." + k)
                .collect(Collectors.joining(" AND "));
        List<String> nonKey = cols.stream().filter(c -> !keyCols.contains(c)).toList();
        StringBuilder sb = new StringBuilder("MERGE INTO ").append(table)
                .append(" t USING (VALUES(").append(placeholders).append(")) v(")
                .append(valueCols).append(") ON ").append(on);
        // When every column is a key there is nothing to update, so the WHEN MATCHED branch is
        // left out and a row that matches stays as it is.
        if (!nonKey.isEmpty()) {
            sb.append(" WHEN MATCHED THEN UPDATE SET ")
                    .append(nonKey.stream().map(c -> "t." + c + "=v." + c)
                            .collect(Collectors.joining(",")));
        }
        // Placeholders bind in cols order, and the insert branch copies every v column, so cols
        // [id,name] end with "VALUES (v.id,v.name)".
        sb.append(" WHEN NOT MATCHED THEN INSERT (").append(valueCols).append(") VALUES (")
                .append(cols.stream().map(c -> "v." + c).collect(Collectors.joining(","))).append(")");
        return sb.toString();
    }

    @Override public String quoteIdentifier(String identifier) { return "\"" + identifier + "\""; }

    @Override
    public String identityRestartSql(String table, String column, long nextValue) {
        return "ALTER TABLE " + table + " ALTER COLUMN " + column + " RESTART WITH " + nextValue;
    }
}
