/*
 * Builds observers that keep a list and LiveData passed in by the caller in step with the download
 * table. An observer queries every download record, ordered by last-modified time ascending. On
 * each change it classifies the delta and queues one task through ThreadPools.executeSerial; that
 * task rewrites the caller's list and then posts the result to the LiveData on the main thread.
 * The optional single-item LiveData is pointed at recently succeeded downloads, and the optional
 * clear callback runs when the table becomes empty.
 */
package com.syrenor.spn.download;

import androidx.lifecycle.MutableLiveData;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemDataDao;
import com.sysatro.busy.BusyManager;
import com.sysatro.chain.Chain;

import us.zaltemex.common.cache.ThreadPools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DownloadObservers {
   /**
    * Shared factory; its marker constructor only delegates to the private one.
    */
   public static final ObserverFactory FACTORY = new ObserverFactory(null);

   public static final class ObserverFactory {
      private ObserverFactory() {
      }

      public ObserverFactory(DefaultConstructorMarker marker) {
         this();
      }

      // Fills in the defaults for the arguments whose bits are set in mask.
      public static DownloadItemDataDao.EntityObserver observe(ObserverFactory factory, List downloadArray, MutableLiveData downloadItems, String tag, Function0 clear, int mask, Object unused) {
         // Bit 4 replaces tag with 'Download'; bit 8 replaces clear with a callback that does
         // nothing. E.g. the three-argument observe passes mask 8, so its tag is kept and its null
         // clear becomes the no-op; mask 12 would also discard the tag.
         if ((mask & 4) != 0) {
            tag = "Download";
         }

         if ((mask & 8) != 0) {
            clear = new Function0<Unit>() {
               @Override
               public Unit invoke() {
                  return Unit.INSTANCE;
               }
            };
         }

         return factory.observe(downloadArray, downloadItems, tag, clear);
      }

      public final DownloadItemDataDao.EntityObserver observe(List<DownloadItemData> downloadArray,
            MutableLiveData<List<DownloadItemData>> downloadItems, String tag) {
         // Passes null for clear, which mask 8 then swaps for the no-op, so onChanged can invoke
         // clear without a null check.
         return observe(this, downloadArray, downloadItems, tag, null, 8, null);
      }

      public final DownloadItemDataDao.EntityObserver observe(List<DownloadItemData> downloadArray,
            MutableLiveData<List<DownloadItemData>> downloadItems, String tag, Function0<Unit> clear) {
         // Leaves downloadItem null, which turns off the recent-success tracking in UpdateTask.
         return this.observe(downloadArray, downloadItems, (MutableLiveData<DownloadItemData>) null, tag, clear);
      }

      public final DownloadItemDataDao.EntityObserver observe(List<DownloadItemData> downloadArray,
            MutableLiveData<List<DownloadItemData>> downloadItems, MutableLiveData<DownloadItemData> downloadItem, String tag, Function0<Unit> clear) {
         return new DownloadListObserver(tag, downloadArray, downloadItems, clear, downloadItem);
      }

      /**
       * Mirrors the observed entities into downloadArray on a background thread and
       * publishes a snapshot of it to downloadItems on the main thread.
       */
      public static final class DownloadListObserver extends DownloadItemDataDao.EntityObserver {
         final String tag;
         final List<DownloadItemData> downloadArray;
         final MutableLiveData<List<DownloadItemData>> downloadItems;
         final Function0<Unit> clear;
         final MutableLiveData<DownloadItemData> downloadItem;

         DownloadListObserver(String tag, List<DownloadItemData> downloadArray, MutableLiveData<List<DownloadItemData>> downloadItems,
               Function0<Unit> clear, MutableLiveData<DownloadItemData> downloadItem) {
            this.tag = tag;
            this.downloadArray = downloadArray;
            this.downloadItems = downloadItems;
            this.clear = clear;
            this.downloadItem = downloadItem;
         }

         @Override
         public Chain<Object, List<DownloadItemData>> createQuery() {
            // Reads every download record from the secondary session, sorted oldest last-modified
            // first.
            return DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder()
                  .orderAsc(DownloadItemDataDao.Properties.instance.getLastmodProperty()).build();
         }

         @Override
         public void onChanged(List<? extends DownloadItemData> added, List<? extends DownloadItemData> updated,
               List<? extends DownloadItemData> removed) {
            List<DownloadItemData> entities = this.getEntities();
            // An empty result is checked before the delta lists, so emptying the table clears the
            // list even when removed items were also reported.
            if (entities.isEmpty()) {
               // These tasks change downloadArray off the main thread; their callbacks post a list
               // of their own, which no later task changes.
               ThreadPools.executeSerial(new ClearTask(this));
               // Runs on the calling thread straight after the task is queued and is not tied to
               // that task's completion.
               this.clear.invoke();
            } else if (!updated.isEmpty() && added.isEmpty() && removed.isEmpty()) {
               ThreadPools.executeSerial(new UpdateTask(this, entities, updated));
            } else if (updated.isEmpty() && !added.isEmpty() && removed.isEmpty()) {
               ThreadPools.executeSerial(new AddTask(this, entities));
            } else if (updated.isEmpty() && added.isEmpty() && !removed.isEmpty()) {
               ThreadPools.executeSerial(new RemoveTask(this, removed));
            } else {
               ThreadPools.executeSerial(new ReplaceTask(this, entities));
            }

         }

         private static final class AddTask implements Runnable {
            final DownloadListObserver observer;
            final List<DownloadItemData> entities;

            AddTask(DownloadListObserver observer, List<DownloadItemData> entities) {
               this.observer = observer;
               this.entities = entities;
            }

            @Override
            public final void run() {
               Collection<DownloadItemData> visible = new ArrayList<>();
               for (DownloadItemData data : entities) {
                  if (!data.privateStatus()) {
                     visible.add(data);
                  }
               }
               // Replaces the whole list with the full query result rather than appending just the
               // added items.
               observer.downloadArray.clear();
               observer.downloadArray.addAll(entities);
               BusyManager.INSTANCE.runFunctionOnMain(new Function0<Unit>() {
                  @Override
                  public Unit invoke() {
                     // Passes this task's own snapshot, so a later task cannot change it after it
                     // is posted.
                     observer.downloadItems.setValue(entities);
                     return Unit.INSTANCE;
                  }
               });
            }
         }

         /**
          * Posts a fresh empty list rather than the emptied downloadArray.
          */
         private static final class ClearTask implements Runnable {
            final DownloadListObserver observer;

            ClearTask(DownloadListObserver observer) {
               this.observer = observer;
            }

            @Override
            public final void run() {
               observer.downloadArray.clear();
               BusyManager.INSTANCE.runFunctionOnMain(new Function0<Unit>() {
                  @Override
                  public Unit invoke() {
                     observer.downloadItems.setValue(new ArrayList<DownloadItemData>());
                     return Unit.INSTANCE;
                  }
               });
            }
         }

         private static final class RemoveTask implements Runnable {
            final DownloadListObserver observer;
            final List<? extends DownloadItemData> removed;

            RemoveTask(DownloadListObserver observer, List<? extends DownloadItemData> removed) {
               this.observer = observer;
               this.removed = removed;
            }

            @Override
            public final void run() {
               // Set as soon as removed has any element, found in the list or not, so an item that
               // is absent still triggers a post of the unchanged list.
               final Ref.BooleanRef finishedFlag = new Ref.BooleanRef();
               finishedFlag.element = false;
               for (DownloadItemData data : removed) {
                  // Matches by equals and removes only the first equal element; items not present
                  // are skipped.
                  int index = observer.downloadArray.indexOf(data);
                  if (index != -1) {
                     observer.downloadArray.remove(index);
                  }

                  finishedFlag.element = true;
               }

               // Copied on the background thread so the main-thread post sees the list as this
               // task left it, e.g. a list of A, B, C with B removed posts A, C.
               final List<DownloadItemData> remaining = new ArrayList<>(observer.downloadArray);
               BusyManager.INSTANCE.runFunctionOnMain(new Function0<Unit>() {
                  @Override
                  public Unit invoke() {
                     if (finishedFlag.element) {
                        observer.downloadItems.setValue(remaining);
                     }

                     return Unit.INSTANCE;
                  }
               });
            }
         }

         private static final class ReplaceTask implements Runnable {
            final DownloadListObserver observer;
            final List<DownloadItemData> entities;

            ReplaceTask(DownloadListObserver observer, List<DownloadItemData> entities) {
               this.observer = observer;
               this.entities = entities;
            }

            @Override
            public final void run() {
               Collection<DownloadItemData> visible = new ArrayList<>();
               for (DownloadItemData data : entities) {
                  if (!data.privateStatus()) {
                     visible.add(data);
                  }
               }
               observer.downloadArray.clear();
               observer.downloadArray.addAll(entities);
               BusyManager.INSTANCE.runFunctionOnMain(new Function0<Unit>() {
                  @Override
                  public Unit invoke() {
                     // Receives the same list instance whose items were copied into downloadArray,
                     // not downloadArray itself.
                     observer.downloadItems.setValue(entities);
                     return Unit.INSTANCE;
                  }
               });
            }
         }

         private static final class UpdateTask implements Runnable {
            final DownloadListObserver observer;
            final List<DownloadItemData> entities;
            final List<? extends DownloadItemData> updated;

            UpdateTask(DownloadListObserver observer, List<DownloadItemData> entities, List<? extends DownloadItemData> updated) {
               this.observer = observer;
               this.entities = entities;
               this.updated = updated;
            }

            @Override
            public final void run() {
               Collection<DownloadItemData> visible = new ArrayList<>();
               for (DownloadItemData data : entities) {
                  if (!data.privateStatus()) {
                     visible.add(data);
                  }
               }
               observer.downloadArray.clear();
               // An update-only change still rebuilds the list from the full query result, which
               // refreshes changed fields and order alike.
               observer.downloadArray.addAll(entities);
               BusyManager.INSTANCE.runFunctionOnMain(new Function0<Unit>() {
                  @Override
                  public Unit invoke() {
                     observer.downloadItems.setValue(entities);
                     if (observer.downloadItem != null) {
                        // Points downloadItem at an item that succeeded within the last five seconds.
                        for (DownloadItemData data : updated) {
                           // Qualifies only if the record is succeeded and its last resume time is
                           // under 5000 ms before this main-thread check, e.g. resumed 3 s ago
                           // yes, 6 s ago no.
                           if (Intrinsics.areEqual(data.getStatus(), DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE)
                                 && System.currentTimeMillis() - data.getLastResumeTime() < 5000L) {
                              // setValue on the main thread updates the value at once, so later
                              // iterations compare against the item just set and the last
                              // qualifying record wins.
                              DownloadItemData value = observer.downloadItem.getValue();
                              if (value != null) {
                                 Long id = value.getId();
                                 Unit result;
                                 if (id != null) {
                                    // An item with the same id is not set again, so observers get
                                    // no new event for it.
                                    if (!id.equals(data.getId())) {
                                       observer.downloadItem.setValue(data);
                                    }

                                    result = Unit.INSTANCE;
                                 } else {
                                    result = null;
                                 }

                                 if (result != null) {
                                    continue;
                                 }
                              }

                              // Reached when there is no current item or its id is null.
                              observer.downloadItem.setValue(data);
                           }
                        }
                     }

                     return Unit.INSTANCE;
                  }
               });
            }
         }
      }
   }
}
