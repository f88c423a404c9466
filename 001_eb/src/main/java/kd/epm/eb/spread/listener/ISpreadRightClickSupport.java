package kd.epm.eb.spread.listener;

/**
 * Marks a report plugin that offers its own items on the spread's right click menu (expand and collapse of
 * header members, analysis) and handles them.
 */
public interface ISpreadRightClickSupport {
}
