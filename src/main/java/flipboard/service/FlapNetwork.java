/*
 * Declares the HTTP API of the Flap service as a Retrofit interface. Retrofit builds each method's
 * request from the relative path, the query string fixed in that path and the annotated
 * parameters, and the return type decides what the caller gets back. Most methods return RxJava
 * Observables that send nothing until subscribed and then emit the converted body once. A few
 * return the raw ResponseBody, a retrofit2.Response wrapper that exposes status and headers, or a
 * Call. Nearly every path holds a {uid} segment that no parameter here binds with @Path. Several
 * endpoints back more than one method, and those methods differ only in which parameters they
 * send.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.EditorialBoards;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;
import retrofit2.Call;

public interface FlapNetwork {
    // Feeds updateFeed
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sections);

    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> loadMoreForFeed(@Query("sections") String sections, @Query("limit") int limit, @Query(encoded = true, value = "pageKey") String pageKey, @Query("ngl") boolean ngl);

    /**
     * The fixed query string already carries nostream and limit, and sections is appended after
     * them. Unlike the other updateFeed calls, the converter parses this response into a
     * FeedItemStream instead of returning raw bytes.
     */
    @GET("v1/users/updateFeed/{uid}?&nostream=true&limit=10")
    Observable<FeedItemStream> getFlapTopicsForBixby(@Query("sections") String sections);

    /**
     * Entries in queryParams are appended after the named query parameters. A key repeated in both
     * places is sent twice.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> refreshFeeds(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @Query("ngl") boolean ngl, @QueryMap Map<String, Object> queryParams, @Body RequestBody body);

    // S3 Network

    @Multipart
    @PUT
    Observable<retrofit2.Response<ResponseBody>> uploadAdDataToS3(
        @Url String url,
        @Part("screenshot.jpg") RequestBody screenshot,
        @Part("ad.json") RequestBody adJson,
        @Part("metadata.json") RequestBody metadataJson
    );

    // Static Files

    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> fetchPremiumContentGuide();

    /**
     * Returns a Call instead of an Observable, so the caller decides whether to run it with
     * execute or enqueue. The two headers make the request conditional. Retrofit omits either one
     * when it is null, so passing both as null turns this into a plain GET.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(
        @Path("fileName") String filename,
        @Header("If-None-Match") String nonMatchHeader,
        @Header("If-Modified-Since") String modifiedSinceHeader,
        @Query("lang") String langCode,
        @Query("locale") String countryCode
    );

    /**
     * Does the same conditional fetch as fetchStaticFile but wraps the result in Response. The
     * subscriber can therefore read the status code, such as 304 when the file is unchanged, and
     * headers like ETag or Last-Modified to store for the next request.
     */
    @GET("v1/static/{fileName}")
    Observable<retrofit2.Response<ResponseBody>> downloadStaticFile(
        @Path("fileName") String filename,
        @Header("If-None-Match") String nonMatchHeader,
        @Header("If-Modified-Since") String modifiedSinceHeader,
        @Query("lang") String langCode,
        @Query("locale") String countryCode,
        @QueryMap Map<String, Object> queryParams);

    /**
     * Fetches a fixed static JSON file, with the locale as the only variable part of the request.
     */
    @GET("v1/static/editorialBoards.json")
    Observable<EditorialBoards> getEditorialBoards(
        @Query("locale") String locale
    );

    // Unified endpoints

    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody image);

    /**
     * The avatar type is fixed in the path. The caller supplies only the image bytes, whose media
     * type comes from the RequestBody.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody image);

    /**
     * Records or withdraws a negative preference. The same call with undo set to true reverses an
     * earlier one, and ts is sent as a long.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(
        @Query("type") String type,
        @Query("entity") String entity,
        @Query("context") String context,
        @Query("ts") long timestamp,
        @Query("undo") boolean undo
    );

    /**
     * The revision is a boxed Integer, so passing null drops the parameter from the query
     * entirely.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(
        @Query("revision") Integer revision
    );

    /**
     * These headers only label the body. Neither Retrofit nor OkHttp compresses it, so the caller
     * must supply a RequestBody that is already deflate-compressed. The declared Content-Type
     * replaces the RequestBody's own media type.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(
        @Query("userid") long userId,
        @Query("revision") Integer revision,
        @Body RequestBody body
    );

    /**
     * Sends the URL as a form field, not in the query string.
     */
    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(
        @Field("url") String url
    );

    /**
     * Both values are form-encoded fields. A null oid is left out of the form.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(
        @Field("url") String url,
        @Field("oid") String oid
    );

    /**
     * The dotted key event_data.rootTopic is sent literally as the form field name. Any of the
     * five values may be null and is then omitted.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(
        @Field("sectionid") String sectionId,
        @Field("title") String title,
        @Field("imageURL") String imageUrl,
        @Field("createAction") String createAction,
        @Field("event_data.rootTopic") String rootTopic
    );

    /**
     * Takes no arguments beyond the fixed path and returns the reserved value wrapped in a
     * FlapObjectResult.
     */
    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * A POST whose only input is the oid in the query, so the body Retrofit sends is empty.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(
        @Query("oid") String oid
    );

    /**
     * Mirrors likeItem with the same oid query parameter, sent to the unlike path.
     */
    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(
        @Query("oid") String oid
    );

    /**
     * Casts a vote on a comment. The vote is sent as a free-form string.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(
        @Query("oid") String oid,
        @Query("vote") String vote
    );

    /**
     * flagComment, flagItem, flagMagazine and flagUser all call the same flagItem endpoint. This
     * variant is the only one that also names the specific comment.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(
        @Query("oid") String oid,
        @Query("section") String section,
        @Query("url") String url,
        @Query("type") String type,
        @Query("commentid") String commentId
    );

    /**
     * Sends oid, section, url and type but no commentid. The server can tell this apart from
     * flagComment only by the parameters present.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(
        @Query("oid") String oid,
        @Query("section") String section,
        @Query("url") String url,
        @Query("type") String type
    );

    /**
     * Sends just the section and type, with no item or URL.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(
        @Query("section") String section,
        @Query("type") String type
    );

    /**
     * The report type is fixed in the path, so callers pass only the reported user's id and the
     * section.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> flagUser(
        @Query("fuid") String userId,
        @Query("section") String section
    );

    /**
     * Fetches customisation data for the board tied to the given topic id.
     */
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    // Flipboard endpoints
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(
        @Field("password") String password,
        @Field("newPassword") String newPassword
    );

    /**
     * Checks whether the username is available. The value goes in the query string.
     */
    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(
        @Query("username") String username
    );

    /**
     * Checks the email address. Like checkUsernameAvailability, it is a GET with the value in the
     * query.
     */
    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(
        @Query("email") String email
    );

    /**
     * The password travels as a query parameter on a GET here, unlike changePassword, which sends
     * form fields.
     */
    @GET("v1/flipboard/deactivate/{uid}")
    Observable<FlipboardBaseResponse> deactivate(
        @Query("password") String password
    );

    /**
     * Mixes form fields with a request header. A null slToken omits the SL-Token header, and null
     * fields are dropped from the form.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(
        @Field("email") String email,
        @Field("realName") String realName,
        @Field("password") String password,
        @Field("image") String image,
        @Field("from") String from,
        @Header("SL-Token") String slToken
    );

    /**
     * Takes no parameters. getBoardInfo calls the same path but narrows the result with boardIds.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * All updateBoard methods share one endpoint and differ only in which change parameter they
     * send. Each passes the board version the caller last saw, sent as a primitive int and so
     * always present.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription(
        @Query("boardId") String boardId,
        @Query("title") String title,
        @Query("description") String description,
        @Query("version") int version
    );

    /**
     * Each magazine id becomes its own addMagazines pair. For example, ["a","b"] is sent as
     * addMagazines=a&addMagazines=b.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddMagazines(
        @Query("boardId") String boardId,
        @Query("addMagazines") List<String> addMagazines,
        @Query("version") int version
    );

    /**
     * The single-section form of the addSection parameter that updateBoardAddAndRemoveSections
     * sends as a list.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(
        @Query("boardId") String boardId,
        @Query("addSection") String sectionId,
        @Query("version") int version
    );

    /**
     * Adds and removes sections in one request. An empty or null list contributes no pairs, so
     * either list may be empty.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(
        @Query("boardId") String boardId,
        @Query("addSection") List<String> addSections,
        @Query("removeSection") List<String> removeSections,
        @Query("version") int version
    );

    /**
     * The single-section counterpart of the removeSection list in updateBoardAddAndRemoveSections.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(
        @Query("boardId") String boardId,
        @Query("removeSection") String sectionId,
        @Query("version") int version
    );

    /**
     * Adds one topic to the board's exclusions. Like the other updateBoard calls, it also sends
     * the version.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(
            @Query("boardId") String boardId,
            @Query("addExclusion") String excludeTopicId,
            @Query("version") int version
    );

    /**
     * injectLocal is fixed in the path. A null clientTestGroup is left out of the query.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards(
        @Query("clientTestGroup") Integer clientTestGroup
    );

    /**
     * Deletes several boards in one request. Each id becomes its own boardId pair.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(
        @Query("boardId") List<String> boardIds
    );

    /**
     * Creates a board through a form POST, with the section ids sent as repeated addSection
     * fields. createBoard calls the same path as a GET with query parameters instead.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(
        @Field("title") String title,
        @Field("description") String description,
        @Field("addSection") List<String> items
    );

    /**
     * Takes boardIds as one string, so when asking for several boards the caller must join them
     * into a single value.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(
        @Query("boardIds") String boardIds
    );

    /**
     * The GET form of createBoard. The category is sent under the rootTopic key, and each section
     * adds its own addSection pair.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(
        @Query("title") String title,
        @Query("rootTopic") String category,
        @Query("addSection") List<String> sections
    );

    /**
     * Sends the magazine id under the target key along with the invite token.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptInviteToContribute(
        @Query("target") String magazineId,
        @Query("inviteToken") String inviteToken
    );


    /**
     * The states and refreshFlipboard flags are fixed in the path. revisions is a primitive int
     * and is always sent.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> userInfo(
        @Query("revisions") int revisions
    );

    /**
     * The response is converted to a plain Object, so subscribers can rely only on completion or
     * error, not on a typed body.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * Calls updateAccount with both the new email and the password. updateEmail sends the email
     * alone to a different path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateUserEmail(
        @Field("email") String email,
        @Field("password") String password
    );

    /**
     * Sends only the email field and returns the result as a string inside FlapObjectResult.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(
        @Field("email") String email
    );

    /**
     * generateUsername is a primitive boolean and is always sent. Null string fields are omitted,
     * so the caller can leave out the profile values it is not changing.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfile(
        @Field("realName") String realName,
        @Field("image") String image,
        @Field("description") String description,
        @Field("username") String username,
        @Field("generateUsername") boolean generateUsername
    );

    /**
     * Calls the same updateAccountProfile path as updateUserProfile but sends only the privacy
     * flag.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(
        @Field("privateProfile") boolean privateProfile
    );

    /**
     * forgetCurrentAccount is boxed, so a null value leaves that field out of the form.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(
            @Field("username") String username,
            @Field("password") String password,
            @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    // Social Endpoints
    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(
        @Query("pageKey") String page
    );

    // Magazine endpoints
    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(
            @Query("sectionid") String sectionId
    );

    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(
            @Query("target") String sectionId,
            @Query("value") String magazineVisibility,
            @Query("value") String title,
            @Query("value") String description,
            @Query("value") boolean magazineContributorsCanInviteOthers
    );

    /**
     * Lists magazines for the contributor whose id is sent as contributorid.
     */
    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userid);

    /**
     * Sends the token in the query of a GET.
     */
    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    /**
     * Each service user id adds a repeated serviceUserid pair. username is a separate optional
     * value that is dropped when null.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(
        @Query("serviceUserid") List<String> serviceUserIds,
        @Query("service") String service,
        @Query("username") String username
    );

    /**
     * Takes the same parameters as follow, so the two calls differ only by path.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(
        @Query("serviceUserid") List<String> serviceUserIds,
        @Query("service") String service,
        @Query("username") String username
    );

    /**
     * Like follow but without a username. Ids are sent as repeated serviceUserid pairs.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(
        @Query("serviceUserid") List<String> serviceUserIds,
        @Query("service") String service
    );

    /**
     * The inverse of block, with identical parameters.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(
        @Query("serviceUserid") List<String> serviceUserIds,
        @Query("service") String service
    );

    // Unified
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(
        @Query("serviceUserid") String serviceUserId,
        @Query("pageKey") String page
    );

    // Unified
    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(
        @Query("service") String service
    );

    /**
     * Each item oid adds its own oid pair, so one request covers several items.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(
        @Query("oid") List<String> itemOIDs
    );

    /**
     * The same repeated oid list as getActivity, plus a global flag that is always sent.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(
            @Query("oid") List<String> itemOIDs,
            @Query("global") boolean global);

    /**
     * Fetches comments for a single item. commentary takes a list of oids instead.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(
        @Query("oid") String itemId
    );

    /**
     * Returns raw bytes for the caller to parse. sectionSearchSeeMore calls the same search with
     * nostream=true and gets a parsed SearchResultStream. A null link omits see_more.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearchByType(
        @Query("q") String query,
        @Query("see_more") String link
    );

    /**
     * Same query as sectionSearchByType, except nostream=true is fixed in the path so the
     * converter can produce a SearchResultStream.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearchSeeMore(
        @Query("q") String query,
        @Query("see_more") String link
    );

    /**
     * Unlike the other sectionSearch calls, it sets no fixed categories or nostream flag and
     * returns raw bytes.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> sectionFullSearch(
        @Query("q") String query
    );

    /**
     * The see_more-free form of sectionSearchSeeMore.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(
        @Query("q") String query
    );

    /**
     * Registers a push notification token under the registrationId key.
     */
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(
            @Query("registrationId") String registrationId
    );

    /**
     * The item id travels as oid and the reply to remove as target, both as form fields.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String itemId, @Field("target") String replyId);

    /**
     * Each MentionLink becomes its own link field, turned into a string by Retrofit's string
     * converter, which defaults to toString. A null replyId leaves out parent.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(
            @Field("oid") String itemId,
            @Field("text") String text,
            @Field("link") List<MentionLink> links,
            @Field("parent") String replyId
    );

    /**
     * The magazine ids go out as repeated target fields, and the mention links are converted the
     * same way as in comment.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(
            @Field("message") String text,
            @Field("service") String service,
            @Field("url") String url,
            @Field("sectionid") String magazineSectionId,
            @Field("target") List<String> magazineIds,
            @Field("link") List<MentionLink> links
    );

    /**
     * Unlike registerNotificationToken, this call also sends the user id along with the token.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(
            @Query("userid") String userId,
            @Query("registrationId") String token
    );

    /**
     * Sends the service as a form field in a POST, not as a query parameter.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(
        @Field("service") String service
    );

    /**
     * pageKey is fixed to local in the path, and the coordinates are appended as doubles.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLocations(@Query("lat") double lat, @Query("lon") double lon);

    // Flap API endpoints for Carousel Favorites
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version, @Field("sectionId") String id, @Field("title") String title, @Field("imageURL") String imageURL);

    /**
     * Calls the same addCarouselFavorites path as addFavorite but adds several sections as
     * repeated sections fields. The version stays in the query string while the other values are
     * form fields.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorites(@Query("version") int version, @Field("sections") List<String> ids);

    /**
     * Both indices are primitive ints, so they are always sent along with the version.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveFavorite(@Query("version") int version, @Field("fromIndex") int from, @Field("toIndex") int to);

    /**
     * Each id adds its own sections field, the same shape used by addFavorites.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") List<String> ids);

    /**
     * localTime is a long sent in the query alongside the version.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version, @Query("localTime") long time);

    /**
     * removeOptOutCarouselFavorite and optOutCarouselFavorite share one endpoint. The field name
     * alone, removeSections or addSections, tells the server which way to change the opt-out list.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> removeOptOutCarouselFavorite(@Field("removeSections") Iterable<String> sections);

    /**
     * The addSections counterpart of removeOptOutCarouselFavorite. Each element of the Iterable
     * becomes a repeated field.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorite(@Field("addSections") Iterable<String> sections);

    /**
     * Pages through members with limit and pageKey. A null pageKey is omitted from the query.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityGroupMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * The same paging as getCommunityGroupMembers, with the experts filter fixed in the path.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getCommunityGroupExperts(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

    /**
     * Sends the section id under the section key.
     */
    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String sectionId);

    /**
     * All three values are form fields, and visibility is passed as a free-form string.
     */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String visibility);

    /**
     * Sends the magazine to move and the anchor magazine as moveId and anchorId.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String idToMove, @Field("anchorId") String anchor);

    /**
     * Looks up community groups for the owner id sent as ownerid.
     */
    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getUserCommunityGroups(@Query("ownerid") String id);

    /**
     * Looks up magazines by owner, using the same ownerid key as getUserCommunityGroups.
     */
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String id);

    /**
     * Joining returns a CommunityListResult.
     */
    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunityGroup(@Query("target") String target);

    /**
     * The inverse of joinCommunityGroup, with the same target parameter and result type.
     */
    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunityGroup(@Query("target") String target);

    /**
     * Takes no parameters beyond the fixed path.
     */
    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> getStoryboardsList();

    /**
     * The wrapper object is the JSON-or-similar body produced by the configured converter, while
     * the identifiers and the needsSignedUrl flag travel in the query string.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> reportAd(@Query("queryId") String queryId, @Query("section") String section, @Query("type") String type, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper adReportingBody);

}
