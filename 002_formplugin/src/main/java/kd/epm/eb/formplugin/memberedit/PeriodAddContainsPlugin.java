/*
 * Adds half-year and quarter members to a model's period dimension and saves the regrouped member
 * tree. When the form opens, afterCreateNewData records the starting checkbox state, and the save
 * button only asks for confirmation when that state changed. confirmCallBack then runs saveData
 * and hands the checked choices back to the parent form. saveData loads every period of the model
 * into a TreeNode tree, and getCreateMembers builds the new members and moves existing months or
 * quarters under them. hanleLevelData then rewrites parent, longnumber, level and isleaf for every
 * node, and all records plus the model flags are saved in one new transaction before the data-lock
 * periods and OLAP members are refreshed.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.MemberAddServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.datalock.DataLockService;
import kd.epm.eb.common.lazytree.datalock.DataLockUtils;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 期间 添加'季度'和'半年'
 */
public class PeriodAddContainsPlugin extends AbstractFormPlugin {

    /**
     * Parent-to-children number suffixes without the leading prefix letter: each half year holds
     * two quarters and each quarter three months, e.g. _HF2 holds _Q3 and _Q4. Every child suffix
     * appears under exactly one key, so findParentNums gets the same answer whatever order the
     * HashMap iterates in.
     */
    private static Map<String,Set<String>> levelNumberMap =new HashMap<>(16);

    static{
        //名称左侧跟有 _
        //半年
        levelNumberMap.put("_HF1",new HashSet<>(Arrays.asList("_Q1","_Q2")));
        levelNumberMap.put("_HF2",new HashSet<>(Arrays.asList("_Q3","_Q4")));
        //季度
        levelNumberMap.put("_Q1",new HashSet<>(Arrays.asList("_M01","_M02","_M03")));
        levelNumberMap.put("_Q2",new HashSet<>(Arrays.asList("_M04","_M05","_M06")));
        levelNumberMap.put("_Q3",new HashSet<>(Arrays.asList("_M07","_M08","_M09")));
        levelNumberMap.put("_Q4",new HashSet<>(Arrays.asList("_M10","_M11","_M12")));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar listener is what routes the btn_save click to itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both checkboxes start disabled; each field key listed in the periodStatus parameter
        // whose value is true is reset to false and enabled again, and the rest stay disabled.
        this.getView().setEnable(Boolean.FALSE, "quarter", "halfyear");
        List<String> periodStatus=this.getPeriodStatus();
        for(String status:periodStatus){
            if((Boolean)this.getModel().getValue(status)){
                this.getModel().setValue(status,Boolean.FALSE);
                this.getView().setEnable(Boolean.TRUE, status);
            }
        }
        // When periodDetailed is quarter, the quarter option is hidden and forced off, so only
        // half years can be added and getCreateMembers works on Q-prefixed numbers.
        if(isDetailedQuarter()){//季度明细
            this.getView().setVisible(Boolean.FALSE,"quarter");
            this.getModel().setValue("quarter",Boolean.FALSE);
        }
        // The starting values are cached as 1 or 0 so itemClick can tell whether the user changed
        // anything.
        this.getPageCache().put("quarterInitValue",((Boolean)this.getModel().getValue("quarter")?"1":"0"));
        this.getPageCache().put("halfyearInitValue",((Boolean)this.getModel().getValue("halfyear")?"1":"0"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if("btn_save".equals(evt.getItemKey())){
            String quarterValue=((Boolean)this.getModel().getValue("quarter"))?"1":"0";
            String halfyearValue=((Boolean)this.getModel().getValue("halfyear"))?"1":"0";
            // Unchanged checkboxes mean there is nothing to add, so only a tip is shown; otherwise
            // a Yes/No confirm is raised with callback id btn_save, handled in confirmCallBack.
            if(quarterValue.equals(this.getPageCache().get("quarterInitValue"))
                    && halfyearValue.equals(this.getPageCache().get("halfyearInitValue"))){
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择要添加的数据。", "PeriodAddContainsPlugin_1", "epm-eb-formplugin", new Object[0])
                        );
            }else{
                this.getView().showConfirm(ResManager.loadKDString("添加后数据将无法删除，请确认。", "PeriodAddContainsPlugin_0", "epm-eb-formplugin", new Object[0])
                        , MessageBoxOptions.YesNo
                        , new ConfirmCallBackListener("btn_save"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes saves nothing and leaves the form open.
        if (MessageBoxResult.Yes != evt.getResult()) return;
        if("btn_save".equals(evt.getCallBackId())){
            this.saveData();
            // The parent receives a JSON list of the checked keys, e.g. ["quarter","halfyear"];
            // nothing is returned when neither is checked, but the form still closes.
            List<String> returnData=new ArrayList<>(2);
            if((Boolean)this.getModel().getValue("quarter")){
                returnData.add("quarter");
            }
            if((Boolean)this.getModel().getValue("halfyear")){
                returnData.add("halfyear");
            }
            if(returnData.size()>0){
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            }
            this.getView().close();
        }
    }


    /**
     * Order matters: new nodes must be placed in the tree before hanleLevelData recomputes
     * positions, and the data-lock period list is read before saving so it can be compared with
     * the list from the refreshed cache afterwards. Existing members are saved again because
     * regrouping changes their parent, longnumber, level and isleaf.
     */
    private void saveData(){
        //查询当前模型下所有的期间
        DynamicObject[] members = this.queryAllPeriods();
        //存储所有存在的节点,供层级处理使用
        Map<String,DynamicObject> dynamicObjectMap=new HashMap<>(32);
        Map<String, TreeNode> treeNodeMap=new HashMap<>(32);
        for(DynamicObject member:members){
            // computeIfAbsent keeps the first record for a repeated id or number; the number map
            // is also where hanleLevelData finds existing records to rewrite.
            treeNodeMap.computeIfAbsent(member.getString("id"),v->this.createNode(member));
            dynamicObjectMap.computeIfAbsent(member.getString("number"),v->member);
        }
        // A member numbered Period must exist; it becomes the tree root.
        String rootid=dynamicObjectMap.get("Period").getString("id");
        TreeNode root=TreeNodeUtils.createTree(treeNodeMap,treeNodeMap.get(rootid));
        //添加数据
        Map<String,DynamicObject> createMembers=this.getCreateMembers(root,dynamicObjectMap);
        //所有层级调整,包含新增和旧数据
        this.hanleLevelData(root,null,dynamicObjectMap,createMembers);
        //修改模型
        DynamicObject model=this.updateModel();
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        List<String> periods = DataLockUtils.getPeriods(modelCache,false);
        // The three saves share a new transaction: a failure marks it for rollback and is rethrown
        // as a KDBizException with the same message, while checkDimension runs in finally after
        // either outcome.
        try(TXHandle tx = TX.requiresNew("savePeriod")){
            try{
                //保存数据
                SaveServiceHelper.save(dynamicObjectMap.values().toArray(new DynamicObject[0]));
                SaveServiceHelper.save(createMembers.values().toArray(new DynamicObject[0]));
                SaveServiceHelper.save(new DynamicObject[]{model});
            }catch(Exception ex){
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }finally{
                CubeUtils.get().checkDimension(this.getModelId(), this.getDimensionId());
            }
        }
        //刷新缓存
        IModelCacheHelper newModelCache = ModelCacheContext.getOrCreate(getModelId(), true);
        List<String> newPeriods = DataLockUtils.getPeriods(newModelCache,false);
        DataLockService.getInstance().updatePeriods(this.getModelId(), periods, newPeriods);

        //更新olap的成员缓存
        this.syncOlapData(createMembers.keySet());
    }

    /**
     * 更新olap的成员缓存
     */
    protected void syncOlapData(Set<String> numbers){
        // Each new number is looked up as a Period member in the model cache, and all of them are
        // added to the model's single dataset with the default OLAP config.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        Model modelobj = orCreate.getModelobj();

        List<Dataset> lists = new ArrayList<>(1);
        lists.add(new Dataset(modelobj.getId(), modelobj.getNumber()));

        List<Member> members = new ArrayList<>(numbers.size());
        for(String number:numbers){
            members.add(orCreate.getMember("Period", number));
        }

        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelobj);

        ShrekOlapServiceHelper.addCubeMembers(modelobj, lists, "Period", members, config);
    }


    /**
     * 处理所有的节点的上下级关系，和对应的层级
     */
    private void hanleLevelData(TreeNode node,TreeNode parent
            ,Map<String,DynamicObject> dynamicObjectMap,Map<String,DynamicObject> createMembers){
        // Depth-first walk from the root: the root itself (parent null) is left unchanged, and
        // every other node's record, found by number among existing and then new members, gets
        // parent id, longnumber, level and isleaf from its place in the tree. Node data is updated
        // before recursing because children read longnumber and level from their parent's data.
        // Example: under a parent with longnumber A!B and level 2, node M_HF1 gets A!B!M_HF1 and
        // level 3.
        List<TreeNode> children=node.getChildren();
        if(parent!=null){
            String number=node.getText();
            DynamicObject object=dynamicObjectMap.get(number);
            if(object==null){
                object=createMembers.get(number);
            }
            object.set("parent",parent.getId());
            Map<String,Object> data=(Map<String,Object>)parent.getData();
            String longnumber=data.get("longnumber")+"!"+number;
            int level=Integer.parseInt(data.get("level").toString())+1;
            object.set("longnumber",longnumber);
            object.set("level",level);
            TreeNodeUtils.writeProperties("longnumber",longnumber,node);
            TreeNodeUtils.writeProperties("level",level,node);
            // isleaf is stored as the string 1 for a node without children and 0 otherwise.
            if(children!=null && children.size()>0){
                object.set("isleaf","0");
            }else {
                object.set("isleaf","1");
            }
        }
        if(children!=null){
            for(TreeNode child:children){
                this.hanleLevelData(child,node,dynamicObjectMap,createMembers);
            }
        }
    }

    /**
     * 创建季度或者半年数据
     * @param dynamicObjectMap 所有存在的数据
     */
    private Map<String,DynamicObject> getCreateMembers(TreeNode root,Map<String,DynamicObject> dynamicObjectMap){
        // Numbers carry a one-letter prefix, Q for a quarter-detailed dimension and M otherwise,
        // e.g. M_YearTotal, M_HF1, M_Q2. New members go under the root child numbered
        // prefix_YearTotal, and getParent throws if it is missing.
        String prefix=this.isDetailedQuarter()?"Q":"M";
        TreeNode parent=this.getParent(root.getChildren(),prefix+"_YearTotal");
        List<TreeNode> children=parent.getChildren();
        Map<String,DynamicObject> createMembers=new HashMap<>(16);
        // Half years are only created when ticked and prefix_HF1 does not exist yet. If quarters
        // already exist each half year adopts two quarters; otherwise it adopts six months
        // directly, e.g. M_HF1 takes M_M01 to M_M06.
        if((Boolean)this.getModel().getValue("halfyear") && dynamicObjectMap.get(prefix+"_HF1")==null){
            boolean hasQuarter=dynamicObjectMap.get(prefix+"_Q1")!=null;
            Map<String,DynamicObject> members=this.createMembers(false,prefix);
            for(DynamicObject halfyear:members.values()){
                // substring(1) strips the prefix letter, e.g. M_HF1 becomes _HF1, the form used as
                // a levelNumberMap key.
                this.insertMembers(parent, halfyear,
                        /*获取半年数据的数字编号*/halfyear.getString("number").substring(1),!hasQuarter,prefix);
            }
            createMembers.putAll(members);
        }
        // Quarters are only created when ticked and prefix_Q1 does not exist yet. hasHalfYear
        // checks only the first child of the year total; when that is a half year, each quarter
        // goes under the half year findParentNums names, e.g. M_Q3 under M_HF2, otherwise under
        // the year total, and it adopts its three months.
        if((Boolean)this.getModel().getValue("quarter") && dynamicObjectMap.get(prefix+"_Q1")==null){
            boolean hasHalfYear=children.get(0).getText().startsWith(prefix+"_HF");
            Map<String,DynamicObject> members=this.createMembers(true,prefix);
            for(DynamicObject quarter:members.values()){
                String number=quarter.getString("number");
                if(hasHalfYear){
                    parent=this.getParent(children,
                            this.findParentNums(number,prefix)/*获取上级的数字编号*/);
                }
                this.insertMembers(parent,quarter,number.substring(1),false,prefix);
            }
            createMembers.putAll(members);
        }
        return createMembers;
    }

    /**
     * 将创建的成员做层级处理
     * @param parent 父级
     */
    private void insertMembers(TreeNode parent,DynamicObject object,
                               String number,boolean findFrandSon,String prefix){
        // The new node adopts every current child of parent whose number is in the computed set,
        // removing it from parent's list, and is then appended as parent's last child.
        // findFrandSon picks grandchildren, i.e. months under a half year. Node levels are not
        // right yet; hanleLevelData recomputes them afterwards.
        TreeNode node=this.createNode(object);
        Set<String> childenNums=this.findChildenNums(number,findFrandSon,prefix);
        List<TreeNode> children=parent.getChildren();
        children.removeIf(/* 移除节点 */c->{
            if(childenNums.contains(c.getText())){
                node.addChild(c);
                return true;
            }
            return false;
        });
        children.add(node);
    }
    /**
     * 查询所有期间数据
     */
    private DynamicObject[] queryAllPeriods(){
        // Loads every period member of the model, with just the fields createNode reads and
        // hanleLevelData rewrites.
        QFilter[] qFilters = {new QFilter("model", "=", this.getModelId())};
        String filed="id,number,parent,longnumber,level,isleaf";
        return BusinessDataServiceHelper.load("epm_periodmembertree", filed, qFilters);
    }

    /**
     * 获取模型id
     */
    @Override
    public Long getModelId(){
        // Requires the form to be opened with a model custom parameter, whose string form is
        // parsed as a Long.
        return Long.valueOf(this.getView().getFormShowParameter().getCustomParam("model").toString());
    }

    private long getDimensionId(){
        return Long.parseLong(this.getView().getFormShowParameter().getCustomParam("dimensionId").toString());
    }

    //期间状态
    private List<String> getPeriodStatus(){
        return SerializationUtils.fromJsonString(
                (String) this.getView().getFormShowParameter().getCustomParam("periodStatus")
                , List.class);
    }

    /**
     * 创建季度或半年的数据对象
     */
    private Map<String,DynamicObject> createMembers(boolean isquarter,String prefix){
        // Builds two half-year or four quarter records numbered prefix_HF1..2 or prefix_Q1..4,
        // keyed by number. Each gets its month/day span, and effdate and expdate are built as text
        // from the numbers plus the words from month() and Date(). For example, quarter 3 spans
        // month 7 day 1 to month 9 day 30, and half year 2 spans month 7 day 1 to month 12 day 31.
        long modelId = getModelId();
        long dimensionId = getDimensionId();
        int count=isquarter?4:2;
        Map<String,DynamicObject> createMembers=new HashMap<>(16);
        MemberAddServiceHelper instance = MemberAddServiceHelper.getInstance();
        for(int i=1;i<=count;i++){
            DynamicObject member = instance.createCommonMemberObject(modelId, dimensionId, "epm_periodmembertree");
            if(isquarter){
                member.set("number",prefix+"_Q"+i);
                member.set("name",i+this.quarter());
                if(i==1){
                    member.set("effmonth","1");member.set("effday","1");
                    member.set("expmonth","3");member.set("expday","31");
                    member.set("effdate", 1+this.month() + 1+this.Date());
                    member.set("expdate", 3+this.month() + 31+this.Date());
                }else if(i==2){
                    member.set("effmonth","4");member.set("effday","1");
                    member.set("expmonth","6");member.set("expday","30");
                    member.set("effdate", 4+this.month() + 1+this.Date());
                    member.set("expdate", 6+this.month() + 30+this.Date());
                }else if(i==3){
                    member.set("effmonth","7");member.set("effday","1");
                    member.set("expmonth","9");member.set("expday","30");
                    member.set("effdate", 7+this.month() + 1+this.Date());
                    member.set("expdate", 9+this.month() + 30+this.Date());
                }else{
                    member.set("effmonth","10");member.set("effday","1");
                    member.set("expmonth","12");member.set("expday","31");
                    member.set("effdate", 10+this.month() + 1+this.Date());
                    member.set("expdate", 12+this.month() + 31+this.Date());
                }
            }else{
                member.set("number",prefix+"_HF"+i);
                if(i==1){
                    member.set("name",this.uphalfyear());
                    member.set("effmonth","1");member.set("effday","1");
                    member.set("expmonth","6");member.set("expday","30");
                    member.set("effdate", 1+this.month() + 1+this.Date());
                    member.set("expdate", 6+this.month() + 30+this.Date());
                }else{
                    member.set("name",this.downhalfyear());
                    member.set("effmonth","7");member.set("effday","1");
                    member.set("expmonth","12");member.set("expday","31");
                    member.set("effdate", 7+this.month() + 1+this.Date());
                    member.set("expdate", 12+this.month() + 31+this.Date());
                }
            }
            member.set("isleaf","0");
            member.set("membersource","1");
            member.set("dseq", i);
            member.set("storagetype","2");
            // id and masterid share one newly generated global id.
            long id=DBServiceHelper.genGlobalLongId();
            member.set("id",id);
            member.set("masterid",id);
            createMembers.put(member.getString("number"),member);
        }
        return createMembers;
    }

    private TreeNode createNode(DynamicObject object){
        // The record's parent id, id and number become the node's parent id, id and text, and
        // getParent and hanleLevelData match nodes by that text. The data map carries longnumber
        // and level, which children read when their own values are recomputed.
        TreeNode node=new TreeNode(object.getString("parent.id")
                ,object.getString("id")
                ,object.getString("number"));
        Map<String ,Object> data=new HashMap<>(16);
        data.put("longnumber",object.getString("longnumber"));
        data.put("level",object.getInt("level"));
        data.put("isleaf",object.getBoolean("isleaf"));
        node.setData(data);
        return node;
    }

    /**
     * Linear search of one sibling list by number; a null list or no match throws a KDBizException
     * naming the missing number.
     */
    private TreeNode getParent(List<TreeNode> nodes,String parentNumber){
        TreeNode parent=null;
        if(nodes!=null){
            for(TreeNode node:nodes){
                if(parentNumber.equals(node.getText())){
                    parent=node;break;
                }
            }
        }
        if(parent==null){
            throw new KDBizException(ResManager.loadResFormat(
                    "未找到上级。%1", "PeriodAddContainsPlugin_2", "epm-eb-formplugin", new Object[]{parentNumber}
            ));
        }
        return parent;
    }

    /**
     * 找到上级的数字编号，例如_HF1
     */
    private String findParentNums(String number,String prefix){
        // Strips the prefix letter, finds the key whose child set holds the suffix and restores
        // the prefix, e.g. M_Q3 to _Q3 to _HF2 to M_HF2; a number found in no set throws.
        number=number.substring(1);
        for(Map.Entry<String,Set<String>> entry:levelNumberMap.entrySet()){
            if(entry.getValue().contains(number)){
                return prefix+entry.getKey();
            }
        }
        throw new KDBizException("member number error");
    }

    private Set<String> findChildenNums(String number,boolean findGrandSon,String prefix){
        // number must be an unprefixed key such as _HF1. Without findGrandSon it returns the
        // prefixed direct children, e.g. _Q1 with prefix M gives M_M01 to M_M03; with it, it goes
        // one level further through levelNumberMap, e.g. _HF2 gives M_M07 to M_M12.
        Set<String> numbers=new HashSet<>(16);
        Set<String> childNumbers=levelNumberMap.get(number);
        if(findGrandSon){
            for(String childNumber:childNumbers){
                Set<String> grandChildNumbers=levelNumberMap.get(childNumber);
                for(String grandChildNumber:grandChildNumbers){
                    numbers.add(prefix+grandChildNumber);
                }
            }
        }else{
            for(String childNumber:childNumbers){
                numbers.add(prefix+childNumber);
            }
        }
        return numbers;
    }

    /**
     * Flags are only ever set to 1, never cleared. For a month-detailed dimension, quarter sets
     * mincludeqrt and half year sets mincludeyear; for a quarter-detailed one, half year sets
     * qrtincludeyear; any other periodDetailed value leaves the model as loaded. The record is
     * returned unsaved, and saveData saves it inside its transaction.
     */
    private DynamicObject updateModel(){
        DynamicObject model=BusinessDataServiceHelper.loadSingle(getModelId(),"epm_model");
        String periodDetailed=(String)this.getView().getFormShowParameter().getCustomParam("periodDetailed");
        Boolean quarter=(Boolean)this.getModel().getValue("quarter");
        Boolean halfyear=(Boolean)this.getModel().getValue("halfyear");
        if("month".equals(periodDetailed)){
            if(quarter) model.set("mincludeqrt","1");
            if(halfyear) model.set("mincludeyear","1");
        }else{
            if(halfyear && "quarter".equals(periodDetailed)){
                model.set("qrtincludeyear","1");
            }
        }
        return model;
    }

    private boolean isDetailedQuarter(){
        return "quarter".equals(this.getView().getFormShowParameter().getCustomParam("periodDetailed"));
    }

    private String month(){
        // Localized word placed after the month number in effdate and expdate; Date() supplies the
        // word placed after the day.
        return ResManager.loadKDString("月", "PeriodAddContainsPlugin_3", "epm-eb-formplugin", new Object[0]);
    }

    private String Date(){
        return ResManager.loadKDString("日", "PeriodAddContainsPlugin_4", "epm-eb-formplugin", new Object[0]);
    }

    private String quarter(){
        return ResManager.loadKDString("季度", "PeriodAddContainsPlugin_5", "epm-eb-formplugin", new Object[0]);
    }

    private String uphalfyear(){
        return ResManager.loadKDString("上半年", "PeriodAddContainsPlugin_6", "epm-eb-formplugin", new Object[0]);
    }

    private String downhalfyear(){
        return ResManager.loadKDString("下半年", "PeriodAddContainsPlugin_7", "epm-eb-formplugin", new Object[0]);
    }
}
