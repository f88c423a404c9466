/*
 * Declares an empty class with no fields or methods.
 */
package kd.epm.eb.business.reportscheme.entity;

public class TebReportProcess {
}
