/*
 * Copies the OLAP fact data of each configured budget model into a relational table built for that
 * model. A button click calls saveToDb. It reads the models listed in eb_getolapdata, then loads
 * each model's dimensions and member numbers and drops and recreates a t_eb_olap table per model.
 * Next it submits one BuildData task per entity member to a thread pool. Each task queries the
 * cube for its member and batch-inserts the rows. The maps built in saveToDb are all keyed by
 * model number and link these steps, and they must be filled in the order saveToDb calls them. The
 * model F7 is also limited to models whose reporttype is 4.
 */
package kd.epm.eb.formplugin.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 根据配置的模型查询模型及维度信息，为每个模型创建数据表，
 * 再从OLAP中按实体维度成员查询出数据写入到表中
 */
public class ModelOlapDataMessage extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static Log log = LogFactory.getLog(ModelOlapDataMessage.class);


    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for the model field's F7 and for the getolapdata button, so
        // beforeF7Select and click below receive their events.
        BasedataEdit basedataEdit = this.getView().getControl("model");
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"getolapdata"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    /**
     * 模型F7只显示reporttype为4的模型
     *
     * @param beforeF7SelectEvent F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        if (basedataEdit.getKey().equals("model")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // The reporttype filter is added to the control's existing filters rather than
            // replacing them, so any filters already set on the field still apply.
            QFilter qFilter = new QFilter("reporttype", "=", "4");
            qFilterList.add(qFilter);
            this.getView().getFormShowParameter().setAppId("eb");
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();

        // The notification only appears if saveToDb returns normally; any KDBizException it throws
        // skips it. An early return for an empty model list still shows it.
        if (clickKey.equals("getolapdata")) {
            saveToDb();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BizRuleGroupList2_2", "epm-eb-formplugin"));
        }
    }

    public void saveToDb() {

        //模型number，模型展示number
        Map<String, String> cubeAndNumber = new HashMap<>(8);

        //模型number，是否采集非叶子节点
        Map<String, Boolean> isneedLeaf = new HashMap<>(16);

        //模型number，模型主键
        Map<String, String> modelMessage = queryModel(cubeAndNumber, isneedLeaf);

        //模型number，模型数据表name
        Map<String, String> tableNameMessage = new HashMap<>(8);
        // With no configured models nothing is created or queried, so no tables are dropped.
        if (modelMessage.size() == 0) {
            return;
        }
        //模型number，模型所有维度
        Map<String, List<String>> dimensionMap = getDimension(modelMessage);

        //创建表
        creatTaable_new(dimensionMap, modelMessage, tableNameMessage);

        //模型number，模型的实体维度成员集合
        Map<String, List<String>> likeModelOrgDimMem = getLikeModelOrgDimMem(modelMessage, isneedLeaf);

        //模型number，维度number-成员number集合
        Map<String, Map<String, List<String>>> leafByModel_new = getLeafByModel_new(modelMessage, isneedLeaf);

        //查询数据并写入表
        getOlapData_new(likeModelOrgDimMem, dimensionMap, modelMessage, leafByModel_new, tableNameMessage);
    }

    /**
     * 按模型创建数据表，表已存在时先删除
     */
    private void creatTaable_new(Map<String, List<String>> dimensionMessage, Map<String, String> modelMessage, Map<String, String> tableNamemessage) {
        try {
            DBRoute epm = DBRoute.of("epm");
            for (Map.Entry<String, List<String>> mapEntry : dimensionMessage.entrySet()) {
                String modelId = modelMessage.get(mapEntry.getKey());
                // The table name is the model id appended to a fixed prefix, e.g. model id
                // 1234567890123 gives t_eb_olap1234567890123. The same name is later used for the
                // insert SQL.
                final String tablename_new = "t_eb_olap" + modelId;
                StringBuilder str = creatSql_new(mapEntry.getValue(), tablename_new);

                // An existing table is emptied and dropped before it is recreated, so each run
                // replaces the previous snapshot and picks up any change to the model's dimension
                // columns.
                if (DB.exitsTable(epm, tablename_new)) {
                    DB.execute(epm, "truncate table " + tablename_new);
                    DB.execute(epm, "drop table " + tablename_new);
                }
                DB.execute(epm, str.toString());
                // Records the table name only after its create succeeded; getOlapData_new reads
                // this map to build each model's insert statement.
                tableNamemessage.put(mapEntry.getKey(), tablename_new);
            }
        } catch (Exception exception) {
            log.error(exception);
            // Any failure while building any model's table is logged and rethrown as a
            // KDBizException, which stops saveToDb before any OLAP query runs.
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * modelMessage 模型number-模型id
     * 获取模型各维度的成员number，不采集非叶子节点时只取叶子节点
     */
    private Map<String, Map<String, List<String>>> getLeafByModel_new(Map<String, String> modelMessage, Map<String, Boolean> isneedLeaf) {
        // Result is model number, then dimension number, then the member numbers used later as
        // OLAP filters for every non-entity dimension.
        Map<String, Map<String, List<String>>> modelcommonAndAccount = new HashMap<>(modelMessage.size());

        String selectFiled = "id,name,number,issysdimension,membermodel";
        String selectFiled_mem = "id,name,number";

        for (Map.Entry<String, String> mapEntry : modelMessage.entrySet()) {
            Map<String, List<String>> commonAndAccount = new HashMap<>(modelMessage.size());
            QFBuilder qfBuilder = new QFBuilder();
            //查询模型的全部维度
            qfBuilder.add(new QFilter("model", "=", Long.parseLong(mapEntry.getValue())));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", selectFiled, qfBuilder.toArrays());
            // A null dimension collection ends the whole method early and returns only the models
            // handled so far.
            if (dynamicObjects == null) {
                log.info("ProjectDispatch查出的维度为空");
                return modelcommonAndAccount;
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                qfBuilder.clear();
                List<String> commonList = new ArrayList<>(16);
                Long id = dynamicObject.getLong("id");
                qfBuilder.add(new QFilter("model", "=", Long.parseLong(mapEntry.getValue())));
                // When isneedcollect is false for the model, only leaf members are collected;
                // otherwise all members are. The flag is looked up by model number, as stored by
                // queryModel.
                if (!isneedLeaf.get(mapEntry.getKey())) {
                    qfBuilder.add(new QFilter("isleaf", "=", true));
                }
                qfBuilder.add(new QFilter("dimension", "=", id));
                // Members are read from the entity named by the dimension's membermodel field, so
                // each dimension is queried in its own member table.
                try (DataSet rows = QueryServiceHelper.queryDataSet("epm", dynamicObject.getString("membermodel"), selectFiled_mem, qfBuilder.toArrays(), null)) {
                    if (rows != null) {
                        while (rows.hasNext()) {
                            Row row = rows.next();
                            commonList.add(row.getString("number"));
                        }
                    }
                    commonAndAccount.put(dynamicObject.getString("number"), commonList);
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
            modelcommonAndAccount.put(mapEntry.getKey(), commonAndAccount);
        }
        return modelcommonAndAccount;
    }

    /**
     * 每个实体维度成员提交一个采集任务到线程池，等待全部任务完成
     */
    private void getOlapData_new(Map<String, List<String>> likeModelOrgDimMem, Map<String, List<String>> dimensionMap, Map<String, String> modelMessage, Map<String, Map<String, List<String>>> modelcommonAndAccount, Map<String, String> modelTableNamemesssage) {

        //使用区域生命周期管理器管理线程-kd.bos.thread.ThreadLifeCycleManager
        RequestContext context = RequestContextCreator.createForThreadPool();
        // Because the LinkedBlockingQueue is unbounded, the pool never starts threads beyond its 3
        // core threads; extra tasks wait in the queue. The maximum size and 50 ms keep-alive
        // therefore have no effect here.
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(3, Math.max(3, Runtime.getRuntime().availableProcessors() + 1), 50L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
        // One timestamp is taken before any task starts, so every row written in this run carries
        // the same fcreattime.
        java.sql.Timestamp date = new Timestamp(System.currentTimeMillis());//采集时间
        CountDownLatch count;
        int size = 0;
        for (Map.Entry<String, List<String>> mapEntry : likeModelOrgDimMem.entrySet()) {
            size += mapEntry.getValue().size();
        }
        // The latch counts every entity member of every model, matching exactly one submitted task
        // each, so await returns only after all tasks have counted down.
        count = new CountDownLatch(size);
        List<Future<?>> futures = new ArrayList<>(size);
        try {
            for (Map.Entry<String, List<String>> mapEntry : likeModelOrgDimMem.entrySet()) {
                //模型的实体维度成员
                List<String> dimMemValue = mapEntry.getValue();

                //模型的实库表name
                String tableName = modelTableNamemesssage.get(mapEntry.getKey());

                //模型number
                String cube = mapEntry.getKey();

                //模型维度集合
                List<String> dimValue = dimensionMap.get(cube);

                //将时间特殊处理，放到数组末尾
                String[] dimArray = getDimArray(dimValue);

                // Must run after getDimArray because it moves Period to the end of dimValue in
                // place. Both then list the dimensions in the same order, so the insert columns
                // match the row arrays built by BuildData.
                String insertSql = getInsertSql_new(dimValue, tableName);

                //模型number-维度number-维度成员number
                Map<String, List<String>> commonAndAccount = modelcommonAndAccount.get(mapEntry.getKey());

                //每个实体成员一个采集任务
                for (String org : dimMemValue) {
                    // Tasks of the same model share dimArray, insertSql and the commonAndAccount
                    // map; the code shown only reads them inside the tasks.
                    Runnable task = new BuildData(count, context, org, dimArray, cube, insertSql, modelMessage, commonAndAccount, date);
                    futures.add(es.submit(task));
                }
            }
            // Blocks the UI request until every task has counted down; a failing task still counts
            // down in its finally block, so a task error does not hang this wait; it is then
            // reported through its future below.
            count.await();
            // future.get rethrows a task's failure as an ExecutionException, which the catch below
            // logs and turns into a KDBizException. The first failing task in submission order
            // decides the message.
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (Exception ex) {
            log.error("budget-data-log : ", ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // The pool is shut down on both success and failure, so its threads do not outlive
            // this request.
            es.shutdown();
        }
    }

    //将时间维度放到数组末尾
    private String[] getDimArray(List<String> dimValue) {
        // Example: [Entity, Period, Account] gives [Entity, Account, Period]. Entity goes to slot
        // 0 and Period straight to the last slot, then Account fills slot 1 because i did not
        // advance for Period.
        String dim[] = new String[dimValue.size()];
        int i = 0;
        for (String value : dimValue) {
            if (value.equals(SysDimensionEnum.Period.getNumber())) {
                dim[dimValue.size() - 1] = value;
                continue;
            }
            dim[i] = value;
            i++;
        }
        return dim;
    }


    private String getInsertSql_new(List<String> dimensionList, String tableName) {
        //构建插入sql--insert into tableName(a,b,c) values (1,2,3)

        StringBuilder str = new StringBuilder();
        StringBuilder strValue = new StringBuilder();
        StringBuilder str_New = new StringBuilder();
        str.append("(fid,fmodelid,fvalue,");
        strValue.append(" values (?,?,?");
        // Removing and re-adding Period moves it to the end of the caller's list. Example:
        // [Entity, Period, Account] for t_eb_olap123 gives insert into
        // t_eb_olap123(fid,fmodelid,fvalue,fEntity,fAccount,fPeriod,fcreattime) values
        // (?,?,?,?,?,?,?).
        dimensionList.remove("Period");//包括了时间
        dimensionList.add("Period");
        for (String s : dimensionList) {
            str.append("f").append(s).append(",");
            strValue.append(",?");
        }
        strValue.append(",?");
        str.append("f").append("creattime").append(",");
        // Replaces the trailing comma after fcreattime with the closing parenthesis of the column
        // list.
        str.replace(str.length() - 1, str.length(), ")");
        strValue.append(")");
        return str_New.append("insert into ").append(tableName).append(str).append(strValue).toString();
    }

    //获取到模型的实体维度成员集合
    private Map<String, List<String>> getLikeModelOrgDimMem(Map<String, String> modelMessage, Map<String, Boolean> isneedLeaf) {
        String selectFiled = "id,name,number";
        Map<String, List<String>> cubeAndDimmem = new HashMap<>(8);
        for (Map.Entry<String, String> mapEntry : modelMessage.entrySet()) {
            QFBuilder qfBuilder = new QFBuilder();
            List<String> dim = new ArrayList<>(16);

            qfBuilder.add(new QFilter("model", "=", Long.parseLong(mapEntry.getValue())));
            // Same leaf rule as getLeafByModel_new, so the entity members that get tasks match the
            // members used by the other dimensions' filters.
            if (!isneedLeaf.get(mapEntry.getKey())) {
                qfBuilder.add(new QFilter("isleaf", "=", true));
            }
            // Entity members come from the entity dimension's member tree entity, filtered only by
            // model; each member number later becomes one BuildData task.
            try (DataSet rows = QueryServiceHelper.queryDataSet("epm", SysDimensionEnum.Entity.getMemberTreemodel(), selectFiled, qfBuilder.toArrays(), null)) {
                if (rows != null) {
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        dim.add(row.getString("number"));
                    }
                }
                cubeAndDimmem.put(mapEntry.getKey(), dim);
            } catch (Exception ex) {
                log.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        log.info("getKikeModelOrgDimMem:" + cubeAndDimmem.toString());
        return cubeAndDimmem;
    }

    //获取模型对应的所有维度
    private Map<String, List<String>> getDimension(Map<String, String> modelMessage) {
        Map<String, List<String>> dimensionMap = new HashMap<>(16);
        String selectFiled = "id,name,number";
        for (Map.Entry<String, String> mapEntry : modelMessage.entrySet()) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model", "=", Long.parseLong(mapEntry.getValue())));
            try (DataSet rows = QueryServiceHelper.queryDataSet("epm", "epm_dimension", selectFiled, qfBuilder.toArrays(), null)) {
                // Dimensions keep their query order; this list becomes both the table columns and,
                // after the Period move, the insert column order.
                LinkedList<String> dimension = new LinkedList<>();
                if (rows != null) {
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        dimension.add(row.getString("number"));
                    }
                }
                dimensionMap.put(mapEntry.getKey(), dimension);
            } catch (Exception ex) {
                log.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        return dimensionMap;
    }

    private StringBuilder creatSql_new(List<String> dimmessage, String tablename_new) {

        StringBuilder str = new StringBuilder();
        str.append("create table ").append(tablename_new).append("(")
                .append("fid bigint default 0 not null, ")
                .append("fmodelid bigint default 0 not null, ")
                .append("fvalue decimal(60,13) default 0 not null, ");
        for (String s : dimmessage) {
            // Every dimension becomes an NVARCHAR(50) column prefixed with f that holds a member
            // number, defaulting to a single space.
            str.append("f").append(s).append(" NVARCHAR(50)  default ' ' not null, ");
        }
        str.append("f").append("creattime").append(" datetime, ");

        // The constraint name uses the last 19 characters of the table name, so the model id must
        // be at least 10 characters long or substring throws.
        str.append("constraint pk_").append(tablename_new.substring(tablename_new.length() - 19)).append(" primary key (fid))");
        return str;
    }


    private Map<String, String> queryModel(Map<String, String> cubeAndNumber, Map<String, Boolean> isneedLeaf) {
        Map<String, String> modelMessage = new HashMap<>(8);
        QFBuilder qfBuilder = new QFBuilder();

        //读取需要采集的模型及是否采集非叶子节点
        DynamicObjectCollection eb_getolapdata = QueryServiceHelper.query("eb_getolapdata", "model.shownumber,model.number,isneedcollect", new QFilter[]{new QFilter("1", "=", 1)});
        // The eb_getolapdata query uses the filter 1=1, so every configured row is read.
        List<String> modelNumber = new ArrayList<>(16);
        for (DynamicObject dynamicObject : eb_getolapdata) {
            modelNumber.add(dynamicObject.getString("model.shownumber"));
            // The leaf flag is keyed by model number while the list holds show numbers; if one
            // model appears in several rows, the last row's flag wins.
            isneedLeaf.put(dynamicObject.getString("model.number"), dynamicObject.getBoolean("isneedcollect"));
        }
        qfBuilder.add(new QFilter("shownumber", "in", modelNumber));

        try (DataSet rows = QueryServiceHelper.queryDataSet("epm", "epm_model", "id,name,number,shownumber", qfBuilder.toArrays(), null)) {
            if (rows != null) {
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // modelMessage maps model number to id as a string; callers parse it with
                    // Long.parseLong before using it in filters.
                    modelMessage.put(row.getString("number"), row.getString("id"));
                    cubeAndNumber.put(row.getString("number"), row.getString("shownumber"));
                }
            }
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ex.getMessage());
        }
        return modelMessage;
    }


    //多线程处理  按实体成员采集olap数据并插入,CountDownLatch

    static class BuildData implements Runnable {


        /**
         * Latch shared by all tasks of one run; each task counts it down exactly once.
         */
        private CountDownLatch count;
        /**
         * Request context captured on the request thread, so worker threads can restore it before
         * querying.
         */
        private RequestContext context;
        private String org;

        //模型number
        private String cube;
        private String[] dimArray;
        private String insertSql;
        private Map<String, String> modelMessage;
        /**
         * Dimension number to member numbers for this task's model, used as OLAP filters.
         */
        private Map<String, List<String>> commonAndAccount;


        /**
         * Run-wide collection time written into the fcreattime column.
         */
        private Timestamp date;

        public BuildData(CountDownLatch count, RequestContext context, String org, String[] dimArray, String cube, String insertSql, Map<String, String> modelMessage, Map<String, List<String>> commonAndAccount, Timestamp date) {
            this.count = count;
            this.context = context;
            this.org = org;
            this.dimArray = dimArray;
            this.cube = cube;
            this.insertSql = insertSql;
            this.modelMessage = modelMessage;
            this.commonAndAccount = commonAndAccount;
            this.date = date;
        }

        @Override
        public void run() {
            try {
                build();

            } catch (Throwable ex) {
                log.error("buildData error:", ex);
                throw ex;
            } finally {
                // Counting down in finally lets the waiting request thread continue even when
                // build throws.
                count.countDown();
            }
        }

        protected void build() {

            // Restores the caller's request context on this worker thread before any service call
            // uses it.
            RequestContextCreator.restoreForThreadPool(context);

            SelectCommandInfo commadInfo = new SelectCommandInfo();
            // The entity filter is only this task's member, so each task reads a disjoint slice of
            // the cube.
            commadInfo.addFilter(SysDimensionEnum.Entity.getNumber(), new String[]{org});

            for (Map.Entry<String, List<String>> mapEnry : commonAndAccount.entrySet()) {
                // The entity dimension is skipped here so its full member list does not widen the
                // single-member filter set above.
                if (mapEnry.getKey().equals(SysDimensionEnum.Entity.getNumber())) {

                    continue;
                }
                commadInfo.addFilter(mapEnry.getKey(), mapEnry.getValue().toArray(new String[1]));
            }
            // Dimensions are requested in dimArray order, Period last, so reader columns after the
            // measure line up with the insert columns.
            commadInfo.addDims(dimArray);
            commadInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Asks the query to leave out empty cells.
            commadInfo.setExcludeNull(true);

            // The helper returns the reader under cs and its connection under conn; both are
            // closed in the finally below.
            Map<String, Object> map = EbOlapServiceHelper.queryDataReByConn(commadInfo, cube);
            OlapDataReader olapData_new = (OlapDataReader) map.get("cs");
            OlapConnection conn = (OlapConnection) map.get("conn");

            StringBuilder mapValue = new StringBuilder();
            //维度成员number(以！！间隔)-插入行数据
            Map<String, Object[]> maps = new HashMap<>(256);

            //采集到olap数据集合
            List<Object[]> insertParamsList = new ArrayList<>(16);


            try {
                if (olapData_new == null) {
                    return;
                }
                List<String> list = commadInfo.getMeasures();
                // One reusable buffer holds the measure followed by each dimension member for the
                // current row.
                Object[] values = new Object[list.size() + commadInfo.getDimensions().size()];
                while (olapData_new.next()) {

                    olapData_new.getValues(values);

                    // Rows whose measure is null or a String are skipped, so setDimensionValue
                    // only parses non-string measure values as BigDecimal.
                    if (values[0] == null || values[0] instanceof String) {
                        continue;
                    }
                    // The key joins the dimension members after the measure with !!, e.g. [500,
                    // E01, A01, M01] gives E01!!A01!!M01.
                    String mapsKey = getMapsKey(values, mapValue);


                    Object[] dimValue = maps.get(mapsKey);
                    // A repeated member combination keeps the array built from its first row;
                    // later values for the same key are not added or replaced.
                    if (dimValue == null) {
                        //fid、modelid、金额、各维度成员、采集时间
                        dimValue = new Object[dimArray.length + 4];

                        setDimensionValue(values, dimValue, date);

                    }
                    maps.put(mapsKey, dimValue);
                    // Clears the shared key builder so the next row's key does not include this
                    // row's members.
                    mapValue.setLength(0);
                }
                // If no usable rows were found, the task returns without touching the database;
                // the finally still closes the reader and connection.
                if (maps.size() == 0) {
                    return;
                }
            } finally {
                // Runs on every path, including the early returns, so OLAP resources are released
                // per task.
                ShrekOlapUtils.close(olapData_new);
                ShrekOlapUtils.close(conn);
            }
            //构造fid和modelid
            addToInsertParamsList(insertParamsList, maps);
            // Inserts this member's rows in one batch into the model's table; a database failure
            // propagates to run and then to the waiting request thread.
            insertData(insertParamsList);
        }


        private void insertData(List<Object[]> insertParamsList) {
            DBRoute route = DBRoute.of("epm");
            for (Object[] objects : insertParamsList) {
                for (int i = 0; i < objects.length; i++) {
                    // Any slot still null in a row is written as 0.
                    if (objects[i] == null) {
                        objects[i] = 0;
                    }
                }
            }

            DB.executeBatch(route, insertSql, insertParamsList);
        }

        private void addToInsertParamsList(List<Object[]> insertParamsList, Map<String, Object[]> maps) {
            for (Map.Entry<String, Object[]> mapEntry1 : maps.entrySet()) {
                Object[] value = mapEntry1.getValue();
                // Each row gets a fresh global id for the fid primary key.
                value[0] = DBServiceHelper.genGlobalLongId();
                // The model id comes from the shared map, keyed by this task's model number.
                value[1] = Long.parseLong(modelMessage.get(cube));
                insertParamsList.add(value);
            }
        }

        private String getMapsKey(Object[] values, StringBuilder mapValue) {
            //i=1 跳过度量值
            for (int i = 1; i < values.length; i++) {
                // No separator is added after the last member, so a key never ends with !!.
                if (i == values.length - 1) {
                    mapValue.append(values[i].toString());
                } else {
                    mapValue.append(values[i].toString()).append("!!");
                }
            }
            return mapValue.toString();
        }
    }


    /**
     * Fills a row in insert column order: fid and fmodelid stay empty for addToInsertParamsList,
     * slot 2 is the measure, and then come the dimension members and the time.
     */
    private static void setDimensionValue(Object[] values, Object[] dimValue, Date date) {

        for (int i = 0; i < values.length; i++) {

            String value = values[i].toString();
            dimValue[i + 2] = value;
            if (i == 0) {
                // The measure is stored as a BigDecimal built from its string form, e.g. 1500.25
                // becomes the decimal 1500.25 for the fvalue column.
                dimValue[i + 2] = new BigDecimal(value);
            }

        }

        // values holds the measure plus one entry per dimension, so index values.length + 2 is the
        // last slot of the dimArray.length + 4 array, the fcreattime column.
        dimValue[values.length + 2] = date;
    }

}
