package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the member F7 with a selected list on the right: the member list (or view member list) on the left,
 * the variable grid beside it, the selected list on the right. It hears their clicks, selections and removals
 * and hands them to the subclass, and lets the subclass fill its selection when the form is made
 * ({@link #initData()}).
 */
public abstract class AbstractSelectedF7 extends AbstractFormPlugin
        implements ListRowClickListener, SelectRowsEventListener, F7SelectedListRemoveListener {

    protected static final String CONTROL_MEMBER_LIST = "billlistap";
    protected static final String CONTROL_VIEW_LIST = "viewmembers";
    protected static final String CONTROL_VARIABLE_GRID = "entryentity";
    protected static final String CONTROL_SELECTED = "rightselect";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Either list may be missing from the form; the instanceof check skips a missing or
        // differently typed control instead of failing.
        for (String key : new String[]{CONTROL_MEMBER_LIST, CONTROL_VIEW_LIST}) {
            Control list = getControl(key);
            if (list instanceof BillList) {
                ((BillList) list).addListRowClickListener(this);
            }
        }
        Control grid = getControl(CONTROL_VARIABLE_GRID);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).addSelectRowsListener(this);
        }
        Control selected = getControl(CONTROL_SELECTED);
        // Both the single remove and the remove-all of the selected list report to this plugin.
        if (selected instanceof F7SelectedList) {
            ((F7SelectedList) selected).addF7SelectedListRemoveListener(this);
            ((F7SelectedList) selected).addF7SelectedListRemoveAllListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initData runs after the parent's handling of the new data, so the subclass fills the
        // selection into a model that already exists.
        initData();
    }

    /** Fills the selection the form was opened with. */
    protected abstract void initData();

    /** All rows of the member list were selected. */
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
    }

    /** The selection of the member list was cleared. */
    public void ListRowClearAllEvent(EventObject event) {
    }

    /**
     * The empty handlers let a subclass override only the events it reacts to.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
    }
}
