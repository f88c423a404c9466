/*
 * Buffers execution log entries in memory and writes them to eb_executeshare_log. addLog stamps
 * each entry with the current time, and saveLog inserts the whole buffer as new records. updateLog
 * later rewrites the stored record that is still in executing status, so saveLog has to run first;
 * otherwise the query finds nothing and nothing changes. change2DynamicObj builds the same records
 * as saveLog without saving them, and clearLog empties the buffer.
 */
package kd.epm.eb.business.sharecost;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ExecuteSchemeStatusEnum;
import kd.epm.eb.common.utils.QFBuilder;

public class ShareExecuteLogManager {

	/**
	 * This list is the only holder of entries, and saving does not empty it. Call clearLog before
	 * reusing the manager, or the same entries are inserted again.
	 */
	private List<ExecuteLogObj> logList = new ArrayList<>(16);

	public void addLog(String executeInstanceId, String shareSchemeId, String tabKey, String status, String logInfo,
			String creater) {

		ExecuteLogObj log = new ExecuteLogObj();

		// Only createdate is set here. modifydate stays null for buffered entries, so saved
		// records start without one.
		log.setCreatedate(TimeServiceHelper.now());

		log.setCreater(creater);

		log.setExecuteinstanceid(executeInstanceId);

		log.setShareschemeid(shareSchemeId);

		log.setStatus(status);

		log.setTabkey(tabKey);

		log.setLog(logInfo);

		logList.add(log);

	}

	public int getLogSize() {

		return logList.size();
	}

	/**
	 * Finds the first buffered entry with this scheme id and tab key, then uses its instance id to
	 * locate the saved record. The buffered entry itself keeps its old status and log.
	 */
	public void updateLog(String shareSchemeId, String tabKey, String status, String logInfo) {

		for (ExecuteLogObj log : logList) {

			if (log.getShareschemeid().equals(shareSchemeId) && log.getTabkey().equals(tabKey)) {

				// 更新已保存的执行中日志
				QFBuilder qb = new QFBuilder();
				qb.add("executeinstanceid", "=", log.getExecuteinstanceid());
				qb.add("shareschemeid", "=", log.getShareschemeid());
				qb.add("tabkey", "=", log.getTabkey());
				// Restricting the query to executing status means a record already moved to
				// another status is not overwritten. If loadSingle returns null, nothing is
				// changed.
				qb.add("status", "=", ExecuteSchemeStatusEnum.executing.getNumber());

				DynamicObject obj = BusinessDataServiceHelper.loadSingle("eb_executeshare_log",
						"status,log,modifydate", qb.toArrays());

				if (obj != null) {
					obj.set("status", status);
					obj.set("log", logInfo);
					obj.set("modifydate", TimeServiceHelper.now());
					SaveServiceHelper.update(obj);
				}
				// Stops after the first match, so a second entry with the same scheme and tab is
				// never updated here.
				break;
			}

		}

	}

	public void clearLog() {

		logList.clear();

	}

	public DynamicObject[] change2DynamicObj() {

		// An empty buffer is treated as an error here rather than returning an empty array.
		if (logList.size() == 0) {

			throw new KDBizException(ResManager.loadKDString("当前执行实例不存在日志记录","ShareExecuteLogManager_0","epm-eb-business"));

		}

		DynamicObject[] logDynamicObjs = new DynamicObject[logList.size()];

		for (int i = 0; i < logList.size(); i++) {
			DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("eb_executeshare_log");

			ExecuteLogObj logObj = logList.get(i);
			dynObj.set("executeinstanceid", logObj.getExecuteinstanceid());
			dynObj.set("shareschemeid", logObj.getShareschemeid());
			dynObj.set("tabkey", logObj.getTabkey());
			dynObj.set("status", logObj.getStatus());
			dynObj.set("log", logObj.getLog());
			dynObj.set("createdate", logObj.getCreatedate());
			dynObj.set("modifydate", logObj.getModifydate());
			dynObj.set("creater", logObj.getCreater());
			logDynamicObjs[i] = dynObj;
		}

		return logDynamicObjs;

	}

	/**
	 * Returns true whenever it completes. An empty buffer throws instead of returning false.
	 */
	public boolean saveLog() {

		boolean succ = true;

		if (logList.size() == 0) {

			throw new KDBizException(ResManager.loadKDString("当前执行实例不存在日志记录", "ShareExecuteLogManager_0", "epm-eb-business"));

		}

		DynamicObject[] logDynamicObjs = new DynamicObject[logList.size()];

		for (int i = 0; i < logList.size(); i++) {
			DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("eb_executeshare_log");

			ExecuteLogObj logObj = logList.get(i);
			dynObj.set("executeinstanceid", logObj.getExecuteinstanceid());
			dynObj.set("shareschemeid", logObj.getShareschemeid());
			dynObj.set("tabkey", logObj.getTabkey());
			dynObj.set("status", logObj.getStatus());
			dynObj.set("log", logObj.getLog());
			dynObj.set("createdate", logObj.getCreatedate());
			dynObj.set("modifydate", logObj.getModifydate());
			dynObj.set("creater", logObj.getCreater());
			logDynamicObjs[i] = dynObj;
		}

		SaveServiceHelper.save(logDynamicObjs);

		return succ;

	}

	/**
	 * Plain in-memory form of one log row. Its private constructor means only addLog creates
	 * instances.
	 */
	static class ExecuteLogObj {

		private String executeinstanceid;

		private String shareschemeid;

		private String tabkey;

		private String status;

		private String log;

		private Date createdate;
		
		private Date modifydate;

		private String creater;

		public String getExecuteinstanceid() {

			return executeinstanceid;
		}

		public void setExecuteinstanceid(String executeinstanceid) {
			this.executeinstanceid = executeinstanceid;
		}

		public String getShareschemeid() {
			return shareschemeid;
		}

		public void setShareschemeid(String shareschemeid) {

			this.shareschemeid = shareschemeid;

		}

		public String getTabkey() {
			return tabkey;
		}

		public void setTabkey(String tabkey) {
			this.tabkey = tabkey;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getLog() {
			return log;
		}

		public void setLog(String log) {

			this.log = log;
		}

		public Date getCreatedate() {
			return createdate;
		}

		public void setCreatedate(Date createdate) {
			this.createdate = createdate;
		}

		public String getCreater() {
			return creater;
		}

		public void setCreater(String creater) {
			this.creater = creater;
		}

		public Date getModifydate() {
			return modifydate;
		}

		public void setModifydate(Date modifydate) {
			this.modifydate = modifydate;
		}

		private ExecuteLogObj() {

		}

	}

}
