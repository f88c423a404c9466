/*
 * Carries one adjustment bill cell as a mutable bean that callers fill through the setters; it
 * does no lookup or check of its own. The two custom dimension maps are stored and returned as the
 * very objects passed in, so a change made through either side shows in both.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * One cell of an adjustment bill to compare with the budget balance: the entry row it comes from, its
 * members (period, data type, change type, version, currency, org, account, metric, year and the
 * custom dimensions, by control key and by dimension number), the submitted value, model and
 * business model.
 */
public class CompareDataPojo implements Serializable {

    /**
     * Kept at 1 so that instances serialized before a field was added can still be read; the new
     * field then comes back as its default.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it is null until set.
     */
    private Integer row;
    private String preiod;
    private String datatypeNumber;
    private String changetypeNumber;
    private String versionNumber;
    private String currencyNumber;
    private String orgnumber;
    private String accountNumber;
    private String metricNumber;
    private String yearNumber;
    /**
     * Stored as given, scale included, and may be null; nothing here checks it against the
     * balance.
     */
    private BigDecimal submitValue;
    /**
     * model and bizmodel are primitive longs, so they are never null and read 0 when unset; an
     * unset model can't be told apart from an id of 0.
     */
    private long model;
    private long bizmodel;
    /**
     * Both maps start null, so a caller that reads one before setting it gets null, not an empty
     * map.
     */
    private Map<String, String> customdimMap;
    private Map<String, String> customdimMemberMap;

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public String getChangetypeNumber() {
        return changetypeNumber;
    }

    public void setChangetypeNumber(String changetypeNumber) {
        this.changetypeNumber = changetypeNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getBizmodel() {
        return bizmodel;
    }

    public void setBizmodel(long bizmodel) {
        this.bizmodel = bizmodel;
    }

    public Map<String, String> getCustomdimMap() {
        return customdimMap;
    }

    public void setCustomdimMap(Map<String, String> customdimMap) {
        this.customdimMap = customdimMap;
    }

    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }
}
