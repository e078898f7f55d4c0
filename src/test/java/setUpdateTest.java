/*
 * Runs setUpdate.main end to end in a temporary app folder: each test builds a zip holding
 * lib/new.txt and runs the update with a launcher script. It then checks extraction, the black.jar
 * backup, the zip rename, the launcher start marker and the GBK-encoded log text.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class setUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File appdir;

	private File prepare(String zipName) throws Exception {
		appdir = tmp.newFolder("app");
		// The update log is read from Logs/update.txt, so this folder has to exist beforehand.
		new File(appdir, "Logs").mkdir();
		File zip = new File(tmp.getRoot(), zipName);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("lib/new.txt"));
		out.write("new".getBytes());
		out.close();
		return zip;
	}

	private boolean launched() throws Exception {
		File trace = new File(appdir, "launcher.started");
		// Polls up to 30 times at 100 ms (about 3 seconds), since the launcher may create its
		// marker only after main returns.
		for (int i = 0; i < 30 && !trace.exists(); i++) {
			Thread.sleep(100);
		}
		return trace.exists();
	}

	private String log() throws Exception {
		return new String(Files.readAllBytes(new File(appdir, "Logs/update.txt").toPath()), "GBK");
	}

	@Test
	public void updatesBacksUpRenamesAndStartsLauncher() throws Exception {
		File zip = prepare("update.zip");
		File jar = new File(appdir, "bin_/black.jar");
		jar.getParentFile().mkdir();
		Files.write(jar.toPath(), "old".getBytes());

		setUpdate.main(new String[] { appdir.getPath(), zip.getPath(), "stubs/launcher.sh" });

		assertEquals("old", new String(Files.readAllBytes(new File(appdir, "bin_/black_backup.jar").toPath())));
		assertEquals("new", new String(Files.readAllBytes(new File(appdir, "lib/new.txt").toPath())));
		assertFalse(zip.exists());
		// The zip is expected to be renamed with its extension replaced: update.zip becomes
		// update.backup.
		assertTrue(new File(tmp.getRoot(), "update.backup").exists());
		assertTrue(launched());
		String log = log();
		assertTrue(log.contains("black.jar文件是否存在：true"));
		assertTrue(log.contains("zip文件解压目标目录：" + appdir.getAbsolutePath()));
		assertTrue(log.contains("blackdraft执行文件目录："));
	}

	@Test(timeout = 30000)
	public void backupRenameThatKeepsFailingIsLoggedAndUpdateGoesOn() throws Exception {
		File zip = prepare("update.zip");
		// A non-empty directory at the backup path makes every rename of black.jar onto it fail;
		// the timeout bounds the test if the update keeps retrying.
		new File(appdir, "bin_/black_backup.jar/kept").mkdirs();
		Files.write(new File(appdir, "bin_/black.jar").toPath(), "old".getBytes());

		setUpdate.main(new String[] { appdir.getPath(), zip.getPath(), "stubs/launcher.sh" });

		assertTrue(new File(appdir, "lib/new.txt").exists());
		assertTrue(log().contains("black.jar备份失败"));
	}

	@Test
	public void zipNameWithoutDotIsExtractedButNotRenamedAndLogsError() throws Exception {
		// With no dot in the name, this test expects no rename, no backup and no launcher start.
		File zip = prepare("update");
		String error = null;
		try {
			"update".substring(0, -1);
		} catch (StringIndexOutOfBoundsException e) {
			error = e.getLocalizedMessage();
		}

		setUpdate.main(new String[] { appdir.getPath(), zip.getPath(), "stubs/launcher.sh" });

		assertTrue(new File(appdir, "lib/new.txt").exists());
		assertFalse(new File(appdir, "bin_/black_backup.jar").exists());
		assertTrue(zip.exists());
		assertFalse(launched());
		assertTrue(log().contains(error));
	}
}
