/*
 * Shows and edits, one page at a time, the member-combination rows of one dimension relation
 * stored in epm_dimmemberrelation. Before refreshBillList reloads a page it saves that page's
 * changed rows. It then reads the rows allowed by the relation id and the user's data permissions
 * and fills each dimension column with the member number, id and name from the model cache. The
 * control's state lives in the page cache under the keys "dimRelation", "modelId", "isSave" and
 * "billMaxSeq", in the addRow flag, and in each row's rowtype field. A rowtype of "1" marks a row
 * still to be saved and "0" marks a saved row. saveMember checks rows for missing values and for
 * duplicates, saves them, marks them saved, and throws when a row is incomplete.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.PropertyInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.lang3.StringUtils;

/**
 * The addRow field tells the next refreshBillList to append one blank row instead of querying
 * stored rows.
 */
public class RelationEntryGridControl extends EntryGrid {

    // “所属期间起”字段标识
    private static final  String START_PERIOD = "startperiod";
    // “所属期间止”字段标识
    private static final  String END_PERIOD = "endperiod";
    // 拼接成员与期间的分隔符
    private static final  String SPILTSTR = "$_$";
    // 数字0
    private static final  String ZERO = "0";
    // 数字1
    private static final  String ONE = "1";
    // 是否新增
    private boolean addRow = false;

    /**
     * 获取当前树形关系
     *
     * @return 当前关系，缓存为空时返回null
     */
    public DimRelation getCurRelation() {
        DimRelation dimRelation = null;
        // The relation is deserialized from the Base64 string in the page cache on every call, so
        // each caller works on its own copy; an empty or missing entry yields null.
        String relationCache = getView().getPageCache().get("dimRelation");
        if (StringUtils.isNotEmpty(relationCache)) {
            dimRelation = (DimRelation) SerializationUtils.deSerializeFromBase64(relationCache);
        }
        return dimRelation;
    }

    /**
     * 获取模型ID
     *
     * @return 模型ID
     */
    public Long getModelId() {
        return IDUtils.toLong(getCacheByKey("modelId"));
    }

    /**
     * 设置分页行数
     * 重写方法，行数发生变化时，保存当前行并重新加载第一页
     *
     * @param rows 行数
     */
    @Override
    public void setPageRows(int rows) {
        // Page 1 is reloaded with the new row count before super stores that count;
        // onFetchPageData returns true in every case, so super and updateView always run.
        if (onFetchPageData(1, rows)) {
            super.setPageRows(rows);
            // 刷新分录控件，重新加载分录数据
            getView().updateView(key);
        }
    }

    /**
     * 设置页码
     *
     * @param pageIndex 第几页
     */
    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
    }

    public void setPageIndex(int pageIndex, boolean isSave) {
        // Stores a one-shot flag for refreshBillList: "0" skips saving the current page, and any
        // other value or a missing key saves it; refreshBillList removes the key after reading it.
        if (isSave) {
            getView().getPageCache().put("isSave", "1");
        } else {
            getView().getPageCache().put("isSave", "0");
        }
        setPageIndex(pageIndex);
    }

    /**
     * 新增一行，当前页已满时跳转到新的一页再加行
     */
    public void addRow() {
        AbstractGrid.GridState entryState = this.getEntryState();
        Integer currentPageIndex = entryState.getCurrentPageIndex();
        int rows = entryState.getPageRows();
        int entryRowCount = this.getModel().getEntryRowCount(this.getKey());
        // When the row count fills its last page exactly (including zero rows), the new row needs
        // a fresh page. For example, with 10 rows per page and 20 rows, the count becomes 21,
        // maxPage is 3, and refreshBillList creates the blank row on page 3 because of the addRow
        // flag.
        if (entryRowCount % rows == 0) {
            entryRowCount++;
            int maxPage = (entryRowCount % rows) == 0 ? entryRowCount / rows : entryRowCount / rows + 1;
            this.addRow = true;
            // 重新加载当前页数据
            this.setPageIndex(maxPage);
        } else {
            //直接加行
            int maxPage = entryRowCount % rows == 0 ? entryRowCount / rows : entryRowCount / rows + 1;
            if (currentPageIndex != maxPage) {
                this.setPageIndex(maxPage);
            }

            int newEntryRow = this.getModel().createNewEntryRow(this.getKey());
            // On page 3 with 10 rows per page, startRowIndex is 20; the total count goes from 23
            // to 24 so the pager includes the new row.
            int startRowIndex = (maxPage - 1) * rows;
            entryRowCount++;
            this.setEntryPageInfo(rows, entryRowCount, startRowIndex);
            // A rowtype of "1" makes getRowsToSave pick up this row on the next save.
            this.getModel().setValue("rowtype", "1", newEntryRow);
        }
    }


    /**
     * 行数变化后，重新加载当前页工程
     *
     * @param pageIndex 页码
     * @param pageRows  每页行数
     * @return 始终返回true
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        // 重新加载当前页工程
        this.refreshBillList(pageIndex, pageRows);
        return true;
    }

    /**
     * 获取行数
     *
     * @param qFilter 过滤器
     * @return 返回行数
     */
    private int getTotalCount(QFilter qFilter) {
        ORM orm = ORM.create();
        int count = 0;
        // 查询分录数据的行数
        DataSet ds = orm.queryDataSet("epm_dimmemberrelation", "epm_dimmemberrelation", "count(1) as count", new QFilter[]{qFilter});
        if (ds == null) {
            return count;
        }
        try {
            while (ds.hasNext()) { //查询总数
                // The query returns a single count row; a null DataSet gives 0, and the finally
                // block closes the DataSet even if reading fails.
                count = ds.next().getInteger("count");
            }
        } finally {
            ds.close();
        }
        return count;
    }

    /**
     * 获取分录数据
     *
     * @param qFilter       过滤器
     * @param startRowIndex 开始行
     * @param pageCount     每页行数
     * @return 返回分录数据数据
     */
    private DynamicObjectCollection getData(QFilter qFilter, int startRowIndex, int pageCount) {
        // 查询字段
        String sql = "id,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,startperiod,endperiod,status,modifier,modifytime,dseq";
        // 查询分录数据
        ORM orm = ORM.create();
        // 查询当前页的数据，并按照 dseq的顺序进行排序
        DataSet ds = orm.queryDataSet("epm_dimmemberrelation", "epm_dimmemberrelation", sql, new QFilter[]{qFilter}, "dseq", startRowIndex, pageCount);
        // The page query sorts by dseq and reads pageCount rows starting at startRowIndex; a null
        // DataSet gives an empty page.
        if (ds == null) {
            return new DynamicObjectCollection();
        }
        // 获取动态对象
        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
        //必须关闭
        ds.close();
        return rows;
    }

    /**
     * 刷新分录数据
     *
     * @param pageIndex 页数
     * @param pageCount 行数
     */

    public void refreshBillList(int pageIndex, int pageCount) {
        IPageCache pageCache = this.getView().getPageCache();
        String isSave = pageCache.get("isSave");
        // The page being left is saved before its entries are cleared. If saveMember throws for
        // incomplete rows, the refresh stops and the entries stay in the grid.
        if (!"0".equals(isSave)) {
            this.saveMember(false);
        }
        pageCache.remove("isSave");
        // 获取模型中的缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        // 当前树形关系
        DimRelation curRelation = this.getCurRelation();
        // Without a cached relation nothing is reloaded, and the current entries stay in place.
        if(curRelation == null){
            return;
        }
        //清空分录内容
        this.getModel().deleteEntryData(this.getKey());
        //分页时界面新增序号
        int maxSeq = 0;
        // 开始行
        int startRowIndex = (pageIndex - 1) * pageCount;
        // 数据model
        IDataModel dataModel = this.getModel();
        // 界面view
        IFormView formView = this.getView();

        // No database read happens here: the page holds only the new row, and the total is then
        // set one higher so the pager still covers the stored rows. maxSeq stays 0 in this branch.
        if (this.addRow) {
            //在前端显示新增一行数据
            //获取分页之后，之前分录总数
            int entryRowCount = this.getModel().getEntryRowCount(this.getKey());
            //新增后，加行所在的页面，重新设置分页的信息
            this.setEntryPageInfo(pageCount, 0, 0);
            //在前端新增一行
            int newEntryRow = this.getModel().createNewEntryRow(this.getKey());
            this.getModel().setValue("rowtype", "1", newEntryRow);
            //重新设置分页的信息
            this.setEntryPageInfo(pageCount, entryRowCount + 1, startRowIndex);
            // The flag is cleared so the next refresh loads stored rows again.
            this.addRow = false;
        } else {
            // 加载数据
            QFilter qFilter = this.getMemberQFilter(this.getCurRelation().getRelateId());
            // The permission conditions go into the same filter used for both the count and the
            // page query, so the total and the page contents agree.
            Map<String, Set<Long>> dimPermMembIdMap = DimensionRelationUtils.getDimPermMembIdMap(modelCache, curRelation);
            // 增加数据权限控制
            DimensionRelationUtils.addFilterByPerm(qFilter, curRelation, dimPermMembIdMap);
            // 分录行数
            int totalCount = this.getTotalCount(qFilter);
            // 重新设置分页
            this.getModel().beginInit();
            // Paging info is reset inside beginInit so the cleared grid does not keep old counts.
            this.setEntryPageInfo(pageCount, 0, 0);

            // 如果没有数据，不加载
            if (totalCount < 1) {
                // With no rows, the refresh returns early: billMaxSeq keeps its earlier value and
                // updateCache is not called.
                dataModel.endInit();
                return;
            }

            // 获取分录中数据
            DynamicObjectCollection data = this.getData(qFilter, startRowIndex, pageCount);
            if (data.size() > 0) {
                // Rows are created in one batch, and row indexes count from 0 within the page.
                this.getModel().batchCreateNewEntryRow(this.getKey(), data.size());
                // 获取 缓存属性，<memberId,属性信息>
                Map<Long, PropertyInfo> propertyInfoMap = DimensionRelationUtils.getPropertyInfoMap(data, curRelation);

                int row = 0;
                for (DynamicObject doj : data) {
                    dataModel.setValue("id", doj.getLong("id"), row);
                    // Each dimMap key names the stored column in the query result and also the
                    // grid field; the grid fields with the suffixes "id" and "name" hold the
                    // member id and name.
                    Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
                    for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                        DimRelationEntry relationEntry = entry.getValue();
                        Long propertyId = relationEntry.getPropertyId();
                        Long viewId = relationEntry.getViewId();
                        Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
                        // When the relation includes the budget period dimension, the period
                        // fields of that row are locked.
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                            formView.setEnable(false, row, START_PERIOD);
                            formView.setEnable(false, row, END_PERIOD);
                        }
                        long memberId = doj.getLong(entry.getKey());
                        // 判断是否按属性取值
                        if (propertyId != null && propertyId != 0L) {
                            PropertyInfo propertyInfo = propertyInfoMap.get(memberId);
                            if (propertyInfo != null) {
                                dataModel.setValue(entry.getKey(), propertyInfo.getNumber(), row);
                                dataModel.setValue(entry.getKey() + "id", propertyInfo.getId(), row);
                                dataModel.setValue(entry.getKey() + "name", propertyInfo.getName(), row);
                            }
                        } else {
                            Member member;
                            if (viewId != null && viewId != 0L) {
                                // 使用多视图过滤
                                member = modelCache.getMember(dimension.getNumber(), viewId, memberId);
                            } else {
                                member = modelCache.getMember(dimension.getNumber(), memberId);
                            }
                            if (member != null) {
                                dataModel.setValue(entry.getKey(), member.getNumber(), row);
                                dataModel.setValue(entry.getKey() + "id", member.getId(), row);
                                dataModel.setValue(entry.getKey() + "name", member.getName(), row);
                            }
                        }
                    }
                    dataModel.setValue("startperiod", doj.get(START_PERIOD), row);
                    dataModel.setValue("endperiod", doj.get(END_PERIOD), row);
                    dataModel.setValue("status", doj.getBoolean("status"), row);
                    dataModel.setValue("modifier", doj.getString("modifier"), row);
                    dataModel.setValue("modifytime", doj.getString("modifytime"), row);
                    // Rows are sorted by dseq, so the last row processed gives the page's highest
                    // sequence, which saveMember continues from.
                    maxSeq = doj.getInt("dseq");
                    row++;
                }
            }
            // The full filtered total is set so the pager spans every stored row, not only this
            // page.
            this.setEntryPageInfo(pageCount, totalCount, startRowIndex);
        }
        this.getView().getPageCache().put("billMaxSeq", String.valueOf(maxSeq));
        this.getModel().endInit();
        this.getModel().updateCache();
    }

    /**
     * 设置分录信息：每页行数，总行数，开始行
     *
     * @param pageSize      每页行数
     * @param rowCount      总行数
     * @param startRowIndex 开始行
     */
    public void setEntryPageInfo(int pageSize, int rowCount, int startRowIndex) {
        // Paging is controlled by writing page size, total count and start index into the data
        // entity state for this entry.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        billObj.getDataEntityState().setEntryPageSize(this.getKey(), pageSize);
        billObj.getDataEntityState().setEntryRowCount(this.getKey(), rowCount);
        billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
    }

    /**
     * 构建过滤器
     *
     * @param relationId 树形关系id
     * @return 返回构建过滤器
     */
    private QFilter getMemberQFilter(Long relationId) {
        // Callers add the dimension, period and id conditions to this filter through and().
        return new QFilter("relationid", "=", relationId);
    }

    /**
     * 保存当前页需要保存的行
     *
     * @param isShowSuccessMsg 是否弹出提示信息
     */
    public void saveMember(boolean isShowSuccessMsg) {
        // 获取需要保存的行数
        List<Integer> rows = this.getRowsToSave();
        // Only current-page rows whose rowtype is not "0" are passed on.
        this.saveMember(rows, isShowSuccessMsg);
    }

    /**
     * 保存分录
     *
     * @param rows             行数
     * @param isShowSuccessMsg 是否提示信息
     */
    public void saveMember(List<Integer> rows, boolean isShowSuccessMsg) {
        // An empty list returns before any save, cache clearing or message.
        if (rows.size() < 1) {
            return;
        }
        // 需要保存的数据
        Set<DynamicObject> memberList = new HashSet<>(16);
        // 存储错误的行
        List<Integer> errRowSet = new ArrayList<>(16);
        List<Integer> repeatRowSet = new ArrayList<>(16);
        List<Integer> sucSaveRows = new ArrayList<>(16);
        // 存储重复数组
        Set<String> membersSet = new HashSet<>(16);
        // 获取当前的关系
        DimRelation curRelation = this.getCurRelation();
        if(curRelation == null){
            return;
        }
        // 获取当前界面的序号
        int seq = this.getIntCacheByKey("billMaxSeq");
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();

        for (int row : rows) {
            // 获取分录主键ID
            String pkid = this.getSelectId(row);
            DynamicObject member = null;
            // A new filter is built for each row because saveCheck and saveCheckRepeat both add
            // that row's conditions to it.
            QFilter repeatQFilter = this.getMemberQFilter(curRelation.getRelateId());
            // 检查是否通过
            if (!this.saveCheck(row, curRelation, repeatQFilter)) {
                // Error row numbers are stored 1-based for the message; focusRow turns them back
                // into indexes.
                errRowSet.add(row + 1);
                continue;
            }
            DynamicObject startperiod = (DynamicObject) this.getModel().getValue(START_PERIOD, row);
            DynamicObject endperiod = (DynamicObject) this.getModel().getValue(END_PERIOD, row);

            // A missing period counts as 0 both in the database duplicate check and in the
            // duplicate key within this save.
            Long startperiodId = 0L;
            Long endperiodId = 0L;
            if (startperiod != null) {
                startperiodId = startperiod.getLong("id");
            }
            if (endperiod != null) {
                endperiodId = endperiod.getLong("id");
            }

            // 另外判断重复数据与历史保存的数据比较
            if (!this.saveCheckRepeat(row, repeatQFilter, startperiodId, endperiodId)) {
                repeatRowSet.add(row + 1);
                continue;
            }
            // A row with an id updates its stored object; a row without one gets a new global id,
            // a dseq, the relation, the model and the creator fields.
            if (StringUtils.isNotEmpty(pkid)) {
                // 如果主键不为空，根据ID加载数据
                member = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkid), "epm_dimmemberrelation");
            } else {
                // 如果主键为空，新加单据，并设置相关属性
                member = BusinessDataServiceHelper.newDynamicObject("epm_dimmemberrelation");
                long newId = GlobalIdUtil.genGlobalLongId();
                member.set("id", newId);
                member.set("dseq", ++seq);
                member.set("relationid", curRelation.getRelateId());
                member.set("model", this.getModelId());
                member.set("creator", userId);
                member.set("createtime", time);
            }
            member.set("status", getModel().getValue("status", row));

            IDataModel dataModel = this.getModel();
            Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
            StringBuilder membersId = new StringBuilder();
            for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                Long memberId = (Long) dataModel.getValue(entry.getKey() + "id", row);
                member.set(entry.getKey(), memberId);
                membersId.append(memberId).append(SPILTSTR);
            }
            // The key joins the dimension ids and both period ids, for example "101$_$202$_$0$_$0"
            // for two dimensions with no periods; a second row with the same key in this save is
            // skipped as a duplicate.
            membersId.append(startperiodId).append(SPILTSTR).append(endperiodId);
            if (!membersSet.add(membersId.toString())) {
                repeatRowSet.add(row + 1);
                continue;
            }

            // 获取主键ID, 并设置主键ID
            pkid = String.valueOf(member.get("id"));
            // 设置模板属性
            this.setRowProperty(userId, time, pkid, row);
            // 预算期间，所属期间
            member.set(START_PERIOD, startperiod);
            member.set(END_PERIOD, endperiod);
            member.set("modifier", userId);
            member.set("modifytime", time);
            memberList.add(member);
            sucSaveRows.add(row);
        }

        // 保存数据
        SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
        // 清空缓存数据
        CacheServiceHelper.clearRelation(curRelation.getRelateId());
        // 更新保存过的行的RowType，表示是保存过的行
        this.updateRowType(sucSaveRows);
        // 如果没有错误，显示提示信息
        if (errRowSet.size() == 0) {
            if (isShowSuccessMsg) {
                if (repeatRowSet.size() > 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，已跳过重复数据。", "DimensionRelationListPlugin_49", "epm-eb-formplugin"));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionRelationListPlugin_12", "epm-eb-formplugin"));
                }
            }
            return;
        }
        this.focusRow(errRowSet.get(0) - 1);
        String rowString = errRowSet.stream().map(e -> e + "").collect(Collectors.joining(","));
        throw new KDBizException(ResManager.loadResFormat("当前页，第%1行数据未填写完整。", "DimensionRelationListPlugin_50", "epm-eb-formplugin", rowString));
    }

    /**
     * 更新保存过的行的RowType，表示是保存过的行
     *
     * @param sucSaveRows 行数
     */
    private void updateRowType(List<Integer> sucSaveRows) {
        if (sucSaveRows.size() == 0) {
            return;
        }
        // A rowtype of "0" keeps these rows out of getRowsToSave until they are edited again.
        sucSaveRows.forEach(e -> this.getModel().setValue("rowtype", "0", e));
    }

    /**
     * 选择行
     *
     * @param row 行数
     */
    private void focusRow(int row) {
        // The control is fetched from the view by this grid's key, and the row is selected there.
        RelationEntryGridControl entryGridControl  = (RelationEntryGridControl) this.getView().getControl(key);
        entryGridControl.selectRows(row);
    }

    private void setRowProperty(Long userId, Date time, String id, int row) {
        // modifier, modifytime and the id in the grid are updated so the row matches what was just
        // saved.
        this.getModel().setValue("modifier", userId, row);
        this.getModel().setValue("modifytime", time, row);
        this.getModel().setValue("id", id, row);
    }

    /**
     * 检查数据是否通过
     *
     * @param row         行数
     * @param curRelation 当前关系
     * @param qFilter     过滤器
     */
    private boolean saveCheck(int row, DimRelation curRelation, QFilter qFilter) {
        // A row is incomplete when any dimension has a null or 0 member id; periods are not
        // required here. Each id also becomes a condition on the shared filter for the duplicate
        // query.
        Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
        IDataModel dataModel = this.getModel();
        for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
            Long pkid = (Long) dataModel.getValue(entry.getKey() + "id", row);
            // 如果id为空，代表数据行没有填写完整
            if (pkid == null || pkid == 0L) {
                return false;
            }
            qFilter.and(new QFilter(entry.getKey(), "=", pkid));
        }
        return true;
    }

    private boolean saveCheckRepeat(int row, QFilter qFilter, Long startperiod, Long endperiod) {
        // New rows have no id, so no record is excluded; an existing row excludes itself so it is
        // not counted as its own duplicate.
        Object id = this.getSelectId(row);
        if (id != null) {
            qFilter.and(new QFilter("id", "!=", Convert.toLong(id)));
        }
        qFilter.and(new QFilter(START_PERIOD, "=", startperiod));
        qFilter.and(new QFilter(END_PERIOD, "=", endperiod));
        boolean isExist = QueryServiceHelper.exists("epm_dimmemberrelation", new QFilter[]{qFilter});
        if (isExist) {
            return false;
        }
        return true;
    }

    /**
     * 根据行号，获取分录ID
     *
     * @param row 行
     * @return 返回分录ID
     */
    public String getSelectId(int row) {
        Object id =this.getModel().getValue("id", row);
        // An empty string id counts as no id, the same as null.
        if (id == null || Objects.equals("", id)) {
            return null;
        }
        return id.toString();
    }

    /**
     * 获取需要保存的行数
     *
     * @return 返回需要保存的行数
     */
    public List<Integer> getRowsToSave() {
        List<Integer> rows = new ArrayList<Integer>(16);
        int entryRowCount = this.getModel().getEntryRowCount(this.getKey());
        Integer currentPageIndex = this.getEntryState().getCurrentPageIndex();
        int pageRow = this.getPageRow();
        // The range covers only the current page and stops at the real row count. For example,
        // with 10 rows per page, page 3 and 24 rows, it scans indexes 20 to 23.
        int startRowIndex = (currentPageIndex - 1) * pageRow;
        int endRowIndex = Math.min(startRowIndex + pageRow, entryRowCount);
        for (int i = startRowIndex; i < endRowIndex; i++) {
            Object rowType = this.getModel().getValue("rowtype", i);
            // Rows with a null rowtype are skipped, the same as rows marked "0".
            if (rowType != null && !ZERO.equals(rowType.toString())) {
                rows.add(i);
            }
        }
        return rows;
    }

    private int getIntCacheByKey(String key) {
        String cacheValue = this.getCacheByKey(key);
        // A missing or empty cache value gives 0.
        return StringUtils.isEmpty(cacheValue) ? 0 : Integer.parseInt(cacheValue);
    }

    private String getCacheByKey(String key) {
        String cacheValue = this.getView().getPageCache().get(key);
        // A missing key is returned as an empty string, never null.
        return cacheValue == null ? "" : cacheValue;
    }

}
