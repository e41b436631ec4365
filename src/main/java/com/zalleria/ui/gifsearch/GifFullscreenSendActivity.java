/*
 * Shows one GIF at full screen width and lets the user send or cancel it, returning the choice to
 * the activity that started it. The URL arrives in the RESULT_URL extra and is loaded through a
 * Fresco controller, while the custom action bar's done button reads loading. Only when the final
 * image is set does that button turn into send, and for animated images the first frame is drawn
 * into the still bitmap. Sending returns the URL and a thumbnail-sized copy of that bitmap, or a
 * noStill flag when no frame was captured. Every exit passes through finish, which evicts the URL
 * from Fresco's cache.
 */
package com.zalleria.ui.gifsearch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.animated.gif.GifImage;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.ImageUtils;

import javax.annotation.Nullable;

public class GifFullscreenSendActivity extends BaseProximityActionBarActivity {
    private static final int LARGE_GIF_SIZE_CUTOFF = 3000000; // 3 Megabytes
    public static final String RESULT_URL = "result_url";

    private String fullscreenURL;
    private SimpleDraweeView gifView;
    private ProgressBar spinner;
    private View customActionBarView;
    private Bitmap still;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifsearchfullscreen);

        final FrameLayout gifLayout =
                (FrameLayout)findViewById(R.id.gif_fullscreen);
        spinner = (ProgressBar)findViewById(R.id.gif_fullscreen_progress_bar);

        final TextView errorText = (TextView)findViewById(R.id.gif_load_failed_text);

        gifView = (SimpleDraweeView)findViewById(R.id.gif_view);

        fullscreenURL = ImageUtils.sanitizeUri(getIntent().getStringExtra(RESULT_URL));
        final DraweeController controller =
                Fresco.newDraweeControllerBuilder().setUri(fullscreenURL).setAutoPlayAnimations(true).
                    setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFailure(String id, Throwable throwable) {
                spinner.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable animatable) {
                // When imageInfo is null nothing changes and the loading state stays.
                if (imageInfo != null) {
                    spinner.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    gifLayout.setVisibility(View.VISIBLE);
                    // customActionBarView is assigned by setupActionbarButtons at the end of
                    // onCreate, so this callback depends on arriving after that.
                    TextView actionbarDone = ((TextView)customActionBarView.findViewById(R.id.actionbar_done)
                            .findViewById(R.id.actionbar_done_value));
                    actionbarDone.setText(R.string.action_send);
                    initSendClickListener(customActionBarView);
                    FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams)gifView.getLayoutParams();
                    // Fills the screen width and scales the height to keep the aspect ratio, using
                    // integer math. A 480 by 270 image on a 1080 pixel screen gets 1080*270/480 =
                    // 607.
                    imageLayoutParams.width = ViewUtils.getScreenWidth(GifFullscreenSendActivity.this);
                    imageLayoutParams.height = imageLayoutParams.width * imageInfo.getHeight() / imageInfo.getWidth();
                    gifView.setLayoutParams(imageLayoutParams);
                    // Only animated results yield a still. A static image leaves still null, and
                    // sending then reports noStill.
                    if(imageInfo instanceof CloseableAnimatedImage) {
                        try {
                            CloseableAnimatedImage closeableAnimatedImage = (CloseableAnimatedImage) imageInfo;
                            GifImage gif = (GifImage) closeableAnimatedImage.getImageResult().getImage();
                            if (gif != null) {
                                still = Bitmap.createBitmap(
                                        imageInfo.getWidth(),
                                        imageInfo.getHeight(),
                                        Bitmap.Config.ARGB_8888);
                                // Draws frame 0 at the image's own size into a new ARGB_8888
                                // bitmap. Any exception here, such as a failed cast to GifImage,
                                // is printed and leaves still unchanged.
                                gif.getFrame(0).renderFrame(imageInfo.getWidth(), imageInfo.getHeight(), still);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        }).build();
        gifView.setController(controller);

        removeToolbarElevation();
        setupActionbarButtons();
    }

    private void setupActionbarButtons() {
        LayoutInflater inflater = (LayoutInflater)getSupportActionBar().getThemedContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        customActionBarView = inflater.inflate(R.layout.actionbar_cancel_done, null);
        TextView actionbarDone = ((TextView)customActionBarView.findViewById(R.id.actionbar_done).
                findViewById(R.id.actionbar_done_value));
        actionbarDone.setText(R.string.action_loading);
        initCancelClickListener(customActionBarView);
        ActionBar actionBar = getSupportActionBar();
        // The mask names custom, home and title, but only custom is set, so home and title are
        // hidden and the custom bar is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
    }

    private void initSendClickListener(View customActionBarView) {
        customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultData = new Intent();
                // Without a captured frame the result carries only noStill and no URL, and
                // GifSearchActivity then shows an error instead of forwarding it.
                if(still == null) {
                    resultData.putExtra("noStill", true);
                } else {
                    resultData.putExtra("url", fullscreenURL);
                    // The bitmap is shrunk before it goes into the result intent, replacing the
                    // full-size frame.
                    still = ImageUtils.rescaleBitmapToGifThumbnail(still);
                    resultData.putExtra("still", still);
                }
                setResult(RESULT_OK, resultData);
                finish();
            }
        });
    }

    /**
     * Cancel returns RESULT_CANCELED with no data, which GifSearchActivity does not act on.
     */
    private void initCancelClickListener(View customActionBarView) {
        View cancel = customActionBarView.findViewById(R.id.actionbar_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home button finishes without setting a result.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void finish() {
        // Runs on send, cancel and home alike, so the full-size GIF is removed from Fresco's cache
        // whenever the screen closes.
        ImagePipelineFactory.getInstance().getImagePipeline().evictFromCache(Uri.parse(fullscreenURL));
        super.finish();
    }

    @Override
    public String getScreenName() {
        return "Gif Search Send View";
    }
}
