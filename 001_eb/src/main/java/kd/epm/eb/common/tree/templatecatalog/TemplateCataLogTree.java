package kd.epm.eb.common.tree.templatecatalog;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.tree.ITreeNode;

/**
 * A node of a catalog tree (template, report or data set catalogs) or a record hung under a catalog.
 * A catalog node carries no data; a record node (a data set, a report) carries its data, so callers
 * tell the two apart by {@link #getData()}. Children keep the order they were added in.
 */
public class TemplateCataLogTree implements ITreeNode<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final Object data;
    private TemplateCataLogTree parent;
    /**
     * Null until the first child; getChildren hides that by returning an empty set.
     */
    private Set<TemplateCataLogTree> children;

    public TemplateCataLogTree(Long id, String number, String name, Object data) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.data = data;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public TemplateCataLogTree getParent() {
        return parent;
    }

    /**
     * The child nodes; empty for a node that has none.
     */
    @Override
    public Set<TemplateCataLogTree> getChildren() {
        // The empty set cannot be changed. Once a child exists this is the live set, so changes
        // made to it change the tree without setting parent links.
        return children == null ? Collections.emptySet() : children;
    }

    /**
     * Adds a child and makes this node its parent.
     */
    public void addChild(TemplateCataLogTree child) {
        if (children == null) {
            children = new LinkedHashSet<>(8);
        }
        // equals is not overridden, so the set holds nodes by identity; two nodes of the same id
        // both stay.
        child.parent = this;
        children.add(child);
    }
}
