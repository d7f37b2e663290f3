/*
 * A platform-neutral compiled SQL statement: bind parameters by index, execute it in one of three
 * ways, then close it; AndroidStatement implements it.
 */
package com.sysatro.query.sqlite;

public interface Statement {
    // The wrapped platform statement object
    Object getRawStatement();

    void bindBlob(int index, byte[] value);

    void bindLong(int index, long value);

    void bindString(int index, String value);

    /**
     * Resets all bound parameters so the statement can be reused with new values.
     */
    void clearBindings();

    void close();

    long executeInsert();

    int executeUpdateDelete();

    long simpleQueryForLong();
}
