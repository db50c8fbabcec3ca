package hu.kz.domremote2.utils.impexp;

/**
 * A password in an exported profile. PasswordSerializer and PasswordDeserializer write and read it
 * as {"password": <encrypted text>}.
 */
public class Password {
	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
