/*
 * Decodes a frame of at least 10 bytes into a PMAndSportStruct. Bytes 0 and 9 are read as unsigned
 * single values, and the four fields between them as little-endian 16-bit pairs.
 */
package masks.nopointer.com.ble.structs.dao.impl;

import masks.nopointer.com.ble.structs.PMAndSportStruct;
import masks.nopointer.com.ble.structs.dao.StructParser;

public class PMAndSportStructImpl implements StructParser<PMAndSportStruct> {
    @Override
    public PMAndSportStruct onParser(byte[] value) {
        return resolveData(value);
    }

    public static PMAndSportStruct resolveData(byte[] data) {
        PMAndSportStruct data_result = new PMAndSportStruct();
        data_result.sportState = data[0] & 0xff;
        // The low byte comes first: byte 1 = 0x10 and byte 2 = 0x27 give 0x2710, a total of 10000.
        data_result.totalStep = (((data[2] & 0xff) << 8) | (data[1] & 0xff));
        data_result.totalDist = (((data[4] & 0xff) << 8) | (data[3] & 0xff));
        data_result.totalKCal = (((data[6] & 0xff) << 8) | (data[5] & 0xff));
        data_result.sportTime = (((data[8] & 0xff) << 8) | (data[7] & 0xff));
        data_result.pmValue = (data[9] & 0xff);
        return data_result;
    }
}
