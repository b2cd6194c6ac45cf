/*
 * Stand-in for the script side's widget of the same name (not served here): the platform
 * HorizontalScrollView.
 */
package org.norredex.widgets;

import android.content.Context;

public class HorizontalScrollView extends android.widget.HorizontalScrollView {
    public HorizontalScrollView(Context context) {
        super(context);
    }
}
