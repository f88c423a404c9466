/*
 * Fields are set once by the constructor and only read afterwards. ReportProcessAggService expands
 * each template-entity entry through the view into entity members, then pairs each member with the
 * year, data type and version.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

/**
 * 报表流程的增删查请求：体系、组织视图、期间（年）、数据类型、版本及模板 - 组织。
 */
public class BaseRptProcessRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long viewId;
    /**
     * The service matches this value against the period column of eb_reportprocess.
     */
    private Long yearId;
    private Long dataTypeId;
    private Long versionId;
    /**
     * Held by reference. getReportProcessList skips a request whose list is null or empty.
     */
    private List<TemplateEntityDto> templateEntityDtos;

    public BaseRptProcessRequest(Long modelId, Long viewId, Long yearId, Long dataTypeId, Long versionId,
            List<TemplateEntityDto> templateEntityDtos) {
        this.modelId = modelId;
        this.viewId = viewId;
        this.yearId = yearId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.templateEntityDtos = templateEntityDtos;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public List<TemplateEntityDto> getTemplateEntityDtos() {
        return templateEntityDtos;
    }
}
