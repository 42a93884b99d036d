/*
 * Describes the endpoint's catalog to JDBC tools by running SQL against the server's
 * information_schema through a prepared statement on the owning connection. The private query
 * helper binds LIKE patterns, copies every row into memory and closes the statement; getSchemas,
 * getTables and getColumns then rearrange those rows into the column layouts JDBC defines and hand
 * them to ListResultSet. The remaining lookups answer with an empty result, and the capability
 * methods return fixed constants describing a forward-only, read-only, non-transactional source.
 * Catalog arguments are ignored by the lookups, so filtering is by schema, table and column
 * pattern only.
 */
package app.solrero.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Schemas, tables and columns come from the server's {@code information_schema}. */
final class SolreroDatabaseMetaData implements DatabaseMetaData {

    /**
     * The lookups go through this connection's prepareStatement, so they fail with its closed
     * error once it has been closed.
     */
    private final SolreroConnection connection;

    SolreroDatabaseMetaData(SolreroConnection connection) {
        this.connection = connection;
    }

    /** The rows of a query whose parameters are the patterns, a null pattern matching all. */
    private List<List<Object>> query(String sql, String... patterns) throws SQLException {
        // Patterns bind to the placeholders in argument order, so each query's ? marks must appear
        // in the same order as the pattern arguments. The statement is closed on return, which is
        // why rows are copied out instead of handing back the live result.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < patterns.length; i++) {
                // A null pattern becomes %, which LIKE matches against any non-null name; for
                // example query(sql, null, "ord%") binds % to the first placeholder and ord% to
                // the second.
                statement.setString(i + 1, patterns[i] == null ? "%" : patterns[i]);
            }
            ResultSet result = statement.executeQuery();
            // The column count is read once and sizes each row list; every value is kept as
            // whatever getObject returns for it.
            int count = result.getMetaData().getColumnCount();
            List<List<Object>> rows = new ArrayList<List<Object>>();
            while (result.next()) {
                List<Object> row = new ArrayList<Object>(count);
                for (int c = 1; c <= count; c++) {
                    row.add(result.getObject(c));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // The catalog argument is ignored. The SELECT lists schema_name first so its values land
        // in TABLE_SCHEM, and the ordering by catalog then schema is the order JDBC asks for.
        return ListResultSet.of(ListResultSet.varcharColumns("TABLE_SCHEM", "TABLE_CATALOG"),
                query("SELECT schema_name, catalog_name FROM information_schema.schemata"
                        + " WHERE schema_name LIKE ? ORDER BY catalog_name, schema_name", schemaPattern));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types)
            throws SQLException {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        // Rows arrive sorted by the server's type name first and the loop keeps that order, so
        // BASE TABLE rows, reported as TABLE, come before VIEW rows.
        for (List<Object> r : query("SELECT table_catalog, table_schema, table_name, table_type"
                + " FROM information_schema.tables WHERE table_schema LIKE ? AND table_name LIKE ?"
                + " ORDER BY table_type, table_catalog, table_schema, table_name", schemaPattern, tablePattern)) {
            // The server's BASE TABLE is reported as TABLE to match getTableTypes; any other type
            // name, such as VIEW, passes through as it is.
            Object type = "BASE TABLE".equals(r.get(3)) ? "TABLE" : r.get(3);
            // The filter runs after the rename and compares exact strings: types {"TABLE"} keeps
            // base tables, types {"BASE TABLE"} keeps none of them, an empty array keeps nothing
            // and null keeps every row.
            if (types == null || Arrays.asList(types).contains(type)) {
                // Ten values, one per declared column; remarks, type information and reference
                // generation have no source and stay null.
                rows.add(ListResultSet.row(r.get(0), r.get(1), r.get(2), type, null, null, null, null, null, null));
            }
        }
        return ListResultSet.of(ListResultSet.varcharColumns("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
                "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"), rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        // COALESCE fills COLUMN_SIZE with the character length for text columns and the numeric
        // precision otherwise; when both are null the size is null.
        for (List<Object> r : query("SELECT table_catalog, table_schema, table_name, column_name, data_type,"
                + " COALESCE(character_maximum_length, numeric_precision), numeric_scale, is_nullable,"
                + " column_default, ordinal_position FROM information_schema.columns"
                + " WHERE table_schema LIKE ? AND table_name LIKE ? AND column_name LIKE ?"
                + " ORDER BY table_catalog, table_schema, table_name, ordinal_position",
                schemaPattern, tablePattern, columnPattern)) {
            // Maps information_schema's YES and NO text to the JDBC constants: NO gives
            // columnNoNulls, YES gives columnNullable, and anything else, null included, gives
            // columnNullableUnknown. Widened to long like the other numbers built in this row.
            long nullable = "NO".equals(r.get(7)) ? columnNoNulls : "YES".equals(r.get(7)) ? columnNullable : columnNullableUnknown;
            // Twenty-four values in the order of the typedColumns list below. The JDBC type code
            // comes from ColumnMeta.typeCode applied to the server's data_type name, which also
            // becomes TYPE_NAME; numeric_scale fills DECIMAL_DIGITS, the radix is fixed at 10, the
            // raw is_nullable text goes to IS_NULLABLE, and the auto-increment and generated flags
            // are always NO. Changing either list means changing the other so positions stay
            // aligned.
            rows.add(ListResultSet.row(r.get(0), r.get(1), r.get(2), r.get(3), (long) ColumnMeta.typeCode((String) r.get(4)),
                    r.get(4), r.get(5), null, r.get(6), 10L, nullable, null, r.get(8), null, null, null, r.get(9), r.get(7),
                    null, null, null, null, "NO", "NO"));
        }
        // Arguments alternate column name and type name, so this list declares twenty-four columns
        // whose positions must match the row built above.
        return ListResultSet.of(ListResultSet.typedColumns("TABLE_CAT", "VARCHAR", "TABLE_SCHEM", "VARCHAR",
                "TABLE_NAME", "VARCHAR", "COLUMN_NAME", "VARCHAR", "DATA_TYPE", "INTEGER", "TYPE_NAME", "VARCHAR",
                "COLUMN_SIZE", "INTEGER", "BUFFER_LENGTH", "INTEGER", "DECIMAL_DIGITS", "INTEGER", "NUM_PREC_RADIX", "INTEGER",
                "NULLABLE", "INTEGER", "REMARKS", "VARCHAR", "COLUMN_DEF", "VARCHAR", "SQL_DATA_TYPE", "INTEGER",
                "SQL_DATETIME_SUB", "INTEGER", "CHAR_OCTET_LENGTH", "INTEGER", "ORDINAL_POSITION", "INTEGER",
                "IS_NULLABLE", "VARCHAR", "SCOPE_CATALOG", "VARCHAR", "SCOPE_SCHEMA", "VARCHAR", "SCOPE_TABLE", "VARCHAR",
                "SOURCE_DATA_TYPE", "SMALLINT", "IS_AUTOINCREMENT", "VARCHAR", "IS_GENERATEDCOLUMN", "VARCHAR"), rows);
    }

    @Override
    public ResultSet getTableTypes() {
        // Fixed list; TABLE is the name getTables gives to the server's BASE TABLE rows.
        return ListResultSet.of(ListResultSet.varcharColumns("TABLE_TYPE"),
                Arrays.asList(ListResultSet.row("TABLE"), ListResultSet.row("VIEW")));
    }

    /**
     * Shared empty answer for lookups that have no source here.
     */
    private static ResultSet none() {
        return ListResultSet.empty();
    }

    /**
     * Null patterns become % in query, so this lists every schema.
     */
    public ResultSet getSchemas() throws SQLException { return getSchemas(null, null); }
    /**
     * Empty, but names a TABLE_CAT column, whereas none passes no column names.
     */
    public ResultSet getCatalogs() { return ListResultSet.empty("TABLE_CAT"); }
    /**
     * Procedures, privileges, keys, indexes, type information and functions all answer empty
     * whatever the arguments, so callers get no rows rather than an error.
     */
    public ResultSet getProcedures(String catalog, String schema, String procedure) { return none(); }
    public ResultSet getProcedureColumns(String catalog, String schema, String procedure, String column) { return none(); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String column) { return none(); }
    public ResultSet getTablePrivileges(String catalog, String schema, String table) { return none(); }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) { return none(); }
    public ResultSet getVersionColumns(String catalog, String schema, String table) { return none(); }
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) { return none(); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) { return none(); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) { return none(); }
    public ResultSet getCrossReference(String catalog, String schema, String table, String foreignCatalog, String foreignSchema, String foreignTable) { return none(); }
    public ResultSet getTypeInfo() { return none(); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) { return none(); }
    public ResultSet getUDTs(String catalog, String schema, String type, int[] types) { return none(); }
    public ResultSet getSuperTypes(String catalog, String schema, String type) { return none(); }
    public ResultSet getSuperTables(String catalog, String schema, String table) { return none(); }
    public ResultSet getAttributes(String catalog, String schema, String type, String attribute) { return none(); }
    public ResultSet getClientInfoProperties() { return none(); }
    public ResultSet getFunctions(String catalog, String schema, String function) { return none(); }
    public ResultSet getFunctionColumns(String catalog, String schema, String function, String column) { return none(); }
    public ResultSet getPseudoColumns(String catalog, String schema, String table, String column) { return none(); }
    /**
     * The owning connection, the same object that runs the lookup queries.
     */
    public Connection getConnection() { return connection; }
    /**
     * Both the URL and the user name are read from the connection's parsed settings.
     */
    public String getURL() { return connection.settings.url; }
    public String getUserName() { return connection.settings.user; }
    public String getDatabaseProductName() { return "SOLRERO"; }
    /**
     * No server version is fetched: the version string is empty and both version numbers are 0.
     */
    public String getDatabaseProductVersion() { return ""; }
    public int getDatabaseMajorVersion() { return 0; }
    public int getDatabaseMinorVersion() { return 0; }
    public String getDriverName() { return "SOLRERO JDBC driver"; }
    /**
     * Derived from SolreroDriver.VERSION; with 1.0.0 the major number is 1 and the minor 0.
     */
    public String getDriverVersion() { return SolreroDriver.VERSION; }
    public int getDriverMajorVersion() { return SolreroDriver.versionPart(0); }
    public int getDriverMinorVersion() { return SolreroDriver.versionPart(1); }
    /**
     * Reports JDBC 4.2.
     */
    public int getJDBCMajorVersion() { return 4; }
    public int getJDBCMinorVersion() { return 2; }
    /**
     * SQLSTATE codes are declared to follow the SQL standard convention.
     */
    public int getSQLStateType() { return sqlStateSQL; }
    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
    public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
    /**
     * Double quotes quote identifiers, and backslash is the escape callers are told to put before
     * % or _ in metadata patterns; query passes such patterns to LIKE unchanged.
     */
    public String getIdentifierQuoteString() { return "\""; }
    public String getSearchStringEscape() { return "\\"; }
    public String getExtraNameCharacters() { return ""; }
    public String getSQLKeywords() { return ""; }
    public String getNumericFunctions() { return ""; }
    public String getStringFunctions() { return ""; }
    public String getSystemFunctions() { return ""; }
    public String getTimeDateFunctions() { return ""; }
    public String getSchemaTerm() { return "schema"; }
    public String getProcedureTerm() { return "procedure"; }
    public String getCatalogTerm() { return "catalog"; }
    public String getCatalogSeparator() { return "."; }
    /**
     * Agrees with SolreroConnection, which refuses any result set type other than forward-only and
     * any concurrency other than read-only.
     */
    public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public boolean supportsResultSetConcurrency(int type, int concurrency) { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public boolean supportsConvert(int fromType, int toType) { return false; }
    public boolean allProceduresAreCallable() { return false; }
    public boolean allTablesAreSelectable() { return true; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }
    public boolean dataDefinitionCausesTransactionCommit() { return false; }
    public boolean dataDefinitionIgnoredInTransactions() { return false; }
    public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    public boolean generatedKeyAlwaysReturned() { return false; }
    public boolean isCatalogAtStart() { return false; }
    public boolean isReadOnly() { return true; }
    public boolean locatorsUpdateCopy() { return false; }
    /**
     * These null-handling and ordering answers are fixed constants, not read from the server.
     */
    public boolean nullPlusNonNullIsNull() { return true; }
    public boolean nullsAreSortedAtEnd() { return false; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedHigh() { return true; }
    public boolean nullsAreSortedLow() { return false; }
    /**
     * Unquoted identifiers are described as stored in lower case, so tools that follow this
     * lower-case names before passing them as patterns to getTables and getColumns.
     */
    public boolean storesLowerCaseIdentifiers() { return true; }
    public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    public boolean storesMixedCaseIdentifiers() { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() { return false; }
    public boolean storesUpperCaseIdentifiers() { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    public boolean supportsANSI92EntryLevelSQL() { return true; }
    public boolean supportsANSI92FullSQL() { return false; }
    public boolean supportsANSI92IntermediateSQL() { return false; }
    public boolean supportsAlterTableWithAddColumn() { return false; }
    public boolean supportsAlterTableWithDropColumn() { return false; }
    /**
     * Batches are declared unsupported, matching addBatch on the prepared statement, which throws
     * a read-only error.
     */
    public boolean supportsBatchUpdates() { return false; }
    public boolean supportsCatalogsInDataManipulation() { return false; }
    public boolean supportsCatalogsInIndexDefinitions() { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
    public boolean supportsCatalogsInProcedureCalls() { return false; }
    public boolean supportsCatalogsInTableDefinitions() { return false; }
    public boolean supportsColumnAliasing() { return true; }
    public boolean supportsConvert() { return false; }
    public boolean supportsCoreSQLGrammar() { return false; }
    public boolean supportsCorrelatedSubqueries() { return true; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
    public boolean supportsDataManipulationTransactionsOnly() { return false; }
    public boolean supportsDifferentTableCorrelationNames() { return false; }
    public boolean supportsExpressionsInOrderBy() { return true; }
    public boolean supportsExtendedSQLGrammar() { return false; }
    public boolean supportsFullOuterJoins() { return true; }
    public boolean supportsGetGeneratedKeys() { return false; }
    public boolean supportsGroupBy() { return true; }
    public boolean supportsGroupByBeyondSelect() { return true; }
    public boolean supportsGroupByUnrelated() { return true; }
    public boolean supportsIntegrityEnhancementFacility() { return false; }
    public boolean supportsLikeEscapeClause() { return true; }
    public boolean supportsLimitedOuterJoins() { return true; }
    public boolean supportsMinimumSQLGrammar() { return true; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
    public boolean supportsMultipleOpenResults() { return false; }
    public boolean supportsMultipleResultSets() { return false; }
    public boolean supportsMultipleTransactions() { return false; }
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsNonNullableColumns() { return true; }
    public boolean supportsOpenCursorsAcrossCommit() { return false; }
    public boolean supportsOpenCursorsAcrossRollback() { return false; }
    public boolean supportsOpenStatementsAcrossCommit() { return false; }
    public boolean supportsOpenStatementsAcrossRollback() { return false; }
    public boolean supportsOrderByUnrelated() { return true; }
    public boolean supportsOuterJoins() { return true; }
    public boolean supportsPositionedDelete() { return false; }
    public boolean supportsPositionedUpdate() { return false; }
    /**
     * Savepoints and transactions are declared unsupported, matching the connection, whose
     * savepoint methods throw and whose commit and rollback do nothing.
     */
    public boolean supportsSavepoints() { return false; }
    public boolean supportsSchemasInDataManipulation() { return true; }
    public boolean supportsSchemasInIndexDefinitions() { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
    public boolean supportsSchemasInProcedureCalls() { return false; }
    public boolean supportsSchemasInTableDefinitions() { return false; }
    public boolean supportsSelectForUpdate() { return false; }
    public boolean supportsStatementPooling() { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    public boolean supportsStoredProcedures() { return false; }
    public boolean supportsSubqueriesInComparisons() { return true; }
    public boolean supportsSubqueriesInExists() { return true; }
    public boolean supportsSubqueriesInIns() { return true; }
    public boolean supportsSubqueriesInQuantifieds() { return true; }
    public boolean supportsTableCorrelationNames() { return true; }
    public boolean supportsTransactions() { return false; }
    public boolean supportsUnion() { return true; }
    public boolean supportsUnionAll() { return true; }
    public boolean usesLocalFilePerTable() { return false; }
    public boolean usesLocalFiles() { return false; }
    public boolean deletesAreDetected(int type) { return false; }
    public boolean insertsAreDetected(int type) { return false; }
    public boolean othersDeletesAreVisible(int type) { return false; }
    public boolean othersInsertsAreVisible(int type) { return false; }
    public boolean othersUpdatesAreVisible(int type) { return false; }
    public boolean ownDeletesAreVisible(int type) { return false; }
    public boolean ownInsertsAreVisible(int type) { return false; }
    public boolean ownUpdatesAreVisible(int type) { return false; }
    public boolean updatesAreDetected(int type) { return false; }
    /**
     * False for every level, including TRANSACTION_NONE, which getDefaultTransactionIsolation
     * reports.
     */
    public boolean supportsTransactionIsolationLevel(int type) { return false; }
    /**
     * Zero is the JDBC answer for a limit that is unknown or absent.
     */
    public int getMaxBinaryLiteralLength() { return 0; }
    public int getMaxCatalogNameLength() { return 0; }
    public int getMaxCharLiteralLength() { return 0; }
    public int getMaxColumnNameLength() { return 0; }
    public int getMaxColumnsInGroupBy() { return 0; }
    public int getMaxColumnsInIndex() { return 0; }
    public int getMaxColumnsInOrderBy() { return 0; }
    public int getMaxColumnsInSelect() { return 0; }
    public int getMaxColumnsInTable() { return 0; }
    public int getMaxConnections() { return 0; }
    public int getMaxCursorNameLength() { return 0; }
    public int getMaxIndexLength() { return 0; }
    public int getMaxProcedureNameLength() { return 0; }
    public int getMaxRowSize() { return 0; }
    public int getMaxSchemaNameLength() { return 0; }
    public int getMaxStatementLength() { return 0; }
    public int getMaxStatements() { return 0; }
    public int getMaxTableNameLength() { return 0; }
    public int getMaxTablesInSelect() { return 0; }
    public int getMaxUserNameLength() { return 0; }
    /**
     * Never a wrapper: unwrap throws for every interface, in line with isWrapperFor.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { throw SqlStates.unsupported("Not a wrapper for " + iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) { return false; }
}
