/*
 * Declares the app's HTTP API as a Retrofit 1 interface: each method maps to a POST path, and its
 * @Body argument is serialized by the adapter's converter into the request body. Methods that
 * return a type block the calling thread and throw RetrofitError on failure, so they must run off
 * the Android main thread. Void methods that take a Callback return at once and report through its
 * success or failure. Several paths are declared twice, once in each style, so callers can choose
 * blocking or asynchronous use.
 */
package com.minodex.Server;

import com.minodex.Server.Recieve.CouponsForEntity;
import com.minodex.Server.Recieve.CreateUserResult;
import com.minodex.Server.Recieve.DefaultEnumResult;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.DownloadAdvanceSettings;
import com.minodex.Server.Recieve.ForgetResult;
import com.minodex.Server.Recieve.FriendsAndRecentsResult;
import com.minodex.Server.Recieve.GetIconsRsult;
import com.minodex.Server.Recieve.GetVotesResult;
import com.minodex.Server.Recieve.HashTagSearchResult;
import com.minodex.Server.Recieve.ProfileRecieved;
import com.minodex.Server.Recieve.StatusBetweenUsersResult;
import com.minodex.Server.Recieve.UserHashTags;
import com.minodex.Server.Recieve.UserSearchResponse;
import com.minodex.Server.Recieve.UsersListResult;
import com.minodex.Server.Recieve.Whichit.WhichitById;
import com.minodex.Server.Recieve.Whichit.WhichitDetails;
import com.minodex.Server.Recieve.Whichit.Whichits;
import com.minodex.Server.Recieve.Whichit.WhichitsForUser;
import com.minodex.Server.Send.CouponActionRequest;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.DeleteAcount;
import com.minodex.Server.Send.DeleteComment;
import com.minodex.Server.Send.EmailObj;
import com.minodex.Server.Send.GetIcons;
import com.minodex.Server.Send.GetProfileObj;
import com.minodex.Server.Send.GetUserHashTags;
import com.minodex.Server.Send.GetUsersListByType;
import com.minodex.Server.Send.GetWhichitsListForUser;
import com.minodex.Server.Send.GetWhichitsObj;
import com.minodex.Server.Send.LogOut;
import com.minodex.Server.Send.LoginObj;
import com.minodex.Server.Send.MarkIconsAsRead;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.Send.PreVoteUserDetails;
import com.minodex.Server.Send.PushTokenToServer;
import com.minodex.Server.Send.RegistrationObj;
import com.minodex.Server.Send.SearchRequest;
import com.minodex.Server.Send.ShareWhichitToNetworkRequest;
import com.minodex.Server.Send.SubmitIconsObject;
import com.minodex.Server.Send.UpdateUserCountryRequest;
import com.minodex.Server.Send.UploadAdvanceSettings;
import com.minodex.Server.Send.ViewRelatedRequest;
import com.minodex.Server.Send.VoteObj;
import com.minodex.Server.SendRecieve.ProfileHolder;
import com.minodex.Server.SendRecieve.ProfileHolderUpload;
import com.minodex.Server.SendRecieve.UserHolder;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Retrofit 1 implementations come from RestAdapter.create, and these paths are resolved against
 * that adapter's endpoint.
 */
public interface WhichitService {
    /**
     * Asynchronous login; the Callback receives the UserHolder, and Retrofit 1 on Android delivers
     * it on the main thread by default.
     */
    @POST("/api/User/LoginUser")
    void loginRequest(@Body LoginObj loginObj, Callback<UserHolder> loginCallback);

    /**
     * Blocking twin of the login above on the same path; a network or HTTP error arrives as a
     * thrown RetrofitError, not as a return value.
     */
    @POST("/api/User/LoginUser")
    UserHolder loginRequest(@Body LoginObj loginObj);

    /**
     * Registration is split like login into this asynchronous form and the blocking form below,
     * both answering with a UserHolder.
     */
    @POST("/api/User/RegisterUser")
    void regRequest(@Body RegistrationObj loginObj, Callback<UserHolder> loginCallback);

    @POST("/api/User/RegisterUser")
    UserHolder regRequest(@Body RegistrationObj loginObj);

    /**
     * This call and ForgotPassword both send only an EmailObj body, and each returns its own
     * result type synchronously.
     */
    @POST("/api/user/CreateUser")
    CreateUserResult createUser(@Body EmailObj loginObj);

    @POST("/api/user/ForgotPassword")
    ForgetResult forgotPasswordRequest(@Body EmailObj loginObj);

    /**
     * Loads whichits for the filter in GetWhichitsObj; GetRelatedWhichits below returns the same
     * Whichits type.
     */
    @POST("/api/Whichit/GetWhichitsByFilter")
    void getWhichits(@Body GetWhichitsObj loginObj, Callback<Whichits> loginCallback);

    /**
     * Vote lookup exists in both styles, and both take DefaultSend, the body shared by many
     * whichit-level calls in this interface.
     */
    @POST("/api/Whichit/GetVotesForWhichit")
    GetVotesResult getVotesForWhichit(@Body DefaultSend loginObj);

    @POST("/api/Whichit/GetVotesForWhichit")
    void getVotesForWhichit(@Body DefaultSend loginObj, Callback<GetVotesResult> loginCallback);

    @POST("/api/Whichit/GetFriendsAndRecents")
    FriendsAndRecentsResult getFriendsAndRecents(@Body DefaultSend loginObj);

    /**
     * Comments come back as a WhichitDetails, the same type GetWhichitDetails delivers
     * asynchronously further down.
     */
    @POST("/api/Whichit/GetCommentsForWhichit")
    WhichitDetails getComments(@Body DefaultSend loginObj);

    @POST("/api/Whichit/DeleteWhichit")
    void deleteWhichit(@Body DefaultSend loginObj,Callback<DefaultResult> Callback);

    /**
     * LogOut, DeleteUser and several profile calls below are blocking only, so callers need a
     * background thread.
     */
    @POST("/api/User/LogOut")
    DefaultResult logOut(@Body LogOut loginObj);

    /**
     * The coupon calls share CouponActionRequest for listing, saving and removing a user's
     * coupons, while the whichit coupon listing takes DefaultSend.
     */
    @POST("/api/whichit/GetCouponsForUser")
    CouponsForEntity getCouponsForUser(@Body CouponActionRequest loginObj);

    @POST("/api/whichit/GetCouponsForWhichit")
    CouponsForEntity getCouponsForWhichit(@Body DefaultSend loginObj);

    @POST("/api/whichit/SaveCouponForUser")
    void saveCouponFromUser(@Body CouponActionRequest loginObj,Callback<DefaultResult> finishCallback);

    @POST("/api/whichit/RemoveCouponFromUser")
    void removeCouponFromUser(@Body CouponActionRequest loginObj,Callback<DefaultResult> finishCallback);

    /**
     * Icon submission and MarkIconsAsSeen answer with DefaultEnumResult rather than the
     * DefaultResult used by many other void calls.
     */
    @POST("/api/Whichit/SubmitIconsToWhichit")
    void submitIcons(@Body SubmitIconsObject loginObj, Callback<DefaultEnumResult> finishCallback);

    @POST("/api/Whichit/GetIconsForWhichit")
    void getIcons(@Body GetIcons loginObj, Callback<GetIconsRsult> finishCallback);

    /**
     * Voting and ViewFrameLink both post a VoteObj, so a field added to it reaches both endpoints.
     */
    @POST("/api/Whichit/VoteOnWhichit")
    void voteOnWhichit(@Body VoteObj loginObj,Callback<DefaultResult> finishCallback);

    @POST("/api/Whichit/RemoveCommentFromWhichit")
    void deleteComment(@Body DeleteComment loginObj,Callback<DefaultResult> finishCallback);

    /**
     * User actions return a StatusBetweenUsersResult, offered here asynchronously and below as a
     * blocking call.
     */
    @POST("/api/User/PerformAction")
    void performActionOnUser(@Body PerformActionOnUserObj loginObj,Callback<StatusBetweenUsersResult> finishCallback);

    @POST("/api/User/PerformAction")
    StatusBetweenUsersResult performActionOnUser(@Body PerformActionOnUserObj loginObj);

    /**
     * Hashtag search and user search share SearchRequest as their body but return different result
     * types.
     */
    @POST("/api/Whichit/SearchForHashTags")
    void searchHashTag(@Body SearchRequest loginObj,Callback<HashTagSearchResult> finishCallback);

    @POST("/api/User/SearchUsersByUserNameOrName")
    void searchUser(@Body SearchRequest loginObj,Callback<UserSearchResponse> finishCallback);

    @POST("/api/User/GetHashTagsForUser")
    UserHashTags getHashTagsForUser(@Body GetUserHashTags loginObj);

    /**
     * A thrown RetrofitError leaves no DefaultResult to inspect, so callers must handle both
     * outcomes.
     */
    @POST("/api/User/DeleteUser")
    DefaultResult deleteAcount(@Body DeleteAcount loginObj);

    @POST("/api/user/UpdateUserCountry")
    void updateUserCountry(@Body UpdateUserCountryRequest loginObj,Callback<DefaultResult> callbackIn);

    @POST("/api/whichit/ViewFrameLink")
    void viewFrameLink(@Body VoteObj loginObj,Callback<DefaultResult> callbackIn);

    @POST("/api/Whichit/ReportOnWhichit")
    void reportWhichit(@Body DefaultSend loginObj,Callback<DefaultResult> callbackIn);

    /**
     * Although the path is under User, the result type is DefaultEnumResult, the same type the
     * icon calls use.
     */
    @POST("/api/User/UpdateUserDetails")
     DefaultEnumResult updateUserDetailsPreVote(@Body PreVoteUserDetails loginObj);

    @POST("/api//Whichit/ViewRelatedWhichit")
    void viewRelatedWhichit(@Body ViewRelatedRequest loginObj,Callback<DefaultResult> callbackIn);

    @POST("/api/Whichit/GetWhichitDetails")
    void getWhichitDetails(@Body DefaultSend loginObj,Callback<WhichitDetails> callbackIn);

    /**
     * Both styles post to GetUsersListByType2 and return UsersListResult.
     */
    @POST("/api/User/GetUsersListByType2")
    void getUsersListByType(@Body GetUsersListByType loginObj,Callback<UsersListResult> callbackIn);

    @POST("/api/User/GetUsersListByType2")
    UsersListResult getUsersListByType(@Body GetUsersListByType loginObj);

    /**
     * Profile editing is split: UploadEditProfile sends a ProfileHolderUpload, while
     * DownloadEditProfile below returns a ProfileHolder.
     */
    @POST("/api/User/UploadEditProfile")
    DefaultResult uploadEditProfile(@Body ProfileHolderUpload loginObj);

    @POST("/api/User/GetUserProfile2")
    ProfileRecieved getUserProfile(@Body GetProfileObj loginObj);

    @POST("/api/User/GetWhichitsListForUser")
    WhichitsForUser getWhichitsListForUser(@Body GetWhichitsListForUser loginObj);

    @POST("/api/User/DownloadEditProfile")
    ProfileHolder getEditProfile(@Body DefaultSend loginObj);

    @POST("/api/User/SendUserPushToken")
    DefaultResult sendPushTokenToServer(@Body PushTokenToServer loginObj);

    @POST("/api/Whichit/RemoveWhichitFromExplore")
    void removeWhichitFromExplore(@Body DefaultSend loginObj,Callback<DefaultResult> callbackIn);

    @POST("/api//Whichit/GetWhichitByID")
    void getWhichitByID(@Body DefaultSend loginObj,Callback<WhichitById> callbackIn);

    @POST("/api//Whichit/GetRelatedWhichits")
    void getRelatedWhichits(@Body DefaultSend loginObj,Callback<Whichits> callbackIn);

    @POST("/api/Whichit/MarkIconsAsSeen")
    void markIcons(@Body MarkIconsAsRead loginObj, Callback<DefaultEnumResult> finishCallback);

    /**
     * The advance-settings upload and download are both blocking and use separate send and receive
     * types.
     */
    @POST("/api/User/UploadAdvanceSettings")
    DefaultResult uploadAdvanceSettings(@Body UploadAdvanceSettings loginObj);

    @POST("/api/User/DownloadAdvanceSettings")
    DownloadAdvanceSettings downloadAdvanceSettings(@Body DefaultSend loginObj);

    /**
     * Like the other void methods, this returns at once and reports only through its Callback.
     */
    @POST("/api//Whichit/ShareWhichitToNetwork")
    void shareWhichitToNetwork(@Body ShareWhichitToNetworkRequest loginObj,Callback<DefaultResult> finishCallback);
}
