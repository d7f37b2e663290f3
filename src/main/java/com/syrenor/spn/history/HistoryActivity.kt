/*
 * Shows the browsing history as a selectable list with a text search and a multi-select edit mode.
 * A paged history observer fills `items`, widening its limit after each delivery. A separate
 * SearchObserver replaces the list while a query is active. `showItems` rebuilds `items` and
 * prunes `selectedItems`. `applyChanges` tries to patch the adapter row by row and falls back to a
 * full rebind when it cannot. Edit mode is driven purely by whether `selectedItems` is non-empty,
 * and it swaps the toolbar and status bar colour.
 */
package com.syrenor.spn.history

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrenor.util.DateUtils
import com.syrenor.util.DisplayUtils
import com.syrenor.util.KeyboardUtils
import com.syrenor.util.StringChecker
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.HistoryDao
import com.syrenor.dao.gen.HistoryEntity
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.BaseSplashActivity
import com.syrenor.process.BrowserNavigator
import com.syrenor.spn.activity.SpnClearTraceActivity
import com.syrenor.spn.locationbar.customedittext.CustomEditText
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.ui.ItemPopupMenu
import com.syrenor.spn.ui.OnMenuItemClickListener
import com.common.unit.DebugConfig
import com.sysatro.chain.Chain
import com.sysatro.lifecycle.StateTracker
import com.sysatro.bitmap.withLifecycle
import free.speedvpn.video.downloader.R
import java.util.HashSet
import java.util.Locale

class HistoryActivity : BaseSplashActivity() {
    /**
     * Backing list for HistoryAdapter. It may start with a sentinel entity whose title is
     * "spn_clear_data_action_item", so row indices can be one ahead of the history entries.
     */
    private val items = mutableListOf<HistoryEntity>()
    private var editMode = false
    private var searchMode = false
    /**
     * At most one search observer is registered at a time; `search` unregisters the previous one
     * before storing a new one.
     */
    private var searchObserver: HistoryDao.HistoryQuery? = null
    private var historyListView: RecyclerView? = null

    /**
     * 为 true 时列表显示的是搜索结果，历史观察者不再刷新列表
     */
    private var mFullReload = false
    private var fromSource: String? = null

    /**
     * Menu id for the "open in new tab" popup item, compared in MenuItemListener.
     */
    private val openInNewTabId = 1

    /**
     * Entities ticked in edit mode. Membership relies on HistoryEntity equality, and `showItems`
     * drops any entry that is no longer in the shown list.
     */
    private val selectedItems = HashSet<HistoryEntity>()

    /**
     * Row limit for the main history query. It grows 20 → 200 → unlimited (-1) as deliveries
     * arrive, so the first screen loads fast.
     */
    private var mPageLimit = 20

    private val adapter = HistoryAdapter(this)

    /**
     * Main history observer, queried newest-first; it is registered in `initViews` and
     * re-registered whenever the page limit widens.
     */
    private val historyObserver: HistoryDao.HistoryQuery = object : HistoryDao.HistoryQuery() {
        override fun createQuery(): Chain<Any?, List<HistoryEntity>> {
            // Keeps only rows whose updateDate is below Long.MAX_VALUE, newest first, capped by
            // mPageLimit while it is positive.
            val builder = DaoProvider.instance.daoSession.historyDao
                    .queryBuilder()
                    .where(HistoryDao.HistoryDaoProperties.properties.updateDateProperty.lessThan(Long.MAX_VALUE))
                    .orderDesc(HistoryDao.HistoryDaoProperties.properties.updateDateProperty)
            if (mPageLimit > 0) {
                builder.limit(mPageLimit)
            }
            return builder.build()
        }

        override fun onChanged(added: List<HistoryEntity>, updated: List<HistoryEntity>, removed: List<HistoryEntity>) {
            // Skips the list update while search results are shown (mFullReload). Otherwise it
            // tries an incremental patch first and does a full rebind only if that fails.
            val entities = entities
            // alercy enter search mode ,and result exist , so don't refresh
            if (!mFullReload && !applyChanges(entities, added, updated, removed)) {
                showItems(entities, false, false)
            }
            // Widens the page. If fewer rows came back than the limit, everything is loaded and
            // the limit becomes -1. Otherwise 20 becomes 200, and 200 or more becomes unlimited.
            // Example: with 50 rows stored, the first delivery returns 20, so the limit becomes
            // 200. The next returns 50, which is below 200, so the limit becomes -1 and paging
            // stops.
            if (mPageLimit > 0) {
                DaoProvider.instance.daoSession.historyDao.unregisterObserver(this)
                if (mPageLimit > entities.size) {
                    mPageLimit = -1
                } else {
                    if (mPageLimit < 200) {
                        mPageLimit = 200
                    } else {
                        mPageLimit = -1
                    }
                }
                // The query is rebuilt with the new limit between unregister and register so the
                // re-registration runs the wider query.
                this.query = createQuery()
                DaoProvider.instance.daoSession.historyDao.registerObserver(this)
            }
        }
    }

    /**
     * Configures the observer with onWorker and ties it to a StateTracker bound to this activity;
     * registration itself waits until initViews has attached the adapter.
     */
    init {
        historyObserver.onWorker()
        historyObserver.withLifecycle(StateTracker().bindContext(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        AnalyticsFacade.setUserId("sd_browser_history_show")
        loadFromIntent()
        initViews()
    }

    private fun loadFromIntent() {
        fromSource = intent.getStringExtra(EXTRA_KEY_HISTORY_FROM)
    }

    private val toolbarClickListener = ToolbarClickListener(this)

    /**
     * Handles every toolbar button through one listener, branching on the clicked view id.
     */
    class ToolbarClickListener(private val activity: HistoryActivity) : View.OnClickListener {
        // Runs after the selected entities are deleted: clears the selection and leaves edit mode.
        // The list rows themselves are removed when the DAO change reaches the observers.
        class ClearAllCallback(private val listener: ToolbarClickListener) : (Int) -> Unit {
            override fun invoke(result: Int) {
                listener.activity.selectedItems.clear()
                listener.activity.exitEditMode()
            }
        }

        override fun onClick(v: View?) {
            if (v!!.getId() == R.id.top_delete) {
                // Deletes a snapshot of the selection, so later changes to the set do not affect
                // this call.
                DaoProvider.instance.daoSession.historyDao
                        .rxDeleteEntities()
                        .onWorker()
                        .map(ClearAllCallback(this))
                        .onMain()
                        .runWithoutListener(activity.selectedItems.toList())
            } else if (v.getId() == R.id.top_more) {
                val menu = ItemPopupMenu(activity)
                menu.addItem(R.string.contextmenu_open_in_new_tab, activity.openInNewTabId)
                menu.setOnMenuItemClickListener(MenuItemListener(this))
                menu.showAsDropDown(activity.findViewById<ImageView>(R.id.top_more))
            } else if (v.getId() == R.id.search) {
                if (!activity.searchMode) {
                    activity.toggleSearch()
                }
            } else if (v.getId() == R.id.search_back) {
                if (activity.searchMode) {
                    activity.toggleSearch()
                }
            } else if (v.getId() == R.id.search_clear) {
                val editText = activity.findViewById<CustomEditText>(R.id.search_text)
                editText.setText("")
            } else if (v.id == R.id.tv_right) {
                activity.startActivity(Intent(activity, SpnClearTraceActivity::class.java))
            }
        }

        class MenuItemListener(private val listener: ToolbarClickListener) : OnMenuItemClickListener {
            override fun onMenuItemClick(menuId: Int, data: Any?) {
                // Opens each selected URL in a new tab and stops at the first one `loadUrlInTab`
                // reports as failed; the activity finishes either way.
                if (menuId == listener.activity.openInNewTabId) {
                    for (record in listener.activity.selectedItems.toList()) {
                        if (!TabController.loadUrlInTab(record.url, true)) {
                            break
                        }
                    }
                    listener.activity.finish()
                }
            }
        }
    }


    private fun initViews() {
        val titleview = findViewById<TextView>(R.id.title_bar)
        titleview.setText(resources.getText(R.string.history))
        historyListView = findViewById<RecyclerView>(R.id.history_listView)
        historyListView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerview: RecyclerView, dx: Int, dy: Int) {
                // Hides the title-bar shadow only when the first row is at position 0 and its top
                // edge is not scrolled above the list.
                if (recyclerview.getChildAt(0) != null) {
                    if (((historyListView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0) <= 0 && recyclerview.getChildAt(0).top >= 0) {
                        findViewById<View>(R.id.title_bar_bottom_shadow).setVisibility(View.INVISIBLE)
                    } else {
                        findViewById<View>(R.id.title_bar_bottom_shadow).setVisibility(View.VISIBLE)
                    }
                }
            }
        })
        historyListView?.layoutManager = LinearLayoutManager(this, 1, false)
        historyListView?.let {
            val historydecoration = HeaderDecoration(this@HistoryActivity)
            // Section headers come from `formatDateAt`, which returns null for rows that should
            // carry no date title.
            historydecoration.setTitleProvider { position -> formatDateAt(position) }
            it.addItemDecoration(historydecoration)
        }
        historyListView?.setAdapter(adapter)
        findViewById<ImageView>(R.id.top_move).visibility = View.GONE
        findViewById<ImageView>(R.id.top_edit).visibility = View.GONE
        (findViewById<ImageView>(R.id.top_delete).layoutParams as LinearLayout.LayoutParams).rightMargin = DisplayUtils.dpToPx(this, 4f)
        findViewById<ImageView>(R.id.top_delete).setOnClickListener(toolbarClickListener)
        findViewById<ImageView>(R.id.top_more).setOnClickListener(toolbarClickListener)
        findViewById<ImageView>(R.id.top_back).setOnClickListener { exitEditMode() }
        findViewById<ImageView>(R.id.search).setOnClickListener(toolbarClickListener)
        findViewById<ImageView>(R.id.search_back).setOnClickListener(toolbarClickListener)
        findViewById<ImageView>(R.id.search_clear).setOnClickListener(toolbarClickListener)
        findViewById<TextView>(R.id.tv_right).setText(this.getString(R.string.clear_history).uppercase(Locale.getDefault()))
        findViewById<TextView>(R.id.tv_right).setTextColor(resources.getColor(R.color.privacy_dialog_color))
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_right).setOnClickListener(toolbarClickListener)
        findViewById<ImageView>(R.id.close).setOnClickListener { finish() }
        val searchEditText = findViewById<CustomEditText>(R.id.search_text)!!
        searchEditText.setHint(resources.getText(R.string.history_search_hint))
        searchEditText.addTextChangedListener(object : TextWatcher {
            // Every text change reruns the search, and an empty text restores the full history
            // list (see performSearch).
            override fun afterTextChanged(s: Editable) {
                findViewById<ImageView>(R.id.search_clear).visibility = if (s.length == 0) View.GONE else View.VISIBLE
                performSearch(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        // Registered last so the first delivery finds the adapter and views ready.
        DaoProvider.instance.daoSession.historyDao.registerObserver(historyObserver)
    }

    /**
     * Back closes edit mode first, then search mode, and only then leaves the screen.
     */
    override fun onBackPressed() {
        if (editMode) {
            exitEditMode()
        } else if (searchMode) {
            toggleSearch()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Leaving the screen drops any selection and restores the normal toolbar.
     */
    override fun onStop() {
        super.onStop()
        exitEditMode()
    }

    override fun onPause() {
        super.onPause()
        KeyboardUtils.hideKeyboard(this, findViewById<CustomEditText>(R.id.search_text))
    }

    override fun onResume() {
        super.onResume()
    }

    private fun formatDateAt(position: Int): String? {
        val count = items.size

        // Returns null for out-of-range positions and for entries with updateDate 0, so the
        // decoration draws no header for them.
        return if (position < 0 || count <= position || items[position].updateDate == 0L) {
            null
        } else DateUtils.formatRelativeDate(items[position].updateDate)
    }

    /**
     * Returns true only when the change was applied to the adapter row by row; false tells the
     * caller to rebuild with showItems. Only pure-update and pure-removal changes are handled, and
     * mixed changes return false.
     */
    private fun applyChanges(entities: List<HistoryEntity>, inserted: List<HistoryEntity>, updated: List<HistoryEntity>, removed: List<HistoryEntity>): Boolean {
        if (items.isEmpty()) {
            return false
        }

        // Excludes the sentinel row so the count can be compared with the DAO's entity list.
        val historySize = if (items[0].title == "spn_clear_data_action_item") items.size - 1 else items.size

        if (inserted.isEmpty() && removed.isEmpty()) {

            // For updates, the counts must match and every updated entity must already be shown.
            // An empty `updated` list returns false.
            if (historySize == 0 || historySize != entities.size) {
                return false
            }
            var result = false
            for (entity in updated) {
                val index = items.indexOf(entity)
                if (index < 0) {
                    return false
                }
                adapter.notifyItemChanged(index)
                result = true
            }
            return result

        } else if (inserted.isEmpty() && updated.isEmpty()) {
            // For removals, the shown count must equal the new count plus the removed count.
            // Example: 10 shown, 2 removed, 8 remaining gives 10 == 8 + 2. A list of one entry
            // always falls back to a rebind.
            if (historySize <= 1 || historySize != entities.size + removed.size) {
                return false
            }

            var result = false
            for (node in removed) {
                val index = items.indexOf(node)
                if (index < 0) {
                    // only a fully applied removal counts as handled
                    result = false
                    break
                }
                // Removing from `items` and `selectedItems` together keeps the selection in step
                // with the visible rows.
                selectedItems!!.remove(items.removeAt(index))
                adapter.notifyItemRemoved(index)
                result = true
            }
            // Re-evaluates edit mode because removed rows may have been the last selected ones.
            if (selectedItems.isEmpty()!!) {
                exitEditMode()
            } else {
                enterEditMode()
            }
            return result
        }
        return false
    }

    private fun cancelSearchObserver() {
        searchObserver?.let {
            DaoProvider.instance.daoSession.historyDao.unregisterObserver(it)
        }
        searchObserver = null
    }

    private fun search(query: String): SearchObserver {
        // Drops the previous query's observer first, so results from an older keyword cannot
        // overwrite newer ones.
        cancelSearchObserver()

        val observer = SearchObserver(query)
        searchObserver = observer

        observer.onWorker()
        observer.withLifecycle(StateTracker().bindContext(this))
        DaoProvider.instance.daoSession.historyDao.registerObserver(observer)
        return observer
    }

    class HistoryAdapter(private val activity: HistoryActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * View type 1 is the sentinel "clear data" row, which can appear only at position 0; every
         * other row is type 0.
         */
        override fun getItemViewType(position: Int): Int = if (position == 0 && activity.items!!.isNotEmpty() && activity.items!![0].title == "spn_clear_data_action_item"){
            1
        } else {
            0
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v: RecyclerView.ViewHolder
            if (viewType == 0) {
                val holder = RecordViewHolder.factory.create(activity)
                // The holder asks this predicate whether its entity is in selectedItems to draw
                // its checked state.
                holder.setCheckedPredicate(SelectionPredicate(this))
                holder.rootView.setOnClickListener(ItemClickListener(holder, this))
                holder.rootView.setOnLongClickListener(ItemLongClickListener(holder, this))
                v = holder
            } else {
                v = ClearTraceViewHolder.factory.create(activity)
            }
            return v
        }

        override fun getItemCount(): Int = activity.items!!.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is RecordViewHolder) {
                holder.bind(activity.items!![position])
            }else if (holder is ClearTraceViewHolder) {
            }
        }

        private class SelectionPredicate(private val adapter: HistoryAdapter) : Function1<HistoryEntity, Boolean> {
            override fun invoke(t: HistoryEntity): Boolean {
                return adapter.activity!!.selectedItems!!.contains(t)
            }
        }

        private class ItemClickListener(private val holder: RecordViewHolder, private val adapter: HistoryAdapter) : View.OnClickListener {

            /**
             * In edit mode a tap toggles selection and re-evaluates the mode; otherwise it opens
             * the URL.
             */
            override fun onClick(v: View) {
                val info = holder.info ?: return

                if (adapter.activity!!.editMode!!) {
                    if (adapter.activity!!.selectedItems!!.contains(info)) {
                        adapter.activity!!.selectedItems!!.remove(info)
                    } else {
                        adapter.activity!!.selectedItems!!.add(info)
                    }
                    val position = holder.adapterPosition
                    val itemCount = adapter.itemCount
                    // adapterPosition can be -1 or stale while the list is changing, so only a
                    // valid position is refreshed.
                    if (position >= 0 && itemCount > position) {
                        adapter.notifyItemChanged(position)
                    }
                    if (adapter.activity!!.selectedItems!!.isNotEmpty()) {
                        adapter.activity!!.enterEditMode()
                    } else {
                        adapter.activity!!.exitEditMode()
                    }
                } else {
                    adapter.activity!!.openUrl(info!!.url)
                }
            }
        }

        private class ItemLongClickListener(private val holder: RecordViewHolder, private val adapter: HistoryAdapter) : View.OnLongClickListener {

            /**
             * A long press toggles selection in any mode, so it is the way into edit mode; it
             * always consumes the event.
             */
            override fun onLongClick(v: View): Boolean {
                val info = holder.info ?: return false
                if (adapter.activity!!.selectedItems!!.contains(info)) {
                    adapter.activity!!.selectedItems!!.remove(info)
                } else {
                    adapter.activity!!.selectedItems!!.add(info)
                }
                val position = holder.adapterPosition
                val itemCount = adapter.itemCount
                if (position >= 0 && itemCount > position) {
                    adapter.notifyItemChanged(position)
                }
                if (adapter.activity!!.selectedItems!!.isNotEmpty()) {
                    adapter.activity!!.enterEditMode()
                } else {
                    adapter.activity!!.exitEditMode()
                }
                return true
            }
        }
    }

    /**
     * Observes history rows whose title or URL contains the keyword, newest first, with no page
     * limit.
     */
    private inner class SearchObserver(private val keyword: String) : HistoryDao.HistoryQuery() {
        private var hasRefreshed = false

        override fun createQuery(): Chain<Any?, List<HistoryEntity>> {
            return DaoProvider.instance.daoSession.historyDao
                    .queryBuilder()
                    .whereOr(HistoryDao.HistoryDaoProperties.properties.titleProperty.like("%$keyword%"),
                            HistoryDao.HistoryDaoProperties.properties.urlProperty.like("%$keyword%"))
                    .orderDesc(HistoryDao.HistoryDaoProperties.properties.updateDateProperty)
                    .build()
        }

        override fun onChanged(added: List<HistoryEntity>, updated: List<HistoryEntity>, removed: List<HistoryEntity>) {
            val entities = entities
            // Ignored once search mode has ended. The first delivery always does a full rebind;
            // later ones try an incremental patch first.
            if (searchMode && (!hasRefreshed || !applyChanges(entities, added, updated, removed))) {
                showItems(entities, false, true)
                hasRefreshed = true
            }
        }
    }

    /**
     * Rebuilds `items` from `list`, optionally prefixing the sentinel row. It records whether
     * these are search results (fullReload), keeps only selected entities still present, and sets
     * edit mode from what remains selected.
     */
    private fun showItems(list: List<HistoryEntity>?, addTopClear: Boolean, fullReload: Boolean) {
        mFullReload = fullReload
        // An empty result shows the empty view, hides the list and the search button, and clears
        // the selection.
        if (list!!.isEmpty()) {
            items!!.clear()
            var historyEmpty = findViewById<View>(R.id.history_empty_view_container)
            if (historyEmpty != null) {
                historyEmpty!!.visibility = View.VISIBLE
            }
            var historylistview = findViewById<RecyclerView>(R.id.history_listView)
            if (historylistview != null) {
                historylistview!!.visibility = View.GONE
            }
            findViewById<ImageView>(R.id.search).visibility = View.GONE
            selectedItems!!.clear()
        } else {
            var historyEmpty = findViewById<View>(R.id.history_empty_view_container)
            if (historyEmpty != null) {
                historyEmpty!!.visibility = View.GONE
            }
            var historylistview = findViewById<RecyclerView>(R.id.history_listView)
            if (historylistview != null) {
                historylistview!!.visibility = View.VISIBLE
            }
            findViewById<ImageView>(R.id.search).visibility = View.VISIBLE

            items!!.clear()
            if (addTopClear) {
                val topItem = HistoryEntity()
                topItem.title = "spn_clear_data_action_item"
                items!!.add(topItem)
            }

            // Collects the selected entities that survive into the new list; all others are
            // dropped from the selection.
            val hs = HashSet<HistoryEntity>()

            for (it in list) {
                if (selectedItems!!.contains(it)) {
                    hs.add(it)
                }
                items!!.add(it)
            }
            selectedItems!!.clear()
            selectedItems!!.addAll(hs)
        }

        if (selectedItems!!.isEmpty()!!) {
            exitEditMode()
        } else {
            enterEditMode()
        }
        adapter.notifyDataSetChanged()
    }

    private fun performSearch(rawQuery: String) {
        var query = rawQuery

        // An empty query stops searching and shows whatever the main history observer last
        // delivered.
        if (query.isEmpty()) {
            cancelSearchObserver()
            showItems(historyObserver!!.entities!!, false, false)
        } else {
            // Full-width punctuation is treated as a dot when it precedes a short domain suffix.
            // Example: "example。com" gives pos 7 and suffix "com", so the query becomes
            // "example.com" if StringChecker accepts the suffix.
            val pos1 = query.indexOf("。")
            val pos2 = query.indexOf("，")
            val pos = Math.max(pos1, pos2)
            if (pos > 0 && pos + 1 < query.length) {
                val domain = query.substring(pos + 1)
                if (!TextUtils.isEmpty(domain) && domain.length <= 3 && StringChecker.isDomainSuffix(domain)) {
                    query = query.replace("。", ".")
                    query = query.replace("，", ".")
                }
            }
            // String.replace makes one non-overlapping pass, so "a..b" becomes "a.b" while "a...b"
            // becomes "a..b".
            if (query.contains("..")) {
                query = query.replace("..", ".")
            }
            search(query)
        }
    }

    /**
     * Flips search mode and swaps the title bar for the search bar.
     */
    private fun toggleSearch() {
        searchMode = !searchMode
        if (searchMode) {
            val viewTemp = findViewById<RelativeLayout>(R.id.common_title_content)
            viewTemp.visibility = View.GONE
            val viewTempLinearLayout = findViewById<LinearLayout>(R.id.search_bar_root)
            viewTempLinearLayout.visibility = View.VISIBLE
            val searchEditText = findViewById<CustomEditText>(R.id.search_text)
            searchEditText.setFocusable(true)
            searchEditText.setFocusableInTouchMode(true)
            searchEditText.requestFocus()
            KeyboardUtils.showKeyboard(this, findViewById<CustomEditText>(R.id.search_text))
            // Clearing the text triggers afterTextChanged, which runs performSearch with an empty
            // query before the explicit showItems below.
            searchEditText.setText("")
            showItems(historyObserver!!.entities!!, false, false)
        } else {
            cancelSearchObserver()

            val viewTemp = findViewById<RelativeLayout>(R.id.common_title_content)
            viewTemp.visibility = View.VISIBLE
            val viewTempLinearLayout = findViewById<LinearLayout>(R.id.search_bar_root)
            viewTempLinearLayout.visibility = View.GONE

            KeyboardUtils.hideKeyboard(this, findViewById<CustomEditText>(R.id.search_text))

            // Only this path adds the sentinel row at the top; the observers always rebuild
            // without it.
            showItems(historyObserver!!.entities!!, true, false)
        }
    }

    private fun exitEditMode() {
        // Returns early when not in edit mode, so a call then leaves the selection and the toolbar
        // untouched.
        if (!editMode) return
        editMode = false

        val viewTemp = findViewById<RelativeLayout>(R.id.top_root_layout)
        viewTemp.visibility = View.GONE
        setStatusBarColor(this.resources.getColor(R.color.white))
        try {
            DebugConfig.log("201211c-HistoryActivity-quitEditMode-statusColor-white->")
        } catch (exception: Exception) {
        }

        // The selection is cleared here, so every exit from edit mode unticks all rows.
        selectedItems!!.clear()
        if (searchMode) {
            val viewTemp = findViewById<RelativeLayout>(R.id.common_title_content)
            viewTemp.visibility = View.GONE
            val viewTempLinearLayout = findViewById<LinearLayout>(R.id.search_bar_root)
            viewTempLinearLayout.visibility = View.VISIBLE
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Has an effect only on API 23 and above. The purple edit-mode colour omits the
     * light-status-bar flag, so the icons stay light; any other colour asks for dark icons.
     */
    private fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (color == this.resources.getColor(R.color.md_purple_900)) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }

    /**
     * Shows the selection toolbar with the current count and hides the search bar; it can be
     * called repeatedly to refresh the count.
     */
    private fun enterEditMode() {
        editMode = true

        var viewTemp = findViewById<TextView>(R.id.top_title)
        if (viewTemp != null) {
            viewTemp!!.setText(this.resources.getString(R.string.bookmark_select_multi, selectedItems.size))
        }

        val viewTempLinearLayout = findViewById<LinearLayout>(R.id.search_bar_root)
        viewTempLinearLayout.visibility = View.GONE

        val viewTemp1 = findViewById<RelativeLayout>(R.id.top_root_layout)
        viewTemp1.visibility = View.VISIBLE

        setStatusBarColor(this.resources.getColor(R.color.md_purple_900))
    }

    /**
     * When opened from home, the URL is handed to BrowserNavigator and this screen stays open;
     * otherwise the URL loads in the current tab and the screen closes.
     */
    private fun openUrl(url: String) {
        if (EXTRA_VALUE_HISTORY_FROM_HOME == fromSource) {
            BrowserNavigator.INSTANCE.openUrl(this, url)
        } else {
            TabController.loadUrlInTab(url, false)
            finish()
        }
    }

    /**
     * Intent extra key, and the value of it that marks a launch from home; openUrl compares the
     * extra against that value.
     */
    companion object {
        val EXTRA_KEY_HISTORY_FROM = "extra_key_history_from"

        val EXTRA_VALUE_HISTORY_FROM_HOME = "extra_value_history_from_home"
    }
}
