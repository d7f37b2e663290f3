package com.calmeto.main.myfile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calmeto.main.myfile.video.VideoFragment;
import com.syrenor.spn.event.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import free.speedvpn.video.downloader.R;

/** J17: the Videos tab lists the device's videos; multi-select hides one into the private folder and deletes another. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApp.class)
public class MyFilesTest {

    /** The device's media index: one row per video or audio file the test puts in place. */
    public static class FakeMediaStore extends ContentProvider {
        public static final List<File> videos = new ArrayList<>();
        public static final List<File> audios = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE});
            List<File> files = files(uri);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                cursor.addRow(new Object[]{i + 1, f.getPath(), f.getName(), files == videos ? 5000 : 60000, f.length(),
                        f.lastModified() / 1000, "audio/wav"});
            }
            return cursor;
        }

        private static List<File> files(Uri uri) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            return path.contains("/video/") ? videos : path.contains("/audio/") ? audios : new ArrayList<>();
        }

        /** A listed file's content, by its row id. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files(uri).get(Integer.parseInt(uri.getLastPathSegment()) - 1),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int id = Integer.parseInt(uri.getLastPathSegment());
            return id >= 1 && id <= videos.size() && videos.get(id - 1).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void videosTabHidesAndDeletesSelectedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(AppPreferences.getDefaultDownloadDir());
        File keep = writeFile(new File(dir, "a_hide.mp4"));
        File drop = writeFile(new File(dir, "b_drop.mp4"));
        FakeMediaStore.videos.clear();
        FakeMediaStore.videos.add(keep);
        FakeMediaStore.videos.add(drop);
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

        Intent intent = new Intent(app, MyFileActivity.class).putExtra("FROM", "test");
        MyFileActivity activity = Robolectric.buildActivity(MyFileActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle(100);
        MyFileFragment files = (MyFileFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.tag_my_file_fragment));
        VideoFragment videos = null;
        for (Fragment f : files.getChildFragmentManager().getFragments()) {
            if (f instanceof VideoFragment) {
                videos = (VideoFragment) f;
            }
        }
        RecyclerView.Adapter<?> adapter = videos.getVideoAdapter();
        waitUntil(() -> adapter.getItemCount() == 2);

        // Hide: select the first video in edit mode and pick "hide" from the toolbar.
        activity.findViewById(R.id.my_file_edit).performClick();
        clickRow(videos, "a_hide.mp4");
        Toolbar toolbar = activity.findViewById(R.id.my_file_toolbar);
        files.onMenuItemClick(toolbar.getMenu().findItem(R.id.hide_select));
        File hidden = new File(new File(dir, ".private"), keep.getName());
        waitUntil(hidden::exists);
        assertFalse(keep.exists());

        // Delete: select the other video, press delete and confirm the dialog.
        idle(100);
        activity.findViewById(R.id.my_file_edit).performClick();
        clickRow(videos, "b_drop.mp4");
        activity.findViewById(R.id.my_file_delete_select).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.delete_file_confirm).performClick();
        waitUntil(() -> !drop.exists());
        assertTrue(hidden.exists());
    }

    /**
     * Opens My files on a tab (1 videos, 2 audio) over the files the media index lists, taps the row
     * of the named file and returns the screen the app starts for it.
     */
    public static Intent tapFile(int tab, String name) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        MyFileActivity activity = Robolectric.buildActivity(MyFileActivity.class,
                new Intent(app, MyFileActivity.class).putExtra("FROM", "test")).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab);
        idle(100);
        Fragment files = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.tag_my_file_fragment));
        Fragment[] page = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : files.getChildFragmentManager().getFragments()) {
                RecyclerView list = f.getView() == null ? null : find(f.getView(), RecyclerView.class);
                if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && showsText(layout(list), name)) {
                    page[0] = f;
                }
            }
            return page[0] != null;
        });
        clickRow(page[0], name);
        return shadowOf(app).getNextStartedActivity();
    }

    private static RecyclerView layout(RecyclerView list) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Taps the row that shows the file's name (the adapter binds the name into a TextView). */
    private static void clickRow(Fragment page, String name) {
        RecyclerView list = layout(find(page.getView(), RecyclerView.class));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (showsText(row, name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File writeFile(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        return file;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
