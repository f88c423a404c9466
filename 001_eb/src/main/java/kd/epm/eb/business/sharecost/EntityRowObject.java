/*
 * Holds one allocation row: sender and acceptor member lists, single element, elementmetric and
 * audittrail members, and per-dimension sender and acceptor ranges keyed by dimension number. Each
 * member list and range map has a parallel form that holds only member numbers. The number-form
 * collections and both range maps are created empty on first get, so those getters never return
 * null. senders, acceptors and the three single members stay null until set. getMembersInfoStr
 * renders any one of the member fields as newline-separated names or numbers.
 */
package kd.epm.eb.business.sharecost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityRowObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Member objects on the sending side. This stays null until set, and
	 * TabManager.changeRowObjMemberNum2List iterates it directly, so it must be set before that
	 * conversion runs.
	 */
	private List<DimOrMembObject> senders;

	// 编号列表，在成员对象与编号之间转换时使用
	private List<String> sendersNumList;

	/**
	 * Number-only copy of acceptors, filled by TabManager before the members are rebuilt from it.
	 * Null means it has not been built yet, and the getter then creates an empty list.
	 */
	private List<String> acceptorsNumList;

	private List<DimOrMembObject> acceptors;

	private DimOrMembObject element;

	private DimOrMembObject elementmetric;

	private DimOrMembObject audittrail;

	/**
	 * Per-dimension sender range: the key is a dimension number and the value is the chosen
	 * members. Entries with a null list are skipped when they are converted to numbers.
	 */
	private Map<String, List<DimOrMembObject>> senderDimRange;

	private Map<String, List<DimOrMembObject>> acceptorDimRange;

	/**
	 * Number-only form of senderDimRange. When members are rebuilt from it, the Year dimension
	 * entry is left out.
	 */
	private Map<String, List<String>> senderDimRangeNums;

	private Map<String, List<String>> acceptorDimRangeNums;

	private boolean selected;

	private long rowId;

	public EntityRowObject() {

	}

	public List<DimOrMembObject> getSenders() {
		return senders;
	}

	public void setSenders(List<DimOrMembObject> senders) {
		this.senders = senders;
	}

	public List<DimOrMembObject> getAcceptors() {
		return acceptors;
	}

	public void setAcceptors(List<DimOrMembObject> acceptors) {
		this.acceptors = acceptors;
	}

	public DimOrMembObject getElement() {
		return element;
	}

	public void setElement(DimOrMembObject element) {
		this.element = element;
	}

	public DimOrMembObject getElementmetric() {
		return elementmetric;
	}

	public void setElementmetric(DimOrMembObject elementmetric) {
		this.elementmetric = elementmetric;
	}

	public DimOrMembObject getAudittrail() {
		return audittrail;
	}

	public void setAudittrail(DimOrMembObject audittrail) {
		this.audittrail = audittrail;
	}

	// 用于按行号定位行
	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	/**
	 * -1 marks a row with no position yet. TabManager.getRowObject compares this value, so such a
	 * row is only found by asking for -1.
	 */
	private int rowNum = -1;
	
	/**
	 * Picks the field named by colType and formats it through getString. An unrecognised colType
	 * leaves the result null rather than an empty string; for example getMembersInfoStr("other",
	 * "name") returns null.
	 */
	public String getMembersInfoStr(String colType,String paramType ){
		
		String infoStr = null;
		
		
		// A null colType makes the String switch throw NullPointerException.
		switch(colType){
		case "senders":
			infoStr = getString(senders,paramType );
			break;
		case "acceptors":
			infoStr = getString(acceptors,paramType );
			break;
		case "element":
			infoStr = getString(element,paramType);
			break;
		case "elementmetric":
			infoStr = getString(elementmetric,paramType);
			break;
		case "audittrail":
			infoStr = getString(audittrail,paramType);
			break;
		}
		
		return infoStr;
	}

	/**
	 * Appends each member's name or number followed by a newline, so members numbered A and B give
	 * "A\nB\n" for paramType "number". Null members, or a paramType other than "name" or "number",
	 * give an empty string.
	 */
	private String getString(Object members, String paramType) {
		// name or number
		StringBuilder strB = new StringBuilder();

		// 可能是单个对象, 或者是List<DimOrMembObject>
		if (members != null) {
			// Any List implementation is walked as a list; anything else is treated as a single
			// member object below.
			if (members instanceof List) {
				// paramType is only dereferenced when members is non-null, so a null paramType
				// fails only when a member is present.
				if (paramType.equals("name")) {
					for (DimOrMembObject obj : (List<DimOrMembObject>) members) {
						strB.append(obj.getName()).append("\n");
					}
				} else if (paramType.equals("number")) {
					for (DimOrMembObject obj : (List<DimOrMembObject>) members) {
						strB.append(obj.getNumber()).append("\n");
					}
				}

			} else {
				// A single member is formatted the same way as a one-element list, trailing
				// newline included.
				if (paramType.equals("name")) {
					strB.append(((DimOrMembObject) members).getName()).append("\n");
				} else if (paramType.equals("number")) {
					strB.append(((DimOrMembObject) members).getNumber()).append("\n");
				}

			}
		}

		return strB.toString();

	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	/**
	 * The newly created list is stored in the field, so items added to the returned list stay on
	 * the row. After setAcceptorsNumList(null), the next call starts a fresh empty list.
	 */
	public List<String> getAcceptorsNumList() {
		if (acceptorsNumList == null) {
			acceptorsNumList = new ArrayList<>(16);
		}
		return acceptorsNumList;
	}

	public void setAcceptorsNumList(List<String> acceptorsNumList) {
		this.acceptorsNumList = acceptorsNumList;
	}

	public List<String> getSendersNumList() {
		if (sendersNumList == null) {
			sendersNumList = new ArrayList<>(16);
		}
		return sendersNumList;
	}

	public void setSendersNumList(List<String> sendersNumList) {
		this.sendersNumList = sendersNumList;
	}
	
	/**
	 * Same lazy rule as the number lists: the map created here is kept, so callers can put entries
	 * straight into the result.
	 */
	public Map<String, List<DimOrMembObject>> getAcceptorDimRange() {
		if (acceptorDimRange == null) {
			acceptorDimRange = new HashMap<>(16);
		}
		return acceptorDimRange;
	}
	
	public void setAcceptorDimRange(Map<String, List<DimOrMembObject>> acceptorDimRange) {
		this.acceptorDimRange = acceptorDimRange;
		}

	public Map<String, List<DimOrMembObject>> getSenderDimRange() {
		if (senderDimRange == null) {
			senderDimRange = new HashMap<>(16);
		}
		return senderDimRange;
	}
	
	public void setSenderDimRange(Map<String, List<DimOrMembObject>> senderDimRange) {
		this.senderDimRange = senderDimRange;
	}

	public Map<String, List<String>> getAcceptorDimRangeNums() {
		if (acceptorDimRangeNums == null) {
			acceptorDimRangeNums = new HashMap<>(16);
		}
		return acceptorDimRangeNums;
	}
	
	public void setAcceptorDimRangeNums(Map<String, List<String>> acceptorDimRangeNums) {
		this.acceptorDimRangeNums = acceptorDimRangeNums;
	}

	public Map<String, List<String>> getSenderDimRangeNums() {
		if (senderDimRangeNums == null) {
			senderDimRangeNums = new HashMap<>(16);
		}
		return senderDimRangeNums;
	}
	
	public void setSenderDimRangeNums(Map<String, List<String>> senderDimRangeNums) {
		this.senderDimRangeNums = senderDimRangeNums;
	}

}
