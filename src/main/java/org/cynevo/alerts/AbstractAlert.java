package org.cynevo.alerts;

/**
 * Base of the typed wrappers around the engine's alert objects; holds the wrapped alert.
 */
public abstract class AbstractAlert<T> {
    protected final T alert;

    AbstractAlert(T alert) {
        this.alert = alert;
    }
}
