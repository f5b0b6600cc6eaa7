package kd.macc.cad.common.utils;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the text, resource key and project of an enum's display name and loads the text in the
 * current language when asked, so enum constants never keep a text of one language.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only these three strings are serialized, never a loaded text.
     */
    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // The text is looked up on every call, so each call uses the current language, not the
        // language of an earlier call.
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
