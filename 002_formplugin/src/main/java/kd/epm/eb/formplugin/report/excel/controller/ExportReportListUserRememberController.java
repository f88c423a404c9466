/*
 * Stores and reads back per-user report export preferences: file name, sheet name, whether cells
 * are split and whether page dimensions are included. Each save/get pair builds the same key from
 * the current user's id plus a fixed suffix. It passes that key, with the caller's keyGroup, to
 * the shared UserRememberService, so a value saved for one user and group is read back only with
 * that same user and group. The class is a lazily built singleton and keeps no per-call state.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;

public class ExportReportListUserRememberController {

    /**
     * Holder class: the JVM initializes it, and so builds the single instance, only on the first
     * getInstance call, and class initialization makes that thread-safe.
     */
    private static class InnerClass {
        private static final ExportReportListUserRememberController INSTANCE = new ExportReportListUserRememberController();
    }

    public static ExportReportListUserRememberController getInstance() {
        return InnerClass.INSTANCE;
    }

    private ExportReportListUserRememberController() {
    }

    private static final UserRememberService userRememberService = UserRememberService.getInstance();
    /**
     * Key suffixes. Each key getter below puts the current user id in front, so user 1001 gives
     * "1001#isDivideCell". A suffix must stay exactly as written, or values saved under it are no
     * longer found.
     */
    private static final String DIVIDE_CELL_REMEMBER_KEY = "#isDivideCell";
    private static final String INCLUDE_PAGE_DIM_REMEMBER_KEY = "#isIncludePageDim";
    private static final String FILENAME_REMEMBER_KEY = "#fileName";
    private static final String SHEET_NAME_REMEMBER_KEY = "#sheeName";


    /**
     * 保存文件命名
     */
    public void saveFileNameRemember(Object rememberValue, String keyGroup) {
        // The key is built at call time from the user in the current RequestContext, so the value
        // is stored for whoever is making this request.
        userRememberService.saveRemember(getFilenameRememberKey(), rememberValue, keyGroup);
    }

    /**
     * 获取文件命名配置记忆
     */
    public UserRememberEntity getFileNameRemember(String keyGroup) {
        return userRememberService.getUserRemember(getFilenameRememberKey(), keyGroup);
    }

    /**
     * 保存sheet命名
     */
    public void saveSheetNameRemember(Object rememberValue, String keyGroup) {
        userRememberService.saveRemember(getSheetNameRememberKey(), rememberValue, keyGroup);
    }

    /**
     * 获取SheetName命名配置记忆
     */
    public UserRememberEntity getSheetNameRemember(String keyGroup) {
        return userRememberService.getUserRemember(getSheetNameRememberKey(), keyGroup);
    }

    /**
     * 保存报表是否拆分单元格
     */
    public void saveIsDivideCell(Object rememberValue, String keyGroup) {
        userRememberService.saveRemember(getIsDivideCellKey(), rememberValue, keyGroup);
    }

    /**
     * 文件命名配置记忆KEY
     */
    private String getFilenameRememberKey() {
        return RequestContext.get().getCurrUserId() + FILENAME_REMEMBER_KEY;
    }

    /**
     * sheet命名配置记忆KEY
     */
    private String getSheetNameRememberKey() {
        return RequestContext.get().getCurrUserId() + SHEET_NAME_REMEMBER_KEY;
    }

    /**
     * 判断是否拆分单元格KEY
     */
    private String getIsDivideCellKey() {
        return RequestContext.get().getCurrUserId() + DIVIDE_CELL_REMEMBER_KEY;
    }

    /**
     * 判断是否导出页签维度KEY
     */
    private String getIsIncludePageKey() {
        // Shared by saveIsIncludePageDim and getIsIncludePageDim; both must build the identical
        // string for a saved value to be read back.
        return RequestContext.get().getCurrUserId() + INCLUDE_PAGE_DIM_REMEMBER_KEY;
    }

    /**
     * 获取是否拆分单元格配置记忆
     */
    public UserRememberEntity getIsDivideCell(String keyGroup) {
        return userRememberService.getUserRemember(getIsDivideCellKey(), keyGroup);
    }

    /**
     * 保存是否导出页签维度
     */
    public void saveIsIncludePageDim(Object rememberValue, String keyGroup) {
        userRememberService.saveRemember(getIsIncludePageKey(), rememberValue, keyGroup);
    }

    /**
     * 获取是否导出页签维度配置记忆
     */
    public UserRememberEntity getIsIncludePageDim(String keyGroup) {
        return userRememberService.getUserRemember(getIsIncludePageKey(), keyGroup);
    }

}
