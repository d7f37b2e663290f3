/*
 * Builds a full-screen vertical page: the url bar on top and a suggestion list filling the rest.
 * It routes text from the keyboard action, the Enter key and tapped suggestions into submit, and
 * refreshes suggestions after every edit. setHomeRoot must be called for submit to close the page.
 * Without it, the load or search still runs and the page stays.
 */
package com.syrenor.spn.home

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import com.syrenor.process.UrlUtils
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabNode

/**
 * The search page HomeRoot lays over the browser (a cover view): a url bar in its searching state
 * and the suggestion list under it. A submitted URL loads in the current tab, other text is
 * searched with the chosen engine; either way the page closes.
 */
class SearchPager(context: Context) : LinearLayout(context) {
    private var homeRoot: HomeRoot? = null
    private val urlBarLayout: UrlBarLayout = UrlBarLayout(context, null)
    private val suggestList: SearchSuggestList = SearchSuggestList(context)
    val mSearchText: EditText
        get() = urlBarLayout.inUrlEt

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // The bar is put into its searching state before it is added, so it shows the input field
        // rather than the page address.
        urlBarLayout.setCurShowType(UrlBarLayout.UrlBarState.SearchingState.SEARCHING)
        addView(urlBarLayout)
        addView(suggestList.recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // A tapped suggestion row is opened like typed text.
        suggestList.callback = { text -> submit(text) }
        // event is null for soft-keyboard actions, hence the safe call. A hardware Enter arrives
        // with an action id that is neither GO nor SEARCH.
        mSearchText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH
                    || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                submit(v.text.toString())
                true
            } else {
                false
            }
        }
        mSearchText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // A null Editable is treated as empty text, so the list is still told to update.
                suggestList.updateSuggestions(s?.toString() ?: "", true)
            }
        })
    }

    fun setHomeRoot(root: HomeRoot) {
        homeRoot = root
    }

    fun getUrlBarLayout(): UrlBarLayout = urlBarLayout

    fun applySearchText(text: String) {
        mSearchText.setText(text)
        // setText also fires the watcher above, so the suggestions refresh. The caret then moves
        // to the end so typing continues after the applied text.
        mSearchText.setSelection(mSearchText.text.length)
    }

    private fun submit(text: String) {
        // Blank or whitespace-only text is ignored and the page stays open.
        val words = text.trim()
        if (words.isEmpty()) {
            return
        }
        // Text UrlUtils accepts as a URL is normalized by fixUrlIfNeeded before it loads.
        // Everything else goes to the search path.
        if (UrlUtils.isUrl(words)) {
            TabController.loadUrlInTab(UrlUtils.fixUrlIfNeeded(words), false, false,
                    TabNode.SourceType.InputSource.instance)
        } else {
            TabController.searchWords(words, "address", "input")
        }
        homeRoot?.hideSearch()
    }
}
