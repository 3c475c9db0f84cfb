/*
 * Looks up the no-argument bond method by name on the given class and invokes it on the device,
 * returning its boolean result. Failures in the lookup or the call reach the caller as exceptions.
 */
package com.cynerix.goup.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bonding calls reached through reflection, as the platform keeps removeBond hidden.
 */
public class ClsUtils {

    public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(device);
    }

    public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(device);
    }
}
