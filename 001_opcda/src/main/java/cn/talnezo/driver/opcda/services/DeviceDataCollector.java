/*
 * Callback that receives one collected Point at a time.
 */
package cn.talnezo.driver.opcda.services;

import io.github.talnezo.sdk.driver.model.Point;

@FunctionalInterface
public interface DeviceDataCollector {

    void onCollect(Point point);
}
