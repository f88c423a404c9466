package kd.epm.eb.spread.command.lockcontroller;

/**
 * One rule of which cells of a report are locked: it adds the locked areas to the context, and may stop the rules
 * after it.
 */
public interface ISpreadLockControl {

    /**
     * Locks the cells of a dynamic report.
     */
    void control(SpreadLockContext context);

    /**
     * Locks the cells of a fixed report.
     */
    default void controlfix(FixSpreadLockContext context) {
        // A rule that does not override this locks a fixed report as it locks a dynamic one.
        control(context);
    }
}
