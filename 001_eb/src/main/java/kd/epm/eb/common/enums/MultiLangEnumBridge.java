package kd.epm.eb.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of an enum constant with its resource id, loaded in the user's language when read.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * The untranslated text as written in the code.
     */
    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String loadKDString() {
        // Looked up on each call, so the text follows the current user's language. Do not cache
        // the result across users.
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
