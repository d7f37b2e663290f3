package com.sysatro.dao.identityscope;

/**
 * None keeps no entity cache; Session keeps one instance per key for the life of the session.
 */
public enum IdentityScopeType {
    None,
    Session
}
