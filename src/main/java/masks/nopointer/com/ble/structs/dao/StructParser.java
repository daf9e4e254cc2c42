/*
 * Decodes one received byte array into a value of type T.
 */
package masks.nopointer.com.ble.structs.dao;

public interface StructParser<T> {
    T onParser(byte[] data);
}
