/*
 * Turns a Tab.TabType into its integer id for storage and turns a stored id back into a TabType
 * through TabType.Companion.fromId.
 */
package com.syrenor.dao.gen;

import kotlin.jvm.internal.Intrinsics;

public final class ItemTypeConverter {

    public Integer convertToDatabaseValue(Tab.TabType entityProperty) {
        Intrinsics.checkNotNullParameter(entityProperty, "entityProperty");
        return entityProperty.getId();
    }

    public Tab.TabType convertToEntityProperty(int databaseValue) {
        return Tab.TabType.Companion.fromId(databaseValue);
    }
}
