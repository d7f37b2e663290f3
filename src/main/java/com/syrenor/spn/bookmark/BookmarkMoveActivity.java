/*
 * Lets the user pick a bookmark folder, either to return the choice to the caller or to move given
 * bookmark records into it. onCreate reads the intent's action and id lists, then loadFolders
 * queries folder records; buildFolderList drops ignored folders, builds a BookmarkTree, assigns
 * levels by a preorder walk and hands the flattened list to the adapter. A click either returns
 * the chosen folder with its level in a result intent, or checks the level limit and calls
 * moveItemsToFolder. moveItemsToFolder marks same-titled duplicate bookmarks in the target with
 * FirstType and appends the moved items after the target's last position. The tree kept in
 * folderTree is shared by the level helpers, which return 0 until the first load completes.
 */
package com.syrenor.spn.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import kotlin.Unit;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.BookmarkDao;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FavoriteItem;
import com.syrenor.dao.gen.ItemType;
import com.syrenor.process.AppContextHolder;
import com.syrenor.process.BaseSplashActivity;
import com.syrenor.spn.ui.TitleLayout;
import com.syrenor.spn.ui.ToastHelper;

import com.sysatro.lifecycle.StateTracker;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookmarkMoveActivity extends BaseSplashActivity implements View.OnClickListener {
    private TitleLayout titleLayout;
    private ListView folderListView;
    private BookmarkFolderAdapter folderAdapter;
    /**
     * Folder id the adapter marks as current at start, read from the default_checked extra; 0 when
     * the extra is absent.
     */
    private long defaultCheckedId;
    private DaoSession database;

    private Context context;

    /**
     * True only for the action.type_move intent action; any other action, including none, leaves
     * the screen in select mode.
     */
    private boolean isMoveMode = false;

    /**
     * Filled from the extra_ignore_folder ids and never null after onCreate; these folders are
     * filtered out of the list, and the first one also drives the edited_folder_level extra in
     * select mode.
     */
    private ArrayList<FavoriteItem> ignoredFolders; // 释放移动不允许显示的文件夹
    /**
     * Stays null in select mode or when need_move_record is missing; a move-mode click then
     * reports failure.
     */
    private ArrayList<FavoriteItem> movingRecords; // 当前要移动的项

    /**
     * Preorder list of tree nodes, starting with the root wrapper, handed to the adapter as is;
     * select-mode clicks index into it by position.
     */
    private ArrayList<BookmarkRecordNode> folderItems = new ArrayList<>();
    /**
     * Rebuilt on every load; until the first load delivers, the level helpers find no tree and
     * return 0.
     */
    private BookmarkTree folderTree;

    private LinearLayout createFolderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_folder_select);
        context = this;
        initViews();
        Intent intent = getIntent();
        defaultCheckedId = intent.getLongExtra("default_checked", 0);
        database = DaoProvider.instance.getDaoSession();
        ArrayList<Long> ignores = (ArrayList<Long>) intent.getSerializableExtra("extra_ignore_folder");
        if (ignores != null) {
            // A null result is replaced by an empty list just below, so later code needn't check
            // for null.
            ignoredFolders = BookmarkManager.INSTANCE.findAllByIds(database, ignores);
        }
        if (ignoredFolders == null) {
            ignoredFolders = new ArrayList<>();
        }

        String action = intent.getAction();
        if ("action.type_select".equals(action)) {
            isMoveMode = false;
        } else if ("action.type_move".equals(action)) {
            isMoveMode = true;
            ArrayList<Long> moves = (ArrayList<Long>) intent.getSerializableExtra("need_move_record");
            if (moves != null) {
                movingRecords = BookmarkManager.INSTANCE.findAllByIds(database, moves);
            }
        }
        folderAdapter.setCurrentFolderId(defaultCheckedId);

        loadFolders();
    }

    private void initViews() {
        titleLayout = findViewById(R.id.title_bar);
        titleLayout.setTitle(getResources().getString(R.string.bookmark_choose_location));
        titleLayout.setBackClickListener(this::onBackPressedAction);
        createFolderButton = findViewById(R.id.item_create_new_folder);
        createFolderButton.setOnClickListener(this);
        folderListView = findViewById(R.id.favorites_folder_listview);
        folderAdapter = new BookmarkFolderAdapter(context);
        folderListView.setAdapter(folderAdapter);
        // itemClickListener is a field initializer, so it already exists when this runs during
        // onCreate.
        folderListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Serves as the title bar's back action; it only closes the screen, without setting a result.
     */
    private Unit onBackPressedAction() {
        finish();
        return null;
    }

    private void loadFolders() {
        // Fetches folder records whose operation is not FirstType, newest created first; FirstType
        // is the marker moveItemsToFolder puts on discarded duplicates, so such records never
        // appear. The chain is bound to this activity through a StateTracker, and its map step
        // passes the results to buildFolderList.
        database.getBookmarkDao()
                .queryBuilder()
                .where(BookmarkDao.Properties.INSTANCE.getOperation().notEq(ItemType.FirstType.INSTANCE.getId()))
                .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(true))
                .orderDesc(BookmarkDao.Properties.INSTANCE.getCreatedDate())
                .build()
                .bindLifecycle(new StateTracker().bindContext(this))
                .map(this::onFoldersLoaded)
                .onMain()
                .runWithoutListener(null);
    }

    private Object onFoldersLoaded(List<FavoriteItem> bookmarkRecords) {
        List<FavoriteItem> folders = bookmarkRecords;
        buildFolderList(folders);
        return null;
    }

    /**
     * The new depth of each moved record is origin plus its deepest leaf level (0 for bookmarks)
     * minus its current parent's level. For example, target level 3 and a folder under a level-2
     * parent whose deepest descendant sits at level 6 give 3 + 6 - 2 = 7, within the limit; any
     * one record over it rejects the whole move.
     */
    private boolean exceedsLevelLimit(int origin) {
        if (movingRecords != null && movingRecords.size() > 0) {
            for (FavoriteItem record : movingRecords) {
                // 原级别
                int srcLevel = getSourceLevel(record.getVersion());
                int subtreeHeight = 0;
                if (record.isFolder()) {
                    subtreeHeight = getMaxDepth(record.getId()); // 最大深度
                }
                int level = origin + subtreeHeight - srcLevel;
                if (isLevelTooDeep(level)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 获取节点的在树中的位置
    private int getFolderLevel(long nodeId) {
        int level = 0;
        if (folderTree != null) {
            BookmarkNode node = folderTree.getNodeById(String.valueOf(nodeId));
            if (node != null) {
                level = node.getLevel();
            }
        }
        return level;
    }

    // 计算节点的子树深度
    private int getMaxDepth(long nodeId) {
        int depth = 0;
        if (folderTree != null) {
            BookmarkNode node = folderTree.getNodeById(String.valueOf(nodeId));
            if (node != null) {
                List<BookmarkNode> children = node.getChildren();
                int maxChildDepth = 0;
                if (children != null && children.size() > 0) {
                    for (BookmarkNode child : children) {
                        // Child ids are strings; they are parsed as Integer and widened to long
                        // for the recursive lookup.
                        int childDepth = getMaxDepth(Integer.valueOf(child.getId()));
                        if (childDepth > maxChildDepth) {
                            maxChildDepth = childDepth;
                        }
                    }
                    depth = maxChildDepth;
                } else {
                    depth = node.getLevel();
                }
            }
        }
        return depth;
    }

    // 获取节点在树中的层级
    private int getSourceLevel(long version) {
        int level = 0;
        if (folderTree != null) {
            BookmarkNode node = folderTree.getNodeById(String.valueOf(version));
            if (node != null) {
                level = node.getLevel();
            }
        }
        return level;
    }

    // 文件夹最多允许 10 级
    private boolean isLevelTooDeep(int level) {
        return level > 10;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (isMoveMode) { // 移动模式
                // Move mode reads the node through the adapter rather than from folderItems.
                BookmarkRecordNode folderNode = folderAdapter.getItemAt(position);
                if (folderNode != null) {
                    // Highlights the tapped folder; a node without a record highlights id 0.
                    long version = folderNode.getRecord() != null ? folderNode.getRecord().getId() : 0;
                    folderAdapter.setCurrentFolderId((int) version);
                    folderAdapter.notifyDataSetChanged();
                    // The node's string id becomes the target parent id; a value of 0 is accepted
                    // below without the hasChildren check.
                    long parentId = Long.valueOf(folderNode.getId());
                    // 移动
                    if (exceedsLevelLimit(folderNode.getLevel())) {
                        ToastHelper.showMessageById(context, R.string.bookmark_folder_edit_or_move_level_limit);
                    } else if(parentId == 0 || BookmarkManager.INSTANCE.hasChildren(database, parentId)) {
                        if (movingRecords != null && movingRecords.size() > 0) {
                            // Result codes follow moveItemsToFolder: 0 success, -1 same parent, -2
                            // folder name clash, anything else failure.
                            int result = moveItemsToFolder(movingRecords, parentId);
                            if (result == -1) {
                                ToastHelper.showMessageById(context, R.string.bookmark_folder_parent_same);
                            } else if (result == -2) {
                                ToastHelper.showMessageById(context, R.string.bookmark_folder_conflict);
                            } else if (result == 0) {
                                ToastHelper.showMessageById(context, R.string.bookmark_move_success);
                            } else {
                                ToastHelper.showMessageById(context, R.string.bookmark_move_failture);
                            }
                        } else {
                            ToastHelper.showMessageById(context, R.string.bookmark_move_failture);
                        }
                        // The screen closes with RESULT_OK after any attempted move, whether it
                        // succeeded or not.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        // When hasChildren is false for a non-zero target, nothing is moved and
                        // the screen stays open.
                        ToastHelper.showMessageById(context, R.string.bookmark_move_failture);
                    }
                }
            } else {
                // 选择模式
                BookmarkRecordNode node = folderItems.get(position);
                if (node != null) {
                    FavoriteItem record = node.getRecord();
                    long folderId = 0L;
                    if (record != null && record.isFolder()) {
                        // The returned folder id is the record's sync time value; a node that has
                        // no record or isn't a folder returns 0.
                        folderId = record.getSyncTime();
                    }
                    int maxLevel = -1; // 书签或文件夹结构中的最大层级深度
                    if (ignoredFolders != null && ignoredFolders.size() > 0) {
                        FavoriteItem ignoredFolder = ignoredFolders.get(0);
                        if (ignoredFolder != null) {
                            // Subtree depth of the folder being edited, computed as its deepest
                            // leaf level minus its own level, for example 5 - 2 = 3. Only the
                            // first ignored folder counts.
                            maxLevel = getMaxDepth(ignoredFolder.getSyncTime())- getFolderLevel(ignoredFolder.getSyncTime());
                        }
                    }
                    Intent intent = new Intent();
                    // With no ignored folders the edited_folder_level extra is left out.
                    if (maxLevel != -1) {
                        intent.putExtra("edited_folder_level", maxLevel);
                    }
                    // 选中文件夹的级别
                    intent.putExtra("selected_folder_level", node.getLevel());
                    intent.putExtra("result_key", folderId);
                    // The code 200 differs from RESULT_OK, so the caller must match on 200 itself.
                    setResult(200, intent);
                    finish();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_create_new_folder) {
            Intent intent = new Intent(this, BookmarkFolderActivity.class);
            intent.setAction("action.new_folder");
            // Request code 102 pairs with the check in onActivityResult.
            startActivityForResult(intent, 102);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 103 from that request triggers a reload, which rebuilds folderTree and
        // the list from the database.
        if (102 == requestCode && 103 == resultCode) {
            loadFolders();
        }
    }

    /**
     * Two bookmarks match only when both the trimmed URL and the trimmed title are non-empty and
     * equal. For example, " a.com " and "a.com" with equal titles match, while two empty titles
     * never do; either argument null gives false.
     */
    private boolean isSameBookmark(FavoriteItem a, FavoriteItem b) {
        boolean isTheSame = false;
        if (a != null && b != null) {
            String uri1 = a.getUrl();
            String uri2 = b.getUrl();
            uri1 = uri1.trim();
            uri2 = uri2.trim();
            String title1 = a.getTitle();
            String title2 = b.getTitle();
            title1 = title1.trim();
            title2 = title2.trim();
            boolean isUriTheSame = !TextUtils.isEmpty(uri1) && uri1.equals(uri2);
            boolean isTitleTheSame = !TextUtils.isEmpty(title1) && title1.equals(title2);
            isTheSame = isUriTheSame && isTitleTheSame;
        } else {
            isTheSame = false;
        }
        return isTheSame;
    }

    /**
     *
     * 返回值：0 成功，-1 目标与原父文件夹相同，-2 文件夹重名，-3 失败
     *
     */
    private int moveItemsToFolder(ArrayList<FavoriteItem> items, long version) {
        if (items == null || items.size() == 0) {
            return -3;
        }
        int result = -3;
        ArrayList<FavoriteItem> recordsToDel = new ArrayList<>();
        try {
            // These are the live bookmarks and folders already in the target, used for the
            // duplicate and name checks.
            List<FavoriteItem> childRecords = database.getBookmarkDao()
                    .queryBuilder()
                    .where(BookmarkDao.Properties.INSTANCE.getOperation().notEq(ItemType.FirstType.INSTANCE.getId()))
                    .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(false))
                    .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(version))
                    .list();
            List<FavoriteItem> childFolders = database.getBookmarkDao()
                    .queryBuilder()
                    .where(BookmarkDao.Properties.INSTANCE.getOperation().notEq(ItemType.FirstType.INSTANCE.getId()))
                    .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(true))
                    .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(version))
                    .list();
            for (FavoriteItem item : items) {
                // Any item already under the target aborts the whole batch.
                if (item.getVersion() == version) {
                    return -1;
                }
                if (item.isFolder()) {
                    for (FavoriteItem folder : childFolders) {
                        // Titles are compared exactly, without trimming, unlike in isSameBookmark.
                        if (folder.getTitle().equals(item.getTitle())) {
                            return -2;
                        }
                    }
                    // Folders are never merged, so they skip the bookmark duplicate scan.
                    continue;
                }
                for (FavoriteItem bookmark : childRecords) {
                    if (isSameBookmark(bookmark, item)) {
                        // Target-side copies that match a moved bookmark are collected; the moved
                        // item itself is kept.
                        recordsToDel.add(bookmark);
                    }
                }
            }
            if (!recordsToDel.isEmpty()) {
                for (FavoriteItem record : recordsToDel) {
                    // Marks the duplicates with FirstType, which every query here excludes, so
                    // they drop out of listings. This update has already run if the positioning
                    // step below fails.
                    record.setOperation(ItemType.FirstType.INSTANCE);
                }
                database.getBookmarkDao().updateAll(recordsToDel);
            }
            try {
                // Finds the highest position among the target's remaining live children, folders
                // and bookmarks alike. It is queried after duplicates are marked, so they don't
                // count.
                FavoriteItem lastItem = database.getBookmarkDao()
                        .queryBuilder()
                        .where(BookmarkDao.Properties.INSTANCE.getOperation().notEq(ItemType.FirstType.INSTANCE.getId()))
                        .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(version))
                        .orderDesc(BookmarkDao.Properties.INSTANCE.getPosition())
                        .limit(1).unique();
                int position = (lastItem != null ? lastItem.getPosition() : 0);
                for (int i = 0; i < items.size(); i++) {
                    FavoriteItem item = items.get(i);
                    item.setVersion(version);
                    item.setOperation(ItemType.SecondType.INSTANCE);
                    // Appends items in list order after the last child: with last position p and
                    // step s they get p+s, p+2s and so on; an empty target starts from 0.
                    item.setPosition(position + (i + 1) * AppContextHolder.getPositionStep());
                }
                // The moved items, now with the target as parent and the SecondType operation, are
                // saved together.
                database.getBookmarkDao().updateAll(items);
                result = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            // 查询出错时保持 -3
        }
        return result;
    }

    /**
     * Only the ignored folders themselves are filtered out by id; records beneath them stay in the
     * list passed to the tree.
     */
    private void buildFolderList(List<FavoriteItem> records) {
        folderItems.clear();
        List<Long> ignoredIds = new ArrayList<>();
        if (ignoredFolders != null && ignoredFolders.size() > 0) {
            for (FavoriteItem ignore : ignoredFolders) {
                ignoredIds.add(ignore.getId());
            }
        }
        // 过滤掉不显示的项
        ArrayList<FavoriteItem> validItems = new ArrayList<>();
        for (FavoriteItem record : records) {
            if (!ignoredIds.contains(record.getId())) {
                validItems.add(record);
            }
        }
        // Stored so the level helpers can look up nodes after this load.
        folderTree = buildFolderTree(validItems);
        folderItems.addAll(flattenTree(folderTree));
        folderAdapter.setItems(folderItems);
        folderAdapter.notifyDataSetChanged();
    }

    private ArrayList<BookmarkRecordNode> flattenTree(BookmarkTree tree) {
        if (tree == null) {
            return null;
        }
        BookmarkNode root = tree.getRoot();
        BookmarkRecordNode firstLevel = new BookmarkRecordNode(root);
        return flattenFolder(firstLevel);
    }

    /**
     * Nodes are keyed by id in a LinkedHashMap, which keeps the query's newest-first order; a
     * repeated id replaces the earlier node.
     */
    private BookmarkTree buildFolderTree(ArrayList<FavoriteItem> items) {
        Map<String, BookmarkNode> nodeMap = new LinkedHashMap<>();
        for (FavoriteItem record : items) {
            BookmarkRecordNode node = new BookmarkRecordNode(record);
            nodeMap.put(node.getId(), node);
        }
        BookmarkTree tree = new BookmarkTree(nodeMap);
        BookmarkNode root = tree.getRoot();
        BookmarkRecordNode firstLevel = new BookmarkRecordNode(root);
        // 遍历一次以设置各节点的层级
        flattenFolder(firstLevel);
        return tree;
    }

    // 前序遍历
    private ArrayList<BookmarkRecordNode> flattenFolder(BookmarkRecordNode node) {
        ArrayList<BookmarkRecordNode> flattenItems = new ArrayList<>();
        if (node == null) {
            return flattenItems;
        }

        flattenItems.add(node);
        List<BookmarkNode> children = node.getChildren();
        for (BookmarkNode child : children) {
            BookmarkRecordNode level2 = (BookmarkRecordNode) child;
            level2.setLevel(node.getLevel() + 1);
            ArrayList<BookmarkRecordNode> level2Items = flattenFolder(level2);
            if (level2Items != null && level2Items.size() > 0) {
                flattenItems.addAll(level2Items);
            }
        }

        return flattenItems;
    }
}
