package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The fields the dimension manager selects from the view members (eb_viewmember) of a view: the
 * tree's own fields, the member the view member stands for, and the columns
 * {@link ViewShowProperyEnum} shows for the dimension's member entity.
 */
public final class ViewMemberSelectFieldsEnum {

    private ViewMemberSelectFieldsEnum() {
    }

    public static String getSelectFields(String entityNumber) {
        // memberid and view follow the tree fields and come before the shown columns; a name in
        // both is kept once.
        return MemberSelectFields.join(ViewShowProperyEnum.getShowList(entityNumber), "memberid", "view");
    }
}
