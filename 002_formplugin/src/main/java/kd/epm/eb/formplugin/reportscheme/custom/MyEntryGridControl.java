/*
 * Entry grid control that pages report process rows itself rather than letting the grid page its
 * data. For each page it asks ReportPreparationListPlugin for that page's process ids and the
 * total row count, loads those rows from eb_reportprocess, and sorts them by template number and
 * then by organization tree order. It then clears the entry, creates the rows in one batch and
 * writes the page size, total and start offset into the entry state. After a page change it
 * reselects rows whose process ids appear in the "totalSelect" page cache value, and it stores the
 * current page index in the page cache.
 */
package kd.epm.eb.formplugin.reportscheme.custom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 内存分页的分录控件
 */
public class MyEntryGridControl extends EntryGrid {

    /**
     * Only read and written through its getter and setter here.
     */
    private String cacheId = "" ;
    /**
     * Written into the "scheme" column of every row, so it must be set before a page is rendered.
     */
    private DynamicObject schemeObj ;
    /**
     * Cached after the first successful lookup by getReportPreparationListPlugin.
     */
    private ReportPreparationListPlugin reportPreparationListPlugin;

    public MyEntryGridControl() {
    }

    public DynamicObject getSchemeObj() {
        return schemeObj;
    }

    public void setSchemeObj(DynamicObject schemeObj) {
        this.schemeObj = schemeObj;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }


    /**
     * When a name is given, returns the plugin with that name; otherwise returns the first
     * registered plugin. Returns null if the proxy has no plugins.
     */
    private IFormPlugin getFormPlugin(IFormView view, String pluginName) {
        IFormPlugin plugin = null;
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        if (StringUtils.isNotEmpty(pluginName)) {
            plugin = pluginProxy.getPlugin(pluginName);
        } else if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0) {
            plugin = pluginProxy.getPlugIns().get(0);
        }

        return plugin;
    }

    /**
     * A null lookup result is not cached, so the next call tries the lookup again.
     */
    public ReportPreparationListPlugin getReportPreparationListPlugin() {
        if (reportPreparationListPlugin != null) {
            return reportPreparationListPlugin;
        }
        reportPreparationListPlugin = (ReportPreparationListPlugin) getFormPlugin(getView(), "kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin");
        return reportPreparationListPlugin;
    }

    /**
     * pageIndex starts at 1. For example, pageIndex 3 with pageRows 20 gives startRowIndex 40.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {

        int startRowIndex = (pageIndex - 1) * pageRows;

        //调用ReportPreparationListPlugin的initReportProcessList法
        ReportPreparationListPlugin reportPreparationListPlugin = this.getReportPreparationListPlugin();

        if (reportPreparationListPlugin == null) {
            // This fallback instance is built from the current view, model and page cache and is
            // used only for this call.
            reportPreparationListPlugin = new ReportPreparationListPlugin(this.getView(), this.getView().getModel(), this.getView().getPageCache());
        }

        List<Long> reportListByPage = reportPreparationListPlugin.initReportProcessList(pageIndex, pageRows);
        // The total is the pager's full row count, not the size of this page.
        int rowCount = reportPreparationListPlugin.getReportPreparationListLocalSmall().getTotalRowCount();

        // Returning before the delete leaves the rows already shown in place when the page comes
        // back empty.
        if(CollectionUtils.isEmpty(reportListByPage)){
            return false ;
        }


        //清空分录数据
        deleteEntryData();

        // The set drops duplicate ids and loses the plugin's order; getReportProcessDynamicList
        // sorts the rows again.
        Set<Long> ids = new HashSet<>(reportListByPage);
        List<DynamicObject> reportProcessDynamicList = getReportProcessDynamicList(ids);

        //设置分录页面信息
        this.getModel().beginInit();
        // Resets the count and offset to 0 before the rows are created.
        this.setEntryPageInfo(pageRows,0,0);
        this.getModel().endInit();
        //新增分录数据
        this.getModel().beginInit();
        this.renderEntryByPage(reportProcessDynamicList);
        // Sets the real values after the rows are created, for example page size 20, total 95 and
        // offset 40 for the third page.
        this.setEntryPageInfo(pageRows,rowCount,startRowIndex);
        this.getModel().endInit();


        return true;
    }


    /**
     * Loads the rows for the given ids and sorts them by template number. Rows with the same
     * template number are then ordered by their entity's position in the organization tree.
     */
    public List<DynamicObject> getReportProcessDynamicList(Set<Long> ids) {

        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query("eb_reportprocess",
                "id, template.name, template.id," +
                        "template.number, entity, entity.name, entity.number, status, modifydate, modifier.name, submituser.name, submitentity.name, submitdate, approvebill",
                filter.toArray());
        //获取组织树顺序
        ReportPreparationListPlugin listPlugin = getReportPreparationListPlugin();
        // Without the list plugin there is no tree order, and rows with the same template number
        // keep their query order.
        Map<Long, Integer> orgSeqOfDeep = listPlugin == null ? null : listPlugin.getOrgSeqOfDeep();

        List<DynamicObject> collect = reportProcessDynamicList.stream().sorted((o1, o2) -> {
            int i = -1;
            String templateNum1 = o1.getString("template.number");
            String templateNum2 = o2.getString("template.number");
            // If either template number is empty, o1 is placed first.
            if(StringUtils.isEmpty(templateNum1) || StringUtils.isEmpty(templateNum2)){
                return i;
            }
            i = templateNum1.compareTo(templateNum2);
            if (i==0) {
                if (orgSeqOfDeep==null) {
                    return i;
                }
                //同一模板按组织树顺序排序
                Integer entitySeq1 = orgSeqOfDeep.get(o1.getLong("entity"));
                Integer entitySeq2 = orgSeqOfDeep.get(o2.getLong("entity"));
                if (entitySeq1 != null && entitySeq2 != null) {
                    return entitySeq1.compareTo(entitySeq2);
                }
            }
            return i;
        }).collect(Collectors.toList()) ;

        return collect ;

    }



    @Override
    public void setPageRows(int rows) {
        if(onFetchPageData(1, rows)) {
            super.setPageRows(rows);
            this.getView().updateView(this.getKey());
            selectRow(0);
        }
    }

    /**
     * Fills one existing row at the given index through setValue. The two date fields are
     * formatted and set only when they are not blank.
     */
    public void renderEntryByPage(DynamicObject processObj,int index ){

        //流程分录行
        this.getModel().setValue("scheme",this.schemeObj,index);
        this.getModel().setValue("process",processObj.getLong("id"),index) ;
        this.getModel().setValue("reportnumber",processObj.getString("template.number"),index);
        this.getModel().setValue("reportname",processObj.getString("template.name"),index);
        this.getModel().setValue("entityname",processObj.getString("entity.name"),index)  ;
        this.getModel().setValue("status", this.getBgTaskStateDesc(processObj.getString("status")),index);
        String modifydate = processObj.getString("modifydate");
        if (StringUtils.isNotBlank(modifydate)) {
            this.getModel().setValue("modifydate", DateTimeUtils.formatFromStr(modifydate),index);

        }
        this.getModel().setValue("modifier",processObj.getString("modifier.name"),index);
        this.getModel().setValue("submituser",processObj.getString("submituser.name"),index);
        this.getModel().setValue("submitentity",processObj.getString("submitentity.name"),index);
        String submitdate = processObj.getString("submitdate");
        if (StringUtils.isNotBlank(submitdate)) {
            this.getModel().setValue("submitdate", DateTimeUtils.formatFromStr(submitdate),index);
        }
        this.getModel().setValue("approvebill",processObj.getLong("approvebill"),index) ;

    }

    /**
     * Creates all rows in one batch call instead of one setValue call per cell.
     */
    public void renderEntryByPage( List<DynamicObject> reportProcessDynamicList ){

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Twelve columns, whose order must match the twelve values in each addRow array below.
        TableValueSetter vs = new TableValueSetter(new String[]{"scheme" ,"process", "reportnumber", "reportname", "entityname", "status", "modifydate", "modifier", "submituser", "submitentity", "submitdate", "approvebill"});
        int i = 0;
        for (DynamicObject processObj:reportProcessDynamicList) {
            vs.addRow(new Object[]{this.schemeObj, processObj.getLong("id"), processObj.getString("template.number"), processObj.getString("template.name"),
                    processObj.getString("entity.name"), this.getBgTaskStateDesc(processObj.getString("status")), DateTimeUtils.formatFromStr(processObj.getString("modifydate")),
                    processObj.getString("modifier.name"), processObj.getString("submituser.name"), processObj.getString("submitentity.name"), processObj.getString("submitdate"),
                    processObj.getLong("approvebill") });
        }
        // Writes to "billlist_entity" whatever this control's key is.
        model.batchCreateNewEntryRow("billlist_entity" ,vs);

    }


    /**
     * Maps a status number to its BgTaskStateEnum name, and returns an empty string when nothing
     * matches, including a null status.
     */
    private String getBgTaskStateDesc(String status){
        for(BgTaskStateEnum value:BgTaskStateEnum.values()){
            if(StringUtils.equals(value.getNumber(),status)){
                return value.getName() ;
            }
        }
        return "" ;
    }

    /**
     * Stores the three paging values under this control's key in the data entity state, which is
     * what the pager reads.
     */
    public  void setEntryPageInfo(int pageSize,int rowCount,int startRowIndex){

        DynamicObject billObj = this.getModel().getDataEntity(true);
        billObj.getDataEntityState().setEntryPageSize(this.getKey(),pageSize);
        billObj.getDataEntityState().setEntryRowCount(this.getKey(),rowCount);
        billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(),startRowIndex);
    }

    public void deleteEntryData(){
        this.getModel().deleteEntryData(this.getKey());
    }

    /**
     * pageIndex here starts at 0. Rows are selected by absolute index: pageIndex 2, page size 20
     * and local row 3 give 43.
     */
    public void selectRow(int pageIndex) {
        int pageRow = getPageRow();
        IPageCache pageCache = this.getView().getPageCache();
        String totalSelect = pageCache.get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            // "totalSelect" holds a Base64-serialized set of selected process ids; when it is
            // absent, the empty set selects nothing.
            processIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(this.key);
        List<Integer> containIndex = new ArrayList<>(16);
        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if (dynamicObject == null) {
                continue;
            }

            long processId;
            // The template entry keeps its process in "tprocess", and other entries keep it in
            // "process".
            if (StringUtils.equals("template_entity", this.key)) {
                processId = dynamicObject.getLong("tprocess.id");
            } else {
                processId = dynamicObject.getLong("process.id");
            }

            if (processIds.contains(processId)) {
                containIndex.add(pageIndex * pageRow + j);
            }
        }
        if (containIndex.size() > 0) {
            int[] rows = new int[containIndex.size()];
            for (int i = 0; i < containIndex.size(); i++) {
                rows[i] = containIndex.get(i);
            }
            // The first matching row becomes the focused row; no selection call is made when
            // nothing matches.
            this.selectRows(rows, rows[0]);
        }
    }



    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        this.getView().updateView(this.getKey());
        selectRow(pageIndex - 1);
        this.getView().getPageCache().put("currentPageIndex",String.valueOf(pageIndex)) ;
    }







}
