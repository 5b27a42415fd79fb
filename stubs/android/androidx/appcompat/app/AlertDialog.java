/*
 * Stand-in for androidx.appcompat.app.AlertDialog. The real AppCompat AAR needs its resources
 * compiled against API 31+ attributes (android:lStar), which Debian's aapt and framework-res
 * (API 29) here cannot build, so this hands on to the platform's android.app.AlertDialog.
 */
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {
    private AlertDialog() {}

    /** The platform builder under AppCompat's name; every setter and show() are the platform's. */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) { super(context); }
    }
}
