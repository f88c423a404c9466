// Stand-in for the host platform: a user's regional formats; a user's own is its bos_userformat row (user, decimalpoint,
// groupingseparator, groupingsize) in the entity store, else the default one (1,234.56).
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class InteServiceHelper {
    public static FormatObject getUserFormat(long userId) {
        FormatObject format = new FormatObject();
        for (DynamicObject row : EntityStore.list("bos_userformat", new QFilter("user", "=", userId))) {
            String point = row.getString("decimalpoint");
            String separator = row.getString("groupingseparator");
            if (point != null && !point.isEmpty()) {
                format.setDecimalPoint(point.charAt(0));
            }
            if (separator != null && !separator.isEmpty()) {
                format.setGroupingSeparator(separator.charAt(0));
            }
            if (row.get("groupingsize") != null) {
                format.setGroupingSize(row.getInt("groupingsize"));
            }
        }
        return format;
    }
}
