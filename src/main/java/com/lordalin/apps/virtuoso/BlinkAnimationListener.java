/*
 * Chains fade animations on the connecting screen's antenna image: when one animation ends, the
 * listener starts the other. With mode 0 it starts the fade-in, and with any other mode the
 * fade-out. Attaching mode 0 to the fade-out and another mode to the fade-in therefore keeps the
 * two alternating until they are cancelled.
 */
package com.lordalin.apps.virtuoso;

import android.view.animation.Animation;

/**
 * Чередует анимации исчезновения и появления изображения в ConnectingActivity.
 */
final class BlinkAnimationListener implements Animation.AnimationListener {
  public final int mode;
  
  /**
   * Holds the screen directly, not weakly. The animation fields are read from it each time an
   * animation ends.
   */
  final ConnectingActivity activity;
  
  //------------------------------------------------------------------------------------------------------------------
  
  public BlinkAnimationListener(ConnectingActivity w, int mode) {
    this.mode = mode;
    
    activity = w;
  }
  
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final void onAnimationEnd(Animation arg0) {
    switch (mode) {
    case 0:
      activity.antennaImage.startAnimation(activity.fadeInAnimation);
      
      break;
      
    default:
      activity.antennaImage.startAnimation(activity.fadeOutAnimation);
      
      break;
    }
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onAnimationRepeat(Animation arg0) 
  {
  }

  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void onAnimationStart(Animation arg0) {
  }
}
