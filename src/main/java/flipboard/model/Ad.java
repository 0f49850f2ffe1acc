/*
 * Plain holder for one ad's fields, all public except metric_values, which is read through
 * getMetricValues; the ad's own feed items are carried in items.
 */
package flipboard.model;

import java.util.List;

/** An ad as the ad server describes it. */
public class Ad {
    public String ad_type;
    public String sub_type;
    public String flint_ad_id;
    public String orderId;
    public String queryId;
    public String mediationAdapterClassName;
    public String impressionValue;
    public String clickValue;
    public boolean mraidFullBleed;
    public List<String> impression_tracking_urls;
    public List<Object> vendor_verification_scripts;
    public List<FeedItem> items;
    private AdMetricValues metric_values;

    public AdMetricValues getMetricValues() {
        return metric_values;
    }
}
