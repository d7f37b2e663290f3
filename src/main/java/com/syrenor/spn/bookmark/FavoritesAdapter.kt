/*
 * Turns a list of favorite records into rows of a list view, drawing folders with a count of their
 * child bookmarks and links with a loaded thumbnail. Selection lives in two places that must
 * agree: each record's enabled flag and the selectedItems set. The row toggle's listener, setData
 * and clearSelection keep the two in step. database has to be set before any folder row is drawn.
 * The row's more button replays the list's own item click, with an id shifted by listPadding.
 */
package com.syrenor.spn.bookmark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import com.syrenor.dao.gen.BookmarkDao
import com.syrenor.dao.gen.FavoriteItem
import com.syrenor.dao.gen.ItemType
import com.syrenor.process.UrlUtils
import com.syrenor.spn.history.FaviconRepository
import com.sysatro.imageload.ImageLoader
import com.syrenor.dao.gen.DaoSession
import free.speedvpn.video.downloader.R
import java.util.ArrayList
import java.util.HashSet

class FavoritesAdapter : BaseAdapter() {

    companion object {
        // Added to the position to form the id passed to the item click listener
        val listPadding = 4
    }

    /**
     * Must be assigned before getView binds a folder row, since the child count query dereferences
     * it with !! and throws otherwise.
     */
    var database: DaoSession? = null

    /**
     * Read on each bind to swap the move and more buttons and to set the toggle's focusability, so
     * a change only shows once rows are redrawn.
     */
    var selectionMode = false

    val items = ArrayList<FavoriteItem>()

    /**
     * Holds the records whose toggle is checked. setData replaces this with a new instance after
     * clearing the old one, so a caller holding the earlier reference ends up with an empty set.
     */
    var selectedItems = HashSet<FavoriteItem>()

    override fun getItem(position: Int): Any {
        return getRecord(position)
    }

    /**
     * This plain position differs from the id sent by the more button, which adds listPadding.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    fun getRecord(position: Int): FavoriteItem {
        return items[position]
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val record = getRecord(position)
        // Reuse an existing view, if we can
        var mViewHolder: ViewHolder
        // A view that is missing or has no ViewHolder tag gets a fresh inflate. Passing a null
        // parent means the layout root's layout params are not applied.
        if (view == null || view.tag == null) {

            val context = parent.context
            val rowView = LayoutInflater.from(context).inflate(R.layout.favorite_record_item, null)
            mViewHolder = ViewHolder(rowView)
            mViewHolder.root.tag = mViewHolder

        } else {
            mViewHolder = view.tag as ViewHolder
        }

        // Stored so that async image callbacks can check whether this holder still shows the same
        // record before starting a fallback load.
        mViewHolder.record = record

        if (record.isFolder) {
            // The folder icon is hidden while the record is checked, so the checked background in
            // the image container shows instead.
            mViewHolder.folderIcon.visibility = if (!record.enabled) View.VISIBLE else View.GONE
            mViewHolder.imageView.visibility = View.GONE
            // Counts bookmarks whose parentId equals this folder's syncTime and whose operation is
            // not FirstType's id. The query runs on every bind of a folder row.
            val linkItems = this@FavoritesAdapter.database!!.bookmarkDao.queryBuilder().where(
                BookmarkDao.Properties.INSTANCE.parentId.eq(record.syncTime),
                BookmarkDao.Properties.INSTANCE.operation.notEq(ItemType.FirstType.INSTANCE.id)
            ).count()
            // A count of 3 gives "3 collection" and 0 gives "No collection".
            mViewHolder.urlView.text = if (linkItems == 0L) "No collection" else "$linkItems collection"
        } else {

            bindThumbnail(record, mViewHolder)

            mViewHolder.imageView.visibility = if (!record.enabled) View.VISIBLE else View.GONE
            mViewHolder.folderIcon.visibility = View.GONE
            mViewHolder.urlView.text = UrlUtils.getDisplayUrl(record.url)
        }

        mViewHolder.moveButton.visibility = if (selectionMode) View.VISIBLE else View.GONE
        mViewHolder.moreButton.visibility = if (!selectionMode) View.VISIBLE else View.GONE

        mViewHolder.checkBox.tag = position
        mViewHolder.checkBox.isFocusable = selectionMode

        // Trimming every char <= ' ' means an all-blank title falls back to the url. A non-blank
        // title is shown untrimmed.
        val title = record.title.trim { it <= ' ' }
        mViewHolder.titleView.text = if (title.length > 0) record.title else record.url


        val listView: AdapterView<*> = parent as AdapterView<*>
        val root = mViewHolder.root
        val pos = position
        // For example, position 2 gives id 6.
        val posi = position + listPadding
        mViewHolder.moreButton.setOnClickListener(ParentItemClickListener(listView, root, pos, posi))


        // The listener is attached before isChecked is set below. A recycled toggle therefore
        // reports to this record, not to the one it showed before. It only fires when the checked
        // state actually changes.
        mViewHolder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            record.enabled = isChecked
            if (isChecked) selectedItems.add(record) else selectedItems.remove(record)
            mViewHolder.imageContainer.setBackgroundResource(if (isChecked) R.drawable.abc_edit_list_checked_d else R.drawable.history_circle_background)
        }
        mViewHolder.checkBox.isChecked = record.enabled

        return mViewHolder.root
    }

    // Loads the icon from the source that worked last; on failure falls back to the other one
    // and remembers it in displayMode when it succeeds.
    private fun bindThumbnail(record: FavoriteItem, mViewHolder: ViewHolder) {
        val BitmapLoader = l@{ key: String ->
            return@l FaviconRepository.findFavicon(
                if (key.startsWith("http")) key else "https://$key",
                false
            )
        }
        // A nonzero displayMode means the icon URL worked last time, so it is tried first. The
        // favicon lookup serves as the fallback.
        if (record.displayMode != 0) {
            ImageLoader.shared.load(UrlUtils.getIconUrl(if (record.url.startsWith("http")) record.url else "https://${record.url}"))
                .setPlaceholder(R.drawable.abc_default_web_d).cacheOnly().setCallback { _, success: Boolean, _ ->
                    if (!success) {
                        // Skips the fallback if the holder was rebound to another record while the
                        // first load was pending.
                        if (mViewHolder.record == record) {
                            ImageLoader.shared.loadWithTransform(record.url, BitmapLoader)
                                .setPlaceholder(R.drawable.abc_default_web_d)
                                .cacheOnly().setCallback { _, success: Boolean, _ ->
                                    if (success) {
                                        // Remembers that the favicon path worked, so later binds
                                        // try it first.
                                        record.displayMode = 0
                                    }
                                }.into(mViewHolder.imageView)
                        }
                    }
                }.into(mViewHolder.imageView)
        } else {
            ImageLoader.shared.loadWithTransform(record.url, BitmapLoader)
                .setPlaceholder(R.drawable.abc_default_web_d)
                .cacheOnly().setCallback { _, success: Boolean, _ ->
                    if (!success) {
                        if (mViewHolder.record == record) {
                            ImageLoader.shared.load(UrlUtils.getIconUrl(if (record.url.startsWith("http")) record.url else "https://${record.url}"))
                                .setPlaceholder(R.drawable.abc_default_web_d).cacheOnly().setCallback { _, success: Boolean, _ ->
                                    if (success) {
                                        // Remembers that the icon URL worked, so later binds go to
                                        // that branch first.
                                        record.displayMode = 1
                                    }
                                }.into(mViewHolder.imageView)
                        }
                    }
                }.into(mViewHolder.imageView)
        }
    }

    /**
     * A null list clears the rows but leaves selectedItems and every enabled flag untouched. For a
     * list, membership is decided by FavoriteItem equality. For example, if A and B were selected
     * and the new list is [A, C], the new set is {A}, C's flag is cleared, and B's flag is cleared
     * because B is no longer present.
     */
    fun setData(newItems: List<FavoriteItem>?) {
        if (newItems == null) {
            this.items.clear()
        } else {
            this.items.clear()
            this.items.addAll(newItems)

            val newSelected = HashSet<FavoriteItem>()
            for (newItem in newItems) {
                if (selectedItems.contains(newItem)) {
                    selectedItems.remove(newItem)
                    newSelected.add(newItem)
                } else {
                    newItem.enabled = false
                }
            }

            // These are the old selections missing from the new list. Their flags are reset so
            // they do not stay marked.
            for (oldItem in selectedItems) {
                oldItem.enabled = false
            }
            selectedItems.clear()

            selectedItems = newSelected
        }
    }

    fun getSelectedItemsCopy(): ArrayList<FavoriteItem> {
        return ArrayList(selectedItems)
    }

    /**
     * Also requires enabled, so an entry whose flag was cleared elsewhere is left out.
     */
    fun getSelectedFolders(): ArrayList<FavoriteItem> {
        return ArrayList(selectedItems.filter { x -> x.isFolder && x.enabled })
    }

    /**
     * Only records still in items have their flag cleared. Selected records no longer in the list
     * keep enabled set even though the set is emptied.
     */
    fun clearSelection() {
        val count = items.size
        for (i in 0 until count) {
            items[i].enabled = false
        }
        selectedItems.clear()
    }

    fun hasSelectedFolder(): Boolean {
        for (x in selectedItems)
            if (x.isFolder && x.enabled) return true
        return false
    }

    fun hasSelectedLink(): Boolean {
        for (x in selectedItems)
            if (!x.isFolder && x.enabled) return true
        return false
    }

    /**
     * Forwards a tap on the row's more button to the list's item click listener, passing the row
     * root, its position and the padded id. Nothing happens if no listener is set.
     */
    private inner class ParentItemClickListener(private val adapterView: AdapterView<*>, private val view: View, private val position: Int, private val id: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            val listener = adapterView.onItemClickListener
            listener?.onItemClick(adapterView, view, position, id.toLong())
        }

    }

    /**
     * checkNotNull throws IllegalStateException when the inflated layout lacks any of these ids.
     */
    inner class ViewHolder internal constructor(view: View) {

        val root: View
        val checkBox: ToggleButton
        val imageView: ImageView
        val folderIcon: ImageView
        val imageContainer: FrameLayout
        val urlView: TextView
        val titleView: TextView
        val moreButton: ImageView
        val moveButton: ImageView
        var record: FavoriteItem? = null

        init {
            root = view
            checkBox = checkNotNull(root.findViewById(R.id.record_item_checkbox))
            imageView = checkNotNull(root.findViewById(R.id.record_item_image))
            folderIcon = checkNotNull(root.findViewById(R.id.record_item_folder))
            imageContainer = checkNotNull(root.findViewById(R.id.imageContent))
            urlView = checkNotNull(root.findViewById(R.id.record_item_url))
            titleView = checkNotNull(root.findViewById(R.id.record_item_title))
            moreButton = checkNotNull(root.findViewById(R.id.record_item_more))
            moveButton = checkNotNull(root.findViewById(R.id.record_item_move))

        }
    }
}
