package flipboard.model;

import java.util.Map;

/** Ad unit named by a section's ad hints. */
public class AdUnit {
    public String unit_id;
    public Map<String, Object> kvs;
}
