/*
 * Copies each service's characteristic list into its own ArrayList, keeping the order of the
 * services, so index i of the outer list is the i-th discovered service. The copy is made once at
 * construction, so later changes to the services do not reach it.
 */
package com.valrovan.damingecg.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The characteristics of a connected patch, grouped by service in the order the GATT lists them.
 */
public class GattServicesInfo {

    private final ArrayList<ArrayList<BluetoothGattCharacteristic>> hierarchicalGattCharacteristicsList =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * @param services  the discovered services; null (no connection yet) gives empty lists
     * @param resources may be null: the lists carry no display names
     */
    public GattServicesInfo(List<BluetoothGattService> services, Resources resources) {
        // Returns with the outer list empty, never null.
        if (services == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            hierarchicalGattCharacteristicsList.add(
                    new ArrayList<BluetoothGattCharacteristic>(service.getCharacteristics()));
        }
    }

    /**
     * One list per service, each holding that service's characteristics.
     */
    public ArrayList<ArrayList<BluetoothGattCharacteristic>> getHierarchicalGattCharacteristicsList() {
        // The held list itself is returned, not a copy, so a caller's changes alter this object.
        return hierarchicalGattCharacteristicsList;
    }
}
