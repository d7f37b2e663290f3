/*
 * Lazily opens and caches two process-wide database sessions: the main one from ChainDaoMaster and
 * a second one from DownloadDaoMaster. Each is created under its own lock using double-checked
 * locking. Each getter reads its volatile field without locking and locks only while that field is
 * null, so all later callers share one session. reset clears both fields so the next getter call
 * builds a fresh session, and isCurrentSession tests whether a main session is still the cached
 * one.
 */
package com.syrenor.dao;

import com.syrenor.dao.gen.ChainDaoMaster;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.DownloadDaoMaster;
import com.syrenor.dao.gen.DownloadDaoSession;
import com.syrenor.process.AppContextHolder;
import com.sysatro.dao.query.QueryBuilder;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class DaoProvider {
    public static final DaoProvider instance = new DaoProvider();
    /**
     * Volatile so the unlocked first read in the getter sees a fully built session published by
     * another thread.
     */
    private static volatile DaoSession daoSession;
    private static volatile DownloadDaoSession secondaryDaoSession;
    /**
     * Separate locks let the two sessions be created or cleared without waiting on each other.
     */
    private static final Object sessionLock = new Object();
    private static final Object secondaryLock = new Object();
    private static HashMap<String, DaoSession> sessionCache = new HashMap<>();

    private DaoProvider() {
    }

    public final DaoSession getDaoSession() {
        // Read once into a local so the null test and the returned value are the same object even
        // if reset runs meanwhile.
        DaoSession session = daoSession;
        if (session == null) {
            synchronized (sessionLock) {
                // Checked again under the lock because another thread may have created the session
                // while this one waited.
                if (daoSession == null) {
                    daoSession = ChainDaoMaster.SchemaManager.createSession(AppContextHolder.getAppContext());
                    // SQL and value logging of queries is switched off whenever either session is
                    // created.
                    QueryBuilder.Companion.setLogSql(false);
                    QueryBuilder.Companion.setLogValues(false);
                }
                session = daoSession;
            }
        }
        Intrinsics.checkNotNull(session);
        return session;
    }

    public final DownloadDaoSession getSecondaryDaoSession() {
        DownloadDaoSession session = secondaryDaoSession;
        if (session == null) {
            synchronized (secondaryLock) {
                if (secondaryDaoSession == null) {
                    secondaryDaoSession = DownloadDaoMaster.Companion.createSession(AppContextHolder.getAppContext());
                    QueryBuilder.Companion.setLogSql(false);
                    QueryBuilder.Companion.setLogValues(false);
                }
                session = secondaryDaoSession;
            }
        }
        Intrinsics.checkNotNull(session);
        return session;
    }

    public final DaoSession getSession() {
        return getDaoSession();
    }

    /**
     * Drops both cached sessions; the next call to either getter opens its database again.
     */
    public final void reset() {
        synchronized (sessionLock) {
            daoSession = null;
        }
        synchronized (secondaryLock) {
            secondaryDaoSession = null;
        }
    }

    public final boolean isCurrentSession(DaoSession session) {
        Intrinsics.checkNotNullParameter(session, "session");
        // Compares with the cached field, so after reset this returns false for every session
        // handed out before.
        return Intrinsics.areEqual(daoSession, session);
    }
}
