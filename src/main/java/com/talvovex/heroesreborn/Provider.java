/*
 * Decides the build variant at construction by reading the DMBuild flag from the BuildConfig.json
 * asset, then picks the analytics id that goes with that variant. The constructor runs the two
 * loaders in that order because the second reads the type the first sets. If the asset cannot be
 * read or parsed, the type stays at its default and the analytics id follows it.
 */
package com.talvovex.heroesreborn;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Provider {
    private final String TAG = "Provider";

    private Activity mActivity = null;
    /**
     * Default variant, kept when BuildConfig.json is missing or unreadable or lacks a usable
     * DMBuild value.
     */
    private ProviderType mType = ProviderType.Talvovex;    
    private String mGoogleAnalyticsId = "";
    
    public Provider(Activity activity) {
        mActivity = activity;
        
        LoadBuildConfig();
        LoadProviderConfig();
    }
    
    private void LoadBuildConfig() {
        AssetManager assetManager = this.mActivity.getAssets();
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(assetManager.open("BuildConfig.json")));
            // Lines are joined with no separator, which JSON parsing tolerates between tokens.
            String lines = "";
            String line = null;
            while ((line = reader.readLine()) != null) {
                lines += line;
            }
            reader.close();
           
            JSONObject obj = new JSONObject(lines); 
            boolean bDMBuild = obj.getBoolean("DMBuild");
          
            if (bDMBuild) {
                mType = ProviderType.Talvovex;
            }
            else {
                mType = ProviderType.VTC;
            }
            
            Log.d(TAG, lines);
            
        } catch(IOException e) {
            e.printStackTrace();
            Log.e(TAG, "CANNOT READ BuildConfig.json");
        } catch(JSONException e) {
            e.printStackTrace();
        }                
    }
    
    /**
     * Maps each ProviderType to one fixed analytics id; any type other than Talvovex gets the
     * second id.
     */
    private void LoadProviderConfig() {
        if (mType == ProviderType.Talvovex) {
            mGoogleAnalyticsId = "UA-00000000-1";
        }
        else {
            mGoogleAnalyticsId = "UA-00000000-2";
        }
    }
    
    public ProviderType GetType() {
        return mType;
    }
    
    public String getGoogleAnalyticsId() {
        return mGoogleAnalyticsId;
    }
}
