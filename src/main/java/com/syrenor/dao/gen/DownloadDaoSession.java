package com.syrenor.dao.gen;

import com.sysatro.dao.DaoManager;
import com.sysatro.dao.config.DaoConfig;
import com.sysatro.query.sqlite.Database;
import com.sysatro.dao.identityscope.IdentityScopeType;

public final class DownloadDaoSession extends DaoManager {
   /**
    * Field initializers run after super(db), so getDatabase() already returns the session database
    * here.
    */
   private final DaoConfig downloadDataConfig = new DaoConfig(this.getDatabase(), "download_data", DownloadItemDataDao.Properties.instance.getAllProperties());
   private final DownloadItemDataDao downloadItemDao;
   private final DaoConfig tablesVersionConfig;
   private final DownloadTablesVersionDao tablesVersionDao;

   public DownloadDaoSession(Database db, IdentityScopeType type) {
      super(db);
      // The identity scope must be set on each config before the DAO built from it.
      this.downloadDataConfig.initIdentityScope(type);
      this.tablesVersionConfig = new DaoConfig(this.getDatabase(), "tables_version", DownloadTablesVersionDao.Properties.INSTANCE.getAllColumns());
      this.tablesVersionConfig.initIdentityScope(type);
      this.downloadItemDao = new DownloadItemDataDao(this.downloadDataConfig, this);
      this.tablesVersionDao = new DownloadTablesVersionDao(this.tablesVersionConfig, this);
      // Registering maps each entity class to its DAO, so generic session calls on an entity reach
      // the right one.
      this.registerDao(DownloadItemData.class, this.downloadItemDao);
      this.registerDao(DownloadTablesVersion.class, this.tablesVersionDao);
   }

   public final DownloadItemDataDao getDownloadItemDao() {
      return this.downloadItemDao;
   }

   public final DownloadTablesVersionDao getTablesVersionDao() {
      return this.tablesVersionDao;
   }
}
