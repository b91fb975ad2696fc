// Stand-in for the catvod spider SDK (com.github.catvod), which no package registry serves.
package com.github.catvod.crawler;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of every catvod spider. A spider jar subclasses it and overrides what its site
 * supports; everything else keeps the SDK's defaults: content methods answer "", action and
 * proxyLocal answer null, init and destroy do nothing.
 */
public class Spider {

    /** Called once after the spider is made, when the spider has no extend string to parse. */
    public void init(Context context) throws Exception {
    }

    /** Called once after the spider is made with the site's "ext" value; the base ignores it. */
    public void init(Context context, String extend) throws Exception {
        init(context);
    }

    public String homeContent(boolean filter) throws Exception {
        return "";
    }

    public String homeVideoContent() throws Exception {
        return "";
    }

    public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) throws Exception {
        return "";
    }

    public String detailContent(List<String> ids) throws Exception {
        return "";
    }

    public String searchContent(String key, boolean quick) throws Exception {
        return "";
    }

    /**
     * Paged search. The base answers "" so that callers retry with the two-argument form, which
     * is all that older spiders implement.
     */
    public String searchContent(String key, boolean quick, String pg) throws Exception {
        return "";
    }

    public String playerContent(String flag, String id, List<String> vipFlags) throws Exception {
        return "";
    }

    /** Runs a site-specific action; null means the spider has none. */
    public String action(String action) throws Exception {
        return null;
    }

    /**
     * Serves a request sent to the app's local proxy for this spider, as
     * {status, mime, body, headers}; null means the spider does not proxy anything.
     */
    public Object[] proxyLocal(Map<String, String> params) throws Exception {
        return null;
    }

    /** Releases what the spider holds; called when it is dropped. */
    public void destroy() {
    }
}
