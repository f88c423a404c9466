/*
 * Edit-form logic for a budget adjustment bill whose header holds a year, several periods, a
 * version, a currency, a data type and a change type, and whose entries hold an entity, an account
 * and up to six custom dimension members. Member-code strings joined with "!!", built in the order
 * of entryEntityKeys, are the shared key that ties entry rows, OLAP query results and other bills'
 * pending adjustments together, and each amount is summed into a Pair of row index and BigDecimal.
 * changeBudgetDataForRow fills the period columns of the entry grid. updateDataAfterOpen refreshes
 * saved detail rows and may save the bill. Both can then look up and show control balances through
 * getCompareDataList, getDimList and queryBudgetBalance. entryEntityKeys is shared mutable state:
 * Period is pushed to its front only around key-building calls and must be removed again.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 费用预算调整单编辑插件
 */
public class ExpenseBudgetAdjustPlugin extends BaseEbAdjustBillEditPlugin {

    /**
     * Sets the shared keys read by the base class and by this plugin. entryEntityKeys must be a
     * modifiable list because Period is temporarily inserted at index 0. Its order fixes the order
     * of member codes inside every "!!" key string, so reordering it changes every key built
     * later.
     */
    @Override
    public void initialize() {
        super.initialize();
        entryEntityKeys = new ArrayList<>(
                Arrays.asList("Entity", "Account", "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
        periodGroupKeys = new String[]{"period", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain"};
        periodKey = "period";
    }

    /**
     * Shows the year and multi-period pickers this bill uses, and hides the business-model and
     * budget-period fields.
     */
    @Override
    public void setF7Visible() {
        getView().setVisible(true, "year", "multperiod");
        getView().setVisible(false, "bizmodel", "budgetperiods");
    }

    /**
     * Reports whether the header is complete: year, multperiod, version and currency must all be
     * set, otherwise false is returned and nothing else changes. updateDataAfterOpen relies on
     * this as its first gate.
     */
    @Override
    public boolean billHeadOver() {
        IDataModel dataModel = getModel();
        if (dataModel.getValue("year") == null
                || dataModel.getValue("multperiod") == null
                || dataModel.getValue("version") == null
                || dataModel.getValue("currency") == null) {
            return false;
        }
        // Reached only when all four fields are present, so the change-response flag is set only
        // on the success path.
        setResponseTheChanged(true);
        return true;
    }

    /**
     * Defaults the data type to the model's member numbered Budget in epm_datatypemembertree. A
     * null or empty model id does nothing, while a model without that member raises a business
     * exception instead of leaving the field blank.
     */
    @Override
    public void setDefDataTypeMember(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        QFBuilder qb = new QFBuilder("model", QCP.equals, modelId);
        qb.add("number", QCP.equals, "Budget");
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qb.toArray());
        if (memberObj != null) {
            getModel().setValue("datatype", memberObj.get("id"));
        } else {
            throw new KDBizException(ResManager.loadKDString("获取默认的数据类型成员-预算数失败", "OverallBudgetAdjustPlugin_1", "epm-eb-formplugin"));
        }
    }

    /**
     * Same pattern for the change type, using the member numbered CurrentPeriod. Unlike the data
     * type it only checks for a null id, and a missing member raises a business exception.
     */
    @Override
    public void setDefChangeTypeMember(Long modelId) {
        if (modelId != null) {
            QFBuilder qb = new QFBuilder("model", QCP.equals, modelId);
            qb.add("number", QCP.equals, "CurrentPeriod");
            DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qb.toArray());
            if (memberObj == null) {
                throw new KDBizException(ResManager.loadKDString("获取默认的变动类型成员-本期失败", "BaseEbAdjustBillEditPlugin_1", "epm-eb-formplugin"));
            } else {
                getModel().setValue("changetype", memberObj.get("id"));
            }
        }
    }

    /**
     * Returns two dates per selected period, effective then expiry, in multperiod order. An empty
     * list comes back when the year or the periods are unset, and periods not found in the model's
     * period tree are skipped.
     */
    @Override
    public List<Date> getPeriodDateList() {
        List<Date> periodDateList = new ArrayList<>(16);
        DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
        if (yearObj == null) {
            return periodDateList;
        }
        String yearNumber = yearObj.getString("number");
        // Takes the text after the first Y of the year number, e.g. FY2023 splits into F and 2023,
        // so the year part is 2023.
        String year = yearNumber.split("Y")[1];
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("multperiod");
        if (periods == null) {
            return periodDateList;
        }
        for (DynamicObject period : periods) {
            Long baseDataId = period.getLong("fbasedataid_id");
            // One query per selected period, scoped to the current model, reading the effective
            // and expiry month and day.
            DynamicObject periodDim = QueryServiceHelper.queryOne("epm_periodmembertree", "effmonth,effday,expmonth,expday", new QFilter[]{
                    new QFilter("model", QCP.equals, getModelId()),
                    new QFilter("id", QCP.equals, baseDataId)
            });
            if (periodDim == null) {
                continue;
            }
            String effMonth = periodDim.getString("effmonth");
            String effDay = periodDim.getString("effday");
            String expMonth = periodDim.getString("expmonth");
            String expDay = periodDim.getString("expday");
            //定义日期格式
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                //按照定义的日期格式来获取日期
                Date effDate = dateFormat.parse(year + "/" + effMonth + "/" + effDay);
                periodDateList.add(effDate);
                Date expDate = dateFormat.parse(year + "/" + expMonth + "/" + expDay);
                periodDateList.add(expDate);
            } catch (ParseException e) {
                // A parse failure is rethrown as a business exception carrying the parser message,
                // so one bad period aborts the whole list.
                throw new KDBizException(e.getMessage());
            }
        }
        return periodDateList;
    }

    /**
     * Hides all six custom dimension columns first, then shows and retitles only those present in
     * the cached custom dimension info, so columns for dimensions the model lacks stay hidden.
     */
    @Override
    public void buildCustomDimInfo() {
        IFormView formView = getView();
        formView.setVisible(false, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6");
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        if (!customDimInfo.isEmpty()) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                String name = (String) info.getValueByPropName("name");
                grid.setColumnProperty(controlKey, "header", new LocaleString(name));
                formView.setVisible(true, controlKey);
            }
        }
        // The collection is serialized to Base64 and kept in the page cache under
        // customDimsInfoCache, even when it is empty.
        getPageCache().put("customDimsInfoCache", SerializationUtils.serializeToBase64(customDimInfo));
    }

    /**
     * Builds the custom dimension info from the model's non-system dimensions, ordered by dseq,
     * giving them control keys adjcustomdim1, adjcustomdim2 and so on in that order. defMemberId
     * and defMemberNum are left null.
     */
    @Override
    public DynamicInfoCollection getCustomDimsInfo() {
        int seq = 1;
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo--controlkey,number,shortnumber,name,id,defMemberId",
                new String[]{"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, getModelId());
        qfBuilder.add("issysdimension", QCP.equals, "0");
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber", qfBuilder.toArray(), "dseq");
        for (DynamicObject customDim : dims) {
            String name = customDim.getString("name");
            String number = customDim.getString("number");
            String id = customDim.getString("id");
            String shortNum = customDim.getString("shortnumber");
            // seq++ yields 1 for the first dimension and then counts up, e.g. the third dimension
            // by dseq gets adjcustomdim3.
            customDimInfo.addInfo(new Object[]{"adjcustomdim" + seq++, number, shortNum, name, id, null, null});
        }
        return customDimInfo;
    }

    /**
     * Points the shown form parameter at the eb_adjustproject form.
     */
    @Override
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        formShowParameter.setFormId("eb_adjustproject");
    }

    /**
     * Dispatches the adjustment check by form type. Types 1 and 2 go to two different checkers
     * with the same arguments, and any other type returns false.
     */
    @Override
    public boolean checkAdjustment(String itemClickBar) {
        IDataModel dataModel = getModel();
        DynamicInfoCollection customDimsInfoCache = getCustomDimsInfoCache();
        if (getFormType().equals("1")) {
            return CheckAdjustment.IsAdjustment(dataModel, customDimsInfoCache, getView(), itemClickBar, getFormType());
        } else if (getFormType().equals("2")) {
            return CheckAdjust.IsAdjust(dataModel, customDimsInfoCache, getView(), itemClickBar, getFormType());
        }
        return false;
    }

    /**
     * Replaces the default picker with a member F7 over the dimension behind the clicked field,
     * limited to leaf members the user may write, with the root not selectable. It needs a model
     * first: id 0 raises a business exception before any lookup.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        long modelId = getModelId();
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BaseEbAdjustBillEditPlugin_25", "epm-eb-formplugin"));
        }
        String propName = event.getProperty().getName();
        DynamicObject dimObj = NewF7Utils.getDimension(getModelId(), getCurrentDimNumber(propName));
        final MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), dimObj, ListSelectedRow.class.getName());
        f7Param.setOnlySelLeaf(true);
        f7Param.setPermType(DimMembPermType.WRITE);
        f7Param.setCanSelectRoot(false);
        // Only the period picker allows several members, matching the multi-valued multperiod
        // header field.
        if ("multperiod".equals(propName)) {
            f7Param.setMultiSelect(true);
        }
        // Extra filters from getDimQFilters for this property are added before the F7 opens.
        f7Param.addCustomFilter(getDimQFilters(propName));
        NewF7Utils.openF7(event, f7Param);
    }

    /**
     * Appends one entryentity row per incoming row, copying the entity, the account and the custom
     * dimensions adjcustomdim1 through adjcustomdim plus count. With count 0 or less, only entity
     * and account are copied.
     */
    @Override
    public void setRowEntity(DynamicObjectCollection entryWin, int count) {
        for (DynamicObject dynamicObject : entryWin) {
            int row = getModel().createNewEntryRow("entryentity");
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", row);
            rowEntity.set("adjentity", dynamicObject.get("adjentity"));
            rowEntity.set("adjaccount", dynamicObject.get("adjaccount"));
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    rowEntity.set("adjcustomdim" + i, dynamicObject.get("adjcustomdim" + i));
                }
            }
        }
    }

    /**
     * Loads budget figures for the given entry rows into the per-period columns. Each completed
     * row gets one key per period of the form Period!!member codes, seeded at zero. Pending
     * adjustments of other submitted or auditing bills and OLAP amounts are then added. Finally
     * each sum is written to adjbudgetdataN of its row, where N is the 1-based position of the
     * period in periodNums.
     */
    @Override
    public void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");
        Map<String, List<String>> entryDimInfos = new HashMap<>(16);
        List<String> rowDimNumStrs = new ArrayList<>(16);
        // Builds one string per row: the member codes in entryEntityKeys order, each followed by
        // !!, then the row index, e.g. E01!!A01!!C01!!3. The per-key code lists feed the OLAP
        // filters below.
        for (Integer i : completedRowNums) {
            DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
            StringBuilder numStr = new StringBuilder();
            List<String> dimNums;
            for (String key : entryEntityKeys) {
                //自定义维度控制
                if (!customDimKeys.contains("adj" + key) && key.contains("custom")) {
                    continue;
                }
                DynamicObject adjObj = rowObj.getDynamicObject("adj" + key);
                // The first empty member ends code collection for this row.
                if (adjObj == null) {
                    break;
                }
                dimNums = entryDimInfos.get(key);
                if (dimNums == null) {
                    dimNums = new ArrayList<>(16);
                    entryDimInfos.put(key, dimNums);
                }
                dimNums.add(adjObj.getString("number"));
                numStr.append(adjObj.getString("number")).append("!!");
            }
            // The row index goes last so it can be split off again at the last !!.
            numStr.append(i);
            rowDimNumStrs.add(numStr.toString());
            //清理长度
            numStr.setLength(0);
        }
        //key:期间编码+表体行的成员编码串 value:Pair<这个行的索引, olap初始化的调整数-》程序中累加更新>
        Map<String, Object> allAdjustData = new HashMap<>(16);
        // Splits at the last !!, so E01!!A01!!C01!!3 gives member string E01!!A01!!C01 and row 3.
        // It then seeds one zero Pair per period, such as key P01!!E01!!A01!!C01.
        for (String rowDimNumStr : rowDimNumStrs) {
            int signIndex = rowDimNumStr.lastIndexOf("!!");
            String membNumStr = rowDimNumStr.substring(0, signIndex);
            String rowIndex = rowDimNumStr.substring(signIndex + "!!".length());
            for (Object peroidNum : periodNums) {
                allAdjustData.put(peroidNum + "!!" + membNumStr,
                        new Pair<>(Integer.parseInt(rowIndex), new BigDecimal(0)));
            }
        }
        List<String> headDimKeys = new ArrayList<>(16);
        // setHeadDimNumbers resolves the members of these header dimensions into allDimMembNums.
        // The same builder, starting from the model filter, is handed to
        // selectOtherBillsAdjustData, so any conditions added to it also restrict which other
        // bills are read.
        Collections.addAll(headDimKeys, "DataType", "Version", "Year", "ChangeType", "Currency");
        //维度key：维度编码，value：维度成员编码
        Map<String, Set<String>> allDimMembNums = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        //维度编码key，value:维度成员编码
        setHeadDimNumbers(headDimKeys, allDimMembNums, qfBuilder);
        // Other bills' pending amounts are added before the OLAP amounts. Both only add to the
        // already seeded Pairs, so the order does not change the sums.
        selectOtherBillsAdjustData(qfBuilder, allAdjustData, customDimKeys, customDims, true);
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        // Every header dimension becomes a filter. Period and the entry dimensions below are added
        // as both filter and query dimension, so results can be told apart per period and member
        // combination.
        allDimMembNums.forEach((dimNum, memberNums) -> commandInfo.addFilter(dimNum, memberNums.toArray(new String[1])));
        commandInfo.addDims(new String[]{"Period"});
        // Only dimensions that produced codes above are queried. Custom ones are filtered under
        // the dimension number looked up from their control key; the others under their key, which
        // serves as the dimension number.
        for (String dimNum : entryEntityKeys) {
            if (entryDimInfos.containsKey(dimNum)) {
                if (dimNum.contains("custom")) {
                    //自定义维度按维度编码过滤
                    String customDimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", "adj" + dimNum);
                    commandInfo.addFilter(customDimNum, entryDimInfos.get(dimNum).toArray(new String[1]));
                    commandInfo.addDims(new String[]{customDimNum});
                } else {
                    commandInfo.addFilter(dimNum, entryDimInfos.get(dimNum).toArray(new String[1]));
                    commandInfo.addDims(new String[]{dimNum});
                }
            }
        }
        // Period is filtered to the requested periods. The audit trail comes from the control
        // parameters for this model and form type, Scenario is fixed to NoScenario, and only the
        // money measure is read.
        commandInfo.addFilter("Period", periodNums.toArray(new String[1]));
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isEbOrBgModel(getModelId()));
        commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{auditTrail});
        commandInfo.addFilter(SysDimensionEnum.Scenario.getNumber(), new String[]{"NoScenario"});
        commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // With the ATTotal audit trail, aggregate runs over the members in this command's filters
        // before addOlapBudgetData queries the cube.
        if ("ATTotal".equals(auditTrail)) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            aggregate(model.getLong("id"), model.getString("number"), commandInfo);
        }

        addOlapBudgetData(commandInfo, allAdjustData);

        // Writes every accumulated amount to its row. The period is the text before the first !!,
        // and its 1-based position in periodNums picks the column, e.g. the second period goes to
        // adjbudgetdata2.
        for (Map.Entry<String, Object> rowVals : allAdjustData.entrySet()) {
            Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) rowVals.getValue();
            String membNumStr = rowVals.getKey();
            String periodNum = membNumStr.substring(0, membNumStr.indexOf("!!"));
            int periodIndex = periodNums.indexOf(periodNum) + 1;
            this.getModel().setValue("adjbudgetdata" + periodIndex, rowVal.getValue(), rowVal.getKey());
        }

        // Balances are queried only when the page cache entry isShowBudgetBalance holds the text
        // true; a missing entry parses as false.
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        if (isShowBudgetBalance) {
            // With isNew true, the comparison data comes from entryentity rows, one entry per
            // filled adjperiod field, and is matched against the returned balances.
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNums, true);
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNums, true, compareDataPojoList, getFormType());

            //更新控制余额
            for (IBudgetBalance budgetBalance : budgetBalances) {
                for (CompareDataPojo compareDataPojo : compareDataPojoList) {
                    // Every compare entry with the same members as a balance receives it in
                    // adjbudgetbalanceN for its period, and a null balance is shown as zero. There
                    // is no break, so several rows can take one balance.
                    if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, getCustomDimsInfoCache())) {
                        String periodNum = compareDataPojo.getPreiod();
                        int periodIndex = periodNums.indexOf(periodNum) + 1;
                        BigDecimal balance = budgetBalance.getBalance();
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }
                        this.getModel().setValue("adjbudgetbalance" + periodIndex, balance, compareDataPojo.getRow());
                    }
                }
            }
        }
    }


    /**
     * Runs the standard binding first, then calls setEntryEntityNewAddUserDefinedDimNoneMember
     * from the base class.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        super.setEntryEntityNewAddUserDefinedDimNoneMember();
    }


    /**
     * Refreshes saved detail rows after the bill opens. budgetdata is recomputed from OLAP plus
     * other bills' pending adjustments, finaldata follows, the bill may be saved, and balances may
     * be refilled. Nothing happens for an incomplete header or for a bill in PASS or DISCARD
     * state.
     */
    @Override
    public void updateDataAfterOpen() {
        if (!billHeadOver()) {
            return;
        }
        IDataModel dataModel = getModel();
        String billStatus = (String) dataModel.getValue("billstatus");
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) ||
                AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }
        DynamicObjectCollection entityRows = dataModel.getEntryEntity("adjdetailentity");
        //key:期间编码+表体行的成员编码串  value:Pair<行索引, 金额>
        Map<String, Object> rowMembsValInfo = new HashMap<>(entityRows.size());
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        List<Object> customDimCtlKeys = customDimInfo.getAllValOfOneProp("controlkey");
        //临时把期间放在维度键首位
        entryEntityKeys.add(0, SysDimensionEnum.Period.getNumber());
        Map<String, Set<String>> numsMap = selectAdjustData(entityRows, rowMembsValInfo, customDimCtlKeys, customDimInfo, true, false);
        entryEntityKeys.remove(0);
        if (rowMembsValInfo.isEmpty()) {
            return;
        }
        List<String> headDimKeys = new ArrayList<>(16);
        Collections.addAll(headDimKeys, "DataType", "Version", "Year", "ChangeType", "Currency");
        //维度key：维度编码，value：维度成员编码
        Map<String, Set<String>> allDimMembNums = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        setHeadDimNumbers(headDimKeys, allDimMembNums, qfBuilder);
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        //将表头维度信息加入查询
        allDimMembNums.forEach((dimNum, memberNums) -> commandInfo.addFilter(dimNum, memberNums.toArray(new String[1])));
        commandInfo.addDims(new String[]{"Period"});
        //将表体维度信息加入查询
        for (String dimNumber : entryEntityKeys) {
            if (numsMap.get(dimNumber) != null) {
                commandInfo.addFilter(dimNumber, numsMap.get(dimNumber).toArray(new String[1]));
            }
            //自定义维度控制
            if (dimNumber.startsWith("customdim")) {
                dimNumber = "adj" + dimNumber;
                if (!customDimCtlKeys.contains(dimNumber)) {
                    // The first custom dimension with no control key ends the loop, so it and any
                    // later custom keys are neither filtered nor queried.
                    break;
                }
                String tempDimNum = dimNumber;
                dimNumber = (String) customDimInfo.getValOfOnePropByAnotherProp("number", "controlkey", dimNumber);
                if (numsMap.get(tempDimNum) != null) {
                    commandInfo.addFilter(dimNumber, numsMap.get(tempDimNum).toArray(new String[1]));
                }
            }
            commandInfo.addDims(new String[]{dimNumber});
        }
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isEbOrBgModel(getModelId()));
        commandInfo.addFilter(SysDimensionEnum.AuditTrail.getNumber(), new String[]{auditTrail});
        commandInfo.addFilter(SysDimensionEnum.Scenario.getNumber(), new String[]{"NoScenario"});
        commandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        if ("ATTotal".equals(auditTrail)) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            aggregate(model.getLong("id"), model.getString("number"), commandInfo);
        }
        // Here the OLAP amounts are added first and other bills' pending adjustments second. Both
        // only add to the seeded Pairs.
        addOlapBudgetData(commandInfo, rowMembsValInfo);
        //累加其他单据中未完成的调整数
        selectOtherBillsAdjustData(qfBuilder, rowMembsValInfo, customDimCtlKeys, customDimInfo, true);
        // The Pair key is the position the row had in adjdetailentity. selectAdjustData counts
        // every row, including skipped ones, so get(index) finds the right row.
        for (Object indexAndVal : rowMembsValInfo.values()) {
            Pair<Integer, BigDecimal> vals = (Pair<Integer, BigDecimal>) indexAndVal;
            DynamicObject entityObj = entityRows.get(vals.getKey());
            //预算数和调整数之和  计算得到的。
            BigDecimal budgetdata = entityObj.getBigDecimal("budgetdata");//之前保存的
            // Only rows whose stored budgetdata differs are rewritten, and BigDecimal equals also
            // compares scale, so 100.00 against 100 counts as different. finaldata becomes
            // adjustdata plus the new figure, e.g. an adjustment of 50 and a budget of 1000 give
            // 1050.
            if (!budgetdata.equals(vals.getValue())) {
                BigDecimal adjustdata = entityObj.getBigDecimal("adjustdata");
                entityObj.set("finaldata", adjustdata.add(vals.getValue()));
                entityObj.set("budgetdata", vals.getValue());
            }
        }
        // The auto-save runs only when this control parameter is on. Any finaldata whose integer
        // part, as toString text, is longer than 13 characters blocks it, e.g. 12345678901234.5
        // has 14 and stops the save. Null values are skipped.
        if (ControlParamsSettingUtil.isOnOrder(getModelId(), getFormType())) {
            boolean isPass = true;
            for (DynamicObject entityObj : entityRows) {
                BigDecimal finalData = entityObj.getBigDecimal("finaldata");
                if (finalData == null) {
                    continue;
                }
                String finalDataStr = finalData.toString();
                if (finalDataStr.contains(".")) {
                    finalDataStr = finalDataStr.substring(0, finalDataStr.indexOf("."));
                }
                if (finalDataStr.length() > 13) {
                    isPass = false;
                    break;
                }
            }
            if (isPass) {
                //自动执行一次保存，写入后台
                changeDataB4SaveData();
                DynamicObject dataEntity = getModel().getDataEntity();
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            }
        }

        // Same balance refresh as for new rows, but for adjdetailentity rows. checkRowsCompleted
        // is called before getCompletedRowNum reads the completed row set, and an empty set ends
        // the method.
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        if (isShowBudgetBalance) {
            checkRowsCompleted("adjdetailentity");
            Set<Integer> completedRowNum = getCompletedRowNum();
            if (CollectionUtils.isEmpty(completedRowNum)) {
                return;
            }
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNum, false);
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNum, false, compareDataPojoList, getFormType());
            //更新控制余额
            for (IBudgetBalance budgetBalance : budgetBalances) {
                for (CompareDataPojo compareDataPojo : compareDataPojoList) {
                    if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, getCustomDimsInfoCache())) {
                        BigDecimal balance = budgetBalance.getBalance();
                        if (balance == null) {
                            balance = BigDecimal.ZERO;
                        }
                        DynamicObject entityObj = entityRows.get(compareDataPojo.getRow());
                        entityObj.set("budgetbalance", balance);
                        break;
                    }
                }
            }
        }

    }

    /**
     * 查询其他费用调整单提交或审批中的金额部分
     */
    private void selectOtherBillsAdjustData(QFBuilder qb, Map<String, Object> allAdjustData,
                                            List<Object> customDimKeys, DynamicInfoCollection customDims, boolean isWithRowNum) {
        // 只有在控制参数开启时才去查询
        if (!ControlParamsSettingUtil.isOnOrder(getModelId(), getFormType())) {
            // Returns without touching the map or the builder when the control parameter is off.
            return;
        }
        // Adds the status filter to the caller's builder itself, so the builder keeps it after
        // this call. Only SUBMIT and AUDITING bills are loaded.
        qb.add("billstatus", QCP.in, new String[]{AdjustBillStateEnum.SUBMIT.getShortNumber(), AdjustBillStateEnum.AUDITING.getShortNumber()});
        String selectTable = "eb_adjustbill";
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(selectTable, qb.toArray());
        Iterator<DynamicObject> iterator = objs.values().iterator();
        // 期间维度放在首位，key是 期间+维度
        entryEntityKeys.add(0, SysDimensionEnum.Period.getNumber());
        // The current bill's own id is skipped so its rows are not counted as another bill's
        // pending amount. For a bill without an id nothing is skipped.
        Long id = (Long) this.getModel().getValue("id");
        //累加其他单据的调整数，跳过当前单据
        while (iterator.hasNext()) {
            DynamicObject billObj = iterator.next();
            if (id != null && id.equals(billObj.getLong("id"))) {
                continue;
            }
            // With isSelect true, only keys already in the map gain amounts, so other bills'
            // member combinations that are not on this bill are ignored.
            selectAdjustData(billObj.getDynamicObjectCollection("adjdetailentity"), allAdjustData, customDimKeys, customDims, isWithRowNum, true);
        }
        // Removes the Period entry inserted above; both callers then use entryEntityKeys in its
        // normal order.
        entryEntityKeys.remove(0);
    }

    /**
     * @param allAdjustData key:维度成员编码串，value:Pair<行索引, 金额>（isWithRowNum为true时）或金额
     */
    public Map<String, Set<String>> selectAdjustData(DynamicObjectCollection entityObjs, Map<String, Object> allAdjustData,
                                                     List<Object> customDimKeys, DynamicInfoCollection customDims, boolean isWithRowNum, boolean isSelect) {
        //key:entityKey, value:维度成员编码集合
        Map<String, Set<String>> numsMap = new HashMap<>(16);
        // index counts every row in entityObjs, including rows skipped for a missing member, so it
        // stays equal to the row's position.
        int index = 0;
        StringBuilder sb = new StringBuilder();
        for (DynamicObject entityObj : entityObjs) {
            // The label lets a missing non-custom member abandon the whole row, skipping both the
            // key and the amount step.
            rowEnd:
            {
                for (String key : entryEntityKeys) {
                    String membNum;
                    if (key.startsWith("customdim")) {
                        // An unconfigured custom dimension ends the key there, so custom
                        // dimensions are taken as configured from customdim1 upward.
                        if (!customDimKeys.contains("adj" + key)) {
                            break;
                        }
                        DynamicObject f7Val = entityObj.getDynamicObject(key);
                        key = "adj" + key;
                        // A blank custom member falls back to defMemberNum from the custom
                        // dimension info for that control key.
                        if (f7Val == null) {
                            membNum = (String) customDims.getValOfOnePropByAnotherProp("defMemberNum", "controlkey", key);
                        } else {
                            membNum = f7Val.getString("number");
                        }
                    } else {
                        DynamicObject f7Val = entityObj.getDynamicObject(key);
                        if (f7Val == null) {
                            break rowEnd;
                        }
                        membNum = f7Val.getString("number");
                    }
                    sb.append(membNum).append("!!");
                    // Collects codes per key for the filters. Custom dimensions are stored under
                    // their adj control key, the others under the plain key such as Entity.
                    numsMap.computeIfAbsent(key, v -> new HashSet<>(10)).add(membNum);
                }
                // Drops the trailing !!, e.g. P01!!E01!!A01!! becomes P01!!E01!!A01.
                String membNumStr = sb.substring(0, sb.length() - 2);
                Object val = allAdjustData.get(membNumStr);
                if (val != null) {
                    BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                    // Zero adjustments add nothing. With isWithRowNum the Pair's value is
                    // increased in place; otherwise the map holds plain BigDecimal sums, each
                    // replaced by the new total.
                    if (!adjustData.equals(BigDecimal.ZERO)) {
                        if (isWithRowNum) {
                            ((Pair<Integer, BigDecimal>) val).setValue(((Pair<Integer, BigDecimal>) val).getValue().add(adjustData));
                        } else {
                            allAdjustData.put(membNumStr, adjustData.add((BigDecimal) val));
                        }
                    }
                } else if (!isSelect) {
                    // Unknown keys are seeded only when isSelect is false, as Pair(row index, 0).
                    // A later row with the same members then adds its own nonzero adjustdata to
                    // the first row's Pair.
                    allAdjustData.put(membNumStr, new Pair<>(index, new BigDecimal(0)));
                }
            }
            //clear sb and next data
            sb.setLength(0);
            index++;
        }
        return numsMap;
    }

    /**
     * Queries the cube named by the model number and adds each returned amount to the Pair with
     * the same key. Result keys with no seeded Pair, and null values, are ignored. Long and
     * BigDecimal values are added; other value types are skipped.
     */
    private void addOlapBudgetData(SelectCommandInfo commandInfo, Map<String, Object> allAdjustData) {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        Map<String, Object> olapData = EbOlapServiceHelper.queryData(commandInfo, model.getString("number"));

        for (Map.Entry<String, Object> entry : olapData.entrySet()) {
            Object val = entry.getValue();
            Pair<Integer, BigDecimal> rowVal = (Pair<Integer, BigDecimal>) allAdjustData.get(entry.getKey());
            if (rowVal != null && val != null) {
                if (val instanceof Long) {
                    rowVal.setValue(rowVal.getValue().add(new BigDecimal((long) val)));
                } else if (val instanceof BigDecimal) {
                    rowVal.setValue(rowVal.getValue().add(((BigDecimal) val)));
                }
            }
        }
    }

    /**
     * Appends the label of each empty dimension on the row, checking adj-prefixed keys in
     * entryEntityKeys order and ending each label with 、. Entity, Account and Metric use fixed
     * texts. Other keys are reported only when they are configured custom dimensions, using the
     * dimension name.
     */
    @Override
    public void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum) {
        List<Object> customDimsCtrlKeys = customDims.getAllValOfOneProp("controlkey");
        for (String dimKey : entryEntityKeys) {
            dimKey = "adj" + dimKey;
            Object val = row.get(dimKey);
            if (val == null) {
                if (dimKey.contains("Entity")) {
                    errorInfo.append(ResManager.loadKDString("预算组织、", "OverallBudgetAdjustPlugin_4", "epm-eb-formplugin"));
                } else if (dimKey.contains("Account")) {
                    errorInfo.append(ResManager.loadKDString("预算科目、", "OverallBudgetAdjustPlugin_5", "epm-eb-formplugin"));
                } else if (dimKey.contains("Metric")) {
                    errorInfo.append(ResManager.loadKDString("度量、", "OverallBudgetAdjustPlugin_6", "epm-eb-formplugin"));
                } else {
                    if (customDimsCtrlKeys.contains(dimKey)) {
                        Object valOfOnePropByAnotherProp = customDims.getValOfOnePropByAnotherProp("name", "controlkey", dimKey);
                        errorInfo.append(valOfOnePropByAnotherProp).append("、");
                    }
                }
            }
        }
    }

    /**
     * Builds an aggregate expression from every filter of the command, then runs it through a
     * ScriptCommand on the cube's connection.
     */
    private void aggregate(Long modelId, String cubeNumber, SelectCommandInfo commandInfo) {
        List<DimensionFilterItem> filterList = commandInfo.getFilter();
        AggregateExpr expr = new AggregateExpr();
        for (DimensionFilterItem filter : filterList) {
            Set dimSet = new HashSet<>(16);
            dimSet.addAll(filter.getValues());
            expr.addMembers(filter.getName(), dimSet);
        }
        // When no Period filter exists, all periods from the cached period info are used instead.
        Set<String> periodMembers = expr.getMembers().get(SysDimensionEnum.Period.getNumber());
        if (periodMembers == null) {
            DynamicInfoCollection periodInfos = getCachePeriodInfo();
            List<Object> periodNums = periodInfos.getAllValOfOneProp("number");
            Set periodSet = new HashSet<>(periodNums.size());
            periodSet.addAll(periodNums);
            expr.addMembers(SysDimensionEnum.Period.getNumber(), periodSet);
        }
        // InternalCompany and Process are pinned to ICNone and IRpt for the aggregation.
        Set internalCompanySet = new HashSet<>(1);
        internalCompanySet.add("ICNone");
        expr.addMembers(SysDimensionEnum.InternalCompany.getNumber(), internalCompanySet);

        Set processSet = new HashSet<>(1);
        processSet.add("IRpt");
        expr.addMembers(SysDimensionEnum.Process.getNumber(), processSet);

        ScriptCommand command = ScriptCommand.getIntance(ScriptCommand.getOlapConnection(cubeNumber));
        command.execute(modelId, expr);
    }

    /**
     * Produces one dimension-to-member map per balance lookup. For new rows, each entryentity row
     * yields one map per header period, all sharing its entity, account and custom members. For
     * saved rows, each adjdetailentity row yields one map with its own period. The five header
     * fields are read without null checks, so they must be set.
     */
    @Override
    public List<Map<String, String>> getDimList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isEbOrBgModel(getModelId()));
        DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("multperiod");
        // 维度算好一条数据放入mapList，跑比较余额使用
        String yearNumber = yearObj.getString("number");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<Map<String, String>> dimList = new ArrayList<>(16);
        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                for (int j = 0; j < periods.size(); j++) {
                    String periodNumber = periods.get(j).getString("fbasedataid.number");
                    Map<String, String> dimMap = new HashMap<>(16);
                    dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                    for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                        // Custom members are keyed by dimension number, and empty custom fields
                        // are left out of the map.
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            dimMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }
                    dimList.add(dimMap);
                }
            } else {
                DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
                String periodNumber = rowObj.getString("period.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // Detail rows name custom fields without the adj prefix, so the first three
                    // characters are cut, e.g. adjcustomdim2 becomes customdim2.
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        dimMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                dimList.add(dimMap);
            }
        }
        return dimList;
    }

    /**
     * Builds the entries that returned balances are matched against. Each carries the row index,
     * period, header members, entity, account, model id, data type and custom members.
     */
    private List<CompareDataPojo> getCompareDataList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("multperiod");
        long model = ((DynamicObject) getModel().getValue("model")).getLong("id");
        String dataTypeNumber = ((DynamicObject) getModel().getValue("datatype")).getString("number");
        String yearNumber = yearObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                // For new rows, the period comes from the row's adjperiod1 to adjperiodN fields, N
                // being the number of header periods. Empty fields give no entry, and the submit
                // value is zero.
                for (int j = 1; j < periods.size() + 1; j++) {
                    DynamicObject periodObj = (DynamicObject) rowObj.get("adjperiod" + j);
                    if (periodObj == null) {
                        continue;
                    }
                    String periodNumber = periodObj.getString("number");
                    CompareDataPojo compareDataPojo = new CompareDataPojo();
                    compareDataPojo.setRow(i);
                    compareDataPojo.setPreiod(periodNumber);
                    compareDataPojo.setYearNumber(yearNumber);
                    compareDataPojo.setVersionNumber(versionNumber);
                    compareDataPojo.setCurrencyNumber(currencyNumber);
                    compareDataPojo.setOrgnumber(entryNumber);
                    compareDataPojo.setAccountNumber(accountNumber);
                    compareDataPojo.setSubmitValue(BigDecimal.ZERO);
                    compareDataPojo.setModel(model);
                    compareDataPojo.setDatatypeNumber(dataTypeNumber);
                    Map<String, String> customDimMap = new HashMap<>(16);
                    Map<String, String> customDimMemberMap = new HashMap<>(16);
                    // Custom members go into two maps: one keyed by control key, one by dimension
                    // number.
                    for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            customDimMap.put(controlKey, customDimObj.getString("number"));
                            customDimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }
                    compareDataPojo.setCustomdimMap(customDimMap);
                    compareDataPojo.setCustomdimMemberMap(customDimMemberMap);
                    compareDataPojoList.add(compareDataPojo);
                }
            } else {
                DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
                String periodNumber = rowObj.getString("period.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                CompareDataPojo compareDataPojo = new CompareDataPojo();
                compareDataPojo.setRow(i);
                compareDataPojo.setPreiod(periodNumber);
                compareDataPojo.setYearNumber(yearNumber);
                compareDataPojo.setVersionNumber(versionNumber);
                compareDataPojo.setCurrencyNumber(currencyNumber);
                compareDataPojo.setOrgnumber(entryNumber);
                compareDataPojo.setAccountNumber(accountNumber);
                // Saved rows take the submit value from the detail row's submitvalue field.
                compareDataPojo.setSubmitValue(rowObj.getBigDecimal("submitvalue"));
                compareDataPojo.setModel(model);
                compareDataPojo.setDatatypeNumber(dataTypeNumber);
                Map<String, String> customDimMap = new HashMap<>(16);
                Map<String, String> customDimMemberMap = new HashMap<>(16);
                for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // Strips the adj prefix, as getDimList does, to reach the detail row's own
                    // custom field.
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        customDimMap.put(controlKey, customDimObj.getString("number"));
                        customDimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                compareDataPojo.setCustomdimMap(customDimMap);
                compareDataPojo.setCustomdimMemberMap(customDimMemberMap);
                compareDataPojoList.add(compareDataPojo);
            }
        }
        return compareDataPojoList;
    }

    /**
     * Builds the dimension maps, logs them, and lets AdjustHelper.isExitMixturePeriod choose which
     * balance query to use. The types list starts empty and is passed to that check and then to
     * the chosen query.
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Set<Integer> completedRowNums, boolean isNew,
                                                          List<CompareDataPojo> compareDataPojoList, String formType) {
        List<Map<String, String>> dimList = getDimList(completedRowNums, isNew);
        log.info("[ExpenseBudgetAdjust] queryBudgetBalance dimList={}", dimList.toString());
        Collection<String> types = new ArrayList<>(16);
        if (!AdjustHelper.isExitMixturePeriod(dimList, types)) {
            return AdjustHelper.getAllIbCollection(getModelId(), dimList, types, compareDataPojoList, formType);
        } else {
            return AdjustHelper.queryBalance(getModelId(), dimList, types, compareDataPojoList, formType);
        }
    }
}
