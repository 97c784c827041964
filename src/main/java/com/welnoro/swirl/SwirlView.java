/*
 * Image view that shows one of three states, off, on and error, and switches between them by
 * picking a vector drawable from the old and new state. transitionTo asks resolveDrawableRes for a
 * resource and loads it as an animated vector when animation is wanted, otherwise as a static
 * vector. It starts the drawable if it animates, then records the new state. A starting state from
 * the layout is applied without animation.
 */
package com.welnoro.swirl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import swirlres.SwirlDrawableIds;
import swirlres.SwirlStyleables;

/**
 * A view for rendering the Swirl state drawables.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class SwirlView extends ImageView {
  /** The various states supported. */
  public enum State {
    OFF, ON, ERROR
  }

  /**
   * Starts at OFF, which shows no drawable, so a layout state of OFF draws nothing.
   */
  private State state = State.OFF;

  public SwirlView(Context context) {
    this(context, null);
  }

  public SwirlView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, SwirlStyleables.swirlView);
    // The attribute is read as an ordinal into State.values(): 0 is OFF, 1 is ON and 2 is ERROR.
    // -1 means unset, and any other number throws ArrayIndexOutOfBoundsException.
    int index = a.getInteger(SwirlStyleables.swirlViewState, -1);
    if (index != -1) {
      transitionTo(State.values()[index], false);
    }
    // The TypedArray is recycled after reading so the framework can reuse it.
    a.recycle();
  }

  /**
   * Transitions to the {@code newState} and animates the change to the user.
   *
   * @param newState The state to transition to.
   */
  public void setState(State newState) {
    transitionTo(newState, true);
  }

  /**
   * Transition to the {@code newState}, optionally animating the change.
   *
   * @param newState The state to transition to.
   * @param animate Whether or not to animate the change.
   */
  public void transitionTo(State newState, boolean animate) {
    // Asking for the current state does nothing, not even a redraw.
    if (newState == state) {
      return;
    }

    int drawableRes = resolveDrawableRes(state, newState, animate);
    // Zero means no drawable, and only a non-animated change to OFF produces it.
    if (drawableRes == 0) {
      setImageDrawable(null);
    } else {
      Drawable animatedDrawable = null;
      if (animate) {
        animatedDrawable = AnimatedVectorDrawableCompat.create(getContext(), drawableRes);
      }

      // When animation was not requested or the animated drawable came back null, the same
      // resource is loaded as a static vector.
      if (animatedDrawable == null) {
        animatedDrawable = VectorDrawableCompat.create(getResources(), drawableRes, getContext().getTheme());
      }

      setImageDrawable(animatedDrawable);
      // Only animated drawables are started, while a static vector just appears.
      if (animatedDrawable instanceof Animatable) {
        ((Animatable) animatedDrawable).start();
      }
    }

    // The state is stored only after the drawable is set, so a load that throws leaves the old
    // state in place.
    state = newState;
  }

  /** Resolves the appropriate drawable for the state transition, or 0 for none. */
  private static @DrawableRes int resolveDrawableRes(State oldState, State newState, boolean animate) {
    // For example, OFF to ON gives offToOn with animation and stateOn without it, while ERROR to
    // OFF without animation gives 0 and clears the image.
    switch (newState) {
      case OFF:
        if (animate) {
          if (oldState == State.ON) {
            return SwirlDrawableIds.onToOff;
          } else if (oldState == State.ERROR) {
            return SwirlDrawableIds.errorToOff;
          }
        }
        return 0;

      case ON:
        if (animate) {
          if (oldState == State.OFF) {
            return SwirlDrawableIds.offToOn;
          } else if (oldState == State.ERROR) {
            return SwirlDrawableIds.errorToOn;
          }
        }
        return SwirlDrawableIds.stateOn;

      case ERROR:
        if (animate) {
          if (oldState == State.ON) {
            return SwirlDrawableIds.onToError;
          } else if (oldState == State.OFF) {
            return SwirlDrawableIds.offToError;
          }
        }
        return SwirlDrawableIds.stateError;

      default:
        throw new IllegalArgumentException("Unknown state: " + newState);
    }
  }
}
