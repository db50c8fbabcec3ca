/*
 * Rebuilds a Background from its JSON form and writes any embedded file bytes into the backgrounds
 * folder on the SD card. It returns the object with fileData set to the saved path. It reads the
 * fileName and fileData keys that BackgroundSerializer produces.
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
import hu.kz.domremote2.utils.impexp.Background;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackgroundDeserializer extends JsonDeserializer<Background> {

    @Override
    public Background deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // Both "fileName" and "fileData" must be present in the object, because node.get returns
        // null for an absent key.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        Background background = new Background();
        background.setFileName(node.get("fileName").asText(""));

        String data = node.get("fileData").asText("");
        if (!TextUtils.isEmpty(data)) {
            // save to file...
            String dir = SDCard.getSDCardPath() + "domRemote/backgrounds/";
            File file = new File(dir + background.getFileName());
            // Canonical paths resolve ".." and links. A fileName such as "../x.png" therefore
            // resolves outside dir and fails the check. The background then comes back with empty
            // fileData and nothing is written.
            if (!isWithin(new File(dir), file)) {
                background.setFileData("");
                return background;
            }
            new File(dir).mkdirs();
            // If a file with the same name already exists, it is kept as it is and the incoming
            // bytes are dropped. fileData still points to that file.
            if (!file.exists()) {
                byte[] filebytes = Base64.decode(data);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(filebytes);
                } finally {
                    fos.close();
                }
            }

            background.setFileData(dir + background.getFileName());
        } else {
            background.setFileData("");
        }
        return background;
    }

    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }
}
