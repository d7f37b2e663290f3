/*
 * Handles browser-engine callbacks for one node of a BrowserTab. Most events are forwarded to
 * every client in TabController.webChromeClients only while TabController.isCurrentTab(tab) holds
 * and tab.currentNode is this node; title and icon events also record visits in FaviconRepository.
 * File uploads start in openFileChooser or onShowFileChooser, which store a ValueCallback and
 * start a chooser Intent for a result. The answer comes back through the ActivityObservable
 * subscriptions made in init and reaches the stored callback by request code. A missing camera
 * permission is requested first, and the picker is then launched from onRequestPermissionsResult.
 * JavaScript alert, confirm and prompt calls are posted as tasks that build a CustomDialog, and
 * suppressedHosts remembers per host whether later dialogs are shown; destroy answers pending
 * callbacks and drops the subscriptions.
 */
package com.syrenor.spn.tab

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.common.unit.FileUtil
import com.syrenor.util.PackageUtils
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.CoroutineHelper
import com.syrenor.process.UrlUtils
import com.syrenor.spn.activity.ActivityObservable
import com.syrenor.spn.history.FaviconRepository
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.ToastHelper
import com.syrenor.spn.util.FileUriHelper
import com.sysatro.bitmap.withLifecycle
import com.sysatro.bitmap.asMain
import com.sysatro.busy.TaskManagerProvider
import com.sysatro.observe.FlowObserver
import com.tx.webkit.GeolocationPermissions
import com.tx.webkit.JsPromptResult
import com.tx.webkit.JsResult
import com.tx.webkit.URLUtil
import com.tx.webkit.ValueCallback
import com.tx.webkit.WebChromeClient
import com.tx.webkit.WebStorage
import com.tx.webkit.WebView
import free.speedvpn.video.downloader.R
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 负责以下功能：
 * - WebView进度
 * - 页面标题的处理
 * - 弹出多窗口的处理
 * - 页面图标的处理
 * - 进行文件上传相关的请求处理
 * - 自定义页面呈现视图的处理
 * - 视频进度视图的处理
 * - 处理地理位置权限的请求
 * - 控制台信息调试接收
 * - 页面中JS弹出alert confirm prompt对话框的接收呈现并接收数据
 */
open class TabChromeClient(private val mContext: Context, private val tab: BrowserTab, private val node: WebViewTab) : WebChromeClient() {

    /**
     * Output Uri set by createImageCaptureIntent; for request code 2 it is the answer when a
     * successful result carries no data Uri.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Absolute path of the .jpg that createCameraIntent asks the camera to write; read for request
     * code 1 and cleared once that answer is delivered.
     */
    private var pendingPhotoPath: String? = null
    /**
     * Callback from openFileChooser waiting for one Uri; while it is non-null, further
     * openFileChooser calls are answered with null at once.
     */
    private var uploadCallback: ValueCallback<Uri>? = null
    /**
     * Callback from onShowFileChooser; requestFileChooser answers any earlier one with null before
     * replacing it, so at most one is pending.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept so destroy can unsubscribe the permission-result observer registered in init.
     */
    private var resultSubscription: FlowObserver<ActivityObservable.RequestPermissionsResult, Unit>? = null
    /**
     * Kept so destroy can unsubscribe the activity-result observer registered in init.
     */
    private var resultCodeSubscription: FlowObserver<ActivityObservable.ActivityResult, Unit>? = null
    /**
     * MIME filter kept across the camera permission prompt so onRequestPermissionsResult can
     * launch the picker with it.
     */
    private var acceptType: String = ""
    /**
     * Per-host JS dialog state: no entry means no dialog yet, false means show the dialog with the
     * suppress option, true means cancel new dialogs without showing them.
     */
    private val suppressedHosts = HashMap<String, Boolean>()

    init {
        // Every client subscribes to the same stream, so a result is acted on only by the client
        // whose node is the visible node of the current tab, or by any client of a quiet tab.
        val permissionsObserver = FlowObserver<ActivityObservable.RequestPermissionsResult, Unit> { _, t ->
            if ((TabController.isCurrentTab(tab) && tab.currentNode == node) || tab.isQuiet()) {
                onRequestPermissionsResult(t.requestCode, t.permissions, t.grantResults)
            }
        }.asMain().withLifecycle(TaskManagerProvider().groupFor(mContext))
        ActivityObservable.subscribe(permissionsObserver)
        resultSubscription = permissionsObserver

        // Activity results use the same filter as permission results, so only the client that
        // started the chooser normally sees its request code.
        val activityResultObserver = FlowObserver<ActivityObservable.ActivityResult, Unit> { _, t ->
            if ((TabController.isCurrentTab(tab) && tab.currentNode == node) || tab.isQuiet()) {
                onActivityResult(t.requestCode, t.resultCode, t.data)
            }
        }.asMain().withLifecycle(TaskManagerProvider().groupFor(mContext))
        ActivityObservable.subscribe(activityResultObserver)
        resultCodeSubscription = activityResultObserver
    }

    override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, currentQuota: Long, estimatedSize: Long, totalUsedQuota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater)
            }
        }
        // The quota is raised for every call, forwarded or not, to twice the estimate; e.g. an
        // estimatedSize of 5 MB gives a quota of 10 MB.
        quotaUpdater.updateQuota(estimatedSize * 2)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Progress from a background tab or from a node that is not tab.currentNode is dropped
        // entirely.
        if (!TabController.isCurrentTab(tab) || tab.currentNode != node) {
            return
        }
        for (client in TabController.webChromeClients) {
            client.onProgressChanged(view, newProgress)
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.onReceivedTitle(view, title)
            }
        }
        // Visits are recorded even for background tabs; a null url, content: URIs, empty titles
        // and new-tab pages are skipped.
        val url = view?.getUrl()
        if (url == null) return
        val uri = Uri.parse(url)
        if ("content" == uri.getScheme()) return
        if (title.isNullOrEmpty() || BrowserNavigator.INSTANCE.isNewTabUrl(url)) return
        FaviconRepository.recordVisit(url, title, null)
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Without a user gesture, or outside the visible node, the default implementation decides;
        // otherwise TabController.handleNewWindow gets resultMsg and its result is returned to the
        // engine.
        if (!isUserGesture || !TabController.isCurrentTab(tab) || tab.currentNode != node) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
        return TabController.handleNewWindow(this.tab, resultMsg)
    }


    override fun onCloseWindow(window: WebView?) {
        // The whole tab, not only this node, is passed to TabController.removeTab.
        TabController.removeTab(tab)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        // Icons from other nodes, from new-tab pages and bitmaps of 1 pixel or less in either
        // dimension are ignored; the title comes from tab.displayTitle, and the current-tab check
        // is not applied here.
        if (tab.currentNode != node) return
        if (icon == null) return
        val originalUrl = view?.getOriginalUrl()
        if (BrowserNavigator.INSTANCE.isNewTabUrl(originalUrl)) return
        if (icon.width <= 1 || icon.height <= 1) return
        FaviconRepository.recordVisit(view?.getUrl(), tab.displayTitle, icon)
    }

    override fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String?, capture: String?) {
        // Answered with null right away when another upload is pending, when the tab is neither
        // current nor quiet, or when this node is not tab.currentNode.
        if ((!TabController.isCurrentTab(tab) && !tab.isQuiet()) || tab.currentNode != node || uploadCallback != null) { uploadFile.onReceiveValue(null); return }
        launchFileChooser(uploadFile, acceptType ?: "")
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        val builder = StringBuffer()
        val acceptTypes = fileChooserParams?.acceptTypes
        if (fileChooserParams != null && acceptTypes != null) {
            acceptTypes.forEachIndexed { i, type ->
                if (!TextUtils.isEmpty(type)) {
                    if (builder.isNotEmpty()) builder.append(";")
                    builder.append(acceptTypes[i])
                }
            }
        }
        var s = "*/*"
        if (builder.isNotEmpty() && builder.toString().contains("/")) s = builder.toString()
        // The visible node of the current tab and any node of a quiet tab both open the chooser;
        // otherwise the callback is answered with null and false is returned.
        return if ((TabController.isCurrentTab(tab) && tab.currentNode == node)) {
            requestFileChooser(filePathCallback, s)
        } else if (tab.isQuiet()) {
            requestFileChooser(filePathCallback, s)
        } else {
            filePathCallback!!.onReceiveValue(null)
            false
        }
    }

    /**
     * The custom view goes to the registered clients when visible and is then still passed to the
     * default implementation.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: WebChromeClient.CustomViewCallback?) {
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.onShowCustomView(view, requestedOrientation, callback)
            }
        }
        super.onShowCustomView(view, requestedOrientation, callback)
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.onShowCustomView(view, callback)
            }
        }
        super.onShowCustomView(view, callback)
    }

    /**
     * Hiding mirrors onShowCustomView: forward to the clients when visible, then call the default
     * implementation.
     */
    override fun onHideCustomView() {
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.onHideCustomView()
            }
        }
        super.onHideCustomView()
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // The geolocation callback is only forwarded; for a node that is not visible, nothing here
        // answers it.
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.onGeolocationPermissionsShowPrompt(origin, callback)
            }
        }
    }

    override fun onGeolocationPermissionsHidePrompt() {
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.onGeolocationPermissionsHidePrompt()
            }
        }
    }

    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        // Empty messages are dropped before either the clients or the interceptors see them.
        if (TextUtils.isEmpty(message)) {
            return
        }
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.onConsoleMessage(message, lineNumber, sourceID)
            }
        }
        // Interceptors run even for background tabs, in order, until one returns true.
        for (interceptor in tab.getInterceptors()) {
            if (interceptor.handleConsoleMessage(0, message, lineNumber, sourceID)) {
                break
            }
        }
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        // A transparent 1x1 bitmap is returned as the video poster.
        return Bitmap.createBitmap(intArrayOf(Color.TRANSPARENT), 1, 1, Bitmap.Config.ARGB_8888)
    }

    override fun getVideoLoadingProgressView(): View? {
        if (TabController.isCurrentTab(tab) && tab.currentNode == node) {
            for (client in TabController.webChromeClients) {
                client.videoLoadingProgressView
            }
        }
        return null
    }

    // Dialog types: 112 alert, 113 confirm, 114 prompt
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // The dialog is built in a posted task rather than inside the callback, and true is
        // returned so the dialog's listeners complete result later.
        CoroutineHelper.postTask(0) {
            showJsDialog(112, message, url, null, result)
        }
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        CoroutineHelper.postTask(0) {
            showJsDialog(113, message, url, null, result)
        }
        return true
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        CoroutineHelper.postTask(0) {
            showJsDialog(114, message, url, defaultValue, result)
        }
        return true
    }

    private fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>?, grantResults: IntArray?) {
        // Only request code 200, which requestFileChooser uses for the camera permission, is
        // handled.
        if (permissions == null || grantResults == null) return
        if (requestCode != 200) return
        // A denial of the first permission shows a toast and answers filePathCallback with null;
        // an empty grant array counts as a grant and launches the picker.
        if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastHelper.showMessage(mContext, "为了拍摄照片，请允许访问相机")
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            return
        }
        launchFilePicker(if (TextUtils.isEmpty(acceptType)) "*/*" else acceptType)
    }

    // Request code 1 comes from openFileChooser, 2 from onShowFileChooser
    private fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            if (uploadCallback == null) return
            val photoPath = pendingPhotoPath
            var result: Uri? = if (data != null && resultCode == Activity.RESULT_OK) data.data else null
            // A successful result with no Intent at all means the camera wrote to
            // pendingPhotoPath; if that file exists, its Uri is the answer and the media scanner
            // is told about it.
            if (photoPath != null && result == null && data == null && resultCode == Activity.RESULT_OK) {
                val photoFile = File(photoPath)
                if (photoFile.exists()) {
                    result = Uri.fromFile(photoFile)
                    val broadcastIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result)
                    mContext.sendBroadcast(broadcastIntent)
                }
            }
            // The callback is answered and cleared in every branch past the null check, so a later
            // openFileChooser can start a new upload.
            uploadCallback?.onReceiveValue(result)
            uploadCallback = null
            pendingPhotoPath = null
        } else if (requestCode == 2) {
            if (filePathCallback == null) return
            var results: Array<Uri>? = null
            // With RESULT_OK the data Uri wins and pendingCameraUri is the fallback; e.g. a camera
            // shot returned with no Intent gives [pendingCameraUri]. Any other result code answers
            // null.
            if (resultCode == Activity.RESULT_OK) {
                val cameraUri = pendingCameraUri
                if (data == null) {
                    if (cameraUri != null) results = arrayOf(cameraUri)
                } else {
                    val dataString = data.data
                    if (dataString != null) {
                        results = arrayOf(dataString)
                    } else if (cameraUri != null) results = arrayOf(cameraUri)
                }
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    private fun launchFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String) {
        // Also guards direct calls; the caller has already answered a second upload with null.
        if (uploadCallback != null) return
        uploadCallback = uploadFile
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.setType(if (TextUtils.isEmpty(acceptType) || !acceptType.contains("/")) "*/*" else acceptType)
        // With that package installed, the chooser offers image and video capture, or only video
        // when createImageCaptureIntent returns null; otherwise it offers camera, video and audio
        // capture, or video and audio when createCameraIntent fails. All branches use request code
        // 1.
        if (PackageUtils.isPackageInstalled(mContext, "com.android.soundrecorder")) {
            val imageCapture = createImageCaptureIntent()
            if (imageCapture != null) {
                val chooserIntent = createChooserIntent(imageCapture, createVideoCaptureIntent())
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
                (mContext as Activity).startActivityForResult(chooserIntent, 1)
                return
            }
            val chooserIntent = createChooserIntent(createVideoCaptureIntent())
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
            (mContext as Activity).startActivityForResult(chooserIntent, 1)
            return
        }
        val cameraIntent = createCameraIntent()
        if (cameraIntent != null) {
            val chooserIntent =
                createChooserIntent(cameraIntent, createVideoCaptureIntent(), createAudioCaptureIntent())
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
            (mContext as Activity).startActivityForResult(chooserIntent, 1)
            return
        }
        val chooserIntent = createChooserIntent(createVideoCaptureIntent(), createAudioCaptureIntent())
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
        (mContext as Activity).startActivityForResult(chooserIntent, 1)
    }

    /**
     * Same chooser layout as launchFileChooser, but it uses request code 2, uses
     * createImageCaptureIntent in both branches, and sets acceptType as given without the '/'
     * check.
     */
    private fun launchFilePicker(acceptType: String) {
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = acceptType
        if (PackageUtils.isPackageInstalled(mContext, "com.android.soundrecorder")) {
            val imageCapture = createImageCaptureIntent()
            if (imageCapture != null) {
                val result = createChooserIntent(imageCapture, createVideoCaptureIntent())
                result.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                (mContext as Activity).startActivityForResult(result, 2)
                return
            }
            val result = createChooserIntent(createVideoCaptureIntent())
            result.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            (mContext as Activity).startActivityForResult(result, 2)
            return
        }
        val imageCapture = createImageCaptureIntent()
        if (imageCapture != null) {
            val result = createChooserIntent(imageCapture, createVideoCaptureIntent(), createAudioCaptureIntent())
            result.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            (mContext as Activity).startActivityForResult(result, 2)
            return
        }
        val result = createChooserIntent(createVideoCaptureIntent(), createAudioCaptureIntent())
        result.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        (mContext as Activity).startActivityForResult(result, 2)
    }

    /**
     * The given intents become EXTRA_INITIAL_INTENTS, shown beside the EXTRA_INTENT that each
     * caller adds afterwards; the title comes from R.string.choose_upload.
     */
    private fun createChooserIntent(vararg intents: Intent): Intent {
        val chooser = Intent(Intent.ACTION_CHOOSER)
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
        chooser.putExtra(Intent.EXTRA_TITLE, this.mContext.resources.getString(R.string.choose_upload))
        return chooser
    }

    /**
     * Targets DCIM/browser-photos/<currentTimeMillis>.jpg in public storage and creates the folder
     * if needed; any exception is printed and null is returned.
     */
    private fun createCameraIntent(): Intent? {
        try {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val path = externalDataDir.absolutePath + File.separator + "browser-photos"
            val cameraDataDir = File(path)
            if (!cameraDataDir.exists()) cameraDataDir.mkdirs()
            val photoPath = cameraDataDir.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
            // Stored before the Uri is built; onActivityResult checks this path for request code
            // 1.
            pendingPhotoPath = photoPath
            val uri = FileUriHelper.getInstance(mContext).getUriForFile(photoPath, cameraIntent, false)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            return cameraIntent
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun createVideoCaptureIntent(): Intent {
        val videoCaptureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        return videoCaptureIntent
    }

    private fun createAudioCaptureIntent(): Intent {
        val audioCaptureIntent = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
        return audioCaptureIntent
    }

    private fun createImageCaptureIntent(): Intent? {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no activity resolves ACTION_IMAGE_CAPTURE, the bare Intent is returned with no
        // output and pendingCameraUri unchanged; null comes only from an exception while the
        // output target is built.
        if (cameraIntent.resolveActivity(mContext.packageManager) != null) {
            try {
                var imageUri: Uri? = null
                // From Android Q the output is a new MediaStore row with write permission granted;
                // on earlier releases it is a file under the app's external DCIM folder, whose
                // path also goes into a PhotoPath extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    imageUri = createImageUri()
                } else {
                    val imageFile = createImageFile()
                    cameraIntent.putExtra("PhotoPath", "file:" + imageFile.absolutePath)
                    imageUri = Uri.fromFile(imageFile)
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                pendingCameraUri = imageUri
                return cameraIntent
            } catch (e: Exception) {
                return null
            }
        }
        return cameraIntent
    }

    /**
     * Only the folder is created here; the file name is JPEG_ followed by a second-resolution
     * timestamp, so two calls in the same second give the same path.
     */
    private fun createImageFile(): File {
        val path = mContext.getExternalFilesDir("")?.absolutePath + File.separator + "DCIM"
        val storageDir = File(path)
        storageDir.mkdirs()
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val filename = "JPEG_${timeStamp}"
        val file = File(path + File.separator, "$filename.jpg")
        return file
    }

    private fun createImageUri(): Uri? {
        // An empty row is inserted into external images when the storage state is "mounted" and
        // into internal images otherwise, and the Uri from the insert is returned.
        if (Environment.getExternalStorageState() == "mounted") {
            return mContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        }
        return mContext.contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, ContentValues())
    }

    private fun requestFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, acceptType: String): Boolean {
        // Any earlier pending callback is answered with null first so the page that asked for it
        // is not left waiting.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = null
        this.filePathCallback = filePathCallback
        this.acceptType = acceptType
        // Without the camera permission the picker waits for the result of request code 200; true
        // is returned in both branches.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mContext as Activity, arrayOf(Manifest.permission.CAMERA), 200)
        } else {
            launchFilePicker(acceptType)
        }
        return true
    }

    private fun showJsDialog(dialogType: Int, message: String?, url: String?, defaultValue: String?, result: JsResult?) {
        // Every path past here completes result, either by cancelling it at once or through one of
        // the dialog listeners.
        if (result == null) return
        if (mContext !is Activity) {
            result.cancel()
            return
        }
        if (mContext.isFinishing) {
            result.cancel()
            return
        }
        // First dialog from a host stores false and shows normally; later ones show the suppress
        // option. E.g. a page alerting three times: the second alert shows the checkbox, and
        // ticking it stores true, so the third is cancelled unseen.
        var suppressRepeatTipsDisplay = false
        val host = UrlUtils.extractHost(url)
        if (!host.isNullOrEmpty()) {
            val hasChecked = suppressedHosts[host]
            if (hasChecked != null) {
                if (hasChecked) {
                    result.cancel()
                    return
                }
                suppressRepeatTipsDisplay = true
            } else suppressedHosts[host] = false
        }
        val dialog = CustomDialog(mContext)
        val dialogTitle = getJsDialogTitle(url)
        dialog.setTitle(dialogTitle)
        val contentView = dialog.getLayoutInflater().inflate(R.layout.js_dialog_content, null)
        val textField: EditText = contentView.findViewById<View>(R.id.js_prompt_value) as EditText
        dialog.setCustomContent(contentView)
        val checkBox: CheckBox = contentView.findViewById<View>(R.id.js_suppress_repeat_tips_check) as CheckBox
        val checkBoxDesc: TextView = contentView.findViewById<View>(R.id.check_box_txt) as TextView
        if (!TextUtils.isEmpty(message)) {
            (contentView.findViewById<View>(R.id.js_message) as TextView).text = message
        }
        // A prompt shows the text field, filled with defaultValue when that is non-empty;
        // JsPromptConfirmListener reads this field.
        if (dialogType == 114) {
            textField.visibility = View.VISIBLE
            if (!defaultValue.isNullOrEmpty()) textField.setText(defaultValue)
        }
        if (suppressRepeatTipsDisplay) {
            val suppressRepeatTips: View = contentView.findViewById(R.id.js_suppress_repeat_tips)
            suppressRepeatTips.visibility = View.VISIBLE
            // The checkbox and a click on its whole row both write the current checked state back
            // to suppressedHosts for this host.
            checkBox.setOnCheckedChangeListener { _, isChecked -> suppressedHosts[host] = isChecked }
            suppressRepeatTips.setOnClickListener { _ ->
                checkBox.isChecked = !checkBox.isChecked
                suppressedHosts[host] = checkBox.isChecked
            }
        }
        // Cancelling the dialog and the Cancel button both cancel result; the OK button confirms
        // it.
        dialog.setOnCancelListener(JsCancelListener(result))
        dialog.setConfirmButton(R.string.ok, JsPromptConfirmListener(result, textField))
        // An alert gets only the OK button; confirm and prompt also get Cancel.
        if (dialogType != 112) {
            dialog.setCancelButton(R.string.cancel, JsCancelButtonListener(result))
        }
        dialog.show()
    }

    private fun getJsDialogTitle(url: String?): String? {
        var title = url
        if (URLUtil.isDataUrl(url)) {
            title = mContext.getString(R.string.js_dialog_title_default)
        } else {
            try {
                val orig = URL(url)
                var scheme: String? = orig.getProtocol()
                val nonEmptyHost = orig.getHost()
                title = mContext.getString(R.string.js_dialog_title, "$scheme://$nonEmptyHost")
            } catch (e: MalformedURLException) {
            }
        }
        return title
    }

    /**
     * Hands null to both pending upload callbacks and unsubscribes both observers; below Android Q
     * it also deletes the app-specific DCIM folder that createImageFile writes to.
     */
    fun destroy() {
        uploadCallback?.onReceiveValue(null)
        uploadCallback = null
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        resultSubscription?.let { ActivityObservable.unsubscribe(it) }
        resultCodeSubscription?.let { ActivityObservable.unsubscribe(it) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val externalDataDirPath = this.mContext.getExternalFilesDir("")?.absolutePath
            if (externalDataDirPath != null) {
                val path = externalDataDirPath + File.separator + "DCIM"
                val cameraDataDir = File(path)
                if (cameraDataDir.exists()) FileUtil.deleteDir(cameraDataDir.path)
            }
        }
    }

    companion object
}
