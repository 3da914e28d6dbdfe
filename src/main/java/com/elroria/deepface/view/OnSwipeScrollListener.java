package com.elroria.deepface.view;

import android.content.Context;

import com.elroria.deepface.OnSwipeTouchListener;

/** The main screen's swipe listener: left and right swipes of OnSwipeTouchListener. */
public class OnSwipeScrollListener extends OnSwipeTouchListener {

    public OnSwipeScrollListener(Context context) {
        super(context);
    }
}
