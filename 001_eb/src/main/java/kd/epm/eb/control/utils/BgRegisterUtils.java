/*
 * Finds which bill fields a bill type has registered as its organization and its business date. It
 * then reads those two values off one bill or a batch of bills and turns them into a BizOrgUnit
 * and a Date. Callers first get the field pair from queryRegisterBizUnit and pass it as props to
 * getBizUnit or getBizUnitBatch. Every reader funnels into the private per-bill getBizUnit, and
 * checkDefaultProps then tests the resulting pair.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 单据登记: the organization and business-date fields a bill registers for budget control
 * (eb_bgcontrolbizreg rows of the bill's eb_structofbill node), and their values on a bill.
 * The fields come back as {organization field, date field}; the values as {BizOrgUnit, Date}.
 */
public class BgRegisterUtils {

    /**
     * Entity used both to load an organization by id in toOrgUnit and as the entity name given to
     * each BizOrgUnit built there.
     */
    private static final String ORG_ENTITY = "bos_org_structure";

    /**
     * The registered {organization field, date field} of the bill, or null when the bill is not
     * registered.
     */
    public static String[] queryRegisterBizUnit(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        DynamicObject bill = QueryServiceHelper.queryOne("eb_structofbill", "id", new QFilter[]{new QFilter("number", QCP.equals, entityNumber)});
        if (bill == null) {
            return null;
        }
        QFilter filter = new QFilter("bizunitid", QCP.equals, bill.getLong("id"))
                .and(new QFilter("type", QCP.in, new String[]{BillFieldTypeEmum.ORG.getNumber(), BillFieldTypeEmum.PERIOD.getNumber()}));
        // Slot 0 gets the organization field and slot 1 the date field; a slot stays null when no
        // row of that type exists, and when several rows share a type the last one read wins.
        String[] props = new String[2];
        for (DynamicObject reg : QueryServiceHelper.query("eb_bgcontrolbizreg", "type, number", new QFilter[]{filter})) {
            if (BillFieldTypeEmum.ORG.getNumber().equals(reg.getString("type"))) {
                props[0] = reg.getString("number");
            } else {
                props[1] = reg.getString("number");
            }
        }
        // Null only when neither type is registered; with one found, the array comes back with the
        // other slot null, e.g. {"org", null}.
        return props[0] == null && props[1] == null ? null : props;
    }

    /**
     * {BizOrgUnit, Date} read from the bill of the parameter: its data entity, its first map, or
     * the bill loaded by id.
     */
    public static Object[] getBizUnit(IControlParameter parameter, String[] props) {
        if (parameter == null || props == null) {
            return null;
        }
        // Sources are tried in a fixed order: the in-memory data entity, then the first row map,
        // then the bill reloaded by id; the first one present decides.
        if (parameter.getBizObj() != null) {
            return getBizUnit(parameter.getBizObj(), props);
        }
        List<Map<String, Object>> maps = parameter.getBizObjMaps();
        if (maps != null && !maps.isEmpty()) {
            // Only the first map is read, so a parameter with several rows yields the organization
            // and date of its first row.
            Map<String, Object> map = maps.get(0);
            return new Object[]{toOrgUnit(map.get(props[0])), toDate(map.get(props[1]))};
        }
        if (StringUtils.isEmpty(parameter.getEntityNumber()) || StringUtils.isEmpty(parameter.getBizId())) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(parameter.getBizId()), parameter.getEntityNumber());
        return bill == null ? null : getBizUnit(bill, props);
    }

    /**
     * bill id -> {BizOrgUnit, Date} for every bill of the batch.
     */
    public static Map<String, Object[]> getBizUnitBatch(IBatchControlParameter parameter, String[] props) {
        Map<String, Object[]> result = new LinkedHashMap<>();
        if (parameter == null || props == null || parameter.getBizIds() == null || parameter.getBizIds().isEmpty()) {
            return result;
        }
        List<Object> ids = new ArrayList<>(parameter.getBizIds().size());
        for (String bizId : parameter.getBizIds()) {
            ids.add(IDUtils.toLong(bizId));
        }
        // Only id and the registered fields are loaded, and an empty prop is left out: props
        // {"org", "bizdate"} gives "id, org, bizdate", while {null, "bizdate"} gives "id,
        // bizdate".
        String fields = "id" + (StringUtils.isEmpty(props[0]) ? "" : ", " + props[0])
                + (StringUtils.isEmpty(props[1]) ? "" : ", " + props[1]);
        DynamicObject[] bills = BusinessDataServiceHelper.load(parameter.getEntityNumber(), fields,
                new QFilter[]{new QFilter("id", QCP.in, ids)});
        for (DynamicObject bill : bills) {
            // Keyed by the primary key as text; an id with no loaded bill gets no entry, and the
            // LinkedHashMap keeps the order the load returned.
            result.put(String.valueOf(bill.getPkValue()), getBizUnit(bill, props));
        }
        return result;
    }

    /**
     * An empty prop yields a null slot instead of a property read, so the result always has two
     * slots, either of which may be null.
     */
    private static Object[] getBizUnit(DynamicObject bill, String[] props) {
        Object org = StringUtils.isEmpty(props[0]) ? null : bill.get(props[0]);
        Object date = StringUtils.isEmpty(props[1]) ? null : bill.get(props[1]);
        return new Object[]{toOrgUnit(org), toDate(date)};
    }

    /**
     * A BizOrgUnit is returned as is, and a DynamicObject is wrapped directly. A Map contributes
     * its "id" entry, and any other non-null value is taken as an id and loaded from ORG_ENTITY.
     * Null, a Map without an id, or an id that loads nothing gives null.
     */
    private static BizOrgUnit toOrgUnit(Object value) {
        if (value instanceof BizOrgUnit) {
            return (BizOrgUnit) value;
        }
        DynamicObject org = null;
        if (value instanceof DynamicObject) {
            org = (DynamicObject) value;
        } else if (value instanceof Map) {
            Object id = ((Map<?, ?>) value).get("id");
            value = id;
        }
        if (org == null && value != null) {
            org = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(value), ORG_ENTITY);
        }
        return org == null ? null : new BizOrgUnit(ORG_ENTITY, org);
    }

    private static Date toDate(Object value) {
        return ConvertUtils.toDate(value);
    }

    /**
     * The bill must give both an organization and a business date.
     */
    public static void checkDefaultProps(Object[] objProps) {
        // Collects the label of each missing slot, each followed by a comma, so both missing gives
        // "组织,业务日期,"; a null or short array counts its absent slots as missing.
        StringBuilder missing = new StringBuilder();
        if (objProps == null || objProps.length < 1 || objProps[0] == null) {
            missing.append(ResManager.loadKDString("组织", "BgRegisterUtils_0", "epm-eb-business")).append(',');
        }
        if (objProps == null || objProps.length < 2 || objProps[1] == null) {
            missing.append(ResManager.loadKDString("业务日期", "BgRegisterUtils_1", "epm-eb-business")).append(',');
        }
        if (missing.length() > 0) {
            // Reached only when at least one label was collected; the joined labels, trailing
            // comma included, go to ControlException.propValueIsNull.
            ControlException.propValueIsNull(missing.toString());
        }
    }
}
