package ca.syberia.store.generation;

import ca.syberia.datagen.signals.RandomSignalGenerator;
import ca.syberia.datagen.signals.SignalGenerator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.MapLocation;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.store.FileStore;
import ca.syberia.util.ByteArray;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.logging.FileLog;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.workstation.functor.PredicateT;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The StoreGenerator creates Taurus Archive stores filled with generated data. When time stamping a
 * packet the construct uses the start time as given by the user as its base: the first packet gets the
 * start time and every subsequent packet is offset by the number of samples committed before it.<br><br>
 *
 * One metadata packet per supported band gets inserted at the beginning of the store, before any
 * time series packets are inserted.<br>
 *
 * <h1>Store Generation Flow </h1>
 *
 * Generating a store consists of these steps:
 * <ul>
 *    <li> {@link StoreGeneratorSettings} - Incoming settings, validated before the generator uses them.
 *    <li> {@link StoreGenerator}   - The generator takes the settings created in the first step.
 *                                    A npPacket closure is used to insert packets in the store.
 * 	  <li> {@link FileStore}        - The Taurus Archive store that has the file name and where to store the
 *                                    content as per the first step.
 * </ul>
 */
public class
StoreGenerator
{
	private final StoreGeneratorSettings m_settings;

	public
	StoreGenerator( final StoreGeneratorSettings settings )
	{
		// Settings are validated before any field or the global locator is set, so a bad setting
		// fails before any state changes.
		settings.validate();
		m_settings = settings;

		final StoreGeneratorLocator serviceLocator = new StoreGeneratorLocator(
			new MapLocation( settings.getLatitude(), settings.getLongitude() ) );
		// Installs a process-wide locator; a second generator created in the same process replaces
		// it.
		GlobalServiceLocator.setServiceLocator( serviceLocator );
	}

	/**
	 * Generates the actual store using the settings specified when the class was created.
	 */
	public void
	generate()
	throws InterruptedException, Exception
	{
		final StoreGeneratorSettings settings = m_settings;

		final String outputDir = settings.getOutputLocation().getDirectory();
		// Megabytes to bytes, e.g. 2 MB * 0x100000 = 2097152; the long literal keeps large sizes
		// from overflowing int.
		final long storeSize = settings.getStoreSizeInMegabytes() * 0x100000L;
		final long volumeSize = settings.getVolumeSizeInMegabytes() * 0x100000L;
		// Kilobytes to bytes, e.g. 64 KB * 0x400 = 65536.
		final long segmentSize = settings.getSegmentSizeInKilobytes() * 0x400L;
		final InstrumentId instrumentId = InstrumentId.get( settings.getInstrument() );
		final MapLocation location = new MapLocation( settings.getLatitude(), settings.getLongitude() );
		final List< SignalGenerator > signalGeneratorList = settings.getSignalGeneratorList();

		/*
		 * Applies the same compression value to all random signal generators.
		 */
		if ( settings.getSampleCompression() != 0.0 ) {
			for (final SignalGenerator signal : signalGeneratorList) {
				if (signal instanceof RandomSignalGenerator) {
					( (RandomSignalGenerator)signal ).setCompression( settings.getSampleCompression() );
				}
			}
		}

		final int samplesPerSecond = settings.getSampleRate();
		final int recordSize = settings.getRecordSize();
		final long startTime = settings.getTimeRange().getStart();
		final long endTime = settings.getTimeRange().getEnd();

		final ProgressMonitor monitor = new ProgressMonitor ( "Create Store" );

		final FileStore store = new FileStore (
								monitor, outputDir, settings.getOutputLocation().getFileId(),
								storeSize, volumeSize, segmentSize, false );

		final PredicateT< NPPacket > processor = new FileStoreNpPacketClosure(store);
		try {
			// Metadata packets go in first so each band's metadata precedes its time series packets
			// in the store.
			generateMetadataPackets( processor, instrumentId, startTime );
			generatePackets( processor, instrumentId, location, signalGeneratorList,
							 samplesPerSecond, recordSize, startTime, endTime );
		}
		finally {
			// Closed also when an exception is thrown while generating.
			store.close();
		}
	}

	/**
	 * Generates time series packets that get filled with generated data samples.
	 *
	 * @param processor - The packet processor that gets the packets to store them.
	 * @param instrumentId - The instrumentId class enum that will be used to build the bandIds of each packet
	 * @param location - Latitude / longitude location parameters that get stored into each packet header.
	 * @param signalGeneratorList - The signal generators whose values are summed into each sample.
	 * @param samplesPerSecond - The expected number of samples per second during data generation.
	 * @param recordSize - The record size of each data packet.
	 * @param startTime - The packet insertion base start time.
	 * @param endTime - The packet insertion base end time.
	 */
	private void
	generatePackets ( final PredicateT< NPPacket > processor,
					  final InstrumentId instrumentId,
					  final MapLocation location,
					  final List< SignalGenerator > signalGeneratorList,
					  final int samplesPerSecond,
					  final int recordSize,
					  final long startTime,
					  final long endTime )
	throws InterruptedException, Exception
	{
		final Iterable< SupportedBand > timeSeriesBands = SupportedBand.getTimeSeriesBands( instrumentId );
		final SortedMap< SupportedBand, SteimOneEncoder > encoderPerBand
			= new TreeMap< SupportedBand, SteimOneEncoder >();

		createSampleEncoders( timeSeriesBands, encoderPerBand, recordSize, samplesPerSecond );

		boolean wantsMorePackets = true;
		int signalCount = 0;
		// Duration of one record's worth of samples, e.g. 1000 * 512 / 100 = 5120 ms; the integer
		// division truncates.
		final long oneMorePacketTime =
			Time.millisToNanos( 1000 * recordSize / samplesPerSecond );
		// With a strict end time the loop may run one packet past the end time.
		final long absoluteEndTime =
			m_settings.isStrictEndTime() ? endTime + oneMorePacketTime : endTime;

		// Steps one minute (60e9 ns) per pass; the packets' timestamps come from committed
		// samples, not from t.
		for (long t = startTime; t < absoluteEndTime; t += 60000000000L) {

			for (int seconds = 0; seconds < 60; ++seconds) {

				for (int sampleIndex = 0; sampleIndex < samplesPerSecond; ++sampleIndex) {

					for ( final Map.Entry< SupportedBand, SteimOneEncoder > entry
							: encoderPerBand.entrySet() ) {

						final SupportedBand timeSeriesBand = entry.getKey();
						final SteimOneEncoder encoder = entry.getValue();

						int sample = 0;

						for (final SignalGenerator signalGen : signalGeneratorList) {
							// Every band receives the same summed sample for a given signalCount,
							// so all bands carry identical data.
							sample += signalGen.getValue( samplesPerSecond, signalCount );
						}

						encoder.encodeSample( sample );

						if ( encoder.hasCompletedDataRecord() ) {
							// takes the completed data record out of the encoder
							final DataRecord firstDataRecord = encoder.extractDataRecord();
							// Time is taken before this record's samples are committed, so it is
							// the time of the record's first sample, e.g. 1000 committed samples
							// at 100 sps gives start + 10 s.
							final long packetTime = startTime + Time.millisToNanos(
								encoder.getNumberOfCommittedSamples() * 1000 / samplesPerSecond );

							wantsMorePackets = emitTimeSeriesPackets(
								processor, timeSeriesBand, firstDataRecord, instrumentId,
								location, samplesPerSecond, encoder.getPacketSequenceNumber(), packetTime );

							encoder.incrementPacketSequenceNumber();
							encoder.updateNumberOfCommittedSamples( firstDataRecord );

							// Stops once a packet reaches the end time or the store refuses more;
							// other bands may then have fewer packets.
							if ( packetTime >= endTime || !wantsMorePackets ) {
								return;
							}
						}
					}

					// Counts sample instants, not samples, so it advances once per instant across
					// all bands.
					++signalCount;
				}
			}
		}
	}

	/**
	 * Builds a time series packet from a data record and hands it to the packet processor.
	 *
	 * @param processor - The packet processor that gets the packets to store them.
	 * @param timeSeriesBand - The band the packet belongs to.
	 * @param currentDataRecord - The encoded data record whose samples become the payload.
	 * @param instrumentId - The instrumentId class enum that will be used to build the bandIds of each packet
	 * @param location - Latitude / longitude location parameters that get stored into each packet header.
	 * @param samplesPerSecond - The expected number of samples per second during data generation.
	 * @param packetSequenceNumber - The packet sequence insertion number.
	 * @param packetTime - The packet insertion time.
	 */
	private boolean
	emitTimeSeriesPackets ( final PredicateT< NPPacket > processor,
							final SupportedBand timeSeriesBand,
							final DataRecord currentDataRecord,
							final InstrumentId instrumentId,
							final MapLocation location,
							final int samplesPerSecond,
							final int packetSequenceNumber,
							final long packetTime )
	throws InterruptedException, Exception
	{
		boolean wantsMorePackets = true;
		final NpPacketFactory packetFactory = NpPacketFactory.instance();
		final PayloadTwoFactory payloadFactory = PayloadTwoFactory.instance();
		final NmxField metaBandName = timeSeriesBand.getMetaBandName();

		// With dropping enabled nothing is stored and true is returned, yet sequence numbers still
		// advance, which leaves gaps for the inspector to find.
		if ( !m_settings.isDropPacket() ) {
			// Creates task specific packet
			final BandId bandId = timeSeriesBand.getBandId( instrumentId );
			final NPPacket packet = packetFactory.create(
									packetSequenceNumber, 1, packetTime, location, bandId, metaBandName );

			final int dataBeginOffset = currentDataRecord.getDataBeginOffset();
			final ByteArray rawBytes = currentDataRecord.getBytes();
			// Only the Steim data after the record header becomes the payload.
			final ByteArray payloadBytes = new ByteArray( rawBytes.get( dataBeginOffset, rawBytes.getLength() - dataBeginOffset ) );
			packet.addPayload( payloadFactory.createSteimOne( packet.getHeader(), payloadBytes,
							   (short)samplesPerSecond, currentDataRecord.getNumberSamples() ) );

			// Hands the packet to the processor, which tells whether more packets are wanted
			wantsMorePackets = processor.test( packet );
		}

		return wantsMorePackets;
	}

	/**
	 * Creates an individual encoder per support Taurus band
	 *
	 * @param bands - All supported Taurus bands enumerated
	 * @param encoderPerBand The encoder front end that gets fed 32 bit integer samples
	 * @param recordSize - The record size of each data packet.
	 * @param samplesPerSecond - The expected number of samples per second during data generation.
	 */
	private static void
	createSampleEncoders ( final Iterable< SupportedBand > bands,
						   final SortedMap< SupportedBand, SteimOneEncoder > encoderPerBand,
						   final int recordSize,
						   final int samplesPerSecond )
	{
		for ( final SupportedBand supportedBand : bands ) {
			// Each band starts at packet sequence 0, so sequence numbers count per band.
			final SteimOneEncoder encoder = new SteimOneEncoder( recordSize, samplesPerSecond, 0 );
			encoder.startEncoding( 0 );
			encoderPerBand.put( supportedBand, encoder );
		}
	}

	/**
	 * Fills the beginning of the store w/ one metadata packet per supported band.
	 *
	 * @param processor - The packet processor that gets the packets to store them.
	 * @param instrumentId - The instrumentId class enum that will be used to build the bandIds of each packet
	 * @param startTime - The packet insertion base start time.
	 */
	private void
	generateMetadataPackets ( final PredicateT< NPPacket > processor,
							  final InstrumentId instrumentId,
							  final long startTime )
	throws InterruptedException, Exception
	{
		// Uses every band, not just the time series ones, and ignores the processor result, so
		// metadata is written even when the store is wrapping.
		for ( final SupportedBand supportedBand : SupportedBand.values() ) {

			final NPPacket metadataPacket = supportedBand.generateMetadataPacket( instrumentId, startTime );
			processor.test( metadataPacket );
		}
	}


	public static void
	main( final String[] args )
	throws InterruptedException, Exception
	{
		// The first argument "INSPECT", in any case, switches to inspection and the remaining
		// arguments go to the inspector.
		if ( args.length != 0 && args[0].toUpperCase().equals( "INSPECT" ) ) {
			// extracts arguments
			final String[] inspectArgs = new String[ args.length - 1 ];
			System.arraycopy( args, 1, inspectArgs, 0, inspectArgs.length );
			final StoreInspector storeInspector = new StoreInspector( inspectArgs );
			storeInspector.inspect();
		}
		else {
			final StoreGeneratorSettings settings = new StoreGeneratorSettings( args );
			// Logging is installed after the settings are parsed, so errors from parsing the
			// settings are not written to this log.
			Log.installLog( new FileLog( "StoreGenerator.log" ) );
			Log.setVerbosity( settings.getLoggingVerbosity() );
			final StoreGenerator generator = new StoreGenerator( settings );

			generator.generate();
		}
	}
}
