// Stand-in for the host platform: the design metadata of a date field.
package kd.bos.metadata.entity.commonfield;

import java.util.Date;

public class DateField extends Field<Date> {
}
