/*
 * Maps a wind level to and from byte 0 of a 20-byte frame. onParser reads the byte unsigned and
 * hands it to WindLevelStruct.mapping, and packData sends the other 19 bytes as zeros.
 */
package masks.nopointer.com.ble.structs.dao.impl;

import masks.nopointer.com.ble.structs.WindLevelStruct;
import masks.nopointer.com.ble.structs.dao.StructHandler;

public class WindLevelStructImpl implements StructHandler<WindLevelStruct> {
    @Override
    public WindLevelStruct onParser(byte[] data) {
        return WindLevelStruct.mapping((data[0] & 0xff));
    }

    @Override
    public byte[] packData(WindLevelStruct windLevelStruct) {
        byte[] result = new byte[20];
        result[0] = (byte) windLevelStruct.level;
        return result;
    }

}
