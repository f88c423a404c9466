/*
 * Adapts the web report-query designer for Excel clients. It gives the designer a form view with
 * its own page cache and exposes the dimension layout as AdHocSolutionDimMember lists. Callers put
 * model and dataset ids into the page cache first, then the inherited loading code fills row,
 * column and page dimension data. getSolutionDimObjFromCache converts that data into member
 * entries in row, column, page order. isWebScheme keeps an Excel scheme's saved template so
 * getSolutionDimMembers returns it instead of the cached layout. getF7Select drives the inherited
 * beforeF7Select with a locally built event for one dimension and hands back the view id for
 * ExcelReportQuery.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.excel.report.IExcelOpenReportBaseService;
import kd.epm.eb.formplugin.report.designer.ReportQueryDesigner;
import kd.epm.eb.formplugin.report.designer.ReportQueryDesignerHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

public class ExcelReportQueryDesigner extends ReportQueryDesigner implements IExcelOpenReportBaseService {
    /**
     * Prefix of the page cache id. Each instance appends its own suffix, so cached model, dataset
     * and F7 values are not shared between instances.
     */
    private static String pageCacheId = "Excel_ReportQueryDesigner_F7";

    /**
     * Each instance gets a fresh view and page cache; nothing is loaded until a caller sets model
     * and dataset.
     */
    public ExcelReportQueryDesigner(){
        setView(iniFormView());
    }

    /**
     * Seeds the page cache with the model, dataset and template model strings exactly as given.
     */
    public ExcelReportQueryDesigner(String modelId, String dataSetId, String templateModel){
        setView(iniFormView());
        getPageCache().put("model", modelId);
        getPageCache().put("dataset", dataSetId);
        getPageCache().put("TemplateModel", templateModel);
        // allPoint is cleared so no stale point data is picked up.
        getPageCache().put("allPoint", null);
    }
    @Override
    public ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin) {
        return new ExcelSpreadContainer();
    }

    private IFormView iniFormView(){
        ExcelOpenReportParams openReportParams = new ExcelOpenReportParams();
        openReportParams.setPageCacheId(pageCacheId + "_" + UUID.randomUUID().toString());
        return iniFormView(openReportParams, "eb_reportqueryprocess");
    }

    /**
     * Reloads dataset dimension data for the given model and dataset. It returns the saved members
     * when an "excelSchema" entry sits in the page cache, and members rebuilt from the cache
     * otherwise.
     */
    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param){
        getPageCache().put("model", StringUtil.toString(param.get(ExcelReportQueryCommon.KEY_MODELID)));
        String dataSetId = StringUtil.toString(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        getPageCache().put("dataset", dataSetId);

        //维度和数据集要重新加载
        getPageCache().put("cache_tab", "tab_dimset");
        getPageCache().put(getCurNodeCacheName(), dataSetId);
        loadDatasetDimData();

        //有Excel方案时使用方案中保存的维度信息，否则取缓存
        List<AdHocSolutionDimMember> returns = new ArrayList<>(16);
        if(StringUtils.isEmpty(getPageCache().get("excelSchema"))){
            returns = getSolutionDimObjFromCache();
        } else {
            returns = JSONObject.parseArray(getPageCache().get("excelSchema"), AdHocSolutionDimMember.class);
            // The stored schema is removed after one use, so a later call falls back to the cache.
            getPageCache().remove("excelSchema");
        }

        return returns;
    }

    /**
     * Fills the page info from the template model through the inherited loader, then converts the
     * resulting cache into member entries.
     */
    public List<AdHocSolutionDimMember> loadDimsInfoByTemplateModel(ITemplateModel templateModel) {

        loadPageInfoByTemplateModel(templateModel);

        return getSolutionDimObjFromCache();
    }

    protected void toAddNewTab(){}

    /**
     * The result lists rows, then columns, then page dimensions, and each group numbers its
     * dimension indexes from 0.
     */
    private List<AdHocSolutionDimMember> getSolutionDimObjFromCache(){
        List<AdHocSolutionDimMember> returns = new ArrayList<>(16);
        Map<String, Map<String,String>> dimensionValueMaps = getPointEntry();

        returns.addAll(getSolutionDimObjFromCache(dimensionValueMaps, true));
        returns.addAll(getSolutionDimObjFromCache(dimensionValueMaps, false));
        returns.addAll(getSolutionDimObjFromPage(dimensionValueMaps));

        return returns;
    }

    private List<AdHocSolutionDimMember> getSolutionDimObjFromPage(Map<String, Map<String,String>> dimensionValueMaps){
        List<AdHocSolutionDimMember> returns = new ArrayList<>(16);
        if(dimensionValueMaps == null){
            return returns;
        }

        int i = 0;
        AdHocSolutionDimMember dimMember;
        String dimenstionKey, cache;
        List<Map<String, Object>> memberValueMaps = null;

        for(Map.Entry<String,Map<String,String>> dimensionValueMap : dimensionValueMaps.entrySet()){

            dimenstionKey = dimensionValueMap.getKey();

            // Only point entries whose key contains "_page" are page dimensions; each holds at
            // most one cached member map, wrapped into a one-element list.
            if(!dimensionValueMap.getKey().contains("_page")){
                continue;
            }

            memberValueMaps = null;
            cache = getCache(dimenstionKey);
            if(StringUtils.isNotEmpty(cache)){
                memberValueMaps = new ArrayList(1);
                memberValueMaps.add(SerializationUtils.fromJsonString(cache, Map.class));
            }

            dimMember = getSingleDimMember(i, getType(ExcelDimTypeEnum.PAGE),
                    dimensionValueMaps.get(dimenstionKey),memberValueMaps);
            if(dimMember != null){
                returns.add(dimMember);
            }
            // The index advances even when no member entry is produced for this key.
            i++;

        }

        return returns;
    }


    private List<AdHocSolutionDimMember> getSolutionDimObjFromCache(Map<String, Map<String,String>> dimensionValueMaps, boolean isRow){
        List<AdHocSolutionDimMember> returns = new ArrayList<>(16);
        // Part tab keys for rows or columns come from the inherited designer, and each part
        // contributes the F7 keys of its dimensions.
        List<String> rowParts = getRowColPartTabKeys(isRow);
        if(rowParts == null || dimensionValueMaps == null){
            return returns;
        }

        List<String> f7Keys;
        int i = 0;
        AdHocSolutionDimMember dimMember;
        List<Map<String, Object>> memberValueMaps;
        String cache;

        for(String rowPart : rowParts){
            f7Keys = getCurPartF7Keys(rowPart);
            if(rowParts == null){
                continue;
            }

            for(String f7Key : f7Keys){

                cache = getCache(f7Key);
                // A null cache skips the dimension without advancing i, whereas an empty string
                // still yields a member entry with no member text.
                if(cache == null){
                    continue;
                }

                memberValueMaps = null;
                if(StringUtils.isNotEmpty(cache)){
                    // Row and column caches hold a JSON list of member maps, while page caches
                    // hold a single map.
                    memberValueMaps = SerializationUtils.fromJsonString(cache, List.class);
                }

                dimMember = getSingleDimMember(i, getType(isRow ? ExcelDimTypeEnum.ROW : ExcelDimTypeEnum.COL),
                        dimensionValueMaps.get(getCacheDimenstionKey(f7Key)), memberValueMaps);

                if(dimMember != null){
                    returns.add(dimMember);
                }

                i++;
            }
        }
        return returns;
    }

    /**
     * Returns null without a dimension entry; both the id and the solution id come from the cached
     * "excelSchemaId" that isWebScheme writes.
     */
    private AdHocSolutionDimMember getSingleDimMember(int i, int type, Map<String,String> dimensionValueMap, List<Map<String, Object>> memberValueMaps){
        if(dimensionValueMap == null){
            return null;
        }
        AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
        Long schemId = IDUtils.toLong(getCache("excelSchemaId"));
        dimMember.setType(type);
        dimMember.setId(schemId);
        dimMember.setSolutionId(schemId);
        dimMember.setDimensionId(IDUtils.toLong(dimensionValueMap.get("id")));
        dimMember.setDimensionIndex(IDUtils.toLong(i));
        if(memberValueMaps != null && memberValueMaps.size() > 0){
            StringBuilder members = new StringBuilder();
            // Each member's id, scope and separators are appended in order, and the final
            // character of the built string is then dropped.
            for(Map<String, Object> memberValueMap : memberValueMaps){
                members.append(kd.bos.dataentity.utils.StringUtils.join(memberValueMap.get("id"), ";",
                        memberValueMap.get("scope"),","));
            }
            dimMember.setMember(members.substring(0,members.length()-1));
        }

        return dimMember;
    }

    private String getCacheDimenstionKey(String cacheKey){
        // Keys containing "part" lose their last underscore segment, e.g. "entity_part1" becomes
        // "entity"; other keys are used unchanged.
        if(cacheKey.contains("part")){
            return cacheKey.substring(0, cacheKey.lastIndexOf("_"));
        } else {
            return cacheKey;
        }
    }
    /**
     * Maps a position to its type code; the codes equal the enum's index values, and the fallback
     * is 4.
     */
    private int getType(ExcelDimTypeEnum dimType){
        switch (dimType){
            case COL: return 1;
            case ROW: return 2;
            case PAGE:
            case HIDE: return 4;
        }
        return 4;
    }

    @Override
    protected boolean isWebScheme(DynamicObject querySchemeDy){
        //Excel方案只记下模板参数
        boolean isExcelScheme = "2".equals(querySchemeDy.getString("paramtype"));
        if(isExcelScheme){
            getPageCache().put("excelSchema", querySchemeDy.getString("templatemodel"));
        }

        //重新设置一下当前导入方案id
        getPageCache().put("excelSchemaId",querySchemeDy.getString("id"));

        return !isExcelScheme;
    }

    /**
     * 根据模型、数据集和维度标识构造F7选择事件
     */
    public BeforeF7SelectEvent getF7Select(Long modelId, Long dataSetId, String F7Key, Map<String, Long> out_params){

        //模型和数据集缓存起来
        getPageCache().put("model", modelId.toString());
        getPageCache().put("dataset", dataSetId.toString());

        Map<String, String> baseKeyMap = ReportQueryDesignerHelper.getInstance().getAllF7Map(getModelId(), getDataSetId(), true);
        // The incoming dimension number is mapped back to the designer's F7 key: the first entry
        // whose value matches ignoring case, or the number itself when none matches.
        String f7Name = formDimKey(F7Key, baseKeyMap);
        // Stored so that getBeforeF7Key yields this key when beforeF7Select runs on the event
        // built below.
        getPageCache().put(ExcelReportQueryCommon.KEY_F7Key, f7Name);

        // The view id goes back to the caller through out_params for
        // ExcelReportQuery.queryDimensions.
        out_params.put("viewId", getDimViewId(f7Name, F7Key, dataSetId));

        //初始参数
        ListShowParameter param = new ListShowParameter();
        // The event is built from a new BasedataEdit and an empty ListShowParameter; the caller
        // reads the list filters from the returned event's show parameter.
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(new BasedataEdit(),0, null);
        event.setFormShowParameter(param);
        beforeF7Select(event);

        return event;
    }

    private String formDimKey(String F7Key, Map<String, String> baseKeyMap){
        if(baseKeyMap == null || baseKeyMap.size() == 0){
            return F7Key;
        }
        for(Map.Entry<String, String> entry : baseKeyMap.entrySet()){
            if(entry.getValue().equalsIgnoreCase(F7Key)){
                return entry.getKey();
            }
        }
        return F7Key;
    }

    @Override
    protected String getBeforeF7Key(BeforeF7SelectEvent e) {
        // Always taken from the page cache entry written by getF7Select; the event argument is
        // ignored.
        return getPageCache().get(ExcelReportQueryCommon.KEY_F7Key);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
    }

    /**
     * These lifecycle overrides do nothing and do not call the superclass versions.
     */
    @Override
    public void initialize() {

    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void registerListener(EventObject e) {

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

    }

    @Override
    public String getMutexKey() {
        return null;
    }
}
