/*
 * Copies text to the system clipboard through one of three implementations, chosen once by the
 * static initializer from the running SDK level. From API 16 it stores HTML plus plain text, from
 * API 11 a plain-text ClipData, and below that it uses the older text ClipboardManager. Callers
 * only use the static copy method.
 */
package com.obderex.utils;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.text.Html;
import android.text.SpannedString;

public final class Clipboard {

  interface ClipboardImpl {

    void copy(Context context, CharSequence text);
  }

  /**
   * Set once in the static block and never reassigned, so every copy goes through the same
   * implementation.
   */
  private static ClipboardImpl IMPL;


  static class ClipboardBaseImpl implements ClipboardImpl{

    @Override
    public void copy(Context context, CharSequence text) {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }
  }

  @TargetApi(11)
  static class ClipboardHoneycombImpl implements ClipboardImpl{

    @Override
    public void copy(Context context, CharSequence text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("obderex", text);
        clipboard.setPrimaryClip(clip);
    }
  }

  @TargetApi(16)
  static class ClipboardJellybeanImpl implements ClipboardImpl{

    @Override
    public void copy(Context context, CharSequence text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);

        // Wrapping the text in a SpannedString lets Html.toHtml turn its spans into HTML markup,
        // and the plain text is stored alongside for apps that read only text.
        SpannedString spannedText = new SpannedString(text);
        ClipData clip = ClipData.newHtmlText("obderex", text, Html.toHtml(spannedText));
        clipboard.setPrimaryClip(clip);
    }
  }

  static {
    // Each newer-API class is only instantiated when SDK_INT reaches its level; @TargetApi only
    // silences the lint checks.
    if (android.os.Build.VERSION.SDK_INT >= 16) {
        IMPL = new ClipboardJellybeanImpl();
    } else if (android.os.Build.VERSION.SDK_INT >= 11) {
        IMPL = new ClipboardHoneycombImpl();
    } else {
        IMPL = new ClipboardBaseImpl();
    }
  }

  public static void copy(Context context, CharSequence text) {
    IMPL.copy(context, text);
  }
}
