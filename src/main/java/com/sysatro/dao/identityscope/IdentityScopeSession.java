package com.sysatro.dao.identityscope;

/**
 * The scope DaoConfig picks for a single numeric key; AbstractDao reads its key with getLong.
 */
public class IdentityScopeSession<K, T> extends IdentityScopeObjects<K, T> {
}
