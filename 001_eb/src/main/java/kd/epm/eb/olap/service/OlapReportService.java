package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.eb.business.bizrule.event.CellChangeListener;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.event.CellChangeEvent;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Reads and saves of report data: a read works out the report's rule cells, a save stores the
 * cells and runs the rules that depend on the changed ones.
 */
public class OlapReportService {

    /**
     * The holder class creates the single instance on first use, and the JVM's class loading makes
     * that creation thread-safe.
     */
    private static class InnerClass {
        private static final OlapReportService instance = new OlapReportService();
    }

    public static OlapReportService getInstance() {
        return InnerClass.instance;
    }

    private OlapReportService() {
    }

    /**
     * Saves the report's cells, then runs the rules of the template that depend on the cells
     * whose value changed.
     */
    public List<BGCell> reportSave(RuleTemplateInfo ruleTemplateInfo, SaveRequest request) {
        List<BGCell> changed = SaveBizTemplate.newInstance().doService(request);
        // When no value changed, no business model is looked up and no rule runs.
        if (!changed.isEmpty()) {
            Long bizModelId = ModelCacheContext.getOrCreate(request.getModelId()).getBusModelByDataSet(request.getDatasetId());
            // REPORT_CALC marks the event as coming from a report save.
            CellChangeListener.getInstance().cellChangeListen(new CellChangeEvent(ruleTemplateInfo, request.getModelId(), bizModelId,
                    changed, RuleExecuteTypeEnum.REPORT_CALC.getType()));
        }
        return changed;
    }

    /**
     * The cells of each query, worked out by the given enabled rules (none: the stored cells).
     */
    public List<BGCell> reportQuery(Set<Long> ruleIds, List<QueryRequest> requests) {
        // With no rule ids, no rules are looked up. Only enabled rules among the ids are listed,
        // and if none is enabled every query gets the stored cells.
        List<RuleDto> rules = ruleIds == null || ruleIds.isEmpty() ? new ArrayList<>(0)
                : RuleService.getInstance().listRule(null, Boolean.TRUE, ruleIds);
        List<BGCell> cells = new ArrayList<>(16);
        for (QueryRequest request : requests) {
            // All queries use the same rule list, so either all are worked out by rules or none
            // is.
            if (rules.isEmpty()) {
                cells.addAll(OlapCommService.getInstance().queryList(request));
            } else {
                // The query's scope, views and dimensions are carried over; the rules are set
                // afterwards.
                AlgoCalcRequest algoCalcRequest = AlgoCalcRequest.of(request);
                algoCalcRequest.setRules(rules);
                cells.addAll(OlapCommService.getInstance().queryByRule(algoCalcRequest));
            }
        }
        // The cells of all queries are appended in request order, with no merging of duplicates.
        return cells;
    }
}
