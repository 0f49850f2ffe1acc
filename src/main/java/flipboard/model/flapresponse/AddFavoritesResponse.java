package flipboard.model.flapresponse;

/** Answer to adding favorites; maxReached means the carousel is full. */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    public FavoritesResponse favorites;
    public boolean maxReached;
}
