/*
 * Declares one call that saves dimension tree structure and members.
 */
package kd.epm.eb.model.interfaces;

public interface ISaveTreeAndOlap {
    /**
     * 将维度树结构信息保存
     */
    void actionSaveTreeMemAndOlap();
}
