package flipboard.model;

/** A service (the app's own, or a social network) as the services config describes it. */
public class ConfigService {
    public String id;
    public String name;
    public boolean defaultShareTextEnabled;

    public ConfigService() {
    }

    public ConfigService(String id) {
        this.id = id;
    }

    public String getService() {
        return id;
    }

    public String displayName() {
        return name != null ? name : id;
    }
}
