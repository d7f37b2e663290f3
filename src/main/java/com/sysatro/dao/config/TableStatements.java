/*
 * Generates and caches the SQL for one table's insert, update, delete, count and select operations
 * from its column and key lists. The four statements are compiled through the Database when first
 * asked for and then reused. The two select strings are built once and returned as plain text for
 * raw queries. Table and column names are wrapped in double quotes, and key conditions join every
 * key column with AND.
 */
package com.sysatro.dao.config;

import com.sysatro.query.sqlite.Database;
import com.sysatro.query.sqlite.Statement;

/**
 * The SQL of one table, built from its column list. Statements are compiled on first use, so a
 * config may be made for a table that does not exist yet. Values are always bound to ? slots.
 */
public final class TableStatements {
    private final Database db;
    private final String tableName;
    /**
     * The order of these columns fixes the bind slots of the insert and update statements and the
     * column order of select results.
     */
    private final String[] allColumns;
    /**
     * Update, delete and select-by-key use these columns for their WHERE clause, so each of those
     * needs at least one key column to have a condition.
     */
    private final String[] pkColumns;

    private Statement insertStatement;
    private Statement updateStatement;
    private Statement deleteStatement;
    private Statement countStatement;
    private String selectAll;
    private String selectByKey;

    public TableStatements(Database db, String tableName, String[] allColumns, String[] pkColumns) {
        this.db = db;
        this.tableName = tableName;
        this.allColumns = allColumns;
        this.pkColumns = pkColumns;
    }

    public Statement getInsertStatement() {
        if (insertStatement == null) {
            // For a table note with columns _id and text, this yields INSERT INTO "note"
            // ("_id","text") VALUES (?,?).
            StringBuilder sb = new StringBuilder("INSERT INTO \"").append(tableName).append("\" (");
            appendColumns(sb, null, allColumns);
            sb.append(") VALUES (");
            for (int i = 0; i < allColumns.length; i++) {
                sb.append(i > 0 ? ",?" : "?");
            }
            sb.append(')');
            // Compiling happens outside the lock, so two threads may both compile, and only the
            // first to enter the block stores its statement.
            Statement stmt = db.compileStatement(sb.toString());
            synchronized (this) {
                if (insertStatement == null) {
                    insertStatement = stmt;
                }
            }
            // The thread whose statement lost closes it, which leaves one open statement of each
            // kind.
            if (insertStatement != stmt) {
                stmt.close();
            }
        }
        return insertStatement;
    }

    /**
     * Binds every column at 1..n, then the key at n + 1.
     */
    public Statement getUpdateStatement() {
        if (updateStatement == null) {
            StringBuilder sb = new StringBuilder("UPDATE \"").append(tableName).append("\" SET ");
            for (int i = 0; i < allColumns.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                // With the same columns and key _id, the result is UPDATE "note" SET
                // "_id"=?,"text"=? WHERE "_id"=?.
                sb.append('"').append(allColumns[i]).append("\"=?");
            }
            sb.append(" WHERE ");
            appendKeyCondition(sb, null);
            Statement stmt = db.compileStatement(sb.toString());
            synchronized (this) {
                if (updateStatement == null) {
                    updateStatement = stmt;
                }
            }
            if (updateStatement != stmt) {
                stmt.close();
            }
        }
        return updateStatement;
    }

    public Statement getDeleteStatement() {
        if (deleteStatement == null) {
            // With key _id, the result is DELETE FROM "note" WHERE "_id"=?, with the key bound at
            // slot 1.
            StringBuilder sb = new StringBuilder("DELETE FROM \"").append(tableName).append("\" WHERE ");
            appendKeyCondition(sb, null);
            Statement stmt = db.compileStatement(sb.toString());
            synchronized (this) {
                if (deleteStatement == null) {
                    deleteStatement = stmt;
                }
            }
            if (deleteStatement != stmt) {
                stmt.close();
            }
        }
        return deleteStatement;
    }

    public Statement getCountStatement() {
        if (countStatement == null) {
            // Counts every row and binds nothing.
            Statement stmt = db.compileStatement("SELECT COUNT(*) FROM \"" + tableName + "\"");
            synchronized (this) {
                if (countStatement == null) {
                    countStatement = stmt;
                }
            }
            if (countStatement != stmt) {
                stmt.close();
            }
        }
        return countStatement;
    }

    /**
     * Selects every column in declaration order from the table under the alias T.
     */
    public String getSelectAll() {
        if (selectAll == null) {
            StringBuilder sb = new StringBuilder("SELECT ");
            appendColumns(sb, "T", allColumns);
            sb.append(" FROM \"").append(tableName).append("\" T");
            selectAll = sb.toString();
        }
        return selectAll;
    }

    public String getSelectByKeySql() {
        if (selectByKey == null) {
            // Reuses getSelectAll so both use the T alias, and the key slots start at 1.
            StringBuilder sb = new StringBuilder(getSelectAll()).append(" WHERE ");
            appendKeyCondition(sb, "T");
            selectByKey = sb.toString();
        }
        return selectByKey;
    }

    /**
     * A null alias gives bare quoted names, as the write statements need, while "T" gives T."col"
     * for the selects.
     */
    private static void appendColumns(StringBuilder sb, String alias, String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (alias != null) {
                sb.append(alias).append('.');
            }
            sb.append('"').append(columns[i]).append('"');
        }
    }

    private void appendKeyCondition(StringBuilder sb, String alias) {
        for (int i = 0; i < pkColumns.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            if (alias != null) {
                sb.append(alias).append('.');
            }
            sb.append('"').append(pkColumns[i]).append("\"=?");
        }
    }
}
