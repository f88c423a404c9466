// Stand-in for the host platform: an open form (a page): its data model, page cache, controls, and what it shows.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    /** The form's entity (from the registry, else the form id). */
    String getEntityId();

    String getFormId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    /** The view that opened this one, or null. */
    IFormView getParentView();

    /** The top view of this view's chain of openers. */
    IFormView getMainView();

    /** Any open view with this page id, or null. */
    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    /** The view's services: FormViewPluginProxy, IPageCache, IDataModel, IClientViewProxy, and what addService put. */
    <T> T getService(Class<T> type);

    <T> void addService(Class<T> type, T service);

    /** The control of this key, made on first use. */
    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables/disables entry fields on one row. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrMessage(String errorCode, String message);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showOperationResult(OperationResult result);

    /** Opens a form: finds it in the forms registry, makes its plugins and runs their opening events. */
    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Keeps the data handed back to the opener's closedCallBack when this view closes. */
    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    /** Closes the view (beforeClosed may keep it open); the opener's closedCallBack then hears it. */
    void close();

    void activate();

    void sendFormAction(IFormView view);

    /** Runs an operation: beforeDoOperation (a cancel stops it), the operation, afterDoOperation. */
    OperationResult invokeOperation(String operateKey);

    void openUrl(String url);

    /** Downloads the file of the url on the client. */
    void download(String url);

    void hideLoading();

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    /** Takes controls made by code as the view's controls of their keys. */
    void createControlIndex(java.util.List<Control> controls);

    /** Marks controls as custom controls (their events reach customEvent). */
    void addCustomControls(String... keys);

    /** The form's root container. */
    Control getRootControl();

    void executeClientCommand(String name, Object... params);

    void cacheFormShowParameter();

    /** Gives a view made by code its form (see kd.bos.mvc.form.FormView). */
    void initialize(FormShowParameter parameter);
}
