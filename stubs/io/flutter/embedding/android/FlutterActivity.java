package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for the Flutter activity that MainActivity extends. The Flutter engine is not rebuilt:
 * this is a plain Activity, so MainActivity's own code runs.
 */
public class FlutterActivity extends Activity {
}
