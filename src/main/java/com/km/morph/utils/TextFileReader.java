/*
 * Reads a file's whole contents into memory and decodes them as UTF-8; when reading fails it
 * prints the error and returns null.
 */
package com.km.morph.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a whole text file; a file that cannot be read gives null.
 */
public class TextFileReader {

    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
