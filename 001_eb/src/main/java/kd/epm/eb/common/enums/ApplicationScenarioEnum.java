package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application scenarios preset for every model (eb_applicationscenario): annual budget, rolling
 * forecast and target; the roll budget scenario is linked to the RollBudget data type.
 */
public enum ApplicationScenarioEnum {

    /** 年度预算 */
    ANNUALBUDGET("001", new MultiLangEnumBridge("年度预算", "ApplicationScenarioEnum_0", "epm-eb-common"), true),
    /** 滚动预测 */
    ROLLBUDGET("002", new MultiLangEnumBridge("滚动预测", "ApplicationScenarioEnum_1", "epm-eb-common"), true),
    /** 目标 */
    TARGET("Target_sys", new MultiLangEnumBridge("目标", "ApplicationScenarioEnum_2", "epm-eb-common"), true);

    /**
     * Text numbers such as "001" keep their leading zeros, so compare them as strings and never as
     * integers.
     */
    private final String number;
    private final MultiLangEnumBridge nameKey;
    private final boolean isSysPreset;

    ApplicationScenarioEnum(String number, MultiLangEnumBridge nameKey, boolean isSysPreset) {
        this.number = number;
        this.nameKey = nameKey;
        this.isSysPreset = isSysPreset;
    }

    public String getNumber() {
        return number;
    }

    /** The name in Chinese, the text the resource id translates. */
    public String getName() {
        // Untranslated text. getNameKey().loadKDString() gives it in the user's language.
        return nameKey.getDescription();
    }

    public MultiLangEnumBridge getNameKey() {
        return nameKey;
    }

    public boolean getIsSysPreset() {
        return isSysPreset;
    }

    /** All the scenarios, in a list the caller may change. */
    public static List<ApplicationScenarioEnum> getAll() {
        // A new list is made on each call, so changing it leaves values() untouched.
        return new ArrayList<>(Arrays.asList(values()));
    }
}
