// Stand-in for the AppsFlyer event parameter names.
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String REVENUE = "af_revenue";
    public static final String CONTENT_ID = "af_content_id";
    public static final String RECEIPT_ID = "af_receipt_id";
}
