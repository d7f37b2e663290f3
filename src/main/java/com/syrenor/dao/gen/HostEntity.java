/*
 * Holds a host string with an optional Long id. After attach, it also keeps the session and the
 * OpenHostDao that the session supplies.
 */
package com.syrenor.dao.gen;

public final class HostEntity {
    /**
     * Null until assigned; host has no default and may be null.
     */
    private Long id;
    private String host;
    private DaoSession daoSession;
    private OpenHostDao hostDao;

    public HostEntity() {
    }

    public HostEntity(Long id, String host) {
        this.id = id;
        this.host = host;
    }

    public final Long getId() {
        return this.id;
    }

    public final void setId(Long id) {

        this.id = id;
    }

    public final String getHost() {
        return this.host;
    }

    public final void setHost( String host) {
        this.host = host;
    }

    public final void attach( DaoSession daoSession) {

        this.daoSession = daoSession;
        // Fetches the DAO from the session once and keeps it until the next attach.
        hostDao = daoSession.getOpenHostDao();

    }

    public final void beforeBindValues() {

    }

    public static final class HostEntityCompanion {

        private HostEntityCompanion() {
        }
    }

    public static final HostEntity.HostEntityCompanion schema = new HostEntity.HostEntityCompanion();

}
