// Stand-in for the host platform: the saved filter schemes of a form, kept in the entity store (entity
// bos_filterscheme: formid, name, scheme, isdefault, isshared, userid).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class FilterModel {
    public static final String ENTITY = "bos_filterscheme";
    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The current user's own schemes of the form. */
    public List<FilterScheme> getSchemeList() {
        return schemes(false);
    }

    /** The schemes other users share for the form. */
    public List<FilterScheme> getSharedSchemeList() {
        return schemes(true);
    }

    /** The user's own schemes, then the shared ones. */
    public List<FilterScheme> getAllSchemeList() {
        List<FilterScheme> all = getSchemeList();
        all.addAll(getSharedSchemeList());
        return all;
    }

    /** Sets whether a scheme is the user's default; an unknown id is told in errorMessage. */
    public void updateScheme(String schemeId, boolean isDefault, StringBuilder errorMessage) {
        DynamicObject row = EntityStore.find(ENTITY, schemeId);
        if (row == null) {
            errorMessage.append("filter scheme ").append(schemeId).append(" does not exist");
            return;
        }
        DynamicObject copy = EntityStore.copy(row);
        copy.set("isdefault", isDefault);
        EntityStore.save(copy);
    }

    /** Deletes a scheme; an unknown id is told in errorMessage. */
    public void deleteScheme(String schemeId, StringBuilder errorMessage) {
        DynamicObject row = EntityStore.find(ENTITY, schemeId);
        if (row == null || !EntityStore.delete(ENTITY, row.getPkValue())) {
            errorMessage.append("filter scheme ").append(schemeId).append(" does not exist");
        }
    }

    private List<FilterScheme> schemes(boolean shared) {
        long userId = RequestContext.get().getCurrUserId();
        List<FilterScheme> out = new ArrayList<>();
        for (DynamicObject row : EntityStore.list(ENTITY, new QFilter("formid", "=", formId))) {
            boolean isShared = row.getBoolean("isshared");
            boolean own = userId == row.getLong("userid");
            if (shared ? isShared && !own : own) {
                FilterScheme s = new FilterScheme();
                s.setId(String.valueOf(row.getPkValue()));
                s.setName(row.getString("name"));
                s.setScheme(row.getString("scheme"));
                s.setDefault(row.getBoolean("isdefault"));
                s.setShared(isShared);
                out.add(s);
            }
        }
        return out;
    }
}
