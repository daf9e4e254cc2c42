package masks.nopointer.com.ble.structs;

/**
 * A plain holder for a user profile, with default values preset.
 */
public class UserStruct {
    public boolean isMan = true;
    public int age = 20;
    public int setpLen = 74;
    public int height = 170;
    public int weight = 60;
}
