/*
 * Entry points that read or write budget cell values from spreadsheet formulas. Each call
 * delegates the work, wraps any failure as KDBizException after logging, and always clears
 * ExcelCheckUtil's per-thread cache.
 */
package kd.epm.eb.formplugin.excel.formula;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class ExcelFormula {

    private static Log log = LogFactory.getLog(ExcelFormula.class);


    public Map<String, Object> getV (Map<String, Object> param){
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        try {
            // queryValue fills resultMap in place; the returned map is what the caller receives.
            ExcelQueryValue.getInstance().queryValue(param, resultMap);
        }  catch (Exception e){
            log.error("ExcelApiService.getV_ERROR:",e);
            throw new KDBizException(new ErrorCode("ExcelApiService.getV_ERROR:",e.getMessage()),e);
        }finally {
            // Runs on success and failure alike, so cached model helpers do not carry into the
            // next call on this thread.
            ExcelCheckUtil.clearCache();
        }
        return resultMap;
    }

    public Map<String, Object> setV (Map<String, Object> params){
        Map<String, Object> resultMap = new HashMap<>(16);
        List<IKDCell> cells = new ArrayList<>(16);
        try {
            //填入：整理参数并收集待保存的单元格
            Map<String, String> modelDataSetId = ExcelSetValue.getInstance().arrangeParams(params, resultMap, cells);

            LogStats stats = new LogStats("budget-shrek-log : ");
            stats.addInfo("ExcelApiService-setV");

            // A null map or one containing the key "0" skips saving; the early return still passes
            // through the finally block.
            if (modelDataSetId == null || modelDataSetId.containsKey("0")){
                return resultMap;
            }
            //填入：保存olap
            ExcelSetValue.getInstance().saveOlap(modelDataSetId, cells, ShrekIdCodeUtils.getDefaultIdCodes(stats));
        }catch (Exception e){
            log.error("ExcelApiService.setV_ERROR:",e);
            throw new KDBizException(new ErrorCode("ExcelApiService.setV_ERROR:",e.getMessage()),e);
        }finally {
            ExcelCheckUtil.clearCache();
        }
        return resultMap;
    }

}
