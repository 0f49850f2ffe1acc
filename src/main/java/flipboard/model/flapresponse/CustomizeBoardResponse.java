package flipboard.model.flapresponse;

import flipboard.model.TopicInfo;

import java.util.List;

/** Topic groups offered when a board is customized. */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    public List<Group> groups;

    public static class Group {
        public String title;
        public List<TopicInfo> subsections;
    }
}
