/*
 * Bundles the inputs of a template permission query into one mutable object: a model record, user
 * and group collections, budget and apply template collections, and a template type string. The
 * constructor fills these six, but the two id-keyed maps stay null until their setters run, so
 * readers of getAllGroupMap or getAllUserMap must expect null if nothing set them. Every getter
 * returns the stored reference itself.
 */
package kd.epm.eb.formplugin.templateperm.vo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description 模板授权查询所需Vo
 */
public class TemplatePermQueryVo {

    private DynamicObject model;

    private DynamicObjectCollection users;

    private DynamicObjectCollection groups;

    private DynamicObjectCollection budgetTemplates;

    private DynamicObjectCollection applyTemplates;

    private String templateType;

    /**
     * Keyed by a Long id with an Object array per entry; the layout of each array is decided by
     * whoever calls the setter.
     */
    private Map<Long, Object[]> allGroupMap;

    private Map<Long, Object[]> allUserMap;

    /**
     * Stores the arguments as given, with no copying or null checks, so later changes to the
     * passed collections show through the getters.
     */
    public TemplatePermQueryVo(DynamicObject model, DynamicObjectCollection users, DynamicObjectCollection groups, DynamicObjectCollection budgetTemplates, DynamicObjectCollection applyTemplates, String templateType) {
        this.model = model;
        this.users = users;
        this.groups = groups;
        this.budgetTemplates = budgetTemplates;
        this.applyTemplates = applyTemplates;
        this.templateType = templateType;
    }

    public DynamicObject getModel() {
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    public DynamicObjectCollection getUsers() {
        return users;
    }

    public void setUsers(DynamicObjectCollection users) {
        this.users = users;
    }

    public DynamicObjectCollection getGroups() {
        return groups;
    }

    public void setGroups(DynamicObjectCollection groups) {
        this.groups = groups;
    }

    public DynamicObjectCollection getBudgetTemplates() {
        return budgetTemplates;
    }

    public void setBudgetTemplates(DynamicObjectCollection budgetTemplates) {
        this.budgetTemplates = budgetTemplates;
    }

    public DynamicObjectCollection getApplyTemplates() {
        return applyTemplates;
    }

    public void setApplyTemplates(DynamicObjectCollection applyTemplates) {
        this.applyTemplates = applyTemplates;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Map<Long, Object[]> getAllGroupMap() {
        return allGroupMap;
    }

    public void setAllGroupMap(Map<Long, Object[]> allGroupMap) {
        this.allGroupMap = allGroupMap;
    }

    public Map<Long, Object[]> getAllUserMap() {
        return allUserMap;
    }

    public void setAllUserMap(Map<Long, Object[]> allUserMap) {
        this.allUserMap = allUserMap;
    }
}
