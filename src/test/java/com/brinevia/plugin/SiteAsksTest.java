/*
 * Runs one server with friends, crafting, Vault and Essentials fixtures and drives it with
 * requests the site appends to requests.jsonl. ask picks each reply out of answers.jsonl. The
 * first test covers recipe lookup, running actions, and listing and messaging friends. The second
 * covers the moderation search over chat and friend messages, and watching one player. Both tests
 * use the same server, so players joined in one are still present in the other.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The site's requests (job 13) and the moderation watch answering them (job 18), on one server. */
class SiteAsksTest {

    private static final String ALEX = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    private static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";
    private static final String BOB = "b0b0b0b0-0000-4000-8000-000000000001";
    private static final String CARA = "ca4a0000-0000-4000-8000-000000000002";
    /**
     * Gives each request its own id, so ask can find its answer among earlier ones in
     * answers.jsonl.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        stage = new Stage("ebk_abcdefgh12", "EnderFriends", "CustomCrafting", "Vault", "Essentials");
        // A server recipe for purple dye from two inputs; it is expected first, with a second
        // recipe keyed brinevia:violet_dye.
        Files.writeString(stage.root.resolve("recipes.json"), "{\"minecraft:purple_dye\":{\"ingredients\":"
                + "[\"minecraft:red_dye\",\"minecraft:blue_dye\"],\"result\":{\"id\":\"minecraft:purple_dye\",\"count\":2}}}");
        Files.createDirectories(stage.root.resolve("plugins/Vault"));
        // Bob's account is keyed by uuid with 1250.5, the balance the watch must report.
        Files.writeString(stage.root.resolve("plugins/Vault/vault.yml"), "currency: {singular: Dollar, plural: Dollars}\n"
                + "accounts:\n  Bob: {uuid: " + BOB + ", balance: 1250.5}\n");
        Files.createDirectories(stage.root.resolve("plugins/Essentials"));
        // Marks Bob afk, which the watch answer expects.
        Files.writeString(stage.root.resolve("plugins/Essentials/data.yml"), "players:\n  " + BOB + ": {afk: true}\n");
        // Site chat is switched on so that game chat is posted to the chat ingest.
        stage.setting("site-chat.enabled", true);
        stage.start();
    }

    @AfterAll
    static void stop() throws Exception {
        stage.close();
    }

    @Test
    void answersRecipesActionsAndFriendsAndSendsFriendsNews() throws Exception {
        stage.console("join Alex " + ALEX);
        stage.console("join Steve " + STEVE);
        // Makes Steve Alex's friend, so friends.list for Alex returns Steve.
        stage.console("friends add Alex Steve");

        JsonArray recipes = ask(stage, "recipes.for", "{'item':'purple_dye'}").getAsJsonArray("recipes");
        assertEquals(2, recipes.size(), recipes.toString());
        assertEquals("server", recipes.get(0).getAsJsonObject().get("source").getAsString());
        // Two ingredients become a nine-slot grid: each fills one slot as a one-item list, and the
        // other seven slots are empty lists.
        assertEquals("[[\"minecraft:red_dye\"],[\"minecraft:blue_dye\"],[],[],[],[],[],[],[]]",
                recipes.get(0).getAsJsonObject().get("grid").toString());
        assertEquals("brinevia:violet_dye", recipes.get(1).getAsJsonObject().get("key").getAsString());

        assertTrue(ask(stage, "actions.run", "{'actions':[{'id':'a1','command':'say hello from the site'}]}")
                .get("ok").getAsBoolean());
        stage.await("\\[CONSOLE\\] hello from the site");
        // The a1 acknowledgement must reach the site as well as the command running.
        stage.awaitSite("_api_ingest_actions_ack.json", "\"a1\"");

        JsonObject friends = ask(stage, "friends.list", "{'player':'" + ALEX + "'}");
        assertEquals(STEVE, friends.getAsJsonArray("friends").get(0).getAsJsonObject().get("uuid").getAsString());
        assertTrue(ask(stage, "friends.send", "{'from':'" + STEVE + "','to':'" + ALEX + "','text':'see you at spawn'}")
                .get("ok").getAsBoolean());
        // Steve's message must reach Alex in game and also be posted as friends news of kind
        // message.
        stage.await("\\[Alex\\] <- \\[Steve -> you\\] see you at spawn");
        String news = stage.awaitSite("_api_ingest_friends_news.json", "see you at spawn");
        assertTrue(news.contains("\"kind\":\"message\"") && news.contains("\"fromName\":\"Steve\""), news);

        // An unknown request name is answered with why unknown.
        assertEquals("unknown", ask(stage, "no.such", "{}").get("why").getAsString());
    }

    @Test
    void searchesWhatHappenedAndWatchesAPlayer() throws Exception {
        stage.console("join Bob " + BOB);
        stage.console("join Cara " + CARA);
        stage.console("chat Bob meet me at the creeper farm");
        stage.console("chat Cara on my way");
        stage.console("friends add Bob Cara");
        stage.console("friends msg Bob Cara the password is hunter2");

        // the game's own chat, heard on Paper's chat event, goes to the site chat and the moderators' search
        stage.awaitSite("_api_ingest_chat.json", "\"text\":\"meet me at the creeper farm\",\"from\":\"game\"");
        // CREEPER finds the lowercase chat line, so the text search ignores case.
        JsonArray chat = ask(stage, "moderation.search", "{'text':'CREEPER'}").getAsJsonArray("hits");
        assertEquals(1, chat.size(), chat.toString());
        assertEquals("meet me at the creeper farm", chat.get(0).getAsJsonObject().get("text").getAsString());
        // a friend message is found by who wrote to whom, never by its words
        assertEquals(0, ask(stage, "moderation.search", "{'text':'hunter2'}").getAsJsonArray("hits").size());
        // Searching for Cara with kind friend finds Bob's message to her: Bob is the player and
        // there is no text.
        JsonObject secret = only(ask(stage, "moderation.search", "{'player':'" + CARA + "','kind':'friend'}"));
        assertEquals(BOB, secret.get("player").getAsString());
        assertFalse(secret.has("text"), secret.toString());
        // A phrase nobody said gives an empty hits list.
        assertEquals(0, ask(stage, "moderation.search", "{'text':'diamonds'}").getAsJsonArray("hits").size());
        // A search without text is refused with no-query, and a watch without a player with
        // no-player.
        assertEquals("no-query", ask(stage, "moderation.search", "{'kind':'chat'}").get("why").getAsString());
        assertEquals("no-player", ask(stage, "moderation.watch", "{}").get("why").getAsString());

        // The player is given as a lowercase name and still resolves to Bob's id.
        JsonObject bob = ask(stage, "moderation.watch", "{'player':'bob','minutes':5}").getAsJsonObject("player");
        assertEquals(BOB, bob.get("uuid").getAsString());
        assertTrue(bob.get("online").getAsBoolean() && bob.get("afk").getAsBoolean(), bob.toString());
        assertEquals(1250.5, bob.get("balance").getAsDouble());
        // The text form groups thousands, keeps two decimals and adds the plural currency name.
        assertEquals("1,250.50 Dollars", bob.get("balanceText").getAsString());
        stage.awaitSite("_api_ingest_moderation_watch.json", BOB);
    }

    /**
     * Fails unless exactly one hit came back, then returns it.
     */
    private static JsonObject only(JsonObject answer) {
        JsonArray hits = answer.getAsJsonArray("hits");
        assertEquals(1, hits.size(), answer.toString());
        return hits.get(0).getAsJsonObject();
    }

    /** Asks the site stand-in to make a request of the server, and waits for the answer. */
    static JsonObject ask(Stage stage, String name, String body) throws Exception {
        // Single quotes in body become double quotes, so tests can write JSON inline. The line is
        // appended so earlier requests stay in the file.
        String id = "q" + IDS.incrementAndGet();
        Files.writeString(stage.site.resolve("requests.jsonl"), "{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"body\":" + body.replace('\'', '"') + "}\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Waits for the answer line that carries this id and returns its answer object.
        String line = stage.awaitSite("answers.jsonl", "\"id\":\"" + id + "\"");
        return JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("answer");
    }
}
