package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One report tab of a multi-tab page: its key, its caption, whether it is the selected one, and
 * the objects a plugin keeps with it (e.g. "reportProcess").
 */
public class TabInfo implements Serializable {

	/**
	 * Java serialization writes the userObject map with the tab, so its values must be
	 * serializable too.
	 */
	private static final long serialVersionUID = 1L;

	private String tabKey;
	private String tabName;
	private boolean selected;
	/**
	 * setUserObject and putUserObject both put into this map; a second put under a key replaces
	 * the first value.
	 */
	private Map<String, Object> userObject = new HashMap<>(4);

	public TabInfo(String tabKey, String tabName) {
		this.tabKey = tabKey;
		this.tabName = tabName;
	}

	public String getTabKey() {
		return tabKey;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Object getUserObject(String key) {
		return userObject.get(key);
	}

	public void setUserObject(String key, Object value) {
		userObject.put(key, value);
	}

	public void putUserObject(String key, Object value) {
		userObject.put(key, value);
	}

	/**
	 * Two tabs are the same tab when their keys are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TabInfo)) {
			return false;
		}
		// Identity is the key only, so renaming or selecting a tab does not change it. tabKey has
		// no setter, which keeps the hash stable in sets and maps.
		return Objects.equals(tabKey, ((TabInfo) o).tabKey);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(tabKey);
	}
}
