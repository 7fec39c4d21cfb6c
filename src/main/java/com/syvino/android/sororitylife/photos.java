/*
 * Lets a script pick an image on the device and either keep a scaled JPEG copy in a private app
 * folder or upload a scaled JPEG to a server, reporting each outcome back by running a
 * nativeCallback script through the ScriptRunner. Both flows start a system chooser and finish in
 * a result handler. The handler looks up the picked content URI's file path through the MediaStore
 * DATA column and then either saves the image with savePhoto or hands it to PostImageTask, which
 * calls sendPhotoToURL off the main thread. The size limits and URL are stored in fields by the
 * start call and read later by the matching handler, so a start call must come before its handler.
 * Other methods turn a stored file name into a file URI or delete stored photos: all of them, by
 * set, or one at a time.
 */
package com.syvino.android.sororitylife;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class photos {
	//image picking
    public static final int IMAGE_PICKER_REQUEST = 2600;
    public static final int SERVER_IMAGE_PICKER_REQUEST = 2601;
    
    private static final String LOG_TAG = "jsshell-photos";
    /**
     * Folder name given to getDir; every stored photo is written here, and the references handed
     * to the script are bare file names inside it.
     */
    private static final String RETAINED_IMAGE_DIRECTORY_NAME = "syvino_photos";
    private static final Bitmap.CompressFormat RETAINED_IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final String RETAINED_IMAGE_FILE_EXTENSION = ".jpg";
    /**
     * JPEG quality on the 0 to 100 scale, used both for stored copies and for uploads.
     */
    private static final int RETAINED_IMAGE_QUALITY = 85;
    /**
     * Both result handlers pass this as keepAspect, so picked images are always scaled with their
     * proportions kept.
     */
    private static final boolean KEEP_ASPECT_RATIO = true;

    /**
     * Written by getPhotos or sendPhotoToServer and read by the matching handler once the picker
     * returns; they stay 0 until a start call sets them.
     */
    private int requestedMaxImageWidth;
    private int requestedMaxImageHeight;
    private String serverURL;


	
	/**
	 * Every outcome, success or error, reaches the script as a nativeCallback call run through
	 * this runner.
	 */
	ScriptRunner mScriptRunner; 

	photos(ScriptRunner scriptRunner) {
		this.mScriptRunner = scriptRunner;
	}
	
    /**
     * The limits are stored because the picked image only arrives later, in the activity result. A
     * failure to start, such as a context that is not an Activity, is reported with a null result
     * and a message.
     */
    public void getPhotos(Context cxt, boolean acceptMultiple, int maxImageWidth, int maxImageHeight) {
        requestedMaxImageWidth = maxImageWidth;
        requestedMaxImageHeight = maxImageHeight;

        try {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            ((Activity)cxt).startActivityForResult(Intent.createChooser(intent, "Select image"),
                    IMAGE_PICKER_REQUEST);
        } catch (Exception e) {
        	mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback(null, 'Failed to start image picker')");
        }
    }    
    /**
     * Handles the result of the ACTION_GET_CONTENT image picker. It saves a
     * scaled copy of the chosen image and passes its reference to the script.
     */
    public void handleImageResult(Context cxt, int resultCode, Intent data) {
    	// Result codes other than canceled or OK, and an OK result with no data URI, end without
    	// any callback.
    	if(resultCode == Activity.RESULT_CANCELED) {
    		mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('', 'user canceled image picking')");
        } else if (resultCode == Activity.RESULT_OK) {
            Uri image = data.getData();
            if (image != null) {
               // Use a ContentResolver to get Uri specifics
                final ContentResolver contentResolver = cxt.getContentResolver();
                // define which values you want (like file path)
               final String[] fileLocationColumns = {MediaStore.Images.Media.DATA};
               // execute query.  This returns a cursor object
               Cursor fileLocationCursor = contentResolver.query(image, fileLocationColumns, null, null, null);
               //  Get ready for iteration of results: a picked image the provider has no row for is an error
               if (fileLocationCursor == null || !fileLocationCursor.moveToFirst()) {
                   // The cursor is closed here because the early return skips the close at the end
                   // of the method.
                   mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('', 'picked image not found')");
                   if (fileLocationCursor != null) {
                       fileLocationCursor.close();
                   }
                   return;
               }
               // resolve the location identifier into a string representation
               String imageFilePath = fileLocationCursor.getString(0);
      
               // savePhoto returns an empty string on any failure, so the length check below is
               // the only error signal.
               String imageRef = savePhoto(cxt, imageFilePath, requestedMaxImageWidth, requestedMaxImageHeight, KEEP_ASPECT_RATIO);
               if (imageRef.length() > 0) {
                   mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('"+imageRef+"',null)");
               } else {
                   mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('', 'failed to save image')");
               }
               fileLocationCursor.close();
            }
        }
    }
    
    public void getPhotoUri(Context cxt, String photoRef) {	
    	String strPhotoUri = "";

    	StringBuilder errorString = new StringBuilder("");

    	try {
            // Gets a folder in the private area of the app
            File photoDir = cxt.getDir(RETAINED_IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
            File photoFile = new File(photoDir, photoRef);
            // The canonical-path check rejects references such as "../x" that resolve outside the
            // folder; the exception message then ends up in the error string.
            if (!isInsideDir(photoDir, photoFile)) {
            	throw new IllegalArgumentException("photo reference outside photo folder");
            }
            // Get an uri for the photo
            Uri savedPhotoUri = Uri.fromFile(photoFile);
            strPhotoUri = savedPhotoUri.toString();
    	}
    	catch (Exception e) {
    		errorString.append("Photo error in getPhotoUri() with photoRef:");
    		errorString.append(photoRef);
    		errorString.append(" Error: ");
    		errorString.append(e.getMessage());
    	} finally {
			// Runs from finally, so exactly one callback is made. Both arguments are quoted, so
			// success sends an empty error string rather than null, and failure sends an empty
			// URI.
			mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('"+ strPhotoUri +"','"+errorString+"')");	
		}
    }
    
    /**
     * Decodes the whole source, reserves a unique file name, computes the target size, then scales
     * the image and writes it as JPEG. Returns the bare file name, or "" if any step throws.
     */
    public String savePhoto(Context cxt, String srcBitmapPath, int maxWidth, int maxHeight, boolean keepAspect) {
    	
		Bitmap srcBitmap;
    	String strPhotoFileName = "";
		
    	try {	
			// Get dimensions of image
	        BitmapFactory.Options bfo = new BitmapFactory.Options();
	        // Passing the options makes outWidth and outHeight hold the source dimensions that the
	        // size calculation below relies on.
	        srcBitmap = BitmapFactory.decodeFile(srcBitmapPath, bfo);

	        File photoDir = cxt.getDir(RETAINED_IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);

			// Create a unique filename
	        strPhotoFileName = getUniquePhotoRef(cxt);
			File photoFile = new File(photoDir, strPhotoFileName);
			// Creating the empty file right away claims the name, so a later getUniquePhotoRef
			// call sees it as taken.
			photoFile.createNewFile();
			
			int dstWidth;
			int dstHeight;
			
			// The longer side gets its own limit and the shorter side is derived from that limit
			// and the ratio. Source 4000x3000 with limits 800x800: width is the longer side, so
			// dstWidth=800 and dstHeight=800*(3000/4000)=600. A 3000x4000 source gives 600x800,
			// and a square source gives both limits.
			if (keepAspect) {
				if (bfo.outWidth >= bfo.outHeight) {
					dstWidth = maxWidth;		
				} else {
					dstWidth = (int) (maxHeight * ((float) bfo.outWidth / (float) bfo.outHeight));
				}
				
				if (bfo.outHeight >= bfo.outWidth) {
					dstHeight = maxHeight;
				} else {
					dstHeight = (int) (maxWidth * ((float) bfo.outHeight / (float) bfo.outWidth));
				}
			} else {
				dstWidth = maxWidth;	
				dstHeight = maxHeight;
			}        

			Bitmap newBitmap = Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true); 
			// write the bytes in file
			FileOutputStream foCache = new FileOutputStream(photoFile.getAbsolutePath());

			newBitmap.compress(RETAINED_IMAGE_FORMAT, RETAINED_IMAGE_QUALITY, foCache);
			foCache.close();

			// Both bitmaps are recycled at once so their pixel memory is freed without waiting for
			// the garbage collector; the full-size source can be large.
			newBitmap.recycle();
			srcBitmap.recycle();
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "Error in savePhoto(), srcBitmapPath=" + srcBitmapPath + " and strPhotoFileName=" + strPhotoFileName + " Full error:",e);
    		// no photo was saved: its empty file goes, and no reference is returned
    		if (strPhotoFileName.length() > 0) {
    			new File(cxt.getDir(RETAINED_IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE), strPhotoFileName).delete();
    		}
    		strPhotoFileName = "";
    	}
    	
        return strPhotoFileName;
    }
    
    /**
     * A null or empty photoSet wipes the whole folder; otherwise deletePhotoSet decides per file.
     * The callback carries only the error string, which is empty on success.
     */
    public void removePhotos(Context cxt, String photoSet, boolean bDeleteSet) {
    	
    	StringBuilder errorString = new StringBuilder("");

    	try {
    		if ( photoSet == null || photoSet.length() == 0) {
    			deleteAllPhotos(cxt);
    		} else {
    			deletePhotoSet(cxt, photoSet, bDeleteSet);
    		}
    	}
    	catch (Exception e) {
    		errorString.append("Photo error in removePhotos() with photoSet:");
    		errorString.append(photoSet);
    		errorString.append(" Error: ");
    		errorString.append(e.getMessage());
    	} finally {
			mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('"+errorString+"')");	
		}
    }
    
    protected void deleteAllPhotos(Context cxt) {
        // Gets a folder in the private area of the app
    	File photoDir = cxt.getDir(RETAINED_IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
        
        // Each file in the folder is deleted, and the result of each delete is ignored.
        File files[] = photoDir.listFiles();
        for (int iLoop = 0; iLoop < files.length; iLoop++) {
        	files[iLoop].delete();
        }        
    }
    
    protected void deletePhotoSet(Context cxt, String photoSet, boolean bDeleteSet) {
        // Gets a folder in the private area of the app
    	File photoDir = cxt.getDir(RETAINED_IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
        
        File files[] = photoDir.listFiles();
        for (int iLoop = 0; iLoop < files.length; iLoop++) {
        	// photoSet is searched as a plain string, not split into names. With bDeleteSet true,
        	// files whose names occur in it are deleted; with false, only those files are kept.
        	// For example, "moblPhoto_1.jpg,moblPhoto_2.jpg" with false deletes every other file.
        	if (photoSet.contains(files[iLoop].getName()) == bDeleteSet) {
        		files[iLoop].delete();
        	}
        }        
    }
    
    protected void deletePhoto(Context cxt, String strPhotoRef) {
        // Gets a folder in the private area of the app
    	File photoDir = cxt.getDir(RETAINED_IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
        File photoFile = new File(photoDir, strPhotoRef);
        
        // A reference that resolves outside the folder is silently ignored.
        if (isInsideDir(photoDir, photoFile)) {
        	photoFile.delete();
        }
    }
    
    private static boolean isInsideDir(File dir, File file) {
    	try {
    		String base = dir.getCanonicalPath();
    		String path = file.getCanonicalPath();
    		// Appending the separator makes the folder itself fail the check, and so does a
    		// sibling folder whose name only starts with the same text, such as
    		// ".../syvino_photos2/x".
    		return path.startsWith(base + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Builds "moblPhoto_" plus the current milliseconds plus ".jpg". While that name exists, the
     * clock is read again and the new value replaces the old digits, so within one millisecond the
     * loop keeps spinning until the clock moves on. The name is only free at the moment of the
     * check, which is why savePhoto creates the file right after.
     */
    protected String getUniquePhotoRef(Context cxt) {
    	Long curTimeMs = System.currentTimeMillis();
    	
    	String candidateFileName = String.format("%s%d%s", "moblPhoto_", curTimeMs, RETAINED_IMAGE_FILE_EXTENSION);
    	boolean bUnique = false;
    	
    	File photoDir = cxt.getDir(RETAINED_IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
    	
    	while(!bUnique) {
    		File testFile = new File(photoDir, candidateFileName);
    		if (testFile.exists()) {
    	    	Long newTimeMs = System.currentTimeMillis();
    			candidateFileName = candidateFileName.replaceFirst(curTimeMs.toString(), newTimeMs.toString());
    			curTimeMs = newTimeMs;
    		} else {
    			bUnique = true;
    		}
    	}
    	
    	return candidateFileName;
    }
    
    //-------------------------------------------
    //Upload photo to server
    public void sendPhotoToServer(Context cxt, int maxImageWidth, int maxImageHeight, String strURL) {
        requestedMaxImageWidth = maxImageWidth;
        requestedMaxImageHeight = maxImageHeight;
        serverURL = strURL;
        

        try {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            ((Activity)cxt).startActivityForResult(Intent.createChooser(intent, "Select image"),
                    SERVER_IMAGE_PICKER_REQUEST);
        } catch (Exception e) {
        	mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('Failed to start image picker')");
        }
    }
       
    /**
     * Handles the result of the ACTION_GET_CONTENT image picker. It uploads
     * the chosen image to the requested server URL in the background.
     */
    public void handleImageChoiceResult(Context cxt, int resultCode, Intent data) {
   
        	
        // Only errors and cancellation are reported here; the upload's own result is reported
        // later by PostImageTask.
        if(resultCode == Activity.RESULT_CANCELED) {
    		mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('user canceled image picking')");
        } else if (resultCode == Activity.RESULT_OK) {
            Uri image = data.getData();
            if (image != null) {
               // Use a ContentResolver to get Uri specifics
                final ContentResolver contentResolver = cxt.getContentResolver();
                // define which values you want (like file path)
               final String[] fileLocationColumns = {MediaStore.Images.Media.DATA};
               // execute query.  This returns a cursor object
               Cursor fileLocationCursor = contentResolver.query(image, fileLocationColumns, null, null, null);
               //  Get ready for iteration of results: a picked image the provider has no row for is an error
               if (fileLocationCursor == null || !fileLocationCursor.moveToFirst()) {
                   mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('picked image not found')");
                   if (fileLocationCursor != null) {
                       fileLocationCursor.close();
                   }
                   return;
               }
               // resolve the location identifier into a string representation
               String imageFilePath = fileLocationCursor.getString(0);
      

               // The upload runs in a background task because sendPhotoToURL does network I/O; the
               // context is used for the progress dialog.
               PostImageTask imageTask = new PostImageTask(cxt);
               
               PostImageData postData = new PostImageData();
               postData.keepAspect = KEEP_ASPECT_RATIO;
               postData.maxHeight = requestedMaxImageHeight;
               postData.maxWidth = requestedMaxImageWidth;
               postData.postURL = serverURL;
               postData.srcBitmapPath = imageFilePath;
               // execute returns at once, and the cursor can be closed while the upload runs
               // because the path string has already been copied out of it.
               imageTask.execute(postData);
               
               fileLocationCursor.close();
            }
        }
    }    
    
    /**
     * Sizes the image as savePhoto does, except that limits of 0x0 send the decoded bitmap
     * unscaled. It writes a single-part multipart body by hand: an opening boundary line, a
     * disposition header for form field "file", a blank line, the JPEG bytes and a closing
     * boundary. Returns true once the response has been read and false if any step throws.
     */
    public boolean sendPhotoToURL(String srcBitmapPath, int maxWidth, int maxHeight, boolean keepAspect, String strURL) {
    	Bitmap srcBitmap = null;
    	Bitmap newBitmap = null;
    	
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";
		boolean bRet;
		HttpURLConnection conn = null;
		
		try {
	        BitmapFactory.Options bfo = new BitmapFactory.Options();
	        srcBitmap = BitmapFactory.decodeFile(srcBitmapPath, bfo);
			
			int dstWidth;
			int dstHeight;
			
			if (keepAspect) {
				if (bfo.outWidth >= bfo.outHeight) {
					dstWidth = maxWidth;		
				} else {
					dstWidth = (int) (maxHeight * ((float) bfo.outWidth / (float) bfo.outHeight));
				}
				
				if (bfo.outHeight >= bfo.outWidth) {
					dstHeight = maxHeight;
				} else {
					dstHeight = (int) (maxWidth * ((float) bfo.outHeight / (float) bfo.outWidth));
				}
			} else {
				dstWidth = maxWidth;	
				dstHeight = maxHeight;
			}        
			// Both limits at 0 mean the original size is uploaded, and the sizes computed above
			// are then not used.
			if(maxWidth==0 && maxHeight==0) {
				newBitmap = srcBitmap;
			} else {
				newBitmap = Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true); 
			}
	
			conn = (HttpURLConnection) new URL(strURL).openConnection();
			conn.setRequestMethod("POST");
			 	
			conn.setDoOutput(true);
			conn.setDoInput(true);
	
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The header names the bare boundary; body lines put "--" before it, and the closing
			// line also adds "--" after it, as the multipart format requires.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);  
			 	
			conn.connect();
			DataOutputStream oStream = new DataOutputStream(conn.getOutputStream());
			 	
			oStream.writeBytes(twoHyphens + boundary + lineEnd);
			oStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"avatar.jpg\"" + lineEnd);
			oStream.writeBytes(lineEnd);
			 	
			newBitmap.compress(RETAINED_IMAGE_FORMAT, RETAINED_IMAGE_QUALITY, oStream);
			 	
			oStream.writeBytes(lineEnd);
			oStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			 	
			oStream.flush();
			oStream.close();
		
		    // This call waits for the server's response; HttpURLConnection throws here for error
		    // statuses, so those end as false.
		    InputStream iStream = conn.getInputStream();
		 	

			// The response body is only logged, never returned to the caller.
			byte[] result = new byte[iStream.available()];
			iStream.read(result,0,result.length);
			String strRes= new String(result);
			Log.v(LOG_TAG, "Result is: " + strRes);
		    iStream.close();
		    bRet = true;
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "Error in sendPhotoToURL(), srcBitmapPath=" + srcBitmapPath + " Full error:",e);
    		bRet = false;
    	} finally {
    		// Runs on every path, releasing the connection and both bitmaps whether or not the
    		// upload worked.
    		if(conn!=null) conn.disconnect();
    		if(newBitmap!=null) newBitmap.recycle();
    		if(srcBitmap!=null) srcBitmap.recycle();
    	}
    	
    	return bRet;
    }
    
    /**
     * Holds the values taken when the pick result arrives, so the background upload uses them even
     * if the fields are changed by a later start call.
     */
    private class PostImageData {
    	String postURL;
    	String srcBitmapPath;
    	int maxWidth;
    	int maxHeight;
    	boolean keepAspect;
    }
    
    /**
     * onPreExecute shows a dialog on the UI thread, doInBackground uploads on a worker thread, and
     * onPostExecute closes the dialog and reports. As an inner class it can reach mScriptRunner
     * and sendPhotoToURL.
     */
    private class PostImageTask extends AsyncTask<PostImageData, Integer, Boolean> {
		/** progress dialog to show user that the upload is processing. */
		private ProgressDialog throbber;
		/** application context. */
		private Context context;
	
		public PostImageTask(Context inContext)
		{
			context = inContext;
		}
		
		//before uploading, show progress dialog
		@Override
		protected void onPreExecute()
		{
			throbber = ProgressDialog.show(context, "Uploading Image", "Please wait...", true);
		}
		
	    @Override
	    protected Boolean doInBackground(PostImageData... params) {
	    	// Only the first argument is used; handleImageChoiceResult always passes exactly one.
	    	PostImageData data = params[0];
	    	return sendPhotoToURL(data.srcBitmapPath, data.maxWidth, data.maxHeight, data.keepAspect, data.postURL);
	    }
	
	    //dismiss the progress dialog after uploading
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	throbber.cancel();
			if (result) {
				// A null argument signals success to the script, and 'failed to post' signals any
				// failure.
				mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback(null)");
			} else {
				mScriptRunner.execJS("javascript:SHELL.CMDQUEUE.nativeCallback('failed to post')");
			}
	    }

	}
}
