/*
 * Exposes Facebook features as static calls, each logged on entry and on return around a
 * delegation to the SocialFacebookImpl singleton. Results reach callers through the listener
 * interfaces, each carrying a ResultAPI. The nested data models describe a profile and an outgoing
 * message or invitation.
 */
package com.galvivo;

import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.base.DataModel;
import com.galvivo.social.SocialFacebookImpl;

import java.util.List;

public class SocialFacebook {

    public static final String TAG = SocialFacebook.class.getSimpleName();

    public interface SocialRequestListener{
        /**
         * The profiles are passed as one String, not as ProfileFacebook objects.
         */
        void onComplete(ResultAPI result, String profiles);
    }

    public static class ProfileFacebook extends DataModel {
        public String uid;
        public String username;
        public String email;
        public String profileImageUrl;
    }

    public interface ProfileListener{
        /**
         * The same listener type serves both the single own-profile request and the friends list,
         * hence the List.
         */
        void onProfile(ResultAPI result, List<ProfileFacebook> profile);
    }

    public static class SocialFacebookMessage extends DataModel {
        public String dialogTitle;
        public String message;
        /**
         * Recipients of the message or invitation. The data field carries extra payload alongside
         * the message text.
         */
        public String[] recipients;
        public String data;
    }

    public interface SendMessageFacebookListener{
        void onSendMessageFacebook(ResultAPI result);
    }

    public interface PostFacebookListener{
        void onPostFacebook(ResultAPI result);
    }

    public interface ShowInvitationDialogListener{
        /**
         * receivedUsers names the users the invitation was delivered to.
         */
        void onShowInvitationDialog(ResultAPI result, List<String> receivedUsers);
    }
    /**
     * returns true if logged in already
     */
    public static boolean isLogin(){
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "");
        boolean isLogin = SocialFacebookImpl.getInstance().isLogin();
        // Concatenating with the empty string turns the boolean into its text form for the log.
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "" + isLogin);
        return isLogin;
    }

    public static void postFacebookWithContentURL(String contentUrls, PostFacebookListener l){
        // Only the listener is logged. The content URL is passed to the delegate but is not
        // logged.
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", l));
        SocialFacebookImpl.getInstance().postFacebook(contentUrls, l);
        // The return log is written once the delegate call returns, and the outcome itself goes to
        // the listener.
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    public static void sendMessageFacebook(SocialFacebookMessage message, SendMessageFacebookListener l){
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", l));
        SocialFacebookImpl.getInstance().sendMessageFacebook(message, l);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    public static void showInvitationDialog(SocialFacebookMessage message, ShowInvitationDialogListener l){
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", l));
        SocialFacebookImpl.getInstance().showInvitationDialog(message, l);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * requests the logged-in user's profile, delivered to the listener
     */
    public static void getMyProfile(final ProfileListener l){
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", l));
        SocialFacebookImpl.getInstance().getMyProfile(l);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * retrieves the friends list
     */
    public static void getFriends(ProfileListener listener){
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        SocialFacebookImpl.getInstance().getFriends(listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }
}
