package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * What a member F7 shows and returns: the model and dimension whose members are listed (or the
 * members of one dimension view), the members already selected and how the selection is made and
 * returned. It travels to the F7 form as JSON, so every setting has its getter.
 */
public class MemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entity holding the members of a dimension view.
     */
    private static final String VIEW_MEMBER_ENTITY = "eb_viewmember";

    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private String entityNumber;
    private Long viewId;
    private boolean multiSelect = true;
    private boolean canSelectRoot = true;
    private boolean showCustomProperty;
    private boolean showLeaf;
    private boolean showAnalyseMember;
    private boolean cutTree;
    private boolean returnAllData;
    private int functionType;
    private String returnClassName;
    private Set<Long> selectIds;

    /**
     * A parameter without model or dimension cannot list anything.
     */
    public void check() {
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("维度成员f7参数缺少体系。", "MemberF7Parameter_0", "epm-eb-common", new Object[0]));
        }
        if (IDUtils.isNull(dimensionId)) {
            throw new KDBizException(ResManager.loadKDString("维度成员f7参数缺少维度。", "MemberF7Parameter_1", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * Members of a dimension view are listed when a view is set.
     */
    public boolean isView() {
        return IDUtils.isNotNull(viewId);
    }

    /**
     * The entity the F7 lists: the view member entity for a view, else the dimension's member
     * entity.
     */
    public String entityNumber() {
        return isView() ? VIEW_MEMBER_ENTITY : entityNumber;
    }

    /**
     * The fields read for a listed row; a view row also carries the id of the member it shows.
     */
    public String fields() {
        return isView() ? "id,memberid,number,name" : "id,number,name";
    }

    /**
     * The rows of the model's dimension, of the view when one is set.
     */
    public QFBuilder listFilter() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        if (isView()) {
            builder.add("view", "=", viewId);
        }
        return builder;
    }

    /**
     * Members are listed in their display order.
     */
    public String orderBy() {
        return "dseq";
    }

    /**
     * The selected ids as list rows, in selection order.
     */
    public List<ListSelectedRow> selectedListRows() {
        List<ListSelectedRow> rows = new ArrayList<>(selectIds == null ? 0 : selectIds.size());
        if (selectIds != null) {
            for (Long id : selectIds) {
                rows.add(new ListSelectedRow(id));
            }
        }
        return rows;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isShowLeaf() {
        return showLeaf;
    }

    public void setShowLeaf(boolean showLeaf) {
        this.showLeaf = showLeaf;
    }

    public boolean isShowAnalyseMember() {
        return showAnalyseMember;
    }

    public void setShowAnalyseMember(boolean showAnalyseMember) {
        this.showAnalyseMember = showAnalyseMember;
    }

    public boolean isCutTree() {
        return cutTree;
    }

    public void setCutTree(boolean cutTree) {
        this.cutTree = cutTree;
    }

    public boolean isReturnAllData() {
        return returnAllData;
    }

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds == null ? null : new LinkedHashSet<>(selectIds);
    }
}
