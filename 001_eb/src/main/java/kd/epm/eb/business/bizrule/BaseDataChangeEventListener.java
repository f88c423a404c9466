/*
 * Receives Guava EventBus events through its @Subscribe methods. Member changes and property-value
 * changes both clear the rule cache and the examine-group cache for the event's model. A
 * DynamicObject event is passed on so that a rule log detail is inserted or updated. One instance,
 * created when the nested holder class is first used, is shared through getInstance, and the
 * private constructor blocks any other instance.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.eventbus.Subscribe;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.olap.impl.bizrule.RuleService;

/**
 * 重要数据变动监听触发
 */
public class BaseDataChangeEventListener {

    private final static Log log = LogFactory.getLog(BaseDataChangeEventListener.class);

    private static class  InnerClass{
        private static BaseDataChangeEventListener instance = new BaseDataChangeEventListener();
    }

    public static BaseDataChangeEventListener getInstance(){
        return BaseDataChangeEventListener.InnerClass.instance;
    }

    private BaseDataChangeEventListener(){
    }

    /**
     * 成员变动时清理该体系的规则缓存
     */
    @Subscribe
    public void memberChangeListener(MemberChangeEvent event){
        log.info("监听到成员变动事件");
        // The cache for the event's model id is cleared, rule cache first and then the examine
        // group cache; the property-value handler below repeats the same two steps.
        RuleService.getInstance().deleteRuleFromCacheByModel(event.getModelId());
        //清理ExamineGroup缓存
        ExamineServiceImpl.getInstance().clearExamineGroupCache(event.getModelId());
    }

    /**
     * 属性值变动时清理该体系的规则缓存
     */
    @Subscribe
    public void propValueChangeListener(PropValueChangeEvent event){
        log.info("监听到属性值变动事件");
        RuleService.getInstance().deleteRuleFromCacheByModel(event.getModelId());
        //清理ExamineGroup缓存
        ExamineServiceImpl.getInstance().clearExamineGroupCache(event.getModelId());
    }

    /**
     * 规则日志详细信息变动，插入或更新日志明细
     */
    @Subscribe
    public void logDetailChangeListener(DynamicObject logDetail){
        // Guava routes every posted object whose type is DynamicObject or a subtype to this
        // method, because subscribers are chosen by parameter type.
        RuleExecutionService.getInstance().insertOrUpdateLogDetail(logDetail);
    }
}
