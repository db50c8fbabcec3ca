package hu.kz.domremote2.utils;

/**
 * One file or folder on Google Drive as GoogleDriveServiceHelper answers it: its Drive id, its
 * name and its size in bytes (0 for a folder or when Drive gives none).
 */
public class GoogleDriveFileHolder {

	private String id;
	private String name;
	private long size;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
