/*
 * Links a map of BookmarkNodes into a tree once, at construction, and indexes them by id.
 * buildTree attaches each node to its parent when that parent is in the source map, and also to a
 * fresh root node when its parent id equals the root's id. getRoot and getNodeById read only the
 * resulting index, so later changes to the source map are not indexed.
 */
package com.syrenor.spn.bookmark;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BookmarkTree {
   private Map<String, BookmarkNode> nodesById = new HashMap<>();
   private Map<String, ? extends BookmarkNode> source;

   public BookmarkTree(Map<String, ? extends BookmarkNode> source) {
      this.source = source;
      buildTree();
   }

   private void buildTree() {
      Set<? extends Map.Entry<String, ? extends BookmarkNode>> entrySet = source.entrySet();
      BookmarkNode root = new BookmarkNode();
      nodesById.put(root.getId(), root);
      for (Map.Entry<String, ? extends BookmarkNode> entry : entrySet) {
         BookmarkNode current = entry.getValue();
         String parentId = current.getParentId();
         // This changes the name on the source map's node itself.
         if ("0".equals(parentId) && "News".equals(current.getName())) {
            current.setName("Website Collection");
         }
         // A node can be attached twice, to the fresh root and to a source node with the same id,
         // when the source map holds an entry with the root's id.
         if (root.getId().equals(parentId)) {
            root.addChild(current);
         }
         BookmarkNode parent = source.get(parentId);
         if (parent != null) {
            parent.addChild(current);
         }
         // Children are added in the map's iteration order, and a source node sharing the root's
         // id replaces the fresh root in the index.
         nodesById.put(current.getId(), current);
      }
   }

   /**
    * Prefers the node stored under "0"; otherwise it takes the smallest id compared as numbers, so
    * ids "3" and "12" give "3". An id that does not parse as a long throws NumberFormatException.
    */
   public BookmarkNode getRoot() {
      BookmarkNode root = nodesById.get("0");
      if (root != null) {
         return root;
      }
      Set<Map.Entry<String, BookmarkNode>> entries = nodesById.entrySet();
      if (entries == null || entries.size() == 0) {
         return null;
      }
      // Fall back to the node with the smallest numeric id
      Map.Entry<String, BookmarkNode> firstNode = Collections.min(entries, new Comparator<Map.Entry<String, BookmarkNode>>() {
         @Override
         public int compare(Map.Entry<String, BookmarkNode> o, Map.Entry<String, BookmarkNode> t1) {
            return compareEntries(o, t1);
         }

         public int compareEntries(Map.Entry<String, ? extends BookmarkNode> entry1, Map.Entry<String, ? extends BookmarkNode> entry2) {
            return Long.compare(Long.valueOf(entry1.getValue().getId()), Long.valueOf(entry2.getValue().getId()));
         }
      });
      return firstNode.getValue();
   }

   public BookmarkNode getNodeById(String id) {
      return nodesById.get(id);
   }
}
