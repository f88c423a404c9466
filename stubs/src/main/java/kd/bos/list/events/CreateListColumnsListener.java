// Stand-in for the host platform: hears a list about to make its columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
