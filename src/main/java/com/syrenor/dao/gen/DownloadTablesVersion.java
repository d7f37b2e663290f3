package com.syrenor.dao.gen;

/**
 * Row of tables_version. The id stays null until an insert assigns it.
 */
public final class DownloadTablesVersion {
   public static final DownloadTablesVersion.Companion Companion = new DownloadTablesVersion.Companion();
   private DownloadTablesVersionDao tablesVersionDao;
   private DownloadDaoSession daoSession;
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

   public DownloadTablesVersion() {
   }

   public DownloadTablesVersion(Long id, int downloadData) {
      this.id = id;
      this.downloadData = downloadData;
   }

   /**
    * Called from DownloadTablesVersionDao.attachEntity.
    */
   public final void __setDaoSession(DownloadDaoSession daoSession) {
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
