package com.sysatro.dao;

/**
 * Holds the base type of every event a DAO hands to its observers.
 */
public final class DaoEvents {

    private DaoEvents() {
    }

    public abstract static class Event {
    }
}
