/*
 * Splash screen that applies the saved language, loads the song library in the background and then
 * opens MainActivity. onCreate sets the locale from the pref_language preference, falling back to
 * the device language, and starts DataLoadTask on the thread pool. The task loads songs only while
 * the shared song list is empty. When loading reports data, it starts PlaybackService with
 * action_init_player. After 200 ms it launches MainActivity through a weak reference, so a
 * destroyed splash is skipped.
 */
package com.bradatro.musicsamsung.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.bradatro.musicsamsung.R;
import com.bradatro.musicsamsung.util.MediaUtils;
import com.bradatro.musicsamsung.util.PlayerState;
import com.bradatro.musicsamsung.util.PreferenceUtils;
import com.bradatro.musicsamsung.service.PlaybackService;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // toLowerCase lets a stored code such as EN work as a language; setDefault and
        // updateConfiguration apply it to default formatting and to resources loaded afterwards.
        String language = PreferenceUtils.getPreferences(this).getString("pref_language", Locale.getDefault().getLanguage());
        Locale myLocale = new Locale(language.toLowerCase());
        Locale.setDefault(myLocale);
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.locale = myLocale;
        res.updateConfiguration(config, res.getDisplayMetrics());

        // THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks instead of queueing it
        // behind them on the serial default executor.
        new DataLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startMainActivity() {
        Intent startIntent = new Intent(SplashActivity.this, MainActivity.class);
        if(getIntent() != null) {
            // Only the action_expanded_panel action is forwarded to MainActivity; any other
            // incoming action is dropped.
            if("action_expanded_panel".equals(getIntent().getAction())) {
                startIntent.setAction(getIntent().getAction());
            }
        }
        startActivity(startIntent);
        finish();
    }

    private static class DataLoadTask extends AsyncTask<Void, Void, Boolean> {


        /**
         * The weak reference keeps the background task from holding the activity alive; each use
         * checks it for null.
         */
        private WeakReference<SplashActivity> activityRef;

        DataLoadTask(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkLibrary(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLibraryLoaded(result);
        }

        protected Boolean checkLibrary(Void... params) {
            boolean hasData = false;
            SplashActivity activity = activityRef.get();
            // With songs already loaded, hasData stays false, so the player service is not
            // initialised again; the same happens if the activity is gone.
            if (PlayerState.songList.isEmpty() && activity != null) {
                hasData = MediaUtils.loadSongs(activity);
            }
            return hasData;
        }

        protected void onLibraryLoaded(Boolean result) {
            SplashActivity activity = activityRef.get();
            if(activity != null) {
                if(result) {
                    Intent playerIntent = new Intent(activity, PlaybackService.class);
                    playerIntent.setAction("action_init_player");
                    activity.startService(playerIntent);
                }
                // The delayed start is posted even when no songs loaded, so the main screen opens
                // whenever the splash still exists; onPostExecute runs on the main thread, so this
                // handler uses its looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This method will be executed once the timer is over
                        SplashActivity splash = activityRef.get();
                        if(splash != null)
                            splash.startMainActivity();
                    }
                }, 200);
            }
        }
    }
}
