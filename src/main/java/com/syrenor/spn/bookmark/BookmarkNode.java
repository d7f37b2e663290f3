package com.syrenor.spn.bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder in the bookmark tree. A new node is the root: id "0", no parent, level 0.
 */
public class BookmarkNode {
   protected String id = "0";
   protected String name;
   protected String parentId;
   protected int level;
   protected List<BookmarkNode> children = new ArrayList<>();

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getParentId() {
      return parentId;
   }

   public int getLevel() {
      return level;
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public List<BookmarkNode> getChildren() {
      return children;
   }

   public void addChild(BookmarkNode child) {
      children.add(child);
   }
}
