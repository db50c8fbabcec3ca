package hu.kz.domremote2.utils.impexp;

/**
 * A picture (profile picture or room background) in an exported profile. fileData is a local file
 * path; BackgroundSerializer embeds that file's content and BackgroundDeserializer writes it back
 * and stores the new path.
 */
public class Background {
	private String fileName;
	private String fileData;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileData() {
		return fileData;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}
}
