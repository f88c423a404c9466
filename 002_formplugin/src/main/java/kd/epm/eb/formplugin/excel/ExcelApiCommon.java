/*
 * Shared constants and two small helpers for the Excel API layer. The string keys name entries in
 * the operate map that carries messages and data back to the Excel client, and the `BTN_*` values
 * identify form buttons. The `CACHE_*` values serve as page-cache keys and numeric message-box
 * result codes for confirm callbacks. `doLog` writes a tagged, user-stamped, time-stamped info
 * line. `getPageCacheId` builds a per-user, per-moment identifier for a form.
 */
package kd.epm.eb.formplugin.excel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.epm.eb.common.utils.UserUtils;

public class ExcelApiCommon {
	/**
	 * Prefix placed as the first segment of every line written by `doLog`, so Excel API entries
	 * can be filtered out of the general log.
	 */
	public final static String CON_LOG_REFIX="epm_excelApi:";
	public static String KEY_JSON="exceldata";
	public static String KEY_OPERATE="operate";
	public static String KEY_CELLVALUE="updateCellValue";
	/**
	 * `ExcelFormView` stores error and tip messages under this key and success messages under
	 * `KEY_SUC`, so the client reads notifications by these two names.
	 */
	public static String KEY_ERROR="Error";
	public static String KEY_SUC="Suc";
	public static String KEY_SAVEDATAS="saveDatas";
	public static String KEY_UPDATE="isValueUpdate";
	public static String KEY_AREAINFOS="areaInfos";
	public static String KEY_FLOATAREAINFOS="floatAreaInfos";
	public static String KEY_PAGEDIMFILTERS="pagedimFilters";
	public static String KEY_PAGEDIMDEFAULTS="pageDefaults";
	public static String KEY_SETSELECTIONS="setSelections";
	public static String KEY_ADDCONTEXTMENUITEMS="addContextMenuItems";
	public static String KEY_FROZENSHEET="frozenSheet";
	public static String KEY_SETDISPLAYCONTENT="setDisplayContent";
	public static String KEY_SETSTATUSBARCONTENT="setStatusBarContent";

	public static String BTN_SAVE = "btn_save";
	public static String BTN_CLOSE = "btn_close";
	public static String BTN_UNIT0 = "btn_unit0";
	public static String BTN_UNIT3 = "btn_unit3";
	public static String BTN_UNIT4 = "btn_unit4";
	public static String BTN_UNIT6 = "btn_unit6";
	public static String BTN_UNIT8 = "btn_unit8";
	public static String BTN_SHOW_DIMNAME = "show_dimname";
	public static String BTN_SHOW_DIMNUMBER = "show_dimnumber";
	public static String BTN_SHOW_DIMNAMENUMBER = "show_dimnamenumber";
	public static String BTN_SHOW_SIMDIMNAME = "btn_showsimname";
	public static String BTN_SHOW_SIMNAMENUM = "btn_showsimnamenum";

	public static String BTN_HIDEEMPTYROWS = "btn_hideemptyrows";
	public static String BTN_SHOWEMPTYROWS = "btn_showemptyrows";
	public static String BTN_HIDEEMPTYCOLS = "btn_hideemptycols";
	public static String BTN_SHOWEMPTYCOLS = "btn_showemptycols";

	public static String CACHE_CALLBACKMETHOD = "callbackmethod";
	public static String CACHE_CALLBACKBUTTON = "callbackbutton";

	public static String CACHE_CALLBACK_REPEAT_CONFIRM = "repeat_confirm";

	/**
	 * Stored as the int values of the message-box results, so callback code can compare a returned
	 * numeric code directly against OK or Cancel.
	 */
	public static int CACHE_CALLBACK_CANCEL = MessageBoxResult.Cancel.getValue();
	public static int CACHE_CALLBACK_OK = MessageBoxResult.OK.getValue();

	/**
	 * Joins the prefix, the message, the current request user's name and a `yyyy-MM-dd HH:mm:ss`
	 * timestamp into one info entry. It needs a live `RequestContext`, because the user name is
	 * read from it. A new `SimpleDateFormat` is built on each call because that class keeps
	 * mutable state and must not be shared across threads.
	 */
	public static void doLog(String info,Log log) {
		log.info(StringUtils.join( new String[] { CON_LOG_REFIX,info, RequestContext.get().getUserName(),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) }));
	}

	/**
	 * Concatenates the form id, current user id and current epoch milliseconds. Two calls for the
	 * same form by the same user within one millisecond yield the same id.
	 */
	public static String getPageCacheId(String formId) {
		return StringUtils.join(new Serializable[] { formId, UserUtils.getUserId(),
				System.currentTimeMillis() });
	}

}
