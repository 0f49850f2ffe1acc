/*
 * Bean with private fields behind getters and setters for one followed section. remoteid and
 * feedType have no setters. Only the two-argument constructor fills them, so they stay fixed
 * afterwards, and the no-argument constructor leaves them null.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The stored description of a section the user follows. */
public class TocSection {
    private String remoteid;
    private String feedType;
    private String service;
    private String title;
    private String description;
    private String image;
    private String boardId;
    private boolean _private;
    private boolean todayFeed;
    /**
     * Starts as an empty mutable list, but setSubsections may store null or a shared list in its
     * place.
     */
    private List<TopicInfo> subsections = new ArrayList<>();

    /**
     * Leaves every field at its default; only subsections gets a value.
     */
    public TocSection() {
    }

    public TocSection(String remoteid, String feedType) {
        this.remoteid = remoteid;
        this.feedType = feedType;
    }

    public String getRemoteid() { return remoteid; }
    public String getFeedType() { return feedType; }
    public String getService() { return service; }
    public void setService(String service) { this.service = service; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getBoardId() { return boardId; }
    public void setBoardId(String boardId) { this.boardId = boardId; }
    public boolean get_private() { return _private; }
    public void set_private(boolean value) { this._private = value; }
    public boolean getTodayFeed() { return todayFeed; }
    public void setTodayFeed(boolean todayFeed) { this.todayFeed = todayFeed; }
    /**
     * Returns the stored list itself, so adding to it changes this section.
     */
    public List<TopicInfo> getSubsections() { return subsections; }
    public void setSubsections(List<TopicInfo> subsections) { this.subsections = subsections; }
}
