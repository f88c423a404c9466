/*
 * Describes one ad hoc query solution for the Excel client: its model, identity, display order,
 * scope, explanation and type. It also holds the data set it queries, the catalog it sits under
 * and, optionally, its dimension members. Scalar fields are set one by one, and the nested catalog
 * and member list are held by reference.
 */
package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.io.Serializable;
import java.util.List;

/**
 * An ad hoc query solution (报表查询方案) as the Excel client shows it: identity, catalog (report type), data set
 * and, when one solution is asked for, its row/column/page dimension members.
 */
public class AdHocSolution implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized forms readable after compatible edits; changing
     * it breaks reading earlier ones.
     */
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long id;
    private String number;
    private String name;
    /** 显示顺序 */
    private int dseq;
    /** 范围 */
    private int scope;
    /** 说明 */
    private String explanation;
    /** 类型：客户端目录下的方案为2，其余为0 */
    private String type;
    /**
     * The data set is linked by id only; no data set object is held here.
     */
    private Long dataSetId;
    /**
     * The setter stores the given catalog object itself, so later changes to that object show
     * through this solution.
     */
    private ExcelReportTypeEntity excelReportType;
    /**
     * Per the class comment this list is filled only when one solution is asked for; until
     * setDimMembers is called it is null, so readers must check before iterating.
     */
    private List<AdHocSolutionDimMember> dimMembers;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public ExcelReportTypeEntity getExcelReportType() {
        return excelReportType;
    }

    public void setExcelReportType(ExcelReportTypeEntity excelReportType) {
        this.excelReportType = excelReportType;
    }

    public List<AdHocSolutionDimMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<AdHocSolutionDimMember> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
