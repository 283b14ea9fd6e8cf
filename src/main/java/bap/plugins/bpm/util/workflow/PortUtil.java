/*
 * Writes a zip archive to the path fixed in the constructor and offers a static helper that
 * deletes files or directories. compress first gathers the files to pack: either the single source
 * file, or every regular file under a source directory in sorted order. It then creates missing
 * parent directories and streams each file into its own entry. Each call truncates and rewrites
 * the archive.
 */
package bap.plugins.bpm.util.workflow;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * 流程资源导出工具类：将目录打包为zip文件、删除临时文件
 */
public class PortUtil {

	/**要生成的zip文件**/
	private final File zipFile;

	/**
	 * @param zipPathName
	 *            要生成的zip文件路径
	 */
	public PortUtil(String zipPathName) {
		this.zipFile = new File(zipPathName);
	}

	/**
	 * 将文件或目录打包到zip文件中。目录按其下的相对路径打包（不含目录本身），
	 * 目录中的目标zip文件本身不打包。
	 *
	 * @param srcPathName
	 *            要打包的文件或目录
	 * @throws UncheckedIOException
	 *             读写文件失败
	 */
	public void compress(String srcPathName) {
		File src = new File(srcPathName);
		if (!src.exists()) {
			throw new IllegalArgumentException(srcPathName + "不存在！");
		}
		try {
			Path srcPath = src.toPath().toAbsolutePath().normalize();
			Path zipPath = zipFile.toPath().toAbsolutePath().normalize();
			List<Path> files;
			if (src.isDirectory()) {
				try (Stream<Path> walk = Files.walk(srcPath)) {
					// The target zip is left out, so zipping into the source directory does not
					// pack the file being written. Sorting keeps the entry order stable.
					files = walk.filter(Files::isRegularFile).filter(p -> !p.equals(zipPath)).sorted()
							.collect(Collectors.toList());
				}
			} else {
				files = Collections.singletonList(srcPath);
			}
			File parent = zipFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			try (OutputStream os = Files.newOutputStream(zipPath); ZipOutputStream out = new ZipOutputStream(os)) {
				for (Path file : files) {
					// Entry names are relative to the directory, so src/a/b.xml is stored as
					// a/b.xml. A single file keeps only its name, and separators become '/' as zip
					// requires.
					String entryName = src.isDirectory() ? srcPath.relativize(file).toString() : file.getFileName().toString();
					out.putNextEntry(new ZipEntry(entryName.replace(File.separatorChar, '/')));
					Files.copy(file, out);
					out.closeEntry();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("打包zip文件失败：" + zipFile.getPath(), e);
		}
	}

	/**
	 * 删除文件或目录（连同其下内容），不存在时不做处理
	 *
	 * @param file
	 *            文件或目录
	 * @return 是否已删除
	 */
	public static boolean deleteFile(File file) {
		return FileUtils.deleteQuietly(file);
	}
}
