/*
 * Writes a Glyph as a JSON object with fileName, category, builtIn and fileData, turning null
 * strings into empty ones. It embeds the bytes of the file that fileData names via
 * Base64.encodeBytes. GlyphDeserializer reads these keys back and recreates the file.
 */
package hu.kz.domremote2.utils.impexp.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import hu.kz.domremote2.utils.Base64;
import hu.kz.domremote2.utils.impexp.Glyph;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GlyphSerializer extends JsonSerializer<Glyph> {

    @Override
    public void serialize(Glyph glyph, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        // A null glyph yields an empty object with none of the four keys.
        if (glyph != null) {
            jsonGenerator.writeStringField("fileName", glyph.getFileName() == null ? "" : glyph.getFileName());
            jsonGenerator.writeStringField("category", glyph.getCategory() == null ? "" : glyph.getCategory());
            jsonGenerator.writeStringField("builtIn", glyph.getBuiltInGlyph() == null ? "" : glyph.getBuiltInGlyph());

            // The output's fileData is empty whenever the stored path is empty, the file is
            // missing or reading it throws. A non-null glyph therefore always gets all four keys.
            if (!TextUtils.isEmpty(glyph.getFileData())) {
                // from file...
                File file = new File(glyph.getFileData());
                if (file.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        byte[] fileBytes = new byte[fis.available()];
                        fis.read(fileBytes);
                        fis.close();

                        jsonGenerator.writeStringField("fileData", Base64.encodeBytes(fileBytes));
                    } catch (Exception e) {
                        jsonGenerator.writeStringField("fileData", "");
                    }
                } else {
                    jsonGenerator.writeStringField("fileData", "");
                }
            } else {
                jsonGenerator.writeStringField("fileData", "");
            }
        }
        jsonGenerator.writeEndObject();
    }
}
