/*
 * Builds the set of field paths to load from bills of a given type for budget queries. It reads
 * three configuration entities filtered on that bill type, in this order: default org and period
 * fields, dimension matching rules, then control process execution and occupied values. Reference
 * fields are expanded to ".name" and ".number", while the year field and aliases ending in "id"
 * are added bare. A blank bill type returns an empty set, and each configuration read can throw a
 * KDBizException.
 */
package kd.epm.eb.formplugin.api;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * @Description 预算查询-适用单据字典
 */
public class QueryFieldByBill {

    /**
     * Eleven alias columns from the dimension matching rule sub-entries; the second query reads
     * them by column index in this order.
     */
    private static final String FIELDS =
            "entryentity.subentryentity.entryfield.fieldalias, entryentity.subentryentity.accountfield.fieldalias, " +
                    "entryentity.subentryentity.yearfield.fieldalias, entryentity.subentryentity.currencyfield.fieldalias, " +
                    "entryentity.subentryentity.projectfield.fieldalias, " +
                    "entryentity.subentryentity.userdefined1field.fieldalias, entryentity.subentryentity.userdefined2field.fieldalias, " +
                    "entryentity.subentryentity.userdefined3field.fieldalias, entryentity.subentryentity.userdefined4field.fieldalias, " +
                    "entryentity.subentryentity.userdefined5field.fieldalias, entryentity.subentryentity.userdefined6field.fieldalias";


    /**
     * Control process columns; the loop below reads the runvalue and takevalue aliases by name.
     */
    private static final String PROCESSFIELD = "controlprocess.entryentity.runoperation, controlprocess.entryentity.runvalue, " +
            "controlprocess.entryentity.takeoperation, controlprocess.entryentity.takevalue";


    public static Set<String> queryFieldByDefault(String billtype) {
        Set<String> fieldList = new HashSet<String>(16);
        if (StringUtils.isEmpty(billtype)) {
            return fieldList;
        }

        String field = null;
        String propValue = null;
        Row row = null;

        //查询默认维度
        QFilter qFilter = new QFilter("fieldtable", "in", billtype);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryFieldByDefault",
                "eb_bgcontroldefault",
                "orgfield.fieldalias, periodfield.fieldalias",
                new QFilter[]{qFilter}, null)) {
            // A missing default configuration is an error, and only the first matching row is
            // read, so any further default rows for the bill type are ignored.
            if (ds == null || !ds.hasNext()) {
                throw new KDBizException(ResManager.loadKDString(
                        "请通知预算管理员配置默认属性值", "QueryFieldByBill_0", "epm-eb-formplugin",
                        new Object[0]));
            }
            //组织字段取名称和编码，期间字段直接加入
            row = ds.next();
            // For example, an org alias of org adds org.name and org.number, while the period
            // alias is added as-is.
            propValue = row.getString("orgfield.fieldalias");
            fieldList.add(propValue + ".name");
            fieldList.add(propValue + ".number");
            fieldList.add(row.getString("periodfield.fieldalias"));
        }


        //查询维度匹配配置
        QFilter qFilterrule = new QFilter("entryentity.subentryentity.bill.fieldtable", "=", billtype);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryFieldByDefault",
                "eb_dimmaterule",
                FIELDS,
                new QFilter[]{qFilterrule},
                null)) {
            // Unlike the default query, an empty rule result is not an error here; only a null
            // DataSet throws.
            if (ds == null) {
                throw new KDBizException(ResManager.loadKDString(
                        "请通知预算管理员配置维度匹配规则", "QueryFieldByBill_1", "epm-eb-formplugin",
                        new Object[0]));
            }
            // Looked up once so that each row's loop can recognise the year column by its index.
            int periodIndex = ds.getRowMeta().getFieldIndex("entryentity.subentryentity.yearfield.fieldalias");
            int size = ds.getRowMeta().getFieldCount();
            while (ds.hasNext()) {
                row = ds.next();
                for (int index = 0; index < size; index++) {
                    propValue = row.getString(index);
                    // Blank aliases are skipped, so dimensions without a mapped field add nothing.
                    if (StringUtils.isEmpty(propValue)) {
                        continue;
                    }
                    // The year alias goes in bare, and so does an alias like costcenterid (checked
                    // in default-locale lower case); costcenter would instead add costcenter.name
                    // and costcenter.number.
                    if (index == periodIndex) {
                        fieldList.add(propValue);
                    } else if (propValue.toLowerCase(Locale.getDefault()).endsWith("id")) {
                        //以id结尾的字段直接加入
                        fieldList.add(propValue);
                    } else {
                        fieldList.add(propValue + ".name");
                        fieldList.add(propValue + ".number");
                    }
                }
            }

        }

        //查询控制过程配置
        QFilter qFilterprocess = new QFilter("controlprocess.entryentity.bill.fieldtable", "=", billtype);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryFieldByDefault",
                "eb_bgcontrolprocessorg",
                PROCESSFIELD,
                new QFilter[]{qFilterprocess},
                null)) {
            if (ds == null) {
                throw new KDBizException(ResManager.loadKDString(
                        "请通知预算管理员配置执行值或者占用值", "QueryFieldByBill_2", "epm-eb-formplugin",
                        new Object[0]));
            }
            //加入启用执行值或者占用值
            while (ds.hasNext()) {
                row = ds.next();
                // Each process row can add an execution field, an occupied field, both or neither;
                // the set drops repeats across rows.
                field = row.getString("controlprocess.entryentity.runvalue");
                if (StringUtils.isNotEmpty(field)) {
                    fieldList.add(field);
                }
                field = row.getString("controlprocess.entryentity.takevalue");
                if (StringUtils.isNotEmpty(field)) {
                    fieldList.add(field);
                }
            }
        }

        //加入必须字段
        fieldList.add("bostype");
        fieldList.add("id");
        fieldList.add("number");
        // On a normal return the set also holds bostype, id and number, whether or not any
        // configuration named them.
        return fieldList;
    }


}
