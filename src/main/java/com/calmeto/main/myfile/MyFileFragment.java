/*
 * Drives a file-management screen: a toolbar, a tab strip bound to a ViewPager of download, video
 * and audio pages, a bottom bar that switches between normal and edit actions, an expandable
 * floating add button and a native ad slot. Selection state lives in the activity-scoped
 * DownloadViewModel; its selectionMode LiveData drives updateEditMode, and its item and selection
 * LiveData are copied into selectedItems, downloadingItems and allSelected. The delete, hide,
 * pause and resume handlers then read those copies. Bulk actions branch on the tab index (0
 * downloads, 1 video, 2 audio) and go to the DownloadViewModel, the torrent MainViewModel and the
 * child fragments' adapters. onCreateView must create the binding before onViewCreated wires
 * listeners, view models and the first ad.
 */
package com.calmeto.main.myfile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import co.calmeto.lib.ad.AdLoader;
import co.calmeto.lib.ad.DlAdShowHelper;
import co.calmeto.lib.ad.analytics.AdAnalytics;
import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.base.AdListenerAdapter;
import co.calmeto.lib.ad.country.CountryCodes;
import co.calmeto.lib.ad.nativead.AdMobNativeAd;
import co.calmeto.lib.ad.nativead.IconAd;

import com.syrenor.util.FormatUtils;
import com.syrenor.util.StatusBarUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.download.StorageUtils;
import com.syrenor.spn.download.SdMemoryLoader;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;
import com.syrenor.spn.downwebvideo.DragView;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.CancellableAnimator;
import com.common.unit.DebugConfig;
import com.common.unit.TorrentTaskLauncher;
import com.common.unit.ui.BusRegistrar;
import com.common.unit.ui.DrawableUtil;
import com.calmeto.main.home.bean.EventbusEvents;
import com.calmeto.main.start.binding.AbstractMyFileBinding;
import com.calmeto.main.util2.DownloadTaskFactory;
import com.calmeto.main.util2.ResourceUtil;
import com.calmeto.main.util2.SpeedLogStore;
import com.calmeto.main.myfile.audio.AudioFragment;
import com.calmeto.main.myfile.download.adapter.DownloadViewModel;
import com.calmeto.main.myfile.download.adapter.DownloadViewModelFactory;
import com.calmeto.main.myfile.privacy.PrivacyPassActivity;
import com.calmeto.main.myfile.video.VideoFragment;
import com.calmeto.main.search.suggest.ClipboardReader;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.view.DeleteFileDialog;
import com.calmeto.main.view.NewTaskDialog;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.ui.BaseAlertDialog;
import org.pridevex.libretorrent.ui.filemanager.FileManagerConfig;
import org.pridevex.libretorrent.ui.filemanager.FileManagerDialog;
import org.pridevex.libretorrent.ui.main.MainViewModel;

import us.zaltemex.common.cache.Prefs;

/**
 * MyFileFragment.java - My File屏幕Fragment
 */
public class MyFileFragment extends Fragment implements Toolbar.OnMenuItemClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = MyFileFragment.class.getSimpleName();

    /**
     * Set in onCreateView and used by almost every method, so none of them may run before the view
     * is created.
     */
    private AbstractMyFileBinding binding;
    private TabPagerAdapter tabAdapter;
    private MainViewModel torrentViewModel;
    private DownloadViewModel downloadViewModel;

    /**
     * Each array has eight values, read as x/y pairs for the top-left, top-right, bottom-right and
     * bottom-left corners (GradientDrawable order). These values round only the right-hand
     * corners, for the last tab in the strip.
     */
    private final float[] lastTabRadii = new float[]{
            0, 0, 16, 16, 16, 16, 0, 0,
    };
    /**
     * Rounds only the left-hand corners, so the first tab closes the strip's left edge.
     */
    private final float[] firstTabRadii = new float[]{
            16, 16, 0, 0, 0, 0, 16, 16,
    };
    /**
     * All zeros, so tabs between the first and last stay square.
     */
    private final float[] middleTabRadii = new float[]{
            0, 0, 0, 0, 0, 0, 0, 0,
    };

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private Context mContext;

    /**
     * Tracks the select-all toggle. onSelectAllClick flips it, onAllSelectedChanged syncs it from
     * the view model, and entering edit mode resets it.
     */
    private boolean allSelected = false;
    /**
     * Mirrors the last value passed to updateEditMode. Navigation and edit-done clicks read it to
     * decide whether to leave selection mode.
     */
    private boolean editMode;
    /**
     * Chooses the non-edit toolbar look: a back arrow with a title, or a menu icon with no title.
     */
    private boolean showBackNavigation = false;
    /**
     * Local copy of the view model's downloadingItems LiveData, refilled in
     * onSelectedItemsChanged. deleteSelected and hideSelected iterate it, and the delete dialog is
     * skipped when it is empty.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();
    /**
     * Local copy of the view model's completedItems LiveData, refilled in
     * onDownloadingItemsChanged. pauseAll and resumeAll pass it to both view models.
     */
    private List<DownloadItemData> downloadingItems = new ArrayList<>();

    /**
     * Used on tab 2, where the dialog is created without the extra option. Whatever the flag says,
     * the selection is deleted.
     */
    private void onDeleteAllConfirmed(boolean isDelete) {
        deleteSelected();
    }

    /**
     * true deletes the selected items; false routes them through hideSelected.
     */
    private void onDeleteConfirmed(boolean isDelete) {
        if (isDelete) {
            deleteSelected();
        } else {
            hideSelected();
        }
    }

    private void onSelectAllClick(View view) {
        // The view's pressed state shows the toggle, and the view model spreads it to the lists.
        allSelected = !allSelected;
        view.setPressed(allSelected);
        downloadViewModel.allSelected.setValue(allSelected);
    }

    private void resumeAll() {
        // The count is read before the lists are handed to the view models, so the toast reports
        // how many items the action covered.
        int count = downloadingItems.size();
        downloadViewModel.cancelItems(downloadingItems);
        torrentViewModel.resumeTorrents(downloadingItems);

        // Exactly one item picks the singular string; every other count, including zero, picks the
        // plural one.
        if (count == 1) {
            Toast.makeText(DvbApplication.getInstance(),
                    String.format(ResourceUtil.getString(R.string.toast_resume_all_1), count), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(DvbApplication.getInstance(),
                    String.format(ResourceUtil.getString(R.string.toast_resume_all_2), count), Toast.LENGTH_SHORT).show();
        }
    }

    private void pauseAll() {
        // Same pattern as resumeAll. The size is captured first and picks the singular or plural
        // toast.
        int count = downloadingItems.size();

        downloadViewModel.deleteItems(downloadingItems);
        torrentViewModel.pauseTorrents(downloadingItems);

        if (count == 1) {
            Toast.makeText(DvbApplication.getInstance(),
                    String.format(ResourceUtil.getString(R.string.toast_pause_all_1), count), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(DvbApplication.getInstance(),
                    String.format(ResourceUtil.getString(R.string.toast_pause_all_2), count), Toast.LENGTH_SHORT).show();
        }
    }

    private void enterEditMode() {
        // The selectionMode observer set in onViewCreated calls updateEditMode(true), which swaps
        // the menu, bottom bar and tab state.
        downloadViewModel.selectionMode.setValue(true);
        // The event parameter is the tab type the adapter reports for the visible page.
        AnalyticsReporter.logEventWithParam("dl_FileList_multi_click", "from", String.valueOf(tabAdapter.getTabType(getCurrentTab())));
    }

    private void openPrivacy() {
        // An empty stored password makes the first flag true, so the privacy activity receives
        // whether a password exists yet.
        String pwd = SpeedLogStore.getPassword();
        Intent intent = PrivacyPassActivity.createIntent(mContext, TextUtils.isEmpty(pwd), false);
        startActivity(intent);
    }

    private void deleteSelected() {
        // Sorting by child position is needed for the index offset below. Each earlier removal
        // shifts later rows up by one, so selected positions 2, 5 and 7 are notified as 2, 4 and
        // 5.
        MediaFileUtils.sortByChildPosition(selectedItems);
        int index = 0;
        for (DownloadItemData item : selectedItems) {
            // Download tab: a torrent is deleted through the torrent view model by its single id;
            // any other item goes to pauseDownload.
            if (getCurrentTab() == 0) { // 删除下载tab中的item
                if (item instanceof TorrentInfo) {
                    List<String> ids = new ArrayList<>();
                    ids.add(((TorrentInfo) item).getTorrentId());
                    torrentViewModel.deleteTorrents(ids, true);
                } else {
                    downloadViewModel.pauseDownload(item);
                }
            }

            // Media tabs: the item's caller string is parsed as a content Uri and deleted. The
            // visible tab's adapter is then told which row went away.
            if (getCurrentTab() == 1 || getCurrentTab() == 2) {
                MediaFileUtils.deleteUri(Uri.parse(item.getCaller()));
                downloadViewModel.pauseDownload(item);
                Fragment fragment = tabAdapter.getFragmentAt(getCurrentTab());
                if (fragment instanceof VideoFragment) {
                    ((VideoFragment) fragment).getVideoAdapter().notifyItemRemoved(item.getChildPosition() - index);
                }
                if (fragment instanceof AudioFragment) {
                    ((AudioFragment) fragment).getAdapter().notifyItemRemoved(item.getChildPosition() - index);
                }
                // Counts only media-tab removals, because only those shift adapter rows.
                index++;
            }
        }
        // Clears the list and publishes it so onSelectedItemsChanged and other observers see an
        // empty selection. After that, selection mode is switched off.
        selectedItems.clear();
        downloadViewModel.downloadingItems.setValue(selectedItems);
        binding.toolbar.getMenu().close();
        downloadViewModel.selectionMode.setValue(false);
    }

    /**
     * Same sorted, index-offset removal as deleteSelected. The hidden item's row is removed only
     * when the visible fragment is a VideoFragment.
     */
    private void hideSelected() {
        MediaFileUtils.sortByChildPosition(selectedItems);
        int index = 0;
        for (DownloadItemData item : selectedItems) {
            if (getCurrentTab() == 0) {
                // On the download tab, only items that finished successfully and whose file name
                // is a video are processed; all others are skipped and not counted.
                if (!item.getStatus().equals(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE) ||
                        !FileTypeHelper.instance.isVideo((item).getFileAbsName())) {
                    continue;
                }
                downloadViewModel.retryDownload(item);
            } else {
                downloadViewModel.retryDownload(item);
                Fragment fragment = tabAdapter.getFragmentAt(getCurrentTab());
                if (fragment instanceof VideoFragment) {
                    ((VideoFragment) fragment).getVideoAdapter().notifyItemRemoved(item.getChildPosition() - index);
                }
            }
            // index counts processed items on any tab. It serves as the row offset and, at the
            // end, as the number shown in the toast.
            index++;
        }
        selectedItems.clear();
        downloadViewModel.downloadingItems.setValue(selectedItems);
        binding.toolbar.getMenu().close();

        // Selection mode ends 50 ms later through the root view's message queue, so it runs after
        // the adapter notifications and menu close posted above.
        binding.getRoot().postDelayed(this::clearSelectionMode, 50);

        // One processed item picks the singular string; zero or several pick the plural one.
        if (index == 1) {
            Toast.makeText(DvbApplication.getInstance(),
                    String.format(ResourceUtil.getString(R.string.toast_hide_task_1), index), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(DvbApplication.getInstance(),
                    String.format(ResourceUtil.getString(R.string.toast_hide_task_2), index), Toast.LENGTH_SHORT).show();
        }
    }

    private void clearSelectionMode() {
        downloadViewModel.selectionMode.setValue(false);
    }

    /**
     * 更新tab下的两个文本为对应tab适配
     *
     * @param position
     */
    private void updateBottomButtons(int position) {
        // Pause-all and resume-all are enabled only on the download tab. onDownloadingItemsChanged
        // may later set them again from the list size.
        binding.pauseAllButton.setEnabled(position == 0);
        binding.resumeAllButton.setEnabled(position == 0);
    }

    /**
     * 更新tab下的正常操作Menu
     *
     * @param position
     */
    private void updateNormalMenu(int position) {
        // The same normal menu is inflated for every tab; position does not change it.
        binding.toolbar.getMenu().clear();
        binding.toolbar.inflateMenu(R.menu.my_file_normal_menu);
    }

    /**
     * 更新tab下的编辑Menu
     *
     * @param position
     */
    private void inflateEditMenu(int position) {
        binding.toolbar.getMenu().clear();
        binding.toolbar.inflateMenu(R.menu.my_file_edit_menu);
        // The hide action is removed on tab 2, the audio tab, where delete is the only option.
        binding.toolbar.getMenu().findItem(R.id.hide_select).setVisible(position != 2);
    }

    /**
     * 更新tab的背景
     *
     * @param position
     */
    private void updateTabColors(int position) {
        // Rebuilds every tab background on each call. Shape comes from the tab's place in the
        // strip; fill comes from whether it is the selected position.
        for (int i = 0; i < binding.tabLayout.getTabCount(); i++) {
            float[] radii = null;
            if (i == 0) {
                radii = firstTabRadii;
            } else if (i == binding.tabLayout.getTabCount() - 1) {
                radii = lastTabRadii;
            } else {
                radii = middleTabRadii;
            }

            // An empty stroke string and width 0 are passed, so only the fill color differs
            // between tabs.
            String strokeColor = "";
            String fillColor = "";
            if (i == position) {
                // The selected tab gets the accent fill; the others get opaque white.
                fillColor = "#ffff6d00";
            } else {
                fillColor = "#ffffffff";
            }
            GradientDrawable bg = DrawableUtil.createCornerRadiiDrawable(mContext, radii, fillColor, strokeColor, 0);
            binding.tabLayout.getTabAt(i).view.setBackground(bg);
            binding.tabLayout.getTabAt(i).view.setElevation(0.5f);
        }
    }

    private void onNavigationClick(View view) {
        // Three outcomes in order: leave selection mode, close a hosting MyFileActivity, or post
        // an event asking the host to open its drawer.
        if (editMode) {
            downloadViewModel.selectionMode.setValue(false);
        } else if (getActivity() instanceof MyFileActivity) {
            getActivity().finish();
        } else {
            BusRegistrar.post(new EventbusEvents.OpenDrawerEvent());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AnalyticsFacade.setUserId("sd_files_all_show");
        // Computes the collapsed FAB width (56 dp) before setupFabActions, and collapseFab
        // animates back to this value.
        collapsedWidth = AppHelper.dpToPx(AppHelper.getApplication(), 56.0F);
        tabAdapter = new TabPagerAdapter(mContext, getChildFragmentManager());
        binding.viewPager.setAdapter(tabAdapter);
        binding.viewPager.addOnPageChangeListener(this);
        // Keeps up to four pages on each side alive, so neighboring tab fragments are not
        // destroyed when paging.
        binding.viewPager.setOffscreenPageLimit(4);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
        // Paints the tab backgrounds once for the initial page; later changes arrive through
        // onPageSelected.
        updateTabColors(binding.viewPager.getCurrentItem());
        binding.toolbar.setBackgroundColor(getResources().getColor(R.color.md_orange_A700));
        binding.toolbar.setNavigationOnClickListener(this::onNavigationClick);
        binding.toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        setupSelectClick();
        setupEditClick();
        setupEditDoneClick();
        setupPauseResumeClick();
        setupSelectAllClick();
        setupDeleteClick();
        setupNormalActions();

        // Puts the toolbar and bottom bars into normal mode. This needs only the binding, so it
        // can run before the view models exist.
        updateEditMode(false);

        // Both view models are scoped to the activity, so other fragments of the same activity
        // share these instances.
        torrentViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        DownloadViewModelFactory downloadViewModelFactory = DownloadTaskFactory.getDownloadTask(mContext);
        downloadViewModel = new ViewModelProvider(requireActivity(), downloadViewModelFactory).get(DownloadViewModel.class);
        // The observer pairing is deliberate: downloadingItems fills selectedItems, and
        // completedItems fills the downloadingItems field used by pause and resume.
        downloadViewModel.selectionMode.observe(getViewLifecycleOwner(), (mode) -> updateEditMode(mode));
        downloadViewModel.downloadingItems.observe(getViewLifecycleOwner(), (items) -> onSelectedItemsChanged(items));
        downloadViewModel.completedItems.observe(getViewLifecycleOwner(), (items) -> onDownloadingItemsChanged(items));
        downloadViewModel.hasSelection.observe(getViewLifecycleOwner(), (selected) -> onAllSelectedChanged(selected));

        setupFabActions(false);
        DebugConfig.recordScreen("201116p-MyFileFragment-onViewCreated");
        loadAd();
    }

    /**
     * Layout params of the FAB's background view. The animators write its width directly and then
     * request a layout.
     */
    private ViewGroup.LayoutParams dragLayoutParams;
    private CancellableAnimator expandAnimator;
    private CancellableAnimator collapseAnimator;
    private DragView dragView;
    private int collapsedWidth;
    private int startWidth;
    private int endWidth;
    private float startRotation;
    private float endRotation;
    /**
     * true while the FAB menu is open or opening. The text click handlers act only when it is set.
     */
    private boolean expanded = false;
    /**
     * Set when expanding starts and cleared when the expand animation reaches its end; clicks on
     * the menu texts are ignored meanwhile.
     */
    private boolean animating = false;

    /**
     * Final rotation, in degrees, of the add icon when expanded; collapsing returns it to 0.
     */
    private static final int PLUS_ROTATE = 135;

    /**
     * Length of the width and rotation animation, in milliseconds.
     */
    private static int ANIM_DURATION = 300;

    /**
     * Delay before the menu texts slide in, so they start about halfway through the 300 ms
     * expansion.
     */
    private static int START_OFFSET = 155;

    /**
     * Length of the text slide and fade, in milliseconds.
     */
    private static int TRANSLATE_DURATION = 150;

    private void onFileTextClick(View view) {
        // Ignores the click if the FAB was dragged, an animation is running, the menu is closed,
        // or the content is fully transparent (fully collapsed).
        if (dragView.isDragged() || animating || !expanded) {
            return;
        }
        if (binding != null && binding.dragContent != null
                && binding.dragContent.getAlpha() == 0) {
            return;
        }
        // The chooser is launched first, then expanded is cleared so collapseFab and later clicks
        // see the menu as closed.
        openTorrentFile();
        expanded = false;
        collapseFab(binding.dragView);
    }

    private void onLinkTextClick(View view) {
        if (dragView.isDragged() || animating || !expanded) {
            return;
        }
        if (binding != null && binding.dragContent != null
                && binding.dragContent.getAlpha() == 0) {
            return;
        }

        // Only clipboard text starting with "http" or "magnet:?" prefills the dialog. For example,
        // plain words give a null URL and an empty dialog.
        String url = null;
        String text = ClipboardReader.getInstance().getClipboardText(mContext);
        if (text != null && (text.startsWith("http") || text.startsWith("magnet:?"))) {
            url = text;
        }
        NewTaskDialog dialog = new NewTaskDialog();
        dialog.setUrl(url);
        // Not cancelable, so the dialog closes only through its own buttons.
        dialog.setCancelable(false);
        dialog.show(getParentFragmentManager(), "fab");
        expanded = false;
        collapseFab(binding.dragView);
    }

    private void openTorrentFile() {
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), FileManagerDialog.class);
        // Builds the chooser config with a null start path, the chooser title and mode 0. Its jkn
        // field is set to the single value "torrent".
        FileManagerConfig config = new FileManagerConfig(null,
                getString(R.string.torrent_file_chooser_title),
                0);
        config.jkn = Collections.singletonList("torrent");
        intent.putExtra("config", config);
        // Request code 1. onActivityResult does not check the request code and accepts any result
        // with a usable Uri.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues only for RESULT_OK (-1) or a result code of 1.
        if (resultCode != Activity.RESULT_OK && resultCode != 1) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // A success code without a data Uri shows the error dialog instead of adding a torrent.
        if (data == null || data.getData() == null) {
            showOpenFileError();

            return;
        }

        // The chosen file's Uri is passed on with the "seed" tag.
        TorrentTaskLauncher.addTorrent(getActivity(), data.getData(), "seed");
    }

    private void showOpenFileError() {
        // The child fragment manager is usable only while the fragment is added.
        if (!isAdded()) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        // Looks up the tag first so repeated failures show at most one error dialog.
        if (fm.findFragmentByTag("open_file_error_dialog") == null) {
            BaseAlertDialog dialog = BaseAlertDialog.newInstance(getString(R.string.error),
                    getString(R.string.error_open_torrent_file),
                    0,
                    getString(R.string.ok),
                    null,
                    null,
                    true);
            dialog.show(fm, "open_file_error_dialog");
        }
    }

    private void toggleFab(View caller) {
        // Flips the state first; expandFab or collapseFab then animates toward the new state.
        expanded = !expanded;
        if (expanded) {
            expandFab(caller);
        } else {
            collapseFab(caller);
        }
    }

    private void expandFab(View caller) {
        // Gives up without changing anything if the caller or the animated views are missing.
        if (caller == null
                || binding.dragContent == null
                || binding.dragBackground == null) {
            return;
        }
        if (dragLayoutParams == null) {
            dragLayoutParams = binding.dragBackground.getLayoutParams();
        }
        // Starts from the current width, not the collapsed one, so an expand that interrupts a
        // collapse continues from where it is.
        startWidth = binding.dragBackground.getWidth();
        endWidth = binding.dragContentOuter.getWidth();
        startRotation = caller.getRotation();
        endRotation = PLUS_ROTATE;

        animating = true;

        // A previous expand animation is cancelled so two animators never write the same layout
        // params.
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        expandAnimator = CancellableAnimator.createWithValues(0f, 1f);
        expandAnimator.setDuration(ANIM_DURATION);
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    // A cancelled animator may still deliver an update; the flag makes it a no-op.
                    if (expandAnimator.cancelled) {
                        return;
                    }
                    float ratio = (Float) valueAnimator.getAnimatedValue();
                    // Linear interpolation. For example, a start width of 168 px, an end of 500 px
                    // and ratio 0.5 give 168 + 332 * 0.5 = 334 px.
                    dragLayoutParams.width = (int) (startWidth + (endWidth - startWidth) * ratio);
                    binding.dragBackground.requestLayout();
                    caller.setRotation(startRotation + (endRotation - startRotation) * ratio);
                    // At the end the content is forced visible and opaque, the rotation is snapped
                    // to its target, and focus moves to the link text.
                    if (ratio >= 1) {
                        animating = false;
                        binding.dragContent.setVisibility(View.VISIBLE);
                        binding.dragContent.setAlpha(1);
                        caller.setRotation(endRotation);
                        binding.linkText.requestFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        expandAnimator.start();

        // let's animate texts
        AnimationSet expandAnim = new AnimationSet(false);

        // Slides the texts from a quarter of their own width to the right into place while they
        // fade in.
        TranslateAnimation translation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.25f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        translation.setDuration(TRANSLATE_DURATION);
        expandAnim.addAnimation(translation);

        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(TRANSLATE_DURATION);
        expandAnim.addAnimation(alpha);

        expandAnim.setDuration(TRANSLATE_DURATION);
        // Not kept after it ends; the view's own visibility and alpha, set just below, decide the
        // final look.
        expandAnim.setFillAfter(false);
        expandAnim.setStartOffset(START_OFFSET);

        // Content is made visible and opaque before the animation runs, so the delayed slide-in
        // starts from a shown view.
        binding.dragContent.setVisibility(View.VISIBLE);
        binding.dragContent.setAlpha(1);
        binding.dragContent.startAnimation(expandAnim);
    }

    private void collapseFab(View caller) {
        if (caller == null
                || binding.dragContent == null
                || binding.dragBackground == null) {
            return;
        }
        if (dragLayoutParams == null) {
            dragLayoutParams = binding.dragBackground.getLayoutParams();
        }
        // Collapses from the current width to collapsedWidth and rotates the icon back to 0.
        startWidth = binding.dragBackground.getWidth();
        endWidth = collapsedWidth;
        startRotation = caller.getRotation();
        endRotation = 0;

        // Both animators are cancelled so a half-finished expansion cannot keep widening the
        // background.
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        if (collapseAnimator != null) {
            collapseAnimator.cancel();
        }
        collapseAnimator = CancellableAnimator.createWithValues(0f, 1f);
        collapseAnimator.setDuration(ANIM_DURATION);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    if (collapseAnimator.cancelled) {
                        return;
                    }
                    float ratio = (Float) valueAnimator.getAnimatedValue();
                    dragLayoutParams.width = (int) (startWidth + (endWidth - startWidth) * ratio);
                    binding.dragBackground.requestLayout();
                    caller.setRotation(startRotation + (endRotation - startRotation) * ratio);
                    // At the end the content is hidden and transparent, and the rotation is
                    // snapped to 0. onFileTextClick and onLinkTextClick check this alpha.
                    if (ratio >= 1) {
                        binding.dragContent.setVisibility(View.INVISIBLE);
                        binding.dragContent.setAlpha(0);
                        caller.setRotation(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        collapseAnimator.start();

        // let's animate texts
        AnimationSet collapseAnim = new AnimationSet(false);
        // Mirror of the expand slide: the texts move a quarter of their width to the right while
        // fading out.
        TranslateAnimation translation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.25f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        translation.setDuration(TRANSLATE_DURATION);
        translation.setFillAfter(true);
        collapseAnim.addAnimation(translation);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(TRANSLATE_DURATION);
        alpha.setFillAfter(true);
        collapseAnim.addAnimation(alpha);
        collapseAnim.setDuration(TRANSLATE_DURATION);
        // fillAfter keeps the texts in the faded, shifted pose until the update listener hides
        // them at the end.
        collapseAnim.setFillAfter(true);
        binding.dragContent.setVisibility(View.VISIBLE);
        binding.dragContent.setAlpha(1);
        binding.dragContent.startAnimation(collapseAnim);
    }

    /**
     * Drag position changes are ignored. The click handlers use only dragView.isDragged().
     */
    private static void onDragCallback(int l, int t, int r, int b, ViewGroup parent) {

    }

    private void onDragViewClick(View view) {
        // A drag ending on the button is not treated as a click.
        if (dragView.isDragged()) {
            return;
        }
        toggleFab(view);
    }

    private void setupFabActions(boolean state) {
        // Set-up runs only while dragView is null. Once it is assigned, later calls such as the
        // one from onPause skip the block.
        if (dragView == null) {
            dragView = binding.dragView;
            dragView.setParentContainer(binding.fabContainer);
            dragView.setCallback(MyFileFragment::onDragCallback);

            dragView.setImageResource(R.drawable.ic_icon_add_large);
            dragView.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            dragView.setScaleType(ImageView.ScaleType.CENTER);
            dragView.setOnClickListener(this::onDragViewClick);
            dragView.setVisibility(View.VISIBLE);
            dragView.setFinalShow(true);

            binding.dragBackground.setBackground(AppHelper.createRoundedDrawable(
                    0xFFFF6D00, AppHelper.dpToPx(AppHelper.getApplication(), 28.0F)));
            // Starts collapsed: hidden and transparent, matching the end state of collapseFab.
            binding.dragContent.setVisibility(View.INVISIBLE);
            binding.dragContent.setAlpha(0);

            dragLayoutParams = binding.dragBackground.getLayoutParams();

            binding.fileText.setOnClickListener(this::onFileTextClick);
            binding.linkText.setOnClickListener(this::onLinkTextClick);
        }
    }

    private void setupNormalActions() {
        binding.deleteSelectButton.setOnClickListener(this::onDeleteSelectClick);
    }

    private void onDeleteSelectClick(View view) {
        showDeleteDialog();
    }

    private void setupDeleteClick() {
        // Wires the resume-all button.
        binding.resumeAllButton.setOnClickListener(this::onResumeAllClick);
    }

    private void onResumeAllClick(View view) {
        resumeAll();
    }

    private void setupPauseResumeClick() {
        binding.pauseAllButton.setOnClickListener(this::onPauseAllClick);
    }

    private void onPauseAllClick(View view) {
        pauseAll();
    }

    private void setupSelectAllClick() {
        binding.selectAllButton.setOnClickListener((view) -> onSelectAllClick(view));
    }

    private void setupEditDoneClick() {
        binding.editDoneButton.setOnClickListener((view) -> onEditDoneClick(view));
    }

    private void onEditDoneClick(View view) {
        if (editMode) {
            downloadViewModel.selectionMode.setValue(false);
        }
    }

    private void setupEditClick() {
        binding.editButton.setOnClickListener((view) -> onEditClick(view));
    }

    private void onEditClick(View view) {
        enterEditMode();
    }

    /**
     * Adds up all non-null volumes; a null list leaves both totals at 0.
     */
    private void updateStorageText(ArrayList<StorageUtils.StorageVolume> loadData) {
        long totalBytes = 0;
        long freeBytes = 0;
        if (loadData != null) {
            for (StorageUtils.StorageVolume volume : loadData) {
                if (volume != null) {
                    totalBytes += volume.totalBytes;
                    // Free space is total minus used. Volumes of 64 GB with 40 GB used and 32 GB
                    // with 10 GB used give 96 GB total and 46 GB free.
                    freeBytes += volume.totalBytes - volume.usedBytes;
                }
            }
        }
        String totalSize = FormatUtils.formatSizeCompact(totalBytes);
        String freeSize = FormatUtils.formatSizeCompact(freeBytes);
        String format = ResourceUtil.getString(R.string.privacy_file_storage);
        // The format string takes the free size first and the total second.
        binding.storageText.setText(String.format(format, freeSize, totalSize));
    }

    private void setupSelectClick() {
        // Asks the loader for the storage volumes; updateStorageText receives them through the
        // callback.
        SdMemoryLoader loader = SdMemoryLoader.getInstance();
        loader.load(this::updateStorageText);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the two handled actions, so any other menu id is left to other
        // handlers.
        switch (item.getItemId()) {
            case R.id.hide_select:
                hideSelected();
                return true;
            case R.id.private_file:
                openPrivacy();
                return true;
        }
        return false;
    }

    private void showDeleteDialog() {
        // With nothing selected, no dialog appears.
        if (selectedItems == null || selectedItems.size() == 0) {
            return;
        }
        // The audio tab gets a dialog built with false and a handler that always deletes. Other
        // tabs get a dialog built with true, whose answer chooses delete or hide.
        if (getCurrentTab() == 2) {
            DeleteFileDialog dialog = new DeleteFileDialog(mContext, false);
            dialog.setOnConfirmListener(this::onDeleteAllConfirmed);
            dialog.show();
        } else {
            DeleteFileDialog dialog = new DeleteFileDialog(mContext, true);
            dialog.setOnConfirmListener((isDelete) -> onDeleteConfirmed(isDelete));
            dialog.show();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAttach(@NonNull Context context) {
        // Registers on the event bus while attached and unregisters in onDetach, so events arrive
        // only while mContext is set.
        super.onAttach(context);
        mContext = context;
        BusRegistrar.register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        BusRegistrar.unregister(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_file, container, false);
        // Toolbar height is the status bar height plus 56 dp. For example, 72 px of status bar
        // plus 56 dp at density 3 (168 px) gives 240 px.
        binding.toolbar.getLayoutParams().height = 0
                + StatusBarUtils.INSTANCE.getStatusBarHeight(mContext)
                + AppHelper.dpToPx(mContext, 56.0F);
        return binding.getRoot();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTabColors(position);
        updateBottomButtons(position);
        updateNormalMenu(position);

        // When the video page becomes current, it is re-sorted by the saved sort type, defaulting
        // to "add_time".
        if (position == 1) {
            Fragment fragment = tabAdapter.getFragmentAt(1);
            if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).sortVideos(Prefs.getString("video_fragment_sort_type", "add_time"), true);
            }
        }
        // When the audio page becomes current, its list is reloaded with the saved sort type,
        // defaulting to "add_time".
        if (position == 2) {
            Fragment fragment = tabAdapter.getFragmentAt(2);
            if (fragment instanceof AudioFragment) {
                ((AudioFragment) fragment).loadAudioList(Prefs.getString("audio_fragment_sort_type", "add_time"), true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void updateEditMode(boolean value) {
        editMode = value;
        // Clears the toolbar menu before inflating the edit or normal menu for the current mode.
        if (binding.toolbar.getMenu() != null) {
            binding.toolbar.getMenu().clear();
        }
        if (editMode) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_close_white);
            // The title starts at a count of 0; onSelectedItemsChanged rewrites it as items are
            // selected.
            binding.toolbar.setTitle(String.format(ResourceUtil.getString(R.string.my_file_fragment_title_edit), 0));
            binding.toolbar.setTitleTextColor(getResources().getColor(R.color.white));

            inflateEditMenu(getCurrentTab());
            allSelected = false;
            // In edit mode the tabs are disabled and the pager cannot be swiped, so the selection
            // stays on one tab.
            for (int i = 0; i < binding.tabLayout.getTabCount(); i++) {
                binding.tabLayout.getTabAt(i).view.setEnabled(false);
            }
            binding.viewPager.setScrollable(false);

            binding.normalBottomBar.setVisibility(View.GONE);
            binding.editBottomBar.setVisibility(View.VISIBLE);
        } else {
            if (showBackNavigation) {
                binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                binding.toolbar.getNavigationIcon().setTint(Color.WHITE);
                binding.toolbar.setTitle(R.string.my_file_fragment_title_normal);
                binding.toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            } else {
                binding.toolbar.setNavigationIcon(R.drawable.ic_icon_menu);
                binding.toolbar.setTitle(null);
            }

            updateNormalMenu(getCurrentTab());
            // The normal menu must contain private_file, because its icon is tinted white without
            // a null check.
            binding.toolbar.getMenu().findItem(R.id.private_file).getIcon().setTint(getResources().getColor(R.color.white));

            for (int i = 0; i < binding.tabLayout.getTabCount(); i++) {
                binding.tabLayout.getTabAt(i).view.setEnabled(true);
            }
            binding.viewPager.setScrollable(true);

            binding.normalBottomBar.setVisibility(View.VISIBLE);
            binding.editBottomBar.setVisibility(View.GONE);
        }
    }

    private int getCurrentTab() {
        // Tab indices used across this class: 0 downloads, 1 video, 2 audio.
        return binding.viewPager.getCurrentItem();
    }

    private void onSelectedItemsChanged(List items) {
        // Clears and refills instead of replacing the list, so the field keeps the same list
        // object.
        selectedItems.clear();
        selectedItems.addAll(items);
        // Delete is enabled only while something is selected, and the edit title shows the count.
        binding.deleteSelectButton.setEnabled(selectedItems.size() > 0);
        if (editMode) {
            binding.toolbar.setTitle(String.format(ResourceUtil.getString(R.string.my_file_fragment_title_edit), selectedItems.size()));
        }
    }

    private void onDownloadingItemsChanged(List items) {
        downloadingItems.clear();
        downloadingItems.addAll(items);
        // Pause-all and resume-all are enabled whenever the list is non-empty, whatever tab is
        // showing.
        binding.pauseAllButton.setEnabled(items.size() > 0);
        binding.resumeAllButton.setEnabled(items.size() > 0);
    }

    private void onAllSelectedChanged(Boolean selected) {
        // Keeps the button's pressed look and the local flag in step with the view model.
        binding.selectAllButton.setPressed(selected);
        allSelected = selected;
    }

    /**
     * 设置是否在没有编辑时显示返回按钮
     *
     * @param showBackNavigation
     */
    public void setShowBackNavigation(boolean showBackNavigation) {
        // Requires the binding. The toolbar is redrawn in normal mode at once, whatever the
        // current selection state.
        this.showBackNavigation = showBackNavigation;
        updateEditMode(false);
    }

    private IconAd currentAd;
    /**
     * Set by the ad listener when the ad reports it was shown; onResume reloads only when this is
     * true.
     */
    private boolean adShown = false;
    /**
     * Set when the ad opens; onResume skips one reload for the return from the opened ad.
     */
    private boolean adOpened = false;

    private void loadAd() {
        String placement = "files_original";
        // The expected-show event is logged even when no activity is attached and the method
        // returns early.
        AdAnalytics.INSTANCE.logShowExpected(placement);
        if (getActivity() == null) {
            return;
        }
        // Requests an ad for the placement, tagged with the device's country code.
        AdItem ad = new DlAdShowHelper.Builder(getActivity())
                .withPlacements(placement)
                .withSourceTag(CountryCodes.INSTANCE.getCountryCode(getActivity()))
                .build()
                .showAd();
        // Only an AdMobNativeAd result is bound; any other result or null leaves the container
        // unchanged.
        if (ad != null && ad instanceof AdMobNativeAd) {
            AdItem result = ad;
            bindAd((AdMobNativeAd) result);
            result.isReady();
        }
    }

    private void bindAd(AdMobNativeAd result) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );

        // render() is called on the previous ad before the container is emptied for the new one.
        if (currentAd != null) {
            currentAd.render();
        }
        binding.adContainer.removeAllViews();
        result.listener = new AdListenerAdapter() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adOpened = true;
            }

            @Override
            public void onAdShown() {
                super.onAdShown();
                adShown = true;
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // After a click the same ad object is asked to reload.
                result.reload();
            }
        };
        // The ad is inflated into the container with the small template, full width and wrapped
        // height.
        result.addAdView(binding.adContainer, R.layout.gnt_small_template_view,
                layoutParams);
        // The close button is optional in the inflated layout; when present, it empties the
        // container.
        View closeButton = binding.adContainer.findViewById(R.id.ad_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onAdCloseClick);
        }
        currentAd = result;
        // Reset for the newly bound ad, so onResume reloads only after this ad reports it was
        // shown.
        adShown = false;
    }

    private void onAdCloseClick(View view) {
        // Only the views are removed; currentAd and the flags stay as they were.
        binding.adContainer.removeAllViews();
    }

    private void reloadAd() {
        if (getActivity() == null) {
            return;
        }

        // Binds the first ad in the placement's list that is an AdMobNativeAd and is loaded for
        // this country code.
        for (AdItem ad : AdLoader.helper.getAdsForPlacement("files_original")) {
            if (ad.isLoadedForSource(CountryCodes.INSTANCE.getCountryCode(getActivity()))
                    && ad instanceof AdMobNativeAd) {
                bindAd((AdMobNativeAd) ad);
                return;
            }
        }

        // When no ad qualifies, the container is emptied and adShown is cleared, so later resumes
        // do not retry.
        adShown = false;
        binding.adContainer.removeAllViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when an ad was shown and adOpened is false. Only the return from the
        // opened ad is skipped.
        if (!adOpened && adShown) {
            reloadAd();
        }
        // Cleared on every resume, so only the first resume after an ad opens is skipped.
        adOpened = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls setupFabActions again; once dragView is set, this does nothing.
        setupFabActions(true);
    }

    @Override
    public void onDestroy() {
        // render() is called and the listener is detached before the native ad is destroyed, so no
        // callback reaches this fragment afterwards.
        if (currentAd != null) {
            currentAd.render();
            currentAd.listener = null;
        }
        if (currentAd instanceof AdMobNativeAd) {
            ((AdMobNativeAd) currentAd).destroy();
        }
        super.onDestroy();
    }
}
