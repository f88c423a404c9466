/*
 * Static helpers, behind a private constructor, that decide whether a report cell relates to an
 * examine item or to one result row. The cell is given as dimension number to member number. In
 * both overloads a dimension passes when the expected side has no value for it, and the first
 * overload also passes it when the cell lacks that dimension.
 */
package kd.epm.eb.common.examine.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.bo.ExamineItem;

/**
 * 判断报表单元格（维度编码 - 成员编码）与稽核及其结果行是否相关。
 */
public class ExamineReportUtils {

    private ExamineReportUtils() {
    }

    /**
     * 单元格与稽核项相关：单元格在稽核项固定的各维度上成员相同，且在稽核范围限定的各维度上成员在范围内。
     * 单元格没有的维度不作限制。
     */
    public static boolean checkRelate(Map<String, String> cell, ExamineItem examineItem, Map<String, Set<String>> scopes) {
        // A null cell or item means not related. Null members or null scopes mean no restriction,
        // so an item with neither relates to every non-null cell.
        if (cell == null || examineItem == null) {
            return false;
        }
        if (examineItem.getMembers() != null) {
            for (Map.Entry<String, String> member : examineItem.getMembers().entrySet()) {
                String cellMember = cell.get(member.getKey());
                // Example: the item fixes Entity=E1; cell {Entity:E2} fails here, and cell
                // {Account:A1} passes because it has no Entity.
                if (cellMember != null && member.getValue() != null && !cellMember.equals(member.getValue())) {
                    return false;
                }
            }
        }
        if (scopes != null) {
            for (Map.Entry<String, Set<String>> scope : scopes.entrySet()) {
                String cellMember = cell.get(scope.getKey());
                // A null or empty scope set sets no limit, so only non-empty sets can exclude a
                // cell.
                if (cellMember != null && scope.getValue() != null && !scope.getValue().isEmpty()
                        && !scope.getValue().contains(cellMember)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 单元格与结果行相关：单元格各维度的成员与结果行在该维度的成员相同。结果行的成员依次取行自身不同的成员、
     * 各行相同的成员、迭代成员（按维度在迭代维度中的序号）；三者都没有的维度不作限制。
     */
    public static boolean checkRelate(Map<String, String> cell, Map<String, String> sameMembers,
            Map<String, Integer> diffDimNumMap, List<String> itrMemberList, Map<String, String> diffMembers) {
        if (cell == null) {
            return false;
        }
        // Only the cell's own dimensions are checked, so dimensions the row defines but the cell
        // lacks never cause a mismatch.
        for (Map.Entry<String, String> cellMember : cell.entrySet()) {
            String dimNumber = cellMember.getKey();
            String rowMember = diffMembers == null ? null : diffMembers.get(dimNumber);
            if (rowMember == null || rowMember.isEmpty()) {
                rowMember = sameMembers == null ? null : sameMembers.get(dimNumber);
            }
            // Example: with diffDimNumMap {Entity:1} and itrMemberList [P1,E1], and no diff or
            // shared member for Entity, the row member becomes E1; an index out of range leaves
            // Entity unrestricted.
            if ((rowMember == null || rowMember.isEmpty()) && diffDimNumMap != null && itrMemberList != null) {
                Integer index = diffDimNumMap.get(dimNumber);
                if (index != null && index < itrMemberList.size()) {
                    rowMember = itrMemberList.get(index);
                }
            }
            // A null cell value against a non-empty row member fails, because equals(null) is
            // false.
            if (rowMember != null && !rowMember.isEmpty() && !rowMember.equals(cellMember.getValue())) {
                return false;
            }
        }
        return true;
    }
}
