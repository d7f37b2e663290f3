/*
 * A lazily created singleton holding one ResourceProvider. getInstance uses double-checked locking
 * on the class. setCallback replaces the stored provider, and getCallback returns it, or null
 * before any set.
 */
package com.common.unit;

public class Registry {
    private static Registry instance;
    
    private ResourceProvider callback;

    public static Registry getInstance() {
        if (instance == null) {
            synchronized (Registry.class) {
                if (instance == null) {
                    instance = new Registry();
                }
            }
        }

        return instance;
    }

    public void setCallback(ResourceProvider callback) {
        this.callback = callback;
    }

    public ResourceProvider getCallback() {
        return callback;
    }
    
}
