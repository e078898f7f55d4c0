import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip into a folder, sub-folders included, overwriting files already there.
 */
public class FileZip {
	public static void ZipUncompress(String zipPath, String destDirPath) throws IOException {
		ZipFile zipFile = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destDirPath, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Entries may come without a directory entry for their folder, as "lib/new.txt"
				// alone, so the parent is created here.
				target.getParentFile().mkdirs();
				// Existing files are replaced; a non-empty directory in the way makes the copy
				// fail.
				Files.copy(zipFile.getInputStream(entry), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// Closed before returning: the caller renames the zip right after.
			zipFile.close();
		}
	}
}
