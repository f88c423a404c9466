/*
 * Decides whether a user may access a template in a model. A model manager passes straight away.
 * Otherwise a user-group check runs first, then a direct-user check. Both query a join of
 * template, template user, template org, report scheme and scheme assignment. A template counts
 * only when it reaches an assignment through its org's scheme. userGroupIsManager scans the
 * model's permission entries for a user-group entry that matches any given id.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.templateperm.constant.UserTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class TemplatePermCheckHelper {
    public static boolean checkUserOrUserGroupTemplatePerm(Long model, Long userId, Long templateId){
        boolean modelManager = ModelServiceHelper.isModelManager(model);
        // The manager result is returned before any SQL runs.
        if(modelManager){
            return true;
        }
        // Because of the short-circuit, the direct-user query runs only when the group check
        // returns false.
        return checkUserGroupTemplatePerm(userId, model, templateId) || checkUserTemplatePerm(userId, model, templateId);
    }

    private static boolean checkUserTemplatePerm(Long userId, Long modelId, Long templateId){
        // The three placeholders are bound positionally as userId, modelId and templateId.
        final String sqlStr= "select a.fid,e.fid as processid from t_eb_template a, t_eb_templateuser b, t_eb_templateorg c, T_EB_RPTSCHEME d, t_eb_schemeassign e " +
                "where a.fid = b.FTEMPLATEID and b.FTEMPLATEID = c.FTEMPLATEID and c.FSCHEMEID = d.FID and e.FSCHEMEID = d.FID " +
                "and b.FUSERID = ? and a.FMODELID = ? and a.fid = ? ";
        Set<Long> ids = new HashSet<>(16);
        DataSet dataSet = DB.queryDataSet("BgTaskExecuteExportPlugin", new DBRoute("EPM"), sqlStr, new Object[]{userId, modelId, templateId});
        try {
            dataSet.forEach(row -> {
                Long fid = row.getLong("fid");
                ids.add(fid);
            });
        } finally {
            // Closing in finally releases the DataSet even if iterating the rows throws.
            dataSet.close();
        }
        // Any single matching row grants access; the set is only used to test for rows.
        return ids.size() > 0;
    }

    private static boolean checkUserGroupTemplatePerm(Long userId, Long modelId, Long templateId){
        String sqlStr= "";
        Set<Long> groupInfo = UserUtils.queryAllGroupByUserId(userId);
        Set<Long> ids = new HashSet<>(16);
        // A user with no groups gets false here without a query, leaving the decision to the
        // direct-user check.
        if(groupInfo.size() > 0){
            List<Long> userGroupIds = new ArrayList<>(16);
            userGroupIds.addAll(groupInfo);
            boolean mamager = CollectionUtils.isEmpty(userGroupIds);
            if(mamager){
                return false;
            }
            // If any of the user's groups appears as a model-permission user group, access is
            // granted without querying templates.
            mamager = userGroupIsManager(userGroupIds, modelId);
            if(mamager) return true;
            // The user's own id joins the IN list, so direct assignments match too. For example,
            // groups {7, 8} and user 3 give b.FUSERID IN (7, 8, 3).
            userGroupIds.add(userId);
            sqlStr= "select a.fid,e.fid as processid from t_eb_template a, t_eb_templateuser b, t_eb_templateorg c, T_EB_RPTSCHEME d, t_eb_schemeassign e " +
                    "where a.fid = b.FTEMPLATEID and b.FTEMPLATEID = c.FTEMPLATEID and c.FSCHEMEID = d.FID and e.FSCHEMEID = d.FID and ";

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(sqlStr);
            sqlBuilder.append("a.FMODELID = ?", modelId);
            sqlBuilder.append("and a.fid = ?", templateId);
            sqlBuilder.appendIn(" and b.FUSERID", userGroupIds.toArray());
            DataSet dataSet = DB.queryDataSet("BgTaskExecuteExportPlugin", new DBRoute("EPM"), sqlBuilder);
            try {
                dataSet.forEach(row -> {
                    Long fid = row.getLong("fid");
                    ids.add(fid);
                });
            } finally {
                dataSet.close();
            }
            return ids.size() > 0;
        }
        return false;
    }

    public static boolean userGroupIsManager(List<Long> ids, Long model){
        QFilter filter1 = new QFilter("model", QCP.equals, model);
        // Only the model, permission entries, entry type and entry users fields are loaded, for
        // records of this model.
        DynamicObject[] modelManagerList = BusinessDataServiceHelper.load("epm_modelperm", "model, modelpermentry, etype, eusers", filter1.toArray());
        for(Long id : ids){
            for(DynamicObject dynamicObject : modelManagerList){
                DynamicObjectCollection modelpermentry = dynamicObject.getDynamicObjectCollection("modelpermentry");
                for(DynamicObject object : modelpermentry){
                    String etype = object.getString("etype");
                    long userId = object.getLong("eusers.id");
                    // A match needs both the user-group type code and an equal entry user id. The
                    // scan returns on the first hit and otherwise checks every id against every
                    // entry.
                    if(UserTypeEnum.USERGROUP.getCode().equals(etype) && id.equals(userId)){
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
