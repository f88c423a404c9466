/*
 * Contract for dimension-group executors: select registers data needs, and execute returns the
 * group's DimGroupResult.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;

public interface IDimGroupExecutor extends IDatasetSelector {

    DimGroupResult execute(DimGroupExecContext context);

}
