/*
 * Single-method contract: check() returns whether the calculation parameters hold.
 */
package kd.epm.eb.control.face;

/** 
 * 控制参数接口类
 *  
 */
public abstract interface ICalcParameter
{
    public abstract boolean check();
}
