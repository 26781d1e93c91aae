package com.ralvovan.ultilities;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class Untilities {

    /**
     * write does not create this folder, so it must exist first; otherwise every write fails with
     * IOException.
     */
    private static final String FOLDER = "FileTransferSenderService";

    // "type:value", read back by the page's MessageFromPhone
    public static String createMessage(String type, String value) {
        // value is appended as is, so it may hold further colons, as file paths do.
        return type + ":" + value;
    }

    // decode the page's data URL into FOLDER; its path under external storage, or "" when it can't
    public String savingImageFile(Context context, String base64, String name) {
        try {
            String filename = name + ".jpg";
            // Everything up to the first comma is the data URL's header; with no comma, indexOf
            // gives -1 and the whole string is decoded.
            write(filename, Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT));
            // Not write's absolute path, but the one relative to external storage.
            return File.separator + FOLDER + File.separator + filename;
        } catch (IllegalArgumentException | IOException e) {
            return "";
        }
    }

    // copy the bytes of the file at path from startByte up to endByte into a new file of FOLDER
    public String splitAudio(String filename, String path, int startByte, int endByte) throws IOException {
        // endByte is exclusive: startByte 10 and endByte 80 copy bytes 10 to 79, 70 bytes. A
        // shorter file gives fewer bytes, and endByte below startByte throws.
        try (InputStream in = new FileInputStream(path)) {
            in.skipNBytes(startByte);
            return write(filename, in.readNBytes(endByte - startByte));
        }
    }

    // copy a bundled sound into FOLDER; its path, or "" when it can't
    public String saveAudioFile(String filename, InputStream sound) {
        // The stream handed in is closed, even on failure.
        try (InputStream in = sound) {
            return write(filename, in.readAllBytes());
        } catch (IOException e) {
            return "";
        }
    }

    private String write(String filename, byte[] data) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER, filename);
        Files.write(file.toPath(), data);
        return file.getAbsolutePath();
    }
}
