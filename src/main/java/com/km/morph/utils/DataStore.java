/*
 * Saves and loads objects with Java serialization, each in a file of the app's private files
 * folder named by its key; a write replaces whatever that key held before.
 */
package com.km.morph.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serializable objects in the app's private files, one file per key.
 */
public class DataStore {

    public static final String LICENCE_KEY = "licence";

    /** The object stored under key, or null when none is. */
    public static Object readObject(Context context, String key) {
        // The key is used as the file name just as given, so two keys reach the same object only
        // when they are the same string.
        File file = new File(context.getFilesDir(), key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A corrupt file, or one holding a class the app no longer has, reads as null just
            // like a missing key, so callers cannot tell these cases apart.
            return null;
        }
    }

    public static void writeObject(Context context, String key, Serializable object) throws IOException {
        // An I/O failure is thrown to the caller; the stream is closed either way.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), key)))) {
            out.writeObject(object);
        }
    }
}
