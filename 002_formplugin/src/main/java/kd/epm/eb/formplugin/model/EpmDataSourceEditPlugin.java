/*
 * Edits an OLAP data source record: server address, port, credentials and the connection URL
 * stored in "dataconnect". Credentials are stored AES-encrypted. They are decrypted before binding
 * so the form shows plain text, and encrypted during save. They are decrypted back whenever the
 * save is cancelled or fails. A save rebuilds the URL from address and port and tests the
 * connection, and a new record is also checked for a duplicate number. A record flagged "quote"
 * has its connection fields, and in beforeBindData also its save button, locked.
 */
package kd.epm.eb.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.lang3.StringUtils;

public class EpmDataSourceEditPlugin extends AbstractBasePlugin {
    /**
     * Boxed constants used as the enable flag passed to setEnable.
     */
    private static final Boolean aFalse = false;
    private static final Boolean aTrue = true;

    @Override
    public void initialize() {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A referenced source keeps its connection settings fixed, so address, port and
        // credentials become read-only.
        boolean quote = (boolean) this.getModel().getValue("quote");
        if (quote) {
            this.getView().setEnable(aFalse, new String[]{"serveraddress", "port", "username", "password"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Tests with the current form values, without saving, and reports success or failure as a
        // notification.
        if ("baritemtest".equals(itemKey)) {
            boolean isSuccess = testConn();
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("连接成功", "EpmDataSourceEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("连接失败", "EpmDataSourceEditPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    protected boolean testConn() {
        String connect = (String) this.getModel().getValue("dataconnect");
        String port = this.getModel().getValue("port") != null ? this.getModel().getValue("port").toString().trim() : "";
        String username = this.getModel().getValue("username") != null ? this.getModel().getValue("username").toString().trim() : "";
        String password = this.getModel().getValue("password") != null ? this.getModel().getValue("password").toString().trim() : "";

        if (StringUtils.isEmpty(connect)) {
            String address = this.getModel().getValue("serveraddress") != null ? this.getModel().getValue("serveraddress").toString().trim() : "";
            StringBuilder dataConnect = new StringBuilder("http://");
            dataConnect.append(address).append(':').append(port).append("/bos-olap-webserver/services/httpolap");
            connect = dataConnect.toString();
        }

        return ShrekOlapServiceHelper.olapConnectTest(connect, username, password);
    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel iDataModel = this.getModel();
        //确保在初始化或数据加载的过程中进行一次解密
        if (StringUtils.isNotBlank(iDataModel.getValue("username").toString())) {
            iDataModel.setValue("username", EncryptUtils.aesDecrypt(iDataModel.getValue("username").toString()));
        }
        if (StringUtils.isNotBlank(iDataModel.getValue("password").toString())) {
            iDataModel.setValue("password", EncryptUtils.aesDecrypt(iDataModel.getValue("password").toString()));
        }

        // A referenced source also cannot be saved or renamed, so the save button, number, name
        // and description are disabled along with the connection fields.
        if (this.getModel().getDataEntity().getBoolean("quote")) {
            this.getView().setEnable(aFalse, new String[]{"baritemsave", "number", "name", "discription", "serveraddress", "port", "username", "password"});
        }
    }

    /**
     * Only the save operation is handled. Each path through it must leave the credentials
     * decrypted unless the save will actually proceed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            IDataModel iDataModel = this.getModel();
            if (args.getSource() instanceof Save) {
                // An id of "0" marks a record not yet saved, so only new records are checked for a
                // duplicate number.
                if ("0".equals(iDataModel.getValue("id").toString())) {
                    // 转小写
                    String number = iDataModel.getValue("number").toString().toLowerCase();
                    QFBuilder qfBuilder = new QFBuilder("number", "=", number);
                    // A duplicate cancels the save, but the method still encrypts and tests below;
                    // the isCancel branch then decrypts the credentials back.
                    if (QueryServiceHelper.exists("epm_datasource", qfBuilder.toArrays())) {
                        this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "EpmDataSourceEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
            //支持输入的端口号去空格
            String serveraddress = iDataModel.getValue("serveraddress").toString().trim();
            String port = iDataModel.getValue("port").toString().trim();
            StringBuilder dataconnect = new StringBuilder("http://");
            dataconnect.append(serveraddress).append(':').append(port).append("/bos-olap-webserver/services/httpolap");
            // The URL is rebuilt from the trimmed address and port on every save and overwrites
            // any stored one, so testConn below always tests these values.
            iDataModel.setValue("dataconnect", dataconnect.toString());
            // Credentials are encrypted before the connection test. If the save does not go through
            // they are decrypted back, so the form keeps showing plain text.
            iDataModel.setValue("username", EncryptUtils.aesEncrypt(iDataModel.getValue("username").toString()));
            iDataModel.setValue("password", EncryptUtils.aesEncrypt(iDataModel.getValue("password").toString()));

            // A failed test decrypts the credentials back and cancels. A passing test on an
            // uncancelled save leaves them encrypted for storage.
            boolean isSuccess = testConn();
            if (!isSuccess) {
                iDataModel.setValue("username", EncryptUtils.aesDecrypt(iDataModel.getValue("username").toString()));
                iDataModel.setValue("password", EncryptUtils.aesDecrypt(iDataModel.getValue("password").toString()));
                this.getView().showErrorNotification(ResManager.loadKDString("连接失败", "EpmDataSourceEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (args.isCancel()) {
                iDataModel.setValue("username", EncryptUtils.aesDecrypt(iDataModel.getValue("username").toString()));
                iDataModel.setValue("password", EncryptUtils.aesDecrypt(iDataModel.getValue("password").toString()));
            }
        }
    }

    /**
     * A failed save leaves the model holding encrypted credentials, so they are decrypted back for
     * display. Any other failed operation just returns.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!args.getOperationResult().isSuccess()) {
            if ("save".equals(((FormOperate) args.getSource()).getOperateKey())) {
                IDataModel iDataModel = this.getModel();
                iDataModel.setValue("username", EncryptUtils.aesDecrypt(iDataModel.getValue("username").toString()));
                iDataModel.setValue("password", EncryptUtils.aesDecrypt(iDataModel.getValue("password").toString()));
            }
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            // 刷新缓存
            CacheServiceHelper.clearEntityCache("epm_datasource");
        }
    }

    public Boolean needCheckViewPerm() {
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The decrypting setValue calls mark the model as changed, so the flag is cleared before
        // the form closes.
        this.getModel().setDataChanged(false);
    }
}
