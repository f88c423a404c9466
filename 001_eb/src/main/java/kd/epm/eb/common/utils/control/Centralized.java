/*
 * Builds a serializable in-memory copy of a saved centralized control scheme: its id, number,
 * business model, control dimension, control accounts, and one CentEntry for each
 * organisation-range row, keyed by that row's id. The saved member lists are "@"-joined strings
 * that numbers splits into ordered sets. The top-level getters return read-only views. Each
 * CentEntry's range sets, however, are handed out as they are and can be changed by callers.
 */
package kd.epm.eb.common.utils.control;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 归口管控方案（eb_centralized_entity）：控制科目、管控维度、业务模型，以及各个归口组织的适用范围。
 * 多个成员以 "@" 连接保存；一个范围成员可带 "#说明" 后缀。
 */
public class Centralized implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private Long busModelId;
    private String dimNumber;
    private final Set<String> accounts = new LinkedHashSet<>();
    private final Map<Long, CentEntry> entries = new LinkedHashMap<>();

    /** A scheme as saved: number, bussmodel, account, dimension and its orgrange entry. */
    public static Centralized of(DynamicObject scheme) {
        Centralized centralized = new Centralized();
        centralized.id = IDUtils.toLong(scheme.getPkValue());
        centralized.number = scheme.getString("number");
        DynamicObject bussModel = scheme.getDynamicObject("bussmodel");
        // A missing business model is kept as 0, not null.
        centralized.busModelId = bussModel == null ? 0L : IDUtils.toLong(bussModel.getPkValue());
        DynamicObject dimension = scheme.getDynamicObject("dimension");
        // With no dimension chosen, the scheme controls by the entity dimension; that choice also
        // decides how each range row is read below.
        centralized.dimNumber = dimension == null ? SysDimensionEnum.Entity.getNumber() : dimension.getString("number");
        // Account numbers drop their "#" suffix; for example, "6601#note@6602" gives {6601, 6602}.
        centralized.accounts.addAll(numbers(scheme.getString("account"), true));
        boolean byEntity = SysDimensionEnum.Entity.getNumber().equals(centralized.dimNumber);
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("orgrange");
        if (rows != null) {
            for (DynamicObject row : rows) {
                DynamicObject entity = row.getDynamicObject("entity");
                // A range row without an entity is skipped, so it has no entry.
                if (entity == null) {
                    continue;
                }
                CentEntry entry = new CentEntry(IDUtils.toLong(entity.getPkValue()), entity.getString("number"), entity.getString("name"));
                // 按组织管控时组织范围就是维度范围；按其他维度管控时维度范围是该维度成员，组织范围另存
                if (byEntity) {
                    // Organisation numbers keep any "#" suffix, because dropSuffix is false;
                    // "A01#x" is stored as "A01#x".
                    entry.orgRange.addAll(numbers(row.getString("dimensionrange"), false));
                } else {
                    entry.bizRange.addAll(numbers(row.getString("dimensionrange"), true));
                    entry.orgRange.addAll(numbers(row.getString("entityrange"), false));
                }
                // The LinkedHashMap keeps the order of the rows; a second row with the same id
                // would replace the first.
                centralized.entries.put(IDUtils.toLong(row.getPkValue()), entry);
            }
        }
        return centralized;
    }

    private static Set<String> numbers(String joined, boolean dropSuffix) {
        Set<String> out = new LinkedHashSet<>();
        if (StringUtils.isNotEmpty(joined)) {
            for (String piece : joined.split("@")) {
                String p = piece.trim();
                if (dropSuffix && p.contains("#")) {
                    p = p.substring(0, p.indexOf('#'));
                }
                if (!p.isEmpty()) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Set<String> getAccounts() {
        // A read-only view, so changes go only through of.
        return Collections.unmodifiableSet(accounts);
    }

    public Map<Long, CentEntry> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    /**
     * 一个归口组织及其适用范围：组织范围（组织编码，可带 "#说明"）和维度范围（管控维度成员编码）。
     */
    public static class CentEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Long centOrgId;
        private final String centOrgNumber;
        private final String centOrgName;
        private final Set<String> orgRange = new LinkedHashSet<>();
        private final Set<String> bizRange = new LinkedHashSet<>();

        public CentEntry(Long centOrgId, String centOrgNumber, String centOrgName) {
            this.centOrgId = centOrgId;
            this.centOrgNumber = centOrgNumber;
            this.centOrgName = centOrgName;
        }

        /**
         * Returned as the live set, so changes by a caller change this entry.
         */
        public Set<String> getOrgRange() {
            return orgRange;
        }

        public Set<String> getBizRange() {
            return bizRange;
        }

        /** A new member of the centralized (归口) organisation. */
        public Member toCentOrgMember() {
            // Each call creates a new Member from this entry's organisation id, name and number.
            return new Member(centOrgId, centOrgName, centOrgNumber);
        }
    }
}
