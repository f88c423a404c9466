/*
 * Runs budget control for one business document. beforeLock builds a CalcBalance from a copy of
 * the control data for the first model and merges its pre-lock control params. lockDo first
 * returns earlier budget when the control manager asks for it, then runs the balance's locked
 * step, replaces the collected params with that result and calls afterLock. afterLock writes the
 * params into the operation log, then either marks the result passed or checks balances and saves
 * control records. The first model also drives the lock main key and the org-unit lock keys, and a
 * lazily created shared thread pool serves calculation work.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.control.BgLockMapping;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgReturnBudgetUtils;

/**
 * 按照单据进行预算控制
 * 控制结果合并后，保留
 *
 */
public class CalcControl extends ControlLock {

    private final static Log log = LogFactory.getLog(CalcControl.class);

    private Collection<BizModel> models = null;

    public void setModels(Collection<BizModel> models) {
        this.models = models;
    }

    /**
     * Read-only view over the current collection; replacing models goes through setModels.
     */
    protected Collection<BizModel> getModels() {
        return Collections.unmodifiableCollection(models);
    }

    private BgControlData controlData;

    protected BgControlData getControlData() {
        return this.controlData;
    }

    /**
     * Synchronized list: merge appends to it, and lockDo clears it before adding the locked
     * result.
     */
    private List<IControlParam> controlParams = Collections.synchronizedList(new LinkedList<>());

    public List<IControlParam> getControlParams() {
        return this.controlParams;
    }

    public static CalcControl getInterface(BgControlData controlData) {
        return new CalcControl(controlData);
    }

    public CalcControl(BgControlData controlData) {
        this.controlData = controlData;
    }

    private static volatile ThreadPool threadPool = null;

    /**
     * Double-checked locking on a volatile field, so one pool with 2 core and at most 10 threads
     * is created per loaded class.
     */
    public static ThreadPool getThreadPool() {
        if (threadPool == null) {
            synchronized (CalcControl.class) {
                if (threadPool == null)
                    threadPool = CalcThreadPool.createExecutorService("controlCalcPools", 2, 10);
            }
        }
        return threadPool;
    }

    /**
     * Main key is the model id for a model that is EB-by-model, otherwise its control business
     * model id; with no models it is 0.
     */
    public Long getLockMainKey() {
        if (getModels().size() >= 1) {
            BizModel model = getModels().iterator().next();
            if (model.isEBByModel())
                return model.getId();
            return model.getControlBusModelId();
        }
        return 0L;
    }

    /**
     * Epoch milliseconds of the lock mapping read in getLockKeys; it stays 0 when no mapping was
     * read.
     */
    private Long lockTimestamp = 0L;

    public long getLockTimestamp() {
        return lockTimestamp;
    }

    /**
     * Returns null when there are no models or org-unit locking is off for the first model.
     * Otherwise it collects both org units of every param (getOrgUnit(true) and getOrgUnit(false))
     * and maps them to lock org ids through the cached lock mapping.
     */
    public Set<Long> getLockKeys() {
        if (!getModels().isEmpty()) {
            BizModel model = getModels().iterator().next();
            if (!ControlParamsSettingUtil.isLockOrgUnit(model.getId()))
                return null;

            Set<Long> orgIds = new HashSet<>();
            if (getModels().size() >= 1) {
                getControlParams().forEach(f -> {
                    orgIds.add(f.getOrgUnit(true).getId());
                    orgIds.add(f.getOrgUnit(false).getId());
                });
                BizModel model1 = getModels().iterator().next();
                Long bizModelId = model1.getId();
                Long bussModelId = 0L;
                // The business model id stays 0 for an EB-by-model model.
                if (!model1.isEBByModel())
                    bussModelId = model1.getControlBusModelId();

                BgLockMapping mapping = BgLockCacheServiceHelper.getNoLeafLockMember(bizModelId, bussModelId, getStats());
                lockTimestamp = mapping.getTime().getTime();
                return mapping.getLockOrgIds(orgIds);
            } else {
                return orgIds;
            }
        }
        return null;
    }

    @Override
    public LogStats getStats() {
        // Control data's stats take priority, so every step of one request logs into the same
        // LogStats.
        if (getControlData() != null)
            return getControlData().getStats();
        return super.getStats();
    }

    /**
     * Returns null when models, control data, biz org unit or biz time are missing. KDBizException
     * passes through unchanged; any other Throwable is logged, and its message plus CRLF is passed
     * to ControlException.erorrOther. The returned CalcBalance is meant for lockDo.
     */
    public Object beforeLock() {
        if (getModels() == null || getModels().isEmpty()
                || getControlData() == null
                || getControlData().getBizOrgUnit() == null
                || getControlData().getBizTime() == null) {
            return null;
        }

        StringBuilder error = new StringBuilder();
        BizModel bizModel = getModels().iterator().next();
        try {
            CalcBalance calc = new CalcBalance(getParameter(), getControlData().copy(bizModel), this);
            calc.beforeCalc();
            merge(calc.getControlParams());
            return calc;
        } catch (KDBizException ex) {
            log.error("budget-control-log : calc-balance-error:", ex);
            throw ex;
        } catch (Throwable ex) {
            log.error("budget-control-log : calc-balance-error:", ex);
            error.append(ex.getMessage()).append("\r\n");
        } 
        if (error.length() > 0) {
            ControlException.erorrOther(error.toString());
        }
        return null;
    }

    public void lockDo(Object calc) {
        // Budget is returned even when calc is null, so the return step does not depend on a
        // successful pre-lock phase.
        returnBudget();
        if (calc != null) {
            Object result = ((CalcBalance) calc).lockDo();
            // Clearing first makes the locked result replace the pre-lock params instead of adding
            // to them.
            getControlParams().clear();
            merge((Collection<IControlParam>) result);
            afterLock();
        }
    }

    /**
     * Same guard as beforeLock; runs both phases directly in sequence.
     */
    public void handler() {
        if (getModels() == null || getModels().isEmpty()
                || getControlData() == null
                || getControlData().getBizOrgUnit() == null
                || getControlData().getBizTime() == null) {
            return;
        }
        CalcBalance calc = (CalcBalance)beforeLock();
        lockDo(calc);
    }

    protected void afterLock() {
        // The log is written before anything else, even when there are no params.
        writeControlLong(getParameter(), getControlParams(), getStats());// 写入操作日志

        // No params: warning fields are reset, and the result becomes PASS with code
        // success-empty-params.
        if (getControlParams().isEmpty()) {
            getStats().addInfo("requestBudget: not controlparam!" + getParameter().getBizId());
            initWarnBeyond();
            getParameter().getResult().setCode("success-empty-params");
            getParameter().getResult().setResult(ControlResultEnum.PASS);
        } else {
            BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats())
                    .setParameter(getParameter())
                    .setControlParams(getControlParams());
            // In query-balance mode balances are only checked and nothing is saved.
            if (getParameter().getControlManager().isQueryBalance()) {
                balanceCheck.check();
            } else {
                boolean check = balanceCheck.calc();
                // In valid-balance mode the calculation runs but no records are saved. When calc
                // returns false, only a note is added to stats and the result is not set here.
                if (!getParameter().getControlManager().isValidBalance()) {
                    if (check) {
                        // When record checking is on, a passing calculation with no control
                        // records is rejected before saving.
                        if (BgControlConstant.isCheckRecord && balanceCheck.getBgControlRecords().isEmpty()) {
                            ControlException.erorrOther(ResManager.loadResFormat("控制记录检查失败，预算占用或者执行的控制记录不允许为空，请检查业务数据", "BgControlRecordUtils_2", "epm-eb-business"));
                        }
                        try {
                            BgControlRecordUtils.save(balanceCheck.getBgControlRecords());
                            // Records go both to the record store and to OLAP for the models; any
                            // failure is logged and rethrown.
                            BgControlRecordUtils.batchSaveOlap(getModels(), balanceCheck.getBgControlRecords());
                            getParameter().getResult().setCode("success");
                            getParameter().getResult().setResult(ControlResultEnum.PASS);
                        } catch (Throwable ex) {
                            log.error("budget-control-log : ", ex);
                            throw ex;
                        }
                    } else {
                        getStats().addInfo("requestBudget: not budget!" + getParameter().getBizId());
                    }
                }
            }
        }
    }

    public void returnBudget() {
        // Runs only when the control manager asks for a budget return. Models are indexed by id,
        // so a duplicate id keeps the last model.
        if (getParameter().getControlManager().isReturnBudget()) {
            getControlData().getStats().addInfo("begin-return-records.");
            Map<Long, BizModel> modelMap = new HashMap<>(models.size());
            for (BizModel bizModel : models) {
                modelMap.put(bizModel.getId(), bizModel);
            }
            List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId(), modelMap);
            BgReturnBudgetUtils.returnBudget(getParameter(), records);
            getControlData().getStats().addInfo("end-return-records.");
        }
    }

    /**
     * 记录预算控制提交日志
     */
    protected void writeControlLong(IControlParameter parameter, Collection<IControlParam> controlParams, LogStats stats) {

        // Any null argument makes this a silent no-op.
        if (parameter == null || controlParams == null || stats == null) {
            return;
        }
        stats.addInfo("begin-write-log");

        Collection<Map<String, Object>> _controlParams = new ArrayList<>(controlParams.size());
        for (IControlParam param : controlParams) {
            _controlParams.add(param.toMap());
        }


        // 记录日志
        Long globalId = null;
        // Standard mode reuses the newest log row (ordered by createdate descending, limit 1) for
        // the same entity, bill and operation, or generates a fresh global id. Other modes take
        // the parameter's global id, which may be null.
        if (parameter.getControlManager().isStandard()) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("entitynumber", "=", parameter.getEntityNumber()));
            builder.add(new QFilter("billid", "=", parameter.getBizId()));
            builder.add(new QFilter("operation", "=", parameter.getOperation()));

            DynamicObjectCollection logs = QueryServiceHelper.query("eb_bgcontroloperlog", "id", builder.toArrays(), "createdate desc", 1);
            if (logs != null && !logs.isEmpty()) {
                globalId = logs.get(0).getLong("id");
            } else {
                globalId = DBServiceHelper.genGlobalLongId();
            }
        } else {
            globalId = parameter.getGlobalId();
        }

        // A separate new transaction keeps the log write apart from the caller's work. A failure
        // is only logged at info and rolled back, never rethrown.
        try (TXHandle tx = TX.requiresNew("write-operation-log")) {
            try {
                if (globalId != null) {
                    DynamicObject log = BusinessDataServiceHelper.loadSingle(globalId, "eb_bgcontroloperlog", "id, controlparams, hasparams");
                    log.set("controlparams", JSON.toJSON(_controlParams));
                    // hasparams is set to the char '1' to mark that params were stored.
                    log.set("hasparams", '1');

                    SaveServiceHelper.save(new DynamicObject[]{log});
                } else {
                    stats.addInfo("no-operation-log.");
                }
            } catch (Exception ex) {
                log.info(ex.getMessage());
                tx.markRollback();
            } finally {
                stats.add("end-write-log");
            }
        }
    }

    /**
     * 合并所有控制参数
     */
    protected void merge(Collection<IControlParam> controlParams) {
        // Null or empty input is ignored; otherwise everything is appended, duplicates included.
        if (controlParams == null || controlParams.isEmpty())
            return;
        getControlParams().addAll(controlParams);
    }

    /**
     * 初始化预警超标控制字段
     */
    private void initWarnBeyond() {
        // Finds the warning field registered for this entity. If the bill has that property and it
        // is boolean, the field is reported as "0" in the warning result. Any error only goes into
        // stats.
        try {
            String entityNumber = getParameter().getEntityNumber();
            DynamicObject bizBill = getParameter().getBizObj();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber()));
            filters.add(new QFilter("fieldtable", "=", entityNumber));
            DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "number", filters.toArray(new QFilter[0]));
            if (regDy == null || bizBill == null) {
                return;
            }
            String fieldName = regDy.getString("number");
            Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
            if (isContainKey) {
                DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
                if (fieldType instanceof BooleanProp) {
                    getParameter().getResult().getWarningResult().put(fieldName, "0");
                }
            }
        } catch (Exception e) {
            getControlData().getStats().addInfo("white-initwarn-error" + e.getMessage());
        }
    }

    /**
     * 多线程执行工作池<br>
     *
     */
    static class CalcThreadPool {

        private static ThreadPool createExecutorService(String poolName, int coreThread, int maxThread) {
            // The raw executor is wrapped by ThreadLifeCycleManager and then by ThreadPoolImpl to
            // fit the platform's ThreadPool interface.
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(
                    genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(final String poolName, int coreThread, int maxThread) {
            // With an unbounded queue, tasks wait in the queue once the core threads are busy
            // instead of starting extra threads. Because of allowCoreThreadTimeOut, idle threads,
            // core ones included, end after 30 minutes.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>(),
                    new ThreadFactory() {
                        private AtomicInteger atomicInteger = new AtomicInteger(0);

                        @Override
                        public Thread newThread(Runnable r) {
                            // Threads are numbered from 1, e.g. controlCalcPools-1,
                            // controlCalcPools-2.
                            return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                        }
                    });
            executor.allowCoreThreadTimeOut(true);
            return executor;
        }
    }

    protected Callable<Collection<IControlParam>> getModelQuery(IControlParameter controlParameter, BgControlData controlData) {
        // Each call creates a new CalcBalance bound to this control, which can be run as a
        // Callable that yields control params.
        return new CalcBalance(controlParameter, controlData, this);
    }
}
