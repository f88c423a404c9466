/*
 * Two shared fixed pools of four threads each, created once when the class is loaded: one for
 * component queries, one for sandbox comparison.
 */
package kd.epm.eb.business.analysiscanvas.query;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 分析画布的计算线程池
 */
public class AnalysisPools {

    /**
     * 组件取数计算
     */
    public static final ThreadPool ITEM_CALC_POOL = ThreadPools.newFixedThreadPool("epm-eb-analysiscanvas-item-calc", 4);

    /**
     * 沙盘对比计算
     */
    public static final ThreadPool COMPARE_POOL = ThreadPools.newFixedThreadPool("epm-eb-analysiscanvas-compare", 4);

    private AnalysisPools() {
    }
}
