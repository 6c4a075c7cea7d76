package com.manage.managesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;

import com.manage.managesdk.R;

/** Stand-in for the Manage SDK's Close button (the SDK is not served here): a plain placeholder image. */
public class CloseButton extends ImageButton {
    public CloseButton(Context context) {
        super(context);
        setImageResource(R.drawable.mng_close_enabled);
        setBackgroundColor(Color.TRANSPARENT);
        setContentDescription("Close");
    }
}
