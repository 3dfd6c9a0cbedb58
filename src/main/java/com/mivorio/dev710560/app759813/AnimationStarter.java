/*
 * Runnable that starts a stored Animation on a View held only through a WeakReference, so a queued
 * run does not keep the view reachable.
 */
package com.mivorio.dev710560.app759813;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
  implements Runnable
{
  private final WeakReference<View> viewRef;
  private final Animation animation;

  public AnimationStarter(View view, Animation anim)
  {
    this.viewRef = new WeakReference<>(view);
    this.animation = anim;
  }

  @Override
  public final void run() {
    // Nothing starts if the view was collected, the animation is null or the view is GONE.
    View view = this.viewRef.get();
    Animation anim = this.animation;
    // 8 == View.GONE
    if ((view != null) && (anim != null) && (view.getVisibility() != 8))
      view.startAnimation(anim);
  }
}
