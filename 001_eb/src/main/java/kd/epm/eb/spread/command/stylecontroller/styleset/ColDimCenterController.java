/*
 * Adds one style area to the context that centres vertically the block of header rows from the
 * sheet's dimension row start down to its value area. The block runs across the columns from the
 * value area's first column up to the sheet's real column count. Nothing is added when there is no
 * book or the block is empty.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.Collections;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Centres the column header cells of a dynamic report (the rows of column members above the values).
 */
public class ColDimCenterController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext context) {
        if (context.getEbSpreadManager().getEbook() == null) {
            return;
        }
        ISheet sheet = context.getEbSpreadManager().getEbook().getSheet(0);
        // Header row count: with the dimension rows starting at 1 and the values at row 4, rows is
        // 3 (rows 1 to 3).
        int rows = sheet.getValueAreaRowStart() - sheet.getDimRowStart();
        int cols = sheet.getRealMaxCols() - sheet.getValueAreaColStart();
        if (rows <= 0 || cols <= 0) {
            return;
        }
        CellStyleInfo style = new CellStyleInfo();
        style.setVa(String.valueOf(VerticalAlignEnum.Center.getValue()));
        context.getAreasStyles().add(new AreasStyle(Collections.singletonList(
                new CellArea(sheet.getDimRowStart(), sheet.getValueAreaColStart(), rows, cols)), style));
    }
}
