package flipboard.model.flapresponse;

/** Answer to an ad report; presignedUrl takes the attachment upload. */
public class AdReportResponse extends FlipboardBaseResponse {
    public String presignedUrl;
}
