/*
 * Run-wide state for an upgrade: the ids of the models to upgrade, one ModelContext per model id,
 * and an error flag.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradesContext {
    private List<Long> toUpModelIds = new ArrayList<>(16);

    private final Map<Long,ModelContext> modelInfo = new HashMap<>(16);

    /**
     * 是否异常
     */
    private volatile boolean hasError = false;

    public ModelContext getModelInfo(Long model) {
        return modelInfo.get(model);
    }

    public boolean isHasError() {
        return hasError;
    }

    /**
     * The flag is volatile, so a value set by one thread is seen by other threads that read
     * isHasError.
     */
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void putModelContext(Long modelId, ModelContext modelContext) {
        // Overwrites any context already stored for the same model id.
        this.modelInfo.put(modelId, modelContext);
    }

    public List<Long> getToUpModelIds() {
        return toUpModelIds;
    }

    public void setToUpModelIds(List<Long> toUpModelIds) {
        this.toUpModelIds = toUpModelIds;
    }

}
