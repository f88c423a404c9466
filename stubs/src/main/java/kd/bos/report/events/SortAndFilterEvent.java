// Stand-in for the host platform: a report column's sort and filter setting.
package kd.bos.report.events;

public class SortAndFilterEvent {
}
