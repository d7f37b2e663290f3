/*
 * Lets the user browse storage folders and pick a directory, or a file in file-selection mode, and
 * returns the choice to the caller as an activity result. onCreate reads the mode flags and the
 * start path from the launching intent and builds the list with a header row for creating a
 * folder. onResume then fills the list through navigateTo, or through resetToRoot at the top
 * level, which lists one entry per storage volume. Both write into the one FileBrowseState that
 * FileListAdapter renders, and navigateTo also rebuilds the breadcrumb bar. Folders on a removable
 * volume outside the app-specific folder are redirected through alert dialogs, and submitResult
 * puts the chosen path in the result with code -1 before finishing.
 */
package com.syrenor.spn.activity

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.syrenor.util.DisplayUtils
import com.syrenor.util.FileUtils
import com.syrenor.process.BaseSplashActivity
import com.syrenor.spn.download.StorageUtils
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.download.ui.MovePathAdapter
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.filebrowser.FileBrowseState
import com.syrenor.spn.filebrowser.FileEntry
import com.syrenor.spn.filebrowser.FileListAdapter
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.HorizontalListView
import com.syrenor.spn.ui.TitleLayout
import com.syrenor.spn.ui.ToastHelper
import com.calmeto.main.start.R as StartR
import free.speedvpn.video.downloader.R

import java.io.File

/**
 * The activity handles clicks on views through onClick and taps on the folder list's rows through
 * onItemClick.
 */
class SpnPathSelectActivity : BaseSplashActivity(), View.OnClickListener,
    AdapterView.OnItemClickListener {

    companion object {
        private const val TAG = "DownloadPathSelectorAct"
        /**
         * This is the result code for leaving without a choice; 0 equals Activity.RESULT_CANCELED,
         * while a confirmed choice uses -1 (RESULT_OK).
         */
        val DEFAULT_VALUE = 0
        /**
         * In pathSelect mode, the caller's serializable extra under this key is copied unchanged
         * into the result.
         */
        private const val FILE_LIST_KEY = "files"
        /**
         * This marks the top-level listing of storage volumes: resetToRoot sets the current path
         * to it, and onResume and handleBack compare against it. No code in this class reassigns
         * it.
         */
        private var sdcardRoot = "/sdcard/"

        /** The request code callers start this screen with; the settings screen uses the same 4. */
        private const val PATH_SELECT_REQUEST_CODE = 4

        fun getPathSelectRequestCode(): Int = PATH_SELECT_REQUEST_CODE
    }

    // ---- Dialogs ----
    private var fixPathAlertDialog: CustomDialog? = null
    /**
     * Each dialog is built lazily on first use and reused after that; on reuse, its content view
     * is looked up by R.id.holder instead of being inflated again.
     */
    private var downloadAlertDialog: CustomDialog? = null

    // ---- Header ----
    private var headerLayout: RelativeLayout? = null

    // ---- Navigation state ----
    private var currentDirInfo: FileBrowseState? = null
    /**
     * navigateTo and resetToRoot fill the entries of currentDirInfo in place and then notify this
     * adapter.
     */
    private var pathAdapter: FileListAdapter? = null

    /**
     * This flag is passed to FileUtils.listFiles on each navigation.
     */
    private var showFile = false
    /**
     * This flag is true only when the storage root path is non-empty and more than one volume was
     * found.
     */
    private var multipleRoots = false
    private var storageRoots: ArrayList<StorageUtils.StorageVolume>? = null
    /**
     * Each volume path is stored with its last character removed. The indexes line up with
     * storageRoots only if every volume has a non-null path, and resetToRoot relies on that by
     * indexing both lists with the same i.
     */
    private val rootPaths = ArrayList<String>()

    /**
     * When this flag is set, submitResult saves the chosen folder as the default download
     * directory.
     */
    private var changeDir = false
    /**
     * The pathSelect, listFile, defaultDirSetting and selectFile flags choose the title, checked
     * in that order. The selectFile flag also lets a tap on a file return that file at once.
     */
    private var pathSelect = false
    private var listFile = false
    private var defaultDirSetting = false
    /**
     * The value -1 means no image index was passed. The image fields and downloadParam are only
     * copied back into the result intent.
     */
    private var imageIndex = -1
    private var imageName: String? = null
    private var imageDownloadDir: String? = null
    /**
     * This flag only picks the move-file or download-file texts in the two alerts.
     */
    private var moveFile = false
    private var selectFile = false
    private var title: String? = null

    // ---- Path breadcrumb ----
    private var pathDirs: MutableList<String>? = ArrayList()
    /**
     * This value is echoed back into the result so the caller gets it again.
     */
    private var downloadParam: DownloadParam? = null
    private var pathHorizonAdapter: MovePathAdapter? = null
    /**
     * The two lists build the breadcrumb bar. pathNames always begins with an extra leading label,
     * so the crumb at position p opens pathDirs[p - 1]. Both lists are set to null in onDestroy.
     */
    private var pathNames: MutableList<String>? = ArrayList()

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_file_path_selector)

        // The start path defaults to the stored download directory; a non-empty "path" extra
        // replaces it.
        var path: String = AppPreferences.getDefaultDownloadDir()

        this.intent?.let { intent ->
            showFile      = intent.getBooleanExtra("showFile", false)
            changeDir     = intent.getBooleanExtra("changeDir", false)
            downloadParam = intent.getParcelableExtra("downloadParam")
            pathSelect    = intent.getBooleanExtra("pathSelect", false)
            listFile      = intent.getBooleanExtra("listFile", false)
            defaultDirSetting = intent.getBooleanExtra("defaultDirSetting", false)
            imageIndex        = intent.getIntExtra("imageIndex", -1)
            imageName         = intent.getStringExtra("imageName")
            imageDownloadDir  = intent.getStringExtra("imageDownloadDir")
            val intentPath = intent.getStringExtra("path")
            moveFile          = intent.getBooleanExtra("move", false)
            selectFile        = intent.getBooleanExtra("selectFile", false)
            title             = intent.getStringExtra("title")
            if (!intentPath.isNullOrEmpty()) {
                path = intentPath
            }
        }

        // Creating the start folder here lets the File(path).exists() check in navigateTo pass on
        // the first refresh.
        FileUtils.createDirectory(path)

        // For example, a volume path of "/storage/emulated/0/" is stored in rootPaths as
        // "/storage/emulated/0".
        storageRoots = StorageUtils.getStorageVolumes()?.also { volumes ->
            for (stat in volumes) {
                stat.path?.let { p -> rootPaths.add(p.substring(0, p.length - 1)) }
            }
            if (!StorageUtils.getStorageRootPath().isNullOrEmpty() && volumes.size > 1) {
                multipleRoots = true
            }
        }

        // The state starts with an empty entry list; it is filled only later, by onResume.
        currentDirInfo = FileBrowseState(ArrayList(), null, path)

        findViewById<TitleLayout>(StartR.id.path_selector_title_bar).apply {
            setTitleConfirm(R.drawable.abc_fav_save_d)
            setBackClickListener { finish() }
            // Confirm goes through the checks in submitResult. Back finishes without calling
            // setResult, so the caller gets a cancelled result with no data.
            setConfirmClickListener { submitResult() }
        }

        pathAdapter = FileListAdapter(this, currentDirInfo, 1)

        val downloadListView: ListView = findViewById(StartR.id.download_list)
        downloadListView.itemsCanFocus = true

        // The header is inflated with the list as its parent for layout params but not attached,
        // and is then added as a header view. This shifts every adapter row down by one position,
        // as handled in onItemClick.
        headerLayout = LayoutInflater.from(this).inflate(
            R.layout.setting_download_file_item_header,
            findViewById<ListView>(StartR.id.download_list),
            false
        ) as RelativeLayout

        (headerLayout?.findViewById<View>(R.id.header_item_file_icon) as ImageView).setImageDrawable(
            pathAdapter?.createBackground(
                resources.getColor(R.color.setting_ee),
                resources.getDrawable(R.drawable.abc_doc_add_d)
            )
        )
        // A tap on the header row is handled by onClick.
        headerLayout?.setOnClickListener(this)

        (findViewById<ListView>(StartR.id.download_list)).addHeaderView(headerLayout)
        (findViewById<ListView>(StartR.id.download_list)).adapter = pathAdapter
        pathAdapter?.setListView(findViewById(StartR.id.download_list))
        (findViewById<ListView>(StartR.id.download_list)).setHeaderDividersEnabled(true)
        (findViewById<ListView>(StartR.id.download_list)).onItemClickListener = this
        (findViewById<ListView>(StartR.id.download_list)).selector = ColorDrawable(0)

        (findViewById<ListView>(StartR.id.download_list)).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {}

            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The header's top is 0 when the list rests at its start and becomes negative as
                // it scrolls up, so any non-zero offset shows the top shadow.
                val offset = Math.abs(headerLayout?.top ?: 0)
                if (offset == 0) {
                    findViewById<View>(StartR.id.download_top_shadow_view).visibility = View.INVISIBLE
                } else {
                    findViewById<View>(StartR.id.download_top_shadow_view).visibility = View.VISIBLE
                }
            }
        })

        // The notify argument is false because nothing is listed yet; the first real listing
        // happens in onResume.
        currentDirInfo?.let { setCurrentDirInfo(it, false) }
    }

    override fun onResume() {
        super.onResume()
        // The listing is rebuilt on every resume, including after returning from the folder-name
        // editor, so changes made on disk show up.
        if (currentDirInfo?.path == sdcardRoot) {
            resetToRoot()
        } else {
            navigateTo(currentDirInfo?.path)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            handleBack()
            // Returning true consumes Back, so the activity is not finished by the default
            // handling.
            return true
        }
        // Only Back is consumed here; other keys go to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * This decides whether Back leaves the screen or moves up a level. With a single volume, it
     * leaves once the current path is a substring of that volume's path. For example, with the
     * volume "/storage/emulated/0/", the path "/storage/emulated/0" leaves the screen, while
     * "/storage/emulated/0/Download" goes to its parent. With several volumes, a path inside a
     * volume's own path returns to the volume list instead.
     */
    private fun handleBack() {
        var shouldFinish = false

        storageRoots?.let { roots ->
            shouldFinish = when {
                roots.size == 1 ->
                    roots[0].path.contains(currentDirInfo?.path ?: "")
                currentDirInfo?.path == sdcardRoot -> true
                else -> {
                    for (stat in roots) {
                        if (stat.path.contains(currentDirInfo?.path ?: "")) {
                            resetToRoot()
                            // This return skips both the parent navigation and finishing, leaving
                            // the screen on the volume list.
                            return
                        }
                    }
                    false
                }
            }
        }

        if (!shouldFinish) {
            navigateTo(FileUtils.getParentPath(currentDirInfo?.path))
        } else {
            val resultIntent = Intent()
            downloadParam?.let { resultIntent.putExtra("downloadParam", it as Parcelable) }
            if (imageIndex  != -1) resultIntent.putExtra("imageIndex", imageIndex)
            imageName?.let        { resultIntent.putExtra("imageName", it) }
            imageDownloadDir?.let { resultIntent.putExtra("imageDownloadDir", it) }
            // Leaving through Back still hands the echoed parameters to the caller, under result
            // code 0.
            setResult(DEFAULT_VALUE, resultIntent)
            finish()
        }
    }

    // -------------------------------------------------------------------------
    // Navigation
    // -------------------------------------------------------------------------

    fun navigateTo(path: String?) {
        // The breadcrumbs are rebuilt before the existence check. A path that does not exist
        // therefore changes the bar but leaves the list and title as they were.
        updateBreadcrumbs(path)
        if (!File(path).exists()) return

        // The listing is updated only while the shared state is not marked modified; otherwise the
        // whole update, title included, is skipped.
        currentDirInfo?.takeIf { !it.modified }?.let { dirInfo ->
            dirInfo.path = path
            pathAdapter?.setPath(path)

            val output = dirInfo.entries
            // FileUtils.listFiles writes the folder's entries into the same list the adapter
            // renders, so a notify is enough to show them.
            FileUtils.listFiles(storageRoots, rootPaths, showFile, multipleRoots, path, output, path)

            findViewById<ListView>(StartR.id.download_list).visibility = View.VISIBLE
            pathAdapter?.notifyDataSetChanged()
            findViewById<ListView>(StartR.id.download_list).setSelection(0)

            // Only the first matching mode sets a title, and a "title" extra always overrides it
            // afterwards.
            when {
                pathSelect  -> findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(R.string.please_select_storage_directory)
                listFile    -> findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(FileUtils.getDisplayName(path))
                defaultDirSetting -> findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(resources.getString(R.string.setting_download))
                selectFile  -> findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(R.string.select_file)
            }

            title?.let { findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(it) }
        }
    }

    private fun setCurrentDirInfo(dirInfo: FileBrowseState, notify: Boolean) {
        currentDirInfo = dirInfo
        // This refreshes the list only when notify is true.
        if (notify) pathAdapter?.notifyDataSetChanged()
    }

    // -------------------------------------------------------------------------
    // Alerts
    // -------------------------------------------------------------------------

    private fun showInternalPathAlert(path: String) {
        // The path is joined with no separator, so it must end with one, as volume paths from
        // StorageUtils do here. The app folder is created and opened before the dialog shows, so
        // the list already displays it; the single button only dismisses.
        val holder: View?
        if (fixPathAlertDialog == null) {
            fixPathAlertDialog = CustomDialog(this)
            holder = fixPathAlertDialog?.layoutInflater?.inflate(R.layout.path_select_alert, null)
            fixPathAlertDialog?.setCustomContent(holder!!)
        } else {
            holder = fixPathAlertDialog?.findViewById<View>(R.id.holder)
        }

        // The margin and texts are set again each time, because the dialog object is reused.
        fixPathAlertDialog?.setCustomMargin(topMargin = DisplayUtils.dpToPx(this, 20f))
        val txtView = holder?.findViewById<View>(R.id.txt) as TextView

        if (moveFile) {
            txtView.setText(R.string.path_select_move_file_tips)
            fixPathAlertDialog?.setTitle(R.string.path_select_move_file_path)
        } else {
            txtView.setText(R.string.path_select_download_file_tips)
            fixPathAlertDialog?.setTitle(R.string.path_select_download_file_path)
        }

        fixPathAlertDialog?.setConfirmButton(R.string.know_it) { it.dismiss() }

        val internalAppFilePath = "${path}Android/data/${packageName}/files"
        FileUtils.createDirectory(internalAppFilePath)
        navigateTo(internalAppFilePath)
        fixPathAlertDialog?.showWithTag("select_fix_path")
    }

    private fun showExtSdCardAlert(extSdCardPath: String) {
        // Unlike the other alert, this one navigates only when the user confirms. Cancel leaves
        // the current folder unchanged, and the path is joined with "/" because a folder path has
        // no trailing separator.
        val holder: View?
        if (downloadAlertDialog == null) {
            downloadAlertDialog = CustomDialog(this)
            holder = downloadAlertDialog?.layoutInflater?.inflate(R.layout.path_select_alert, null)
            downloadAlertDialog?.setCustomContent(holder!!)
        } else {
            holder = downloadAlertDialog?.findViewById<View>(R.id.holder)
        }

        downloadAlertDialog?.setCustomMargin(topMargin = DisplayUtils.dpToPx(this, 20f))
        val txtView = holder?.findViewById<View>(R.id.txt) as TextView

        if (moveFile) {
            txtView.setText(R.string.path_select_move_file_ok_tips)
            downloadAlertDialog?.setTitle(R.string.path_select_move_file_path)
        } else {
            txtView.setText(R.string.path_select_download_file_path_ok_tips)
            downloadAlertDialog?.setTitle(R.string.path_select_download_file_path)
        }

        downloadAlertDialog?.setCancelButton(R.string.dialog_cancel) { it.dismiss() }

        downloadAlertDialog?.setConfirmButton(R.string.ok) {
            val internalAppFilePath = "$extSdCardPath/Android/data/${packageName}/files"
            FileUtils.createDirectory(internalAppFilePath)
            navigateTo(internalAppFilePath)
            it.dismiss()
        }

        downloadAlertDialog?.showWithTag("path_select_alert")
    }

    // -------------------------------------------------------------------------
    // Breadcrumbs
    // -------------------------------------------------------------------------

    private fun updateBreadcrumbs(internalPath: String?) {
        // Nothing is rebuilt when the path is null or the activity is finishing.
        if (internalPath == null || isFinishing) return
        var currentDir: String = internalPath

        pathNames?.clear()
        pathDirs?.clear()
        pathNames?.add(getString(R.string.phone_storage))

        val absolutePath = File(currentDir).absolutePath
        // For example, "/storage/emulated/0/Download" splits into "", "storage", "emulated", "0"
        // and "Download". The loop below skips the empty first piece by starting at index 1.
        val keys = absolutePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var currentAbsolutePath = ""

        // The trailing separator lets contains match volume paths that end in one. For example,
        // "/storage/emulated/0" becomes "/storage/emulated/0/".
        if (!currentDir.endsWith(File.separator)) currentDir += File.separator

        // A crumb for the volume itself, labelled external or internal, is added only when more
        // than one volume exists. It uses the first volume whose path appears in the current path.
        storageRoots?.let { roots ->
            if (roots.size > 1) {
                if (StorageUtils.isOnRemovableVolume(currentDir)) {
                    for (i in roots.indices) {
                        if (currentDir.contains(roots[i].path)) {
                            pathNames?.add(getString(R.string.external_storage))
                            pathDirs?.add(roots[i].path)
                            break
                        }
                    }
                } else {
                    for (i in roots.indices) {
                        if (currentDir.contains(roots[i].path)) {
                            pathNames?.add(getString(R.string.internal_storage))
                            pathDirs?.add(roots[i].path)
                            break
                        }
                    }
                }
            }

            // Segments that belong to a storage root are not shown as separate crumbs
            for (i in 1 until keys.size) {
                // Prefixes are built one piece at a time. With the volume "/storage/emulated/0/",
                // the prefixes "/storage", "/storage/emulated" and "/storage/emulated/0" all fall
                // inside it and are dropped. Only "/storage/emulated/0/Download" becomes the crumb
                // "Download".
                currentAbsolutePath += "/" + keys[i]
                var match = false
                for (stat in roots) {
                    if (stat.path.contains(currentAbsolutePath)) { match = true; break }
                }
                if (!match) {
                    pathNames?.add(keys[i])
                    pathDirs?.add(currentAbsolutePath)
                }
            }

            // The adapter is created on the first call over the same pathNames list, and later
            // calls only notify it. The click listener keeps the roots list from that first call.
            pathHorizonAdapter?.notifyDataSetChanged() ?: run {
                pathHorizonAdapter = MovePathAdapter(this, pathNames)
                findViewById<HorizontalListView>(StartR.id.path_horizon_listview).adapter = pathHorizonAdapter

                findViewById<HorizontalListView>(StartR.id.path_horizon_listview)
                    .onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        adapterView: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        when {
                            // Crumbs after the leading label open their matching directory,
                            // because pathDirs has no entry for position 0.
                            position > 0 -> pathDirs?.let { navigateTo(it[position - 1]) }
                            position == 0 -> {
                                when {
                                    // With one volume, the leading label opens the external
                                    // storage directory; with several, it returns to the volume
                                    // list.
                                    roots.size == 1 -> {
                                        val externalStorage = Environment.getExternalStorageDirectory()
                                        navigateTo(externalStorage.absolutePath)
                                    }
                                    roots.size > 1 -> resetToRoot()
                                }
                            }
                        }
                    }
                }
            }
        }

        // The bar is scrolled to the last crumb 100 ms later. The null check covers the lists
        // having been cleared in onDestroy by then.
        findViewById<HorizontalListView>(StartR.id.path_horizon_listview).postDelayed({
            pathNames?.let {
                findViewById<HorizontalListView>(StartR.id.path_horizon_listview).setSelection(it.size - 1)
            }
        }, 100)
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    override fun onDestroy() {
        // Setting these fields to null turns later safe-call uses, such as the delayed breadcrumb
        // scroll, into no-ops.
        pathAdapter?.onDestroy()
        pathAdapter = null
        pathNames = null
        pathDirs = null
        super.onDestroy()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.title_layout_back_bg -> {
                // This returns the echoed parameters under code 0, the same way Back does.
                val resultIntent = Intent()
                downloadParam?.let { resultIntent.putExtra("downloadParam", it as Parcelable) }
                if (imageIndex  != -1) resultIntent.putExtra("imageIndex", imageIndex)
                imageName?.let        { resultIntent.putExtra("imageName", it) }
                imageDownloadDir?.let { resultIntent.putExtra("imageDownloadDir", it) }
                setResult(DEFAULT_VALUE, resultIntent)
                finish()
                handleBack()
            }

            R.id.header_item_view -> {
                // This opens the editor to name a new folder, passing the last crumb's label as
                // the parent name. Request code 64 brings the answer back to onActivityResult.
                val intent = Intent(this, SpnEditActivity::class.java)
                intent.putExtra("key_edit_type", 32)
                intent.putExtra("key_download_folder_parent_name", pathNames?.lastOrNull())
                startActivityForResult(intent, 64)
            }
        }
    }

    private fun resetToRoot() {
        // The list is not rebuilt while the activity is finishing.
        if (isFinishing) return

        pathAdapter?.setPath(sdcardRoot)

        currentDirInfo?.let { dirInfo ->
            dirInfo.path = sdcardRoot
            // The entry list is created if it is missing, then cleared, so the volume list never
            // shows leftover folder entries.
            if (dirInfo.entries == null) dirInfo.entries = ArrayList()
            dirInfo.entries.clear()

            storageRoots?.let { roots ->
                for (i in roots.indices) {
                    // The label is chosen from the trimmed rootPaths value, but each entry opens
                    // the full volume path with its trailing separator.
                    val displayName = if (StorageUtils.isOnRemovableVolume(rootPaths[i])) {
                        getString(R.string.external_storage)
                    } else {
                        getString(R.string.internal_storage)
                    }
                    val entry = FileEntry(displayName, roots[i].path, 1, null, true)
                    dirInfo.entries.add(entry)
                }
            }

            findViewById<ListView>(StartR.id.download_list).visibility = View.VISIBLE
            pathAdapter?.notifyDataSetChanged()
            findViewById<ListView>(StartR.id.download_list).setSelection(0)

            when {
                // defaultDirSetting has no case here, so in that mode only a "title" extra changes
                // the title at this level.
                pathSelect -> findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(getString(R.string.please_select_storage_directory))
                listFile   -> findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(resources.getString(R.string.phone_storage))
                selectFile -> findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(R.string.select_file)
            }

            title?.let { findViewById<TitleLayout>(StartR.id.path_selector_title_bar).setTitle(it) }
            // The breadcrumb bar is left empty at the volume level.
            pathNames?.clear()
            pathDirs?.clear()
            pathHorizonAdapter?.notifyDataSetChanged()
        }
    }

    private fun submitResult() {
        // A folder on a removable volume outside the app-specific folder is never returned.
        // Instead, the alert moves the list to that volume's app folder, and the user must confirm
        // again.
        if (StorageUtils.isOnRemovableVolume(currentDirInfo?.path) &&
            !FileUtils.isInExternalAppDir(rootPaths, currentDirInfo?.path)) {
            showInternalPathAlert(StorageUtils.getVolumePathForFile(currentDirInfo?.path))
        } else if (!File(currentDirInfo?.path).canWrite()) {
            ToastHelper.showMessageById(
                this,
                R.string.download_select_path_toast_invalid_path_selected
            )
        } else {
            val resultIntent = Intent()
            when {
                // In this mode the folder is also saved as the default download directory, and the
                // caller's parameters are returned instead of "dir".
                changeDir -> {
                    AppPreferences.setDefaultDownloadDir(currentDirInfo?.path ?: "")
                    downloadParam?.let { resultIntent.putExtra("downloadParam", it as Parcelable) }
                    if (imageIndex != -1) resultIntent.putExtra("imageIndex", imageIndex)
                    imageName?.let        { resultIntent.putExtra("imageName", it) }
                    imageDownloadDir?.let { resultIntent.putExtra("imageDownloadDir", it) }
                }
                pathSelect -> {
                    val extras = getIntent().extras
                    if (extras != null && extras.containsKey(FILE_LIST_KEY)) {
                        resultIntent.putExtra(FILE_LIST_KEY, getIntent().getSerializableExtra(FILE_LIST_KEY))
                    }
                    resultIntent.putExtra("dir", currentDirInfo?.path)
                }
                else -> resultIntent.putExtra("dir", currentDirInfo?.path)
            }
            // Every confirmed result also carries the full path under this key, whatever the mode.
            resultIntent.putExtra("key_download_folder_parent_name", currentDirInfo?.path)
            setResult(-1, resultIntent)
            finish()
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Position 0 is the header row, so adapter indexes are one lower; a tap on the header
        // itself is ignored here.
        val index = position - 1 // header adjustment
        if (index == -1) return

        currentDirInfo?.let { dirInfo ->
            val fileInfo = dirInfo.entries[index]
            // Only in selectFile mode does a tap on a file return it, with code -1. In the other
            // modes, taps on files do nothing.
            if (selectFile && !fileInfo.isFolder) {
                val resultIntent = Intent()
                resultIntent.putExtra("dir", fileInfo.path())
                setResult(-1, resultIntent)
                finish()
            } else if (fileInfo.isFolder) {
                // Folders on a removable volume outside the app-specific folder are not opened
                // directly. The alert offers the app-specific folder on that volume.
                if (StorageUtils.isOnRemovableVolume(fileInfo.path()) &&
                    !FileUtils.isInExternalAppDir(rootPaths, fileInfo.path())) {
                    // The alert offers that volume's app-specific folder and navigates there only
                    // if the user confirms.
                    showExtSdCardAlert(fileInfo.path())
                } else {
                    navigateTo(fileInfo.path())
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only a successful answer (-1) from the folder-name editor started with request code 64
        // is handled.
        if (requestCode == 64 && resultCode == -1) {
            val folderName = intent?.getStringExtra("folderName")
            // The current folder is created first, so that listing it below can succeed.
            FileUtils.createDirectory(currentDirInfo?.path)
            val folderNameWithoutIllegalChars = FileUtils.removeIllegalChars(folderName)

            val currentDir = File(currentDirInfo?.path)
            val fileList = currentDir.listFiles()
            // listFiles returns null when the folder cannot be read, which is reported as a
            // permission problem.
            if (fileList == null) {
                ToastHelper.showMessage(this, getString(R.string.cannot_create_in_directory_permission_denied))
                return
            }

            for (fileInFolder in fileList) {
                // The name check ignores case, so "Music" is rejected when a folder "music"
                // already exists. Existing files with that name are not counted.
                if (fileInFolder.isDirectory && fileInFolder.name.equals(folderNameWithoutIllegalChars, ignoreCase = true)) {
                    ToastHelper.showMessage(this, getString(R.string.already_exists_name_in_directory))
                    return
                }
            }

            // On success, the list moves into the new folder, which also rebuilds the breadcrumbs.
            if (FileUtils.createFolder("${currentDirInfo?.path}/", folderNameWithoutIllegalChars)) {
                navigateTo("${currentDirInfo?.path}/$folderNameWithoutIllegalChars")
            } else {
                ToastHelper.showMessage(this, getString(R.string.cannot_create_in_directory))
            }
        }
    }
}
