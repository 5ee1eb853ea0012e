package com.galbevio.store.db;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

/**
 * SQL 方言 —— 承接不同数据库形态之间的语法与类型差异。
 */
public interface Dialect {

    /**
     * 跨方言 UPSERT。
     *
     * @param table 表名
     * @param cols 写入的全部列
     * @param keyCols 主键列
     * @return UPSERT SQL 文本
     */
    String upsertSql(String table, List<String> cols, List<String> keyCols);

    /**
     * 把 ResultSet 列值规范化为跨形态通用的值。换库迁移逐列复制与内容摘要共用此出口,
     * 默认按通用 JDBC 类型规范化,方言可 override 处理特有类型。
     */
    default Object normalizeColumnValue(ResultSet rs, int index) throws SQLException {
        // Migration copying and the content digest both depend on this method. An override must
        // keep values equal across kinds, or verify fails.
        return normalizeGeneric(rs.getObject(index));
    }

    /** 方言感知的标识符引用。 */
    String quoteIdentifier(String identifier);

    /** 验证连接用的探测 SQL。 */
    default String validationSql() {
        return "SELECT 1";
    }

    /**
     * 把表的自增序列推到 nextValue 的方言 SQL;无需处理时返回 null(默认)。
     */
    default String identityRestartSql(String table, String column, long nextValue) {
        // Returning null makes restartIdentity skip the table.
        return null;
    }

    /** 迁移流式读取的 fetch size（默认 2000）。 */
    default int streamFetchSize() {
        return 2000;
    }

    // ===== 跨方言共用工具 =====

    /**
     * java.sql 通用类型归一:
     * <ul>
     *   <li>整数类型与 Boolean 统一为 Long;</li>
     *   <li>BigDecimal 无小数位时为 Long,否则为 Double;</li>
     *   <li>Timestamp / Time / Date 统一为各自的 toString();</li>
     *   <li>CLOB 读出全文成字符串。</li>
     * </ul>
     */
    static Object normalizeGeneric(Object v) {
        if (v == null) return null;
        return switch (v) {
            case Integer n -> n.longValue();
            case Short n -> n.longValue();
            case Byte n -> n.longValue();
            case Long n -> n;
            // Booleans become 1L/0L, so a boolean column on one side and an integer column on the
            // other digest the same.
            case Boolean b -> b ? 1L : 0L;
            // Scale decides the type: BigDecimal "12" gives 12L, but "1.00" has scale 2 and gives
            // 1.0 as a Double. longValueExact throws ArithmeticException beyond the long range.
            case java.math.BigDecimal d -> d.scale() <= 0 ? (Object) d.longValueExact() : (Object) d.doubleValue();
            case Timestamp t -> t.toString();
            case java.sql.Time t -> t.toString();
            case Date d -> d.toString();
            case Clob c -> clobToString(c);
            default -> v;
        };
    }

    private static String clobToString(Clob c) {
        try {
            long len = c.length();
            // getSubString takes an int length, so content longer than Integer.MAX_VALUE-1
            // characters is cut off.
            return c.getSubString(1, (int) Math.min(len, Integer.MAX_VALUE - 1));
        } catch (SQLException e) {
            throw new IllegalStateException("CLOB 读取失败", e);
        }
    }

    /** 把列名清单拼为 "c1,c2,c3"。 */
    static String joinCols(List<String> cols) {
        // Names are joined unquoted; quoteIdentifier is not applied here.
        return cols.stream().collect(Collectors.joining(","));
    }
}
