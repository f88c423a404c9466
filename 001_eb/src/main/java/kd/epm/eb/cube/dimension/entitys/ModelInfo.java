package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The model (epm_model) a dimension manager works in: its id, number and name, whether it is a
 * budget-control (bgmd) model, its period detail level and the period levels not yet added.
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** reporttype of a budget-control model */
    private static final String REPORTTYPE_BGMD = "7";

    private long id;
    private String number;
    private String name;
    private boolean bgmd;
    private String periodDetailed;
    private List<String> periodStatus = new ArrayList<>(2);

    /**
     * Leaves periodDetailed null and periodStatus empty.
     */
    public ModelInfo() {
    }

    public ModelInfo(DynamicObject model) {
        this.id = model.getLong("id");
        this.number = model.getString("number");
        this.name = model.getString("name");
        this.bgmd = REPORTTYPE_BGMD.equals(model.getString("reporttype"));
        // The flags are tried month first, then quarter, then halfyear. With none set,
        // periodDetailed stays null and the status stays empty. For example, month detail with
        // mincludeqrt false and mincludeyear true gives status ["quarter"].
        if (model.getBoolean("isdetailtomonth")) {
            periodDetailed = "month";
            if (!model.getBoolean("mincludeqrt")) {
                periodStatus.add("quarter");
            }
            // mincludeyear unset adds "halfyear", not "year".
            if (!model.getBoolean("mincludeyear")) {
                periodStatus.add("halfyear");
            }
        } else if (model.getBoolean("isdetailtoqrt")) {
            periodDetailed = "quarter";
            if (!model.getBoolean("qrtincludeyear")) {
                periodStatus.add("halfyear");
            }
        } else if (model.getBoolean("isdetailtohalfyear")) {
            periodDetailed = "halfyear";
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isBgmd() {
        return bgmd;
    }

    /** month, quarter or halfyear: the level the period members are detailed to. */
    public String getPeriodDetailed() {
        return periodDetailed;
    }

    /** The period levels ("quarter", "halfyear") the period dimension can still be given. */
    public List<String> getPeriodStatus() {
        // This returns the live list, so changes to it change this model.
        return periodStatus;
    }
}
