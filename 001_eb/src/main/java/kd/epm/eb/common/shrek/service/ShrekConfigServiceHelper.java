package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * The cube configuration of a model: models of the EB application store only the detail members
 * and calculate parents when read; the other (BGMD) models store every member.
 */
public class ShrekConfigServiceHelper {

    /**
     * One shared instance per kind; ShrekConfig's fields are final, so callers cannot change it.
     */
    private static final ShrekConfig EB_CONFIG = new ShrekConfig(ShrekConfig.TYPE_EB, true);
    private static final ShrekConfig BGMD_CONFIG = new ShrekConfig(ShrekConfig.TYPE_BGMD, false);

    private ShrekConfigServiceHelper() {
    }

    public static ShrekConfig getEBConfig() {
        return EB_CONFIG;
    }

    public static ShrekConfig getBgMDConfig() {
        return BGMD_CONFIG;
    }

    public static ShrekConfig getDefaultConfig(Model model) {
        // A null model, or any model not marked EB, gets the BGMD config.
        return model != null && model.isModelByEB() ? EB_CONFIG : BGMD_CONFIG;
    }

    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        return getDefaultConfig(Model.of(model));
    }
}
