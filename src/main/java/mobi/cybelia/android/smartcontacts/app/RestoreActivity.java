/*
 * Restores a backup from a file the user picks. onCreate opens the system content picker, and
 * onActivityResult reads the chosen file on a background thread and hands its text to
 * BackupManager. Each outcome posts a runnable to the UI thread: success finishes, and a read or
 * parse failure shows a toast and finishes. A runnable that arrives while the activity is stopped
 * is parked in pendingResult until onStart runs it.
 */
package mobi.cybelia.android.smartcontacts.app;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mobi.cybelia.android.smartcontacts.pro.R;

import org.json.JSONException;

import unnamed.BackupManager;
import unnamed.BaseView;

public class RestoreActivity extends BaseControllerActivity implements BaseView {

    /**
     * Set in onStart and cleared in onStop; read on the UI thread through isStarted.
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

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Request code 42 is matched in onActivityResult; the type allows any file.
        startActivityForResult(intent, 42);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled pick or any other request code closes the screen.
        if (requestCode == 42 && resultCode == RESULT_OK) {
            if (data != null) {
                final Uri uri = data.getData();

                // Runs on AsyncTask's shared thread-pool executor.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Null when the content resolver gives no stream for the URI.
                            final String content = readContent(RestoreActivity.this, uri);

                            if (content == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // View work happens only while started. Results that
                                        // arrive after onStop wait for onStart.
                                        if (isStarted(RestoreActivity.this)) {
                                            Toast.makeText(RestoreActivity.this, "can't read the file", Toast.LENGTH_SHORT).show();
                                            finish();
                                        } else {
                                            pendingResult = this;
                                        }
                                    }
                                });
                                return;
                            }

                            // A JSONException from restoring goes to the broken-file branch below.
                            new BackupManager().restore(content);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isStarted(RestoreActivity.this)) {
                                        finish();
                                    } else {
                                        pendingResult = this;
                                    }
                                }
                            });
                        } catch (final IOException e) {
                            // Read failures show the exception's own message.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isStarted(RestoreActivity.this)) {
                                        Toast.makeText(RestoreActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        pendingResult = this;
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // Parse failures show a fixed message instead of the exception's.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isStarted(RestoreActivity.this)) {
                                        Toast.makeText(RestoreActivity.this, "Backup File is broken", Toast.LENGTH_SHORT).show();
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
        } else {
            finish();
        }
    }

    /**
     * Joins all lines without separators, e.g. the lines "{" and "\"a\":1}" become "{\"a\":1}". It
     * uses the platform default charset and returns null when the resolver gives no stream.
     */
    public final String readText(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);

        if (inputStream == null) {
            return null;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder builder = new StringBuilder();
            String readLine;

            while ((readLine = reader.readLine()) != null) {
                builder.append(readLine);
            }

            return builder.toString();
        } finally {
            // The stream is closed even when reading throws.
            inputStream.close();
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

    /**
     * Static bridge to readText, used from the background runnable.
     */
    public static String readContent(RestoreActivity instance, Uri uri) throws IOException {
        return instance.readText(uri);
    }

    public static boolean isStarted(RestoreActivity instance) {
        return instance.started;
    }
}
