/*
 * Copies packets out of raw .store volume files into a newly created FileStore. main parses the
 * options into fields. process then installs the optional file log, picks the volumes with
 * getStoreFiles, and recreates the output directory. It walks each volume in 8 MB blocks,
 * rebuilding every parsed packet through NpPacketFactory and putting it into the output store,
 * which is flushed after each volume. The stream is rewound and advanced so the next block begins
 * right after the last packet that parsed.
 */
package ca.syberia.store;

import ca.syberia.io.SegmentAllocationException;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.logging.FileLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RawStoreReader {

	private static final int MB = 1024*1024;
	private static final int BUFFER_SIZE = 8*MB;

	private static final long GB = 1024l*1024*1024;

	private String m_inDir;
	private String m_outDir;
	
	private boolean m_log = false;
	private boolean m_verbose = false;
	
	private RawStoreReader() {
	}

	private void process() throws StoreException, IOException, SegmentAllocationException {
		// The log is installed before anything else, so every later message, including the fatal
		// one for a missing input, goes to the file; -v only has effect together with -l.
		if (m_log) {
			installLog();
			if (m_verbose) {
				Log.setVerbosity(Log.VERBOSE);
			}
		}

		File inDir = new File(m_inDir);
		if (!inDir.exists()) {
			Log.fatal(this, 99, inDir+" does not exist");
			System.exit(-1);
		}

		String storeId = null;
		// A path that is not a directory names a single store: the text after the last '/' becomes
		// the store id and the file's folder becomes the directory searched.
		if (!inDir.isDirectory()) {
			int lastSlash = m_inDir.lastIndexOf('/');
			storeId = m_inDir.substring(lastSlash + 1);
			inDir = inDir.getAbsoluteFile().getParentFile();
		}
		File[] storeFiles = getStoreFiles(inDir, storeId);
		if (storeId == null) storeId = FileStore.getFileIdFromFilename(storeFiles[0].getName());
		
		// The output store is sized at 1 GB per input volume, e.g. three matching .store files
		// give a 3 GB store.
		long storeSize = storeFiles.length * GB;
		File outDir = new File(m_outDir);
		if (outDir.exists())
			FileHelper.deleteFile(outDir);
		outDir.mkdirs();
		
		FileStore outStore = new FileStore(m_outDir, storeId, storeSize,  GB, MB);
		
		int totalPackets = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		for (int i=0; i<storeFiles.length; i++) {
			Log.info(this, 10, "Processing file: "+storeFiles[i]);
			InputStream in = new BufferedInputStream(new FileInputStream(storeFiles[i]));
			// Marking the block start with a read limit equal to the buffer size lets reset return
			// here after a full 8 MB read.
			in.mark(BUFFER_SIZE);
			
			int blockNumber = 0;
			int bytesProcessed = 0;
			while (in.available() > 0) {
				
				int read = in.read(buffer);
				int blockPackets = 0;
				int endOfBlock;

				// A full 8 MB read is parsed as a block, and so is a short read, such as the tail of
				// a volume; only a read of nothing is logged and skipped by a whole block length.
				if (read > 0) {
					blockNumber++;
					// A full read hands over the shared buffer itself; a short read is copied so
					// the block sees only the bytes actually read.
					NpDataBlock block = new NpDataBlock(read >= buffer.length ? buffer : Arrays.copyOf(buffer, read));
					Log.info(this, 1, "File #"+i+" Block #"+blockNumber+":\t@"+bytesProcessed);

					// read packets to check that it isn't truncated
					while (block.hasNextPacket()) {
						try {
							NPPacket packet = block.getNextNpPacket();
							outStore.put(NpPacketFactory.instance().create(packet));
							totalPackets++;
							blockPackets++;
						} catch (Exception e) {
							// A packet that fails is logged with its absolute position, the
							// in-block offset plus bytesProcessed, and parsing goes on with the
							// block.
							Log.error(this, 5, "Error processing Block #"+blockNumber+" after "+blockPackets+" packets @"+(block.getNextOffset()+bytesProcessed), e);
						}
					}
					// calculate end of block
					if (blockPackets == 0)
						endOfBlock = BUFFER_SIZE;
					else 
						endOfBlock = block.getOffsetToEndOfLastValidPacket();
				} else {
					Log.warning(this, 5, "Skipping block #"+blockNumber+" (Only read "+read+" bytes)");
					endOfBlock = BUFFER_SIZE;
				}

				Log.info(this, 2, "File #"+i+" Block #"+blockNumber+":\t@"+bytesProcessed+"\t"+blockPackets+" packets\t"+totalPackets+" total");

				bytesProcessed += endOfBlock;
				// Rewinding to the block start and skipping endOfBlock makes the next block begin
				// right after the last valid packet, so a packet cut by the boundary is read whole
				// next time; e.g. packets ending at 8,000,000 make the next read start there
				// rather than at 8,388,608.
				in.reset();
				in.skip(endOfBlock);
				in.mark(BUFFER_SIZE);
			}
			in.close();
			outStore.flush();
			Log.info(this, 11, "Done Processing file: "+storeFiles[i]);
		}

	}
	
	/**
	 * Returns the files whose names contain ".store" and start with the store id, in the order
	 * listFiles gives them; with a null id, the first ".store" name seen sets it, so only files
	 * sharing its prefix are kept.
	 */
	private File[] getStoreFiles(File storeDir, String storeId) {
		
		File[] files = storeDir.listFiles();
		List<String> fileNames = new ArrayList<String>();
		
		for (int i=0; i<files.length; i++) {
			String fileName = files[i].getName();
			if (fileName.indexOf(".store") > -1) {
				if (storeId == null) {
					storeId = FileStore.getFileIdFromFilename(fileName);
					Log.info(this, 10, "Using Store id:"+storeId);
				}
				if (fileName.startsWith(storeId)) {
					fileNames.add(fileName);
				}
			}
		}
		
		File[] result = new File[fileNames.size()];
		int index = 0;
		for (Iterator<String> it=fileNames.iterator(); it.hasNext();) {
			result[index] = new File(storeDir, it.next());
			index++;
		}
		
		return result;
	}

	/**
	 * Options are matched on their second character only, so "-input" acts as -i; the value after
	 * -i or -o is not skipped by the index and is passed over only because it does not start with
	 * '-'.
	 */
	private void processArgs(String[] args) {
		
		if (args.length < 1) {
			showUsage();
			System.exit(-1);
		}

		for (int i=0; i<args.length; i++) {
			if (args[i].startsWith("-")) {
				switch (args[i].charAt(1)) 
				{
				case 'i':
					if (i+1 >= args.length) {
						System.out.println("Error! Missing parameter for option: "+args[i]);
						System.exit(-1);
					}
					m_inDir = args[i+1];
					break;
				case 'l':
					m_log = true;
					break;
				case 'o':
					if (i+1 >= args.length) {
						System.out.println("Error! Missing parameter for option: "+args[i]);
						System.exit(-1);
					}
					m_outDir = args[i+1];
					break;
				case 'v':
					m_verbose = true;
					break;

				default:
					System.out.println("Error! Unknown option: "+args[i]);
					showUsage();
					System.exit(-1);
					break;
				}
			}
		}
	}
	private void showUsage() {
		System.out.println("RawStoreReader [options]");
		System.out.println("\t -i [dir] \t input directory");
		System.out.println("\t -o [dir] \t output directory");
		System.out.println("\t -l  \t Create output log file (default to false)");
		System.out.println("\t -v  \t When using logs, set to verbose (default to info)");
	}

	public static void main(String[] args)  throws Exception {

		RawStoreReader rawStoreReader = new RawStoreReader();
		rawStoreReader.processArgs(args);
		rawStoreReader.process();
	}
	
	/**
	 * Sends Log output to RawStoreReader.log in the working directory, with echoing to the screen
	 * turned off.
	 */
	private void installLog() throws IOException {
		FileLog fileLog = new FileLog("RawStoreReader.log");
		Log.installLog(fileLog);
		fileLog.setMirrorToScreen(false);
	}

}
