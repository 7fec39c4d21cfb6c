/*
 * Manages app sound effects for a script runner. setupSounds registers named clips from a JSON
 * list and loads each into one shared SoundPool, either from a bundled asset or, in debug mode,
 * from a file downloaded from the server and saved to app storage. playSound and stopSound start
 * and stop clips by name, keeping the active stream in each clip's SoundInfo. unsetupSoundsJSON
 * unloads clips and deletes downloaded files. The String-returning methods report failure by
 * returning the collected error text, which is empty on success, rather than by throwing; doStop
 * releases the pool and so must come last.
 */
package com.syvino.android.sororitylife;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class sounds 
{
	/**
	 * Maps each set-up identifier to its SoundInfo. An entry is added only after soundPool.load
	 * returns a nonzero ID, and the unsetup paths remove it.
	 */
	HashMap<String,SoundInfo> soundResource = new HashMap<String,SoundInfo>();
	
	/**
	 * The debug flag switches setupSoundResource from bundled assets to HTTP downloads from
	 * baseURL plus each sound's URI.
	 */
	sounds (ScriptRunner scriptRunner, boolean debugEnvironment, String baseURL)
	{
		mServerDebug = debugEnvironment;
		mScriptRunner = scriptRunner;
		mServerBaseURL = baseURL;
	}
	
	/**
	 * Vibrates for 100 ms when shortTime is set and for 500 ms otherwise. The returned string is
	 * always empty because nothing appends to errorString.
	 */
	public String vibrate (Context context, boolean shortTime)
	{
		String rsltString = "";
    	Vibrator vibObj;
    	long vibLength;
    	StringBuilder errorString = new StringBuilder("");

		vibObj = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    	if (shortTime)
    	{
    		vibLength = 100;
    	}
    	else
    	{
    		vibLength = 500;
    	}
        vibObj.vibrate(vibLength);
    	
        rsltString = errorString.toString();
        return rsltString;
	}
	
	/**
	 * A null or empty name stops every playing clip; any other name stops only that clip, and a
	 * name that was never set up returns an error. Each stopped clip's streamID is reset to 0, the
	 * value the other methods read as "not playing".
	 */
	public String stopSound(String soundToStop)
    {
    	String rsltString = "";
    	SoundInfo theSound;
    	StringBuilder errorString = new StringBuilder("");

    	if ((soundToStop == null) || (soundToStop.length() == 0))
    	{
	    	Log.d(LOG_TAG, "stopSound ALL");
	    	Iterator<String> iter = soundResource.keySet().iterator();
	        while (iter.hasNext())
	        {
	        	theSound = soundResource.get(iter.next());
	        	if (theSound.streamID != 0)
	        	{
	        		soundPool.stop(theSound.streamID);
	        		theSound.streamID = 0;
	        	}
	        }    		
    	}
    	else
    	{
    		theSound = soundResource.get(soundToStop);
	        if (theSound == null)
	        {
	            errorString.append("Error: sound not setup");
	        }
	        
	        // The length check short-circuits before theSound is read, so the unknown-name case
	        // never dereferences null.
	        if ((errorString.length() == 0) && (theSound.streamID != 0))
	        {
	        	soundPool.stop(theSound.streamID);
	        	theSound.streamID = 0;
	        }
    	}
        rsltString = errorString.toString();
        if (rsltString.length() != 0)
        {
        	Log.e(LOG_TAG, "stopSound " + rsltString);
        }
        return rsltString;
    }	
	
	
    /**
     * Returns an error for an unknown name or when SoundPool refuses to play; context is not used.
     */
    public String playSound(Context context, String soundIdentifier, boolean loopSound)
    {
    	String rsltString = "";
    	SoundInfo theSound;
    	StringBuilder errorString = new StringBuilder("");

    	theSound = soundResource.get(soundIdentifier);
        if (theSound == null)
        {
            errorString.append("Error: sound not setup");
        }
        else
        {
	        // A looping clip is stopped before it restarts, so two endless streams of the same
	        // clip cannot overlap. A one-shot play just overwrites streamID and leaves any earlier
	        // stream to finish on its own.
	        if (loopSound)
	        {
	        	if (theSound.streamID != 0)
	        	{
	        		soundPool.stop(theSound.streamID);
	        	}
	            // The arguments are full left and right volume, priority 0, loop -1 (repeat until
	            // stopped) and normal rate 1.
	            theSound.streamID = soundPool.play(theSound.soundID, 1, 1, 0, -1, 1);
	        }
	        else
	        {
	            // Loop 0 plays the clip once.
	            theSound.streamID = soundPool.play(theSound.soundID, 1, 1, 0, 0, 1);
	        }
	        
	        // SoundPool.play returns 0 on failure, which also leaves the clip marked as not
	        // playing.
	        if (theSound.streamID == 0)
	        {
	            errorString.append("Error: soundPool play failed");
	        }
        }
        rsltString = errorString.toString();
        if (rsltString.length() != 0)
        {
        	Log.e(LOG_TAG, "playSound " + soundIdentifier + " : " + rsltString);
        }
        return rsltString;
    }   
    
    /**
     * Expects a JSON array of objects with soundID, isBackgroundSound and URI keys, e.g.
     * [{"soundID":"click","isBackgroundSound":false,"URI":"/snd/click"}]. Errors from each entry
     * are appended, and entries after a bad one are still tried.
     */
    public String setupSounds (Context context, String soundInfo)
    {
    	String theRslt;
    	StringBuilder errorString = new StringBuilder("");
    	JSONArray soundsArray = null;
    	
		try 
        {
			soundsArray = new JSONArray(soundInfo);
        } 
        catch (JSONException e1) 
        {
            errorString.append("Error: setupSounds - JSONException] : ");
        }
    	// When parsing fails, this else branch also runs, so the result holds both the parse error
    	// and the "No sound info" error.
    	if ((errorString.length() == 0)  &&  (soundsArray != null))
    	{
	        int numSounds = soundsArray.length();
	        for (int i=0; i<numSounds ; i++)
	        {
	        	try 
	            {
	                JSONObject soundObject =  soundsArray.getJSONObject(i);
	                errorString.append(setupSoundResource(context, soundObject.getString("soundID"), soundObject.getBoolean("isBackgroundSound"),
	                						soundObject.getString("URI")));
	            } 
	            catch (JSONException e) 
	            {
	                errorString.append("Error: setupSounds 2 - JSONException] : ");
	            }    	    	
	        }
    	}
        else
        {
            errorString.append("Error: setupSounds 3 - No sound info] : ");
        }        
        theRslt = errorString.toString();
        return theRslt;
    }
    
    /**
     * Releases the pool and sets it to null. Every other method except vibrate uses soundPool, so
     * none of them may be called afterward; map entries and downloaded files are left as they are.
     */
    public void doStop (Context context)
    {
        soundPool.release();
        soundPool = null;
    }
    
    /**
     * Takes a JSON array of identifier strings, and a null or empty string unloads every clip.
     * Each listed name is unloaded and then removed from the map, and an unknown name adds an
     * error without stopping the loop.
     */
    public String unsetupSoundsJSON(Context context, String soundIdentifiers)
    {
    	String theRslt;
    	StringBuilder errorString = new StringBuilder("");
    	JSONArray soundsArray = null;
    	String soundName = null;
    	
    	if ((soundIdentifiers == null) || (soundIdentifiers.length() == 0))
    	{
    		theRslt = unsetupSounds(context, null);
    		errorString.append(theRslt);
    	}
    	else
    	{
			try
			{
				soundsArray = new JSONArray(soundIdentifiers);
			}
			catch (JSONException e1)
			{
				errorString.append("Error: unsetupSoundsJSON 1 - JSONException] : ");
			}
			if ((errorString.length() == 0)  &&  (soundsArray != null))
			{
				int numSounds = soundsArray.length();
				for (int i=0; i<numSounds ; i++)
				{
					try
					{
						soundName = soundsArray.getString(i);
					}
					catch (JSONException e)
					{
						errorString.append("Error: unsetupSoundsJSON 2 - JSONException] : ");
					}
					errorString.append(unsetupSoundResource(context, soundName));
					soundResource.remove(soundName);
				}
			}
    	}
    	theRslt = errorString.toString();
    	return theRslt;
    }
    
    /**
     * A null or empty array means all clips.
     */
    private String unsetupSounds(Context context, String[] soundIdentifiers)
    {
    	String rsltStr = "";
        StringBuilder errorString = new StringBuilder("");   	
    	if ((soundIdentifiers == null) || (soundIdentifiers.length == 0))
    	{
    		Iterator<String> iter = soundResource.keySet().iterator();
    		while (iter.hasNext())
    		{
    			errorString.append(unsetupSoundResource(context, iter.next()));
    		}
    		// The map is cleared after the loop, not entry by entry inside it, because removing
    		// keys while iterating the keySet would throw ConcurrentModificationException.
    		soundResource.clear();
    	}
    	else 
    	{
    		int numSounds = soundIdentifiers.length;
    		for (int i=0; i<numSounds ; i++)
    		{
    			errorString.append(unsetupSoundResource(context, soundIdentifiers[i]));
    			soundResource.remove(soundIdentifiers[i]);
    		}
    	}
    	rsltStr = errorString.toString();
    	return rsltStr;
    }
    
    /**
     * Unloads one clip and deletes its downloaded file if it has one, but leaves the map entry for
     * the caller to remove.
     */
    private String unsetupSoundResource(Context context, String soundIdentifier)
    {
    	String rsltString = "";
        StringBuilder errorString = new StringBuilder("");
        SoundInfo theSound;
        
        theSound = soundResource.get(soundIdentifier);
        if(theSound != null)
        {
        	soundPool.unload(theSound.soundID);
        	if (theSound.localFileCreated)
        	{
        		context.deleteFile(soundIdentifier + SND_EXT);
        	}
        }
        else
        {
            errorString.append("Error: unsetupsounds() - sound not found - " + soundIdentifier + " : ");
        }  
        rsltString = errorString.toString();
        if (rsltString.length() != 0)
        {
        	Log.e(LOG_TAG, "unsetupSound " + rsltString);
        }
        return rsltString;
    }
    
    /**
     * Loads one clip and registers it. An identifier that is already present returns an empty
     * result without loading again.
     */
    private String setupSoundResource(Context context, String soundIdentifier, boolean isBackgroundSound, String soundURI)
    {
    	String rsltString = "";
        StringBuilder errorString = new StringBuilder("");
        SoundInfo theSoundInfo;
        AssetFileDescriptor soundFileDescriptor = null;
        byte[] fileContents = null;
        FileOutputStream fo;
        int soundIDToUse = 0;
        boolean makeLocalFile = false;
        		
        Log.d(LOG_TAG,"setupSound " + soundIdentifier);
        theSoundInfo = soundResource.get(soundIdentifier);
        if(theSoundInfo != null)
        {
            // already set up, nothing to do
            rsltString = errorString.toString();
        }
        else
        {	
    		if(mServerDebug == false)
    		{
    			try 
    			{
    				// The asset name is the identifier plus .wav, e.g. "click" opens click.wav.
    				soundFileDescriptor = context.getAssets().openFd(soundIdentifier + SND_EXT);
    			}
    			catch (IOException e1) 
    			{
    				errorString.append("Error: setupSound() -" + soundIdentifier + " : ");
    			}
    		}
    		else
    		{
    			// Debug path: fetch the bytes, save them as identifier.wav in app file storage,
    			// then load from that path. Each step runs only if no earlier step failed, since
    			// res and fileContents are set only on success.
    			DefaultHttpClient client = new DefaultHttpClient();
    			HttpResponse res = null;
    			HttpEntity entity;
    			StatusLine status;
    			
    			if (errorString.length() == 0)
    			{
    				HttpGet method = new HttpGet(mServerBaseURL + soundURI);
    				try
    				{  
    					res = client.execute(method);
    				} 
    				catch (ClientProtocolException e) 
    				{
    					errorString.append("Error: setupSound() - method exec failed - ClientProtocolException - " + soundIdentifier + " : ");
    				}
    				catch (IOException e) 
    				{
    					errorString.append("Error: setupSound() - method exec failed - IOException - " + soundIdentifier + " : ");
    				}
    				catch (Exception e) 
    				{
    					errorString.append("Error: setupSound() - method exec failed - Exception - " + soundIdentifier + " : ");
    				}
    			}
    			if (errorString.length() == 0)
    			{
    				status = res.getStatusLine();
    				// Only a 200 response is accepted.
    				if(status.getStatusCode() != HttpStatus.SC_OK)
    				{
    					errorString.append("Error: setupSound() - get method status of " + status.getStatusCode() + " - " + soundIdentifier + " : ");
    				}
    			}
    			if (errorString.length() == 0)
    			{
    				try
    				{
    					entity = res.getEntity(); 
    					fileContents = EntityUtils.toByteArray(entity);
    			        entity.consumeContent();
    				}
    				catch (IllegalStateException e)
    				{
    					errorString.append("Error: setupSound() - method response body - IllegalStateException - " + soundIdentifier + " : ");
    				}
    				catch (IOException e)
    				{
    					errorString.append("Error: setupSound() - method response body - IOException - " + soundIdentifier + " : ");
    				}
    			}
    			if (errorString.length() == 0)
    			{
    				try
    				{
    					fo = context.openFileOutput(soundIdentifier + SND_EXT, Context.MODE_WORLD_READABLE);
    					fo.write(fileContents);
    					fo.flush();
    					fo.close();
    					// Marks the clip for file deletion in unsetupSoundResource and selects the
    					// file-path load below.
    					makeLocalFile = true;
    					Log.d(LOG_TAG, "setupSound file created," + soundIdentifier + SND_EXT);
    				}
    				catch (FileNotFoundException e)
    				{
    					errorString.append("Error: setupSound() - could not write file - FileNotFoundException - " + soundIdentifier + " : ");
    				}
    				catch (IOException e)
    				{
    					errorString.append("Error: setupSound() - could not write file - IOException - " + soundIdentifier + " : ");				
    				}
    			}
    			// Runs whether or not the download succeeded, closing the client's connections.
    			client.getConnectionManager().shutdown();
    		}
    		if (errorString.length() == 0)
    		{
    			if (makeLocalFile == true)
    			{
    				// getFileStreamPath resolves to the same file that openFileOutput wrote, and
    				// SoundPool loads it by absolute path.
    				soundIDToUse = soundPool.load(context.getFileStreamPath(soundIdentifier + SND_EXT).getAbsolutePath(), 1);
    			}
    			else
    			{
    				soundIDToUse = soundPool.load(soundFileDescriptor, 1);
    				// the pool keeps its own copy of the descriptor
    				try
    				{
    					soundFileDescriptor.close();
    				}
    				catch (IOException e)
    				{
    					// nothing more to release
    				}
    			}
    			// SoundPool.load returns 0 on failure. Only a nonzero ID gets a map entry, so a
    			// clip that failed can be set up again later.
    			if (soundIDToUse != 0) 
    			{
    				soundResource.put
    				(
	    				soundIdentifier, 
	    				new SoundInfo
	    				(
	    					soundIdentifier,
	    					isBackgroundSound,
	    					soundIDToUse,
	    					makeLocalFile
	    				)
    				);
    			}
    			else
    			{
    				errorString.append("Error: could not soundPool.load - " + soundIdentifier + " : ");
    			}
    		}  
	        rsltString = errorString.toString();
	        if (rsltString.length() != 0)
	        {
	        	Log.e(LOG_TAG, "setupSound " + rsltString);
	        }
        }
        return rsltString;
    }
    
    
    
    
   
    /**
     * One pool shared by all clips: at most 6 streams at once, on the music stream, with
     * sample-rate-converter quality 0 as the default.
     */
    SoundPool soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
    ScriptRunner mScriptRunner = null;
    private boolean mServerDebug = false;
    private String mServerBaseURL = null;
    /**
     * Appended to each identifier to form both the asset name and the downloaded file name.
     */
    private static final String SND_EXT = ".wav";
    private static final String LOG_TAG = "jsshell-sounds";
}
