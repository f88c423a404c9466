/*
 * Keeps the per-template dimension property scheme (eb_dimproperty records) in step with the
 * spreadsheet template model: it creates, fills, reads and deletes scheme records and converts
 * them to and from flat string maps (key, id, name, number, dimid, dimname, dimnum, dseq) and
 * PropertyObj lists. Those maps are the shared format: the record builders group them by "dimid",
 * and the filters group or match them by "dimid" or "dimnum". Other helpers work out where
 * dimensions sit in a row or column area once property columns are placed after them, and mark
 * spreadsheet cells as property cells. updateDimProperty uses getDimMemsMap and the property
 * services to refresh property names and member property values inside an ITemplateModel. The
 * remaining helpers copy member quote rows from source templates to target templates and build a
 * template model from a template record.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static and the class keeps no fields, so calls share no state apart from the
 * records they read and write.
 */
public class TemplateHelper {

    /**
     * 校验模板关联方案的单据是否存在
     * @param templateId 模板id
     * @return 结果
     */
    public static List<Long> isExistsPropertySetDy(long templateId){
        // Stays empty when no scheme record references the template, so callers can test for an
        // empty list instead of null.
        List<Long> pkIds = new ArrayList<>(16);
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("template","=",templateId));
        // Primary keys come back as plain objects; each is parsed through its string form, so a
        // key that is not numeric would throw NumberFormatException.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("eb_dimproperty",filters.toArray(new QFilter[filters.size()]),"",1);
        if(pks != null && pks.size()>0){
            pkIds = pks.stream().map(pk->Long.parseLong(pk.toString())).collect(Collectors.toList());
        }
        return pkIds;
    }

    /**
     * 创建新的单据dy
     * @param modelId 模型id
     * @param f7items 维度属性列表
     * @param templateId 模板id
     * @param arenRange 行列设置json
     * @return 维度属性单据数据
     */
    public static DynamicObject createDimPropertyDy(List<Map<String,String>> f7items, Long templateId, String arenRange, Long modelId){
        MainEntityType type = EntityMetadataCache.getDataEntityType("eb_dimproperty");
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        // The object is only built in memory here and nothing is saved; name and number are a
        // single space, status is "C" and enable is "1", and the creator and modifier are the
        // current user with one shared timestamp.
        DynamicObject f7itemDy = new DynamicObject(type);
        f7itemDy.set("model_id",modelId);
        f7itemDy.set("template_id",templateId);
        f7itemDy.set("arearange",arenRange);
        f7itemDy.set("name"," ");
        f7itemDy.set("number"," ");
        f7itemDy.set("status","C");
        f7itemDy.set("enable","1");
        f7itemDy.set("modifier",userId);
        f7itemDy.set("modifytime",now);
        f7itemDy.set("creator",userId);
        f7itemDy.set("createtime",now);

        // The entry and subentry rows are filled by the same routine that modifyDimPropertyDy
        // uses, so new and edited records have the same layout.
        addDimPropertyData(f7items,f7itemDy);
        return f7itemDy;
    }

    /**
     * 编辑并保存dy
     * @param f7items 维度属性列表
     * @param f7itemDy 维度属性dy
     * @return 编辑后 维度属性dy
     */
    public static DynamicObject modifyDimPropertyDy(List<Map<String,String>> f7items, DynamicObject f7itemDy){
        // Every existing dimension entry is dropped and rebuilt from f7items, so this replaces the
        // scheme's properties rather than merging with them; the caller still has to save the
        // object.
        addDimPropertyData(f7items,f7itemDy);
        return f7itemDy;
    }

    /**
     * 添加数据到dy
     * @param f7items 维度属性
     * @param f7itemDy 单据
     */
    public static void addDimPropertyData(List<Map<String,String>> f7items, DynamicObject f7itemDy){
        // Collectors.groupingBy throws NullPointerException if an item has no "dimid". The groups
        // sit in a hash map, so dimension entries are not written in input order, but each group
        // keeps its items in input order.
        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream().collect(Collectors.groupingBy(f7item -> f7item.get("dimid")));

        DynamicObjectCollection dimEntries = f7itemDy.getDynamicObjectCollection("entryentity");
        // Clearing first lets the method run on a record that is already loaded without leaving
        // old dimension entries behind.
        dimEntries.clear();

        for(Map.Entry<String,List<Map<String,String>>> f7itemMap : f7itemDimMap.entrySet()){
            DynamicObject dimEntry = dimEntries.addNew();
            // The grouping key is the dimension id as text, so it must parse as a long.
            dimEntry.set("dimension_id",Long.parseLong(f7itemMap.getKey()));
            DynamicObjectCollection propertyEntries = dimEntry.getDynamicObjectCollection("subentryentity");
            for (int index = 0; index < f7itemMap.getValue().size(); index++) {
                DynamicObject propertyEntry = propertyEntries.addNew();
                propertyEntry.set("customproperty_id",f7itemMap.getValue().get(index).get("id"));
                // dseq restarts at 0 in each dimension. For example, items A (dim 1), B (dim 2)
                // and C (dim 1) give dim 1 the subentries A with dseq 0 and C with dseq 1, and
                // give dim 2 the subentry B with dseq 0. getF7ItemByDy sorts by dseq to get this
                // order back.
                propertyEntry.set("dseq",index);
            }
        }
    }


    /**
     * 根据dy获取将其转化为kv结构
     * @param dimPropertySetDy 根据已有方案进行转化
     * @return
     */
    public static List<Map<String,String>> getF7ItemByDy(DynamicObject dimPropertySetDy) {
        List<Map<String,String>> f7items = new ArrayList<>(16);

        // A missing record gives an empty list, the same result as a record with no entries.
        if(dimPropertySetDy == null){
            return f7items;
        }
        DynamicObjectCollection dimEntries = dimPropertySetDy.getDynamicObjectCollection("entryentity");
        for(DynamicObject dimEntry : dimEntries){
            DynamicObjectCollection propertyEntries = dimEntry.getDynamicObjectCollection("subentryentity");
            // Sorting by the stored dseq gives back the order addDimPropertyData wrote, whatever
            // order the subentries were loaded in.
            List<DynamicObject> rowDys = propertyEntries.stream().sorted(Comparator.comparing(rowEntry -> rowEntry.getInt("dseq"))).collect(Collectors.toList());
            for (DynamicObject propertyEntry : rowDys){
                DynamicObject propertyDy = propertyEntry.getDynamicObject("customproperty");
                // Subentries whose custom property reference does not resolve are skipped, so the
                // list can be shorter than the stored subentries.
                if(propertyDy!=null){
                    Map<String,String> propertyMap = getF7ItemMap(propertyDy);
                    f7items.add(propertyMap);
                }
            }
        }
        return f7items;
    }

    /**
     * 获取F7item的kv结构
     * @param propertyDy 维度属性dy
     * @return kv
     */
    public static Map<String,String> getF7ItemMap(DynamicObject propertyDy) {
        // The key has the form "dimensionId#propertyId", for example "100#200" for property 200 of
        // dimension 100. getF7itemsByPropertyObj builds keys in the same form, so items from
        // either source can be compared by key.
        String keyStr = propertyDy.getString("dimension_id")+"#"+propertyDy.getString("id");
        String id = propertyDy.getString("id");
        String name = propertyDy.getString("name");
        String number = propertyDy.getString("number");
        // This requires the property's dimension reference to be present, because its id, name and
        // number are read straight from it.
        String dimId = propertyDy.getDynamicObject("dimension").getString("id");
        String dimName = propertyDy.getDynamicObject("dimension").getString("name");
        String dimNum = propertyDy.getDynamicObject("dimension").getString("number");
        String dseq = propertyDy.getString("dseq");
        return getF7ItemMap(keyStr,id,name,number,dimId,dimName,dimNum,dseq);
    }

    /**
     * 获取F7item的kv结构的String
     * @param key
     * @param id
     * @param name
     * @param number
     * @param dimId
     * @param dimName
     * @param dimNum
     * @param dseq
     * @return
     */
    public static Map<String,String> getF7ItemMap(String key,String id,String name,
                                                  String number,String dimId,
                                                  String dimName,String dimNum,String dseq) {
        // A LinkedHashMap keeps the eight keys in insertion order for anything that walks the map.
        Map<String, String> f7item = new LinkedHashMap<>(16);
        f7item.put("key",key);
        f7item.put("id",id);
        f7item.put("name",name);
        f7item.put("number",number);
        f7item.put("dimid",dimId);
        f7item.put("dimname",dimName);
        f7item.put("dimnum",dimNum);
        f7item.put("dseq",dseq);

        return f7item;
    }

    /**
     * Both "entity" and "sign" hold the dimension's member model, "panel" is always empty, and
     * "seq" is the dimension's dseq as text. filterF7itemsByDim matches items against the "number"
     * key of maps like these.
     */
    public static Map<String,String> getDimItemMap(IDimension dimension){
        Map<String,String> result = new HashMap<>(16);
        result.put("id", dimension.getId() + "");
        result.put("name", dimension.getName());
        result.put("number", dimension.getNumber());
        result.put("entity", dimension.getMemberModel());
        result.put("seq", String.valueOf(dimension.getDSeq()));
        result.put("sign", dimension.getMemberModel());
        result.put("panel", "");
        return result;
    }


    /**
     * 获取f7items
     * @param propertyMap sheet维度属性Map
     * @param modelId 模型id
     * @return
     */
    public static List<Map<String,String>> getF7itemsByPropertyObj(Map<String, List<PropertyObj>> propertyMap, Long modelId){
        List<Map<String,String>> result = new ArrayList<>(16);

        // The dimension for each map key is resolved through the model's cache, so every key in
        // propertyMap must be a value that this cache lookup accepts.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (Map.Entry<String, List<PropertyObj>> property : propertyMap.entrySet()){
            Dimension dimension = modelCacheHelper.getDimension(property.getKey());
            for (PropertyObj propertyObj : property.getValue()){
                // The key is built in the same "dimensionId#propertyId" form as in
                // getF7ItemMap(DynamicObject), so items made here match items read from a saved
                // scheme.
                String key = dimension.getId() + "#" + propertyObj.getId();
                Map<String,String> f7itemMap = getF7ItemMap(key,propertyObj.getId()+"",propertyObj.getName(),
                        propertyObj.getName(),dimension.getId()+"",dimension.getName(),dimension.getNumber(),propertyObj.getDseq()+"");
                result.add(f7itemMap);
            }
        }
        return result;
    }


    /**
     * 根据模板id删除对应的维度属性记录
     * @param templateIds 模板id
     */
    public static void delDimproperty(List<Long> templateIds){
        List<QFilter> filters = new ArrayList<>(16);
        // One delete call removes every scheme record whose template is in the list, so several
        // templates can be cleaned up together.
        filters.add(new QFilter("template","in",templateIds));
        DeleteServiceHelper.delete("eb_dimproperty",filters.toArray(new QFilter[filters.size()]));
    }

    /**
     * 获取维度属性列表
     * @param allDimPropertys 所有维度的属性列表
     * @param f7items 当前模板维度属性
     * @return 交集属性列表
     */
    public static Map<Long,List<PropertyObj>> getDimPropertys(Map<Long,List<PropertyObj>> allDimPropertys, List<Map<String,String>> f7items){
        // Only dimensions that appear in f7items are considered, so the result is the intersection
        // of the template's scheme and the model's current properties.
        Map<Long,List<PropertyObj>> result = new LinkedHashMap<>(16);

        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream().collect(Collectors.groupingBy(f7item -> f7item.get("dimid")));
        for (Map.Entry<String,List<Map<String,String>>> dimPropertyMaps: f7itemDimMap.entrySet()){
            Long dimId = Long.parseLong(dimPropertyMaps.getKey());
            // A dimension is left out entirely when the model has no property list for it, or an
            // empty one. A dimension that is present but none of whose ids still exist gets an
            // empty list instead.
            if(allDimPropertys.containsKey(dimId) && (allDimPropertys.get(dimId).size()!=0) && (dimPropertyMaps.getValue().size()!=0)){
                // Collectors.toMap throws IllegalStateException if one dimension's property list
                // holds the same id twice.
                Map<Long,PropertyObj> allPropertyMap = allDimPropertys.get(dimId).stream().collect(Collectors.toMap(property -> property.getId(), property -> property));
                List<PropertyObj> propertyList = new ArrayList<>(16);
                List<Map<String,String>> dimPropertys = dimPropertyMaps.getValue();
                // The result follows the scheme's item order, not the model's. For example, items
                // with ids 5 and 3, checked against model properties 3, 4 and 5, give [5, 3]. Ids
                // the model no longer has are dropped.
                for (Map<String,String> dimPropertyMap : dimPropertys){
                    Long propertyId = Long.parseLong(dimPropertyMap.get("id"));
                    if(allPropertyMap.containsKey(propertyId)){
                        propertyList.add(allPropertyMap.get(propertyId));
                    }
                }
                result.put(dimId, propertyList);
            }
        }
        return result;
    }

    /**
     * 根据当前模型的全部属性过滤掉，当前模板属性列表 获得交集属性
     * @param allDimPropertys 全部维度属性列表
     * @param f7items 当前模板属性列表
     * @return
     */
    public static Map<String,List<PropertyObj>> filterDimPropertysByNum(Map<String,List<PropertyObj>> allDimPropertys, List<Map<String,String>> f7items){
        Map<String,List<PropertyObj>> result = new LinkedHashMap<>(16);

        // Same intersection as getDimPropertys, but items are grouped and looked up by the
        // dimension number in "dimnum" instead of the dimension id.
        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream().collect(Collectors.groupingBy(f7item -> f7item.get("dimnum")));
        for (Map.Entry<String,List<Map<String,String>>> dimPropertyMaps: f7itemDimMap.entrySet()){
            String dimNum = dimPropertyMaps.getKey();
            if(allDimPropertys.containsKey(dimNum) && (allDimPropertys.get(dimNum).size()!=0) && (dimPropertyMaps.getValue().size()!=0)){
                Map<Long,PropertyObj> allPropertyMap = allDimPropertys.get(dimNum).stream().collect(Collectors.toMap(property -> property.getId(), property -> property));
                List<PropertyObj> propertyList = new ArrayList<>(16);
                List<Map<String,String>> dimPropertys = dimPropertyMaps.getValue();
                for (Map<String,String> dimPropertyMap : dimPropertys){
                    Long propertyId = Long.parseLong(dimPropertyMap.get("id"));
                    if(allPropertyMap.containsKey(propertyId)){
                        propertyList.add(allPropertyMap.get(propertyId));
                    }
                }
                result.put(dimNum, propertyList);
            }
        }
        return result;
    }

    /**
     * 根据模型获取的当前模板维度项匹配维度属性列表
     * @param allF7items 全部维度属性列表
     * @param curDims 当前模型的全部维度
     * @param isExists 属性在不在curDims中
     * @return
     */
    public static List<Map<String,String>> filterF7itemsByDim(List<Map<String,String>> allF7items,List<Map<String,String>> curDims, Boolean isExists){
        // With isExists true, only items whose "dimnum" is among curDims' "number" values are
        // kept; with false, only the others. Calling it once with each flag splits allF7items into
        // two parts that do not overlap. For example, curDims {Account} and items on Account and
        // Entity give [Account item] for true and [Entity item] for false. A null isExists throws
        // NullPointerException on unboxing.
        List<String> dimNums = curDims.stream().map(dim->dim.get("number")).collect(Collectors.toList());
        List<Map<String,String>> curF7Items = new ArrayList<>(16);
        for (Map<String,String> f7Item : allF7items){
            if(isExists && dimNums.contains(f7Item.get("dimnum"))){
                curF7Items.add(f7Item);
            }else if( (!isExists) && (!dimNums.contains(f7Item.get("dimnum"))) ){
                curF7Items.add(f7Item);
            }
        }
        return curF7Items;
    }

    public static Boolean checkPropertyCell(ECell cell){
        //属性行
        Boolean isProperty = false;
        // A cell counts as a property cell only when its "isproperty" user object has the string
        // form "1", which is the value setPropertyCellUserObject writes. A null cell or a cell
        // with no user objects gives false.
        if(cell != null && cell.getUserObject() !=null  && (cell.getUserObject("isproperty") != null) && ("1".equals(cell.getUserObject("isproperty").toString())) ){
            isProperty = true;
        }
        return isProperty;
    }


    /**
     * A null cell is ignored. The markers written here are what checkPropertyCell and later cell
     * handling read to tell property cells apart from dimension cells.
     */
    public static void setPropertyCellUserObject(ECell propertyCell, String dimNum, String memNum, String typeNum, String typeName, String properytNum){
        if(propertyCell == null){
            return;
        }
        //属性行
        propertyCell.setUserObject("isproperty", "1");
        //维度编码
        propertyCell.setUserObject("dimnum", dimNum);
        //父维成员编码
        propertyCell.setUserObject("memnum", memNum);
        //属性编码
        propertyCell.setUserObject("typenum", typeNum);
        //属性名称
        propertyCell.setUserObject("typename", typeName);
        //以前的属型值编码
        propertyCell.setUserObject("properytnum", properytNum);
    }


    /**
     * 获取维度所在行或者列的位置
     * @param rowDims
     */
    public static Map<String,Integer> getDimPosMap(List<String> rowDims,Map<String,List<PropertyObj>> propertyMap){
        // Each dimension's position is its index plus the number of property columns of every
        // dimension listed before it. For example, rowDims [A, B, C], where A has 2 properties and
        // B has none, gives A=0, B=3 and C=4.
        Map<String,Integer> dimsIndex = new LinkedHashMap<>(16);
        if(rowDims == null || rowDims.size()==0){
            return dimsIndex;
        }
        int propertyCount = 0;
        for(int i=0;i<rowDims.size();i++){
            int curPos = i + propertyCount;
            dimsIndex.put(rowDims.get(i),curPos);
            // A dimension with no entry in propertyMap, or a null propertyMap, adds no property
            // columns.
            if(propertyMap != null  && propertyMap.get(rowDims.get(i))!=null ){
                propertyCount += propertyMap.get(rowDims.get(i)).size();
            }
        }
        return dimsIndex;
    }

    /**
     * 获取两个维度的相对位置
     * @param stratDim 开始维度
     * @param endDim 结束维度
     * @param dimIndexMap 维度位置Map
     * @return
     */
    public static int getDimRelationPos(String stratDim,String endDim,Map<String,Integer> dimIndexMap){
        // Integer.MAX_VALUE is returned when either dimension is missing from the map.
        int pos = Integer.MAX_VALUE;
        if(!dimIndexMap.containsKey(stratDim) || !dimIndexMap.containsKey(endDim) ){
            return pos;
        }
        int start = -1, end = -1;
        for(Map.Entry<String,Integer> dimPos : dimIndexMap.entrySet()){
            // Because this is an if/else-if, when both names are the same dimension only start is
            // set and the method returns Integer.MAX_VALUE.
            if(stratDim.equals(dimPos.getKey())){
                start = dimPos.getValue();
            } else if(endDim.equals(dimPos.getKey())){
                end = dimPos.getValue();
            }
            if(start!=-1 && end!=-1){
                break;
            }
        }
        if(start != -1 && end != -1){
            // The result is start minus end and is negative when the start dimension comes first.
            // With the positions A=0 and C=4 from getDimPosMap, going from A to C gives -4.
            pos = start - end;
        }
        return pos;
    }

    /**
     * 获取操作Pos处的Dim维度，
     * @param dimPosMap
     * @param pos
     * @return
     */
    public static String getDimNumByPos(Map<String,Integer> dimPosMap,int pos){
        // An empty string is returned for a null or empty map; otherwise the result is always one
        // of the map's keys.
        String dim = "";
        if(dimPosMap == null || dimPosMap.size()==0){
            return dim;
        }
        //1.转换为List
        List<Map.Entry<String,Integer>> list = new ArrayList<>(dimPosMap.entrySet());
        //排序数组
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>(){
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                //按升序排列
                return o1.getValue().compareTo(o2.getValue());
            }

        });

        //按pos找维度，返回最接近小的维度
        String befDim = null;
        //遍历数组，如果当前维度的Pos大目标Pos
        for(Map.Entry<String,Integer> dimPosKV : list){
            // This finds the dimension with the largest position not greater than pos. With A=0,
            // B=3 and C=4: pos 2 gives A, pos 3 gives B, and pos 9 gives C. A pos before the first
            // position, such as -1, gives the first dimension.
            if(dimPosKV.getValue() > pos){
                // befDim is empty only while the first entry is being checked, and that is why the
                // first dimension is returned for a pos before it.
                return StringUtils.isEmpty(befDim)?dimPosKV.getKey():befDim;
            }
            befDim = dimPosKV.getKey();
        }
        return befDim;
    }


    /**
     * 联动属性下拉框组件，赋值
     * @param billEditor 联动下拉组件
     * @param dataSource 数据
     * @param isBlankItem 是否存在空白选项
     * @param blankName 空白选项名称
     */
    public static void fillCombo(ComboEdit billEditor, Map<String, String> dataSource, boolean isBlankItem, String blankName) {
        // The combo's item list is replaced completely. The optional blank item with value ""
        // comes first, then one item per entry in the map's iteration order. All captions are in
        // the default language only.
        List<ComboItem> billItems = new ArrayList<>(16);
        if (isBlankItem) {
            ComboItem blankItem = new ComboItem();
            blankItem.setValue("");
            blankItem.setCaption(new LocaleString(Lang.defaultLang().toString(), blankName));
            billItems.add(blankItem);
        }

        for (Map.Entry<String, String> kvPair : dataSource.entrySet()) {
            ComboItem billItem = new ComboItem();
            billItem.setValue(kvPair.getKey());
            billItem.setCaption(new LocaleString(Lang.defaultLang().toString(), kvPair.getValue()));
            billItems.add(billItem);
        }
        billEditor.setComboItems(billItems);
    }

    /**
     * 获取模板的维度成员列表
     * @param templateModel
     * @return
     */
    public static Map<String, List<String>> getRowColDimMemsMap(ITemplateModel templateModel) {
        Map<String, List<String>> memsMap = new HashMap<>(16);
        // A null model or missing partition setting gives an empty map, the same result as a
        // template without any row or column dimensions.
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return memsMap;
        }
        List<RowColPartition> rowColPartitions = new ArrayList<>(16);
        // Row partitions are added before column partitions, and members of the same dimension
        // found in both are merged into one list.
        rowColPartitions.addAll(templateModel.getPartitionSetting().getRowPartition());
        rowColPartitions.addAll(templateModel.getPartitionSetting().getColPartition());
        //行维度成员列表
        memsMap = TemplateHelper.getDimMemsMap(rowColPartitions);
        return memsMap;
    }

    /**
     * 更新模板的维度属性名称及成员属性值
     * @param templateModel
     * @return 是否存在维度属性
     */
    public static boolean updateDimProperty(ITemplateModel templateModel) {
        // A false result means nothing in the model was changed.
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return false;
        }
        //获取所有的行列分区
        List<RowColPartition> rowColPartitions = new ArrayList<>(16);
        rowColPartitions.addAll(templateModel.getPartitionSetting().getRowPartition());
        rowColPartitions.addAll(templateModel.getPartitionSetting().getColPartition());

        //获取维度的成员列表（去重后的列表）
        Map<String, List<String>> memsMap = TemplateHelper.getDimMemsMap(rowColPartitions);
        //获取维度
        List<String> rowColDims = memsMap.keySet().stream().collect(Collectors.toList());
        //获取属性全集{dimNum:[ProObjList]}
        Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(), rowColDims);

        //获取行列维度列表
        List<IDimension> rowColDimensions = new ArrayList<>(16);
        // Column dimensions are handled before row dimensions, and each dimension's property
        // entries are renamed to the current names with the same number.
        rowColDimensions.addAll(templateModel.getAreaRangeEntry().getColdimensions());
        rowColDimensions.addAll(templateModel.getAreaRangeEntry().getRowdimensions());
        boolean hasProp = false;
        for(IDimension dimension : rowColDimensions){
            String dimNum = dimension.getNumber();
            // hasProp turns true only when some dimension with loaded property data has at least
            // one property entry; without one, member property values are left alone.
            if(propertyMap.containsKey(dimNum) && dimension.getPropertyEntries() != null){
                for (PropertyEntry propertyEntry : dimension.getPropertyEntries()){
                    setDimensionPropertyName(propertyEntry,propertyMap.get(dimNum));
                    hasProp = true;
                }
            }
        }
        if(!hasProp){
            return false;
        }

        //维度属性：{ dimNum: {memNum:[PropertyMemObj]} }
        Map<String,Map<String,List<PropertyObj>>> memPropertyMap = DimPropertyHelper.getNewPropertyDimMap(memsMap,templateModel.getModelId());

        String dimnum="", memnum="";
        //通过单元格的数据对其进行关联赋值
        for (RowColPartition rowColPartition : rowColPartitions) {
            for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                dimnum = rowColDimensionEntry.getDimension().getNumber();
                for (IDimensionMember dimensionMember : rowColDimensionEntry.getMembers()) {
                    memnum = dimensionMember.getNumber();
                    //循环单元格
                    for (int propertyIndex = 0; propertyIndex < dimensionMember.getPropertyValueEntries().size(); ++propertyIndex) {
                        PropertyEntry curPropertyEntry = rowColDimensionEntry.getDimension().getPropertyEntries().get(propertyIndex);
                        // A null property entry skips its slot and leaves the member's value
                        // unchanged.
                        if(curPropertyEntry == null){
                            continue;
                        }
                        String propertyTypenum = curPropertyEntry.getNumber();
                        // An empty property member number is passed, so the match depends only on
                        // dimension, member and property number.
                        String propertyMemnum = "";
                        PropertyMemObj propertyMemObj = DimPropertyHelper.getMatchPropertyObj(dimnum, memnum, propertyTypenum, propertyMemnum, memPropertyMap);
                        PropertyValueEntry propertyValueEntry = dimensionMember.getPropertyValueEntries().get(propertyIndex);

                        //1.如果属性值不为空
                        if(propertyMemObj != null){
                            //1.1 如果num一样则直接替换name
                            if ((propertyValueEntry != null)&&(propertyValueEntry.getNumber().equals(propertyMemObj.getNumber()))) {
                                propertyValueEntry.setName(propertyMemObj.getName());
                            } else {
                                //1.2 否则，替换掉新的
                                PropertyValueEntry newPropertyEntry = new PropertyValueEntry(propertyMemObj.getId(),
                                    propertyMemObj.getName(),
                                    propertyMemObj.getNumber(),
                                    10);
                                newPropertyEntry.setDseq(propertyMemObj.getDseq());
                                dimensionMember.getPropertyValueEntries().set(propertyIndex, newPropertyEntry);
                            }
                        }else {
                            //1.3 如果属性值为空
                            dimensionMember.getPropertyValueEntries().set(propertyIndex, null);
                        }
                    }
                }
            }
        }
        // true is returned once property entries exist, even if no member value was actually
        // changed.
        return true;
    }


    /**
     * 获取所有的【维度:成员】列表
     *
     * @param rowColPartitions
     */
    public static Map<String, List<String>> getDimMemsMap(List<RowColPartition> rowColPartitions) {
        // Sets remove duplicates, so a dimension used in several partitions gets each member once.
        // For example, Account with [a, b] in one partition and [b, c] in another gives [a, b, c].
        Map<String, Set<String>> memsMap = new HashMap<>(16);
        String dimNum = "";
        for (RowColPartition rowColPartition : rowColPartitions) {
            for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                dimNum = rowColDimensionEntry.getDimension().getNumber();
                Set<String> mems = rowColDimensionEntry.getMembers().stream().map(memObj -> memObj.getNumber()).collect(Collectors.toSet());
                if (memsMap.containsKey(dimNum)) {
                    memsMap.get(dimNum).addAll(mems);
                } else {
                    memsMap.put(dimNum, mems);
                }
            }
        }
        // The sets are turned into lists whose member order is not defined, because the sets are
        // hash-based.
        return memsMap.entrySet().stream().collect(Collectors.toMap(kv -> kv.getKey(), kv -> kv.getValue().stream().collect(Collectors.toList())));
    }

    /**
     * 设置维度属性名称
     * @param propertyEntry 原维度属性entry
     * @param propertyObjs 属性全集
     */
    private static void setDimensionPropertyName(PropertyEntry propertyEntry, List<PropertyObj> propertyObjs) {
        // A null entry is ignored. The first property with the same number gives the new name; if
        // none matches, the old name stays.
        if(propertyEntry == null){
            return;
        }
        PropertyObj newProperty = propertyObjs.stream().filter(property -> property.getNumber().equals(propertyEntry.getNumber())).findFirst().orElse(null);
        if(newProperty != null){
            propertyEntry.setName(newProperty.getName());
        }
    }

    /**
     * 重新加载表头属性（更新属性名字）
     * @param sourceMap 表头属性列表
     */
    public static Map<String, List<PropertyObj>> reloadHeadDimensionPropertys(Long modelId,Map<String, List<PropertyObj>> sourceMap){
        // The result is the same map as sourceMap, and names are changed in place on the caller's
        // PropertyObj instances.
        Map<String, List<PropertyObj>> result = sourceMap;

        if(sourceMap == null || sourceMap.size()<=0){
            return result;
        }

        //1.查询表头维度的最新属性
        List<String> dimnums = result.keySet().stream().collect(Collectors.toList());
        Map<String, List<PropertyObj>> allNewDimPropertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(modelId,dimnums);

        // If nothing current can be loaded, every name stays as it was.
        if(allNewDimPropertyMap==null || allNewDimPropertyMap.size()==0){
            return sourceMap;
        }

        //2.遍历表头维度属性
        for (Map.Entry<String, List<PropertyObj>> sourcePair : sourceMap.entrySet()){
            List<PropertyObj> newPropertys = allNewDimPropertyMap.get(sourcePair.getKey());
            if(newPropertys == null || newPropertys.size() == 0){
                continue;
            }
            Map<String,PropertyObj> newPropertyMap = new HashMap<>(16);
            for(PropertyObj newPropertyobj : newPropertys){
                // Current properties with an empty number cannot be matched and are skipped. If
                // two share a number, the later one wins.
                if(StringUtils.isEmpty(newPropertyobj.getNumber())){
                    continue;
                }
                newPropertyMap.put(newPropertyobj.getNumber(),newPropertyobj);
            }

            //3.按编码更新属性名称
            for (PropertyObj sourcePropertyObj : sourcePair.getValue()){
                // Source properties whose number has no current match keep their old names.
                PropertyObj newPropertyObj = newPropertyMap.get(sourcePropertyObj.getNumber());
                if(newPropertyObj != null){
                    sourcePropertyObj.setName(newPropertyObj.getName());
                }
            }
        }
        return result;
    }


    /**
     * Copy MemberQuote
     * @param sourceTargetIds
     */
    public static void copyMemberQuote(Map<Long, Long> sourceTargetIds) {
        // A null or empty mapping does nothing and runs no query.
        if (sourceTargetIds == null || sourceTargetIds.size() <= 0){
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Quote headers are joined to their entry rows, and only entries whose source type is
        // Template and whose source id is one of the map's keys are read.
        sqlBuilder.append("select qe.fsourceid, q.fmodelid, q.fdatasetid, q.fdimensionid, q.fmemberid from t_eb_memberquote q, t_eb_memberquoteentry qe",
                        new Object[0])
                .append("where q.fid = qe.fquoteid ", new Object[0])
                //Template
                .append("and qe.fsourcetype=" + MemberQuoteResourceEnum.Template.getType(), new Object[0])
                .append(" and ", new Object[0])
                .appendIn("qe.fsourceid", Arrays.asList(sourceTargetIds.keySet().toArray()));
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("copyMemberQuote", BgBaseConstant.epm, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Each row gives one new quote for a single member, with the same model, dataset
                // and dimension, whose source is the target template mapped from the row's source
                // id.
                quotes.add(new MemberQuoteDao(
                        row.getLong("fmodelid"),
                        row.getLong("fdatasetid"),
                        row.getLong("fdimensionid"),
                        Collections.singleton(row.getLong("fmemberid")),
                        MemberQuoteResourceEnum.Template,
                        sourceTargetIds.get(row.getLong("fsourceid"))
                ));
            }
        }
        // All copied quotes are saved in one call to the MemberQuoteService, and only when at
        // least one row was found.
        if (quotes != null && quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * The template model of an eb_templateentity record: its "data" JSON (an empty model of its
     * template type when it has none) with the record's base information set on it.
     */
    public static ITemplateModel parseTemplateModel(DynamicObject template) {
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setId(template.getLong("id"));
        baseInfo.setName(template.getString("name"));
        baseInfo.setNumber(template.getString("number"));
        baseInfo.setTemplatetype(template.getInt("templatetype"));
        baseInfo.setDataunit(template.getString("dataunit"));
        baseInfo.setModelID(template.getLong("model_id"));
        baseInfo.setCatalog(template.getLong("templateCatalog_id"));
        baseInfo.setDatasetID(template.getLong("dataset_id"));
        // Boolean columns are stored on the base info as the strings "1" or "0".
        baseInfo.setIsReadOnly(template.getBoolean("isreadonly") ? "1" : "0");
        baseInfo.setIsDimRelation(template.getBoolean("isrelation") ? "1" : "0");
        baseInfo.setFloatcalculate(template.getBoolean("floatcalculate") ? "1" : "0");
        baseInfo.setDimMemDefaultDisplayType(template.getInt("dimmemdefaultdisplaytype"));
        // Records loaded without the dimrelationinfo2 collection are allowed; when it is present,
        // the related ids are read from each row's fbasedataid_id.
        if (template.containsProperty("dimrelationinfo2") && template.getDynamicObjectCollection("dimrelationinfo2") != null) {
            baseInfo.setDimRelations(template.getDynamicObjectCollection("dimrelationinfo2").stream()
                    .map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
        }
        baseInfo.setVarBase(template.getString("varbaseforeb"));
        String data = template.getString("data");
        // With no stored JSON, a blank model is built from the template type number given as text.
        ITemplateModel templateModel = StringUtils.isEmpty(data)
                ? TemplateFactory.buildTemplateModel(String.valueOf(baseInfo.getTemplatetype()))
                : TemplateModelJSONUtil.parseITemplateModel(data);
        // The base info from the record is attached whichever way the model was obtained.
        templateModel.setTemplateBaseInfo(baseInfo);
        return templateModel;
    }

}
