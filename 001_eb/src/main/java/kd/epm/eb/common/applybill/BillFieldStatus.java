/*
 * Gathers UI state as four insertion-ordered key sets. Callers fill the sets through the add
 * methods and read them through the getters, which return the live sets, not copies.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 申报单界面控件状态的收集：要显示、隐藏、锁定的控件，以及要锁定的分录列。同一控件后设的显示/隐藏覆盖先设的。
 */
public class BillFieldStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Show and hide stay disjoint because each add removes the key from the other set first, e.g.
     * addHideKeys("a") then addShowKeys("a") leaves "a" only in showKeys.
     */
    private final Set<String> showKeys = new LinkedHashSet<>(16);
    private final Set<String> hideKeys = new LinkedHashSet<>(16);
    private final Set<String> disableKeys = new LinkedHashSet<>(16);
    private final Set<String> columnDisableKeys = new LinkedHashSet<>(16);

    public void addShowKeys(String... keys) {
        for (String key : keys) {
            hideKeys.remove(key);
            showKeys.add(key);
        }
    }

    public void addHideKeys(String... keys) {
        for (String key : keys) {
            showKeys.remove(key);
            hideKeys.add(key);
        }
    }

    /**
     * Disable keys are never removed here, and a repeated key is kept once.
     */
    public void addDisableKeys(String... keys) {
        Collections.addAll(disableKeys, keys);
    }

    /**
     * Takes a plain array rather than varargs, and Collections.addAll throws NullPointerException
     * on a null array.
     */
    public void addColumnDisableKeys(String[] keys) {
        Collections.addAll(columnDisableKeys, keys);
    }

    public Set<String> getShowKeys() {
        return showKeys;
    }

    public Set<String> getHideKeys() {
        return hideKeys;
    }

    public Set<String> getDisableKeys() {
        return disableKeys;
    }

    public Set<String> getColumnDisableKeys() {
        return columnDisableKeys;
    }
}
