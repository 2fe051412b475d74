/*
 * Stand-in for the Nokia UI API's DeviceControl (a device part the host lacks): the emulated
 * handset has no backlight to keep on.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
