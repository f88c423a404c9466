/*
 * Wraps a String-keyed map of entry template configurations. The map starts null, and the setter
 * stores the caller's map itself.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.Map;

public class BgApplyENtryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, EntryTemplateConfig> entryTemplateConfig;

    public Map<String, EntryTemplateConfig> getEntryTemplateConfig() {
        return entryTemplateConfig;
    }

    public void setEntryTemplateConfig(Map<String, EntryTemplateConfig> entryTemplateConfig) {
        this.entryTemplateConfig = entryTemplateConfig;
    }
}
