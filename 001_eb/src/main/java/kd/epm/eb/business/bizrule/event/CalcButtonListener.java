/*
 * Handles the report calculate-button event by passing the event's cells to the rule execution
 * service in batches. The batch size comes from the model's eb_ruleparamconfig row when its
 * batchswitch is on; otherwise it stays at 100000. A single lazily created instance serves as the
 * subscriber.
 */
package kd.epm.eb.business.bizrule.event;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.impl.bizrule.event.CalcButtonEvent;

public class CalcButtonListener {
    private static final Log log = LogFactory.getLog(CalcButtonListener.class);

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that creation happen once even when threads race.
     */
    private static class InnerClass {
        private static CalcButtonListener instance = new CalcButtonListener();
    }

    public static CalcButtonListener getInstance() {
        return CalcButtonListener.InnerClass.instance;
    }

    private CalcButtonListener() {
    }

    /**
     * Marked for Guava EventBus, which calls it with each posted CalcButtonEvent once this
     * instance is registered.
     */
    @Subscribe
    public void calcButtonEventListen(CalcButtonEvent event) {
        log.info("监听到报表计算按钮事件");
        QFilter qFilter = new QFilter("modelid", "=", event.getModelId());

        DynamicObject dyo = QueryServiceHelper.queryOne("eb_ruleparamconfig", "batchswitch,batchsize", qFilter.toArray());

        int cnt = 0;
        // Used when the model has no config row or its switch is off.
        int handleSize = 100000;
        if(dyo!=null){
            boolean batchswitch = dyo.getBoolean("batchswitch");
            if(batchswitch){
                handleSize = dyo.getInt("batchsize");//按配置的批量大小分批处理
            }
        }
        List<BGCell> handleCells = Lists.newArrayListWithCapacity(handleSize);
        List<BGCell> cells = event.getCells();
        for (int i = 0; i < cells.size(); i++) {
            cnt++;
            handleCells.add(cells.get(i));
            // A batch is sent each time the counter reaches a multiple of the size. For example,
            // 250 cells with size 100 send batches at the 100th and 200th cells, and the last 50
            // are sent after the loop.
            if(cnt%handleSize == 0){
                // Template info is passed as null here. A copy is sent so that clearing
                // handleCells for the next batch cannot empty the list the service received.
                RuleExecutionService.getInstance().executeRuleChain(null,
                        event.getBizModelId(),
                        event.getModelId(),
                        new ArrayList<>(handleCells),
                        RuleExecuteTypeEnum.REPORT_CALC.getType());
                handleCells.clear();
            }
        }
        // Sends the leftover cells that did not fill a whole batch. An event with no cells makes
        // no calls at all.
        if(!handleCells.isEmpty()){
            RuleExecutionService.getInstance().executeRuleChain(null,
                    event.getBizModelId(),
                    event.getModelId(),
                    new ArrayList<>(handleCells),
                    RuleExecuteTypeEnum.REPORT_CALC.getType());
            handleCells.clear();
        }

    }
}
