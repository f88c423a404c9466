package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

public class EbSpreadManager implements IEbSpreadManager, Serializable {

    private static final long serialVersionUID = 1L;

    private IEBook ebook;
    private Map<String, PageViewDimMember> pageViewDims = new LinkedHashMap<>(16);
    private Map<String, Long> dimemsionViews = new HashMap<>(16);
    private List<String> rowpartitionDims = new ArrayList<>(16);
    private List<String> colpartitionDims = new ArrayList<>(16);
    private Map<Integer, List<CellDimMember>> rowpartitionDimMems = new HashMap<>(16);
    private Map<Integer, List<CellDimMember>> colpartitionDimMems = new HashMap<>(16);
    private Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
    private boolean hasFloat;
    private String processType;
    private Long processId;

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    public void setPageViewDims(Map<String, PageViewDimMember> pageViewDims) {
        this.pageViewDims = pageViewDims;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    @Override
    @JSONField(serialize = false)
    public Map<String, Set<String>> getAlldimensionWithMembers() {
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        addMembers(result, rowpartitionDims, rowpartitionDimMems);
        addMembers(result, colpartitionDims, colpartitionDimMems);
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getNumber() != null) {
                result.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>(16)).add(entry.getValue().getNumber());
            }
        }
        return result;
    }

    private static void addMembers(Map<String, Set<String>> result, List<String> dims, Map<Integer, List<CellDimMember>> dimMems) {
        for (List<CellDimMember> members : dimMems.values()) {
            for (int i = 0; members != null && i < members.size() && i < dims.size(); i++) {
                CellDimMember member = members.get(i);
                if (member != null && member.getDimMemberNumber() != null) {
                    result.computeIfAbsent(dims.get(i), k -> new LinkedHashSet<>(16)).add(member.getDimMemberNumber());
                }
            }
        }
    }

    private static Map<String, CellDimMember> byDimension(List<String> dims, List<CellDimMember> members) {
        Map<String, CellDimMember> result = new LinkedHashMap<>(16);
        for (int i = 0; members != null && i < members.size() && i < dims.size(); i++) {
            result.put(dims.get(i), members.get(i));
        }
        return result;
    }

    @Override
    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
    }

    @Override
    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }

    @Override
    public Map<Integer, List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    public void setRowpartitionDimMems(Map<Integer, List<CellDimMember>> rowpartitionDimMems) {
        this.rowpartitionDimMems = rowpartitionDimMems;
    }

    @Override
    public Map<Integer, List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public void setColpartitionDimMems(Map<Integer, List<CellDimMember>> colpartitionDimMems) {
        this.colpartitionDimMems = colpartitionDimMems;
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row) {
        return byDimension(rowpartitionDims, rowpartitionDimMems.get(row));
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col) {
        return byDimension(colpartitionDims, colpartitionDimMems.get(col));
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    @Override
    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public boolean isHasFloat() {
        return hasFloat;
    }

    public void setHasFloat(boolean hasFloat) {
        this.hasFloat = hasFloat;
    }

    @Override
    public String getProcessType() {
        return processType;
    }

    @Override
    public void setProcessType(String processType) {
        this.processType = processType;
    }

    @Override
    public Long getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Long processId) {
        this.processId = processId;
    }
}
