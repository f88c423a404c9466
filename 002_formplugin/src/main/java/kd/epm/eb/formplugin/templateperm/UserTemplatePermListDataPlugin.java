/*
 * Builds the rows of the user template permission report for one selected model. Group and user
 * lookup maps, plus the budget and apply templates of the model, are loaded first and passed to a
 * shared utility together with a value object holding all filter selections. Exactly one query
 * path runs, chosen by precedence: selected users first, then user groups, then templates. The
 * collected Object[] rows are wrapped into a DataSet whose column layout comes from the same
 * utility.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.epm.eb.formplugin.templateperm.vo.TemplatePermQueryVo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 用户模板权限查询报表
 */
public class UserTemplatePermListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * The class name serves as the Algo key, so every DataSet this plugin builds is created under
     * the same key.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // The model is required here: its id is read directly below to load the templates.
        DynamicObject selectmodel = filter.getDynamicObject("selectmodel");// 选中的模型
        DynamicObjectCollection selectuser = filter.getDynamicObjectCollection("selectuser");// 用户
        String selecttemplatetype = filter.getString("selecttemplatetype");// 选中的模板类型
        DynamicObjectCollection selectusergroup = filter.getDynamicObjectCollection("selectusergroup");// 用户组
        DynamicObjectCollection selectbudgettpt =
            filter.getDynamicObjectCollection("selectbudgettpt");// 预算模板和申报模板
        DynamicObjectCollection selectapplytpt = filter.getDynamicObjectCollection("selectapplytpt");

        // The capacity of 10 is only a sizing hint; the list grows with whatever the chosen query
        // path returns.
        List<Object[]> datas = new ArrayList<>(10);
        // 查询所有用户组
        Map<Long, Object[]> allGroupMap = TemplatePermQueryReportUtil.getAllGroupMap();
        Map<Long, Object[]> allUserMap = TemplatePermQueryReportUtil.getAllUserMap();

        // 查询所有模板
        Map<Long, Object[]> allBudgetTemplateData = TemplatePermQueryReportUtil.getAllBudgetTemplate(selectmodel.getLong("id"));
        Map<Long, Object[]> allApplyTemplateData = TemplatePermQueryReportUtil.getAllApplyTemplate(selectmodel.getLong("id"));

        // The value object carries every filter selection, including template lists, into
        // whichever query path runs. The group and user maps are attached next, before any query
        // method reads them.
        TemplatePermQueryVo templatePermQueryVo = new TemplatePermQueryVo(selectmodel, selectuser, selectusergroup, selectbudgettpt, selectapplytpt, selecttemplatetype);
        templatePermQueryVo.setAllGroupMap(allGroupMap);
        templatePermQueryVo.setAllUserMap(allUserMap);
        // Precedence example: with 2 users and 3 budget templates selected, only this branch runs;
        // the template selections still reach the query through the value object.
        if (CollectionUtils.isNotEmpty(selectuser)) {// 用户查询
            Set<Long> userIds = selectuser.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            // Maps each selected user id to the ids of the groups that user belongs to. Users with
            // no group add nothing, so the map can be empty.
            Map<Long, Set<Long>> userAllGroup = TemplatePermQueryReportUtil.getUserAllGroup(userIds);

            List<Object[]> objects = TemplatePermQueryReportUtil.queryUserPermData(templatePermQueryVo, allBudgetTemplateData, allApplyTemplateData);
            datas.addAll(objects);

            // Group-derived rows are appended after the users' direct rows, so one user can appear
            // both with direct and with inherited permissions.
            if (userAllGroup.size() > 0) { // 存在用户所属的用户组
                List<Object[]> userRefGroupPermData = TemplatePermQueryReportUtil.queryUserRefGroupPermData(templatePermQueryVo, allBudgetTemplateData, allApplyTemplateData, userAllGroup);
                datas.addAll(userRefGroupPermData);
            }
        } else if (CollectionUtils.isNotEmpty(selectusergroup)) {// 用户组查询
            List<Object[]> objects = TemplatePermQueryReportUtil.queryGroupPermData(templatePermQueryVo, allBudgetTemplateData, allApplyTemplateData);
            datas.addAll(objects);
        } else if (CollectionUtils.isNotEmpty(selectbudgettpt) || CollectionUtils.isNotEmpty(selectapplytpt)) {// 模板查询
            List<Object[]> objects = TemplatePermQueryReportUtil.queryTemplatePermData(templatePermQueryVo, allBudgetTemplateData, allApplyTemplateData);
            datas.addAll(objects);
        }

        Algo algo = Algo.create(algoKey);
        // The row meta must match the Object[] layout every query method produces, because rows
        // are passed through without conversion.
        RowMeta rowMeta = TemplatePermQueryReportUtil.getRowMeta();
        Iterator<Object[]> iterator = datas.iterator();
        return algo.createDataSet(iterator, rowMeta);
    }
}
