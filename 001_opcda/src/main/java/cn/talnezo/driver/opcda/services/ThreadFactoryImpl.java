/*
 * Names each new pool thread OpcDa-Pool-N, where N counts up from 1 separately for each factory
 * instance.
 */
package cn.talnezo.driver.opcda.services;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 为线程池的线程命名
 */
public class ThreadFactoryImpl implements ThreadFactory {

    private final AtomicInteger counter = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "OpcDa-Pool-" + counter.incrementAndGet());
    }
}
