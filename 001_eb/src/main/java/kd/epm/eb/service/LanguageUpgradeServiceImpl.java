package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The language adaptation service ("LanguageUpgradeService"): names of models, dimensions and
 * dimension members brought in (e.g. by a model import) may lack a text in some of the platform's
 * languages; each such name gets, in the languages it lacks, its text of the default language (or
 * else its first text). Names that have every language are left as they are, so running it again
 * changes nothing.
 */
public class LanguageUpgradeServiceImpl {

    private static final Log log = LogFactory.getLog(LanguageUpgradeServiceImpl.class);
    private static final String NAME = "name";

    public UpgradeResult beforeExecuteSqlWithResult(String project, String version, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            int filled = 0;
            // A failure in one entity stops the remaining ones. Entities already handled stay
            // saved.
            for (String entity : entities()) {
                filled += adapt(entity);
            }
            result.setLog("multi-language names completed: " + filled);
        } catch (RuntimeException e) {
            log.error("LanguageUpgradeService failed", e);
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }
        return result;
    }

    /**
     * The model and dimension entities come first, then each system dimension's member entity.
     * Dimensions sharing one member entity add it only once.
     */
    private static List<String> entities() {
        List<String> entities = new ArrayList<>(20);
        entities.add("epm_model");
        entities.add("epm_dimension");
        for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
            if (!entities.contains(dimension.getMemberTreemodel())) {
                entities.add(dimension.getMemberTreemodel());
            }
        }
        return entities;
    }

    private static int adapt(String entity) {
        List<DynamicObject> changed = new ArrayList<>(16);
        // Every row of the entity is loaded with its id and name, with no filter.
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id," + NAME, null)) {
            Object value = row.get(NAME);
            if (!(value instanceof ILocaleString)) {
                // a plain text is one text for every language
                continue;
            }
            ILocaleString name = (ILocaleString) value;
            // The default language's text is used first, and the first available text only when it
            // is empty.
            String text = name.getItem(Lang.defaultLang().name());
            if (StringUtils.isEmpty(text)) {
                text = name.getLocaleValue();
            }
            // A name with no text at all has nothing to copy, so it is left unchanged.
            if (StringUtils.isEmpty(text)) {
                continue;
            }
            boolean lacking = false;
            // Every platform language is filled when empty, the default language included.
            for (Lang lang : Lang.values()) {
                if (StringUtils.isEmpty(name.getItem(lang.name()))) {
                    name.setItem(lang.name(), text);
                    lacking = true;
                }
            }
            if (lacking) {
                // The name is set again so that the row is saved with the filled texts.
                row.set(NAME, name);
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // This counts the rows changed, not the languages filled.
        return changed.size();
    }
}
