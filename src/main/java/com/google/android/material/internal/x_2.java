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
 * whenever e is true, which is set on construction, on a new appearance, and by font callbacks.
 */
public class x_2 {

  public static interface b_2 {
    void a();

    int[] getState();

    boolean onStateChange(int[] states);
  }

  private WeakReference<b_2> f;
  private TextAppearance g;
  private final TextPaint a;

  // Cached text width and ascent, recomputed when e (dirty) is set
  private float c;
  private float d;

  private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
    @Override
    public void onFontRetrievalFailed(int reason) {
      // Any font-retrieval failure marks the cache stale and asks the host to redraw.
      x_2.this.e = true;
      b_2 host = x_2.this.f.get();
      if (host != null) {
        host.a();
      }
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
      // Only a font that resolves asynchronously marks the cache stale here. A synchronous result
      // arrives while j is still running, and j sets e and notifies the host itself.
      if (!fontResolvedSynchronously) {
        x_2.this.e = true;
        b_2 host = x_2.this.f.get();
        if (host != null) {
          host.a();
        }
      }
    }
  };
  private boolean e;

  public x_2(b_2 callback) {
    this.a = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    this.e = true;
    // Starts with an empty reference so f.get() never throws before i stores the callback.
    this.f = new WeakReference<b_2>(null);
    i(callback);
  }

  /**
   * The ascent depends only on the paint's font, not on the characters of str. Only a null str
   * yields 0.
   */
  private float c(String str) {
    if (str == null) {
      return 0F;
    }
    float ascent = Math.abs(a.getFontMetrics().ascent);
    return ascent;
  }

  private float d(CharSequence cs) {
    if (cs == null) {
      return 0F;
    }
    float width = a.measureText(cs, 0, cs.length());
    return width;
  }

  private void h(String str) {
    c = d(str);
    d = c(str);
    e = false;
  }

  public TextAppearance e() {
    return g;
  }

  public TextPaint f() {
    return a;
  }

  /**
   * While the cache is clean, the stored width is returned whatever str is passed. A different
   * string is measured only after e is set.
   */
  public float g(String str) {
    if (!e) {
      return c;
    }
    h(str);
    return c;
  }

  public void i(b_2 callback) {
    f = new WeakReference<b_2>(callback);
  }

  public void j(TextAppearance appearance, Context context) {
    // Passing the same appearance instance does nothing. Passing null clears g and still notifies
    // the host.
    if (this.g != appearance) {
      this.g = appearance;
      if (appearance != null) {
        appearance.updateMeasureState(context, a, b);
        b_2 host = f.get();
        if (host != null) {
          a.drawableState = host.getState();
        }
        appearance.updateDrawState(context, a, b);
        e = true;
      }
      b_2 host = f.get();
      if (host != null) {
        host.a();
        host.onStateChange(host.getState());
      }
    }
  }

  public void k(boolean dirty) {
    e = dirty;
  }

  /**
   * Requires j to have set a non-null appearance first.
   */
  public void l(Context context) {
    g.updateDrawState(context, a, b);
  }

}
