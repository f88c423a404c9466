/*
 * Builds the metadata for a vertical step guide: one column panel per guide item, each holding an
 * upper connector line, a round number or check-mark icon, the item title and a lower connector
 * line. createGuide numbers items from 1 and derives each item's status from the data's edit and
 * view indexes, and that status picks the colours of the lines, icon and text.
 * GuidesItemPluginHandler registers clicks on the icon key "g-item-up-num-" plus the sequence
 * number and parses that key back into an index.
 */
package kd.epm.eb.formplugin.guides;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.guide.GuideData;
import kd.epm.eb.common.guide.GuideItem;

public class GuidesBuilder {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final GuidesBuilder instance = new GuidesBuilder();

    private GuidesBuilder() {
    }

    public static GuidesBuilder getInstance() {
        return instance;
    }

    /**
     * 根据一组数据，生成流程图
     * 
     * @param items
     * @return
     */
    public FlexPanelAp createGuide(GuideData items) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        flexPanelAp.setJustifyContent("space-between");
        flexPanelAp.setAlignItems("center");
        // 竖向排列
        flexPanelAp.setDirection("column");
        flexPanelAp.setWrap(false);

        int seq = 1;
        // The last sequence equals the item count; createLine uses it to leave the bottom item's
        // lower line uncoloured.
        int endSeq = items.getItemList().size();

        for (GuideItem guideItem : items.getItemList()) {
            FlexPanelAp item = createItem(seq, endSeq, guideItem,
                    getItemStatus(seq, items.getEditIndex(), items.getViewIndex()));
            flexPanelAp.getItems().add(item);

            seq++;
        }
        return flexPanelAp;
    }

    /**
     * Maps a 1-based sequence to 1 (no data), 2 (being edited), 3 (edited) or 4 (viewed). The edit
     * index wins over the view index, and only items before the edit item can be 3 or 4: with edit
     * 3 and view 2, items 1 to 4 get 3, 4, 2, 1. A view index of 0 marks nothing as viewed, since
     * sequences start at 1.
     */
    private int getItemStatus(int seq, int editSeq, int viewSeq) {
        int itemStatus;
        // 状态：1 无数据，2 当前编辑项，3 已编辑，4 正在查看
        if (seq == editSeq) {
            itemStatus = 2;
        }
        else if (seq > editSeq) {
            itemStatus = 1;
        }
        else if (seq == viewSeq) {
            itemStatus = 4;
        }
        else {
            itemStatus = 3;
        }
        return itemStatus;
    }

    /**
     * 1、带序号图标 2、无序号，已完成图标
     * 
     */
    private FlexPanelAp createItem(int seq, int endSeq, GuideItem guideItem, int itemStatus) {
        FlexPanelAp itemAp = new FlexPanelAp();
        itemAp.setShrink(1);
        itemAp.setGrow(1);
        itemAp.setDirection("column");
        itemAp.setAlignItems("center");
        itemAp.setWrap(false);
        // Keys carry the sequence so every control in the rebuilt panel stays unique.
        itemAp.setKey("g-item-" + seq);
        // 上方线
        LabelAp upLine = createLine(seq, true, endSeq, itemStatus);
        // 下方线
        LabelAp downLine = createLine(seq, false, endSeq, itemStatus);
        // 编号/图标
        LabelAp numbSign = createNumbSign(seq, 30, itemStatus);
        // 指引名称
        LabelAp textSign = createTextSign(seq, guideItem.getTitle(), itemStatus);

        // The order of adding is the visual order from top to bottom in the column panel.
        itemAp.getItems().add(upLine);
        itemAp.getItems().add(numbSign);
        itemAp.getItems().add(textSign);
        itemAp.getItems().add(downLine);

        return itemAp;

    }

    /**
     * 文字标签
     * 
     * @param seq
     * @param itemText
     * @param itemStatus
     * @return
     */
    private LabelAp createTextSign(int seq, String itemText, int itemStatus) {
        LabelAp textSign = new LabelAp();
        textSign.setKey("g-item-down-text-" + seq);
        if (itemStatus == 2) {
            textSign.setForeColor("themeColor");
        }
        textSign.setName(new LocaleString(itemText));
        textSign.setTextAlign("center");
        return textSign;
    }

    /**
     * 编号/图标
     * 
     * @param seq
     * @param width
     * @param status
     * @return
     */
    private LabelAp createNumbSign(int seq, int width, int status) {
        String widthVal = width + "px";
        LabelAp numbSign = new LabelAp();
        numbSign.setKey("g-item-up-num-" + seq);
        numbSign.setClickable(true);
        numbSign.setWidth(new LocaleString(widthVal));
        numbSign.setHeight(new LocaleString(widthVal));
        // With width 30 the radius is 15px, which makes a circle, and the line height is 26px, the
        // height less the two 2px borders set by getBordStyle.
        numbSign.setRadius(width / 2 + "px");
        numbSign.setLineHeight(width - 4 + "px");
        numbSign.setLabelStyle("1");
        numbSign.setTextAlign("center");
        numbSign.setFontSize(14);

        // Edited items show a green check instead of their number; other states keep the number in
        // grey, in theme colour, or in white on a theme-coloured fill for the viewed item.
        String text, fontColor, backColor = "white", bordColor = null;
        // 已完成，不带数字，改用符号标识
        if (status == 3) {
            text = "\u2713";
            fontColor = "green";
        }
        else {
            text = String.valueOf(seq);
            if (status == 1) {
                fontColor = "#d9d9d9";
            }
            else if (status == 2) {
                fontColor = "themeColor";
            }
            else {
                // 正在查看
                fontColor = "white";
                backColor = "themeColor";
                bordColor = "themeColor";
            }
        }

        numbSign.setName(new LocaleString(text));
        numbSign.setForeColor(fontColor);
        numbSign.setBackColor(backColor);
        Margin margin = new Margin();
        margin.setTop("2px");
        // The border follows the font colour, except for the viewed item, whose white text would
        // give a white border on the theme-coloured fill.
        Style style = getBordStyle(bordColor == null ? fontColor : bordColor);
        style.setMargin(margin);
        numbSign.setStyle(style);
        return numbSign;
    }

    /**
     * 线标签
     * 
     * @param seq
     * @param isUp
     * @param endSeq
     * @param itemStatus
     * @return
     */
    private LabelAp createLine(int seq, boolean isUp, int endSeq, int itemStatus) {
        LabelAp line = new LabelAp();
        line.setShrink(1);
        line.setGrow(1);
        line.setWidth(new LocaleString("3px"));

        if (isUp) {
            line.setKey("g-item-line-u-" + seq);
            // The first item has no upper line colour; otherwise the line is grey above an item
            // with no data and theme-coloured above an item that has been reached.
            if (seq != 1) {
                if (itemStatus == 1) {
                    line.setBackColor("#e5e5e5");
                }
                else {
                    line.setBackColor("themeColor");
                }
            }
        }
        else {
            line.setKey("g-item-line-d-" + seq);
            if (seq != endSeq) {
                // The lower line is theme-coloured only below edited or viewed items (status 3 or
                // 4), so the segment leading into the current edit item is coloured while the one
                // leaving it stays grey.
                if (itemStatus > 2) {
                    line.setBackColor("themeColor");
                }
                else {
                    line.setBackColor("#e5e5e5");
                }
            }
        }
        return line;
    }

    private Style getBordStyle(String borderColor) {
        Style style = new Style();
        Border border = new Border();
        // The border value joins size, style and colour with underscores, for example
        // "2px_solid_green", and is applied to all four sides.
        String borderVal = new StringBuilder().append("2px_solid_").append(borderColor).toString();
        border.setTop(borderVal);
        border.setBottom(borderVal);
        border.setLeft(borderVal);
        border.setRight(borderVal);
        style.setBorder(border);
        return style;
    }
}
