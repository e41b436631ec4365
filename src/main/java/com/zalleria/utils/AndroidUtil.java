/*
 * Static helpers for an Android app, covering date and relative-time text, file and stream
 * copying, network and location checks, color derivation and view tinting, and phone numbers.
 * Phone numbers are turned into a "countryCode.nationalNumber" form, and a JID is built from that
 * form. State lives in static fields: SimpleDateFormat instances created on first use and shared
 * between the formatting methods, a cached storage directory, and a region code that
 * formatPhoneNumber works out once from the user's own number. formatPhoneNumber produces the
 * dotted form that getJidFromPhoneNumber splits. Byte copying goes through ImageUtils.copyStream,
 * and closing goes through closeStream, which ignores null and close failures.
 */
package com.zalleria.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AndroidUtil {

  /**
   * 86,400,000 ms, which still fits in an int; the relative-time methods compare elapsed
   * milliseconds against multiples of it.
   */
  private static final int ONE_DAY = 60 * 60 * 1000 * 24;
  /**
   * Set by getCacheDir and reused for as long as the path is still a directory.
   */
  private static File cacheDir;

  public static final String NEW_LINE = "\n";
  public static final String ZERO_WIDTH_NO_BREAK_SPACE = "\u2060";
  public static final String NO_BREAK_SPACE = "\u00A0";
  /**
   * Formatters are created on first use and then shared; dateFormatter serves both
   * prettyTimeFormat variants, while the other three belong to formatDate and prettyTimeFormat.
   */
  private static SimpleDateFormat dateFormatter;
  private static SimpleDateFormat ampmFormatter;
  private static SimpleDateFormat sdfForFormatting;
  private static SimpleDateFormat sdfForFullFormatting;
  private static SimpleDateFormat sdfForParsing;
  public static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
  /**
   * Region code derived from the user's own country code on the first successful formatPhoneNumber
   * call, then reused for every later parse.
   */
  private static String myRegion;

  /**
   * Returns true as soon as any network reports CONNECTED. A missing manager or a null network
   * array counts as not connected.
   */
  public static boolean isConnectedToInternet(Context context) {
    ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity != null) {
      NetworkInfo[] info = connectivity.getAllNetworkInfo();
      if (info != null)
        for (int i = 0; i < info.length; i++)
          if (info[i].getState() == NetworkInfo.State.CONNECTED) {
            return true;
          }
    }

    return false;
  }

  /**
   * Reads the pattern of the locale's full time format and checks it for the am/pm letter 'a'. If
   * the format is not a SimpleDateFormat, the answer is false.
   */
  public static boolean usesAmPm(Locale locale) {
    DateFormat df = DateFormat.getTimeInstance(DateFormat.FULL, locale);
    return (df instanceof SimpleDateFormat) ?
            ((SimpleDateFormat) df).toPattern().contains("a") : false;
  }

  /**
   * Returned in the format:
   * e.g. Saturday, Nov 5 at 3:46pm for the same year
   * e.g. Saturday, Nov 5, 2014 at 3:46pm for a different year
   *
   * @throws ParseException if dateValue can't be parsed
   */
  @NonNull
  public static String formatDate(String dateValue) throws ParseException {
    Date date;
    Locale locale = Locale.ENGLISH;
    if (sdfForParsing == null)
      sdfForParsing = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);

    // Input must match the ISO-like pattern with milliseconds, e.g. "2014-11-05T15:46:00.000";
    // anything else throws ParseException to the caller.
    date = sdfForParsing.parse(dateValue);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    String dateString;
    // The year test uses the default calendar, so a date in the current year leaves out the year
    // and any other year shows it.
    if (calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
      String format = "EEEE, MMM d, yyyy 'at' h:mma";
      if (sdfForFullFormatting == null) {
        sdfForFullFormatting = new SimpleDateFormat(format, locale);
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        // Lowercase am/pm symbols are set once, when the formatter is built, so 15:46 renders as
        // "3:46pm" rather than "3:46PM".
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        sdfForFullFormatting.setDateFormatSymbols(symbols);
      }

      dateString = sdfForFullFormatting.format(date.getTime());
    } else {
      String format = "EEEE, MMM d 'at' h:mma";
      if (sdfForFormatting == null) {
        sdfForFormatting = new SimpleDateFormat(format, locale);
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        sdfForFormatting.setDateFormatSymbols(symbols);
      }

      dateString = sdfForFormatting.format(date.getTime());
    }
    return dateString;
  }

  public static String prettyTimeFormat(Date date) {
    return prettyTimeFormat(date.getTime());
  }

  /**
   * Picks a bucket from the elapsed milliseconds: under 60,000 gives "just now", and under one day
   * gives the clock time, e.g. "3:46 PM". From one to two days it gives "yesterday", and beyond
   * that a short date like "11/5/14". "yesterday" means 24 to 48 hours ago, not the previous
   * calendar day. A time of 0 yields an empty string.
   */
  public static String prettyTimeFormat(long time) {
    long currentTime = System.currentTimeMillis();
    long delta = currentTime - time;
    if (time == 0)
      return "";
    if (delta < 1000 * 60) {
      return "just now";
    } else if (delta < ONE_DAY) {
      if (ampmFormatter == null)
        ampmFormatter = new SimpleDateFormat("h:mm aa", Locale.ENGLISH);
      return ampmFormatter.format(new Date(time));
    } else if (delta < 2 * ONE_DAY) {
      return "yesterday";
    }
    if (dateFormatter == null)
      dateFormatter = new SimpleDateFormat("M/d/yy", Locale.ENGLISH);
    return dateFormatter.format(new Date(time));
  }

  /**
   * Same elapsed-time buckets as prettyTimeFormat, with an extra "2 days ago" step for 48 to 72
   * hours. Older times fall back to the shared short date, e.g. "Bumped into on 11/5/14".
   */
  public static String prettyTimeFormatForBumpedInto(long time) {
    long currentTime = System.currentTimeMillis();
    long delta = currentTime - time;
    if (time == 0)
      return "";
    if (delta < 1000 * 60) {
      return "Bumped into just now";
    } else if (delta < ONE_DAY) {
      return "Bumped into today";
    } else if (delta < 2 * ONE_DAY) {
      return "Bumped into 1 day ago";
    } else if (delta < 3 * ONE_DAY) {
      return "Bumped into 2 days ago";
    }
    if (dateFormatter == null)
      dateFormatter = new SimpleDateFormat("M/d/yy", Locale.ENGLISH);
    return "Bumped into on " + dateFormatter.format(new Date(time));
  }

  public static void copyToClipboard(Context activity, String text) {
    ClipboardManager clipboard = (ClipboardManager) activity
            .getSystemService(Context.CLIPBOARD_SERVICE);
    // The label "Copied text" is the clip's description, not its content.
    ClipData clip = ClipData.newPlainText("Copied text", text);
    clipboard.setPrimaryClip(clip);
  }

  /**
   * Replaces real line-feed characters with spaces. Null passes through unchanged.
   */
  public static String removeNewLineSymbols(String from) {
    String string = from;
    if (from != null && from.contains(NEW_LINE)) {
      string = from.replace(NEW_LINE, " ");
    }
    return string;
  }

  /**
   * Targets the two-character sequence backslash followed by 'n', as left in escaped text, not a
   * real line feed.
   */
  public static String removeIncorrectNewLineSymbols(String from) {
    String string = from;
    if (from != null && from.contains("\\n"))
      string = from.replace("\\n", " ");
    return string;
  }

  /**
   * Turns each backslash-quote pair into a plain double quote. Null passes through.
   */
  public static String fixIncorrectDoubleQuotes(String from) {
    String string = from;
    if (from != null && from.contains("\\\""))
      string = from.replace("\\\"", "\"");
    return string;
  }

  /**
   * When external storage is mounted, the app-specific external files directory is preferred. If
   * that returns null, the internal files directory set just before is kept. When storage is not
   * mounted, the internal cache directory is used instead.
   */
  public static File getCacheDir(Context context) {
    if (cacheDir != null && isFolderExists(cacheDir.getAbsolutePath())) {
      return cacheDir;
    }
    boolean mExternalStorageAvailable = false;
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      mExternalStorageAvailable = true;
    }

    cacheDir = context.getFilesDir();
    if (mExternalStorageAvailable) {
      File extCache = context.getExternalFilesDir(null);
      if (extCache != null)
        cacheDir = extCache;
    } else {
      cacheDir = context.getCacheDir();
    }

    return cacheDir;
  }

  public static boolean isFolderExists(String path) {
    if (path == null)
      return false;
    File directory = new File(path);
    return directory.isDirectory();
  }

  /**
   * Reads the whole file into memory. The byte array is produced before the finally block runs.
   * Any failure, such as a missing file, is printed and gives null.
   */
  public static byte[] loadData(File file) {
    InputStream is = null;
    ByteArrayOutputStream baos = null;
    try {
      is = new BufferedInputStream(new FileInputStream(file));
      baos = new ByteArrayOutputStream();
      ImageUtils.copyStream(is, baos);
      return baos.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (baos != null)
        try {
          baos.close();
        } catch (Exception e) {
        }
      if (is != null)
        try {
          is.close();
        } catch (Exception e) {
        }
    }
    return null;
  }

  /**
   * Copies in 1 KB chunks until read reports no more bytes. Failures are only printed, so the
   * caller gets no signal and dst may be left partly written.
   */
  public static void copy(File src, File dst) {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new BufferedInputStream(new FileInputStream(src));
      out = new BufferedOutputStream(new FileOutputStream(dst));

      // Transfer bytes from in to out
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Both streams are closed whatever happened; closing the buffered output also flushes its
      // last chunk.
      closeStream(in);
      closeStream(out);
    }
  }

  /**
   * Accepts null and swallows close errors, so it can sit in finally blocks without masking an
   * earlier exception.
   */
  public static void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  public static void closeCursor(Cursor cursor) {
    if (cursor != null) {
      try {
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Assumes location is on unless a setting says otherwise.
   */
  public static boolean isLocationEnabled(Context context) {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      int locationMode = 0;
      try {
        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }

      if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
        result = false;
      }
    } else {
      String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      // Before KitKat, a null or empty list of allowed providers means location is off.
      if (TextUtils.isEmpty(locationProviders)) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Any IOException from opening or transferring reaches the caller, and both channels are still
   * closed by the finally block.
   */
  public static void copyFile(File sourceFile, File destFile) throws IOException {
    FileChannel outputChannel = null;
    FileChannel inputChannel = null;
    try {
      outputChannel = new FileOutputStream(destFile).getChannel();
      inputChannel = new FileInputStream(sourceFile).getChannel();
      // A single transferTo of the full size. Errors are rethrown to the caller.
      inputChannel.transferTo(0, inputChannel.size(), outputChannel);
    } catch (IOException ignore) {
      throw ignore;
    } finally {
      AndroidUtil.closeStream(inputChannel);
      AndroidUtil.closeStream(outputChannel);
    }
  }

  /**
   * Safe to call with null or an already hidden window.
   */
  public static void dismiss(PopupWindow popupWindow) {
    if (popupWindow != null && popupWindow.isShowing()) {
      popupWindow.dismiss();
    }
  }

  public static void dismiss(Dialog dialog) {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  /**
   * Returns the height of the status bar, falling back to an estimate
   * from the display density when the system dimension isn't found.
   */
  public static int getStatusBarHeight(Activity activity) {
    Resources res = activity.getResources();

    int result;
    int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = res.getDimensionPixelSize(resourceId);
    } else {
      // Fallback estimate is 24dp on Marshmallow and later, 25dp before. For example, density
      // 2.625 gives ceil(63.0) = 63 px, or ceil(65.625) = 66 px.
      int statusBarHeightDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
      result = (int) Math.ceil(statusBarHeightDp * res.getDisplayMetrics().density);
    }

    return result;
  }

  /**
   * Keeps only the values, in the array's index order, and drops the int keys. A null array gives
   * null rather than an empty list.
   */
  public static <T> ArrayList<T> sparseArrayToArrayList(SparseArray<T> sparseArray) {
    ArrayList<T> data;
    if (sparseArray == null) data = null;
    else {
      data = new ArrayList<T>(sparseArray.size());
      for (int i = 0; i < sparseArray.size(); i++)
        data.add(sparseArray.valueAt(i));
    }
    return data;
  }

  /**
   * "1234567" becomes "1,234,567" under an English default locale; other locales use their own
   * separator. Non-numeric input, or input beyond long range, comes back unchanged.
   */
  public static String addThousandsSeparator(String totalItems) {
    try {
      Locale defaultLocale = Locale.getDefault();
      long longItems = Long.parseLong(totalItems);
      totalItems = String.format(defaultLocale, "%,d", longItems);
    } catch (Exception ignored) {
    }
    return totalItems;
  }

  public static boolean isColorDark(int color) {
    // Uses weighted RGB luminance and ignores alpha. Pure red gives 1 - 0.299 = 0.701, so it
    // counts as dark; white gives 0, so it does not. The tipping point is a weighted sum of 127.5.
    double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    return !(darkness < 0.5);
  }

  public static Drawable generateClickableDrawable(Context applicationContext) {
    int[] attrs = {android.R.attr.selectableItemBackground};

    // The drawable resolves against the theme of the given context. The TypedArray must be
    // recycled after reading, and the drawable stays usable afterwards.
    TypedArray typedArray = applicationContext.getTheme().obtainStyledAttributes(attrs);
    Drawable drawable = typedArray.getDrawable(0);
    typedArray.recycle();
    return drawable;
  }

  /**
   * The OK button has no listener, so pressing it only dismisses the dialog.
   */
  public static void showErrorMessage(Context context, String message) {
    new AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .show();
  }

  // Darker, more saturated variant of the given color
  public static int calcStatusBarColor(int parentAppbarColor) {
    float[] hsv = new float[3];
    Color.colorToHSV(parentAppbarColor, hsv);
    // A color with S = 0.5 and V = 0.8 becomes S = 0.6 and V = 0.7, so it is more saturated and
    // darker.
    hsv[1] += 0.1f; // saturation
    hsv[2] -= 0.1f; // value component

    // HSVToColor builds an opaque color, so any alpha in the input is dropped. The hex format and
    // parse round trip returns the same int.
    int result = Color.HSVToColor(hsv);
    String colorHex = String.format("#%08X", result);
    return Color.parseColor(colorHex);
  }

  // Darker, more saturated variant of the given color, for secondary text
  public static int calcTextSubColor(int parentAppbarColor) {
    float[] hsv = new float[3];
    Color.colorToHSV(parentAppbarColor, hsv);
    // Same shift as calcStatusBarColor, but by 0.17 on each component, giving a stronger variant.
    hsv[1] += 0.17f; // saturation
    hsv[2] -= 0.17f; // value component

    int result = Color.HSVToColor(hsv);
    String colorHex = String.format("#%08X", result);
    return Color.parseColor(colorHex);
  }

  // Mostly transparent variant of the given color
  public static int calcLightSubColor(int parentAppbarColor) {
    // The mask keeps the 24 RGB bits and ANDs the alpha byte with 0x16, so opaque 0xFF3F51B5
    // becomes 0x163F51B5.
    parentAppbarColor = parentAppbarColor & 0x16ffffff;
    String colorHex = String.format("#%08X", parentAppbarColor);
    return Color.parseColor(colorHex);
  }

  // Tints check boxes and switches with the given color
  public static void applyColorForView(View view, String tint){
    if (tint != null) {
      // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for
      // other strings. A null tint leaves the view untouched.
      applyColorForView(view, Color.parseColor(tint));
    }
  }

  // Tints check boxes and switches with the given color
  public static void applyColorForView(View view, int tint){
    // Check boxes are tinted only above API 21, and Switch thumbs only from API 23. Any other view
    // type, or an older API level, is left as is.
    if (view instanceof AppCompatCheckBox && Build.VERSION.SDK_INT > 21) {
      ((AppCompatCheckBox) view).setSupportButtonTintList(ColorStateList.valueOf(tint));
    } else if (view instanceof Switch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ((Switch) view).setThumbTintList(ColorStateList.valueOf(tint));
    }
  }

  @SuppressWarnings("deprecation")
  public static void initBluePressedButton(Context context, View button) {
    // From API 21 the normal blue drawable is wrapped in a ripple of semi-transparent white; older
    // devices get a separate drawable resource.
    if (Build.VERSION.SDK_INT >= 21) {
      Drawable image = context.getResources().getDrawable(R.drawable.reg_blue_normal);
      RippleDrawable rippledImage = new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#AAFFFFFF")),
              image, null);
      button.setBackgroundDrawable(rippledImage);
    } else {
      button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.reg_blue_button));
    }
  }


  public static String formatPhoneNumber(String phoneNumber) {
    String formattedNumber = null;
    // The region is derived once from the user's own stored number, which has the form
    // "countryCode.nationalNumber"; for example "1.5551234567" gives country code 1 and region
    // "US".
    if (myRegion == null) {
      String myNumber = MyInfo.getMyPhoneNumber(); // formatted number
      int indexOfCountryCodeDelimiter = myNumber.indexOf('.');
      // Without a dot the method returns null and myRegion stays unset, so the next call tries
      // again.
      if (indexOfCountryCodeDelimiter == -1)
        return null;
      String countryCode = myNumber.substring(0, indexOfCountryCodeDelimiter);
      int myCC = Integer.parseInt(countryCode);
      myRegion = phoneNumberUtil.getRegionCodeForCountryCode(myCC);
    }
    try {
      // Numbers without an international prefix are read as belonging to the user's own region.
      // With region US, "(555) 123-4567" becomes "1.5551234567". A parse failure, or a zero
      // country code or national number, yields null.
      Phonenumber.PhoneNumber num = phoneNumberUtil.parse(phoneNumber, myRegion);
      if (num.getCountryCode() != 0 && num.getNationalNumber() != 0)
        formattedNumber = num.getCountryCode() + "." + num.getNationalNumber();
    } catch (NumberParseException ignored) {
    }
    return formattedNumber;
  }

  /**
   * Expects the dotted form from formatPhoneNumber. "1.5551234567" gives "1_" followed by the hash
   * of the whole dotted string, "@" and MyInfo.xmppHost. Null input or input without a dot gives
   * null.
   */
  public static String getJidFromPhoneNumber(String formatedPhone) {
    String JID = null;
    if (formatedPhone != null) {
      int indexOfCountryCodeDelimiter = formatedPhone.indexOf('.');
      if (indexOfCountryCodeDelimiter != -1) {
        String countryCode = formatedPhone.substring(0, indexOfCountryCodeDelimiter);
        JID = countryCode + "_" + MyInfo.hashPhoneNumber(formatedPhone) + "@" +
                MyInfo.xmppHost;
      }
    }
    return JID;
  }

  @SuppressWarnings("deprecation")
  public static void removeSearchViewUnderline(Context context, SearchView searchView) {
    // Looks up the support library's search plate inside the SearchView and clears its background;
    // if that view is not found, nothing changes.
    View v = searchView.findViewById(R.id.search_plate);
    if (v != null) {
      v.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  /**
   * Every element equal to stringToBeRemoved is dropped, duplicates included. For example "a,b,c"
   * with "b" and "," yields "a,c". The survivors are rejoined, and the last delimiter is trimmed.
   */
  public static String removeStringFromDelineatedString(String delineatedStringList, String stringToBeRemoved,
                                                        String delineatingString) {
    StringBuilder stringBuilder = new StringBuilder(delineatedStringList.length());
    // String.split treats the delimiter as a regular expression and drops trailing empty elements,
    // while the rebuild below appends it literally.
    String[] stringArray = delineatedStringList.split(delineatingString);
    for (int i = 0; i < stringArray.length; i++) {
      if (!stringToBeRemoved.equals(stringArray[i])) {
        stringBuilder.append(stringArray[i]).append(delineatingString);
      }
    }

    String returnString;
    //remove trailing delimiter
    if (stringBuilder.length() > 0 && stringBuilder.toString().endsWith(delineatingString))
      returnString = stringBuilder.substring(0, stringBuilder.length() - delineatingString.length());
    else
      returnString = stringBuilder.toString();

    return returnString;
  }

  /**
   * Creates or overwrites the file at filePath. Failures are printed, not thrown, and both streams
   * are closed in the finally block.
   */
  public static void saveDataToFile(byte[] data, String filePath){
    OutputStream out = null;
    ByteArrayInputStream in = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(filePath));
      in = new ByteArrayInputStream(data);
      ImageUtils.copyStream(in, out);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      AndroidUtil.closeStream(out);
      AndroidUtil.closeStream(in);
    }
  }

  /**
   * Mutable holder pairing a string with an int through public fields.
   */
  public static class StringIntPair {
    public String string;
    public int integer;

    public StringIntPair(String str, int i) {
      string = str;
      integer = i;
    }
  }
}
