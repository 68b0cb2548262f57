/*
 * Registers fixed replies for a set of request keys: each key gets an error with code "NE", a bare
 * ok reply, an ok reply with an empty list, or, for account identities, one entry built from
 * stored data. The handlers keep no state of their own, only the code or attribute name they
 * capture.
 */
package com.welsano.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class H4 {
    private H4() {}

    private static void reg(Registry registry, String key, Handler handler) {
        registry.register(key, handler);
    }

    /**
     * Answers every request with ctx.error and the captured code, whatever the request holds.
     */
    private static Handler err(final String code) {
        return new Handler() { public Msg handle(Msg request, Ctx ctx) { return ctx.error(request, code); } };
    }

    /**
     * A new list is made per request, so no list instance is shared between replies.
     */
    private static Handler emptyList(final String attr) {
        return new Handler() { public Msg handle(Msg request, Ctx ctx) { return ctx.ok(request).set(attr, new ArrayList<Object>()); } };
    }

    public static void install(Registry registry) {
        reg(registry, "NynpProfile::GetProfileEventStatsRequest", emptyList("events"));
        reg(registry, "NynpProfile::FinishHivePurchaseRequest", err("NE"));
        reg(registry, "NynpAppServant::DebugRotateEventScheduleRequest", err("NE"));
        reg(registry, "NynpAppServant::SetEventSchedulerDebugConfigRequest", new Handler() {
            public Msg handle(Msg request, Ctx ctx) { return ctx.ok(request); }
        });
        reg(registry, "NynpAccount::GetAccountIdentitiesRequest", new Handler() {
            public Msg handle(Msg request, Ctx ctx) {
                List<Object> out = new ArrayList<Object>();
                Game game = Game.of(ctx);
                // With no game data the reply still succeeds, carrying an empty accounts list.
                if (game.exists()) {
                    long own = ctx.store.accountUserId();
                    // No ids requested means the own account is always included
                    boolean has = request.ids == null || request.ids.length == 0;
                    // A non-empty ids array includes the own account only when an entry equals
                    // accountUserId, e.g. ids {5, 9} with own id 9 sets has and stops scanning.
                    if (request.ids != null) for (long id : request.ids) if (id == own) { has = true; break; }
                    if (has) {
                        // Each entry carries the fixed realm and backend user id; a missing
                        // nickname falls back to "", which leaves userName out.
                        Map<String, Object> j = Game.m("realm", "HI", "backendUserId", ctx.store.backendUserId());
                        String nn = Json.asStr(Json.asMap(game.account().get("name")).get("nickName"), "");
                        if (nn.length() > 0) j.put("userName", nn);
                        out.add(j);
                    }
                }
                return ctx.ok(request).set("accounts", out);
            }
        });
        // All five leaderboard queries reply with an empty entries list.
        reg(registry, "NynpLeaderboard::GetRangeRequest", emptyList("entries"));
        reg(registry, "NynpLeaderboard::GetRangeAtOwnerRequest", emptyList("entries"));
        reg(registry, "NynpLeaderboard::GetSelfRequest", emptyList("entries"));
        reg(registry, "NynpLeaderboard::GetNearbyRequest", emptyList("entries"));
        reg(registry, "NynpLeaderboard::GetFriendsRequest", emptyList("entries"));
        reg(registry, "NynpFriend::SetUserPresenceStatusRequest", new Handler() {
            public Msg handle(Msg request, Ctx ctx) { return ctx.ok(request); }
        });
        reg(registry, "NynpFriend::BanFriendshipRequest", err("NE"));
        reg(registry, "NynpClan::CreatePostRequest", err("NE"));
    }
}
