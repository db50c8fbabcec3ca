/*
 * Writes a Background as a JSON object with a fileName and a fileData string. It reads the file
 * named by fileData from disk and embeds its bytes through Base64.encodeBytes, so the export
 * carries the image itself. BackgroundDeserializer reads the same keys back.
 */
package hu.kz.domremote2.utils.impexp.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import hu.kz.domremote2.utils.Base64;
import hu.kz.domremote2.utils.impexp.Background;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BackgroundSerializer extends JsonSerializer<Background> {

    @Override
    public void serialize(Background background, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        // A null background yields an empty object with neither key.
        if (background != null) {
            jsonGenerator.writeStringField("fileName", background.getFileName() == null ? "" : background.getFileName());

            // An empty path, a missing file or any read error each produce "fileData": "". A
            // non-null background therefore always gets both keys.
            if (!TextUtils.isEmpty(background.getFileData())) {
                // from file...
                File file = new File(background.getFileData());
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
