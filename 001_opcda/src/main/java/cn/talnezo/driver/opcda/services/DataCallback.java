/*
 * Receives, for one device, the state read for each of its items on every collect cycle.
 */
package cn.talnezo.driver.opcda.services;

import cn.talnezo.driver.opcda.models.Config;

import io.github.talnezo.sdk.driver.config.Device;

import java.util.Map;

import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;

public interface DataCallback {

    void onChange(Device<Config> device, Map<Item, ItemState> result);
}
