/*
 * Robolectric tests of Prime31UnityPlayerNativeActivity, each launched through
 * StartExample.launch. They check the build log line and currentActivity, the immersive flags
 * reapplied on focus, the graphics defaults written to the app's shared preferences for each kind
 * of device, the Play Games connection from start to stop, and the image picker's cropping,
 * rotation and empty cases. Gallery is a content provider registered under the authority
 * "gallery". Its static fields, set by pick before each pick, supply the picture file and
 * orientation.
 */
package com.lansatia.sxactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Prime31UnityPlayerNativeActivityTest {
  /**
   * The decor view flags the activity is expected to set, OR-ed together: fullscreen, hidden
   * navigation, sticky immersive and the three layout flags.
   */
  private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The preferences file named after the package, where the activity's stored defaults are read
   * back from.
   */
  private static SharedPreferences prefs() {
    Context app = RuntimeEnvironment.getApplication();
    return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
  }

  @Test
  public void startLogsTheBuildAndSetsCurrentActivity() {
    // The model is set before launch because the activity logs it under tag "SX" while starting.
    ShadowBuild.setModel("Pixel 8");
    Prime31UnityPlayerNativeActivity activity = StartExample.launch().get();
    assertSame(activity, Prime31UnityPlayerNativeActivity.currentActivity);
    assertTrue(ShadowLog.getLogsForTag("SX").stream()
        .anyMatch(item -> item.msg.equals("Build.MODEL: Pixel 8")));
  }

  @Test
  public void immersiveModeIsSetAgainEachTimeTheWindowGetsFocus() {
    ActivityController<Prime31UnityPlayerNativeActivity> controller = StartExample.launch();
    View decor = controller.get().getWindow().getDecorView();
    assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    // Clearing the flags and then losing focus leaves them cleared, so only regaining focus
    // restores them.
    decor.setSystemUiVisibility(0);
    controller.windowFocusChanged(false);
    assertEquals(0, decor.getSystemUiVisibility());
    controller.windowFocusChanged(true);
    assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
  }

  /**
   * Launches and checks the two stored defaults. A quality of -1 means neither key may be written,
   * since both are read back with -1 as the default; otherwise the quality must be stored and the
   * TV key set to 1. For example, assertDefaults(4) expects 4 and 1.
   */
  private static void assertDefaults(int quality) {
    StartExample.launch();
    assertEquals(quality, prefs().getInt("UnityGraphicsQuality", -1));
    assertEquals(quality == -1 ? -1 : 1, prefs().getInt("TurboDismount.AndroidTV", -1));
  }

  /**
   * Puts the shadowed UI mode service into television mode, which the next launch reads.
   */
  private static void setTv() {
    UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.UI_MODE_SERVICE);
    shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
  }

  @Test
  public void aTvGetsQualityFour() {
    setTv();
    assertDefaults(4);
  }

  @Test
  public void anNvidiaShieldGetsQualityTwo() {
    ShadowBuild.setManufacturer("NVIDIA");
    ShadowBuild.setModel("SHIELD Android TV");
    assertDefaults(2);
  }

  @Test
  public void aNexus9GetsQualityTwo() {
    ShadowBuild.setModel("Nexus 9");
    assertDefaults(2);
  }

  @Test
  public void aPhoneGetsNoDefaults() {
    ShadowBuild.setManufacturer("Google");
    ShadowBuild.setModel("Pixel 8");
    assertDefaults(-1);
  }

  @Test
  public void aStoredQualityIsKept() {
    // A quality stored before launch must stay 1, and the TV key must not be written, even on a
    // TV.
    prefs().edit().putInt("UnityGraphicsQuality", 1).commit();
    setTv();
    StartExample.launch();
    assertEquals(1, prefs().getInt("UnityGraphicsQuality", -1));
    assertFalse(prefs().contains("TurboDismount.AndroidTV"));
  }

  @Test
  public void playGamesIsConnectedFromStartToStop() {
    ActivityController<Prime31UnityPlayerNativeActivity> controller = StartExample.launch();
    assertTrue(controller.get().isGooglePlayConnected());
    // Pausing and then stopping ends the connection.
    controller.pause().stop();
    assertFalse(controller.get().isGooglePlayConnected());
  }

  /** A gallery that serves one picture with a stored orientation. */
  public static class Gallery extends ContentProvider {
    /**
     * Static because Robolectric creates the provider instance itself; pick sets both fields
     * before each use.
     */
    static File picture;
    static int orientation;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String order) {
      // Always one row with the single orientation column, whatever URI or projection was asked
      // for.
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.ORIENTATION});
      cursor.addRow(new Object[] {orientation});
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      // Opens the stored PNG read-only for any URI.
      return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
      return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /**
   * Picks a 120x80 picture, red on its left half and blue on its right, through the gallery, and
   * returns the saved PNG, or null when nothing was saved.
   */
  private Bitmap pick(int orientation, boolean cancel, int size) throws Exception {
    // A 120x80 source, red where x < 60 and blue elsewhere, so the left and right halves stay
    // distinguishable after cropping and scaling.
    Bitmap source = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 120; x++) {
      for (int y = 0; y < 80; y++) {
        source.setPixel(x, y, x < 60 ? Color.RED : Color.BLUE);
      }
    }
    Gallery.picture = new File(folder.getRoot(), "picture.png");
    try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
      // PNG is lossless, so the quality argument has no effect and the pixels decode back exactly.
      source.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Gallery.orientation = orientation;
    Robolectric.setupContentProvider(Gallery.class, "gallery");
    File saved = new File(folder.getRoot(), "saved.png");
    // A cancelled pick passes a null URI, which StartExample.pick turns into RESULT_CANCELED with
    // no data.
    StartExample.pick(StartExample.launch(), cancel ? null : Uri.parse("content://gallery/1"),
        saved.getPath(), size, size);
    // Decodes the saved file, or returns null when the activity wrote nothing.
    return saved.exists() ? BitmapFactory.decodeFile(saved.getPath()) : null;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aPickedPictureIsCroppedToItsCentreAndScaledToTheSize() throws Exception {
    Bitmap saved = pick(0, false, 32);
    assertEquals(32, saved.getWidth());
    assertEquals(32, saved.getHeight());
    // A centred crop of 120x80 is the 80x80 square from x 20 to 99. Scaled to 32, each output
    // pixel covers 2.5 source columns, so column 2 samples near x 25 (red) and column 29 near x 92
    // (blue).
    assertEquals(Color.RED, saved.getPixel(2, 16));
    assertEquals(Color.BLUE, saved.getPixel(29, 16));
    // The pick also writes the image URI key; the test expects an empty string there.
    assertEquals("", prefs().getString("TurboDismount.ImageURI", null));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aPickedPictureIsTurnedByItsOrientation() throws Exception {
    Bitmap saved = pick(90, false, 32);
    // At orientation 90, the left red half is expected at the top (y 2) and the blue half at the
    // bottom (y 29), which is a quarter turn clockwise.
    assertEquals(Color.RED, saved.getPixel(16, 2));
    assertEquals(Color.BLUE, saved.getPixel(16, 29));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aCancelledPickOrAZeroSizeSavesNothing() throws Exception {
    // Two separate launches: a cancelled result, and a zero width and height, must each leave
    // saved.png absent.
    assertEquals(null, pick(0, true, 32));
    assertEquals(null, pick(0, false, 0));
  }

  @Test
  public void anOkPickWithoutAPictureStoresNothing() {
    Prime31UnityPlayerNativeActivity activity = StartExample.launch().get();
    // An OK result whose Intent has no data, and one with a null Intent, must both leave the image
    // URI key unwritten.
    activity.onActivityResult(Prime31UnityPlayerNativeActivity.IMAGE_PICKER, Activity.RESULT_OK,
        new Intent());
    activity.onActivityResult(Prime31UnityPlayerNativeActivity.IMAGE_PICKER, Activity.RESULT_OK,
        null);
    assertFalse(prefs().contains("TurboDismount.ImageURI"));
  }
}
