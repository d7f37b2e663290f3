package com.sysatro.dao;

/**
 * Thrown by the DAO layer when an entity, key or table does not fit the operation.
 */
public class DaoException extends RuntimeException {

    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
