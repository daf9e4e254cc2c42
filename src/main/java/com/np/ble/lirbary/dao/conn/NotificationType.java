/*
 * Modes for a characteristic's configuration descriptor: off, notify, or indicate.
 */
package com.np.ble.lirbary.dao.conn;

public enum NotificationType{
    DISABLE,NOTIFICATION,INDICATION
}
