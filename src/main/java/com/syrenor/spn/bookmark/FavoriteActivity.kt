/*
 * Shows the bookmarks stored under one parent folder and lets the user search, select, reorder,
 * move, delete and open them. A FavoriteRecordObserver registered on the session's bookmarkDao
 * re-runs a query for children of parentId whenever the DAO reports a change, and feeds the rows
 * through refreshList into FavoritesAdapter. Search runs a separate LIKE query on a worker thread
 * and posts its rows through the same refreshList. The searchMode and editMode flags are shared by
 * the click, back and title-bar code: they decide which bar is visible, whether drag sorting is
 * on, and whether observer updates may overwrite a filtered list. When a user-info setting event
 * arrives, rebuildObserver moves the observer to the new DAO session, and opening a folder starts
 * another instance of this activity for that folder.
 */
package com.syrenor.spn.bookmark

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import free.speedvpn.video.downloader.R

import com.syrenor.base.AppLog
import com.syrenor.util.DisplayUtils
import com.syrenor.util.KeyboardUtils
import com.syrenor.util.StringChecker
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.BookmarkDao
import com.syrenor.dao.gen.DaoSession
import com.syrenor.dao.gen.FavoriteItem
import com.syrenor.dao.gen.ItemType
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.AppContextHolder
import com.syrenor.process.BaseSplashActivity
import com.syrenor.process.MainActivity
import com.syrenor.spn.event.SettingObservable
import com.syrenor.spn.locationbar.customedittext.CustomEditText
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabNode
import com.syrenor.spn.ui.ItemPopupMenu
import com.syrenor.spn.ui.OnMenuItemClickListener
import com.syrenor.spn.ui.ToastHelper
import com.syrenor.spn.ui.draglistview.DragController
import com.syrenor.spn.ui.draglistview.DragSortListView
import com.common.unit.DebugConfig
import com.sysatro.bitmap.asMain
import com.sysatro.bitmap.withLifecycle
import com.sysatro.chain.Chain
import com.sysatro.lifecycle.StateTracker
import com.sysatro.observe.FlowObserver

import java.io.Serializable
import java.util.ArrayList

class FavoriteActivity : BaseSplashActivity() {
    /**
     * These intent keys are used both when a folder row launches a child instance of this activity
     * and when onCreate reads the extras back. moveRequestCode links openMoveActivity to
     * onActivityResult.
     */
    companion object {
        val parentIdKey = "INTENT_KEY_PARENT_ID"
        val isRootKey = "INTENT_KEY_IS_ROOT"
        val folderNameKey = "INTENT_KEY_FOLD_NAME"
        private val moveRequestCode = 200
    }

    /**
     * The folder whose children are listed. FavoriteRecordObserver matches it against the parentId
     * column, and it is 0 when the launching intent has no extra.
     */
    private var parentId: Long = 0
    private var isRoot = false
    private var folderName: String? = null
    private var adapter: FavoritesAdapter? = null
    private var dragController: DragController? = null
    /**
     * editMode takes precedence over searchMode in updateTitleBars and onBackPressed, so both can
     * be true at once.
     */
    private var searchMode = false
    private var editMode = false
    private val TAG = "FavoriteActivity"
    private val clearTopFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP

    /**
     * Ids for the per-row popup menu. Each one ORs the same high bit with a small number, so none
     * of them equals openInNewTabId, which is used by the separate top-bar popup.
     */
    val chooseId = 0x4000000 or 1
    val editId = 0x4000000 or 2
    val moveId = 0x4000000 or 3
    val deleteId = 0x4000000 or 4
    private val openInNewTabId = 1

    /**
     * Built at construction with whatever session is current then. Every query and write in this
     * activity goes through recordObserver.session, so swapping this field in rebuildObserver
     * redirects all data access.
     */
    private var recordObserver = createObserver(DaoProvider.instance.getSession())


    /**
     * The observer is bound to a StateTracker tied to this activity, so each replacement gets its
     * own binding.
     */
    private fun createObserver(session: DaoSession): FavoriteRecordObserver {
        return FavoriteRecordObserver(session).also {
            it.asMain()
            it.withLifecycle(StateTracker().bindContext(this))
        }
    }

    /**
     * Returns early when the session has not changed, so repeated setting events for the same
     * session cost nothing.
     */
    private fun rebuildObserver() {
        val session = DaoProvider.instance.getSession()
        if (recordObserver.session == session) {
            return
        }
        // A search with non-empty text shows query results that do not depend on the observer, so
        // only the unfiltered list is cleared before the switch.
        val preSearchMode = searchMode && findViewById<CustomEditText>(R.id.search_text).getText().toString().isNotEmpty()
        if (!preSearchMode) {
            refreshList(ArrayList(), false)
        }
        // The old observer must be unregistered from its own session's DAO before the field is
        // replaced, because the reference to it is lost after that.
        recordObserver.session.bookmarkDao.unregisterObserver(recordObserver)
        adapter!!.database = session
        recordObserver = createObserver(session)
        recordObserver.session.bookmarkDao.registerObserver(recordObserver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        AnalyticsFacade.setUserId("sd_browser_bookmark_show")

        // With no extras, parentId is 0 and isRoot is true.
        parentId = intent.getLongExtra(parentIdKey, 0)
        isRoot = intent.getBooleanExtra(isRootKey, true)

        folderName = intent.getStringExtra(folderNameKey)

        // initViews creates the adapter, so it must run before the adapter!! access below or that
        // access throws.
        initViews()

        adapter!!.database = recordObserver.session
        recordObserver.session.bookmarkDao.registerObserver(recordObserver)

        // Any UserInfoEvent triggers rebuildObserver, which decides for itself whether the session
        // actually changed.
        SettingObservable.addObserver(
            FlowObserver<SettingObservable.UserInfoEvent, Unit> { _, _ ->
                rebuildObserver()
            }.also {
                it.asMain()
                it.withLifecycle(StateTracker().bindContext(this))
            }
        )

    }


    private fun initViews() {
        if (folderName != null) {
            findViewById<TextView>(R.id.title_bar).text = folderName
        } else {
            findViewById<TextView>(R.id.title_bar).text = resources.getText(R.string.bookmark)
        }

        findViewById<TextView>(R.id.empty_no_tip).text = resources.getText(R.string.bookmark_empty)

        adapter = FavoritesAdapter()
        findViewById<DragSortListView>(R.id.favorite_listView).adapter = adapter
        findViewById<DragSortListView>(R.id.favorite_listView).onItemClickListener = itemClickListener
        findViewById<DragSortListView>(R.id.favorite_listView).onItemLongClickListener = longClickListener
        findViewById<DragSortListView>(R.id.favorite_listView).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, i: Int) {
            }

            // i is the first visible position and i1 is the visible count. The shadow is hidden
            // only while the list sits at its very top with the first child's top at or below the
            // list edge. For example, if the list is scrolled by 10px, the first child's top is
            // -10 and the shadow shows.
            override fun onScroll(view: AbsListView, i: Int, i1: Int, i2: Int) {
                if (i1 > 0 && i == 0) {
                    if (view.getChildAt(0).top >= 0) {
                        findViewById<View>(R.id.title_bar_bottom_shadow).visibility = View.INVISIBLE
                    } else {
                        findViewById<View>(R.id.title_bar_bottom_shadow).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<View>(R.id.title_bar_bottom_shadow).visibility = View.VISIBLE
                }
                // An empty list never shows the shadow, whatever the scroll state.
                if (adapter!!.items.isEmpty()) {
                    findViewById<View>(R.id.title_bar_bottom_shadow).visibility = View.INVISIBLE
                }
            }
        })

        // The same controller serves as float-view manager and touch listener, so drag gestures
        // start from its handle logic.
        dragController = createDragController(findViewById<DragSortListView>(R.id.favorite_listView))
        findViewById<DragSortListView>(R.id.favorite_listView).setFloatViewManager(dragController)
        findViewById<DragSortListView>(R.id.favorite_listView).setOnTouchListener(dragController)
        // Dragging stays off until enterEditMode, and even then only when not in search mode.
        findViewById<DragSortListView>(R.id.favorite_listView).setDragEnabled(false)
        findViewById<DragSortListView>(R.id.favorite_listView).setDropListener(dropListener)
        findViewById<DragSortListView>(R.id.favorite_listView).setMergeListener(mergeListener)

        findViewById<ImageView>(R.id.search).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.search_back).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.search_clear).setOnClickListener(clickListener)

        findViewById<CustomEditText>(R.id.search_text)
            .setHint(resources.getText(R.string.bookmark_search_hint))
        findViewById<CustomEditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // Every edit re-filters. Clearing the text hides the clear button and restores the
            // observer's full list through filterRecords("").
            override fun afterTextChanged(editable: Editable) {
                findViewById<ImageView>(R.id.search_clear).setVisibility(
                    if (editable.isNullOrEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                )
                filterRecords(editable.toString())
            }
        })

        findViewById<ImageView>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        findViewById<ImageView>(R.id.top_back).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.top_move).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.top_edit).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.top_delete).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.top_more).setOnClickListener(clickListener)
    }

    /**
     * Drags start only from the record_item_move handle inside a row. Sorting is on and removal is
     * off, so a drag ends in dropListener or mergeListener.
     */
    private fun createDragController(favorites: DragSortListView): DragController {
        val controller = DragController(favorites)
        controller.setDragHandleId(R.id.record_item_move)
        controller.setRemoveEnabled(false)
        controller.setSortEnabled(true)
        controller.setDragInitMode(0)
        controller.setRemoveMode(1)
        controller.setBackgroundColor(resources.getColor(R.color.g6_d))
        return controller
    }

    /**
     * An empty key shows the observer's cached rows unfiltered. Any other key queries the DAO
     * directly instead of filtering the adapter's rows.
     */
    fun filterRecords(key: String) {
        if (key.isEmpty()) {
            refreshList(recordObserver.entities, false)
        } else {
            // These are the full-width period and the full-width comma.
            val ch = '。'
            val cm = '，'
            var newKey = key
            val index1 = key.indexOf(ch)
            val index2 = key.indexOf(cm)
            // indexOf gives -1 for a missing character, so this picks whichever separator's first
            // occurrence comes later, or -1 when neither is present.
            val finalIndex = if (index1 > index2) {
                index1
            } else {
                index2
            }
            // A short suffix after a full-width period or comma is treated as a domain suffix
            if (finalIndex > 0 && finalIndex + 1 < newKey.length) {
                // For example, with "google。com" finalIndex is 6 and the suffix is "com", so the
                // key becomes "google.com" if StringChecker.isDomainSuffix accepts "com". A
                // separator at index 0 or at the very end is ignored.
                val suffix = newKey.substring(finalIndex + 1)
                if (!suffix.isEmpty() && suffix.length <= 3 && StringChecker.isDomainSuffix(suffix)) {
                    // Once the suffix check passes, every full-width period and comma in the key
                    // is replaced, not just the last one.
                    newKey = newKey.replace(ch.toString(), ".")
                    newKey = newKey.replace(cm.toString(), ".")
                }
            }
            // Collapses doubled dots, such as "a..com" to "a.com", which can appear when a
            // full-width separator followed an ASCII dot.
            if (newKey.contains("..")) {
                newKey = newKey.replace("..", ".")
            }
            // Matches the key anywhere in the title or URL and excludes rows whose operation is
            // FirstType's id. Unlike the observer's query, it is not limited to parentId and is
            // ordered by creation date. The mapping runs on a worker, and the query is bound to
            // this activity's lifecycle.
            recordObserver.session.bookmarkDao
                .queryBuilder()
                .whereOr(BookmarkDao.Properties.INSTANCE.title.like("%$newKey%"), BookmarkDao.Properties.INSTANCE.url.like("%$newKey%"))
                .where(BookmarkDao.Properties.INSTANCE.operation.notEq(ItemType.FirstType.INSTANCE.id))
                .orderAsc(BookmarkDao.Properties.INSTANCE.createdDate)
                .build()
                .map {
                    // Passing filtered = true keeps the search icon's visibility unchanged even
                    // when nothing matches.
                    runOnUiThread { refreshList(it, true) }
                }
                .onWorker()
                .withLifecycle(StateTracker().bindContext(this))
                .runWithoutListener(null)
        }
    }

    /**
     * Hides the soft keyboard so it does not stay up while another activity is on top.
     */
    protected override fun onPause() {
        super.onPause()
        KeyboardUtils.hideKeyboard(this, findViewById<CustomEditText>(R.id.search_text))
    }

    protected override fun onResume() {
        super.onResume()
        // Redraws the rows after returning from the editor, move or child-folder screens, which
        // may have changed the items.
        adapter!!.notifyDataSetChanged()
    }


    /**
     * Fills a.label with the parent folder's title from BookmarkManager, then passes the record id
     * and that title to the folder editor under the "action.edit_folder" action.
     */
    private fun openFolderEditor(a: FavoriteItem) {
        a.label = BookmarkManager.getParentTitle(recordObserver.session, a)
        val i = Intent(this, BookmarkFolderActivity::class.java)
        i.action = "action.edit_folder"
        i.putExtra("folder_record", a.id as Serializable?)
        i.putExtra("record_parent_title", a.label)
        startActivity(i)
    }


    private fun openRecordEditor(a: FavoriteItem) {
        a.label = BookmarkManager.getParentTitle(recordObserver.session, a)
        val i = Intent(this, BookmarkEditorActivity::class.java)
        i.putExtra("record_id", a.id as Serializable?)
        i.putExtra("record_parent_title", a.label)
        startActivity(i)
    }

    /**
     * Sends the ids of all selected items as the records to move, the ids of the selected folders
     * as "extra_ignore_folder", and the current parentId as the preselected target. Items with a
     * null id are skipped.
     */
    private fun openMoveActivity() {
        val selectedItems = adapter!!.getSelectedItemsCopy()
        val intent = Intent(this, BookmarkMoveActivity::class.java)
        intent.action = "action.type_move"
        intent.putExtra("default_checked", parentId)
        val newRequest = ArrayList<Long>()
        for (favoriteItem in selectedItems) {
            favoriteItem.id?.toLong()?.let {
                newRequest.add(it)
            }
        }
        intent.putExtra("need_move_record", newRequest as Serializable)

        val folders = adapter?.getSelectedFolders()
        val ignoreFolder = ArrayList<Long>()
        for (favoriteItem in folders!!) {
            favoriteItem.id?.toLong()?.let {
                ignoreFolder.add(it)
            }
        }
        intent.putExtra("extra_ignore_folder", ignoreFolder as Serializable)
        // Started for a result so that a successful move ends edit mode in onActivityResult.
        startActivityForResult(intent, moveRequestCode)
    }

    /**
     * Handles the search bar and the edit-mode top bar. Each view id maps to one action.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when {
                v.id == R.id.search -> {
                    applySearchMode(true)
                }

                v.id == R.id.search_back -> {
                    applySearchMode(false)
                }

                v.id == R.id.search_clear -> {
                    findViewById<CustomEditText>(R.id.search_text).setText("")
                }

                v.id == R.id.top_back -> {
                    exitEditMode()
                }

                v.id == R.id.top_delete -> {
                    // Deletes a copy of the selection rather than the adapter's live set. Edit
                    // mode is exited even when the adapter is null.
                    val dt = adapter?.getSelectedItemsCopy()
                    if (dt != null) {
                        BookmarkManager.removeInfos(recordObserver.session, dt)
                        ToastHelper.showMessage(
                            this@FavoriteActivity,
                            resources.getString(R.string.bookmark_delete)
                        )
                    }
                    exitEditMode()
                }

                v.id == R.id.top_edit -> {
                    // Acts only when exactly one item is selected. updateTopBar also hides the
                    // edit icon for larger selections.
                    if (adapter!!.selectedItems.size == 1) {
                        val iterator = adapter!!.selectedItems.iterator()
                        if (iterator.hasNext()) {
                            val a = iterator.next()
                            if (a.isFolder()) {
                                openFolderEditor(a)
                            } else {
                                openRecordEditor(a)
                            }
                        }
                    }
                }

                // updateTopBar hides this button whenever a folder is selected, so the menu only
                // acts on link selections.
                v.id == R.id.top_more -> {
                    //打开新标签
                    ItemPopupMenu(this@FavoriteActivity)
                        .apply {
                            addItem(
                                R.string.contextmenu_open_in_new_tab,
                                openInNewTabId
                            )
                            setOnMenuItemClickListener(object : OnMenuItemClickListener {
                                override fun onMenuItemClick(i: Int, o: Any?) {
                                    if (i == openInNewTabId) {
                                        val newWindowRecords = adapter?.getSelectedItemsCopy()
                                        if (newWindowRecords != null) {
                                            val intent = Intent(this@FavoriteActivity, MainActivity::class.java)
                                            // CLEAR_TOP brings the existing MainActivity forward
                                            // and drops activities above it. Each selected URL is
                                            // then handed to TabController, and this screen
                                            // finishes.
                                            intent.addFlags(clearTopFlag)
                                            startActivity(intent)
                                            for (fi in newWindowRecords) {
                                                TabController.instance.loadUrlInTab(fi.url, true, false,
                                                    TabNode.SourceType.OtherSource.instance
                                                )
                                            }
                                        }
                                        finish()
                                    }
                                }
                            })
                            showAsDropDown(findViewById<ImageView>(R.id.top_more))
                        }
                }

                v.id == R.id.top_move -> {
                    openMoveActivity()
                }
            }
        }
    }

    /**
     * A long press toggles the row's enabled flag and keeps selectedItems in step with it. Edit
     * mode follows the selection size: it is entered while anything is selected and left when the
     * last item is deselected.
     */
    private val longClickListener = object : AdapterView.OnItemLongClickListener {
        override fun onItemLongClick(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ): Boolean {
            val a = adapter?.getRecord(position)!!
            a.enabled = !a.enabled
            if (a.enabled) {
                adapter!!.selectedItems.add(a)
            } else {
                adapter!!.selectedItems.remove(a)
            }
            if (adapter!!.selectedItems.size > 0) {
                enterEditMode()
                adapter?.notifyDataSetChanged()
            } else {
                exitEditMode()
            }
            // Returning true consumes the gesture, so onItemClick does not also fire for the same
            // press.
            return true
        }
    }
    /**
     * In selection mode a tap toggles the row's checkbox. Otherwise it either shows a per-row
     * popup or opens the row, depending on how the row id compares with its position.
     */
    private val itemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            if (adapter!!.selectionMode) {
                val selectable =
                    view!!.findViewById<ToggleButton>(R.id.record_item_checkbox)
                // updateTopBar runs right after the toggle, and it exits edit mode if the
                // selection has become empty.
                selectable.toggle()
                updateTopBar()
                adapter?.notifyDataSetChanged()
            } else {
                val a = adapter?.getRecord(position)!!

                // The popup is shown only when the adapter's id for the row equals position plus
                // FavoritesAdapter.listPadding. For example, with a listPadding of 1, row 3 shows
                // the popup only if its id is 4.
                if (id.toInt() == position + FavoritesAdapter.listPadding) {
                    ItemPopupMenu(this@FavoriteActivity)
                        .apply {
                            addItem(R.string.choose, chooseId)
                            addItem(R.string.edit, editId)
                            addItem(R.string.delete, deleteId)
                            val lcoation = IntArray(2)
                            view!!.getLocationInWindow(lcoation)
                            // The popup's x is the display's short side for the current
                            // orientation, and its y is the tapped row's top in window
                            // coordinates.
                            showAt(
                                DisplayUtils.getShortSideByOrientation(
                                    this@FavoriteActivity
                                ), lcoation[1]
                            )
                            setOnMenuItemClickListener(object : OnMenuItemClickListener {
                                override fun onMenuItemClick(i: Int, o: Any?) {
                                    // "Choose" selects this row and turns on edit mode. The item
                                    // is added before enterEditMode because updateTopBar exits
                                    // edit mode on an empty selection.
                                    if (i == chooseId) {
                                        a.enabled = true
                                        adapter!!.selectedItems.add(a)
                                        enterEditMode()
                                    } else if (i == editId) {
                                        if (a.isFolder()) {
                                            openFolderEditor(a)
                                        } else {
                                            openRecordEditor(a)
                                        }
                                    } else if (i == moveId) {
                                        val intent =
                                            Intent(
                                                this@FavoriteActivity,
                                                BookmarkMoveActivity::class.java
                                            )
                                        intent.action = "action.type_move"
                                        val move = ArrayList<Long>()
                                        val ignore = ArrayList<Long>()
                                        a.id?.toLong()?.let {
                                            move.add(it)
                                            if (a.isFolder()) {
                                                ignore.add(it)
                                            }
                                        }
                                        intent.putExtra(
                                            "extra_ignore_folder",
                                            ignore as Serializable
                                        )
                                        intent.putExtra(
                                            "need_move_record",
                                            move as Serializable
                                        )
                                        intent.putExtra(
                                            "default_checked",
                                            parentId
                                        )
                                        startActivity(intent)
                                    } else if (i == deleteId) {
                                        // Deletes just this row through the same BookmarkManager
                                        // path as the multi-select delete.
                                        val dt = ArrayList<FavoriteItem>()
                                        dt.add(a)
                                        BookmarkManager.removeInfos(
                                            recordObserver.session,
                                            dt
                                        )
                                        ToastHelper.showMessage(
                                            this@FavoriteActivity,
                                            resources.getString(R.string.bookmark_delete)
                                        )
                                        exitEditMode()
                                    }
                                }
                            })
                        }
                } else {
                    // A folder opens a new instance of this activity with the folder's
                    // getSyncTime() value as its parentId. FavoriteRecordObserver in that instance
                    // then lists rows whose parentId column equals that value.
                    if (a.isFolder()) {
                        val data = Intent()
                        data.putExtra(folderNameKey, a.title)
                        data.putExtra(parentIdKey, a.getSyncTime())
                        data.putExtra(isRootKey, false)
                        data.setClass(this@FavoriteActivity, FavoriteActivity::class.java)
                        startActivity(data)
                    } else {
                        var url = a.url
                        val url2 = Uri.parse(url)
                        if (TextUtils.isEmpty(url2.scheme)) {
                            url = "http://$url"
                        }
                        val intent = Intent(this@FavoriteActivity, MainActivity::class.java)
                        intent.addFlags(clearTopFlag)
                        startActivity(intent)
                        TabController.instance.loadUrlInTab(url, false,
                            sourceType = TabNode.SourceType.OtherSource.instance
                        )
                        finish()
                    }
                }
            }
        }
    }


    /**
     * Holds the DAO session it was created for, which lets rebuildObserver compare sessions and
     * unregister from the right DAO.
     */
    private inner class FavoriteRecordObserver(val session: DaoSession) : BookmarkDao.BookmarkObserver() {

        /**
         * Lists the current folder's children, excluding rows whose operation is FirstType's id,
         * in ascending position order. parentId is read from the activity each time the query is
         * built.
         */
        override fun createQuery(): Chain<Any?, List<FavoriteItem>> {
            return session.bookmarkDao.queryBuilder()
                .where(
                    BookmarkDao.Properties.INSTANCE.parentId.eq(parentId),
                    BookmarkDao.Properties.INSTANCE.operation.notEq(ItemType.FirstType.INSTANCE.id)
                )
                .orderAsc(BookmarkDao.Properties.INSTANCE.position)
                .build()
        }

        /**
         * The added, updated and removed lists are ignored. Every change reloads the whole list
         * from entities unless a non-empty search is showing its own results.
         */
        override fun onChanged(added: List<FavoriteItem>, updated: List<FavoriteItem>, removed: List<FavoriteItem>) {
            /**
             * 如果搜索不为空，就不更新全部列表
             */
            val preSearchMode = searchMode && findViewById<CustomEditText>(R.id.search_text).getText().toString().isNotEmpty()
            if (!preSearchMode) {
                refreshList(entities, false)
            }
        }
    }

    /**
     * Reorders the adapter's rows in memory, then gives the moved row a position value that
     * decreases down the list, so it only needs to be written alone when there is room between its
     * neighbours.
     */
    private val dropListener = object : DragSortListView.DropListener {
        override fun drop(from: Int, to: Int) {
            try {
                val recordCount = adapter!!.count
                // An out-of-range or no-op drop is logged and ignored, leaving the list untouched.
                if (from < 0 || from >= recordCount || to < 0 || to >= recordCount || from == to) {
                    AppLog.e(TAG, "start or to is illegal")
                    return
                }
                val a = adapter!!.items.removeAt(from)
                adapter!!.items.add(to, a)
                // Dropped last: the row gets one positionStep below the row now above it. Dropped
                // first: it gets one positionStep above the row now below it.
                if (to == recordCount - 1) {
                    if (recordCount > 1) {
                        a.setPosition(adapter!!.items[recordCount - 2].getPosition() - AppContextHolder.positionStep())
                        a.setOperation(ItemType.SecondType.INSTANCE)
                        a.cnUpdate()
                    }
                } else if (to == 0) {
                    a.setPosition(adapter!!.items[to + 1].getPosition() + AppContextHolder.positionStep())
                    a.setOperation(ItemType.SecondType.INSTANCE)
                    a.cnUpdate()
                } else {
                    // Dropped in the middle: the row takes the midpoint of its neighbours. For
                    // example, with previous 3000 and later 1000 it gets 3000 - 2000/2 = 2000. A
                    // gap of 2 or less leaves no distinct midpoint, so that case renumbers every
                    // row.
                    val previous = adapter!!.items[to - 1].getPosition()
                    val later = adapter!!.items[to + 1].getPosition()
                    if (previous - later > 2) {
                        a.setPosition(previous - (previous - later) / 2)
                        a.setOperation(ItemType.SecondType.INSTANCE)
                        a.cnUpdate()
                    } else {
                        // No room between the neighbours: renumber every item
                        var baseline = recordCount * AppContextHolder.positionStep()
                        // With 4 rows and a step of s, the rows become 4s, 3s, 2s and s from top
                        // to bottom, and all of them are written in one updateAll call.
                        for ((i, b) in adapter!!.items.withIndex()) {
                            b.setOperation(ItemType.SecondType.INSTANCE)
                            b.setPosition(baseline - i * AppContextHolder.positionStep())
                        }
                        recordObserver.session.bookmarkDao.updateAll(adapter!!.items)
                    }
                }
                adapter!!.notifyDataSetChanged()
            } catch (e: Exception) {
                // Any failure is printed and swallowed, so the adapter may still hold the
                // reordered rows without a redraw.
                e.printStackTrace()
            }

        }
    }

    // Dropping an item onto a folder moves it into that folder.
    private val mergeListener = object : DragSortListView.MergeListener {

        // Returns from when the drop target is a folder and the dragged row was moved into it. It
        // returns -1 for bad indexes, a self-drop or a non-folder target.
        override fun merge(from: Int, to: Int): Int {
            val items = adapter!!.items
            val recordCount = items.size
            if (from < 0 || from >= recordCount || to < 0 || to >= recordCount || from == to) {
                return -1
            }

            if (items[to].isFolder()) {
                // The row gets a position one positionStep above the value BookmarkManager reports
                // for the folder, and the folder's getSyncTime() value is recorded on it through
                // setVersion.
                val parentPos = BookmarkManager.getPositionByParent(recordObserver.session, items[to].getSyncTime())
                items[from].setPosition(parentPos + AppContextHolder.positionStep())
                items[from].setVersion(items[to].getSyncTime())
                // The row is deselected both in its flag and in selectedItems before it is saved.
                // Edit mode then ends regardless of how many other items were selected.
                items[from].enabled = false
                items[from].setOperation(ItemType.SecondType.INSTANCE)
                adapter!!.selectedItems.remove(items[from])
                items[from].cnUpdate()
                adapter!!.notifyDataSetChanged()
                exitEditMode()
                return from
            }
            return -1
        }
    }

    /**
     * Replaces the adapter's rows and swaps between the list and the empty view. The search icon
     * is toggled only for unfiltered lists, so a search with no matches still leaves search
     * reachable.
     */
    private fun refreshList(items: List<FavoriteItem>, filtered: Boolean) {
        adapter?.setData(items)
        adapter?.notifyDataSetChanged()

        if (items.isEmpty()) {
            findViewById<DragSortListView>(R.id.favorite_listView).visibility = View.GONE
            findViewById<View>(R.id.title_bar_bottom_shadow).visibility = View.INVISIBLE
            findViewById<View>(R.id.history_empty_view_container).visibility = View.VISIBLE
            if (!filtered) {
                findViewById<ImageView>(R.id.search).visibility = View.GONE
            }
        } else {
            findViewById<DragSortListView>(R.id.favorite_listView).visibility = View.VISIBLE
            findViewById<View>(R.id.history_empty_view_container).visibility = View.GONE
            if (!filtered) {
                findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
            }
        }
    }


    /**
     * Drag sorting is enabled only outside search mode, since search results do not follow the
     * stored position order.
     */
    fun enterEditMode() {
        editMode = true
        findViewById<DragSortListView>(R.id.favorite_listView).setDragEnabled(!searchMode)
        updateTopBar()
        adapter?.selectionMode = true
        adapter?.notifyDataSetChanged()

        updateTitleBars()
    }

    /**
     * Hides the selection bar, restores the white status bar, and clears the adapter's selection,
     * so a later entry starts from nothing selected.
     */
    private fun exitEditMode() {
        editMode = false
        findViewById<DragSortListView>(R.id.favorite_listView).setDragEnabled(false)
        findViewById<RelativeLayout>(R.id.top_root_layout).visibility = View.GONE
        setStatusBarColor(resources.getColor(R.color.white))

        adapter?.selectionMode = false
        adapter?.clearSelection()
        adapter?.notifyDataSetChanged()

        updateTitleBars()
    }

    /**
     * Entering search clears the text, which fires afterTextChanged and shows the full list
     * through filterRecords(""). Leaving search restores the observer's rows directly.
     */
    private fun applySearchMode(enterSearch: Boolean) {
        if (enterSearch) {
            searchMode = true
            findViewById<CustomEditText>(R.id.search_text).isFocusable = true
            findViewById<CustomEditText>(R.id.search_text).isFocusableInTouchMode = true
            findViewById<CustomEditText>(R.id.search_text).requestFocus()
            KeyboardUtils.showKeyboard(this, findViewById<CustomEditText>(R.id.search_text))
            findViewById<CustomEditText>(R.id.search_text).setText("")
        } else {
            searchMode = false
            KeyboardUtils.hideKeyboard(this, findViewById<CustomEditText>(R.id.search_text))
            refreshList(recordObserver.entities, false)
        }
        updateTitleBars()
    }

    /**
     * Shows exactly one of three bars. The edit bar wins over the search bar, and the normal title
     * shows only when neither mode is on.
     */
    private fun updateTitleBars() {
        if (editMode) {
            findViewById<RelativeLayout>(R.id.top_root_layout).visibility = View.VISIBLE
            setStatusBarColor(resources.getColor(R.color.md_purple_900))
            findViewById<LinearLayout>(R.id.search_bar_root).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.common_title_content).visibility = View.GONE
        } else if (searchMode) {
            findViewById<RelativeLayout>(R.id.top_root_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.search_bar_root).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.common_title_content).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.top_root_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.search_bar_root).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.common_title_content).visibility = View.VISIBLE
        }
    }

    /**
     * Exits edit mode on an empty selection. Otherwise it retitles the bar and shows only the
     * actions that fit the selection.
     */
    private fun updateTopBar() {
        if (adapter!!.selectedItems.size == 0) {
            exitEditMode()
            return
        }
        val hasLink = adapter!!.hasSelectedLink()

        // The single-item title is used only for exactly one selected link. One selected folder
        // gets the count form with a count of 1.
        if (adapter!!.selectedItems.size == 1 && hasLink) {
            findViewById<TextView>(R.id.top_title).text = resources.getString(R.string.bookmark_select_single)
        } else {
            findViewById<TextView>(R.id.top_title).text = resources.getString(
                R.string.bookmark_select_multi,
                adapter!!.selectedItems.size
            )
        }

        // Edit is offered for one item only, and the open-in-tab menu is hidden whenever any
        // folder is selected.
        findViewById<ImageView>(R.id.top_edit).visibility =
            if (adapter!!.selectedItems.size > 1) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.top_more).visibility =
            if (adapter?.hasSelectedFolder()!!) View.GONE else View.VISIBLE

        // When the more button is gone, delete becomes the last icon and gets a 6dp right margin.
        // Otherwise the margin is reset to 0.
        if (findViewById<ImageView>(R.id.top_more).visibility == View.GONE) {
            (findViewById<ImageView>(R.id.top_delete).layoutParams as LinearLayout.LayoutParams)
                .rightMargin = DisplayUtils.dpToPx(this, 6f)
        } else {
            (findViewById<ImageView>(R.id.top_delete).layoutParams as LinearLayout.LayoutParams)
                .rightMargin = DisplayUtils.dpToPx(this, 0f)
        }
        // When both more and edit are gone, move gets a 4dp right margin.
        if (findViewById<ImageView>(R.id.top_more).visibility == View.GONE && findViewById<ImageView>(R.id.top_edit).visibility == View.GONE) {
            (findViewById<ImageView>(R.id.top_move).layoutParams as LinearLayout.LayoutParams)
                .rightMargin = DisplayUtils.dpToPx(this, 4f)
        } else {
            (findViewById<ImageView>(R.id.top_move).layoutParams as LinearLayout.LayoutParams)
                .rightMargin = DisplayUtils.dpToPx(this, 0f)
        }
    }

    /**
     * Back unwinds edit mode first, then search mode, and only then closes the screen.
     */
    override fun onBackPressed() {
        if (editMode) {
            exitEditMode()
        } else if (searchMode) {
            applySearchMode(false)
        } else {
            super.onBackPressed()
        }
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful move ends edit mode. The moved rows reach the list through the DAO
        // observer.
        if (requestCode == moveRequestCode && resultCode == Activity.RESULT_OK) {
            exitEditMode()
        }
    }

    /**
     * The status bar is colored only on API level M or later.
     */
    private fun setStatusBarColor(statusColor: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // The purple edit-mode color keeps the default light status-bar icons. Any other color
            // adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the icons turn dark on the white bar.
            if (statusColor == resources.getColor(R.color.md_purple_900)) {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = statusColor
        }
        // Debug logging of the applied color. Exceptions from it are ignored so logging cannot
        // break the color change.
        try {
            val window = window
            DebugConfig.log("201211c-FavoriteActivity-setStatusBarColor-statusColor->" + Integer.toHexString(window.statusBarColor))
        } catch (e: Exception) {

        }

    }
}
