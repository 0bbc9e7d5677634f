package dev.arsenal.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class RulesTest {
    private static RulesConfig read(String yaml, String... features) {
        return RulesConfig.read(new FileConfiguration(new Yaml().<Map<?, ?>>load(yaml)),
                RulesConfig.Features.parse(List.of(features)));
    }

    @Test
    void readsAndChecksTheConfig() {
        RulesConfig c = read("blocked: [Zoom, minimap, zoom, accessibility, nosuch]\nmessage: ' hi '\n"
                + "worlds: {Nether: {blocked: 'fullbright, zoom'}, end: {message: ''}, bad: 3, "
                + "blocked: {message: " + "x".repeat(257) + "}}",
                "# ids", "minimap", "zoom", "fullbright", " ! accessibility", "");
        assertEquals(new RulesConfig.Rules(List.of("zoom", "minimap", "nosuch"), "hi"), c.global);
        assertEquals(new RulesConfig.Rules(List.of("fullbright", "zoom"), "hi"), c.forWorld("nether"));
        assertEquals(new RulesConfig.Rules(List.of(), ""), c.forWorld("end"));
        assertEquals(List.of("blocked: 'accessibility' can never be turned off by a server, skipped",
                "blocked: 'nosuch' is not an Arsenal feature this plugin knows (a typo, or newer than this plugin)",
                "worlds.bad should have 'blocked' (and optionally 'message') under it",
                "worlds.blocked.message is longer than 256 characters and will be cut"), c.warnings);
        assertEquals(List.of(), read("blocked: [nosuch]").warnings);
    }

    @Test
    void payloadLayout() {
        assertEquals("0102c3a98002" + "78".repeat(256),
                HexFormat.of().formatHex(RulesPayload.bytes(List.of("\u00e9"), "x".repeat(300))));
    }

    @Test
    void jsonEscapes() {
        assertEquals("{\"blocked\":[\"a\",\"b\"],\"message\":\"\\\"\\\\\\u000a\"}",
                RulesPayload.json(List.of("a", "b"), "\"\\\n"));
    }
}
