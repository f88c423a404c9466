/*
 * Declares one call that initialises the whole special tree structure.
 */
package kd.epm.eb.model.interfaces;

public interface IInitSpecialTree {
    /**
     * 初始化整个树结构
     */
    void initSpecialTrees();
}
