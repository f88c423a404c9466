/*
 * Describes one step tab of a scheme: its key, its sender and acceptor dimension, a load flag, its
 * rows and its audit trail members. The key doubles as the step number in the localized tab label.
 * The row and audit trail lists start empty rather than null.
 */
package kd.epm.eb.business.sharecost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class SchemeTab implements Serializable {

	private static final long serialVersionUID = 1L;

	private String senderDim;

	private String acceptorDim;

	private String tapKey;

	private boolean isLoad;

	public String getSenderDim() {
		return senderDim;
	}

	public SchemeTab() {

	}

	/**
	 * Substitutes tapKey into the localized step text, so key "2" yields the label for step 2.
	 */
	public String getTabName() {
		return ResManager.loadResFormat("第%1步", "SchemeTab_0", "epm-eb-business", new Object[] { tapKey });

	}

	public SchemeTab(String tabKey) {

		this.tapKey = tabKey;

	}

	public void setSenderDim(String senderDim) {
		this.senderDim = senderDim;
	}

	public String getAcceptorDim() {
		return acceptorDim;
	}

	public void setAcceptorDim(String acceptorDim) {
		this.acceptorDim = acceptorDim;
	}

	public String getTapKey() {
		return tapKey;
	}

	public void setTapKey(String tapKey) {
		this.tapKey = tapKey;
	}

	public List<EntityRowObject> getRowObjects() {
		return rowObjects;
	}

	public void setRowObjects(List<EntityRowObject> rowObjects) {
		this.rowObjects = rowObjects;
	}

	public boolean isLoad() {
		return isLoad;
	}

	public void setLoad(boolean isLoad) {
		this.isLoad = isLoad;
	}

	public List<DimOrMembObject> getAuditTrail() {
		return auditTrail;
	}
	
	// 返回本页签审计维度成员的ID列表
	public List<Long> buildAuditTrailIdList(){
		List<Long> ids=new ArrayList<>(16);
		auditTrail.forEach(audit->{
			Long id = Long.valueOf(audit.getId());
			ids.add(id);
		});
		return ids;
	}

	public void setAuditTrail(List<DimOrMembObject> auditTrail) {
		this.auditTrail = auditTrail;
	}

	private List<EntityRowObject> rowObjects = new ArrayList<>(16);

	private List<DimOrMembObject> auditTrail = new ArrayList<>(16);

}
