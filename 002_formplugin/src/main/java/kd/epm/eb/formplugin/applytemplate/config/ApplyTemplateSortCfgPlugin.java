/*
 * Lets the user reorder the header or entry columns of an apply template in an entry grid, then
 * returns the reordered column list to the parent form. The column list arrives as a JSON custom
 * parameter and is put in the page cache the first time it is read; all later reads and all sort
 * updates use that cached copy. Columns that share a group title are kept together: they are
 * placed next to each other when the grid is filled, clicking one selects the whole group, and a
 * move up or down is repeated when it dropped rows inside a group. After each move, top or bottom
 * operation, the grid's seq values are written back as sort numbers into the cached list, which
 * the confirm button returns.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateSortCfgPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final String KEY_BUTTON_CANCEL = "btncancel";
    private static final String KEY_BUTTON_CONFIRM = "btnconfirm";


    /**
     * Listens to the cancel and confirm buttons and to row clicks on the entry grid. Of the two
     * buttons, only confirm has handling in click.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(KEY_BUTTON_CANCEL, KEY_BUTTON_CONFIRM);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }


    /**
     * Fills the grid when the form is created. Columns are sorted by their stored sort value,
     * regrouped and renumbered from 1. Then the grid's seq values are written back to the cached
     * list, so sort numbers and row order agree from the start.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        List<BaseColumn> baseColumns = this.getBaseColumns();
        this.sortColumnList(baseColumns);
        if(CollectionUtils.isEmpty(baseColumns)){
            return;
        }
        this.renderColumnList(baseColumns);

        this.updateColumnListSort();
    }

    /**
     * Maps each non-empty group title to the keys of the columns that carry it. Only the header or
     * entry columns chosen by the type parameter are included, and columns without a title are
     * left out.
     */
    private Map<String, Set<String>> getGroupTitleMap() {
        List<BaseColumn> baseColumns = this.getBaseColumns();
        Map<String,Set<String>> result = new HashMap<>(16);

        for(BaseColumn baseColumn:baseColumns){
            if(StringUtils.isEmpty(baseColumn.getGrouptitle())){
                continue;
            }

            Set<String> colKeys = result.computeIfAbsent(baseColumn.getGrouptitle(), t -> new HashSet<>(16));

            colKeys.add(baseColumn.getKey());
        }


        return result;
    }

    /**
     * Rebuilds the grid with one row per column. Each column is placed in input order unless it
     * was already placed; right after it, the rest of its group is pulled in, so group members end
     * up next to each other. For example, keys a(g1), b, c(g1) become a, c, b with sort numbers 1,
     * 2, 3. Order within a group follows set iteration, not the input order.
     */
    private void renderColumnList(List<BaseColumn> baseColumns) {
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity",baseColumns.size());

        Map<String,BaseColumn> baseColumnMapBase = new HashMap<>(16);
        for(BaseColumn baseColumn:baseColumns){
            baseColumnMapBase.put(baseColumn.getKey(),baseColumn);
        }

        Map<String, Set<String>> groupTitleMap = this.getGroupTitleMap();

        //按照需要移动的顺序排序
        Map<String,BaseColumn> baseColumnMap = new HashMap<>(16);
        List<BaseColumn> newBaseColumns = new ArrayList<>(16);

        for(BaseColumn baseColumn:baseColumns){
            // Skips a column that was already placed as part of an earlier column's group.
            if(baseColumnMap.get(baseColumn.getKey()) != null){
                continue;
            }

            baseColumnMap.put(baseColumn.getKey(),baseColumn);
            newBaseColumns.add(baseColumn);

            Set<String> colKeys = groupTitleMap.get(baseColumn.getGrouptitle());

            if(CollectionUtils.isEmpty(colKeys)){
                continue;
            }

            for(String colKey:colKeys){
                if(baseColumnMap.get(colKey) != null){
                    continue;
                }

                baseColumnMap.put(colKey,baseColumnMapBase.get(colKey));
                newBaseColumns.add(baseColumnMapBase.get(colKey));
            }
        }


        // Sort numbers start at 1 and are set both on the BaseColumn objects and in the sortnumber
        // field of row i.
        for(int i=0;i<newBaseColumns.size();i++){
            BaseColumn baseColumn = newBaseColumns.get(i);
            int sortNum = i+1;
            baseColumn.setSort(sortNum);
            this.getModel().setValue("fieldname",baseColumn.getTitle(),i);
            this.getModel().setValue("fieldkey",baseColumn.getKey(),i);
            this.getModel().setValue("sortnumber",sortNum,i);
            this.getModel().setValue("grouptitle",baseColumn.getGrouptitle(),i);
        }
    }

    /**
     * Sorts in place by ascending sort value. List.sort is stable, so columns with equal values
     * keep their relative order.
     */
    private void sortColumnList(List<BaseColumn> columns) {
        columns.sort(Comparator.comparingInt(BaseColumn::getSort));
    }

    /**
     * Returns a new list of columns filtered by key prefix: type "main" keeps keys starting with
     * "h_", and any other or missing type keeps keys starting with "e_". A null column list makes
     * requireNonNull throw.
     */
    private List<BaseColumn> getBaseColumns() {
        String type = this.getTypeFromParam();
        ColumnList columnList = this.getColumnListFromParam();
        List<BaseColumn> baseColumns = new ArrayList<>(Objects.requireNonNull(columnList).getColumns());
        if(StringUtils.equals(type,"main")){
            return baseColumns.stream().filter(t -> t.getKey().startsWith("h_")).collect(Collectors.toList());
        }

        return baseColumns.stream().filter(t -> t.getKey().startsWith("e_")).collect(Collectors.toList());
    }

    private String getTypeFromParam() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object type = customParams.get("type");
        return type == null ? "" : type.toString();
    }

    /**
     * Uses the page-cached JSON first, so sort values stored by updateColumnListSort are seen by
     * later reads. On the first call the custom parameter is parsed and cached. Returns null when
     * neither source is present.
     */
    private ColumnList getColumnListFromParam() {
        String columnListStr = this.getPageCache().get("columnList");
        if(StringUtils.isNotEmpty(columnListStr)){
            return  SerializationUtils.fromJsonString(columnListStr, ColumnList.class);
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object columnListObj = customParams.get("columnList");

        if(columnListObj != null){
            ColumnList columnList =
                    SerializationUtils.fromJsonString(columnListObj.toString(), ColumnList.class);

            this.getPageCache().put("columnList", SerializationUtils.toJsonString(columnList));

            return columnList;
        }

        return null;
    }


    /**
     * When the settop or setbottom operation is triggered, runs the matching framework operation
     * (move to top or bottom) on the entry grid.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
        String operateKey = abstractOperate.getOperateKey();
        if(StringUtils.equals(operateKey,"settop")){
            this.setTop();
        }else if(StringUtils.equals(operateKey,"setbottom")){
            this.setBottom();
        }
    }


    private void setTop() {
        SetEntryTop setEntryTop = new SetEntryTop("entryentity", this.getView());
        setEntryTop.invokeOperation();
    }
    private void setBottom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom("entryentity", this.getView());
        setEntryBottom.invokeOperation();
    }


    /**
     * Extends a click on a grouped row to the whole group. If any selected row belongs to a column
     * outside the group, the selection is first reset to the clicked row; then every row whose key
     * is in the group is selected, with focus on the first one. A row without a group title is
     * selected on its own.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();

        EntryGrid entryGrid = this.getControl("entryentity");

        DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", row);
        if(entryentity==null){
            return;
        }
        String grouptitle = entryentity.getString("grouptitle");
        if(StringUtils.isEmpty(grouptitle)){
            entryGrid.selectRows(row);
            return;
        }

        Map<String, Set<String>> groupTitleMap = this.getGroupTitleMap();

        Set<String> colKeys = groupTitleMap.get(grouptitle);

        int[] selectRows = entryGrid.getSelectRows();

        for(int rowIndex:selectRows){
            Object fieldkey = this.getModel().getValue("fieldkey", rowIndex);

            if(fieldkey==null || StringUtils.isEmpty(fieldkey.toString())){
                continue;
            }

            if(!colKeys.contains(fieldkey.toString())){
                entryGrid.selectRows(row);
                break;
            }
        }

        // The array is sized by the group's key count and filled in grid order. For example, a
        // group whose keys sit at rows 2 and 3 gives {2, 3}, with focus on row 2.
        int[] groupTitleRows = new int[colKeys.size()];

        int rowCount = this.getModel().getEntryRowCount("entryentity");

        for(int i=0,j=0;i<rowCount;i++){
            Object fieldkey = this.getModel().getValue("fieldkey", i);

            if(fieldkey==null){
                continue;
            }

            if(colKeys.contains(fieldkey.toString())){
                groupTitleRows[j++]=i;
            }
        }

        entryGrid.selectRows(groupTitleRows,groupTitleRows[0]);
    }

    /**
     * Syncs sort numbers, then looks at the rows around the moved block's new place. If the row
     * above it and the row just below it share a non-empty group title, the block was dropped
     * inside that group and is moved up once more. For example, a row moved up one step from 4 to
     * 3, with rows 2 and 4 both in group g, triggers another move.
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);

        this.updateColumnListSort();

        int[] rowIndexs = e.getRowIndexs();
        List<Integer> steps = e.getSteps();

        int oldRowIndex = rowIndexs[0];
        int step = steps.get(0);
        int newRowIndex = oldRowIndex - step;
        int preRowIndex = newRowIndex -1;
        int nextRowIndex = rowIndexs[rowIndexs.length - 1] - steps.get(steps.size() - 1);


        // When the block reached the first row there is no row above it, so there is nothing to
        // check.
        if(newRowIndex<0 || preRowIndex<0 ){
            return ;
        }

        Object preGroupTitle = this.getModel().getValue("grouptitle", preRowIndex);
        Object nextGroupTitle = this.getModel().getValue("grouptitle", nextRowIndex + 1);


        if(preGroupTitle ==null || nextGroupTitle ==null || StringUtils.isEmpty(preGroupTitle.toString())){
            return;
        }

        if(StringUtils.equals(preGroupTitle.toString(),nextGroupTitle.toString())){

            this.moveEntryUp();
        }
    }

    /**
     * Invokes the framework move-up operation on entryentity, bound to this view.
     */
    private void moveEntryUp(){
        MoveEntryUp moveEntryUp = new MoveEntryUp();

        Map<String, Object> parameter = new HashMap<>(16);
        parameter.put("entryId","entryentity");
        moveEntryUp.setParameter(parameter);
        moveEntryUp.setView(this.getView());
        moveEntryUp.invokeOperation();
    }


    /**
     * Invokes the framework move-down operation on entryentity, bound to this view, for the
     * follow-up move after a move down.
     */
    private void moveEntryDown(){
        MoveEntryDown moveEntryDown = new MoveEntryDown();
        Map<String, Object> parameter = new HashMap<>(16);
        parameter.put("entryId","entryentity");
        moveEntryDown.setParameter(parameter);
        moveEntryDown.setView(this.getView());
        moveEntryDown.invokeOperation();
    }

    /**
     * Brings the cached sort numbers back in line with the grid after rows were moved to the
     * bottom.
     */
    public void afterSetEntryBottom(AfterMoveEntryEventArgs e){
        super.afterMoveEntryUp(e);
        this.updateColumnListSort();
    }
    /**
     * Brings the cached sort numbers back in line with the grid after rows were moved to the top.
     */
    public void afterSetEntryTop(AfterMoveEntryEventArgs e){
        super.afterMoveEntryUp(e);
        this.updateColumnListSort();
    }

    /**
     * Works like the move-up handling: after syncing, if the rows above and just below the moved
     * block's new place share a non-empty group title, the block is moved down once more. For
     * example, a row moved down one step from 2 to 3, with rows 2 and 4 in group g, moves again.
     */
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        this.updateColumnListSort();

        int[] rowIndexs = e.getRowIndexs();
        List<Integer> steps = e.getSteps();

        int oldRowIndex = rowIndexs[0];
        int step = steps.get(0);
        int newRowIndex = oldRowIndex + step;
        int preRowIndex = newRowIndex -1;
        int nextRowIndex = rowIndexs[rowIndexs.length - 1] + steps.get(steps.size() - 1);


        if(newRowIndex<0 || preRowIndex<0 ){
            return ;
        }

        Object preGroupTitle = this.getModel().getValue("grouptitle", preRowIndex);
        Object nextGroupTitle = this.getModel().getValue("grouptitle", nextRowIndex + 1);


        if(preGroupTitle ==null || nextGroupTitle ==null || StringUtils.isEmpty(preGroupTitle.toString())){
            return;
        }

        if(StringUtils.equals(preGroupTitle.toString(),nextGroupTitle.toString())){
            this.moveEntryDown();
        }
    }

    /**
     * Copies each grid row's seq into its sortnumber field and into the sort of the cached column
     * with the same key, then stores the list back in the page cache. The cached list holds every
     * column, header and entry alike, so only the columns shown in the grid change.
     */
    private void updateColumnListSort() {
        ColumnList columnList = this.getColumnListFromParam();
        List<BaseColumn> baseColumns = new ArrayList<>(Objects.requireNonNull(columnList).getColumns());

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");

        for(int i=0;i<entryentity.size();i++){
            DynamicObject dynamicObject = entryentity.get(i);

            Object seq = dynamicObject.get("seq");

            int sortNum = Integer.parseInt(seq.toString());

            this.getModel().setValue("sortnumber",sortNum,i);

            Object fieldKey = dynamicObject.get("fieldkey");

            for(BaseColumn baseColumn : baseColumns){
                String key = baseColumn.getKey();
                if(StringUtils.equals(key,fieldKey.toString())){
                    baseColumn.setSort(sortNum);
                }
            }
        }

        if(CollectionUtils.isNotEmpty(baseColumns)){
            columnList.setColumns(baseColumns);
            this.getPageCache().put("columnList",SerializationUtils.toJsonString(columnList));
        }
    }

    /**
     * Confirm returns the cached column list, with the sort values from the latest sync, to the
     * parent, then closes the view.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();

        String key = control.getKey();

        if(StringUtils.equals(key,KEY_BUTTON_CONFIRM)){
            this.getView().returnDataToParent(this.getColumnListFromParam());
            this.getView().close();
        }
    }

}
