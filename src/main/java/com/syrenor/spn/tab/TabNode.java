/*
 * Base of a back/forward history chain in which each node holds parent and child links, a uri, a
 * title and a source tag. Subclasses supply the node type, the restore Bundle and the native view.
 * removeChildren destroys every node after this one and cuts the forward link. SourceType and
 * NodeType are fixed singleton tags, and NodeType ids 1 and 2 map back to their types through
 * findById.
 */
package com.syrenor.spn.tab;

import android.os.Bundle;

/**
 * Tab node, for Tab back and forward
 */
public abstract class TabNode {
    public static final Companion Companion = new Companion();
    /**
     * uri and title start empty and cannot become null, because their setters reject null.
     */
    private String uri = "";
    private TabNode parentNode;
    private TabNode childNode;
    private String title = "";
    /**
     * Defaults to OtherSource, named "other", until setSource is called.
     */
    private SourceType source = SourceType.OtherSource.instance;

    public TabNode() {
    }

    public final TabNode getParent() {
        return parentNode;
    }

    /**
     * setParent and setChild each set one direction only, so callers must link both sides
     * themselves.
     */
    public final void setParent(TabNode node) {
        parentNode = node;
    }

    public final TabNode getChild() {
        return childNode;
    }

    public final void setChild(TabNode node) {
        childNode = node;
    }

    public abstract NodeType getNodeType();

    public final SourceType getSource() {
        return source;
    }

    public final void setSource(SourceType value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "<set-?>");
        source = value;
    }

    public abstract void onDestroy();

    /**
     * Walks forward through childNode links and calls onDestroy on each node, then clears this
     * node's child. For example, with A→B→C, A.removeChildren destroys B and C and leaves A with
     * no child. The links between B and C, and B's parent pointer, are left as they are.
     */
    public final void removeChildren() {
        TabNode nextNode = childNode;

        // This local shadows the field and stays null; it is assigned to the field after the loop.
        TabNode childNode = null;
        for (TabNode node = nextNode; node != null; node = node.childNode) {
            node.onDestroy();
        }

        this.childNode = childNode;
    }

    /**
     * setUri and setTitle are overridable, and StoreNode calls the super versions directly from
     * its constructor.
     */
    public void setUri(String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "uri");
        uri = value;
    }

    public String getUri() {
        return uri;
    }

    public void setTitle(String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "title");
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public abstract void setRestoreData(Bundle data);

    public abstract Bundle getRestoreData();

    public abstract TabContent getNativeView();

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Singleton tags for where a navigation came from, each with a fixed name string. The private
     * constructor limits subclasses to the ones nested here.
     */
    public abstract static class SourceType {
        private final String name;

        private SourceType(String name) {
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        public static final class ShortcutSource extends SourceType {
            public static final ShortcutSource instance = new ShortcutSource();

            private ShortcutSource() {
                super("shortcut");
            }
        }

        public static final class AllSitesSource extends SourceType {
            public static final AllSitesSource instance = new AllSitesSource();

            private AllSitesSource() {
                super("allsites");
            }
        }

        public static final class AddressSearchSource extends SourceType {
            public static final AddressSearchSource instance = new AddressSearchSource();

            private AddressSearchSource() {
                super("adress_search");
            }
        }

        public static final class OneboxSource extends SourceType {
            public static final OneboxSource instance = new OneboxSource();

            private OneboxSource() {
                super("onebox");
            }
        }

        public static final class InputSource extends SourceType {
            public static final InputSource instance = new InputSource();

            private InputSource() {
                super("input");
            }
        }

        public static final class OtherSource extends SourceType {
            public static final OtherSource instance = new OtherSource();

            private OtherSource() {
                super("other");
            }
        }
    }

    public abstract static class NodeType {
        public static final Companion Companion = new Companion();

        /** Companion.findById, reachable from Kotlin as NodeType.findById. */
        public static NodeType findById(int id) {
            return Companion.findById(id);
        }
        private final int id;

        /**
         * The private constructor limits node types to the two nested singletons.
         */
        private NodeType(int id) {
            this.id = id;
        }

        public final int getId() {
            return id;
        }

        public static final class PageNodeType extends NodeType {
            public static final PageNodeType instance;

            private PageNodeType() {
                super(1);
            }

            static {
                instance = new PageNodeType();
            }
        }

        public static final class StoreNodeType extends NodeType {
            public static final StoreNodeType instance;

            private StoreNodeType() {
                super(2);
            }

            static {
                instance = new StoreNodeType();
            }
        }

        public static final class Companion {
            private Companion() {
            }

            public final NodeType findById(int id) {
                // Returns PageNodeType for 1, StoreNodeType for 2, and null otherwise; for
                // example, findById(2) gives StoreNodeType.instance.
                return (NodeType) (id == ((NodeType) NodeType.PageNodeType.instance).getId() ? (NodeType) NodeType.PageNodeType.instance : (id == ((NodeType) NodeType.StoreNodeType.instance).getId() ? (NodeType) NodeType.StoreNodeType.instance : null));
            }
        }
    }
}
