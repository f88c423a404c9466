/*
 * Extends member fuzzy search so that, after the base results are added, period variables of the
 * same dimension and model fill the list up to 10 entries. The base results come first; variables
 * are appended only while fewer than 10 entries exist.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7FuzzySearchListener;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

import org.jetbrains.annotations.NotNull;

public class NewF7FuzzySearchWithVarListener extends NewF7FuzzySearchListener {

    public NewF7FuzzySearchWithVarListener(MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }


    public static NewF7FuzzySearchWithVarListener getInstance(@NotNull MemberF7Parameter f7Parameter) {
        return new NewF7FuzzySearchWithVarListener(f7Parameter);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent evt) {
        super.handleData(evt);
        List<Object> queryData = evt.getQueryData();
        // Skips the variable query when the base search already returned 10 or more entries.
        if (queryData.size() >= 10) {
            return;
        }
        MemberF7Parameter f7Parameter = getF7Parameter();
        Long dimId = f7Parameter.getDimensionId();
        Long modelId = f7Parameter.getModelId();
        List<QFilter> filters = new ArrayList<>();
        if(evt.getSource() instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit)evt.getSource();
            // Reuses the control's own search filter when it has one, then adds the dimension and
            // model conditions.
            if (edit.getSearchFilter()!=null) {
                filters.add(edit.getSearchFilter());
            }
        }
        filters.add(new QFilter("dimension", "=", dimId));
        filters.add(new QFilter("model", "=", modelId));
        // Reads at most 10 period variables, ordered by number.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "id, name, number",
                filters.toArray(new QFilter[0]), "number", 10);
        if (query != null) {
            for (DynamicObject object : query) {
                // Stops once the combined list reaches 10. For example, 7 base results leave room
                // for 3 variables.
                if (queryData.size() >= 10) {
                    return;
                }
                // Each variable is added as a list of id (as a string), number and name, in that
                // order.
                List<Object> data = new ArrayList<>();
                data.add(object.getString("id"));
                data.add(object.get("number"));
                data.add(object.get("name"));
                queryData.add(data);
            }
        }
    }
}
