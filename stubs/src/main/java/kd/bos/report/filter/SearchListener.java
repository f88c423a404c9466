// Stand-in for the host platform: hears a report's search.
package kd.bos.report.filter;

import kd.bos.report.events.SearchEvent;

public interface SearchListener {
    void search(SearchEvent evt);
}
