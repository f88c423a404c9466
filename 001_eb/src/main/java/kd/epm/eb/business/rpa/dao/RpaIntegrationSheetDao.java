/*
 * Records which template each worksheet of an integration's workbook is mapped to, together with
 * its mapping and effect status. getNameMapping indexes the stored rows by sheet name. saveMapping
 * brings the stored rows in line with a submitted list of rows. Inside one transaction it deletes
 * the rows that were dropped, along with their cell mappings, and saves the kept and new ones.
 * updateMappingStatus is package-private and is called from RpaIntegrationCellDao inside that
 * class's own transaction, so its update commits or rolls back with the cell save.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Singleton DAO for "eb_rpa_integration_sheet": which template each sheet of an integration's
 * workbook maps to, and whether its cells are mapped (mappingstatus) and in force (effectStatus).
 */
public class RpaIntegrationSheetDao {

    /**
     * Package-private so that other DAOs in this package can refer to the same entity.
     */
    static final String ENTITY_NAME = "eb_rpa_integration_sheet";
    /**
     * The columns read by both getNameMapping and saveMapping.
     */
    private static final String FIELDS = "id, rpainte, sheetname, template, mappingstatus, effectStatus";

    private static class InnerClass {
        private static final RpaIntegrationSheetDao instance = new RpaIntegrationSheetDao();
    }

    public static RpaIntegrationSheetDao getInstance() {
        return InnerClass.instance;
    }

    private RpaIntegrationSheetDao() {
    }

    public boolean existedSheetMappingData(Long rpaIntegrationId) {
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("rpainte", "=", rpaIntegrationId)});
    }

    /** Sheet name to its stored mapping (id, template id, mappingstatus, effectStatus). */
    public Map<String, DynamicObject> getNameMapping(Long rpaIntegrationId) {
        // Keeps the query's row order. If two rows share a sheet name, the later one replaces the
        // earlier.
        Map<String, DynamicObject> mapping = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("rpainte", "=", rpaIntegrationId)})) {
            mapping.put(row.getString("sheetname"), row);
        }
        return mapping;
    }

    /**
     * Stores the sheet rows (id, sheetname, template) as the integration's mapping: rows with an id
     * update their sheet's template, new rows are added unmapped and not in force, and the sheets
     * no longer listed are removed with their cell mappings.
     */
    public void saveMapping(Long rpaIntegrationId, DynamicObjectCollection sheetRows) {
        // The rows stored for this integration now, keyed by id, so each submitted id can be
        // matched in one pass.
        Map<Long, DynamicObject> existing = new LinkedHashMap<>(16);
        for (DynamicObject sheet : BusinessDataServiceHelper.load(ENTITY_NAME, FIELDS,
                new QFilter[]{new QFilter("rpainte", "=", rpaIntegrationId)})) {
            existing.put(sheet.getLong("id"), sheet);
        }
        // Ids of stored rows that also appear in the submission; every other stored id is deleted
        // below.
        Set<Long> kept = new HashSet<>(16);
        List<DynamicObject> toSave = sheetRows.stream().map(row -> {
            Long id = row.getLong("id");
            // A row whose id is empty, or is not one of this integration's stored ids, is treated
            // as new and gets a fresh id instead of updating anything.
            DynamicObject sheet = IDUtils.isNotEmptyLong(id) ? existing.get(id) : null;
            if (sheet == null) {
                sheet = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                sheet.set("id", GlobalIdUtil.genGlobalLongId());
                sheet.set("rpainte", rpaIntegrationId);
                // New sheets start as not mapped and not in force.
                sheet.set("mappingstatus", RpaConstants.MappingStatus.NO_MAPPING.getValue());
                sheet.set("effectStatus", RpaConstants.EffectStatus.NONEFFECTIVE.getValue());
            } else {
                // An existing row keeps its mapping and effect status even if its template
                // changes.
                kept.add(id);
            }
            sheet.set("sheetname", row.getString("sheetname"));
            // The template is read from the row's "template.id" property.
            sheet.set("template", row.getLong("template.id"));
            return sheet;
        }).collect(Collectors.toList());
        // Stored rows the submission no longer names. For example, stored ids {1,2,3} and
        // submitted rows with ids 1 and 3 plus one without an id give kept {1,3}, removed [2], and
        // three rows to save: two updated and one new.
        List<Long> removed = existing.keySet().stream().filter(id -> !kept.contains(id)).collect(Collectors.toList());
        try (TXHandle tx = TX.required()) {
            try {
                if (!removed.isEmpty()) {
                    // The sheet rows and their cell rows (matched by sheet id) are deleted in the
                    // same transaction, so no cell mapping is left pointing at a deleted sheet.
                    DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", removed)});
                    DeleteServiceHelper.delete(RpaIntegrationCellDao.ENTITY_NAME, new QFilter[]{new QFilter("sheet", "in", removed)});
                }
                // Skips the save when the submission is empty; in that case every stored row has
                // been deleted above.
                if (!toSave.isEmpty()) {
                    SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // Rolls back both the deletions and the saves, then rethrows the failure's message
                // as a business exception.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /** Sets whether the sheet's cells are mapped. */
    void updateMappingStatus(Long sheetId, boolean hasMapping) {
        // Loads the full row by id; if no sheet has this id, nothing is changed.
        DynamicObject sheet = BusinessDataServiceHelper.loadSingle(sheetId, ENTITY_NAME);
        if (sheet != null) {
            sheet.set("mappingstatus", hasMapping ? RpaConstants.MappingStatus.MAPPING.getValue()
                    : RpaConstants.MappingStatus.NO_MAPPING.getValue());
            SaveServiceHelper.update(sheet);
        }
    }
}
