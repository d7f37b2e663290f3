/*
 * Maps a DownloadItemData.DownloadStatus to its integer id and back, with the reverse lookup done
 * by the status companion's fromId.
 */
package com.syrenor.dao.gen;

public final class DownloadItemKeyConverter {
   public Integer idOf(DownloadItemData.DownloadStatus entityProperty) {
      return entityProperty.getId();
   }

   public DownloadItemData.DownloadStatus fromCode(int id) {
      return DownloadItemData.DownloadStatus.Companion.fromId(id);
   }
}
