package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * A model (epm_model) as budget control sees it: its dimensions, the control business model and manager it is
 * controlled under, the control version in force (start version) and the dimensions that take part in control.
 */
public class BizModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String reportType;
    private Long controlBusModelId;
    private Long controlManagerId;
    private DynamicObject startVersion;
    private Set<Long> controlDims;
    private Map<String, Long> view;
    private List<Dimension> dimensions;

    public BizModel() {
    }

    /** The model of an epm_model record. */
    public BizModel(DynamicObject model) {
        // A null record leaves every field null.
        if (model != null) {
            this.id = model.getLong("id");
            this.number = model.getString("number");
            this.name = model.getString("name");
            this.reportType = model.getString("reporttype");
        }
    }

    /** Whether the epm_model record belongs to the old budgeting application (EB). */
    public static boolean isEBByModel(DynamicObject model) {
        return model != null && ApplicationTypeEnum.isEB(model.getString("reporttype"));
    }

    /** Whether the epm_model record belongs to the new budgeting application (BG). */
    public static boolean isNewEBByModel(DynamicObject model) {
        return model != null && ApplicationTypeEnum.BG.getIndex().equals(model.getString("reporttype"));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public boolean isEBByModel() {
        return ApplicationTypeEnum.isEB(reportType);
    }

    /**
     * Same answer as isEBByModel().
     */
    public boolean isModelByEB() {
        return isEBByModel();
    }

    public Long getControlBusModelId() {
        return controlBusModelId;
    }

    public void setControlBusModelId(Long controlBusModelId) {
        this.controlBusModelId = controlBusModelId;
    }

    public Long getControlManagerId() {
        return controlManagerId;
    }

    public void setControlManagerId(Long controlManagerId) {
        this.controlManagerId = controlManagerId;
    }

    /** The control version (eb_controlversion) in force for the model. */
    public DynamicObject getStartVersion() {
        return startVersion;
    }

    public void setStartVersion(DynamicObject startVersion) {
        this.startVersion = startVersion;
    }

    public Set<Long> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Set<Long> controlDims) {
        this.controlDims = controlDims;
    }

    /** Dimension number -> the view of that dimension in the control business model. */
    public Map<String, Long> getView() {
        return view;
    }

    public void setView(Map<String, Long> view) {
        this.view = view;
    }

    public IModelCacheHelper getModelCache() {
        // The cache is looked up (or created) by id on every call, not held in the object.
        return ModelCacheContext.getOrCreate(id);
    }

    /**
     * The model's dimensions that take part in control, as set; null until set (the control's callers then load the
     * model's dimensions, held to its control dimensions).
     */
    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimension(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public Map<String, Dimension> getDimensionMap() {
        Map<String, Dimension> map = new LinkedHashMap<>();
        // getDimensions() must have been set, or this throws. For duplicate numbers, the later
        // dimension wins, in the first one's position.
        for (Dimension dimension : getDimensions()) {
            map.put(dimension.getNumber(), dimension);
        }
        return map;
    }

    /**
     * The dimensions of the model outside this business model, each with the member its cells take there: the
     * dimension's "none" member (dimensions without one are left out).
     */
    public Map<String, String> getDimensionMap(IModelCacheHelper cacheHelper) {
        Map<String, String> map = new LinkedHashMap<>();
        // Without a cache helper the result is empty.
        if (cacheHelper == null) {
            return map;
        }
        Map<String, Dimension> own = getDimensionMap();
        for (kd.epm.eb.common.cache.impl.Dimension dimension : cacheHelper.getDimensionList()) {
            // Dimensions the business model already has are skipped. Only the model's other
            // dimensions get a default member.
            if (own.containsKey(dimension.getNumber())) {
                continue;
            }
            // A dimension is included only when its none member is actually in the cache.
            if (cacheHelper.getMember(dimension.getNumber(), dimension.getNoneNumber()) != null) {
                map.put(dimension.getNumber(), dimension.getNoneNumber());
            }
        }
        return map;
    }

    public String[] getDimensionArrays() {
        List<Dimension> list = getDimensions();
        // Throws when no dimensions have been set. The order follows getDimensions().
        String[] numbers = new String[list.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = list.get(i).getNumber();
        }
        return numbers;
    }

    /** The dimensions that take part in control; all of them when no control dimensions are set. */
    public List<Dimension> filterControlDims(List<Dimension> dimensions) {
        // With no control dimensions set, the same list instance is returned, not a copy. Changes
        // to the result then also change the input.
        if (controlDims == null || controlDims.isEmpty() || dimensions == null) {
            return dimensions;
        }
        List<Dimension> filtered = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            // Matches on dimension id and keeps the input order.
            if (controlDims.contains(dimension.getId())) {
                filtered.add(dimension);
            }
        }
        return filtered;
    }

    /** The table of the model's control records: one table per control business model. */
    public String getBgControlRecordTable() {
        // EB models, and models without a control business model (null or 0), share one table.
        // Otherwise the id is appended, e.g. 123 gives "t_eb_cr123".
        if (isEBByModel() || controlBusModelId == null || controlBusModelId == 0L) {
            return "t_eb_bgcontrolrecord";
        }
        return "t_eb_cr" + controlBusModelId;
    }

    /** The number of the model's cube. */
    public String getCubeNumber() {
        return getModelCache().getModelobj().getCubeNumber();
    }

    public Dimension getDimension(String number) {
        // Returns the first dimension with that number, or null. Throws if no dimensions have been
        // set.
        for (Dimension dimension : getDimensions()) {
            if (dimension.getNumber().equals(number)) {
                return dimension;
            }
        }
        return null;
    }
}
