/*
 * Creates a new bookmark folder or renames and moves an existing one, depending on the intent
 * action read in loadFolder, which must run before the isNew branches in onCreate. When no record
 * can be loaded, a fresh root-level FavoriteItem is built. Locations are picked through
 * BookmarkMoveActivity; onActivityResult records the pending parent in parentId and the depth
 * figures in selectedLevel and editedLevel, which isLevelLimitReached later combines to keep
 * nesting at 10 levels or fewer. saveFolder validates the name, checks the depth and calls
 * BookmarkManager's createFolder or modifyBookmark, closing with result 103 only on success.
 */
package com.syrenor.spn.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.BookmarkDao;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FavoriteItem;
import com.syrenor.dao.gen.ItemType;
import com.syrenor.process.BaseSplashActivity;
import com.syrenor.spn.ui.SpannableEditText;
import com.syrenor.spn.ui.ToastHelper;
import com.syrenor.spn.ui.TitleLayout;
import com.sysatro.busy.BusyManager;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Creates or edits a bookmark folder.
 */
public class BookmarkFolderActivity extends BaseSplashActivity implements View.OnClickListener {

    private Context context;
    private TitleLayout titleLayout;
    private SpannableEditText nameInput;
    private TextView locationView;
    private FavoriteItem folder;
    /**
     * Defaults to true, so an intent with neither known action is treated as creating a folder.
     */
    private boolean isNew = true;
    private Long parentId = null;
    /**
     * selectedLevel stays 0 until a location is picked, and editedLevel stays -1 until an edit
     * picks one; isLevelLimitReached treats those values as not set.
     */
    private int selectedLevel = 0, editedLevel = -1;
    private DaoSession daoSession;
    /**
     * Matches any one of nine characters: backslash, slash, colon, asterisk, question mark, double
     * quote, less-than, greater-than and pipe.
     */
    private static final Pattern illegalCharsPattern = Pattern.compile("[\\\\/:*?\"<>|]");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_folder);
        // The DAO session is fetched before loadFolder, which queries through it.
        daoSession = DaoProvider.instance.getDaoSession();
        context = this;
        initViews();
        folder = loadFolder(getIntent());
        if (folder == null) {
            // No record: build an unsaved folder at root key 0, with the current time as its
            // creation time.
            folder = new FavoriteItem();
            folder.setVersion(0L);
            folder.setFolder(true);
            folder.setCreateTime(System.currentTimeMillis());
            folder.setLabel(getResources().getString(R.string.bookmark_empty_folder));
            locationView.setText(getResources().getString(R.string.bookmark_empty_folder));
        } else {
            FavoriteItem parentFolder = BookmarkManager.INSTANCE.findVisibleById(daoSession, folder.getVersion());
            // For the new-folder action a loaded record only supplies the shown parent location;
            // the name field starts empty.
            if (isNew) {
                nameInput.setText("");
            } else {
                nameInput.setText(!TextUtils.isEmpty(folder.getTitle())
                        ? folder.getTitle() : "");
                nameInput.setSelection(folder.getTitle().length());
                titleLayout.setTitle(R.string.bookmark_edit_folder);
            }
            if (parentFolder != null && !TextUtils.isEmpty(parentFolder.getTitle())) {
                locationView.setText(parentFolder.getTitle());
            } else {
                locationView.setText(getResources().getString(R.string.bookmark_empty_folder));
            }
        }
        BusyManager.INSTANCE.postDelayedAlt(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        },300L);


    }

    private FavoriteItem loadFolder(Intent intent) {
        FavoriteItem folderEntity = null;
        if (intent != null) {
            String action = intent.getAction();
            // The action sets the mode: the new action sets isNew to true, the edit action sets it
            // to false, and any other action keeps the current value.
            if (!TextUtils.isEmpty(action) && "action.new_folder".equals(action)) {
                isNew = true;
            } else if ("action.edit_folder".equals(action)) {
                isNew = false;
            }
            // Defaults to -1 when the extra is absent; the label is copied from the caller's extra
            // rather than read from the database.
            long folderId = intent.getLongExtra("folder_record", -1);
            folderEntity = BookmarkManager.INSTANCE.findById(daoSession, folderId);
            if (folderEntity != null) {
                folderEntity.setLabel(intent.getStringExtra("record_parent_title"));
            }
        }
        return folderEntity;
    }

    private void initViews() {
        titleLayout = findViewById(R.id.title_bar);
        titleLayout.setTitle(R.string.new_favorites_folder);
        titleLayout.setTitleConfirm(R.drawable.abc_fav_save_d);
        titleLayout.setConfirmClickListener(this);
        titleLayout.setBackClickListener(this);

        nameInput = findViewById(R.id.fav_folder_name);
        nameInput.setHint(R.string.bookmark_empty_hint);

        locationView = (TextView) findViewById(R.id.fav_location);
        locationView.setOnClickListener(this);
    }

    private boolean hasIllegalChars(String folderName) {
        return containsIllegalChar(folderName);
    }

    /**
     * Tests each character against the pattern one at a time; s must be non-null, and an empty
     * string yields false.
     */
    public static boolean containsIllegalChar(String s) {
        for (int i = 0, len = s.length(); i < len; i++) {
            if (illegalCharsPattern.matcher(Character.toString(s.charAt(i))).matches()) {
                return true;
            }
        }
        return false;
    }

    private void chooseLocation() {
        hideKeyboard();
        Intent bookmarkLocation = new Intent(BookmarkFolderActivity.this, BookmarkMoveActivity.class);
        bookmarkLocation.setAction("action.type_select");
        // Pre-selects the current parent, sent here as a long.
        bookmarkLocation.putExtra("default_checked", folder.getVersion());

        // The folder's own id goes into the ignore list; a new, unsaved folder has no id, so the
        // list stays empty.
        List<Long> ignoreKeys = new ArrayList<>();
        if (folder.getId() != null) {
            ignoreKeys.add(folder.getId());
        }
        // The cast to ArrayList selects the Serializable overload of putExtra, because the List
        // type itself is not Serializable.
        bookmarkLocation.putExtra("extra_ignore_folder", ((ArrayList) ignoreKeys));

        startActivityForResult(bookmarkLocation, 100);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        nameInput.clearFocus();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        nameInput.requestFocus();
        // toggleSoftInput flips the keyboard state, so it shows the keyboard only when the
        // keyboard was hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_layout_confirm_icon_bg) {
            saveFolder();
        } else if (id == R.id.fav_location) {
            chooseLocation();
        } else if (id == R.id.title_layout_back_bg) {
            finish();
        }
    }

    public static String stripIllegalChars(String input) {
        // Null passes through unchanged; otherwise every matching character is removed, so "a/b:c"
        // becomes "abc".
        return input == null ? null : illegalCharsPattern.matcher(input).replaceAll("");
    }

    private void saveFolder() {
        try {

            // The checks run in this order: empty, illegal characters, more than 64 characters,
            // then depth; each failure shows its toast and returns without saving.
            String folderName = nameInput.getText().toString().trim();

            if (TextUtils.isEmpty(folderName)) {
                ToastHelper.showMessageById(context, R.string.bookmark_empty_hint);
                return;
            }
            if (hasIllegalChars(folderName)) {
                ToastHelper.showMessageById(context, R.string.bookmark_folder_name_illegal);
                return;
            }

            if (folderName != null && folderName.length() > 64) {
                ToastHelper.showMessageById(context, R.string.bookmark_folder_name_to_long);
                return;
            }

            if (TextUtils.isEmpty(stripIllegalChars(folderName))) {
                ToastHelper.showMessageById(context, R.string.bookmark_folder_name_illegal);
                return;
            }

            if (isLevelLimitReached(folder)) {
                if (isNew) {
                    ToastHelper.showMessageById(context, R.string.bookmark_folder_level_limit);
                } else {
                    ToastHelper.showMessageById(context, R.string.bookmark_folder_edit_or_move_level_limit);
                }
                return;
            }
            // A picked folder's key takes priority over the folder's stored version value.
            long parentVersion = (parentId == null) ? folder.getVersion() : parentId;
            int result;
            int msgRes = 0;
            if (isNew) {
                result = BookmarkManager.INSTANCE.createFolder(daoSession, folder,
                        folderName, parentVersion);
            } else {
                result = BookmarkManager.INSTANCE.modifyBookmark(daoSession, folder,
                        folderName, parentVersion);
            }
            // Result codes are 0 for failure, 1 for success and 2 when a folder with that name
            // already exists; any other value shows no message.
            switch (result) {
                case 0:
                    msgRes = R.string.bookmark_folder_save_failture;
                    break;
                case 1:
                    msgRes = isNew ? R.string.bookmark_fav_create_success : R.string.bookmark_edit_fav_folder_success;
                    break;
                case 2:
                    msgRes = R.string.bookmark_folder_has_exist;
                    break;
                default:
                    break;
            }
            // finish() does not stop this method, so the success toast below still appears and the
            // keyboard is still hidden.
            if (result == 1) {
                setResult(103);
                finish();
            }

            if (msgRes != 0) {
                ToastHelper.showMessageById(context, msgRes);
            }
            hideKeyboard();

        } catch (Exception e) {
            // Any exception in the save path is printed and swallowed, and the screen stays open.
            e.printStackTrace();
        }
    }

    /**
     * check if choose location level reached the limit, Interactive with UI.
     *
     * @return if true, the choose lever beyond 10, or selected level + edited level is beyond 10
     */
    private boolean isLevelLimitReached(FavoriteItem folder) {
        // For a new folder, a picked location gives selectedLevel directly; otherwise the depth is
        // the stored parent's level plus one.
        if (isNew) {
            if (selectedLevel != 0) {
                return isLevelOverLimit(selectedLevel);
            } else {
                int currentLevel = getFolderLevel((int) folder.getVersion()) + 1;
                return isLevelOverLimit(currentLevel);
            }
        } else {
            // For an edited folder with a newly picked location, the depth is editedLevel +
            // selectedLevel, since the -1 and +1 cancel; editedLevel 3 and selectedLevel 8 give
            // 11, which exceeds 10.
            if (editedLevel != -1 && selectedLevel != 0) {
                int currentLevel = editedLevel + selectedLevel - 1 + 1;
                return isLevelOverLimit(currentLevel);
            } else {
                int currentLevel = getFolderLevel((int) folder.getVersion()) + 1;
                return isLevelOverLimit(currentLevel);
            }
        }
    }

    private int getFolderLevel(int folderVersion) {
        // Key 0 is the root and counts as level 0; any other key is narrowed to int and its level
        // taken from countDescendants.
        if (folderVersion == 0) {
            return 0;
        } else {
            return BookmarkManager.INSTANCE.countDescendants(daoSession, folderVersion);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (data == null) {
                return;
            }
            // Defaults to -1 when the extra is missing; if no live folder matches, nothing
            // changes.
            long folderId = data.getLongExtra("result_key", -1);
            FavoriteItem checkedFolder = daoSession.getBookmarkDao().queryBuilder()
                    .where(BookmarkDao.Properties.INSTANCE.getRandomId().eq(folderId))
                    .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(true))
                    .where(BookmarkDao.Properties.INSTANCE.getOperation().notEq(ItemType.FirstType.INSTANCE.getId()))
                    .unique();
            if (checkedFolder != null) {
                folder.setLabel(checkedFolder.getTitle());
                parentId = checkedFolder.getSyncTime();
                locationView.setText(!TextUtils.isEmpty(folder.getLabel())
                        ? folder.getLabel() : getResources().getString(R.string.bookmark_empty_folder));

                // The picked folder's level plus one is the depth the saved folder would get, so a
                // folder at level 2 gives 3.
                selectedLevel = data.getIntExtra("selected_folder_level", 0) + 1;
                if (isNew) {
                    // This is only a warning; saveFolder checks the limit again before saving.
                    if (isLevelOverLimit(selectedLevel)) {
                        ToastHelper.showMessageById(context, R.string.bookmark_folder_level_limit);
                    }
                } else {
                    editedLevel = data.getIntExtra("edited_folder_level", 0);
                    if (isLevelOverLimit(editedLevel + selectedLevel - 1 + 1)) {
                        ToastHelper.showMessageById(context, R.string.bookmark_folder_edit_or_move_level_limit);
                    }
                }
            }
        }
    }

    private boolean isLevelOverLimit(int currentLevel) {
        // The comparison is strict, so level 10 is allowed and 11 is rejected.
        return currentLevel > 10;
    }

}
