package org.norrira.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens.
 */
public abstract class AppActivity extends AppCompatActivity {
}
