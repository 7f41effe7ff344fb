/*
 * Sorts device records with the newest pairing first by parsing each last-pairing date as an int.
 * A value that is not a plain integer throws NumberFormatException.
 */
package app.ui;

import app.device2.DeviceRecord;

import java.util.Comparator;

/**
 * デバイスレコードコンパレータ
 *
 */
public class DeviceOrderComparator implements Comparator<DeviceRecord> {

    @Override
    public int compare(DeviceRecord first, DeviceRecord second) {
        // 降順に設定する
        return Integer.compare(Integer.parseInt(second.getLastPairingDate()), Integer.parseInt(first.getLastPairingDate()));
    }

}
