/*
 * Lists the processes of one task for one organization with each process's current report status,
 * and opens an executor's details when a hyperlink cell is clicked. The task id (rid) and a
 * Base64-serialized org and task tree come from the show parameters. The tree is searched for the
 * task node to find its parent organization, and the process query is limited to that task and
 * organization. Query rows that repeat a process id, one per supervisor, are folded into one grid
 * row.
 */
package kd.epm.eb.formplugin.task;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class BgTaskMontorProcessPlugin extends AbstractListPlugin implements HyperLinkClickListener {
    @Override
    public void initialize() {
        super.initialize();
        // Hyperlink clicks in the grid are routed to hyperLinkClick below.
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection taskProcesses = queryTaskProcesses();
        Map<String, Integer> idAndRow = new HashMap<>(16);
        // The query returns one row per supervisor entry, so a process with supervisors A and B
        // arrives twice with the same id. The first row creates a grid row and records its index,
        // and the second turns the supervisor cell into "A,B".
        for (DynamicObject dynamicObject : taskProcesses) {
            String id = dynamicObject.getString("id");
            if (idAndRow.containsKey(id)) {
                // same process row: append the further supervisor
                int row = idAndRow.get(id);
                DynamicObject doj = getModel().getEntryRowEntity("entryentity", row);
                String supervisor = doj.getString("supervisor") + "," + dynamicObject.getString("entryentity.supervisor.name");
                doj.set("supervisor", supervisor);
            } else {
                int row = getModel().createNewEntryRow("entryentity");
                getModel().setValue("orgname", dynamicObject.getString("org.name"), row);
                getModel().setValue("templatename", dynamicObject.getString("template.name"), row);
                getModel().setValue("state", dynamicObject.getString("state"), row);
                getModel().setValue("executor", dynamicObject.getString("executor.name"), row);
                getModel().setValue("supervisor", dynamicObject.getString("entryentity.supervisor.name"), row);
                // The executor id is stored on the row so that a hyperlink click can open that
                // user's details.
                getModel().setValue("executorid", dynamicObject.getString("executor.id"), row);
                idAndRow.put(id, row);
            }
        }
    }

    private DynamicObjectCollection queryTaskProcesses() {
        Long rid = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("rid"));
        BgTaskMonitorNewNodeModel orgAndTaskTree = SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("orgAndTaskTree"));
        Long orgId = getOrgId(orgAndTaskTree, rid);
        QFBuilder qfBuilder = new QFBuilder();
        String selectField = "id,template.name,task.name,task.tasklist.name,task.tasklist.model.name,org.name,executor.name,executor.id,entryentity.supervisor.name,state";
        QFilter filter = new QFilter("task.id", "=", rid);
        QFilter orgfilter = null;
        if (IDUtils.isEmptyLong(orgId)) {
            // no org found: always-false filter
            orgfilter = new QFilter("1", "=", 2);
        } else {
            orgfilter = new QFilter("org.id", "=", orgId);
        }

        qfBuilder.add(filter);
        qfBuilder.add(orgfilter);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess", selectField, qfBuilder.toArrays());
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
        QFilter qFilter = new QFilter("task", "=", rid);
        // The state read by the process query is replaced by the status found for each process id
        // among the task's report process statuses; an id missing from that map gets a null state.
        final Map<String, String> reportProcessStatusMap = ReportProcessUtil.getReportProcessStatus(modelId, qFilter, false);
        query.forEach(e -> e.set("state", reportProcessStatusMap.get(e.getString("id"))));
        return query;
    }

    // breadth-first search for the task node; returns the rid of its parent org
    private Long getOrgId(BgTaskMonitorNewNodeModel orgAndTaskTree, Long rid) {
        Queue<BgTaskMonitorNewNodeModel> queue = new LinkedList<>();
        queue.add(orgAndTaskTree);
        while (!queue.isEmpty()) {
            BgTaskMonitorNewNodeModel node = queue.poll();
            List<BgTaskMonitorNewNodeModel> children = node.getChilds();
            if (children == null) {
                continue;
            }
            for (BgTaskMonitorNewNodeModel child : children) {
                // Node ids are strings, so the task id is compared in its decimal text form; the
                // first match in breadth-first order wins.
                if (child.getId().equals(String.valueOf(rid))) {
                    return IDUtils.toLong(child.getParent().getRid());
                }
                queue.add(child);
            }
        }
        // Zero means that no node matched, and queryTaskProcesses turns it into a filter that
        // matches nothing.
        return 0L;

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The row index comes from the event, and the executorid stored on that row is passed to
        // the person details form.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", e.getRowIndex());
        String id = entryRowEntity.getString("executorid");
        openPage(id);

    }

    private void openPage(String id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        getView().showForm(formShowParameter);
    }

}
