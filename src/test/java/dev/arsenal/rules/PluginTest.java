/*
 * Runs the plugin end to end on a StandInServer and checks what it prints. start can write
 * ArsenalRules/config.yml into the temp folder before enabling, and run clears buf, feeds console
 * lines one at a time and returns only what those lines printed. sent turns the hex lines printed
 * for payloads that Alex received back into lists of strings, so tests compare decoded payloads
 * rather than bytes. Each test must call start first, because server stays null until then.
 */
package dev.arsenal.rules;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The jobs, run on the stand-in server loading the plugin from target/classes as its console does. */
class PluginTest {
    private static final String JOIN = "join Alex";
    private static final String REGISTER = "register Alex arsenal:server_rules";
    /**
     * JUnit gives each test a fresh temp folder, used here as the plugins folder, so one test's
     * config never reaches another.
     */
    @TempDir
    Path dir;
    /**
     * Collects everything the server prints: log lines, command replies, and one hex line for each
     * payload delivered to a listening client.
     */
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private StandInServer server;

    private void start(boolean folia, String config) throws Exception {
        if (config != null) {
            Files.createDirectories(dir.resolve("ArsenalRules"));
            // Written before enable, so the plugin reads this text at startup instead of writing
            // its default.
            Files.writeString(dir.resolve("ArsenalRules/config.yml"), config);
        }
        server = new StandInServer(new File("target/classes"), dir.toFile(), folia, new PrintStream(buf, true, UTF_8));
        server.enable();
    }

    private String run(String... lines) throws Exception {
        // Reset first so the result holds only the output of these lines, not earlier output or
        // the enable log.
        buf.reset();
        for (String line : lines) {
            server.line(line);
        }
        return buf.toString(UTF_8);
    }

    /** Each payload that Alex got in out, decoded: its ids, then its message. */
    private static List<List<String>> sent(String out) {
        List<List<String>> all = new ArrayList<>();
        for (String line : out.split("\n")) {
            // The prefix 'Alex <- arsenal:server_rules: ' is 30 characters long, so what follows
            // it is the payload hex.
            if (line.startsWith("Alex <- arsenal:server_rules: ")) {
                ByteBuffer in = ByteBuffer.wrap(HexFormat.of().parseHex(line.substring(30)));
                List<String> payload = new ArrayList<>();
                // The count covers only the ids, so one more string is read for the message; for
                // example, blocked [zoom] gives count 1 and reads zoom and then the message.
                for (int n = varInt(in) + 1; n > 0; n--) {
                    byte[] s = new byte[varInt(in)];
                    in.get(s);
                    payload.add(new String(s, UTF_8));
                }
                all.add(payload);
            }
        }
        return all;
    }

    private static int varInt(ByteBuffer in) {
        int v = 0;
        for (int shift = 0;; shift += 7) {
            byte b = in.get();
            v |= (b & 0x7F) << shift;
            // A byte is negative exactly when its high bit is set, and that bit means more VarInt
            // bytes follow.
            if (b >= 0) {
                return v;
            }
        }
    }

    @Test
    void enableWritesTheConfigAndTellsPlayersOnline() throws Exception {
        start(false, null);
        // With no config, the default file is copied out, and it blocks nothing.
        assertTrue(buf.toString(UTF_8).contains("[INFO] [ArsenalRules] Turned off for Arsenal players: nothing"));
        assertTrue(Files.readString(dir.resolve("ArsenalRules/config.yml")).contains("blocked: []"));
        Files.writeString(dir.resolve("ArsenalRules/config.yml"), "blocked: [zoom, nosuch]");
        // This reload is the server's own full disable and enable, not the plugin command; the
        // tick lets the send that waits one tick after register go out.
        String out = run(JOIN, REGISTER, "reload", "tick");
        assertTrue(out.contains("[WARNING] [ArsenalRules] blocked: 'nosuch' is not an Arsenal feature"));
        // An unknown id like nosuch only gets a warning and is still sent; the trailing empty
        // string is the unset message.
        assertEquals(List.of(List.of("zoom", "nosuch", "")), sent(out));
    }

    @Test
    void sendsOneTickAfterTheChannelIsRegistered() throws Exception {
        start(false, "blocked: [zoom]");
        // Registering alone sends nothing within the same tick.
        assertEquals(List.of(), sent(run(JOIN, REGISTER)));
        assertEquals(List.of(List.of("zoom", "")), sent(run("tick")));
    }

    @Test
    void sendsOneSecondAfterJoin() throws Exception {
        start(false, null);
        // The send after register goes out at tick 1, and the join's send is due at tick 20, so 19
        // ticks show one payload and the next tick shows the second.
        assertEquals(1, sent(run(JOIN, REGISTER, "tick 19")).size());
        assertEquals(1, sent(run("tick")).size());
    }

    @Test
    void resendsOnAWorldChangeOnlyWhenTheRulesDiffer() throws Exception {
        start(false, "blocked: [zoom]\nworlds: {world_nether: {blocked: [fullbright]}, end: {blocked: [zoom]}}");
        run(JOIN, REGISTER, "tick");
        // In world_nether only fullbright is sent, so a world's blocked list replaces the global
        // one instead of adding to it.
        assertEquals(List.of(List.of("fullbright", "")), sent(run("world Alex world_nether")));
        assertEquals(List.of(List.of("zoom", "")), sent(run("world Alex end")));
        // Back in world, the global rules equal end's [zoom], so nothing is resent.
        assertEquals(List.of(), sent(run("world Alex world")));
    }

    @Test
    void reloadCommandRereadsTheConfigAndResends() throws Exception {
        start(false, null);
        // Bo never registers the channel, which is why the reload reply counts one Arsenal player.
        run(JOIN, "join Bo", REGISTER, "tick");
        Files.writeString(dir.resolve("ArsenalRules/config.yml"),
                "blocked: [minimap, Zoom, minimap, nosuch, accessibility]\nmessage: hi");
        String out = run("arsenalrules reload");
        // The two warnings are accessibility and nosuch; Zoom is lowercased, and the second
        // minimap is dropped without a warning.
        assertTrue(out.endsWith("ArsenalRules reloaded with 2 warning(s), see the console. Sent to 1 Arsenal player(s).\n"));
        // The reload command only schedules the send, so the payload shows up on the next tick.
        assertEquals(List.of(), sent(out));
        assertEquals(List.of(List.of("minimap", "zoom", "nosuch", "hi")), sent(run("tick")));
    }

    private static final String STATUS = "blocked: [zoom]\nmessage: hi\nworlds: {world_nether: {blocked: [minimap]}}";

    @Test
    void statusShowsTheRules() throws Exception {
        start(false, STATUS);
        assertEquals("Turned off: zoom\n  in world_nether: minimap\nMessage: hi\n", run("arsenalrules status"));
    }

    @Test
    void statusOfAPlayer() throws Exception {
        start(false, STATUS);
        // status alex still finds Alex even though the case differs.
        assertEquals("Alex uses Arsenal. Turned off in world_nether: minimap\nNo player Nobody online.\n",
                run("join Alex world_nether", REGISTER, "arsenalrules status alex", "arsenalrules status Nobody"));
    }

    @Test
    void usageForNoOrAnUnknownSubcommand() throws Exception {
        start(false, null);
        assertEquals("/arsenalrules reload | status [player]\n".repeat(2), run("arsenalrules", "arsenalrules what"));
    }

    @Test
    void tabCompletesSubcommandsThenPlayers() throws Exception {
        start(false, null);
        assertEquals("[status]\n[Alex]\n", run(JOIN, "tab arsenalrules st", "tab arsenalrules status A"));
    }

    @Test
    void debugLogsEachSendAsJson() throws Exception {
        start(false, "debug: true\nblocked: [zoom]");
        assertTrue(run(JOIN, REGISTER, "tick").contains(
                "[INFO] [ArsenalRules] [debug] arsenal:server_rules -> Alex: {\"blocked\":[\"zoom\"],\"message\":\"\"}"));
    }

    @Test
    void foliaSendsThroughTheEntitySchedulerOnly() throws Exception {
        start(true, null);
        // Ticks run 1 after register, 2 after the reload command's send, and 19 after tick 17; the
        // join's send falls due at tick 20, finds Alex gone, and prints nothing.
        assertEquals(1, sent(run(JOIN, REGISTER, "tick")).size());
        assertEquals(List.of(), sent(run("arsenalrules reload")));
        assertEquals(1, sent(run("tick")).size());
        assertEquals(List.of(), sent(run("tick 17", "quit Alex", "tick")));
    }

    @Test
    void disableUnregistersTheChannel() throws Exception {
        start(false, null);
        run(JOIN);
        server.disable();
        // After disable the channel is no longer registered as outgoing, so sending on it throws
        // instead of being skipped quietly.
        assertThrows(IllegalArgumentException.class,
                () -> Bukkit.getPlayerExact("Alex").sendPluginMessage(null, "arsenal:server_rules", new byte[0]));
    }
}
