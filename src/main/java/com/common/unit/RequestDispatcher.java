/*
 * A singleton, created when getInstance first loads the holder class, that hands a Listener to its
 * Provider and starts loading. attach does nothing while no Provider is stored. Otherwise it sets
 * the listener first and then calls load with the activity, so the provider already has the
 * listener when loading starts. The Flowable that load returns is not kept.
 */
package com.common.unit;

import androidx.activity.ComponentActivity;

import io.reactivex.Flowable;

import java.util.List;

public class RequestDispatcher {
    private static class InstanceHolder {
        private static RequestDispatcher instance = new RequestDispatcher();
    }

    public static RequestDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private Provider provider;

    public void attach(ComponentActivity activity, Listener listener) {
        Provider provider = this.provider;
        if(null != provider){
            provider.setListener(listener);
            this.provider.load(activity);
        }
    }


    public interface Listener {

    }

    public static abstract class Provider {
        private Listener listener;
        public void setListener(Listener listener) {
            this.listener = listener;
        }

        abstract public Flowable<List> load(ComponentActivity activity);
    }
}
