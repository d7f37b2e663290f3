/*
 * Edits one saved bookmark's title, URL and parent folder, or flags it as deleted. onCreate loads
 * the record named by the "record_id" extra and closes at once if there is none; clickListener
 * routes the title-bar and location taps. Picking a folder launches BookmarkMoveActivity, and
 * onActivityResult stores the chosen folder in parentId and in the bookmark's label. saveBookmark
 * validates both fields, uses parentId or else the bookmark's own version value as the parent key,
 * passes everything to BookmarkManager and closes with RESULT_OK after any save attempt that
 * passes validation.
 */
package com.syrenor.spn.bookmark;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrenor.util.KeyboardUtils;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.BookmarkDao;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FavoriteItem;
import com.syrenor.dao.gen.ItemType;
import com.syrenor.process.BaseSplashActivity;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.process.UrlUtils;
import com.syrenor.spn.ui.SpannableEditText;
import com.syrenor.spn.ui.ToastHelper;
import com.syrenor.spn.ui.TitleLayout;
import com.sysatro.busy.BusyManager;

import free.speedvpn.video.downloader.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookmarkEditorActivity extends BaseSplashActivity {

    /**
     * Matches the whole string, so the URL needs a dot with at least one character on each side:
     * "a.b" passes, while ".com" and "site." fail.
     */
    private static final Pattern urlPattern = Pattern.compile(".+\\..+");

    private TitleLayout titleLayout;
    private SpannableEditText titleInput, urlInput;
    private TextView locationView;
    private FavoriteItem bookmark;
    /**
     * Stays null until a folder is picked in onActivityResult; saveBookmark then uses it in place
     * of bookmark.getVersion().
     */
    private Long parentId = null;
    private DaoSession daoSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_edit);

        titleLayout = findViewById(R.id.title_bar);
        titleLayout.setTitle(R.string.bookmark_modify);
        titleLayout.setTitleConfirm(R.drawable.abc_common_del_d);
        titleLayout.setConfirmMoreClickListener(clickListener);
        titleLayout.setTitleConfirmMore(R.drawable.abc_common_finish_d);
        titleLayout.setConfirmClickListener(clickListener);
        titleLayout.setBackClickListener(clickListener);

        titleInput = findViewById(R.id.add_fav_title);
        titleInput.setHint(R.string.bookmark_empty_hint);
        urlInput = findViewById(R.id.add_fav_url);
        urlInput.setHint(R.string.bookmark_empty_hint);

        // Defaults to -1 when the extra is missing; if no record is found for the id, the activity
        // finishes before any listener is attached.
        long recordId = getIntent().getLongExtra("record_id", -1);

        daoSession = DaoProvider.instance.getDaoSession();
        bookmark = BookmarkManager.INSTANCE.findById(daoSession, recordId);
        if (bookmark == null) {
            finish();
            return;
        }
        // The label is taken from the caller's extra, not from the database, and is replaced when
        // another folder is picked.
        bookmark.setLabel(getIntent().getStringExtra("record_parent_title"));
        titleInput.setText(bookmark.getTitle());
        titleInput.setSelection(bookmark.getTitle().length());
        urlInput.setText(bookmark.getUrl());
        urlInput.setSelection(bookmark.getUrl().length());

        urlInput.setEnabled(true);
        titleInput.setEnabled(true);
        BusyManager.INSTANCE.postDelayedAlt(new Runnable() {
            @Override
            public void run() {
                titleInput.requestFocus();
                KeyboardUtils.showKeyboard(titleInput.getContext(),titleInput);
            }
        },300L);


        locationView = (TextView) findViewById(R.id.fav_location);
        // The bookmark's version value serves as its parent folder key; a missing parent or an
        // empty parent title shows the root-folder text.
        FavoriteItem parentFolder = BookmarkManager.INSTANCE.findVisibleById(daoSession, bookmark.getVersion());
        if (parentFolder != null && !TextUtils.isEmpty(parentFolder.getTitle())) {
            locationView.setText(parentFolder.getTitle());
        } else {
            locationView.setText(getResources().getString(R.string.bookmark_empty_folder));
        }
        locationView.setOnClickListener(clickListener);

        urlInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moves focus away from the title field and shows the keyboard; returning false
                // lets the EditText still handle the touch itself, for example to place the
                // cursor.
                titleInput.clearFocus();
                urlInput.setFocusable(true);
                urlInput.setFocusableInTouchMode(true);
                urlInput.requestFocus();
                urlInput.requestFocusFromTouch();
                KeyboardUtils.showKeyboard(urlInput.getContext(),urlInput);
                return false;
            }
        });

        titleInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Mirror of the URL field's handler, moving focus from the URL field to the title
                // field.
                urlInput.clearFocus();
                titleInput.setFocusable(true);
                titleInput.setFocusableInTouchMode(true);
                titleInput.requestFocus();
                titleInput.requestFocusFromTouch();
                KeyboardUtils.showKeyboard(titleInput.getContext(),titleInput);
                return false;
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirm-more icon (the finish drawable) saves, and the confirm icon (the delete
            // drawable) deletes.
            int id = v.getId();
            if (id == R.id.title_layout_back_bg) {
                finish();
            } else if (id == R.id.title_layout_confirm_icon_more_bg) {
                saveBookmark();
            } else if (id == R.id.title_layout_confirm_icon_bg) {
                // flag the bookmark as deleted
                bookmark.setOperation(ItemType.FirstType.INSTANCE);
                // The toast appears only when update returns a nonzero value; the result is set
                // and the activity closes either way.
                if (daoSession.getBookmarkDao().update(bookmark) != 0) {
                    ToastHelper.showMessage(BookmarkEditorActivity.this, "删除成功");
                }
                setResult(RESULT_OK);
                finish();
            } else if (id == R.id.fav_location) {
                Intent bookmarkLocation = new Intent(BookmarkEditorActivity.this, BookmarkMoveActivity.class);
                bookmarkLocation.setAction("action.type_select");
                // Pre-selects the current parent, narrowed to int for the extra; the picker's
                // answer comes back under request code 101.
                bookmarkLocation.putExtra("default_checked", (int) bookmark.getVersion());

                startActivityForResult(bookmarkLocation, 101);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            if (data == null) {
                return;
            }

            // 0 means no folder was chosen, which skips the query and leads to the root-folder
            // branch below.
            long folderId = data.getLongExtra("result_key", 0L);
            FavoriteItem checkedFolder = null;
            if (folderId != 0) {
                // The match must have this randomId, be a folder, and not carry the FirstType
                // operation that the delete button sets; unique() yields null when nothing
                // matches.
                checkedFolder = daoSession.getBookmarkDao().queryBuilder()
                        .where(BookmarkDao.Properties.INSTANCE.getRandomId().eq(folderId))
                        .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(true))
                        .where(BookmarkDao.Properties.INSTANCE.getOperation().notEq(ItemType.FirstType.INSTANCE.getId()))
                        .unique();
            }
            if (checkedFolder != null) {
                bookmark.setLabel(checkedFolder.getTitle());
                // The chosen folder's sync-time value becomes the pending parent key;
                // bookmark.getVersion() is left untouched until the save.
                parentId = checkedFolder.getSyncTime();
                locationView.setText(!TextUtils.isEmpty(bookmark.getLabel())
                        ? bookmark.getLabel() : getResources().getString(R.string.bookmark_empty_folder));
            } else {
                // No valid folder: the bookmark moves to root key 0 and the pending parentId is
                // cleared, so saveBookmark uses 0.
                bookmark.setVersion(0L);
                parentId = null;
                bookmark.setLabel(getString(R.string.bookmark_empty_folder));
                locationView.setText(getString(R.string.bookmark_empty_folder));
            }
        }
    }

    /**
     * check url validation
     */
    private boolean isUrl(String url) {
        // Accepts either a URL that UrlUtils considers valid or one of its special URLs.
        return (UrlUtils.isValidUrl(url) || UrlUtils.isSpecialUrl(url));
    }

    private void saveBookmark() {
        // The checks run in this order, and each failure shows its own toast and returns without
        // saving: empty title, empty URL, new-tab URL, no dot, invalid URL.
        String newTitle = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(newTitle)) {
            ToastHelper.showMessageById(this, R.string.bookmark_title_can_not_null);
            return;
        }

        String newUrl = urlInput.getText().toString().trim();
        if (TextUtils.isEmpty(newUrl)) {
            ToastHelper.showMessageById(this, R.string.bookmark_url_can_not_null);
            return;
        }

        // some internal urls can't be saved
        if (BrowserNavigator.INSTANCE.isNewTabUrl(newUrl)) {
            ToastHelper.showMessageById(this, R.string.bookmark_can_not_save);
            return;
        }

        // needs at least one dot
        Matcher matcher = urlPattern.matcher(newUrl);
        if (!matcher.matches()) {
            ToastHelper.showMessageById(this, R.string.bookmark_url_not_true);
            return;
        }

        //check validation
        if (!isUrl(newUrl)) {
            newUrl = "http://" + newUrl;
            if (!isUrl(newUrl)) {
                ToastHelper.showMessageById(this, R.string.bookmark_url_not_true);
                return;
            }
        }
        long parentVersion = (parentId == null) ? bookmark.getVersion() : parentId;

        // A result of 0 is reported as failure and any other value as success; in both cases the
        // inputs are locked and the activity closes with RESULT_OK.
        int result = BookmarkManager.INSTANCE.saveBookmark(daoSession, bookmark, newUrl, newTitle, parentVersion);
        int res = result == 0 ? R.string.bookmark_edit_fail
                : R.string.bookmark_edit_success;
        ToastHelper.showMessageById(this, res);
        disableInputs();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Locks both fields so they cannot be edited while the activity is finishing.
     */
    public void disableInputs() {
        titleInput.setEnabled(false);
        urlInput.setEnabled(false);
    }
}
