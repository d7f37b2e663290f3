/*
 * Shows the private download list and puts it behind the password screen. onCreate sizes the
 * toolbar and asks DownloadFileFacade to query private items. setupViews then observes the
 * facade's private LiveData, which refills allItems and passes it to PrivacyFileAdapter. The
 * adapter calls back through PrivacyItemListener for row taps, checkbox changes and each row's
 * popup menu, and those callbacks plus the toolbar's select-all keep selectedItems up to date.
 * setEditMode swaps the toolbar between the normal and edit menus, and skipPasswordCheck decides
 * in onRestart whether coming back to this screen must go through PrivacyPassActivity again.
 */
package com.calmeto.main.myfile.privacy;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import us.zaltemex.common.cache.MainHandler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.util.FormatUtils;
import com.syrenor.util.KeyboardUtils;
import com.syrenor.util.StatusBarUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.SdMemoryLoader;
import com.syrenor.spn.download.StorageUtils;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;
import com.syrenor.spn.music.MusicQueue;
import com.common.unit.AppHelper;
import com.calmeto.main.details.VideoDetailsActiv;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.share.ShareHelper;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.start.MusicFloatActivity;
import com.calmeto.main.util2.ResourceUtil;
import com.calmeto.main.view.password.NotFileDialog;
import com.calmeto.main.view.password.PrivacyNoticeDialog;
import com.google.android.material.textfield.TextInputEditText;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrivacyFileActivity extends MusicFloatActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener, PrivacyItemListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private PrivacyFileAdapter adapter;
    private RelativeLayout storageLayout;
    private TextView storageText ;
    private ImageView storageImage ;
    /**
     * True while rows show checkboxes; it also decides whether the navigation button leaves edit
     * mode or closes the screen.
     */
    private boolean editMode;
    /**
     * Only read for the edit-mode title in setEditMode and never changed in this class, so
     * onItemChecked later rewrites that title from selectedItems.size().
     */
    private int selectedCount = 0;
    /**
     * Tracks whether every loaded item is selected; the select-all menu item toggles it and
     * onItemChecked recomputes it by comparing list sizes.
     */
    private boolean allSelected = false;
    /**
     * When true, the next onRestart sends the user to the password screen and closes this one. It
     * is set false just before this activity opens the password-change screen or an item, so
     * returning from those doesn't prompt; onRestart then sets it back to true.
     */
    private boolean skipPasswordCheck = true;
    /**
     * Latest private item list from the LiveData, cleared and refilled in place, so the same list
     * object is handed to the adapter each time.
     */
    private List<DownloadItemData> allItems = new ArrayList<>();
    /**
     * Items ticked in edit mode; the same list object is passed to adapter.setSelectedItems after
     * every bulk change.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_file);
        StatusBarUtils.INSTANCE.makeStatusBarTransparent(getWindow());
        toolbar = findViewById(R.id.privacy_file_toolbar);
        // The status bar is made transparent above, so the toolbar is stretched by the status bar
        // height plus the usual 56dp; e.g. a 24px status bar at 3x density gives 24 + 168 = 192px.
        int statusBarHeight = StatusBarUtils.INSTANCE.getStatusBarHeight(this) + AppHelper.dpToPx(this,56.0F);
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        layoutParams.height = statusBarHeight;
        recyclerView = findViewById(R.id.privacy_file_rcy);
        storageLayout = findViewById(R.id.privacy_file_storage_layout);
        storageText = findViewById(R.id.privacy_file_storage);
        storageImage = findViewById(R.id.privacy_file_storage_img);
        adapter = new PrivacyFileAdapter(PrivacyFileActivity.this);
        // Starts the private-item query; its results arrive through the LiveData observed in
        // setupViews.
        DownloadFileFacade.Companion.getInstance().queryByKey(DownloadFileFacade.ListKey.PrivateKey.INSTANCE);
        setupViews() ;
    }

    private void setupViews() {

        // Observed with this activity as lifecycle owner. A null list is ignored, so the previous
        // items stay on screen.
        DownloadFileFacade.Companion.getInstance().getPrivateLiveData().observe(this, downloadItemData -> {
            if (downloadItemData != null) {
                allItems.clear();
                allItems.addAll(downloadItemData);
                adapter.setItems(allItems);
            }
        });

        // Runs before the adapter is attached, so the toolbar gets the normal menu and the adapter
        // starts out of select mode.
        setEditMode(false);
        recyclerView.setAdapter(adapter);
        refreshStorageUsage();

        toolbar.setNavigationOnClickListener(this);
        toolbar.setOnMenuItemClickListener(this);
        adapter.setListener(this);
        // The close icon only hides the storage banner for this visit; the choice isn't stored
        // anywhere.
        storageImage.setOnClickListener(v -> storageLayout.setVisibility(View.GONE));
    }

    public void refreshStorageUsage() {

        // Sums capacity over every storage volume the loader reports, skipping null entries, with
        // free space per volume taken as total minus used. E.g. a 64 GB volume with 40 GB used and
        // a 32 GB volume with 2 GB used give total 96 GB and available 54 GB. The string shows
        // available first, then total.
        SdMemoryLoader.getInstance().load(storageVolumes -> {
            long totalBytes = 0 ;
            long availBytes = 0;
            if(storageVolumes != null){
                for (StorageUtils.StorageVolume storageVolume : storageVolumes) {
                    if(storageVolume != null){
                        totalBytes += storageVolume.totalBytes;
                        availBytes += storageVolume.totalBytes - storageVolume.usedBytes;
                    }
                }
            }
            String total = FormatUtils.formatSizeCompact(totalBytes);
            String avail = FormatUtils.formatSizeCompact(availBytes);
            storageText.setText(String.format(ResourceUtil.getString(R.string.privacy_file_storage),avail,total));
        });

    }

    @Override
    public void onClick(View v) {
       // In edit mode the navigation button leaves edit mode after 300 ms instead of closing the
       // screen; otherwise the activity finishes.
       if(editMode){
           v.postDelayed(() -> exitEditMode(), 300);
       }else{
           finish();
       }
    }

    /**
     * Resets the selection state and pushes the empty selection to the adapter, the same steps the
     * delete-selected action runs afterwards.
     */
    private void exitEditMode() {
        allSelected = false;
        setEditMode(false);
        selectedItems.clear();
        adapter.setSelectedItems(selectedItems);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.privacy_edit_more:
                setEditMode(true);
                return true;
            // Clears the private flag on each selected item, which moves it out of the private
            // list rather than deleting its file. It then leaves edit mode with an empty
            // selection.
            case R.id.privacy_delete_select:
                for(DownloadItemData item1 : selectedItems){
                    DownloadFileFacade.Companion.getInstance().setPrivateFlag(item1,false);
                }
                allSelected = false;
                setEditMode(false);
                selectedItems.clear();
                adapter.setSelectedItems(selectedItems);
                return true;
            case R.id.privacy_change:
                // Cleared so that returning from the password-change screen does not trigger the
                // password prompt in onRestart.
                skipPasswordCheck = false;
                // Arguments are (show, changePass), so the password screen opens in change mode.
                startActivity(PrivacyPassActivity.createIntent(this,true,true));
                return true;
            case R.id.private_notice:
                showConfirmDialog();
                return true;
            case R.id.privacy_select_all:
                // Toggles between selecting every loaded item and selecting none. selectedItems is
                // copied from allItems, so later list updates don't extend the selection.
                allSelected = !allSelected;
                if(allItems != null){
                    if(allSelected){
                        selectedItems.clear();
                        selectedItems.addAll(allItems);
                    }else{
                        selectedItems.clear();
                    }
                    adapter.setSelectedItems(selectedItems);
                }
                return true;
        }
        return false;
    }

    private void showConfirmDialog() {
        PrivacyNoticeDialog privacyNoticeDialog = new PrivacyNoticeDialog(this);
        privacyNoticeDialog.setConfirmListener(() -> {});
        privacyNoticeDialog.show();
    }

    /**
     * Rebuilds the toolbar on every switch: it clears the current menu, then inflates the edit or
     * normal menu and tints its icons white. Items are looked up after inflation, so these ids
     * must exist in the matching menu resource.
     */
    private void setEditMode(boolean editMode) {

        this.editMode = editMode;
        if(toolbar.getMenu() != null){
            toolbar.getMenu().clear();
        }

        adapter.setSelectMode(editMode);
        if (editMode) {
            toolbar.setNavigationIcon(R.drawable.ic_close_white);
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.white));
            toolbar.setTitle(String.format(ResourceUtil.getString(R.string.my_file_fragment_title_edit), selectedCount));
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            toolbar.inflateMenu(R.menu.privacy_edit_menu);
            toolbar.getMenu().findItem(R.id.privacy_select_all).getIcon().setTint(this.getResources().getColor(R.color.white));
            toolbar.getMenu().findItem(R.id.privacy_delete_select).getIcon().setTint(this.getResources().getColor(R.color.white));

        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.getNavigationIcon().setTint(Color.WHITE);
            toolbar.setTitle(R.string.privacy_file_title);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            toolbar.inflateMenu(R.menu.privacy_normal_menu);
            toolbar.getMenu().findItem(R.id.private_notice).getIcon().setTint(this.getResources().getColor(R.color.white));
            toolbar.getMenu().findItem(R.id.privacy_edit_more).getIcon().setTint(this.getResources().getColor(R.color.white));
            toolbar.getMenu().findItem(R.id.privacy_change).getIcon().setTint(this.getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onItemMenu(PopupMenu popupMenu, DownloadItemData itemData, int position) {
        // Routes each row's popup choices to handleItemMenu with that row's item and position.
        popupMenu.setOnMenuItemClickListener(item -> handleItemMenu(itemData,position,item));
    }

    private boolean handleItemMenu(DownloadItemData itemData,int position,MenuItem item) {
        switch (item.getItemId()){
            case R.id.private_item_jump:
                String srcUrl = itemData.getSrcUrl();
                if(!TextUtils.isEmpty(srcUrl)){
                    // Watch-page links open the in-app video details screen with the id that
                    // follows "watch?v=". That prefix is 8 characters, hence i + 8, so
                    // ".../watch?v=abc123" yields "abc123". The play queue is cleared first. Any
                    // other source URL opens in the browser.
                    if(srcUrl.startsWith("https://www.youtube.com/watch?v=")){
                        int i = srcUrl.lastIndexOf("watch?v=");
                        String id = srcUrl.substring(i + 8);
                        MusicQueue.INSTANCE.clearPlayQueue();
                        VideoDetailsActiv.open(PrivacyFileActivity.this,null,id,"",itemData.getCover(),"");
                    }else{
                        BrowserNavigator.INSTANCE.openUrl(PrivacyFileActivity.this,srcUrl);
                    }
                }
                break;
            case R.id.private_item_remove:
                // Clears the private flag and removes the row from the adapter at once by
                // position.
                DownloadFileFacade.Companion.getInstance().setPrivateFlag(itemData,false);
                adapter.removeItem(position);
                break;
            case R.id.private_item_share:
                ShareHelper.getInstance().share(this,null,itemData);
                break;
            case R.id.private_item_rename:
                showRenameDialog(itemData);
                break;
        }
        return false;
    }

    private void showRenameDialog(DownloadItemData itemData) {

        // A one-element array lets the TextWatcher and click lambdas update the current text,
        // because they may only capture effectively final variables. It starts as the title, or ""
        // when the title is null.
        final String[] url = {itemData.getTitle() != null ? itemData.getTitle() : ""};
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        dialog.setContentView(view);
        TextInputEditText editText = view.findViewById(R.id.rename_edit_filed);
        TextView cancelText = view.findViewById(R.id.rename_cancel);
        TextView saveText = view.findViewById(R.id.rename_save);
        ImageView clearImg = view.findViewById(R.id.clear_name);

        // The field shows the name without its extension and fully selected, so typing replaces
        // it; the extension is added back on save.
        editText.setText(MediaFileUtils.stripExtension(url[0]));
        editText.selectAll();
        editText.requestFocus();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps url[0] in step with every edit; the save handler reads this value rather
                // than the field.
                url[0] = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearImg.setOnClickListener(v -> editText.setText(""));

        cancelText.setOnClickListener( v ->  {
            KeyboardUtils.hideKeyboard(editText);
            dialog.cancel();
        });
        saveText.setOnClickListener(v -> {
            String merge = url[0];
            // The checks run in order (blank, length, allowed characters), and the first one that
            // fails shows its toast and keeps the dialog open.
            if(MediaFileUtils.isBlankFileName(merge)){
                Toast.makeText(this,R.string.rename_failed_400,Toast.LENGTH_SHORT).show();
                return;
            }

            if(!MediaFileUtils.isNameWithinLength(merge)){
                Toast.makeText(this,R.string.rename_failed_403,Toast.LENGTH_SHORT).show();
                return;
            }

            if (!MediaFileUtils.isValidFileName(merge)) {
                Toast.makeText(this,R.string.rename_failed_402,Toast.LENGTH_SHORT).show();
                return;
            }

            // Keep the original file extension
            String newName = merge;
            String extension = MediaFileUtils.getExtensionWithDot(itemData.getTitle());
            // E.g. title "clip.mp4" and input "holiday" give "holiday.mp4", while input
            // "holiday.mp4" is kept as is.
            if (!newName.endsWith(extension)) {
                newName = newName + extension;
            }

            String parentFolder = itemData.getParentFolder();
            String path = parentFolder + File.separator + newName ;
            // Refuses a name already used in the same folder before asking the facade to rename.
            if (MediaFileUtils.isFileExists(path)) {
                Toast.makeText(this,R.string.rename_failed_401,Toast.LENGTH_SHORT).show();
                return;
            }

            // The rename result code arrives in a callback and is posted to the main thread before
            // any toast is shown; returning null satisfies the Kotlin function type. The dialog
            // closes straight away without waiting for this result.
            DownloadFileFacade.Companion.getInstance().renameItem(itemData, newName, integer -> {
                MainHandler.getInstance().post(() -> showRenameResult( integer));
                return null;
            });

            KeyboardUtils.hideKeyboard(editText);
            dialog.dismiss();
        });


        Window window = dialog.getWindow();
        if (window != null) {
            // Opens the soft keyboard with the dialog, since the field already has focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    private void showRenameResult(Integer integer) {

        Log.d("PrivacyFileActivity", "showRenameDialog: " + integer);
        // Codes 400 and 401 get their own failure messages; any other value is reported as
        // success.
        switch (integer){
            default:
                Toast.makeText(this,R.string.rename_success,Toast.LENGTH_SHORT).show();
                break;
            case 400:
                Toast.makeText(this,R.string.rename_failed_400,Toast.LENGTH_SHORT).show();
                break;
            case 401:
                Toast.makeText(this,R.string.rename_failed_401,Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onItemChecked(boolean checked, DownloadItemData itemData) {

        // Adds the item without duplicates on check and removes it on uncheck, then refreshes the
        // title count and the select-all state.
        if(checked){
            if(!selectedItems.contains(itemData)){
                selectedItems.add(itemData);
            }
        }else{
            selectedItems.remove(itemData);
        }

        toolbar.setTitle(String.format(ResourceUtil.getString(R.string.my_file_fragment_title_edit), selectedItems.size()));
        // Only sizes are compared: once the selection holds as many items as are loaded, it counts
        // as all selected.
        allSelected = selectedItems.size() ==allItems.size();
        // The select-all icon follows allSelected and is re-tinted because setIcon loads a fresh
        // drawable.
        toolbar.getMenu().findItem(R.id.privacy_select_all).setIcon(allSelected ? R.drawable.ic_select_all_normal : R.drawable.ic_select_all_pressed);
        toolbar.getMenu().findItem(R.id.privacy_select_all).getIcon().setTint(this.getResources().getColor(R.color.white));
    }

    @Override
    public void onItemAction(View view, DownloadItemData itemData, int position) {
        // Only taps on the row layout open anything. If the file is missing, NotFileDialog instead
        // offers to remove the item.
        if(view.getId() == R.id.item_privacy_layout){
            if(!new File(itemData.getFileAbsName()).exists()){
                NotFileDialog notFileDialog = new NotFileDialog(this);
                notFileDialog.setConfirmListener(() -> deleteItem(position, itemData));
                notFileDialog.show();
                return;
            }
            // Cleared before launching a viewer so that coming back from it does not ask for the
            // password again.
            skipPasswordCheck = false;
            String fileAbsName = itemData.getFileAbsName();
            if(FileTypeHelper.instance.isVideo(fileAbsName)){
                File file = new File(fileAbsName);
                // Stays landscape when the file is absent or its metadata can't be read or parsed.
                boolean landscape = true;

                if(file.exists()){
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(file.getPath());
                        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        // A rotation of 90 or 270 means the stored width and height appear swapped
                        // on screen; e.g. 1920x1080 stored with rotation 90 gives 1920 <= 1080,
                        // false, so portrait. A missing rotation value throws here and falls to
                        // the catch, leaving landscape true.
                        if(rotation.equals("90") || rotation.equals("270")){
                            landscape = Integer.parseInt(width) <= Integer.parseInt(height);
                        }else{
                            landscape = Integer.parseInt(width) >= Integer.parseInt(height);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Called in finally so the retriever is released even when reading
                            // metadata fails.
                            retriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                VideoDetailsActiv.open(PrivacyFileActivity.this,itemData,landscape);

            }else{
                openFile(itemData);
            }
        }
    }

    private void deleteItem(int position, DownloadItemData itemData) {
        // Removes the row first, then asks the facade to delete the item.
        adapter.removeItem(position);
        DownloadFileFacade.Companion.getInstance().deleteItem(itemData);
    }

    private void openFile(DownloadItemData itemData) {

        try {
            File file = new File(itemData.getFileAbsName());
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = FileProvider.getUriForFile(DvbApplication.getContext(),"free.speedvpn.video.downloader.fileprovider",file);
            }else{
                uri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from this activity. Any failure, such as no app for the
            // MIME type, is only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri,MediaFileUtils.getMimeType(file.getPath()));
            DvbApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the user comes back to this stopped activity. Unless a screen was opened from
        // here, the user must re-enter the password on a new PrivacyPassActivity and this one
        // closes; otherwise the flag is just reset to true for next time.
        if(skipPasswordCheck){
            startActivity(PrivacyPassActivity.createIntent(this,false,false));
            finish();
        }else{
            skipPasswordCheck = true;
        }
    }
}
