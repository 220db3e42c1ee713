/*
 * Backend stand-in: the catalogues of the stand-in server (social platforms, card types, file
 * types). The app's real backend is not part of this project; its catalogues are server data, so
 * here they are a data file beside the server, catalog.json, read from the classpath
 * (/backend/catalog.json) or, when it is not there, from stubs/server/backend/catalog.json.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Catalog {

    static final String RESOURCE = "/backend/catalog.json";
    static final String FILE = "stubs/server/backend/catalog.json";

    final List<Views.SocialPlatform> platforms = new ArrayList<>();
    final List<Views.CardType> cardTypes = new ArrayList<>();
    final List<Views.FileType> fileTypes = new ArrayList<>();
    /** extensions of fileTypes, by the same index */
    private final List<List<String>> extensions = new ArrayList<>();

    static Catalog load() {
        try (Reader reader = open()) {
            return new Catalog(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the backend catalogue", e);
        }
    }

    private static Reader open() throws IOException {
        InputStream in = Catalog.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            Path path = Paths.get(FILE);
            if (!Files.exists(path)) {
                throw new IOException("neither the resource " + RESOURCE + " nor the file " + path.toAbsolutePath() + " exists");
            }
            in = Files.newInputStream(path);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private Catalog(JsonObject root) {
        Gson gson = new Gson();
        for (JsonElement e : root.getAsJsonArray("socialPlatforms")) {
            platforms.add(gson.fromJson(e, Views.SocialPlatform.class));
        }
        for (JsonElement e : root.getAsJsonArray("cardTypes")) {
            cardTypes.add(gson.fromJson(e, Views.CardType.class));
        }
        for (JsonElement e : root.getAsJsonArray("fileTypes")) {
            fileTypes.add(gson.fromJson(e, Views.FileType.class));
            List<String> ext = new ArrayList<>();
            for (JsonElement x : e.getAsJsonObject().getAsJsonArray("extensions")) {
                ext.add(x.getAsString());
            }
            extensions.add(ext);
        }
    }

    Views.SocialPlatform platformById(String id) {
        for (Views.SocialPlatform p : platforms) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    Views.SocialPlatform platformByName(String name) {
        for (Views.SocialPlatform p : platforms) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    Views.CardType cardType(String type) {
        for (Views.CardType t : cardTypes) {
            if (t.type.equals(type)) {
                return t;
            }
        }
        return null;
    }

    /** The file type whose extensions hold the name's extension, else the one without extensions. */
    Views.FileType fileTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        Views.FileType fallback = null;
        for (int i = 0; i < fileTypes.size(); i++) {
            if (extensions.get(i).contains(ext)) {
                return fileTypes.get(i);
            }
            if (extensions.get(i).isEmpty()) {
                fallback = fileTypes.get(i);
            }
        }
        return fallback;
    }

    boolean isImageName(String fileName) {
        Views.FileType type = fileTypeOf(fileName);
        return type != null && "Image".equals(type.name);
    }
}
