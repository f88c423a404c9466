// Stand-in for the host platform: the service of a view that handles its spread sheet's events.
package kd.bos.form.spread.event;

public interface ISpreadAction {
}
