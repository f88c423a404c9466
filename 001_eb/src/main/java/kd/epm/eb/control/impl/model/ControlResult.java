/*
 * Carries the outcome of a control check: a result enum that reads BEYOND until set otherwise, an
 * optional code, a list of causes, a warning map and a flag for showing the over-budget message.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;

public class ControlResult implements IControlResult, Serializable {

    private static final long serialVersionUID = -7896971536789530201L;

    /**
     * Defaults to BEYOND, so a result that is never set reads as beyond budget.
     */
    private ControlResultEnum result = ControlResultEnum.BEYOND;

    @Override
    public ControlResultEnum getResult() {
        return result;
    }

    @Override
    public void setResult(ControlResultEnum result) {
        this.result = result;
    }


    private String code = null;

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }


    private List<IResultCause> causes = new ArrayList<>();

    /**
     * Returns a read-only view, so the list changes only through addCause and addCauses.
     */
    @Override
    public List<IResultCause> getCause() {
        return Collections.unmodifiableList(this.causes);
    }

    @Override
    public void addCause(IResultCause cause) {
        // Null causes are dropped.
        if (cause != null) {
            this.causes.add(cause);
        }
    }

    @Override
    public void addCauses(Collection<IResultCause> causes) {
        // A null or empty collection does nothing; otherwise every element is appended, nulls
        // included, unlike addCause.
        if (causes == null || causes.isEmpty()) {
            return;
        }
        this.causes.addAll(causes);
    }


    // 预警信息
    private Map<String,Object> warningResult = new HashMap<>();
    @Override
    public Map<String,Object> getWarningResult(){return warningResult;}

    @Override
    public void setWarningResult(Map<String,Object> warningResult) {this.warningResult = warningResult;}


    // 是否展示超预算信息
    private Boolean showBeyondMessage = false;
    @Override
    public Boolean getShowBeyondMessage(){return showBeyondMessage;}

    @Override
    public void setShowBeyondMessage(Boolean showBeyondMessage) {this.showBeyondMessage = showBeyondMessage;}

}
