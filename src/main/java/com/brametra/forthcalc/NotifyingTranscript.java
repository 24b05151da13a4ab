/*
 * Keeps a bounded, line-based text log for the calculator and flags errors on an activity button.
 * show splits text at newlines: the first piece extends the current last line, and each later
 * piece starts a new line through cr. addLine drops the oldest line once maxLines is reached.
 * content joins the lines back with newlines; save writes that to a file, and load replays a saved
 * file through show and cr. showError also swaps the transcript button icon while the transcript
 * layout is hidden, and clearError swaps it back.
 */
package com.brametra.forthcalc;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.brametra.fcl.Transcript;
import com.brametra.forthcalc.domain.ports.AndroidFileStore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class NotifyingTranscript implements Transcript {
    public static final String FILE_NAME = "transcript.txt";
    private final List<String> lines;
    private final int maxLines;
    private final AppCompatActivity activity;

    public NotifyingTranscript(AppCompatActivity activity, int maxLines) {
        lines = new ArrayList<>();
        this.activity = activity;
        this.maxLines = maxLines;
    }

    @Override
    public void show(String buffer) {
        // String.split drops trailing empty pieces, so "ab\n" yields only ["ab"] and adds no cr,
        // while "\n" alone yields no pieces and changes nothing.
        String[] parts = buffer.split("\n");
        for (int i = 0; i < parts.length; i++) {
            append(parts[i]);
            if (i < parts.length-1) {
                cr();
            }
        }
    }

    /**
     * The last line is removed before addLine re-adds the joined text, so the list is one short
     * during the size check and appending never evicts a line.
     */
    private void append(String part) {
        if (lines.isEmpty()) {
            addLine(part);
        } else {
            int last = lines.size() - 1;
            String lastLine = lines.remove(last);
            addLine(lastLine+part);
        }
    }

    private void addLine(String part) {
        // Eviction is from the front, so the newest maxLines lines survive.
        if (lines.size() >= maxLines) {
            lines.remove(0);
        }
        lines.add(part);
    }

    @Override
    public void cr() {
        // Starts an empty line that the next append extends.
        addLine("");
    }

    /**
     * The message is appended to the current line and then closed with cr, so later output starts
     * on a fresh line.
     */
    public void showError(String buffer) {
        append(buffer);
        cr();
        View transcriptLayout = activity.findViewById(R.id.transcript_layout);
        if (transcriptLayout.getVisibility() != View.VISIBLE) {
            ((ImageButton) activity.findViewById(R.id.show_ts_button)).setImageResource(R.drawable.ic_noti);
        }
    }

    public void clearError() {
        ((ImageButton)activity.findViewById(R.id.show_ts_button)).setImageResource(R.drawable.ic_transcript);
    }

    /**
     * Lines are joined without a trailing separator, but a final empty line from cr still leaves
     * one: ["a","b",""] gives "a\nb\n".
     */
    public String content() {
        StringBuilder buff = new StringBuilder();
        int i = 1;
        for (String line : lines) {
            buff.append(line);
            if (i < lines.size()) {
                buff.append("\n");
            }
            i++;
        }
        return buff.toString();
    }

    public void clear() {
        lines.clear();
    }

    public void save(AndroidFileStore androidFileStore) {
        androidFileStore.save(content().getBytes(), FILE_NAME);
    }

    /**
     * Loaded lines are added after whatever is already held. On an empty transcript, "a\nb\n"
     * becomes ["a"], then ["a",""], then ["a","b"], and finally ["a","b",""], which matches what
     * content produced.
     */
    public void load(AndroidFileStore androidFileStore) {
        FileInputStream inputStream = null;
        try {
            inputStream = androidFileStore.open(FILE_NAME);

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line = in.readLine();
            while (line != null) {
                show(line);
                cr();
                line = in.readLine();
            }
        } catch (FileNotFoundException e) {
            // no saved transcript yet, do nothing
        } catch (Exception e) {
            // Other read failures are only logged, and any lines read before the failure stay in
            // the transcript.
            Log.w("SC", "Cannot load transcript from " + FILE_NAME + ": " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // A failure to close is rethrown unchecked, so it escapes load even though
                    // read errors do not.
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
