/*
 * Configures an import dialog and then carries its result: the caller sets type, template flag,
 * allowed file types, file limit and check class with its parameter, and the uploaded files are
 * added to the same object. ImportCheckPojo hands this object, files included, to the check class
 * together with the dialog's view. Nothing here enforces the limit or the file types.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * What the import dialog accepts (file types, how many files, the check class run on them with its parameter) and the files uploaded.
 */
public class ImportPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String importTypeString;
    private Boolean supportDownloadTemplateBoolean;
    /**
     * A Set, so a file type added twice is stored once.
     */
    private Set<String> supportFileTypeStringSet;
    /**
     * Boxed, so an unset limit is null rather than 0.
     */
    private Integer maximumQuantityInteger;
    /**
     * A class name held as text; it is not loaded or resolved here.
     */
    private String checkClassNameString;
    private String checkParamString;
    /**
     * Stored by reference, so files added to the returned list become part of this import.
     */
    private List<UploadFilePojo> uploadFilePojoList;

    public String getImportTypeString() {
        return importTypeString;
    }

    public void setImportTypeString(String importTypeString) {
        this.importTypeString = importTypeString;
    }

    public Boolean getSupportDownloadTemplateBoolean() {
        return supportDownloadTemplateBoolean;
    }

    public void setSupportDownloadTemplateBoolean(Boolean supportDownloadTemplateBoolean) {
        this.supportDownloadTemplateBoolean = supportDownloadTemplateBoolean;
    }

    public Set<String> getSupportFileTypeStringSet() {
        return supportFileTypeStringSet;
    }

    public void setSupportFileTypeStringSet(Set<String> supportFileTypeStringSet) {
        this.supportFileTypeStringSet = supportFileTypeStringSet;
    }

    public Integer getMaximumQuantityInteger() {
        return maximumQuantityInteger;
    }

    public void setMaximumQuantityInteger(Integer maximumQuantityInteger) {
        this.maximumQuantityInteger = maximumQuantityInteger;
    }

    public String getCheckClassNameString() {
        return checkClassNameString;
    }

    public void setCheckClassNameString(String checkClassNameString) {
        this.checkClassNameString = checkClassNameString;
    }

    public List<UploadFilePojo> getUploadFilePojoList() {
        return uploadFilePojoList;
    }

    public void setUploadFilePojoList(List<UploadFilePojo> uploadFilePojoList) {
        this.uploadFilePojoList = uploadFilePojoList;
    }

    public String getCheckParamString() {
        return checkParamString;
    }

    public void setCheckParamString(String checkParamString) {
        this.checkParamString = checkParamString;
    }
}
