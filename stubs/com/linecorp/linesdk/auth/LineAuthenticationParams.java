// Stand-in for the LINE SDK, called members only: the parameters of the login screen.
package com.linecorp.linesdk.auth;

import java.util.List;

import m.g.b.k_2;

public class LineAuthenticationParams {
    public enum BotPrompt {
        normal, aggressive
    }

    final List<k_2> scopes;
    final BotPrompt botPrompt;

    private LineAuthenticationParams(List<k_2> scopes, BotPrompt botPrompt) {
        this.scopes = scopes;
        this.botPrompt = botPrompt;
    }

    public static final class Builder {
        private List<k_2> scopes;
        private BotPrompt botPrompt;

        public Builder botPrompt(BotPrompt botPrompt) {
            this.botPrompt = botPrompt;
            return this;
        }

        public Builder scopes(List<k_2> scopes) {
            this.scopes = scopes;
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams(scopes, botPrompt);
        }
    }
}
