/*
 * Keeps one cell-mapping row per worksheet, holding that sheet's JSON mapping text. It finds the
 * row by the sheet's id and creates it on first save. In the same transaction it also tells
 * RpaIntegrationSheetDao whether the sheet is now mapped. Either both writes stay or neither does.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * Singleton DAO for "eb_rpa_integration_cell": the cell mapping (JSON) of one sheet of an RPA
 * integration.
 */
public class RpaIntegrationCellDao {

    /**
     * Package-private so that other DAOs in this package can address the same entity.
     */
    static final String ENTITY_NAME = "eb_rpa_integration_cell";

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created lazily and thread-safely.
     */
    private static class InnerClass {
        private static final RpaIntegrationCellDao instance = new RpaIntegrationCellDao();
    }

    public static RpaIntegrationCellDao getInstance() {
        return InnerClass.instance;
    }

    private RpaIntegrationCellDao() {
    }

    /** Stores the sheet's cell mapping (one row per sheet) and marks the sheet mapped or not. */
    public void save(Long rpaIntegrationId, Long sheetId, String mappingData, boolean hasMapping) {
        // The lookup uses only the sheet id, so rpaIntegrationId matters only when a new row is
        // created.
        DynamicObject cell = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, rpainte, sheet, mappingdata, modifytime",
                new QFilter[]{new QFilter("sheet", "=", sheetId)});
        // The integration and sheet links are written only for a new row; an existing row keeps
        // the ones it already has.
        if (cell == null) {
            cell = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            cell.set("id", GlobalIdUtil.genGlobalLongId());
            cell.set("rpainte", rpaIntegrationId);
            cell.set("sheet", sheetId);
        }
        cell.set("mappingdata", mappingData);
        cell.set("modifytime", new Date());
        // TX.required joins an open transaction or starts one, and try-with-resources closes the
        // handle on every path.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{cell});
                // Allowed because updateMappingStatus is package-private and this class is in the
                // same package.
                RpaIntegrationSheetDao.getInstance().updateMappingStatus(sheetId, hasMapping);
            } catch (Exception e) {
                // Marking rollback undoes the cell save together with the status change; the
                // failure's message is then rethrown as a business exception.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
