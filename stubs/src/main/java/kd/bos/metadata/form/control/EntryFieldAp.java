// Stand-in for the host platform: the design metadata of an entry column's edit control.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    public void setDisplayFormatString(String displayFormatString) {
        props.put("dfs", displayFormatString);
    }
}
