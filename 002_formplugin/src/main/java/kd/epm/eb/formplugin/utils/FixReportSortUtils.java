/*
 * Supports sorting the floating rows of a fixed report: a three-entry sort menu, filling each
 * row's member names from the model cache, and sorting rows in place. Rows are sorted either by a
 * user's per-dimension settings or by member codes. buildMemberName must run before any name-based
 * sortByUserConfig, because the name comparators read getColItemNames at the same index as the
 * dimension.
 */
package kd.epm.eb.formplugin.utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.formplugin.report.reportview.dto.FixReportSortDiminfoDto;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportSortUtils {

    /**
     * 获取排序菜单
     */
    public static List<Map<String, Object>> getSubMenus() {
        // The entries keep a fixed order: ascending, descending, then custom. Each map carries the
        // localized label under "text" and the command under "name".
        List<Map<String, Object>> subMenus = new LinkedList<>();
        Map<String, Object> subMenu1 = new HashMap<>();
        subMenu1.put("text", ResManager.loadKDString("升序", "FixReportSortUtils_1", "epm-eb-formplugin"));
        subMenu1.put("name", "orderByAsc");

        Map<String, Object> subMenu2 = new HashMap<>();
        subMenu2.put("text", ResManager.loadKDString("降序", "FixReportSortUtils_2", "epm-eb-formplugin"));
        subMenu2.put("name", "orderByDesc");

        Map<String, Object> subMenu3 = new HashMap<>();
        subMenu3.put("text", ResManager.loadKDString("自定义排序", "FixReportSortUtils_3", "epm-eb-formplugin"));
        subMenu3.put("name", "orderByCustom");
        subMenus.add(subMenu1);
        subMenus.add(subMenu2);
        subMenus.add(subMenu3);
        return subMenus;
    }


    /**
     * Appends one name per dimension to each row whose item count equals the dimension count;
     * other rows are skipped. Looping over dimensions outside and rows inside still leaves each
     * row's names in dimension order. Example: dims [Entity, Account] with items [E01, A100] give
     * the name of E01 and then that of A100. Names are appended to any existing list rather than
     * replacing it.
     */
    public static void buildMemberName(IModelCacheHelper modelCache, List<String> floatDims, List<FloatRows.FloatRow> floatRows) {
        for (int j = 0; j < floatDims.size(); j++) {
            String dimNumber = floatDims.get(j);
            for (FloatRows.FloatRow row : floatRows) {
                if (row.getColItems().size() == floatDims.size()) {
                    Member member = modelCache.getMember(dimNumber, row.getColItems().get(j));
                    List<String> colItemNames = row.getColItemNames();
                    if (colItemNames == null) {
                        colItemNames = new ArrayList<>(row.getColItems().size());
                        row.setColItemNames(colItemNames);
                    }
                    colItemNames.add(member.getName());
                }
            }
        }
    }

    /**
     * Builds one comparator chain from the settings in their given order. The first setting whose
     * dimension is among the float dimensions becomes the primary key, and later ones break ties.
     * orderBy "0" compares member codes and "1" compares member names with a Chinese-locale
     * Collator. sortOrder "0" is ascending and any other value is descending.
     */
    public static void sortByUserConfig(FloatRows floatRows, List<FixReportSortDiminfoDto> sortInfo) {
        List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();

        if(CollectionUtils.isEmpty(floatRowList)){
            return;
        }

        List<String> floatDims = floatRows.getFloatDims();
        Comparator<FloatRows.FloatRow> comparator = null;
        for (FixReportSortDiminfoDto fixReportSortDiminfoDto:sortInfo){
            int index = floatDims.indexOf(fixReportSortDiminfoDto.getDimnumber());
            String orderBy = fixReportSortDiminfoDto.getOrderBy();
            String sortOrder = fixReportSortDiminfoDto.getSortOrder();
            // Settings with an unknown dimension or another orderBy value are ignored. Example:
            // [Entity by name ascending, Account by code descending] sorts by entity name, then
            // among equal names by account code from high to low.
            if (index >= 0) {
                if("0".equals(orderBy)){// 根据编码排序
                    if ("0".equals(sortOrder)) {
                        if(comparator == null){
                            comparator = Comparator
                                    .comparing(x -> x.getColItems().get(index));
                        }else {
                            comparator = comparator.thenComparing(Comparator
                                    .comparing(x -> x.getColItems().get(index)));
                        }
                    }else {
                        if(comparator == null){
                            comparator = Comparator
                                    .comparing(x -> x.getColItems().get(index), Comparator.reverseOrder());
                        }else {
                            comparator = comparator.thenComparing(Comparator
                                    .comparing(x -> x.getColItems().get(index), Comparator.reverseOrder()));
                        }
                    }
                }else if("1".equals(orderBy)){ // 根据名称排序
                    Collator instance = Collator.getInstance(Locale.CHINA);
                    // 升序
                    if ("0".equals(sortOrder)) {
                        if(comparator == null){
                            comparator = (o1, o2) -> instance.compare(o1.getColItemNames().get(index), o2.getColItemNames().get(index));
                        }else {
                            Comparator<FloatRows.FloatRow> nameComparator = (o1, o2) -> instance.compare(o1.getColItemNames().get(index), o2.getColItemNames().get(index));
                            comparator = comparator.thenComparing(nameComparator);
                        }
                    }else {
                        if(comparator == null){
                            comparator = (o1, o2) -> instance.compare(o2.getColItemNames().get(index), o1.getColItemNames().get(index));
                        }else {
                            Comparator<FloatRows.FloatRow> nameComparator = (o1, o2) -> instance.compare(o2.getColItemNames().get(index), o1.getColItemNames().get(index));
                            comparator = comparator.thenComparing(nameComparator);
                        }
                    }
                }
            }
        }
        // With no usable setting the rows keep their order; otherwise the list from floatRows is
        // sorted in place.
        if(comparator != null){
            floatRowList.sort(comparator);
        }
    }

    /**
     * 按成员编码排序
     *
     * @param floatRows 浮动行
     */
    public static void sortByMemberNumber(List<FloatRows.FloatRow> floatRows) {
        // Compares the first item, then each later item in turn until one differs. The loop length
        // follows o1, so both rows need at least as many items as o1. Example: [A, X] and [A, Y]
        // are ordered by X against Y.
        Collections.sort(floatRows, new Comparator<FloatRows.FloatRow>() {
            @Override
            public int compare(FloatRows.FloatRow o1, FloatRows.FloatRow o2) {
                int c = o1.getColItems().get(0).compareTo(o2.getColItems().get(0));
                if (c == 0) {
                    for (int i = 1; i < o1.getColItems().size(); i++) {
                        c = o1.getColItems().get(i).compareTo(o2.getColItems().get(i));
                        if (c != 0) {
                            return c;
                        }
                    }
                }
                return c;
            }
        });
    }
}
