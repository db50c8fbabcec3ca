/*
 * Rebuilds a Glyph from JSON and stores any embedded file under the glyphs folder on the SD card.
 * When a category is given, the file goes in a subfolder named after it. The returned glyph's
 * fileData holds the saved path, or an empty string when there was no data or the path was
 * rejected. It reads the keys that GlyphSerializer writes.
 */
package hu.kz.domremote2.utils.impexp.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import hu.kz.domremote2.utils.Base64;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.impexp.Glyph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GlyphDeserializer extends JsonDeserializer<Glyph> {

    @Override
    public Glyph deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // All four keys (fileName, category, builtIn and fileData) must be present, because
        // node.get returns null for an absent one.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        Glyph glyph = new Glyph();
        glyph.setFileName(node.get("fileName").asText(""));
        glyph.setCategory(node.get("category").asText(""));
        glyph.setBuiltInGlyph(node.get("builtIn").asText(""));

        String data = node.get("fileData").asText("");
        if (!TextUtils.isEmpty(data)) {
            // save glyph as file
            String sdCardPath = SDCard.getSDCardPath();
            String glyph_dir;
            // For category "icons" and fileName "a.png" the target is
            // <sd>/domRemote/glyphs/icons/a.png. With no category it is
            // <sd>/domRemote/glyphs/a.png.
            if (!TextUtils.isEmpty(glyph.getCategory())) {
                glyph_dir = sdCardPath + "domRemote/glyphs/" + glyph.getCategory() + File.separator;
            } else {
                glyph_dir = sdCardPath + "domRemote/glyphs/";
            }
            File baseDir = new File(sdCardPath + "domRemote/glyphs/");
            File file = new File(glyph_dir + glyph.getFileName());
            // Both the folder and the file are checked against the glyphs root. If a category or
            // fileName containing ".." climbs out of that root, fileData is left empty and nothing
            // is written.
            if (!isWithin(baseDir, new File(glyph_dir)) || !isWithin(baseDir, file)) {
                glyph.setFileData("");
                return glyph;
            }
            new File(glyph_dir).mkdirs();
            // An existing file is not overwritten, and the glyph still points to it.
            if (!file.exists()) {
                byte[] fileBytes = Base64.decode(data);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(fileBytes);
                fos.close();
            }

            glyph.setFileData(glyph_dir + glyph.getFileName());
        } else {
            glyph.setFileData("");
        }

        return glyph;
    }

    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }
}
