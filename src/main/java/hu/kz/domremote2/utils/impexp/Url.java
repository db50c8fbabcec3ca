package hu.kz.domremote2.utils.impexp;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import hu.kz.domremote2.utils.impexp.utils.UrlDeserializer;
import hu.kz.domremote2.utils.impexp.utils.UrlSerializer;

/**
 * A camera URL in an exported profile. It may carry credentials, so it always goes through
 * UrlSerializer and UrlDeserializer ({"url": <encrypted text>}); unencrypted text from an older
 * file is read back unchanged.
 */
@JsonSerialize(using = UrlSerializer.class)
@JsonDeserialize(using = UrlDeserializer.class)
public class Url {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
