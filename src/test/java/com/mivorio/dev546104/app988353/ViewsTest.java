/*
 * Robolectric tests for three pieces of view setup: how AspectRatioImageView sizes itself against
 * its drawable's proportions, whether DetachingRecyclerView lets go of its adapter once removed
 * from the window, and whether the manifest registers exactly one Glide module. The helpers build
 * the inputs: a view with a chosen fit and drawable size, and exact measure specs that fix one
 * side.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Builds the view with the fit attribute from a plain string. It gives the view an empty
     * ShapeDrawable whose intrinsic width and height are the only source of the ratio the view
     * measures against.
     */
    private static AspectRatioImageView imageView(Activity activity, String fit, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * An EXACTLY spec hands the view a fixed size, so the asserted side can only come from the fit
     * rule.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewMeasuresToTheDrawablesRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The 600 by 400 drawable at width 300 gives height 300 * 400 / 600 = 200, and the exact
        // height of 1000 is overridden.
        AspectRatioImageView byWidth = imageView(activity, "width", 600, 400);
        byWidth.measure(exactly(300), exactly(1000));
        assertEquals(200, byWidth.getMeasuredHeight());

        // By height, 200 * 600 / 400 = 300 for the width.
        AspectRatioImageView byHeight = imageView(activity, "height", 600, 400);
        byHeight.measure(exactly(1000), exactly(200));
        assertEquals(300, byHeight.getMeasuredWidth());

        // With both fits, width 400 gives height 200, which stays inside the 300 allowed, while
        // height 300 would need width 600. The test expects 400 by 200.
        AspectRatioImageView both = imageView(activity, "width|height", 200, 100);
        both.measure(exactly(400), exactly(300));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // No ancestor holds the ratio view's ID: the walk ends at the root and no bound applies.
        AspectRatioImageView unbounded = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").addAttribute(R.attr.ratioViewId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Reuses the 600 by 400 drawable, so the expected height matches byWidth; the widthRatio
        // of 0.5 leaves no trace.
        unbounded.setImageDrawable(byWidth.getDrawable());
        // Setting it as content gives the view a parent chain for the walk to climb.
        activity.setContentView(unbounded);
        unbounded.measure(exactly(300), exactly(1000));
        assertEquals(200, unbounded.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        // setup() takes the activity to resumed, so adding the recycler below attaches it to a
        // window and removing it detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter gives the recycler something to hold before detaching.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing the view from an attached parent fires its detach callback, after which the
        // adapter is expected to be gone.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideConfigurationIsTheRegisteredModuleAndPrefersArgb8888() throws Exception {
        // Only a Context is needed here, so the activity is created without setup().
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        GlideBuilder builder = new GlideBuilder(activity);
        // ManifestParser returns one module per GlideModule meta-data entry in the merged
        // manifest, so a second registered module fails the size check.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        modules.get(0).applyOptions(activity, builder);
        // The option is read back by reflection from a private GlideBuilder field, so the test
        // depends on that field's name; if it changes, getDeclaredField throws
        // NoSuchFieldException.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
