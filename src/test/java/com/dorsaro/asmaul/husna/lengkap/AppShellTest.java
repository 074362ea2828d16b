/*
 * Checks the app's shell under Robolectric: the first screen and its colours, the about screen
 * reached from the menu, how AspectRatioImageView sizes itself, and the ThemeUtils colour helpers.
 * Host is installed as the ContextImpl shadow, so services the screen starts really run.
 */
package com.dorsaro.asmaul.husna.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class AppShellTest {

    @Test
    public void appStartsOnThePlayerScreen() throws Exception {
        Activity activity = Start.launch();
        assertTrue(activity instanceof Audio122676);
        assertNotNull(AndromoApplication.appContext);
        assertEquals("Tracks", activity.getTitle().toString());
        assertTrue(Screen.shown(activity, R.id.play));

        // The controls bar is compared with the toolbar rather than with a fixed colour, so the
        // check holds whatever colour the theme picks.
        int toolbarColor = ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
        assertEquals(toolbarColor, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.WHITE, ((android.widget.TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsTheVersion() throws Exception {
        Activity activity = Start.launch();
        assertNotNull(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.about));
        // The shadow records the started intent instead of opening the screen, so the test builds
        // the about activity from that intent itself.
        shadowOf(activity).clickMenuItem(R.id.about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), about.getComponent().getClassName());

        AndromoAboutActivity screen = Robolectric.buildActivity(AndromoAboutActivity.class, about).setup().get();
        assertEquals("About Audio Player", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", Screen.text(screen, R.id.app_version));
        assertTrue(Screen.shown(screen, R.id.app_developer));
        assertEquals(View.GONE, screen.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.custom_text).getVisibility());

        // Selecting the home (up) item must finish the about screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds the view from string attributes, with the ratio ancestor set to the toolbar id, and
     * gives it a 100 x 50 image, a 2:1 shape. Setting the bitmap's density to the display density
     * keeps the drawable's intrinsic size at 100 x 50 instead of scaling it.
     */
    private static AspectRatioImageView view(int dominantMode, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dominantMeasurement, String.valueOf(dominantMode))
                .addAttribute(R.attr.ratioAncestor, "@id/toolbar")
                .addAttribute(R.attr.ratioWidth, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        Bitmap image = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        image.setDensity(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), image));
        return view;
    }

    private static void measure(View view) {
        // Both sides are offered exactly 300.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
    }

    @Test
    public void imageTakesItsDrawablesShapeAlongTheDominantSide() {
        // Mode 1 keeps the width at 300, and the 2:1 image makes it 150 high. Mode 2 keeps the
        // height at 300 and widens to 600. Mode 3 ends the same as mode 1 for this image.
        AspectRatioImageView byWidth = view(1, "1.0");
        measure(byWidth);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view(2, "1.0");
        measure(byHeight);
        assertEquals(600, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());

        AspectRatioImageView both = view(3, "1.0");
        measure(both);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void ancestorRatioCapsTheSpace() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The ancestor is matched by the id named in ratioAncestor, hence the toolbar id on a
        // plain FrameLayout.
        ancestor.setId(R.id.toolbar);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = view(1, "0.5");
        capped.setPadding(10, 0, 10, 0);
        ancestor.addView(capped);
        measure(capped);
        // 400 x 0.5 less 20 of padding leaves 180 for the image: 90 high.
        assertEquals(90, capped.getMeasuredHeight());
    }

    @Test
    public void controlColoursReadOnTheirBackground() {
        // As the readable contrast colour, dark green must get white and pale yellow must get
        // black.
        assertEquals(Color.WHITE, ThemeUtils.getContrastColor(Color.rgb(27, 94, 32)));
        assertEquals(Color.BLACK, ThemeUtils.getContrastColor(Color.rgb(255, 224, 130)));
        // The expected colour is the channel-by-channel midpoint of the two given: red (0 + 200) /
        // 2 = 100, green (0 + 100) / 2 = 50, blue (100 + 200) / 2 = 150.
        assertEquals(Color.rgb(100, 50, 150), ThemeUtils.getDimmedColor(Color.rgb(0, 0, 100), Color.rgb(200, 100, 200)));
    }
}
