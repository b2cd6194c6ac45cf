/*
 * Stand-in for the script side's widget of the same name (not served here): the platform
 * ScrollView.
 */
package org.norredex.widgets;

import android.content.Context;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
    public VerticalScrollView(Context context) {
        super(context);
    }
}
