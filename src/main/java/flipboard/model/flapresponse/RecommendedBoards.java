package flipboard.model.flapresponse;

import flipboard.model.BoardInfo;

import java.util.List;

/** Boards recommended to the user. */
public class RecommendedBoards extends FlipboardBaseResponse {
    public List<BoardInfo> boards;
}
