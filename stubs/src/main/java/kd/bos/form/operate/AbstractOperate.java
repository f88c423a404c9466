// Stand-in for the host platform: the base of a form's operations: its key, type, parameters and view.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.OperateOption;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private OperateOption option = OperateOption.create();
    private String operateKey;
    private String type;
    private IFormView view;
    private Map<String, Object> parameter = new LinkedHashMap<>();

    protected AbstractOperate() {
    }

    protected AbstractOperate(String operateKey, String type, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation type (save, delete, close, new, refresh, newentry, moveentryup, donothing, ...). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The operation's parameters (for entry operations: entryId names the entry). */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter == null ? new LinkedHashMap<>() : parameter;
    }

    /** Runs this operation on its view, with its plugins' before/afterDoOperation. */
    public OperationResult invokeOperation() {
        return ((kd.bos.stub.FormView) view).invokeOperation(this);
    }

    @Override
    public String toString() {
        return operateKey + "(" + type + ")";
    }

    /** The operation's option (its variables, passed on to the operation's service). */
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    /** The rows the operation works on: a list's selected rows, else the record shown. */
    public ListSelectedRowCollection getListSelectedData() {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        if (view instanceof kd.bos.stub.FormView && ((kd.bos.stub.FormView) view).isList()) {
            out.addAll(((kd.bos.list.BillList) view.getControl(kd.bos.stub.FormView.LIST_KEY)).getSelectedRows());
        } else if (view != null && view.getModel().getPKValue() != null) {
            out.add(new kd.bos.entity.datamodel.ListSelectedRow(view.getModel().getPKValue()));
        }
        return out;
    }
}
