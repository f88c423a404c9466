/*
 * Gates budget-control logging: info writes a message only when its flag is set, and isNeedLog
 * reads a stored log switch, returning false if that lookup throws.
 */
package kd.epm.eb.control.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogSignHelper;

public class BgControlLogUtils {

    private static final Log log = LogFactory.getLog(BgControlLogUtils.class);

    public static void info(Log log, boolean isLog, String logInfo){
        if (isLog){
            log.info(logInfo);
        }
    }

    public static boolean isNeedLog(){
        try{
            return LogSignHelper.needLog("BudgetControlLog","NeedLog");
        }catch (Throwable ex){
            log.info("BgControlLogUtils-isNeedLog" , ex ) ;
        }
        return false;
    }
}
