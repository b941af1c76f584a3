package co.prilevia.secco.commons;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdgeUtils {

    /**
     * Must run before setContentView so the content is laid out behind the system bars from the
     * start.
     */
    public static void beforeSetContentView(final Activity activity) {
        // Make every activity edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }

    /**
     * Must run after setContentView because the content view has to exist to receive the insets
     * listener.
     */
    public static void afterSetContentView(final Activity activity) {
        // Manage insets and status bar color changes
        manageInsets(activity.findViewById(android.R.id.content));

        actionBarColorChanges(activity);
    }



    public static void manageInsets(final View view)
    {
        // Taking the larger of bar and cutout insets per side keeps content clear of both, e.g. a
        // 24 px status bar with an 80 px notch pads the top by 80.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            // Get system bars insets
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Get display cutout insets (for notches/punch-holes)
            Insets displayCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

            // Use the maximum for top/bottom, and left/right
            int top = Math.max(systemBarsInsets.top, displayCutoutInsets.top);
            int bottom = Math.max(systemBarsInsets.bottom, displayCutoutInsets.bottom);
            int left = Math.max(systemBarsInsets.left, displayCutoutInsets.left);
            int right = Math.max(systemBarsInsets.right, displayCutoutInsets.right);

            // Apply padding to the root view (can be extended for complex layouts)
            v.setPadding(left, top, right, bottom);

            // Return the insets so that child views can still consume if needed
            return windowInsets;
        });
    }

    public static void actionBarColorChanges(final Activity activity) {
        // Masking isolates the night bits; any value other than NIGHT_NO, including undefined,
        // takes the dark branch.
        final int currentNightMode = activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
            // Night mode is not active, we'll use dark status bar icons on a white background.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            activity.getWindow().setStatusBarColor(Color.WHITE);
        } else {
            // Otherwise we use light status bar icons on a black background.
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
            activity.getWindow().setStatusBarColor(Color.BLACK);
        }
    }
}
