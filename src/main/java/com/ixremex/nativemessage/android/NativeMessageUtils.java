/*
 * Passes JSON messages between Java and native code. sendMessage wraps a method name and
 * parameters as {"method": ..., "parameters": ...} and hands the text to the native
 * receiveMessageInternal. receiveNativeMessage parses incoming text and resolves the named public
 * method on the receiver given to init, which must take (JSONObject, String). It caches that
 * method by name and posts it to a Handler that invokes it later. init must run before
 * receiveNativeMessage, because it creates the receiver reference, the handler and the cache.
 */
package com.ixremex.nativemessage.android;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMessageUtils {

	private static String TAG = NativeMessageUtils.class.getSimpleName();
	
	private static Object sMessageReceiver;
	private static HashMap<String, Method> sCachedMethod;
	private static Handler sMessageHandler;
	
    /**
     * handleMessage acts only on messages carrying this what value and ignores all others.
     */
    private final static int MESSAGE_HANDLER_CODE = 19432;
    
    private static final String FIELD_METHOD = "method";
    private static final String FIELD_PARAMETERS = "parameters";
    
    public static void init(Object messageReceiver)
    {
    	sMessageReceiver = messageReceiver;
    	// A Handler made with no arguments binds to the looper of the thread calling init, so
    	// receiver methods run on that thread.
    	sMessageHandler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg) {
    			if (msg.what == MESSAGE_HANDLER_CODE)
    			{
    				try {
	        			NativeMessage message = (NativeMessage) msg.obj;
	        			Log.e(TAG, "Invoke method:" + message.method.getName());
						// The target gets the parameters and its own method name; reflection
						// failures, including exceptions thrown by the target and wrapped in
						// InvocationTargetException, are printed and dropped.
						message.method.invoke(sMessageReceiver, message.parameters, message.method.getName());	
    				} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
    			}
    		}
    	};
    	
    	sCachedMethod = new HashMap<String, Method>();
    }
    
    public static void sendMessage(String methodName, JSONObject parameters)
    {
    	JSONObject object = new JSONObject();
    	try {
    		object.put(FIELD_METHOD, methodName);
			object.put(FIELD_PARAMETERS, parameters);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	receiveMessageInternal(object.toString());
    }
    
    public static void receiveNativeMessage(final String jsonString)
	{
		try {
			if (jsonString != null) {
				JSONObject object = new JSONObject(jsonString);
				if (object.has(FIELD_METHOD)) {
					String methodName = object.getString(FIELD_METHOD);
					// Only the first message for a name pays for reflection; later ones reuse the
					// cached Method.
					Method method = sCachedMethod.get(methodName);
					if (method == null) {
						try {
							// getMethod sees only public methods, including inherited ones; if
							// there is no match the trace is printed and the message is dropped.
							method = sMessageReceiver.getClass().getMethod(methodName, JSONObject.class, String.class);
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
							return;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							return;
						}
						sCachedMethod.put(methodName, method);
					}
					// optJSONObject yields null when "parameters" is absent or not an object, so
					// the target then receives null.
					JSONObject parameters = object.optJSONObject(FIELD_PARAMETERS);
					
					NativeMessage message = new NativeMessage(method, parameters);
					Message handlerMessage = new Message();
					handlerMessage.what = MESSAGE_HANDLER_CODE;
					handlerMessage.obj = message;
					// Posting makes delivery asynchronous: this method returns before the receiver
					// method runs.
					sMessageHandler.sendMessage(handlerMessage);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Pairs the resolved method with its arguments so both travel in one Message.obj.
     */
    private static class NativeMessage
    {
    	public final Method method;
    	public final JSONObject parameters;
    	public NativeMessage(Method method, JSONObject parameters)
    	{
    		this.method = method;
    		this.parameters = parameters;
    	}
    }
    
    /**
     * Implemented in a native library.
     */
    private native static void receiveMessageInternal(String jsonString);
}
