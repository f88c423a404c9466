package kd.epm.eb.business.examinev2.cache;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class ExamineCacheContext {
    private static final String CURRENT = "eb_examine_cache";

    /**
     * A request holds one cache at a time; asking for another model reloads the list from redis and
     * replaces it, so alternating models reloads each time.
     */
    public static synchronized ExamineCache getOrCreate(long modelId) {
        ExamineCache examineCache = get();
        // 如果不存在 或 不同的模型 则创建
        if (examineCache == null || modelId != examineCache.modelId) {
            examineCache = create(modelId);
        }

        return examineCache;
    }

    private static ExamineCache create(long modelId) {
        List<ExamineDto> examineDtoList = ExamineServiceImpl.getInstance().listExamineFromRedis(modelId);
        ExamineCache examineCache = ExamineCache.init(modelId, examineDtoList.size());
        for (ExamineDto examineDto : examineDtoList) {
            examineCache.addExamine(examineDto);
        }
        ThreadCache.put(CURRENT, examineCache);
        return examineCache;
    }

    private static ExamineCache get() {
        return (ExamineCache) ThreadCache.get(CURRENT);
    }
}
