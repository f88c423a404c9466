/*
 * Fills a DataGatherMappingDim from one data-gather configuration row. Period mapping runs first
 * and is delegated to the EB or BGM period helper, chosen by the application number in the call
 * parameters. Dimension mapping runs next: every row of the entitydimmap collection is converted
 * by DataGatherMappingDimEntryService and the resulting list is stored on the target.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDim;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 取维度信息
 *
 */
public class DataGatherMappingDimService {
    private static final Log log = LogFactory.getLog(DataGatherMappingDimService.class);

    private static class InnerClass {
        private static DataGatherMappingDimService instance = new DataGatherMappingDimService();
    }

    public static DataGatherMappingDimService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherMappingDimService() {
    }

    /**
     * Period mapping runs before dimension mapping; both return early on a null row.
     */
    public void getDataGatherMappingDim(DataGatherMappingDim dimMpping, DynamicObject dataRow, DataGatherHandCallParam param) {
        DataGatherCommon.doLogWithTime(0L, "begin setPeriodMapping and setDimEntryMapping: ", log);

        setPeriodMapping(dimMpping, dataRow, param);
        setDimEntryMapping(dimMpping, dataRow);
    }


    /**
     * 取期间映射集合
     *
     * @param dimMpping 源对象
     * @param dataRow   取行数据
     */
    private void setPeriodMapping(DataGatherMappingDim dimMpping, DynamicObject dataRow, DataGatherHandCallParam param) {
        if (dataRow == null) {
            return;
        }
        // Two independent checks on the application number: a number matching neither enum leaves
        // the period mapping unset. param and its application number must be non-null.
        if (param.getAppNum().equalsIgnoreCase(ApplicationTypeEnum.EB.getAppnum())) {
            DataGatherPeriodsEB.getInstance().setPeriodMapping(dimMpping, dataRow, param);
        }
        if (param.getAppNum().equalsIgnoreCase(ApplicationTypeEnum.BGM.getAppnum())) {
            DataGatherPeriodsBGM.getInstance().setPeriodMapping(dimMpping, dataRow, param);
        }
    }

    /**
     * 维度映射集合
     *
     * @param dimMpping 源对象
     * @param dataRow   取行数据
     */
    private void setDimEntryMapping(DataGatherMappingDim dimMpping, DynamicObject dataRow) {
        if (dataRow == null) {
            return;
        }
        List<DataGatherMappingDimEntry> memberMapping = new ArrayList<>(DataGatherCommon.initSize);
        // The entry collection is read from the row's entitydimmap property; when it is missing,
        // the target's member mapping is left untouched.
        DynamicObjectCollection dt = (DynamicObjectCollection) dataRow.get("entitydimmap");
        if (dt == null) {
            DataGatherCommon.doLogWithTime(0L, "setDimEntryMapping.dt = null ", log);
            return;
        }
        DataGatherCommon.doLogWithTime(0L, "setDimEntryMapping.dt.count: " + dt.size(), log);

        // Rows are converted in collection order, and a null row adds a null entry to the list.
        for (int i = 0; i < dt.size(); i++) {
            DataGatherMappingDimEntry dimEntryMapping = DataGatherMappingDimEntryService.getInstance().getDataGatherMappingDimEntry(dt.get(i));
            memberMapping.add(dimEntryMapping);
        }
        // The list is set only after every row is converted, so the target never holds a partly
        // filled list.
        dimMpping.setDimMemberMapping(memberMapping);
    }
}
