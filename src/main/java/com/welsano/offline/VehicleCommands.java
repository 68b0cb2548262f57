/*
 * Registers the vehicle, garage, rune and loot-box commands and implements each one against the
 * active profile's Game state and the catalogue tables reached through ctx.data. install passes
 * every handler through reg, which resolves the Game from the context and answers NE before any
 * handler runs when no profile exists. Most handlers follow one order: find the vehicle and
 * catalogue records, validate, charge through g.pay, and only after the payment reports no error
 * change the profile and return pay.payment. Dismantle and loot-box outcomes draw from the shared
 * RNG through pickW, between and the pick helpers. Loot-box grants are gathered in a Contents
 * object that builds the reply.
 */
package com.welsano.offline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The vehicle, garage, rune and loot-box handlers of the {@code NynpProfile::*} API.
 */
public final class VehicleCommands {

    // catalogue enums
    static final String[] AREAS = {"TI", "EN", "GE", "SU"};
    /**
     * Part-map keys of the three rune sockets, indexed by the colour that sockOf computes;
     * installRune, removeRune and dismantle read and write these keys directly on installed part
     * maps.
     */
    static final String[] SOCK = {"greenRuneId", "blueRuneId", "redRuneId"};
    /**
     * Colour codes in the same order as SOCK, so SOCKC[i] names the socket SOCK[i]; removeRune
     * compares the request's color against them to pick a socket.
     */
    static final String[] SOCKC = {"GR", "BL", "RE"};
    /** Source of all random picks; seeded from the {@code pcgo.seed} property when it is set. */
    static final Random RNG = new Random(Long.getLong("pcgo.seed", System.nanoTime()));
    /** Tolerance, in seconds, between the client's and the server's timers. */
    static final long REMAIN_TOL = 15;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private VehicleCommands() {}

    /**
     * Receives the Game that reg has already resolved and checked, so implementations can assume a
     * live profile.
     */
    interface RunCommand { Msg run(Msg req, Ctx ctx, Game g) throws Exception; }

    /** Every command resolves the active profile and refuses to run before it exists. */
    private static void reg(Registry registry, final String name, final RunCommand cmd) {
        // Every command is registered under the NynpProfile:: prefix, so a request named
        // BuyVehicleRequest is dispatched as NynpProfile::BuyVehicleRequest.
        registry.register("NynpProfile::" + name, new Handler() {
            @Override
            public Msg handle(Msg req, Ctx ctx) throws Exception {
                // The Game is resolved per request from the context rather than captured at
                // registration, so each call sees the current profile.
                Game g = Game.of(ctx);
                if (!g.exists()) return ctx.error(req, "NE");
                // Any exception from the command propagates out of handle unchanged; no error
                // reply is built for it here.
                return cmd.run(req, ctx, g);
            }
        });
    }

    // ===================================================================================
    //  small shared helpers
    // ===================================================================================

    static java.lang.Long L(long v) { return v; }

    /**
     * Passes its alternating key and value arguments straight to Game.m, so call sites read as
     * key, value, key, value.
     */
    static Map<String, Object> mapOf(Object... kv) { return Game.m(kv); }

    /**
     * True only for a Boolean true; null, a missing key or any other type, including the string
     * "true", counts as false, which keeps records without a deprecated flag active.
     */
    static boolean bool(Object o) { return o instanceof Boolean && (Boolean) o; }

    /**
     * A null map or a missing or unreadable value yields 0, so callers cannot tell a stored 0 from
     * an absent field and treat 0 as "none" throughout.
     */
    static long longOf(Map<String, Object> m, String k) {
        return m != null ? Json.asLong(m.get(k), 0) : 0;
    }

    /**
     * Maps an area code to its position in AREAS, for example "EN" to 1; unknown codes give -1,
     * which callers reject and which never equals a catalogue part_type in the 0..3 range.
     */
    static int areaIdx(String area) {
        for (int i = 0; i < AREAS.length; i++) if (AREAS[i].equals(area)) return i;
        return -1;
    }

    /**
     * The area must already be a valid AREAS index; callers check it before building a slot, since
     * -1 would index outside the array.
     */
    static Map<String, Object> slotOf(int area, long level, long branch) {
        return mapOf("area", AREAS[area], "level", L(level), "branch", L(branch));
    }

    /** The installed part of {@code level} in {@code area}, or {@code null}. */
    static Map<String, Object> findPart(Game g, Map<String, Object> vehicle, int area, long level) {
        // Scans the vehicle's parts in order and returns the first whose slot has the same area
        // and level; the branch is not compared, so one part occupies a level whichever branch it
        // is on.
        for (Object o : g.list(vehicle, "parts")) {
            Map<String, Object> part = Json.asMap(o);
            Map<String, Object> slot = Json.asMap(part.get("slot"));
            // A slot with an unknown area string maps to -1 and so never matches a valid area.
            if (slot != null && areaIdx(Json.asStr(slot.get("area"), "")) == area
                    && longOf(slot, "level") == level) return part;
        }
        return null;
    }

    /**
     * Returns the levels entry whose level field equals the argument, or null when the entity has
     * no levels list or none matches.
     */
    static Map<String, Object> levelRec(Map<String, Object> entity, long level) {
        List<Object> lv = Json.asList(entity.get("levels"));
        if (lv != null) for (Object o : lv) {
            Map<String, Object> r = Json.asMap(o);
            if (longOf(r, "level") == level) return r;
        }
        return null;
    }


    /**
     * Yields 0 when the record has no resolvable purchase_token, and g.pay takes 0 to mean no
     * token is involved.
     */
    static long tokenOf(Ctx ctx, Map<String, Object> rec) {
        Map<String, Object> tok = ctx.data.resolve(rec.get("purchase_token"));
        return tok == null ? 0 : longOf(tok, "id");
    }

    // ===================================================================================
    //  registration
    // ===================================================================================

    public static void install(Registry registry) {
        // --- vehicle acquisition ---
        reg(registry, "BuyVehicleRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return buyVehicle(req, ctx, g); } });
        // A null from addVehicle is answered with PF.VM; the warning log marks this as a direct
        // grant that charges nothing.
        reg(registry, "AddVehicleRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) {
            Map<String, Object> v = g.addVehicle(req.getLong("vehicleId", 0), (int) req.getLong("rarity", 0));
            if (v == null) return ctx.error(req, "PF.VM");
            Log.w("dev AddVehicle " + req.getLong("vehicleId", 0));
            return ctx.ok(req).set("vehicle", Game.copy(v));
        } });
        reg(registry, "AddLoadoutRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) {
            // An unknown loadout id answers NE before any vehicle is created.
            Map<String, Object> loadout = ctx.data.byId("CarLoadout", req.getLong("loadoutId", 0));
            if (loadout == null) return ctx.error(req, "NE");
            // A rarity that is absent or null becomes -1, which makes addLoadout fall back to the
            // loadout's own f_2c value.
            Map<String, Object> v = addLoadout(ctx, g, loadout, req.has("rarity") && req.get("rarity") != null
                    ? (int) req.getLong("rarity", 0) : -1);
            if (v == null) return ctx.error(req, "PF.VM");
            return ctx.ok(req).set("vehicle", Game.copy(v));
        } });

        // --- parts ---
        reg(registry, "InstallPartRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return installPart(req, ctx, g); } });
        reg(registry, "HurryInstallPartRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return hurryPart(req, ctx, g); } });
        reg(registry, "SwitchUpgradeBranchRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) {
            // The branch list is replaced as a whole on the vehicle, with no payment and no change
            // to installed parts.
            Map<String, Object> vehicle = g.findVehicle(req.getLong("instanceId", -1));
            if (vehicle == null) return ctx.error(req, "PF.VM");
            // keep only known areas, each once
            List<Object> branch = new ArrayList<>();
            // Unknown area codes are dropped and repeats are skipped, so ["TI","XX","TI","SU"] is
            // stored as ["TI","SU"].
            for (Object a : req.getList("areasBranchTwo")) {
                if (areaIdx(Json.asStr(a, "")) >= 0 && !branch.contains(a)) branch.add(a);
            }
            vehicle.put("areasBranchTwo", branch);
            return ctx.ok(req);
        } });

        // --- runes ---
        reg(registry, "InstallRuneRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return installRune(req, ctx, g); } });
        reg(registry, "RemoveRuneRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return removeRune(req, ctx, g); } });
        reg(registry, "SellRuneRequest", new RunCommand() {
            public Msg run(Msg req, Ctx ctx, Game g) { return sellRune(req, ctx, g); }
        });

        // --- colours / patterns / liveries ---
        reg(registry, "InstallVehicleColorRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return custom(req, ctx, g, 1); } });
        reg(registry, "InstallVehiclePatternRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return custom(req, ctx, g, 2); } });
        reg(registry, "InstallVehicleLiveryRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return custom(req, ctx, g, 0); } });
        // Clears the pattern for free; no inventory entry is returned or consumed.
        reg(registry, "UninstallVehiclePatternRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) {
            Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
            if (vehicle == null) return ctx.error(req, "PF.VM");
            vehicle.remove("patternId");
            return ctx.ok(req);
        } });

        // --- craft / level / tasks ---
        reg(registry, "CraftColorRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return craft(req, ctx, g); } });
        reg(registry, "VehicleLevelUpRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return levelUp(req, ctx, g); } });
        reg(registry, "FinishVehicleLevelUpRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return levelFinish(req, ctx, g); } });
        reg(registry, "HurryVehicleLevelUpRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return levelHurry(req, ctx, g); } });
        reg(registry, "VehicleLevelMechanicRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return mechanic(req, ctx, g); } });
        // A task can be closed only from state FI or CL; any other state answers DS and leaves the
        // task as it is.
        reg(registry, "CloseVehicleTaskRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) {
            Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
            if (vehicle == null) return ctx.error(req, "PF.VM");
            Map<String, Object> task = carTask(g, vehicle, req.getLong("taskId", -1));
            if (task == null) return ctx.error(req, "AP.TM");
            if (!"FI".equals(task.get("state")) && !"CL".equals(task.get("state"))) return ctx.error(req, "DS");
            // closeTask does nothing for a task already in CL, so repeating this request returns
            // the same progress without counting it again.
            closeTask(g, task);
            return ctx.ok(req).set("result", mapOf("progress", Game.copy(task)));
        } });
        // every task is validated before any of them is closed
        reg(registry, "CloseVehicleTaskMultiRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) {
            // Nothing is closed until every id in taskIds has been found and checked, so one bad
            // id fails the request with the profile untouched.
            Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
            if (vehicle == null) return ctx.error(req, "PF.VM");
            List<Map<String, Object>> tasks = new ArrayList<>();
            for (Object id : req.getList("taskIds")) {
                Map<String, Object> t = carTask(g, vehicle, Json.asLong(id, -1));
                if (t == null) return ctx.error(req, "AP.TM");
                if (!"FI".equals(t.get("state")) && !"CL".equals(t.get("state"))) return ctx.error(req, "DS");
                tasks.add(t);
            }
            // Results follow the order of taskIds; an id listed twice appears twice, but closeTask
            // counts it only once because the second call finds it already CL.
            List<Object> results = new ArrayList<>();
            for (Map<String, Object> t : tasks) {
                closeTask(g, t);
                results.add(mapOf("progress", Game.copy(t)));
            }
            return ctx.ok(req).set("results", results);
        } });
        // No state check here: the update is applied whatever state the task is in.
        reg(registry, "ProgressVehicleTaskRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) {
            Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
            if (vehicle == null) return ctx.error(req, "PF.VM");
            Map<String, Object> task = carTask(g, vehicle, req.getLong("taskId", -1));
            if (task == null) return ctx.error(req, "AP.TM");
            Map<String, Object> update = req.getMap("update");
            if (update == null) return ctx.error(req, "IA");
            // Missing fields default to change "AD" and delta 0; how the task changes is left to
            // g.applyUpdate.
            g.applyUpdate(task, Json.asStr(update.get("change"), "AD"), Json.asLong(update.get("delta"), 0));
            return ctx.ok(req).set("progress", Game.copy(task));
        } });

        // --- fuse / dismantle + lootboxes ---
        reg(registry, "FuseVehiclesRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return fuse(req, ctx, g); } });
        reg(registry, "DismantleVehicleRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return dismantle(req, ctx, g); } });
        reg(registry, "BuyLootboxRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return buyBox(req, ctx, g); } });
        reg(registry, "OpenLootboxRequest", new RunCommand() { public Msg run(Msg req, Ctx ctx, Game g) { return openBox(req, ctx, g); } });
    }

    // ===================================================================================
    //  vehicle tasks
    // ===================================================================================

    static Map<String, Object> carTask(Game g, Map<String, Object> vehicle, long taskId) {
        // Linear search of the vehicle's task list by taskId; returns null when no task matches,
        // which callers answer with AP.TM.
        for (Object o : g.list(vehicle, "tasks")) {
            Map<String, Object> t = Json.asMap(o);
            if (longOf(t, "taskId") == taskId) return t;
        }
        return null;
    }

    /** Closes a task once; closing an already closed task changes nothing. */
    static void closeTask(Game g, Map<String, Object> task) {
        // The early return makes closing idempotent: oldState keeps the state before the first
        // close, and timesCompleted rises by one per real close.
        if ("CL".equals(task.get("state"))) return;
        task.put("oldState", task.get("state"));
        task.put("state", "CL");
        task.put("timesCompleted", L(longOf(task, "timesCompleted") + 1));
        // timeLastUpdate records the Game clock at the moment of closing.
        task.put("timeLastUpdate", L(g.now()));
    }

    // ===================================================================================
    //  vehicle acquisition
    // ===================================================================================

    static Msg buyVehicle(Msg req, Ctx ctx, Game g) {
        // A vehicle id missing from VehicleEntity answers PF.VM before any price is read.
        long vehicleId = req.getLong("vehicleId", 0);
        Map<String, Object> rec = ctx.data.byId("VehicleEntity", vehicleId);
        if (rec == null) return ctx.error(req, "PF.VM");
        long cash = longOf(rec, "price_cash");
        long gems = longOf(rec, "price_diamonds");
        Map<String, Object> tok = ctx.data.resolve(rec.get("purchase_token"));
        long tokID = tok == null ? 0 : longOf(tok, "id");
        // The price slots follow the order cash, diamonds, then the three madbucks used by buyBox;
        // a negative value marks a price the record does not offer, so a vehicle with both prices
        // negative and no token cannot be bought.
        if (cash < 0 && gems < 0 && tokID == 0) return ctx.error(req, "NE");
        // Only cash and diamonds are offered, with the vehicle's token when it has one; the choice
        // among them and any shortfall are handled inside g.pay.
        Game.Pay pay = g.pay(req, new long[]{cash, gems, -1, -1, -1}, tokID);
        if (pay.error != null) return pay.error;
        // The vehicle is added only after payment succeeds, with the star index that rarityOf
        // derives.
        Map<String, Object> v = g.addVehicle(vehicleId, rarityOf(rec));
        return ctx.ok(req).set("vehicle", Game.copy(v)).set("payment", pay.payment);
    }

    /**
     * Finds the star_stats entry whose star equals base_star and returns its star_index; for
     * example base_star "gold" with an entry {star:"gold", star_index:2} gives 2. A missing
     * base_star is read as "basic", and no match or no star_stats gives 0.
     */
    static int rarityOf(Map<String, Object> rec) {
        // the star_index of the star_stats entry matching base_star
        String base = Json.asStr(rec.get("base_star"), "basic");
        // A missing star_stats list is replaced by an empty one so the loop simply finds nothing.
        List<Object> stars = Json.asList(rec.get("star_stats")) != null
                ? Json.asList(rec.get("star_stats")) : new ArrayList<>();
        for (Object o : stars) {
            if (base.equals(Json.asMap(o).get("star"))) return (int) longOf(Json.asMap(o), "star_index");
        }
        return 0;
    }

    /**
     * Creates the loadout's vehicle and then records its upgrades as parts that are already
     * installed, free and with no finishTime.
     */
    static Map<String, Object> addLoadout(Ctx ctx, Game g, Map<String, Object> loadout, int rarity) {
        Map<String, Object> vehicleEntity = ctx.data.resolve(loadout.get("vehicle"));
        if (vehicleEntity == null) return null;
        // A rarity of 0 or more comes from the caller; -1 takes the loadout's f_2c value instead.
        Map<String, Object> v = g.addVehicle(longOf(vehicleEntity, "id"),
                rarity >= 0 ? rarity : (int) longOf(loadout, "f_2c"));
        if (v == null) return null;
        List<Object> ups = Json.asList(loadout.get("upgrades"));
        if (ups != null) for (Object o : ups) {
            Map<String, Object> u = Json.asMap(o);
            Map<String, Object> part = ctx.data.resolve(u.get("upgrade"));
            // Upgrades whose reference does not resolve are skipped rather than failing the whole
            // loadout.
            if (part == null) continue;
            int area = (int) longOf(part, "part_type");
            long level = longOf(u, "level");
            // Only part types 0..3, the valid AREAS indices, are installed, and a level already
            // filled on the new vehicle is not installed twice.
            if (area >= 0 && area <= 3 && findPart(g, v, area, level) == null) {
                // A branch of 0 or less in f_14 falls back to branch 1.
                long branch = longOf(u, "f_14") > 0 ? longOf(u, "f_14") : 1;
                List<Object> parts = g.list(v, "parts");
                parts.add(mapOf("slot", slotOf(area, level, branch), "partId", part.get("id")));
            }
        }
        return v;
    }

    // ===================================================================================
    //  parts
    // ===================================================================================

    /** Installs a part into a slot; the part's {@code finishTime} is now plus the level's timer. */
    static Msg installPart(Msg req, Ctx ctx, Game g) {
        // Checks run in this order: vehicle, slot and part records, level record and price, area
        // match and free slot, the level below, inventory, and only then payment.
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        Map<String, Object> slot = req.getMap("slot");
        long partId = req.getLong("partId", 0);
        Map<String, Object> part = ctx.data.byId("NewUpgradeEntity", partId);
        if (slot == null || part == null) return ctx.error(req, "NE");
        int area = areaIdx(Json.asStr(slot.get("area"), ""));
        long level = longOf(slot, "level");
        long branch = Json.asLong(slot.get("branch"), 1);
        Map<String, Object> rec = levelRec(part, level);
        // A level the part does not define, or one whose cost_cash is negative, answers IA, as
        // does an unknown area code.
        if (area < 0 || rec == null || longOf(rec, "cost_cash") < 0) return ctx.error(req, "IA");
        // The part's part_type must equal the slot's area index, and the slot level must still be
        // empty on this vehicle.
        if (longOf(part, "part_type") != area || findPart(g, vehicle, area, level) != null)
            return ctx.error(req, "PF.VS");
        // levels 2..9 need the level below them installed
        if (level > 1 && level <= 9 && findPart(g, vehicle, area, level - 1) == null) return ctx.error(req, "PF.VS");
        // single-level parts are taken from the inventory unless the profile is unlimited
        boolean consume = longOf(part, "level_count") == 1;
        // The inventory is checked before paying and the item is removed only after paying, so a
        // failed payment leaves the part in the inventory.
        if (consume && !g.unlimited() && g.itemCount("parts", partId) < 1) return ctx.error(req, "PF.IM");
        // The level record supplies the cash price, its f_2c field fills the diamonds slot, and
        // its purchase token, if any, is passed too.
        Game.Pay pay = g.pay(req, new long[]{longOf(rec, "cost_cash"), longOf(rec, "f_2c"), -1, -1, -1},
                tokenOf(ctx, rec));
        if (pay.error != null) return pay.error;
        if (consume && !g.unlimited()) g.removeItem("parts", partId, 1);
        // For example a timer_seconds of 600 at time 10000 gives finishTime 10600; a missing timer
        // gives finishTime now, so the install is done at once.
        long finish = g.now() + longOf(rec, "timer_seconds");
        List<Object> parts = g.list(vehicle, "parts");
        // The new part is appended with the branch from the request, which defaults to 1 when
        // absent.
        parts.add(mapOf("slot", slotOf(area, level, branch), "partId", L(partId), "finishTime", L(finish)));
        return ctx.ok(req).set("finishTime", L(finish)).set("payment", pay.payment);
    }

    /** Finishes a part install early for diamonds proportional to the remaining time. */
    static Msg hurryPart(Msg req, Ctx ctx, Game g) {
        // The slot must hold exactly the requested part; a different part at that level answers
        // PF.VS.
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        Map<String, Object> slot = req.getMap("slot");
        Map<String, Object> part = ctx.data.byId("NewUpgradeEntity", req.getLong("partId", 0));
        if (slot == null || part == null) return ctx.error(req, "NE");
        int area = areaIdx(Json.asStr(slot.get("area"), ""));
        long level = longOf(slot, "level");
        // An unknown area skips the lookup so findPart is never called with -1.
        Map<String, Object> cur = area < 0 ? null : findPart(g, vehicle, area, level);
        if (cur == null || longOf(cur, "partId") != longOf(part, "id")) return ctx.error(req, "PF.VS");
        Map<String, Object> rec = levelRec(part, level);
        if (rec == null) return ctx.error(req, "IA");
        long installSeconds = longOf(rec, "timer_seconds");
        long amount = longOf(rec, "skip_cost_diamonds");
        long finish = longOf(cur, "finishTime");
        long now = g.now();
        // Time left on the server clock, never below 0; an install that has already finished
        // answers IA because there is nothing to hurry.
        long remaining = Math.max(0, finish - now);
        long timerLeft = req.getLong("remainingSeconds", 0);
        // A level without a positive timer also answers IA, which keeps the division below from
        // dividing by zero.
        if (installSeconds <= 0 || remaining <= 0) return ctx.error(req, "IA");
        // ceil(amount * timerLeft / timer_seconds), rounded up
        if (Math.abs(timerLeft - remaining) > REMAIN_TOL)
            return ctx.error(req, "DS").set("totalInstallTimeSeconds", L(installSeconds))
                    .set("finishTime", L(finish)).set("remainingSeconds", L(remaining));
        // The price uses the client's timerLeft, not the server's remaining time: with amount 10,
        // installSeconds 600 and timerLeft 90, (900 + 599) / 600 gives 2 diamonds, the ceiling of
        // 1.5.
        final long gems = (timerLeft * amount + installSeconds - 1) / installSeconds;
        Game.Pay pay = g.pay(req, new long[]{-1, gems, -1, -1, -1}, 0);
        if (pay.error != null) return pay.error;
        // Setting finishTime to now completes the install immediately.
        cur.put("finishTime", L(now));
        return ctx.ok(req).set("payment", pay.payment);
    }

    // ===================================================================================
    //  runes
    // ===================================================================================

    static int sockOf(Map<String, Object> rune) {
        // The socket colour comes from the rune's bias modulo 3, for example bias 7 gives 1, the
        // blueRuneId socket.
        return (int) (longOf(rune, "bias") % 3);
    }

    /** Puts a rune from the inventory into the free socket of its colour on an installed part. */
    static Msg installRune(Msg req, Ctx ctx, Game g) {
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        Map<String, Object> rune = ctx.data.byId("RuneEntity", req.getLong("runeId", 0));
        Map<String, Object> slot = req.getMap("slot");
        if (rune == null || slot == null) return ctx.error(req, "NE");
        int area = areaIdx(Json.asStr(slot.get("area"), ""));
        // The slot must hold an installed part, and the rune's part_type must match the slot's
        // area index.
        Map<String, Object> part = area < 0 ? null : findPart(g, vehicle, area, longOf(slot, "level"));
        if (part == null || longOf(rune, "part_type") != area) return ctx.error(req, "PF.VS");
        Map<String, Object> ve = ctx.data.byId("VehicleEntity", longOf(vehicle, "vehicleId"));
        long mfr = longOf(rune, "manufacturer_id");
        // A rune whose manufacturer_id is ANY_MANUFACTURER fits any vehicle; any other value must
        // equal the manufacturer of this vehicle's catalogue entry.
        if (mfr != ANY_MANUFACTURER && (ve == null || mfr != longOf(ve, "manufacturer_id"))) return ctx.error(req, "IA");
        int colour = sockOf(rune);
        // A socket holding any nonzero rune id is occupied; the rune must be removed before
        // another of that colour can go in.
        if (longOf(part, SOCK[colour]) != 0) return ctx.error(req, "PF.VS");
        if (!g.unlimited() && g.itemCount("runes", longOf(rune, "id")) < 1) return ctx.error(req, "PF.IM");
        // The rune's cost_cash and f_48 fill the cash and diamonds slots of the price.
        Game.Pay pay = g.pay(req, new long[]{longOf(rune, "cost_cash"), longOf(rune, "f_48"), -1, -1, -1}, 0);
        if (pay.error != null) return pay.error;
        if (!g.unlimited()) g.removeItem("runes", longOf(rune, "id"), 1);
        // The socket stores the rune's catalogue id, so a part holds at most one rune per colour.
        part.put(SOCK[colour], rune.get("id"));
        return ctx.ok(req).set("payment", pay.payment);
    }

    /** Removes a rune from a part's socket, preferring the requested colour, and returns it to the
     *  inventory. */
    static Msg removeRune(Msg req, Ctx ctx, Game g) {
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        long runeId = req.getLong("runeId", 0);
        Map<String, Object> rune = ctx.data.byId("RuneEntity", runeId);
        Map<String, Object> slot = req.getMap("slot");
        if (rune == null || slot == null) return ctx.error(req, "NE");
        int area = areaIdx(Json.asStr(slot.get("area"), ""));
        Map<String, Object> part = area < 0 ? null : findPart(g, vehicle, area, longOf(slot, "level"));
        if (part == null) return ctx.error(req, "PF.VS");
        // Two passes: first a socket that both matches the requested colour and holds this rune,
        // then, failing that, the first socket in SOCK order holding it.
        String requested = Json.asStr(req.get("color"), "");
        int colour = -1;
        for (int i = 0; i < 3; i++) {
            if (SOCKC[i].equals(requested) && longOf(part, SOCK[i]) == runeId) colour = i;
        }
        for (int i = 0; i < 3 && colour < 0; i++) if (longOf(part, SOCK[i]) == runeId) colour = i;
        // PF.IM means the rune is not in any socket of this part.
        if (colour < 0) return ctx.error(req, "PF.IM");
        // The rune's f_5c and f_60 fill the cash and diamonds slots of the fee for removing it.
        Game.Pay pay = g.pay(req, new long[]{longOf(rune, "f_5c"), longOf(rune, "f_60"), -1, -1, -1}, 0);
        if (pay.error != null) return pay.error;
        part.remove(SOCK[colour]);
        // The rune returns to the inventory only for limited profiles, mirroring installRune,
        // which takes one only for them.
        if (!g.unlimited()) g.addItem("runes", runeId, 1);
        return ctx.ok(req).set("payment", pay.payment);
    }

    /**
     * Sells runes for {@code CO}. A client total that does not match the server's price is rejected
     * with {@code PF.UD} and, where the error allows it, a {@code desync} description.
     */
    static Msg sellRune(Msg req, Ctx ctx, Game g) {
        long runeId = req.getLong("runeId", 0);
        Map<String, Object> rune = ctx.data.byId("RuneEntity", runeId);
        Map<String, Object> sale = req.getMap("sale");
        if (rune == null) return ctx.error(req, "NE");
        // Without a sale map one rune is sold; a count below 1 answers IA.
        long count = sale == null ? 1 : Json.asLong(sale.get("count"), 1);
        if (count < 1) return ctx.error(req, "IA");
        long unit = longOf(rune, "f_2c");
        // For example a unit price of 50 and count 3 give a server total of 150 CO.
        long total = unit * count;
        Map<String, Object> price = sale == null ? null : Json.asMap(sale.get("totalPrice"));
        // only CO is accepted; any other currency or a money token is a mismatch
        long charsGot = 0;
        boolean other = false;
        // The client's price matches only if its CO amounts sum to the server total and it lists
        // no other currency and no money token; 150 CO split over two CO entries of 100 and 50
        // still matches.
        if (price != null) {
            for (Object o : Json.asList(price.get("currencies")) == null
                    ? new ArrayList<>() : Json.asList(price.get("currencies"))) {
                Map<String, Object> c = Json.asMap(o);
                if ("CO".equals(c.get("currency"))) charsGot += longOf(c, "amount");
                else other = true;
            }
            if (price.get("moneyTokens") != null && !Json.asList(price.get("moneyTokens")).isEmpty()) other = true;
        }
        boolean matches = !other && charsGot == total;
        if (!matches) {
            Msg err = ctx.error(req, "PF.UD");
            // The desync detail is attached only when Game.isGeneric says the error reply is not
            // generic.
            if (!Game.isGeneric(err)) err.set("desync", mapOf(
                    "reason", "PD",
                    "serverUnitPrice", priceOf(unit), "serverTotalPrice", priceOf(total),
                    "count", L(count),
                    "clientTotalPrice", price != null ? Game.copy(price) : mapOf("currencies", new ArrayList<>())));
            return err;
        }
        // Stock is checked only after the price matches, so a mismatched price answers PF.UD even
        // when the runes are missing.
        if (g.itemCount("runes", runeId) < count) return ctx.error(req, "PF.IM");
        g.removeItem("runes", runeId, count);
        // The whole sale is added as CO through g.add after the runes are removed.
        g.add("CO", total);
        // the reply reports the CO balance with the sale as its free delta
        Map<String, Object> cur = null;
        // The last CO entry in the currency view wins; with none, paid and free are reported as 0.
        for (Object o : g.currencyView()) {
            Map<String, Object> c = Json.asMap(o);
            if ("CO".equals(c.get("currency"))) cur = c;
        }
        List<Object> delta = new ArrayList<>();
        delta.add(mapOf("currency", "CO", "paid", cur == null ? L(0) : cur.get("paid"),
                "paidDelta", L(0), "free", cur == null ? L(0) : cur.get("free"), "freeDelta", L(total)));
        return ctx.ok(req).set("sale", mapOf("moneyChange", mapOf("currencies", delta,
                "moneyTokens", new ArrayList<>())));
    }

    /**
     * Wraps a CO amount in the same currencies shape the client sends, for use in the desync
     * detail.
     */
    static Map<String, Object> priceOf(long chards) {
        List<Object> currencies = new ArrayList<>();
        currencies.add(mapOf("currency", "CO", "amount", L(chards)));
        return mapOf("currencies", currencies);
    }

    // ===================================================================================
    //  colours / patterns / liveries
    // ===================================================================================

    /** Installs a livery (0), colour (1) or pattern (2) on a vehicle; pattern id 0 clears the pattern. */
    static Msg custom(Msg req, Ctx ctx, Game g, int kind) {
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        // kind selects the catalogue table, the inventory collection and the request and vehicle
        // key: 0 livery, 1 colour, 2 pattern.
        String entity = kind == 0 ? "CarLiveryEntity" : kind == 1 ? "CarPaintEntity" : "CarPattern";
        String coll = kind == 0 ? "liveries" : kind == 1 ? "colors" : "patterns";
        long id = req.getLong(kind == 0 ? "liveryId" : kind == 1 ? "colorId" : "patternId", 0);
        // Only patterns can be cleared, by sending id 0; a livery or colour id of 0 is looked up
        // like any other id.
        boolean clearing = kind == 2 && id == 0;
        Map<String, Object> rec = clearing ? null : ctx.data.byId(entity, id);
        long gems = -1;
        long chards = 0;
        if (!clearing) {
            if (rec == null) return ctx.error(req, "NE");
            // Each kind reads its own price columns; when clearing, chards stays 0 and gems stays
            // -1.
            chards = longOf(rec, kind == 0 ? "f_28" : kind == 1 ? "f_20" : "f_30");
            gems = longOf(rec, kind == 0 ? "f_2c" : kind == 1 ? "f_24" : "f_34");
            if (kind == 0) {
                Map<String, Object> liveryVehicle = ctx.data.resolve(rec.get("vehicle"));
                // A livery belongs to one vehicle model and can go only on a vehicle of that
                // model.
                if (liveryVehicle == null || longOf(liveryVehicle, "id") != longOf(vehicle, "vehicleId"))
                    return ctx.error(req, "PF.VS");
            }
        }
        boolean isDefault = false;
        if (kind == 0) {
            Map<String, Object> ve = ctx.data.byId("VehicleEntity", longOf(vehicle, "vehicleId"));
            Map<String, Object> def = ve == null ? null : ctx.data.resolve(ve.get("default_livery"));
            // The vehicle's default livery is free to install even when it is not in the
            // inventory.
            isDefault = def != null && longOf(def, "id") == id;
        }
        // the item must be owned unless it is being cleared, is the default livery or the profile is unlimited
        boolean price = !clearing && !isDefault && !g.unlimited();
        // Ownership is required only when price is true; the same flag later decides whether a
        // colour is used up.
        if (price && g.itemCount(coll, id) < 1) return ctx.error(req, "PF.IM");
        // g.pay runs even when clearing or installing the default livery, with the prices computed
        // above.
        Game.Pay pay = g.pay(req, new long[]{chards, gems, -1, -1, -1}, 0);
        if (pay.error != null) return pay.error;
        // only colours are used up
        if (price && kind == 1) g.removeItem(coll, id, 1);
        if (clearing) vehicle.remove(kind == 0 ? "liveryId" : kind == 1 ? "colorId" : "patternId");
        else vehicle.put(kind == 0 ? "liveryId" : kind == 1 ? "colorId" : "patternId", L(id));
        return ctx.ok(req).set("payment", pay.payment);
    }

    // ===================================================================================
    //  craft
    // ===================================================================================

    /** Crafts a colour from four source colours using the first recipe that matches them. */
    static Msg craft(Msg req, Ctx ctx, Game g) {
        // Each of the four sources must be a known CarPaintEntity, so an absent id, read as 0,
        // answers NE unless 0 exists in that table.
        long[] want = {req.getLong("sourceColorId1", 0), req.getLong("sourceColorId2", 0),
                req.getLong("sourceColorId3", 0), req.getLong("sourceColorId4", 0)};
        for (long id : want) if (ctx.data.byId("CarPaintEntity", id) == null) return ctx.error(req, "NE");
        Map<java.lang.Long, java.lang.Long> need = new LinkedHashMap<>();
        // Counts each distinct source, so sources 5, 5, 7, 9 need two of colour 5 and one each of
        // 7 and 9.
        for (long id : want) need.put(L(id), L((need.containsKey(L(id)) ? need.get(L(id)) : 0) + 1));
        if (!g.unlimited()) for (Map.Entry<java.lang.Long, java.lang.Long> e : need.entrySet())
            if (g.itemCount("colors", e.getKey()) < e.getValue()) return ctx.error(req, "PF.IM");
        Map<String, Object> recipe = null;
        // Recipes are tried in table order and the first that matches wins.
        for (Map<String, Object> r : ctx.data.table("ColourRecipeEntity")) {
            long[] got = new long[4];
            // The four recipe slots are read from colour_a, colour_b, f_20 and f_28; a slot that
            // does not resolve becomes 0.
            String[] refs = {"colour_a", "colour_b", "f_20", "f_28"};
            for (int i = 0; i < 4; i++) {
                Map<String, Object> c = ctx.data.resolve(r.get(refs[i]));
                got[i] = c == null ? 0 : longOf(c, "id");
            }
            // any arrangement of the sources may match; an empty recipe slot matches anything
            for (int[] p : perms()) {
                boolean ok = true;
                // A permutation matches when every nonzero recipe slot equals the source placed
                // there, so recipe (5, 7, 0, 0) matches sources 7, 9, 5, 5 with the arrangement
                // that puts the 5 first and the 7 second.
                for (int i = 0; i < 4 && ok; i++) if (got[i] != 0 && got[i] != want[p[i]]) ok = false;
                if (ok) { recipe = r; break; }
            }
            if (recipe != null) break;
        }
        Map<String, Object> result = recipe == null ? null : ctx.data.resolve(recipe.get("result"));
        // AP.RM when no recipe matches or its result does not resolve; nothing has been removed at
        // this point.
        if (result == null) return ctx.error(req, "AP.RM");
        if (!g.unlimited()) for (Map.Entry<java.lang.Long, java.lang.Long> e : need.entrySet())
            g.removeItem("colors", e.getKey(), e.getValue());
        long made = longOf(result, "id");
        // A copy of the result is added only when none is owned, so an owned result keeps its
        // count while the sources are still used up.
        if (g.itemCount("colors", made) < 1) g.addItem("colors", made, 1);
        return ctx.ok(req).set("newColor", mapOf("entityId", L(made), "count", L(g.itemCount("colors", made)))).set("recipeId", recipe.get("id"));
    }

    /** Every ordered arrangement of 4 slots. */
    static int[][] perms() {
        // Loops over all 256 index choices and keeps those with four distinct values, which gives
        // all 24 orderings of 0..3.
        List<int[]> out = new ArrayList<>();
        for (int a = 0; a < 4; a++) for (int b = 0; b < 4; b++) for (int c = 0; c < 4; c++) for (int d = 0; d < 4; d++)
            if (a != b && a != c && a != d && b != c && b != d && c != d) out.add(new int[]{a, b, c, d});
        return out.toArray(new int[0][]);
    }

    // ===================================================================================
    //  car levels
    // ===================================================================================

    static Map<String, Object> levelEntity(Ctx ctx, Map<String, Object> vehicleEntity) {
        // Returns the first VehicleLevelingEntity row whose tier equals the vehicle's tier, or
        // null when no row matches.
        for (Map<String, Object> r : ctx.data.table("VehicleLevelingEntity"))
            if (longOf(r, "tier") == longOf(vehicleEntity, "tier")) return r;
        return null;
    }

    /**
     * Same lookup as levelRec, by the level field of the levels list.
     */
    static Map<String, Object> tuneRec(Map<String, Object> entity, long level) {
        List<Object> lv = Json.asList(entity.get("levels"));
        if (lv != null) for (Object o : lv) {
            Map<String, Object> r = Json.asMap(o);
            if (longOf(r, "level") == level) return r;
        }
        return null;
    }

    /** A vehicle is busy while it is locked or levelling up. */
    static boolean busy(Game g, Map<String, Object> vehicle) {
        // A vehicle stays busy from levelUp until levelFinish removes levelFinishTime; busy
        // vehicles cannot level up, be fused or be dismantled.
        return vehicle.get("lockType") != null || longOf(vehicle, "levelFinishTime") > 0;
    }

    /** Starts a level-up once every task is finished or closed; it completes after the tier's timer. */
    static Msg levelUp(Msg req, Ctx ctx, Game g) {
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        Map<String, Object> ve = ctx.data.byId("VehicleEntity", longOf(vehicle, "vehicleId"));
        Map<String, Object> rec = ve == null ? null : levelEntity(ctx, ve);
        long level = longOf(vehicle, "level");
        if (rec == null) return ctx.error(req, "NE");
        // Level 5 is the top: a vehicle there answers OR.
        if (level >= 5) return ctx.error(req, "OR");
        if (busy(g, vehicle)) return ctx.error(req, "PF.VL");
        List<Object> tasks = g.list(vehicle, "tasks");
        // A vehicle with no tasks cannot level up, and every task must be FI or CL; one in any
        // other state, or one with no state, read as IN, blocks it.
        if (tasks.isEmpty()) return ctx.error(req, "AP.TM");
        for (Object t : tasks) {
            String st = Json.asStr(Json.asMap(t).get("state"), "IN");
            if (!("FI".equals(st) || "CL".equals(st))) return ctx.error(req, "AP.TM");
        }
        // The timer comes from the tier's leveling row, not from a per-level record.
        long finish = g.now() + longOf(rec, "timer_seconds");
        vehicle.put("levelFinishTime", L(finish));
        // the task list is replaced with the tasks of the following level
        List<Object> fresh = g.carTasks(ve, level + 2);
        vehicle.put("tasks", fresh);
        return ctx.ok(req).set("finishTime", L(finish)).set("tasks", Game.copyVal(fresh));
    }

    /** Completes a level-up once its timer has run out, within the timer tolerance. */
    static Msg levelFinish(Msg req, Ctx ctx, Game g) {
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        long finish = longOf(vehicle, "levelFinishTime");
        if (finish <= 0) return ctx.error(req, "NE");
        // REMAIN_TOL lets the client finish up to 15 seconds early: with finish 1000, a request at
        // 985 succeeds and one at 984 answers DS.
        if (g.now() + REMAIN_TOL < finish) return ctx.error(req, "DS");
        long level = longOf(vehicle, "level") + 1;
        vehicle.put("level", L(level));
        // Removing levelFinishTime is what ends busy, so the vehicle can level up or be fused
        // again.
        vehicle.remove("levelFinishTime");
        // advance the hidden global tasks tracking the new car level
        hiddenCarLevel(ctx, g, level);
        return ctx.ok(req);
    }

    /** Advances the hidden global tasks that track a car reaching {@code newLevel}. */
    static void hiddenCarLevel(Ctx ctx, Game g, long newLevel) {
        for (Map<String, Object> gt : ctx.data.table("GlobalTaskEntity")) {
            // Only task_type 22 entries that are not deprecated are considered.
            if (longOf(gt, "task_type") != 22 || bool(gt.get("deprecated"))) continue; // active only
            // A global task applies when its f_1c equals 18 plus the new level, for example 21 for
            // level 3.
            if (longOf(gt, "f_1c") != 18 + newLevel) continue;
            Map<String, Object> task = ProfileHandlers.globalTask(g, longOf(gt, "id"));
            // Each matching global task that the profile has is advanced by 1; entries the profile
            // lacks are skipped.
            if (task != null) g.applyUpdate(task, "AD", 1);
        }
    }

    /** Finishes a level-up early for ceil(skipCost * remaining / duration) diamonds. */
    static Msg levelHurry(Msg req, Ctx ctx, Game g) {
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        Map<String, Object> ve = ctx.data.byId("VehicleEntity", longOf(vehicle, "vehicleId"));
        Map<String, Object> levelEntity = ve == null ? null : levelEntity(ctx, ve);
        long finish = longOf(vehicle, "levelFinishTime");
        long now = g.now();
        // NE when the tier has no leveling row or no level-up is running.
        if (levelEntity == null || finish <= 0) return ctx.error(req, "NE");
        // The skip price comes from the record of the level being reached, one above the current
        // level.
        Map<String, Object> rec = tuneRec(levelEntity, longOf(vehicle, "level") + 1);
        if (rec == null) return ctx.error(req, "NE");
        long duration = longOf(levelEntity, "timer_seconds");
        // Time left on the server clock, clamped to 0..duration, so a finishTime beyond the tier's
        // timer is charged as a full duration.
        long remain = Math.min(Math.max(0, finish - now), duration);
        long timerLeft = req.getLong("remainingSeconds", 0);
        if (remain <= 0 || duration <= 0) return ctx.error(req, "IA");
        // As in hurryPart, the client's remainingSeconds must be within REMAIN_TOL of the
        // server's, otherwise DS with the server timing.
        if (Math.abs(timerLeft - remain) > REMAIN_TOL)
            return ctx.error(req, "DS").set("totalLevelTimeSeconds", L(duration)).set("finishTime", L(finish))
                    .set("remainingSeconds", L(remain));
        // With amount_a 120, duration 3600 and timerLeft 1800, (216000 + 3599) / 3600 gives 60
        // diamonds.
        final long gems = (timerLeft * longOf(rec, "amount_a") + duration - 1) / duration; // ceil
        Game.Pay pay = g.pay(req, new long[]{-1, gems, -1, -1, -1}, tokenOf(ctx, rec));
        if (pay.error != null) return pay.error;
        // Setting levelFinishTime to now lets levelFinish succeed right away; the level itself is
        // not raised here.
        vehicle.put("levelFinishTime", L(now));
        return ctx.ok(req).set("payment", pay.payment);
    }

    /** Buys the mechanic for the next level: only below the top level and once per level. */
    static Msg mechanic(Msg req, Ctx ctx, Game g) {
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        Map<String, Object> ve = ctx.data.byId("VehicleEntity", longOf(vehicle, "vehicleId"));
        Map<String, Object> rec = null;
        Map<String, Object> entity = ve == null ? null : levelEntity(ctx, ve);
        long level = longOf(vehicle, "level");
        // No record exists at level 5 or above, so the mechanic can be bought only while the next
        // level exists.
        if (entity != null && level < 5) rec = tuneRec(entity, level + 1);
        if (rec == null) return ctx.error(req, "NE");
        long mask = longOf(vehicle, "levelMechanicMask");
        // Each level owns one bit of levelMechanicMask: level 0 uses bit 1 and level 3 uses bit 8,
        // so the check allows one purchase per level.
        long bit = 1L << (int) level;
        if ((mask & bit) != 0) return ctx.error(req, "AE"); // already purchased
        // The mechanic is paid in cash from the record's amount_b, plus its purchase token if any.
        Game.Pay pay = g.pay(req, new long[]{longOf(rec, "amount_b"), -1, -1, -1, -1}, tokenOf(ctx, rec));
        if (pay.error != null) return pay.error;
        // The bit is set only after a successful payment, so a failed payment leaves the mechanic
        // buyable.
        vehicle.put("levelMechanicMask", L(longOf(vehicle, "levelMechanicMask") | bit));
        return ctx.ok(req).set("payment", pay.payment);
    }

    // ===================================================================================
    //  fuse
    // ===================================================================================

    static boolean recipeOpen(Ctx ctx, Game g, Map<String, Object> recipe) {
        // A deprecated recipe is closed whatever events list it.
        if (bool(recipe.get("deprecated"))) return false;
        long now = g.now();
        // A recipe is open when at least one active, non-deprecated event lists it and now lies in
        // [start_unix, end_unix]; an end of 0 or less means the event has no end.
        for (Map<String, Object> evt : ctx.data.table("TradeInEventEntity")) {
            if (bool(evt.get("deprecated"))) continue;
            long s = longOf(evt, "start_unix");
            long e = longOf(evt, "end_unix");
            if (now < s || (e > 0 && now > e)) continue;
            for (Map<String, Object> r : ctx.data.resolveAll(evt.get("recipes")))
                if (longOf(r, "id") == longOf(recipe, "id")) return true;
        }
        return false;
    }

    static Msg fuse(Msg req, Ctx ctx, Game g) {
        Map<String, Object> recipe = ctx.data.byId("TradeInRecipeEntity", req.getLong("fusionId", 0));
        if (recipe == null || !recipeOpen(ctx, g, recipe)) return ctx.error(req, "NE");
        List<Object> ids = req.getList("vehicleInstanceIds");
        // The number of vehicle ids must equal the recipe's f_38.
        if (ids.size() != longOf(recipe, "f_38")) return ctx.error(req, "IA");
        List<Map<String, Object>> consumed = new ArrayList<>();
        List<java.lang.Long> seen = new ArrayList<>();
        for (Object o : ids) {
            long id = Json.asLong(o, -1);
            // Repeated instance ids answer IA, so one vehicle cannot fill two inputs.
            if (seen.contains(L(id))) return ctx.error(req, "IA");
            seen.add(L(id));
            Map<String, Object> v = g.findVehicle(id);
            if (v == null) return ctx.error(req, "PF.VM");
            if (busy(g, v)) return ctx.error(req, "PF.VL");
            Map<String, Object> ve = ctx.data.byId("VehicleEntity", longOf(v, "vehicleId"));
            if (ve == null) return ctx.error(req, "PF.VM");
            long rarity = longOf(v, "rarity");
            // Rarity must be at least f_30 and, unless f_34 is negative, at most f_34.
            if (rarity < longOf(recipe, "f_30")
                    || (longOf(recipe, "f_34") >= 0 && rarity > longOf(recipe, "f_34")))
                return ctx.error(req, "IA");
            // A recipe that names an input_vehicle accepts only that model; otherwise the class,
            // manufacturer and tier filters below apply.
            Map<String, Object> pinned = ctx.data.resolve(recipe.get("input_vehicle"));
            if (pinned != null) {
                if (longOf(pinned, "id") != longOf(ve, "id")) return ctx.error(req, "PF.VS");
            } else {
                // class 5 and manufacturer 39 match any; a negative tier bound is open
                long cls = longOf(recipe, "f_20");
                long mfr = longOf(recipe, "f_24");
                long tier0 = longOf(recipe, "f_28");
                long tier1 = longOf(recipe, "f_2c");
                // For example cls 2 with mfr 39 and tier bounds -1 and 3 accepts any body_class 2
                // vehicle from any manufacturer with tier 3 or lower.
                if (cls != 5 && longOf(ve, "body_class") != cls) return ctx.error(req, "PF.VS");
                if (mfr != ANY_MANUFACTURER && longOf(ve, "manufacturer_id") != mfr) return ctx.error(req, "PF.VS");
                if (tier0 >= 0 && longOf(ve, "tier") < tier0) return ctx.error(req, "PF.VS");
                if (tier1 >= 0 && longOf(ve, "tier") > tier1) return ctx.error(req, "PF.VS");
            }
            consumed.add(v);
        }
        // The output loadout is resolved before anything is removed, so a missing loadout leaves
        // the garage intact.
        Map<String, Object> loadout = ctx.data.resolve(recipe.get("output_loadout"));
        if (loadout == null) return ctx.error(req, "NE");
        // Inputs are removed before the result is created; they are not restored if addLoadout
        // then returns null.
        for (Map<String, Object> c : consumed) removeVehicle(g, c);
        // -1 keeps the loadout's own rarity for the fused vehicle.
        Map<String, Object> v = addLoadout(ctx, g, loadout, -1);
        if (v == null) return ctx.error(req, "PF.VM");
        return ctx.ok(req).set("vehicle", Game.copy(v));
    }

    /** Removes this exact instance from the garage list. */
    static void removeVehicle(Game g, Map<String, Object> vehicle) {
        // Compares by reference, not by equality, so only the exact map that findVehicle returned
        // is removed, even if another entry has identical contents.
        List<Object> list = g.list(g.inventory(), "vehicles");
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == vehicle) { list.remove(i); return; }
        }
    }

    // ===================================================================================
    //  dismantle
    // ===================================================================================

    static Msg dismantle(Msg req, Ctx ctx, Game g) {
        Map<String, Object> vehicle = g.findVehicle(req.getLong("vehicleInstanceId", -1));
        if (vehicle == null) return ctx.error(req, "PF.VM");
        if (busy(g, vehicle)) return ctx.error(req, "PF.VL");
        Map<String, Object> vehicleEntity = ctx.data.byId("VehicleEntity", longOf(vehicle, "vehicleId"));
        // Only the first DisassembleConfigEntity row is used; an empty table answers NE.
        List<Map<String, Object>> tables = ctx.data.table("DisassembleConfigEntity");
        if (vehicleEntity == null || tables.isEmpty()) return ctx.error(req, "NE");
        Map<String, Object> table = tables.get(0);
        List<Object> granted = new ArrayList<>();
        // 1. socketed runes come back first (quantity 1 each)
        for (Object o : g.list(vehicle, "parts")) {
            Map<String, Object> part = Json.asMap(o);
            // Each occupied socket returns its rune, merged by id through add, so two sockets
            // holding rune 12 give one entry with count 2.
            for (String s : SOCK) if (longOf(part, s) != 0) add(granted, longOf(part, s), 1);
        }
        // 2. by-star row for rarity + 1
        long star = longOf(vehicle, "rarity") + 1;
        Map<String, Object> starRow = null;
        // The last by_star row whose f_0 equals rarity + 1 wins; for example rarity 2 reads the
        // row for star 3.
        for (Object o : Json.asList(table.get("by_star"))) if (longOf(Json.asMap(o), "f_0") == star) starRow = Json.asMap(o);
        // 3. by-tier row (missing means zero drops)
        Map<String, Object> tierRow = null;
        // The tier row is matched the same way; when none matches, runes and parts stay 0 and only
        // socketed runes come back.
        for (Object o : Json.asList(table.get("by_tier"))) if (longOf(Json.asMap(o), "f_0") == longOf(vehicleEntity, "tier")) tierRow = Json.asMap(o);
        // 4. by-star row: rune colour weights (kind 1) and the part chance (kind 0)
        long[] colourWeights = new long[3];
        long chance = 0;
        if (starRow != null) for (Object o : Json.asList(starRow.get("f_10"))) {
            Map<String, Object> r = Json.asMap(o);
            // Kind 1 entries set the weight for colour f_8 when it is 0..2; a kind 0 entry sets
            // the part chance; other kinds are ignored.
            if (longOf(r, "f_4") == 1 && longOf(r, "f_8") >= 0 && longOf(r, "f_8") < 3) colourWeights[(int) longOf(r, "f_8")] = longOf(r, "f_10");
            else if (longOf(r, "f_4") == 0) chance = longOf(r, "f_10");
        }
        // 5. by-tier row: rolled rune (kind 1) and part counts
        long runes = 0;
        long parts = 0;
        if (tierRow != null) for (Object o : Json.asList(tierRow.get("f_10"))) {
            Map<String, Object> r = Json.asMap(o);
            // Each entry's count is drawn between f_c and f_10; when several entries share a kind,
            // the last one sets the count.
            int count = between(longOf(r, "f_c"), longOf(r, "f_10"));
            if (longOf(r, "f_4") == 1) runes = count; else parts = count;
        }
        // 6. rune rolls, the colour picked by weight
        List<Object> drops = new ArrayList<>();
        for (long i = 0; i < runes; i++) {
            // With all colour weights at zero pickW returns -1 and the rune rolls stop.
            int colour = pickW(colourWeights);
            if (colour < 0) break;
            // The picked colour index is passed as pickRune's level filter, with any manufacturer
            // and area 4, which turns off the part_type filter.
            Map<String, Object> rune = pickRune(ctx, colour, ANY_MANUFACTURER, 4);
            if (rune != null) add(drops, longOf(rune, "id"), 1);
        }
        // 7. part rolls, each won with the part chance against the rune weights
        long total = colourWeights[0] + colourWeights[1] + colourWeights[2];
        for (long i = 0; i < parts; i++) {
            // Each roll succeeds with probability chance / (chance + total): chance 20 against
            // weights 30, 30 and 20 gives 20 in 100.
            if (chance <= 0 || RNG.nextDouble() * (chance + total) >= chance) continue;
            // Tier 0 and area 4 switch off those filters, so any single-level, non-deprecated part
            // can drop.
            Map<String, Object> part = pickPart(ctx, 0, ANY_MANUFACTURER, 4);
            if (part != null) add(drops, longOf(part, "id"), 1);
        }
        // 8. the dismantled car leaves the garage, then every grant goes to the inventory
        removeVehicle(g, vehicle);
        for (Object d : drops) add(granted, longOf(Json.asMap(d), "entityId"), longOf(Json.asMap(d), "count"));
        for (Object o : granted) {
            Map<String, Object> item = Json.asMap(o);
            // An id found in RuneEntity goes to runes and anything else to parts.
            g.addItem(ctx.data.byId("RuneEntity", longOf(item, "entityId")) != null ? "runes" : "parts",
                    longOf(item, "entityId"), longOf(item, "count"));
        }
        return ctx.ok(req).set("items", granted);
    }

    // ===================================================================================
    //  loot boxes
    // ===================================================================================

    static Msg buyBox(Msg req, Ctx ctx, Game g) {
        Map<String, Object> box = ctx.data.byId("LuckyBox", req.getLong("lootboxId", 0));
        if (box == null) return ctx.error(req, "NE");
        long[] cost = {longOf(box, "price_bronze_madbucks"), longOf(box, "price_silver_madbucks"),
                longOf(box, "price_gold_madbucks")};
        // A box with all three madbucks prices negative cannot be bought and answers NE.
        if (cost[0] < 0 && cost[1] < 0 && cost[2] < 0) return ctx.error(req, "NE");
        // Only the three madbucks slots are offered; cash and diamonds are marked -1.
        Game.Pay pay = g.pay(req, new long[]{-1, -1, cost[0], cost[1], cost[2]}, 0);
        if (pay.error != null) return pay.error;
        // The bought box goes to the inventory; opening it is a separate OpenLootboxRequest.
        g.addItem("lootboxes", longOf(box, "id"), 1);
        return ctx.ok(req).set("payment", pay.payment);
    }

    static Msg openBox(Msg req, Ctx ctx, Game g) {
        long boxId = req.getLong("lootboxId", 0);
        Map<String, Object> box = ctx.data.byId("LuckyBox", boxId);
        if (box == null) return ctx.error(req, "NE");
        // One owned box is removed before rolling, and the roll's grants are already applied by
        // the time the reply is built.
        if (g.itemCount("lootboxes", boxId) < 1) return ctx.error(req, "PF.IM");
        g.removeItem("lootboxes", boxId, 1);
        return ctx.ok(req).set("contents", rollBox(ctx, g, box));
    }

    /** Unweighted groups always grant; weighted groups are drawn between {@code draws_min} and
     *  {@code draws_max} times. */
    static Map<String, Object> rollBox(Ctx ctx, Game g, Map<String, Object> box) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Object o : Json.asList(box.get("entries")) == null
                ? new ArrayList<>() : Json.asList(box.get("entries"))) entries.add(Json.asMap(o));
        List<Map<String, Object>> weighted = new ArrayList<>();
        Contents out = new Contents();
        for (Map<String, Object> e : entries) {
            // Entries with weight 0 or less are granted unconditionally, once each, before any
            // weighted draw.
            if (longOf(e, "weight") > 0) weighted.add(e);
            else grantGroup(ctx, g, ctx.data.resolve(e.get("group")), out);
        }
        if (!weighted.isEmpty()) {
            long[] w = new long[weighted.size()];
            for (int i = 0; i < w.length; i++) w[i] = longOf(weighted.get(i), "weight");
            // For example draws_min 1 and draws_max 3 draw one to three times; every weighted
            // entry is positive, so pickW never returns -1 here.
            int draws = between(longOf(box, "draws_min"), longOf(box, "draws_max"));
            if (draws == 0) draws = 1; // a zero draw count still draws once
            for (int i = 0; i < draws; i++)
                grantGroup(ctx, g, ctx.data.resolve(weighted.get(pickW(w)).get("group")), out);
        }
        return out.wire();
    }

    static void grantGroup(Ctx ctx, Game g, Map<String, Object> group, Contents out) {
        // A null group, or one with no items, grants nothing.
        List<Object> groupItems = group == null ? null : Json.asList(group.get("items"));
        if (groupItems == null || groupItems.isEmpty()) return;
        long[] w = new long[groupItems.size()];
        long sum = 0;
        for (int i = 0; i < w.length; i++) { w[i] = longOf(Json.asMap(groupItems.get(i)), "weight"); sum += w[i]; }
        // One item is granted per call: weighted by item weight when any weight is positive,
        // otherwise chosen uniformly.
        grantItem(ctx, g, Json.asMap(groupItems.get(sum > 0 ? pickW(w) : RNG.nextInt(groupItems.size()))),
                Json.asStr(group.get("name"), ""), out);
    }

    /** Grants one loot-box item according to its kind. */
    static void grantItem(Ctx ctx, Game g, Map<String, Object> item, String groupName, Contents out) {
        long kind = longOf(item, "kind");
        // Quantity is drawn between amount and the larger of amount and amount_max, and raised to
        // at least 1.
        int qty = between(longOf(item, "amount"), Math.max(longOf(item, "amount"), longOf(item, "amount_max")));
        if (qty < 1) qty = 1;
        String[] cur = {"cash", "diamonds", "bronze_madbucks", "silver_madbucks", "gold_madbucks"};
        // Kinds 0..4 are currencies: the index picks both the item column in cur and the Game.CUR
        // code, and the per-unit amount is multiplied by the quantity.
        if (kind >= 0 && kind <= 4) {
            long got = longOf(item, cur[(int) kind]) * qty;
            // A currency grant of 0 or less is dropped and not reported in the contents.
            if (got <= 0) return;
            g.add(Game.CUR[(int) kind], got);
            out.cur.put(Game.CUR[(int) kind], L((out.cur.containsKey(Game.CUR[(int) kind]) ? out.cur.get(Game.CUR[(int) kind]) : 0) + got));
        } else if (kind == 7) {
            Map<String, Object> pattern = ctx.data.resolve(item.get("pattern"));
            if (pattern != null) {
                g.addItem("patterns", longOf(pattern, "id"), qty);
                out.item("patterns", longOf(pattern, "id"), qty);
            }
        } else if (kind == 8) {
            Map<String, Object> livery = ctx.data.resolve(item.get("livery"));
            if (livery != null) {
                g.addItem("liveries", longOf(livery, "id"), qty);
                out.item("liveries", longOf(livery, "id"), qty);
            }
        } else if (kind == 10) {
            Map<String, Object> paint = ctx.data.resolve(item.get("paint"));
            if (paint != null) {
                g.addItem("colors", longOf(paint, "id"), qty);
                out.item("colors", longOf(paint, "id"), qty);
            }
        } else if (kind == 11) {
            for (int i = 0; i < qty; i++) {
                Map<String, Object> car = pickCar(ctx, item);
                // Each car is picked separately, so a quantity of 3 can give three different
                // models, all with the item's star_level.
                Map<String, Object> v = car == null ? null : g.addVehicle(longOf(car, "id"), (int) longOf(item, "star_level"));
                if (v != null) out.vehicles.add(Game.copy(v));
            }
        } else if (kind == 12 || kind == 16) {
            // kind 12 may carry its own count in f_88
            if (kind == 12 && longOf(item, "f_88") > 1) qty = (int) longOf(item, "f_88");
            for (int i = 0; i < qty; i++) {
                Map<String, Object> part = kind == 16
                        ? ctx.data.resolve(item.get("upgrade"))
                        : pickPart(ctx, longOf(item, "part_tier"), longOf(item, "filter_34"), longOf(item, "filter_38"));
                if (part != null) {
                    g.addItem("parts", longOf(part, "id"), 1);
                    out.item("parts", longOf(part, "id"), 1);
                }
            }
        } else if (kind == 13) {
            // mod_level 0..2 is exact; above that the level comes from the group's name
            long lv = longOf(item, "mod_level");
            // A mod_level of 3 or more is replaced by the level read from the group name.
            if (lv > 2) lv = levelFromName(groupName);
            for (int i = 0; i < qty; i++) {
                Map<String, Object> rune = pickRune(ctx, lv, longOf(item, "manufacturer_id"), longOf(item, "filter_38"));
                if (rune != null) {
                    g.addItem("runes", longOf(rune, "id"), 1);
                    out.item("runes", longOf(rune, "id"), 1);
                }
            }
        } else if (kind == 15) {
            Map<String, Object> loadout = ctx.data.resolve(item.get("loadout"));
            // Each unit creates a full loadout vehicle with its preinstalled parts.
            for (int i = 0; i < qty && loadout != null; i++) {
                Map<String, Object> v = addLoadout(ctx, g, loadout, -1);
                if (v != null) out.vehicles.add(Game.copy(v));
            }
        } else Log.w("lootbox item kind " + kind + " not handled (" + groupName + ")");
    }

    static long levelFromName(String name) {
        // Checks are made in this order, so a name holding both BASIC and ADVANCED gives 0.
        if (name.indexOf("BASIC") >= 0) return 0;
        if (name.indexOf("INTERMEDIATE") >= 0) return 1;
        if (name.indexOf("ADVANCED") >= 0) return 2;
        // 3 is above 2, so pickRune then applies no level filter.
        return 3; // anything unrecognised
    }

    static Map<String, Object> pickRune(Ctx ctx, long level, long mfr, long area) {
        List<Map<String, Object>> pool = new ArrayList<>();
        for (Map<String, Object> r : ctx.data.table("RuneEntity")) {
            if (bool(r.get("deprecated"))) continue;
            // Levels 0..2 filter exactly; any higher value accepts every level.
            if (level <= 2 && longOf(r, "level") != level) continue;
            if (mfr != ANY_MANUFACTURER && longOf(r, "manufacturer_id") != mfr) continue;
            // Areas 0..3 filter on part_type; 4 or more accepts every area.
            if (area <= 3 && longOf(r, "part_type") != area) continue;
            pool.add(r);
        }
        // Every eligible rune is equally likely; an empty pool gives null, which callers skip.
        return pool.isEmpty() ? null : pool.get(RNG.nextInt(pool.size()));
    }

    static Map<String, Object> pickPart(Ctx ctx, long tier, long mfr, long area) {
        List<Map<String, Object>> pool = new ArrayList<>();
        for (Map<String, Object> p : ctx.data.table("NewUpgradeEntity")) {
            // Only single-level, non-deprecated parts are drawn, the same parts installPart takes
            // from the inventory.
            if (bool(p.get("deprecated")) || longOf(p, "level_count") != 1) continue;
            // A tier of 0 or less accepts every tier.
            if (tier > 0 && longOf(p, "tier") != tier) continue;
            if (mfr != ANY_MANUFACTURER && longOf(p, "manufacturer_id") != mfr) continue;
            if (area <= 3 && longOf(p, "part_type") != area) continue;
            pool.add(p);
        }
        return pool.isEmpty() ? null : pool.get(RNG.nextInt(pool.size()));
    }

    /**
     * Manufacturer filter value that matches every manufacturer in installRune, fuse and the pick
     * helpers.
     */
    static final long ANY_MANUFACTURER = 39;

    static Map<String, Object> pickCar(Ctx ctx, Map<String, Object> item) {
        List<Map<String, Object>> pool = new ArrayList<>();
        long tier = longOf(item, "tier_filter");
        long mfr = longOf(item, "manufacturer_filter");
        long cls = longOf(item, "class_filter");
        for (Map<String, Object> v : ctx.data.table("VehicleEntity")) {
            if (bool(v.get("deprecated"))) continue;
            if (tier > 0 && longOf(v, "tier") != tier) continue;
            if (mfr != ANY_MANUFACTURER && longOf(v, "manufacturer_id") != mfr) continue;
            // Class 5 accepts every body_class, and a tier of 0 or less every tier.
            if (cls != 5 && longOf(v, "body_class") != cls) continue;
            pool.add(v);
        }
        return pool.isEmpty() ? null : pool.get(RNG.nextInt(pool.size()));
    }

    // ===================================================================================
    //  shared picks
    // ===================================================================================

    /** Weighted index pick; -1 when no weight is positive. */
    static int pickW(long[] w) {
        long sum = 0;
        for (long v : w) sum += Math.max(0, v);
        if (sum <= 0) return -1;
        // Draws r in [0, sum) and walks the positive weights subtracting each: weights 3, 0, 5
        // with r = 4 skip index 0, leaving 1, skip the zero weight and return 2.
        long r = (long) (RNG.nextDouble() * sum);
        for (int i = 0; i < w.length; i++) if (w[i] > 0) {
            if (r < w[i]) return i;
            r -= w[i];
        }
        // Reached only if the walk does not stop early; it returns the last index rather than -1.
        return w.length - 1;
    }

    /** A uniform random value in [min, max], or {@code min} when {@code max} is not above it. */
    static int between(long min, long max) {
        // For min 2 and max 4 nextInt(3) adds 0..2; when max is not above min the result is min
        // itself, and the result is cast to int.
        return (int) (max > min ? min + RNG.nextInt((int) (max - min + 1)) : min);
    }

    /** Merge a grant into a {@code {entityId,count}} bulk list. */
    static List<Object> add(List<Object> list, long id, long qty) {
        // Merges by entityId, adding to the existing count, so the list never holds two entries
        // for one id; the same list is returned for chaining.
        for (Object o : list) {
            Map<String, Object> e = Json.asMap(o);
            if (longOf(e, "entityId") == id) {
                e.put("count", L(longOf(e, "count") + qty));
                return list;
            }
        }
        list.add(mapOf("entityId", L(id), "count", L(qty)));
        return list;
    }

    /** Merged currencies, item lists and vehicles granted by a loot box. */
    static final class Contents {
        /**
         * Running total per currency code across every grant in one box opening.
         */
        final Map<String, java.lang.Long> cur = new LinkedHashMap<>();
        /**
         * One merged entityId/count list per inventory collection, created on first use.
         */
        final Map<String, List<Object>> items = new LinkedHashMap<>();
        final List<Object> vehicles = new ArrayList<>();

        /**
         * Grants of the same id in the same collection merge into one entry through add.
         */
        void item(String coll, long id, long qty) {
            List<Object> list = items.get(coll);
            if (list == null) { list = new ArrayList<>(); items.put(coll, list); }
            add(list, id, qty);
        }

        Map<String, Object> wire() {
            Map<String, Object> reward = new LinkedHashMap<>();
            // Currencies are reported entirely as free amounts with paid 0, and the key is left
            // out when nothing was granted.
            if (!cur.isEmpty()) {
                List<Object> ms = new ArrayList<>();
                for (Map.Entry<String, java.lang.Long> e : cur.entrySet())
                    ms.add(mapOf("currency", e.getKey(), "paid", L(0), "free", e.getValue()));
                reward.put("currencies", ms);
            }
            // Fixed reply order: colors, patterns, liveries, parts, runes; each maps to the same
            // key name, and a collection with no grants is left out.
            String[][] order = {{"colors", "colors"}, {"patterns", "patterns"}, {"liveries", "liveries"},
                    {"parts", "parts"}, {"runes", "runes"}};
            for (String[] o : order) if (items.containsKey(o[0])) reward.put(o[1], items.get(o[0]));
            if (!vehicles.isEmpty()) reward.put("vehicles", vehicles);
            return reward;
        }
    }
}
