package dev.arsenal.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * What this server has turned off, and in which worlds.
 */
final class RulesConfig {

    /**
     * blocked holds lowercase ids without duplicates, in config order; message is already trimmed.
     */
    record Rules(List<String> blocked, String message) {}

    /**
     * Which feature ids may be limited, and which may never be.
     */
    record Features(Set<String> blockable, Set<String> never) {

        /**
         * @param lines one per line: a plain id, or a leading {@code !} to list an id that may
         *              never be turned off by a server; blank lines and {@code #} lines are skipped
         */
        static Features parse(final Collection<String> lines) {
            // Linked sets keep the file order and drop repeated ids.
            final Set<String> blockable = new LinkedHashSet<String>();
            final Set<String> never = new LinkedHashSet<String>();
            for (final String raw : lines) {
                final String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("!")) {
                    // The id after the ! is trimmed too, so "! x" and "!x" are the same entry.
                    never.add(line.substring(1).trim());
                } else {
                    // Ids here are not lowercased while configured ids are, so entries in
                    // features.txt must be lowercase to ever match.
                    blockable.add(line);
                }
            }
            return new Features(blockable, never);
        }
    }

    final Rules global;
    final Map<String, Rules> worlds;
    final boolean debug;
    final List<String> warnings;

    private RulesConfig(final Rules global, final Map<String, Rules> worlds, final boolean debug,
            final List<String> warnings) {
        this.global = global;
        this.worlds = worlds;
        this.debug = debug;
        this.warnings = warnings;
    }

    /** The rules of the world a player is standing in, falling back to the server-wide set. */
    Rules forWorld(final String world) {
        // Keys are stored lowercased, so world names match regardless of case. A world with no
        // entry gets the global rules.
        return worlds.getOrDefault(world.toLowerCase(Locale.ROOT), global);
    }

    static RulesConfig read(final ConfigurationSection config, final Features features) {
        final List<String> warnings = new ArrayList<String>();
        // The global rules are read first so that each world can inherit their message.
        final Rules global = rules(config, "blocked", features, warnings, "");

        final Map<String, Rules> worlds = new HashMap<String, Rules>();
        final ConfigurationSection section = config.getConfigurationSection("worlds");
        if (section != null) {
            for (final String world : section.getKeys(false)) {
                final ConfigurationSection w = section.getConfigurationSection(world);
                if (w == null) {
                    // the world entry is not a section
                    warnings.add("worlds." + world + " should have 'blocked' (and optionally 'message') "
                            + "under it");
                    continue;
                }
                // with no message of its own, a world inherits the server-wide one
                Rules r = rules(w, "worlds." + world + ".blocked", features, warnings, global.message());
                // Two world keys that differ only in case share one entry, and the one read later
                // replaces the other.
                worlds.put(world.toLowerCase(Locale.ROOT), r);
            }
        }
        return new RulesConfig(global, worlds, config.getBoolean("debug", false), warnings);
    }

    /** Reads {@code section.blocked}, keeping and reporting anything the plugin will not use. */
    private static Rules rules(final ConfigurationSection s, final String where, final Features features,
            final List<String> warnings, final String inheritedMessage) {
        final Set<String> ids = new LinkedHashSet<String>();
        // a comma-separated string is also accepted, for a key written without a list under it
        final List<?> list = s.isString("blocked")
                ? List.of(s.getString("blocked", "").split(","))
                : s.getList("blocked", List.of());
        for (final Object o : list) {
            if (o == null) {
                continue;
            }
            final String id = o.toString().trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) {
                continue;
            }
            if (features.never().contains(id)) {
                // announced rather than silently accepted, so the admin knows it does nothing
                warnings.add(where + ": '" + id + "' can never be turned off by a server, skipped");
                continue;
            }
            // An empty blockable set, as when features.txt is missing, turns this check off.
            // Unknown ids are still kept and sent.
            if (!features.blockable().isEmpty() && !features.blockable().contains(id)) {
                // could be a typo, or a feature newer than this plugin
                warnings.add(where + ": '" + id + "' is not an Arsenal feature this plugin knows "
                        + "(a typo, or newer than this plugin)");
            }
            ids.add(id);
        }
        // A world's own message key overrides the inherited one even when it is empty; only a
        // missing key inherits.
        final String message = s.isSet("message") ? String.valueOf(s.get("message", "")) : inheritedMessage;
        // The length is checked before trimming.
        if (message.length() > 256) {
            warnings.add(where.replaceFirst("blocked$", "message")
                    + " is longer than 256 characters and will be cut");
        }
        // List.copyOf gives an unmodifiable list, so callers cannot change the rules.
        return new Rules(List.copyOf(ids), message.trim());
    }
}
