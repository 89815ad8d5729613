package app.ui2;

/**
 * Plain set of search options that can be copied.
 */
public final class SearchCriteria {
    public int mode=7; public Double value; public String text=""; public boolean exactMatch,sortDescending,filterActive; public long timestamp=-1;
    /**
     * value and text are shared, but both are immutable, so the copy changes independently of the
     * original.
     */
    public SearchCriteria copy(){SearchCriteria c=new SearchCriteria();c.mode=mode;c.value=value;c.exactMatch=exactMatch;c.sortDescending=sortDescending;c.filterActive=filterActive;c.timestamp=timestamp;c.text=text;return c;}
}
