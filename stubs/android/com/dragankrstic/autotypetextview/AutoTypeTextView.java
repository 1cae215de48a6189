// Stand-in for the auto-typing text view: a plain TextView that shows its text at once (no typing animation).
package com.dragankrstic.autotypetextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoTypeTextView extends TextView {
    public AutoTypeTextView(Context context) {
        super(context);
    }

    public AutoTypeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
