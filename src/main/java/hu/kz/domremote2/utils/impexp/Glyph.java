package hu.kz.domremote2.utils.impexp;

/**
 * A device glyph in an exported profile: either a built-in glyph name, or a file with its
 * category. fileData is a local file path; GlyphSerializer embeds that file's content and
 * GlyphDeserializer writes it back and stores the new path.
 */
public class Glyph {
	private String fileName;
	private String category;
	private String builtInGlyph;
	private String fileData;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getBuiltInGlyph() {
		return builtInGlyph;
	}

	public void setBuiltInGlyph(String builtInGlyph) {
		this.builtInGlyph = builtInGlyph;
	}

	public String getFileData() {
		return fileData;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}
}
