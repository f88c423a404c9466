/*
 * Checks an organization dimension member before it is saved, using the form's data model for new
 * values and the database for old ones. validate starts a chain in which each check calls the next
 * only if it passes. The first failing check shows an error notification, cancels the save and
 * stops the chain. The merger-node check loads the stored record of an existing member into
 * orgEntity, and the two offset checks after it read that record, so the chain order must be kept.
 * New members (id null or 0) skip all three database-comparison checks.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;

/***
 * 组织维度成员保存前校验
 *
 */
public class EntityMemberBeforeSaveValidate {

    private IDataModel dataModel;
    private IFormView formView;
    private Long modelId;
    /**
     * Long numbers join member numbers with "!", as the like patterns below show.
     */
    private static final String LONG_NUMBER_FIELD = "longnumber";
    /**
     * Flags are compared through String.valueOf, so a null value becomes "null" and counts as not
     * true.
     */
    private static final String BOL_VALUE = "true";
    /**
     * Stored record of the member being edited. It is set only by
     * mergerNodeAboutOffsetRuleValidate and read by the two checks that follow it.
     */
    private DynamicObject orgEntity;

    public EntityMemberBeforeSaveValidate(IDataModel dataModel, IFormView formView, Long modelId) {

        this.dataModel = dataModel;
        this.formView = formView;
        this.modelId = modelId;
    }

    /**
     * 校验
     *
     * @param e 保存前事件
     */
    public void validate(BeforeDoOperationEventArgs e) {
        nodeIsOnlyInnerOrgValidate(e);
    }

    /***
     * 校验本节点的上级或下级中是否已有内部组织
     * @param e 操作事件
     */
    private void nodeIsOnlyInnerOrgValidate(BeforeDoOperationEventArgs e) {
        String isInnerOrgVal = String.valueOf(dataModel.getValue("isinnerorg"));
        // Runs only when the member is being marked as an inner organization.
        if (BOL_VALUE.equals(isInnerOrgVal)) {
            String longNumber = String.valueOf(dataModel.getValue(LONG_NUMBER_FIELD));
            String isLeaf = String.valueOf(dataModel.getValue("isleaf"));
            // The resulting tokens are matched against member numbers below, to find the other
            // members on this node's long-number path.
            Set<String> nodeNumberSet = MemberServiceHelper.longNumberTokenizer(longNumber);

            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter orFilter = null;
            // With no tokens, only descendants are searched. For example, long number "A!B" gives
            // the pattern "A!B!%", which matches "A!B!C" but not "A!BX".
            if (nodeNumberSet.isEmpty()) {
                qFilter.and(LONG_NUMBER_FIELD, "like", longNumber + "!%");
            } else {
                orFilter = new QFilter("number", "in", nodeNumberSet);
                // A leaf has no descendants, so it only searches the members named by the tokens.
                // A non-leaf also searches its descendants.
                if (!BOL_VALUE.equals(isLeaf)) {
                    orFilter.or(LONG_NUMBER_FIELD, "like", longNumber + "!%");
                }
            }
            if (orFilter != null) {
                qFilter.and(orFilter);
            }
            qFilter.and("isinnerorg", "=", true);
            // Any member of the same model that matches the path or descendant filter and is
            // already an inner organization blocks the save.
            boolean exists = QueryServiceHelper.exists("epm_entitymembertree", qFilter.toArray());
            if (exists) {
                formView.showErrorNotification(ResManager.loadKDString("该组织的上级或下级中已有内部往来组织，不能再将其设置为内部往来组织。",
                        "EntityMemberEdit_11",
                        "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
        }
        innerOrgAndMergerNodeValidate(e);
    }

    /***
     * 校验往来组织与合并节点不能同时为true
     * @param e 操作事件
     */
    private void innerOrgAndMergerNodeValidate(BeforeDoOperationEventArgs e) {
        String innerOrg = String.valueOf(dataModel.getValue("isinnerorg"));
        String outerOrg = String.valueOf(dataModel.getValue("isouterorg"));
        String mergerNode = String.valueOf(dataModel.getValue("mergernode"));
        // Either kind of intercompany organization, inner or outer, conflicts with being a merger
        // node.
        boolean orgBol = BOL_VALUE.equals(innerOrg) || BOL_VALUE.equals(outerOrg);
        if (orgBol && BOL_VALUE.equals(mergerNode)) {
            formView.showErrorNotification(ResManager.loadKDString("组织不能既为往来组织又是合并节点。"
                    , "EntityMemberEdit_12",
                    "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        }
        mergerNodeAboutOffsetRuleValidate(e);
    }

    /***
     * 合并节点被禁用时，校验是否被引用
     * @param e 操作事件
     */
    private void mergerNodeAboutOffsetRuleValidate(BeforeDoOperationEventArgs e) {
        Object idObj = dataModel.getValue("id");
        // Only an existing member has a stored record to compare against; for a new member
        // orgEntity stays null.
        if (null != idObj && (Long.parseLong(idObj.toString()) != 0)) {
            long id = Long.parseLong(idObj.toString());
            QFilter qFilter = new QFilter("id", "=", id);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_entitymembertree",
                    "id,number,name,mergernode,isinnerorg,isouterorg", qFilter.toArray());
            orgEntity = dynamicObject;
            boolean oldMergerNodeFromDB = dynamicObject.getBoolean("mergernode");
            String newMergerNodeFromView = String.valueOf(dataModel.getValue("mergernode"));
            // The offset-rule lookup runs only when the merger-node flag goes from true to false.
            // Setting it from false to true never blocks here.
            if (oldMergerNodeFromDB != Boolean.parseBoolean(newMergerNodeFromView)) {
                //只有合并节点的值发生变化的情况下需要做校验
                if (oldMergerNodeFromDB) {
                    QFilter qFilter1 = new QFilter("orgs.org.id", "=", id);
                    boolean exists = QueryServiceHelper.exists("eb_offsetrule", qFilter1.toArray());
                    if (exists) {
                        formView.showErrorNotification(ResManager.loadKDString("该合并节点已在抵销规则中使用，请先在抵销规则中禁用。", "EntityMemberEdit_13",
                                "epm-eb-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                }
            }
        }
        innerOrgOffsetRuleValidate(e);
    }


    /***
     * 内部组织校验
     * @param e 操作事件
     */
    private void innerOrgOffsetRuleValidate(BeforeDoOperationEventArgs e) {
        Object idObj = dataModel.getValue("id");
        if (null != idObj && (Long.parseLong(idObj.toString()) != 0)) {
            // Reads the record stored by the previous check. This is why this check must run after
            // it.
            boolean oldIsInnerOrgFromDB = orgEntity.getBoolean("isinnerorg");
            String newIsInnerOrgFromView = String.valueOf(dataModel.getValue("isinnerorg"));

            // Only clearing a previously true inner-organization flag is checked.
            if (oldIsInnerOrgFromDB != Boolean.parseBoolean(newIsInnerOrgFromView) && oldIsInnerOrgFromDB) {
                long id = Long.parseLong(idObj.toString());
                // The model id here comes from the form's model field, not from the constructor's
                // modelId.
                long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
                Set<String> set = MemberServiceHelper.longNumberTokenizer(dataModel.getValue("longnumber").toString());
                QFilter qFilter = new QFilter("number", "in", set);
                qFilter.and("model", "=", modelId);
                DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree", "id,longnumber,number", qFilter.toArray());

                // Collects the ids of the members whose numbers appear among the long-number
                // tokens, plus the member's own id. An offset rule that references any of them
                // blocks the save.
                Set<Long> idSet = new HashSet<>(16);
                if (!query.isEmpty()) {
                    for (DynamicObject dy : query) {
                        idSet.add(dy.getLong("id"));
                    }
                }
                idSet.add(id);


                QFilter qFilter1 = new QFilter("orgs.org.id", "in", idSet);
                boolean exists = QueryServiceHelper.exists("eb_offsetrule", qFilter1.toArray());
                if (exists) {
                    formView.showErrorNotification(ResManager.loadKDString("该节点或其父节点已在抵销规则中使用，请先在抵销规则中禁用。", "EntityMemberEdit_15",
                            "epm-eb-formplugin"));
                    e.setCancel(true);
                    return;
                }

            }
        }
        offsetEntityValidate(e);
    }


    /***
     * 已经在抵销分录中使用的成员不能修改往来组织属性
     * @param e 操作事件
     */
    private void offsetEntityValidate(BeforeDoOperationEventArgs e) {
        Object idObj = dataModel.getValue("id");
        // Last link in the chain; it calls no further check.
        if (null != idObj && (Long.parseLong(idObj.toString()) != 0)) {
            //memberId
            long id = Long.parseLong(idObj.toString());
            //比较是否内部组织属性
            boolean oldIsInnerOrg = orgEntity.getBoolean("isinnerorg");
            String newInnerOrg = String.valueOf(dataModel.getValue("isinnerorg"));
            // Any change of the inner-org or outer-org flag triggers the offset entry lookup,
            // matching the org on either side of an entry.
            if (oldIsInnerOrg != Boolean.parseBoolean(newInnerOrg)
                    || orgEntity.getBoolean("isouterorg") != Boolean.parseBoolean(String.valueOf(dataModel.getValue("isouterorg")))) {
                //内部组织  新值旧值不等则取反判断一下
                QFilter qFilter1 = new QFilter("entryentity.myorg", "=", id);
                qFilter1.or(new QFilter("entryentity.interorg", "=", id));
                boolean exists = QueryServiceHelper.exists("eb_offsetentry", qFilter1.toArray());
                // The inner flag going from true to false with an offset entry present cancels the
                // save. Otherwise the outer flag is tested the same way. For example, if the inner
                // flag changed from false to true and the outer flag from true to false, the else
                // branch decides.
                if (oldIsInnerOrg != Boolean.parseBoolean(newInnerOrg) && oldIsInnerOrg && exists) {
                    formView.showErrorNotification(
                            ResManager.loadKDString("该组织节点已在抵销分录中使用，不允许修改往来组织属性。",
                                    "EntityMemberEdit_14",
                                    "epm-eb-formplugin"));
                    e.setCancel(true);
                } else {
                    //外部组织
                    boolean oldisouterorg = orgEntity.getBoolean("isouterorg");
                    String newisouterorg = String.valueOf(dataModel.getValue("isouterorg"));
                    if (oldisouterorg != Boolean.parseBoolean(newisouterorg) && oldisouterorg && exists) {
                        formView.showErrorNotification(
                                ResManager.loadKDString("该组织节点已在抵销分录中使用，不允许修改往来组织属性。",
                                        "EntityMemberEdit_14",
                                        "epm-eb-formplugin"));
                        e.setCancel(true);
                    }
                }

            }
        }

    }

}
