// Stand-in for the host platform: a text column added to a list at run time: its value is the format expression over the row's fields.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
    private String formatExpression;

    public String getFormatExpression() {
        return formatExpression;
    }

    public void setFormatExpression(String formatExpression) {
        this.formatExpression = formatExpression;
    }
}
