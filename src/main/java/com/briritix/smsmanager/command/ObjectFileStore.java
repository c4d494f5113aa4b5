/*
 * Persists a list of string maps to an app-private file with Java serialization and reads it back.
 * load returns the single stored object, which the caller must cast. Both methods close the file
 * stream in finally, even when serialization or deserialization throws.
 */
package com.briritix.smsmanager.command;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ObjectFileStore {

    public static void save(Context context,
                            String fileName,
                            ArrayList<HashMap<String, String>> objects) throws IOException {

        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(objects);
            os.close();
        } finally {
            fos.close();
        }
    }

    public static Object load(Context context, String fileName)
            throws IOException, ClassNotFoundException {

        FileInputStream fis = context.openFileInput(fileName);
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            return is.readObject();
        } finally {
            fis.close();
        }
    }
}
