/*
 * Reads the object that UrlSerializer writes for a Url. A non-empty "url" value is passed through
 * EncodingUtil.decrypt, and an empty value sets an empty url.
 */
package hu.kz.domremote2.utils.impexp.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import hu.kz.domremote2.utils.EncodingUtil;
import hu.kz.domremote2.utils.impexp.Url;

import java.io.IOException;

public class UrlDeserializer extends JsonDeserializer<Url> {

    @Override
    public Url deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        Url url = new Url();
        // The "url" key must be present, because node.get returns null for an absent key.
        String data = node.get("url").asText();
        if (!TextUtils.isEmpty(data)) {
            url.setUrl(EncodingUtil.decrypt(data));
        } else {
            url.setUrl("");
        }
        return url;
    }
}
