/*
 * Fan speed levels; ConnImpl writes the code of the chosen level as byte 0 of the fan
 * characteristic.
 */
package masks.nopointer.com.ble.structs;

public enum WindLevelStruct {
    OFF(0),
    LEVEL_1(1),
    LEVEL_2(2),
    LEVEL_3(3);

    public int level;

    WindLevelStruct(int level) {
        this.level = level;
    }

    /**
     * Any code outside 1 to 3, including negatives, gives OFF; for example, 7 gives OFF and 2
     * gives LEVEL_2.
     */
    public static WindLevelStruct mapping(int level) {
        WindLevelStruct levelStruct;
        switch (level) {
            case 1:
                levelStruct = LEVEL_1;
                break;
            case 2:
                levelStruct = LEVEL_2;
                break;
            case 3:
                levelStruct = LEVEL_3;
                break;
            default:
                levelStruct = OFF;
                break;
        }
        return levelStruct;
    }
}
