package kd.epm.eb.common.dao.formula.service;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Model;

/**
 * One account formula of a business rule, {@code left = right}, where the left side names the
 * target cell, e.g. {@code v('Account@A01')=v('Account@A02')*2}. It gives the computing command
 * its expression (the right side), its target (the left side) and its dimension filter.
 */
public class FelExpress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final Long modelId;
    private final String modelNumber;
    private final String script;
    private final boolean templateExecute;

    public FelExpress(String id, String name, Long modelId, String modelNumber, String script,
                      boolean templateExecute) {
        this.id = id;
        this.name = name;
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        // A null script becomes empty and the text is trimmed, so assignAt and the substrings
        // below never see null or surrounding blanks.
        this.script = script == null ? "" : script.trim();
        this.templateExecute = templateExecute;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * Whether the formula runs on a template's submit (then aggregated members it reads are
     * aggregated first).
     */
    public boolean isTemplateExecute() {
        return templateExecute;
    }

    /**
     * The target of the formula: the text left of its assignment '='.
     */
    public String getExpressLeft() {
        int at = assignAt(script);
        // A script with no assignment has an empty left side, so leftMembers fixes no dimension.
        return at < 0 ? "" : script.substring(0, at).trim();
    }

    /**
     * The expression that gives the value: the text right of its assignment '=' (the whole script
     * when it has none).
     */
    public String getExpression() {
        int at = assignAt(script);
        return at < 0 ? script : script.substring(at + 1).trim();
    }

    /**
     * The members the formula runs on, by dimension number: the calculation range given, kept to
     * the model's dimensions, with each dimension the left side names fixed to its member. Null when
     * a dimension of the range has no member (nothing to calculate).
     */
    public Map<String, Set<String>> getDimensionFilter(Model model, Map<String, Set<String>> members) {
        Map<String, Set<String>> filter = new LinkedHashMap<>(16);
        if (members != null) {
            for (Map.Entry<String, Set<String>> entry : members.entrySet()) {
                // Dimensions the model does not know are dropped before the empty check, so they
                // never make the filter null. With no model, every entry is kept.
                if (model != null && model.getDimension(entry.getKey()) == null) {
                    continue;
                }
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    // One known dimension with no members means there is nothing to calculate.
                    return null;
                }
                filter.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
            }
        }
        // The left side wins over the range. For v('Account@A01')=..., Account becomes {A01}
        // whatever the range gave.
        for (Map.Entry<String, String> target : leftMembers().entrySet()) {
            filter.put(target.getKey(), new LinkedHashSet<>(Collections.singleton(target.getValue())));
        }
        return filter;
    }

    /**
     * The dimension and member pairs of the left side: v('Dim@Member,Dim2.Member2').
     */
    private Map<String, String> leftMembers() {
        Map<String, String> result = new LinkedHashMap<>(8);
        String left = getExpressLeft();
        // Only the text between the first and the last quote is read; without quotes, the whole
        // left side is.
        int open = left.indexOf('\'');
        int close = left.lastIndexOf('\'');
        if (open >= 0 && close > open) {
            left = left.substring(open + 1, close);
        }
        for (String part : left.split(",")) {
            String ref = part.trim();
            // An '@' takes precedence; '.' is used only in a part without one. "Dim.M" and "Dim@M"
            // both give Dim to M.
            int at = ref.contains("@") ? ref.indexOf('@') : ref.indexOf('.');
            // Parts with an empty dimension or an empty member, such as "@M" or "Dim@", are
            // skipped.
            if (at > 0 && at < ref.length() - 1) {
                result.put(ref.substring(0, at).trim(), ref.substring(at + 1).trim());
            }
        }
        return result;
    }

    /**
     * The index of the assignment '=' (not part of ==, >=, <=, !=), or -1.
     */
    private static int assignAt(String text) {
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                // An '=' inside quotes is member text, not the assignment.
                quoted = !quoted;
            } else if (c == '=' && !quoted) {
                char before = i > 0 ? text.charAt(i - 1) : ' ';
                char after = i + 1 < text.length() ? text.charAt(i + 1) : ' ';
                // For "a>=b", "a==b" and "a!=b" no '=' qualifies. For "x = y*2", the index of that
                // '=' is returned.
                if (after != '=' && before != '=' && before != '<' && before != '>' && before != '!') {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return script;
    }
}
