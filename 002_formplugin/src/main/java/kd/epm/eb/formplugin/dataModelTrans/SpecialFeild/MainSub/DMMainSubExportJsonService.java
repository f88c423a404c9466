/*
 * Specializes the data model JSON export for main/sub models by narrowing the SQL WHERE clause of
 * certain tables and by choosing which forms are exported in full. The base service calls the
 * overridden hooks; getTableFilter first applies the base filter, then appends "and" clauses.
 * Member ids that restrict t_eb_membersaveselect come from the optional model entity when present,
 * otherwise from the dmParam filter maps inherited from the base class. Special filters are added
 * through DMMainSubExportSpecialFilter, and the choice of fields not to query is left to
 * DMMainSubSpecial.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

public class DMMainSubExportJsonService extends DataModelExportJsonService {

    /**
     * May be null; when null, member filters are read from dmParam and template filtering is
     * skipped.
     */
    private MainSubModelPoJo modelEntity;

    public DMMainSubExportJsonService(MainSubModelPoJo modelEntity) {
        this.modelEntity = modelEntity;
    }

    @Override
    protected boolean isNeedAllTransForm(String formid) {
        // Only the form ids in DMMainSubConfig.mainSubAllData are exported without filtering.
        return DMMainSubConfig.mainSubAllData.contains(formid);
    }


    @Override
    protected void getTableFilter(String tableName, SqlBuilder sqlWhere) {
        super.getTableFilter(tableName, sqlWhere);
        //规则集只导出 frulebatch 为 0 的数据
        if ("t_eb_bizruleset".equalsIgnoreCase(tableName)) {
            // Placed before the early return so that every export, full or partial, drops rule set
            // rows whose batch is not 0.
            sqlWhere.append(" and frulebatch = 0  ");
        }
        // With neither a model entity nor filter maps there is nothing to narrow by, so the
        // remaining tables keep only the base filter.
        if (modelEntity == null && dmParam.getFilterMaps() == null) {
            return;
        }
        boolean isPart = dmParam.getExportType().isPartial();
        //不导出模板关联记录
        if ("t_eb_templaterelation".equalsIgnoreCase(tableName)) {
            // "1!=1" is never true, so template relation rows are never exported once this point
            // is reached.
            sqlWhere.append(" and 1!=1 ");
        }

        //成员保留选择，主模型保留选择成员为主模型的，子模型都要有
        //部分导出
        if (tableName.equalsIgnoreCase("t_eb_membersaveselect") && isPart) {
            Set<Long> dimsFilter = getMemberSaveSelectFilter(sqlWhere);
            // Null or empty ids give a never-true clause, so no saved-selection rows are exported
            // rather than all of them.
            if (dimsFilter==null || dimsFilter.isEmpty()) {
                sqlWhere.append(" and 1 != 1");
                return;
            }
            // Ids are turned into strings before building the IN list on fmemberid.
            sqlWhere.append(" and ").appendIn("fmemberid", IDUtils.toStringCollection(dimsFilter).toArray());
        }
        if (tableName.equalsIgnoreCase("t_eb_template") && isPart) {
            if (this.modelEntity == null || this.modelEntity.getDataMap() == null
                    || this.modelEntity.getDataMap().get("Template") == null) {
                return;
            }
            // An empty or missing Template set adds no clause, so templates are then limited only
            // by the base filter.
            if (((Set) this.modelEntity.getDataMap().get("Template")).size() > 0 && !((Set) this.modelEntity.getDataMap().get("Template")).isEmpty()) {
                sqlWhere.append(" and ").appendIn("fid", ((Set) this.modelEntity.getDataMap().get("Template")).toArray());
            }
        }
        //校验关系表，只选择主模板对应的
        if (tableName.equalsIgnoreCase("t_eb_examine_temp") && isPart) {
            if (this.modelEntity == null || this.modelEntity.getDataMap() == null
                    || this.modelEntity.getDataMap().get("Template") == null) {
                return;
            }
            if (((Set) this.modelEntity.getDataMap().get("Template")).size() > 0 && !((Set) this.modelEntity.getDataMap().get("Template")).isEmpty()) {
                // Examine-template links are limited to the same template ids, matched on
                // FBASEDATAID.
                sqlWhere.append(" and ").appendIn("FBASEDATAID", ((Set) this.modelEntity.getDataMap().get("Template")).toArray());
            }
        }
    }

    private Set<Long> getMemberSaveSelectFilter(SqlBuilder sqlWhere) {
        if (modelEntity != null) {
            // The model entity takes precedence; the filter maps are read only when it is null.
            return  getFilterFromModelEntity(sqlWhere);
        }
        return getFilterFromParaFilters(sqlWhere);

    }

    private Set<Long> getFilterFromModelEntity(SqlBuilder sqlWhere) {
        Set<Long> dimsFilter = new HashSet<>(16);

        // Each value is a Base64-serialized map of sets; all sets of all dimensions are merged,
        // e.g. {a:[1,2]} and {b:[2,3]} give {1,2,3}.
        Map<String, String> dims = modelEntity.getUpDimensionMap();
        if (dims == null) {
            // The never-true clause is appended here and the caller adds another on the empty set;
            // both lead to no rows.
            sqlWhere.append(" and 1 != 1");
            return dimsFilter;
        }
        for (Map.Entry<String, String> dim : dims.entrySet()) {
            String serialize = dim.getValue();
            Map<String, Set<Long>> entitys = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(serialize);
            if (entitys == null) {
                continue;
            }

            for (Map.Entry<String, Set<Long>> entry : entitys.entrySet()) {
                dimsFilter.addAll(entry.getValue());
            }
        }
        return dimsFilter;
    }

    private Set<Long> getFilterFromParaFilters(SqlBuilder sqlWhere) {
        Set<Long> dimsFilter = new HashSet<>(16);
        Map<String, Set<Long>> dims = dmParam.getFilterMaps();
        // Null tells the caller to exclude every row.
        if (dmParam.getFilterMaps() == null) {
            return null;
        }
        if (dims == null) {
            sqlWhere.append(" and 1 != 1");
            return null;
        }

        // The budget period form is removed from the form id list, so ids listed under it do not
        // enter the member filter.
        List<String> mainSubForms = DataModelTransEnum.getMainTableFormIDByLevel(2, 1);
        //去掉模型下的期间
        mainSubForms.remove("epm_bperiodmembertree");
        for(Map.Entry<String, Set<Long>> dim : dims.entrySet()) {
            // Only entries keyed by a form id in that list add their ids.
            if(mainSubForms.contains(dim.getKey())) {
                dimsFilter.addAll(dim.getValue());
            }
        }

        return dimsFilter;
    }


    @Override
    protected String getSpecialFilter(String table) {
        String filter = super.getSpecialFilter(table);
        // The extra filter is applied when the export type requires it, during a sub-model sync,
        // or when the sync-special flag is set; otherwise the base filter is returned as is.
        boolean specialFilter = OutputTypeEnum.values(dmParam.getExportType().getCode()).isSpecialFilter();
        if (specialFilter || dmParam.getMainSubExportParam().isSubModelSync() || dmParam.getMainSubExportParam().isSyncSpecialFilter()) {
            filter = DMMainSubExportSpecialFilter.getInstance().addSpecialFilter(filter, table, dmParam);
        }
        return filter;
    }

    @Override
    protected boolean isNoNeedQuery(String table, String ormFieldName) {
        return DMMainSubSpecial.getInstance().noNeedQuery(table, ormFieldName);
    }
}
