/*
 * A plain holder for one PM reading together with sport totals.
 */
package masks.nopointer.com.ble.structs;

public class PMAndSportStruct {
    public int pmValue;
    public int totalStep;
    public int totalDist;
    public int sportTime;
    public int totalKCal;

    public int sportState;
}
