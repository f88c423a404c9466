// Stand-in for the host platform: the code rule service. A number is the entity's prefix (the entity number in
// capitals, without its app prefix), the day (yyyyMMdd) and a four-digit serial; numbers that the entity's
// stored records already use (number or billno) are skipped. An entity whose registry line says @coderule=serial
// gets a bare ten-digit serial.
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRules implements ICodeRuleService {
    private static final CodeRules INSTANCE = new CodeRules();
    private final Map<String, Integer> serials = new ConcurrentHashMap<>();

    private CodeRules() {
    }

    public static CodeRules get() {
        return INSTANCE;
    }

    public synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String name = entityNumber == null ? "BILL" : entityNumber;
        FormRegistry.FormDef def = FormRegistry.get(name);
        if (def != null && "serial".equals(def.codeRule)) {
            return String.format("%010d", serials.merge(name, 1, Integer::sum));
        }
        int us = name.indexOf('_');
        String prefix = (us >= 0 ? name.substring(us + 1) : name).toUpperCase();
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Set<Object> used = new HashSet<>();
        for (DynamicObject d : EntityStore.list(name)) {
            used.add(d.values().get("number"));
            used.add(d.values().get("billno"));
        }
        String key = prefix + day;
        String number;
        do {
            int serial = serials.merge(key, 1, Integer::sum);
            number = key + String.format("%04d", serial);
        } while (used.contains(number));
        return number;
    }
}
