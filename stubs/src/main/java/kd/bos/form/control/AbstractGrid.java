// Stand-in for the host platform: the base of grids (a container of its columns): their state (focus row, selected rows, page).
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.form.IFormView;

public class AbstractGrid extends kd.bos.form.container.Container {
    private final GridState gridState = new GridState();

    public AbstractGrid() {
    }

    private final java.util.List<kd.bos.entity.report.CellStyle> cellStyles = new java.util.ArrayList<>();

    /** Styles cells (a later style of a cell is shown over an earlier one). */
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        if (styles != null) {
            cellStyles.addAll(styles);
        }
    }

    public java.util.List<kd.bos.entity.report.CellStyle> getCellStyles() {
        return cellStyles;
    }

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    /** What the client tells of a grid: its focus row, selected rows and page. */
    public static class GridState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];
        private int currentPageIndex = 1;
        private int pageRow;
        private boolean selectAllRows;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows.clone();
            Arrays.sort(this.selectedRows);
        }

        /** The page shown, from 1. */
        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = Math.max(1, currentPageIndex);
        }

        /** Rows a page; 0 shows every row on one page. */
        public int getPageRow() {
            return pageRow;
        }

        /** Same as getPageRow. */
        public int getPageRows() {
            return pageRow;
        }

        public void setPageRow(int pageRow) {
            this.pageRow = Math.max(0, pageRow);
        }

        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }
    }

    public GridState getEntryState() {
        return gridState;
    }

    public void setPageIndex(int pageIndex) {
        gridState.setCurrentPageIndex(pageIndex);
    }

    public void setPageRow(int pageRow) {
        gridState.setPageRow(pageRow);
    }
}
