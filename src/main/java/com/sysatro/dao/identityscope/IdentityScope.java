package com.sysatro.dao.identityscope;

/**
 * Cache of entities by key. The NoLock variants are for callers that already hold lock().
 */
public interface IdentityScope<K, T> {

    T get(K key);

    T getNoLock(K key);

    void put(K key, T entity);

    void putNoLock(K key, T entity);

    void remove(K key);

    void removeAll(Iterable<K> keys);

    void clear();

    void lock();

    void unlock();

    void reserveRoom(int count);
}
