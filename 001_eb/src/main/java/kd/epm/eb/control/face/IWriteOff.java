/*
 * Write-off record with an id and number, holding string arrays per entity number that are
 * gathered from bill entries one entry at a time.
 */
package kd.epm.eb.control.face;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** 
 * 核销数据
 *  
 */
public abstract interface IWriteOff
{
    public abstract void setId(Long id);

    public abstract Long getId();

    public abstract void setNumber(String number);

    public abstract String getNumber();

    public abstract Map<String, String[]> getBills();

    public abstract void addWriteOffByBill(DynamicObject entry);

    public abstract String[] getWriteOffByBill(String entityNumber);
}
