/*
 * Loads the device's storage volume list on a background job and shares it with every caller. load
 * either answers at once from the cached sdMemoryList, or registers the callback and submits an
 * SdMemoryTask through BusyManager. The task's result comes back through notifyLoaded, which
 * caches it, calls every waiting callback and empties the set, so callers arriving during a load
 * are all answered by one result.
 */
package com.syrenor.spn.download;

import com.syrenor.base.AppLog;
import com.sysatro.busy.AsyncJob;
import com.sysatro.busy.BusyManager;

import java.util.ArrayList;
import java.util.HashSet;

public class SdMemoryLoader {
    private static SdMemoryLoader instance;
    /**
     * Null means nothing has been delivered yet or the last load produced null, so load fetches
     * again.
     */
    public ArrayList<StorageUtils.StorageVolume> sdMemoryList = null;
    /**
     * A HashSet, so one callback registered twice before a result arrives is called once.
     */
    private HashSet<Callback> callbacks = new HashSet<>();
    private SdMemoryTask loadTask;

    private static class SdMemoryTask extends AsyncJob {
        Callback callback;

        SdMemoryTask(Callback cb) {
            super(new Void[0]);
            this.callback = cb;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        protected ArrayList<StorageUtils.StorageVolume> loadInBackground(Void... voids) {
            try {
                return StorageUtils.getStorageVolumes();
            } catch (Exception e) {
                AppLog.d("GetSDMemoryTask", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((ArrayList) result);
        }

        protected void deliverResult(ArrayList<StorageUtils.StorageVolume> sdList) {
            if (this.callback != null) {
                this.callback.onSuccess(sdList);
            }
        }
    }

    public interface Callback {
        void onSuccess(ArrayList<StorageUtils.StorageVolume> arrayList);
    }

    public static SdMemoryLoader getInstance() {
        if (instance == null) {
            synchronized (SdMemoryLoader.class) {
                if (instance == null) {
                    instance = new SdMemoryLoader();
                }
            }
        }
        return instance;
    }

    private void notifyLoaded(ArrayList<StorageUtils.StorageVolume> result) {
        this.sdMemoryList = result;
        for (Callback callback : this.callbacks) {
            callback.onSuccess(this.sdMemoryList);
        }
        this.callbacks.clear();
    }

    /**
     * A cached list is handed back synchronously on the caller's thread; otherwise the callback
     * waits for the background job.
     */
    public void load(Callback callback) {
        if (this.sdMemoryList != null) {
            callback.onSuccess(this.sdMemoryList);
            return;
        }
        this.callbacks.add(callback);
        // Only one load runs at a time; a pending one is replaced.
        if (!(this.loadTask == null || this.loadTask.isCancelled())) {
            this.loadTask.cancel(true);
        }
        this.loadTask = new SdMemoryTask(new Callback() {
            @Override
            public void onSuccess(ArrayList<StorageUtils.StorageVolume> result) {
                SdMemoryLoader.this.notifyLoaded(result);
            }
        });
        BusyManager.INSTANCE.submitTaskNow(this.loadTask);
    }
}
