/*
 * Packs one call as plain values: a key, a front method name, an end-to-front payload, a callback
 * end method name and a uuid string. The names are kept as strings, so nothing here checks that a
 * method with that name exists.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class InvokePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String keyString;
    private String frontMethodNameString;
    /**
     * The payload is typed as Object, so any value fits. Java serialization of this Serializable
     * holder succeeds only when the stored value is itself serializable.
     */
    private Object endToFrontObject;
    private String callbackEndMethodNameString;
    private String uuidString;

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public void setFrontMethodNameString(String frontMethodNameString) {
        this.frontMethodNameString = frontMethodNameString;
    }

    public void setEndToFrontObject(Object endToFrontObject) {
        this.endToFrontObject = endToFrontObject;
    }

    public void setCallbackEndMethodNameString(String callbackEndMethodNameString) {
        this.callbackEndMethodNameString = callbackEndMethodNameString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }
}
