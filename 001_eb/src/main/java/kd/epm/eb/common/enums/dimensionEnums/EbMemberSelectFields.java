package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The fields the budget (EB) dimension manager selects from a member entity: the tree's own fields
 * and the columns {@link EbDimShowPropertyEnum} shows for the entity.
 */
public final class EbMemberSelectFields {

    private EbMemberSelectFields() {
    }

    /**
     * Null or unknown entity numbers select the user-defined columns, since getEnumBySign never
     * returns null.
     */
    public static String getSelectFields(String entityNumber) {
        return MemberSelectFields.join(EbDimShowPropertyEnum.getEnumBySign(entityNumber).getShowlist());
    }
}
