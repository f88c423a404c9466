/*
 * Builds the half-year, quarter and month child records beneath one year period variable as
 * unsaved eb_periodvariable objects, adding them to a set the caller owns. setChildrens is the
 * entry: for each half it checks the database for that half's code and, if absent, calls
 * getChildrens. getChildrens creates the record and recurses into its children, linking each child
 * to its parent's id. getNumber, getName and getPeriodType turn a period index from 1 to 18 into
 * the code suffix, display name and level type, and the caller saves the set afterwards.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class VariableUtils {

    /**
     * 递归增加常用变量
     */
    public static void getChildrens(int i, long parentId, Set<DynamicObject> saves, String number,
                                    String name, String dimensionId, int offset, long modelid, long userId) {
        // 新增当前成员
        long id = GlobalIdUtil.genGlobalLongId();
        // Index 1 to 12 is a month, 13 to 16 a quarter, 17 and 18 the two halves. The new id
        // becomes parentId for the children, giving 17 → 13, 14 → months 1 to 6 and 18 → 15, 16 →
        // months 7 to 12, so each half yields nine records and months end the recursion. An index
        // outside 1 to 18 throws from getNumber before anything is added.
        DynamicObject object = VariableUtils.getVariableDynamicObject(id, getNumber(number, i), getName(name, i),
                dimensionId, offset, getPeriodType(i), userId, modelid, parentId);
        saves.add(object);

        // 判断是否最后一级，否则递归增加常用变量
        if (i == 17) {
            // Each quarter then owns three consecutive months; for example, 14 gives months 4, 5
            // and 6.
            for (int j = 13; j <= 14; j++) {
                getChildrens(j, id, saves, number, name, dimensionId, offset, modelid, userId);
            }
        } else if (i == 18) {
            for (int j = 15; j <= 16; j++) {
                getChildrens(j, id, saves, number, name, dimensionId, offset, modelid, userId);
            }
        } else if (i == 13) {
            for (int j = 1; j <= 3; j++) {
                getChildrens(j, id, saves, number, name, dimensionId, offset, modelid, userId);
            }
        } else if (i == 14) {
            for (int j = 4; j <= 6; j++) {
                getChildrens(j, id, saves, number, name, dimensionId, offset, modelid, userId);
            }
        } else if (i == 15) {
            for (int j = 7; j <= 9; j++) {
                getChildrens(j, id, saves, number, name, dimensionId, offset, modelid, userId);
            }
        } else if (i == 16) {
            for (int j = 10; j <= 12; j++) {
                getChildrens(j, id, saves, number, name, dimensionId, offset, modelid, userId);
            }
        }
    }


    public static void setChildrens(String number, String name, String dimensionId, int offset, Set<DynamicObject> saves, long modelid, long userId, long parentId) {
        //当前年份依次生成上下级的常用变量
        for (int i = 17; i < 19; i++) {
            if (!checkVariable(Long.valueOf(dimensionId), getNumber(number, i), modelid)) {
                getChildrens(i, parentId, saves, number, name, dimensionId, offset, modelid, userId);
            }
        }
    }

    /**
     * 獲取ｄｙｎａｍｉｃObject
     */
    private static DynamicObject getVariableDynamicObject(Long id, String number, String name, String dimensionId, int offset, int periodType, long userId, long modelid, long parentId) {
        // Builds one unsaved record with grouptype fixed at 2 and createtime set to the current
        // time, the same way MultiVariableAddPlugin builds the year record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        dynamicObject.set("id", id);
        dynamicObject.set("number", number);
        dynamicObject.set("name", name);
        dynamicObject.set("dimension", dimensionId);
        dynamicObject.set("periodtype", periodType);
        dynamicObject.set("grouptype", 2);
        dynamicObject.set("offset", offset);
        dynamicObject.set("createtime", new Date(System.currentTimeMillis()));
        dynamicObject.set("creater", userId);
        dynamicObject.set("model", modelid);
        dynamicObject.set("parentid", parentId);
        return dynamicObject;
    }

    /**
     * Same model, dimension and number existence test as the year-level check in
     * MultiVariableAddPlugin.
     */
    private static Boolean checkVariable(Long dimensionId, String number, Long modelId) {
        return QueryServiceHelper.exists("eb_periodvariable",
                new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).and("number", "=", number).toArray());
    }


    private static String getNumber(String number, int i) {
        // Appends the suffix for index i to the year code: @NextY03 with 5 gives @NextY03.M05, and
        // with 18 gives @NextY03.HF2. Any other index throws KDBizException.
        switch (i) {
            case 1:
                return number + ".M01";
            case 2:
                return number + ".M02";
            case 3:
                return number + ".M03";
            case 4:
                return number + ".M04";
            case 5:
                return number + ".M05";
            case 6:
                return number + ".M06";
            case 7:
                return number + ".M07";
            case 8:
                return number + ".M08";
            case 9:
                return number + ".M09";
            case 10:
                return number + ".M10";
            case 11:
                return number + ".M11";
            case 12:
                return number + ".M12";
            case 13:
                return number + ".Q1";
            case 14:
                return number + ".Q2";
            case 15:
                return number + ".Q3";
            case 16:
                return number + ".Q4";
            case 17:
                return number + ".HF1";
            case 18:
                return number + ".HF2";
            default:
                throw new KDBizException(ResManager.loadKDString("输入参数有误", "VariableManagerList_01", "epm-eb-formplugin"));
        }
    }

    private static String getName(String name, int i) {
        // For months and quarters, the period digit is appended to the year name before it fills
        // the localized month or quarter pattern, so index 14 passes name+"2" to the quarter
        // pattern; the halves pass the name unchanged.
        switch (i) {
            case 1:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"1");
            case 2:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"2");
            case 3:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"3");
            case 4:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"4");
            case 5:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"5");
            case 6:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"6");
            case 7:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"7");
            case 8:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"8");
            case 9:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"9");
            case 10:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"10");
            case 11:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"11");
            case 12:
                return ResManager.loadResFormat("%1月", "VariableUtils_0", "epm-eb-formplugin",name+"12");
            case 13:
                return ResManager.loadResFormat("%1季度", "VariableUtils_1", "epm-eb-formplugin",name+"1");
            case 14:
                return ResManager.loadResFormat("%1季度", "VariableUtils_1", "epm-eb-formplugin",name+"2");
            case 15:
                return ResManager.loadResFormat("%1季度", "VariableUtils_1", "epm-eb-formplugin",name+"3");
            case 16:
                return ResManager.loadResFormat("%1季度", "VariableUtils_1", "epm-eb-formplugin",name+"4");
            case 17:
                return ResManager.loadResFormat("%1上半年", "VariableUtils_2", "epm-eb-formplugin",name);
            case 18:
                return ResManager.loadResFormat("%1下半年", "VariableUtils_3", "epm-eb-formplugin",name);
            default:
                throw new KDBizException(ResManager.loadKDString("输入参数有误", "VariableManagerList_01", "epm-eb-formplugin"));
        }
    }

    private static int getPeriodType(int i) {
        // Months give 3, quarters 2 and halves 1; the fallback 4 is not reached through
        // getChildrens, because getNumber has already thrown for such an index.
        if (i > 0 && i <= 12) return 3;
        else if (i > 12 && i <= 16) return 2;
        else if (i > 16 && i <= 18) return 1;
        else return 4;
    }
}
