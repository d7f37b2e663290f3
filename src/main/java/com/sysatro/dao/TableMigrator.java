/*
 * Migrates tables to the schema described by dao configs while keeping their data, building SQL
 * from each config's table name and column properties. migrate runs the steps in a fixed order.
 * The private helpers rely on three callbacks that every config must supply: one that creates its
 * table, one that tells whether a column is not-null, and one that gives the column's default
 * value. readColumnValues and saveColumnValues are a separate pair: the first reads a table's
 * first row as integers, and the second writes such a map back as one row.
 */
package com.sysatro.dao;

import android.database.Cursor;
import android.text.TextUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import com.sysatro.dao.config.DaoConfig;
import com.sysatro.query.sqlite.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TableMigrator {
    public static final TableMigrator INSTANCE = new TableMigrator();

    private TableMigrator() {

    }

    // Moves each table aside to a _TEMP copy, recreates it and copies the known columns back.
    public final void migrate(Database db, DaoConfig... configs) {
        // Order matters: the first create makes sure each table exists before its columns are
        // read, and nulls are filled so not-null columns can be copied. Renaming frees the names,
        // so the second create builds fresh tables instead of being skipped by the if-not-exists
        // flag.
        Intrinsics.checkParameterIsNotNull(db, "db");
        Intrinsics.checkParameterIsNotNull(configs, "configs");
        createTables(db, true, configs);
        fillDefaults(db, configs);
        renameTables(db, configs);
        createTables(db, true, configs);
        recreateTables(db, configs);
    }

    /**
     * Returns at once when there are no configs; a config without a create callback throws
     * IllegalArgumentException, and tables for earlier configs are already created by then.
     */
    private final void createTables(Database db, boolean ifNotExists, DaoConfig... daoConfig) {
        if (daoConfig.length == 0) return;
        for (DaoConfig dao : daoConfig) {
            Function2<Database,Boolean,Unit> listener = dao.getModifiedListener();
            if (listener == null)
                throw new IllegalArgumentException("createTable can not been null!!");

            listener.invoke(db, ifNotExists);
        }
    }

    private final void fillDefaults(Database db, DaoConfig... daoConfig) {
        for (DaoConfig dao : daoConfig) {
            String tableName = dao.getTableName();
            List<String> columnsList = getColumnNames(db, tableName);
            for (int l = dao.getProperties().length, j = 0; j < l; j++) {
                String columnName = dao.getProperties()[j].getColumnName();
                // Only columns present in the existing table and judged not-null are touched.
                // Example: table T, column age, no default gives UPDATE "T" SET "age" = '0' WHERE
                // "age" IS NULL; the value is written as a quoted literal.
                if (columnsList.contains(columnName) && isNotNullColumn(dao, dao.getProperties()[j])) {
                    String sb = "UPDATE \"" + tableName + "\" SET \"" + columnName + "\" = '" + defaultValueOrZero(dao, dao.getProperties()[j]) + "' WHERE \"" + columnName + "\" IS NULL;";
                    Intrinsics.checkExpressionValueIsNotNull(sb, "stringBuilder.toString()");
                    db.execSQL(sb);
                }
            }
        }
    }

    private final void renameTables(Database db, DaoConfig... daoConfig) {
        for (DaoConfig dao : daoConfig) {
            String tableName = dao.getTableName();
            String tempTableName = dao.getTableName() + "_TEMP";
            // Requires that no table with the _TEMP name exists yet; the old rows stay in the
            // renamed table until recreateTables copies them.
            String sb = "ALTER TABLE \"" + tableName + "\" RENAME TO \"" + tempTableName + "\";";
            Intrinsics.checkExpressionValueIsNotNull(sb, "stringBuilder.toString()");
            db.execSQL(sb);
        }
    }

    private final void recreateTables(Database db, DaoConfig... daoConfig) {
        for (DaoConfig dao : daoConfig) {
            String tableName = dao.getTableName();
            String tmpTableName = dao.getTableName() + "_TEMP";
            List<String> columnsList = getColumnNames(db, tmpTableName);
            ArrayList<String> prorList = new ArrayList<>(dao.getProperties().length);
            ArrayList<String> prorListAs = new ArrayList<>(dao.getProperties().length);
            // Old columns are copied by name; a new not-null column with no default is filled with
            // 0; any other new column is left out, so the fresh table's own default applies.
            for (int l = dao.getProperties().length, j = 0; j < l; j++) {
                String columnName = dao.getProperties()[j].getColumnName();
                if (columnsList.contains(columnName)) {
                    prorList.add("\"" + columnName + "\"");
                    prorListAs.add("\"" + columnName + "\"");
                } else if (isNotNullColumn(dao, dao.getProperties()[j]) && getDefaultValue(dao, dao.getProperties()[j]) == null) {
                    prorList.add("\"" + columnName + "\"");
                    prorListAs.add("0 AS \"" + columnName + "\"");
                }
            }
            if (prorList.size() > 0) {
                // Example: old columns id and name, with properties id, name and age (not-null, no
                // default), give INSERT INTO "T" ("id","name","age") SELECT "id","name",0 AS "age"
                // FROM "T_TEMP"; with an empty list no INSERT runs, and the rows go away with the
                // dropped temp table.
                String sb = "INSERT INTO \"" + tableName + "\" (" + TextUtils.join(",", prorList) + ") SELECT " + TextUtils.join(",", prorListAs) + " FROM \"" + tmpTableName + "\";";
                Intrinsics.checkExpressionValueIsNotNull(sb, "stringBuilder.toString()");
                db.execSQL(sb);
            }
            String dropTableStringBuilder = "DROP TABLE \"" + tmpTableName + "\"";
            Intrinsics.checkExpressionValueIsNotNull(dropTableStringBuilder, "dropTableStringBuilder.toString()");
            db.execSQL(dropTableStringBuilder);
        }
    }

    /**
     * Throws IllegalArgumentException when the config has no not-null filter.
     */
    private final boolean isNotNullColumn(DaoConfig dao, Column property) {
        Function1<Column,Boolean> isTrue = dao.getPropertyFilter();
        if (isTrue == null)
            throw new IllegalArgumentException("isPropertyNotNull can not been null!!");

        return isTrue.invoke(property);
    }

    /**
     * A null or empty default becomes 0.
     */
    private final String defaultValueOrZero(DaoConfig dao, Column property) {
        String defaultValue = getDefaultValue(dao, property);
        return (defaultValue == null || defaultValue.length() == 0) ? "0" : defaultValue;
    }

    /**
     * Reads the default through getColumnNameGetter; a null result means no default, and a missing
     * getter throws IllegalArgumentException.
     */
    private final String getDefaultValue(DaoConfig dao, Column property) {
        Function1<Column,String> defaultValue = dao.getColumnNameGetter();
        if (defaultValue == null)
            throw new IllegalArgumentException("getPropertyDefValue can not been null!!");

        return defaultValue.invoke(property);
    }

    private final List<String> getColumnNames(Database db, String tableName) {
        List<String> columnNames = null;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns the column names without reading any rows; a failing query, such as
            // one on a missing table, is printed and yields an empty list.
            cursor = db.rawQuery("SELECT * FROM \"" + tableName + "\" limit 0", (String[]) null);
            if(cursor != null && cursor.getColumnCount() > 0) {
                String[] arr =  cursor.getColumnNames();
                columnNames = Arrays.asList(Arrays.copyOf(arr, arr.length));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return columnNames != null ? columnNames : new ArrayList<String>();
    }

    public final Map<String,Integer> readColumnValues(Database db, String tableName) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        Intrinsics.checkParameterIsNotNull(tableName, "tableName");
        Hashtable<String, Integer> map = new Hashtable<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM \"" + tableName + "\" limit 1", (String[]) null);
            // Only the first row is read, each column through getInt; an empty table or a failing
            // query gives an empty map.
            if(cursor != null && cursor.getColumnCount() > 0 && cursor.moveToNext()) {
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    map.put(columnName, cursor.getInt(i));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    public final void saveColumnValues(Database db, Map<String, Integer> columnValueMap, String tableName) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        Intrinsics.checkParameterIsNotNull(tableName, "tableName");
        // A null or empty map writes nothing. Keys and values are added in the same loop so they
        // stay aligned; for example {ver=3} gives INSERT OR REPLACE INTO "T" ("ver") VALUES ('3');
        if (columnValueMap != null && !columnValueMap.isEmpty()) {
            Iterator<Map.Entry<String, Integer>> iter = columnValueMap.entrySet().iterator();
            ArrayList<String> cols = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();

            while(iter.hasNext()) {
                Map.Entry<String, Integer> item = iter.next();
                cols.add("\"" + item.getKey() + "\"");
                values.add("'" + item.getValue().intValue() + "'");
            }

            String sb = "INSERT OR REPLACE INTO \"" + tableName + "\" (" +  TextUtils.join(",", cols) + ") VALUES (" + TextUtils.join(",", values) + ");";
            Intrinsics.checkExpressionValueIsNotNull(sb, "stringBuilder.toString()");
            db.execSQL(sb);
        }
    }
}
