/*
 * Maps a DownloadItemData.AfterEffects value to its integer id and back, with the reverse lookup
 * done by the companion's fromId.
 */
package com.syrenor.dao.gen;

public final class DownloadItemTypeConverter {
   public Integer idOf(DownloadItemData.AfterEffects entityProperty) {
      return entityProperty.getId();
   }

   public DownloadItemData.AfterEffects fromCode(int id) {
      return DownloadItemData.AfterEffects.Companion.fromId(id);
   }
}
