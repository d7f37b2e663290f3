/*
 * Converts between ItemType singletons and their integer ids through ItemType.Companion.fromId and
 * getId.
 */
package com.syrenor.dao.gen;

public final class EntityPropertyMapper {
    public ItemType fromId(int id) {
        return ItemType.Companion.fromId(id);
    }

    public Integer getIdOf(ItemType entityProperty) {
        return entityProperty.getId();
    }
}
