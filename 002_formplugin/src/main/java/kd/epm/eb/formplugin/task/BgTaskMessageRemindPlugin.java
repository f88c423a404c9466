/*
 * Dialog for a reminder message to task executors, which is either handed straight back to the
 * calling form or scheduled for later. With the timing flag off, submit returns the text to the
 * parent and closes. With it on, the chosen time must not be in the past. A business job that runs
 * MessageCalTask is then registered through the bgmd dispatch service, and a plan for that time is
 * attached to it. The parent receives "success" or "fail" depending on whether both calls
 * complete.
 */
package kd.epm.eb.formplugin.task;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BgTaskMessageRemindPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(BgTaskMessageRemindPlugin.class);
    private static final String MESSAGETEXT="messagetext";
    private static final String DATETIMEFIELD="datetimefield";
    private static final String BTN_SUBMT="btn_submt";

    @Override
    public void afterCreateNewData(EventObject e) {
        // A message passed in by the caller is shown as is; otherwise the default localized
        // reminder text is shown.
        String returnData = (String) this.getView().getFormShowParameter().getCustomParam("message");
        if(StringUtils.isNotEmpty(returnData)){
            this.getModel().setValue(MESSAGETEXT,returnData);
        }else{
            this.getModel().setValue(MESSAGETEXT, ResManager.loadKDString("您在金蝶云苍穹预算系统有待完成任务，请尽快处理!", "BgTaskMessageRemindPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SUBMT});
    }

    @Override
    public void click(EventObject evt) {
    String key = ((Control)evt.getSource()).getKey();
        if ( BTN_SUBMT.equals(key) ) {
            judgeTim();
        }
    }

    private void judgeTim(){
    if(isDatetiming() ){
        Date date = (Date)this.getModel().getValue(DATETIMEFIELD);
        Date now = TimeServiceHelper.now();
        if(date != null){
            // A time already past is rejected with a business exception, which aborts the submit
            // and leaves the dialog open; a missing time only shows a tip.
            if(date.before(now)){
                throw new KDBizException(ResManager.loadKDString("定时早于当前时间!请重新设置时间", "BgTaskMessageRemindPlugin_1", "epm-eb-formplugin", new Object[0]));
            }else{
                currentWordTime(date);
            }
        }else{
            getView().showTipNotification(ResManager.loadKDString("定时时间不能为空", "BgTaskMessageRemindPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }else{
        String word = (String)this.getModel().getValue(MESSAGETEXT);
        this.getView().returnDataToParent(word);
        this.getView().close();
        }
    }

    private boolean isDatetiming(){
        return (boolean)this.getModel().getValue("datetiming");
    }


    private void currentWordTime(Date judgeTim){
        String mode = (String)this.getModel().getValue("mode");
        String tpye=null;
        // Mode is compared with the localized label text, so any other value, null included,
        // selects sms.
        if(ResManager.loadKDString("云之家", "BgTaskMessageRemindPlugin_3", "epm-eb-formplugin", new Object[0]).equals(mode)){
            tpye="yunzhijia";
        }else{
            tpye="sms";
        }
        createSchedule(judgeTim,tpye);
        // The dialog closes whether scheduling succeeded or failed; the outcome reaches the parent
        // only through returnDataToParent.
        this.getView().close();
    }

    public void createSchedule(Date dateTime,String tpye){

            // The plan needs the job id, so the job is created first; an exception from either
            // call is logged and reported to the parent as fail.
            try {
                String jobId = createJob(tpye);
                createPlan(jobId,dateTime);
                this.getView().returnDataToParent("success");
            } catch (Exception e) {
                logger.error(e);
                this.getView().returnDataToParent("fail");
            }

        }


    private String createJob(String tpye) {
        // These parameters go to the scheduled job: the executor and sender ids from the caller,
        // the message text and the channel type.
        Map<String,Object> params = new HashMap<>(16);
        String executorid = (String)this.getView().getFormShowParameter().getCustomParam("executorid");
        String messages = (String)this.getModel().getValue(MESSAGETEXT);
        // The user may have cleared the text after the form opened, so the default reminder is put
        // back here.
        if(StringUtils.isEmpty(messages)){
            messages=ResManager.loadKDString("您在金蝶云苍穹预算系统有待完成任务，请尽快处理!", "BgTaskMessageRemindPlugin_0", "epm-eb-formplugin", new Object[0]);
        }
        String sendId = (String)this.getView().getFormShowParameter().getCustomParam("sendid");
        params.put("executorid",executorid);
        params.put("message",messages);
        params.put("sendid",sendId);
        params.put("type",tpye);

        JobInfo jobInfo = new JobInfo();

        jobInfo.setName(ResManager.loadResFormat("任务提醒_%1", "BgTaskMessageRemindPlugin_4", "epm-eb-formplugin", new Object[] { RequestContext.get().getUserName() }));
        // Each submit registers a separate job whose number is a newly generated id.
        jobInfo.setNumber(DBServiceHelper.genStringId());
        String taskClassName = "kd.epm.eb.formplugin.task.MessageCalTask";
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setParams(params);
        jobInfo.setRunByOrgId(0L);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setRunByLang(Lang.zh_CN);
        jobInfo.setRunConcurrently(true);
        jobInfo.setAppId("bgmd");

        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bgmd");
        // The job is created by invoking JobDispatcher.createJob through the bgmd dispatch
        // service; the returned value, as a string, is the job id.
        Object obj = service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createJob", new Object[] { jobInfo });
        return String.valueOf(obj);
    }

    private void createPlan(String jobId,Date dateTime) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(jobId);
        planInfo.setNumber(DBServiceHelper.genStringId());
        planInfo.setName(ResManager.loadKDString("任务提醒", "BgTaskMessageRemindPlugin_5", "epm-eb-formplugin", new Object[0]));
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(dateTime);
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(dateTime);
        // The plan is active from the chosen time until one day later.
        endTime.add(Calendar.DAY_OF_MONTH, 1);
        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);

        // Fields are second, minute, hour, day of month and month, with any weekday, and Calendar
        // months start at 0, hence the +1. Example: 14:30:00 on 5 March gives "0 30 14 5 3 ?",
        // which falls once inside the one-day window.
        planInfo.setCronExpression(String.format("%d %d %d %d %d ?",
                startTimeCalendar.get(Calendar.SECOND), startTimeCalendar.get(Calendar.MINUTE),
                startTimeCalendar.get(Calendar.HOUR_OF_DAY), startTimeCalendar.get(Calendar.DAY_OF_MONTH),
                startTimeCalendar.get(Calendar.MONTH) + 1));

        DispatchService service = ServiceLookup.lookup(DispatchService.class, "bgmd");
        service.invoke("kd.bos.service.ServiceFactory", JobDispatcher.class.getSimpleName(), "createPlan", new Object[] { planInfo });
    }

}
