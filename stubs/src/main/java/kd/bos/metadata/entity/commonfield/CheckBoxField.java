// Stand-in for the host platform: the design metadata of a check box field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Boolean> {

    public void setShowStyle(int showStyle) {
        props.put("showStyle", showStyle);
    }
}
