/*
 * Reads and writes bookmark and folder records through the session's BookmarkDao, treating records
 * whose operation is ItemType.FirstType as removed. Every query here excludes those records, and
 * removal only sets that type and updates the rows. Writes stamp SecondType, and new or moved
 * records are placed after the highest-positioned visible sibling at that sibling's position plus
 * AppContextHolder.getPositionStep, or at 0 under an empty parent. A record's version value
 * carries its parent id: the parent link is followed by matching a folder's random id, while
 * children are collected by matching a folder's sync time. Most calls run synchronously;
 * addBookmark inserts through a lifecycle-bound request chain, and removeInfos updates through
 * rxUpdateAll.
 */
package com.syrenor.spn.bookmark;

import android.content.Context;

import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FavoriteItem;
import com.syrenor.dao.gen.BookmarkDao;
import com.syrenor.dao.gen.ItemType;
import com.syrenor.process.AppContextHolder;
import com.sysatro.bitmap.BaseRequest;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.busy.BusyManager;
import com.sysatro.chain.Chain;
import com.sysatro.dao.Column;
import com.sysatro.dao.query.Expression;
import com.sysatro.dao.query.QueryBuilder;
import com.sysatro.lifecycle.StateTracker;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BookmarkManager {
    public static final BookmarkManager INSTANCE = new BookmarkManager();

    private BookmarkManager() {
    }

    /**
     * added is true when the URL is already bookmarked (checkExists) or when the insert returned a
     * nonzero row id (addBookmark).
     */
    public interface BookmarkCallback {
        void onResult(Context context, String url, boolean added);
    }

    /**
     * Looks for one visible record with exactly this URL and reports the result synchronously on
     * the calling thread.
     */
    public static final void checkExists(DaoSession session, Context context, String url, BookmarkCallback listener) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(listener, "listener");

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        List<FavoriteItem> favorites = queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getUrl().eq(url),
                        new Expression[]{BookmarkDao.Properties.INSTANCE.getOperation()
                                .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId()))})
                .limit(1).list();

        boolean exists = favorites != null && !favorites.isEmpty();
        listener.onResult(context, url, exists);
    }

    /**
     * Queries the top-level visible entry with the highest position and maps the result list
     * through AddBookmarkAction on the main thread. The request is bound to a StateTracker tied to
     * context before it starts, and the method returns before the insert happens.
     */
    public static final void addBookmark(DaoSession session, Context context, String url, String title, BookmarkCallback listener) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(listener, "listener");

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        // Last top-level entry (highest position) decides where the new bookmark goes
        BaseRequest request = (BaseRequest) queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(Integer.valueOf(0)),
                        new Expression[]{BookmarkDao.Properties.INSTANCE.getOperation()
                                .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId()))})
                .orderDesc(BookmarkDao.Properties.INSTANCE.getPosition()).limit(1).build()
                .map(new AddBookmarkAction(title, url, session, listener, context)).onMain();
        Chain chain = (Chain) RequestExtensionsKt.withLifecycle(request, new StateTracker().bindContext(context));
        chain.runWithoutListener(null);
    }

    /**
     * Receives the query's result list later, so it captures everything saveAndNotify needs.
     */
    private static final class AddBookmarkAction extends Lambda implements Function1 {
        final String title;
        final String url;
        final DaoSession session;
        final BookmarkCallback listener;
        final Context context;

        AddBookmarkAction(String title, String url, DaoSession session, BookmarkCallback listener, Context context) {
            super(1);
            this.title = title;
            this.url = url;
            this.session = session;
            this.listener = listener;
            this.context = context;
        }

        @Override
        public Object invoke(Object data) {
            return saveAndNotify((List) data);
        }

        /**
         * Builds a non-folder bookmark with version 0, which puts it under parent 0, the same
         * parent the query in addBookmark searched. Its creation and update times are set to now,
         * it is inserted, and the callback is then posted.
         */
        public final int saveAndNotify(List<FavoriteItem> data) {
            Intrinsics.checkParameterIsNotNull(data, "data");
            FavoriteItem newItem = new FavoriteItem();
            newItem.setTitle(title);
            newItem.setFolder(false);
            newItem.setVersion(0L);
            newItem.setUrl(url);
            newItem.setCreateTime(System.currentTimeMillis());
            newItem.setUpdateDate(System.currentTimeMillis());
            // For example, with a top entry at position 5 and a step of 10 the new bookmark gets
            // 15; with no top-level entries it gets 0.
            int position = data.isEmpty() ? 0 : data.get(0).getPosition() + AppContextHolder.getPositionStep();
            newItem.setPosition(position);
            newItem.setOperation((ItemType) ItemType.SecondType.INSTANCE);
            // The row id is narrowed to int, and the callback reads 0 as failure.
            final int rowId = (int) session.getBookmarkDao().insert(newItem);
            // The callback runs from BusyManager's low-priority queue, not from this chain; the
            // returned int is whatever postLowPriority gives.
            return BusyManager.INSTANCE.postLowPriority((Runnable) new Runnable() {
                @Override
                public final void run() {
                    listener.onResult(context, url, rowId != 0);
                }
            });
        }
    }

    /**
     * Marks every visible record with this URL as removed in one updateAll and returns how many
     * were marked; when nothing matches, it returns 0 and issues no update.
     */
    public static final int removeByUrl(DaoSession session, String url) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(url, "url");

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        List<FavoriteItem> items = queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getUrl().eq(url),
                        new Expression[]{BookmarkDao.Properties.INSTANCE.getOperation()
                                .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId()))})
                .list();
        if (items == null || items.isEmpty()) {
            return 0;
        }

        // Entries are only marked as removed, not deleted
        for (FavoriteItem item : items) {
            item.setOperation((ItemType) ItemType.FirstType.INSTANCE);
        }

        session.getBookmarkDao().updateAll((Iterable) items);

        return items.size();
    }

    /**
     * Expands each passed record into itself plus its visible descendants, marks them all removed
     * and hands the list to rxUpdateAll without a listener. A record reachable from two passed
     * entries appears twice in the list.
     */
    public static final void removeInfos(DaoSession session, ArrayList<FavoriteItem> infos) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(infos, "infos");

        ArrayList<FavoriteItem> toRemove = new ArrayList<>();
        for (FavoriteItem item : infos) {
            toRemove.addAll(INSTANCE.collectSubtree(session, item));
        }

        for (FavoriteItem item : toRemove) {
            item.setOperation((ItemType) ItemType.FirstType.INSTANCE);
        }

        session.getBookmarkDao().rxUpdateAll().runWithoutListener(toRemove);
    }

    /**
     * Visible records whose parent id is parentId, highest position first; collectSubtree passes a
     * folder's sync time here.
     */
    private List<FavoriteItem> findChildren(DaoSession session, long parentId) {
        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        return queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(Long.valueOf(parentId)),
                        new Expression[]{BookmarkDao.Properties.INSTANCE.getOperation()
                                .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId()))})
                .orderDesc(BookmarkDao.Properties.INSTANCE.getPosition()).list();
    }

    /**
     * Depth-first: each item comes before its subtree. Only folders are descended into, and a
     * folder without children still yields itself.
     */
    private ArrayList<FavoriteItem> collectSubtree(DaoSession session, FavoriteItem item) {
        ArrayList<FavoriteItem> result = new ArrayList<>();
        result.add(item);
        if (item.isFolder()) {
            for (FavoriteItem child : findChildren(session, item.getSyncTime())) {
                result.addAll(INSTANCE.collectSubtree(session, child));
            }
        }
        return result;
    }

    /**
     * The visible folder whose random id equals id, or null.
     */
    public static final FavoriteItem findVisibleById(DaoSession session, long id) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        FavoriteItem item = (FavoriteItem) queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getOperation()
                        .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                .where(BookmarkDao.Properties.INSTANCE.getRandomId().eq(Long.valueOf(id)))
                .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(Boolean.valueOf(true)))
                .unique();
        return item;
    }

    /**
     * The visible record with this primary key, folder or not, or null.
     */
    public static final FavoriteItem findById(DaoSession session, long id) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        FavoriteItem item = (FavoriteItem) queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getOperation()
                        .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                .where(BookmarkDao.Properties.INSTANCE.getId().eq(Long.valueOf(id)))
                .unique();
        return item;
    }

    /**
     * Runs one query per id, so the result follows the order of ids. Missing or removed ids are
     * skipped, so the result can be shorter than ids.
     */
    public static final ArrayList<FavoriteItem> findAllByIds(DaoSession session, ArrayList<Long> ids) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(ids, "ids");

        ArrayList<FavoriteItem> result = new ArrayList<>();
        for (Long id : ids) {
            QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
            Column idColumn = BookmarkDao.Properties.INSTANCE.getId();
            Intrinsics.checkExpressionValueIsNotNull(id, "id");
            FavoriteItem item = (FavoriteItem) queryBuilder.where(idColumn.eq(id))
                    .where(BookmarkDao.Properties.INSTANCE.getOperation()
                            .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                    .unique();
            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * The parent is the visible folder whose random id equals info's version; the method returns
     * its label, or null when there is no such folder.
     */
    public static final String getParentTitle(DaoSession session, FavoriteItem info) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(info, "info");

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        FavoriteItem parentItem = (FavoriteItem) queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getOperation()
                        .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                .where(BookmarkDao.Properties.INSTANCE.getRandomId().eq(Long.valueOf(info.getVersion())))
                .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(Boolean.valueOf(true)))
                .unique();
        if (parentItem != null) {
            return parentItem.getLabel();
        }
        return null;
    }

    /**
     * Overwrites title, URL, parent and update time, stamps SecondType and returns the DAO's
     * update result. The position is recomputed only when the parent changes, so an edit within
     * the same folder keeps its order.
     */
    public static final int saveBookmark(DaoSession session, FavoriteItem model, String url, String title, long newParentId) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(model, "model");
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(title, "title");

        if (newParentId != model.getVersion()) {
            QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
            FavoriteItem lastChild = (FavoriteItem) queryBuilder
                    .where(BookmarkDao.Properties.INSTANCE.getOperation()
                            .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                    .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(Long.valueOf(newParentId)))
                    .orderDesc(BookmarkDao.Properties.INSTANCE.getPosition())
                    .limit(1).unique();

            int nextPosition;
            if (lastChild == null) {
                nextPosition = 0;
            } else {
                nextPosition = lastChild.getPosition() + AppContextHolder.getPositionStep();
            }
            model.setPosition(nextPosition);
        }

        model.setTitle(title);
        model.setUrl(url);
        model.setVersion(newParentId);
        model.setUpdateDate(System.currentTimeMillis());
        model.setOperation((ItemType) ItemType.SecondType.INSTANCE);

        int result = session.getBookmarkDao().update(model);
        return result;
    }

    /**
     * Returns 2 when a visible folder named modifyTitle already sits under newParentId, 1 when the
     * update changed a row, and 0 otherwise. The duplicate check runs before info is touched and
     * also matches info itself, so keeping a folder's title under the same parent also gives 2.
     */
    public static final int modifyBookmark(DaoSession session, FavoriteItem info, String modifyTitle, long newParentId) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(info, "info");
        Intrinsics.checkParameterIsNotNull(modifyTitle, "modifyTitle");

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        Expression notRemoved = BookmarkDao.Properties.INSTANCE.getOperation()
                .notEq(ItemType.FirstType.INSTANCE.getId());
        FavoriteItem existing = (FavoriteItem) queryBuilder.where(notRemoved)
                .where(BookmarkDao.Properties.INSTANCE.getTitle().eq(modifyTitle))
                .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(Long.valueOf(newParentId)))
                .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(Boolean.valueOf(true)))
                .unique();
        // A folder with this title already exists in the target folder
        if (existing != null) {
            return 2;
        }

        info.setTitle(modifyTitle);

        if (info.getVersion() != newParentId) {
            // The version is set first so that the sibling query below looks under the new parent.
            info.setVersion(newParentId);

            QueryBuilder<FavoriteItem> queryBuilder2 = session.getBookmarkDao().queryBuilder();
            FavoriteItem lastChild = (FavoriteItem) queryBuilder2
                    .where(BookmarkDao.Properties.INSTANCE.getOperation()
                            .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                    .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(Long.valueOf(info.getVersion())))
                    .orderDesc(BookmarkDao.Properties.INSTANCE.getPosition())
                    .limit(1).unique();

            int nextPosition;
            if (lastChild == null) {
                nextPosition = 0;
            } else {
                nextPosition = lastChild.getPosition() + AppContextHolder.getPositionStep();
            }
            info.setPosition(nextPosition);
        }

        info.setUpdateDate(System.currentTimeMillis());
        info.setOperation((ItemType) ItemType.SecondType.INSTANCE);

        int result = session.getBookmarkDao().update(info);
        return result == 0 ? 0 : 1;
    }

    /**
     * Inserts info as a new folder under newParentId. It returns 2 without writing when info
     * already has a primary key or a visible folder with that title exists there; otherwise it
     * returns 1 if the insert gave a nonzero row id and 0 if not.
     */
    public static final int createFolder(DaoSession session, FavoriteItem info, String modifyTitle, long newParentId) {
        Intrinsics.checkParameterIsNotNull(session, "session");
        Intrinsics.checkParameterIsNotNull(info, "info");
        Intrinsics.checkParameterIsNotNull(modifyTitle, "modifyTitle");

        if (info.getId() != null) {
            return 2;
        }

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        FavoriteItem existing = (FavoriteItem) queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getTitle().eq(modifyTitle))
                .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(Long.valueOf(newParentId)))
                .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(Boolean.valueOf(true)))
                .where(BookmarkDao.Properties.INSTANCE.getOperation()
                        .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                .unique();
        if (existing != null) {
            return 2;
        }

        info.setVersion(newParentId);

        QueryBuilder<FavoriteItem> queryBuilder2 = session.getBookmarkDao().queryBuilder();
        FavoriteItem lastChild = (FavoriteItem) queryBuilder2
                .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(Long.valueOf(info.getVersion())),
                        new Expression[]{BookmarkDao.Properties.INSTANCE.getOperation()
                                .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId()))})
                .orderDesc(BookmarkDao.Properties.INSTANCE.getPosition())
                .limit(1).unique();

        int nextPosition;
        if (lastChild == null) {
            nextPosition = 0;
        } else {
            nextPosition = lastChild.getPosition() + AppContextHolder.getPositionStep();
        }
        info.setPosition(nextPosition);
        info.setTitle(modifyTitle);
        info.setFolder(true);
        info.setVersion(info.getVersion());
        info.setCreateTime(System.currentTimeMillis());
        info.setUpdateDate(System.currentTimeMillis());
        info.setOperation((ItemType) ItemType.SecondType.INSTANCE);

        int inserted = (int) session.getBookmarkDao().insert(info);
        return inserted == 0 ? 0 : 1;
    }

    /**
     * Starts from the visible folder whose random id is id and follows each folder's version value
     * to the folder with that random id, adding 1 per folder found; it stops at version 0 or when
     * nothing matches. For example, id → folder with version 7 → folder with random id 7 and
     * version 0 gives 2; no match at the start gives 0.
     */
    public static final int countDescendants(DaoSession session, long id) {
        Intrinsics.checkParameterIsNotNull(session, "session");

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        FavoriteItem item = (FavoriteItem) queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getOperation()
                        .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                .where(BookmarkDao.Properties.INSTANCE.getRandomId().eq(Long.valueOf(id)))
                .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(Boolean.valueOf(true)))
                .unique();
        if (item == null) {
            return 0;
        }

        return item.getVersion() != 0L ?
                (1 + countDescendants(session, item.getVersion())) : 1;
    }

    /**
     * True when at least one visible folder has a random id equal to id; the ordering does not
     * affect the result.
     */
    public static final boolean hasChildren(DaoSession session, long id) {
        Intrinsics.checkParameterIsNotNull(session, "session");

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        List<FavoriteItem> children = queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getOperation()
                        .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId())))
                .where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(Boolean.valueOf(true)))
                .where(BookmarkDao.Properties.INSTANCE.getRandomId().eq(Long.valueOf(id)))
                .orderDesc(BookmarkDao.Properties.INSTANCE.getCreatedDate())
                .list();
        return !children.isEmpty();
    }

    /**
     * The highest position among the visible children of id, or 0 when there are none. A top child
     * at position 0 also gives 0, so the result cannot tell the two cases apart.
     */
    public static final int getPositionByParent(DaoSession session, long id) {
        Intrinsics.checkParameterIsNotNull(session, "session");

        QueryBuilder<FavoriteItem> queryBuilder = session.getBookmarkDao().queryBuilder();
        FavoriteItem lastChild = (FavoriteItem) queryBuilder
                .where(BookmarkDao.Properties.INSTANCE.getParentId().eq(Long.valueOf(id)),
                        new Expression[]{BookmarkDao.Properties.INSTANCE.getOperation()
                                .notEq(Integer.valueOf(ItemType.FirstType.INSTANCE.getId()))})
                .orderDesc(BookmarkDao.Properties.INSTANCE.getPosition())
                .limit(1).unique();

        return lastChild == null ? 0 : lastChild.getPosition();
    }
}
