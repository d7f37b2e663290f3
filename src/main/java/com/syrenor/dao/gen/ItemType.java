/*
 * Models a closed set of item kinds as singleton subclasses that each carry an integer id, with a
 * factory that maps ids back to those singletons. Each subclass exposes one INSTANCE built through
 * a private constructor, so a given id always yields the same object and identity comparison
 * works. The Companion factory holds no state.
 */
package com.syrenor.dao.gen;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ItemType {

    public static final ItemTypeFactory Companion = new ItemTypeFactory(null);
    private final int id;

    private ItemType(int id) {
        this.id = id;
    }

    public ItemType(int id, DefaultConstructorMarker defaultConstructorMarker) {
        this(id);
    }

        public final int getId() {
            return this.id;
        }


    public static final class UnknownType extends ItemType {
        public static final ItemType.UnknownType INSTANCE = new ItemType.UnknownType();

        private UnknownType() {
            super(0, null);
        }
    }

    public static final class FirstType extends ItemType {
        public static final ItemType.FirstType INSTANCE = new ItemType.FirstType();

        private FirstType() {
            super(1, null);
        }
    }

    public static final class SecondType extends ItemType {
        public static final ItemType.SecondType INSTANCE = new ItemType.SecondType();

        private SecondType() {
            super(2, null);
        }
    }


    public static final class ItemTypeFactory {
        private ItemTypeFactory() {
        }

        public ItemTypeFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /** Unmatched ids fall back to {@link UnknownType}. */
        public final ItemType fromId(int id) {
            ItemType itemType;
            ItemType.FirstType firstType = ItemType.FirstType.INSTANCE;
            // Compares against each singleton's own id rather than literals, so changing an id in
            // a subclass constructor also changes the lookup. Example: fromId(2) skips FirstType
            // and picks SecondType, while fromId(0) and fromId(9) both give UnknownType, whose
            // getId() returns 0.
            if (id != firstType.getId()) {
                ItemType.SecondType secondType = ItemType.SecondType.INSTANCE;
                itemType = id == secondType.getId() ? secondType : ItemType.UnknownType.INSTANCE;
            } else {
                itemType = firstType;
            }
            return itemType;
        }
    }
}
