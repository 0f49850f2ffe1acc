package flipboard.model;

import java.util.List;

/** Boards picked by editors for a locale. */
public class EditorialBoards {
    public List<BoardInfo> boards;
}
