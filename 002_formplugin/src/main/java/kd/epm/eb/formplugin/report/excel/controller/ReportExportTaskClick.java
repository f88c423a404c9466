/*
 * Click handler for an export job entry. After the base handling it queries the task, and once the
 * task has ended it opens the eb_exportfilelist list as a 960 by 580 multi-select modal. The list
 * shows only files of the job's model created by the user who ran the job. While the task is still
 * running, the click does nothing beyond the base class.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class ReportExportTaskClick extends AbstractTaskClick {

    public ReportExportTaskClick() {
    }

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo= this.queryTask();
        IFormView mainView = this.getMainView();
        JobInfo jobInfo = this.getJobFormInfo().getJobInfo();
        Map<String, Object> params = this.getJobFormInfo().getJobInfo().getParams();

        // The model id comes from the "modelId" job param set when the job was built, and the user
        // comes from the job's run-by user id.
        if (taskInfo.isTaskEnd()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("eb_exportfilelist");
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setMultiSelect(true);
            showParameter.setShowTitle(Boolean.TRUE);
            showParameter.setLookUp(Boolean.FALSE);
            // Model and creator are passed both as custom params and as QFilters on the list; the
            // QFilters restrict which rows the list loads.
            showParameter.setCustomParam("model", params.get("modelId"));
            showParameter.setCustomParam("creater", jobInfo.getRunByUserId());
            ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", params.get("modelId")));
            filters.add(new QFilter("creater", "=", Long.valueOf(jobInfo.getRunByUserId())));
            showParameter.getListFilterParameter().setQFilters(filters);
            mainView.showForm(showParameter);
        }

    }

    public boolean release() {
        return true;
    }
}
