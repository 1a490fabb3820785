// Stand-in for the phone's Nokia UI API (not served by any registry): the emulator has no backlight to set.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
