/*
 * A pill-shaped connect button whose label, right-hand icon and background colour follow the VPN
 * state passed to setState. Each constructor calls skin, which fixes the text style and padding
 * and then applies the Disconnected look. Every change builds a TransitionDrawable from the
 * previous target colour to the new one and cross-fades over 200 ms. Once makeUpgrade has run, the
 * upgrade look stays and later setState calls do nothing.
 */
package io.sydarix.vpn.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import io.sydarix.vpn.R;
import io.sydarix.vpn.net.VPNManager;

public class ConnectButton extends Button {
    /**
     * The last state applied by setState. makeUpgrade does not change it.
     */
    private VPNManager.VPNState mState = VPNManager.VPNState.Disconnected;

    /**
     * Set by makeUpgrade and never cleared in this class. While it is true, setState returns
     * without doing anything.
     */
    private boolean _isUpgrade = false;

    public ConnectButton(Context context) {
        super(context);
        skin();
    }

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        skin();
    }

    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        skin();
    }

    private void skin() {
        // dp values are converted to pixels for the current display and truncated to int. At
        // density 2.0, 20 dp gives 40 px.
        setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // From Lollipop on, clearing the state-list animator removes the Button's default
        // press-elevation animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setStateListAnimator(null);
        // _isUpgrade is already false here because field initializers run before the constructor
        // body, so this always paints the Disconnected look.
        setState(VPNManager.VPNState.Disconnected);

        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
        int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
        setPadding(px, 0, px2, 0);
    }

    public void makeUpgrade() {
        _isUpgrade = true;
        GradientDrawable startShape = null;
        Drawable currentBg = getBackground();
        if (currentBg instanceof TransitionDrawable) {
            startShape = (GradientDrawable) ((TransitionDrawable) currentBg).getDrawable(1);
        }
        setText(R.string.upgrade_caps);
        GradientDrawable endShape = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pill_green_bg);
        LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.styled_icon_connect);
        // White with SRC_IN keeps the icon's shape but paints every visible pixel white.
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        if (startShape == null)
            startShape = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pill_green_bg);
        GradientDrawable[] color = {startShape, endShape};
        TransitionDrawable trans = new TransitionDrawable(color);
        setBackgroundDrawable(trans);
        trans.startTransition(200);

        // A new background can replace the view's padding with the drawable's own, so 16 dp left
        // and 12 dp right are set again afterwards.
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
        int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
        setPadding(px, 0, px2, 0);

    }

    public void setState(VPNManager.VPNState state) {
        if (!_isUpgrade) {
            mState = state;
            GradientDrawable startShape = null;
            GradientDrawable endShape = null;
            Drawable currentBg = getBackground();
            // Layer 1 of the current transition is the colour last faded to, so the new fade
            // starts from what is on screen. The cast expects a GradientDrawable there.
            if (currentBg instanceof TransitionDrawable) {
                startShape = (GradientDrawable) ((TransitionDrawable) currentBg).getDrawable(1);
            }

            switch (mState) {
                case Disconnected:
                    setText(R.string.connect_caps);
                    endShape = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pill_green_bg);
                    LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.styled_icon_connect);
                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case Connected:
                    setText(R.string.disconnect_caps);
                    endShape = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pill_red_bg);
                    // The Connected icon is loaded by resource id, so it gets no white colour
                    // filter.
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_disconnected, 0);
                    break;
                case Waiting:
                // Waiting and Connecting share one amber look.
                case Connecting:
                    setText(R.string.connecting_ellps_caps);
                    endShape = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pill_amber_bg);
                    // The loading icon is an AnimationDrawable and only runs once start is called.
                    AnimationDrawable frame = (AnimationDrawable) ContextCompat.getDrawable(getContext(), R.drawable.icon_loading_anim);
                    setCompoundDrawablesWithIntrinsicBounds(null, null, frame, null);
                    frame.start();
                    break;
            }

            // With no earlier transition, as on the first call from skin, the fade starts from the
            // green pill.
            if (startShape == null)
                startShape = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pill_green_bg);
            GradientDrawable[] color = {startShape, endShape};
            TransitionDrawable trans = new TransitionDrawable(color);
            setBackgroundDrawable(trans);
            trans.startTransition(200);

            Resources r = getResources();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
            int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
            setPadding(px, 0, px2, 0);
        }
    }
}
