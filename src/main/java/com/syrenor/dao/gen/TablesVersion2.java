package com.syrenor.dao.gen;

/**
 * Row of tables_version. The id stays null until an insert assigns it.
 */
public final class TablesVersion2 {
   public static final TablesVersion2.Companion Companion = new TablesVersion2.Companion();
   private TablesVersionDao2 tablesVersionDao;
   private DaoSession2 daoSession;
   private Long id;
   private int downloadData;

   public final Long getId() {
      return this.id;
   }

   public final void setId(Long id) {
      this.id = id;
   }

   public final int getDownloadData() {
      return this.downloadData;
   }

   public final void setDownloadData(int downloadData) {
      this.downloadData = downloadData;
   }

   public TablesVersion2() {
   }

   public TablesVersion2(Long id, int downloadData) {
      this.id = id;
      this.downloadData = downloadData;
   }

   /**
    * Called from TablesVersionDao2.attachEntity.
    */
   public final void __setDaoSession(DaoSession2 daoSession) {
      this.daoSession = daoSession;
      this.tablesVersionDao = daoSession.getTablesVersionDao();
   }

   /**
    * Hook run first in each bindValues. It is empty here.
    */
   public final void beforeBindValues() {
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
