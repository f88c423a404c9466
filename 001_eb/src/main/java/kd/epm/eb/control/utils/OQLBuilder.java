/*
 * Turns a control scheme's configured field paths into everything needed to read one bill.
 * builder() first checks its inputs, then stops at the required org, account and currency fields
 * if any are empty. For each dimension it derives the base, number and name paths and adds them to
 * an ordered select set. It also records those paths in props under fixed keys, and stores
 * extension fields in extProps as well. It then adds the period, change type, user-defined, apply
 * and voucher fields, builds the id filter plus any scheme filter, and joins the select set into
 * fields. Callers read the getters only after builder() returns. The static getNumberProp and
 * getAliasProp derive sibling paths from a field path's suffix.
 */
package kd.epm.eb.control.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * Builds the field list, the property-name map and the id filter for one bill query from a control
 * scheme. The object holds state across calls; builder() clears it first.
 */
public class OQLBuilder {

    /**
     * Keys into props; Num, Alias and Ext are appended to a base key to form variant keys, e.g.
     * "orgUnit" + "Ext" gives "orgUnitExt".
     */
    public static final String orgUnit = "orgUnit";
    public static final String orgUnitNum = "orgUnitNum";
    public static final String orgUnitAlias = "orgUnitAlias";

    public static final String bizItem = "bizItem";
    public static final String bizItemNum = "bizItemNum";
    public static final String bizItemAlias = "bizItemAlias";
    public static final String bizTime = "bizTime";
    public static final String currency = "currency";
    public static final String currencyNum = "currencyNum";
    public static final String currencyAlias = "currencyAlias";
    public static final String changeType = "changeType";
    public static final String changeTypeNum = "changeTypeNum";
    public static final String changeTypeAlias = "changeTypeAlias";

    public static final String entry_account_dc = "entry_account_dc";
    public static final String entry_dc = "entrydc";

    /**
     * Keys under which builder() stores the entry id and entry seq paths derived from a dotted
     * apply field.
     */
    public static final String entryId_prop = "entryProp";
    public static final String entrySeq_prop = "entrySeqProp";

    public static final String Num = "Num";
    public static final String Alias = "Alias";
    public static final String Ext = "Ext";


    /**
     * Comma-separated select list, null until a builder() call runs to the end.
     */
    private String fields = null;
    public String getFields() {
        return fields;
    }

    private QFBuilder builder = new QFBuilder();
    public QFBuilder getBuilder(){
        return builder;
    }

    /**
     * LinkedHashMap keeps keys in the order builder() adds them, from logical key to field path.
     */
    private Map<String, String> props = new LinkedHashMap<>();
    public Map<String, String> getProps(){
        return this.props;
    }

    /**
     * Holds only the base, number and name paths of extension fields, so callers can tell them
     * apart from the main dimension paths.
     */
    private Set<String> extProps = new HashSet<>(32);
    public Set<String> getExtProps(){
        return extProps;
    }

    /**
     * Reset by clear(), so only a dotted apply field of the current builder() call sets it.
     */
    private String entryProp = null;
    public String getEntryProp(){
        return entryProp;
    }

    /**
     * Follows the same reset rule as entryProp.
     */
    private  String entrySeq=null;
    public String getEntryPropSeq(){
        return entrySeq;
    }
    
    /**
     * Resets all state so one instance can be reused; builder() calls it only after its input
     * checks pass.
     */
    public void clear(){
        this.fields = null;

        getBuilder().clear();

        getProps().clear();

        getExtProps().clear();

        this.entryProp = null;
        this.entrySeq = null;
    }

    public void builder(IControlParameter parameter, String entityNumber, BgControlData controlData,
                          BgControlScheme schema, boolean hasApplyField){
        // Returns before clear(), so invalid input leaves the previous call's results in place.
        if(parameter == null
                || StringUtils.isEmpty(entityNumber)
                || controlData == null
                || controlData.getBizModel() == null
                || schema == null){
            return;
        }
        clear();

        // Missing dimension labels are joined with trailing commas and reported together in one
        // propValueIsNull call.
        StringBuilder checkStr  = new StringBuilder();
        if(StringUtils.isEmpty(schema.getOrgUnitFields())){
            checkStr.append(ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-common")).append(',');
        }
        if(StringUtils.isEmpty(schema.getAccountFields())){
            checkStr.append(ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-common")).append(',');
        }
        if(StringUtils.isEmpty(schema.getCurrencyFields())){
            checkStr.append(ResManager.loadKDString("币别", "OQLBuilder_2", "epm-eb-common")).append(',');
        }
        if(checkStr.length() > 0){
            ControlException.propValueIsNull(checkStr.toString());
        }

        // The set drops duplicate paths while keeping first-insertion order, so "id" and the bill
        // number field always lead the list.
        Set<String> select = new LinkedHashSet<>(128);
        select.add("id");
        select.add(parameter.getBizUtils().getBillNumberField(entityNumber));
        // org
        String prop_org = getProp(schema.getOrgUnitFields());
        // The label is only used when the path is empty; e.g. org path "org.id" gives number
        // "org.number" and alias "org.name".
        String prop_orgNumber = getNumberProp(ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-common"), prop_org);
        String prop_orgAlias = getAliasProp(ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-common"), prop_org);
        select.add(prop_org);
        select.add(prop_orgNumber);
        select.add(prop_orgAlias);
        getProps().put(OQLBuilder.orgUnit, prop_org);
        getProps().put(OQLBuilder.orgUnitNum, prop_orgNumber);
        getProps().put(OQLBuilder.orgUnitAlias, prop_orgAlias);
        // org extend
        String prop_org_ext = schema.getOrgUnitExtFields();
        // Extension fields are not passed through getProp, so only the number and alias helpers
        // lower-case them; the raw value goes into select.
        if (StringUtils.isNotEmpty(prop_org_ext)) {
            String prop_org_extNumber = getNumberProp(ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-common"), prop_org_ext);
            String prop_org_extAlias = getAliasProp(ResManager.loadKDString("组织", "OQLBuilder_0", "epm-eb-common"), prop_org_ext);
            select.add(prop_org_ext);
            select.add(prop_org_extNumber);
            select.add(prop_org_extAlias);
            getProps().put(OQLBuilder.orgUnit + OQLBuilder.Ext, prop_org_ext);
            getProps().put(OQLBuilder.orgUnitNum + OQLBuilder.Ext, prop_org_extNumber);
            getProps().put(OQLBuilder.orgUnitAlias + OQLBuilder.Ext, prop_org_extAlias);

            getExtProps().add(prop_org_ext);
            getExtProps().add(prop_org_extNumber);
            getExtProps().add(prop_org_extAlias);
        }

        // bizItem
        String prop_bizItem = getProp(schema.getAccountFields());
        String prop_bizItemNumber = getNumberProp(ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-common"), prop_bizItem);
        String prop_bizItemAlias = getAliasProp(ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-common"), prop_bizItem);
        select.add(prop_bizItem);
        select.add(prop_bizItemNumber);
        select.add(prop_bizItemAlias);
        getProps().put(OQLBuilder.bizItem, prop_bizItem);
        getProps().put(OQLBuilder.bizItemNum, prop_bizItemNumber);
        getProps().put(OQLBuilder.bizItemAlias, prop_bizItemAlias);
        //bizItem extend
        String prop_bizItem_ext = schema.getAccountExtFields();
        if (StringUtils.isNotEmpty(prop_bizItem_ext)) {
            String prop_bizItemNumber_ext = getNumberProp(ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-common"), prop_bizItem_ext);
            String prop_bizItemAlias_ext = getAliasProp(ResManager.loadKDString("科目", "OQLBuilder_1", "epm-eb-common"), prop_bizItem_ext);
            select.add(prop_bizItem_ext);
            select.add(prop_bizItemNumber_ext);
            select.add(prop_bizItemAlias_ext);
            getProps().put(OQLBuilder.bizItem + OQLBuilder.Ext, prop_bizItem_ext);
            getProps().put(OQLBuilder.bizItemNum + OQLBuilder.Ext, prop_bizItemNumber_ext);
            getProps().put(OQLBuilder.bizItemAlias + OQLBuilder.Ext, prop_bizItemAlias_ext);

            getExtProps().add(prop_bizItem_ext);
            getExtProps().add(prop_bizItemNumber_ext);
            getExtProps().add(prop_bizItemAlias_ext);
        }

        // Currency
        String prop_currency = getProp(schema.getCurrencyFields());
        String prop_currencyNumber = getNumberProp(ResManager.loadKDString("币别", "OQLBuilder_2", "epm-eb-common"), prop_currency);
        String prop_currencyAlias = getAliasProp(ResManager.loadKDString("币别", "OQLBuilder_2", "epm-eb-common"), prop_currency);
        select.add(prop_currency);
        select.add(prop_currencyNumber);
        select.add(prop_currencyAlias);
        getProps().put(OQLBuilder.currency, prop_currency);
        getProps().put(OQLBuilder.currencyNum, prop_currencyNumber);
        getProps().put(OQLBuilder.currencyAlias, prop_currencyAlias);
        // Currency extend
        String prop_currency_ext = schema.getCurrencyExtFields();
        if (StringUtils.isNotEmpty(prop_currency_ext)) {
            String prop_currencyNumber_ext = getNumberProp(ResManager.loadKDString("币别", "OQLBuilder_2", "epm-eb-common"), prop_currency_ext);
            String prop_currencyAlias_ext = getAliasProp(ResManager.loadKDString("币别", "OQLBuilder_2", "epm-eb-common"), prop_currency_ext);
            select.add(prop_currency_ext);
            select.add(prop_currencyNumber_ext);
            select.add(prop_currencyAlias_ext);
            getProps().put(OQLBuilder.currency + OQLBuilder.Ext, prop_currency_ext);
            getProps().put(OQLBuilder.currencyNum + OQLBuilder.Ext, prop_currencyNumber_ext);
            getProps().put(OQLBuilder.currencyAlias + OQLBuilder.Ext, prop_currencyAlias_ext);

            getExtProps().add(prop_currency_ext);
            getExtProps().add(prop_currencyNumber_ext);
            getExtProps().add(prop_currencyAlias_ext);
        }

        //Period
        String prop_period = schema.getPeriodFields().toLowerCase(Locale.getDefault());
        select.add(prop_period);
        getProps().put(OQLBuilder.bizTime, prop_period);


        // changeType
        if (!controlData.getBizModel().isEBByModel()) {
            String prop_ct = schema.getChangeTypeField();
            if (StringUtils.isNotEmpty(prop_ct)) {
                prop_ct = prop_ct.toLowerCase(Locale.getDefault());
                String prop_ctNumber = getNumberProp(ResManager.loadKDString("变动类型", "OQLBuilder_3", "epm-eb-common"), prop_ct);
                String prop_ctAlias = getAliasProp(ResManager.loadKDString("变动类型", "OQLBuilder_3", "epm-eb-common"), prop_ct);
                select.add(prop_ct);
                select.add(prop_ctNumber);
                select.add(prop_ctAlias);
                getProps().put(OQLBuilder.changeType, prop_ct);
                getProps().put(OQLBuilder.changeTypeNum, prop_ctNumber);
                getProps().put(OQLBuilder.changeTypeAlias, prop_ctAlias);
                // changType extend
                String prop_ct_ext = schema.getChangeTypeExtField();
                if (StringUtils.isNotEmpty(prop_ct_ext)) {
                    String prop_ctNumber_ext = getNumberProp(ResManager.loadKDString("变动类型", "OQLBuilder_3", "epm-eb-common"), prop_ct_ext);
                    String prop_ctAlias_ext = getAliasProp(ResManager.loadKDString("变动类型", "OQLBuilder_3", "epm-eb-common"), prop_ct_ext);
                    select.add(prop_ct_ext);
                    select.add(prop_ctNumber_ext);
                    select.add(prop_ctAlias_ext);
                    getExtProps().add(prop_ct_ext);
                    getExtProps().add(prop_ctNumber_ext);
                    getExtProps().add(prop_ctAlias_ext);
                }
            }
        }


        //用户自定义
        Iterator<Map.Entry<String, String>> iterator = schema.getUserDefendPropMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String prop_userDefend = entry.getValue();
            if (StringUtils.isNotEmpty(prop_userDefend)) {
                prop_userDefend = getProp(prop_userDefend);

                String prop_userDefendNumber = getNumberProp("useDefined Prop", prop_userDefend);
                String prop_userDefendAlias = getAliasProp("useDefined Prop", prop_userDefend);
                
                select.add(prop_userDefend);
                select.add(prop_userDefendNumber);
                select.add(prop_userDefendAlias);

                getProps().put(entry.getKey(), prop_userDefend);
                getProps().put(entry.getKey() + OQLBuilder.Num, prop_userDefendNumber);
                getProps().put(entry.getKey() + OQLBuilder.Alias, prop_userDefendAlias);
             }
        }

        //待读取申请号字段或者用于子单据业务单据上的关联字段，子单据读取时父单据上的关联字段
        if(hasApplyField && parameter.getDataManager().getApplyFields() != null){
            for(String field : parameter.getDataManager().getApplyFields())
                if(StringUtils.isNotEmpty(field)){
                    select.add(field);
                    if(field.indexOf('.') > 0){
                        entryProp = getEntryId(field);
                        entrySeq = getEntrySeq(field);
                    }
                }
        }
        // General-ledger vouchers also need the entry account's dc and the entry's entrydc values,
        // under fixed keys.
        if("gl_voucher".equals(entityNumber)) {
            getProps().put(OQLBuilder.entry_account_dc, "entries.account.dc");
            getProps().put(OQLBuilder.entry_dc, "entries.entrydc");
            select.add("entries.account.dc");
            select.add("entries.entrydc");
        }
        // filter
        if (parameter.getControlManager().isStandard()) {
            builder.add(new QFilter("id", "=", Long.parseLong(parameter.getBizId())));
        }else {
            builder.add( new QFilter("id", "=", parameter.getBizId()));
        }
        // The scheme filter's condition properties are selected so rows can be checked against it
        // after loading.
        if(schema.getFilter() != null){
            builder.add(schema.getFilter());
            select.addAll(schema.getCondProperty());
        }
        
        // Added after the filter step; if the path is already in the set, it keeps its earlier
        // position.
        if(entryProp != null){
            select.add(entryProp);
            getProps().put(OQLBuilder.entryId_prop, entryProp);
        }
        if(entrySeq != null){
            select.add(entrySeq);
            getProps().put(OQLBuilder.entrySeq_prop, entrySeq);
        }
        // Joins in set order; e.g. {"id", "billno", "org"} gives "id,billno,org".
        this.fields = String.join(",", select);
    }

    /**
     * Keeps everything before the last dot and appends ".id", e.g. "entryentity.applyno" gives
     * "entryentity.id". The caller must pass a path that contains a dot.
     */
    private String getEntryId(String applyProp){
        if(applyProp == null){
            return null;
        }
        int index = applyProp.lastIndexOf('.');
        return applyProp.substring(0, index) + ".id";
    }
    private String getEntrySeq(String applyProp){
        if(applyProp == null){
            return null;
        }
        int index = applyProp.lastIndexOf('.');
        return applyProp.substring(0, index) + ".seq";
    }

    /**
     * Lower-cases every path except those starting with "entries.assgrp", which keep their case.
     */
    private String getProp(String property){
        if (property.startsWith("entries.assgrp")) {
            return property;
        }
        return property.toLowerCase(Locale.getDefault());
    }

    /**
     * Reports propType through propValueIsNull when the path is empty, then delegates to the
     * static form.
     */
    private String getNumberProp(String propType, String propValue) throws KDBizException{
        if(StringUtils.isEmpty(propValue)){
            ControlException.propValueIsNull(propType);
        }
        return getNumberProp(propValue);
    }

    /**
     * Returns null for null input. ".id" becomes ".number", e.g. "org.id" gives "org.number", and
     * a path already ending in number is returned unchanged. "org" gets ".number" appended to
     * become "org.number".
     */
    public static String getNumberProp(String propValue) {
        if (propValue == null) return null;

        String propNumber = null;
        propValue = propValue.startsWith("entries.assgrp") ? propValue : propValue.toLowerCase(Locale.getDefault());
        if(propValue.endsWith(".number")) {
            propNumber = propValue;
        }else if(propValue.endsWith(".longnumber")) {
            propNumber = propValue;
        }else if(propValue.endsWith(".id")){
            // replace only the trailing ".id"
            propNumber = propValue.substring(0, propValue.length() - ".id".length()) + ".number";
        } else if(propValue.endsWith("number")) {
            propNumber = propValue;
        }else{
            propNumber = propValue + ".number";
        }

        return propNumber;
    }

    private String getAliasProp(String propType, String propValue) throws KDBizException{
        if(StringUtils.isEmpty(propValue)){
            ControlException.propValueIsNull(propType);
        }
        return getAliasProp(propValue);
    }

    /**
     * Returns null for null input. ".number", ".longnumber" and ".id" are cut off and replaced by
     * ".name", so "org.longnumber" gives "org.name". A bare path gets ".name" appended.
     */
    public static String getAliasProp(String propValue) {
        if (propValue == null) return null;

        String propAlias;
        propValue = propValue.startsWith("entries.assgrp") ? propValue : propValue.toLowerCase(Locale.getDefault());
        // replace only the trailing suffix with ".name"
        if(propValue.endsWith(".number")) {
            propAlias = propValue.substring(0, propValue.length() - ".number".length()) + ".name";
        }else if(propValue.endsWith(".longnumber")) {
            propAlias = propValue.substring(0, propValue.length() - ".longnumber".length()) + ".name";
        }else if(propValue.endsWith(".id")){
            propAlias = propValue.substring(0, propValue.length() - ".id".length()) + ".name";
        } else if(propValue.endsWith("number")) {
            // Replaces every occurrence of "number", not just the last one, e.g. "billnumber"
            // gives "billname".
            propAlias = propValue.replaceAll("number","name");
        } else {
            propAlias = propValue + ".name";
        }

        return propAlias;
    }
}
