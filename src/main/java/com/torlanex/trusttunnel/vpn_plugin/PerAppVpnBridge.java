/*
 * Keeps one process-wide per-app routing rule, a mode plus a set of package names, and applies it
 * to a VpnService.Builder when a tunnel is built. init loads the last saved rule once from private
 * SharedPreferences, syncFromConfig replaces the rule from TOML text and saves it, and
 * configureBuilder reads it. The mode and package fields are static and volatile, so every caller
 * sees the latest assignment. persist writes nothing until init has set prefs, so a sync before
 * init changes memory only.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PerAppVpnBridge {

    /**
     * Routing modes. The id is the value saved under KEY_MODE, so changing an id makes a stored
     * setting load as a different mode, or fall back to ALL.
     */
    public enum Mode {
        ALL(0),
        ALLOW(1),
        DENY(2);

        private static final EnumEntries<Mode> entries = EnumEntriesKt.enumEntries(values());
        private final int id;

        Mode(int id) {
            this.id = id;
        }

        public static EnumEntries<Mode> getEntries() {
            return entries;
        }

        public final int getId() {
            return id;
        }
    }

    private static final String TAG = "PerAppVpnBridge";
    private static final String KEY_MODE = "per_app_mode";
    private static final String KEY_PACKAGES = "per_app_packages";

    private static volatile Mode mode = Mode.ALL;
    private static volatile Set<String> packages = java.util.Collections.emptySet();
    private static SharedPreferences prefs;

    public static final PerAppVpnBridge INSTANCE = new PerAppVpnBridge();

    private PerAppVpnBridge() {}

    public final void init(Context context) {
        // Later calls are ignored. The first Context wins, and stored values are not reloaded over
        // ones that syncFromConfig has already set.
        if (prefs != null) {
            return;
        }
        prefs = context.getApplicationContext().getSharedPreferences(
            "trusttunnel_vpn_control",
            Context.MODE_PRIVATE
        );
        loadFromPrefs();
    }

    public final void syncFromConfig(String configToml) {
        // A null or blank config clears the rule and saves that. A tunnel built next then routes
        // every app except this one.
        if (configToml == null || StringsKt.isBlank(configToml)) {
            mode = Mode.ALL;
            packages = java.util.Collections.emptySet();
            persist();
            return;
        }

        List<String> allowList = parseStringList(configToml, "allowed_applications");
        List<String> denyList = parseStringList(configToml, "disallowed_applications");

        // The allow list wins when both keys are present, and the deny list counts only when the
        // allow list is empty or missing. Example: allowed ["a.b"] with disallowed ["c.d"] gives
        // ALLOW with {a.b}.
        if (!allowList.isEmpty()) {
            mode = Mode.ALLOW;
            // toSet drops repeated package names.
            packages = CollectionsKt.toSet(allowList);
        } else if (!denyList.isEmpty()) {
            mode = Mode.DENY;
            packages = CollectionsKt.toSet(denyList);
        } else {
            mode = Mode.ALL;
            packages = java.util.Collections.emptySet();
        }

        Log.i(TAG, "Synced from config: mode=" + mode + " packages=" + packages);
        persist();
    }

    public final void configureBuilder(VpnService.Builder builder, String vpnPackageName) {
        Log.i(TAG, "Configuring per-app mode=" + mode + " packages=" + packages);

        // In every mode the VPN app itself stays outside the tunnel. It is excluded directly in
        // ALL and DENY, and it is left out of the allowed set in ALLOW.
        switch (mode) {
            case ALL:
                disallowVpnApp(builder, vpnPackageName);
                break;
            case ALLOW:
                applyAllowList(builder, vpnPackageName);
                break;
            case DENY:
                applyDenyList(builder, vpnPackageName);
                break;
        }
    }

    /**
     * The VPN app is skipped rather than disallowed, because mixing the two calls on one builder
     * throws. When none could be added, the VPN app is disallowed, as with an empty list.
     */
    private final void applyAllowList(VpnService.Builder builder, String vpnPackageName) {
        if (packages.isEmpty()) {
            Log.w(TAG, "Allow mode with empty package list, falling back to full-tunnel");
            disallowVpnApp(builder, vpnPackageName);
            return;
        }

        int added = 0;
        for (String pkg : packages) {
            // Skipping this app's own package keeps it out of the tunnel, because an allow list
            // covers only the packages added to it.
            if (Objects.equals(pkg, vpnPackageName)) continue;
            try {
                // addAllowedApplication throws for a package that is not installed. Such names are
                // logged and skipped, so the remaining names still apply.
                builder.addAllowedApplication(pkg);
                added++;
                Log.i(TAG, "Allowed application for VPN: " + pkg);
            } catch (Exception e) {
                Log.w(TAG, "Failed to allow application " + pkg, e);
            }
        }

        // Only successful adds are counted. Example: a list holding just the VPN app's own name
        // gives 0 and takes the fallback.
        if (added == 0) {
            Log.e(TAG, "No applications could be added to allow list");
            disallowVpnApp(builder, vpnPackageName);
        }
    }

    private final void applyDenyList(VpnService.Builder builder, String vpnPackageName) {
        // Excluding the VPN app first keeps it out even when the list does not name it. The check
        // inside the loop then stops it being added a second time.
        disallowVpnApp(builder, vpnPackageName);
        for (String pkg : packages) {
            if (Objects.equals(pkg, vpnPackageName)) continue;
            try {
                builder.addDisallowedApplication(pkg);
                Log.i(TAG, "Disallowed application from VPN: " + pkg);
            } catch (Exception e) {
                Log.w(TAG, "Failed to disallow application " + pkg, e);
            }
        }
    }

    private final void disallowVpnApp(VpnService.Builder builder, String vpnPackageName) {
        try {
            builder.addDisallowedApplication(vpnPackageName);
        } catch (Exception e) {
            Log.w(TAG, "Failed to disallow VPN app " + vpnPackageName, e);
        }
    }

    /**
     * Captures the text between each pair of double quotes. Example: "a.b" gives a.b.
     */
    private static final Regex PACKAGE_NAME_IN_LIST = new Regex("\"([^\"]+)\"");

    /**
     * Reads one TOML string array with a pattern rather than a TOML parser. Only the first line
     * shaped like key = [ ... ] counts, so an array spread over several lines yields an empty
     * list. Example: allowed_applications = ["a.b", "c.d"] gives ["a.b", "c.d"], while [] or a
     * missing key gives an empty list.
     */
    public final List<String> parseStringList(String toml, String key) {
        // key goes into the pattern unescaped, so it must contain no regex metacharacters. The
        // greedy group runs to the last ] on the line.
        String pattern = "(?m)^\\s*" + key + "\\s*=\\s*\\[(.*)]\\s*$";
        Matcher matcher = Pattern.compile(pattern).matcher(toml);
        if (!matcher.find()) return java.util.Collections.emptyList();
        String inner = matcher.group(1);
        if (inner == null || StringsKt.isBlank(inner)) return java.util.Collections.emptyList();

        return SequencesKt.toList(
            SequencesKt.map(
                PACKAGE_NAME_IN_LIST.findAll(inner, 0),
                PerAppVpnBridge::firstCapturedGroup
            )
        );
    }

    private static String firstCapturedGroup(MatchResult it) {
        // Group 1 is the quoted text without its quotes.
        return it.getGroupValues().get(1);
    }

    /**
     * Saves the current mode id and package set asynchronously through apply. Before init it does
     * nothing.
     */
    private final void persist() {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor editor2 = editor.putInt(KEY_MODE, mode.getId());
                if (editor2 != null) {
                    SharedPreferences.Editor editor3 = editor2.putStringSet(KEY_PACKAGES, packages);
                    if (editor3 != null) {
                        editor3.apply();
                    }
                }
            }
        }
    }

    private final void loadFromPrefs() {
        // With no saved value, or no prefs, the id of ALL is used. A saved id that matches no mode
        // also ends as ALL.
        int modeId = prefs != null ? prefs.getInt(KEY_MODE, Mode.ALL.getId()) : Mode.ALL.getId();
        Mode loaded = null;
        for (Mode m : Mode.getEntries()) {
            if (m.getId() == modeId) {
                loaded = m;
                break;
            }
        }
        mode = loaded != null ? loaded : Mode.ALL;

        Set<String> stored = prefs != null ? prefs.getStringSet(KEY_PACKAGES, java.util.Collections.emptySet()) : java.util.Collections.emptySet();
        packages = stored != null ? stored : java.util.Collections.emptySet();
    }
}
