/*
 * Gathers the dimensions and members a fixed template quotes, working from its list of areas. Each
 * area gives the members named in the header cells of its sheet, when a cell's dimension is one of
 * the area's row or column dimensions, plus the members of its float partitions' row and column
 * entries. retrieveQuoteMembersWithScope adds to these the members of the inherited entries and of
 * each area's view point entries, and retrieveQuoteMembers reduces that result to member numbers.
 * Every result is built afresh from areaRanges on each call.
 */
package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The template model of a fixed template: rows and columns are given by areas of the sheet, whose header cells
 * carry the dimension and member they stand for in their user object ("dimnumber", "number", "name", "id",
 * "scope").
 */
public class FixTemplateModel extends DefaultTemplateModel {

    private static final long serialVersionUID = 1L;

    private List<IMultiAreaSetting> areaRanges = new ArrayList<>(16);

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges;
    }

    /**
     * Derived from the areas, so it is left out of the JSON; row dimensions come before column
     * dimensions, and a dimension used by several areas appears once, where it is first seen.
     */
    @Override
    @JSONField(serialize = false)
    public Set<String> getRowcolDims() {
        Set<String> dims = new LinkedHashSet<>(16);
        for (IMultiAreaSetting area : areaRanges) {
            dims.addAll(area.getRowdims());
            dims.addAll(area.getColdims());
        }
        return dims;
    }

    @Override
    public Map<String, Collection<Member>> retrieveRowColMembersWithScope() {
        Map<String, Collection<Member>> result = new LinkedHashMap<>(16);
        for (IMultiAreaSetting area : areaRanges) {
            addAreaMembers(result, area);
        }
        return result;
    }

    /**
     * The row and column members of one area, the area given by the start cell of its range.
     */
    public Map<String, Collection<Member>> retrieveRowColMembersWithScope(String areaIndex) {
        Map<String, Collection<Member>> result = new LinkedHashMap<>(16);
        for (IMultiAreaSetting area : areaRanges) {
            // A null key matches no area and gives an empty map; areas sharing a start cell are
            // all added.
            if (areaIndex != null && areaIndex.equals(area.getAreaRangeStart())) {
                addAreaMembers(result, area);
            }
        }
        return result;
    }

    @Override
    public Map<String, Collection<Member>> retrieveQuoteMembersWithScope() {
        // Row and column dimensions are filled first, so they lead the map's order before the page
        // and view point ones.
        Map<String, Collection<Member>> result = retrieveRowColMembersWithScope();
        addEntryMembers(result);
        for (IMultiAreaSetting area : areaRanges) {
            for (IViewPointDimensionEntry entry : area.getAreaViewpointmembentry()) {
                // View point entries lacking a dimension or a member add nothing.
                if (entry.getDimension() != null && entry.getMember() != null) {
                    List<IDimensionMember> one = new ArrayList<>(1);
                    one.add(entry.getMember());
                    addMembers(result, entry.getDimension().getNumber(), one);
                }
            }
        }
        return result;
    }

    /**
     * Dimension number to the numbers of every member the template quotes.
     */
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, Collection<Member>> entry : retrieveQuoteMembersWithScope().entrySet()) {
            Collection<String> numbers = result.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>(16));
            for (Member member : entry.getValue()) {
                // The set drops duplicates, so a member quoted with different ranges yields its
                // number once.
                numbers.add(member.getNumber());
            }
        }
        return result;
    }

    private void addAreaMembers(Map<String, Collection<Member>> result, IMultiAreaSetting area) {
        // A copy, so adding the column dimensions leaves the area's own row list untouched.
        List<String> dims = new ArrayList<>(area.getRowdims());
        dims.addAll(area.getColdims());
        if (area.getAreaSheet() != null) {
            area.getAreaSheet().iteratorECells(cell -> {
                Object dimNumber = cell.getUserObject("dimnumber");
                Object number = cell.getUserObject("number");
                // String.valueOf lets non-string user objects match; untagged cells and cells of
                // other dimensions are skipped.
                if (dimNumber != null && number != null && dims.contains(String.valueOf(dimNumber))) {
                    List<IDimensionMember> one = new ArrayList<>(1);
                    one.add(toDimMember(cell));
                    addMembers(result, String.valueOf(dimNumber), one);
                }
            });
        }
        // Float partitions add their entries' members as stored, with the ranges those entries
        // hold.
        for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
            floatInfo.getPartition().getRowColDimensionEntries().forEach(entry -> {
                if (entry.getDimension() != null) {
                    addMembers(result, entry.getDimension().getNumber(), entry.getMembers());
                }
            });
        }
    }

    private static IDimensionMember toDimMember(ECell cell) {
        Object id = cell.getUserObject("id");
        Object name = cell.getUserObject("name");
        Object scope = cell.getUserObject("scope");
        // An absent or empty id gives a member without id; text that is not a number throws
        // NumberFormatException.
        Long memberId = id == null || String.valueOf(id).isEmpty() ? null : Long.valueOf(String.valueOf(id));
        // An absent or empty scope falls back to 10; a scope of "20" gives 20.
        int range = scope == null || String.valueOf(scope).isEmpty() ? 10 : Integer.parseInt(String.valueOf(scope));
        return new DefaultDimMember(memberId, name == null ? null : String.valueOf(name),
                String.valueOf(cell.getUserObject("number")), range);
    }
}
