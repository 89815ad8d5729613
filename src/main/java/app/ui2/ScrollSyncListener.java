/*
 * Mirrors horizontal scrolling onto a linked HorizontalScrollView. Each scroll change of the
 * observed view moves the linked view to the same x, with y fixed at 0, and both modes behave the
 * same way.
 */
package app.ui2;

import android.view.View;
import android.widget.HorizontalScrollView;

public final class ScrollSyncListener implements View.OnScrollChangeListener {
    public final int mode; public final HorizontalScrollView view;
    public ScrollSyncListener(HorizontalScrollView view,int mode){this.mode=mode;this.view=view;}
    @Override public final void onScrollChange(View source,int x,int y,int oldX,int oldY){
        // scrollTo runs only when the linked view's x differs from the new x.
        switch(mode){case 0:{if(view.getScrollX()!=x) view.scrollTo(x,0);break;}
            default:{if(view.getScrollX()!=x) view.scrollTo(x,0);break;}}
    }
}
