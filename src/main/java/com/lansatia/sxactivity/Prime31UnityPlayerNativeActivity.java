/*
 * Extends a Unity player activity so the game runs full-screen and sets default graphics
 * preferences on TV-class devices. It also holds a Google Play games client and lets the game
 * import a picture from the device. Image import spans three callbacks that share the
 * package-named SharedPreferences file. requestImagePicker stores the target path and size, then
 * launches a picker. onActivityResult stores the chosen URI, and the next onResume decodes,
 * downsamples, rotates, crops, scales and writes the image as PNG. The games client is built in
 * onCreate, connected in onStart and disconnected in onStop.
 */
package com.lansatia.sxactivity;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.prime31.UnityPlayerNativeActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class Prime31UnityPlayerNativeActivity extends UnityPlayerNativeActivity {
	/**
	 * Log tag used by this activity's Log calls.
	 */
	private final String TAG = "SX";

	// Request code for the image picker
	public static final int IMAGE_PICKER = 42;

	// ---------------------------------------------------------------------------------------------
	// Class implementation
	// ---------------------------------------------------------------------------------------------

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setImmersiveMode(){
		// Below KitKat the method does nothing, so older devices keep their system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        // The flags are applied again each time focus returns, for example after the picker
        // closes, so full-screen is restored after the window has been in the background.
        if (hasFocus) {
        	setImmersiveMode();
        }
        super.onWindowFocusChanged(hasFocus);
    } 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first, so the static reference exists from the very start of creation; it is
		// overwritten by each new instance.
		currentActivity = this;
		
		Log.d(TAG, "Build.BOARD: " + Build.BOARD);
		Log.d(TAG, "Build.BOOTLOADER: " + Build.BOOTLOADER);
		Log.d(TAG, "Build.BRAND: " + Build.BRAND);
		Log.d(TAG, "Build.DEVICE: " + Build.DEVICE);
		Log.d(TAG, "Build.DISPLAY: " + Build.DISPLAY);
		Log.d(TAG, "Build.FINGERPRINT: " + Build.FINGERPRINT);
		Log.d(TAG, "Build.HARDWARE: " + Build.HARDWARE);
		Log.d(TAG, "Build.HOST: " + Build.HOST);
		Log.d(TAG, "Build.ID: " + Build.ID);
		Log.d(TAG, "Build.MANUFACTURER: " + Build.MANUFACTURER);
		Log.d(TAG, "Build.MODEL: " + Build.MODEL);
		Log.d(TAG, "Build.PRODUCT: " + Build.PRODUCT);
		Log.d(TAG, "Build.USER: " + Build.USER);
	
		boolean isTV = false;
		boolean isNvidiaShield = false;
	
		String manuf = Build.MANUFACTURER.toLowerCase();
		String model = Build.MODEL.toLowerCase();

		// Check for Android TV devices
		UiModeManager uiModeManager = (UiModeManager)getSystemService(UI_MODE_SERVICE);
		// TV detection relies on the UI mode rather than on model names, so any device reporting
		// television mode qualifies.
		isTV = ((uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION));
	
		// Check for Nvidia Shield
		isNvidiaShield = manuf.toLowerCase().equals("nvidia") && model.contains("shield");
		
		// Check for Nexus 9
		isNvidiaShield |= model.equals("nexus 9");

		// If we have either, set defaults
		if (isTV || isNvidiaShield) {
		   	// This is the same preferences file the image-import keys use.
		   	SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// Defaults are written only when no quality is stored yet, so a value saved later is
			// never overwritten: a TV gets 4, a Shield or Nexus 9 gets 2.
			if (!prefs.contains("UnityGraphicsQuality")) {
				SharedPreferences.Editor editor = prefs.edit();
	    		editor.putInt("UnityGraphicsQuality", isTV ? 4 : 2);
				editor.putInt("TurboDismount.AndroidTV", 1);
				editor.apply();
			}
		}
		
		// Runs after the defaults are applied, so they are already stored when the base activity
		// starts.
		super.onCreate(savedInstanceState);

		// Init communication with Google Play
		gpClient = new GoogleApiClient.Builder(this).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the disconnect in onStop, so the client is connected only while the activity
		// is visible.
		gpClient.connect();
	}
	@Override
	protected void onStop() {
	  super.onStop();
	  gpClient.disconnect();
	}
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The key stays present after the first import, because it is cleared by writing an empty
		// string rather than removed.
		if (prefs.contains("TurboDismount.ImageURI")) {
			String imageURIString = prefs.getString("TurboDismount.ImageURI", "");
			String imageName      = prefs.getString("TurboDismount.ImageName", "");
			int width             = prefs.getInt("TurboDismount.ImageWidth", 0);
			int height            = prefs.getInt("TurboDismount.ImageHeight", 0);
			
			Log.d(TAG, "Opening image");
			Log.d(TAG, "URI:        " + imageURIString);
			Log.d(TAG, "FileName:   " + imageName);
			Log.d(TAG, "Req Width:  " + width);
			Log.d(TAG, "Req Height: " + height);

			// Clear the preferences
			SharedPreferences.Editor editor = prefs.edit();
			// Only the URI is blanked, while name and size stay stored; the empty-string check
			// below then stops the same image from being processed on every later resume.
			editor.putString("TurboDismount.ImageURI", "");
			editor.apply();
			// All four values are needed; a zero size would otherwise divide by zero in the scale
			// step.
			if (!"".equals(imageURIString) && !"".equals(imageName) && (width != 0) && (height != 0)) {
				// Load image from the URI
				Uri imageURI = Uri.parse(imageURIString);
				Bitmap bitmap = getScaledBitmapFromUri(imageURI, width, height);
				if (bitmap != null) {
					boolean saved = saveImage(bitmap, imageName);
			        // The bitmap is recycled right after writing, whether or not saving worked.
			        bitmap.recycle();
					Log.d(TAG, saved ? "success" : "failed");
				} else {
					Log.d(TAG, "failed");
				}
			}
		}
	}

	private Bitmap getDownsampledBitmap(Uri uri, int requiredWidth, int requiredHeight) {
		Bitmap bitmap = null;
		try {
			// Decode bitmap with inSampleSize set
			BitmapFactory.Options options = getBitmapDimensions(uri);
			Log.d(TAG, "Dimensions " + options.outWidth + "x" + options.outHeight);
			// Example: a 4000x3000 source with a 512x512 target gives floor(3000/512)=5 and
			// floor(4000/512)=7, so 5 is passed to the decoder.
			int inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, requiredWidth, requiredHeight);
			bitmap = downsampleBitmap(uri, inSampleSize);
		} catch (Exception e) {
			// Any failure, including an unreadable URI, is reported only as a null bitmap.
			bitmap = null;
		}
		return bitmap;
	}

	private BitmapFactory.Options getBitmapDimensions(Uri uri) throws FileNotFoundException, IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		InputStream inputStream = getContentResolver().openInputStream(uri);
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// allocated. The stream is used up, so downsampleBitmap opens a new one.
		BitmapFactory.decodeStream(inputStream, null, options);
		inputStream.close();
		return options;
	}

	/**
	 * The result is 1 when the image already fits inside the target.
	 */
	private int calculateSampleSize(int width, int height, int requiredWidth, int requiredHeight) {
		int inSampleSize = 1;

		if (height > requiredHeight || width > requiredWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = (int)Math.floor((float)height / (float)requiredHeight);
			final int widthRatio  = (int)Math.floor((float)width / (float)requiredWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
	
	private Bitmap downsampleBitmap(Uri uri, int sampleSize) throws FileNotFoundException, IOException {
		BitmapFactory.Options outBitmap = new BitmapFactory.Options();
		outBitmap.inJustDecodeBounds = false;
		outBitmap.inSampleSize = sampleSize;

		// Decode the bitmap with the given sample size
		InputStream inputStream = getContentResolver().openInputStream(uri);
		// decodeStream returns null when the data can't be decoded as an image.
		Bitmap resizedBitmap = BitmapFactory.decodeStream(inputStream, null, outBitmap);
		inputStream.close();
		return resizedBitmap;
	}

	private int getOrientation(Uri uri)
	{
		int result = 0;
		try {
			// The media provider's ORIENTATION column gives a rotation in degrees. The result is 0
			// when there is no cursor, no row, or the provider throws, for example because it
			// lacks the column.
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
			    int nColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			    result = cursor.getInt(nColumn);
				Log.i(TAG, "Orientation " + result);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "Exception in getOrientation():" + e.toString());
		}
		return result;
	}

	private Bitmap getScaledBitmapFromUri(Uri imageURI, int requiredWidth, int requiredHeight) {
		// Load image
		Bitmap bitmap = null;
		Bitmap scaledBitmap = null;
		// Asks the VM to collect garbage before two large bitmaps are allocated.
		System.gc();
		try {
			// Load from the URI into a bitmap 2x higher than required and scale it down
			if (bitmap == null) {
				Log.d(TAG, "Loading from Uri " + imageURI.toString());
				// Decoding at twice the target size leaves detail for the final smoothed scale
				// below.
				bitmap = getDownsampledBitmap(imageURI, requiredWidth * 2, requiredHeight * 2);
			}

			int orientation = getOrientation(imageURI);
			// If decoding failed, bitmap is null here; the resulting exception is caught below and
			// gives a null result.
			int sourceWidth  = bitmap.getWidth();
			int sourceHeight = bitmap.getHeight();

			// Get transformation parameters
			int smallest = (sourceWidth < sourceHeight) ? sourceWidth : sourceHeight;
			int largest  = (sourceWidth > sourceHeight) ? sourceWidth : sourceHeight;

			// Both factors divide by the short side, so the square crop maps to exactly
			// requiredWidth by requiredHeight. Example: a 600x400 source with a 256x256 target
			// gives 0.64 for each.
			float scaleX = (float)requiredWidth  / (float)smallest;
			float scaleY = (float)requiredHeight / (float)smallest;
		
			// Create matrix and transform it
			Matrix matrix = new Matrix();
			// The rotation comes first, so the crop is turned upright and then scaled; a square
			// keeps its size under a 90-degree turn.
			matrix.postRotate(orientation);
			matrix.postScale(scaleX, scaleY);
			
			// Create the scaled bitmap from the centered square
			scaledBitmap = Bitmap.createBitmap(bitmap, (largest - sourceHeight) / 2, (largest - sourceWidth) / 2, smallest, smallest, matrix, true);
			
			// Release the source bitmap if a new one was created
			if (scaledBitmap != bitmap) {
				bitmap.recycle();
			}
		}
		catch (Exception e) {
			scaledBitmap = null;
			Log.i(TAG, "Exception in getScaledBitmapFromUri():" + e.toString());
		}
		return(scaledBitmap);
	}
	
	private boolean saveImage(Bitmap finalBitmap, String fileName) {
		Log.i(TAG, "Saving image" + fileName);
		
		FileOutputStream fos = null;
	    try{
	        // fileName is used as a path exactly as given; errors are logged and give false.
	        fos = new FileOutputStream(fileName);
	        // PNG is lossless, so the quality value of 100 has no effect on the output.
	        return finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	    finally {
	        // The finally block also runs after the returns above, so the stream is closed on
	        // success and on failure.
	        if (fos != null) {
	            try {
	            	fos.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Consts.DEBUG) Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", data)");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGE_PICKER) {
			if (resultCode == RESULT_OK) {
				// Got an image!
				// Make sure the permissions are persisted so we can load the file after reboot (API 19+)
				// A picker may answer OK with no intent or no URI; nothing is kept then.
				Uri imageURI = (data == null) ? null : data.getData();
				// The granted flags are masked down to read access only. A persisted grant lets
				// onResume open the URI even if the process was restarted in between.
				if (imageURI != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
					try {
						// A refused grant is ignored, and the URI is still stored below.
						getContentResolver().takePersistableUriPermission(imageURI, takeFlags);
					} catch (SecurityException e) {
						// Some URIs can't be persisted
					}
				}
				
				// Save URI so the image is loaded on resume
				if (imageURI != null) {
					Log.d(TAG, "Saving URI " + imageURI.toString());
					SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
		    		editor.putString("TurboDismount.ImageURI", imageURI.toString());
					editor.apply();
				} else {
					Log.d(TAG, "URI null");
				}
			} else if(Consts.DEBUG) {
				Log.i(TAG, "Got image picker result not ok!");
			}
		}
	}

	public void requestImagePicker(String fileName, int maxWidth, int maxHeight) {
		String packageName = getPackageName();
		Log.d(TAG, "requestImagePicker(): " + fileName + " (" + maxWidth + "x" + maxHeight + ")");
		Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getImageIntent.setType("image/*");
		// EXTRA_LOCAL_ONLY asks pickers to offer only content already on the device.
		getImageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

    	// Save the file name for later usage
		SharedPreferences prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TurboDismount.ImageName", fileName);
		editor.putInt("TurboDismount.ImageWidth", maxWidth);
		editor.putInt("TurboDismount.ImageHeight", maxHeight);
		editor.apply();

		// Launch the activity
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(getImageIntent, 0);
		// A chooser is shown only when several apps can handle the request. With none, nothing is
		// launched, but the name and size above stay stored.
		if (list.size() > 1) {
			Intent chooserIntent = Intent.createChooser(getImageIntent, "Complete action using");
			startActivityForResult(chooserIntent, IMAGE_PICKER);
		} else if (list.size() == 1) {
			startActivityForResult(getImageIntent, IMAGE_PICKER);
		}
	}
	
	// Communication with Google Play
	private GoogleApiClient gpClient = null;
	/**
	 * The method returns false before onCreate builds the client and whenever it is disconnected.
	 */
	public boolean isGooglePlayConnected() {
		if ((gpClient != null) && (gpClient.isConnected())) {
			return true;
		} else {
			return false;
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// Interfaces
	// ---------------------------------------------------------------------------------------------

	public interface ImageSetter {
		public void setImage(ReadData buffer, int width, int height);
	}

	/**
	 * The class is an inner, non-static class, so creating it needs an activity instance. It keeps
	 * the given array reference as is, without copying it.
	 */
	public class ReadData {
		public ReadData(int[] buffer) { Buffer = buffer; }
		public int[] Buffer;
	}
	/**
	 * Typed as Object and assigned in onCreate; it is not reset when the activity is destroyed.
	 */
	static public Object currentActivity = null;
}
