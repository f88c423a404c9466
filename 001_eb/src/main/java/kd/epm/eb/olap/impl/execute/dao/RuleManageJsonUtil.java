package kd.epm.eb.olap.impl.execute.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes the JSON a business rule stores: its scope conditions (usescope) and the
 * members of its formula items (dimenstionjsonfix).
 */
public class RuleManageJsonUtil {

    private RuleManageJsonUtil() {
    }

    /**
     * The scope conditions stored as a JSON list. Text of another form (the older map of
     * condition lists) is refused with an exception.
     */
    public static List<FormulaCondition> getConditions2(String json) {
        // Blank text gives an empty list, never null.
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>(0);
        }
        // Only the first non-blank character is checked: the older map form starts with '{' and is
        // refused here, while malformed text after '[' fails in the parser.
        if (!json.trim().startsWith("[")) {
            throw new IllegalArgumentException("scope is not a condition list: " + json);
        }
        return JSON.parseArray(json, FormulaCondition.class);
    }

    /**
     * The scope conditions of the older form: a JSON map of condition lists (condition0,
     * condition1, ...).
     */
    public static Map<String, List<FormulaCondition>> getConditions(String json) {
        Map<String, List<FormulaCondition>> conditions = new LinkedHashMap<>(4);
        if (StringUtils.isBlank(json)) {
            return conditions;
        }
        JSONObject map = JSON.parseObject(json);
        for (String key : map.keySet()) {
            JSONArray list = map.getJSONArray(key);
            // A key whose value is null still appears in the result, with an empty list. Keys
            // follow the order of the parsed object.
            conditions.put(key, list == null ? new ArrayList<>(0) : list.toJavaList(FormulaCondition.class));
        }
        return conditions;
    }

    public static String writeValueAsString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * The members of a formula item: the stored list of members, or an item with its members
     * under refDimMembers.
     */
    public static FormulaMemberPojo getRefDimMembers(String json) {
        FormulaMemberPojo pojo = new FormulaMemberPojo();
        List<DimMemberPojo> refDimMembers = new ArrayList<>(8);
        // The list is set before any parsing, so blank text still gives a pojo with an empty,
        // non-null member list.
        pojo.setRefDimMembers(refDimMembers);
        if (StringUtils.isBlank(json)) {
            return pojo;
        }
        String text = json.trim();
        List<FormulaMemberDto> members;
        // Both stored forms are accepted. An object without refDimMembers gives no members rather
        // than an error.
        if (text.startsWith("[")) {
            members = JSON.parseArray(text, FormulaMemberDto.class);
        } else {
            JSONArray list = JSON.parseObject(text).getJSONArray("refDimMembers");
            members = list == null ? new ArrayList<>(0) : list.toJavaList(FormulaMemberDto.class);
        }
        // Only these six fields are carried over; any other field of a stored member is dropped.
        for (FormulaMemberDto member : members) {
            DimMemberPojo dimMember = new DimMemberPojo();
            dimMember.setId(member.getId());
            dimMember.setNumber(member.getNumber());
            dimMember.setName(member.getName());
            dimMember.setLongNumber(member.getLongNumber());
            dimMember.setDimNumber(member.getDimNumber());
            dimMember.setDimShortNumber(member.getDimShortNumber());
            refDimMembers.add(dimMember);
        }
        return pojo;
    }

    /**
     * The members of a formula item in the stored form, a JSON list of members.
     */
    public static String writeInfoAsString(FormulaMemberPojo pojo) {
        List<FormulaMemberDto> members = new ArrayList<>(8);
        // A null pojo or a null member list is written as "[]".
        if (pojo != null && pojo.getRefDimMembers() != null) {
            for (DimMemberPojo dimMember : pojo.getRefDimMembers()) {
                FormulaMemberDto member = new FormulaMemberDto();
                member.setId(dimMember.getId());
                member.setNumber(dimMember.getNumber());
                member.setName(dimMember.getName());
                member.setLongNumber(dimMember.getLongNumber());
                member.setDimNumber(dimMember.getDimNumber());
                member.setDimShortNumber(dimMember.getDimShortNumber());
                members.add(member);
            }
        }
        // The output is always the plain list form, so text read from the refDimMembers object
        // form is written back as a list.
        return JSON.toJSONString(members);
    }

    /**
     * The members of a formula item in the older stored form, a JSON list of member objects
     * such as [{"name":"...","id":"163769512","number":"DEBIT","dimNum":"Account"}], as rows of
     * a collection whose properties are the keys found; null for blank text.
     */
    public static DynamicInfoCollection getDyInfoCollection(String json) {
        if (StringUtils.isBlank(json)) {
            // Null rather than an empty collection, so callers must check before use.
            return null;
        }
        JSONArray list = JSON.parseArray(json);
        // The properties are the union of the keys of all members, in first-seen order. A member
        // that lacks a key leaves that property unset in its row.
        Set<String> props = new LinkedHashSet<>(8);
        for (int i = 0; i < list.size(); i++) {
            props.addAll(list.getJSONObject(i).keySet());
        }
        DynamicInfoCollection info = new DynamicInfoCollection("formulaMembers", props.toArray(new String[0]));
        for (int i = 0; i < list.size(); i++) {
            JSONObject member = list.getJSONObject(i);
            DynamicInfoCollection.InfoObject row = info.addInfo();
            for (Map.Entry<String, Object> entry : member.entrySet()) {
                row.setValueByPropName(entry.getKey(), entry.getValue());
            }
        }
        return info;
    }

    /**
     * The rows of the collection in the older stored form, a JSON list of member objects.
     */
    public static String writeInfoAsString(DynamicInfoCollection info) {
        // One map per row, in row order.
        List<Map<String, Object>> members = new ArrayList<>(info.getValues().size());
        for (DynamicInfoCollection.InfoObject row : info.getValues()) {
            members.add(row.toMap());
        }
        return JSON.toJSONString(members);
    }
}
