package com.manage.managesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;

import com.manage.managesdk.R;

/** Stand-in for the Manage SDK's Back button (the SDK is not served here): a plain placeholder image. */
public class BackButton extends ImageButton {
    public BackButton(Context context) {
        super(context);
        setImageResource(R.drawable.mng_back);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(4, 4, 4, 4);
        setMinimumWidth(0);
        setContentDescription("Back");
    }
}
