/*
 * Extends the platform WebView with one switch, mScrollEnabled, which starts true and is set
 * through setScrollEnabled. While it is false, overScrollBy returns false without calling the
 * parent, and computeScroll and scrollTo do nothing, so scroll requests and scroller updates leave
 * the content where it is.
 */
package com.nativescript.webviewinterface;

import android.content.Context;

public class WebView extends android.webkit.WebView {
  boolean mScrollEnabled = true;

  public WebView(Context c) {
    super(c);
  }

  public void setScrollEnabled(boolean enabled) {
    mScrollEnabled = enabled;
  }

  public boolean getScrollEnabled() {
    return mScrollEnabled;
  }

  @Override
  protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    if (mScrollEnabled) {
      return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
    return false;
  }

  @Override
  public void computeScroll() {
    if (mScrollEnabled) {
      super.computeScroll();
    }
  }

  @Override
  public void scrollTo(int x, int y) {
    if (mScrollEnabled) {
      super.scrollTo(x, y);
    }
  }
}
