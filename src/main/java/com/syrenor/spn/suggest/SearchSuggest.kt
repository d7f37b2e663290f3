/*
 * Fetches search suggestions for a typed word from the engine chosen in AppPreferences, either
 * Google or DuckDuckGo, and returns them to the caller through a callback. Each engine path builds
 * a BoxRequest with a string callback and an error callback, both wrapped with asMain, and submits
 * it through ImageLoader.fetchBoxRequest. Parsed phrases become DEFAULT-type SearchSuggestion
 * entries in one ArrayList. fetchOnline may append one tagged server item to that list in place
 * before handing it to the caller. Analytics segments are registered when suggestions are shown
 * and for each entry of the server item's res list.
 */
package com.syrenor.spn.suggest

import android.text.TextUtils
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.UrlUtils
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.locationbar.SearchEngineHelper.SearchEngine
import com.common.unit.net.DefaultRequestCallback
import com.common.unit.report.ReportPayload
import com.sysatro.bitmap.ErrorRequest
import com.sysatro.bitmap.StringCallback
import com.sysatro.bitmap.asMain
import com.sysatro.cache.BoxRequest
import com.sysatro.cache.ImageLoader
import com.calmeto.main.search.bean.SugSearchBean
import com.calmeto.main.search.suggest.SuggestFetcher
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import us.zaltemex.common.cache.DebugLog
import java.net.URLEncoder

/**
 * Stateless singleton: every request carries its own word and callback, so concurrent lookups
 * share nothing but the engine preference, which is read again inside each response callback.
 */
object SearchSuggest {

    fun suggest(
        word: String,
        localFinishCall: (List<SearchSuggestion>) -> Unit
    ) {
        // Any engine type other than Google falls through to DuckDuckGo.
        if (AppPreferences.getSearchEngineType() == SearchEngine.Google.INSTANCE) suggestGoogle(
            word,
            localFinishCall
        )
        else SearchSuggest.suggestDuckDuckGo(word, localFinishCall)
    }

    private fun suggestGoogle(
        word: String,
        localFinishCall: (List<SearchSuggestion>) -> Unit
    ) {
        // The word is trimmed before encoding, and the Google path later compares the echoed query
        // against this same trimmed form.
        val query = URLEncoder.encode(word.trim())
        val url =
            String.format("https://www.google.com/complete/search?client=chrome&q=%1\$s", query)
        // The builder is configured inside apply and only built and submitted at the end of the
        // method, so both callbacks are in place before the request starts.
        val value = BoxRequest.DownloadRequestBuilder().apply {
            this.url = url
            setCallback(StringCallback {
                val content = it.getContent()
                val suggestions = arrayListOf<SearchSuggestion>()
                if (content.isNotEmpty()) {
                    // A body that is not a JSON array is treated as an empty array, so no
                    // suggestions are added but fetchOnline still runs.
                    val jsonArray = try { JSONArray(content) } catch (e: JSONException) { JSONArray() }
                    // The response is used only when it has more than two elements, its first
                    // element is a string equal to the trimmed query, and its second element is an
                    // array of phrases. For example, ["cat", ["cats", "cat food"], ...] for the
                    // word " cat " yields two suggestions. Any other shape yields an empty list.
                    val jsonSuggest =
                        if (jsonArray.length() > 2 && jsonArray[0] is String && jsonArray.getString(0) == word.trim() && jsonArray[1] is JSONArray) jsonArray.getJSONArray(
                            1
                        ) else null
                    if (jsonSuggest != null) {
                        val len = jsonSuggest!!.length()
                        for (i in 0 until len) {
                            val suggest = jsonSuggest!!.getString(i)
                            // Each phrase is passed through UrlUtils.decode before it becomes the
                            // suggestion title.
                            val pattern = UrlUtils.decode(suggest)
                            val suggestion =
                                SearchSuggestion().apply {
                                    title = pattern
                                    setType(SearchSuggestion.SuggestType.DefaultType.DEFAULT)
                                }
                            suggestions.add(suggestion)
                        }
                    }
                }
                // The list is handed on even when it is empty, and in that case fetchOnline
                // appends nothing and returns it unchanged.
                fetchOnline(word, suggestions, localFinishCall)

                ReportPayload.ReportEvent.Segment().apply {
                    setAction("address")
                    setArrt(word)
                    // The engine label is taken from the preference at response time, not from the
                    // path that made the request.
                    setExt(if (AppPreferences.getSearchEngineType() == SearchEngine.Google.INSTANCE) "google" else "duckduckgo")
                    AnalyticsFacade.registerListener("sd_browser_sug_show", this)
                }
            }.asMain())
            // On a download failure the caller receives an empty list directly, and the server
            // lookup in fetchOnline is skipped.
            setErrorCallback(ErrorRequest {
                localFinishCall.invoke(arrayListOf())
            }.asMain())
        }
        ImageLoader.fetchBoxRequest(value.build())
    }

    // Appends the server's extra suggestion to the local ones, reports the shown results and hands the list back.
    private fun fetchOnline(
        word: String,
        list: ArrayList<SearchSuggestion>,
        localFinishCall: (List<SearchSuggestion>) -> Unit,
    ) {
        SuggestFetcher.getInstance().fetchFromServer(word, object : DefaultRequestCallback() {
            override fun onResponse(response: String) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        val jsonObject = JSONObject(response)
                        // getInt throws when "code" is missing, which lands in the catch below,
                        // and the list is still delivered unchanged.
                        val code = jsonObject.getInt("code")
                        if (code == 0) {
                            val jsonObjectData = jsonObject.optJSONObject("data")
                            if (jsonObjectData != null && !jsonObjectData.isNull("list")) {
                                val list1 = jsonObjectData.optJSONArray("list")
                                if (list1 != null && list1.length() > 0) {
                                    // Only the first element of data.list is read, and it is
                                    // mapped to a ListBean with Gson.
                                    val listBean = Gson().fromJson(
                                        list1[0].toString(),
                                        SugSearchBean.ListBean::class.java
                                    )

                                    // The server item is appended only when the engine returned at
                                    // least one suggestion.
                                    if (list.size > 0) {
                                        if (listBean != null && !TextUtils.isEmpty(listBean.type)) {
                                            // The type string sets the score: "movietitletag"
                                            // gives 1, "moviecatetag" gives 2 and "adultcatetag"
                                            // gives 3. Any other type appends nothing.
                                            if ("movietitletag" == listBean.type) {
                                                val suggestType = SearchSuggestion().apply {
                                                    res = listBean.res
                                                    setScore(1)
                                                }
                                                list.add(suggestType)
                                            } else if ("moviecatetag" == listBean.type) {
                                                val suggestType = SearchSuggestion().apply {
                                                    res = listBean.res
                                                    setScore(2)
                                                }
                                                list.add(suggestType)
                                            } else if ("adultcatetag" == listBean.type) {
                                                val suggestType = SearchSuggestion().apply {
                                                    res = listBean.res
                                                    setScore(3)
                                                }
                                                list.add(suggestType)
                                            }
                                        }
                                    }
                                }
                                if (list != null && list.size > 0) {
                                    // The last entry is the appended server item when one was
                                    // added. Otherwise it is the last engine suggestion, and the
                                    // code only uses it if its res list is non-empty.
                                    val suggestType = list[list.size - 1]
                                    if (suggestType != null) {
                                        suggestType.score
                                        val res = suggestType.res
                                        if (res != null && res.size > 0) {
                                            val size = res.size
                                            var i = 0
                                            for (index in 0 until size) {
                                                val resBean = res[index]
                                                resBean?.let {
                                                    // i counts only non-null res entries, so the
                                                    // reported positions have no gaps. For example, res
                                                    // = [a, null, b] reports ext2 "1" for a and "2" for
                                                    // b.
                                                    i++
                                                    ReportPayload.ReportEvent.Segment().apply {
                                                        setAction("address")
                                                        setArrt(word)
                                                        setExt(if (AppPreferences.getSearchEngineType() == SearchEngine.Google.INSTANCE) "google" else "duckduckgo")
                                                        setExt2("$i")
                                                        url = resBean.target
                                                        AnalyticsFacade.registerListener(
                                                            "sd_browser_sugbox_show",
                                                            this
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        // A JSON error part-way through leaves whatever was already added to the
                        // list in place, and that list is still passed to the caller below.
                        e.printStackTrace()
                    }
                }
                // The caller's callback runs here on every response, including an empty body or a
                // non-zero code.
                localFinishCall.invoke(list)
            }

            override fun onError(code: Int, errMsg: String) {
                DebugLog.logMessage("sug getOnlineSug onFailure$errMsg")
                // If the server request fails, the caller still receives the engine suggestions
                // without any server item.
                localFinishCall.invoke(list)
            }
        })
    }

    private fun suggestDuckDuckGo(
        word: String,
        localFinishCall: (List<SearchSuggestion>) -> Unit
    ) {
        val query = URLEncoder.encode(word.trim())
        // kl=wt-wt is passed as a fixed parameter in the DuckDuckGo autocomplete query.
        val url = String.format("https://duckduckgo.com/ac/?q=%1\$s&kl=wt-wt", query)
        val value = BoxRequest.DownloadRequestBuilder().apply {
            this.url = url
            setCallback(StringCallback {
                val content = it.getContent()
                var suggestions = arrayListOf<SearchSuggestion>()
                if (content.isNotEmpty()) {
                    // As with Google, a body that is not a JSON array is parsed as an empty array.
                    val jsonArray = try { JSONArray(content) } catch (e: JSONException) { JSONArray() }
                    val len = jsonArray.length()
                    for (i in 0 until len) {
                        // The response is expected to be an array of objects, and the "phrase"
                        // field of each object becomes a suggestion title. Unlike the Google path,
                        // no decoding or query-echo check is applied.
                        val jsonObj = jsonArray.getJSONObject(i)
                        if (jsonObj != null) {
                            val suggestion =
                                SearchSuggestion().apply {
                                    title = jsonObj.getString("phrase")
                                    setType(SearchSuggestion.SuggestType.DefaultType.DEFAULT)
                                }
                            suggestions.add(suggestion)
                        }
                    }
                }
                // Both engine paths converge here, so the server lookup and the callback behave
                // the same whichever engine produced the list.
                fetchOnline(word, suggestions, localFinishCall)

                ReportPayload.ReportEvent.Segment().apply {
                    setAction("address")
                    setArrt(word)
                    setExt(if (AppPreferences.getSearchEngineType() == SearchEngine.Google.INSTANCE) "google" else "duckduckgo")
                    AnalyticsFacade.registerListener("sd_browser_sug_show", this)
                }
            }.asMain())
            // This mirrors the Google path: a failed download returns an empty list and skips the
            // server lookup.
            setErrorCallback(ErrorRequest {
                localFinishCall.invoke(arrayListOf())
            }.asMain())
        }
        ImageLoader.fetchBoxRequest(value.build())
    }

}
