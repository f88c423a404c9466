/*
 * Keeps an ordered, serializable list of TabInfo entries for a multi-tab view. Each entry carries
 * its own selected flag. Tabs are found, selected and removed by tab key, and insertion order
 * decides which tab counts as first or last.
 */
package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabManager implements Serializable {

	private static final long serialVersionUID = -8065859910169822169L;

	private List<TabInfo> tabs;
	
	public TabManager() {
		this.tabs = new ArrayList<>(16);
	}
	
	/**
	 * Returns false for a tab already in the list, as judged by TabInfo.equals; otherwise appends
	 * it at the end.
	 */
	public boolean addTabInfo(TabInfo tab) {
		if(tabs.contains(tab)) return false;
		
		return tabs.add(tab);
	}
	
	public TabInfo searchTab(String tabKey) {
		for(TabInfo t : tabs) {
			if(tabKey.equals(t.getTabKey())) {
				return t;
			}
		}
		
		return null;
	}
	
	public void releaseAll() {
		this.tabs.clear();
	}
	
	/**
	 * Removes only the first tab whose key matches; an unknown key leaves the list unchanged.
	 */
	public void releaseTabByKey(String key) {
		
		int index = -1;
		for(int i = 0; i < this.tabs.size(); i++) {
			final TabInfo tab = this.tabs.get(i);
			if(tab.getTabKey().equals(key)) {
				index = i;
				break;
			}
		}
		if(index >= 0) {
			this.tabs.remove(index);
		}
	}
	
	public Iterator<TabInfo> iterator() {
		return this.tabs.iterator();
	}
	public int getTabCount() {
		return this.tabs.size();
	}
	
	/**
	 * Writes every tab's flag, so the match is selected and all others are cleared; a key matching
	 * nothing leaves no tab selected.
	 */
	public void setSelectTabInfo(String tabKey) {
		this.tabs.forEach(e ->{
			e.setSelected(e.getTabKey().equals(tabKey));
		});
	}
	
	public TabInfo getSelectedTabInfo() {
		for(TabInfo tab : this.tabs) {
			if(tab.isSelected()) {
				return tab;
			}
		}
		return null;
	}
	
	/**
	 * Scans from the end for the last tab whose key differs from the given one, e.g. keys [a, b,
	 * c] with c gives b; null if none differs or the list is empty.
	 */
	public String getLastTabKey(String key) {
		
		for(int i = this.tabs.size() - 1; i >= 0; i --) {
			
			final TabInfo tab = this.tabs.get(i);
			final String currentKey = tab.getTabKey();
			
			if(!tab.getTabKey().equals(key)) {
				return currentKey;
			}
		}
		
		return null;
	}
	
	/**
	 * 返回第一个选项卡
	 */
	public TabInfo getFirstTabInfo() {
		return this.tabs.size() > 0 ? this.tabs.get(0) : null;
	}

	/**
	 * Returns the internal list itself, so changes through it change this manager.
	 */
	public List<TabInfo> getTabs() {
		return tabs;
	}
}
