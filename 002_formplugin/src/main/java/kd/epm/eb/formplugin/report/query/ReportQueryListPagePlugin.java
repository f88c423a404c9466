package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.google.common.eventbus.Subscribe;

import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;

/**
 * The report query list page: a report list (its data from ReportQueryListDataPlugin) under a toolbar, with a
 * label per report status showing how many reports the last query found in it. The counts come from the
 * ReportListDataChangeEvent the data plugin posts after each query.
 */
public class ReportQueryListPagePlugin extends AbstractReportFormPlugin {

    /** The status labels of the page, one per report status. */
    public static final List<String> LAB_KEYS;

    static {
        List<String> keys = new ArrayList<>();
        for (ReportQueryStatusEnum status : ReportQueryStatusEnum.values()) {
            keys.add(status.getKey());
        }
        LAB_KEYS = Collections.unmodifiableList(keys);
    }

    private static final String REPORT_LIST = "reportlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        EventBusUtil.register(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // "refresh1" queries the list again (a report opened from the list asks for it after a change).
        if ("refresh1".equals(evt.getItemKey())) {
            ReportList reportList = this.getControl(REPORT_LIST);
            if (reportList != null) {
                reportList.refresh();
            }
        }
    }

    /**
     * Shows the counts of the last query on the status labels; a status the query did not find shows 0.
     */
    @Subscribe
    public void onReportListDataChange(ReportListDataChangeEvent event) {
        if (this.getView() == null) {
            return;
        }
        Map<String, Integer> statusMap = event.getStatusMap();
        for (String labKey : LAB_KEYS) {
            ReportQueryStatusEnum status = ReportQueryStatusEnum.getEnumByKey(labKey);
            Label label = this.getControl(labKey);
            if (status != null && label != null) {
                Integer count = statusMap.get(status.getNumber());
                label.setText(String.valueOf(count == null ? 0 : count));
            }
        }
    }
}
