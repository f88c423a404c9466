// Stand-in for the host platform: a form's data model (the host's model class; the runtime's model extends it).
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.IDataModel;

public abstract class FormDataModel implements IDataModel {
    /** True once the model holds its data (created or loaded). */
    public abstract boolean isInitialized();
}
