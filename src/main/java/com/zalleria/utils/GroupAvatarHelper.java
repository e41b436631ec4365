/*
 * Builds a square group avatar from up to nine member avatars and caches it in two layers: a
 * synchronized in-memory map and a file named by the group's JID in a private images folder.
 * getGroupAvatar checks the map, then the file, and draws a new bitmap only when neither exists.
 * Drawing sorts the members by first letter, fills the canvas white, takes tile rectangles from
 * prepareDrawRects and stamps the static corner bitmaps over each tile. Channels also get a tinted
 * layer and an icon. The refresh and remove methods clear both layers so that the next lookup
 * redraws.
 */
package com.zalleria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.utils.BaseProximityInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupAvatarHelper {

    /**
     * Side length in pixels of every group avatar. The layouts in prepareDrawRects split it into
     * halves 0–78 and 84–162, or thirds 0–50, 56–106 and 112–162, each with a 6-pixel gap.
     */
    public static final int BASE_SIZE = 162;
    public static final String GROUP_AVATARS_UPDATED_TO_V4 = "group_avatars_updated_v4";
    private static final String GROUP_AVATARS_FOLDER_NAME = "group_avatars";
    /**
     * Alpha out of 255 for the channel color layer, so the layer is about 70% opaque over the
     * member tiles.
     */
    private static final int CHANNEL_LAYER_ALPHA = 178;
    /**
     * Keyed by ContactObj, so lookups depend on that class's equals and hashCode. The map locks
     * each call, but compound check-then-get sequences need an explicit lock on the map.
     */
    private static Map<ContactObj, Bitmap> groupAvatarsCache = Collections.synchronizedMap(new HashMap<ContactObj, Bitmap>());
    /**
     * Loaded lazily by initCornersIfNeeded and shared by every drawing call. They must be non-null
     * before any tile is drawn.
     */
    private static Bitmap leftTopCorner, rightTopCorner, leftBottomCorner, rightBottomCorner;

    /**
     * Deleting both the memory and file copies first forces getGroupAvatar to redraw from the
     * current roster.
     */
    public static Bitmap refreshGroupAvatar(Context context, ContactObj newContact) {
        removeGroupAvatar(context, newContact);
        return getGroupAvatar(context, newContact);
    }

    public static Bitmap refreshGroupAvatar(Context context, ContactObj contactToRefresh, ContactsStateManager contactsStateManager) {
        removeGroupAvatar(context, contactToRefresh);
        return getGroupAvatar(context, contactToRefresh, contactsStateManager);
    }

    /**
     * Takes the state manager from the context, so the context must implement
     * BaseProximityInterface or the cast throws ClassCastException.
     */
    public static Bitmap getGroupAvatar(Context context, ContactObj groupContact) {
        return getGroupAvatar(context, groupContact, ((BaseProximityInterface) context).getContactsStateManager());
    }

    public static Bitmap getGroupAvatar(Context context, ContactObj groupContact, ContactsStateManager contactsStateManager) {
        Bitmap groupBitmap;
        Bitmap cachedBitmap = null;
        boolean cached;
        // containsKey and get run under the map's own lock so a concurrent remove cannot slip
        // between them.
        synchronized (groupAvatarsCache) {
            cached = groupAvatarsCache.containsKey(groupContact);
            if (cached) {
                cachedBitmap = groupAvatarsCache.get(groupContact);
            }
        }
        if (cached) {
            groupBitmap = cachedBitmap;
        } else {
            File groupAvatarsFolder = new File(ImageUtils.getPrivateImagesFolder(context), GROUP_AVATARS_FOLDER_NAME);
            File groupAvatarFile = new File(groupAvatarsFolder, groupContact.getJid());
            // A file is only decoded here and never redrawn, so a stale image persists until
            // removeGroupAvatar or clearCache deletes it.
            if (!groupAvatarFile.exists()) {
                groupBitmap = Bitmap.createBitmap(BASE_SIZE, BASE_SIZE, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(groupBitmap);

                Set<String> rosterJIDs = groupContact.getGroupRosterShallowClone();
                List<ContactObj> contacts = contactsStateManager.getContactsByJIDOrPublicToken(rosterJIDs);
                // Sorting before the loop decides which members fill the tiles when the group has
                // more than nine.
                sortByName(contacts);

                fillWithWhiteColor(canvas);

                initCornersIfNeeded(context);
                // Must follow initCornersIfNeeded, because the loop below draws the corner bitmaps
                // over every tile.
                ArrayList<Rect> avatarsDrawRects = prepareDrawRects(contacts);

                Paint p = new Paint();
                p.setAntiAlias(true);

                int currentIndex = 0;

                for (ContactObj contact : contacts) {
                    // prepareDrawRects returns at most nine rectangles, so going further would
                    // index past the list.
                    if (currentIndex == 9) {
                        break;
                    }
                    Bitmap contactAvatar = contact.getCachedSmallAvatar();
                    if (contactAvatar == null) {
                        contactAvatar = contact.getPlaceholderAvatar(context);
                    }
                    Rect src = new Rect(0, 0, contactAvatar.getWidth(), contactAvatar.getHeight());
                    Rect dest = avatarsDrawRects.get(currentIndex);
                    // A tile whose width and height differ by more than 1 pixel is a tall strip,
                    // so only a vertical middle band of the source is drawn to avoid squashing it.
                    // With 2 or 3 members the strip is 78×162 and the middle half is used.
                    // Otherwise it is 50×162 and the middle third is used. For a 200-pixel avatar
                    // that gives x 50–150 or x 66–133.
                    if (Math.abs(dest.width() - dest.height()) > 1) {
                        if (contacts.size() == 2 || contacts.size() == 3) {
                            src = new Rect(contactAvatar.getWidth() / 4, 0, contactAvatar.getWidth() * 3 / 4, contactAvatar.getHeight());
                        } else {
                            src = new Rect(contactAvatar.getWidth() / 3, 0, contactAvatar.getWidth() * 2 / 3, contactAvatar.getHeight());
                        }
                    }

                    canvas.drawBitmap(contactAvatar, src, dest, p);
                    // Corners are drawn after the avatar so they sit on top of each tile's four
                    // corners.
                    canvas.drawBitmap(leftTopCorner, dest.left, dest.top, p);
                    canvas.drawBitmap(rightTopCorner, dest.right - rightTopCorner.getWidth(), dest.top, p);
                    canvas.drawBitmap(leftBottomCorner, dest.left, dest.bottom - leftBottomCorner.getHeight(), p);
                    canvas.drawBitmap(rightBottomCorner, dest.right - rightBottomCorner.getWidth(), dest.bottom - rightBottomCorner.getHeight(), p);

                    currentIndex++;
                }

                // For channels, the whole canvas is covered with the group's color at
                // CHANNEL_LAYER_ALPHA. The corners are then redrawn at the outer edges, and the
                // channel icon is centered on top.
                if (groupContact.isChannel()) {
                    Paint channelLayer = new Paint();
                    channelLayer.setColor(groupContact.getResolvedColor(context.getResources()));
                    channelLayer.setAlpha(CHANNEL_LAYER_ALPHA);

                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), channelLayer);
                    canvas.drawBitmap(leftTopCorner, 0, 0, p);
                    canvas.drawBitmap(rightTopCorner, canvas.getWidth() - rightTopCorner.getWidth(), 0, p);
                    canvas.drawBitmap(leftBottomCorner, 0, canvas.getHeight() - leftBottomCorner.getHeight(), p);
                    canvas.drawBitmap(rightBottomCorner, canvas.getWidth() - rightBottomCorner.getWidth(), canvas.getHeight() - rightBottomCorner.getHeight(), p);
                    Bitmap channelMode;
                    // A public channel gets the open-channel icon; any other channel type gets the private
                    // one.
                    if (groupContact.type == ContactObj.TYPE_PUBLIC_CHANNEL) {
                        channelMode = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.white_open_channel)).getBitmap();
                    } else {
                        channelMode = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.white_private_channel)).getBitmap();
                    }
                    // Centers the icon; for example, a 60-pixel icon on the 162-pixel canvas gives
                    // x = 51.
                    int x = (canvas.getWidth() - channelMode.getWidth()) / 2;
                    int y = (canvas.getHeight() - channelMode.getHeight()) / 2;
                    canvas.drawBitmap(channelMode, x, y, p);
                }

                try {
                    File groupAvatarsDirectory = new File(ImageUtils.getPrivateImagesFolder(context), GROUP_AVATARS_FOLDER_NAME);
                    groupAvatarsDirectory.mkdirs();
                    File groupAvatarFileToSave = new File(groupAvatarsDirectory, groupContact.getJid());
                    String absoluteFilePath = groupAvatarFileToSave.getAbsolutePath();
                    // The map entry is added only if saving did not throw, so after a failed save
                    // the bitmap is still returned but must be redrawn next time.
                    ImageUtils.saveImage(context, groupBitmap, absoluteFilePath, 100);
                    groupAvatarsCache.put(groupContact, groupBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With no resolvable members only the white fill was drawn. That blank image is
                // dropped from both caches and a roster refresh is requested, so a later call
                // draws again.
                if (contacts.size() == 0) {
                    removeGroupAvatar(context, groupContact);
                    contactsStateManager.refreshGroupRoster(groupContact);
                }
            } else {
                // Reuses the saved file and promotes it to the memory cache so later calls skip
                // the disk.
                groupBitmap = BitmapFactory.decodeFile(groupAvatarFile.getAbsolutePath());
                groupAvatarsCache.put(groupContact, groupBitmap);
            }
        }

        return groupBitmap;
    }

    /**
     * Each corner bitmap is fetched from resources once and kept in a static field for all later
     * drawings.
     */
    public static void initCornersIfNeeded(Context context) {
        if (leftTopCorner == null) {
            leftTopCorner = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.group_avatar_left_top_corner)).getBitmap();
        }
        if (rightTopCorner == null) {
            rightTopCorner = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.group_avatar_right_top_corner)).getBitmap();
        }
        if (leftBottomCorner == null) {
            leftBottomCorner = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.group_avatar_left_bottom_corner)).getBitmap();
        }
        if (rightBottomCorner == null) {
            rightBottomCorner = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.group_avatar_right_bottom_corner)).getBitmap();
        }
    }

    public static void fillWithWhiteColor(Canvas canvas) {
        Paint whiteFill = new Paint();
        whiteFill.setStyle(Paint.Style.FILL);
        whiteFill.setColor(Color.WHITE);
        canvas.drawRect(0, 0, BASE_SIZE, BASE_SIZE, whiteFill);
    }

    /**
     * Sorts the list in place, so it must be mutable, and compares only the first character of
     * each first name. Null or empty names come first. Names sharing a first letter compare equal
     * and keep their order, because Collections.sort is stable. Characters compare by code unit,
     * so "Zoe" precedes "amy" (90 < 97).
     */
    public static void sortByName(List<ContactObj> contacts) {
        Collections.sort(contacts, new Comparator<ContactObj>() {
            @Override
            public int compare(ContactObj contact1, ContactObj contact2) {
                String name1 = contact1.getFirstName();
                String name2 = contact2.getFirstName();
                if (name1 == null || name1.length() == 0) {
                    return (name2 == null || name2.length() == 0) ? 0 : -1;
                }
                if (name2 == null || name2.length() == 0) {
                    return 1;
                }
                return name1.charAt(0) - name2.charAt(0);
            }
        });
    }

    /**
     * Returns tile rectangles for the member count capped at 9. Zero members hits default and
     * yields an empty list.
     */
    @NonNull
    public static ArrayList<Rect> prepareDrawRects(List<ContactObj> contacts) {
        int size1of3 = 50;
        int size1of2 = 78;
        ArrayList<Rect> avatarsDrawRects = new ArrayList<>();

        int adjustedContactsCount = contacts.size();
        if (adjustedContactsCount > 9) {
            adjustedContactsCount = 9;
        }
        switch (adjustedContactsCount) {
            // Falls through, so one member yields three rectangles. The draw loop uses only the
            // first one, a centered 62×62 square.
            case 1:
                avatarsDrawRects.add(new Rect(size1of3, size1of3, 112, 112));
                // falls through to case 2
            case 2:
                avatarsDrawRects.add(new Rect(0, 0, size1of2, BASE_SIZE));
                avatarsDrawRects.add(new Rect(84, 0, BASE_SIZE, BASE_SIZE));
                break;
            // Three members: a tall left half plus two stacked squares on the right, so only the
            // first tile is cropped.
            case 3:
                avatarsDrawRects.add(new Rect(0, 0, size1of2, BASE_SIZE));
                avatarsDrawRects.add(new Rect(84, 0, BASE_SIZE, size1of2));
                avatarsDrawRects.add(new Rect(84, 84, BASE_SIZE, BASE_SIZE));
                break;
            case 4:
                avatarsDrawRects.add(new Rect(0, 0, size1of2, size1of2));
                avatarsDrawRects.add(new Rect(84, 0, BASE_SIZE, size1of2));
                avatarsDrawRects.add(new Rect(0, 84, size1of2, BASE_SIZE));
                avatarsDrawRects.add(new Rect(84, 84, BASE_SIZE, BASE_SIZE));
                break;
            // Five members: two tall left thirds and three stacked squares in the right column.
            case 5:
                avatarsDrawRects.add(new Rect(0, 0, size1of3, BASE_SIZE));
                avatarsDrawRects.add(new Rect(56, 0, 106, BASE_SIZE));
                avatarsDrawRects.add(new Rect(112, 0, BASE_SIZE, size1of3));
                avatarsDrawRects.add(new Rect(112, 56, BASE_SIZE, 106));
                avatarsDrawRects.add(new Rect(112, 112, BASE_SIZE, BASE_SIZE));
                break;
            // Six members: a tall left column and five squares, with the bottom-right cell left
            // empty.
            case 6:
                avatarsDrawRects.add(new Rect(0, 0, size1of3, BASE_SIZE));
                avatarsDrawRects.add(new Rect(56, 0, 106, size1of3));
                avatarsDrawRects.add(new Rect(112, 0, BASE_SIZE, size1of3));
                avatarsDrawRects.add(new Rect(56, 56, 106, 106));
                avatarsDrawRects.add(new Rect(112, 56, BASE_SIZE, 106));
                avatarsDrawRects.add(new Rect(56, 112, 106, BASE_SIZE));
                break;
            case 7:
                avatarsDrawRects.add(new Rect(0, 0, size1of3, BASE_SIZE));
                avatarsDrawRects.add(new Rect(56, 0, 106, size1of3));
                avatarsDrawRects.add(new Rect(112, 0, BASE_SIZE, size1of3));
                avatarsDrawRects.add(new Rect(56, 56, 106, 106));
                avatarsDrawRects.add(new Rect(112, 56, BASE_SIZE, 106));
                avatarsDrawRects.add(new Rect(56, 112, 106, BASE_SIZE));
                avatarsDrawRects.add(new Rect(112, 112, BASE_SIZE, BASE_SIZE));
                break;
            // Eight members: a 3×3 grid without the bottom-right cell; case 9 fills every cell.
            case 8:
                avatarsDrawRects.add(new Rect(0, 0, size1of3, size1of3));
                avatarsDrawRects.add(new Rect(56, 0, 106, size1of3));
                avatarsDrawRects.add(new Rect(112, 0, BASE_SIZE, size1of3));
                avatarsDrawRects.add(new Rect(0, 56, size1of3, 106));
                avatarsDrawRects.add(new Rect(56, 56, 106, 106));
                avatarsDrawRects.add(new Rect(112, 56, BASE_SIZE, 106));
                avatarsDrawRects.add(new Rect(0, 112, size1of3, BASE_SIZE));
                avatarsDrawRects.add(new Rect(56, 112, 106, BASE_SIZE));
                break;
            case 9:
                avatarsDrawRects.add(new Rect(0, 0, size1of3, size1of3));
                avatarsDrawRects.add(new Rect(56, 0, 106, size1of3));
                avatarsDrawRects.add(new Rect(112, 0, BASE_SIZE, size1of3));
                avatarsDrawRects.add(new Rect(0, 56, size1of3, 106));
                avatarsDrawRects.add(new Rect(56, 56, 106, 106));
                avatarsDrawRects.add(new Rect(112, 56, BASE_SIZE, 106));
                avatarsDrawRects.add(new Rect(0, 112, size1of3, BASE_SIZE));
                avatarsDrawRects.add(new Rect(56, 112, 106, BASE_SIZE));
                avatarsDrawRects.add(new Rect(112, 112, BASE_SIZE, BASE_SIZE));
                break;
            default:
                break;
        }
        return avatarsDrawRects;
    }

    /**
     * Draws or loads avatars for all non-solo contacts on one new background thread, so no drawing
     * happens on the caller's thread. It uses the two-argument lookup, so the context must
     * implement BaseProximityInterface.
     */
    public static void precacheGroupAvatars(final Context context, final List<ContactObj> contacts) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ContactObj contactObj : contacts) {
                    if (!contactObj.isSoloChat()) {
                        getGroupAvatar(context, contactObj);
                    }
                }
            }
        }).start();
    }

    /**
     * Empties the memory map and deletes every saved file, so every avatar is redrawn on its next
     * request.
     */
    public static void clearCache(Context context) {
        groupAvatarsCache.clear();
        File groupAvatarsFolder = new File(ImageUtils.getPrivateImagesFolder(context), GROUP_AVATARS_FOLDER_NAME);
        ImageUtils.deleteAllFilesInDirectory(groupAvatarsFolder);
    }

    public static void removeGroupAvatar(Context context, ContactObj contactObj) {
        groupAvatarsCache.remove(contactObj);

        File groupAvatarsFolder = new File(ImageUtils.getPrivateImagesFolder(context), GROUP_AVATARS_FOLDER_NAME);
        File groupAvatarToDelete = new File(groupAvatarsFolder, contactObj.getJid());
        // The delete result is ignored, so removing an avatar that was never saved has no effect.
        groupAvatarToDelete.delete();
    }

    /**
     * Returns true only when the map is empty and the folder has no entries; File.list returns
     * null when the folder does not exist.
     */
    public static boolean isCacheEmpty(Context context) {
        if (groupAvatarsCache.size() > 0) {
            return false;
        }
        String[] avatarFiles = new File(ImageUtils.getPrivateImagesFolder(context), GROUP_AVATARS_FOLDER_NAME).list();
        return avatarFiles == null || avatarFiles.length == 0;
    }

    /**
     * Reports presence in either layer without loading or decoding anything.
     */
    public static boolean isCached(Context context, ContactObj contact) {
        if (groupAvatarsCache.containsKey(contact)) {
            return true;
        } else {
            File groupAvatarsFolder = new File(ImageUtils.getPrivateImagesFolder(context), GROUP_AVATARS_FOLDER_NAME);
            File groupAvatarFile = new File(groupAvatarsFolder, contact.getJid());
            return groupAvatarFile.exists();
        }
    }
}
