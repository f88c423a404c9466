package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The property columns (or rows) of a report's headers: after each dimension's member come the values of the
 * dimension's shown properties for that member.
 */
public class DimPropertyHelper {

    private DimPropertyHelper() {
    }

    /**
     * How many property lines the dimensions show in all.
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> dimPropertys, List<String> dims) {
        int count = 0;
        // Null dimensions give 0, and a dimension missing from the map adds 0. A dimension listed
        // twice is counted twice. For example, dims [A, B] with two properties on A and none on B
        // give 2.
        for (String dim : dims == null ? new ArrayList<String>(0) : dims) {
            List<PropertyObj> properties = dimPropertys == null ? null : dimPropertys.get(dim);
            count += properties == null ? 0 : properties.size();
        }
        return count;
    }

    /**
     * The place of each dimension's member in a header line, property lines counted.
     */
    public static Map<String, Integer> getDimPosMap(List<String> dims, Map<String, List<PropertyObj>> dimPropertys) {
        return TemplateHelper.getDimPosMap(dims, dimPropertys);
    }

    /**
     * Whether the header line has a member for every dimension (property lines aside).
     */
    public static Boolean isFullDimCells(List<String> dims, List<CellDimMember> members, Map<String, List<PropertyObj>> dimPropertys) {
        if (dims == null || members == null) {
            return false;
        }
        for (Integer pos : getDimPosMap(dims, dimPropertys).values()) {
            // A position past the end of the line, an empty cell, a member without a number, or a
            // property cell fails the check. A map without positions passes.
            if (pos >= members.size() || members.get(pos) == null || members.get(pos).getDimMemberNumber() == null
                    || members.get(pos).isProperty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The properties of each member by dimension (dimension number to member number to its properties with
     * their values), from the members by dimension.
     */
    public static Map<String, Map<String, List<PropertyObj>>> getNewPropertyDimMap(Map<String, List<String>> memsMap, Long modelId) {
        Map<String, Map<String, List<PropertyObj>>> result = new LinkedHashMap<>(8);
        // A null model id gives an empty map without any query.
        if (memsMap == null || modelId == null) {
            return result;
        }
        for (Map.Entry<String, List<String>> entry : memsMap.entrySet()) {
            // Dimensions without members are not queried and are absent from the result.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                result.put(entry.getKey(), DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(entry.getValue(), modelId, entry.getKey()));
            }
        }
        return result;
    }

    /**
     * The value the member has for the property (the one numbered propertyMemnum when given, else its first);
     * null when it has none.
     */
    public static PropertyMemObj getMatchPropertyObj(String dimnum, String memnum, String propertyTypenum, String propertyMemnum,
            Map<String, Map<String, List<PropertyObj>>> memPropertyMap) {
        Map<String, List<PropertyObj>> members = memPropertyMap == null ? null : memPropertyMap.get(dimnum);
        List<PropertyObj> properties = members == null ? null : members.get(memnum);
        if (properties == null) {
            return null;
        }
        for (PropertyObj property : properties) {
            if (!property.getNumber().equals(propertyTypenum) || property.getPropertyValueEntries() == null) {
                continue;
            }
            for (PropertyMemObj value : property.getPropertyValueEntries()) {
                // A null or empty propertyMemnum takes the property's first value.
                if (propertyMemnum == null || propertyMemnum.isEmpty() || propertyMemnum.equals(value.getNumber())) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * The property cells of the table whose value the member now has differently (or shows differently), set
     * to the value as the display type shows it (1 name, 2 number, 3 and 5 number and name, 4 name).
     */
    public static List<ECell> getUpdatePropertyCells(List<List<ECell>> table, Long modelId, int memberDisplayType) {
        List<ECell> propertyCells = new ArrayList<>(16);
        Map<String, List<String>> memsMap = new LinkedHashMap<>(8);
        for (List<ECell> row : table) {
            for (ECell cell : row == null ? new ArrayList<ECell>(0) : row) {
                if (TemplateHelper.checkPropertyCell(cell)) {
                    propertyCells.add(cell);
                    String dim = String.valueOf(cell.getUserObject("dimnum"));
                    String mem = String.valueOf(cell.getUserObject("memnum"));
                    // Members are kept once per dimension, so each one is queried only once.
                    List<String> members = memsMap.computeIfAbsent(dim, k -> new ArrayList<>(16));
                    if (!members.contains(mem)) {
                        members.add(mem);
                    }
                }
            }
        }
        List<ECell> updated = new ArrayList<>(propertyCells.size());
        // Without property cells no query is made.
        if (propertyCells.isEmpty()) {
            return updated;
        }
        Map<String, Map<String, List<PropertyObj>>> memPropertyMap = getNewPropertyDimMap(memsMap, modelId);
        for (ECell cell : propertyCells) {
            PropertyMemObj value = getMatchPropertyObj(String.valueOf(cell.getUserObject("dimnum")), String.valueOf(cell.getUserObject("memnum")),
                    String.valueOf(cell.getUserObject("typenum")), "", memPropertyMap);
            String text = value == null ? null : display(value, memberDisplayType);
            Object old = cell.getValue();
            // Only cells whose text changes are set and returned; a member that lost its value
            // gets its cell cleared to null.
            if (text == null ? old != null : !text.equals(old)) {
                cell.setValue(text);
                // The value's number is stored with the cell, or null when the value is gone.
                cell.setUserObject("properytnum", value == null ? null : value.getNumber());
                updated.add(cell);
            }
        }
        return updated;
    }

    /**
     * Any display type other than 2, 3 or 5 shows the name.
     */
    private static String display(PropertyMemObj value, int memberDisplayType) {
        switch (memberDisplayType) {
            case 2:
                return value.getNumber();
            case 3:
            case 5:
                // For example, number "P01" and name "North" give "P01 North".
                return value.getNumber() + " " + value.getName();
            default:
                return value.getName();
        }
    }
}
