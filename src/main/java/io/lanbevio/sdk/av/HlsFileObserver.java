package io.lanbevio.sdk.av;

import android.os.FileObserver;

import com.google.common.eventbus.EventBus;

import io.lanbevio.sdk.event.HlsSegmentWrittenEvent;
import io.lanbevio.sdk.event.ThumbnailWrittenEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Watches a session's output folder and posts each file written there once: a segment (.ts) as
 * HlsSegmentWrittenEvent, the thumbnail (.jpg) as ThumbnailWrittenEvent. The playlist the muxer
 * rewrites is not posted; the broadcast builds its own.
 * <p/>
 * Files are seen through the file system's close-write events, and through the muxer and the
 * encoder, which report each file they finish (reportWritten) where those events don't come.
 */
public class HlsFileObserver extends FileObserver {

    // Observers that have started watching; weak, as the file system holds its observers
    private static final Set<HlsFileObserver> sWatching = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<HlsFileObserver, Boolean>()));

    private final String mWatchDir;
    private final EventBus mEventBus;
    private final Set<String> mPosted = new HashSet<>();

    public HlsFileObserver(String watchDir, EventBus eventBus) {
        super(watchDir, CLOSE_WRITE);
        mWatchDir = new File(watchDir).getAbsolutePath();
        mEventBus = eventBus;
    }

    @Override
    public void startWatching() {
        super.startWatching();
        sWatching.add(this);
    }

    @Override
    public void onEvent(int event, String path) {
        if ((event & CLOSE_WRITE) == 0 || path == null) {
            return;
        }
        synchronized (mPosted) {
            if (!(path.endsWith(".ts") || path.endsWith(".jpg")) || !mPosted.add(path)) {
                return;
            }
        }
        File file = new File(mWatchDir, path);
        if (path.endsWith(".ts")) {
            mEventBus.post(new HlsSegmentWrittenEvent(file));
        } else {
            mEventBus.post(new ThumbnailWrittenEvent(file));
        }
    }

    /**
     * Tells the observers watching the file's folder that it has been written.
     */
    static void reportWritten(File file) {
        List<HlsFileObserver> observers;
        synchronized (sWatching) {
            observers = new ArrayList<>(sWatching);
        }
        String dir = file.getAbsoluteFile().getParent();
        for (HlsFileObserver observer : observers) {
            if (observer.mWatchDir.equals(dir)) {
                observer.onEvent(CLOSE_WRITE, file.getName());
            }
        }
    }
}
