/*
 * Builds a list row in code: a relative layout with a vertical wrapper on the left and an optional
 * icon on the right, centred vertically. The wrapper holds a horizontal strip of avatar icon, a
 * one-space gap and a bold label of up to two lines. The icons and label come from the
 * SimpleIconifiedText passed in, and later setters swap them or the text style in place. The
 * label's maximum width is derived from the screen width so the text stays clear of the right
 * icon.
 */
package de.evrizo.im.newvisual.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.sicher.R;

public class SimpleIconifiedTextView extends RelativeLayout {

    private TextView textV;

    private LinearLayout textLayout;

    private LinearLayout textLayoutWrapper;

    private AvatarImageView leftIcon;

    private ImageView rightIcon;

    private Context context;

    /**
     * Screen width in pixels, read once in the constructor to cap the label width.
     */
    private int displayWidth;

    /**
     * The constructor does not set this; setDelButtonOnClickListener acts only once it is
     * non-null.
     */
    ImageView delBut;

    public SimpleIconifiedTextView(Context context, SimpleIconifiedText aIconifiedText) {
        this(context, aIconifiedText, -1, false);
    }

    public SimpleIconifiedTextView(Context context, SimpleIconifiedText aIconifiedText, int color) {
        this(context, aIconifiedText, color, false);
    }

    public SimpleIconifiedTextView(Context context, SimpleIconifiedText aIconifiedText, int color, boolean candelete) {
        super(context);
        this.setVerticalGravity(Gravity.CENTER_VERTICAL);
        this.setMinimumHeight(50);
        this.context = context;

        textLayoutWrapper = new LinearLayout(context);
        textLayoutWrapper.setOrientation(LinearLayout.VERTICAL);

        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.HORIZONTAL);

        leftIcon = new AvatarImageView(context);
        leftIcon.setImageDrawable(aIconifiedText.getOptionalIcon());
        leftIcon.setScaleType(ImageView.ScaleType.CENTER);
        // The rounded gray background is applied only outside the tablet UI.
        if (!IMplusApp.isTabletUI()) {
            setBackgroundResource(R.drawable.gray_round_back);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        textLayout.addView(leftIcon, lp);

        // A TextView holding one space is the gap between the avatar and the label.
        TextView space = new TextView(context);
        space.setText(" ");
        textLayout.addView(space);
        textV = new TextView(context);
        textV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textV.setText(aIconifiedText.getText());
        textV.setTextSize(20);
        textV.setMaxLines(2);
        textV.setPadding(0, 4, 0, 4);
        displayWidth = getScreenWidth(context);

        // Caps the label width at screen width minus the right icon's intrinsic width,
        // AvatarManager.AVATAR_W_H and 50 pixels. For example, a 720 pixel screen and a 48 pixel
        // icon give 720 − 48 − AVATAR_W_H − 50. Without a right icon no cap is set.
        if (aIconifiedText.getIcon() != null) {
            textV.setMaxWidth(displayWidth - aIconifiedText.getIcon().getIntrinsicWidth()
                    - AvatarManager.AVATAR_W_H - 50);
        }
        textV.setTextColor(Color.BLACK);
        textLayout.addView(textV, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams lp_nickwrapper = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_nickwrapper.setMargins(1, 2, 1, 2);

        textLayoutWrapper.addView(textLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutParams rlp_nick = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp_nick.addRule(ALIGN_PARENT_LEFT);
        rlp_nick.addRule(CENTER_VERTICAL);
        // The 50 pixel right margin keeps the text block off the area where the right icon is
        // aligned.
        rlp_nick.setMargins(0, 0, 50, 0);
        addView(textLayoutWrapper, rlp_nick);

        rightIcon = new ImageView(context);
        rightIcon.setScaleType(ImageView.ScaleType.CENTER);
        rightIcon.setImageDrawable(aIconifiedText.getIcon());
        rightIcon.setPadding(4, 0, 4, 0);
        LayoutParams rlp_avatar = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp_avatar.addRule(ALIGN_PARENT_RIGHT);
        rlp_avatar.addRule(CENTER_VERTICAL);
        addView(rightIcon, rlp_avatar);

        // GONE rather than INVISIBLE, so an absent icon takes no room in the layout.
        if (aIconifiedText.getIcon() == null) {
            rightIcon.setVisibility(GONE);
        }
    }

    /**
     * Returns the default display width in pixels. It uses Display.getSize when
     * Utils.isHoneyCombMR2() is true and Display.getWidth otherwise; the lint suppression covers
     * the getSize call.
     */
    @SuppressLint("NewApi")
    private int getScreenWidth(Context context) {
        int x;

        if (Utils.isHoneyCombMR2()) {
            Point size = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
            x = size.x;
        } else {
            x = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        }
        return x;
    }

    /**
     * Drops only the 46 pixel minimum width set by AvatarImageView; the minimum height and the
     * drawable stay.
     */
    public void disableLeftIcon() {
        leftIcon.setMinimumWidth(0);
    }

    public void setText(String words) {
        textV.setText(words);
    }

    /**
     * Applies the constructor's label width formula to the current screen width and doubles it,
     * one width for each of the label's two lines. It needs a right icon drawable, because
     * getDrawable() is dereferenced.
     */
    public int getMaxWidth() {
        int displayWidth = getScreenWidth(context);
        return (displayWidth - rightIcon.getDrawable().getIntrinsicWidth() - AvatarManager.AVATAR_W_H - 50) * 2;
    }

    public void setTextStyle(int size, int style) {
        textV.setTypeface(Typeface.defaultFromStyle(style));
        textV.setTextSize(size);
    }

    public CharSequence getText() {
        return textV.getText();
    }

    public void setRightIcon(Drawable bullet) {
        rightIcon.setImageDrawable(bullet);
    }

    public void setLeftIcon(Drawable icon) {
        leftIcon.setImageDrawable(icon);
    }

    /**
     * Avatar icon with a 46 by 46 pixel minimum size and a fixed 2 pixel padding on every side.
     */
    static public class AvatarImageView extends ImageView {

        public AvatarImageView(Context context) {
            super(context);
            this.setMinimumHeight(46);
            this.setMinimumWidth(46);
            this.setPadding(2, 2, 2, 2);

        }

        /**
         * Ignores its arguments, so any padding request yields 2 pixels on each side.
         */
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            super.setPadding(2, 2, 2, 2);
        }

    }

    /**
     * Attaches the listener only when delBut is non-null; otherwise the call does nothing.
     */
    public void setDelButtonOnClickListener(View.OnClickListener listener) {
        if (delBut != null) {
            delBut.setOnClickListener(listener);
        }
    }

}
