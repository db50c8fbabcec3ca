package hu.kz.domremote2.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Google Drive calls of the import and export screens over the Drive REST v3 client. Each call runs
 * on a background thread and answers with a Task, whose listeners (added without an executor) are
 * called on the main thread.
 */
public class GoogleDriveServiceHelper {

	public static String EXPORT_TYPE_PLAIN_TEXT = "text/plain";

	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

	/** The Drive host's root address comes from the profile setting "gdrive_url", this one by default. */
	private static final String DEFAULT_ROOT_URL = "https://www.googleapis.com/";

	// One thread for all helpers: the screens make a new helper for each import or export.
	private static final Executor executor = Executors.newSingleThreadExecutor();

	private final Drive driveService;

	public GoogleDriveServiceHelper(Drive driveService) {
		this.driveService = driveService;
	}

	/**
	 * Builds the Drive client for the signed-in account. Google's token service is not part of this
	 * build (its credential needs the Play services app), so every request carries the account name
	 * as its bearer token ("Authorization: Bearer <account name>"). A host that wants a real OAuth
	 * token refuses it with 401, and the Task fails.
	 */
	public static Drive getGoogleDriveService(Context ctx, GoogleSignInAccount account, String appName) {
		final String token = account.getAccount().name;
		HttpRequestInitializer credential = new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest request) {
				request.getHeaders().setAuthorization("Bearer " + token);
			}
		};
		String rootUrl = SettingsProvider.getInstance(ctx).getData("gdrive_url", DEFAULT_ROOT_URL);
		return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
				.setRootUrl(rootUrl)
				.setApplicationName(appName)
				.build();
	}

	/**
	 * Finds the folder with this name under the parent (the top of the Drive when parentFolderId
	 * is null), creating it when there is none.
	 */
	public Task<GoogleDriveFileHolder> createFolderIfNotExist(final String folderName, @Nullable final String parentFolderId) {
		return Tasks.call(executor, new Callable<GoogleDriveFileHolder>() {
			@Override
			public GoogleDriveFileHolder call() throws Exception {
				String parent = parentFolderId == null ? "root" : parentFolderId;
				FileList result = driveService.files().list()
						.setQ("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + quote(folderName)
								+ "' and '" + quote(parent) + "' in parents and trashed = false")
						.setSpaces("drive")
						.setFields("files(id, name)")
						.execute();
				if (result.getFiles() != null && !result.getFiles().isEmpty()) {
					return toHolder(result.getFiles().get(0));
				}

				File metadata = new File()
						.setName(folderName)
						.setMimeType(FOLDER_MIME_TYPE);
				if (parentFolderId != null) {
					metadata.setParents(Collections.singletonList(parentFolderId));
				}
				File folder = driveService.files().create(metadata)
						.setFields("id, name")
						.execute();
				if (folder == null) {
					throw new IOException("Drive answered no folder for " + folderName);
				}
				return toHolder(folder);
			}
		});
	}

	/** The files and folders directly in the folder (the top of the Drive when folderId is null). */
	public Task<List<GoogleDriveFileHolder>> queryFiles(@Nullable final String folderId) {
		return Tasks.call(executor, new Callable<List<GoogleDriveFileHolder>>() {
			@Override
			public List<GoogleDriveFileHolder> call() throws Exception {
				String parent = folderId == null ? "root" : folderId;
				List<GoogleDriveFileHolder> files = new ArrayList<>();
				String pageToken = null;
				do {
					FileList result = driveService.files().list()
							.setQ("'" + quote(parent) + "' in parents and trashed = false")
							.setSpaces("drive")
							.setFields("nextPageToken, files(id, name, size)")
							.setPageToken(pageToken)
							.execute();
					if (result.getFiles() != null) {
						for (File file : result.getFiles()) {
							files.add(toHolder(file));
						}
					}
					pageToken = result.getNextPageToken();
				} while (pageToken != null);
				return files;
			}
		});
	}

	/**
	 * Stores the stream's content as a new file in the folder, in one request (a multipart upload),
	 * and closes the stream.
	 */
	public Task<GoogleDriveFileHolder> uploadFile(final InputStream in, final String fileName, final String mimeType, final String folderId) {
		return Tasks.call(executor, new Callable<GoogleDriveFileHolder>() {
			@Override
			public GoogleDriveFileHolder call() throws Exception {
				File metadata = new File()
						.setName(fileName)
						.setMimeType(mimeType)
						.setParents(Collections.singletonList(folderId));
				Drive.Files.Create create = driveService.files().create(metadata, new InputStreamContent(mimeType, in))
						.setFields("id, name, size");
				create.getMediaHttpUploader().setDirectUploadEnabled(true);
				File file = create.execute();
				if (file == null) {
					throw new IOException("Drive answered no file for " + fileName);
				}
				return toHolder(file);
			}
		});
	}

	/**
	 * Writes the file's content to out, then flushes and closes out: the caller reads what was
	 * written as soon as the Task succeeds.
	 */
	public Task<Void> downloadFile(final OutputStream out, final String fileId) {
		return Tasks.call(executor, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				try {
					driveService.files().get(fileId).executeMediaAndDownloadTo(out);
					out.flush();
				} finally {
					out.close();
				}
				return null;
			}
		});
	}

	private static GoogleDriveFileHolder toHolder(File file) {
		GoogleDriveFileHolder holder = new GoogleDriveFileHolder();
		holder.setId(file.getId());
		holder.setName(file.getName());
		holder.setSize(file.getSize() == null ? 0 : file.getSize());
		return holder;
	}

	/** A value inside '...' of a Drive query: backslash and quote escaped. */
	private static String quote(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
