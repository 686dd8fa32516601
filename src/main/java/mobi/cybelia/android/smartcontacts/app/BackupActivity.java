/*
 * Exports the app's backup on a background thread, writes it to a JSON file in the cache directory
 * and opens a share screen for that file through a content URI. The export and file work run on
 * AsyncTask's serial executor, and each result is posted back to the main thread. There it is
 * acted on only between onStart and onStop. A result that arrives while the activity is stopped is
 * parked in pendingResult and rerun by onStart, which then shares the file or shows the error and
 * finishes.
 */
package mobi.cybelia.android.smartcontacts.app;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import mobi.cybelia.android.smartcontacts.pro.R;

import unnamed.ApplicationHolder;
import unnamed.BaseView;
import unnamed.BackupManager;
import unnamed.ShareHelper;

public class BackupActivity extends BaseControllerActivity implements BaseView {

    /**
     * Set in onStart and cleared in onStop; read only on the main thread, by the posted results
     * through isStarted.
     */
    public boolean started;

    /** A background result that came while the activity was stopped; onStart delivers it. */
    private Runnable pendingResult;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created on the main thread during onCreate, so its posts run on the main looper.
        final Handler mainThreadHandler = new Handler();

        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String content = new BackupManager().export();
                // A null export ends the screen at once, without the started check the other two
                // results use.
                if (content == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    return;
                }

                File fileCacheDirectory = new File(getCacheDir(), "backups");
                // The result of mkdirs is ignored; it returns false when the folder already
                // exists.
                fileCacheDirectory.mkdirs();

                final File file = new File(fileCacheDirectory, "recent_calls_backup.json");
                // Removes the previous backup so each export writes into a fresh file of the same
                // name.
                if (file.exists()) {
                    file.delete();
                }

                try {
                    saveBackup(BackupActivity.this, content, file);
                    // The URI grants the share target read access to a file in the app's private
                    // cache; the authority must match a FileProvider the app declares.
                    final Uri fileUri = FileProvider.getUriForFile(
                            ApplicationHolder.get(),
                            "mobi.cybelia.android.smartcontacts.pro.fileprovider",
                            file
                    );

                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Kept while the activity is stopped, and delivered when it starts again.
                            if (isStarted(BackupActivity.this)) {
                                ShareHelper.share(BackupActivity.this, fileUri);
                                finish();
                            } else {
                                // Stores this same runnable; onStart runs it again once started is
                                // true, so it then shares and finishes.
                                pendingResult = this;
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isStarted(BackupActivity.this)) {
                                Toast.makeText(BackupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                pendingResult = this;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes the whole string with the platform default charset, replacing any earlier content.
     * The writer is closed even when write throws, and the IOException still reaches the caller.
     * If opening the stream fails, writer stays null and nothing is closed.
     */
    public final void writeText(String data, File file) throws IOException {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file));
            writer.write(data);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public void onViewAttached(RecyclerView.ViewHolder holder, RecyclerView parent) {

    }


    @Override
    public void onStart() {
        super.onStart();

        started = true;
        // Cleared before running, so each parked result runs once.
        if (pendingResult != null) {
            Runnable result = pendingResult;
            pendingResult = null;
            result.run();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        started = false;
    }

    public static boolean isStarted(BackupActivity instance) {
        return instance.started;
    }

    public static void saveBackup(BackupActivity instance, String content, File file) throws IOException {
        instance.writeText(content, file);
    }
}
