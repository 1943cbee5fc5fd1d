package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Measures text with one shared TextPaint and caches its width and ascent. The cache is stale
 * whenever dirty is true, which is set on construction, on a new appearance, and by font
 * callbacks.
 */
public class x_2 {

  public static interface b_2 {
    void a();

    int[] getState();

    boolean onStateChange(int[] states);
  }

  private WeakReference<b_2> hostRef;
  private TextAppearance appearance;
  private final TextPaint textPaint;

  // Cached text width and ascent, recomputed when dirty is set
  private float cachedWidth;
  private float cachedAscent;

  private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
    @Override
    public void onFontRetrievalFailed(int reason) {
      // Any font-retrieval failure marks the cache stale and asks the host to redraw.
      x_2.this.dirty = true;
      b_2 host = x_2.this.hostRef.get();
      if (host != null) {
        host.a();
      }
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
      // Only a font that resolves asynchronously marks the cache stale here. A synchronous result
      // arrives while j is still running, and j sets dirty and notifies the host itself.
      if (!fontResolvedSynchronously) {
        x_2.this.dirty = true;
        b_2 host = x_2.this.hostRef.get();
        if (host != null) {
          host.a();
        }
      }
    }
  };
  private boolean dirty;

  public x_2(b_2 callback) {
    this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    this.dirty = true;
    // Starts with an empty reference so hostRef.get() never throws before i stores the callback.
    this.hostRef = new WeakReference<b_2>(null);
    i(callback);
  }

  /**
   * The ascent depends only on the paint's font, not on the characters of str. Only a null str
   * yields 0.
   */
  private float measureAscent(String str) {
    if (str == null) {
      return 0F;
    }
    return Math.abs(textPaint.getFontMetrics().ascent);
  }

  private float measureWidth(CharSequence cs) {
    if (cs == null) {
      return 0F;
    }
    return textPaint.measureText(cs, 0, cs.length());
  }

  private void remeasure(String str) {
    cachedWidth = measureWidth(str);
    cachedAscent = measureAscent(str);
    dirty = false;
  }

  public TextAppearance e() {
    return appearance;
  }

  public TextPaint f() {
    return textPaint;
  }

  /**
   * While the cache is clean, the stored width is returned whatever str is passed. A different
   * string is measured only after dirty is set.
   */
  public float g(String str) {
    if (!dirty) {
      return cachedWidth;
    }
    remeasure(str);
    return cachedWidth;
  }

  public void i(b_2 callback) {
    hostRef = new WeakReference<b_2>(callback);
  }

  public void j(TextAppearance appearance, Context context) {
    // Passing the same appearance instance does nothing. Passing null clears the appearance and
    // still notifies the host.
    if (this.appearance != appearance) {
      this.appearance = appearance;
      if (appearance != null) {
        appearance.updateMeasureState(context, textPaint, fontCallback);
        b_2 host = hostRef.get();
        if (host != null) {
          textPaint.drawableState = host.getState();
        }
        appearance.updateDrawState(context, textPaint, fontCallback);
        dirty = true;
      }
      b_2 host = hostRef.get();
      if (host != null) {
        host.a();
        host.onStateChange(host.getState());
      }
    }
  }

  public void k(boolean dirty) {
    this.dirty = dirty;
  }

  /**
   * Requires j to have set a non-null appearance first.
   */
  public void l(Context context) {
    appearance.updateDrawState(context, textPaint, fontCallback);
  }

}
