/*
 * Form plugin that sends a task reminder to a set of users through the message center, either at
 * once or at a chosen later time through a scheduled job. When the form is created, recipient ids
 * arrive as a JSON map in a custom parameter and are cached under "receivers" in the page cache.
 * Both send paths read the recipients back from that cache. A click on either reminder button
 * first resolves the target time. If that time falls in the current minute the message is sent
 * directly; otherwise a job running MessageCalTask is created, plus a plan that fires at the
 * target minute.
 */
package kd.epm.eb.formplugin.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class BgTaskSupervisionSetPlugin extends AbstractListPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the two reminder buttons have a branch in click; the other registered keys fall
		// through to the default case.
		this.addClickListeners(new String[]{"cloudremind", "noteremind", "message", "datetiming","datetimefield"});
		
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		switch(key) {
			case "cloudremind":
				cloudMessage();
				break;
			case  "noteremind":
				smsMessage();
				break;
			default:
		}
	}
	private void smsMessage() {
		Date date = updateDateTime();
		opinionDate("sms",date);
	}
	private void cloudMessage() {
		Date date = updateDateTime();
		opinionDate("yunzhijia",date);
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String str = e.getProperty().getName();
		if (StringUtils.equals(str, "datetiming")) {
			ChangeData[] changeSet = e.getChangeSet();
			ChangeData changeData = changeSet[0];
			// The new value of the first change entry drives visibility, so unticking the timing
			// switch hides the time picker and ticking it shows it again.
			Boolean newValue = (Boolean)changeData.getNewValue();
			getView().setVisible(newValue, "datetimefield");
		}
	}
	private void opinionDate(String tpye,Date date) {
		try {
			// Send immediately when the target minute is the current minute, otherwise schedule a job
			String format =  new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
			String formatNow=  new SimpleDateFormat("yyyy-MM-dd HH:mm").format(TimeServiceHelper.now());
			// Both strings are cut to the minute. A target of 10:30:45 matches a current time of
			// 10:30:05 and is sent at once, while a target of 10:31 goes to the scheduler.
			if (formatNow.equals(format)) {
		        MessageInfo messageInfo = messageCenter(tpye);
		        MessageCenterServiceHelper.sendMessage(messageInfo);
			}else {
				createSchedule(date, tpye);
			}
			// The same success notice appears whether the message was sent at once or only
			// scheduled.
			this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。", "BgTaskSupervisionSetPlugin_0", "epm-eb-formplugin", new Object[0]));
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("消息发送失败。", "BgTaskSupervisionSetPlugin_1", "epm-eb-formplugin", new Object[0]));
		}
	}
	
	private MessageInfo messageCenter(String type) {
		    MessageInfo messageInfo = new MessageInfo();
		    List<String> receiversList = new ArrayList<>(16);
		    // Recipients come from the page cache filled by recipient(); if nothing is cached, the
		    // message goes out with an empty user list.
		    String receivers = this.getPageCache().get("receivers");
            if (StringUtils.isNotEmpty(receivers)) {
            	receiversList = SerializationUtils.fromJsonString(receivers, List.class);
            }
		    messageInfo.setTitle(ResManager.loadKDString("任务通知", "BgTaskSupervisionSetPlugin_2", "epm-eb-formplugin", new Object[0]));
		    messageInfo.setContent((String) this.getModel().getValue("message"));
		    
		    List<Long> receiver = new ArrayList<>(16);
		    // Each cached id string is parsed with Long.valueOf, so a non-numeric id throws here
		    // and opinionDate reports a failure.
		    receiversList.forEach(e-> {
		    	receiver.add(Long.valueOf(e)) ;
		    });
		    messageInfo.setUserIds(receiver);
		    
		    messageInfo.setSenderId(null);
		    messageInfo.setType("message");
		    messageInfo.setEntityNumber("eb_messageandset");
		    messageInfo.setNotifyType(type);
		    messageInfo.setPubaccNumber("systempubacc");
		    return messageInfo;
	}
	/**
	 * The job must exist before the plan, because createPlan needs the id that createJob returns.
	 */
	public void createSchedule(Date dateTime,String tpye) {
		String jobId = createJob(tpye);
	    createPlan(jobId,dateTime);
	}
	private String createJob(String tpye) {
			Map<String,Object> params = new HashMap<>(16);
			params.put("plugin","BgTaskSupervisionSetPlugin");
			String receivers = this.getPageCache().get("receivers");
	        // The cached receivers JSON string is passed on unchanged under executorid, together
	        // with the current message text and the notify type.
	        params.put("executorid", receivers);
			params.put("message", this.getModel().getValue("message"));
			params.put("type", tpye);
			JobInfo jobInfo = new JobInfo();
			jobInfo.setName(ResManager.loadResFormat("任务提醒_%1", "BgTaskSupervisionSetPlugin_3_repair",
					"epm-eb-formplugin", RequestContext.get().getUserName()));
			jobInfo.setNumber(DBServiceHelper.genStringId());
			// The scheduled job runs MessageCalTask, which rebuilds and sends the message from
			// this params map.
			String taskClassName = "kd.epm.eb.formplugin.task.MessageCalTask";
			jobInfo.setTaskClassname(taskClassName);
			jobInfo.setJobType(JobType.BIZ); 
			jobInfo.setParams(params);
			jobInfo.setRunByOrgId(0L);
			jobInfo.setRunByUserId(UserUtils.getUserId());
			jobInfo.setRunByLang(Lang.zh_CN);
			jobInfo.setRunConcurrently(true);
			jobInfo.setAppId("bgm");
		
			// Job creation goes through the dispatch service of the bgm app, calling
			// JobDispatcher.createJob by name; the returned object is turned into the job id
			// string.
			DispatchService service=ServiceLookup.lookup(DispatchService.class, "bgm");
			Object obj=service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(),"createJob", 
					new Object[] {jobInfo});
			return String.valueOf(obj);
	}
	
	private void createPlan(String jobId,Date dateTime) {
			
			PlanInfo planInfo = new PlanInfo(); 
			planInfo.setJobId(jobId);
			planInfo.setNumber(DBServiceHelper.genStringId());
			planInfo.setName(ResManager.loadKDString("任务提醒", "BgTaskSupervisionSetPlugin_4", "epm-eb-formplugin", new Object[0]));
			
			Calendar startTimeCalendar = Calendar.getInstance();
			startTimeCalendar.setTime(dateTime);
			Calendar endTime = Calendar.getInstance();
			endTime.setTime(dateTime);
			// The plan ends one day after the target time, so the cron below, which has no year
			// field, can only fire inside that window.
			endTime.add(Calendar.DATE, 1);
			planInfo.setStartTime(startTimeCalendar);
			planInfo.setEndTime(endTime);
			// The cron fields are second, minute, hour, day of month, month and day of week, and
			// Calendar months start at 0, hence the plus one. For minute 5, hour 14, day 2 and
			// Calendar month 2 this gives "0 5 14 2 3 ?".
			planInfo.setCronExpression(String.format("0 %d %d %d %d ?", startTimeCalendar.get(Calendar.MINUTE),
					startTimeCalendar.get(Calendar.HOUR_OF_DAY), startTimeCalendar.get(Calendar.DAY_OF_MONTH),
					startTimeCalendar.get(Calendar.MONTH) + 1));
	
			DispatchService service=ServiceLookup.lookup(DispatchService.class, "bgm");
			service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(),"createPlan", 
					new Object[] {planInfo});
	}
	
	
	private Date updateDateTime() {
		    // With timing off the reminder targets the current time; with timing on, the picked
		    // time must be set and must not be earlier than now.
		    boolean datetiming = (boolean) this.getModel().getValue("datetiming");
		    if (datetiming) {
		    	Date datetime = (Date) this.getModel().getValue("datetimefield");
			    Date now = TimeServiceHelper.now();
			    if (datetime != null) {
			    	  if (datetime.before(now)) {  
			    		  throw new KDBizException(ResManager.loadKDString("定时早于当前时间!请重新设置时间", "BgTaskSupervisionSetPlugin_5", "epm-eb-formplugin", new Object[0]));
			    	  }else {
			    		  return datetime;
			    	  }
			    }else {
			    	 throw new KDBizException(ResManager.loadKDString("定时时间不能为空", "BgTaskSupervisionSetPlugin_6", "epm-eb-formplugin", new Object[0]));
			    }
		    }
		    return TimeServiceHelper.now();
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		// A new form starts with a default reminder text and the time picker set to now, and it
		// caches the recipient list.
		this.getModel().setValue("message", ResManager.loadKDString("您在金蝶云苍穹预算系统有待完成任务，请尽快处理!", "BgTaskSupervisionSetPlugin_7", "epm-eb-formplugin", new Object[0]));
		dateSetTiming();
		recipient();
	}
	
	private void recipient() {
		// The custom parameter is a JSON map. Only its values are kept as recipient ids, in the
		// map's iteration order, and its keys are ignored. Without the parameter nothing is
		// cached.
		String personIdMap = (String) this.getView().getFormShowParameter().getCustomParam("personIdMap");
		if (StringUtils.isNotEmpty(personIdMap)) {
				Map<String, String> personMap = SerializationUtils.fromJsonString(personIdMap, Map.class);
				List<String> receivers = new ArrayList<>(personMap.size());
				for (Map.Entry<String, String> entry : personMap.entrySet()) { 
					receivers.add(entry.getValue());
				}
				this.getPageCache().put("receivers", SerializationUtils.toJsonString(receivers));
		}
	}
	
	private void dateSetTiming() {
		this.getModel().setValue("datetimefield", TimeServiceHelper.now());
	}
}
