package com.manage.managesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;

import com.manage.managesdk.R;

/** Stand-in for the Manage SDK's Refresh button (the SDK is not served here): a plain placeholder image. */
public class RefreshButton extends ImageButton {
    public RefreshButton(Context context) {
        super(context);
        setImageResource(R.drawable.mng_refresh);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(4, 4, 4, 4);
        setMinimumWidth(0);
        setContentDescription("Refresh");
    }
}
