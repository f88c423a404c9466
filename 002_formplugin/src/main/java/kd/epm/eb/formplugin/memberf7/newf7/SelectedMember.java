/*
 * Serializable value of one selected item of the member F7: a dimension member, a period variable
 * or a custom property value, with its range. The factory method resolves an id by trying the
 * dimension first, then the property cache, then the period variable entity, and yields null when
 * none knows the id.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 成员F7中已选的一项：维度成员（类型 A）、期间变量（B）或自定义属性值（C），连同其选择范围。
 */
public class SelectedMember implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_MEMBER = "A";
    public static final String TYPE_VARIABLE = "B";
    public static final String TYPE_PROPERTY = "C";

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private int level;
    private int scope;
    private String type;

    public SelectedMember(Long id, String number, String name, String longNumber, int level, int scope, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.level = level;
        this.scope = scope;
        this.type = type;
    }

    /**
     * 按id找出已选项：先找维度成员，再找属性值，再找期间变量；都找不到时为 null。
     */
    public static SelectedMember of(Long id, Integer scope, Dimension dimension, MemberPropCache propCache) {
        if (id == null) {
            return null;
        }
        // A missing scope counts as 0.
        int _scope = scope == null ? 0 : scope;
        Member member = dimension == null ? null : dimension.getMember(id);
        if (member != null) {
            return new SelectedMember(id, member.getNumber(), member.getName(), member.getLongNumber(),
                    member.getLevel(), _scope, TYPE_MEMBER);
        }
        // Property values are looked up only when the id is not a member of the dimension; a null
        // dimension or a null cache just skips its step.
        CustomPropertyValue value = propCache == null ? null : propCache.getPropertyValue(id);
        if (value != null) {
            // The long number is the property number, a dot, then the value number, e.g. property
            // "P1" and value "V2" give "P1.V2"; without a property it is the value number alone.
            // Property values and variables get level 1.
            String longNumber = value.getProp() == null ? value.getNumber() : value.getProp().getNumber() + "." + value.getNumber();
            return new SelectedMember(id, value.getNumber(), value.getName(), longNumber, 1, _scope, TYPE_PROPERTY);
        }
        // Variables are tried last, read from eb_periodvariable through the cache with only id,
        // number and name; their number also serves as the long number.
        DynamicObject variable = BusinessDataServiceHelper.loadSingleFromCache(id, "eb_periodvariable", "id,number,name");
        if (variable != null) {
            return new SelectedMember(id, variable.getString("number"), variable.getString("name"),
                    variable.getString("number"), 1, _scope, TYPE_VARIABLE);
        }
        return null;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Level is the only field that can change after construction.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public int getScope() {
        return scope;
    }

    /** 范围的文本形式（缓存已选项时用） */
    public String scope() {
        // The range as text, e.g. scope 0 gives "0".
        return String.valueOf(scope);
    }

    public String getType() {
        return type;
    }
}
