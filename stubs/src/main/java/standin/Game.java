/*
 * Stand-in for the game, which cannot be had here, and for a mod that calls FabricRequest.
 * It loads the mods as the Fabric Loader does, then sends the request that its arguments name.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnolio.fabricrequest.FabricRequest;
import com.velnolio.fabricrequest.FabricResponse;
import com.velnolio.fabricrequest.HttpMethod;
import com.velnolio.fabricrequest.RequestBuilder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionException;

import net.fabricmc.api.ModInitializer;

/**
 * Usage: {@code Game METHOD URL [BODY]}.
 */
public final class Game {

    private Game() {
    }

    /**
     * The loader's part: reads {@code fabric.mod.json} from the class path, creates each class
     * named under {@code entrypoints.main} and calls its {@code onInitialize()}.
     */
    public static void loadMods() throws Exception {
        try (Reader reader = new InputStreamReader(
                Game.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ModInitializer initializer = (ModInitializer) Class.forName(entry.getAsString())
                        .getDeclaredConstructor().newInstance();
                initializer.onInitialize();
            }
        }
    }

    /** Loads the mods, then sends one request as a calling mod and prints the response. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Game METHOD URL [BODY]");
            System.exit(2);
        }
        loadMods();

        RequestBuilder request = FabricRequest.newRequest().method(HttpMethod.valueOf(args[0])).url(args[1]);
        if (args.length > 2) {
            request.body(args[2]);
        }
        try {
            FabricResponse response = request.execute().join();
            System.out.println("Status: " + response.statusCode());
            response.headers().forEach((name, values) -> System.out.println(name + ": " + String.join(", ", values)));
            System.out.println();
            System.out.println(new String(response.body(), StandardCharsets.UTF_8));
            System.out.println("Duration: " + response.duration().toMillis() + " ms");
        } catch (CompletionException e) {
            System.err.println(e.getCause().getMessage());
            System.exit(1);
        }
    }
}
