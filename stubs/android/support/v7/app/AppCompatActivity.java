// Stand-in for android.support.v7.app.AppCompatActivity of the Android support library
// (appcompat-v7), which comes only as an AAR. The app uses only the platform Activity's lifecycle
// through it, so the platform Activity does the work.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
