/*
 * Adds a 52dp round record button to a frame layout, where it can be tapped or dragged. Its place
 * is kept in the preferences as two fractions from 0 to 1. restorePosition maps these fractions
 * onto the space left after a 6dp margin on each side. It runs after the first layout and whenever
 * the container changes size, so the button keeps its relative spot when the size changes. A
 * finished drag saves new fractions, while a cancelled one snaps back to the saved place.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.lanlerel.messen.MainActivity;

/**
 * Draggable round record button. Its position is stored as a fraction of the
 * free space inside the parent layout.
 */
public final class FloatingRecordButton extends TextView {
    public final AppPreferences prefs; public final FrameLayout container; public final float touchSlop;
    public float downX, downY, startX, startY; public boolean dragging;
    public FloatingRecordButton(MainActivity activity,AppPreferences settings,FrameLayout parent,ActionClickListener3 click){
        super(activity); prefs=settings; container=parent; touchSlop=ViewConfiguration.get(activity).getScaledTouchSlop();
        // However large the font scale is, the text size is capped at 1.25 times 11.
        setTag("floating-record"); setText("●\nREC"); setTextSize(11*Math.min(1.25f,settings.getFontScale())); setTextColor(settings.isMonochrome()?settings.getOnAccentColor():Color.WHITE); setTypeface(Typeface.DEFAULT,Typeface.BOLD); setGravity(Gravity.CENTER);
        setContentDescription(Strings.localize("Aufnahme starten. Zum Verschieben ziehen.")); setFocusable(true); setClickable(true);
        GradientDrawable background=new GradientDrawable(); background.setShape(GradientDrawable.OVAL); background.setColor(settings.isMonochrome()?settings.getMonochromeColor():0xffb5274b); background.setStroke(dp(2),settings.getOnAccentColor()); setBackground(background); setElevation(dp(5));
        setOnClickListener(new ActionClickListener(click,0));
        container.addView(this,new FrameLayout.LayoutParams(dp(52),dp(52)));
        // Only a change in width or height re-applies the fractions; a move without a resize keeps
        // the current position.
        container.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{if(r-l!=or-ol||b-t!=ob-ot)restorePosition();});
        // Posted so it runs after layout, when the widths of the container and the button are
        // known.
        post(()->{restorePosition();});
    }
    /**
     * Movement within the touch slop still counts as a tap and ends in performClick. The parent is
     * told not to intercept touches until up or cancel. On up after a drag, a free range of zero
     * saves 0 instead of dividing by zero.
     */
    @Override public boolean onTouchEvent(MotionEvent e){switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:downX=e.getRawX();downY=e.getRawY();startX=getX();startY=getY();dragging=false;setPressed(true);container.requestDisallowInterceptTouchEvent(true);return true;case MotionEvent.ACTION_MOVE:float dx=e.getRawX()-downX,dy=e.getRawY()-downY;if(Math.hypot(dx,dy)>touchSlop)dragging=true;if(dragging){setPressed(false);setX(Math.max(dp(6),Math.min(maxX()+dp(6),startX+dx)));setY(Math.max(dp(6),Math.min(maxY()+dp(6),startY+dy)));avoidFullscreenExit();}return true;case MotionEvent.ACTION_UP:boolean wasDragging=dragging;dragging=false;setPressed(false);container.requestDisallowInterceptTouchEvent(false);if(wasDragging){float x=maxX()==0?0:(getX()-dp(6))/maxX(),y=maxY()==0?0:(getY()-dp(6))/maxY();prefs.setRecordButtonPosition(x,y);}else super.performClick();return true;case MotionEvent.ACTION_CANCEL:dragging=false;setPressed(false);container.requestDisallowInterceptTouchEvent(false);restorePosition();return true;}return super.onTouchEvent(e);}
    /**
     * The defaults of 1 and 1 put the button at the bottom right. For example, with a 1080px
     * container at density 3, maxX = 1080 − 156 − 36 = 888. So x = 18 + 888 = 906, and the right
     * edge sits 18px (6dp) from the border.
     */
    public void restorePosition(){setX(dp(6)+maxX()*AppPreferences.clampUnit(prefs.prefs.getFloat("recordButtonX",1)));setY(dp(6)+maxY()*AppPreferences.clampUnit(prefs.prefs.getFloat("recordButtonY",1)));avoidFullscreenExit();}
    // Keeps the button clear of the fullscreen exit control in the top right corner.
    public void avoidFullscreenExit(){View exit=container.findViewWithTag("fullscreen-exit");if(exit!=null&&getX()+getWidth()>container.getWidth()-dp(54)&&getY()<dp(54))setY(Math.min(dp(56),maxY()+dp(6)));}
    public float maxX(){return Math.max(0,container.getWidth()-getWidth()-dp(12));}public float maxY(){return Math.max(0,container.getHeight()-getHeight()-dp(12));}public int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);info.setClassName("android.widget.Button");info.addAction(new AccessibilityNodeInfo.AccessibilityAction(android.R.id.summary,Strings.localize("Position im Uhrzeigersinn wechseln")));}
    /**
     * Moves the button clockwise to the next corner: bottom right, bottom left, top left, top
     * right, then back. The current corner is judged by which half each saved fraction falls in.
     */
    @Override public boolean performAccessibilityAction(int action,Bundle args){if(action==android.R.id.summary){float x=AppPreferences.clampUnit(prefs.prefs.getFloat("recordButtonX",1)),y=AppPreferences.clampUnit(prefs.prefs.getFloat("recordButtonY",1));if(x>=.5f&&y>=.5f)prefs.setRecordButtonPosition(0,1);else if(x<.5f&&y>=.5f)prefs.setRecordButtonPosition(0,0);else if(x<.5f)prefs.setRecordButtonPosition(1,0);else prefs.setRecordButtonPosition(1,1);restorePosition();announceForAccessibility(Strings.localize("Aufnahmeknopf verschoben"));return true;}return super.performAccessibilityAction(action,args);}
}
