/*
 * Runs UserStructImpl.packData on a default UserStruct through the StructHandler interface and
 * discards the frame.
 */
package masks.nopointer.com.ble.structs.test;

import masks.nopointer.com.ble.structs.UserStruct;
import masks.nopointer.com.ble.structs.dao.StructHandler;
import masks.nopointer.com.ble.structs.dao.impl.UserStructImpl;

public class test {

    public static void main(String[] args) {

        StructHandler<UserStruct> dao = new UserStructImpl();

        dao.packData(new UserStruct());
    }
}
