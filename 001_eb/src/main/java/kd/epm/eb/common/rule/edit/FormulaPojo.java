/*
 * Represents a formula as a serializable tree of nodes. Each node carries its own type, value,
 * number, key, tool enum key, id and uuid strings. It points at its main member only by id and
 * keeps its other members as full FormulaMembPojo objects. A node can nest further formulas in two
 * independent ways, a list of sub-formulas and a single child formula. All references are stored
 * as given, with no copying.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class FormulaPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String typeString;
    private String valueString;
    private String numberString;
    private String callbackMethodNameString;
    /**
     * Only the main member is reduced to a bare id string. The rest appear as objects in
     * notMainMemberList, so a reader that needs the main member's number or name must look it up
     * separately.
     */
    private String mainMemberIdString;
    private List<FormulaMembPojo> notMainMemberList;
    private String keyString;
    /**
     * newFun and needDependBoolean are primitive, so they read as false on a node where they were
     * never set.
     */
    private boolean newFun;
    private String toolEnumKeyString;
    /**
     * Sub-formulas are FormulaPojo themselves, so nesting can go to any depth. A recursive walk
     * has to allow this list to be null on any node where it was never set.
     */
    private List<FormulaPojo> subFormulaPojoList;
    private String idString;
    /**
     * This is the second, separate way to nest: a single child beside the sub-formula list. A node
     * may have either one, both or neither.
     */
    private FormulaPojo childFormulaPojo;
    private boolean needDependBoolean;
    /**
     * uuidString is independent of idString. Both are plain strings, and this class neither
     * generates nor checks them.
     */
    private String uuidString;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public void setCallbackMethodNameString(String callbackMethodNameString) {
        this.callbackMethodNameString = callbackMethodNameString;
    }

    public String getMainMemberIdString() {
        return mainMemberIdString;
    }

    public void setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public boolean isNewFun() {
        return newFun;
    }

    public void setNewFun(boolean newFun) {
        this.newFun = newFun;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public void setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
    }

    public boolean getNeedDependBoolean() {
        return needDependBoolean;
    }

    public void setNeedDependBoolean(boolean needDependBoolean) {
        this.needDependBoolean = needDependBoolean;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }
}
