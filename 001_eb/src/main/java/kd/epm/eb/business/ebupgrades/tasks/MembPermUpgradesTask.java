/*
 * Points the data-member permission main records of every dimension in the upgraded models at each
 * model's default business model, and bumps the member permission version of those dimensions.
 * rollBack sets the same records back to 0, taking the dimension ids from the epm_dimension table
 * rather than from model contexts.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;

public class MembPermUpgradesTask extends AbstractUpgradesTask {

    @Override
    public void backData() {
    }

    @Override
    public void execute() {
        UpgradesContext globalContext = getGlobalContext();
        // dimIds gathers the dimensions of all models for one version update at the end, while
        // dIds holds one model's dimensions, because each model uses its own business model id.
        List<Long> dimIds = new ArrayList<>(16);
        for (Long toUpModelId : globalContext.getToUpModelIds()) {
            ModelContext modelInfo = globalContext.getModelInfo(toUpModelId);

            List<Long> dIds = new ArrayList<>(modelInfo.getModelCache().getDimension().size());
            for (Dimension dim : modelInfo.getModelCache().getDimension()) {
                dimIds.add(dim.getId());
                dIds.add(dim.getId());
            }

            MembPermRecordUtil.updateMainRecord(dIds, modelInfo.getDefaultBusModel().getId(), PermGroupEnum.DATA);
        }

        DimMembPermVerHelper.upateVer4BatDimension(dimIds);
    }

    @Override
    public void rollBack() {
        UpgradesContext globalContext = getGlobalContext();

        List<Long> dimIds = new ArrayList<>(16);

        // The query closes the DataSet through try-with-resources and does not need loaded model
        // contexts.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getDimIdsByModel", "epm_dimension", "id"
                , new QFilter("model", "in", globalContext.getToUpModelIds()).toArray(), null)) {
            for (Row row : dataSet) {
                dimIds.add(row.getLong("id"));
            }
        }

        // With no dimensions found, both calls are skipped.
        if (dimIds.size()>0) {
            MembPermRecordUtil.updateMainRecord(dimIds, 0L, PermGroupEnum.DATA);
            DimMembPermVerHelper.upateVer4BatDimension(dimIds);
        }

    }

    @Override
    public void release() {
    }

    @Override
    public void loadData() {
    }
}
