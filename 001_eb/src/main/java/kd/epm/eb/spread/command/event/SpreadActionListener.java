package kd.epm.eb.spread.command.event;

/**
 * Marks a plugin, other than a report plugin, whose view has a spread whose events a SpreadJsAction takes.
 */
public interface SpreadActionListener {
}
