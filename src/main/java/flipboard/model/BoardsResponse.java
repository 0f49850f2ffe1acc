/*
 * Plain holder: a success flag and the boards, with results starting null.
 */
package flipboard.model;

import java.util.List;

/** The user's boards. */
public class BoardsResponse {
    public boolean success;
    public List<BoardInfo> results;

}
