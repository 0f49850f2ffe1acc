package flipboard.model;

import java.util.List;

/** A list of magazines. */
public class MagazineListResult {
    public boolean success;
    public List<Magazine> magazines;
}
