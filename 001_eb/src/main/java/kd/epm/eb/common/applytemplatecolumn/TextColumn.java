/*
 * Text column description: the constructor sets type Text and field type TextField.
 * EntryTemplateConfig.selectEntryColumnsNoDimText drops a TextColumn that the database ignores and
 * whose key ends in _text.
 */
package kd.epm.eb.common.applytemplatecolumn;

/**
 * 文本列：编辑风格（1 为可编辑文本）及是否显示为超链接。
 */
public class TextColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    private int editStyle;
    private boolean hyperLink;

    public TextColumn() {
        setType(ColumnEnum.Text);
        setFieldtype(FieldTypeEnum.TextField);
    }

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public boolean isHyperLink() {
        return hyperLink;
    }

    public void setHyperLink(boolean hyperLink) {
        this.hyperLink = hyperLink;
    }
}
