/*
 * Declares what an activity hosting a sliding menu exposes: setting the behind view, showing above
 * or behind, toggling, and fetching the menu.
 */
package com.nd.android.note.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.nd.android.note.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {

    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    public void showAbove();
    
    public void showBehind();

    public void toggle();
    public SlidingMenu getSlidingMenu();

}
