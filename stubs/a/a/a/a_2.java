package a.a.a;

import sms.pay.sdk.StoreUrl;

/** Stand-in for the billing SDK's "more games" link: the More-Games-Url application property. */
public class a_2 {
    public static String a() {
        return StoreUrl.getAppProperty("More-Games-Url");
    }
}
