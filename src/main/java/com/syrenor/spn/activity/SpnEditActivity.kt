/*
 * Runs several small edit forms in one screen, chosen by the integer "key_edit_type" extra. Type 8
 * renames a download but keeps its extension, type 32 asks for a new folder name, and type 128
 * adds or edits a grid shortcut made of a title and a URL. Type 16 only shows a path and lets the
 * user pick a folder. onCreate reads the extras and sets up the layout for the chosen type, and
 * the title bar's confirm button calls submitResult. For types 8 and 32 submitResult hands the
 * input back through setResult; for type 128 it writes to the DAO session. A folder picked in
 * SpnPathSelectActivity is stored in filePath by onActivityResult and shown again by onResume.
 */
package com.syrenor.spn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syrenor.util.FileUtils
import com.syrenor.util.KeyboardUtils
import com.syrenor.util.StringChecker
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.DaoSession
import com.syrenor.dao.gen.FrequentVisitDao
import com.syrenor.dao.gen.GridSiteItem
import com.syrenor.dao.gen.ItemType
import com.syrenor.process.BaseSplashActivity
import com.syrenor.process.UrlUtils
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.home.gridsite.GridSiteManager
import com.syrenor.spn.ui.CommonForwardItemView
import com.syrenor.spn.ui.SpannableEditText
import com.syrenor.spn.ui.ToastHelper
import com.syrenor.spn.ui.TitleLayout
import com.sysatro.busy.BusyManager
import com.sysatro.chain.ChainHandle
import free.speedvpn.video.downloader.R

class SpnEditActivity : BaseSplashActivity(), View.OnClickListener {

    /**
     * Set only for type 128, and only when the caller proves it uses the current provider session;
     * saveEditedModel does nothing while this is null.
     */
    private var session : DaoSession? = null

    /**
     * Defaults to -1 when the extra is missing, which matches no branch, so the layout keeps its
     * XML defaults and confirming does nothing.
     */
    private var editType: Int = 0
    private var filePath: String? = null
    private var parentFolderName: String? = null
    private var downloadParam: DownloadParam? = null // 下载重命名参数
    /**
     * Read through a safe cast, so an extra stored as any type other than Long becomes null and
     * the form opens empty for adding.
     */
    private var updateModelId : Long? = null //特定用法，只更新 title、url

    /**
     * Filled later by loadModelById; while it is null, saveEditedModel takes the add path instead
     * of the update path.
     */
    private var currentModel : GridSiteItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        intent?.run {
            editType = getIntExtra("key_edit_type", -1)
            filePath = getStringExtra("key_filepath")
            downloadParam = getParcelableExtra("key_download_param")
            parentFolderName = getStringExtra("key_download_folder_parent_name")
            updateModelId = getExtras()?.get("update_model_id") as? Long
        }

        findViewById<TitleLayout>(R.id.edit_activity_title_bar).setTitleConfirm(R.drawable.abc_fav_save_d)
        findViewById<TitleLayout>(R.id.edit_activity_title_bar).setConfirmClickListener{
            submitResult()

        }

        findViewById<TitleLayout>(R.id.edit_activity_title_bar).setBackClickListener{
            finish()
        }

        when (editType) {
            8 -> {
                //重命名文件
                findViewById<TitleLayout>(R.id.edit_activity_title_bar).setTitle(R.string.edit_file)
                findViewById<CommonForwardItemView>(R.id.edit_location_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.edit_activity_parent_title).visibility = View.GONE
                findViewById<TextView>(R.id.edit_activity_parent_name).visibility = View.GONE

                // Shows only the base name, meaning the text before the first dot: "clip.part.mp4"
                // shows "clip". A name without a dot shows an empty field.
                downloadParam?.takeIf { it.fileName != null }?.let {
                    val index = it.fileName!!.indexOf(".")
                    val fileName = if(index == -1) "" else it.fileName!!.substring(0, index)
                    findViewById<SpannableEditText>(R.id.edit_input_et).setText(fileName)
                    findViewById<SpannableEditText>(R.id.edit_input_et).setSelection(fileName.length)
                }

                findViewById<CommonForwardItemView>(R.id.edit_location_view).setOnClickListener(this)
            }
            32 -> {
                //新建文件夹
                findViewById<TitleLayout>(R.id.edit_activity_title_bar).setTitle(R.string.new_favorites_folder)
                findViewById<CommonForwardItemView>(R.id.edit_location_view).visibility = View.GONE
                findViewById<TextView>(R.id.edit_folder_url_title).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.edit_input_url_bg).visibility = View.GONE
                findViewById<TextView>(R.id.edit_activity_parent_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.edit_activity_parent_name).visibility = View.VISIBLE
                findViewById<SpannableEditText>(R.id.edit_input_et).setHint(R.string.insert_dir_name)
                findViewById<TextView>(R.id.edit_folder_title).setText(R.string.edit_folder_title)

                findViewById<TextView>(R.id.edit_activity_parent_name).setText(parentFolderName)
            }

            128 -> {
                // 创建包含url的grid大图标
                val callerHashCode = intent?.getIntExtra("option_session_hash_code", 0) ?: 0
                val daoSession = DaoProvider.instance.session
                if (callerHashCode == daoSession.hashCode()) {
                    session = daoSession
                }else {
                    finish()
                    return
                }
                findViewById<TextView>(R.id.edit_folder_url_title).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.edit_input_url_bg).visibility = View.VISIBLE
                findViewById<TitleLayout>(R.id.edit_activity_title_bar).setTitle(getString(R.string.add_from_url))
                findViewById<CommonForwardItemView>(R.id.edit_location_view).visibility = View.GONE
                findViewById<TextView>(R.id.edit_activity_parent_title).visibility = View.GONE
                findViewById<TextView>(R.id.edit_activity_parent_name).visibility = View.GONE
                findViewById<SpannableEditText>(R.id.edit_input_et).setHint(R.string.insert_edit_title)
                findViewById<SpannableEditText>(R.id.edit_input_url).setHint(R.string.insert_edit_url)
                // An id means edit mode: the stored title and URL are loaded into the fields, and
                // currentModel is set for the update path.
                updateModelId?.let {
                    loadModelById(it,daoSession)
                }
            }
        }

        // Gives BusyManager a runnable with a 300 ms argument that focuses the name field and
        // opens the soft keyboard.
        BusyManager.submitRunnableAlt(300L) {
            findViewById<SpannableEditText>(R.id.edit_input_et).requestFocus()
            KeyboardUtils.showKeyboard(findViewById<SpannableEditText>(R.id.edit_input_et).context, findViewById<SpannableEditText>(R.id.edit_input_et))
        }
    }

    override fun onResume() {
        super.onResume()

        // onResume also runs on return from SpnPathSelectActivity. Type 16 therefore shows a
        // filePath that onActivityResult has just changed, while type 8 always rereads the default
        // download folder from preferences.
        when (editType) {
            8 -> {
                //重命名文件
                val path = AppPreferences.getDefaultDownloadDir()
                findViewById<CommonForwardItemView>(R.id.edit_location_view).setRawValue(path)
            }
            16 -> {
                //设置下载路径
                if (!TextUtils.isEmpty(filePath)) {
                    findViewById<CommonForwardItemView>(R.id.edit_location_view).setRawValue(filePath!!)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard so it does not stay open over the next screen.
        KeyboardUtils.hideKeyboard(this,findViewById<SpannableEditText>(R.id.edit_input_et))
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Without mounted external storage the picker is not opened, and only a toast is
            // shown.
            R.id.edit_location_view -> if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                ToastHelper.showMessageById(this, R.string.download_no_sdcard)
            } else {
                when (editType) {
                    8 -> {
                        val intent = Intent(this, SpnPathSelectActivity::class.java)
                        intent.putExtra("changeDir", true)
                        // Type 8 uses request code 4. onActivityResult reads "dir" only for the
                        // path-select request code used by type 16.
                        startActivityForResult(intent, 4)
                    }
                    16 -> {
                        val intent1 = Intent(this, SpnPathSelectActivity::class.java)
                        intent1.putExtra("pathSelect", true)
                        intent1.putExtra("path", filePath)
                        intent1.putExtra("title", getString(R.string.select_export_location))
                        startActivityForResult(intent1, SpnPathSelectActivity.getPathSelectRequestCode())
                    }
                }
            }
        }
    }

    /**
     * Expects at most one row for the id. If the query gives null, the fields stay empty and
     * currentModel stays null, so a later save adds a new entry.
     */
    private fun loadModelById(id: Long, session: DaoSession) {
        session.frequentVisitDao.queryBuilder()
            .where(FrequentVisitDao.FrequentVisitProperties.properties.idProperty.eq(id))
            .rxUnique()
            .map {
                it?.let {
                    currentModel = it
                    findViewById<SpannableEditText>(R.id.edit_input_et).setText(it.title)
                    findViewById<SpannableEditText>(R.id.edit_input_et).setSelection(it.title.length)
                    findViewById<SpannableEditText>(R.id.edit_input_url).setText(it.url)
                }
            }
            .runWithoutListener(null)
    }

    /**
     * Builds a new item from the two fields. validateModel may replace its URL with the normalized
     * form, so the duplicate checks below use the normalized URL.
     */
    private fun saveEditedModel(model: GridSiteItem?) {
        val newModel = GridSiteItem()
        newModel.title = findViewById<SpannableEditText>(R.id.edit_input_et).text?.toString() ?: ""
        newModel.url = findViewById<SpannableEditText>(R.id.edit_input_url).text?.toString() ?: ""
        // A missing session, meaning not type 128 or a failed hash check, makes the save do
        // nothing.
        val session = session ?:return
        if (validateModel(newModel)) {
            val oldId = model?.id
            // Update path: counts other rows with the same URL, leaving out this row's own id. A
            // count above 0 shows the exists toast and changes nothing.
            if (model != null && oldId != null) {
                // Update existing model
                session.frequentVisitDao.queryBuilder()
                    .where(
                        FrequentVisitDao.FrequentVisitProperties.properties.urlProperty.eq(newModel.url),
                        FrequentVisitDao.FrequentVisitProperties.properties.idProperty.notEq(oldId)
                    )
                    .rxCount()
                    .map { count: Long -> count > 0L }
                    .chainTo { flow: ChainHandle<GridSiteItem>, result: Boolean ->
                        if (result) {
                            ToastHelper.showMessage(this, getString(R.string.main_screen_exists))
                        } else {
                            // Copies the edited values into the loaded model, makes it visible
                            // again, stamps endTime with the current time and sets the operation
                            // type before the update runs.
                            model.url = newModel.url
                            model.title = newModel.title
                            model.isHidden = false
                            model.endTime = System.currentTimeMillis()
                            model.operation = ItemType.SecondType.INSTANCE
                            // The success toast and finish are placed inside the update step, so
                            // the screen closes only after rxUpdate's result is mapped.
                            flow.then(session.frequentVisitDao.rxUpdate().map {
                                ToastHelper.showMessage(this, getString(R.string.main_screen_success))
                                finish()
                                model
                            })
                        }
                        model
                    }
                    .runWithoutListener(null)
            } else {
                // Add path: newModel is the input passed to runWithoutListener. Only SuccessResult
                // closes the screen; the exists and error results leave the form open for another
                // try.
                GridSiteManager.addFavoriteFlow(session).map {
                    when(it){
                        GridSiteManager.SaveResult.ExistsResult -> ToastHelper.showMessage(this, getString(R.string.main_screen_exists))
                        GridSiteManager.SaveResult.SuccessResult -> {
                            ToastHelper.showMessage(this, getString(R.string.main_screen_success))
                            finish()
                        }
                        GridSiteManager.SaveResult.ErrorResult -> ToastHelper.showMessage(this, getString(R.string.main_screen_add_error))
                    }

                }.runWithoutListener(newModel)
            }
        }
    }

    private fun submitResult() {
        when (editType) {
            8 -> {
                // The trim removes every character up to and including the space (control
                // characters and blanks) from both ends.
                val input = findViewById<SpannableEditText>(R.id.edit_input_et).text.toString().trim { it <= ' ' }
                if (StringChecker.isEmpty(input)) {
                    ToastHelper.showMessageById(this, R.string.insert_dir_name)
                    return
                }
                // The 128-character limit counts only the base name typed by the user; the
                // extension is added after this check.
                if (input.length > 128) {
                    ToastHelper.showMessageById(this, R.string.filename_too_long)
                    return
                }

                val intent = Intent()
                // The kept suffix starts at the first dot of the original name. For example, the
                // original "clip.part.mp4" and the input "new" give "new.part.mp4". An original
                // name with no dot gives the bare input.
                val fileName = if (downloadParam != null && !TextUtils.isEmpty(downloadParam!!.fileName)){
                    val index = downloadParam!!.fileName!!.indexOf(".")
                    if(index == -1) "" else downloadParam!!.fileName!!.substring(index)
                }else ""
                downloadParam?.setFileName(input + fileName)
                // With no downloadParam the result is RESULT_OK with an intent that has no extras.
                downloadParam?.let { intent.putExtra("downloadParam", it) }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            32 -> {
                val folderName: String = findViewById<SpannableEditText>(R.id.edit_input_et).text.toString().trim { it <= ' ' }

                //新建文件夹
                if (FileUtils.containsIllegalChar(folderName)) {
                    ToastHelper.showMessage(this, getString(R.string.folder_name_special_characters))
                    return
                } else if (TextUtils.isEmpty(folderName)) {
                    ToastHelper.showMessage(this, getString(R.string.folder_name_invalid))
                    return
                } else if (folderName.length > 128) {
                    ToastHelper.showMessageById(this,R.string.filename_too_long)
                    return
                }
                val intent = Intent()
                intent.putExtra("folderName", folderName)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            128 -> {
                saveEditedModel(currentModel)
            }
        }
    }

    /**
     * Stops at the first failed check and shows its toast. The URL must pass isValidUrl and then
     * normalize to a non-empty string, which replaces model.url. After that the title must be
     * non-empty and free of illegal characters.
     */
    private fun validateModel(model: GridSiteItem): Boolean {
        if (!UrlUtils.isValidUrl(model.url)) {
            ToastHelper.showMessage(this, getString(R.string.url_error))
            return false
        }

        model.run {
            val normalizedUrl = UrlUtils.normalizeUrl(url)
            if (normalizedUrl.isNullOrEmpty()) {
                ToastHelper.showMessage(this@SpnEditActivity, getString(R.string.url_error))
                return false
            }
            url = normalizedUrl

            if (title.isNullOrEmpty()) {
                ToastHelper.showMessage(this@SpnEditActivity, getString(R.string.short_cut_name_not_empty))
                return false
            }

            if (FileUtils.containsIllegalChar(title)) {
                ToastHelper.showMessage(this@SpnEditActivity, getString(R.string.short_cut_name_not_match))
                return false
            }
        }
        return true
    }

    override fun onBackPressed() {
        // Only type 8 reports cancellation, and it returns the unchanged downloadParam so the
        // caller gets its original values back. Other types finish without setting a result.
        if (editType == 8) {
            val intent = Intent()
            downloadParam?.run{
                intent.putExtra("downloadParam", downloadParam)
            }
            setResult(Activity.RESULT_CANCELED, intent)
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the path-select request is handled. A cancelled result, missing data or a missing
        // "dir" extra leaves filePath unchanged.
        if (requestCode == SpnPathSelectActivity.getPathSelectRequestCode()) {
            if (data != null && resultCode == RESULT_OK) {
                val selectFolder = data.getStringExtra("dir")
                if (selectFolder != null) {
                    filePath = selectFolder
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
