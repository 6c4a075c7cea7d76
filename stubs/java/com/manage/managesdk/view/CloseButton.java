package com.manage.managesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.manage.managesdk.R;

/** Stand-in for the Manage SDK's Close button (the SDK is not served here): a plain placeholder image. */
public class CloseButton extends ImageButton {
    public CloseButton(Context context) {
        super(context);
        setImageResource(R.drawable.mng_close_enabled);
        setBackgroundColor(Color.TRANSPARENT);
        setContentDescription("Close");
        // In the ad screen's frame, above the ad in its top right corner.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
    }
}
