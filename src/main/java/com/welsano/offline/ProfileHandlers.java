/*
 * Registers the offline server's handlers for account-level requests and implements them against a
 * per-session Game record: profile creation, daily login streaks, names and settings, energy and
 * free-item cooldowns, level-ups, debug grants, mail, daily and global tasks and collection
 * quests. Every handler goes through wrap, which loads the Game from the context, applies the
 * profile guard and advances energy before the request-specific code runs. Handlers read and write
 * plain maps and lists under the player, account and session records. Later requests therefore see
 * what earlier ones changed, such as mail added by dailyLogin or the task set rolled by
 * ensureDaily. Static definitions come from c.data tables, and missing or deprecated rows are
 * answered with error codes.
 */
package com.welsano.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Requests that manipulate the player's own account: profile lifecycle,
 * daily login, settings, the energy/free-item economy, mail and tasks.
 *
 * <p>Requests registered with {@code needProfile} are rejected with {@code NE}
 * unless the player record exists. {@code InitRequest} creates that record.
 */
final class ProfileHandlers {

    /** A plain request handler over the session's game object. */
    interface RequestFn {
        /**
         * Receives the request, the per-session context and the Game already resolved by wrap, and
         * returns the reply, built with c.ok or c.error.
         */
        Msg run(Msg req, Ctx c, Game g) throws Exception;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private ProfileHandlers() {}

    /**
     * Registers a request under {@code path}, optionally requiring the
     * player's profile record to exist.
     */
    private static void reg(Registry reg, String path, final boolean needProfile, final RequestFn fn) {
        // Every path gets the NynpProfile:: prefix, so "InitRequest" is registered as
        // "NynpProfile::InitRequest"; the NynpAccount handlers call reg.register directly with
        // wrap to use their own prefix.
        reg.register("NynpProfile::" + path, wrap(needProfile, fn));
    }

    /** Wraps a function into an {@link Handler} with the shared profile guard. */
    private static Handler wrap(final boolean needProfile, final RequestFn fn) {
        // The guard runs before energy is advanced. Without a profile, a guarded request returns
        // NE with nothing changed, and an unguarded one such as InitRequest reaches fn without a
        // tick, which leaves init to tick once it has created the record.
        return new Handler() {
            public Msg handle(Msg req, Ctx c) throws Exception {
                Game g = Game.of(c);
                if (needProfile && !g.exists()) return c.error(req, "NE");
                // Energy is ticked on every request that has a profile, so handlers that read or
                // spend energy see a current value without ticking it themselves.
                if (g.exists()) g.tickEnergy();
                return fn.run(req, c, g);
            }
        };
    }

    /**
     * Autoboxes to Long, so numbers stored in the JSON-style maps are Long objects whatever the
     * source expression.
     */
    static Long boxLong(long value) {
        return value;
    }

    /**
     * Shorthand that forwards alternating key and value arguments to Game.m, as in m("a", x, "b",
     * y).
     */
    static Map<String, Object> m(Object... pairs) {
        return Game.m(pairs);
    }

    /**
     * Binds every request path to its handler. The loop over entrySections adds one Add and one
     * Destroy handler per item kind.
     */
    static void install(Registry reg) {
        reg(reg, "InitRequest", false, new RequestFn() { public Msg run(Msg r, Ctx c, Game g) { return init(r, c, g); } });
        reg(reg, "GetPlayerProfileRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // includeInventory defaults to false, so the inventory is attached only when the
                // client asks for it.
                Msg m = c.ok(r).set("profile", g.profileView());
                if (r.getBool("includeInventory", false)) m.set("inventory", g.inventory());
                return m;
            }
        });
        reg(reg, "DailyReInitRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // dailyLogin runs before ensureDaily, in the same order as init, so a day change
                // rolls both the login streak and the daily task set in one request.
                Map<String, Object> dl = dailyLogin(g);
                ensureDaily(g);
                return c.ok(r).set("dailyLogin", dl)
                        .set("dailyTasks", g.list(g.tasks(), "daily"))
                        .set("freeItemRewards", freeStatus(g));
            }
        });
        reg(reg, "FakeDailyLoginStateRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // Writes the same count into the stored streak (dailyState.consecutive) and into
                // the last view (dailyLogin.consecutiveDays). A same-day re-login then echoes it,
                // and the next day's login continues from it plus one.
                long days = r.getLong("consecutiveDays", 0);
                Log.w("dev request FakeDailyLoginState consecutiveDays=" + days);
                Store.map(g.player(), "dailyState").put("consecutive", boxLong(days));
                Store.map(g.player(), "dailyLogin").put("consecutiveDays", boxLong(days));
                return c.ok(r);
            }
        });
        reg(reg, "ResetPromoLoginRewardRequest", true, new RequestFn() {
            // Acknowledged without touching any state.
            public Msg run(Msg r, Ctx c, Game g) { Log.w("dev request ResetPromoLoginReward ignored"); return c.ok(r); }
        });
        reg(reg, "SetNickNameRequest", true, new RequestFn() { public Msg run(Msg r, Ctx c, Game g) { return setNick(r, c, g); } });
        reg(reg, "ChangeNickNameRequest", true, new RequestFn() { public Msg run(Msg r, Ctx c, Game g) { return changeNick(r, c, g); } });
        reg(reg, "SetPrivacyOptionsRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // clearFlags is applied before setFlags, so a bit present in both ends up set.
                // Example: stored 0b0110, clear 0b0100 and set 0b0001 give 0b0011 = 3.
                long f = Json.asLong(g.account().get("privacyOptions"), 0), clear = r.getLong("clearFlags", 0), set = r.getLong("setFlags", 0);
                // The 0xFFFFFFFF mask keeps the result in the unsigned 32-bit range; for example,
                // a setFlags of -1 stores 4294967295.
                g.account().put("privacyOptions", boxLong(((f & ~clear) | set) & 0xFFFFFFFFL));
                return c.ok(r);
            }
        });
        reg(reg, "SetPreferredLanguageRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                String lang = r.getStr("preferredLanguage", null);
                Map<String, Object> a = g.account();
                // A missing preferredLanguage field removes the stored value instead of writing
                // null.
                if (lang == null) a.remove("preferredLanguage"); else a.put("preferredLanguage", lang);
                return c.ok(r);
            }
        });
        reg(reg, "UpdateTutorialStateRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // Only state1 and state2 are touched, and other keys in add or remove are ignored.
                // As with privacy options, removal bits are cleared before add bits are set, but
                // here the values are not masked.
                Map<String, Object> t = Store.map(g.session(), "tutorial");
                Map<String, Object> rm = r.getMap("remove"), add = r.getMap("add");
                for (String key : new String[]{"state1", "state2"}) {
                    long v = Json.asLong(t.get(key), 0);
                    if (rm != null) v &= ~Json.asLong(rm.get(key), 0);
                    if (add != null) v |= Json.asLong(add.get(key), 0);
                    t.put(key, boxLong(v));
                }
                return c.ok(r);
            }
        });

        // one-device semantics: a lookup only "finds" the single account on the
        // device, and only when the probe carries its backend id or its name.
        reg.register("NynpAccount::LookupAccountRequest", wrap(false, new RequestFn() {
            // hit becomes true if any probed backend id equals the store's backendUserId, or if
            // any probed name equals the current nickname ignoring case. The reply then lists the
            // one local account id; otherwise the list is empty.
            public Msg run(Msg r, Ctx c, Game g) {
                List<Object> ids = new ArrayList<Object>();
                boolean hit = false;
                for (Object b : r.getList("backendUserIds")) {
                    if (Json.asLong(b, -1) == c.store.backendUserId()) hit = true;
                }
                // Without a profile, or with the empty default nickname, name is empty and the
                // name loop can never hit, so only a backend id match can succeed.
                String name = g.exists() ? Json.asStr(Json.asMap(g.account().get("name")).get("nickName"), "") : "";
                for (Object n : r.getList("userNames")) {
                    if (name.length() > 0 && name.equalsIgnoreCase(Json.asStr(n, ""))) hit = true;
                }
                if (hit) ids.add(boxLong(c.store.accountUserId()));
                return c.ok(r).set("userIds", ids);
            }
        }));
        reg.register("NynpAccount::SoftDeleteAccountRequest", wrap(false, new RequestFn() {
            // Unguarded, so it answers NA whether or not a profile exists.
            public Msg run(Msg r, Ctx c, Game g) { Log.w("SoftDeleteAccount refused (offline)"); return c.error(r, "NA"); }
        }));
        reg(reg, "DebugDeleteProfileRequest", false, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) { Log.w("DebugDeleteProfile refused"); return c.error(r, "NA"); }
        });
        reg(reg, "GetUserDetailsRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                List<Object> out = new ArrayList<Object>();
                // Always a one-element list describing the local account; the request's contents
                // are not read.
                out.add(m("name", g.account().get("name"), "privacyOptions", g.account().get("privacyOptions")));
                return c.ok(r).set("userDetails", out);
            }
        });
        reg(reg, "SearchProfileRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // Both sides are lowercased, and non-exact mode uses contains, so an empty query
                // matches any non-empty name. Example: the query "ACE" finds the nickname "Racer"
                // because "racer" contains "ace".
                String q = r.getStr("nickName", "").toLowerCase();
                String name = Json.asStr(Json.asMap(g.account().get("name")).get("nickName"), "");
                boolean exact = r.getBool("exactMatch", false);
                List<Object> res = new ArrayList<Object>();
                // An empty nickname, which createProfile sets as the default, is never returned,
                // even for an empty exact query.
                if (name.length() > 0) {
                    String low = name.toLowerCase();
                    boolean match = exact ? low.equals(q) : low.contains(q);
                    if (match) res.add(m("userId", boxLong(c.store.accountUserId()), "nickName", g.account().get("name")));
                }
                return c.ok(r).set("profileResults", res);
            }
        });
        reg(reg, "GetProfileNameRequest", true, new RequestFn() {
            // Returns the stored name map as-is, without reading any ids from the request.
            public Msg run(Msg r, Ctx c, Game g) { return c.ok(r).set("name", g.account().get("name")); }
        });
        reg(reg, "GetProfileNamesRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // A one-element list holding the local name, whatever names the request asks for.
                List<Object> n = new ArrayList<Object>(); n.add(g.account().get("name"));
                return c.ok(r).set("names", n);
            }
        });
        reg(reg, "GetLeaderboardIdRequest", false, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // Unguarded and stateless: the id depends only on the JSON text of the leaderboard
                // field, so equal text always yields the same id.
                String key = Json.write(r.get("leaderboard"));
                // Masking with 0x7FFFFFFF drops the sign, and OR 1 makes the id odd and never
                // zero. Example: hashCode 4 gives 5, and hashCode -5 gives 2147483643.
                long id = (key.hashCode() & 0x7FFFFFFFL) | 1;
                // readOnly is always true in this reply.
                return c.ok(r).set("id", boxLong(id)).set("readOnly", Boolean.TRUE);
            }
        });

        reg(reg, "FillEnergyRequest", true, new RequestFn() { public Msg run(Msg r, Ctx c, Game g) { return fillEnergy(r, c, g); } });
        reg(reg, "BuyEnergyRefillRequest", true, new RequestFn() { public Msg run(Msg r, Ctx c, Game g) { return buyRefill(r, c, g); } });
        reg(reg, "FreeEnergyRefillRequest", true, new RequestFn() { public Msg run(Msg r, Ctx c, Game g) { return freeRefill(r, c, g); } });
        reg(reg, "ClaimFreeRewardRequest", true, new RequestFn() { public Msg run(Msg r, Ctx c, Game g) { return claimFree(r, c, g); } });
        reg(reg, "GetFreeItemStatusRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) { return c.ok(r).set("freeItemRewards", freeStatus(g)); }
        });
        reg(reg, "ResetFreeItemTimersRequest", true, new RequestFn() {
            // Clearing removes every cooldown record. freeStatus then recreates fresh entries with
            // lastUse 0, so every listed free item becomes usable at once.
            public Msg run(Msg r, Ctx c, Game g) { Log.w("dev request ResetFreeItemTimers"); g.freeItems().clear(); return c.ok(r).set("freeItemRewards", freeStatus(g)); }
        });
        reg(reg, "GmResetFreeItemTimersRequest", true, new RequestFn() {
            // Performs the same reset without returning status; entries reappear when they are
            // next looked up.
            public Msg run(Msg r, Ctx c, Game g) { Log.w("dev request GmResetFreeItemTimers"); g.freeItems().clear(); return c.ok(r); }
        });
        reg(reg, "AddXpRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // xp defaults to 0 and is passed to addXp as given; the reply echoes the requested
                // value.
                long xp = r.getLong("xp", 0);
                Log.w("AddXp request xp=" + xp + " (debug/tutorial path?)");
                g.addXp(xp);
                return c.ok(r).set("xpAdded", boxLong(xp));
            }
        });
        reg(reg, "LevelUpRequest", true, new RequestFn() { public Msg run(Msg r, Ctx c, Game g) { return levelUp(r, c, g); } });

        reg(reg, "AddCashRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // Works in two passes. Every currency code is checked with Game.curIdx first, so
                // an unknown code returns IA before any amount is added, and the grant is
                // all-or-nothing.
                for (Object o : r.getList("currencies")) {
                    if (Game.curIdx(Json.asStr(Json.asMap(o).get("currency"), "")) < 0) return c.error(r, "IA");
                }
                for (Object o : r.getList("currencies")) {
                    Map<String, Object> i = Json.asMap(o);
                    Log.w("AddCash " + i.get("currency") + " +" + i.get("amount"));
                    g.add(Json.asStr(i.get("currency"), ""), Json.asLong(i.get("amount"), 0));
                }
                return c.ok(r);
            }
        });

        // Each pair holds a request-name fragment and an inventory section; for example, {"Color",
        // "colors"} registers AddColorRequest and DestroyColorRequest over the colors section.
        String[][] entrySections = {
                {"MoneyToken", "moneyTokens"}, {"Color", "colors"}, {"Pattern", "patterns"},
                {"Livery", "liveries"}, {"Part", "parts"}, {"Rune", "runes"}, {"Lootbox", "lootboxes"}};
        // The loop variable is final so the anonymous handlers can capture it; each pass registers
        // two handlers, fourteen in all.
        for (final String[] e : entrySections) {
            reg(reg, "Add" + e[0] + "Request", true, new RequestFn() {
                public Msg run(Msg r, Ctx c, Game g) {
                    for (Object o : r.getList("items")) {
                        Map<String, Object> i = Json.asMap(o);
                        Log.w("Add " + e[1] + " " + i.get("entityId") + " x" + i.get("count"));
                        // A missing count defaults to 1 and a missing entityId to 0.
                        g.addItem(e[1], Json.asLong(i.get("entityId"), 0), Json.asLong(i.get("count"), 1));
                    }
                    return c.ok(r);
                }
            });
            reg(reg, "Destroy" + e[0] + "Request", true, new RequestFn() {
                public Msg run(Msg r, Ctx c, Game g) {
                    for (Object o : r.getList("items")) {
                        Map<String, Object> i = Json.asMap(o);
                        // Stock is checked for every listed item before any removal, so a short
                        // entry returns PF.IM and leaves the inventory unchanged.
                        if (g.itemCount(e[1], Json.asLong(i.get("entityId"), 0)) < Json.asLong(i.get("count"), 1))
                            return c.error(r, "PF.IM");
                    }
                    for (Object o : r.getList("items")) {
                        Map<String, Object> i = Json.asMap(o);
                        Log.w("Destroy " + e[1] + " " + i.get("entityId") + " x" + i.get("count"));
                        g.removeItem(e[1], Json.asLong(i.get("entityId"), 0), Json.asLong(i.get("count"), 1));
                    }
                    return c.ok(r);
                }
            });
        }
        reg(reg, "CheatRewardRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                long rid = r.getLong("rewardId", 0);
                Log.w("CheatReward " + rid);
                // A null result from grantReward is reported as IA; otherwise the granted view is
                // returned under reward.
                Map<String, Object> granted = g.grantReward(rid, "cheat");
                if (granted == null) return c.error(r, "IA");
                return c.ok(r).set("reward", granted);
            }
        });
        reg(reg, "CheatVehicleLevelRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                Log.w("CheatVehicleLevel ignored " + r);
                // Only checks that the vehicle exists (PF.VM otherwise). No level changes, and
                // finishTime is set to the current time.
                if (g.findVehicle(r.getLong("vehicleInstanceId", -1)) == null) return c.error(r, "PF.VM");
                return c.ok(r).set("finishTime", boxLong(g.now()));
            }
        });
        reg(reg, "CheatLeaguePointsRequest", true, new RequestFn() {
            // Logged and acknowledged; no points change.
            public Msg run(Msg r, Ctx c, Game g) { Log.w("CheatLeaguePoints ignored " + r); return c.ok(r); }
        });

        // ---- mailbox ----
        reg(reg, "GetMailCountRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // Expiry runs first, so both counts exclude messages past the retention window.
                // unclaimedCount counts messages whose retrieved stamp is 0; mailRead is not
                // consulted.
                expireMail(g);
                long unread = 0;
                for (Object o : g.mail()) {
                    if (Json.asLong(Json.asMap(o).get("retrieved"), 0) == 0) unread++;
                }
                return c.ok(r).set("totalCount", boxLong(g.mail().size())).set("unclaimedCount", boxLong(unread));
            }
        });
        reg(reg, "GetMailListRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                expireMail(g);
                // Without includeClaimed, only messages with retrieved 0 are listed; with it,
                // every non-expired message is listed.
                boolean all = r.getBool("includeClaimed", false);
                List<Object> list = new ArrayList<Object>();
                for (Object o : g.mail()) {
                    if (all || Json.asLong(Json.asMap(o).get("retrieved"), 0) == 0) list.add(o);
                }
                return c.ok(r).set("messages", list);
            }
        });
        reg(reg, "MarkMailReadRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // setRead defaults to true and stores the current time, while false stores 0 and
                // marks the message unread again. Unknown ids are skipped silently, and no expiry
                // runs here.
                boolean read = r.getBool("setRead", true);
                for (Object o : r.getList("mailIds")) {
                    Map<String, Object> mail = findMail(g, Json.asLong(o, -1));
                    if (mail != null) mail.put("mailRead", boxLong(read ? g.now() : 0));
                }
                return c.ok(r);
            }
        });
        reg(reg, "CollectMailRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // The order matters. Expiry first makes an expired message answer NE, the
                // retrieved check makes a second collect answer AE, and the contents are collected
                // before the retrieved stamp is written.
                expireMail(g);
                Map<String, Object> mail = findMail(g, r.getLong("mailId", -1));
                if (mail == null) return c.error(r, "NE");
                if (Json.asLong(mail.get("retrieved"), 0) != 0) return c.error(r, "AE");
                Map<String, Object> contents = g.collectContents(Json.asMap(mail.get("contents")));
                mail.put("retrieved", boxLong(g.now()));
                // Collecting also marks an unread message read, keeping an earlier read time if
                // one exists.
                if (Json.asLong(mail.get("mailRead"), 0) == 0) mail.put("mailRead", boxLong(g.now()));
                return c.ok(r).set("contents", contents);
            }
        });

        // ---- tasks ----
        reg(reg, "GetTaskProgressRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                Map<String, Object> tasks = new LinkedHashMap<String, Object>();
                // earliestLastUpdate 0 turns the time filter off, and includeClosed keeps CL
                // tasks. Each list appears only when its include flag is true.
                long since = r.getLong("earliestLastUpdate", 0);
                boolean all = r.getBool("includeClosed", false);
                // globalTasks may append progress entries for newly seen definitions, so this read
                // can grow the stored list.
                if (r.getBool("includeGlobal", false)) tasks.put("global", filterTasks(globalTasks(g), all, since));
                if (r.getBool("includeDaily", false)) {
                    ensureDaily(g);
                    tasks.put("daily", filterTasks(g.list(g.tasks(), "daily"), all, since));
                }
                return c.ok(r).set("tasks", tasks);
            }
        });
        reg(reg, "ProgressDailyTaskRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                ensureDaily(g);
                // Only tasks in today's rolled set can progress; a task id outside that set gives
                // AP.TM even if its definition exists.
                Map<String, Object> task = findTask(g.list(g.tasks(), "daily"), r.getLong("taskId", -1));
                if (task == null) return c.error(r, "AP.TM");
                Map<String, Object> upd = r.getMap("update");
                if (upd == null) return c.error(r, "IA");
                // The change kind defaults to "AD" and delta to 0. applyUpdate is given the stored
                // task map itself, and that same map is returned as progress.
                g.applyUpdate(task, Json.asStr(upd.get("change"), "AD"), Json.asLong(upd.get("delta"), 0));
                return c.ok(r).set("progress", task);
            }
        });
        reg(reg, "ProgressGlobalTaskRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // globalTask rejects unknown or deprecated definitions before creating any
                // progress, so those ids answer AP.TM.
                Map<String, Object> task = globalTask(g, r.getLong("taskId", -1));
                if (task == null) return c.error(r, "AP.TM");
                Map<String, Object> upd = r.getMap("update");
                if (upd == null) return c.error(r, "IA");
                g.applyUpdate(task, Json.asStr(upd.get("change"), "AD"), Json.asLong(upd.get("delta"), 0));
                return c.ok(r).set("progress", task);
            }
        });
        reg(reg, "SkipDailyTaskRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                ensureDaily(g);
                long tid = r.getLong("taskId", -1);
                Map<String, Object> task = findTask(g.list(g.tasks(), "daily"), tid);
                // Both the rolled task and its DailyTaskEntity definition must exist. The skip
                // price is read from f_48, and a missing value (default -1) gives IA.
                Map<String, Object> def = c.data.byId("DailyTaskEntity", tid);
                if (task == null || def == null) return c.error(r, "AP.TM");
                long cost = Json.asLong(def.get("f_48"), -1);
                if (cost < 0) return c.error(r, "IA");
                // Payment is taken before skip changes the task; if pay fails, its error message
                // is returned and the task stays as it was.
                Game.Pay pay = g.pay(r, new long[]{-1, cost, -1, -1, -1}, 0);
                if (!pay.ok()) return pay.error;
                skip(g, task);
                return c.ok(r).set("progress", task).set("payment", pay.payment);
            }
        });
        reg(reg, "SkipGlobalTaskRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                Map<String, Object> task = globalTask(g, r.getLong("taskId", -1));
                if (task == null) return c.error(r, "AP.TM");
                // Unlike the daily skip, no price array is passed here.
                Game.Pay pay = g.pay(r, null, 0);
                if (!pay.ok()) return pay.error;
                skip(g, task);
                return c.ok(r).set("progress", task).set("payment", pay.payment);
            }
        });
        reg(reg, "CloseGlobalTaskRequest", true, new RequestFn() {
            // The four close requests share closeOne and closeMulti; the boolean selects the daily
            // list and DailyTaskEntity rewards (true) or the global ones (false).
            public Msg run(Msg r, Ctx c, Game g) { return closeOne(r, c, g, false); }
        });
        reg(reg, "CloseGlobalTaskMultiRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) { return closeMulti(r, c, g, false); }
        });
        reg(reg, "CloseDailyTaskRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) { return closeOne(r, c, g, true); }
        });
        reg(reg, "CloseDailyTaskMultiRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) { return closeMulti(r, c, g, true); }
        });
        reg(reg, "ClaimRewardAllDailyTasksRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                ensureDaily(g);
                // The bonus can be claimed once per rolled day. dailyAllClaimedDay records the day
                // of the claim, and ensureDaily resets it to -1 when it rolls a new set.
                long day = Game.dayOf(g.now());
                List<Object> tasks = g.list(g.tasks(), "daily");
                if (tasks.isEmpty()) return c.error(r, "NE");
                if (Json.asLong(g.player().get("dailyAllClaimedDay"), -1) == day) return c.error(r, "AE");
                // Every task in today's set must be closed (CL); a single FI or open task returns
                // AP.TM.
                for (Object o : tasks) {
                    if (!"CL".equals(Json.asMap(o).get("state"))) return c.error(r, "AP.TM");
                }
                // The claim day is stored before the reward is granted, so a null grant still uses
                // up the day's claim.
                g.player().put("dailyAllClaimedDay", boxLong(day));
                // The reward id comes from the DAILY_TASKS_ALL_REWARD_ID setting, with a built-in
                // default; the reply carries reward only when the grant returns a view.
                Map<String, Object> granted = g.grantReward(g.cfg("DAILY_TASKS_ALL_REWARD_ID", 67109408L), "daily all");
                Msg m = c.ok(r);
                if (granted != null) m.set("reward", granted);
                return m;
            }
        });

        // ---- collection quests ----
        reg(reg, "GetActiveCollectionQuestProgressRequest", true, new RequestFn() {
            // activeQuests creates progress records for open quests it has not seen yet, so this
            // read can add entries.
            public Msg run(Msg r, Ctx c, Game g) { return c.ok(r).set("questProgress", activeQuests(c, g)); }
        });
        reg(reg, "ProgressCollectionQuestTaskRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) { return progressQuest(r, c, g); }
        });
        reg(reg, "GetCommercePackageListRequest", true, new RequestFn() {
            public Msg run(Msg r, Ctx c, Game g) {
                // The catalogue is a fixed empty list at version 1. A client that already has
                // version 1 gets AE; any other haveVersion gets the empty list.
                if (r.getLong("haveVersion", 0) == 1) return c.error(r, "AE");
                return c.ok(r).set("version", boxLong(1)).set("packages", new ArrayList<Object>());
            }
        });
    }

    /* ============================================================ profile */

    static Msg init(Msg req, Ctx c, Game g) {
        // created is captured before createProfile runs, because exists() becomes true afterwards
        // and newProfile must report the state on entry.
        boolean created = !g.exists();
        if (created) createProfile(c, g);
        // wrap skipped the tick for a missing profile, so it happens here once the energy record
        // exists; for an existing profile it runs a second time in the same request.
        g.tickEnergy();
        Map<String, Object> dl = dailyLogin(g);
        ensureDaily(g);
        // The last-login time is stamped after the daily-login update, which works from dailyState
        // and not from this field.
        g.session().put("loginLastTime", boxLong(g.now()));
        // Global tasks are sent without closed ones and daily tasks with them; neither list is
        // time-filtered.
        Map<String, Object> tasks = m(
                "global", filterTasks(globalTasks(g), false, 0),
                "daily", filterTasks(g.list(g.tasks(), "daily"), true, 0));
        return c.ok(req)
                .set("newProfile", created)
                .set("profile", g.profileView())
                .set("dailyLogin", dl)
                .set("tasks", tasks)
                .set("questProgress", activeQuests(c, g))
                .set("freeItemRewards", freeStatus(g));
    }

    /**
     * Builds the initial per-player records: a default empty name, starting
     * energy and currencies and every inventory section. Money tokens flagged
     * as FTUE in the catalogue are granted once.
     */
    static void createProfile(Ctx c, Game g) {
        // The account and session maps are built first and stored together under player.profile;
        // inventory sections, currencies and starter tokens are then seeded through Game.
        long t = g.now();
        Map<String, Object> acc = m(
                "name", m("nickName", "", "defaultName", true),
                "nickNameChanges", boxLong(0),
                "nickNameFrozen", Boolean.FALSE,
                "createTime", boxLong(t),
                "privacyOptions", boxLong(0));
        // Starting energy is also the starting maximum, so with the default of 60 a new player has
        // 60 of 60.
        long energy = g.cfg("DEFAULT_GAME_ENERGY", 60L);
        Map<String, Object> ses = m(
                "changeCount", boxLong(0), "xp", boxLong(0), "level", boxLong(1),
                "currencies", new ArrayList<Object>(),
                "energy", m("energy", boxLong(energy),
                        "time", boxLong(t), "maximum", boxLong(energy),
                        "unlimited", boxLong(0)),
                "tutorial", m("state1", boxLong(0), "state2", boxLong(0)),
                "loginLastTime", boxLong(t));
        g.player().put("profile", m("account", acc, "session", ses));
        Map<String, Object> inv = g.inventory();
        // The return values are unused, so these calls run only for their effect on the inventory
        // record. There is one call per section, including vehicles, which has no Add or Destroy
        // request.
        for (String k : new String[]{"moneyTokens", "colors", "patterns", "liveries", "parts", "runes", "lootboxes", "vehicles"}) {
            g.list(inv, k);
        }
        g.currencyView();
        // With the defaults, a new player starts with 100 coins and 20 diamonds.
        g.add("CO", g.cfg("DEFAULT_COINS", 100L));
        g.add("DI", g.cfg("DEFAULT_DIAMONDS", 20L));
        // starter money tokens flagged is_ftue
        for (Map<String, Object> tk : c.data.table("MoneyTokenEntity")) {
            // Only rows whose is_ftue is exactly Boolean.TRUE count, and one token is granted per
            // flagged row.
            if (Boolean.TRUE.equals(tk.get("is_ftue"))) {
                g.addItem("moneyTokens", Json.asLong(tk.get("id"), 0), 1);
            }
        }
        // As with the inventory sections, the results of these calls are unused.
        g.list(g.player(), "mail");
        g.list(g.player(), "questProgress");
        g.list(g.player(), "freeItemRewards");
        Log.i("new profile created");
    }

    /* --------------------------------------------------------- daily login */

    /**
     * Advances the daily-login state for today (days since epoch) and returns
     * the {@code dailyLogin} view. Logging in on the next day continues the
     * consecutive count; a gap resets it to one and records the missed days;
     * only the first login of a day stamps the daily reward into the mailbox
     * and {@code dailyLogin}.
     */
    static Map<String, Object> dailyLogin(Game g) {
        // dailyState holds the streak (firstDay, lastDay, consecutive), and player.dailyLogin
        // holds the last view returned; both must be present to continue a streak.
        Map<String, Object> ds = Store.map(g.player(), "dailyState");
        Map<String, Object> stored = Json.asMap(g.player().get("dailyLogin"));
        long now = g.now(), today = Game.dayOf(now);
        Map<String, Object> dl;
        boolean first;
        // If either record is missing, the streak starts over at day 1 in mode FL. Example: today
        // 20000 gives nextDayStartTime (20000 + 1) * 86400 = 1728086400.
        if (ds.isEmpty() || stored == null) {
            ds.put("firstDay", boxLong(today));
            ds.put("lastDay", boxLong(today));
            ds.put("consecutive", boxLong(1));
            dl = m("loginTime", boxLong(now), "mode", "FL", "dayNumber", boxLong(1),
                    "nextDayStartTime", boxLong((today + 1) * 86400L),
                    "consecutiveDays", boxLong(1), "firstLoginOfDay", Boolean.TRUE,
                    "brokenDays", boxLong(0), "previousLoginTime", boxLong(0),
                    "previousDayNumber", boxLong(0), "previousConsecutiveDays", boxLong(0));
            first = true;
        } else {
            // Missing fields fall back to today or to 1 rather than failing.
            long last = Json.asLong(ds.get("lastDay"), today);
            long first0 = Json.asLong(ds.get("firstDay"), today);
            long consec = Json.asLong(ds.get("consecutive"), 1);
            long dayNumber = Json.asLong(stored.get("dayNumber"), 1);
            // The previous view is copied and its reward removed, so only the first login of a day
            // carries a reward.
            dl = new LinkedHashMap<String, Object>(stored);
            dl.remove("reward");
            // On the same day (SA) or a day before the last recorded one (BA), the view is
            // refreshed but lastDay, the streak and dayNumber stay. nextDayStartTime follows
            // lastDay, not today.
            if (today <= last) {
                dl.put("mode", today == last ? "SA" : "BA");
                dl.put("firstLoginOfDay", Boolean.FALSE);
                dl.put("loginTime", boxLong(now));
                dl.put("nextDayStartTime", boxLong((last + 1) * 86400L));
                dl.put("consecutiveDays", boxLong(consec));
                first = false;
            } else {
                // dayNumber counts calendar days since firstDay, gaps included, while
                // consecutiveDays counts the unbroken run. Example: firstDay 100, lastDay 104,
                // consecutive 5 and today 107 give dayNumber 8, mode SK, brokenDays 2 and
                // consecutiveDays 1; today 105 would give CE with 6 and brokenDays 0.
                long day = today - first0 + 1;
                boolean consecutive = today == last + 1;
                dl = m("loginTime", boxLong(now),
                        "mode", consecutive ? "CE" : "SK",
                        "dayNumber", boxLong(day),
                        "nextDayStartTime", boxLong((today + 1) * 86400L),
                        "consecutiveDays", boxLong(consecutive ? consec + 1 : 1),
                        "firstLoginOfDay", Boolean.TRUE,
                        "brokenDays", boxLong(consecutive ? 0 : today - last - 1),
                        "previousLoginTime", stored.get("loginTime"),
                        "previousDayNumber", boxLong(dayNumber),
                        "previousConsecutiveDays", boxLong(consec));
                // Only this branch moves lastDay forward and saves the new streak into dailyState.
                ds.put("lastDay", boxLong(today));
                ds.put("consecutive", dl.get("consecutiveDays"));
                first = true;
            }
        }
        // 28-entry reward cycle, plus the matching mail message on first login
        long dayNum = (Json.asLong(dl.get("dayNumber"), 1) - 1) % 28 + 1;
        dl.put("rewardDayNumber", boxLong(dayNum));
        if (first) {
            // The first DailyLoginEntity row with a matching day is used, and the loop stops
            // there. If no row matches, or its reward does not resolve, no mail is added and dl
            // carries no reward.
            for (Map<String, Object> row : g.ctx().data.table("DailyLoginEntity")) {
                if (Json.asLong(row.get("day"), -1) == dayNum) {
                    Map<String, Object> rw = g.ctx().data.resolve(row.get("reward"));
                    if (rw != null) {
                        // The reward is delivered as a DL mail message; dl carries the reward id
                        // together with Game.copy of that message.
                        Map<String, Object> mail = g.addMail("DL", g.mailContentsOf(Json.asLong(rw.get("id"), 0)));
                        dl.put("reward", m("rewardId", rw.get("id"), "mailMessage", Game.copy(mail)));
                    }
                    break;
                }
            }
        }
        // The view is saved so that the next call can copy it and read its loginTime and
        // dayNumber.
        g.player().put("dailyLogin", dl);
        return dl;
    }

    /* ----------------------------------------------------------- profile ui */

    /** 1..20 characters, no surrounding whitespace, no control characters. */
    static boolean validName(String nick) {
        // Comparing with the trimmed form rejects leading or trailing whitespace, and length is
        // counted in UTF-16 chars. Example: "Ace" passes, " Ace" fails, "A\tB" fails on the
        // control character, and any 21-char name fails.
        if (nick == null) return false;
        String t = nick.trim();
        if (t.length() < 1 || t.length() > 20 || !t.equals(nick)) return false;
        for (int i = 0; i < t.length(); i++) {
            if (Character.isISOControl(t.charAt(i))) return false;
        }
        return true;
    }

    /** First (free) name set is only allowed while the name is still the default one. */
    static Msg setNick(Msg req, Ctx c, Game g) {
        // Frozen names are checked first and then the default flag, so only the first name set on
        // a fresh profile passes. That set is free and does not count toward nickNameChanges.
        Map<String, Object> name = Store.map(g.account(), "name");
        if (Boolean.TRUE.equals(g.account().get("nickNameFrozen"))) return c.error(req, "NA");
        if (!Boolean.TRUE.equals(name.get("defaultName"))) return c.error(req, "NA");
        String nick = req.getStr("nickName", "");
        if (!validName(nick)) return c.error(req, "IN");
        name.put("nickName", nick);
        name.put("defaultName", Boolean.FALSE);
        return c.ok(req);
    }

    /** Renames: the first CHANGE_NICKNAME_FREE_CHANGES changes are free, afterwards diamonds are charged. */
    static Msg changeNick(Msg req, Ctx c, Game g) {
        Map<String, Object> name = Store.map(g.account(), "name");
        if (Boolean.TRUE.equals(g.account().get("nickNameFrozen"))) return c.error(req, "NA");
        String nick = req.getStr("nickName", "");
        if (!validName(nick)) return c.error(req, "IN");
        // A name equal to the current one (case-sensitive) gives DN before any payment.
        if (nick.equals(name.get("nickName"))) return c.error(req, "DN");
        long changes = Json.asLong(g.account().get("nickNameChanges"), 0);
        // With the defaults, change 0 is free and each later change costs 20 diamonds, because the
        // test is changes < free with free = 1.
        long free = g.cfg("CHANGE_NICKNAME_FREE_CHANGES", 1);
        Map<String, Object> payment;
        if (changes < free) {
            payment = g.noPayment();
        } else {
            // Payment is attempted before the name is written, so a failed payment leaves both the
            // name and the counter unchanged.
            Game.Pay pay = g.pay(req, new long[]{-1, g.cfg("CHANGE_NICKNAME_COST_DIAMONDS", 20), -1, -1, -1}, 0);
            if (!pay.ok()) return pay.error;
            payment = pay.payment;
        }
        name.put("nickName", nick);
        name.put("defaultName", Boolean.FALSE);
        // The counter advances for free and paid changes alike.
        g.account().put("nickNameChanges", boxLong(changes + 1));
        return c.ok(req).set("payment", payment);
    }

    /* ----------------------------------------------------------- energy */

    /** Debug "fill energy": sets energy and unlimited-until when given, and rewinds the refill clock by pastUpdate. */
    static Msg fillEnergy(Msg req, Ctx c, Game g) {
        Log.w("FillEnergy request " + req);
        Map<String, Object> e = g.energyRow();
        long energy = req.getLong("energy", 0);
        long unlimited = req.getLong("unlimitedUntil", 0);
        long past = req.getLong("pastUpdate", 0);
        // energy and unlimitedUntil are overwritten only when positive, so 0 or a missing field
        // leaves them as they are; energy is not limited to the maximum.
        if (energy > 0) e.put("energy", boxLong(energy));
        if (unlimited > 0) e.put("unlimited", boxLong(unlimited));
        // The refill clock is set back by pastUpdate and clamped at 0. Example: now 1000 and
        // pastUpdate 300 store time 700; pastUpdate 5000 stores 0.
        e.put("time", boxLong(Math.max(0, g.now() - past)));
        return c.ok(req).set("energy", g.energyView());
    }

    /** Refills to the maximum; the price is proportional to the missing energy. */
    static Msg buyRefill(Msg req, Ctx c, Game g) {
        long max = g.maxEnergy();
        long stored = Json.asLong(g.energyRow().get("energy"), 0);
        // current is the client's claimed energy clamped to 0..max, or the stored value when the
        // field is absent; stored is the server value used for the full-tank check.
        long current = Math.max(0, Math.min(max, req.getLong("currentEnergy", stored)));
        // A full tank is refused with PF.FU unless unlimited energy is active.
        if (!g.unlimited() && stored >= max) return c.error(req, "PF.FU");
        long fullPrice = g.cfg("ENERGY_REFILL_COST_DIAMONDS", 20);
        // Both prices are ceiling divisions of the missing share of fullPrice. Example: max 60 and
        // price 20 with current 45 give (15*20 + 59)/60 = 5, and stored 40 gives (20*20 + 59)/60 =
        // 7.
        long restore = ((max - current) * fullPrice + max - 1) / max;
        long storedRestore = ((max - stored) * fullPrice + max - 1) / max;
        long price = -1;
        // Looks for a DI amount in the request's payment.price.currencies. price stays -1 when
        // none is found, and the last DI entry wins.
        Map<String, Object> price0 = req.getMap("payment");
        if (price0 != null) {
            Map<String, Object> pm = Json.asMap(price0.get("price"));
            if (pm != null) {
                for (Object o : Json.asList(pm.get("currencies")) == null ? new ArrayList<Object>() : Json.asList(pm.get("currencies"))) {
                    Map<String, Object> l = Json.asMap(o);
                    if ("DI".equals(l.get("currency"))) price = Json.asLong(l.get("amount"), -1);
                }
            }
        }
        // If the client's DI amount equals the server-side storedRestore, that price is charged;
        // otherwise the price from the clamped current energy is charged. Only the second slot
        // carries a cost, and the other slots are -1.
        Game.Pay pay = g.pay(req, new long[]{-1, price == storedRestore ? storedRestore : restore, -1, -1, -1}, 0);
        if (!pay.ok()) return pay.error;
        // Energy is filled only after payment succeeds.
        g.setEnergy(max);
        return c.ok(req).set("payment", pay.payment).set("energy", g.energyView());
    }

    /* ---------------------------------------------------------- free items */

    static Map<String, Object> freeRow(Ctx c, long freeItemId) {
        Map<String, Object> row = c.data.byId("FreeItemEntity", freeItemId);
        // Rows named TestFreeReward are treated like missing rows, so they never appear in status
        // and requests for them answer IA.
        return (row == null || "TestFreeReward".equals(row.get("name"))) ? null : row;
    }

    static Map<String, Object> freeEntry(Game g, long freeItemId) {
        // Get-or-create: the first lookup of an id appends a record with lastUse 0 and totalUses 0
        // to the stored list, so merely reading status creates state.
        for (Object o : g.freeItems()) {
            Map<String, Object> m = Json.asMap(o);
            if (Json.asLong(m.get("freeItemId"), -1) == freeItemId) return m;
        }
        Map<String, Object> m = m("freeItemId", boxLong(freeItemId), "lastUse", boxLong(0), "totalUses", boxLong(0));
        g.freeItems().add(m);
        return m;
    }

    static List<Object> freeStatus(Game g) {
        List<Object> out = new ArrayList<Object>();
        // Lists one record per usable FreeItemEntity row and creates records for rows not seen
        // yet.
        for (Map<String, Object> def : g.ctx().data.table("FreeItemEntity")) {
            if (freeRow(g.ctx(), Json.asLong(def.get("id"), 0)) == null) continue;
            out.add(freeEntry(g, Json.asLong(def.get("id"), 0)));
        }
        return out;
    }

    static boolean cooling(Game g, Map<String, Object> row, Map<String, Object> entry) {
        // lastUse 0 means never used and never counts as cooling. Example: lastUse 1000 and
        // cooldown_seconds 3600 mean cooling while now < 4600 and usable from 4600 on; a missing
        // cooldown means no wait.
        long last = Json.asLong(entry.get("lastUse"), 0);
        return last > 0 && g.now() < last + Json.asLong(row.get("cooldown_seconds"), 0);
    }

    static Msg freeRefill(Msg req, Ctx c, Game g) {
        long id = req.getLong("freeItemId", -1);
        Map<String, Object> row = freeRow(c, id);
        // Only rows without a reward are energy refills; rows with one belong to
        // ClaimFreeRewardRequest, and each request rejects the other kind with IA.
        if (row == null || row.get("reward") != null) return c.error(req, "IA");
        Map<String, Object> entry = freeEntry(g, id);
        if (cooling(g, row, entry)) return c.error(req, "AE");
        // The use is stamped only after the refill, so an AE cooldown answer changes nothing
        // beyond a possibly new status record.
        g.setEnergy(g.maxEnergy());
        entry.put("lastUse", boxLong(g.now()));
        entry.put("totalUses", boxLong(Json.asLong(entry.get("totalUses"), 0) + 1));
        return c.ok(req).set("energy", g.energyView()).set("freeItemStatus", entry);
    }

    static Msg claimFree(Msg req, Ctx c, Game g) {
        long id = req.getLong("freeItemId", -1);
        Map<String, Object> row = freeRow(c, id);
        if (row == null || row.get("reward") == null) return c.error(req, "IA");
        Map<String, Object> entry = freeEntry(g, id);
        if (cooling(g, row, entry)) return c.error(req, "AE");
        Map<String, Object> rw = c.data.resolve(row.get("reward"));
        // If the reward does not resolve, nothing is granted, but the use is still stamped and
        // counted and the reply has no reward.
        Map<String, Object> granted = rw == null ? null : g.grantReward(Json.asLong(rw.get("id"), 0), "free item");
        entry.put("lastUse", boxLong(g.now()));
        entry.put("totalUses", boxLong(Json.asLong(entry.get("totalUses"), 0) + 1));
        Msg m = c.ok(req).set("freeItemStatus", entry);
        if (granted != null) m.set("reward", granted);
        return m;
    }

    /* -------------------------------------------------------------- levels */

    static Msg levelUp(Msg req, Ctx c, Game g) {
        long level = g.level();
        // newLevel defaults to one above the current level and may jump several levels, as long as
        // xp covers the target level's requirement.
        long newLevel = req.getLong("newLevel", level + 1);
        if (newLevel <= level || newLevel > 50) return c.error(req, "IA"); // 50 = level cap
        // A negative requirement from xpForLevel is treated as an unknown level (IA), and too
        // little xp gives NA.
        long needed = g.xpForLevel(newLevel);
        if (needed < 0) return c.error(req, "IA");
        if (g.xp() < needed) return c.error(req, "NA");
        // The level is stored before maxEnergy is read, so the cap is computed for the new level.
        g.session().put("level", boxLong(newLevel));
        // refresh the energy cap for the new level and top up to it
        long max = g.maxEnergy();
        Map<String, Object> e = g.energyRow();
        e.put("maximum", boxLong(max));
        // Energy is topped up only when below the new cap; a higher stored value is kept.
        if (Json.asLong(e.get("energy"), 0) < max) g.setEnergy(max);
        return c.ok(req).set("energy", g.energyView());
    }

    /* ---------------------------------------------------------------- mail */

    /** Drops messages older than KEEP_MAILBOX_MESSAGES_DAYS. */
    static void expireMail(Game g) {
        // The cutoff is the retention in days times 86400 before now. Example: 30 days gives a
        // cutoff 2592000 before now; messages with an earlier or missing created stamp are
        // removed.
        long limit = g.now() - g.cfg("KEEP_MAILBOX_MESSAGES_DAYS", 30L) * 86400L;
        List<Object> mail = g.mail();
        // Iterates backwards so that removing index i does not shift the lower indices still to be
        // visited.
        for (int i = mail.size() - 1; i >= 0; i--) {
            if (Json.asLong(Json.asMap(mail.get(i)).get("created"), 0) < limit) mail.remove(i);
        }
    }

    static Map<String, Object> findMail(Game g, long mailId) {
        // Linear scan that returns the first message with that mailId, or null when none has it.
        for (Object o : g.mail()) {
            Map<String, Object> m = Json.asMap(o);
            if (Json.asLong(m.get("mailId"), -1) == mailId) return m;
        }
        return null;
    }

    /* --------------------------------------------------------------- tasks */

    static Map<String, Object> findTask(List<Object> tasks, long taskId) {
        // Linear scan that returns the first task with that taskId, or null.
        for (Object o : tasks) {
            Map<String, Object> m = Json.asMap(o);
            if (Json.asLong(m.get("taskId"), -1) == taskId) return m;
        }
        return null;
    }

    static List<Object> filterTasks(List<Object> tasks, boolean includeClosed, long since) {
        // Builds a new list. CL tasks are dropped unless includeClosed is set, and when since > 0,
        // tasks whose timeLastUpdate is before since are dropped too.
        List<Object> out = new ArrayList<Object>();
        for (Object o : tasks) {
            Map<String, Object> m = Json.asMap(o);
            if (!includeClosed && "CL".equals(m.get("state"))) continue;
            if (since > 0 && Json.asLong(m.get("timeLastUpdate"), 0) < since) continue;
            out.add(m);
        }
        return out;
    }

    /** Lazily creates progress entries for every valid global task on first contact. */
    static List<Object> globalTasks(Game g) {
        // Writes into the stored global list: each non-deprecated definition without progress gets
        // a new task with its target_count (default 1). Entries whose definitions were later
        // marked deprecated are kept.
        List<Object> tasks = g.list(g.tasks(), "global");
        for (Map<String, Object> def : g.ctx().data.table("GlobalTaskEntity")) {
            if (Boolean.TRUE.equals(def.get("deprecated"))) continue;
            if (findTask(tasks, Json.asLong(def.get("id"), 0)) == null) {
                tasks.add(g.newTask(Json.asLong(def.get("id"), 0), Json.asLong(def.get("target_count"), 1), g.now()));
            }
        }
        return tasks;
    }

    static Map<String, Object> globalTask(Game g, long taskId) {
        Map<String, Object> def = g.ctx().data.byId("GlobalTaskEntity", taskId);
        // Unknown or deprecated definitions return null before globalTasks is called, so no
        // progress is created for them.
        if (def == null || Boolean.TRUE.equals(def.get("deprecated"))) return null;
        return findTask(globalTasks(g), taskId);
    }

    /** Rolls a fresh daily set once per day, filtered by the player's level. */
    static void ensureDaily(Game g) {
        long today = Game.dayOf(g.now());
        // Rolls again when the stored roll day differs from today or the daily list is missing;
        // otherwise it returns at once, so repeated calls in one day keep progress.
        if (Json.asLong(g.player().get("dailyTasksDay"), -1) == today && g.tasks().get("daily") != null) return;
        List<Map<String, Object>> pool = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> def : g.ctx().data.table("DailyTaskEntity")) {
            if (Boolean.TRUE.equals(def.get("deprecated"))) continue;
            // f_60 is compared as a minimum level (default 1): a definition is eligible when f_60
            // is at most the player's level.
            if (Json.asLong(def.get("f_60"), 1) <= g.level()) pool.add(def);
        }
        // An unseeded Random makes each roll differ, and the first min(pool size,
        // MAXIMUM_DAILY_TASKS) entries become tasks. Example: 7 eligible definitions with the
        // default max of 3 give 3 tasks; 2 eligible give 2.
        Collections.shuffle(pool, new Random());
        List<Object> tasks = new ArrayList<Object>();
        long max = g.cfg("MAXIMUM_DAILY_TASKS", 3L);
        for (int i = 0; i < pool.size() && i < max; i++) {
            tasks.add(g.newTask(Json.asLong(pool.get(i).get("id"), 0), Json.asLong(pool.get(i).get("target_count"), 1), g.now()));
        }
        // Replaces the whole daily list, discarding the previous day's progress, and reopens the
        // all-tasks bonus by resetting dailyAllClaimedDay.
        g.tasks().put("daily", tasks);
        g.player().put("dailyTasksDay", boxLong(today));
        g.player().put("dailyAllClaimedDay", boxLong(-1));
    }

    static void skip(Game g, Map<String, Object> task) {
        // A closed task is left unchanged. Any other task jumps to FI with currentValue at
        // maximumValue, keeps its prior state in oldState and is marked skipped, so it can then be
        // closed for its reward.
        if ("CL".equals(task.get("state"))) return;
        task.put("oldState", task.get("state"));
        task.put("state", "FI");
        task.put("currentValue", task.get("maximumValue"));
        task.put("skipped", Boolean.TRUE);
        task.put("timeLastUpdate", boxLong(g.now()));
    }

    static Map<String, Object> taskRow(Ctx c, long taskId, boolean daily) {
        // The task kind selects the definition table to look the id up in.
        return c.data.byId(daily ? "DailyTaskEntity" : "GlobalTaskEntity", taskId);
    }

    /**
     * Closes a finished task and pays out its reward. Returns the result view
     * or {@code null} if the task is not finished.
     */
    static Map<String, Object> close(Ctx c, Game g, Map<String, Object> task, boolean daily) {
        // Only FI tasks close; the null return tells callers to report DS.
        if (!"FI".equals(task.get("state"))) return null;
        Map<String, Object> def = taskRow(c, Json.asLong(task.get("taskId"), 0), daily);
        task.put("oldState", "FI");
        task.put("state", "CL");
        task.put("timesCompleted", boxLong(Json.asLong(task.get("timesCompleted"), 0) + 1));
        task.put("timeLastUpdate", boxLong(g.now()));
        Map<String, Object> result = m("progress", task);
        // A missing definition or an unresolved reward still closes the task and counts the
        // completion, but the result has no reward.
        Map<String, Object> rw = def == null ? null : c.data.resolve(def.get("reward"));
        Map<String, Object> granted = rw == null ? null : g.grantReward(Json.asLong(rw.get("id"), 0), daily ? "daily task" : "global task");
        if (granted != null) result.put("reward", granted);
        return result;
    }

    static List<Object> taskList(Game g, boolean daily) {
        // Daily lists are rolled first when needed, and global lists are topped up with new
        // definitions.
        if (daily) { ensureDaily(g); return g.list(g.tasks(), "daily"); }
        return globalTasks(g);
    }

    static Msg closeOne(Msg req, Ctx c, Game g, boolean daily) {
        // Answers AP.TM for an id not in the list and DS for a task that is not finished.
        Map<String, Object> task = findTask(taskList(g, daily), req.getLong("taskId", -1));
        if (task == null) return c.error(req, "AP.TM");
        Map<String, Object> result = close(c, g, task, daily);
        if (result == null) return c.error(req, "DS");
        return c.ok(req).set("result", result);
    }

    static Msg closeMulti(Msg req, Ctx c, Game g, boolean daily) {
        List<Object> tasks = new ArrayList<Object>();
        for (Object o : req.getList("taskIds")) {
            // All ids are checked before any task closes. A repeated id is closed and reported
            // once.
            Map<String, Object> task = findTask(taskList(g, daily), Json.asLong(o, -1));
            if (task == null) return c.error(req, "AP.TM");
            if (!"FI".equals(task.get("state"))) return c.error(req, "DS");
            if (!tasks.contains(task)) tasks.add(task);
        }
        List<Object> results = new ArrayList<Object>();
        // Results come in the order in which the ids first appeared in the request.
        for (Object o : tasks) results.add(close(c, g, Json.asMap(o), daily));
        return c.ok(req).set("results", results);
    }

    /* ---------------------------------------------------------- collection */

    static boolean questOpen(Game g, Map<String, Object> quest) {
        long now = g.now();
        // Both ends are inclusive. A missing end_unix reads as 0, which closes the quest at any
        // positive time.
        return now >= Json.asLong(quest.get("start_unix"), 0) && now <= Json.asLong(quest.get("end_unix"), 0);
    }

    /** Quest progress record, created on first contact when {@code create} is set. */
    static Map<String, Object> questEntry(Game g, Map<String, Object> quest, boolean create) {
        // Quest progress records live in player.questProgress and are matched by questId.
        List<Object> all = g.list(g.player(), "questProgress");
        long qid = Json.asLong(quest.get("id"), 0);
        for (Object o : all) {
            if (Json.asLong(Json.asMap(o).get("questId"), -1) == qid) return Json.asMap(o);
        }
        if (!create) return null;
        List<Object> tasks = new ArrayList<Object>();
        // Each quest task is keyed by its order field, which is therefore the taskId that
        // ProgressCollectionQuestTaskRequest expects; a quest without tasks gets an empty list.
        for (Object o : Json.asList(quest.get("tasks")) == null ? new ArrayList<Object>() : Json.asList(quest.get("tasks"))) {
            Map<String, Object> def = Json.asMap(o);
            tasks.add(g.newTask(Json.asLong(def.get("order"), 0), Json.asLong(def.get("target"), 1), g.now()));
        }
        Map<String, Object> entry = m("questId", boxLong(qid), "timeStarted", boxLong(g.now()), "taskProgress", tasks);
        all.add(entry);
        return entry;
    }

    static List<Object> activeQuests(Ctx c, Game g) {
        List<Object> out = new ArrayList<Object>();
        // Only quests open now are included; records for closed quests stay stored but are not
        // returned.
        for (Map<String, Object> quest : c.data.table("CollectionQuestEntity")) {
            if (questOpen(g, quest)) out.add(questEntry(g, quest, true));
        }
        return out;
    }

    static Msg progressQuest(Msg req, Ctx c, Game g) {
        // The checks run in order: an unknown quest gives NE, a quest outside its window gives OR
        // with its times attached, a missing update or taskId gives IA, and an unknown task order
        // gives AP.TM.
        Map<String, Object> quest = c.data.byId("CollectionQuestEntity", req.getLong("questId", -1));
        if (quest == null) return c.error(req, "NE");
        if (!questOpen(g, quest)) {
            return c.error(req, "OR")
                    .set("startTime", boxLong(Json.asLong(quest.get("start_unix"), 0)))
                    .set("endTime", boxLong(Json.asLong(quest.get("end_unix"), 0)));
        }
        Map<String, Object> upd = req.getMap("update");
        if (upd == null || !req.has("taskId")) return c.error(req, "IA");
        // Progress is created on first contact here as well, so a quest can be progressed before
        // it has ever been listed.
        Map<String, Object> task = findTask(Json.asList(questEntry(g, quest, true).get("taskProgress")), req.getLong("taskId", -1));
        if (task == null) return c.error(req, "AP.TM");
        g.applyUpdate(task, Json.asStr(upd.get("change"), "AD"), Json.asLong(upd.get("delta"), 0));
        return c.ok(req).set("progress", task);
    }
}
