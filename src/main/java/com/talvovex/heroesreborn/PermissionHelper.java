/*
 * Bridges permission requests from the native side to AppPermissions and sends each outcome back
 * as a JSON message through NativeMessageUtils. Callers pass a JSON object holding integer type
 * ids, and each id indexes the parallel arrays PermissionTypes and PermissionDescriptions to get
 * the Android permission string and the text shown for it. init swaps the descriptions for
 * localized strings and loads the stored never-ask-again list into the static list that
 * addNeverAskAgain and isNeverAskAgian work on. Until init runs, the descriptions keep their
 * English defaults and that list is empty. Every check entry point replies on the given native id,
 * with succeed false and type id -1 when reading the JSON fails.
 */
package com.talvovex.heroesreborn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so the description array and the never-ask-again list are shared by
 * every caller in the process.
 */
public class PermissionHelper {    
    ////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ////////////////////////////////////////////////////////////////////////////////
    private static final String KEY_SHARED_PREF = "heroesreborn_pref";
    /**
     * typeIds names the array of {typeId} objects read by permissionsCheckOrRequest. typeId is
     * both the input key and the reply key, and in a reply it holds an int or, for
     * multi-permission replies, an array of ints.
     */
    public static final String KEY_PERMISSION_TYPE_IDS = "typeIds";
    public static final String KEY_PERMISSION_TYPE_ID = "typeId";
    public static final String KEY_PERMISSION_GRANTED = "granted";
    public static final String KEY_SUCCEED = "succeed";
    public static final String KEY_PERMISSION_MSG = "msg";
    /**
     * Preference key under which the never-ask-again permissions are stored as one comma-joined
     * string.
     */
    private static final String KEY_NEVER_ASK_AGAIN = "never_ask_again";
            
    private static final String TAG = PermissionHelper.class.getName();
    
    /**
     * Type ids are indices into PermissionTypes and PermissionDescriptions, so each value must
     * match its position in both arrays. A new type must be appended to both arrays at the same
     * index.
     */
    public static final int kPermissionTypeId_GET_ACCOUNTS = 0;
    public static final int kPermissionTypeId_READ_PHONE_STATE = 1;
    public static final int kPermissionTypeId_WRITE_EXTERNAL_STORAGE = 2;
    public static final int kPermissionTypeId_BILLING = 3;
    public static final int kPermissionTypeId_INTERNET = 4;
    public static final int kPermissionTypeId_ACCESS_NETWORK_STATE = 5;
    public static final int kPermissionTypeId_ACCESS_WIFI_STATE = 6;
    
    /**
     * Index i holds the Android permission string for type id i; for example, type id 3 maps to
     * the billing permission string.
     */
    public static final String[] PermissionTypes = {
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        "com.android.vending.BILLING",
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE
    };
    
    /**
     * Not final: these English texts are defaults that init overwrites in place with localized
     * strings, one per type id.
     */
    public static String[] PermissionDescriptions = {
        "get accounts",
        "get device Id",
        "write to external storage",
        "billing in InApp-Purchase",
        "internet",
        "access network state",
        "access wifi state"
    };
    
    // For permission need to show description
    public static final String[] PermissionsNeedDescription = {
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        "com.android.vending.BILLING"
    };
    
    /**
     * In-memory copy of the stored never-ask-again list. init replaces it with a freshly loaded
     * list, addNeverAskAgain reloads and extends it, and isNeverAskAgian reads only this copy.
     */
    public static ArrayList<String> PermissionNerverAskAgain = new ArrayList();
    public static String[] Pers = null;
    
    ////////////////////////////////////////////////////////////////////////////////
    // METHOD
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Init permission helper;
     * @param activity 
     */
    public static void init(Activity activity) {
        // Init permission with string list
        PermissionDescriptions[kPermissionTypeId_GET_ACCOUNTS] = activity.getString(R.string.permission_get_account);
        PermissionDescriptions[kPermissionTypeId_READ_PHONE_STATE] = activity.getString(R.string.permission_read_phone_state);
        PermissionDescriptions[kPermissionTypeId_WRITE_EXTERNAL_STORAGE] = activity.getString(R.string.permission_write_external_storage);
        PermissionDescriptions[kPermissionTypeId_BILLING] = activity.getString(R.string.permission_billing);
        PermissionDescriptions[kPermissionTypeId_INTERNET] = activity.getString(R.string.permission_internet);
        PermissionDescriptions[kPermissionTypeId_ACCESS_NETWORK_STATE] = activity.getString(R.string.permission_access_network_state);
        PermissionDescriptions[kPermissionTypeId_ACCESS_WIFI_STATE] = activity.getString(R.string.permission_access_wifi_state);

        // Load NerverAskAgain permisions list from shared Prefference
        PermissionNerverAskAgain = loadNeverAskAgain(activity);
    }
    
    /**
     * permission check (granted or denied)
     * @param activity activity
     * @param jsonParam param
     * @param native_id native method name that receives the result
     */
    public static void permissionCheck(final Activity activity, JSONObject jsonParam, final String native_id) {
        // A missing or non-int typeId throws JSONException, handled below with a failure reply.
        // The id must lie in 0..6 because it indexes the arrays directly.
        try  {
            final int eType = jsonParam.getInt(KEY_PERMISSION_TYPE_ID);
            String permission = getPermissionFromTypeId(eType);
            final String descripton = getPermissionDescriptionFromTypeId(eType);
            AppPermissions.getInstance().checkPermission(activity, permission, descripton, 
            new AppPermissions.PermissionCheckListener() {
                @Override
                public void onPermissionCheckResult(String permission, AppPermissions.PermissionResult result) {
                    // Any result other than GRANTED is reported as not granted. succeed is true
                    // because the JSON was read, whatever the permission outcome.
                    boolean bGranted = (result == AppPermissions.PermissionResult.GRANTED);
                    Log.i(TAG, "check permission type " + eType + ": " + descripton + " is " + (bGranted ? "GRANTED" : "DENIED"));
                    nativeSendPermission(native_id, true, "", eType, bGranted);
                }                
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, "check permission failed");
            nativeSendPermission(native_id, false, "", -1, false);
        }
    }
    
    /**
     * permission check or request
     * @param activity activity
     * @param jsonParam param
     * @param native_id native method name that receives the result
     */
    public static void permissionCheckOrRequest(final Activity activity, JSONObject jsonParam, final String native_id) {
        // Same flow as permissionCheck but calls checkOrRequestPermission instead of
        // checkPermission. The reply format and the failure reply are identical.
        try  {
            final int eType = jsonParam.getInt(KEY_PERMISSION_TYPE_ID);
            String permission = getPermissionFromTypeId(eType);
            final String descripton = getPermissionDescriptionFromTypeId(eType);
            AppPermissions.getInstance().checkOrRequestPermission(activity, permission, descripton, 
            new AppPermissions.PermissionCheckListener() {
                @Override
                public void onPermissionCheckResult(String permission, AppPermissions.PermissionResult result) {
                    boolean bGranted = (result == AppPermissions.PermissionResult.GRANTED);
                    Log.i(TAG, "Check or request permission type " + eType + ": " + descripton + " is " + (bGranted ? "GRANTED" : "DENIED"));
                    nativeSendPermission(native_id, true, "", eType, bGranted);
                }                
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, "Check or request permission failed");
            nativeSendPermission(native_id, false, "", -1, false);
        }
    }
    
    /**
     * permissions check or request 
     * @param activity activity
     * @param jsonParam param
     * @param native_id native method name that receives the result
     */
    public static void permissionsCheckOrRequest(final Activity activity, JSONObject jsonParam, final String native_id) {
        // Expected input: {"typeIds":[{"typeId":0},{"typeId":2}]}, where each element is an
        // object, not a bare int. The three lists are filled in step, so index i of each refers to
        // the same entry.
        try  {
            final ArrayList<Integer> types = new ArrayList();
            ArrayList<String> permissionArray = new ArrayList();
            ArrayList<String> descriptonsArray = new ArrayList();
            JSONArray jArray = jsonParam.getJSONArray(KEY_PERMISSION_TYPE_IDS);
            for (int i = 0; i < jArray.length(); ++ i) {
                JSONObject jObj = jArray.getJSONObject(i);
                int eType = jObj.getInt(KEY_PERMISSION_TYPE_ID);
                String permission = getPermissionFromTypeId(eType);
                String descripton = getPermissionDescriptionFromTypeId(eType);
                types.add(eType);
                permissionArray.add(permission);
                descriptonsArray.add(descripton);
            }
            
            // The arrays handed to AppPermissions keep the input order, duplicates included. An
            // empty typeIds array yields empty arrays.
            String[] permissions = permissionArray.toArray(new String[permissionArray.size()]);
            String[] descriptions = descriptonsArray.toArray(new String[descriptonsArray.size()]);
            
            AppPermissions.getInstance().checkOrRequestPermission(activity, permissions, descriptions, 
                new AppPermissions.PermissionsCheckListener() {
                    @Override
                    public void onPermissionsCheckResult(String[] permissions, AppPermissions.PermissionResult result) {
                        // One granted flag is reported for the whole set, not one per id.
                        boolean bGranted = (result == AppPermissions.PermissionResult.GRANTED);
                        String chkResult = "Check or request permission: is " + (bGranted ? "GRANTED" : "DENIED") + "\n";
                        for (String s : permissions)
                            chkResult += "\t" + s + "\n";
                        Log.i(TAG, chkResult);
                        // Uses the list overload, so the reply's typeId is an array; for example,
                        // input ids 0 and 2 give
                        // {"succeed":true,"typeId":[0,2],"granted":true,"msg":""}.
                        nativeSendPermission(native_id, true, "", types, bGranted);
                    }                
                });
            
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, "Check or request permission failed");
            // The failure reply uses the int overload, so typeId is -1 here rather than an array.
            // A parse error on any element stops the whole call before AppPermissions is reached.
            nativeSendPermission(native_id, false, "", -1, false);
        }
    }
    
        /**
     * Gets the permission from type id
     * @param ePermissionType the enum type of permission
     * @return permission string
     */
    public static String getPermissionFromTypeId(int ePermissionType) {
        // The id indexes PermissionTypes directly, so a value outside 0..6 throws
        // ArrayIndexOutOfBoundsException.
        return PermissionTypes[ePermissionType];
    }
    
    /**
     * Gets the permission descriptions from type id
     * @param ePermissionType the enum type of permission
     * @return permission string
     */
    public static String getPermissionDescriptionFromTypeId(int ePermissionType) {
        // Returns the localized text only after init has run; before that, it returns the English
        // default at that index.
        return PermissionDescriptions[ePermissionType];
    }
    
    
    
    /**
     * True only when the permission string equals one of the four entries in
     * PermissionsNeedDescription; for example, INTERNET returns false. A null permission throws
     * NullPointerException on the first equals call.
     */
    public static boolean needShowRequestPermissionRationale(String permission) {
        boolean bNeed = false;
        for (int i = 0; i < PermissionsNeedDescription.length; ++i) {
            String s = PermissionsNeedDescription[i];
            if (permission.equals(s)) {
                bNeed = true;
                break;
            }
        }
        
        return bNeed;
    }
    
    /**
     * Add permission to NerverAskAgain permission list.
     * @param context
     * @param pem 
     */
    public static void addNeverAskAgain(Context context, String pem) {
        // The stored value takes precedence over memory: when a non-empty list is stored, the
        // static list is replaced by it before the duplicate check. When nothing is stored, the
        // current in-memory list is kept and extended.
        SharedPreferences sharedPref = context.getSharedPreferences(KEY_SHARED_PREF, Context.MODE_PRIVATE);
        String values = sharedPref.getString(KEY_NEVER_ASK_AGAIN, "");
        if (!values.equals("")) {
            String[] st = values.split(",");
            PermissionNerverAskAgain.clear();
            PermissionNerverAskAgain.addAll(Arrays.asList(st));
        }
        
        // A permission already in the list is ignored and nothing is written.
        boolean bExisted = false;
        for (int i = 0; i < PermissionNerverAskAgain.size(); ++ i) {
            String st = PermissionNerverAskAgain.get(i);
            if (pem.equals(st)) {
                bExisted = true;
                break;
            }
        }
        
        if (!bExisted) {
            PermissionNerverAskAgain.add(pem);
            // Rebuilds the comma-joined string from the whole list; for example, stored "a,b" plus
            // pem "c" becomes "a,b,c". A name containing a comma would come back as separate
            // entries on the next load.
            values = "";
            
            for (int i = 0; i < PermissionNerverAskAgain.size(); ++i) {
                if (i == 0) {
                    values += PermissionNerverAskAgain.get(i);
                } else {
                    values += ("," + PermissionNerverAskAgain.get(i));
                }
            }
            
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(KEY_NEVER_ASK_AGAIN, values);
            // commit writes synchronously on the calling thread before returning.
            editor.commit();
        }
    }   
    
    /**
     * Load the NerverAskAgain permision list from Shared preffernces.
     * @param context
     * @return 
     */
    public static ArrayList<String> loadNeverAskAgain(Context context) {
        // Returns a new list on each call and does not touch PermissionNerverAskAgain. An empty or
        // absent stored value gives an empty list, and split drops trailing empty strings, so
        // "a,b," loads as [a, b].
        ArrayList<String> perms = new ArrayList();
        
        SharedPreferences sharedPref = context.getSharedPreferences(KEY_SHARED_PREF, Context.MODE_PRIVATE);
        String values = sharedPref.getString(KEY_NEVER_ASK_AGAIN, "");
        if (!values.equals("")) {
            String[] st = values.split(",");
            perms.addAll(Arrays.asList(st));
        }
        
        return perms;
    }
    
    /**
     * Returns true if the permission is internally set to never ask again.
     * @param pem
     * @return 
     */
    public static boolean isNeverAskAgian(String pem) {
        // Reads only the in-memory list, so it reflects entries loaded by init or added by
        // addNeverAskAgain, not the preference store directly.
        return PermissionNerverAskAgain.indexOf(pem) >= 0;
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Send permission result to the native side
    /////////////////////////////////////////////////////////////////////////
    private static void nativeSendPermission(final String receiverId, final boolean bSucceed, final String msg, 
            final int ePermissionType, final boolean bPermissionGranted) {
        // Builds {succeed, typeId, granted, msg} and sends it to the receiver id. A JSONException
        // while filling it is only logged, and the object is still sent with whatever keys were
        // added.
        JSONObject jObjR = new JSONObject();
        try {
            jObjR.put(KEY_SUCCEED, bSucceed);
            jObjR.put(KEY_PERMISSION_TYPE_ID, ePermissionType);
            jObjR.put(KEY_PERMISSION_GRANTED, bPermissionGranted);
            jObjR.put(KEY_PERMISSION_MSG, msg);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
        NativeMessageUtils.sendMessage(receiverId, jObjR);
    }
    
    /**
     * Same reply as above, except that typeId holds a JSONArray of the ids in input order.
     */
    private static void nativeSendPermission(final String receiverId, final boolean bSucceed, final String msg, 
            final ArrayList<Integer> ePermissionTypes, final boolean bPermissionGranted) {
        JSONObject jObjR = new JSONObject();
        try {
            JSONArray jArr = new JSONArray();
            for (int i = 0; i < ePermissionTypes.size(); ++ i) {
                jArr.put(ePermissionTypes.get(i));
            }

            jObjR.put(KEY_SUCCEED, bSucceed);
            jObjR.put(KEY_PERMISSION_TYPE_ID, jArr);
            jObjR.put(KEY_PERMISSION_GRANTED, bPermissionGranted);
            jObjR.put(KEY_PERMISSION_MSG, msg);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
        NativeMessageUtils.sendMessage(receiverId, jObjR);
    }
}
