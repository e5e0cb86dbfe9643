/*
 * Robolectric tests for the app's view setup: the Glide module declared in the manifest must set
 * ARGB_8888 decoding, AspectRatioImageView must size itself from its drawable's proportions
 * according to its aspectMode attribute, and DetachingRecyclerView must drop its adapter once
 * removed from the window. The imageView helper builds each image view in a fresh activity around
 * a ShapeDrawable of a given intrinsic size, so the measure results depend only on that size and
 * the measure specs.
 */
package com.almevio.straykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndPrefersArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // Exactly one module must be declared, so get(0) below is the app's module.
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // The private decodeFormat field is read by reflection; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    private AspectRatioImageView imageView(String mode, int drawableWidth, int drawableHeight) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // aspectMode takes flag names as a string, and "heightFromWidth|widthFromHeight" sets both
        // flags.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewDerivesOneSideOrFitsBoth() {
        AspectRatioImageView height = imageView("heightFromWidth", 200, 100);
        // The drawable is 2:1, so an exact width of 300 gives a height of 300 * 100 / 200 = 150.
        height.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        AspectRatioImageView width = imageView("widthFromHeight", 200, 100);
        // An exact height of 50 gives a width of 50 * 200 / 100 = 100.
        width.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, width.getMeasuredWidth());
        assertEquals(50, width.getMeasuredHeight());

        AspectRatioImageView both = imageView("heightFromWidth|widthFromHeight", 200, 100);
        // With both flags set and each side capped at 300, a width of 300 gives a height of 150,
        // which fits under its cap, so the view keeps 300x150 and does not grow to 600x300.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        recycler.setAdapter(adapter);
        // Adding the recycler to root attaches it to the activity's window, since root is the
        // content view.
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());
        // Removing the recycler detaches it from the window, and the detach is what is expected to
        // clear its adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
