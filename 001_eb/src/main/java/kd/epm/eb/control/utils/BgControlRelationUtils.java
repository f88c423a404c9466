/*
 * Collects the source bills a document was created from, by reading its link rows. The document is
 * parsed into an ExtendedDataEntitySet. The header link rows ("billhead" plus "_lk") and each
 * property's "<name>_lk" rows are looked up, and each row's "_sbillid" and "_stableid" values
 * become a map from source entity number to source bill ids. A per-call table-id map resolves each
 * table definition once, and one StringBuilder gathers a single info log line for the whole call.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BgControlRelationUtils {

    private static final Log log = LogFactory.getLog(BgControlRelationUtils.class);

    private static final String RELATION_KEY = "_lk";
    private static final String RELATION_KEY_VALUE = "_sbillid";
    private static final String RELATION_KEY_TABLE = "_stableid";

    /**
     * Returns a new instance on every call; the class keeps no instance state, so nothing is
     * shared between callers.
     */
    public static BgControlRelationUtils get() {
        return new BgControlRelationUtils();
    }

    /**
     * The result is keyed by source entity number in first-seen order, and each value holds
     * distinct source bill ids in insertion order. A null object gives the immutable
     * Collections.emptyMap(), so callers must not add to that result.
     */
    public Map<String, HashSet<Long>> getSource(DynamicObject object) {
        if (object == null) {
            return Collections.emptyMap();
        }
        ExtendedDataEntitySet dataset = new ExtendedDataEntitySet();
        // Parsing builds the set that FindByEntityKey searches below. The object's type is cast to
        // MainEntityType, so any other entity type throws ClassCastException here.
        dataset.Parse(new DynamicObject[]{object}, (MainEntityType) object.getDataEntityType());

        Map<String, HashSet<Long>> sources = Maps.newLinkedHashMap();
        // Shared by the header and every property so that a table id seen again in this call is
        // not reloaded. A failed lookup returns null, which computeIfAbsent does not store, so
        // that id is looked up again at its next occurrence.
        Map<Long, String> tableMap = Maps.newLinkedHashMap();

        ExtendedDataEntity[] dataEntities;
        //单据头
        StringBuilder str = new StringBuilder();
        str.append("budget-control-log").append(" : ").append("ExtendedDataEntity-");
        dataEntities = dataset.FindByEntityKey("billhead" + BgControlRelationUtils.RELATION_KEY);
        getSourceByProp("billhead" + BgControlRelationUtils.RELATION_KEY, dataEntities, tableMap, sources, str);
        //单据体
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String propertyKey = property.getName() + BgControlRelationUtils.RELATION_KEY;
            dataEntities = dataset.FindByEntityKey(propertyKey);
            getSourceByProp(propertyKey, dataEntities, tableMap, sources, str);
        }
        log.info(str.toString());
        return sources;
    }

    /**
     * Adds the source ids from one group of link rows to sources and appends a property segment
     * plus one sourceId/tableId pair per row to the log text. For example, propertyKey
     * "billhead_lk" reads the fields "billhead_lk_sbillid" and "billhead_lk_stableid".
     */
    private void getSourceByProp(String propertyKey, ExtendedDataEntity[] dataEntities, Map<Long, String> tableMap, Map<String, HashSet<Long>> sources, StringBuilder str) {
        if (null == propertyKey || null == dataEntities || null == str) {
            return;
        }
        if (dataEntities != null && dataEntities.length > 0) {
            str.append("property=").append(propertyKey).append(';');
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Object _sourceId = dataEntity.getValue(propertyKey + BgControlRelationUtils.RELATION_KEY_VALUE);
                Object _tableId = dataEntity.getValue(propertyKey + BgControlRelationUtils.RELATION_KEY_TABLE);
                str.append("sourceId=").append(_sourceId).append("; tableId=").append(_tableId).append(';');
                // A row whose two values are not both Long (for example null) is logged but adds
                // nothing.
                if (_sourceId instanceof Long && _tableId instanceof Long) {
                    Long sourceId = (Long) _sourceId;
                    final Long tableId = (Long) _tableId;
                    String entityNumber = tableMap.computeIfAbsent(
                            tableId,
                            f -> {
                                TableDefine tableDefine = null;
                                try {
                                    // Any exception from the load is logged and treated as an
                                    // unknown table, so one bad link row does not abort the whole
                                    // collection.
                                    tableDefine = EntityMetadataCache.loadTableDefine(tableId);
                                } catch (Exception exp) {
                                    log.error("loadTableDefine error", exp);
                                }
                                if (tableDefine != null) {
                                    return tableDefine.getEntityNumber();
                                }
                                return null;
                            }
                    );
                    // Ids whose table resolves to no entity number are dropped. The set keeps each
                    // source id once even when several rows point to the same bill.
                    if (entityNumber != null) {
                        Set<Long> billIds = sources.computeIfAbsent(
                                entityNumber,
                                f -> Sets.newLinkedHashSet()
                        );
                        billIds.add(sourceId);
                    }
                }
            }
            // Ends this property's log segment, which is written only when the property had link
            // rows.
            str.append("\r\n");
        }
    }

}
