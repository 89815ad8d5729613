package app.ui2;

/**
 * An alarm rule's evaluation state, which can be copied.
 */
public final class SearchCriteria {
    public int mode=7; public Double value; public String text=""; public boolean raised,acknowledged,active; public long timestamp=-1;
    /**
     * value and text are shared, but both are immutable, so the copy changes independently of the
     * original.
     */
    public SearchCriteria copy(){SearchCriteria copy=new SearchCriteria();copy.mode=mode;copy.value=value;copy.raised=raised;copy.acknowledged=acknowledged;copy.active=active;copy.timestamp=timestamp;copy.text=text;return copy;}
}
