// Stand-in for the host platform: inline size/margin style of a shown form.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private static final long serialVersionUID = 1L;
    private String width;
    private String height;
    private String marginTop;
    private String marginLeft;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(String marginTop) {
        this.marginTop = marginTop;
    }

    public String getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }
}
