package kd.epm.eb.spread.command.stylecontroller;

/**
 * One rule of how the cells of a report look: it adds styles to the context.
 */
public interface ISpreadStyleControl {

    void control(SpreadStyleControlContext context);

    /**
     * Styles the cells of a fixed report.
     */
    default void controlFix(FixSpreadStyleControlContext context) {
        control(context);
    }
}
