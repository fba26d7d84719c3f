package com.dravivia.icam.sportdv.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dravivia.icam.sportdv.app.activity.ADActivity;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as Android does (not part of the test run: `mvn -B test -Dtest=StartApp`): the
 * launcher screen, then the main screen once its timer has run, then each bottom tab; a PNG of each screen goes
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Screens are saved in app order; each later screen only exists once the one before it has
     * started it.
     */
    @Test
    public void start() throws IOException {
        ADActivity ad = Robolectric.buildActivity(ADActivity.class).setup().get();
        save(ad, "0-launcher");
        // Waits up to 6000 ms for the launcher's timer to start the next screen, then builds that
        // screen.
        MainFragActivity main = Screens.startNext(6000);
        save(main, "1-devices");
        // tabs and names pair by index, so keep both arrays the same length and order.
        int[] tabs = {R.id.main_buttom_layout_news, R.id.edit_film_layout, R.id.new_btn_myself, R.id.new_all_devices};
        String[] names = {"2-news", "3-edit-film", "4-myself", "5-devices"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The condition is never true, so this just lets 500 ms pass for the tab to settle
            // before the shot.
            Screens.waitFor(() -> false, 500);
            save(main, names[i]);
        }
    }

    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so a view not yet laid out gives a 1x1 image rather
        // than an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored because the folder may already exist from an earlier run.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + name + ": " + activity.getClass().getSimpleName());
    }
}
