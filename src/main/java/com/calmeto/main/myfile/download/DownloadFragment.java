/*
 * Shows one list that merges the items emitted by DownloadViewModel with torrent items streamed
 * from the torrent MainViewModel, newest start time first. Taps, long presses and popup-menu
 * choices on that list lead to playback, sharing, renaming, deletion and analytics. The two
 * sources arrive independently, so showDownloadList and showTorrentList each store their half in
 * downloadItems or torrentItems and rebuild the merged list from both. Selection state lives in
 * selectedItems and selectedUnfinishedItems and is mirrored into LiveData on the activity-scoped
 * DownloadViewModel, whose selectionMode and allSelected values feed back into this fragment.
 * Adapter listeners are attached in onResume and removed in onPause, while the torrent
 * subscriptions run from onStart to onStop.
 */
package com.calmeto.main.myfile.download;

import io.reactivex.Flowable;
import io.reactivex.Single;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.syrenor.util.KeyboardUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;
import com.syrenor.spn.music.MusicQueue;
import com.syrenor.spn.music.MusicUtils;
import com.syrenor.spn.ui.ToastHelper;
import com.bumptech.glide.Glide;
import com.common.unit.AnalyticsReporter;
import com.common.unit.FileUtil;
import com.common.unit.StorageUtils;
import com.common.unit.TorrentTaskLauncher;
import com.common.unit.report.ReportPayload;
import com.calmeto.main.details.VideoDetailsActiv;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.myfile.download.adapter.DownloadListAdapter;
import com.calmeto.main.myfile.download.adapter.DownloadViewModel;
import com.calmeto.main.myfile.download.adapter.DownloadViewModelFactory;
import com.calmeto.main.share.ShareHelper;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.start.binding.AbstractDownloadBinding;
import com.calmeto.main.util2.DownloadTaskFactory;
import com.calmeto.main.util2.ResourceUtil;
import com.calmeto.main.view.DeleteFileDialog;
import com.calmeto.main.view.password.NotFileDialog;
import com.calmeto.main.web.WebViewActivity;
import com.google.android.material.textfield.TextInputEditText;

import free.speedvpn.video.downloader.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.ui.main.TorrentListItem;

import us.zaltemex.common.cache.MainHandler;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.ThreadPools;

public class DownloadFragment extends Fragment{

    private static final String TAG = DownloadFragment.class.getSimpleName();
    /**
     * Items currently checked in selection mode, finished or not; handed to the adapter as its
     * selection and published through downloadingItems.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();
    /**
     * Subset of the checked items that are unfinished (neither Succeeded nor progress 1000);
     * published through completedItems.
     */
    private List<DownloadItemData> selectedUnfinishedItems = new ArrayList<>();
    /**
     * The latest snapshot from each source is kept, so an update from either one can rebuild the
     * merged list without waiting for the other. torrentItems holds the TorrentListItem objects
     * built in mapTorrentItems.
     */
    private List<DownloadItemData> downloadItems =new ArrayList<>();
    private List<DownloadItemData> torrentItems = new ArrayList<>();
    /**
     * Set in onAttach and cleared in onDetach; the help buttons, scanFiles and DeleteFileDialog
     * use it, so they depend on the fragment being attached.
     */
    private Context mContext;

    /**
     * Mirrors DownloadViewModel.selectionMode; the video_thumb handling checks it so thumbnails
     * neither open details nor play while items are being selected.
     */
    private boolean selectionMode = false;
    /**
     * True only between onResume and onPause; selectAllItems ignores allSelected changes while it
     * is false.
     */
    private boolean resumed = false;
    /**
     * Cleared while the list is dragged or settling and after a tap on download_edit; set again
     * when scrolling stops or a popup menu is dismissed. While it is false, both show methods
     * still switch the empty-state views but skip setData, so rows are not rebound under a moving
     * list; the stored snapshots are applied by the next update that arrives once it is true
     * again.
     */
    private boolean listUpdatesEnabled = true;
    /**
     * Written from the observeNeedStartEngine subscriber, which has no observeOn and so runs off
     * the main thread, and read in showTorrentList on the main thread; volatile makes that write
     * visible there.
     */
    private volatile boolean torrentsLoaded = false;
    /**
     * Held apart from disposables so subscribeTorrentsLoaded can tell whether a live engine
     * subscription already exists.
     */
    private Disposable torrentsLoadedSubscription;

    /**
     * Cleared, not disposed, in onStop: CompositeDisposable.clear() disposes the current
     * subscriptions but leaves the container usable, so onStart can add new ones.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private AbstractDownloadBinding binding;
    private DownloadListAdapter downloadAdapter;
    private DownloadViewModel downloadViewModel;
    private org.pridevex.libretorrent.ui.main.MainViewModel torrentListViewModel;
    private org.pridevex.libretorrent.ui.main.MsgMainViewModel torrentActionViewModel;

    /**
     * Pages opened in WebViewActivity by the two help buttons.
     */
    private final String speedDownloadUrl = "https://cdn.example/apph5/download7.html#/speeddownload";
    private final String  speedFacebookUrl = "https://cdn.example/apph5/download7.html#/speedfacebook";
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DownloadFragment() {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated through data binding; every view reference in this fragment then goes through
        // binding.
        binding = DataBindingUtil.inflate(inflater, R.layout.dvb_fragment_download, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter exists only from here on; setMenuListener and setFinishListener return early
        // while it is still null.
        downloadAdapter = new DownloadListAdapter(getContext());
        binding.downloadRc.setAdapter(downloadAdapter);
        // Glide requests are paused and list updates held back while the list is dragged or
        // settling, and both resume when it goes idle, so image loads and rebinds do not compete
        // with scrolling.
        binding.downloadRc.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 滚动状态改变的时候调用。

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        Glide.with(DvbApplication.getInstance()).pauseRequests();
                        listUpdatesEnabled = false;
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        Glide.with(DvbApplication.getInstance()).resumeRequests();
                        listUpdatesEnabled = true;
                        break;
                    }
                }
                // Newstate的分类有以下几种：
                // SCROLL_STATE_IDLE是当前屏幕停止滚动，值为0；
                // SCROLL_STATE_DRAGGING是当前屏幕被拖动的时候,值为1；
                // SCROLL_STATE_SETTLING是当前屏幕执行了放下动作的时候,值为2；
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        bindHelpButtons(binding.downloadHelper);

        setChangeAnimFalse(binding.downloadRc);

        // DownloadViewModel is built by the factory that DownloadTaskFactory returns; both
        // providers are keyed on the activity, so these ViewModels and their LiveData outlive this
        // fragment's view.
        DownloadViewModelFactory mFlowViewModel = DownloadTaskFactory.getDownloadTask(getContext());

        ViewModelProvider fileProvider = new ViewModelProvider(requireActivity(),mFlowViewModel);

        downloadViewModel = fileProvider.get(DownloadViewModel.class);
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        torrentListViewModel = provider.get(org.pridevex.libretorrent.ui.main.MainViewModel.class);
        torrentActionViewModel = provider.get(org.pridevex.libretorrent.ui.main.MsgMainViewModel.class);

        // The observers use the view lifecycle owner, so they stop when the view is destroyed and
        // are registered again on the next onViewCreated.
        downloadViewModel.getDownloadList().observe(this.getViewLifecycleOwner(), downloads -> {
            showDownloadList(downloads);
        });

        // Setting selectionMode to true in onItemLongClick comes back through this observer as
        // setSelectionMode(true).
        downloadViewModel.selectionMode.observe(this.getViewLifecycleOwner(),this::setSelectionMode);

        downloadViewModel.allSelected.observe(this.getViewLifecycleOwner(),this::selectAllItems);

    }
    /**
     * Replaces the download half with the new emission and rebuilds the merged list: torrents
     * first, then downloads, then sorted newest first. The synchronizedList wrapper is copied at
     * once into downloadItems, so later rebuilds read this fragment's own list rather than the
     * emitted one.
     */
    private void showDownloadList(List<DownloadItemData> downloadItemData){
        List<DownloadItemData> lists = Collections.synchronizedList(downloadItemData);
        downloadItems.clear();
        downloadItems.addAll(lists);
        List<DownloadItemData> allItems = new ArrayList<>();
        allItems.addAll(torrentItems);
        allItems.addAll(downloadItems);
        sortByStartTime(allItems);
        // An empty merged list shows noFileLayout instead of the RecyclerView, and this happens
        // even while list updates are held back.
        if(allItems.size() == 0){
            binding.noFileLayout.setVisibility(View.VISIBLE);
            binding.downloadRc.setVisibility(View.GONE);
        }else{
            binding.downloadRc.setVisibility(View.VISIBLE);
            binding.noFileLayout.setVisibility(View.GONE);
            // Returning here leaves the adapter and MusicQueue on their previous data; the new
            // downloadItems is already stored and is shown by the next update that arrives while
            // listUpdatesEnabled is true.
            if (!listUpdatesEnabled) {
                return;
            }
            // MusicQueue gets the same merged, sorted list; the play actions later hand
            // getCompletedDownloads() to replacePlayQueue.
            MusicQueue.INSTANCE.setCompletedDownloads(allItems);
            downloadAdapter.setData(allItems, selectedItems);

        }
    }
    /**
     * Entering selection mode only switches the adapter. Leaving it clears both selection lists,
     * publishes them and gives the emptied list to the adapter, so no checks remain when the mode
     * is next entered.
     */
    private void setSelectionMode(Boolean isSelectionMode){
          selectionMode = isSelectionMode;
          if(!isSelectionMode){
              selectedItems.clear();
              selectedUnfinishedItems.clear();
              downloadViewModel.downloadingItems.setValue(selectedItems);
              downloadViewModel.completedItems.setValue(selectedUnfinishedItems);
              downloadAdapter.setSelectedItems(selectedItems);
          }
          downloadAdapter.setSelectionMode(isSelectionMode);
    }
    /**
     * Rebuilds the selection from the adapter: true selects every row and copies the adapter's
     * downloading rows into the unfinished list, false leaves both lists empty. It is skipped
     * while not resumed, because allSelected lives on the activity-scoped ViewModel.
     */
    private void selectAllItems(Boolean selectState){
        if(!resumed){
            return;
        }
        selectedItems.clear();
        selectedUnfinishedItems.clear();
        if(selectState){
            selectedItems.addAll(downloadAdapter.getAllItems());
            selectedUnfinishedItems.addAll(downloadAdapter.getDownloadingItems());
        }
        downloadViewModel.downloadingItems.setValue(selectedItems);
        downloadViewModel.completedItems.setValue(selectedUnfinishedItems);
        downloadAdapter.setSelectedItems(selectedItems);
    }
    private void setResume(boolean isResumed){
        resumed = isResumed;
    }
    /**
     * Opens a non-cancelable dialog prefilled with the title minus its extension, fully selected
     * and focused, with the soft keyboard requested visible.
     */
    private void showRenameDialog(DownloadItemData downloadItemData) {
        // A one-element array lets the TextWatcher and the save lambda share a mutable name, since
        // captured locals must be effectively final. It starts as the full title, so saving an
        // unedited "clip.mp4" keeps "clip.mp4", finds that file at the target path and shows the
        // 401 message.
        String[] fileName = new String[]{downloadItemData.getTitle()};
        Dialog renameDialog = new Dialog(getActivity(), R.style.dialog);
        renameDialog.setCancelable(false);
        View renameView = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        renameDialog.setContentView(renameView);

        TextInputEditText editTextRename = renameView.findViewById(R.id.rename_edit_filed);
        TextView cancel = renameView.findViewById(R.id.rename_cancel);
        TextView save = renameView.findViewById(R.id.rename_save);
        ImageView clearName = renameView.findViewById(R.id.clear_name);

        editTextRename.setText(MediaFileUtils.stripExtension(fileName[0]));
        editTextRename.selectAll();
        editTextRename.requestFocus();
        // The watcher is added after setText, so the prefilled text does not fire onTextChanged.
        editTextRename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                fileName[0] = String.valueOf(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        clearName.setOnClickListener(v -> editTextRename.setText(""));
        cancel.setOnClickListener(v -> {
            KeyboardUtils.hideKeyboard(editTextRename);
            renameDialog.cancel();
        });
        save.setOnClickListener(v -> {
            // The checks run in order and stop at the first failure: blank name (400 message),
            // isNameWithinLength false (403), isValidFileName false (402), then an existing file
            // at the target path (401).
            if (MediaFileUtils.isBlankFileName(fileName[0])) {
                Toast.makeText(getActivity(), R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
            } else if (!MediaFileUtils.isNameWithinLength(fileName[0])) {
                Toast.makeText(getActivity(), R.string.rename_failed_403, Toast.LENGTH_SHORT).show();
            } else if (!MediaFileUtils.isValidFileName(fileName[0])) {
                Toast.makeText(getActivity(), R.string.rename_failed_402, Toast.LENGTH_SHORT).show();
            } else {
                // The original title's extension is appended unless the name already ends with
                // it. A typed "clip.v2" gives "clip.v2.mp4".
                String newName = fileName[0];
                String extension = MediaFileUtils.getExtensionWithDot(downloadItemData.getTitle());
                if(!newName.endsWith(extension)) {
                    newName = newName + extension;
                }
                String originPath = downloadItemData.getParentFolder()+File.separator+newName;
                // The target path is the item's parent folder plus the final name; an existing
                // file there shows the 401 message and keeps the dialog open.
                if (MediaFileUtils.isFileExists(originPath)) {
                    Toast.makeText(getActivity(), R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog is dismissed right after rename is requested; the outcome arrives
                // later through showRenameResult.
                downloadViewModel.rename(downloadItemData, newName, res -> showRenameResult(save, res));

                KeyboardUtils.hideKeyboard(editTextRename);

                renameDialog.dismiss();
            }

        });

        Window window = renameDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        renameDialog.show();
    }

    /**
     * Callback handed to rename; it receives a result code and returns null as the Kotlin Unit
     * value. Codes 400 and 401 show the matching failure messages, and every other code shows
     * success. The toast is posted through MainHandler, so it is shown from that handler's thread
     * whichever thread delivers the result.
     */
    private Unit showRenameResult(TextView view, Integer res) {

       Runnable action = () -> {
           switch (res){
               case 400 :
                   Toast.makeText(getActivity(), R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                   break;
               case 401 :
                   Toast.makeText(getActivity(), R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                   break;
               default:
                   Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                   break;
           }
       };
        MainHandler.getInstance().post(action);

         return null;
    }

    /**
     * With change animations off, rows changed by setData rebind in place without the cross-fade
     * of RecyclerView's default animator; the cast relies on the animator being a
     * SimpleItemAnimator, as that default one is.
     */
    private void setChangeAnimFalse(RecyclerView recyclerView) {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }
    /**
     * Torrent loading follows onStart and onStop, while the adapter listeners follow onResume and
     * onPause.
     */
    @Override
    public void onStart() {
        super.onStart();

        loadTorrents();
    }

    @Override
    public void onResume() {
        super.onResume();

        setResume(true);
        setMenuListener(true);
        setFinishListener(true);

        // Asks DownloadFileFacade to query the download list key each time the fragment resumes.
        DownloadFileFacade.Companion.getInstance().queryByKey(DownloadFileFacade.ListKey.DownloadKey.INSTANCE);
    }

    @Override
    public void onPause() {
        super.onPause();

        setResume(false);
        setMenuListener(false);
        setFinishListener(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposes the torrent list and engine subscriptions, including
        // torrentsLoadedSubscription, so the next onStart starts fresh ones.
        disposables.clear();
    }



    /**
     * Runs scanFiles on the ThreadPools serial executor, which keeps the file listing and scanning
     * off the main thread.
     */
    private void scheduleMediaScan(String dirPath){
        Runnable scanTask = ()-> scanFiles(dirPath);
        ThreadPools.executeSerial(scanTask);
    }
    /**
     * Passes each media file that MediaFileUtils lists under dirPath to StorageUtils.scanFile; an
     * empty listing scans nothing.
     */
    private void scanFiles(String dirPath){
        List<String> files = MediaFileUtils.listMediaFiles(dirPath);
        for(String file: files){
            StorageUtils.scanFile(mContext,file);
        }

    }

    /**
     * Attached in onResume and removed in onPause; before onViewCreated has built the adapter it
     * does nothing.
     */
    private void setFinishListener(boolean add) {
        if (downloadAdapter == null) {
            return;
        }

        if (add) {
            downloadAdapter.setFinishListener(this::handleTorrentFinished);
        } else {
            downloadAdapter.setFinishListener(null);
        }
    }

    /**
     * Handles a torrent once per getMagnetLink() value, using a Prefs flag. The flag is written before the
     * analytics event, so a second call for the same value returns early.
     */
    private void handleTorrentFinished(DownloadItemData downloadItem){
        String TORRENT_FINISH_EVENT = "dl_p2p_download_finish";
        if(downloadItem instanceof TorrentInfo) {
            String sourceUrl = ((TorrentInfo) downloadItem).getMagnetLink();
            boolean reportSuccess = Prefs.getBoolean(sourceUrl,false);
            // Each finished torrent is handled only once
            if(reportSuccess){
                return;
            }
            Map<String, String> extra = new HashMap<>();
            extra.put("source", ((TorrentInfo) downloadItem).from);
            try {
                extra.put("url", ((TorrentInfo) downloadItem).getMagnetLink());
            }catch (Exception e){
                e.printStackTrace();
            }
            Prefs.putBoolean(sourceUrl,true);
            AnalyticsReporter.logEventWithParams(TORRENT_FINISH_EVENT, extra);

            // A path that is a regular file leaves the torrent list: the torrent goes through
            // deleteTorrents with false, then the file is dispatched as a download record with
            // source "insert", caller "torrent" and its current length, and the file is scanned.
            File file = new File(downloadItem.getFileAbsName());
            if(file.isFile()){
                List<String> ids = new ArrayList<>();
                ids.add(((TorrentInfo) downloadItem).getTorrentId());
                torrentListViewModel.deleteTorrents(ids, false);
                DownloadParam downloadParam = new DownloadParam().setUrl(downloadItem.getUrl()).
                        setFileName(file.getName()).
                        setTrace(true).
                        setSource("insert").
                        setCaller("torrent").
                        setSrcUrl("").
                        setTotalBytes(file.length());
                DownloadFileFacade.Companion.getInstance().dispatchDownload(downloadParam);
                StorageUtils.scanFile(mContext, downloadItem.getFileAbsName());
            }else{

                // Any other path, such as a directory, is passed with its torrent id to
                // pauseResumeTorrent with false, and its media files are scanned in the
                // background.
                torrentListViewModel.pauseResumeTorrent((((TorrentInfo)downloadItem).getTorrentId()), false);
                scheduleMediaScan(downloadItem.getFileAbsName());
            }
        }
    }
    /**
     * Installs the listener that handles every row action, or clears it; it is installed on
     * resume, cleared on pause, and nothing happens before the adapter exists.
     */
    public void setMenuListener(boolean add) {
        if (downloadAdapter == null) {
            return;
        }

        if (add) {
            downloadAdapter.setActionListener(new DownloadActionListener() {
                @Override
                public void onMoreClick(PopupMenu menu, DownloadItemData downloadItem) {
                    // Dismissing the popup runs enableListUpdates, which ends the hold on list
                    // updates.
                    menu.setOnMenuItemClickListener(item -> handleMenuItem(downloadItem, item));
                    menu.setOnDismissListener(this::enableListUpdates);
                }

                // Every branch returns false, including the non-video case of add_to_play_list.
                private boolean handleMenuItem(DownloadItemData downloadItem, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.share_file: {
                            ShareHelper.getInstance().shareItem(getActivity(),DownloadFragment.this,downloadItem);
                            break;
                        }
                        case R.id.delete_file: {
                            logDownloadEvent(downloadItem, "dl_FileList_deletefile_click");
                            reportDownloadEvent(downloadItem, "sd_files_delete_click");
                            // fileExists is true only for a finished item (progress 1000 or
                            // Succeeded) that is not a torrent and whose path is a video; any
                            // other item gives false. A finished audio file, for example, gives
                            // false through the isVideo test.
                            boolean fileExists = !(((downloadItem.getProgress() != 1000)
                                    && !downloadItem.getStatus().equals(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE))
                                    || (downloadItem instanceof TorrentInfo)
                                    || !FileTypeHelper.instance.isVideo(downloadItem.getFileAbsName()));
                            DeleteFileDialog deleteFileDialog = new DeleteFileDialog(mContext,fileExists);
                            // The user's answer in the dialog is handled by onConfirmResult.
                            deleteFileDialog.setOnConfirmListener(confirm -> onConfirmResult(downloadItem,confirm));
                            deleteFileDialog.show();
                            break;
                        }
                        case R.id.add_to_private: {
                            // The item is always passed to retryDownload; a torrent is also
                            // removed through deleteTorrents with false, flagged private and
                            // dropped from the adapter.
                            downloadViewModel.retryDownload(downloadItem);
                            if(downloadItem instanceof TorrentInfo){
                                List<String> ids = new ArrayList<>();
                                ids.add(((TorrentInfo) downloadItem).getTorrentId());
                                torrentListViewModel.deleteTorrents(ids, false);
                                downloadItem.setPrivateStatus(true);
                                downloadAdapter.removeItem(downloadItem);
                            }

                            break;
                        }
                        case R.id.add_to_play_list: {
                            AnalyticsReporter.logEventWithParam("dl_FileList_playlist_add_click", "from", "downloads");
                            // Only video paths pass; any other file gets a toast and the playlist
                            // is left unchanged.
                            if(!FileTypeHelper.instance.isVideo(downloadItem.getFileAbsName())){
                                Toast.makeText(getActivity(), "非视频，添加失败。", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            // Torrents go through resumeDownload and other items through
                            // startDownload before the confirmation toast.
                            if(downloadItem instanceof TorrentInfo) {

                                downloadViewModel.resumeDownload(downloadItem);
                            }else{
                                downloadViewModel.startDownload(downloadItem);
                            }
                            Toast.makeText(getActivity(), R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case R.id.rename: {
                            showRenameDialog(downloadItem);
                            logDownloadEvent(downloadItem, "dl_FileList_rename_click");
                            break;
                        }
                        case R.id.open_with:{
                            openWithExternalApp(downloadItem);
                            break;
                        }

                        case R.id.go_to_website:{
                            logDownloadEvent(downloadItem, "dl_FileList_goWeb_click");
                            String webUrl = downloadItem.getSrcUrl();

                            String youTubeVideoIdPrefix = "https://www.youtube.com/watch?v=";
                            // A source URL with the watch prefix opens the in-app details screen
                            // with the id taken after the last "watch?v=", so a URL ending in
                            // watch?v=abc123 gives abc123; any other URL opens through
                            // BrowserNavigator.
                            if(webUrl.startsWith(youTubeVideoIdPrefix)){
                                String youtubeVideoId = webUrl.substring(webUrl.lastIndexOf("watch?v=") + "watch?v=".length());
                                MusicQueue.INSTANCE.replacePlayQueue(MusicQueue.INSTANCE.getCompletedDownloads());
                                VideoDetailsActiv.startOnline(getActivity(), null, null, youtubeVideoId, "", downloadItem.getCover(),"");
                                break;
                            }

                            BrowserNavigator.INSTANCE.openUrl(DvbApplication.getInstance(), webUrl);

                            break;

                        }

                        default:
                            break;
                    }

                    return false;
                }

                // Confirming deletes a torrent through deleteTorrents with true and passes any
                // other item to pauseDownload. Declining passes the item to retryDownload and
                // shows the add_to_private_toast message.
                private void onConfirmResult(DownloadItemData downloadItem,boolean confirm) {
                    if(confirm) {
                        if (downloadItem instanceof TorrentInfo) {
                            List<String> ids = new ArrayList<>();
                            ids.add(((TorrentInfo) downloadItem).getTorrentId());
                            torrentListViewModel.deleteTorrents(ids, true);
                        } else {
                            DownloadFragment.this.downloadViewModel.pauseDownload(downloadItem);
                        }
                    }else {
                        downloadViewModel.retryDownload(downloadItem);
                        Toast.makeText(getContext(), ResourceUtil.getString(R.string.add_to_private_toast), Toast.LENGTH_SHORT).show();
                    }
                }

                private void enableListUpdates(PopupMenu menu) {
                    listUpdatesEnabled = true;
                }

                @Override
                public void onItemChecked(boolean selected, DownloadItemData item) {

                    if (selected) {
                        if(!selectedItems.contains(item)) {
                            selectedItems.add(item);
                        }
                        if(item.getStatus().equals(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE) || item.getProgress() == 1000) {

                        }else if(!selectedUnfinishedItems.contains(item)){
                            selectedUnfinishedItems.add(item);
                        }
                    } else {
                        selectedItems.remove(item);
                        selectedUnfinishedItems.remove(item);
                    }

                    downloadViewModel.downloadingItems.setValue(selectedItems);
                    downloadViewModel.completedItems.setValue(selectedUnfinishedItems);

                    // hasSelection becomes true when every merged row is checked and false when
                    // exactly one is unchecked; other counts leave it as it is. With 3 downloads
                    // and 2 torrents, checking the fifth row sets true, and unchecking one of
                    // those five sets false.
                    if(selectedItems.size() == downloadItems.size() + torrentItems.size()){
                        downloadViewModel.hasSelection.setValue(true);
                    }
                    if (selectedItems.size() == downloadItems.size() + torrentItems.size() -1) {
                        downloadViewModel.hasSelection.setValue(false);
                    }
                }

                @Override
                public void onItemClick(View view, DownloadItemData item) {
                    // A tap on download_edit holds back list updates until enableListUpdates runs
                    // when the popup menu is dismissed.
                    if (view.getId() == R.id.download_edit) {
                        listUpdatesEnabled = false;
                    }
                    if (view.getId() == R.id.download_root){
                        logDownloadEvent(item, "dl_FileList_video_play");
                        reportDownloadEvent(item,"sd_files_file_click");
                    }
                    // Finished items (Succeeded or progress 1000) are opened or shared here;
                    // unfinished ones are paused, resumed or previewed in the else branch.
                    if (item.getStatus().equals(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE) || item.getProgress() == 1000){
                        if (view.getId() == R.id.download_root) {
                            // A missing file shows NotFileDialog, whose confirm passes the item to
                            // pauseDownload, and nothing is opened.
                            if (!(new File(item.getFileAbsName()).exists())) {
                                NotFileDialog notFileDialog = new NotFileDialog(view.getContext());
                                notFileDialog.setConfirmListener(() -> pauseItem(item));
                                notFileDialog.show();
                                return;
                            }
                            // The opener is chosen by type, in this order: torrent details, video
                            // player, music player with the merged list as its queue, a torrent
                            // file added as a new torrent, and otherwise an external app.
                            if (item instanceof TorrentInfo) {
                                TorrentInfo info = (TorrentInfo) item;
                                torrentActionViewModel.openTorrentDetails(info.getTorrentId());
                            }else if(FileTypeHelper.instance.isVideo(item.getFileAbsName())){
                                if (new File(item.getFileAbsName()).exists()){
                                    playVideoWithOrientation(item);
                                }
                            }else if(FileTypeHelper.instance.isAudio(item.getFileAbsName())){
                                MusicQueue.INSTANCE.replacePlayQueue(MusicQueue.INSTANCE.getCompletedDownloads());
                                MusicUtils.startMusicPlayer(DownloadFragment.this.getContext(), item.getTitle(), 0L,
                                        item.getCover(), new File(item.getFileAbsName()).getAbsolutePath(), "",true, "musicList",true);

                            }else if(FileTypeHelper.instance.isTorrent(item.getFileAbsName())){
                                openSeedFile (item);
                            }else {
                                openWithExternalApp(item);
                            }
                        }
                        if (view.getId() == R.id.download_action) {
                            if (item instanceof TorrentInfo) {
                                TorrentInfo info = (TorrentInfo) item;
                                // A magnet link is shared only when isFromMagnet() is true. It is built
                                // from getBtId() rather than from the file.
                                if(info.isFromMagnet()){
                                    String magnetUri = String.format("magnet:?xt=urn:btih:%s", item.getBtId());
                                    ShareHelper.getInstance().shareText(getActivity(),magnetUri);
                                }
                            } else {
                                ShareHelper.getInstance().shareItem(getActivity(),DownloadFragment.this,item);
                            }
                            logDownloadEvent(item,"dl_FileList_share");
                            reportDownloadEvent(item,"sd_files_share_click");
                        }
                    } else {
                        // Torrents go through pauseResumeTorrent with true; a running download goes to deleteItems
                        // and anything else to cancelItems.
                        if (view.getId() == R.id.download_root || view.getId() == R.id.download_action) {
                            List<DownloadItemData> items = Collections.singletonList(item);
                            if (item instanceof TorrentInfo) {
                                torrentListViewModel.pauseResumeTorrent(((TorrentInfo) item).getTorrentId(), true);
                            } else if (item.getStatus().equals(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE)) {
                                DownloadFragment.this.downloadViewModel.deleteItems(items);
                            } else {
                                DownloadFragment.this.downloadViewModel.cancelItems(items);
                            }
                        }

                        // A thumbnail tap on an unfinished item outside selection mode opens
                        // torrent details, or, for an existing video file that is not a group
                        // task, starts playback while it downloads with true, the value
                        // playVideoWithOrientation passes for portrait.
                        if (view.getId() == R.id.video_thumb) {
                            if(item instanceof TorrentInfo && !DownloadFragment.this.selectionMode) {
                                TorrentInfo info = (TorrentInfo) item;
                                torrentActionViewModel.openTorrentDetails(info.getTorrentId());
                            }else if(FileTypeHelper.instance.isVideo(item.getFileAbsName())
                                    && !item.isGroupTask() && !DownloadFragment.this.selectionMode
                                    && new File(item.getFileAbsName()).exists()){
                                    MusicQueue.INSTANCE.replacePlayQueue(MusicQueue.INSTANCE.getCompletedDownloads());
                                    VideoDetailsActiv.startLocal(getActivity(), item, true);
                                    AnalyticsReporter.logEvent("dl_play_while_downloading");
                            }

                        }
                    }
                }

                private void pauseItem(DownloadItemData downloadItem) {
                    DownloadFragment.this.downloadViewModel.pauseDownload(downloadItem);
                }

                // A long press starts selection with only this item in selectedItems, adds it to
                // selectedUnfinishedItems when it is unfinished, and sets selectionMode, which
                // reaches setSelectionMode(true) through the observer.
                @Override
                public void onItemLongClick(View view, DownloadItemData item) {
                    selectedItems.clear();
                    selectedItems.add(item);
                    if(item.getStatus().equals(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE) || item.getProgress() == 1000) {

                    }else{
                        selectedUnfinishedItems.add(item);
                    }
                    downloadViewModel.downloadingItems.setValue(selectedItems);
                    downloadViewModel.completedItems.setValue(selectedUnfinishedItems);
                    downloadAdapter.setSelectedItems(selectedItems);
                    downloadViewModel.selectionMode.setValue(true);
                }
            });
        } else {
            downloadAdapter.setActionListener(null);
        }
    }

    /**
     * Adds a downloaded torrent file to the torrent engine through TorrentTaskLauncher; it returns
     * at once when the fragment has no activity, and any exception is only printed.
     */
    public void openSeedFile (DownloadItemData item) {
        FragmentActivity activity = getActivity();
        if(activity == null) return;
        try {
            TorrentTaskLauncher.addTorrent(activity, MediaFileUtils.getFileUri(activity, new File(item.getFileAbsName())),"seed-download");
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    private void openWithExternalApp(DownloadItemData item ){
        File file = new File(item.getFileAbsName());
        Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(DvbApplication.getContext(), "free.speedvpn.video.downloader.fileprovider", file) : Uri.fromFile(file);
        startViewIntent(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MediaFileUtils.getExtension(item.getTitle())), fileUri);
    }


    /**
     * The analytics suffix is the text from the URI's last dot; a URI without a dot makes
     * substring(-1) throw, and that only skips the event.
     */
    private boolean startViewIntent(@Nullable String type, Uri uri) {
        try {
            try {
                String uriString = uri.toString();
                String extension = uriString.substring(uriString.lastIndexOf("."));
                AnalyticsReporter.logEventWithParam("dl_open_with_another_app","suffix", extension);
            }catch (Exception e){
                e.printStackTrace();
            }
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the activity is started from the application context, and
            // the read grant lets the receiving app open the content URI.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.setDataAndType(uri, type == null ? "*/*" : type.toLowerCase());
            DvbApplication.getContext().startActivity(newIntent);
            return true;
        }catch (Exception e) {
            ToastHelper.showMessage(DvbApplication.getContext(),  ResourceUtil.getString(R.string.unable_to_open_selected_file));
            return false;
        }
    }

    /**
     * Reads rotation, width and height on a pool thread and starts playback on the main thread.
     * portrait starts true and becomes false when a 90 or 270 rotation has width above height, or
     * any other rotation has width below height: a 1080x1920 clip with rotation 0 gives false, and
     * with rotation 90 stays true.
     */
    private void playVideoWithOrientation(DownloadItemData item){
        ThreadPools.execute(new Runnable() {
            boolean portrait = true;
            @Override
            public void run() {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(item.getFileAbsName());
                    String orientation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // A missing key makes extractMetadata return null, so equals or parseInt
                    // throws; the catch prints the exception and playback is not started.
                    if (orientation.equals("90") || orientation.equals("270")) {
                        if (Integer.parseInt(width) > Integer.parseInt(height)) {
                            portrait = false;
                        }
                    } else {
                        if (Integer.parseInt(width) < Integer.parseInt(height)) {
                            portrait = false;
                        }
                    }
                    MainHandler.getInstance().post(()->{
                        playVideo(item);
                    });

                }catch (Exception e){
                    e.printStackTrace();
                } finally {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            private void playVideo(DownloadItemData item){
                MusicQueue.INSTANCE.replacePlayQueue(MusicQueue.INSTANCE.getCompletedDownloads());
                VideoDetailsActiv.startLocal(getActivity(), item , portrait);
                AnalyticsReporter.logEvent("dl_play_while_downloading");
            }
        });
    }

    /**
     * The type is the first match among video, music and picture, otherwise others; "from" is
     * always "downloads".
     */
    private void logDownloadEvent(DownloadItemData item, String event) {
        String fileType = "others";
            if (FileTypeHelper.instance.isVideo(item.getFileAbsName())) {
                fileType = "video";
            } else if (FileTypeHelper.instance.isAudio(item.getFileAbsName())) {
                fileType = "music";
            } else if (FileTypeHelper.instance.isImage(item.getFileAbsName())) {
                fileType = "picture";
            }
        Map<String, String> extra = new HashMap<>();
            extra.put("type", fileType);
            extra.put("from","downloads");

            AnalyticsReporter.logEventWithParams(event, extra);
        }

    /**
     * Sends the event with a segment whose action is "download" and whose title is the file name
     * taken from the path.
     */
    private void reportDownloadEvent(DownloadItemData item,String event){
        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
        segment.setAction ("download");
        String fileName = FileUtil.getFileName(item.getFileAbsName());
        segment.setTitle (fileName);
        AnalyticsFacade.registerListener(event,segment);
    }



    /**
     * The subscription goes into disposables so onStop ends it; onStart calls this again each
     * time.
     */
    private void loadTorrents() {
        Disposable d = createTorrentSubscription();
        disposables.add(d);
    }
    /**
     * Torrent info is observed on the io scheduler, each emission is mapped to a filtered, sorted
     * list, and the list is delivered on the main thread to showTorrentList. An error is logged
     * and ends this subscription until the next onStart.
     */
    private Disposable createTorrentSubscription() {
        return torrentListViewModel.observeAllTorrentsInfo()
                .subscribeOn(Schedulers.io())
                .flatMapSingle((torrents) -> {
                    return this.mapTorrentItems(torrents);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List>) (torrentItems) -> {
                    this.showTorrentList(torrentItems);
                }, (t) -> {
                    logLoadError(t);
                });
    }
    /**
     * Applies the ViewModel's filter, wraps each TorrentInfo in a TorrentListItem and sorts with
     * the ViewModel's comparator. showTorrentList then re-sorts by start time; Collections.sort is
     * stable, so this order survives only among equal start times.
     */
    private Single<List> mapTorrentItems(List torrents) {
        return (Single) Flowable.fromIterable((List<TorrentInfo>) torrents)
                .filter(torrentListViewModel.getTorrentFilter())
                .map(TorrentListItem::new)
                .sorted(torrentListViewModel.getSortingComparator()).toList();
    }
    /**
     * The first non-empty torrent list seen before the engine flag is set subscribes to
     * observeNeedStartEngine. The torrent half is then replaced and the merged list rebuilt
     * exactly as in showDownloadList.
     */
    private void showTorrentList(List torrentItems) {
        if (!torrentsLoaded) {
            if(torrentItems.size() > 0)
                subscribeTorrentsLoaded();
        }
        this.torrentItems.clear();
        this.torrentItems.addAll(torrentItems);
        List<DownloadItemData> allItems = new ArrayList<>();
        allItems.addAll(this.torrentItems);
        allItems.addAll(this.downloadItems);
        sortByStartTime(allItems);
        if(allItems.size() == 0){
            binding.noFileLayout.setVisibility(View.VISIBLE);
            binding.downloadRc.setVisibility(View.GONE);
        }else{
            binding.downloadRc.setVisibility(View.VISIBLE);
            binding.noFileLayout.setVisibility(View.GONE);
            if (!listUpdatesEnabled) {
                return;
            }
            MusicQueue.INSTANCE.setCompletedDownloads(allItems);
            downloadAdapter.setData(allItems, selectedItems);
        }
    }
    private static void logLoadError(Throwable e) {
        Log.e(TAG, "Getting torrent info list error: " + Log.getStackTraceString(e));
    }
    /**
     * Keeps at most one live engine subscription; a disposed one, as after onStop, is replaced.
     */
    private void subscribeTorrentsLoaded() {
        if (torrentsLoadedSubscription != null && !torrentsLoadedSubscription.isDisposed()) {
            return;
        }
        torrentsLoadedSubscription = torrentListViewModel.observeNeedStartEngine()
                .subscribeOn(Schedulers.io())
                .filter((Predicate<Boolean>) (flag) -> {
                    return isTrue(flag);
                })
                .subscribe((flag) -> {
                    this.markTorrentsLoaded(flag);
                }, (t) -> {
                    logLoadError(t);
                });
        disposables.add(torrentsLoadedSubscription);
    }
    private static boolean isTrue(Boolean flag) { return flag; }
    /**
     * Runs startEngine and sets the flag that stops showTorrentList from subscribing again.
     */
    private void markTorrentsLoaded(Boolean flag) {
        torrentListViewModel.startEngine();
        torrentsLoaded = true;
    }


    /**
     * Sorts in place, newest start time first; a null or empty list is left as it is.
     */
    private synchronized void sortByStartTime(List<DownloadItemData> models){
        if(models == null || models.size() == 0)return;
        Collections.sort(models, (o1, o2) -> {

            return compareStartTime(o1,o2);
        });
    }
    /**
     * Long.compare with o2 first gives descending order: start times 200 and 100 put the 200 item
     * first. A null item, or an exception thrown while comparing, counts as equal.
     */
    private static int compareStartTime(DownloadItemData o1, DownloadItemData o2) {
        try {
            if (o1 != null && o2 != null) {
                return Long.compare(o2.getStartDownloadTime(), o1.getStartDownloadTime());
            }else{
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  0;
    }


    /**
     * Each help view logs the guide event with its type, reports it, and opens WebViewActivity
     * with its page in the "URL" extra.
     */
    private void bindHelpButtons(View view) {
        View downloadMoviesView = view.findViewById(R.id.download_movies_help);
        downloadMoviesView.setOnClickListener(v -> openMovieHelp(v));
        View facebookHelpView = view.findViewById(R.id.go_to_facebook);
        facebookHelpView.setOnClickListener(v -> openFacebookHelp(v));
    }
    private void openMovieHelp(View view){
        AnalyticsReporter.logEventWithParam("howto_download_guide_display","type", "movie");
        AnalyticsFacade.registerListener("sd_download_howTo_click",new ReportPayload.ReportEvent.Segment("movie"));
        // mContext is non-null only while the fragment is attached, and these clicks come from the
        // fragment's own view.
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("URL",speedDownloadUrl);
        mContext.startActivity(intent);
    }

    private void openFacebookHelp(View view){
        AnalyticsReporter.logEventWithParam("howto_download_guide_display","type", "social");
        AnalyticsFacade.registerListener("sd_download_howTo_click",new ReportPayload.ReportEvent.Segment("social"));
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("URL",speedFacebookUrl);
        mContext.startActivity(intent);
    }
}
