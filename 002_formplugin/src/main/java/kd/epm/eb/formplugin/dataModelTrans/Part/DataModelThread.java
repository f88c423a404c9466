/*
 * Gathers dimension and member-reference data for templates, examine schemes and business rules,
 * and prepares import tables, by fanning work out to a thread pool and blocking until every task
 * has finished. Each public method follows the same pattern: build a fresh pool from createThread,
 * submit one task per input item through the ThreadLifeCycleManager wrapper, collect results in a
 * thread-safe container, and wait on a CountDownLatch sized to the input. Tasks share only the
 * result container, and for the import methods an error list. A failing item is logged; the four
 * query methods leave it out of the result, while the two import methods rethrow the first error
 * after all tasks are done. An interrupted wait is rethrown as a KDBizException.
 */
package kd.epm.eb.formplugin.dataModelTrans.Part;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportPrepare;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.rulemanage.utils.RuleRefMember;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;

/**
 * 创建线程池
 */
public class DataModelThread {

	private static final Log log = LogFactory.getLog(DataModelThread.class);

	private DataModelThread () {
    }

    /**
     * Holder idiom: the single instance is created when getInstance first touches this nested
     * class, and class initialisation makes that creation thread-safe without locking.
     */
    private static class InnerClass {
        private static DataModelThread instance = new DataModelThread();
    }


    /**
     * 返回实例
     * @return
     */
    public static DataModelThread getInstance() {
        return DataModelThread.InnerClass.instance;
    }

    public ThreadPoolExecutor createThread() {
    	// Each call builds a new pool: three core threads, up to processors plus one (at least three),
    	// and an unbounded queue. Since the queue never fills, the pool never grows past the three core
    	// threads.
    	return new ThreadPoolExecutor(3, Math.max(3, Runtime.getRuntime().availableProcessors()+1),
				30L, TimeUnit.SECONDS,
				new LinkedBlockingDeque<Runnable>());
	}

    /**
     * 解析模板获取维度、成员引用情况
     * @param map
     * @return
     */
    public Vector<MainSubDimsEntity> getTemplateDims(final Map<Long, DynamicObject> map) {
    	// Null or empty input returns an empty Vector at once, so no pool is built and the latch
    	// is never created with a zero count.
    	if (map== null || map.size()==0){
			return new Vector<MainSubDimsEntity>(1);
		}
		// A Vector is used because several pool threads call add on it at the same time; sizing it
		// to the map avoids regrowth.
		Vector<MainSubDimsEntity> returns = new Vector<MainSubDimsEntity>(map.size());
		ThreadPoolExecutor poolExecutor = createThread();
		// The pool is not shut down in this method, so letting core threads time out lets its idle
		// threads end after the 30-second keep-alive instead of lingering.
		poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		// One count per map entry; every task counts down exactly once in its finally block, so
		// await returns only after all entries have been tried.
		CountDownLatch latch = new CountDownLatch(map.size());
		for (final Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
			es.execute(()->{
				try {
					while (poolExecutor.getActiveCount() > 8) {
						TimeUnit.SECONDS.sleep(1);
					}

					// The template body is read from the "data" field and parsed together with its
					// dataset id.
					String tempData = entry.getValue().getString("data");
					Map<String, Map<Long, Collection<String>>> singleDims =
							MainSubModelService.getInstance().getTemplateDimMap(
									tempData, entry.getValue().getLong("dataset.id"));
					Map<String, Map<Long, Set<String>>> dims = new HashMap<>(16);
					// Copies each dimension's per-view member collection into a HashSet, which
					// drops duplicates; for example, members ["a","a","b"] for one view become
					// {a,b}.
					for(Map.Entry<String, Map<Long, Collection<String>>> refMemberEntry : singleDims.entrySet()){
						Map<Long, Set<String>> tem = new HashMap<>(16);
						Map<Long, Collection<String>> refMembers = refMemberEntry.getValue();
						for(Map.Entry<Long, Collection<String>> refMember : refMembers.entrySet()){
							Set<String> dimSet = new HashSet<>(16);
							refMember.getValue().forEach((member)->{
								dimSet.add(member);
							});
							tem.put(refMember.getKey(), dimSet);
						}
						dims.put(refMemberEntry.getKey(), tem);
					}
					MainSubDimsEntity single = new MainSubDimsEntity();
					single.setDataId(entry.getValue().getLong("id"));
					single.setDataNumber(entry.getValue().getString("number"));
					single.setRefMembers(dims);
					// Results arrive in completion order, not in the map's iteration order, so
					// callers must match entries by data id.
					returns.add(single);
				} catch (Exception ex) {
					log.error(String.format("template[%s]_MianSubThread_error!", entry.getValue().getString("number")), ex);
				}finally {
					latch.countDown();
				}
			});
		}
		try {
			// Blocks the calling thread with no timeout until every task has counted down.
			latch.await();
			return returns;
		} catch (InterruptedException e) {
			log.error("getTemplateDims_MianSubThread_interrupted!", e);
			// Interruption is turned into a business exception with an empty error code and the
			// interrupt message.
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}
	}

    /**
     * 解析报表方案获取维度、成员引用情况
     * @param map
     * @return
     */
	public Vector<MainSubDimsEntity> getExamDims(final Long modelId, final Map<Long, DynamicObject> map) {
		if (map== null || map.size()==0){
			return new Vector<MainSubDimsEntity>(1);
		}
		Vector<MainSubDimsEntity> returns = new Vector<MainSubDimsEntity>(map.size());
		ThreadPoolExecutor poolExecutor = createThread();
		poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		CountDownLatch latch = new CountDownLatch(map.size());
		for (final Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
			es.execute(()->{
				try {
					while (poolExecutor.getActiveCount() > 8) {
						TimeUnit.SECONDS.sleep(1);
					}

					// The scheme's range dimension info and formula are parsed against both the
					// passed model and the scheme's own business model.
					Map<String, Map<Long, Set<String>>> singDims =
							ExamineServiceHelper.parseDimViewRangeStr2Map(modelId,
									entry.getValue().getLong("group.businessmodel.id"),
									entry.getValue().getString("rangediminfo"),
									entry.getValue().getString("formula"));

					MainSubDimsEntity single = new MainSubDimsEntity();
					single.setDataId(entry.getValue().getLong("id"));
					single.setDataNumber(entry.getValue().getString("number"));
					single.setRefMembers(singDims);
					returns.add(single);
				} catch (Exception ex) {
					log.error(String.format("examin[%s]_MianSubThread_error!", entry.getValue().getString("number")), ex);
				}finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
			return returns;
		} catch (InterruptedException e) {
			log.error("getExamDims_MianSubThread_interrupted!", e);
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}
	}

    /**
     * 解析业务规则获取维度、成员引用情况
     * @param ruleIds
     * @return
     */
	public Vector<MainSubDimsEntity> getBizDims(final Long modelId, List<Long> ruleIds) {
		if (ruleIds== null || ruleIds.size()==0){
			return new Vector<MainSubDimsEntity>(1);
		}
		Vector<MainSubDimsEntity> returns = new Vector<MainSubDimsEntity>(ruleIds.size());
		ThreadPoolExecutor poolExecutor = createThread();
		poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		CountDownLatch latch = new CountDownLatch(ruleIds.size());
		for (final Long ruleId : ruleIds) {
			es.execute(()->{
				try {
					while (poolExecutor.getActiveCount() > 8) {
						TimeUnit.SECONDS.sleep(1);
					}
					// Each task passes a one-element list, so every rule is parsed on its own and
					// a failure affects only that rule.
					List<Long> rules = new ArrayList<>(1);
					rules.add(ruleId);
					List<RuleRefMember> ruleRefMember = RuleUtils.getRuleRefMember(modelId, rules);
					Map<String, Map<Long, Set<String>>> singDims = new HashMap<>(16);
					for(RuleRefMember refMember : ruleRefMember){
						Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = refMember.getRefMemberMap();
						// Each dimension key maps to a single view; if several refs of the same
						// rule carry the same key, the one processed last replaces the earlier
						// ones.
						for(Map.Entry<String, RuleRefMember.RuleViewRefMember> refMemberEntry : refMemberMap.entrySet()){
							Map<Long, Set<String>> tempViewMap = new HashMap<>(16);
							RuleRefMember.RuleViewRefMember value = refMemberEntry.getValue();
							tempViewMap.put(value.getViewId(), value.getMembers());
							singDims.put(refMemberEntry.getKey(), tempViewMap);
						}
					}
					MainSubDimsEntity single = new MainSubDimsEntity();
					// Only the rule id is set here; unlike the other methods, no number is filled
					// in.
					single.setDataId(ruleId);
					single.setRefMembers(singDims);
					returns.add(single);
				} catch (Exception ex) {
					log.error(String.format("bizRule[%s]_MianSubThread_error!", ruleId), ex);
				}finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
			return returns;
		} catch (InterruptedException e) {
			log.error("getBizDims_MianSubThread_interrupted!", e);
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}
	}

	/**
	 * Maps each template id to the ids of its related rules; unlike the other methods, its tasks
	 * do not wait in a throttle loop before starting work.
	 */
	public ConcurrentHashMap<Long, List<Long>> getBizByTemplate(final Set<Long> templateIds) {
		if (templateIds== null || templateIds.size()==0){
			return new ConcurrentHashMap<>(1);
		}
		ConcurrentHashMap<Long, List<Long>> returns =
				new ConcurrentHashMap<Long, List<Long>>(templateIds.size()*2);
		ThreadPoolExecutor poolExecutor = createThread();
		poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		CountDownLatch latch = new CountDownLatch(templateIds.size());
		for (final Long templateId : templateIds) {
			es.execute(()->{
				try {
					List<Long> ruleRefMember = RuleRelationService.getInstance().getTemplateRelationRuleWithNoVar(templateId);
					// ConcurrentHashMap rejects null values, so a null rule list throws here, is
					// logged below, and leaves that template out of the result.
					returns.put(templateId, ruleRefMember);
				} catch (Exception ex) {
					log.error(String.format("getBizByTemplate[%s]_MianSubThread_error!", templateId), ex);
				}finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
			return returns;
		} catch (InterruptedException e) {
			log.error("getBizByTemplate_MianSubThread_interrupted!", e);
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}
	}

    /**
     * Blocks until every main-table form has been prepared; errors per form are logged and
     * the first one is rethrown once all forms have finished.
     */
    public void preparePKIDData(DataModelImportParam importParam, JSONObject allJsonObject, DataModelGlobalParam globlaParams,
								Map<String, TableEntity> tableEntitys){
		// The default-output list of main table forms sets both the task count and the latch size;
		// an empty list makes await return at once.
		List<String> dimFormIds = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
		ThreadPoolExecutor poolExecutor = createThread();
		poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		CountDownLatch latch = new CountDownLatch(dimFormIds.size());
		// Errors from all tasks are gathered in a thread-safe Vector so that one failing form does
		// not stop the others from finishing.
		Vector<Exception> errors = new Vector<>(1);
		for (final String dimFormId : dimFormIds) {
			es.execute(()->{
				try {
					while (poolExecutor.getActiveCount() > 8) {
						TimeUnit.SECONDS.sleep(1);
					}
					// Each task reads its own form's rows from the shared JSON object and prepares
					// them into the shared table map and global params.
					DataModelImportPrepare.getInstance().preparePKIDData(importParam, dimFormId,
							DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject, dimFormId), globlaParams,
							tableEntitys);
				} catch (Exception ex) {
					log.error(String.format("DataModelThread[%s]_preparePKIDData_error!", dimFormId), ex);
					errors.add(ex);
				}finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			log.error("DataModelThread_interrupted!", e);
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}
		// Checked only after every task is done, so the first error recorded, by completion order,
		// is the one rethrown.
		if (!errors.isEmpty()) {
			throw new KDBizException(errors.get(0), new ErrorCode("", errors.get(0).getMessage()));
		}
	}

	public ConcurrentHashMap<String, TableEntity> getTableEntitys(JSONObject allJsonObject){
		// A set is used so that a form listed both as a main table and as a second table is
		// processed only once.
		Set<String> formIds = new HashSet<>(30);
		formIds.addAll(DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode()));
		formIds.addAll(DataModelTransEnum.getSecendTables());
		ConcurrentHashMap<String, TableEntity> returns = new ConcurrentHashMap<>(formIds.size() * 2);
		ThreadPoolExecutor poolExecutor = createThread();
		poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
		CountDownLatch latch = new CountDownLatch(formIds.size());
		Vector<Exception> errors = new Vector<>(1);
		for (final String dimFormId : formIds) {
			es.execute(()->{
				try {
					while (poolExecutor.getActiveCount() > 8) {
						TimeUnit.SECONDS.sleep(1);
					}
					Map<String, TableEntity> dims = DataModelImportPrepare.getInstance().getTableEntitys(
							DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject, dimFormId));
					// Tasks merge into one concurrent map; if two forms produce the same table
					// key, whichever task finishes last decides the stored entity.
					returns.putAll(dims);
				} catch (Exception ex) {
					log.error(String.format("DataModelThread[%s]_preparePKIDData_error!", dimFormId), ex);
					errors.add(ex);
				}finally {
					latch.countDown();
				}
			});
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			log.error("DataModelThread_interrupted!", e);
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}
		if (!errors.isEmpty()) {
			throw new KDBizException(errors.get(0), new ErrorCode("", errors.get(0).getMessage()));
		}
		return returns;
	}



}
