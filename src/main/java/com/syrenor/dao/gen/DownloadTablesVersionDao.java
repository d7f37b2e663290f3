package com.syrenor.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import com.sysatro.dao.AbstractDao;
import com.sysatro.dao.Column;
import com.sysatro.dao.config.DaoConfig;
import com.sysatro.query.sqlite.Database;
import com.sysatro.query.sqlite.Statement;

/**
 * DAO for tables_version. The key is the _id column, a Long that is null before insert.
 */
public final class DownloadTablesVersionDao extends AbstractDao<DownloadTablesVersion, Long> {
   public static final DownloadTablesVersionDao.Companion companion = new DownloadTablesVersionDao.Companion();
   private final DownloadDaoSession daoSession;

   public DownloadTablesVersionDao(DaoConfig config, DownloadDaoSession daoSession) {
      super(config, daoSession);
      this.daoSession = daoSession;
   }

   @Override
   protected void bindValues(Statement stmt, DownloadTablesVersion entity) {
      entity.beforeBindValues();
      // Bindings are cleared first so nothing is left over from the previous entity. With no id,
      // parameter 1 stays NULL and SQLite assigns the next AUTOINCREMENT value.
      stmt.clearBindings();
      Long id = entity.getId();
      if(id != null) {
         stmt.bindLong(1, id.longValue());
      }

      // Statement parameters are 1-based, so download_data is parameter 2 while its cursor column
      // is offset + 1.
      stmt.bindLong(2, entity.getDownloadData());
   }

   @Override
   protected void bindValues(SQLiteStatement stmt, DownloadTablesVersion entity) {
      entity.beforeBindValues();
      stmt.clearBindings();
      Long id = entity.getId();
      if(id != null) {
         stmt.bindLong(1, id.longValue());
      }

      stmt.bindLong(2, entity.getDownloadData());
   }

   @Override
   protected void onAttach(DownloadTablesVersion entity) {
      super.onAttach(entity);
      entity.__setDaoSession(this.daoSession);
   }

   @Override
   public Long readKeyAt(Cursor cursor, int offset) {
      Long key;
      // Column offset + 0 is _id, and NULL gives a null key.
      if(cursor.isNull(offset + 0)) {
         key = null;
      } else {
         key = Long.valueOf(cursor.getLong(offset + 0));
      }

      return key;
   }

   @Override
   public DownloadTablesVersion readRow(Cursor cursor, int offset) {
      Long id;
      if(cursor.isNull(offset + 0)) {
         id = null;
      } else {
         id = Long.valueOf(cursor.getLong(offset + 0));
      }

      DownloadTablesVersion entity = new DownloadTablesVersion(id, cursor.getInt(offset + 1));
      return entity;
   }

   @Override
   protected void updateEntityFromCursor(Cursor cursor, DownloadTablesVersion entity, int offset) {
      Long id;
      if(cursor.isNull(offset + 0)) {
         id = null;
      } else {
         id = Long.valueOf(cursor.getLong(offset + 0));
      }

      entity.setId(id);
      entity.setDownloadData(cursor.getInt(offset + 1));
   }

   @Override
   protected Long updateKeyAfterInsert(DownloadTablesVersion entity, long rowId) {
      entity.setId(Long.valueOf(rowId));
      return Long.valueOf(rowId);
   }

   @Override
   public Long getPrimaryKey(DownloadTablesVersion entity) {
      return entity.getId();
   }

   @Override
   protected boolean hasKey(DownloadTablesVersion entity) {
      boolean result;
      if(entity.getId() != null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public boolean shouldSetKeyOnInsert() {
      return true;
   }

   public static final class Companion {
      private Companion() {
      }

      // Only the download_data column has a default value ("0").
      public final String getDefaultValue(Column property) {
         String name = property.getName();
         // Matches DEFAULT 0 in createTable.
         return name.equals("download_data") ? "0" : null;
      }

      public final boolean isDownloadDataColumn(Column property) {
         boolean result;
         if(property.getName().equals("download_data")) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }

      public final void createTable(Database db, boolean ifNotExists) {
         StringBuilder sql = new StringBuilder();
         sql.append("CREATE TABLE ");
         String constraint;
         // With ifNotExists, a repeated call leaves an existing table untouched instead of
         // failing.
         if(ifNotExists) {
            constraint = "IF NOT EXISTS ";
         } else {
            constraint = "";
         }

         sql.append(constraint);
         // Column order here must match the Column ordinals and the cursor offsets read above.
         sql.append("\"tables_version\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"download_data\" INTEGER NOT NULL DEFAULT 0 );");
         String statement = sql.toString();
         db.execSQL(statement);
      }
   }

   public static final class Properties {
      public static final DownloadTablesVersionDao.Properties INSTANCE = new DownloadTablesVersionDao.Properties();
      /**
       * Property "id" maps to SQL column "_id", and the true flag marks the primary key.
       */
      private static final Column idProperty = new Column(0, long.class, "id", true, "_id");
      private static final Column downloadDataProperty = new Column(1, int.class, "download_data", false, "download_data");

      private Properties() {
      }

      public final Column[] getAllColumns() {
         return new Column[]{idProperty, downloadDataProperty};
      }
   }
}
