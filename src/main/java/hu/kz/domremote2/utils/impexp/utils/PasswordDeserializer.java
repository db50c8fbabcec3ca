/*
 * Reads the nested object that PasswordSerializer writes for a Password. A non-empty "password"
 * value is passed through EncodingUtil.decrypt. An empty value becomes an empty password without
 * that call.
 */
package hu.kz.domremote2.utils.impexp.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import hu.kz.domremote2.utils.EncodingUtil;
import hu.kz.domremote2.utils.impexp.Password;

import java.io.IOException;

public class PasswordDeserializer extends JsonDeserializer<Password> {

    @Override
    public Password deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        Password password = new Password();
        // The "password" key must exist, because node.get returns null when it is absent.
        String data = node.get("password").asText();
        if (!TextUtils.isEmpty(data)) {
            password.setPassword(EncodingUtil.decrypt(data));
        } else {
            password.setPassword("");
        }
        return password;
    }
}
