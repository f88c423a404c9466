package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaScheme;

/**
 * Singleton DAO for "eb_rpa_scheme", the RPA robot schemes: each runs one RPA integration for a
 * list of organisations (entry "entryentity").
 */
public class RpaSchemeDao {

    private static final String ENTITY_NAME = "eb_rpa_scheme";

    private static class InnerClass {
        private static final RpaSchemeDao instance = new RpaSchemeDao();
    }

    public static RpaSchemeDao getInstance() {
        return InnerClass.instance;
    }

    private RpaSchemeDao() {
    }

    /** The model's schemes (id, number, name), in number order. */
    public DynamicObjectCollection loadByModel(Long modelId) {
        return QueryServiceHelper.query(ENTITY_NAME, "id, number, name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number");
    }

    /** The whole scheme with its organisation entries. */
    public DynamicObject loadToDyObj(long rpaSchemeId) {
        // Loads every field, including the organisation entries, unlike loadToModel.
        return BusinessDataServiceHelper.loadSingle(rpaSchemeId, ENTITY_NAME);
    }

    public RpaScheme loadToModel(long rpaSchemeId) {
        // Reads only the fields RpaScheme holds. Returns null when there is no scheme with the id.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_NAME, "id, model, filetype, exportpath, installpath",
                new QFilter[]{new QFilter("id", "=", rpaSchemeId)});
        if (row == null) {
            return null;
        }
        RpaScheme scheme = new RpaScheme();
        scheme.setId(row.getLong("id"));
        scheme.setModel(row.getLong("model"));
        scheme.setFileType(row.getString("filetype"));
        scheme.setExportPath(row.getString("exportpath"));
        scheme.setInstallPath(row.getString("installpath"));
        return scheme;
    }

    /**
     * Whether a scheme of the integration lists the organisation of any of these references
     * (rows of "eb_rpa_entity_ref" with entity and rpainte).
     */
    public boolean checkEntityByRpaSchemeRef(DynamicObject[] entityRefs) {
        // Null gives false, and an empty array also gives false because the loop never runs.
        if (entityRefs == null) {
            return false;
        }
        for (DynamicObject ref : entityRefs) {
            // One exists query is run for each reference, and the loop stops at the first match.
            // The entry filter matches a scheme when any of its entries holds the organisation.
            QFilter byIntegration = new QFilter("rpaintegration", "=", refId(ref, "rpainte"));
            QFilter byEntity = new QFilter("entryentity.entity", "=", refId(ref, "entity"));
            if (QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{byIntegration, byEntity})) {
                return true;
            }
        }
        return false;
    }

    /**
     * A reference field may hold a loaded DynamicObject or the bare id. Both yield the id: a
     * loaded object gives its getPkValue(), and any other value is returned unchanged.
     */
    private static Object refId(DynamicObject row, String field) {
        Object value = row.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
