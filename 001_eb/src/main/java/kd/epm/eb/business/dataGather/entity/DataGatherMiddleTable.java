/*
 * Mutable row of the gather middle table. It carries the model, the execute scheme and the collect
 * scheme (each as ID, number and name), a general-ledger account, period and organisation, debit
 * and credit amounts, the EB dimension mapping, GL row members, and the outcome fields isSuc and
 * value. It holds no logic. Each getter returns the stored reference and each setter replaces it,
 * so any map or list passed in or read out is shared with the caller rather than copied.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 中间表实体
 */
public class DataGatherMiddleTable {

    /**
     * Fields are package-private, so same-package code can bypass the accessors, and all of them
     * start as null.
     */
    Long model;
    Long excuteschemeId;
    String excuteschemeNumber;
    String excuteschemeName;
    Long collectschemeId;
    String collectschemeNumber;
    String collectschemeName;
    /**
     * Typed as Object, so any ID representation fits. Callers must cast on read, and a wrong cast
     * fails only at that point, with a ClassCastException.
     */
    Object glAccount;
    String glAccountNumber;
    String glAccountName;
    /**
     * Direction is a free String. Nothing here restricts its values or checks it against debitfor
     * and creditfor.
     */
    String dc;
    /**
     * The debit and credit amounts are Object as well, so their numeric type is whatever the
     * producer stored.
     */
    Object debitfor;
    Object creditfor;
    Object glPeriod;
    String glPeriodNumber;
    String glPeriodName;
    Object assZuHeID;
    /**
     * A LinkedHashMap keeps keys in insertion order, so iterating it yields the dimensions in the
     * order they were put.
     */
    LinkedHashMap<String, String> ebDimMap;
    List<DataGatherGLTypeRange> glRowMembers;
    /**
     * Kept apart from ebDimMap. The class never derives one from the other, so the caller must set
     * both.
     */
    String ebDimInfo;
    /**
     * Result flag held as a String, not a Boolean, so its values are whatever the writer chose.
     */
    String isSuc;
    /**
     * Object-typed, and no link to debitfor or creditfor is enforced here.
     */
    Object value;
    Object glOrg;//核算组织id
    String glOrgNumber;//核算组织编码
    String glOrgName;//核算组织名称

    public Long getModel() {
        return this.model;
    }

    public void setModel(Long model){
        this.model = model;
    }

    public Long getExcuteschemeId() {
        return this.excuteschemeId;
    }

    public void setExcuteschemeId(Long excuteschemeId){
        this.excuteschemeId = excuteschemeId;
    }

    public String getExcuteschemeNumber() {
        return this.excuteschemeNumber;
    }

    public void setExcuteschemeNumber(String excuteschemeNumber){
        this.excuteschemeNumber = excuteschemeNumber;
    }

    public String getExcuteschemeName() {
        return this.excuteschemeName;
    }

    public void setExcuteschemeName(String excuteschemeName){
        this.excuteschemeName = excuteschemeName;
    }

    public Long getCollectschemeId() {
        return this.collectschemeId;
    }

    public void setCollectschemeId(Long collectschemeId){
        this.collectschemeId = collectschemeId;
    }

    public String getCollectschemeNumber() {
        return this.collectschemeNumber;
    }

    public void setCollectschemeNumber(String collectschemeNumber){
        this.collectschemeNumber = collectschemeNumber;
    }

    public String getCollectschemeName() {
        return this.collectschemeName;
    }

    public void setCollectschemeName(String collectschemeName){
        this.collectschemeName = collectschemeName;
    }

    public Object getGlAccount() {
        return this.glAccount;
    }

    public void setGlAccount(Object glAccount){
        this.glAccount = glAccount;
    }

    public String getGlAccountNumber() {
        return this.glAccountNumber;
    }

    public void setGlAccountNumber(String glAccountNumber){
        this.glAccountNumber = glAccountNumber;
    }

    public String getGlAccountName() {
        return this.glAccountName;
    }

    public void setGlAccountName(String glAccountName){
        this.glAccountName = glAccountName;
    }

    public String getDc() {
        return this.dc;
    }

    public void setDc(String dc){
        this.dc = dc;
    }

    public Object getDebitfor() {
        return this.debitfor;
    }

    public void setDebitfor(Object debitfor){
        this.debitfor = debitfor;
    }

    public Object getCreditfor() {
        return this.creditfor;
    }

    public void setCreditfor(Object creditfor){
        this.creditfor = creditfor;
    }

    public Object getGlPeriod() {
        return this.glPeriod;
    }

    public void setGlPeriod(Object glPeriod){
        this.glPeriod = glPeriod;
    }

    public String getGlPeriodNumber() {
        return this.glPeriodNumber;
    }

    public void setGlPeriodNumber(String glPeriodNumber){
        this.glPeriodNumber = glPeriodNumber;
    }

    public String getGlPeriodName() {
        return this.glPeriodName;
    }

    public void setGlPeriodName(String glPeriodName){
        this.glPeriodName = glPeriodName;
    }

    public Object getAssZuHeID() {
        return this.assZuHeID;
    }

    public void setAssZuHeID(Object assZuHeID){
        this.assZuHeID = assZuHeID;
    }

    /**
     * Returns the live map, so changes made through it alter this row.
     */
    public LinkedHashMap<String, String> getEbDimMap() {
        return this.ebDimMap;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show up in this row.
     */
    public void setEbDimMap(LinkedHashMap<String, String> ebDimMap){
        this.ebDimMap = ebDimMap;
    }

    public String getEbDimInfo() {
        return this.ebDimInfo;
    }

    public void setEbDimInfo(String ebDimInfo){
        this.ebDimInfo = ebDimInfo;
    }

    public String getIsSuc() {
        return this.isSuc;
    }

    public void setIsSuc(String isSuc){
        this.isSuc = isSuc;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value){
        this.value = value;
    }

    public Object getGlOrg() {
        return this.glOrg;
    }

    public void setGlOrg(Object glOrg){
        this.glOrg = glOrg;
    }

    public String getGlOrgNumber() {
        return this.glOrgNumber;
    }

    public void setGlOrgNumber(String glOrgNumber){
        this.glOrgNumber = glOrgNumber;
    }

    public String getGlOrgName() {
        return this.glOrgName;
    }

    public void setGlOrgName(String glOrgName){
        this.glOrgName = glOrgName;
    }

    /**
     * Returns the live list, so adding or removing elements changes this row's glRowMembers.
     */
    public List<DataGatherGLTypeRange> getGlRowMembers() {
        return this.glRowMembers;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    public void setGlRowMembers(List<DataGatherGLTypeRange> glRowMembers){
        this.glRowMembers = glRowMembers;
    }

}
