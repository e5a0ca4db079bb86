/*
 * Keeps a list of IConnectionToGate listeners and tells them to start or stop a connection-to-gate
 * animation, skipping that fan-out on the tablet UI. Separately, startAnimation and stopAnimation
 * drive the header icon of a given activity. Start shows the icon layout, sets a frame-animation
 * background and runs it; stop halts that animation and hides the layout. The isAnimation flag
 * records the last request, whether or not a view was found.
 */
package de.evrizo.im.net;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.sicher.R;

import java.util.Vector;

/**
 * Keeps and notifies all listeners about global connection to gate changes
 */
public class ConnectionToGateManager {

    /**
     * Vector gives synchronized access; addConnectionToGateListener keeps each listener in it at
     * most once.
     */
    private final Vector<IConnectionToGate> connectionToGateVector = new Vector<IConnectionToGate>();

    //connection to gate animation flag
    private boolean isAnimation = false;

    /**
     * A null listener is ignored, and a listener already present (by equals) is not added again.
     */
    public void addConnectionToGateListener(final IConnectionToGate ctgl) {
        if (ctgl != null)
            if (!connectionToGateVector.contains(ctgl))
                connectionToGateVector.addElement(ctgl);
    }

    public void removeConnectionToGateListener(final IConnectionToGate ctgl) {
        // Removes the first matching entry; nothing happens if the listener is absent.
        connectionToGateVector.removeElement(ctgl);
    }

    /**
     * On the tablet UI no listener is notified at all.
     */
    public void startConnectionToGateProgress() {
        if (!IMplusApp.isTabletUI()) {
            for (int i = 0; i < connectionToGateVector.size(); i++) {
                IConnectionToGate ctgl = connectionToGateVector.get(i);
                ctgl.startConnectionToGateAnimation();
            }
        }
    }

    public void stopConnectionToGateProgress() {
        if (!IMplusApp.isTabletUI()) {
            for (int i = 0; i < connectionToGateVector.size(); i++) {
                IConnectionToGate ctgl = connectionToGateVector.get(i);
                ctgl.stopConnectionToGateAnimation();
            }
        }
    }


    /**
     * Starts animation for icon in the application header
     *
     * @param activity model activity where animation should be started
     */
    public void startAnimation(final Activity activity) {
        // The flag is set before the null check, so it reflects the request even when no view is
        // updated.
        setAnimation(true);
        if (activity != null) {
            // Makes the container visible before its animation starts.
            showConnectionTogateView(activity);
            ImageView anim = (ImageView) activity.findViewById(R.id.connection_to_gate_view);
            if (anim != null) {
                // Assigns the animation list as the background, then reads it back; the instanceof
                // test also excludes null.
                anim.setBackgroundResource(R.drawable.connect_to_gate_animation);
                Drawable background = anim.getBackground();
                if (background != null && background instanceof AnimationDrawable) {
                    // A failure while starting the frame animation is logged and not propagated to
                    // the caller.
                    try {
                        AnimationDrawable frameAnimation = (AnimationDrawable) background;
                        frameAnimation.start();
                    } catch (final Throwable t) {
                        Logger.e("Error start conn2gate anim", t);
                    }
                }
            }
        }
    }

    public void showConnectionTogateView(final Activity activity) {
        if (activity != null) {
            final LinearLayout iconImageView = (LinearLayout) activity.findViewById(R.id.connectionToGateLayout);
            if (iconImageView != null) {
                // Visibility is changed only when the layout is not already visible.
                if (iconImageView.getVisibility() != View.VISIBLE)
                    iconImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops animation for icon in the application header
     *
     * @param activity model activity where animation was started (see {@link ConnectionToGateManager#startAnimation(android.app.Activity)})
     */
    public void stopAnimation(final Activity activity) {
        // Cleared first, mirroring startAnimation, so the flag changes even when activity is null.
        setAnimation(false);
        if (activity != null) {

            ImageView anim = (ImageView) activity.findViewById(R.id.connection_to_gate_view);
            if (anim != null) {

                // Stops whatever AnimationDrawable the view already holds, without assigning a new
                // resource.
                Drawable background = anim.getBackground();
                if (background != null && background instanceof AnimationDrawable) {
                    try {
                        AnimationDrawable frameAnimation = (AnimationDrawable) background;
                        frameAnimation.stop();

                    } catch (final Throwable t) {
                        Logger.e("Error stop conn2gate anim", t);
                    }
                }
            }
            final LinearLayout iconImageView = (LinearLayout) activity.findViewById(R.id.connectionToGateLayout);
            // GONE also frees the layout space; startAnimation or showConnectionTogateView makes
            // it visible again.
            if (iconImageView != null) iconImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the status of animation flag
     *
     * @return true if animation is started; false otherwise
     */
    public boolean isAnimation() {
        return isAnimation;
    }

    /**
     * Sets the status of animation flag
     *
     * @param isAnimation set to true when animation is started, false otherwise
     */
    public void setAnimation(boolean isAnimation) {
        this.isAnimation = isAnimation;
    }
}
