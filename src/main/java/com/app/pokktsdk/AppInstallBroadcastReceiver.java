/*
 * Reacts to a package broadcast by pulling the package name from the intent data and comparing it
 * with the name held by Settings.getPakcage_install. On a match it shows a toast with the app's
 * label and clears the stored name. It then calls updatePackageNameInDB, with a call to
 * printAllDbRecords before and after it that logs the rows of tbl_transaction.
 */
package com.app.pokktsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.widget.Toast;

import com.app.pokktsdk.util.DataBase;
import com.app.pokktsdk.util.Logger;
import com.app.pokktsdk.util.Settings;

public class AppInstallBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.e("action in reciever : yes "+action);
	
		String app_package_name = intent.getDataString();
		// Keeps the text after the first colon, so a data string such as
		// "package:com.example.game" becomes "com.example.game"; with no colon, indexOf gives -1
		// and the whole string is kept.
		app_package_name=app_package_name.substring(app_package_name.indexOf(':')+1);
		Logger.e("package_name in reciever : "+app_package_name);
		String package_name = Settings.getInstance(context).getPakcage_install();
		Logger.e("package_name in setting : "+package_name);
		// Both sides are trimmed and compared without case, so stray spaces or case differences in
		// the stored name still match.
		if(package_name.trim().equalsIgnoreCase(app_package_name.trim()))
		{
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo ai;
			try {
			    ai = pm.getApplicationInfo( package_name, 0);
			} catch (final PackageManager.NameNotFoundException e) {
			    ai = null;
			}
			// Falls back to "(unknown)" when the package cannot be found, so the toast still
			// shows.
			final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
			Logger.e("package_name applicationName : "+applicationName);
			Toast.makeText(context,"Launch "+applicationName+" and run for 30 seconds to receive your reward.",Toast.LENGTH_LONG).show();
			// Clearing the stored name means a later broadcast for the same package no longer
			// matches unless the name is stored again.
			Settings.getInstance(context).setPakcage_install("");
			// Logging the table before and after the update lets the two dumps be compared in the
			// log.
			printAllDbRecords(context);
			updatePackageNameInDB(context, app_package_name);
			printAllDbRecords(context);
		}
	}
	
	/**
     * Updates the transaction record of the given package in the DB.
     * @param context : Context to initialize DB class
     * @param packageName : package whose transaction record is updated
     */

	public static void updatePackageNameInDB(Context context, String packageName){

        DataBase db = null;
        try {
            db = new DataBase(context);
            
            Logger.e("starting update for package name");
            // sqlEscapeString quotes the value and doubles any quote inside it, so the condition
            // reads package_name='com.example.game'.
            db.updateStatus(db, "tbl_transaction", 0, "package_name=" + DatabaseUtils.sqlEscapeString(packageName), "1", context);
            db.close();
            
        }catch(SQLException e){
            // The failure is only logged, so the receiver finishes normally.
            Logger.printStackTrace("SQL exception while updating package name in db record", e);
        }
        finally{
            if(db!=null)
                db.close();
        }
    }

    public static void printAllDbRecords(Context context){
        DataBase db = null;
        Cursor cur = null;
        try{
            db = new DataBase(context);
            db.open();
            // Rows are read as text from columns 0 to 6, so the cursor must have at least seven
            // columns.
            cur = db.fetchAllAlerts("tbl_transaction", 0);
            if (cur != null && cur.getCount() > 0) {

                // The do/while is valid here only because the count check above guarantees a first
                // row.
                cur.moveToFirst();
                do {
                	Logger.e("DB RECORD :: "+cur.getString(0)+" :: "+cur.getString(1)+" :: "+cur.getString(2)+" :: "+cur.getString(3)+" :: "+
                							cur.getString(4)+" :: "+cur.getString(5)+" :: "+cur.getString(6));

                } while (cur.moveToNext());
            }
        }catch(SQLException e){
            Logger.printStackTrace("SQL exception while printing db record", e);
        }finally{
            // The cursor is closed before the database that produced it.
            if(cur!=null)
                cur.close();
            if(db!=null)
                db.close();
        }
    }
}
