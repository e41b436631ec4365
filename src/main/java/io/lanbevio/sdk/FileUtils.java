package io.lanbevio.sdk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

    /**
     * The end of a text file: its last line and the given number of lines before it, with their
     * line breaks as they stand. For "a\nb\nc\n" and 1 that is "b\nc\n"; a file with fewer lines is
     * returned whole. Only the end of the file is read. Null when the file can't be read.
     */
    public static String tail2(File file, int lines) {
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            long length = in.length();
            long start = 0;
            int breaks = 0;
            // The last character is the last line's own break (if it has one), so it is skipped.
            for (long position = length - 2; position >= 0; position--) {
                in.seek(position);
                if (in.read() == '\n' && ++breaks > lines) {
                    start = position + 1;
                    break;
                }
            }
            byte[] tail = new byte[(int) (length - start)];
            in.seek(start);
            in.readFully(tail);
            return new String(tail, "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { //skip
                }
            }
        }
    }
}
