package com.welsano.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Offline handlers for season races, the event schedule, leagues, leaderboards,
 * clans and friends. Season race progress (stars, best times, completion) is
 * kept in the player's "raceProgress" map, so it survives restarts and the
 * race, profile and season screens all read the same data.
 */
public final class OfflineRequestHandlers {

    /** Version of the (empty) event schedule sent to the client. */
    private static final long SCHEDULE_VERSION = 1L;
    private static final Random RND = new Random();

    private OfflineRequestHandlers() {}

    static Long boxLong(long v) { return Long.valueOf(v); }

    static Map<String, Object> mapOf(Object... kv) { return Game.m(kv); }

    /**
     * Lets install register each handler as a small inline class that receives the player's Game
     * built by reg.
     */
    interface RequestRunner {
        Msg run(Msg req, Ctx ctx, Game g) throws Exception;
    }

    /** Registers a handler that runs with the player's game state. */
    private static void reg(final Registry r, String name,
                            final boolean needProfile, final RequestRunner runner) {
        r.register(name, new Handler() {
            @Override
            public Msg handle(Msg req, Ctx ctx) throws Exception {
                // Energy is ticked before the runner, so handlers that spend or show energy see
                // the current value.
                Game g = Game.of(ctx);
                // Profile requests need an existing profile.
                if (needProfile && !g.exists()) return ctx.error(req, "NE");
                // Energy is ticked on every request once a profile exists.
                if (g.exists()) g.tickEnergy();
                return runner.run(req, ctx, g);
            }
        });
    }

    private static void profile(Registry r, String local, RequestRunner runner) {
        reg(r, "NynpProfile::" + local, true, runner);
    }

    public static void install(Registry r) {
        // --- season / event progression --------------------------------
        profile(r, "StartSeasonRaceRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) { return startSeasonRace(req, ctx, g); }});
        profile(r, "FinishSeasonRaceRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) { return finishSeasonRace(req, ctx, g); }});
        profile(r, "CancelRaceRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) { return cancelRace(req, ctx); }});
        profile(r, "GetActiveRaceRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            // Absence of an active race is reported as PF.RM, not as an empty success.
            Map<String, Object> a = active(ctx);
            return a == null ? ctx.error(req, "PF.RM")
                    : ctx.ok(req).set("raceToken", a.get("token")).set("raceGameMode", "SR");
        }});
        // The session keys are cleared as well, so no active race or free restart refers to the
        // progress that was removed.
        profile(r, "DebugDeleteRaceProgressRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            Log.w("dev request DebugDeleteRaceProgress: race progress cleared");
            g.player().remove("raceProgress");
            ctx.session.vars.remove("activeRace");
            ctx.session.vars.remove("raceTry");
            return ctx.ok(req);
        }});
        profile(r, "GetSeasonMultiProgressRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            List<Object> out = new ArrayList<Object>();
            for (Object o : req.getList("seasonIds")) {
                long id = Json.asLong(o, -1);
                // Unknown season ids are skipped here without error, unlike GetSeasonProgress,
                // which refuses them.
                if (ctx.data.byId("SeasonEntity", id) != null) out.add(seasonView(g, id));
            }
            return ctx.ok(req).set("seasons", out);
        }});
        profile(r, "GetSeasonProgressRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            long id = req.getLong("seasonId", -1);
            if (ctx.data.byId("SeasonEntity", id) == null) return ctx.error(req, "PF.RM");
            return ctx.ok(req).set("season", seasonView(g, id));
        }});
        profile(r, "GetSeasonsWithProgressRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            List<Object> ids = new ArrayList<Object>();
            // Every key of raceProgress is parsed as a long. A non-numeric key would make the
            // request throw.
            for (String k : progress(g).keySet()) ids.add(boxLong(Long.parseLong(k)));
            return ctx.ok(req).set("seasonIds", ids);
        }});
        profile(r, "GetEventScheduleRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return getEventSchedule(req, ctx, g);
        }});
        // Time-trial events are not available offline.
        profile(r, "StartTimeTrialEventRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) { return ctx.error(req, "PF.RM"); }});
        profile(r, "FinishTimeTrialEventRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) { return ctx.error(req, "PF.RM"); }});
        profile(r, "ClaimTimeTrialEventRewardRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) { return ctx.error(req, "PF.RM"); }});
        // No unclaimed time-trial rewards -> empty list.
        profile(r, "GetUnclaimedTimeTrialEventRewardsRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.ok(req).set("eventInstances", new ArrayList<Object>());
        }});
        // --- league: not available offline -----------------------------
        profile(r, "GetLeagueMembershipRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) { return ctx.error(req, "NE"); }});
        profile(r, "GetLeagueMembershipMultiRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.ok(req).set("assignment", new ArrayList<Object>());
        }});
        profile(r, "ClaimLeagueRewardRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) { return ctx.error(req, "NA"); }});
        profile(r, "GetUnclaimedLeagueRewardsRequest", new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.ok(req).set("eventInstances", new ArrayList<Object>());
        }});
        reg(r, "NynpClan::GetLeagueMembershipRequest", false, new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.error(req, "NE");
        }});
        reg(r, "NynpClan::GetLeagueMembershipMultiRequest", false, new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.ok(req).set("assignment", new ArrayList<Object>());
        }});

        // --- ghost / leaderboard: no other players -> empty lists -------
        reg(r, "NynpLeaderboard::GetGhostRequest", false, new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.ok(req).set("ghosts", new ArrayList<Object>());
        }});
        reg(r, "NynpLeaderboard::GetMultiRequest", false, new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.ok(req).set("entries", new ArrayList<Object>());
        }});

        installClan(r);
        installFriend(r);
    }

    // ======================================================================
    // season / event progression - started and finished, stars, completion
    // ======================================================================

    /** raceProgress: [seasonId][seriesNumber][raceNumber] -> stars / highestCombo /
     *  finishPosition / finishTime / passedTime. A race counts as completed
     *  once it has stars >= 1. */
    private static Map<String, Object> progress(Game g) {
        return Store.map(g.player(), "raceProgress");
    }

    private static Map<String, Object> active(Ctx ctx) {
        return Json.asMap(ctx.session.vars.get("activeRace"));
    }

    /** Energy spent by a race: its own energy_cost if set, otherwise the default
     *  season- or time-trial energy cost from the config. */
    static long raceCost(Game g, Map<String, Object> race, boolean timeTrial) {
        long own = Json.asLong(race.get("energy_cost"), 0);
        // 255 is treated as unset.
        if (own > 0 && own != 255) return own;
        return g.cfg(timeTrial ? "DEFAULT_TIME_TRIAL_RACE_ENERGY_COST"
                               : "DEFAULT_SEASON_RACE_ENERGY_COST", 5L);
    }

    static Map<String, Object> seriesOf(Map<String, Object> season, long number) {
        for (Object so : Json.asList(season.get("series"))) {
            Map<String, Object> s = Json.asMap(so);
            if (Json.asLong(s.get("number"), -1) == number) return s;
        }
        return null;
    }

    static Map<String, Object> raceOf(Map<String, Object> series, long number) {
        for (Object ro : Json.asList(series.get("races"))) {
            Map<String, Object> r = Json.asMap(ro);
            if (Json.asLong(r.get("number"), -1) == number) return r;
        }
        return null;
    }

    /** Progress record of a race, or null if there is none. */
    private static Map<String, Object> raceRec(Game g, long season, long series, long race) {
        // Walks the stored maps without creating entries, so a lookup for an unplayed race adds
        // nothing to the saved progress.
        Map<String, Object> sr = Json.asMap(progress(g).get(String.valueOf(season)));
        if (sr == null) return null;
        sr = Json.asMap(Json.asMap(sr.get("series")) == null ? null
                : Json.asMap(sr.get("series")).get(String.valueOf(series)));
        if (sr == null) return null;
        sr = Json.asMap(sr.get("races"));
        if (sr != null) return Json.asMap(sr.get(String.valueOf(race)));
        return null;
    }

    /** Stars for a race, 0 if the race is unplayed. */
    static long starsOf(Game g, long season, long series, long race) {
        Map<String, Object> r = raceRec(g, season, series, race);
        return r != null ? Json.asLong(r.get("stars"), 0) : 0;
    }

    /** League season (kind 0, not deprecated) with the given index and group. */
    private static Map<String, Object> wtSeason(Ctx ctx, long idx, long grp) {
        for (Map<String, Object> s : ctx.data.table("SeasonEntity")) {
            // Deprecated and non-league seasons are skipped, so a deprecated predecessor season
            // keeps the next league season locked.
            if (Json.asLong(s.get("kind"), -1) != 0 || Boolean.TRUE.equals(s.get("deprecated"))) continue;
            if (Json.asLong(s.get("index"), -1) == idx && Json.asLong(s.get("group"), -1) == grp) return s;
        }
        return null;
    }

    /** The first race of a season is open if the season is not a league season
     *  (kind != 0) or is the very first league season (index 0, group 0). Every
     *  other race needs at least one star on its predecessor: the previous race
     *  in the series, the last race of the previous series, or the last race of
     *  the previous league season (previous group, or previous index in group 0).
     *  A missing predecessor season keeps the race locked. */
    static boolean unlocked(Game g, Ctx ctx, Map<String, Object> season, int si, int ri) {
        Map<String, Object> pred = season;
        long kind = Json.asLong(season.get("kind"), 0);
        int pri;
        if (ri > 0) {
            pri = ri - 1;                        // previous race of the same series
        } else if (si > 0) {
            si--;                                // last race of the previous series
            // si now points at the previous series. pri is its last race position, and it is -1 if
            // that series has no races.
            pri = Json.asList(Json.asMap(Json.asList(season.get("series")).get(si)).get("races")).size() - 1;
        } else {
            if (kind != 0) return true;
            long idx = Json.asLong(season.get("index"), 0), grp = Json.asLong(season.get("group"), 0);
            if (grp == 0) {
                if (idx == 0) return true;         // first race of the very first season
                pred = wtSeason(ctx, idx - 1, 0);    // first group: last race of the previous index
            } else {
                pred = wtSeason(ctx, idx, grp - 1); // higher group: last race of the previous group
            }
            if (pred == null) return false;        // no predecessor season - stays locked
            List<Object> series = Json.asList(pred.get("series"));
            // A predecessor season with no series also keeps the race locked.
            if (series.isEmpty()) return false;
            si = series.size() - 1;
            pri = Json.asList(Json.asMap(series.get(si)).get("races")).size() - 1;
        }
        if (pri < 0) return false;               // predecessor series has no races - stays locked
        List<Object> series = Json.asList(pred.get("series"));
        // If a series or race has no number, its position + 1 is used, matching the 1-based
        // numbering expected by startSeasonRace.
        long sNo = Json.asLong(Json.asMap(series.get(si)).get("number"), si + 1);
        long rNo = Json.asLong(Json.asMap(Json.asList(Json.asMap(series.get(si)).get("races"))
                .get(pri)).get("number"), pri + 1);
        return starsOf(g, Json.asLong(pred.get("id"), 0), sNo, rNo) >= 1;
    }

    /** 3 stars under time_medal3, 2 under medal2, 1 under medal1, otherwise 0. */
    static int stars(long finish, Map<String, Object> race) {
        long m1 = Json.asLong(race.get("time_medal1_ms"), 0);
        long m2 = Json.asLong(race.get("time_medal2_ms"), 0);
        long m3 = Json.asLong(race.get("time_medal3_ms"), 0);
        // Checks run from the fastest tier down, so the thresholds are expected to be m3 <= m2 <=
        // m1. Example: m1=60000, m2=50000, m3=45000 and finish 48000 gives 2 stars. A missing
        // threshold reads as 0, and since finish is always > 0 that tier is never reached.
        if (finish <= m3) return 3;
        if (finish <= m2) return 2;
        if (finish <= m1) return 1;
        return 0;
    }

    static Msg startSeasonRace(Msg req, Ctx ctx, Game g) {
        long seasonId = req.getLong("seasonId", -1);
        long seriesId = req.getLong("seriesId", 1);
        long raceId = req.getLong("raceId", 1);
        Map<String, Object> season = ctx.data.byId("SeasonEntity", seasonId);
        if (season == null || Boolean.TRUE.equals(season.get("deprecated")))
            return ctx.error(req, "PF.RM");
        Map<String, Object> series = seriesOf(season, seriesId);
        Map<String, Object> race = series == null ? null : raceOf(series, raceId);
        if (race == null) return ctx.error(req, "PF.RM");
        // List positions are passed here (seriesId - 1, raceId - 1), while seriesOf and raceOf
        // match on the "number" field. Series and race numbers are therefore expected to be
        // 1-based and in list order.
        if (!unlocked(g, ctx, season, (int) (seriesId - 1), (int) (raceId - 1)))
            return ctx.error(req, "PF.RL");

        // Loadout: an owned vehicle instance, or the season's loaner vehicle when
        // no instance is sent. Neither of them is an error.
        long veh = req.getLong("vehicleInstanceId", 0);
        long loaner = req.getLong("loanerVehicleId", 0);
        if (veh != 0) {
            if (g.findVehicle(veh) == null) return ctx.error(req, "PF.VM");
        } else {
            if (loaner == 0 || ctx.data.resolve(season.get("loaner_loadout")) == null)
                return ctx.error(req, "PF.VM");
        }
        // Non-league seasons outside their window are only logged, not refused.
        if (Json.asLong(season.get("kind"), 0) != 0
                && !windowOpen(season, eventTime(g.now())))
            Log.w("invitational " + seasonId + " is outside its window at event time (client opened it): allowed");

        // A free restart of the race that was last started costs no energy.
        String tryKey = seasonId + "/" + seriesId + "/" + raceId;
        // raceTry is cleared on finish but not on cancel. A cancel followed by a restart of the
        // same race can be free, while a restart after finishing costs energy.
        boolean free = req.getBool("freeRestart", false)
                && tryKey.equals(ctx.session.vars.get("raceTry"));
        long cost = free ? 0 : raceCost(g, race, false);
        Map<String, Object> energy = req.getMap("energy");
        long price = energy != null ? Json.asLong(energy.get("priceEnergy"), 0) : 0;
        Msg denied = g.spendEnergy(req, price, cost);
        // A refused spend returns before anything is stored, so no active race or raceTry is
        // created.
        if (denied != null) return denied;

        // The mask clears the sign bit and the OR sets bit 0, so the token is always positive and
        // odd. It therefore never equals 0, the default for a missing raceToken, or -1, the
        // fallback for a stored token that cannot be read.
        long token = (RND.nextLong() & Long.MAX_VALUE) | 1;
        ctx.session.vars.put("activeRace", mapOf(
                "token", boxLong(token), "seasonId", boxLong(seasonId),
                "series", boxLong(seriesId), "race", boxLong(raceId)));
        ctx.session.vars.put("raceTry", tryKey);
        return ctx.ok(req).set("raceToken", boxLong(token)).set("energy", g.energyView());
    }

    static Msg finishSeasonRace(Msg req, Ctx ctx, Game g) {
        Map<String, Object> a = active(ctx);
        long token = req.getLong("raceToken", 0);
        // A missing raceToken reads as 0 and never matches, because stored tokens are never 0.
        if (a == null || Json.asLong(a.get("token"), -1) != token)
            return ctx.error(req, "PF.RM");
        long finish = req.getLong("finishTime", 0);
        // A missing or non-positive finish time is rejected.
        if (finish <= 0) return ctx.error(req, "IA");

        long seasonId = Json.asLong(a.get("seasonId"), 0);
        long seriesId = Json.asLong(a.get("series"), 0);
        long raceId = Json.asLong(a.get("race"), 0);
        Map<String, Object> season = ctx.data.byId("SeasonEntity", seasonId);
        Map<String, Object> series = season == null ? null : seriesOf(season, seriesId);
        Map<String, Object> race = series == null ? null : raceOf(series, raceId);
        if (race == null) return ctx.error(req, "PF.RM");
        // The active race is cleared before any reward is granted. A second finish with the same
        // token then gets PF.RM and cannot pay twice. If the race lookup above fails, the active
        // race is kept.
        ctx.session.vars.remove("activeRace");
        ctx.session.vars.remove("raceTry");

        int newStars = stars(finish, race);
        Map<String, Object> old = raceRec(g, seasonId, seriesId, raceId);
        long oldStars = old == null ? 0 : Json.asLong(old.get("stars"), 0);
        long now = g.now();
        String origin = "race " + seasonId + "/" + seriesId + "/" + raceId;

        Msg out = ctx.ok(req);
        // raceReward0 is paid on every finish; medal tiers 1..3 are paid once,
        // when the tier is reached for the first time.
        String[] medalKey = {"reward_medal0", "reward_medal1", "reward_medal2", "reward_medal3"};
        String[] rwKey = {"raceReward0", "raceReward1", "raceReward2", "raceReward3"};
        for (int s = 0; s <= 3; s++) {
            // Tier 0 is paid on every finish, even one with 0 stars. A tier s from 1 to 3 is paid
            // only if this run reached it and the stored stars had not. Example: stored 1 star,
            // new 3 stars, so tiers 0, 2 and 3 are paid and tier 1 is skipped.
            if (s != 0 && (newStars < s || oldStars >= s)) continue;
            Map<String, Object> medal = ctx.data.resolve(race.get(medalKey[s]));
            Map<String, Object> granted = medal == null ? null
                    : g.grantReward(Json.asLong(medal.get("id"), 0), origin);
            if (granted != null) out.set(rwKey[s], granted);
        }
        if (newStars >= 1) {
            // Progress keys are String.valueOf of the long ids. GetSeasonsWithProgress and
            // seasonView parse them back with Long.parseLong.
            Map<String, Object> season2 = Store.map(progress(g), String.valueOf(seasonId));
            Map<String, Object> series2 = Store.map(Store.map(season2, "series"), String.valueOf(seriesId));
            Map<String, Object> rec = Store.map(Store.map(series2, "races"), String.valueOf(raceId));
            boolean first = (old == null);
            // A first clear always records time, position and combo; later runs
            // only when they are faster. Stars never go down.
            Map<String, Object> cr = req.getMap("clientResult");
            // rec has no finishTime on a first clear, so the Long.MAX_VALUE fallback would also
            // let it through. A later run only replaces all three fields when it is strictly
            // faster. A tie keeps the old position and combo.
            if (first || finish < Json.asLong(rec.get("finishTime"), Long.MAX_VALUE)) {
                rec.put("finishTime", boxLong(finish));
                rec.put("finishPosition", boxLong(req.getLong("finishPosition", 0)));
                rec.put("highestCombo", boxLong(cr == null ? 0 : Json.asLong(cr.get("highestAchievedCombo"), 0)));
            }
            // Stars are written after the rec update, so allRaces below already counts this race
            // as starred.
            rec.put("stars", boxLong(Math.max(oldStars, newStars)));
            if (first) rec.put("passedTime", boxLong(now));
            // Series complete once every race has stars - then check the season too.
            if (allRaces(g, seasonId, seriesId, series) && Json.asLong(series2.get("completedTime"), 0) == 0) {
                series2.put("completedTime", boxLong(now));
                out.set("seriesComplete", Boolean.TRUE);
                Map<String, Object> sr = rewardOf(ctx, g, series.get("completion_reward"), origin + " series");
                if (sr != null) out.set("seriesReward", sr);
                boolean all = true;
                // Whole-season completion is only checked when a series completes for the first
                // time. Series with an empty race list count as complete.
                for (Object so : Json.asList(season.get("series")))
                    all &= allRaces(g, seasonId, Json.asLong(Json.asMap(so).get("number"), 0),
                            Json.asMap(so));
                if (all && Json.asLong(season2.get("completedTime"), 0) == 0) {
                    season2.put("completedTime", boxLong(now));
                    out.set("seasonComplete", Boolean.TRUE);
                    Map<String, Object> tr = rewardOf(ctx, g, season.get("completion_reward"), origin + " season");
                    if (tr != null) out.set("seasonReward", tr);
                }
            }
        }
        return out;
    }

    /**
     * Returns null when the key does not resolve, so the caller omits the reward field instead of
     * sending an empty one.
     */
    private static Map<String, Object> rewardOf(Ctx ctx, Game g, Object key, String origin) {
        Map<String, Object> τ = ctx.data.resolve(key);
        return τ == null ? null : g.grantReward(Json.asLong(τ.get("id"), 0), origin);
    }

    /**
     * Uses the race "number" field with 0 as fallback. A race without a number is looked up as
     * race 0.
     */
    private static boolean allRaces(Game g, long season, long series, Map<String, Object> s) {
        for (Object ro : Json.asList(s.get("races")))
            if (starsOf(g, season, series, Json.asLong(Json.asMap(ro).get("number"), 0)) < 1)
                return false;
        return true;
    }

    /** CancelRace: with no active race or a matching token the active race is
     *  cleared; spent energy is not refunded. A different token is refused and
     *  the active race's token is returned. */
    static Msg cancelRace(Msg req, Ctx ctx) {
        Map<String, Object> a = active(ctx);
        long token = req.getLong("raceToken", 0);
        // With no active race, any token is accepted and the call succeeds. A mismatch returns the
        // live token so the client can resynchronise. raceTry is kept in both cases.
        if (a != null && Json.asLong(a.get("token"), -1) != token)
            return ctx.error(req, "PF.RM").set("activeRaceToken", a.get("token"));
        ctx.session.vars.remove("activeRace");
        return ctx.ok(req);
    }

    /** Season progress view: series -> seriesId -> races -> raceId ->
     *  {passedTime, stars, finishPosition, finishTime, highestCombo}.
     *  completedTime is only included when it is set. */
    static Map<String, Object> seasonView(Game g, long seasonId) {
        Map<String, Object> view = mapOf("seasonId", boxLong(seasonId));
        Map<String, Object> season = Json.asMap(progress(g).get(String.valueOf(seasonId)));
        List<Object> series = new ArrayList<Object>();
        if (season != null) {
            long sc = Json.asLong(season.get("completedTime"), 0);
            // A completedTime of 0 or less is left out of the view, not sent as 0.
            if (sc > 0) view.put("completedTime", boxLong(sc));
            Map<String, Object> seriesMap = Json.asMap(season.get("series"));
            // Series and races are listed in the stored map's iteration order, not sorted by id.
            if (seriesMap != null) for (Map.Entry<String, Object> s : seriesMap.entrySet()) {
                Map<String, Object> so = Json.asMap(s.getValue());
                Map<String, Object> sv = mapOf("seriesId", boxLong(Long.parseLong(s.getKey())));
                long sr = Json.asLong(so.get("completedTime"), 0);
                if (sr > 0) sv.put("completedTime", boxLong(sr));
                List<Object> races = new ArrayList<Object>();
                Map<String, Object> ra = Json.asMap(so.get("races"));
                if (ra != null) for (Map.Entry<String, Object> r : ra.entrySet()) {
                    Map<String, Object> rc = Json.asMap(r.getValue());
                    races.add(mapOf(
                            "raceId", boxLong(Long.parseLong(r.getKey())),
                            "passedTime", boxLong(Json.asLong(rc.get("passedTime"), 0)),
                            "stars", boxLong(Json.asLong(rc.get("stars"), 0)),
                            "finishPosition", boxLong(Json.asLong(rc.get("finishPosition"), 0)),
                            "finishTime", boxLong(Json.asLong(rc.get("finishTime"), 0)),
                            "highestCombo", boxLong(Json.asLong(rc.get("highestCombo"), 0))));
                }
                sv.put("races", races);
                series.add(sv);
            }
        }
        view.put("series", series);
        return view;
    }

    // ======================================================================
    // event schedule
    // ======================================================================

    /** Event schedule: version 1 with an empty schedule, valid for one day.
     *  haveVersion == version means the client is up to date. */
    static Msg getEventSchedule(Msg req, Ctx ctx, Game g) {
        long now = g.now();
        // g.now() is in seconds, as eventTime also assumes, so 86400 is one day.
        Map<String, Object> validity = mapOf("serverTime", boxLong(now),
                "validUntilTime", boxLong(now + 86400));
        // A missing haveVersion reads as 0 and never equals SCHEDULE_VERSION (1), so the full
        // schedule is sent.
        if (req.getLong("haveVersion", 0) == SCHEDULE_VERSION) {
            return ctx.reply(req, "NynpProfile::GetEventScheduleResponseAlreadyExists")
                      .set("validity", validity);
        }
        Map<String, Object> schedule = mapOf(
                "version", boxLong(SCHEDULE_VERSION),
                "validity", validity,
                "schedule", new ArrayList<Object>());
        return ctx.ok(req).set("schedule", schedule);
    }

    /** Maps a unix time (seconds) onto the same moment of 2021 in UTC; month,
     *  day and time of day are kept, 29 February becomes 28 February. */
    static long eventTime(long now) {
        java.util.GregorianCalendar t = new java.util.GregorianCalendar(TimeZone.getTimeZone("UTC"));
        t.setTimeInMillis(now * 1000L);
        int m = t.get(java.util.Calendar.MONTH);
        int d = t.get(java.util.Calendar.DAY_OF_MONTH);
        if (m == java.util.Calendar.FEBRUARY && d == 29) d = 28;   // 2021 is no leap year
        java.util.GregorianCalendar out = new java.util.GregorianCalendar(TimeZone.getTimeZone("UTC"));
        out.clear();
        out.set(2021, m, d, t.get(java.util.Calendar.HOUR_OF_DAY),
                t.get(java.util.Calendar.MINUTE), t.get(java.util.Calendar.SECOND));
        return out.getTimeInMillis() / 1000L;
    }

    private static boolean windowOpen(Map<String, Object> season, long t) {
        List<Object> ws = Json.asList(season.get("windows"));
        // A season without windows is always open.
        if (ws == null || ws.isEmpty()) return true;
        for (Object wo : ws) {
            Map<String, Object> w = Json.asMap(wo);
            long start = Json.asLong(w.get("start_unix"), 0), end = Json.asLong(w.get("end_unix"), 0);
            // A window needs start < end; a start of 0 means open from the beginning.
            if (start >= end) continue;
            // Both ends are inclusive. Because start < end is required, an end of 0 never opens a
            // window, even with a start of 0.
            if ((start == 0 || start <= t) && t <= end) return true;
        }
        return false;
    }

    // ======================================================================
    // clan / friend
    // ======================================================================

    /** Clan and friend handlers either return a fixed error code or an empty
     *  list under a fixed key. */
    private static void fixed(Registry r, String local, final String code) {
        // The code is captured when the handler is registered, so each request name always gets
        // the same error.
        reg(r, local, false, new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.error(req, code);
        }});
    }

    private static void list(Registry r, String local, final String key) {
        reg(r, local, false, new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            // A new empty list is created per request, so one response's list is never shared with
            // another.
            return ctx.ok(req).set(key, new ArrayList<Object>());
        }});
    }

    private static void installClan(Registry r) {
        // No clans - empty lists.
        list(r, "NynpClan::GetClanDetailsRequest", "clanDetails");
        list(r, "NynpClan::GetPendingJoinClanListRequest", "users");
        list(r, "NynpClan::GetPostsRequest", "posts");
        list(r, "NynpClan::SearchForClanRequest", "searchClanResult");
        // Clan lookups and actions are refused.
        fixed(r, "NynpClan::GetClanInfoRequest", "NE");
        fixed(r, "NynpClan::GetMemberInfoRequest", "NE");
        fixed(r, "NynpClan::CreateClanRequest", "NA");
        fixed(r, "NynpClan::SendJoinClanApplicationRequest", "NE");
        fixed(r, "NynpClan::CancelJoinClanApplicationRequest", "NE");
        fixed(r, "NynpClan::RespondToJoinClanApplicationRequest", "NE");
        fixed(r, "NynpClan::SendJoinClanInvitationRequest", "NA");
        fixed(r, "NynpClan::CancelJoinClanInvitationRequest", "NA");
        fixed(r, "NynpClan::RespondToJoinClanInvitationRequest", "NE");
        fixed(r, "NynpClan::LeaveClanRequest", "NE");
        fixed(r, "NynpClan::DismissClanRequest", "NA");
        fixed(r, "NynpClan::KickClanMemberRequest", "NA");
        fixed(r, "NynpClan::ChangeMemberRankRequest", "NA");
        fixed(r, "NynpClan::ChangeClanLogoRequest", "NA");
        fixed(r, "NynpClan::DeletePostRequest", "NA");
        // No joinable clans.
        reg(r, "NynpProfile::GetJoinableClansRequest", false, new RequestRunner() { @Override public Msg run(Msg req, Ctx ctx, Game g) {
            return ctx.ok(req).set("clanIds", new ArrayList<Object>())
                    .set("continuationToken", mapOf("seed", boxLong(1)));
        }});
    }

    private static void installFriend(Registry r) {
        // No friends - empty lists.
        list(r, "NynpFriend::GetFriendListRequest", "list");
        list(r, "NynpFriend::GetUsersPresenceStatusRequest", "userPresenceList");
        // Friend actions are refused.
        fixed(r, "NynpFriend::SendInviteRequest", "NE");
        fixed(r, "NynpFriend::RespondToInviteRequest", "NE");
        fixed(r, "NynpFriend::CancelRelationshipRequest", "NE");
    }
}
