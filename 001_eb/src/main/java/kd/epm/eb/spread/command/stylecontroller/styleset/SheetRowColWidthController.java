/*
 * Scans every header cell of the first sheet (above the value area rows or left of its columns)
 * and measures the longest value as text. It then stores the clamped width as the sheet's default
 * colWidth; a colWidth that is already present is left as it is.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Sets the sheet's default column width from its header cells: wide enough for the longest member text (within
 * bounds), unless the sheet already has a width.
 */
public class SheetRowColWidthController implements ISpreadStyleControl {

    private static final int MIN_WIDTH = 80;
    private static final int MAX_WIDTH = 300;
    private static final int CHAR_WIDTH = 14;

    @Override
    public void control(SpreadStyleControlContext context) {
        if (context.getEbSpreadManager().getEbook() == null) {
            return;
        }
        ISheet sheet = context.getEbSpreadManager().getEbook().getSheet(0);
        if (sheet.getSheetDefaults() != null && sheet.getSheetDefaults().containsKey("colWidth")) {
            return;
        }
        int longest = 0;
        for (int r = 0; r < sheet.getRealMaxRows(); r++) {
            for (int c = 0; c < sheet.getRealMaxCols(); c++) {
                // Value cells are never read, so only header members affect the width.
                boolean header = r < sheet.getValueAreaRowStart() || c < sheet.getValueAreaColStart();
                ECell cell = header ? sheet.getECellNotAdd(r, c) : null;
                if (cell != null && cell.getValue() != null) {
                    longest = Math.max(longest, String.valueOf(cell.getValue()).length());
                }
            }
        }
        // An existing defaults map is reused, so its other keys stay.
        Map<String, Object> defaults = sheet.getSheetDefaults() == null ? new HashMap<>(2) : sheet.getSheetDefaults();
        // Width is 14 per character, bounded to 80 and 300: 10 characters give 140, 3 give 80 and
        // 30 give 300.
        defaults.put("colWidth", String.valueOf(Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, longest * CHAR_WIDTH))));
        sheet.setSheetDefaults(defaults);
    }
}
