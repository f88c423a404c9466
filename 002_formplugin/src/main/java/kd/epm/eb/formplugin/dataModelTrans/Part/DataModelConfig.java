/*
 * Holds two shared static name sets, both public and mutable, so any caller's change is seen
 * everywhere.
 */
package kd.epm.eb.formplugin.dataModelTrans.Part;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class DataModelConfig {
    public static Set<String> icDefaults = Sets.newHashSet(new String[]{"ICEntity", "ICNone", "ICOEntity", "ICTotal", "InternalCompany", "Entity"});
    /**
     * Built from SysDimensionEnum, so it holds the member tree models of the Entity,
     * InternalCompany, Account and Project dimensions.
     */
    public static Set<String> needForms = Sets.newHashSet(new String[]{SysDimensionEnum.Entity.getMemberTreemodel(), SysDimensionEnum.InternalCompany.getMemberTreemodel(), SysDimensionEnum.Account.getMemberTreemodel(), SysDimensionEnum.Project.getMemberTreemodel()});
}
