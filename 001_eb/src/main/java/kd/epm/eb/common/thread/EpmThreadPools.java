/*
 * Fixed-size worker pools, created once when the class loads and shared as static fields. There is
 * a general pool of 8 threads, rule execution and data import pools of 4 each, and two export
 * pools of 2 and 4 threads.
 */
package kd.epm.eb.common.thread;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * The shared worker pools of the budgeting services.
 */
public class EpmThreadPools {

    public static final ThreadPool CommPools = ThreadPools.newFixedThreadPool("epm-eb-common", 8);
    public static final ThreadPool RULE_EXECUTION_POOL = ThreadPools.newFixedThreadPool("epm-eb-rule-execution", 4);
    public static final ThreadPool importDataThreadPool = ThreadPools.newFixedThreadPool("epm-eb-import-data", 4);
    public static final ThreadPool exportConsumerThreadPool = ThreadPools.newFixedThreadPool("epm-eb-export-consumer", 2);
    public static final ThreadPool exportConsumerExecuteThreadPool = ThreadPools.newFixedThreadPool("epm-eb-export-execute", 4);

    private EpmThreadPools() {
    }
}
