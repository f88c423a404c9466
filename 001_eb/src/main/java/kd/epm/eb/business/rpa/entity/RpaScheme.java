package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;

/**
 * RPA 机器人方案: the scheme a robot task runs with (its model, the file type of the exported
 * workbooks and the folders the robot reads and installs from).
 */
public class RpaScheme implements Serializable {

    /**
     * A fixed serialVersionUID keeps schemes serialized earlier readable; changing it makes those
     * stored forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * RpaSchemeDao.loadToModel fills every field from one scheme row. A field left empty in that
     * row stays null here.
     */
    private Long id;
    private Long model;
    private String fileType;
    private String exportPath;
    private String installPath;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    /** The code of RpaConstants.FileType. */
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getExportPath() {
        return exportPath;
    }

    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }
}
