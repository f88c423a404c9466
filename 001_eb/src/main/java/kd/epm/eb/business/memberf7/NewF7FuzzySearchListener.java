/*
 * Supplies the rows for a member picker's fuzzy search. It discards any rows already in the event,
 * then builds filters from the picker parameter's list filter and, when the source control is a
 * BasedataEdit, that control's search filter. It passes the filters to NewF7Utils.cantSelectRoot
 * and queries the parameter's entity with its fields and order. Each result becomes a row of id,
 * number and name.
 */
package kd.epm.eb.business.memberf7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

import org.jetbrains.annotations.NotNull;

public class NewF7FuzzySearchListener implements BasedataFuzzySearchListener {

    private MemberF7Parameter f7Parameter;

    protected MemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    public NewF7FuzzySearchListener(MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    public static NewF7FuzzySearchListener getInstance(@NotNull MemberF7Parameter f7Parameter) {
        return new NewF7FuzzySearchListener(f7Parameter);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent evt) {
        List<Object> queryData = evt.getQueryData();
        // The event's list is cleared first, so only rows built below are returned.
        queryData.clear();
        // 设置过滤条件
        List<QFilter> filters = new ArrayList<>(this.getF7Parameter().listFilter().toList());

        // 控件过滤条件
        if (!(evt.getSource() instanceof BasedataEdit)) {
            //非BasedataEdit控件不走上下文过滤条件
        } else {
            BasedataEdit edit = (BasedataEdit)evt.getSource();
            if (edit.getSearchFilter()!=null) {
                filters.add(edit.getSearchFilter());
            }
        }


        // The filters are handed to NewF7Utils before the query, so any change it makes to the
        // list takes effect in the search.
        NewF7Utils.cantSelectRoot(filters,this.getF7Parameter());

        // The trailing 10 is the row limit, so at most ten matches are shown however many rows
        // pass the filters.
        DynamicObjectCollection query = QueryServiceHelper.query(getF7Parameter().entityNumber(), getF7Parameter().fields(), filters.toArray(new QFilter[0]),getF7Parameter().orderBy() , 10);
        if(query != null){
            boolean isView = getF7Parameter().isView();
            for (DynamicObject object : query){
                List<Object> data = new ArrayList<>();
                // Each row is a three-item list in fixed order: id as a string, then number, then
                // name. In view mode the id comes from memberid, so fields() must select memberid
                // whenever isView is true.
                if(isView){
                    data.add(object.get("memberid").toString());
                }else{
                    data.add(object.get("id").toString());
                }
                data.add(object.get("number"));
                data.add(object.get("name"));
                queryData.add(data);
            }
        }
    }



}
