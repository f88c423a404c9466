/*
 * Handles cell-change events by sending all changed cells, in one call, to the rule execution
 * service for dependent calculation. It runs as a single lazily created EventBus subscriber.
 */
package kd.epm.eb.business.bizrule.event;

import com.google.common.eventbus.Subscribe;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.olap.service.event.CellChangeEvent;

/**
 * 单元格数据变动监听器
 */
public class CellChangeListener {

    private static final Log log = LogFactory.getLog(CellChangeListener.class);

    private static class InnerClass {
        private static CellChangeListener instance = new CellChangeListener();
    }

    public static CellChangeListener getInstance() {
        return InnerClass.instance;
    }

    private CellChangeListener() {
    }

    /**
     * Unlike the calculate-button listener, this passes the event's own rule template info and
     * execute type, and it does not split the cells into batches.
     */
    @Subscribe
    public void cellChangeListen(CellChangeEvent event) {
        log.info("监听单元格变动事件,执行依赖计算");

        RuleExecutionService.getInstance().executeRuleChain(event.getRuleTemplateInfo(),
                event.getBizModelId(),
                event.getModelId(),
                event.getChangedCells(),
                event.getExeType());
    }
}
