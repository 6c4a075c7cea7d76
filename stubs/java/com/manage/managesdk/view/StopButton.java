package com.manage.managesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;

import com.manage.managesdk.R;

/** Stand-in for the Manage SDK's Stop button (the SDK is not served here): a plain placeholder image. */
public class StopButton extends ImageButton {
    public StopButton(Context context) {
        super(context);
        setImageResource(R.drawable.mng_stop);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(4, 4, 4, 4);
        setMinimumWidth(0);
        setContentDescription("Stop");
    }
}
