package kd.epm.eb.spread.adaptor;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Reads the data of a report's cells from the cube and puts it in the report's sheet and spread.
 */
public class OlapQuerySync {

    /**
     * The rows and columns of a report in view (inclusive), and the sheet they are of.
     */
    public static class ViewArea implements Serializable {

        private static final long serialVersionUID = 1L;

        private int startrow;
        private int endrow;
        private int startcol;
        private int endcol;
        private transient ISheet sheet;

        public ViewArea() {
        }

        public ViewArea(int startrow, int endrow, int startcol, int endcol) {
            this.startrow = startrow;
            this.endrow = endrow;
            this.startcol = startcol;
            this.endcol = endcol;
        }

        public ViewArea(int startrow, int endrow, int startcol, int endcol, ISheet sheet) {
            this(startrow, endrow, startcol, endcol);
            this.sheet = sheet;
        }

        public int getStartrow() {
            return startrow;
        }

        public void setStartrow(int startrow) {
            this.startrow = startrow;
        }

        public int getEndrow() {
            return endrow;
        }

        public void setEndrow(int endrow) {
            this.endrow = endrow;
        }

        public int getStartcol() {
            return startcol;
        }

        public void setStartcol(int startcol) {
            this.startcol = startcol;
        }

        public int getEndcol() {
            return endcol;
        }

        public void setEndcol(int endcol) {
            this.endcol = endcol;
        }

        @JSONField(serialize = false, deserialize = false)
        public ISheet getSheet() {
            return sheet;
        }
    }
}
