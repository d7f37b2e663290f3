/*
 * Wraps a FavoriteItem as a BookmarkNode, taking the node id from its sync time, the name from its
 * title and the parent id from its version.
 */
package com.syrenor.spn.bookmark;

import com.syrenor.dao.gen.FavoriteItem;

public class BookmarkRecordNode extends BookmarkNode {
   private FavoriteItem record;

   public BookmarkRecordNode(FavoriteItem record) {
      this.record = record;
      fillFromRecord();
   }

   /**
    * Copies plain node fields and leaves record null; BookmarkFolderAdapter draws such a node only
    * when its id is "0".
    */
   public BookmarkRecordNode(BookmarkNode node) {
      this.id = node.getId();
      this.name = node.getName();
      this.parentId = node.getParentId();
      this.level = node.getLevel();
      this.children = node.getChildren();
   }

   private void fillFromRecord() {
      this.id = String.valueOf(this.record.getSyncTime());
      this.name = this.record.getTitle();
      this.parentId = String.valueOf(this.record.getVersion());
   }

   public FavoriteItem getRecord() {
      return record;
   }
}
