/*
 * Persists the chosen ConnDevice to masks.txt in external storage with Java serialization and
 * reads it back. read returns null when the file is missing or any step fails. Its stream resolves
 * only classes that isExpectedClass allows, and both methods print exceptions and swallow them.
 */
package masks.nopointer.com.data;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import masks.nopointer.com.ble.conn.ConnDevice;

public class file {
    /**
     * Resolved once when the class loads; both methods use this path.
     */
    static String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/masks.txt";

    public static void save(ConnDevice data){
        ObjectOutputStream oos = null;
        try
        {
            File file = new File(path);
            // FileOutputStream without append replaces any earlier device, so the file holds one
            // object.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(data);
        }
        catch (Exception e)
        {
            // A failure is only printed; the caller, such as ScanUIRes after connecting, gets no
            // signal.
            e.printStackTrace();
        }
        finally
        {
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public static ConnDevice read(){
        ObjectInputStream ois = null;
        FileInputStream in = null;
        ConnDevice datas = null;
        try
        {
            // in is assigned inside the constructor argument so that the finally block still holds
            // the file stream if the object stream constructor throws.
            ois = new ObjectInputStream(in = new FileInputStream(new File(path))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The class is loaded before the check. A rejected class aborts readObject
                    // with InvalidClassException, and the catch turns that into a null result.
                    Class<?> cls = super.resolveClass(desc);
                    if (isExpectedClass(cls)) {
                        return cls;
                    }
                    throw new InvalidClassException(desc.getName(), "unexpected class in stream");
                }
            };
            // A stream holding another allowed type, such as a String, fails this cast and also
            // yields null.
            datas = (ConnDevice) ois.readObject();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the object stream also closes the file stream beneath it.
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            else if (in != null)
            {
                // An empty or cut file fails in the object stream's constructor, which leaves only
                // the file stream to close.
                try
                {
                    in.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        return datas;
    }

    private static boolean isExpectedClass(Class<?> cls) {
        // Accepts primitives, ConnDevice or its supertypes, and the byte[] of Device.advData.
        if (cls.isPrimitive() || cls.isAssignableFrom(ConnDevice.class) || cls == byte[].class) {
            return true;
        }
        String name = cls.getName();
        // Only classes directly in java.lang pass. java.lang.String passes, while
        // java.lang.reflect.Field fails because another dot follows the prefix.
        return name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
    }
}
