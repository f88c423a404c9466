package kd.epm.eb.formplugin.applybill;

/**
 * 汇总申报单
 */
public interface IApApplyCollectBill extends IApplyBill{

}
