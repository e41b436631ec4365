/*
 * nativeCreateFromNativeMemory copies the encoded bytes out of raw memory through
 * ShadowNativeMemoryChunk.MEMORY and creates a GifImage whose shadow reads them. The read runs
 * once and fills the canvas size, loop count, byte size and a Frame list. Every later native
 * getter answers from those fields. nativeGetFrame builds a GifFrame and copies one decoded
 * Frame's values into that frame's own shadow, so each GifFrame renders and reports on its own.
 */
package com.zalleria;

import android.graphics.Bitmap;

import com.facebook.animated.gif.GifFrame;
import com.facebook.animated.gif.GifImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Fresco's GIF decoder, whose native library is built for Android devices and can't be loaded on
 * this host: the GIF is read with javax.imageio instead, into the same canvas size, loop count and
 * frames (each with its offset, duration and disposal) the native decoder reports.
 */
@Implements(GifImage.class)
public class ShadowGifImage {

    private int width;
    private int height;
    /**
     * Stays -1 when no frame carries a NETSCAPE application extension.
     */
    private int loopCount = -1;
    private int sizeInBytes;
    private final List<Frame> frames = new ArrayList<>();

    /** Loads no library: the natives are the methods below. */
    @Implementation
    protected static void ensure() {
    }

    @Implementation
    protected static GifImage nativeCreateFromNativeMemory(long address, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Copies size bytes from the raw address into the array, starting at the array's base
        // offset.
        ShadowNativeMemoryChunk.MEMORY.copyMemory(null, address, bytes, sun.misc.Unsafe.ARRAY_BYTE_BASE_OFFSET, size);
        GifImage image = new GifImage();
        // The shadow bound to this new GifImage is the one filled; each image keeps its own
        // fields.
        ShadowGifImage shadow = Shadow.extract(image);
        shadow.read(bytes);
        return image;
    }

    private void read(byte[] bytes) throws IOException {
        sizeInBytes = bytes.length;
        // Takes the first GIF reader ImageIO offers; with none registered, next throws
        // NoSuchElementException.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
        // The logical screen descriptor gives the canvas size, which can differ from each frame's
        // own size.
        Element screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
        height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
        for (int i = 0; i < reader.getNumImages(true); i++) {
            Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            Element descriptor = child(tree, "ImageDescriptor");
            Element control = child(tree, "GraphicControlExtension");
            Frame frame = new Frame();
            frame.image = reader.read(i);
            frame.x = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
            frame.y = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
            if (control != null) {
                // GIF delays are in hundredths of a second, so a delayTime of 7 gives 70 ms. A
                // frame without a control extension keeps 0 ms, disposal 0 and no transparency.
                frame.durationMs = Integer.parseInt(control.getAttribute("delayTime")) * 10;
                // Disposal is the name's index: none 0, doNotDispose 1, restoreToBackgroundColor
                // 2, restoreToPrevious 3, and -1 for any other name.
                frame.disposal = Arrays.asList("none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious")
                        .indexOf(control.getAttribute("disposalMethod"));
                frame.transparent = Boolean.parseBoolean(control.getAttribute("transparentColorFlag"));
            }
            // child accepts null, so a frame without ApplicationExtensions yields null here rather
            // than throwing.
            Element loop = child(child(tree, "ApplicationExtensions"), "ApplicationExtension");
            if (loop != null && "NETSCAPE".equals(loop.getAttribute("applicationID"))) {
                byte[] data = (byte[]) ((javax.imageio.metadata.IIOMetadataNode) loop).getUserObject();
                // The little-endian 16-bit value in bytes 1 and 2: bytes 0x05 and 0x01 give 5 +
                // 256 = 261. A later frame's extension overwrites an earlier one's.
                loopCount = (data[1] & 0xff) | (data[2] & 0xff) << 8;
            }
            frames.add(frame);
        }
    }

    /**
     * Returns the first direct child with that node name, or null when node is null or nothing
     * matches; it does not search deeper.
     */
    private static Element child(Node node, String name) {
        NodeList children = node == null ? null : node.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equals(name)) {
                return (Element) children.item(i);
            }
        }
        return null;
    }

    @Implementation
    protected int nativeGetWidth() {
        return width;
    }

    @Implementation
    protected int nativeGetHeight() {
        return height;
    }

    @Implementation
    protected int nativeGetFrameCount() {
        return frames.size();
    }

    @Implementation
    protected int[] nativeGetFrameDurations() {
        return frames.stream().mapToInt(frame -> frame.durationMs).toArray();
    }

    @Implementation
    protected int nativeGetDuration() {
        // Recomputed on each call as the sum of all frame durations.
        return Arrays.stream(nativeGetFrameDurations()).sum();
    }

    @Implementation
    protected int nativeGetLoopCount() {
        return loopCount;
    }

    @Implementation
    protected int nativeGetSizeInBytes() {
        return sizeInBytes;
    }

    @Implementation
    protected GifFrame nativeGetFrame(int index) {
        // Built with a 0 handle; every value this frame reports comes from its Frame shadow filled
        // below.
        GifFrame frame = ReflectionHelpers.callConstructor(GifFrame.class, ClassParameter.from(long.class, 0L));
        Frame shadow = Shadow.extract(frame);
        Frame decoded = frames.get(index);
        shadow.image = decoded.image;
        shadow.x = decoded.x;
        shadow.y = decoded.y;
        shadow.durationMs = decoded.durationMs;
        shadow.disposal = decoded.disposal;
        shadow.transparent = decoded.transparent;
        return frame;
    }

    /** One frame of the GIF, at its own size and offset on the canvas. */
    @Implements(GifFrame.class)
    public static class Frame {
        /**
         * Pixels at the frame's own size, which nativeGetWidth and nativeGetHeight report instead
         * of the canvas size.
         */
        private BufferedImage image;
        private int x;
        private int y;
        private int durationMs;
        private int disposal;
        private boolean transparent;

        /** Draws the frame scaled to width by height into the top left of the bitmap. */
        @Implementation
        protected void nativeRenderFrame(int width, int height, Bitmap bitmap) {
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D canvas = scaled.createGraphics();
            canvas.drawImage(image, 0, 0, width, height, null);
            canvas.dispose();
            // Writes the ARGB ints at the bitmap's origin with a stride of width; the x and y
            // offsets are not applied here.
            bitmap.setPixels(scaled.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        }

        @Implementation
        protected int nativeGetDurationMs() {
            return durationMs;
        }

        @Implementation
        protected int nativeGetWidth() {
            return image.getWidth();
        }

        @Implementation
        protected int nativeGetHeight() {
            return image.getHeight();
        }

        @Implementation
        protected int nativeGetXOffset() {
            return x;
        }

        @Implementation
        protected int nativeGetYOffset() {
            return y;
        }

        @Implementation
        protected int nativeGetDisposalMode() {
            return disposal;
        }

        @Implementation
        protected boolean nativeHasTransparency() {
            return transparent;
        }
    }
}
