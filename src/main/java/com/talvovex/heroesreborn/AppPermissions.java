/*
 * Keeps one shared object that checks and requests Android runtime permissions and reports the
 * outcome through listeners. The check methods only report the current state. The checkOrRequest
 * methods store the listener, then ask the system (after a rationale dialog when needed) or, for
 * permissions PermissionHelper marks never-ask-again, send the user to the app settings screen.
 * The activity must forward its permission result to handleRequestPermissionsResult and its
 * settings result to handleGotoAppSettingsResult, which check again and call the stored listener.
 * Only one pending listener of each kind is kept, so a new request replaces an older one. Below
 * Android M every check reports GRANTED.
 */
package com.talvovex.heroesreborn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class AppPermissions {

	/**
	 * These codes tell handleRequestPermissionsResult whether a single-permission or array request
	 * is answering.
	 */
	private final static int REQUEST_CODE_PERMISSION = 1;
	private final static int REQUEST_CODE_PERMISSIONS = 2;
	
	private final String TAG = getClass().getSimpleName();

	/**
	 * Filled by saveGranted and read by isGranted; entries are only ever added.
	 */
	private ArrayList<String> mPermissionsGranted = new ArrayList<String>();
	private ArrayList<String> mPermissionsDenied = new ArrayList<String>();
	/**
	 * Set just before the settings screen opens, so handleGotoAppSettingsResult knows what to
	 * check again.
	 */
	private ArrayList<String> mPermissionsFromSetting = new ArrayList<String>();
	
	/**
	 * Chooses which listener and which check handleGotoAppSettingsResult uses.
	 */
	private boolean mMultiPermissionFromSetting = false;
	
	public static enum PermissionResult
	{
		GRANTED, DENIED, REQUESTING
	}
	
	public static interface PermissionCheckListener
	{
		public void onPermissionCheckResult(String permission, PermissionResult result);
	}
	
	public static interface PermissionsCheckListener
	{
		public void onPermissionsCheckResult(String[] permission, PermissionResult result);
	}
	
	private PermissionCheckListener mPermissionListener = null;
	private PermissionsCheckListener mPermissionsListener = null;
	
	private static AppPermissions sInstance = null;
	public static AppPermissions getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new AppPermissions();
		}
		return sInstance;
	}
	
	private AppPermissions()
	{
		
	}
	
	public void clearListener()
	{
		mPermissionListener = null;
		mPermissionsListener = null;
	}
	
	/**
	 * The array path checks every saved permission again and reports GRANTED only if all are
	 * granted; the single path checks the first entry, and only when a listener is waiting.
	 */
	public void handleGotoAppSettingsResult(final Activity activity, int requestCode, Intent data)
	{
		if (mMultiPermissionFromSetting)
		{
			if (!mPermissionsFromSetting.isEmpty())
			{
				String[] permissions = mPermissionsFromSetting.toArray(new String[mPermissionsFromSetting.size()]);
				checkPermission(activity, permissions, new String[]{ }, new PermissionsCheckListener() {
					@Override
					public void onPermissionsCheckResult(String[] permissions, PermissionResult result) {
						boolean bGranted = (result == PermissionResult.GRANTED);
						if (mPermissionsListener != null)
						{
							mPermissionsListener.onPermissionsCheckResult(permissions, bGranted ? PermissionResult.GRANTED : PermissionResult.DENIED);
						}
					}
				});
			}
		}
		else
		{
			if (!mPermissionsFromSetting.isEmpty())
			{
				if (mPermissionListener != null)
				{
					String permission = mPermissionsFromSetting.get(0);
					checkPermission(activity, permission, "", new PermissionCheckListener() {
						@Override
						public void onPermissionCheckResult(String permission, PermissionResult result) {
							boolean bGranted = (result == PermissionResult.GRANTED);
							mPermissionListener.onPermissionCheckResult(permission, bGranted ? PermissionResult.GRANTED : PermissionResult.DENIED);
						}
					});
				}
				
				// The single path empties the saved list and resets the flag once it has used
				// them.
				mPermissionsFromSetting.clear();
				mMultiPermissionFromSetting = false;
			}
		}
	}
	
	public void handleRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION)
        {
        	boolean bGranted = false;
        	// Only the first result counts; an empty or null array reports DENIED, and "" is
        	// passed when no permission names came back.
        	if (grantResults != null && grantResults.length > 0) {
        		bGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        		if (bGranted)
        		{
        			saveGranted(permissions[0]);
        		}
        		
        		// A denial here may mark the permission never-ask-again, which later sends
        		// requests for it to the settings screen.
        		checkAndSave_NeverAskAgain(activity, permissions[0], grantResults[0]);
        	}
        	if (mPermissionListener != null)
        	{
        		mPermissionListener.onPermissionCheckResult(permissions.length > 0 ? permissions[0] : "", bGranted ? PermissionResult.GRANTED : PermissionResult.DENIED);
        	}
        	
        	// Clearing the listener makes sure it fires only once per request.
        	mPermissionListener = null;
        }
        else if (requestCode == REQUEST_CODE_PERMISSIONS)
        {
        	// GRANTED only when every entry is granted. A null or empty result array, as when the
        	// request is interrupted, is DENIED.
        	boolean bGranted = true;
        	if (grantResults != null && grantResults.length > 0) {
        		// For results [GRANTED, DENIED], bGranted goes true and then false, yet the first
        		// permission is still saved as granted.
        		for(int i = 0; i < grantResults.length; i++)
        		{
        			bGranted &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
        			{
        				saveGranted(permissions[i]);
        			}
                    checkAndSave_NeverAskAgain(activity, permissions[i], grantResults[i]);
        		}
        	}
        	else
        	{
        		bGranted = false;
        	}
        	
        	if (mPermissionsListener != null)
        	{
        		mPermissionsListener.onPermissionsCheckResult(permissions, bGranted ? PermissionResult.GRANTED : PermissionResult.DENIED);
        	}
        	
        	mPermissionsListener = null;
        }
    }

	public boolean isGranted(String permission)
	{
		// Below Android M this is always true; otherwise it knows only permissions this object has
		// already seen granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mPermissionsGranted.indexOf(permission) != -1;
	}
	
	/**
	 * Reports the current state without asking the user, and records a grant for isGranted.
	 */
	public void checkPermission(Activity activity, String permission, String permissionName, PermissionCheckListener listener)
	{
		Log.i(TAG, "Check permission: " + permission);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(activity, permission) 
					== PackageManager.PERMISSION_GRANTED)
			{
				saveGranted(permission);
				if (listener != null)
				{
					listener.onPermissionCheckResult(permission, PermissionResult.GRANTED);
				}
			}
			else
			{
				if (listener != null)
				{
					listener.onPermissionCheckResult(permission, PermissionResult.DENIED);
				}
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onPermissionCheckResult(permission, PermissionResult.GRANTED);
			}
		}
	}
	
	public void checkOrRequestPermission(final Activity activity, final String permission, String permissionName, PermissionCheckListener listener)
	{
		Log.i(TAG, "Check or request permission: " + permission);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(activity, permission) 
					== PackageManager.PERMISSION_GRANTED)
			{
				saveGranted(permission);
				if (listener != null)
				{
					listener.onPermissionCheckResult(permission, PermissionResult.GRANTED);
				}
			}
			else
			{
				// Stored for handleRequestPermissionsResult or handleGotoAppSettingsResult, which
				// report the outcome later.
				mPermissionListener = listener;

                final boolean bNeverAskAgain = PermissionHelper.isNeverAskAgian(permission);

                // Force get app settings
				if (bNeverAskAgain)
				{
					gotoAppSettings(activity, new String[] { permission }, new String[] { permissionName }, false);
				}
				else
				{
					boolean bShowPermissionRationale = false;
					// This always false when the first-time app runs
					bShowPermissionRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

                    // Also check the cached value
					bShowPermissionRationale |= PermissionHelper.needShowRequestPermissionRationale(permission);

					// With a rationale, the system prompt appears only after the user taps OK on
					// the dialog, which cannot be dismissed otherwise.
					if (bShowPermissionRationale)
					{
						String msg = activity.getString(R.string.permission_grant_access_common) + " " + permissionName;
						sInstance.shownInfoMessage(activity, msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_CODE_PERMISSION);
							}
						});
					}
					else
					{
						ActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_CODE_PERMISSION);
					}
				}
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onPermissionCheckResult(permission, PermissionResult.GRANTED);
			}
		}
	}
	
	/**
	 * Reports GRANTED only when every entry is granted; an empty array reports GRANTED. The &=
	 * true line changes nothing, and &= false clears the flag.
	 */
	public void checkPermission(Activity activity, String[] permissions, String[] permissionsName, PermissionsCheckListener listener)
	{
		String sPers = "";
		for(String s: permissions)
  	    {
			sPers += s + ", ";
		}
		
		Log.i(TAG, "Check or request permissions: " + sPers);	
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean bGranted = true;
			for(int i = 0; i < permissions.length; i++)
    	    {
        		String permission = permissions[i];
        		
        		int value = ContextCompat.checkSelfPermission(activity, permission);
    			if (value == PackageManager.PERMISSION_GRANTED)
    			{
    				saveGranted(permission);
    				bGranted &= true;
    			}
    			else
    			{
    				bGranted &= false;
    			}
    	    }
			
			if (listener != null)
			{
				listener.onPermissionsCheckResult(permissions, bGranted ? PermissionResult.GRANTED : PermissionResult.DENIED);
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onPermissionsCheckResult(permissions, PermissionResult.GRANTED);
			}
		}
	}
	
	/**
	 * permissionsName is indexed alongside permissions, so it must be at least as long.
	 */
	public void checkOrRequestPermission(final Activity activity, final String[] permissions, String[] permissionsName, PermissionsCheckListener listener)
	{
		String sPers = "";
		for(String s: permissions)
  	    {
			sPers += s + ", ";
		}
		
		Log.i(TAG, "Check or request permissions: " + sPers);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final ArrayList<String> permissionNotGranted = new ArrayList<String>();
			final ArrayList<String> permissionDescriptions = new ArrayList<String>();

            boolean bNeverAskAgain = false;
			for(int i = 0; i < permissions.length; i++)
    	    {
        		String permission = permissions[i];
        		String permissionName = permissionsName[i];

                int value = ContextCompat.checkSelfPermission(activity, permission);
    			if (value != PackageManager.PERMISSION_GRANTED)
    			{
    				permissionNotGranted.add(permission);

                    // Check never ask again
    				bNeverAskAgain |= PermissionHelper.isNeverAskAgian(permission);

                    boolean bShowPermissionRationale = false;
                    // This always false when the first-time app runs
                    bShowPermissionRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

                    // Also check the cached value
                    bShowPermissionRationale |= PermissionHelper.needShowRequestPermissionRationale(permission);

                    if (bShowPermissionRationale)
                    {
                        // Only names that need a rationale are collected, so the dialogs may list
                        // fewer names than the permissions requested.
                        permissionDescriptions.add(permissionName);
                    }
    			}
    			else
    			{
    				saveGranted(permission);
    			}
    	    }
			
			if (permissionNotGranted.isEmpty())
			{
				if (listener != null)
				{
					listener.onPermissionsCheckResult(permissions, PermissionResult.GRANTED);
				}
				
				return;
			}
			
			mPermissionsListener = listener;
			
			if (bNeverAskAgain)
			{
				String[] pers = permissionNotGranted.toArray(new String[permissionNotGranted.size()]);
				String[] persName = permissionDescriptions.toArray(new String[permissionDescriptions.size()]);
				gotoAppSettings(activity, pers, persName, true);
				
				return;
			}
			
			String msg = activity.getString(R.string.permission_grant_access_common);
			// One name is appended after a space; several each go on a new line after "    - ".
			// With none, no dialog is shown and the request goes straight out.
			if (permissionDescriptions.size() == 1)
			{
				msg += " " + permissionDescriptions.get(0);
			}
			else if (permissionDescriptions.size() > 1)
			{
				for (String name: permissionDescriptions)
				{
					msg += "\n    - " + name;
				}
			}
			
			if (!permissionDescriptions.isEmpty())
			{
				sInstance.shownInfoMessage(activity, msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] pers = permissionNotGranted.toArray(new String[permissionNotGranted.size()]);
						ActivityCompat.requestPermissions(activity, pers, REQUEST_CODE_PERMISSIONS);
					}
				});
			}
			else 
			{
				String[] pers = permissionNotGranted.toArray(new String[permissionNotGranted.size()]);
				ActivityCompat.requestPermissions(activity, pers, REQUEST_CODE_PERMISSIONS);	
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onPermissionsCheckResult(permissions, PermissionResult.GRANTED);
			}
		}
	}
	
	/**
	 * A denial with no rationale to show is taken as never-ask-again and recorded through
	 * PermissionHelper.
	 */
	private void checkAndSave_NeverAskAgain(final Activity activity, String permission, int result)
	{
		if (result == PackageManager.PERMISSION_DENIED)
		{
			boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			if (!showRational)
			{
				Log.i(TAG, permission + " is 'never ask again'");

				PermissionHelper.addNeverAskAgain(activity, permission);
			}
			else
			{
				Log.i(TAG, permission + " is NOT 'never ask again'");
			}
		}
	}
	
	/**
	 * Remembers a permission found granted, for isGranted.
	 */
	private void saveGranted(String permission)
	{
		if (!mPermissionsGranted.contains(permission))
		{
			mPermissionsGranted.add(permission);
		}
	}
	
	/**
	 * Shows a dialog that cannot be cancelled and has a single OK button running okListener.
	 */
	private void shownInfoMessage(Context context, String msg, DialogInterface.OnClickListener okListener)
	{
		new AlertDialog.Builder(context, R.style.AppCompactAlertDialog)
			.setTitle("Permission")
			.setMessage(msg)
			.setPositiveButton("Ok", okListener)
			.setCancelable(false)
			.setIcon(R.drawable.icon)
			.create()
			.show();
	}
	
	private void gotoAppSettings(final Activity activity, final String[] permissions, String[] permissionNames, final boolean isMultiPermission)
	{
		String sPers = "";
		for(String s: permissions)
  	    {
			sPers += s + ", ";
		}
		
		Log.i(TAG, "Go to AppSetting for permissions: " + sPers);
		
		String msg = activity.getString(R.string.permission_grant_access_common);
		if (permissionNames.length == 1)
		{
			msg += " " + permissionNames[0];
		}
		else if (permissionNames.length > 1)
		{
			for (String name: permissionNames)
			{
				msg += "\n    - " + name;
			}
		}
		
		shownInfoMessage(activity, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + activity.getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				
				// The mode and permission list are saved before the settings screen starts, so
				// they are ready when handleGotoAppSettingsResult runs.
				mMultiPermissionFromSetting = isMultiPermission;
				mPermissionsFromSetting.clear();
				mPermissionsFromSetting.addAll(Arrays.asList(permissions));
				
				// AppActivity.ACTIVITY_REQUEST_CODE_GO_TO_APP_SETTINGS identifies this result when
				// the settings screen returns.
				activity.startActivityForResult(intent, AppActivity.ACTIVITY_REQUEST_CODE_GO_TO_APP_SETTINGS);
			}
		});
	}
}
