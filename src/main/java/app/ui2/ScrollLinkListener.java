/*
 * Mirrors vertical scrolling onto a linked ScrollView. Each scroll change of the observed view
 * moves the linked view to the same y, with x fixed at 0, and both modes behave the same way.
 */
package app.ui2;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollLinkListener implements View.OnScrollChangeListener {
    public final int mode; public final ScrollView view;
    public ScrollLinkListener(ScrollView view,int mode){this.mode=mode;this.view=view;}
    @Override public final void onScrollChange(View source,int x,int y,int oldX,int oldY){
        // A linked view that is already at y is not scrolled again.
        switch(mode){case 0:{if(view.getScrollY()!=y) view.scrollTo(0,y);break;}
            default:{if(view.getScrollY()!=y) view.scrollTo(0,y);break;}}
    }
}
