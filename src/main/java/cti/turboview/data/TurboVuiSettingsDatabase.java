/*
 * Persists one AppSettings object as XML in an app-private file and keeps the copy most recently
 * read or created in the static MOST_RECENT_SETTINGS. The constructor tries a read and, if that
 * yields null, writes defaults through createDB. readDatabase, needUploadedSpecs and update
 * synchronize on one static lock, and update rewrites the whole file. needUploadedSpecs and
 * markUploadedSpecs form a weekly gate: the first checks how long it has been since the stored
 * upload time, and the second stamps the current UTC time and saves.
 */
package cti.turboview.data;

import android.content.Context;
import android.util.Log;

import cti.turboview.serialization.XMLSerializeException;
import cti.turboview.serialization.XMLSerializerUtil;
import cti.turboview.util.AndroidUtil;
import cti.turboview.util.DebugLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class TurboVuiSettingsDatabase
{

    public final static String DATABASE_NAME = "trbovui_settings.db";
    public final static String TABLE_NAME = "trbo_SETTINGS";
    final public static String TAG = "DB";
    public static AppSettings MOST_RECENT_SETTINGS = null;
    public final static String _ID = "_id";
    
    public final static String IP_ADDR = "ip_addr";
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";
    public final static String VOLUME_LEVEL = "volume";
    
    public final static String UPLOADED_SETTINGS_NAME = "UploadedSettings";
    public final static String UPLOADED_DATETIME = "DateUploaded";
    
    private Context context;
    // Shared by all instances, since each screen opens its own instance of the one file.
    private final static Object DB_LOCK = new Object();
    
    /**
     * A missing file makes readDatabase return a default AppSettings rather than null. So createDB
     * runs only when readDatabase throws, which is swallowed here, or when deserialization itself
     * returns null.
     */
    public TurboVuiSettingsDatabase(Context ctx) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IOException, IllegalAccessException
    {
        this.context = ctx;
        AppSettings info = null;
        try
        {
        	info = readDatabase();
        }catch (Exception e){}
        
        // If it doesn't exist yet, we'll create the db now and populate with defaults
        if (info==null)
        {
            createDB();
            Log.e(TAG,"Database DNE, creating database.");
        }else{
        	Log.e(TAG,"Database exists: " + info);
        }
    }
    
    public AppSettings readDatabase()
    {
    	synchronized(DB_LOCK)
    	{
	    	FileInputStream inputStream = null;
	    	// This default instance is what callers receive when the file cannot be opened or when
	    	// parsing throws.
	    	AppSettings info = new AppSettings();
	        try
	        {
	            inputStream =  context.openFileInput(DATABASE_NAME); 
	        } catch (FileNotFoundException e)
	        {
	            e.printStackTrace();
	        }
	        if (inputStream != null)
	        {
	            try
	            {
	                info = (AppSettings) XMLSerializerUtil.unserializeObject(AppSettings.class, inputStream);
	                inputStream.close();
	            } catch (SecurityException e)
	            {
	                e.printStackTrace();
	            } catch (IllegalArgumentException e)
	            {
	                e.printStackTrace();
	            } catch (NoSuchFieldException e)
	            {
	                e.printStackTrace();
	            } catch (IllegalAccessException e)
	            {
	                e.printStackTrace();
	            } catch (IOException e)
	            {
	                e.printStackTrace();
	            } catch (InstantiationException e)
	            {
	                e.printStackTrace();
	            } catch (XMLSerializeException e)
	            {
	                e.printStackTrace();
	            } finally
	            {
	                try { inputStream.close(); } catch (IOException e) { } // also when reading failed
	            }
	        }
	        
	        // Set on every read, including reads that fell back to defaults.
	        MOST_RECENT_SETTINGS = info;
	        
	        return info;
    	}
    }
    
    /**
     * Opening with MODE_PRIVATE truncates any existing file, so this replaces stored settings with
     * defaults and publishes that same object as MOST_RECENT_SETTINGS.
     */
    public void createDB() throws SecurityException, IllegalArgumentException, NoSuchFieldException, IOException, IllegalAccessException
    {
        FileOutputStream fos = context.openFileOutput(DATABASE_NAME, Context.MODE_PRIVATE);
        AppSettings info = new AppSettings();        
        MOST_RECENT_SETTINGS = info;
        XMLSerializerUtil.serializeObject(info, fos);
    }

	/**
	 * An empty upload date means specs were never uploaded, so the result is true. The date must
	 * be non-null because equals is called on it.
	 */
	public boolean needUploadedSpecs(AppSettings appSettings) 
	{
		synchronized(DB_LOCK)
    	{
			boolean ret = true;
			if(!appSettings.dateLastTimeUploaded.equals(""))
			{
			   	double daysElapsed;
				Date lastUploaded =  AndroidUtil.StringDateToDate(appSettings.getLastUploaded());
				Date now = AndroidUtil.GetUTCdatetimeAsDate();
				
				Calendar nowCal  = Calendar.getInstance();
				nowCal.setTime(now);
				
				Calendar lastUploadCal  = Calendar.getInstance();
				lastUploadCal.setTime(lastUploaded);
				
				long elapsedTime = nowCal.getTimeInMillis() - lastUploadCal.getTimeInMillis();
				// Divides by 86,400,000 ms per day, keeping fractions. For example, 302,400,000 ms
				// elapsed gives 3.5 days.
				daysElapsed  = (double)elapsedTime/(double)(1000 * 60 * 60 * 24);// convert from ms to days as a decimal value
						
				DebugLog.e(TAG, "Time elapsed since last uploaded specs: " + daysElapsed);
			
				// Exactly 7.0 days is not less than 7, so an upload is due again from the seventh
				// day on.
				if(daysElapsed < 7)//only upload the specs every 7 days
				{
					ret = false;
				}				
			}
    	    	
			return(ret);
    	}
		
	}

	/**
	 * Stamps the current UTC time and writes the whole settings object. MOST_RECENT_SETTINGS is
	 * left as it was, since only readDatabase and createDB assign it.
	 */
	public void markUploadedSpecs(AppSettings settings)	throws SecurityException, IllegalArgumentException, NoSuchFieldException, IOException, IllegalAccessException
	{
		settings.dateLastTimeUploaded = AndroidUtil.GetUTCdatetimeAsString();
		update(settings);
	}
	
    /**
     * Overwrites the entire file with the given object. Fields not set on it are saved as they
     * stand, not merged with the stored copy.
     */
    public void update(AppSettings settings) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IOException, IllegalAccessException
    {
        synchronized(DB_LOCK)
        {
            FileOutputStream fos = context.openFileOutput(DATABASE_NAME, Context.MODE_PRIVATE);
            XMLSerializerUtil.serializeObject(settings, fos);
        }
    }
}
