package kd.epm.eb.common.pojo;

import kd.bos.form.IFormView;

/**
 * What the check class of an import dialog is given: the import (with its uploaded files) and the dialog's view.
 */
public class ImportCheckPojo {

    /**
     * Not Serializable, unlike the other pojos, so it cannot go where they are serialized.
     */
    private ImportPojo importPojo;
    /**
     * The view is held by reference.
     */
    private IFormView formView;

    public ImportPojo getImportPojo() {
        return importPojo;
    }

    public void setImportPojo(ImportPojo importPojo) {
        this.importPojo = importPojo;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }
}
