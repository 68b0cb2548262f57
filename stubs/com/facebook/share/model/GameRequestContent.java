// Stand-in for the Facebook SDK's GameRequestContent: a game request's title, message, data and
// recipients (none: the user picks them in the dialog).
package com.facebook.share.model;

import java.util.List;

/**
 * Unlike the Facebook SDK class, which also has getters for title and data, this stub stores both
 * with no way to read them back.
 */
public final class GameRequestContent {
    private final String title;
    private final String message;
    private final String data;
    private final List<String> recipients;

    private GameRequestContent(Builder b) {
        title = b.title;
        message = b.message;
        data = b.data;
        recipients = b.recipients;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static final class Builder {
        private String title;
        private String message;
        private String data;
        private List<String> recipients;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
