/*
 * Holds the Google social types: a listener handed a result together with the raw response text,
 * and a profile record of four public string fields.
 */
package com.galvivo;

import com.galvivo.base.DataModel;

/**
 * The Google side of social: the profile it reports and the listener of its raw JSON answers.
 */
public class SocialGoogle {

    public interface SocialRequestListener {
        void onComplete(ResultAPI result, String response);
    }

    public static class ProfileGoogle extends DataModel {
        public String userId;
        public String email;
        public String displayName;
        public String profileImageUrl;
    }
}
