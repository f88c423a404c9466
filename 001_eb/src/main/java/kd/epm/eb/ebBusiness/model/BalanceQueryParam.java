/*
 * Holds the filters of a general-ledger balance query as plain fields, set one by one through the
 * setters. toString turns the whole object into JSON with fastjson, which reads it through its
 * getters, so each getter here becomes a key of that text.
 */
package kd.epm.eb.ebBusiness.model;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

/**
 * A query of the general ledger's balances: the accounting organisations and the period. Its text (JSON) is what
 * the ledger's balance service takes.
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null, so a query built without organisations still serializes an
     * empty array.
     */
    private long[] orgIds = new long[0];
    private long periodId;
    private long bookTypeId;
    private long accountTableId;
    private long currencyId;
    /**
     * Also starts empty, though the setter may still replace it with null.
     */
    private long[] accountIds = new long[0];

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long[] getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(long[] accountIds) {
        this.accountIds = accountIds;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    @Override
    public String toString() {
        // Serializes afresh on each call, so the text follows the current field values.
        return JSON.toJSONString(this);
    }
}
