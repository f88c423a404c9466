package kd.epm.eb.business.billimpexp.col;

/**
 * @Description: Number类型的属性
 */
public class NumberCol extends DecimalCol{
}
