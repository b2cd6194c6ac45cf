package com.nativescript.webviewinterface;

public final class R {
  private R() {
    // This class is non-instantiable.
  }
}
