/*
 * Holds one mutable Toast reference, null until something assigns it.
 */
package com.privelia.android;

import android.widget.Toast;

public class ToastBoxer
{
  public Toast toast = null;

  public ToastBoxer()
  {
  }
}
