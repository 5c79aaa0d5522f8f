/*
 * Scheduled executor for data-collection jobs that takes its core thread count and then sets its
 * maximum pool size.
 */
package cn.talnezo.driver.opcua.service;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 数据采集任务的线程池
 */
public class CustomScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public CustomScheduledThreadPoolExecutor(int core, int max) {
        super(core);
        setMaximumPoolSize(max);
    }
}
