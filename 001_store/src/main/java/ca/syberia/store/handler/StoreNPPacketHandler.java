/*
 * Wraps another NpPacketHandler and forwards almost every call to it. It adds three things: it
 * stops handling packets once the FileStore is closed, it reports each packet to the store's
 * activity monitor, and it times each band for debug logging. init and startNextBand restart the
 * band timer. printDebugMessage runs just before the next band starts and at finish, so it always
 * reports the band that just ended. isDone reads the wrapped handler under a lock object supplied
 * by the caller, so that read can be serialized with other users of the same lock.
 */
package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.FileStore;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;

public class StoreNPPacketHandler implements NpPacketHandler {
	private final FileStore m_store;
	private final Object m_handlerLock;
	private final NpPacketHandler m_handler;
	
	/**
	 * Wall-clock time in milliseconds when the current band began; set by init and startNextBand.
	 */
	private long m_bandStartTime;
	/**
	 * Packets this wrapper has forwarded since the current band began; it differs from the wrapped
	 * handler's own counts.
	 */
	private int m_numPacketsProcessed = 0;
	/**
	 * Only read when building the debug message.
	 */
	private boolean m_usedClusterIndex = false;
	
	public StoreNPPacketHandler(FileStore store, NpPacketHandler handler, Object handlerLock) {
		m_store = store;
		m_handler = handler;
		m_handlerLock = handlerLock;
	}
	
	public NpPacketHandler getHandler() {
		return m_handler;
	}
	
	@Override
	public boolean isRemoveDuplicates() {
		return false;
	}
	
	@Override
	public void setRequest(TimeRange range, SequenceRange sequenceRange) {
		getHandler().setRequest(range, sequenceRange);
	}
	
	@Override
	public PacketRange getRequest() {
		return getHandler().getRequest();
	}
	
	@Override
	public SequenceRange getSequence() {
		return getHandler().getSequence();
	}
	
	@Override
	public TimeRange getTime() {
		return getHandler().getTime();
	}
	
	@Override
	public Collection<BandId> getBandIds() {
		return getHandler().getBandIds();
	}
	
	@Override
	public void setBands(Collection<String> channels) {
		getHandler().setBands(channels);
	}
	
	@Override
	public void setBandIds(Collection<BandId> channels) {
		getHandler().setBandIds(channels);
	}
	
	@Override
	public void addBandName(String channelId) {
		getHandler().addBandName(channelId);
	}
	
	@Override
	public void addBandId(BandId channelId) {
		getHandler().addBandId(channelId);
	}
	
	@Override
	public void init() {
		getHandler().init();
		setBandStartTime();
	}
	
	@Override
	public BandId getCurrentBandId() {
		return getHandler().getCurrentBandId();
	}
	
	@Override
	public void startNextBand(BandId bandId) {
		// The message must be built before the wrapped handler moves on, so that the band id,
		// timer and count still describe the finished band.
		printDebugMessage();
		getHandler().startNextBand(bandId);
		m_numPacketsProcessed = 0;
		setBandStartTime();
	}
	
	public void setUsedClusterIndex(boolean usedClusterIndex) {
		m_usedClusterIndex = usedClusterIndex;
	}
	
	private void printDebugMessage() {
		if (Log.isDebug() && getCurrentBandId() != null) {
			long time = System.currentTimeMillis() - getBandStartTime();
			int numPackets = m_numPacketsProcessed;
			StringBuilder buffer = new StringBuilder();
			buffer.append(numPackets+" packets processed");
			buffer.append(" for "+getCurrentBandId());
			buffer.append(" in ");
			buffer.append(time);
			buffer.append("ms");
			// Integer milliseconds per packet, e.g. 500 ms over 20 packets gives " 25 ms/packet ".
			// The guard skips division when no packet arrived.
			buffer.append(numPackets<1 ? "" : " "+time/numPackets+" ms/packet ");
			buffer.append(getTime().toString());
			buffer.append(" index: ");
			buffer.append(m_usedClusterIndex);
			// The wrapped handler's per-band count is added only when it removes duplicates, as
			// the number of distinct packets.
			if (getHandler().isRemoveDuplicates()) {
				buffer.append(" ");
				buffer.append(getHandler().getNumPacketsProcessedInBand());
				buffer.append(" different");
			}
			Log.debug(this, 2, buffer.toString());
		}
	}
	
	@Override
	public void finish() {
		printDebugMessage();
		getHandler().finish();
	}
	
	public boolean isStarted() {
		// Uses the wrapped handler's total count, not the per-band counter kept here.
		return getNumPacketsProcessed() > 0;
	}
	
	@Override
	public boolean isDone() {
		// A closed store counts as done without taking the lock.
		if (m_store.isClosed()) {
			return true;
		}
		
		synchronized (getHandlerLock()) {
			return getHandler().isDone();
		}
	}
	
	@Override
	public ProgressMonitor getMonitor() {
		return getHandler().getMonitor();
	}
	
	@Override
	public void setMonitor(ProgressMonitor monitor) {
		getHandler().setMonitor(monitor);
	}
	
	@Override
	public void setMessage(String message) {
		m_handler.setMessage(message);
	}
	
	@Override
	public void setPercentDone(int percentDone) {
		getHandler().setPercentDone(percentDone);
	}
	
	private long getBandStartTime() {
		return m_bandStartTime;
	}
	
	private void setBandStartTime() {
		m_bandStartTime = System.currentTimeMillis();
	}
	
	private Object getHandlerLock() {
		return m_handlerLock;
	}

	@Override
	public void clearBands() {
		getHandler().clearBands();
	}

	@Override
	public NpPacketHandler cloneHandler() {
		return null;
	}

	@Override
	public int getNumPacketsProcessed() {
		return getHandler().getNumPacketsProcessed();
	}

	@Override
	public int getNumPacketsProcessedInBand() {
		return getHandler().getNumPacketsProcessedInBand();
	}

	@Override
	public void process(NPPacket packet) {
		// After close, a packet is dropped with a warning and is neither counted nor forwarded.
		if (m_store.isClosed()) {
			Log.warning(this, 3, "Store closed during data request.  Request terminated.");
			return;
		}
		// Records activity before the wrapped handler does its work.
		m_store.getActivityMonitor().progressMade();
		m_numPacketsProcessed++;
		getHandler().process(packet);
	}
}
