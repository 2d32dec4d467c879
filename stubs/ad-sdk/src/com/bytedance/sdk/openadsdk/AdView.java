// STAND-IN for the ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// classes and members the app calls. Ads "load" and "show" as a plain view over the screen, and
// report their callbacks as the SDK would; no ad network is involved.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a shown ad looks like here: a plain full-size view reading "广告", for its duration. */
final class AdView {
    static final long DURATION_MS = 1000;

    private AdView() {}

    static TextView show(ViewGroup container, String label) {
        TextView view = new TextView(container.getContext());
        view.setText(label);
        view.setTextSize(24);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        view.setGravity(Gravity.CENTER);
        view.setClickable(true);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    static TextView show(Activity activity, String label) {
        return show((ViewGroup) activity.getWindow().getDecorView(), label);
    }

    static void remove(TextView view) {
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }
}
