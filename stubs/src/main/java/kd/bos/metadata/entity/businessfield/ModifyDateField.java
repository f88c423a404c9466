// Stand-in for the host platform: the design metadata of the field that keeps when a record was last changed.
package kd.bos.metadata.entity.businessfield;

import java.util.Date;

import kd.bos.metadata.entity.commonfield.Field;

public class ModifyDateField extends Field<Date> {
}
