/*
 * Scheduled task that builds one message-center notification from its job parameters and sends it.
 * BgTaskSupervisionSetPlugin creates jobs with this class and fills the executorid, message and
 * type parameters.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.StringUtils;

public class MessageCalTask extends AbstractTask {
	private static final String EXECUTORID = "executorid";
	private static final String SENDID = "sendid";
	private static final String MESSAGE = "message";
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		MessageInfo messageInfo = new MessageInfo();
		String executorid = (String)map.get(EXECUTORID);
		ArrayList<Long> receiver = new ArrayList<>(16);
		if (StringUtils.isNotEmpty(executorid)) {
			// executorid is read as a Base64-serialized Set of id strings, and each id is
			// converted to Long; an empty value leaves the user list empty.
			Set<String> receiversList = (Set<String>)SerializationUtils.deSerializeFromBase64(executorid);
			receiversList.forEach(e -> {
				receiver.add(Long.valueOf(e)) ;
			});
		}
		
		String sendId = (String)map.get(SENDID);
		String type = (String)map.get("type");
		messageInfo.setTitle(ResManager.loadKDString("任务通知", "MessageCalTask_0", "epm-eb-formplugin", new Object[0]));
		String message = (String) map.get(MESSAGE);
		messageInfo.setContent(message);
		messageInfo.setUserIds(receiver);
		if (StringUtils.isNotEmpty(sendId)) {
			// Each id in the set overwrites the sender, so with several ids the last one iterated
			// wins; without sendid the sender stays null.
			Set<String> sendIdList = (Set<String>)SerializationUtils.deSerializeFromBase64(sendId);
			sendIdList.forEach(e -> {
				messageInfo.setSenderId(Long.valueOf(e)) ;
			});
		}else {
			messageInfo.setSenderId(null);
		}
		messageInfo.setType("message");
		messageInfo.setEntityNumber("eb_taskmessageremin");
		messageInfo.setNotifyType(type);
		messageInfo.setPubaccNumber("systempubacc");
		MessageCenterServiceHelper.sendMessage(messageInfo);
	}
	

}
