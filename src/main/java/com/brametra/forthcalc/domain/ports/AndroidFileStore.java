/*
 * Implements FileStore on the app's private internal storage through the Android Context file
 * APIs. Writes replace the whole file, reads return its text line by line, and listing can filter
 * names with a predicate. I/O failures become unchecked exceptions, and a missing file gets its
 * own UncheckedFileNotFoundException type so callers can treat it apart.
 */
package com.brametra.forthcalc.domain.ports;

import android.content.Context;

import com.brametra.fcl.FileStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidFileStore implements FileStore {
    private final Context context;

    public AndroidFileStore(Context context) {
        this.context = context;
    }

    @Override
    public void save(byte[] data, String fileName) {
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public List<String> list() {
        // Arrays.asList gives a fixed-size view, so callers cannot add to or remove from the
        // returned list.
        String[] names = context.fileList();
        return Arrays.asList(names);
    }

    @Override
    public List<String> list(Predicate<String> predicate) {
        List<String> list = new ArrayList<>();
        for (String fileName : list()) {
            if (predicate.isTrue(fileName)) {
                list.add(fileName);
            }
        }
        return list;
    }

    @Override
    public String read(String fileName) {
        BufferedReader reader = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(open(fileName)));
            String currentLine = reader.readLine();
            while (currentLine != null) {
                // Every line, the last one included, gets a trailing newline: a file holding "a"
                // then "b" reads back as "a\nb\n".
                stringBuilder.append(currentLine + "\n");
                currentLine = reader.readLine();
            }
            return stringBuilder.toString();
        } catch (FileNotFoundException e) {
            // Kept apart from other I/O errors so callers such as JSonVarStore.load can treat an
            // absent file as empty data.
            throw new UncheckedFileNotFoundException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public FileInputStream open(String fileName) throws FileNotFoundException {
        return context.openFileInput(fileName);
    }

    @Override
    public boolean delete(String fileName) {
        // Returns false when no file was deleted, for example when the name does not exist.
        return context.deleteFile(fileName);
    }
}
