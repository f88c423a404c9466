/*
 * Keeps the ordered list of a scheme's step tabs and finds, adds, replaces and removes them by tab
 * key. It also switches every row between two forms. changeRowObjMemberNum2List copies member
 * numbers into each row's number lists and maps. changeRowObjNumList2Member rebuilds member
 * objects from those numbers and then clears them, while clearRowObjNumList clears them without
 * rebuilding. A rebuild should follow a matching fill, because it replaces each row's members with
 * whatever the number form holds.
 */
package kd.epm.eb.business.sharecost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class TabManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SchemeTab> tabList = new ArrayList<>(16);

	public TabManager() {

	}

	public List<SchemeTab> getTabList() {
		return tabList;
	}

	public void setTabList(List<SchemeTab> tabList) {
		this.tabList = tabList;
	}

	/**
	 * The new key starts at the list size plus one and is increased until no existing tab uses it.
	 */
	public SchemeTab createNewTab() {

		// Example: with tabs keyed "1" and "3", the size gives 3, which is taken, so the new tab
		// gets "4".
		int newTabNum = tabList.size() + 1;

		while (getTabByKey(String.valueOf(newTabNum)) != null) {
			newTabNum++;
		}

		SchemeTab tab = new SchemeTab(String.valueOf(newTabNum));

		tabList.add(tab);

		return tab;

	}

	/**
	 * Returns the first tab whose key equals tabKey, or null if none does.
	 */
	public SchemeTab getTabByKey(String tabKey) {

		SchemeTab found = null;

		for (SchemeTab t : tabList) {

			if (t.getTapKey().equals(tabKey)) {

				found = t;
				break;
			}
		}
		return found;
	}

	/**
	 * Removes only the first matching tab. The remaining tabs keep their keys and are not
	 * renumbered.
	 */
	public boolean removeTabByKey(String tabKey) {

		boolean success = false;

		Iterator<SchemeTab> iterator = tabList.iterator();

		while (iterator.hasNext()) {

			SchemeTab tab = iterator.next();

			if (tab.getTapKey().equals(tabKey)) {
				iterator.remove();
				success = true;
				break;
			}

		}
		return success;
	}

	public void replaceSchemeTab(SchemeTab tab) {

		if (tab == null) {
			return;
		}

		// tabIndex ends equal to the list size only when no key matched, and the tab is then
		// appended. Otherwise it replaces the match and keeps that position.
		int tabIndex = 0;

		for (SchemeTab t : tabList) {

			if (t.getTapKey().equals(tab.getTapKey())) {
				break;
			}
			tabIndex++;
		}

		if (tabIndex == tabList.size()) {

			tabList.add(tab);
		} else {
			tabList.set(tabIndex, tab);
		}

	}

	/**
	 * Searches only the first tab with the key. Returns null if that tab has no row with rowNum or
	 * no tab matches.
	 */
	public EntityRowObject getRowObject(String tabKey, int rowNum) {

		EntityRowObject rowObj = null;

		for (SchemeTab tab : tabList) {

			String key = tab.getTapKey();

			if (key.equals(tabKey)) {

				for (EntityRowObject row : tab.getRowObjects()) {

					if (row.getRowNum() == rowNum) {
						rowObj = row;
						break;
					}
				}

				break;

			}
		}

		return rowObj;

	}

	public void changeRowObjMemberNum2List() {

		tabList.forEach(tab -> {

			tab.getRowObjects().forEach(row -> {

				List<String> AnumList = new ArrayList<>(16);

				List<String> SnumList = new ArrayList<>(16);

				Map<String, List<String>> ArangeMembNums = new HashMap<>(16);

				Map<String, List<String>> SrangeMembNums = new HashMap<>(16);

				// senders and acceptors must be non-null here, since both are iterated without a
				// check. The new lists replace any existing number lists.
				row.getAcceptors().forEach(acceptor -> {
					AnumList.add(acceptor.getNumber());
				});

				row.setAcceptorsNumList(AnumList);

				row.getSenders().forEach(sender -> {
					SnumList.add(sender.getNumber());
				});

				row.setSendersNumList(SnumList);

				// Dimensions whose member list is null are left out of the number map rather than
				// stored as null.
				row.getSenderDimRange().forEach((dimNum,membs)->{
					if(membs!=null){
						List<String> membNums = new ArrayList<>(16);
						membs.forEach(membObj->
								   membNums.add(membObj.getNumber())	
								);
						SrangeMembNums.put(dimNum, membNums);
					}
				});
				
				row.setSenderDimRangeNums(SrangeMembNums);
				
				
				row.getAcceptorDimRange().forEach((dimNum,membs)->{
					
					if(membs!=null){
						List<String> membNums = new ArrayList<>(16);
						membs.forEach(membObj->
								   membNums.add(membObj.getNumber())	
								);
						ArangeMembNums.put(dimNum, membNums);
					}
					
				});
				
				row.setAcceptorDimRangeNums(ArangeMembNums);

			});

		});

	}

	/**
	 * Rebuilt members carry only their number. Names and ids held before the fill are not
	 * restored.
	 */
	public void changeRowObjNumList2Member() {

		tabList.forEach(tab -> {

			tab.getRowObjects().forEach(row -> {

				// Through the lazy getters, an unfilled number list reads as empty. A row that was
				// never filled therefore ends up with empty senders and acceptors.
				List<DimOrMembObject> senderList = buildMembObjByNumber(row.getSendersNumList());

				List<DimOrMembObject> acceptorList = buildMembObjByNumber(row.getAcceptorsNumList());

				Map<String,List<DimOrMembObject>> ARangeDimMembs = new HashMap<>(16);
				
				Map<String,List<DimOrMembObject>> SRangeDimMembs = new HashMap<>(16);
				
				// 年度维度不还原到范围中
				row.getSenderDimRangeNums().forEach((dimNum,membNums)->{
					// Year-dimension ranges are dropped here, so after a round trip the range maps
					// have no Year entry.
					if(!dimNum.equals(SysDimensionEnum.Year.getNumber())){
						List<DimOrMembObject> membObjs = buildMembObjByNumber(membNums);
						SRangeDimMembs.put(dimNum, membObjs);	
					}
				});
				
				row.getAcceptorDimRangeNums().forEach((dimNum,membNums)->{
					if(!dimNum.equals(SysDimensionEnum.Year.getNumber())){
						List<DimOrMembObject> membObjs = buildMembObjByNumber(membNums);
						ARangeDimMembs.put(dimNum, membObjs);	
					}
				});
				
				row.setAcceptors(acceptorList);
				row.setSenders(senderList);
				row.setAcceptorDimRange(ARangeDimMembs);
				row.setSenderDimRange(SRangeDimMembs);
				// The number form is cleared after rebuilding. If it is read afterwards, the lazy
				// getters hand out new empty collections.
				row.setAcceptorsNumList(null);
				row.setSendersNumList(null);
				row.setSenderDimRangeNums(null);
				row.setAcceptorDimRangeNums(null);
				
				

			});

		});

	}

	/**
	 * A null input gives an empty list, and the order of the numbers is kept.
	 */
	public List<DimOrMembObject> buildMembObjByNumber(List<String> membNums) {

		List<DimOrMembObject> membObjs = new ArrayList<>(16);

		if (membNums != null) {

			membNums.forEach(membNum -> {

				DimOrMembObject member = new DimOrMembObject();

				member.setNumber(membNum);

				membObjs.add(member);
			});

		}

		return membObjs;

	}

	/**
	 * Drops the number form on every row without touching the member objects.
	 */
	public void clearRowObjNumList() {

		tabList.forEach(tab -> {

			tab.getRowObjects().forEach(row -> {

				row.setAcceptorsNumList(null);

				row.setSendersNumList(null);
				row.setAcceptorDimRangeNums(null);
				row.setSenderDimRangeNums(null);
				
			});

		});

	}

}
