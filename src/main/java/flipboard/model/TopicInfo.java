package flipboard.model;

/** A topic of a board or a topic picker. Equal when the remote ids match. */
public class TopicInfo {
    public String remoteid = "";
    public String title = "";
    public String feedType;
    public boolean isSelected;
    public boolean preselect;
    private boolean quasiTopic;

    public boolean isQuasiTopic() {
        return quasiTopic;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TopicInfo && remoteid.equals(((TopicInfo) o).remoteid);
    }

    @Override
    public int hashCode() {
        return remoteid.hashCode();
    }
}
