/*
 * Checks two custom views inside a Robolectric activity: SlidingPanel's toggle animation and its
 * hidden state across save and restore, and TintableImageView's colour filter built from a plain
 * colour or from a colour state list. Attribute sets are built in code with Robolectric's builder
 * rather than inflated from layout XML.
 */
package com.velsatix.zackknightbomdiggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.util.SparseArray;
import android.os.Parcelable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SlidingPanel panel() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fadeDuration, "500").build());
        // Views without an id save no state in saveHierarchyState, so the restore test depends on
        // this id, and both panels share it.
        panel.setId(1);
        // Each call replaces the content view, so the second panel in the restore test is freshly
        // attached.
        activity.setContentView(panel);
        return panel;
    }

    @Test
    public void slidingPanelFadesOutAndBackIn() {
        SlidingPanel panel = panel();
        panel.toggle();
        assertEquals(500, panel.getAnimation().getDuration());
        // Idling 600 ms runs past the end of the 500 ms fade, after which the panel is expected to
        // be GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());
        panel.toggle();
        // Showing takes effect at once, without waiting for an animation.
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void slidingPanelKeepsHiddenAcrossSaveAndRestore() {
        SlidingPanel panel = panel();
        panel.toggle();
        SparseArray<Parcelable> container = new SparseArray<>();
        panel.saveHierarchyState(container);
        SlidingPanel restored = panel();
        restored.restoreHierarchyState(container);
        assertEquals(View.GONE, restored.getVisibility());
        // Toggling the restored panel shows it, so the restored state marks it as hidden and not
        // only its visibility.
        restored.toggle();
        assertEquals(View.VISIBLE, restored.getVisibility());
    }

    @Test
    public void tintableImageViewTintsWithColourOrStateList() {
        TintableImageView plain = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff0000").build());
        // A plain colour gives a SRC_IN filter of that colour; the comparison relies on
        // PorterDuffColorFilter's equality.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        TintableImageView stateful = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        activity.setContentView(stateful);
        Object enabled = stateful.getColorFilter();
        stateful.setEnabled(false);
        // Disabling changes the drawable state, and a changed filter shows that the tint follows
        // the state list.
        assertNotEquals(enabled, stateful.getColorFilter());
    }
}
