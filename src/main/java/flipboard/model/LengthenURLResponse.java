package flipboard.model;

/** The long URL behind a short one. */
public class LengthenURLResponse {
    public boolean success;
    public String result;
}
