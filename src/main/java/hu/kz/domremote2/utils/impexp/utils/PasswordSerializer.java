/*
 * Writes a Password as an object with one "password" field. The field holds EncodingUtil.encrypt
 * of the text, or an empty string when the text is null or empty, and PasswordDeserializer maps an
 * empty string back to an empty password.
 */
package hu.kz.domremote2.utils.impexp.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import hu.kz.domremote2.utils.EncodingUtil;
import hu.kz.domremote2.utils.impexp.Password;

import java.io.IOException;

public class PasswordSerializer extends JsonSerializer<Password> {

    @Override
    public void serialize(Password password, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("password", !TextUtils.isEmpty(password.getPassword()) ? EncodingUtil.encrypt(password.getPassword()) : "");
        jsonGenerator.writeEndObject();
    }
}
