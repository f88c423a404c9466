package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * The applications of the budgeting suite. The index is the report type a model of the
 * application carries (epm_model.reporttype) and the value kept in epm_userselect.application;
 * the app number is the application's id on the platform.
 */
public enum ApplicationTypeEnum {

    /** 全面预算（老） */
    EB("4", "eb"),
    /** 预算编制 */
    BGM("5", "bgm"),
    /** 预算管理（新） */
    BG("6", "bg"),
    /** 预算手册 */
    BGMD("7", "bgmd"),
    /** 预算控制 */
    BGC("8", "bgc"),
    /** 预算控制台 */
    BGBD("9", "bgbd"),
    /** 预算报表 */
    BGRP("10", "bgrp");

    /**
     * The index is text and has two characters for BGRP ("10"), so compare it as a string.
     */
    private final String index;
    private final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    public static ApplicationTypeEnum getEnumByIndex(String index) {
        for (ApplicationTypeEnum app : values()) {
            // The constant's index is on the left, so a null index finds nothing and returns null.
            if (app.index.equals(index)) {
                return app;
            }
        }
        return null;
    }

    public static ApplicationTypeEnum getEnumByNumber(String appnum) {
        for (ApplicationTypeEnum app : values()) {
            // Case is ignored, so "BGM" finds BGM. A null number gives null, since
            // equalsIgnoreCase(null) is false.
            if (app.appnum.equalsIgnoreCase(appnum)) {
                return app;
            }
        }
        return null;
    }

    /**
     * The application of the app number; when the number names none, the application the view was opened for
     * (its "special_appId" parameter, an application index).
     */
    public static ApplicationTypeEnum getEnumByNumber(String appnum, IFormView view) {
        ApplicationTypeEnum app = appnum == null ? null : getEnumByNumber(appnum);
        if (app == null && view != null) {
            // The parameter may be stored as a number or as text. toString makes either one
            // comparable with the index.
            Object special = view.getFormShowParameter().getCustomParam("special_appId");
            if (special != null) {
                app = getEnumByIndex(special.toString());
            }
        }
        // Null when neither the app number nor the view's parameter names an application.
        return app;
    }

    /** Whether a model of this report type belongs to the old budgeting application (EB). */
    public static boolean isEB(String reportType) {
        // Null-safe: a null report type is never EB.
        return EB.index.equals(reportType);
    }

    /** Whether a model of this report type is a business model of the budget handbook (BGMD). */
    public static boolean isBGMD(String reportType) {
        return BGMD.index.equals(reportType);
    }

    public static List<String> getAllAppnum() {
        // The order follows the declaration, and the list is new on each call.
        List<String> appnums = new ArrayList<>(values().length);
        for (ApplicationTypeEnum app : values()) {
            appnums.add(app.appnum);
        }
        return appnums;
    }
}
