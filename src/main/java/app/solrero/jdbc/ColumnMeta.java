package app.solrero.jdbc;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.Locale;

/** One column of a result: its name, its JDBC type name (may be null) and its nullability. */
final class ColumnMeta {

    final String name;
    final String type;
    final boolean nullable;

    ColumnMeta(String name, String type, boolean nullable) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
    }

    /** The {@link Types} code of a JDBC type name in any case; an unknown or null name is {@code OTHER}. */
    static int typeCode(String typeName) {
        try {
            return JDBCType.valueOf(typeName.toUpperCase(Locale.ROOT)).getVendorTypeNumber();
        } catch (RuntimeException e) {
            return Types.OTHER;
        }
    }
}
