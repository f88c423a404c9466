package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * The cached record of a model (epm_model) with its dimensions (epm_dimension, in dseq order),
 * read on first use.
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String reportType;
    private Long dataSourceId;
    private String cubeNumber;
    private Long creator;
    /** The model's level (epm_model.level): 0 or 1 a main model, above 1 a sub model. */
    private Long levelLong;

    /**
     * Not serialized. getDimension() loads it on first use and again after deserialization.
     */
    private transient List<Dimension> dimensions;

    public Model() {
    }

    public Model(Long id, String number, String name, String reportType) {
        setId(id);
        setNumber(number);
        setName(name);
        this.reportType = reportType;
    }

    /**
     * The model a business model belongs to, as the model cache holds it.
     */
    public static Model of(kd.epm.eb.common.model.BizModel bizModel) {
        // A null business model gives null. Otherwise the model is taken from that business
        // model's model cache.
        return bizModel == null ? null : bizModel.getModelCache().getModelobj();
    }

    /**
     * The model of an epm_model record.
     */
    public static Model of(DynamicObject row) {
        if (row == null) {
            return null;
        }
        Model model = new Model(Member.longValue(row, "id"), row.getString("number"), row.getString("name"),
                Member.stringValue(row, "reporttype"));
        model.dataSourceId = Member.longValue(row, "datasource");
        model.cubeNumber = Member.stringValue(row, "cubenumber");
        model.creator = Member.longValue(row, "creator");
        // A missing level reads as 0, which counts as a main model.
        model.levelLong = Member.longValue(row, "level");
        return model;
    }

    /**
     * The application the model belongs to, as an ApplicationTypeEnum index.
     */
    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * A model of the old budgeting application (EB).
     */
    public boolean isModelByEB() {
        // Compared as a string index, so a null reportType is neither EB nor BG.
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /**
     * A model of the new budgeting application (BG).
     */
    public boolean isModelByNewEB() {
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * The OLAP cube of the model; the model number when none is recorded.
     */
    public String getCubeNumber() {
        // Both null and an empty string fall back to the model number.
        return cubeNumber == null || cubeNumber.isEmpty() ? getNumber() : cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public Long getCreator() {
        return creator;
    }

    public Long getLevelLong() {
        return levelLong;
    }

    /**
     * The model's dimensions in their display order.
     */
    public synchronized List<Dimension> getDimension() {
        // Synchronized so that concurrent first calls query epm_dimension only once.
        if (dimensions == null) {
            List<Dimension> loaded = new ArrayList<>(16);
            // A model without an id gets an empty list, which is kept like a loaded one.
            if (getId() != null) {
                int seq = 0;
                for (DynamicObject dim : QueryServiceHelper.query("epm_dimension",
                        "id,number,name,membermodel,issysdimension,shortnumber,fieldmapped",
                        new QFilter("model", "=", getId()).toArray(), "dseq")) {
                    Dimension dimension = new Dimension(getId(), dim.getLong("id"), dim.getString("number"), dim.getString("name"),
                            dim.getString("membermodel"), dim.getBoolean("issysdimension"));
                    // seq counts from 0 in dseq order, so it equals the dimension's index in this
                    // list.
                    dimension.setModelValues(dim.getString("shortnumber"), dim.getString("fieldmapped"), seq++);
                    loaded.add(dimension);
                }
            }
            // Unmodifiable, so callers cannot add dimensions to or remove them from the cached
            // list.
            dimensions = Collections.unmodifiableList(loaded);
        }
        return dimensions;
    }

    /**
     * The model's dimension with the given number, or null.
     */
    public Dimension getDimension(String number) {
        // A linear search in dimension order; a null number gives null without loading.
        if (number == null) {
            return null;
        }
        for (Dimension dimension : getDimension()) {
            if (number.equals(dimension.getNumber())) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * The numbers of the model's dimensions in their order.
     */
    public String[] getDimensionNums() {
        List<Dimension> list = getDimension();
        String[] nums = new String[list.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = list.get(i).getNumber();
        }
        return nums;
    }
}
