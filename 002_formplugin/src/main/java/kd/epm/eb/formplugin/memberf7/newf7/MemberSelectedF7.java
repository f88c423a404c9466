/*
 * Keeps the members chosen in a member-picker form in the page cache and mirrors them into the
 * right-hand selected list. Each selected entry is keyed by id and stored as a five-item list: id,
 * number, name, an empty slot and a source flag. The flag is "A" for rows picked in the member
 * bill list and "B" for rows picked in the period-variable entry grid. Click, double-click,
 * select-all, clear, grid-selection and remove events each read the cached map, change it, write
 * it back with cacheSelectMember and then call updateSelected. The picker parameter is loaded in
 * initialize and reused through getF7Parameter.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

public class MemberSelectedF7 extends AbstractSelectedF7 implements IMemberF7Parameter, ISelectedF7Cache {

    /**
     * Set in initialize; otherwise filled from the page cache on first use.
     */
    private MemberF7Parameter f7Parameter=null;

    /**
     * Falls back from the held value to the page cache and then to a fresh MemberF7Parameter, so
     * callers never receive null.
     */
    protected MemberF7Parameter getF7Parameter(){
        if(f7Parameter==null){
            f7Parameter=this.getF7FromCache(this.getPageCache());
            if(f7Parameter==null)f7Parameter=new MemberF7Parameter();
        }
        return f7Parameter ;
    }

    private IModelCacheHelper modelCacheHelper=null;

    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder){
        // Once a helper is held, later calls return it without looking at modelId unless reBuilder
        // is true, so switching to another model needs reBuilder set.
        if(this.modelCacheHelper==null || reBuilder){
            this.modelCacheHelper= ModelCacheContext.getOrCreate(modelId);
        }
        return this.modelCacheHelper;
    }

    @Override
    public void initialize() {
        super.initialize();
        f7Parameter= this.loadF7Parameter(this.getView(),this.getPageCache());
    }

    @Override
    protected void initData() {
        MemberF7Parameter f7Param=this.getF7Parameter();

        // 已选成员：
        if(CollectionUtils.isNotEmpty(f7Param.getSelectIds())){
            // Runs only when preselected ids exist. The map keeps query order, and its size is
            // what the check below compares with the requested count.
            Map<String,List<String>> selectedIds= new LinkedHashMap<String,List<String>>(f7Param.getSelectIds().size());
            QFilter[] filters= new QFilter[]{new QFilter("id","in",f7Param.getSelectedData().keySet())};

            // 查询维度成员：
            Map<Object,DynamicObject> members= BusinessDataServiceHelper.loadFromCache(f7Param.baseEntityNumber(),"id,name,number",filters,null);
            // Rows found in the member entity are tagged A.
            putSelectedMember(selectedIds,members.values(),"A");

            // The period-variable entity is queried with the same id filter only when some
            // requested ids were not found as members. For example, 5 requested ids with 3 members
            // found leads to the variable lookup, and its rows are tagged B.
            if(f7Param.getSelectIds().size()!=selectedIds.size()){
                // 查询期间变量：
                Map<Object,DynamicObject> variables= BusinessDataServiceHelper.loadFromCache("eb_periodvariable","id,name,number",filters,null);
                putSelectedMember(selectedIds,variables.values(),"B");
            }
            // The map must be cached before updateSelected, because updateSelected reads the
            // selection back from the page cache rather than taking it as an argument.
            cacheSelectMember(this.getPageCache(),selectedIds);
            updateSelected();
        }
    }

    /*
       点击
     */
    @Override
    public void listRowClick(ListRowClickEvent evt){
        super.listRowClick(evt);
        rowClick(evt);
    }

    /*
       双击
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt){
        super.listRowDoubleClick(evt);
        rowClick(evt);

        // In single-select mode a double-click confirms the choice. After rowClick has stored the
        // clicked row, the selection is returned at once, unless nothing is selected and selection
        // is mandatory, in which case the form stays open.
        MemberF7Parameter f7Param=this.getF7Parameter();
        if(!f7Param.isMultiSelect()){
            Map<String,List<String>> selected=getSelectedIdsFromCache(this.getPageCache());
            if(selected.isEmpty() && f7Param.isMustSelected())return; // 必录：

            returnSelectedData(this.getView(),f7Param, selected, this.getDataParams());
        }
    }

    /**
     * Extra values handed to returnSelectedData along with the selection; empty here.
     */
    protected Map<String,Object> getDataParams(){
        return Maps.newHashMap();
    }

    /*
        全选
     */
    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event){
        super.ListRowSelectAllEvent(event);
        BillList billList= (BillList)event.getSource();
        // Select-all replaces the whole cached map with the bill list's selected rows, so
        // previously chosen period variables are dropped. With no rows, an empty map is cached.
        Map<String,List<String>> selectedIds= getSelectRows(billList.getSelectedRows());
        cacheSelectMember(this.getPageCache(),selectedIds);
        updateSelected(); // 刷新已选列表
    }

    /*
          清空已选成员
     */
    @Override
    public void ListRowClearAllEvent(EventObject event){
        super.ListRowClearAllEvent(event);
        // Caching null drops every selected entry, both A and B.
        cacheSelectMember(this.getPageCache(),null);
        updateSelected(); // 刷新已选列表
    }

    private void rowClick(ListRowClickEvent evt) {
        MemberF7Parameter f7Param=this.getF7Parameter();
        Map<String,List<String>> selectedIds=this.getSelectedIdsFromCache(this.getPageCache());
        // Single-select starts from an empty map, so a click replaces any member or variable
        // chosen before.
        if(!f7Param.isMultiSelect()){
            selectedIds.clear();// 单选：
        }

        if(evt.getSource() instanceof BillList){
            BillList billList=(BillList)evt.getSource();
            if (billList != null) {
                // Ids are gathered first and removed afterwards, so the map is not changed while
                // it is being iterated. Index 4 holds the source flag, so only bill-list members
                // are dropped and grid-picked variables survive in multi-select mode.
                Set<String> removeIds = new HashSet(selectedIds.size());
                for(Iterator<Map.Entry<String, List<String>>> iter = selectedIds.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<String, List<String>> entry=iter.next();
                    if("A".equals(entry.getValue().get(4))) {
                        removeIds.add(entry.getKey());
                    }
                }
                for (String removeId : removeIds) {
                    selectedIds.remove(removeId);
                }
                // The event's row collection is taken as the list's whole current selection and
                // replaces the removed A entries.
                selectedIds.putAll(getSelectRows(evt.getListSelectedRowCollection()));
            }
        }
        this.cacheSelectMember(this.getPageCache(),selectedIds);
        this.updateSelected(); // 刷新已选列表
    }

    /**
     * Converts list rows into id-keyed entries flagged A, keeping list order. Null or empty input
     * yields an immutable empty map.
     */
    private Map<String,List<String>> getSelectRows(ListSelectedRowCollection rows) {
        if (rows != null && !rows.isEmpty()) {
            Map<String,List<String>> selectedIds= Maps.newLinkedHashMapWithExpectedSize(rows.size());
            for (ListSelectedRow row : rows) {
                String pk = IDUtils.toString(row.getPrimaryKeyValue());
                String number = row.getNumber();
                String name = row.getName();
                // The null slot keeps the flag at index 4, where rowClick looks for it.
                selectedIds.put(pk, Arrays.asList(pk,number,name,null,"A"));
            }
            return selectedIds;
        }
        return Collections.emptyMap();
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        super.selectRowsChange(evt);
        MemberF7Parameter f7Param=this.getF7Parameter();
        Map<String,List<String>> selectedIds=this.getSelectedIdsFromCache(this.getPageCache());
        // Clearing here also removes chosen members, so in single-select mode a variable replaces
        // any earlier pick.
        if(!f7Param.isMultiSelect()){
            selectedIds.clear();// 单选：
        }

        EntryGrid entryGrid=(EntryGrid)evt.getSource();
        if(entryGrid!=null){
            DynamicObjectCollection entryRows= this.getModel().getEntryEntity("entryentity");
            if(entryRows!=null){
                // Rows selected before but not now are removed by var_id. For example, old rows
                // {0,2} and new rows {2,3} remove row 0, then re-put row 2 and add row 3.
                Set<Integer> newSel= new HashSet<Integer> (evt.getNewRows());
                Set<Integer> oldSel=new HashSet<Integer> (evt.getOldRows());
                oldSel.removeAll(newSel);
                for (int rowIndex : oldSel) {
                    DynamicObject variable=entryRows.get(rowIndex);
                    if(variable!=null){
                        selectedIds.remove(variable.getString("var_id"));
                    }
                }

                for (int rowIndex : evt.getNewRows()) {
                    DynamicObject variable=entryRows.get(rowIndex);
                    if(variable!=null){
                        String id=variable.getString("var_id");
                        String number=variable.getString("var_number");
                        String name=variable.getString("var_name");
                        // Grid rows are flagged B, so rowClick leaves them in place.
                        selectedIds.put(id, Arrays.asList(id,number,name,null,"B"));
                    }
                }
            }
        }

        this.cacheSelectMember(this.getPageCache(),selectedIds);
        this.updateSelected(); // 刷新已选列表
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        super.RemoveClick(evt);
        f7Select_remove_click(evt);
    }

    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt){
        Object param=evt.getParam();
        // A null parameter means remove-all: the cache is cleared and both the list and the grid
        // selections are reset.
        if(param==null){
            this.cacheSelectMember(this.getPageCache(),null);
            this.removeSelectRowState(null,null);
        }else{
            Map<String,List<String>> selectedIds=this.getSelectedIdsFromCache(this.getPageCache());
            String removeId=param.toString();
            selectedIds.remove(removeId);
            this.cacheSelectMember(this.getPageCache(),selectedIds);
            // Passes the remaining ids so the grid selection can be rebuilt to match them.
            this.removeSelectRowState(removeId,selectedIds.keySet());
        }
    }

    protected void removeSelectRowState(String rowId,Set<String> selectIds){
        MemberF7Parameter f7Param=this.getF7Parameter();
        // The view-member list or the bill list is chosen by the same isView flag, so the control
        // matches the one shown.
        BillList list=f7Param.isView()?(BillList)this.getControl("viewmembers"):(BillList)this.getControl("billlistap");
        if(rowId==null){
            list.clearSelection();
        }else{
            // Only the removed row id is passed to the list, and the list state is then saved into
            // the page cache through ListCache.
            list.restoreSelection(rowId);
            new ListCache(this.getPageCache()).savePageCache();
        }

        EntryGrid entryGrid=(EntryGrid)this.getControl("entryentity");
        if(entryGrid!=null){
            // The grid's row state is cleared and then rebuilt from the ids still selected, so
            // removing one item keeps the other variables selected.
            entryGrid.clearEntryState();
            if(rowId!=null && selectIds!=null && !selectIds.isEmpty()){
                // The array is sized for all remaining ids, but member ids have no grid row, so
                // index counts only the matches. With 3 ids matching rows 1 and 4, the array is
                // [1,4,0] and the trimmed copy passes [1,4].
                int[] selRows= new int[selectIds.size()];
                DynamicObjectCollection entryRows= this.getModel().getEntryEntity("entryentity");
                int index=0;
                int rowCount=entryRows.size();
                for(int i=0; i<rowCount; i++){
                    if(selectIds.contains(entryRows.get(i).getString("var_id"))){
                        selRows[index++]=i;
                    }
                }
                // 只选中实际匹配到的行
                entryGrid.selectRows(Arrays.copyOf(selRows,index),0);
            }
        }
    }

    /*
        刷新已选列表
     */
    protected void updateSelected(){
        F7SelectedList selectedF7=(F7SelectedList)this.getControl("rightselect");
        Map<String,List<String>> selectedMembers= this.getSelectedIdsFromCache(this.getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<ValueTextItem>(selectedMembers.size());
        // Each item uses the id as its value and shows name followed by number in brackets; for
        // example, name Sales with number 6001 shows as Sales(6001).
        for(List<String> member:selectedMembers.values()){
            valueTextItems.add(new ValueTextItem(member.get(0),member.get(2)+"("+member.get(1)+")"));
        }
        selectedF7.addItems(valueTextItems);
    }

}
