// Stand-in for the host platform: the design metadata of an integer field.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Integer> {
}
