// Stand-in for the host platform: the design metadata of the field that keeps who last changed a record.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends BasedataField {
}
