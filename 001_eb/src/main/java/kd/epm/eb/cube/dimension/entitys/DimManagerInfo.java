package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * What the dimension manager has in focus: the model, the dimension, the selected member, and the
 * view (0 = the dimension's members themselves). It is cached in the page (Base64-serialized), so
 * it holds plain values only.
 */
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are the columns the MemberInfo constructor reads. Every member query must select at
     * least these.
     */
    private static final String MEMBER_FIELDS = "id,number,name,longnumber,level,parent,membersource,dseq,isleaf";

    private ModelInfo model;
    private DimensionInfo dimension;
    /**
     * Starts as the empty member (id 0), so getMember is not null before setMember runs.
     */
    private MemberInfo member = new MemberInfo();
    private ViewInfo view;

    public DimManagerInfo() {
    }

    /**
     * The order matters: setMember reads the dimension's member entity, so the dimension must be
     * set first. No view is set here, so the member comes from that entity.
     */
    public DimManagerInfo(long modelId, long dimensionId, long memberId) {
        setModel(modelId);
        setDimension(dimensionId);
        setMember(memberId);
    }

    public void setModel(long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_model",
                "id,number,name,reporttype,isdetailtomonth,isdetailtoqrt,isdetailtohalfyear,mincludeqrt,mincludeyear,qrtincludeyear",
                new QFilter[]{new QFilter("id", "=", modelId)});
        // A model id that does not exist throws instead of leaving the model null.
        if (row == null) {
            throw new KDBizException("model " + modelId + " does not exist");
        }
        this.model = new ModelInfo(row);
    }

    public void setDimension(long dimensionId) {
        this.dimension = new DimensionInfo(dimensionId);
    }

    /**
     * Loads the member from the dimension's member entity, else from the share members; 0 leaves
     * no member selected (a member of id 0). Throws when the member no longer exists.
     */
    public void setMember(long memberId) {
        if (memberId == 0L) {
            this.member = new MemberInfo();
            return;
        }
        // When a view is set, the member is read from eb_viewmember. Otherwise the dimension must
        // already be set.
        String entity = view != null ? "eb_viewmember" : dimension.getMembermodel();
        // account members belong to a data set
        String fields = "epm_accountmembertree".equals(entity) ? MEMBER_FIELDS + ",dataset" : MEMBER_FIELDS;
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", memberId)};
        DynamicObject row = QueryServiceHelper.queryOne(entity, fields, filters);
        boolean share = false;
        if (row == null) {
            // The share-member lookup selects no dataset, so a share member always has data set 0.
            row = QueryServiceHelper.queryOne("eb_dimsharemember", MEMBER_FIELDS, filters);
            share = row != null;
        }
        if (row == null) {
            throw new KDBizException("该成员已经不存在，请刷新后重试");
        }
        this.member = new MemberInfo(row, share);
    }

    /** Sets the view by id; 0 (or null) means no view. */
    public void setView(Long viewId) {
        if (IDUtils.isNull(viewId)) {
            this.view = null;
            return;
        }
        DynamicObject row = QueryServiceHelper.queryOne("eb_dimensionview", "id,number,name",
                new QFilter[]{new QFilter("id", "=", viewId)});
        // Unlike setMember, a view id with no row leaves no view instead of throwing.
        this.view = row == null ? null : new ViewInfo(row);
    }

    public ModelInfo getModel() {
        return model;
    }

    public DimensionInfo getDimension() {
        return dimension;
    }

    public MemberInfo getMember() {
        return member;
    }

    public ViewInfo getView() {
        return view;
    }

    /** The data set of the selected (account) member, or null when it has none. */
    public ViewInfo getDataset() {
        // A data set id of 0 means none. This holds for every member that is not read from the
        // account tree.
        if (member == null || member.getDatasetId() == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "id,number,name",
                new QFilter[]{new QFilter("id", "=", member.getDatasetId())});
        // The data set is returned as a ViewInfo because both have the same id, number and name
        // shape.
        return row == null ? null : new ViewInfo(row);
    }

    /**
     * Each id getter returns 0 when that part is not set, never null.
     */
    public Long getModelId() {
        return model == null ? 0L : model.getId();
    }

    public Long getDimensionId() {
        return dimension == null ? 0L : dimension.getId();
    }

    public Long getMemberId() {
        return member == null ? 0L : member.getId();
    }

    public Long getViewId() {
        return view == null ? 0L : view.getId();
    }
}
