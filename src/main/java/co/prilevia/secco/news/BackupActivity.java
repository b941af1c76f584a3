/*
 * Backs up or restores the news database through SimpleStorageHelper's system file picker. The
 * backup button asks the helper to create a file, and its onFileCreated callback runs backupDB,
 * which hands the file to a BackupTask. The restore button opens a picker, and the first selected
 * file goes to RestoreTask. Both tasks report through one callback that hides the progress
 * overlay, shows the message and sets RESULT_OK on success. The helper must get saved state,
 * activity results and permission results forwarded, or its callbacks won't fire after the picker
 * returns or the activity is recreated.
 */
package co.prilevia.secco.news;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import co.prilevia.secco.commons.EdgeToEdgeUtils;
import co.prilevia.secco.news.backup.BackupTask;
import co.prilevia.secco.news.backup.BackupUtils;
import co.prilevia.secco.news.backup.RestoreTask;
import co.prilevia.secco.news.utils.Utils;

import com.anggrayudi.storage.SimpleStorageHelper;
import com.anggrayudi.storage.file.DocumentFileUtils;

public class BackupActivity extends AppCompatActivity {

    private static final String CLASS_NAME = "BackupActivity ";
    /**
     * Passed to createFile; the onFileCreated callback ignores the request code, so any created
     * file starts a backup.
     */
    private static final int REQUEST_CODE_BACKUP = 777;
    /**
     * Built at construction with this activity, so it exists before onCreate registers its
     * callbacks and restores its state.
     */
    private final SimpleStorageHelper storageHelper = new SimpleStorageHelper(this);

    /**
     * Spinner that fades in and out during a task; set in prepareProgressView.
     */
    private View mProgressView;
    /**
     * Overlay covering the screen while a task runs; its touch listener keeps the buttons beneath
     * from being pressed.
     */
    private RelativeLayout mProgressRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeUtils.beforeSetContentView(this);
        setContentView(R.layout.activity_backup);
        EdgeToEdgeUtils.afterSetContentView(this);

        Button buttonBackup = findViewById(R.id.buttonBackup);
        // Suggests a file name from BackupUtils with the "application/bkp" MIME type; the backup
        // starts only once the user confirms the file.
        buttonBackup.setOnClickListener(v -> storageHelper.createFile("application/bkp", BackupUtils.getBackupOutputFilenameBKP(), null, REQUEST_CODE_BACKUP));

        Button buttonRestore = findViewById(R.id.buttonRestore);
        buttonRestore.setOnClickListener(v -> storageHelper.openFilePicker());
        // Must run before any task starts, because showProgress dereferences both progress fields.
        prepareProgressView();

        setupSimpleStorage(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.aboutmenu, menu);
        return true;
    }

    private void prepareProgressView() {

        Log.d(BuildConfig.TAG, "prepareProgressView");

        mProgressView = findViewById(R.id.progress_bar);

        mProgressRelativeLayout = findViewById(R.id.progress_relative_layout);

        // Swallow touches while the progress overlay is shown
        mProgressRelativeLayout.setOnTouchListener((v, event) -> {
            // Returning true for ACTION_DOWN makes the overlay claim the whole gesture, so a
            // second backup or restore can't be started mid-task.
            int action = event.getAction();
            return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP;
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_email) {
            Utils.sendEmail(this);
        }
        return false;
    }


    private void showProgress(final boolean show) {

        // The fade length comes from the platform short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility switches at once; the alpha fade that follows targets 1 when showing and 0
        // when hiding.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressRelativeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Re-applies the target visibility once the fade finishes.
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Called only from the onFileCreated callback with the file the user just created.
     */
    private void backupDB(DocumentFile outputFile) {
        Log.d(BuildConfig.TAG, CLASS_NAME + "backupDB");
        showProgress(true);
        // The task object is not kept; its callback is the only way this activity learns the
        // outcome.
        new BackupTask(this, new BackupUtils.BackupRestoreCallback() {
            @Override
            public void onResult(boolean success, String errorMessage) {
                // Only success sets a result; on failure the activity keeps its default result of
                // RESULT_CANCELED.
                if (success) setResult(RESULT_OK);
                // The message is shown on success and failure alike, so the task's text doubles as
                // status.
                Toast.makeText(BackupActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                showProgress(false);
                Log.d(BuildConfig.TAG, CLASS_NAME + "backupDB finished");
            }
        }, outputFile);

    }

    /**
     * Called only from the onFileSelected callback with the first picked file.
     */
    private void restoreDB(DocumentFile inputFile) {
        Log.d(BuildConfig.TAG, CLASS_NAME + "restoreDB");
        showProgress(true);
        new RestoreTask(this, new BackupUtils.BackupRestoreCallback() {
            @Override
            public void onResult(boolean success, String errorMessage) {
                // Same outcome handling as backupDB: RESULT_OK only on success, with the toast and
                // overlay hidden either way.
                if (success) setResult(RESULT_OK);
                Toast.makeText(BackupActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                showProgress(false);
                Log.d(BuildConfig.TAG, CLASS_NAME + "restoreDB finished");
            }
        }, inputFile);
    }

    private void setupSimpleStorage(Bundle savedInstanceState) {
        // Helper state is restored before the callbacks are attached, so a pick that finished
        // during recreation can still be delivered.
        if (savedInstanceState != null) storageHelper.onRestoreInstanceState(savedInstanceState);

        storageHelper.setOnStorageAccessGranted((requestCode, root) -> {
            Log.d(BuildConfig.TAG, CLASS_NAME + "storageHelper.setOnStorageAccessGranted: " + DocumentFileUtils.getAbsolutePath(root, getBaseContext()));
            // The callback expects a return value; null is returned because nothing uses it.
            return null;
        });
        storageHelper.setOnFileSelected((requestCode, files) -> {
            // Only the first selected file is used; an empty list would make get(0) throw.
            Log.d(BuildConfig.TAG, CLASS_NAME + "storageHelper.setOnFileSelected: " + DocumentFileUtils.getFullName(files.get(0)));
            Log.d(BuildConfig.TAG, CLASS_NAME + "storageHelper.setOnFileSelected: " + files.get(0).getName());
            restoreDB(files.get(0));
            return null;
        });
        storageHelper.setOnFileCreated((requestCode, file) -> {
            Log.d(BuildConfig.TAG, CLASS_NAME + "storageHelper.setOnFileCreated: " + file.getName());
            backupDB(file);
            return null;
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Helper state is written before super saves the bundle.
        storageHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        storageHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the helper can turn picker results into its file callbacks.
        storageHelper.getStorage().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        storageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
