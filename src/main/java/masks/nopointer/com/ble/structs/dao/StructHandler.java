/*
 * Adds packing a value into bytes to StructParser's byte decoding.
 */
package masks.nopointer.com.ble.structs.dao;

public interface StructHandler<T> extends StructParser<T> {
    byte[] packData(T t);
}
