/*
 * Lays out a set of tasks as rows of task cards grouped by their dependencies. getTaskChannels
 * reads each task's relytasks into relyMap (task to the tasks it relies on) and refMap (the
 * reverse), and BgTaskServiceHelper.getChannels turns these into channels: each channel is a list
 * of task groups, and each group is an array of tasks. loadTaskChannels makes one row panel per
 * channel, one column panel per group and one TaskPanelAp per task, with connectors between groups
 * and a blank row at the end. updateModelValue and setDraggable later walk the same three levels,
 * so they depend on this nesting.
 */
package kd.epm.eb.formplugin.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.epm.eb.common.utils.task.BgTaskServiceHelper;
import kd.epm.eb.formplugin.utils.ComponentUtils;

public class TaskSetPanelAp extends FlexPanelAp {

    private static final long serialVersionUID = 1439918889859638786L;

    private IFormView view = null;

    public final void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    private IDataModel model = null;

    public final void setModel(IDataModel model) {
        this.model = model;
    }

    public IDataModel getModel() {
        return model;
    }

    private DynamicObject[] tasks = null;

    public final void setTasks(DynamicObject[] tasks) {
        this.tasks = tasks;
    }

    public DynamicObject[] getTasks() {
        return tasks;
    }

    // 面板控件标识-任务编码
    private Map<String, String> taskKeyMap = new HashMap<>(16);

    public Map<String, String> getTaskKeyMap() {
        // Callers get a read-only view keyed by card key, e.g. task_T01 to T01; only putTaskKey,
        // called once for each card built, adds entries.
        return Collections.unmodifiableMap(this.taskKeyMap);
    }

    protected void putTaskKey(String taskKey, String taskNum) {
        this.taskKeyMap.put(taskKey, taskNum);
    }

    // 任务项依赖任务Map(k-v:任务项id-依赖任务id)
    private Map<Long, Set<Long>> relyMap = new HashMap<Long, Set<Long>>(16);

    /**
     * Filled by getTaskChannels and returned live. A task with no relytasks gets no entry, and
     * duplicate dependencies collapse in the set.
     */
    public Map<Long, Set<Long>> getRelyMap() {
        return relyMap;
    }
    
    // 任务项引用Map(k-v:被依赖任务id-引用它的任务项id)
    private Map<Long, Set<Long>> refMap = new HashMap<Long, Set<Long>>(16);

    /**
     * The inverse of relyMap: if task 2 relies on tasks 1 and 3, relyMap holds 2 to {1,3} and this
     * map holds 1 to {2} and 3 to {2}.
     */
    public Map<Long, Set<Long>> getRefMap() {
        return refMap;
    }
    /**
     * Private, so every instance goes through the public constructor; it fixes the outer panel key
     * to mytaskflex.
     */
    private TaskSetPanelAp() {
        super();
        this.setKey("mytaskflex");
    }

    /**
     * Tasks, view and model must be set before loadTaskChannels, which builds TaskPanelAps that
     * read the view and model.
     */
    public TaskSetPanelAp(DynamicObject[] tasks, IFormView view, IDataModel model) {
        this();
        this.setTasks(tasks);
        this.setView(view);
        this.setModel(model);
        this.initStyle();
        this.loadTaskChannels();
    }

    protected final void initStyle() {
    }

    /**
     * 加载任务链
     */
    protected final void loadTaskChannels() {
        // Existing items are dropped first so a rebuild does not stack channels. With no tasks the
        // panel stays empty, without even the blank row.
        this.getItems().clear();
        if (this.getTasks() == null || this.getTasks().length == 0) {
            return;
        }
        
        // 任务链面板
        FlexPanelAp channelPanel = null;
        // 任务链
        List<DynamicObject[]> channel = null;
        // 获取任务链
        List<List<DynamicObject[]>> channels = this.getTaskChannels(this.getTasks());
        // 拼装任务链面板列表
        for (int i = 0, n = channels.size(); i < n; i++) {
            channel = channels.get(i);
            channelPanel = this.getTaskChannel(channel, i);
            this.getItems().add(channelPanel);
        }
        
        // 添加空白列
        channelPanel = this.getTaskChannel(null, channels.size());
        this.getItems().add(channelPanel);
    }

    protected List<List<DynamicObject[]>> getTaskChannels(DynamicObject[] tasks) {

        List<List<DynamicObject[]>> channels = new ArrayList<>(16);

        Map<Long, DynamicObject> taskMap = new HashMap<>(16);
        Set<Long> refIds = null;
        Set<Long> relyIds = null;
        DynamicObjectCollection relys = null;
        Long relyId = 0L;
        for (DynamicObject task : tasks) {
            taskMap.put(task.getLong("id"), task);
            relys = task.getDynamicObjectCollection("relytasks");
            
            // 记录依赖任务项
            if (relys != null && !relys.isEmpty()) {
                relyIds = new HashSet<>(16);
                this.getRelyMap().put(task.getLong("id"), relyIds);
                
                for (DynamicObject rely : relys) {
                    // Each relytasks row points through fbasedataid to the task relied on, and its
                    // id is recorded in both directions.
                    relyId = rely.getDynamicObject("fbasedataid").getLong("id");
                    relyIds.add(relyId);
                    
                    // 记录引用任务项
                    if (this.getRefMap().containsKey(relyId)) {
                        refIds = this.getRefMap().get(relyId);
                    }
                    else {
                        refIds = new HashSet<>(16);
                        this.getRefMap().put(relyId, refIds);
                    }
                    refIds.add(task.getLong("id"));
                }
            }
        }

        // The grouping itself is done by BgTaskServiceHelper.getChannels from the tasks, the id
        // index and the two maps built above.
        channels = BgTaskServiceHelper.getChannels(tasks, taskMap, this.getRelyMap(), this.getRefMap());

        return channels;
    }

    /**
     * Builds one row panel keyed channel_ plus the index; a null or empty list yields an empty row
     * 150px high instead of task groups.
     */
    protected FlexPanelAp getTaskChannel(List<DynamicObject[]> tasks, int index) {

        FlexPanelAp channel = new FlexPanelAp();
        channel.setKey("channel_" + index);
        channel.setWidth(new LocaleString("100%"));
        channel.setBackColor("#FFFFFF");
        channel.setAlignItems("center");
        channel.setWrap(false);
        
        Style style = new Style();
        channel.setStyle(style);
        
        Border border = new Border();
        border.setTop("1px");
        border.setLeft("1px");
        border.setRight("1px");
        border.setBottom("1px");
        style.setBorder(border);
        
        Padding padding = new Padding();
        padding.setTop("15px");
        padding.setLeft("15px");
        padding.setRight("15px");
        padding.setBottom("15px");
        style.setPadding(padding);
        
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);

        if (tasks != null && !tasks.isEmpty()) {

            int seq = 0;
            FlexPanelAp taskPanel = null;
            DynamicObject[] task = null;
            for (int i = 0, in = tasks.size(); i < in; i++) {
                task = tasks.get(i);
                taskPanel = this.getTaskPanel(i, task);
                channel.getItems().add(taskPanel);

                // A connector is added after every group except the last, so a row of n groups
                // gets n - 1 connectors, keyed vector_left_0 upward within this row.
                if (i < in - 1) {
                    // 中间插入连接线
                    VectorAp vectorAp = ComponentUtils.addVectorEle(channel, "vector_left_" + seq++, "kdfont kdfont-left");
                    if (vectorAp != null) {
                        vectorAp.setWidth(new LocaleString("50px"));
                    }
                }
            }
        }
        else {
            channel.setHeight(new LocaleString("150px"));
        }

        return channel;
    }

    /**
     * Wraps one group of tasks in a column panel keyed tasklist plus the group's position in its
     * row, adding one TaskPanelAp per task in array order; a null array returns null.
     */
    protected FlexPanelAp getTaskPanel(int index, DynamicObject[] tasks) {

        if (tasks == null) {
            return null;
        }

        // 任务组
        FlexPanelAp parent = ComponentUtils.addColumnPanel("tasklist" + index);

        FlexPanelAp taskPanel = null;
        for (DynamicObject task : tasks) {
            taskPanel = this.getTaskPanel(task, this.getView(), this.getModel());
            parent.getItems().add(taskPanel);
        }

        return parent;
    }

    /**
     * Builds the card and records its key against the task number, so a control key can be mapped
     * back to its task.
     */
    protected FlexPanelAp getTaskPanel(DynamicObject task, IFormView view, IDataModel model) {
        // 任务项面板
        FlexPanelAp taskAp = new TaskPanelAp(task, view, model);
        this.putTaskKey(taskAp.getKey(), task.getString("number"));
        return taskAp;
    }

    /**
     * 更新实体上的值
     */
    public void updateModelValue() {
        // Every card's writes run inside the model's beginInit and endInit pair.
        this.getModel().beginInit();
        
        // Walks rows, then groups, then cards; connectors and other non-panel items are passed
        // over by the instanceof checks.
        this.getItems().forEach(e -> {
            if (e instanceof FlexPanelAp) {
                FlexPanelAp channel = (FlexPanelAp) e;
                channel.getItems().forEach(e1 -> {
                    if (e1 instanceof FlexPanelAp) {
                        FlexPanelAp tasklist = (FlexPanelAp) e1;
                        tasklist.getItems().forEach(task -> {
                            if (task instanceof TaskPanelAp) {
                                ((TaskPanelAp) task).updateModelValue();
                            }
                        });
                    }
                });
            }
        });
        
        this.getModel().endInit();
    }

    /**
     * 设置可拖拽、可放置属性
     */
    public void setDraggable() {
        // Must run after the view holds controls with the keys set here, since each getControl
        // result is used directly.
        this.getItems().forEach(e -> {
            if (e instanceof FlexPanelAp) {
                FlexPanelAp channel = (FlexPanelAp) e;
                // The view's controls are looked up by key so channels accept drops and task
                // cards can be both dragged and dropped onto.
                Control control = this.getView().getControl(channel.getKey());
                control.setDroppable(true);
                channel.getItems().forEach(e1 -> {
                    if (e1 instanceof FlexPanelAp) {
                        FlexPanelAp tasklist = (FlexPanelAp) e1;
                        tasklist.getItems().forEach(task -> {
                            if (task instanceof TaskPanelAp) {
                                Control _control = this.getView().getControl(((TaskPanelAp) task).getKey());
                                _control.setDraggable(true);
                                _control.setDroppable(true);
                            }
                        });
                    }
                });
            }
        });
    }

}
