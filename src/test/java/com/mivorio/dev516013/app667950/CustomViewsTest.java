/*
 * Checks, under Robolectric, how the custom views read their layout attributes, using attribute
 * sets built in code with Robolectric's attribute-set builder and the themed context held in the
 * field below. Each view is sized, drawn, parcelled or re-stated through the platform's own calls
 * (measure, draw, setEnabled, Parcel), and its result is read back. Private values are read back
 * through the reflective helper. TextureLimits keeps its recorded sizes in static fields, so the
 * texture test sets them itself before it asserts on them. The Glide and preferences checks only
 * confirm that the app's module and fragment are picked up by the library or by an activity.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The custom views built from layout attributes, the Glide module and the preferences fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * A context themed with AppCompat's light theme, because the tint test compares against
     * AppCompat's light material colours.
     */
    private final Context context = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);

    /**
     * Builds an EXACTLY spec, so the view is given that size along that axis. For example,
     * exactly(300) fixes the width at 300 whatever the view asks for.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * A drawable with nothing to paint but an intrinsic size, which is all the aspect-ratio view
     * reads. For example, 200x100 gives a 2:1 ratio.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * getDeclaredField only finds fields declared on the exact class passed, not inherited ones,
     * so the declaring class is named apart from the target; it throws NoSuchFieldException if the
     * name is wrong.
     */
    private static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAndTheNamedAncestor() {
        // Flag 1: the width is given, the height follows the drawable's 2:1 ratio.
        AttributeSet widthOnly = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(context, widthOnly);
        view.setImageDrawable(drawable(200, 100));
        // The width is fixed and the height is only bounded, so the height follows the ratio: 300
        // * 100 / 200 = 150.
        view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Both flags, capped at half of a 400x400 ancestor: 1000x1000 shrinks to 200x200, and the
        // drawable fits in as 200x100. Without the cap it would be 1000x500.
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build();
        FrameLayout ancestor = new FrameLayout(context);
        // This id matches the parentId attribute, and the frame in between shows that the search
        // goes past the direct parent. The ancestor is never measured or laid out, so the 400 can
        // only come from its layout params.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView cappedView = new AspectRatioImageView(context, capped);
        cappedView.setImageDrawable(drawable(200, 100));
        middle.addView(cappedView);
        cappedView.measure(exactly(1000), exactly(1000));
        assertEquals(200, cappedView.getMeasuredWidth());
        assertEquals(100, cappedView.getMeasuredHeight());

        // The same view outside that ancestor is not capped.
        middle.removeView(cappedView);
        // With no parent there is no ancestor to cap against: the width is 1000 and the height is
        // 1000 * 100 / 200 = 500.
        cappedView.measure(exactly(1000), exactly(1000));
        assertEquals(1000, cappedView.getMeasuredWidth());
        assertEquals(500, cappedView.getMeasuredHeight());

        // Nor is it in a window, where the walk up ends at the window's root, which is no view.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(cappedView, new ViewGroup.LayoutParams(600, 600));
        // Runs the pending layout pass on the paused main looper, which is what measures the view
        // at 600x600. The height of 300 is then the 2:1 ratio, not a cap.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, cappedView.getMeasuredWidth());
        assertEquals(300, cappedView.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsByState() {
        AttributeSet plain = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ff00ff00").build();
        TintableImageView green = new TintableImageView(context, plain);
        // "#ff00ff00" is opaque green, equal to Color.GREEN. The equality check compares the
        // filter's colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), green.getColorFilter());

        // A stateful list: enabled and disabled give different colours, and the filter follows.
        AttributeSet stateful = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@color/abc_primary_text_disable_only_material_light").build();
        TintableImageView view = new TintableImageView(context, stateful);
        int enabledColor = ContextCompat.getColor(context, R.color.bright_foreground_material_light);
        int disabledColor = ContextCompat.getColor(context, R.color.bright_foreground_disabled_material_light);
        assertEquals(new PorterDuffColorFilter(enabledColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling changes the drawable state, and the colour filter is expected to switch to the
        // list's disabled colour; re-enabling switches it back.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabledColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(enabledColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndParcelsItsVisibility() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "450").build();
        assertEquals(450, field(new SlidingPanel(context, attrs), SlidingPanel.class, "animationDuration"));
        // With no animationDuration attribute given, the duration falls back to 300.
        assertEquals(300, field(new SlidingPanel(context, Robolectric.buildAttributeSet().build()), SlidingPanel.class, "animationDuration"));

        // The superclass part is written the platform's way, then the visibility.
        Parcel in = Parcel.obtain();
        // The superclass part is written first, so that CREATOR can read it back before reading
        // the visibility int.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(View.GONE);
        // Rewinds the parcel so reading starts at the first byte written.
        in.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);
        assertEquals(View.GONE, state.visibility);

        Parcel out = Parcel.obtain();
        // Writing the restored state and reading it again must keep GONE.
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(View.GONE, SlidingPanel.SavedState.CREATOR.createFromParcel(out).visibility);
        in.recycle();
        out.recycle();
    }

    /** A canvas that reports hardware acceleration and a given texture size. */
    private static Canvas acceleratedCanvas(final int maxSize) {
        // getMaximumBitmapHeight returns half of the width limit, so the test can tell which limit
        // went into which field: 4096 is recorded as 4096 wide and 2048 high.
        return new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return maxSize; }
            @Override public int getMaximumBitmapHeight() { return maxSize / 2; }
        };
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsOnceThenStopsDrawing() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build());
        FrameLayout parent = new FrameLayout(context);
        parent.addView(layout, new ViewGroup.LayoutParams(10, 10));
        parent.measure(exactly(10), exactly(10));
        // Measured and laid out at 10x10, so that parent.draw reaches the layout; it starts with
        // drawing switched on.
        parent.layout(0, 0, 10, 10);
        assertFalse(layout.willNotDraw());

        // A software canvas has no texture limit: nothing is recorded, yet drawing turns off.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        parent.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
        assertEquals(0, TextureLimits.maxWidth);

        // The first accelerated draw records the limits; a later draw no longer reaches onDraw.
        layout.setWillNotDraw(false);
        parent.draw(acceleratedCanvas(4096));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
        // The layout has turned drawing off again, so 8192 is never seen and the recorded width
        // stays 4096.
        parent.draw(acceleratedCanvas(8192));
        assertEquals(4096, TextureLimits.maxWidth);
    }

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        // The first Glide.get builds the singleton, applying the modules declared in the manifest.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.7's own default is PREFER_RGB_565, so ARGB_8888 comes from GlideConfiguration.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(glide, Glide.class, "decodeFormat"));
    }

    @Test
    public void preferencesFragmentAttaches() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction at once, so the fragment's view exists before the
        // assertions below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getListView());
        assertNotNull(fragment.getPreferenceManager());
    }
}
