/*
 * Static helpers that test the device type reported by DeviceInfo, and that reorder camera id
 * lists on any device type other than PRIV.
 */
package com.garrobex.camera.system.camera.impl;

import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.camera.DeviceInfo;
import com.garrobex.camera.system.camera.DeviceInfo.DeviceType;

import java.util.ArrayList;
import java.util.List;

public final class DeviceModels {

    public static boolean isPriv() {
        return CameraUtils.isAtLeastMarshmallow() && DeviceInfo.getDeviceType() == DeviceType.PRIV;
    }

    public static boolean isHamburg() {
        return DeviceInfo.getDeviceType() == DeviceType.HAMBURG;
    }

    /**
     * Has no SDK check, so when isAtLeastMarshmallow() is false on a PRIV device, isPriv and
     * isNotPriv both return false.
     */
    public static boolean isNotPriv() {
        return DeviceInfo.getDeviceType() != DeviceType.PRIV;
    }

    /**
     * Moves null and zero entries to the end as zeros, keeping the order of the other ids and the
     * list length: [0, 3, null, 5] becomes [3, 5, 0, 0]. A null or empty list, or any list on a
     * PRIV device, is returned as the same object; otherwise a new list is built.
     */
    public static List<Integer> normalizeIds(List<Integer> cameraIds) {
        if (cameraIds == null || cameraIds.size() == 0 || DeviceInfo.getDeviceType() == DeviceType.PRIV) {
            return cameraIds;
        }

        List<Integer> cameraIdList = new ArrayList<>();
        for (Integer id : cameraIds) {
            if (id == null || id == 0) continue;
            cameraIdList.add(id);
        }
        if (cameraIdList.size() != cameraIds.size()) {
            for (int index = cameraIdList.size(); index < cameraIds.size(); index++) {
                cameraIdList.add(index, 0);
            }
        }

        return cameraIdList;
    }

    public static boolean isArgon() {
        return DeviceInfo.getDeviceType() == DeviceType.ARGON;
    }

    public static boolean isMercury() {
        return DeviceInfo.getDeviceType() == DeviceType.MERCURY;
    }

}
