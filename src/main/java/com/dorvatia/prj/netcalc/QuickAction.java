/*
 * Builds a PopupWindow of action rows and places it against an anchor view. Items are added first;
 * show inflates one row per item, measures the popup unconstrained, centres it horizontally on the
 * anchor while keeping it on screen, and chooses below or above by comparing the anchor's bottom
 * plus the popup's height with the screen height. The arrow on the chosen side is then moved under
 * the anchor's centre and the other one hidden, and an enter animation is picked from the style
 * and the anchor's horizontal position. Clicks go straight to each item's listener; the popup
 * itself only closes through dismiss or a touch outside.
 */
package com.dorvatia.prj.netcalc;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Popup of ActionItems shown at a list row, with an arrow pointing at the row. It opens below the
 * row where the screen has room, else above it.
 */
public class QuickAction {
    /**
     * Values for setAnimStyle; any value not handled in animationStyle gets the centre animations.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    // Left, center or right, by where the anchor sits across the screen.
    public static final int ANIM_AUTO = 5;

    private final View anchor;
    private final LayoutInflater inflater;
    private final View root;
    private final ViewGroup tracks;
    private final PopupWindow window;
    private final ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
    private int animStyle = ANIM_AUTO;

    public QuickAction(View anchor) {
        this.anchor = anchor;
        Context context = anchor.getContext();
        inflater = LayoutInflater.from(context);
        // Inflated without a parent, since the root only gets a parent once it is the
        // PopupWindow's content.
        root = inflater.inflate(R.layout.popup, null);
        tracks = (ViewGroup) root.findViewById(R.id.tracks);

        window = new PopupWindow(context);
        window.setContentView(root);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background lets a touch outside the popup close it.
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Focusable lets the popup take key events such as Back while it is shown.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        actionList.add(action);
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    /**
     * Rows are appended to tracks on every call, so all items should be added before the first
     * show.
     */
    public void show() {
        for (ActionItem action : actionList) {
            View item = inflater.inflate(R.layout.action_item, tracks, false);
            ((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
            ((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
            item.setOnClickListener(action.getOnClickListener());
            tracks.addView(item);
        }

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // UNSPECIFIED lets the root report its natural size even though it is not attached to a
        // window yet.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        root.measure(unspecified, unspecified);
        int rootWidth = root.getMeasuredWidth();
        int rootHeight = root.getMeasuredHeight();

        DisplayMetrics screen = anchor.getResources().getDisplayMetrics();
        // With a 300px popup on a 1080px screen, an anchor centred at 540 gives x 390. An anchor
        // centred at 1000 would give 850, which is clamped to 780 so the popup ends at the right
        // edge, and a negative x is clamped to 0.
        int xPos = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screen.widthPixels - rootWidth));
        // With a 1920px screen, an anchor ending at 1800 and a 200px popup, 2000 exceeds 1920, so
        // the popup goes above at y 1600.
        boolean onTop = anchorRect.bottom + rootHeight > screen.heightPixels;
        int yPos = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

        // The arrow offset is relative to the popup's left edge, so the clamping of xPos moves the
        // arrow rather than the popup's anchor point.
        showArrow(onTop ? R.id.arrow_down : R.id.arrow_up, anchorRect.centerX() - xPos);
        window.setAnimationStyle(animationStyle(onTop, anchorRect.centerX(), screen.widthPixels));
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public void dismiss() {
        window.dismiss();
    }

    private void showArrow(int whichArrow, int requestedX) {
        View showArrow = root.findViewById(whichArrow);
        View hideArrow = root.findViewById(whichArrow == R.id.arrow_up ? R.id.arrow_down : R.id.arrow_up);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        // Centres the arrow on requestedX. It uses the widths from root.measure earlier in show,
        // and the new margin takes effect at the layout that follows showAtLocation.
        param.leftMargin = requestedX - showArrow.getMeasuredWidth() / 2;
        showArrow.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps the hidden arrow's space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }

    private int animationStyle(boolean onTop, int arrowPos, int screenWidth) {
        int style = animStyle;
        if (style == ANIM_AUTO) {
            // On a 1080px screen an anchor centre of 270 or less grows from the left, below 810
            // from the centre, and from there on from the right.
            if (arrowPos <= screenWidth / 4)
                style = ANIM_GROW_FROM_LEFT;
            else if (arrowPos < screenWidth * 3 / 4)
                style = ANIM_GROW_FROM_CENTER;
            else
                style = ANIM_GROW_FROM_RIGHT;
        }

        switch (style) {
            case ANIM_GROW_FROM_LEFT:
                return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
            case ANIM_GROW_FROM_RIGHT:
                return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
            case ANIM_REFLECT:
                return onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect;
            default:
                return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
        }
    }
}
