/*
 * Renders a list of BookmarkRecordNode entries as folder rows for an AdapterView, one row per
 * node, indented by the node's level. The caller supplies the nodes with setItems and the active
 * folder id with setCurrentFolderId. getView gives a checked background and a hidden icon to the
 * row whose record's sync time equals that id, or to the record-less root row when the id is 0.
 * The list itself does not handle row clicks: each row's container gets an ItemClickListener that
 * forwards to the parent AdapterView's OnItemClickListener.
 */
package com.syrenor.spn.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.util.DisplayUtils;
import com.syrenor.dao.gen.FavoriteItem;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;

public class BookmarkFolderAdapter extends BaseAdapter {
   private Context context;
   /**
    * Compared against each record's sync time in getView; the value 0 selects the root row
    * instead.
    */
   private long currentFolderId = 0;
   private int selectedPosition = 0;
   /**
    * Id that a node without a record must carry to be drawn as the root row; any other record-less
    * node gets no view.
    */
   private String rootId = "0";
   private ArrayList<BookmarkRecordNode> items = new ArrayList<BookmarkRecordNode>();

   public BookmarkFolderAdapter(Context context) {
      this.context = context;
   }

   public void setCurrentFolderId(long currentFolderId) {
      this.currentFolderId = currentFolderId;
   }

   /**
    * A null argument empties the list currently held. Otherwise the caller's list is kept by
    * reference, so later changes to it show up in getCount and getView, and a later null call
    * clears the caller's list as well.
    */
   public void setItems(ArrayList<BookmarkRecordNode> items){
      if (items == null){
         this.items.clear();
      } else {
         this.items = items;
      }
   }

   @Override
   public int getCount() {
      return items == null ? 0 : items.size();
   }

   @Override
   public Object getItem(int i) {
      return getItemAt(i);
   }

   /**
    * Returns null only for an empty list; an index outside a non-empty list throws from
    * ArrayList.get.
    */
   public BookmarkRecordNode getItemAt(int i) {
      if (items != null && items.size() > 0){
         return items.get(i);
      }

      return null;
   }

   /**
    * Positions double as ids, matching the id that ItemClickListener passes on.
    */
   @Override
   public long getItemId(int i) {
      return i;
   }

   @Override
   public View getView(int i, View convertView, ViewGroup viewGroup) {
      ViewHolder holder;
      // A recycled row is reused only if it carries the holder tag set below, so findViewById runs
      // once per inflated row.
      if (convertView != null && convertView.getTag() != null) {
         holder = (ViewHolder) convertView.getTag();
      } else {
         convertView = LayoutInflater.from(context).inflate(R.layout.bookmark_folder_item, null);
         holder = new ViewHolder();
         holder.rootView = convertView.findViewById(R.id.root_folder_item);
         holder.itemContainer = convertView.findViewById(R.id.item_container);
         holder.imageContainer = (FrameLayout) convertView.findViewById(R.id.imageContent);
         holder.folderIcon = (ImageView) convertView.findViewById(R.id.folder_item_image);
         holder.titleView = (TextView) convertView.findViewById(R.id.folder_item_title);
         convertView.setTag(holder);
      }
      BookmarkRecordNode node = getItemAt(i);
      if (node == null) {
         return null;
      }

      int level = node.getLevel();
      FavoriteItem record = node.getRecord();
      // A node without a record is valid only as the root; any other record-less node yields no
      // view.
      boolean isRootNode = false;
      if (record == null && node.getId().equals(rootId)) {
         isRootNode = true;
      } else if (record == null) {
         return null;
      }

      // Each branch sets both the background and the icon visibility because a recycled row still
      // shows the state from its previous position.
      if (!isRootNode) {
         if (record.getSyncTime() == this.currentFolderId) {
            holder.imageContainer.setBackgroundResource(R.drawable.abc_edit_list_checked_d);
            holder.folderIcon.setVisibility(View.GONE);
            selectedPosition = i;
         } else {
            holder.imageContainer.setBackgroundResource(R.drawable.history_circle_background);
            holder.folderIcon.setVisibility(View.VISIBLE);
         }
      } else if (currentFolderId == 0) {
         holder.imageContainer.setBackgroundResource(R.drawable.abc_edit_list_checked_d);
         holder.folderIcon.setVisibility(View.GONE);
         selectedPosition = i;
      } else {
         holder.imageContainer.setBackgroundResource(R.drawable.history_circle_background);
         holder.folderIcon.setVisibility(View.VISIBLE);
      }
      applyIndent(holder.itemContainer, level);
      holder.rootView.setClickable(true);

      if (isRootNode) {
         holder.titleView.setText(node.getName());
      } else {
         holder.titleView.setText(!TextUtils.isEmpty(record.getTitle()) ? record.getTitle() : "");
      }
      // The parent must be an AdapterView or the cast throws. A new listener is made on every bind
      // so that the captured position matches the row's current position.
      holder.itemContainer.setOnClickListener(new ItemClickListener((AdapterView) viewGroup, holder.itemContainer, i, i));
      return convertView;
   }

   /**
    * Left margin = dpToPx(16) + level × fav_folder_space, keeping the other margins. For example,
    * if dpToPx gives 32 and the dimension is 24 px, level 2 gets 32 + 48 = 80 px. A negative level
    * leaves the layout params untouched.
    */
   private void applyIndent(View container, int level) {
      if (level < 0) {
         return;
      }
      // The cast assumes that the container sits in a LinearLayout; when it has no params yet,
      // MATCH_PARENT params are created.
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
      if (params == null) {
         params = new LinearLayout.LayoutParams(
               LinearLayout.LayoutParams.MATCH_PARENT,
               LinearLayout.LayoutParams.MATCH_PARENT);
      }
      int padding = context.getResources().getDimensionPixelSize(R.dimen.fav_folder_space);
      params.setMargins(DisplayUtils.dpToPx(context, 16.0f) + level * padding, params.topMargin, params.rightMargin, params.bottomMargin);
      container.setLayoutParams(params);
   }

   /**
    * Caches a row's child views and is stored as the row's tag, so a recycled row skips the
    * lookups.
    */
   private static class ViewHolder {
      private View rootView;
      private FrameLayout imageContainer;
      private ImageView folderIcon;
      private View itemContainer;
      private TextView titleView;
   }

   private class ItemClickListener implements View.OnClickListener {
      private int position;
      private AdapterView parent;
      private View view;
      private int itemId;

      public ItemClickListener(AdapterView parent, View view, int position, int itemId) {
         this.position = position;
         this.parent = parent;
         this.view = view;
         this.itemId = itemId;
      }

      @Override
      public void onClick(View view) {
         // The listener is looked up at click time, so one set after binding still receives
         // clicks; with none set, the click does nothing.
         AdapterView.OnItemClickListener listener = parent.getOnItemClickListener();
         if (listener != null) {
            listener.onItemClick(parent, this.view, position, itemId);
         }
      }
   }
}
