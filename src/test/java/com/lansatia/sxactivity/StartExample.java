package com.lansatia.sxactivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * README's start: runs the game's activity as Android starts it, and with -Dpicture, -Dfile and
 * -Dsize plays the gallery's part of the image picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
  /** Android's start: create, start, resume, then the window gets focus. */
  static ActivityController<Prime31UnityPlayerNativeActivity> launch() {
    return Robolectric.buildActivity(Prime31UnityPlayerNativeActivity.class).setup()
        .windowFocusChanged(true);
  }

  /**
   * The gallery's part of requestImagePicker: it resolves the intent and returns the picture's URI,
   * or is cancelled when picture is null; the activity is paused meanwhile and then resumed.
   */
  static void pick(ActivityController<Prime31UnityPlayerNativeActivity> controller, Uri picture,
      String fileName, int width, int height) throws Exception {
    Prime31UnityPlayerNativeActivity activity = controller.get();
    ComponentName gallery = new ComponentName("com.android.gallery", "com.android.gallery.Pick");
    IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
    filter.addDataType("image/*");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);
    activity.requestImagePicker(fileName, width, height);
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    controller.pause();
    shadowOf(activity).receiveResult(request,
        picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        picture == null ? null : new Intent().setData(picture));
    controller.resume();
  }

  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    ActivityController<Prime31UnityPlayerNativeActivity> controller = launch();
    Prime31UnityPlayerNativeActivity activity = controller.get();
    System.out.println("systemUiVisibility: 0x"
        + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
    System.out.println("isGooglePlayConnected: " + activity.isGooglePlayConnected());
    System.out.println("stored defaults: " + activity.getSharedPreferences(
        activity.getPackageName(), Context.MODE_PRIVATE).getAll());

    String picture = System.getProperty("picture");
    if (picture != null) {
      String file = System.getProperty("file");
      int size = Integer.parseInt(System.getProperty("size"));
      pick(controller, Uri.fromFile(new File(picture)), file, size, size);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file, bounds);
      System.out.println("saved: " + file + " " + bounds.outWidth + "x" + bounds.outHeight);
    }
  }
}
