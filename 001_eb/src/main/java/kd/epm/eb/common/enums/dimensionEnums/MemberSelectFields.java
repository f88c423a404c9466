package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The fields the dimension manager selects from a member entity: the tree's own fields and the
 * columns {@link DimShowPropertyEnum} shows for the entity.
 */
public final class MemberSelectFields {

    /**
     * Tree fields always come first in the select; a field that also appears in a show list is
     * kept at this position.
     */
    static final String[] TREE_FIELDS = {"id", "number", "name", "parent", "level", "dseq", "isleaf", "longnumber"};

    private MemberSelectFields() {
    }

    public static String getSelectFields(String entityNumber) {
        return join(DimShowPropertyEnum.getEnumBySign(entityNumber).getShowlist());
    }

    static String join(String[] showList, String... extra) {
        // Tree fields come first, then the extra fields, then the show list; a field named twice,
        // such as number or name, is kept once, at its first place.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(TREE_FIELDS));
        fields.addAll(Arrays.asList(extra));
        fields.addAll(Arrays.asList(showList));
        return String.join(",", fields);
    }
}
