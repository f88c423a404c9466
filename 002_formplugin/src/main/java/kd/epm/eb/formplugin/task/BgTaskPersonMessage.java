/*
 * Shows a user's profile (name, contact details, gender, user type, department, position and
 * avatar) for the executor id passed in the show parameters. The parameter is either one id or a
 * Base64-serialized set of ids. All matching users are queried, department and position are
 * derived across all returned rows, and the other fields come from the first row.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class BgTaskPersonMessage extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        fillData();
    }

    private void fillData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String executorid = (String) formShowParameter.getCustomParam("executorid");
        Set<String> executoridSet = null;
        // A value that looks like Base64 is deserialized as a set of id strings; anything else is
        // treated as a single id.
        if (StringUtils.isBase64Encode(executorid)) {
            executoridSet = (Set<String>) SerializationUtils.deSerializeFromBase64(executorid);
        } else {
            executoridSet = new HashSet<String>(16);
            executoridSet.add(executorid);
        }

        // Selecting entry fields gives one row per job entry, so one user with two jobs yields two
        // rows.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,number,name,phone,email,gender,entryentity.dpt.name,entryentity.position,entryentity.ispartjob,usertype,picturefield", new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(executoridSet))});
        String dpt = null;
        String position = null;
        boolean ispartjob = false;
        // prefer the main (non part-time) job; otherwise join all departments and positions
        for (DynamicObject doc : query) {
            if (!doc.getBoolean("entryentity.ispartjob")) {
                // Here the flag means a main job was found, and it makes the join below be
                // skipped.
                ispartjob = true;
                dpt = doc.getString("entryentity.dpt.name");
                position = doc.getString("entryentity.position");
                break;
            }
        }
        if (!ispartjob) {
            // Example: two part-time rows with departments Sales and Finance give dpt
            // "Sales,Finance", with the positions joined in the same order.
            for (DynamicObject doc : query) {
                if (dpt == null) {
                    dpt = doc.getString("entryentity.dpt.name");
                    position = doc.getString("entryentity.position");
                } else {
                    dpt = dpt + "," + doc.getString("entryentity.dpt.name");
                    position = position + "," + doc.getString("entryentity.position");
                }
            }
        }
        // With no rows, every field on the form stays empty.
        if (query.size() == 0) {
            return;
        }
        DynamicObject doc = query.get(0);
        getModel().setValue("name", doc.getString("name"));
        getModel().setValue("phone", doc.getString("phone"));
        getModel().setValue("email", doc.getString("email"));
        // Gender codes other than 1 and 2 leave sex unset, while any usertype other than 1 gets
        // the second label.
        if ("1".equals(doc.getString("gender"))) {
            getModel().setValue("sex", ResManager.loadKDString("男", "BgTaskPersonMessage_0", "epm-eb-formplugin", new Object[0]));
        } else if ("2".equals(doc.getString("gender"))) {
            getModel().setValue("sex", ResManager.loadKDString("女", "BgTaskPersonMessage_1", "epm-eb-formplugin", new Object[0]));
        }
        getModel().setValue("number", doc.getString("number"));
        if ("1".equals(doc.getString("usertype"))) {
            getModel().setValue("usertype", ResManager.loadKDString("职员", "BgTaskPersonMessage_2", "epm-eb-formplugin", new Object[0]));
        } else {
            getModel().setValue("usertype", ResManager.loadKDString("机器人", "BgTaskPersonMessage_3", "epm-eb-formplugin", new Object[0]));
        }
        getModel().setValue("position", position);
        getModel().setValue("dpt", dpt);
        Image pic = (Image) this.getControl("imageap");
        // A non-zero id gets its avatar path from the user service; otherwise the stored picture
        // field is used directly.
        if (doc.getLong("id") != 0L) {
            Long userId = doc.getLong("id");
            List<Long> userIds = new ArrayList<>();
            userIds.add(userId);
            Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
            pic.setUrl(userPics.get(userId));
        } else {
            pic.setUrl(doc.getString("picturefield"));
        }
    }
}
