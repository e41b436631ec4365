/*
 * Pages through a list of media paths in a ViewPager. Each entry is shown as a Fresco image, and
 * entries that VideoUtil recognizes as video also get a play button that streams the video in
 * ExoPlayer. instantiateItem inflates one page per position, loads that page's image or video
 * preview through a Drawee controller, and sizes the view to screen width once the final image
 * arrives. A single SimpleExoPlayer field is shared by all pages: each play tap releases the
 * previous player and builds a new one, and cancelVideoPlaybackIfNeeded stops it. The optional
 * first-image listener fires at most once per registration, for whichever page finishes loading
 * its image first.
 */
package com.zalleria.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zalleria.R;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.VideoUtil;

import java.util.List;

import javax.annotation.Nullable;

public class ImageGalleryPagerAdapter extends PagerAdapter {

    /**
     * Callback for the first gallery image being set; notifyImageShown clears it after one call,
     * so it runs once per registration.
     */
    public interface OnFirstImageShownListener
    {
        void onShown();
    }

    private Activity activity;
    private List<String> imagePaths;
    private LayoutInflater inflater;
    /**
     * Null until setOnFirstImageShownListener is called, and reset to null after its first
     * onShown, so later image loads do not call it.
     */
    private OnFirstImageShownListener onFirstImageShownListener;

    //Exo Player
    private SimpleExoPlayer player;
    /**
     * Keeps the caller's list as given; getCount and every page read it by position, so it must
     * hold at least position + 1 entries when a page is built.
     */
    public ImageGalleryPagerAdapter(Activity activity, List<String> imagePaths) {
        this.activity = activity;
        this.imagePaths = imagePaths;
    }

    /**
     * Builds the click handler for the resolution prompt. It hides the prompt, shows the spinner
     * and loads the given url into the same image view; when that image arrives it hides the
     * spinner and resizes the view to screen width at the image's aspect ratio. Exceptions thrown
     * while building the controller are only printed, and the prompt stays hidden.
     */
    private View.OnClickListener highResClickListener(
            final String url,
            final TextView textView,
            final SimpleDraweeView imageView,
            final ProgressBar spinner) {
        return new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                try {
                    // The prompt is disabled and hidden before the load starts, so a second tap
                    // cannot start another load while this one runs.
                    textView.setEnabled(false);
                    textView.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri( ImageUtils.sanitizeUri(url))
                            .setAutoPlayAnimations(true)
                            .setControllerListener(new BaseControllerListener<ImageInfo>(){
                                @Override
                                public void onFinalImageSet(
                                        String id,
                                        @Nullable ImageInfo imageInfo,
                                        @Nullable Animatable animatable) {
                                    textView.setVisibility(View.GONE);
                                    spinner.setVisibility(View.GONE);
                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                                    layoutParams.width = ViewUtils.getScreenWidth(activity);
                                    // Keeps the aspect ratio at full screen width: a 400x300 image
                                    // on a 1080-pixel-wide screen gets 1080 * 300 / 400 = 810.
                                    // Multiplying before dividing avoids the early truncation an
                                    // integer ratio would cause.
                                    layoutParams.height = layoutParams.width * imageInfo.getHeight() / imageInfo.getWidth();
                                    imageView.setLayoutParams(layoutParams);
                                }
                            })
                            .build();
                    imageView.setController(controller);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    @Override
    public int getCount() {
        return this.imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the inflated root view itself, so an identity comparison is enough; the
        // cast expects the layout root to be a FrameLayout.
        return view == ((FrameLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Layout Inflater
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate imageingallery.xml
        View viewLayout = inflater.inflate(R.layout.imageingallery, container,
                false);

        // Locate ImageView and ProgressBar
        final SimpleDraweeView imgDisplay = (SimpleDraweeView) viewLayout
                .findViewById(R.id.imageGalleryImage);
        final ProgressBar progressBar = (ProgressBar) viewLayout
                .findViewById(R.id.imageGalleryLoading);
        final TextView resolutionPrompt = (TextView) viewLayout.findViewById(R.id.gif_resolution_text);

        //Exo Player Initialization
        final ImageView videoPlayButton = (ImageView) viewLayout.findViewById(R.id.video_play);
        final SimpleExoPlayerView videoView = (SimpleExoPlayerView) viewLayout.findViewById(R.id.surface_view);
        // SRC_ATOP keeps the spinner drawable's alpha and replaces its color with white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The play-button listener is wired on every page, but the button is only made visible
        // here for video entries.
        initVideoPlayButton(position, progressBar, videoPlayButton, videoView);
        String baseUrl;
        if (VideoUtil.isVideo(this.imagePaths.get(position))) {
            videoPlayButton.setVisibility(View.VISIBLE);
            String vidPath = VideoUtil.getImagePath(this.imagePaths.get(position));
            baseUrl = vidPath.startsWith("/storage") ? "file://" + vidPath : vidPath;
        } else {
            // Non-video paths are percent-decoded before loading, so "a%20b.gif" becomes "a
            // b.gif".
            baseUrl = Uri.decode(this.imagePaths.get(position));
        }

        // Below KitKat a smaller giphy rendition is loaded first
        final String url = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? baseUrl.replace("giphy.gif", "200w.gif") : baseUrl;
        // Main loader for the page. On the final image it hides the spinner, reveals the image,
        // offers the full-size prompt when the smaller rendition was loaded, sizes the view to
        // screen width and reports the first shown image.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(ImageUtils.sanitizeUri(url))
                .setAutoPlayAnimations(true)
                .setControllerListener(new BaseControllerListener<ImageInfo>(){
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable animatable) {
                        progressBar.setVisibility(View.GONE);
                        imgDisplay.setVisibility(View.VISIBLE);
                        // This matches the condition that swapped in the smaller rendition above.
                        // The prompt is given baseUrl, the unreplaced url, so a tap loads the full
                        // rendition.
                        if (url.contains("giphy") && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            resolutionPrompt.setVisibility(View.VISIBLE);
                            resolutionPrompt.setOnClickListener(highResClickListener(baseUrl, resolutionPrompt, imgDisplay, progressBar));
                        }
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgDisplay.getLayoutParams();
                        layoutParams.width = ViewUtils.getScreenWidth(activity);
                        // Same aspect-ratio sizing as in highResClickListener: the width is the
                        // screen width and the height is scaled from the image's dimensions.
                        layoutParams.height = layoutParams.width * imageInfo.getHeight() / imageInfo.getWidth();
                        imgDisplay.setLayoutParams(layoutParams);
                        // Only the first page to finish calls the listener, because
                        // notifyImageShown clears it.
                        notifyImageShown();
                    }
                })
                .build();
        imgDisplay.setController(controller);

        // Add imageingallery.xml
        container.addView(viewLayout);

        // The returned view is the key object that isViewFromObject and destroyItem receive back
        // from the pager.
        return viewLayout;
    }

    /**
     * Makes the play button stream the entry's video on tap. Each tap releases any existing
     * player, then builds a new one with a fixed track selection and default load control. It
     * prepares an HLS source for ".m3u8" urls and an extractor-based source otherwise, and binds
     * the player to this page's player view. While the video loads, the view stays invisible and
     * the spinner fades in, until the player reports STATE_READY.
     */
    protected void initVideoPlayButton(int position, ProgressBar progressBar, ImageView videoPlayButton, SimpleExoPlayerView videoView) {
        videoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationHelper.startFadeInAnim(progressBar);
                // The video url comes from VideoUtil.getVideoPath on the raw path, while the page
                // image uses getImagePath on the same path.
                String baseUrl = imagePaths.get(position);
                String urlToPlay = VideoUtil.getVideoPath(baseUrl);
                //Start Player
                videoPlayButton.setVisibility(View.GONE);
                // INVISIBLE, unlike GONE, keeps the player view's space in the layout while the
                // video buffers.
                videoView.setVisibility(View.INVISIBLE);

                TrackSelection.Factory videoTrackSelectionFactory = new FixedTrackSelection.Factory();
                TrackSelector trackSelector =
                        new DefaultTrackSelector(videoTrackSelectionFactory);
//1. Create a default LoadControl
                LoadControl loadControl = new DefaultLoadControl();

//2. Create the player

                if (player != null) {
                    // Only one player exists at a time, so the one created by an earlier tap, on
                    // any page, is released before another is built.
                    player.release();
                }
                player =
                        ExoPlayerFactory.newSimpleInstance(activity, trackSelector, loadControl);

                // Playback starts on its own as soon as the prepared source has buffered enough.
                player.setPlayWhenReady(true);

                // The user agent built from the given name is sent with the network requests this
                // factory makes.
                DataSource.Factory dataSourceFactory
                        = new DefaultDataSourceFactory(activity, Util.getUserAgent(activity, "com.zalleria"));
// Produces Extractor instances for parsing the media data.
                if (urlToPlay.endsWith(".m3u8")) {
                    // HLS playlists need HlsMediaSource, while single-file containers are parsed
                    // by extractors. The two trailing nulls pass no event handler or listener, so
                    // source events are not reported.
                    HlsMediaSource hlsVideoSource = new HlsMediaSource(Uri.parse(urlToPlay),
                            dataSourceFactory, null, null);
                    player.prepare(hlsVideoSource);
                } else {
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaSource videoSource = new ExtractorMediaSource(Uri.parse(urlToPlay),
                            dataSourceFactory, extractorsFactory, null, null);
                    player.prepare(videoSource);
                }
                // Only playback state changes drive the UI; the other callbacks are left empty.
                player.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {

                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                        if (playbackState == ExoPlayer.STATE_READY) {
                            // Player is ready, show the video
                            videoView.setVisibility(View.VISIBLE);
                            AnimationHelper.startFadeOutAnim(progressBar);
                        } else if (playbackState == ExoPlayer.STATE_ENDED) {
                            // Reached player end, show the play button again
                            AnimationHelper.startFadeInAnim(videoPlayButton);
                        }

                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {

                    }

                    @Override
                    public void onPositionDiscontinuity() {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }
                });
                // Attaches the new player so its frames render in this page's player view.
                videoView.setPlayer(player);
            }
        });
    }




    /**
     * Fires the first-image callback once and then drops it; later calls do nothing until a new
     * listener is set.
     */
    private void notifyImageShown()
    {
        if (onFirstImageShownListener != null)
        {
            onFirstImageShownListener.onShown();
            onFirstImageShownListener = null;
        }
    }

    /**
     * Only removes the page view; the shared player is not stopped or released here, which is left
     * to cancelVideoPlaybackIfNeeded.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ((ViewPager) container).removeView((FrameLayout) object);

    }

    public void setOnFirstImageShownListener(OnFirstImageShownListener listener)
    {
        this.onFirstImageShownListener = listener;
    }

    /**
     * Stops the shared player if one has been created. The instance is kept, so a later play tap
     * still releases it before building a new one.
     */
    public void cancelVideoPlaybackIfNeeded() {
        if (player!=null){
            player.stop();
        }

    }
}
