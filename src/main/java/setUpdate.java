/*
 * Runs one update pass from three arguments: the app root, the update zip and the program to
 * launch afterwards. It moves bin_/black.jar aside as black_backup.jar, unzips the update into the
 * root with FileZip.ZipUncompress, renames the zip to .backup and starts the program. Each step
 * appends to one StringBuffer log, which is written to Logs/update.txt in GBK at the end.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class setUpdate {
	/**
	 * Needs at least three arguments; with fewer it fails before any log is written.
	 */
	public static void main(String[] args) {
		StringBuffer sb = new StringBuffer();
		
		//获取程序根目录
		File appdir = new File(args[0]);
		
        //1.接受 更新包路径
		File zipFilePath = new File(args[1]);
		
		//2.接受 程序blackdraft启动文件路径
		File blackexePath = new File( args[2]);
		
		sb.append("程序根目录：" + appdir.getAbsolutePath() + "\n");
		
		sb.append("更新包路径：" + zipFilePath.getAbsolutePath() + "\n");
		
		sb.append("blackDraft启动文件路径：" + blackexePath.getAbsolutePath() + "\n");
		
		File blackjarfile = new File(appdir.getAbsoluteFile() + File.separator +"bin_"+ File.separator + "black.jar");
		
		sb.append("black.jar文件是否存在：" + blackjarfile.exists() + "\n");
		
		if (blackjarfile.exists()) {
			// 3.备份程序black.jar，重命名失败时等待后重试
			// A backup left by an earlier update would make the rename fail where it does not replace files.
			File blackbackupfile = new File(appdir.getAbsoluteFile() + File.separator +"bin_"+ File.separator + "black_backup.jar");
			blackbackupfile.delete();
			int tries = 0;
			while(!blackjarfile.renameTo(blackbackupfile)){			
				 // Retries every 100 ms for up to 10 s, then logs the failure and goes on with the
				 // update; an interrupt is only logged and the loop goes on.
				 if (++tries >= 100) {
					sb.append("black.jar备份失败\n");
					break;
				 }
				 try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					sb.append(e.getLocalizedMessage() + "\n");
				}
			}
				
		}
		
		// The first exception skips every later step in this block, but its message is still
		// logged.
		try {
			//4.解压zip，解压地址为程序根目录
			FileZip.ZipUncompress(zipFilePath.getAbsolutePath(),
					appdir.getAbsolutePath());
			

           sb.append("zip文件：" + zipFilePath.getAbsolutePath() + "\n");
			
			sb.append("zip文件解压目标目录：" + appdir.getAbsolutePath() + "\n");
			
			//5.更改zip文件名字为 .backup
			String zipName = zipFilePath.getName();
			// For "update.zip" the stem is "update", giving "update.backup"; a name with no dot
			// makes substring throw, so the launch is skipped.
			int lastDotIndex = zipName.lastIndexOf(".");
			zipName = zipName.substring(0, lastDotIndex);
			zipFilePath.renameTo(new File(zipFilePath.getAbsoluteFile().getParentFile(),
					zipName + ".backup"));
					
			//6.执行blackDraft启动文件
			Runtime.getRuntime().exec(new String[] { blackexePath.getAbsolutePath() },null,appdir);
			
			sb.append("blackdraft执行文件目录：" + blackexePath.getAbsolutePath() + "\n");

		} catch (Exception e) {
			
			sb.append(e.getLocalizedMessage() + "\n");
		}
		
		 // Reached even after a failed step, so the log records how far the update got.
		 File updateAppLog = new File(appdir.getAbsolutePath()+File.separator+"Logs"+File.separator+"update.txt");
		 //写入更新日志
		 writeTextFile(updateAppLog, sb.toString(),"gbk");
		
	}
	
	/**
	 * Overwrites the file and returns false, after printing the stack trace, if the encoding or
	 * file can't be opened or the write fails.
	 */
	public static boolean writeTextFile(File file,String text, String fileencode) {
		OutputStreamWriter osr = null;
		file.getParentFile().mkdirs();
		try {
			osr = new OutputStreamWriter(new FileOutputStream(file), fileencode);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		try {
			BufferedWriter out = new BufferedWriter(osr);
			 // Each "\n" becomes the platform line separator, so on Windows "a\nb" is written as
			 // "a\r\nb".
			 String newtext = text.replaceAll("\n", System.getProperty("line.separator", "\n"));
			out.write(newtext);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				osr.close();
			} catch (IOException e2) {
			}
			return false;
		}
		return true;
	}
}
