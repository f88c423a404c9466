// Stand-in for the host platform: a form's data model (the host's model class; the runtime's model extends it).
package kd.bos.mvc.form;

public abstract class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel {
    /** True once the model holds its data (created or loaded). */
    public abstract boolean isInitialized();
}
