/*
 * Holds one grid-site tile: its title, URL, logo, colour, grid span, begin and end times,
 * position, operation and timestamp, plus display flags that the full constructor does not take.
 * An instance is built empty or through the full constructor and then filled through its
 * accessors. It becomes attached to persistence when __setDaoSession caches the session's
 * FrequentVisitDao. cnUpdate then writes the item back through that dao, and it fails with
 * DaoException while the dao is still null. copy gives a detached duplicate of the shown fields,
 * and resolveLogoUrl asks GridSiteManager for a logo whenever no logo URL is stored.
 */
package com.syrenor.dao.gen;

import com.syrenor.spn.home.gridsite.GridSiteManager;
import com.sysatro.dao.DaoException;

public final class GridSiteItem {
    public static final GridSiteItem.Companion Companion = new GridSiteItem.Companion();
    private int bgColor;
    private long beginTime;
    private long endTime;
    private boolean enabled;
    private boolean hidden;
    private int icon;
    /**
     * Boxed so it can be null; the no-arg constructor leaves it null.
     */
    private Long id;
    /**
     * Null until __setDaoSession runs, and __throwIfDetached treats null as detached.
     */
    private FrequentVisitDao dao;
    private String logoUrl;
    /**
     * Starts at -1 in both constructors, since neither takes an order argument.
     */
    private int order;
    private DaoSession daoSession;
    private ItemType operation;
    private int position;
    private boolean showLogo;
    private boolean showTitle;
    private int spanX;
    private int spanY;
    private long timestamp;
    private String title;
    private String type;
    private String url;

    /**
     * Defaults are empty strings and order -1, with colour, operation and timestamp taken from the
     * helper converters given 0; id stays null and no dao is set.
     */
    public GridSiteItem() {
        this.type = "";
        this.order = -1;
        this.title = "";
        this.logoUrl = "";
        this.bgColor = (new LogoColorConverter()).resolveColor(0);
        this.url = "";
        this.operation = (new EntityPropertyMapper()).fromId(0);
        this.timestamp = (new TimeProvider()).nowIfZero(0L);
    }

    /**
     * Applies the same defaults first, then overwrites every field it has a parameter for. type,
     * order, icon and the boolean flags keep their defaults ("", -1, 0, false). A null title,
     * logoUrl or url is stored as given and replaces the empty default.
     */
    public GridSiteItem(Long id, String title, String logoUrl, int bgColor, String url, long beginTime, long endTime, int position, ItemType operation, long timestamp, int spanX, int spanY) {
        this.type = "";
        this.order = -1;
        this.title = "";
        this.logoUrl = "";
        this.bgColor = (new LogoColorConverter()).resolveColor(0);
        this.url = "";
        this.operation = (new EntityPropertyMapper()).fromId(0);
        this.timestamp = (new TimeProvider()).nowIfZero(0L);
        this.id = id;
        this.title = title;
        this.logoUrl = logoUrl;
        this.bgColor = bgColor;
        this.url = url;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.position = position;
        this.operation = operation;
        this.timestamp = timestamp;
        this.spanX = spanX;
        this.spanY = spanY;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final int getIcon() {
        return this.icon;
    }

    public final void setIcon(int icon) {
        this.icon = icon;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final boolean isShowLogo() {
        return this.showLogo;
    }

    public final void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public final int getOrder() {
        return this.order;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    public final Long getId() {
        return this.id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getLogoUrl() {
        return this.logoUrl;
    }

    public final void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public final int getBgColor() {
        return this.bgColor;
    }

    public final void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final int getSpanX() {
        return this.spanX;
    }

    public final void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public final int getSpanY() {
        return this.spanY;
    }

    public final void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public final long getBeginTime() {
        return this.beginTime;
    }

    public final void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final ItemType getOperation() {
        return this.operation;
    }

    public final void setOperation(ItemType operation) {
        this.operation = operation;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final boolean isShowTitle() {
        return this.showTitle;
    }

    public final void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * Must run before cnUpdate. A null session is stored, then throws NullPointerException at
     * getFrequentVisitDao and leaves dao unchanged.
     */
    public final void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.dao = daoSession.getFrequentVisitDao();
    }

    /**
     * Checks attachment before touching the dao, so an item never bound through __setDaoSession
     * fails with DaoException rather than NullPointerException.
     */
    public final void cnUpdate() {
        __throwIfDetached();
        FrequentVisitDao dao = this.dao;
        dao.update(this);
    }

    private final void __throwIfDetached() {
        if (this.dao == null) {
            // rethrow never returns; the throw keyword only tells the compiler that this branch
            // ends.
            throw rethrow(new DaoException("Entity is detached from DAO context"));
        }
    }

    // Copies the displayed fields; id, type, order, icon and the enabled/hidden/showLogo flags are not copied.
    public final GridSiteItem copy() {
        // Starts from the no-arg defaults, so the copy has a null id, type "", order -1 and no
        // dao, and stays detached until __setDaoSession. operation is shared by reference, not
        // duplicated.
        GridSiteItem item = new GridSiteItem();
        item.title = this.title;
        item.logoUrl = this.logoUrl;
        item.bgColor = this.bgColor;
        item.url = this.url;
        item.spanX = this.spanX;
        item.spanY = this.spanY;
        item.beginTime = this.beginTime;
        item.endTime = this.endTime;
        item.position = this.position;
        item.showTitle = this.showTitle;
        item.operation = this.operation;
        item.timestamp = this.timestamp;
        return item;
    }

    // Without a stored logo URL, the logo is looked up by the item's URL; falls back to "".
    public final String resolveLogoUrl() {
        String logo;
        // An empty logoUrl triggers the lookup, and a null one would throw here. The result is not
        // stored back, so each call repeats the lookup.
        if (this.logoUrl.length() == 0) {
            logo = GridSiteManager.INSTANCE.getTagForUrl(this.url);
            if (logo == null) {
                // A second attempt through lookupTag with false, made only when getTagForUrl found
                // nothing.
                logo = GridSiteManager.INSTANCE.lookupTag(this.url, false);
            }
            if (logo == null) {
                logo = "";
            }
        } else {
            logo = this.logoUrl;
        }
        return logo;
    }

    public final void beforeBindValues() {
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the exception passes unchanged. Callers need no throws
        // clause, and the RuntimeException return type lets them write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * An empty holder exposed as the static Companion field; its private constructor leaves that
     * field as the only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
