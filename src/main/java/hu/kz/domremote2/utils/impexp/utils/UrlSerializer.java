/*
 * Writes a Url as an object with a single "url" field, matching what UrlDeserializer expects. The
 * field holds EncodingUtil.encrypt of the address, or an empty string when the address is null or
 * empty.
 */
package hu.kz.domremote2.utils.impexp.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import hu.kz.domremote2.utils.EncodingUtil;
import hu.kz.domremote2.utils.impexp.Url;

import java.io.IOException;

public class UrlSerializer extends JsonSerializer<Url> {

    @Override
    public void serialize(Url url, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("url", !TextUtils.isEmpty(url.getUrl()) ? EncodingUtil.encrypt(url.getUrl()) : "");
        jsonGenerator.writeEndObject();
    }
}
