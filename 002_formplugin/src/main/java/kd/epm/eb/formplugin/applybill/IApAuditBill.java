package kd.epm.eb.formplugin.applybill;

/**
 * Marks the audit (approval) forms of the apply bills: the statistics, collect-audit and split
 * views that show an apply bill for auditing rather than for filling in.
 */
public interface IApAuditBill {
}
