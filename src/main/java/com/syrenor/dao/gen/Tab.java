/*
 * Holds a tab record (a nullable id, title, url, timestamp and a TabType) and defines TabType as
 * two singleton kinds with ids 0 and 1. Both constructors first set title and url to empty strings
 * and set type to the value ItemTypeConverter gives for 0. The full constructor then overwrites
 * every field with its arguments, so null arguments are stored as given. daoSession and tabDao
 * stay null until attachDaoSession is called.
 */
package com.syrenor.dao.gen;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Tab {

    public static final TabFactory Companion = new TabFactory(null);

    private DaoSession daoSession;
    private SearchWordDao tabDao;

        private Long id;

        private String title;

        private String url;

        private long timestamp;

        private TabType type;

        /** Binds this entity to the given session and its DAO. */
        public final void attachDaoSession(DaoSession daoSession) {
            this.daoSession = daoSession;
            this.tabDao = daoSession.getSearchWordDao();
        }

        public final void beforeBindValues() {
        }

        public final Long getId() {
            return this.id;
        }

        public final void setId(Long id) {
            this.id = id;
        }

        public Tab() {
            this.title = "";
            this.url = "";
            this.type = new ItemTypeConverter().convertToEntityProperty(0);
        }


        public Tab(Long id, String title, String url, long timestamp, TabType type) {
            this.title = "";
            this.url = "";
            this.type = new ItemTypeConverter().convertToEntityProperty(0);
            this.id = id;
            this.title = title;
            this.url = url;
            this.timestamp = timestamp;
            this.type = type;
    }

        public final String getTitle() {
            return this.title;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final String getUrl() {
            return this.url;
    }

        public final void setUrl(String url) {
            this.url = url;
        }

        /**
         * Stays 0 when the no-argument constructor is used.
         */
        public final long getTimestamp() {
            return this.timestamp;
    }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public final TabType getType() {
            return this.type;
        }

        public final void setType(TabType tabType) {
            this.type = tabType;
    }


    public static abstract class TabType {

        public static final TabTypeFactory Companion = new TabTypeFactory(null);
        /**
         * The value fromId reads back: ZeroTabType stores 0 and OneTabType stores 1.
         */
        private final int id;

        private TabType(int id) {
            this.id = id;
    }

        /**
         * Ignores its marker argument, which both subclasses pass as null, and delegates to the
         * private constructor.
         */
        public TabType(int id, DefaultConstructorMarker defaultConstructorMarker) {
            this(id);
        }

        public final int getId() {
            return this.id;
    }


        public static final class TabTypeFactory {
            private TabTypeFactory() {
            }

            public TabTypeFactory(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }

            /**
             * Unlike ItemType's factory, ids outside 0 and 1 get no fallback: fromId(2) throws
             * IllegalArgumentException, so callers must pass only values that getId() produced.
             */
            public final TabType fromId(int id) {
                TabType tabType;
                if (id == 0) {
                    tabType = ZeroTabType.INSTANCE;
                } else if (id == 1) {
                    tabType = OneTabType.INSTANCE;
                } else {
                    throw new IllegalArgumentException("type id error!");
                }
                return tabType;
            }
        }

        public static final class OneTabType extends TabType {
            public static final OneTabType INSTANCE = new OneTabType();

            private OneTabType() {
                super(1, null);
            }
        }

        public static final class ZeroTabType extends TabType {
            public static final ZeroTabType INSTANCE = new ZeroTabType();

            private ZeroTabType() {
                super(0, null);
            }
        }
    }


    /**
     * Has no state and no methods; Tab.Companion holds one instance.
     */
    public static final class TabFactory {
        private TabFactory() {
        }

        public TabFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

    }
}
