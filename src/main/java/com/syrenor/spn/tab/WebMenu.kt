/*
 * Shows a context menu for links in a browser tab and carries out the chosen action. A menu click
 * becomes a focus-node request on the WebView that carries a handler message with what 102 and the
 * action as arg1. The link data comes back to handleMessage, which opens, copies or selects it.
 * Saving an image instead asks the WebView extension for the image bytes and registers an
 * ImageDownloadCallback. That callback writes the bytes to the default download directory off the
 * main thread and then passes the file to ShareMediaUtils.insertImage.
 */
package com.syrenor.spn.tab

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.syrenor.util.DisplayUtils
import com.syrenor.util.FileUtils
import com.syrenor.process.AppContextHolder
import com.syrenor.process.ClipboardUtil
import com.syrenor.process.CoroutineHelper
import com.syrenor.process.UrlUtils
import com.syrenor.spn.download.ui.helper.SaveWebPageUtil
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.filebrowser.FileOpener
import com.syrenor.spn.share.ShareMediaUtils
import com.syrenor.spn.ui.ItemPopupMenu
import com.syrenor.spn.ui.OnMenuItemClickListener
import com.syrenor.spn.ui.ToastHelper
import com.tx.webkit.MimeUtils
import com.tx.webkit.WebView
import com.tx.webkit.extension.WebViewExtension
import free.speedvpn.video.downloader.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.BufferedSink
import okio.Okio

object WebMenu : Handler.Callback {
    /**
     * Created with this object as its callback, so every message it obtains is handled by
     * handleMessage on the looper of the thread that first uses WebMenu.
     */
    private val handler = Handler(this)

    fun showMenu(context: Context, tab: BrowserTab, x: Int, y: Int, resultExt: WebViewExtension.HitTestResultExt) {
        val type = resultExt.type
        val url = resultExt.extra
        val popupMenu = ItemPopupMenu(context, DisplayUtils.dpToPx(context, 200f))
        // link or image link
        if (type == 7 || type == 8) {
            // Item ids are the flags later read back as arg1; here only open-in-new-window (1) and
            // copy-link (4) are offered.
            popupMenu.addItem(R.string.contextmenu_openlink_newwindow, 1)
            popupMenu.addItem(R.string.contextmenu_copylink, 4)
        }
        popupMenu.setOnMenuItemClickListener(createMenuListener(resultExt, tab))
        popupMenu.showAt(x, y)
    }

    private fun createMenuListener(ext: WebViewExtension.HitTestResultExt, tab: BrowserTab): OnMenuItemClickListener {
        return WebMenuListener(ext, tab)
    }

    private class WebMenuListener(private val ext: WebViewExtension.HitTestResultExt, private val tab: BrowserTab) : OnMenuItemClickListener {
        override fun onMenuItemClick(itemId: Int, data: Any?) {
            // Ids 1 to 4 go through requestFocusNode, 5 saves the page and 0 saves the image at
            // the hit-test extra.
            when (itemId) {
                1 -> requestFocusNode(tab.webView, 1)
                2 -> {
                    // A non-blank focused anchor URL shows the not_creat message instead of
                    // requesting the node.
                    if (!TextUtils.isEmpty(org.apache.commons.lang.StringUtils.trimToEmpty(ext.focusAnchorUrl))) {
                        ToastHelper.showMessageById(AppContextHolder.getAppContext(), R.string.not_creat)
                    } else {
                        requestFocusNode(tab.webView, 2)
                    }
                }
                3 -> requestFocusNode(tab.webView, 3)
                4 -> requestFocusNode(tab.webView, 4)
                5 -> SaveWebPageUtil.savePage(AppContextHolder.getAppContext(), tab)
                0 -> {
                    AppContextHolder.getCurrentActivity()?.let {
                        // Without the storage write permission the download runs from the
                        // permission request's callback; with no current activity the elvis branch
                        // downloads straight away.
                        if (ContextCompat.checkSelfPermission(it, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            ShareMediaUtils.requestStoragePermission(it) {
                                downloadImage(ext.extra, tab)
                            }
                        } else{
                            downloadImage(ext.extra, tab)
                        }
                    }?:{
                        downloadImage(ext.extra, tab)
                    }()
                }
            }
        }
    }

    /**
     * Listener for a single image fetch; fileName starts from the URL and may have its extension
     * replaced by the decoded image type.
     */
    class ImageDownloadCallback(private val tab: BrowserTab, var fileName: String) : TabExtensionClient.ImageListener {
        /**
         * A query for image URLs only detaches this listener, and nothing is saved.
         */
        override fun onAsyncQueryImages(view: WebView?, urls: Array<String>?) {
            (tab.currentNode as? WebViewTab)?.extensionClient?.setImageListener(null)
        }

        /**
         * The listener is detached before any check, so a failed or empty result still ends this
         * request.
         */
        override fun onAsyncGetImageDataForUrl(view: WebView?, url: String?, data: ByteArray?) {
            (tab.currentNode as? WebViewTab)?.extensionClient?.setImageListener(null)
            data ?: return
            // Fewer than 16 bytes is treated as no image.
            if (data.size < 16)
                return
            var opt = BitmapFactory.Options()
            // Decoding bounds only reads the MIME type and dimensions without building a bitmap;
            // both are reused after the write.
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(data, 0, data.size, opt)
            var mime = opt.outMimeType
            if (mime != null) {
                val ext = MimeUtils.guessExtensionFromMimeType(mime)
                if (ext != null) {
                    // The base name from FileOpener is joined with the extension MimeUtils maps
                    // from the decoded type; an unknown type keeps the name taken from the URL.
                    fileName = "${FileOpener.getFileNameWithoutExtension(fileName)}.${ext}"
                }
            }
            File(AppPreferences.getDefaultDownloadDir()).run {
                if (!this.exists())
                    this.mkdirs()
            }
            var path = "${AppPreferences.getDefaultDownloadDir()}/${fileName}"
            if (File(path).exists())
                // If a file with that name already exists, the new file is prefixed with the
                // current Unix time in seconds and an underscore.
                path = "${AppPreferences.getDefaultDownloadDir()}/${System.currentTimeMillis() / 1000}_${fileName}"
            // The write runs in a coroutine; saved turns true only after both write and flush
            // succeed, and the sink is closed in every case.
            CoroutineHelper.workAsync {
                var sink: BufferedSink? = null
                var saved = false
                try {
                    val file = File(path)
                    sink = Okio.buffer(Okio.sink(file))
                    sink.write(data)
                    sink.flush()
                    saved = true
                } catch (e: Exception) {
                } finally {
                    sink?.close()
                }
                withContext(Dispatchers.Main) {
                    // The media entry and the success toast need both a completed write and the
                    // storage write permission; otherwise nothing is shown.
                    if (saved && ContextCompat.checkSelfPermission(AppContextHolder.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        ShareMediaUtils.insertImage(AppContextHolder.getAppContext(), path, fileName, opt.outMimeType ?: "image/*", opt.outWidth, opt.outHeight)
                        ToastHelper.showMessageById(AppContextHolder.getAppContext(), R.string.contextmenu_save_image_success)
                    }
                }
            }
        }

    }

    private fun requestFocusNode(view: WebView?, flag: Int) {
        view?.let {
            val message = HashMap<String, Any?>()
            message["webview"] = view
            // handleMessage later reads url, title and src from this message's data, and the flag
            // travels in arg1.
            view.requestFocusNodeHref(handler.obtainMessage(102, flag, 0, message))
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // Only what 102 is expected; any other message throws.
            102 -> {}
            else -> throw  RuntimeException("Should not post any other messages to this handler ")
        }
        var href = msg.data.get("url") as? String
        val title = msg.data.get("title") as? String
        val src = msg.data.get("src") as? String
        // An empty or invalid href falls back to the image src; if both are empty, the message is
        // consumed with no action.
        if (href.isNullOrEmpty() || UrlUtils.isInvalidUrl(href))
            href = src
        if (href.isNullOrEmpty())
            return true
        // Values 1 and 2 load the link in a tab (2 passes an extra true flag), 3 starts selection
        // copy in the current WebView without using href, and 4 copies href to the clipboard.
        when (msg.arg1) {
            1 -> TabController.loadUrlInTab(href, true)
            2 -> TabController.loadUrlInTab(href, true, true);
            3 -> TabController.currentWebView?.getWebViewExtension()?.selectCopy()
            4 ->  ClipboardUtil.copyText(AppContextHolder.getAppContext(), href)
        }
        return true
    }

    private fun downloadImage(url: String, tab: BrowserTab) {
        var fileName = FileUtils.getFileNameFromUrl(url)
        // Names longer than 30 characters keep their last 30, so a 45-character name keeps
        // characters 15 to 44, which keeps its extension.
        if (fileName.length > 30)
            fileName = fileName.substring(fileName.length - 30, fileName.length)
        // Without mounted external storage the user is told, and nothing is fetched.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            ToastHelper.showMessageById(AppContextHolder.getAppContext(), R.string.contextmenu_check_sd_card)
            return
        }
        // The image bytes are requested from the WebView extension, and the listener set on the
        // tab's extension client receives them; with no extension nothing happens.
        tab.webView?.getWebViewExtension()?.let {
            it.asyncGetImageDataForUrl(url)
            (tab.currentNode as? WebViewTab)?.extensionClient?.setImageListener(ImageDownloadCallback(tab, fileName))
        }
    }
}
