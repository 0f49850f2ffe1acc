package flipboard.model;

/** A server answer carrying one result object. */
public class FlapObjectResult<T> {
    public boolean success;
    public String errormessage;
    public T result;
}
