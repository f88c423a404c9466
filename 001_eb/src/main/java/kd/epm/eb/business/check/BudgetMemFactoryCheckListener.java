/*
 * Checks the calculation factors of dimension members after members are saved, by handling
 * FactoryChangeEvent as a Guava EventBus subscriber. memberChangeListener wraps
 * doMemberChangeListener with step logging and clears ModelCacheContext afterwards.
 * doMemberChangeListener turns the event's member ids into member numbers and finds the model's
 * datasets that contain the dimension. It asks ShrekMember to verify those members and, when any
 * dataset reports members with wrong factors, sends one message to the model creator and the model
 * managers. Models of EB type are skipped.
 */
package kd.epm.eb.business.check;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/***
 * 成员因子检查
 */
public class BudgetMemFactoryCheckListener {

    private static final Log log = LogFactory.getLog(BudgetMemFactoryCheckListener.class);

    /**
     * 工厂方法
     *
     * @return BudgetMemFactoryCheckListener
     */
    public static BudgetMemFactoryCheckListener getInstance() {
        // Each call builds a new instance; the class holds no state besides the static logger, so
        // instances can be used interchangeably.
        return new BudgetMemFactoryCheckListener();
    }

    /**
     * 成员保存变更监听,检查成员因子
     *
     * @param event 事件
     */
    @Subscribe
    public void memberChangeListener(FactoryChangeEvent event) {
        // The stats gather every step of one event and are written as a single info line in the
        // finally block, whichever return path is taken.
        final LogStats stats = new LogStats("budget-factory-check-log:");
        stats.addInfo("begin-memberChangeListener.");
        if (StringUtils.isNotEmpty(event.getTraceId())) {
            stats.addInfo("traceId=" + event.getTraceId());
        }
        // Exceptions are caught here so they are logged with the event's context and are not
        // rethrown to the publisher.
        try {
            doMemberChangeListener(event, stats);
        } catch (Exception ex) {
            log.error("memberChangeListener", ex);
        } finally {
            // Clears the cache context filled by getOrCreate in doMemberChangeListener, also after
            // an early return or an exception.
            ModelCacheContext.remove();
            stats.addInfo("end-memberChangeListener.");
            log.info(stats.toString());
        }
    }

    /**
     * 成员保存事件处理
     *
     * @param event 事件
     * @param stats 日志
     */
    private void doMemberChangeListener(FactoryChangeEvent event, LogStats stats) {
        // An empty event returns before any model cache is created.
        if (event.getMemberIds() == null || event.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            return;
        }
        //1、检查维度成员
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(event.getModelId());
        if (modelCacheHelper.getModelobj().isModelByEB()) {
            stats.addInfo("model is eb type.");
            return;
        }
        // The model is loaded as a DynamicObject because DatasetServiceHelper.getDatasets takes
        // that form rather than the cached model.
        final DynamicObject model = BusinessDataServiceHelper.loadSingle(event.getModelId(), "epm_model");
        if (model == null) {
            stats.addInfo("model is null. please check.");
            return;
        }
        final Dimension dimension = modelCacheHelper.getDimension(event.getDimensionId());
        if (dimension == null) {
            stats.addInfo("dimension is null. please check.");
            return;
        }
        //成员编码
        final Set<String> members = new HashSet<>(event.getMemberIds().size());
        for (Long memberId : event.getMemberIds()) {
            // A null id is only skipped, but an id not found in the dimension ends the whole check
            // at the return below.
            if (IDUtils.isNull(memberId)) {
                stats.addInfo("memberIds is null.");
                continue;
            }
            final Member member = dimension.getMember(memberId);
            if (member == null) {
                stats.addInfo("member or parent is null. please check. memberId=" + memberId);
                return;
            }
            members.add(member.getNumber());
        }
        if (members.isEmpty()) {
            stats.addInfo("member Number is null.");
            return;
        }

        //2、取包含当前维度的数据集
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimension.getNumber());
        if (datasets.isEmpty()) {
            stats.addInfo("datasets is null.");
            return;
        }
        //3、校验
        final IShrekMember shrekMember = new ShrekMember();

        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());
        // Verification is limited to the collected member numbers. The result is keyed by dataset
        // number, as the lookup in datasetMap below shows, and each value holds the numbers of
        // members reported as wrong.
        final Map<String, Set<String>> dimErrors = shrekMember.verifyMemberFactors(modelCacheHelper, datasets, dimension.getNumber(), members, true, config);
        if (dimErrors == null || dimErrors.isEmpty()) {
            //无异常
            return;
        }
        //4、有异常，发通知
        String errorInfo = JSON.toJSONString(dimErrors);
        log.warn(errorInfo);
        // A set is used so a creator who is also a model manager receives only one copy.
        final Set<Long> receivers = Sets.newHashSetWithExpectedSize(16);
        final Long creator = modelCacheHelper.getModelobj().getCreator();
        if (IDUtils.isNotNull(creator)) {
            receivers.add(creator);
        }
        final PermUpgradesUtil permUpgradesUtil = PermUpgradesUtil.getInstance();
        final Map<Long, List<Long>> manageUserIds = permUpgradesUtil.getModelManagers(Collections.singletonList(event.getModelId()));
        // The managers map is keyed by model id, so this lookup may yield null when the model has
        // no managers.
        final List<Long> manages = manageUserIds.get(event.getModelId());
        if (manages != null && !manages.isEmpty()) {
            receivers.addAll(manages);
        }
        // With no receivers no message is sent; the errors are still in the warn log above.
        if (!receivers.isEmpty()) {
            final String title = ResManager.loadKDString("维度成员检查通知", "BudgetMemFactoryCheckListener_0", "epm-eb-business");
            final List<String> contexts = Lists.newArrayListWithExpectedSize(dimErrors.size());

            final String modelStr = modelCacheHelper.getModelobj().getNumber() + '-' + modelCacheHelper.getModelobj().getName();
            final String dimStr = dimension.getNumber() + '-' + dimension.getName();

            // Collectors.toMap throws on duplicate dataset numbers; any such exception is caught
            // in memberChangeListener.
            final Map<String, Dataset> datasetMap = datasets.stream().collect(Collectors.toMap(Dataset::getNumber, Dataset -> Dataset));

            for (Map.Entry<String, Set<String>> datasetEntry : dimErrors.entrySet()) {
                final Dataset dataset = datasetMap.get(datasetEntry.getKey());
                // The display name falls back to the bare dataset number when the cached load
                // returns null.
                final DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(dataset.getId(), "eb_dataset", "id,number,name");
                final String datasetStr;
                if (object != null) {
                    datasetStr = object.getString("number") + '-' + object.getString("name");
                } else {
                    datasetStr = datasetEntry.getKey();
                }
                // One sentence per failing dataset, e.g. model "M01-Plan", dataset "DS01-Cost",
                // dimension "Account-Accounts" and members rendered as the JSON array ["A1","A2"].
                final String context = ResManager.loadResFormat("在(%1)体系 (%2)数据集 (%3)维度下检测到编码为(%4)维度成员的计算因子不正确",
                        "BudgetMemFactoryCheckListener_1", "epm-eb-business", modelStr, datasetStr, dimStr, JSON.toJSONString(datasetEntry.getValue()));
                contexts.add(context);
            }
            // The closing "please check" part is appended last, and all parts are joined with a
            // full-width comma into the message body.
            contexts.add(ResManager.loadKDString("请检查。", "BudgetMemFactoryCheckListener_2", "epm-eb-business"));
            MessageUtils.get().sendMessage(dimension.getMemberModel(), title, StringUtils.join(contexts, '，'),
                    new ArrayList<>(receivers), MessageUtils.MessageType.YUNZHIJIA);
        }
    }
}
