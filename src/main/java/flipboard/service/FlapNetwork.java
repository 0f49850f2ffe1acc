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

import i.a.a.b.m_2;
import l.f0;
import l.h0;
import o.b0.a_2;
import o.b0.c;
import o.b0.e_2;
import o.b0.i_2;
import o.b0.k_2;
import o.b0.l_2;
import o.b0.p_2;
import o.b0.q;
import o.b0.s;
import o.b0.t;
import o.b0.u;
import o.b0.y;
import o.d;

/**
 * Declarations of the server endpoints. Several methods share one path and differ only in the
 * parameters they send, so changing such a path affects every method that uses it.
 */
public interface FlapNetwork {
    // Feeds updateFeed
    @o.b0.f_2("v1/users/updateFeed/{uid}")
    m_2<h0> getRelatedStories(@t("sections") String sections);

    /**
     * pageKey is marked as already encoded, so pass it exactly as the server returned it; encoding
     * it again would change the key.
     */
    @o.b0.o_2("v1/users/updateFeed/{uid}")
    m_2<h0> loadMoreForFeed(@t("sections") String sections, @t("limit") int limit, @t(encoded = true, value = "pageKey") String pageKey, @t("ngl") boolean ngl);

    /**
     * Shares the updateFeed path, with nostream=true and limit=10 fixed in the path instead of
     * passed by the caller.
     */
    @o.b0.f_2("v1/users/updateFeed/{uid}?&nostream=true&limit=10")
    m_2<FeedItemStream> getFlapTopicsForBixby(@t("sections") String sections);

    @o.b0.o_2("v1/users/updateFeed/{uid}")
    m_2<h0> refreshFeeds(@t("sections") String sections, @t("wasAutoRefresh") boolean wasAutoRefresh, @t("limit") int limit, @t("coverSections") String coverSections, @t("ngl") boolean ngl, @u Map<String, Object> queryParams, @a_2 f0 body);

    // S3 Network

    @l_2
    @p_2
    m_2<o.t<h0>> uploadAdDataToS3(
        @y String url,
        @q("screenshot.jpg") f0 screenshot,
        @q("ad.json") f0 adJson,
        @q("metadata.json") f0 metadataJson
    );

    // Static Files

    @o.b0.f_2("v1/static/contentGuide.json?premium=1")
    m_2<ConfigContentGuide> fetchPremiumContentGuide();

    /**
     * Pass the ETag and Last-Modified values from an earlier response as the two headers. On a
     * match, the server may answer 304 Not Modified with no body.
     */
    @o.b0.f_2("v1/static/{fileName}")
    d<h0> fetchStaticFile(
        @s("fileName") String filename,
        @i_2("If-None-Match") String nonMatchHeader,
        @i_2("If-Modified-Since") String modifiedSinceHeader,
        @t("lang") String langCode,
        @t("locale") String countryCode
    );

    /**
     * Same endpoint and conditional headers as fetchStaticFile, with a different return type and
     * an extra map of query parameters.
     */
    @o.b0.f_2("v1/static/{fileName}")
    m_2<o.t<h0>> downloadStaticFile(
        @s("fileName") String filename,
        @i_2("If-None-Match") String nonMatchHeader,
        @i_2("If-Modified-Since") String modifiedSinceHeader,
        @t("lang") String langCode,
        @t("locale") String countryCode,
        @u Map<String, Object> queryParams);

    @o.b0.f_2("v1/static/editorialBoards.json")
    m_2<EditorialBoards> getEditorialBoards(
        @t("locale") String locale
    );

    // Unified endpoints

    @o.b0.o_2("v1/social/imageURL/{uid}")
    m_2<FlapObjectResult<String>> uploadImage(@t("width") int width, @t("height") int height, @t("reserved") String reserved, @a_2 f0 image);

    /**
     * The path fixes type=Avatar, and it uses a different path from uploadImage.
     */
    @o.b0.o_2("v1/flipboard/uploadImage/{uid}?type=Avatar")
    m_2<FlapObjectResult<String>> uploadAvatarImage(@a_2 f0 image);

    @o.b0.f_2("v1/flipboard/negativePreferences/{uid}")
    m_2<FlapObjectResult> negativePreferences(
        @t("type") String type,
        @t("entity") String entity,
        @t("context") String context,
        @t("ts") long timestamp,
        @t("undo") boolean undo
    );

    /**
     * The path fixes type=user; putUserState writes to the matching putState path.
     */
    @o.b0.f_2("v1/social/getState/{uid}?type=user")
    m_2<UserState> getUserState(
        @t("revision") Integer revision
    );

    /**
     * The fixed headers declare the body as deflate-compressed form data, and nothing here
     * compresses it, so the body must already be in that form when it is passed in.
     */
    @k_2({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @o.b0.o_2("v1/social/putState/{uid}?type=user")
    m_2<UserState> putUserState(
        @t("userid") long userId,
        @t("revision") Integer revision,
        @a_2 f0 body
    );

    @e_2
    @o.b0.o_2("v1/social/lengthenURL/{uid}")
    m_2<LengthenURLResponse> lengthenURL(
        @c("url") String url
    );

    @e_2
    @o.b0.o_2("v1/social/shortenURL/{uid}")
    m_2<ShortenURLResponse> shortenURL(
        @c("url") String url,
        @c("oid") String oid
    );

    @e_2
    @o.b0.o_2("v1/social/shortenSection/{uid}")
    m_2<ShortenSectionResponse> shortenSection(
        @c("sectionid") String sectionId,
        @c("title") String title,
        @c("imageURL") String imageUrl,
        @c("createAction") String createAction,
        @c("event_data.rootTopic") String rootTopic
    );

    @o.b0.f_2("v1/social/reserveURL/{uid}")
    m_2<FlapObjectResult<String>> reserveUrl();

    @o.b0.o_2("v1/social/like/{uid}")
    m_2<FlapObjectResult> likeItem(
        @t("oid") String oid
    );

    @o.b0.o_2("v1/social/unlike/{uid}")
    m_2<FlapObjectResult> unlikeItem(
        @t("oid") String oid
    );

    @o.b0.f_2("v1/social/vote/{uid}")
    m_2<FlapObjectResult> voteComment(
        @t("oid") String oid,
        @t("vote") String vote
    );

    /**
     * The same as flagItem plus commentid.
     */
    @o.b0.f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagComment(
        @t("oid") String oid,
        @t("section") String section,
        @t("url") String url,
        @t("type") String type,
        @t("commentid") String commentId
    );

    @o.b0.f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItem(
        @t("oid") String oid,
        @t("section") String section,
        @t("url") String url,
        @t("type") String type
    );

    @o.b0.f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagMagazine(
        @t("section") String section,
        @t("type") String type
    );

    /**
     * flagItem, flagComment and flagMagazine share this path and pass type themselves; here type
     * is fixed to reportUser and the user goes in fuid.
     */
    @o.b0.f_2("v1/social/flagItem/{uid}?type=reportUser")
    m_2<FlipboardBaseResponse> flagUser(
        @t("fuid") String userId,
        @t("section") String section
    );

    @o.b0.f_2("v1/flipboard/customizeBoard/{uid}")
    m_2<CustomizeBoardResponse> customizeBoard(@t("topicId") String topicId);

    // Flipboard endpoints
    @e_2
    @o.b0.o_2("v1/flipboard/changePassword/{uid}")
    m_2<FlipboardBaseResponse> changePassword(
        @c("password") String password,
        @c("newPassword") String pw
    );

    @o.b0.f_2("v1/flipboard/checkUsername/{uid}")
    m_2<CheckUsernameResponse> checkUsernameAvailability(
        @t("username") String username
    );

    @o.b0.f_2("v1/flipboard/checkEmail/{uid}")
    m_2<CheckEmailResponse> checkEmail(
        @t("email") String email
    );

    @o.b0.f_2("v1/flipboard/deactivate/{uid}")
    m_2<FlipboardBaseResponse> deactivate(
        @t("password") String password
    );

    @e_2
    @o.b0.o_2("v1/flipboard/connect/{uid}")
    m_2<UserInfo> connect(
        @c("email") String email,
        @c("realName") String realName,
        @c("password") String password,
        @c("image") String image,
        @c("from") String from,
        @o.b0.i_2("SL-Token") String slToken
    );

    @o.b0.f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getAllBoards();

    /**
     * All the updateBoard methods below hit the same path and differ only in which of addSection,
     * removeSection, addMagazines, addExclusion or title/description they send. Each one carries
     * the version.
     */
    @o.b0.f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardTitleAndDescription(
        @t("boardId") String boardId,
        @t("title") String title,
        @t("description") String description,
        @t("version") int version
    );

    @o.b0.f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardAddMagazines(
        @t("boardId") String boardId,
        @t("addMagazines") List<String> addMagazines,
        @t("version") int version
    );

    @o.b0.f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardAddSection(
        @t("boardId") String boardId,
        @t("addSection") String sectionId,
        @t("version") int version
    );

    @o.b0.f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardAddAndRemoveSections(
        @t("boardId") String boardId,
        @t("addSection") List<String> addSections,
        @t("removeSection") List<String> removeSections,
        @t("version") int version
    );

    @o.b0.f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardRemoveSection(
        @t("boardId") String boardId,
        @t("removeSection") String sectionId,
        @t("version") int version
    );

    @o.b0.f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardAddExclusion(
            @t("boardId") String boardId,
            @t("addExclusion") String excludeTopicId,
            @t("version") int version
    );

    /**
     * injectLocal=true is fixed in the path; only clientTestGroup varies.
     */
    @o.b0.f_2("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    m_2<RecommendedBoards> getRecommendedBoards(
        @t("clientTestGroup") Integer clientTestGroup
    );

    @o.b0.f_2("v1/flipboard/deleteBoards/{uid}")
    m_2<FlipboardBaseResponse> deleteBoards(
        @t("boardId") List<String> boardIds
    );

    @e_2
    @o.b0.o_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBagBoard(
        @c("title") String title,
        @c("description") String description,
        @c("addSection") List<String> items
    );

    /**
     * Same path as getAllBoards, adding boardIds as one string.
     */
    @o.b0.f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getBoardInfo(
        @t("boardIds") String boardIds
    );

    /**
     * Unlike createBagBoard, this sends rootTopic and no description.
     */
    @o.b0.f_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBoard(
        @t("title") String title,
        @t("rootTopic") String category,
        @t("addSection") List<String> sections
    );

    @o.b0.f_2("v1/curator/acceptContributorInvite/{uid}")
    m_2<AcceptInviteResponse> acceptInviteToContribute(
        @t("target") String magazineId,
        @t("inviteToken") String inviteToken
    );


    /**
     * states=user and refreshFlipboard=true are fixed in the path.
     */
    @o.b0.f_2("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    m_2<UserInfo> userInfo(
        @t("revisions") int revisions
    );

    @o.b0.o_2("v1/flipboard/logout/{uid}")
    m_2<Object> logout();

    @e_2
    @o.b0.o_2("v1/flipboard/updateAccount/{uid}")
    m_2<UserInfo> updateUserEmail(
        @c("email") String email,
        @c("password") String password
    );

    @e_2
    @o.b0.o_2("v1/flipboard/updateEmail/{uid}")
    m_2<FlapObjectResult<String>> updateEmail(
        @c("email") String email
    );

    /**
     * updateUserProfilePrivacy shares this path and sends only privateProfile.
     */
    @e_2
    @o.b0.o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> updateUserProfile(
        @c("realName") String realName,
        @c("image") String image,
        @c("description") String description,
        @c("username") String username,
        @c("generateUsername") boolean generateUsername
    );

    @e_2
    @o.b0.o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> updateUserProfilePrivacy(
        @c("privateProfile") boolean privateProfile
    );

    @e_2
    @o.b0.o_2("v1/flipboard/login/{uid}")
    m_2<UserInfo> login(
            @c("username") String username,
            @c("password") String password,
            @c("forgetCurrentAccount") Boolean forgetCurrentAccount);

    // Social Endpoints
    @o.b0.f_2("v1/social/getMyThanksLists/{uid}")
    m_2<MyListResult> getMyThanksLists(
        @t("pageKey") String page
    );

    // Magazine endpoints
    @o.b0.f_2("v1/curator/magazineContributors/{uid}")
    m_2<ContributorsResponse> magazineContributors(
            @t("sectionid") String sectionId
    );

    /**
     * The four value parameters pair with the four key entries in the path by position. Keep them
     * in the same order as those keys, because the names alone don't tell them apart.
     */
    @o.b0.f_2("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    m_2<FlipboardBaseResponse> updateMagazine(
            @t("target") String sectionId,
            @t("value") String magazineVisibility,
            @t("value") String title,
            @t("value") String description,
            @t("value") boolean magazineContributorsCanInviteOthers
    );

    @o.b0.f_2("v1/curator/contributorMagazines/{uid}")
    m_2<MagazineListResult> getContributorMagazines(@t("contributorid") String userid);

    @o.b0.f_2("v1/flipboard/authorizeToken/{uid}")
    m_2<FlapObjectResult> authorizeToken(@t("token") String token);

    @o.b0.f_2("v1/social/follow/{uid}")
    m_2<FlapObjectResult> follow(
        @t("serviceUserid") List<String> serviceUserIds,
        @t("service") String service,
        @t("username") String username
    );

    @o.b0.f_2("v1/social/unfollow/{uid}")
    m_2<FlapObjectResult> unfollow(
        @t("serviceUserid") List<String> serviceUserIds,
        @t("service") String service,
        @t("username") String username
    );

    @o.b0.f_2("v1/social/block/{uid}")
    m_2<FlapObjectResult> block(
        @t("serviceUserid") List<String> serviceUserIds,
        @t("service") String service
    );

    @o.b0.f_2("v1/social/unblock/{uid}")
    m_2<FlapObjectResult> unblock(
        @t("serviceUserid") List<String> serviceUserIds,
        @t("service") String service
    );

    // Unified
    @o.b0.f_2("v1/social/followers/{uid}?service=flipboard")
    m_2<UserListResult> getFollowers(
        @t("serviceUserid") String serviceUserId,
        @t("pageKey") String page
    );

    // Unified
    @o.b0.f_2("v1/social/blocks/{uid}")
    m_2<BlockedUsersResponse> blocks(
        @t("service") String service
    );

    @o.b0.f_2("v1/social/activity/{uid}")
    m_2<CommentaryResult> getActivity(
        @t("oid") List<String> itemOIDs
    );

    /**
     * Takes the same oid list as getActivity, plus the global flag.
     */
    @o.b0.f_2("v1/social/commentary/{uid}")
    m_2<CommentaryResult> commentary(
            @t("oid") List<String> itemOIDs,
            @t("global") boolean global);

    @o.b0.f_2("v1/social/comments/{uid}")
    m_2<CommentaryResult> getComments(
        @t("oid") String itemId
    );

    /**
     * Same search path as sectionSearchSeeMore but without nostream=true; the two differ only in
     * that flag and the return type.
     */
    @o.b0.f_2("v1/social/sectionSearch/{uid}?categories=medium2")
    m_2<h0> sectionSearchByType(
        @t("q") String query,
        @t("see_more") String link
    );

    @o.b0.f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> sectionSearchSeeMore(
        @t("q") String query,
        @t("see_more") String link
    );

    @o.b0.f_2("v1/social/sectionSearch/{uid}")
    m_2<h0> sectionFullSearch(
        @t("q") String query
    );

    @o.b0.f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> sectionSearch(
        @t("q") String query
    );

    @o.b0.f_2("v1/social/registerNotification/{uid}")
    m_2<FlapObjectResult> registerNotificationToken(
            @t("registrationId") String registrationId
    );

    /**
     * oid carries the item and target the reply, so the Java parameter names differ from the field
     * names sent.
     */
    @e_2
    @o.b0.o_2("v1/social/replyRemove/{uid}")
    m_2<FlapObjectResult<Map<String, Object>>> removeComment(@c("oid") String itemId, @c("target") String replyId);

    /**
     * parent takes the reply being answered.
     */
    @e_2
    @o.b0.o_2("v1/social/reply/{uid}")
    m_2<FlapObjectResult<Map<String, Object>>> comment(
            @c("oid") String itemId,
            @c("text") String text,
            @c("link") List<MentionLink> links,
            @c("parent") String replyId
    );

    @e_2
    @o.b0.o_2("v1/social/compose/{uid}")
    m_2<FlapObjectResult<String>> compose(
            @c("message") String text,
            @c("service") String service,
            @c("url") String url,
            @c("sectionid") String magazineSectionId,
            @c("target") List<String> magazineIds,
            @c("link") List<MentionLink> links
    );

    /**
     * The token parameter is sent as registrationId, the same name registerNotificationToken uses.
     */
    @o.b0.f_2("v1/social/unregisterNotification/{uid}")
    m_2<FlapObjectResult> unregisterNotificationToken(
            @t("userid") String userId,
            @t("registrationId") String token
    );

    @e_2
    @o.b0.o_2("v1/social/unreadCount/{uid}")
    m_2<UnreadNotificationsResponse> getUnreadCount(
        @c("service") String service
    );

    /**
     * Nearby locations come from the getMyFlipboardLists path with pageKey fixed to local, plus
     * lat and lon.
     */
    @o.b0.f_2("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    m_2<NearbyLocationResponse> getNearbyLocations(@t("lat") double lat, @t("lon") double lon);

    // Flap API endpoints for Carousel Favorites
    @e_2
    @o.b0.o_2("v1/userstate/addCarouselFavorites/{uid}")
    m_2<AddFavoritesResponse> addFavorite(@t("version") int version, @c("sectionId") String id, @c("title") String title, @c("imageURL") String imageURL);

    /**
     * Shares its path with addFavorite, sending a list under sections instead of one sectionId
     * with a title and image.
     */
    @e_2
    @o.b0.o_2("v1/userstate/addCarouselFavorites/{uid}")
    m_2<AddFavoritesResponse> addFavorites(@t("version") int version, @c("sections") List<String> ids);

    /**
     * version goes in the query and the two indexes as fields.
     */
    @e_2
    @o.b0.o_2("v1/userstate/moveCarouselFavorite/{uid}")
    m_2<FlapObjectResult> moveFavorite(@t("version") int version, @c("fromIndex") int from, @c("toIndex") int to);

    @e_2
    @o.b0.o_2("v1/userstate/removeCarouselFavorites/{uid}")
    m_2<FlapObjectResult> removeFavorites(@t("version") int version, @c("sections") List<String> ids);

    @o.b0.f_2("v1/userstate/getCarouselFavorites/{uid}")
    m_2<FavoritesResponse> getFavorites(@t("version") int version, @t("localTime") long time);

    /**
     * optOutCarouselFavorite uses this same path. The field name, removeSections or addSections,
     * decides which way the change goes.
     */
    @e_2
    @o.b0.o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    m_2<FavoritesResponse> removeOptOutCarouselFavorite(@c("removeSections") Iterable<String> sections);

    @e_2
    @o.b0.o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    m_2<FavoritesResponse> optOutCarouselFavorite(@c("addSections") Iterable<String> sections);

    @o.b0.f_2("v1/community/members/{uid}")
    m_2<ContributorsResponse> getCommunityGroupMembers(@t("target") String target, @t("limit") int limit, @t("pageKey") String pageKey);

    /**
     * The same as getCommunityGroupMembers with filter=experts fixed in the path.
     */
    @o.b0.f_2("v1/community/members/{uid}?filter=experts")
    m_2<ContributorsResponse> getCommunityGroupExperts(@t("target") String target, @t("limit") int limit, @t("pageKey") String pageKey);

    @o.b0.f_2("v1/flipboard/sectionContentGuide/{uid}")
    m_2<ContentGuideResponse> getContentGuide(@t("section") String sectionId);

    @e_2
    @o.b0.o_2("v1/curator/createMagazine/{uid}")
    m_2<CreateMagazineResponse> createMagazine(@c("title") String title, @c("description") String description, @c("magazineVisibility") String visibility);

    /**
     * The path name says moveId is placed after anchorId.
     */
    @e_2
    @o.b0.o_2("v1/curator/moveMagazineAfterMagazine/{uid}")
    m_2<FlapObjectResult> moveMagazine(@c("moveId") String idToMove, @c("anchorId") String anchor);

    @o.b0.f_2("v1/community/member/{uid}")
    m_2<CommunityListResult> getUserCommunityGroups(@t("ownerid") String id);

    @o.b0.f_2("v1/curator/magazines/{uid}")
    m_2<MagazineListResult> getUserMagazines(@t("ownerid") String id);

    @o.b0.f_2("v1/community/join/{uid}")
    m_2<CommunityListResult> joinCommunityGroup(@t("target") String target);

    @o.b0.f_2("v1/community/unjoin/{uid}")
    m_2<CommunityListResult> leaveCommunityGroup(@t("target") String target);

    @o.b0.f_2("v1/packages/listPackages/{uid}")
    m_2<ListStoryboardsResponse> getStoryboardsList();

    @o.b0.o_2("v1/social/flagAd/{uid}")
    m_2<AdReportResponse> reportAd(@t("queryId") String queryId, @t("section") String section, @t("type") String type, @t("needsSignedUrl") boolean needsSignedUrl, @a_2 AdReportingBodyFlapWrapper adReportingBody);

}
