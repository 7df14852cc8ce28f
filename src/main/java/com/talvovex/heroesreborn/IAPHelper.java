/*
 * Connects the game's native side to the Google Play in-app billing service through its AIDL
 * interface, using version 3 of the billing API. The host activity binds the service in
 * onActivityCreate and unbinds it in onActivityDestroy. Until onServiceConnected fires, the shared
 * service field is null and the billing calls skip the service: most send nothing,
 * GetOwnedProducts returns an empty list, and GetNotConsumeProducts reports an empty list. A
 * purchase starts in BuyProduct, which checks the billing permission before launching the Play
 * purchase screen, and finishes in onActivityResult, which checks the developer payload. Results
 * are reported back as JSON messages through NativeMessageUtils.
 */
package com.talvovex.heroesreborn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPHelper {
	
	/**
	 * Billing API level passed as the first argument of every service call in this class.
	 */
	private final int BILLING_API_VERSION = 3;
	
	/**
	 * JSON field names shared by the purchase data Play returns and the messages sent to the
	 * native side, so reading and writing use identical keys.
	 */
	public static final String KEY_ORDER_ID = "orderId";
	public static final String KEY_PRODUCT_ID = "productId";
	public static final String KEY_PACKAGE_NAME = "packageName";
	public static final String KEY_PURCHASE_TIME = "purchaseTime";
	public static final String KEY_PURCHASE_STATE = "purchaseState";
	public static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
	public static final String KEY_PURCHASE_PRICE = "purchasePrice";
	public static final String KEY_PURCHASE_TOKEN = "purchaseToken";
	
    private final String TAG = "IAPHelper";
    private static final int RESPONSE_SKU_DETAILS_LIST = 0;
    
    private Activity mActivity = null;
    /**
     * Set from the binder in onServiceConnected and reset to null on disconnect. Each method that
     * calls the service checks it for null first, because binding completes asynchronously after
     * onActivityCreate.
     */
    private IInAppBillingService mInAppBillingService = null;
    
    /**
     * Sent with each buy request and compared in onActivityResult. A returned purchase whose
     * payload differs is dropped unless it counts as a promotion.
     */
    private final String mDeveloperPayload = "gYbatP5EEp4KwqvmhDlp";
    private final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * These two are not Play response codes. They are the values this class reports as ErrorCode
     * when a buy request throws (999) or the billing permission is denied (998).
     */
    private final int BILLING_RESPONSE_RESULT_EXCEPTION = 999;
    private final int BILLING_HAS_NOT_PERMISSION = 998;

    // This defines application's connection to the Google Play service
    // using the interface definition language (AIDL)
    private final ServiceConnection mServiceConn;

    // Creates a new IAPHelper bound to the given activity.
    public IAPHelper(Activity activity) {
    	mActivity = activity;
    	
    	// Created once and held in a final field, so the same instance is passed to both
    	// bindService and unbindService.
    	mServiceConn = new ServiceConnection() {
            // Invoked when the service is disconnected
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Nulling the field makes later billing calls skip the service until it is
                // connected again.
                mInAppBillingService = null;
                Log.d(TAG, "onServiceDisconnected");
            }
     
            // Invoked when the service is connected
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                // asInterface wraps the binder in the AIDL proxy used by every billing call below.
                mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
            }
        };
    }

    public void onActivityCreate() {
    	// Binding InAppBillingService
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    	// Restricting the intent to the Play Store package makes it explicit, which bindService
    	// requires on API 21 and later.
    	serviceIntent.setPackage("com.android.vending");
    	// Binding is asynchronous: the service field stays null until onServiceConnected runs, so
    	// billing calls made right after this return early.
    	mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void onActivityDestroy() {
        // Release service object, no longer use service.
        if (mServiceConn != null) {
        	mActivity.unbindService(mServiceConn);
        }
    }
    
    /**
     * When the service is not yet bound, this does nothing and sends no native message. Otherwise
     * the purchase proceeds only inside the permission-check callback.
     */
    public void BuyProduct(String productId) {
        if(mInAppBillingService != null) {
        	String permissionApi = PermissionHelper.getPermissionFromTypeId(PermissionHelper.kPermissionTypeId_BILLING);
        	String permissionDes = PermissionHelper.getPermissionDescriptionFromTypeId(PermissionHelper.kPermissionTypeId_BILLING);
        	AppPermissions permissions = AppPermissions.getInstance();
        	permissions.checkOrRequestPermission(mActivity, permissionApi, permissionDes, new AppPermissions.PermissionCheckListener() {
				
				@Override
				public void onPermissionCheckResult(String permission, AppPermissions.PermissionResult result) {
					if(result == AppPermissions.PermissionResult.GRANTED) {
						try {
		                    // Asks Play for a purchase intent for this product as an in-app item,
		                    // attaching the developer payload that onActivityResult later checks.
		                    Bundle buyIntentBundle = mInAppBillingService.getBuyIntent(BILLING_API_VERSION, mActivity.getPackageName(), productId, "inapp", mDeveloperPayload);
		                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
		                    Log.d(TAG, "Buy product responseCode " + responseCode);
		                    
		            		// Code 0 launches the Play purchase screen. Its outcome comes back as
		            		// an activity result under AppActivity.ACTIVITY_REQUEST_CODE_IAP.
		            		if(responseCode == 0) {
		            			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			                    mActivity.startIntentSenderForResult(
			                    		pendingIntent.getIntentSender(),
			                    		AppActivity.ACTIVITY_REQUEST_CODE_IAP, 
			                    		new Intent(), 
			                    		0,
			                    		0,
			                            0);
		            		} else {
		            			// Only the already-owned code (7) is reported to the native side.
		            			// Any other non-zero code reaches the return below with no message
		            			// sent.
		            			if(responseCode == IAPHelper.this.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
		            				JSONObject jObjR = new JSONObject();
									jObjR.put("Status", false);
									jObjR.put("Error", "Item already bought");
									jObjR.put("ErrorCode", IAPHelper.this.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
									jObjR.put("productId", productId);
									Log.d(TAG, "Product already bought but not consume");
									NativeMessageUtils.sendMessage("iapBuyProduct", jObjR);
		            			}
		            		}
		            		return;
		                } catch (RemoteException e) {
		                    e.printStackTrace();
		                } catch (IntentSender.SendIntentException e) {
		                    e.printStackTrace();
		                } catch (JSONException e) {
		                	e.printStackTrace();
		                } catch (Exception e) {
		                    // A missing BUY_INTENT parcel surfaces here as a NullPointerException,
		                    // so it also leads to the 999 message below.
		                    e.printStackTrace();
		                }
	
		                // Reached only when the purchase request failed with an exception
		                try {
		                    JSONObject jObjR = new JSONObject();
							jObjR.put("Status", false);
							jObjR.put("Error", "Cannot buy item");
							jObjR.put("ErrorCode", IAPHelper.this.BILLING_RESPONSE_RESULT_EXCEPTION);
							jObjR.put("productId", productId);
							Log.d(TAG, "BuyProduct exception");
							NativeMessageUtils.sendMessage("iapBuyProduct", jObjR);
		                } catch (JSONException e) {
		                	e.printStackTrace();
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
					} else {
		                // Any result other than GRANTED sends ErrorCode 998 with the product id,
		                // which keeps it distinct from the 999 failure.
		                try {
		                    JSONObject jObjR = new JSONObject();
							jObjR.put("Status", false);
							jObjR.put("Error", "Cannot have permission to buy");
							jObjR.put("ErrorCode", IAPHelper.this.BILLING_HAS_NOT_PERMISSION);
							jObjR.put("productId", productId);
							Log.d(TAG, "BuyProduct exception");
							NativeMessageUtils.sendMessage("iapBuyProduct", jObjR);
		                } catch (JSONException e) {
		                	e.printStackTrace();
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
					}
				}
			});
        }
    }
    
    /**
     * Looks up store details for the given product ids. Only on response code 0 does it send an
     * iapUpdatePriceProduct message, with each returned detail string parsed into a JSON object
     * inside product_list. A non-zero code, an unbound service or a parse error sends nothing.
     */
    public void GetSkuDetails(ArrayList<String> productIdList) {
    	if(mInAppBillingService != null) {
    		Log.d(TAG, "GetSkuDetails");
        	try {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", productIdList);
                Bundle skuDetails = mInAppBillingService.getSkuDetails(BILLING_API_VERSION, mActivity.getPackageName(), "inapp", querySkus);
                int responseCode = skuDetails.getInt("RESPONSE_CODE");
                
                Log.d(TAG, "GetSkuDetails " + responseCode);
                
                if (responseCode == 0) {
                	List<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                	
                	JSONObject jObjR = new JSONObject();
                	JSONArray arrayJson = new JSONArray();
                    // A missing DETAILS_LIST makes this loop throw a NullPointerException, which
                    // is caught below, so no message is sent.
                    for (String thisResponse : detailsList) {
                        JSONObject object = new JSONObject(thisResponse);
                        arrayJson.put(object);
                    }
                    
                    jObjR.put("product_list", arrayJson);
                    NativeMessageUtils.sendMessage("iapUpdatePriceProduct", jObjR);
                }
        	} catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
    	}
    }
    
    /**
     * Consumes the purchase named by the purchaseToken key of parameters and reports the result as
     * iapConsumeProduct, echoing the token either way. Success gives Status true with ErrorCode 0;
     * otherwise Status is false and ErrorCode carries Play's response code. A missing token throws
     * before the service call and sends nothing.
     */
    public void ConsumeProduct(final JSONObject parameters) {
    	if(mInAppBillingService != null) {
    		Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                    	final String token = parameters.getString("purchaseToken");
                    	int responseCode = mInAppBillingService.consumePurchase(BILLING_API_VERSION, mActivity.getPackageName(), token);
                    	
                    	if(responseCode == 0) {
                    		Log.d(TAG, "Consume succeed: " + token);
                    		
                    		JSONObject jObjR = new JSONObject();
                    		jObjR.put("Status", true);
                    		jObjR.put("ErrorCode", 0);
                    		jObjR.put("purchaseToken", token);
                    		NativeMessageUtils.sendMessage("iapConsumeProduct", jObjR);
                    	} else {
                    		Log.d(TAG, "Consume failed: " + token + ", responseCode: " + responseCode);
                    		
                    		JSONObject jObjR = new JSONObject();
                    		jObjR.put("Status", false);
                    		jObjR.put("ErrorCode", responseCode);
                    		jObjR.put("purchaseToken", token);
                    		NativeMessageUtils.sendMessage("iapConsumeProduct", jObjR);
                    	}
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.run();
    	}
    }
    
    /**
     * Returns the product ids of owned in-app items from a single getPurchases call with a null
     * continuation token, so only the first page is read. An unbound service or a non-zero code
     * gives an empty immutable list, and a bundle without the list gives null. A RemoteException
     * propagates to the caller.
     */
    public List<String> GetOwnedProducts() throws RemoteException {
    	List<String> products = null;
    	
    	if (mInAppBillingService == null) {
            return Collections.emptyList();
        }
        
        Bundle purchases = mInAppBillingService.getPurchases(BILLING_API_VERSION, mActivity.getPackageName(), "inapp", null);
        int responseCode = purchases.getInt("RESPONSE_CODE");
        Log.d(TAG, "getOwnedProducts responseCode = " + responseCode);
        
        if (responseCode == 0) {
            products = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        } else {
            return Collections.emptyList();
        }
        
        return products;
    }
    
    // Sends all purchases that have not been consumed yet to the native side
    public void GetNotConsumeProducts() {
    	// Collects the raw purchase JSON from every page first, then converts each entry. The
    	// message is sent even when the list is empty, including when the service is unbound.
    	Log.d(TAG, "GetAllPurchaseItem");
		
		String continueToken = null;
		List<String> purchaseDataList = new ArrayList<String>();
		GetNotConsumeProducts(continueToken, purchaseDataList);
		
		JSONArray jArr = new JSONArray();
		for (int i = 0; i < purchaseDataList.size(); i++) {
			String purchaseData = purchaseDataList.get(i);
			Log.d(TAG, "Purchase "+ i + ": " + purchaseData);
			
			// Each entry is parsed in its own try, so an entry missing a required key is skipped
			// while the rest are still reported.
			try {
				JSONObject jObj = new JSONObject(purchaseData);
				String orderId = jObj.optString(KEY_ORDER_ID);
				String productId = jObj.getString(KEY_PRODUCT_ID);
				String packageName = jObj.getString(KEY_PACKAGE_NAME);
				String developerPayload = jObj.optString(KEY_DEVELOPER_PAYLOAD);
				long purchaseTime = jObj.getLong(KEY_PURCHASE_TIME);
				int purchaseState = jObj.getInt(KEY_PURCHASE_STATE);
				String puchaseToken = jObj.getString(KEY_PURCHASE_TOKEN);
				
				JSONObject jObjR = new JSONObject();
				jObjR.put(KEY_ORDER_ID, orderId);
				jObjR.put(KEY_PRODUCT_ID, productId);
				jObjR.put(KEY_PACKAGE_NAME, packageName);
				// Time and state are sent as strings: a purchaseTime of 1500 becomes "1500" and a
				// purchaseState of 0 becomes "0".
				jObjR.put(KEY_PURCHASE_TIME, purchaseTime+"");
				jObjR.put(KEY_PURCHASE_STATE, purchaseState+"");
				jObjR.put(KEY_PURCHASE_TOKEN, puchaseToken);
				jArr.put(jObjR);
				
				Log.d(TAG, "Not consume: " + orderId);
				
			} catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		try {
			JSONObject jObjR = new JSONObject();
			jObjR.put("products", jArr);
			NativeMessageUtils.sendMessage("iapGetNotConsumeProduct", jObjR);
		} catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the INAPP_PURCHASE_DATA_LIST strings of one getPurchases page to
     * purchaseDataListResult, then recurses with that page's continuation token until none is
     * returned. A non-zero code or an exception stops the walk, but entries gathered from earlier
     * pages stay in the list.
     */
    private void GetNotConsumeProducts(String continuationToken, List<String> purchaseDataListResult) {
    	if (mInAppBillingService == null) {
            return;
        }
    	
    	try {
			String packageName = mActivity.getPackageName();
			
			// Returns the sku IDs, purchase data, data signature, and continuation token for all of the application's
			// items that have been purchased by the user.
			Bundle purchasedBundle = mInAppBillingService.getPurchases(BILLING_API_VERSION, packageName, "inapp", continuationToken);
			
			// 0 means success, anything else is an error result code
			int responseCode = purchasedBundle.getInt("RESPONSE_CODE");
			Log.d(TAG, "GetNotConsumeProducts responseCode: " + responseCode);
			if(responseCode == 0) {
				ArrayList<String> ownedSkus = purchasedBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = purchasedBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = purchasedBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String token = purchasedBundle.getString("INAPP_CONTINUATION_TOKEN");
				
				// The data, signature and sku lists are indexed together, so each must hold at
				// least as many entries as the data list; otherwise an exception ends this page.
				for (int i=0; i<purchaseDataList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String ownedSkuId = ownedSkus.get(i);
					
					purchaseDataListResult.add(purchaseData);
				}
				
				// Fetch the next page of purchases
		        if(token != null){
		        	GetNotConsumeProducts(token, purchaseDataListResult);
		        }
			}
		} catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Only RESULT_OK is processed, so a cancelled or failed purchase sends no message. The request
     * code is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
            // purchase success
            String sData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.d(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + sData);

            try {
                JSONObject jObj = new JSONObject(sData);

                // optString gives an empty string when orderId or developerPayload is missing. The
                // getX calls throw on a missing key, which ends processing with no message.
                String orderId = jObj.optString(KEY_ORDER_ID);
                String developerPayload = jObj.optString(KEY_DEVELOPER_PAYLOAD);
                String productId = jObj.getString(KEY_PRODUCT_ID);
                String packageName = jObj.getString(KEY_PACKAGE_NAME);
                long purchaseTime = jObj.getLong(KEY_PURCHASE_TIME);
                int purchaseState = jObj.getInt(KEY_PURCHASE_STATE);
                String puchaseToken = jObj.getString(KEY_PURCHASE_TOKEN);
                
                // Purchases without both payload and order id are treated as promotions
                boolean promotion = false;
                if ((developerPayload == null || developerPayload.isEmpty()) && (orderId == null || orderId.isEmpty())) {
                    promotion = true;
                }
                // Example: with payload and orderId both empty, the purchase counts as a promotion
                // and passes. With an empty payload and a non-empty orderId, the comparison fails
                // and the method returns with nothing sent.
                if (!promotion && !mDeveloperPayload.equals(developerPayload)) {
                    Log.d(TAG, "DeveloperPayload is not match");
                    return;
                }

                // The success message uses the same iapBuyProduct name as BuyProduct's failures,
                // with Status true and ErrorCode 0.
                JSONObject jObjR = new JSONObject();
                jObjR.put("Status", true);
                jObjR.put("Error", "");
                jObjR.put("ErrorCode", 0);
                jObjR.put(KEY_PACKAGE_NAME, packageName);
                jObjR.put(KEY_ORDER_ID, orderId);
                jObjR.put(KEY_PRODUCT_ID, productId);
                jObjR.put(KEY_PURCHASE_TIME, purchaseTime+"");
                jObjR.put(KEY_PURCHASE_STATE, purchaseState+"");
                jObjR.put(KEY_PURCHASE_TOKEN, puchaseToken);
                NativeMessageUtils.sendMessage("iapBuyProduct", jObjR);
            } catch (JSONException e) {
            	e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
