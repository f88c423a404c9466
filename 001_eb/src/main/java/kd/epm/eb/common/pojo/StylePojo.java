/*
 * Carries a set of named style properties, each held as a free-form string, in one serializable
 * object. Every field starts as null and is stored exactly as passed; no units, formats or
 * defaults are applied. Only setHeightString and setWidthString return this. A chain like new
 * StylePojo().setHeightString(h).setWidthString(w) therefore compiles, while every other setter
 * returns void and must end a chain or stand alone.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class StylePojo implements Serializable {

    /**
     * With a fixed serial version, objects serialized before a field was added still deserialize,
     * and the added field comes back as null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each of these fields is a raw string that the class never parses or checks, so an empty or
     * malformed value passes through unchanged. Null means the property was not set or was set to
     * null.
     */
    private String displayString;
    private String colorString;
    private String heightString;
    private String lineHeightString;
    private String fontSizeString;
    private String paddingLeftString;
    private String widthString;
    /**
     * borderString is independent of borderTopString and borderBottomString: setting one neither
     * clears nor updates the others. When several are set, the consumer decides which takes
     * effect.
     */
    private String borderString;
    private String cursorString;
    private String backgroundColorString;
    private String whiteSpaceString;
    /**
     * paddingString and paddingLeftString are stored separately, and neither setter touches the
     * other field.
     */
    private String paddingString;
    private String fontWeightString;
    private String opacityString;
    private String pointerEventsString;
    private String leftString;
    private String marginRightString;
    private String marginTopString;
    private String positionString;
    private String borderTopString;
    private String borderBottomString;
    private String textAlignString;
    private String rightString;
    /**
     * marginString does not update marginRightString or marginTopString, and they do not update
     * it; all three can be set at once.
     */
    private String marginString;
    private String minWidthString;

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public String getHeightString() {
        return heightString;
    }

    /**
     * Returns the same instance, not a copy, so height and width can be set in a single expression
     * on one object.
     */
    public StylePojo setHeightString(String heightString) {
        this.heightString = heightString;
        return this;
    }

    public String getLineHeightString() {
        return lineHeightString;
    }

    public void setLineHeightString(String lineHeightString) {
        this.lineHeightString = lineHeightString;
    }

    public String getFontSizeString() {
        return fontSizeString;
    }

    public void setFontSizeString(String fontSizeString) {
        this.fontSizeString = fontSizeString;
    }

    public String getPaddingLeftString() {
        return paddingLeftString;
    }

    public void setPaddingLeftString(String paddingLeftString) {
        this.paddingLeftString = paddingLeftString;
    }

    public String getWidthString() {
        return widthString;
    }

    /**
     * Like setHeightString, this returns the instance for chaining. A void setter such as
     * setColorString must come last in such a chain, because nothing can be called on its result.
     */
    public StylePojo setWidthString(String widthString) {
        this.widthString = widthString;
        return this;
    }

    public String getBorderString() {
        return borderString;
    }

    public void setBorderString(String borderString) {
        this.borderString = borderString;
    }

    public String getCursorString() {
        return cursorString;
    }

    public void setCursorString(String cursorString) {
        this.cursorString = cursorString;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public void setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
    }

    public String getWhiteSpaceString() {
        return whiteSpaceString;
    }

    public void setWhiteSpaceString(String whiteSpaceString) {
        this.whiteSpaceString = whiteSpaceString;
    }

    public String getPaddingString() {
        return paddingString;
    }

    public void setPaddingString(String paddingString) {
        this.paddingString = paddingString;
    }

    public String getFontWeightString() {
        return fontWeightString;
    }

    public void setFontWeightString(String fontWeightString) {
        this.fontWeightString = fontWeightString;
    }

    public String getOpacityString() {
        return opacityString;
    }

    public void setOpacityString(String opacityString) {
        this.opacityString = opacityString;
    }

    public String getPointerEventsString() {
        return pointerEventsString;
    }

    public void setPointerEventsString(String pointerEventsString) {
        this.pointerEventsString = pointerEventsString;
    }

    public String getLeftString() {
        return leftString;
    }

    public void setLeftString(String leftString) {
        this.leftString = leftString;
    }

    public String getMarginRightString() {
        return marginRightString;
    }

    public void setMarginRightString(String marginRightString) {
        this.marginRightString = marginRightString;
    }

    public String getPositionString() {
        return positionString;
    }

    public void setPositionString(String positionString) {
        this.positionString = positionString;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public void setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
    }

    public String getBorderBottomString() {
        return borderBottomString;
    }

    public void setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
    }

    public String getTextAlignString() {
        return textAlignString;
    }

    public void setTextAlignString(String textAlignString) {
        this.textAlignString = textAlignString;
    }

    public String getRightString() {
        return rightString;
    }

    public void setRightString(String rightString) {
        this.rightString = rightString;
    }

    public String getMarginString() {
        return marginString;
    }

    public void setMarginString(String marginString) {
        this.marginString = marginString;
    }

    public String getMinWidthString() {
        return minWidthString;
    }

    public void setMinWidthString(String minWidthString) {
        this.minWidthString = minWidthString;
    }

    public String getMarginTopString() {
        return marginTopString;
    }

    public void setMarginTopString(String marginTopString) {
        this.marginTopString = marginTopString;
    }
}
