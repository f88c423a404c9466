package kd.epm.eb.common.tree;

import java.util.Collection;

/**
 * A node of a tree of records (catalogs, categories, members): id, number, name, the record it
 * carries, its parent and its children (null or empty for a leaf).
 */
public interface ITreeNode<T> {

    Long getId();

    String getNumber();

    String getName();

    T getData();

    ITreeNode<T> getParent();

    /**
     * Implementations differ: AbstractTreeNode gives null for a leaf, TemplateCataLogTree an empty
     * set.
     */
    Collection<? extends ITreeNode<T>> getChildren();
}
