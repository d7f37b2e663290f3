// Stand-in for the Google Mobile Ads SDK (not served): the activity the SDK shows full-screen ads in.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
