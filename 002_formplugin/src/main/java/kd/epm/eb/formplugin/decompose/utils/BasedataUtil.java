/*
 * Loads one cached base-data record by model and number, passes values between forms as JSON
 * custom parameters, turns zero-based column and row indexes into spreadsheet cell names, and
 * returns two localized error texts. putParam and loadParam must use the same key, because
 * loadParam parses the JSON string that putParam stored.
 */
package kd.epm.eb.formplugin.decompose.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public class BasedataUtil {

    /**
     * getDynamicObjectByNumber:
     *
     * @param modelId    模型Id
     * @param number     编码
     * @param entityName 实体名称
     * @return {@link DynamicObject }
     */
    public static DynamicObject getDynamicObjectByNumber(Long modelId, Object number, String entityName) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter numberFilter = new QFilter("number", "=", number);
        // Both filters are passed together, so the number is matched only inside the given model.
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[]{modelFilter, numberFilter});
    }


    public static void putParam(FormShowParameter parameter, String key, Object object) {
        parameter.setCustomParam(key, ObjectSerialUtil.toJson(object));
    }

    public static <T> T loadParam(FormShowParameter parameter, String key) {
        String customParam = parameter.getCustomParam(key);
        // The cast to T is unchecked, so a wrong T fails only where the caller uses the result.
        return (T) ObjectSerialUtil.parseObject(customParam, Object.class);
    }

    /**
     * Bijective base-26 column naming: the letters A to Z, with no zero digit.
     */
    private static String loadIndexName(int col) {
        // 0-25 对应 A-Z
        StringBuilder stringBuilder = new StringBuilder();
        int size = 26;
        int startCode = 65;
        int endCode = 91;
        String[] arr = new String[size];
        for (int i = startCode; i < endCode; i++) {
            arr[i - startCode] = String.valueOf((char) i);
        }
        if (col < size) {
            return arr[col];
        } else {
            // For col 27, 27/26-1 = 0 gives A and 27%26 = 1 gives B, so the result is AB; col 26
            // gives AA.
            stringBuilder.append(loadIndexName(col / size - 1));
            stringBuilder.append(loadIndexName(col % size));
            return stringBuilder.toString();
        }

    }

    public static String loadIndexName(int col, int row) {
        String pre = loadIndexName(col);
        // Rows are zero-based too, so (27, 0) gives AB1.
        return pre + (row + 1);
    }


    public static String getRowOrColErrCn() {
        return ResManager.loadKDString("行维或列维数据加载异常", "DynamicReportProcess_32",
                "epm-eb-formplugin", new Object[0]);
    }

    public static String getLoadParamErrCn() {
        return ResManager.loadKDString("界面参数加载失败", "DynamicReportProcess_31",
                "epm-eb-formplugin", new Object[0]);
    }
}
