package hu.kz.domremote2.utils.impexp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import hu.kz.domremote2.objects.Profile;
import hu.kz.domremote2.utils.ProgressInputStream;
import hu.kz.domremote2.utils.ProgressOutputStream;
import hu.kz.domremote2.utils.SDCard;
import hu.kz.domremote2.utils.SettingsProvider;
import hu.kz.domremote2.utils.impexp.utils.BackgroundDeserializer;
import hu.kz.domremote2.utils.impexp.utils.BackgroundSerializer;
import hu.kz.domremote2.utils.impexp.utils.GlyphDeserializer;
import hu.kz.domremote2.utils.impexp.utils.GlyphSerializer;
import hu.kz.domremote2.utils.impexp.utils.PasswordDeserializer;
import hu.kz.domremote2.utils.impexp.utils.PasswordSerializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Profile export/import: the device password leaves the app encrypted and comes back as it was; a
 * glyph file travels inside the export and is written back on import.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpExpSerializationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The mapper SettingsProvider builds inside exportAppConfiguration and
	 * importApplicationConfiguration, set up the same way.
	 */
	private static ObjectMapper settingsProviderMapper() {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		objectMapper.registerModules(new SimpleModule()
				.addSerializer(Background.class, new BackgroundSerializer())
				.addSerializer(Glyph.class, new GlyphSerializer())
				.addSerializer(Password.class, new PasswordSerializer())
				.addDeserializer(Background.class, new BackgroundDeserializer())
				.addDeserializer(Password.class, new PasswordDeserializer())
				.addDeserializer(Glyph.class, new GlyphDeserializer()));
		return objectMapper;
	}

	@Test
	public void devicePasswordIsExportedEncryptedAndReadBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String clear = "Secret-Pass 42";
		context.getSharedPreferences("p1", Context.MODE_PRIVATE).edit().putString("devpass", clear).commit();
		Profile profile = new Profile("p1", "Home", "", 0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SettingsProvider.exportAppConfiguration(context, Collections.singletonList(profile), out);
		String json = out.toString("UTF-8");

		assertFalse(json, json.contains(clear));
		JsonNode written = new ObjectMapper().readTree(json)
				.get("profiles").get(0).get("settings").get("devpass").get("password");
		assertNotEquals("", written.asText());

		AppExportConfiguration back = settingsProviderMapper().readValue(json, AppExportConfiguration.class);
		assertEquals(clear, back.getProfiles().get(0).getSettings().getDevpass().getPassword());
	}

	@Test
	public void progressStreamsPassFlushAndCloseOn() throws Exception {
		File f = tmp.newFile("export.json");
		ProgressOutputStream out = new ProgressOutputStream(new BufferedOutputStream(new FileOutputStream(f)), (done, total) -> {}, 3);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		assertEquals(3, f.length());
		FileInputStream in = new FileInputStream(f);
		new ProgressInputStream(in, null).close();
		assertFalse(in.getChannel().isOpen());
	}

	@Test
	public void glyphFileTravelsInsideTheExport() throws Exception {
		byte[] content = new byte[600];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 7);
		File source = tmp.newFile("lamp.png");
		Files.write(source.toPath(), content);

		Glyph glyph = new Glyph();
		glyph.setFileName("lamp.png");
		glyph.setCategory("lights");
		glyph.setBuiltInGlyph("");
		glyph.setFileData(source.getPath());
		ProfileDevice device = new ProfileDevice();
		device.setGlyph(glyph);

		ObjectMapper mapper = settingsProviderMapper();
		String json = mapper.writeValueAsString(device);
		assertFalse(json, json.contains(source.getPath()));
		source.delete();

		Glyph back = mapper.readValue(json, ProfileDevice.class).getGlyph();
		File imported = new File(SDCard.getSDCardPath() + "domRemote/glyphs/lights/lamp.png");
		assertEquals(imported.getPath(), new File(back.getFileData()).getPath());
		assertEquals("lamp.png", back.getFileName());
		assertEquals("lights", back.getCategory());
		assertArrayEquals(content, Files.readAllBytes(imported.toPath()));
	}
}
