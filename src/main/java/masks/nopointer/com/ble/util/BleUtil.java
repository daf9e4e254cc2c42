/*
 * Builds a 20-byte frame holding the current local time. currentTime formats the clock as
 * year-month-day-hour-minute-second and splits it on dashes. The year goes into bytes 0–1 high
 * byte first, then month 1–12, day, 24-hour hour, minute and second into bytes 2–6; bytes 7–19
 * stay zero.
 */
package masks.nopointer.com.ble.util;

import java.text.SimpleDateFormat;

public class BleUtil {

    public static byte[] currentTime(){
        byte[] result=new byte[20];
        SimpleDateFormat smp=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String[] times= smp.format(System.currentTimeMillis()).split("-");
        int point=0;
        result[0]= (byte) (((Integer.valueOf(times[point])&0xff00)>>8));
        result[1]= (byte) (0+Integer.valueOf(times[point])&0xff);
        point++;
        result[2]= (byte) (0+Integer.valueOf(times[point]));
        point++;
        result[3]= (byte) (0+Integer.valueOf(times[point]));
        point++;
        result[4]= (byte) (0+Integer.valueOf(times[point]));
        point++;
        result[5]= (byte) (0+Integer.valueOf(times[point]));
        point++;
        result[6]= (byte) (0+Integer.valueOf(times[point]));
        return result;
    }


    public static void main(String[] args) {
        currentTime();
    }
}
