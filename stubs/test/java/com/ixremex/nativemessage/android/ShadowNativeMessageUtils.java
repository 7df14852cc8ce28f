// Stand-in for the game's native side: under Robolectric it receives the replies that
// NativeMessageUtils.sendMessage hands to the native receiveMessageInternal, and keeps them in order.
package com.ixremex.nativemessage.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeMessageUtils.class)
public class ShadowNativeMessageUtils {
    /** Every reply the game has received, as the JSON string it got. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void receiveMessageInternal(String jsonString) {
        received.add(jsonString);
    }
}
