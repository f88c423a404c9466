/*
 * Lists the entity reference table kinds, each pairing a stored number code with a multilingual
 * display name, and offers lookups by name and by number.
 */
package kd.epm.eb.formplugin.rpa.constant;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RpaEntityRefEnum {

    SINGLE("0", new MultiLangEnumBridge("单户表", "RpaEntityRefEnum_0", "epm-eb-formplugin")),
    QUOTA("1", new MultiLangEnumBridge("集团差额表", "RpaEntityRefEnum_1", "epm-eb-formplugin")),
    FINANCE("2", new MultiLangEnumBridge("金融子企业表", "RpaEntityRefEnum_2", "epm-eb-formplugin")),
    ABROAD("3", new MultiLangEnumBridge("境外子企业表", "RpaEntityRefEnum_3", "epm-eb-formplugin")),
    CAUSE("4", new MultiLangEnumBridge("事业并企业表", "RpaEntityRefEnum_4", "epm-eb-formplugin")),
    BASICS("5", new MultiLangEnumBridge("基建并企业表", "RpaEntityRefEnum_5", "epm-eb-formplugin")),
    MERGE("9", new MultiLangEnumBridge("集团合并表", "RpaEntityRefEnum_6", "epm-eb-formplugin")),

    ;

    private final String number;
    private final MultiLangEnumBridge bridge;

    RpaEntityRefEnum(String number, MultiLangEnumBridge  bridge){
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The name is loaded through the bridge on each call, so it follows the current language.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Matches against the localised name in the current language and returns null when nothing
     * matches.
     */
    public static RpaEntityRefEnum getRpaEntityRefByName(String name) {
        for (RpaEntityRefEnum r : values()) {
            if(r.bridge.loadKDString().equals(name)){
                return r;
            }
        }
        return null;
    }

    /**
     * Unlike the name lookup, an unknown number code throws a RuntimeException instead of
     * returning null. Codes run from "0" to "5", plus "9".
     */
    public static RpaEntityRefEnum getRpaEntityRefByNumber(String number) {
        for (RpaEntityRefEnum r : values()) {
            if(r.number.equals(number)){
                return r;
            }
        }
        throw new RuntimeException("RpaEntityRefEnum error value:"+number);
    }
}
