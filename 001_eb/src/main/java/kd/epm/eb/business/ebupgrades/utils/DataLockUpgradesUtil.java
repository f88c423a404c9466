/*
 * Converts a data-lock period bitmask from the old period layout into the new one.
 * getSortOldPeriodData loads the old period members from the model context, drops the root member
 * and sorts the rest into fiscal order. getNewPeriodInteger then reads the old integer's binary
 * digits against that sorted list, so the list passed in should come from getSortOldPeriodData. It
 * marks each selected period and all of its descendants, marks parents whose children are all
 * marked, and re-encodes 19 flags in the order given by BgmdDataLockPeriodPolymer.getPeriodNumber.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockPeriodPolymer;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class DataLockUpgradesUtil {
    private static final Log log = LogFactory.getLog(DataLockUpgradesUtil.class);

    /**
     * Parent periods checked by dealNoLeafPeriodSelect; quarters come before halves and yeartotal,
     * so a parent completed earlier in the pass can count towards a later one.
     */
    private static final List<String> periodNoLeafs = Arrays.asList("q1", "q2", "q3", "q4", "hf1", "hf2", "yeartotal");

    /**
     * Each parent is placed ahead of its children: yeartotal 1, hf1 2, q1 3, m01 to m03 4 to 6,
     * then q2 7, and so on up to m12 19.
     */
    private static final Map<String, Integer> periodSortMap = new LinkedHashMap<>(16);


    static {
        periodSortMap.put("yeartotal", 1);
        periodSortMap.put("hf1", 2);
        periodSortMap.put("q1", 3);
        periodSortMap.put("m01", 4);
        periodSortMap.put("m02", 5);
        periodSortMap.put("m03", 6);
        periodSortMap.put("q2", 7);
        periodSortMap.put("m04", 8);
        periodSortMap.put("m05", 9);
        periodSortMap.put("m06", 10);
        periodSortMap.put("hf2", 11);
        periodSortMap.put("q3", 12);
        periodSortMap.put("m07", 13);
        periodSortMap.put("m08", 14);
        periodSortMap.put("m09", 15);
        periodSortMap.put("q4", 16);
        periodSortMap.put("m10", 17);
        periodSortMap.put("m11", 18);
        periodSortMap.put("m12", 19);
    }

    public static DataLockUpgradesUtil getInstance() {
        return new DataLockUpgradesUtil();
    }


    public Integer getNewPeriodInteger(Integer periodInteger, List<DynamicObject> oldPeriodData) {
        if (oldPeriodData == null) {
            throw new KDBizException("getOldPeriodData error!");
        }
        Map<String, Character> map = new HashMap<>(16);
        String binaryString = Integer.toBinaryString(periodInteger);
        char[] chars = binaryString.toCharArray();
        List<String> oldPeriodNumbers = new ArrayList<>(oldPeriodData.size());
        for (DynamicObject oldPeriodDatum : oldPeriodData) {
            String number = oldPeriodDatum.getString("number").toLowerCase();
            oldPeriodNumbers.add(number);
        }

        // Digit 0 is the leading marker bit, so the first sorted period reads chars[1], the second
        // chars[2], and so on.
        int j = 1;
        for (String number : oldPeriodNumbers) {
            if ('1' == chars[j]) {

                // Only the part after the first underscore is used as the period key, lower-cased
                // above.
                String periodNumber = number.split("_")[1];

                if(!map.containsKey(periodNumber)) {

                    map.put(periodNumber, '1');

                    // Selecting a parent implies every descendant is selected too.
                    fillChildren(map,periodNumber);

                }

            }
            j++;
        }

        dealNoLeafPeriodSelect(map);

        // The leading "1" keeps leading zero flags when the string is parsed; for example, with
        // only the last flag set, "1" plus eighteen zeros plus "1" parses to 524289.
        StringBuilder newPeriodStr = new StringBuilder("1");

        for (int i = 0; i < 19; i++) {
            String periodNumber = BgmdDataLockPeriodPolymer.getPeriodNumber(i);

            Character character = map.get(periodNumber);

            newPeriodStr.append(character != null && '1' == character ? '1' : '0');
        }
        return Integer.parseInt(newPeriodStr.toString(), 2);
    }

    /**
     * Only keys are tested, and every stored value is '1'; a null children array ends the whole
     * pass, not just that entry.
     */
    private void dealNoLeafPeriodSelect(Map<String, Character> map) {

        for (String periodNoLeaf : periodNoLeafs) {

            Set<String> keys = map.keySet();
            String[] periodChildren = BgmdDataLockPeriodPolymer.getPeriodChildren(periodNoLeaf);

            if (periodChildren == null) {
                return;
            }
            if (keys.containsAll(Arrays.asList(periodChildren))) {
                map.put(periodNoLeaf, '1');
            }
        }
    }

    public List<DynamicObject> getSortOldPeriodData(ModelContext modelContext) {

        OldDataContext oldPeriodData = modelContext.getOldDataContext(SysDimensionEnum.Period.getMemberTreemodel());
        if (oldPeriodData == null) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> oldData = oldPeriodData.getOldData();

        // The root member "period" has no part after an underscore, so it must be removed before
        // the comparator splits numbers.
        oldData.removeIf(e -> "period".equals(e.getString("number").toLowerCase()));

        oldData.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Integer sortIndex1 = periodSortMap.get(o1.getString("number").split("_")[1].toLowerCase());
                Integer sortIndex2 = periodSortMap.get(o2.getString("number").split("_")[1].toLowerCase());
                return sortIndex1 - sortIndex2;
            }
        });
        return oldData;
    }

    /**
     * Recurses depth-first, so selecting yeartotal marks every period beneath it.
     */
    private void fillChildren(Map<String, Character> map, String periodNumber) {

        String[] periodChildren = BgmdDataLockPeriodPolymer.getPeriodChildren(periodNumber);
        if (periodChildren != null) {
            for (String periodChild : periodChildren) {
                map.put(periodChild, '1');

                fillChildren(map,periodChild);
            }
        }

    }


}
