/*
 * Converts a UserStruct to and from its frame, with packData and onParser sharing one layout.
 * Bytes 0–2 hold a sex flag, age and step length. Height and weight follow as little-endian 16-bit
 * values.
 */
package masks.nopointer.com.ble.structs.dao.impl;

import masks.nopointer.com.ble.structs.UserStruct;
import masks.nopointer.com.ble.structs.dao.StructHandler;

public class UserStructImpl implements StructHandler<UserStruct> {

    @Override
    public UserStruct onParser(byte[] data) {
        UserStruct userStruck = new UserStruct();
        // 0 means man, matching packData's isMan ? 0 : 1.
        userStruck.isMan = (data[0] & 0xff) == 0;
        userStruck.age = data[1] & 0xff;
        userStruck.setpLen = data[2] & 0xff;
        userStruck.height = ((data[4] & 0xff) << 8) | (data[3] & 0xff);
        userStruck.weight = ((data[6] & 0xff) << 8) | (data[5] & 0xff);
        return userStruck;
    }

    @Override
    public byte[] packData(UserStruct data) {
        byte[] result = new byte[20];
        result[0] = (byte) (data.isMan ? 0 : 1);
        result[1] = (byte) data.age;
        result[2] = (byte) data.setpLen;
        result[3] = (byte) (data.height & 0xff);
        // Height 300 (0x012C) packs as 0x2C then 0x01. Only the low 16 bits survive, an age or
        // step length above 255 wraps, and bytes 7–19 stay zero.
        result[4] = (byte) ((data.height & 0xff00) >> 8);
        result[5] = (byte) (data.weight & 0xff);
        result[6] = (byte) ((data.weight & 0xff00) >> 8);
        return result;
    }
}
