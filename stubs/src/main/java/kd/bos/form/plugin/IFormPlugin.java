// Stand-in for the host platform: a form plugin, with the lifecycle and form events it can hear.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin extends kd.bos.form.control.events.ItemClickListener {
    void setView(IFormView view);

    default void setPluginName(String name) {
    }

    default String getPluginName() {
        return getClass().getName();
    }

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    default void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    default void closedCallBack(ClosedCallBackEvent evt) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void pageRelease(EventObject e) {
    }

    default void destory() {
    }

    /** The view asks for the control of a key it does not know: a plugin may set one. */
    default void onGetControl(OnGetControlArgs e) {
    }

    /** The view asks for its entity type: a plugin may give one with fields added at run time. */
    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    /** The view asks for the metadata of the controls plugins add at run time. */
    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    default void loadData(LoadDataEventArgs e) {
    }

    default void customEvent(CustomEventArgs e) {
    }

    default void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    default void clientCallBack(ClientCallBackEvent e) {
    }
}
