// Stand-in for the host platform: the form configurations, read from the forms registry.
package kd.bos.form;

import kd.bos.stub.FormRegistry;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The configuration of a form (its registry line; a form with no line has no plugins and its id as entity). */
    public static FormConfig getFormConfig(String formId) {
        return config(formId, FormRegistry.get(formId));
    }

    /** The configuration of the list of a bill: the registry line list:BILLFORMID. */
    public static FormConfig getListFormConfig(String billFormId) {
        FormConfig c = config("bos_list", FormRegistry.get("list:" + billFormId));
        c.setEntityTypeId(billFormId);
        return c;
    }

    private static FormConfig config(String formId, FormRegistry.FormDef def) {
        FormConfig c = new FormConfig();
        c.setFormId(formId);
        c.setEntityTypeId(def != null && def.entity != null ? def.entity : formId);
        if (def != null) {
            c.setAppId(def.app);
            for (String className : def.plugins) {
                c.getPlugins().add(new kd.bos.entity.plugin.Plugin(className));
            }
        }
        return c;
    }
}
