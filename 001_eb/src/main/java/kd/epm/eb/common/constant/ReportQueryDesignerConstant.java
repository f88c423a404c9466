package kd.epm.eb.common.constant;

/**
 * Keys shared by the classes that implement it.
 */
public interface ReportQueryDesignerConstant {
}
